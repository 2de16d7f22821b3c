/*
 * Downloads a video for offline playback on a shared three-thread daemon pool, saving status,
 * done/total and byte counts through OfflineStore so that a later enqueue can resume the job. run
 * fetches the playlist URL once and chooses HLS when the body starts with #EXTM3U, and MP4
 * otherwise. HLS follows master playlists, fetches segments on its own eight-thread pool into
 * seg_NNNNN.ts files, and writes a rewritten index.m3u8 whose AES-128 keys are inlined as data
 * URIs. MP4 fetches byte ranges into part files on four threads and merges them into video.mp4.
 * Pausing only sets a flag in PAUSED, which run, the polling loops and the segment tasks check;
 * the final playlist or merged file is written only once every piece is counted as present.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenrelin.player.service.OfflineService;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 视频缓存下载引擎。
 *  - M3U8：下载播放列表和分片，AES-128 密钥会内联进本地 index.m3u8（本地播放才能解密）。
 *  - MP4：拿不到文件长度的源走单线程；拿得到则分 4 段并发下载，按顺序合并。
 * 全程后台，resume 续传（已下好的分片跳过）。
 */
public final class OfflineDownloader {

    /**
     * Each HLS job creates its own pool of this many threads, so three jobs running on POOL can
     * together have up to twenty-four segment requests in flight.
     */
    private static final int SEG_CONCURRENCY = 8;   // 分片并发数
    /**
     * Number of byte ranges an MP4 of known length is split into; for a total of 1000 bytes, each
     * part covers ceil(1000/4) = 250 bytes.
     */
    private static final int MP4_PARTS = 4;         // MP4 并发分段数
    /**
     * Shared by all items: at most three downloads run at once, and later enqueue calls wait in
     * the pool's queue; daemon threads do not keep the process alive on their own.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(3, r -> { Thread t = new Thread(r, "xptv-offline"); t.setDaemon(true); return t; });
    // 用户主动暂停的任务 id；只在这记“暂停”，别的都靠落盘的 done/total 续传
    private static final Set<String> PAUSED = ConcurrentHashMap.newKeySet();
    private OfflineDownloader() {}

    public static boolean isPaused(String id) { return PAUSED.contains(id); }
    /** 暂停：叫停 worker，下载中的任务状态置「已暂停」（4） */
    public static void pause(Context ctx, String id) {
        // The flag is set before any status change so that workers polling isPaused stop even when
        // the item is not RUNNING; a QUEUED item is caught by the check at the start of run.
        PAUSED.add(id);
        OfflineStore.Item it = OfflineStore.find(ctx, id);
        // Only a RUNNING item is rewritten here; for other statuses, run stores PAUSED itself when
        // it sees the flag.
        if (it != null && it.status == OfflineStore.STATUS_RUNNING) {
            it.status = OfflineStore.STATUS_PAUSED;
            OfflineStore.update(ctx, it);   // 落盘，保证 done/total 已保存，续传靠它
        }
    }

    /** 入队下载（独立线程，不阻塞界面）。已存在的任务会续传。 */
    public static void enqueue(Context ctx, OfflineStore.Item item) {
        // Clearing the flag first matters: run and the worker loops treat a set flag as a stop
        // request, so a leftover flag would end the resumed job at once.
        PAUSED.remove(item.id);            // 入队即清暂停标记
        item.status = OfflineStore.STATUS_QUEUED;
        item.error = "";
        // Saves QUEUED and the cleared error before the job is handed to the pool, so the stored
        // state is current while the task waits for a free thread.
        OfflineStore.update(ctx, item);
        // 有下载就拉起前台服务，进后台也不被杀
        try { OfflineService.startIfNeeded(ctx); } catch (Throwable ignored) {}
        // The worker receives this same item object and mutates its fields, so the caller's
        // reference sees progress change.
        POOL.execute(() -> run(ctx, item));
    }

    /** 继续下载（同 enqueue，已下好的会自动跳过） */
    public static void resume(Context ctx, OfflineStore.Item item) { enqueue(ctx, item); }

    /** 重新下载：先清空这条的文件和进度，再从头入队（「从头」真的从头，不续传） */
    public static void restart(Context ctx, OfflineStore.Item item) {
        // Removes the item's segments, part files, playlist and merged video but keeps the
        // directory itself; because resume decisions look at these files, emptying them forces a
        // full download.
        deleteChildren(new File(OfflineStore.dir(ctx), item.id));
        item.done = 0; item.bytes = 0; item.total = 0;
        enqueue(ctx, item);
    }
    /**
     * Recursively empties a directory; children are deleted bottom-up because File.delete removes
     * a directory only when it is empty, and failed deletes are ignored.
     */
    private static void deleteChildren(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and in that case nothing
        // is removed.
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) deleteChildren(k);
            k.delete();
        }
    }

    /**
     * Runs on a POOL thread: marks the item RUNNING, dispatches to the HLS or MP4 path, and maps
     * the outcome to DONE, PAUSED or FAILED, ending with one store write.
     */
    private static void run(Context ctx, OfflineStore.Item item) {
        Context app = ctx.getApplicationContext();
        // 任务可能在排队时已被暂停，动手前先确认
        if (isPaused(item.id)) { item.status = OfflineStore.STATUS_PAUSED; OfflineStore.update(app, item); return; }
        item.status = OfflineStore.STATUS_RUNNING; item.error = ""; OfflineStore.update(app, item);
        Http http = new Http();
        Map<String, String> headers = headersOf(item.headers);
        File dir = new File(OfflineStore.dir(app), item.id);
        if (!dir.exists()) dir.mkdirs();
        long started = System.currentTimeMillis();
        long baseBytes = item.bytes;
        try {
            Http.Res r = http.request("GET", item.playlistUrl, headers, null);
            if (r.error != null) throw new RuntimeException(r.error);
            String body = r.text().replaceFirst("^\uFEFF?\\s*", "");
            // Only an #EXTM3U prefix (after a BOM and leading blank lines) selects HLS; any other
            // body is treated as MP4, and the URL is requested again.
            if (body.startsWith("#EXTM3U")) {
                // r.url is passed on as the base for resolving relative variant, segment and key
                // URIs, so a redirected playlist resolves against its final address.
                downloadHls(app, http, item, headers, dir, body, r.url);
            } else {
                downloadMp4(app, http, item, headers, dir);
            }
            // Both download paths return normally when paused, so a normal return does not mean
            // the download is complete; the flag decides between DONE and PAUSED.
            if (isPaused(item.id)) {
                item.status = OfflineStore.STATUS_PAUSED;   // 用户暂停，不算失败，留着续传
            } else {
                item.status = OfflineStore.STATUS_DONE; item.error = "";
                // Clamped to at least one second, so a very fast completion logs 1s rather than
                // 0s.
                long dt = Math.max(1, (System.currentTimeMillis() - started) / 1000);
                Log.d("offline", "缓存完成 " + item.vodName + " " + item.episode +
                        "，" + OfflineStore.sizeText(item.bytes) + " 用时 " + dt + "s");
            }
        } catch (Throwable t) {
            // An exception thrown while a pause is in effect, such as one from an interrupted
            // request, is recorded as PAUSED rather than FAILED.
            if (isPaused(item.id)) {
                item.status = OfflineStore.STATUS_PAUSED;   // 暂停引起的中断也算暂停
            } else {
                // String.valueOf keeps error non-null even when the throwable has no message; the
                // stored text is then null.
                item.status = OfflineStore.STATUS_FAILED; item.error = String.valueOf(t.getMessage());
                Log.e("offline", "缓存失败 " + item.vodName + "：" + t.getMessage());
            }
        }
        // This one write saves the final status for every branch, including the paths where a
        // download method returned early.
        OfflineStore.update(app, item);
    }

    // ---- MP4 ----
    private static void downloadMp4(Context ctx, Http http, OfflineStore.Item item,
                                    Map<String, String> headers, File dir) throws Exception {
        // A non-positive result selects the single-stream path below.
        long total = http.contentLength(item.playlistUrl, headers);
        // MP4 progress counts as a single unit: total stays 1 and done becomes 1 only when all
        // bytes are in, while bytes holds the real amount.
        item.total = 1; item.done = 0; item.bytes = 0;
        OfflineStore.update(ctx, item);
        if (total <= 0) {
            // 拿不到长度：单线程整文件下载
            long bytes = http.download(item.playlistUrl, headers, new File(dir, "video.mp4"));
            item.done = 1; item.bytes = bytes;
            return;
        }
        // 分 MP4_PARTS 段并发下载
        long part = (total + MP4_PARTS - 1) / MP4_PARTS;
        AtomicLong got = new AtomicLong(0);
        AtomicBoolean cancel = new AtomicBoolean(false);
        ExecutorService pool = Executors.newFixedThreadPool(MP4_PARTS);
        List<Future<?>> futs = new ArrayList<>();
        List<File> partFiles = new ArrayList<>();
        for (int i = 0; i < MP4_PARTS; i++) {
            long start = i * part;
            // Protects small files: for a total of 2, part is 1, so only indexes 0 and 1 get
            // ranges and no empty part file is created.
            if (start >= total) break;
            long end = Math.min(total - 1, start + part - 1);
            File pf = new File(dir, "part_" + i);
            partFiles.add(pf);
            long partSize = end - start + 1;
            long have = pf.exists() ? pf.length() : 0;
            // A part file at least as long as its inclusive range counts as finished; its size is
            // added to got without a request, so the completeness check below can still reach
            // total.
            if (have >= partSize) { got.addAndGet(partSize); continue; } // 这段已下好，断点续传跳过
            final int index = i;
            futs.add(pool.submit(() -> {
                try {
                    long n = http.downloadRangeToFile(item.playlistUrl, headers, pf, start, end, cancel);
                    got.addAndGet(n);
                } catch (Throwable e) {
                    Log.d("offline", "分段 " + index + " 失败: " + e.getMessage());
                }
            }));
        }
        // 轮询进度，用户暂停就叫停所有分段
        boolean allDone;
        while (true) {
            allDone = true;
            for (Future<?> f : futs) if (!f.isDone()) { allDone = false; break; }
            if (allDone) break;
            // Setting cancel is how downloadRangeToFile is told to stop; the loop exits without
            // waiting, and the shutdown below does the waiting.
            if (isPaused(item.id)) { cancel.set(true); break; }
            long now = System.currentTimeMillis();
            long g = got.get();
            // done becomes 1 only once got reaches total; the store is written about every 700 ms
            // while parts are running.
            item.bytes = g; item.total = 1; item.done = g >= total ? 1 : 0;
            item.speedBps = speed(now, g, item);
            OfflineStore.update(ctx, item);
            Thread.sleep(700);
        }
        pool.shutdown();
        // Waits up to ten minutes for the running parts, then continues whether or not they have
        // finished.
        pool.awaitTermination(10, TimeUnit.MINUTES);
        if (isPaused(item.id)) { item.bytes = got.get(); return; } // 暂停：分段文件留着续传，不拼不完整的文件
        // 有分段失败：不拼不完整的文件，分段留着续传（已下好的跳过）
        if (got.get() < total) throw new RuntimeException("有分段未下载成功，可继续（已完成的分段会跳过）");
        // 按顺序合并各段
        try (RandomAccessFile out = new RandomAccessFile(new File(dir, "video.mp4"), "rw")) {
            // The output is sized to total up front and each part is written at the running offset
            // pos, so parts must be merged in index order, which partFiles keeps.
            out.setLength(total);
            long pos = 0;
            for (File pf : partFiles) {
                byte[] buf = new byte[262144]; int n;
                try (FileInputStream in = new FileInputStream(pf)) {
                    while ((n = in.read(buf)) > 0) { out.seek(pos); out.write(buf, 0, n); pos += n; }
                }
                // Each part file is removed right after its bytes are copied.
                pf.delete();
            }
        }
        item.done = 1; item.bytes = total;
        OfflineStore.update(ctx, item);
    }

    // ---- HLS ----
    private static void downloadHls(Context ctx, Http http, OfflineStore.Item item,
                                    Map<String, String> headers, File dir, String m3u8, String baseFinal) throws Exception {
        // Uses the final URL of the playlist response as the base when it is absolute, and
        // otherwise the item's original URL.
        String base = baseFinal != null && baseFinal.startsWith("http") ? baseFinal : item.playlistUrl;
        // 主列表：跟到码率最高的变体，下载它的分片
        for (int d = 0; m3u8.contains("#EXT-X-STREAM-INF") && d < 3; d++) {
            String v = StreamResolver.bestVariant(m3u8);
            if (v == null) break;
            Http.Res vr = http.request("GET", absolutize(v, base), headers, null);
            if (vr.error != null) throw new RuntimeException(vr.error);
            m3u8 = vr.text(); base = vr.url.startsWith("http") ? vr.url : absolutize(v, base);
        }
        List<String> lines = new ArrayList<>();
        List<String> segUrls = new ArrayList<>();
        // Lines are trimmed and blank lines dropped; every non-comment line is a segment URI, so
        // segUrls index i matches the i-th seg file.
        for (String raw : m3u8.split("\r?\n")) {
            String ln = raw.trim();
            if (ln.isEmpty()) continue;
            lines.add(ln);
            if (!ln.startsWith("#")) segUrls.add(absolutize(ln, base));
        }
        if (segUrls.isEmpty()) throw new RuntimeException("播放列表里没有分片");

        // 重写播放列表：分片改成本地名，KEY 内联成 data: URI
        StringBuilder local = new StringBuilder("#EXTM3U\n");
        int idx = 0;
        for (String ln : lines) {
            if (ln.startsWith("#EXT-X-KEY") && ln.contains("AES-128")) {
                local.append(embedKey(ln, base, headers, http)).append('\n');
            } else if (ln.startsWith("#")) {
                local.append(ln).append('\n');
            } else {
                // The counter follows the same order as segUrls, so seg_00000.ts in the playlist
                // is the file written for segUrls.get(0); names are zero-padded to five digits.
                local.append(String.format(Locale.US, "seg_%05d.ts", idx++)).append('\n');
            }
        }

        // 已下好的分片计入进度（resume）
        final Object lock = new Object();
        final int[] done = {0}; final long[] bytes = {0}; final long[] lastUi = {0};
        final long[] speedRef = {0, 0}; // [0]上次时间 [1]上次字节
        // 先统计本地已有分片
        for (int i = 0; i < segUrls.size(); i++) {
            File seg = new File(dir, String.format(Locale.US, "seg_%05d.ts", i));
            // A segment file counts as done only when it is larger than 512 bytes; smaller
            // leftovers are fetched again and overwritten.
            if (seg.exists() && seg.length() > 512) { done[0]++; bytes[0] += seg.length(); }
        }
        item.total = segUrls.size(); item.done = done[0]; item.bytes = bytes[0];
        OfflineStore.update(ctx, item);
        if (done[0] >= segUrls.size()) {
            // 全部分片已下好，直接写播放列表
            Files.write(new File(dir, "index.m3u8").toPath(), local.toString().getBytes("UTF-8"));
            return;
        }

        AtomicBoolean cancel = new AtomicBoolean(false);
        ExecutorService segPool = Executors.newFixedThreadPool(SEG_CONCURRENCY);
        final List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < segUrls.size(); i++) {
            final int n = i; final String url = segUrls.get(i);
            final File seg = new File(dir, String.format(Locale.US, "seg_%05d.ts", n));
            if (seg.exists() && seg.length() > 512) continue; // 已下好的跳过（resume）
            futures.add(segPool.submit(() -> {
                // Tasks still waiting in the queue when cancel or a pause is set return without
                // making a request.
                if (cancel.get() || isPaused(item.id)) return;
                try {
                    Http.Res sr = http.request("GET", url, headers, null);
                    // 出错状态的正文（403/404 页）不是分片：算失败，续传时再下
                    if (sr.error != null || sr.status >= 400) throw new RuntimeException(sr.error != null ? sr.error : "HTTP " + sr.status);
                    byte[] data = sr.body;
                    // The file is written before the counters are raised, so the next resume scan
                    // finds exactly the segments that were counted.
                    Files.write(seg.toPath(), data);
                    synchronized (lock) {
                        done[0]++; bytes[0] += data.length;
                        long now = System.currentTimeMillis();
                        // Store writes are throttled to one per 700 ms across all threads; the
                        // final counts are copied to the item after the pool drains.
                        if (now - lastUi[0] > 700) {
                            item.done = done[0]; item.bytes = bytes[0];
                            item.speedBps = speed(now, bytes[0], speedRef);
                            lastUi[0] = now;
                            OfflineStore.update(ctx, item);
                        }
                    }
                } catch (Throwable e) {
                    Log.d("offline", "分片失败 " + e.getMessage());
                }
            }));
        }
        // 轮询所有分片任务，用户暂停就叫停剩下的
        boolean allDone;
        while (true) {
            allDone = true;
            for (Future<?> f : futures) if (!f.isDone()) { allDone = false; break; }
            if (allDone) break;
            if (isPaused(item.id)) { cancel.set(true); break; }
            Thread.sleep(300);
        }
        segPool.shutdown();
        segPool.awaitTermination(5, TimeUnit.MINUTES);
        // The counters are read under lock because awaitTermination may have timed out with
        // workers still running.
        synchronized (lock) { item.done = done[0]; item.bytes = bytes[0]; }
        if (isPaused(item.id)) return; // 暂停：留着进度续传，不写不完整的 index.m3u8
        // A failed segment is only logged inside its task, so a done count below the segment count
        // is the only sign of failure here.
        if (item.done < segUrls.size()) throw new RuntimeException("有分片未下载成功，可继续（已完成的分片会跳过）");
        Files.write(new File(dir, "index.m3u8").toPath(), local.toString().getBytes("UTF-8"));
    }

    /** MP4 下载速度：不重新计算，沿用 item 上次记录的值 */
    private static long speed(long now, long bytes, OfflineStore.Item item) {
        return item.speedBps;
    }

    /**
     * 下载速度（字节/秒）。ref[0]=上次时间ms，ref[1]=上次累计字节。
     * 用两次更新之间的增量算。
     */
    private static long speed(long now, long bytes, long[] ref) {
        long dt = now - ref[0];
        // Returns 0 without touching ref when time has not advanced, so the next call measures
        // from the older sample.
        if (dt <= 0) { return 0; }
        // Example: ref {1000, 0}, now 3000 and bytes 500000 give 500000 * 1000 / 2000 = 250000
        // bytes/s, and ref becomes {3000, 500000}; when ref starts at {0, 0}, the first call
        // divides by the whole clock value and yields about 0.
        long bps = (bytes - ref[1]) * 1000L / dt;
        ref[0] = now; ref[1] = bytes;
        // A negative delta, which occurs if bytes falls below the stored count, is reported as 0.
        return Math.max(0, bps);
    }

    /** 把 KEY 的 URI（远程）下载内联成 data: URI；已是 data: 或失败则原样返回 */
    private static String embedKey(String line, String base, Map<String, String> headers, Http http) {
        try {
            // Only a quoted URI attribute is rewritten; the replace targets that exact text, so
            // METHOD, IV and the other attributes are kept.
            Matcher m = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
            if (!m.find()) return line;
            String uri = absolutize(m.group(1), base);
            if (uri.startsWith("data:")) return line;
            Http.Res kr = http.request("GET", uri, headers, null);
            if (kr.error != null || kr.status >= 400) return line;   // 出错状态的正文不是密钥
            byte[] key = kr.body;
            // 有的源 KEY 文件是 hex 字符串，要 decode 成字节
            String asText = new String(key, "UTF-8").trim();
            // A body of exactly 32 or 64 hex digits becomes 16 or 32 raw bytes, two characters per
            // byte; any other body is embedded as received.
            if (asText.matches("(?i)[0-9a-f]{32}") || asText.matches("(?i)[0-9a-f]{64}")) {
                byte[] bin = new byte[asText.length() / 2];
                for (int i = 0; i < bin.length; i++) {
                    bin[i] = (byte) Integer.parseInt(asText.substring(i * 2, i * 2 + 2), 16);
                }
                key = bin;
            }
            // NO_WRAP keeps the Base64 text on one line, so the rewritten tag stays a single
            // playlist line.
            String b64 = Base64.encodeToString(key, Base64.NO_WRAP);
            return line.replace("URI=" + '"' + m.group(1) + '"', "URI=" + '"' + "data:application/octet-stream;base64," + b64 + '"');
        } catch (Throwable ignore) {
            return line;
        }
    }

    /**
     * Absolute http(s) and data: URIs pass through unchanged; anything else is resolved against
     * base by java.net.URI rules, so seg1.ts against a base ending in /a/index.m3u8 becomes
     * /a/seg1.ts on the same host, and a parse error returns the input unchanged.
     */
    private static String absolutize(String uri, String base) {
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("data:")) return uri;
            return URI.create(base).resolve(uri).toString();
        } catch (Exception e) { return uri; }
    }

    /** headers_json 字符串解析成 Map */
    public static Map<String, String> headersOf(String headersJson) {
        // Keeps only primitive values, converted with getAsString, and drops nested objects,
        // arrays and JSON nulls; malformed JSON or a non-object returns the entries collected so
        // far, and LinkedHashMap keeps the JSON key order.
        Map<String, String> out = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(headersJson == null || headersJson.isEmpty() ? "{}" : headersJson)
                    .getAsJsonObject().entrySet()) {
                if (e.getValue() != null && e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception ignore) {}
        return out;
    }
}
