/*
 * Fills a media3 SimpleCache with HLS segments around the playback position, for local m3u8
 * playlists only. A background thread reads the playlist file, adds up the #EXTINF durations to
 * find the segment that contains the position, then downloads the segments from behind before it
 * to ahead after it, one at a time, through CacheWriter. The static fields running, stopped and
 * worker are shared across calls: a new prefetch stops the previous one, and an old worker quits
 * as soon as it is no longer the current worker. allowed() applies the user's prefetch mode and
 * the network type.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HLS 存盘模式的「区段预热」——预取当前播放点附近的若干段进缓存。
 *
 * 只预热播放位段前后的 behind / ahead 段，单线程串行、可中断。
 */
public final class SegmentPrefetcher {
    private SegmentPrefetcher() {}

    /**
     * True from the start of a prefetch until its current worker exits or stop() runs.
     */
    private static volatile boolean running = false;
    private static volatile boolean stopped = false;
    private static volatile Thread worker = null;

    public static boolean isRunning() {
        return running;
    }

    /** 当前是否 Wi-Fi */
    public static boolean isWifi(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo net = cm.getActiveNetworkInfo();
            // Any failure, including a missing service, counts as not Wi-Fi.
            return net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 按用户偏好与当前网络判定是否允许自动预取（0=关闭，2=始终，其余仅 Wi-Fi） */
    public static boolean allowed(Context ctx) {
        int mode = PlaybackPrefs.prefetchMode(ctx);
        if (mode == PlaybackPrefs.PREFETCH_OFF) return false;
        // Every mode other than OFF and ALWAYS means Wi-Fi only.
        if (mode == PlaybackPrefs.PREFETCH_ALWAYS) return true;
        return isWifi(ctx);
    }

    /** 停掉正在跑的预热 */
    public static void stop() {
        // Besides the interrupt, clearing worker makes the old thread's identity check fail even
        // after a later prefetch resets stopped to false.
        stopped = true;
        Thread w = worker;
        if (w != null) w.interrupt();
        worker = null;   // 旧 worker 见自己不再是当前 worker 即退出
        running = false;
    }

    /** 只向前预热 ahead 段，已有预热在跑时不打断 */
    public static void prefetch(final Context ctx, final SimpleCache cache, final DataSource.Factory upstream,
                                final String wrappedUrl, final long positionMs,
                                final int ahead, final Map<String, String> headers) {
        // force is false, so a prefetch already running is left alone.
        prefetch(ctx, cache, upstream, wrappedUrl, positionMs, 0, ahead, headers, false);
    }

    public static void prefetch(final Context ctx, final SimpleCache cache, final DataSource.Factory upstream,
                                final String wrappedUrl, final long positionMs,
                                final int behind, final int ahead,
                                final Map<String, String> headers, final boolean force) {
        if (cache == null || upstream == null || wrappedUrl == null) return;
        if (!wrappedUrl.startsWith("file://")) return; // 只处理本地 m3u8
        // With force, a running prefetch is stopped and replaced.
        if (running && !force) return;
        stop();
        // stop() raises the flag for the old worker, then it is cleared for the new one; worker is
        // assigned before start so the new thread passes its own identity check.
        stopped = false;
        running = true;

        Thread th = new Thread(() -> {
            try {
                File m3u8 = new File(wrappedUrl.substring("file://".length()));
                if (!m3u8.exists()) return;
                String content = new String(Files.readAllBytes(m3u8.toPath()), "UTF-8");

                // 抽 URI 序列 + 每段累计起点，找出 positionMs 落在哪个段
                List<String> segs = new ArrayList<>();
                // Example: durations 10, 10, 10 and position 25000 ms give posSec 25; acc+d first
                // exceeds 25 on the third #EXTINF, when two URIs are already in the list, so
                // playIdx is 2.
                double posSec = positionMs / 1000.0;
                double acc = 0;
                int playIdx = 0;
                // If the position is past the total duration, found stays false and playIdx stays
                // 0.
                boolean found = false;
                for (String line : content.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        try {
                            // Eight characters skip "#EXTINF:"; the duration is the text before
                            // the first comma, and a line that fails to parse is skipped.
                            double d = Double.parseDouble(line.substring(8).split(",")[0]);
                            if (!found && acc + d > posSec) {
                                playIdx = segs.size(); // 下一个加入的段就是播放位段
                                found = true;
                            }
                            acc += d;
                        } catch (Exception ignored) {}
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        segs.add(line);
                    }
                }
                if (segs.isEmpty()) return;

                CacheDataSource.Factory dsf = new CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(upstream)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

                // Example: playIdx 2, behind 1, ahead 3 and 10 segments give lo 1 and hi 5;
                // negative counts are treated as 0.
                int lo = Math.max(0, playIdx - Math.max(0, behind));
                int hi = Math.min(segs.size() - 1, playIdx + Math.max(0, ahead));
                int warmed = 0, failed = 0;
                for (int i = lo; i <= hi; i++) {
                    // Checked before each segment, so a stop or a newer worker ends the loop
                    // between downloads.
                    if (stopped || worker != Thread.currentThread()) break;
                    // The segment at the playback position is not downloaded here.
                    if (i == playIdx) continue; // 跳过播放位段
                    String full = segs.get(i);
                    // Only URIs starting with "http" are fetched; relative URIs are skipped.
                    if (full.startsWith("http")) {
                        CacheDataSource ds = null;
                        try {
                            ds = dsf.createDataSource();
                            // Blocks until the whole segment has been written to the cache; an
                            // interrupt from stop() shows up here as a failure.
                            new CacheWriter(ds, new DataSpec(Uri.parse(full)), null, null).cache();
                            warmed++;
                        } catch (Throwable t) {
                            failed++;
                        } finally {
                            try { if (ds != null) ds.close(); } catch (Throwable ignored) {}
                        }
                    }
                }
                if (warmed > 0 || failed > 0)
                    Log.d("prefetch", "区段预热 " + warmed + " 段（" + (lo + 1) + "~" + (hi + 1) + "），失败 " + failed);
            } catch (Throwable t) {
                Log.d("prefetch", "预热异常: " + t.getMessage());
            } finally {
                // Cleared on every exit path, including the early returns, unless a newer worker
                // has taken over.
                if (worker == Thread.currentThread()) running = false;
            }
        }, "xptv-prefetch");
        // Daemon, so it does not keep the process alive.
        th.setDaemon(true);
        worker = th;
        th.start();
    }
}
