/*
 * Holds one process-wide Media3 SimpleCache under cacheDir/video, which evicts least recently used
 * data beyond 1 GiB. get creates it lazily and returns null if creation throws; the field stays
 * null, so a later call tries again. clear releases the instance before deleting its folder, so
 * the next get builds an empty cache.
 */
package com.zenrelin.player.core;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.Locale;

/**
 * 视频磁盘缓存（SimpleCache，LRU 上限 1024MB）。
 */
public final class PlaybackCache {

    private static final long MAX_BYTES = 1024L * 1024 * 1024;   // 1024MB LRU

    /**
     * SimpleCache locks its folder, so one shared instance is kept; volatile plus synchronized
     * access keeps get and clear consistent across threads.
     */
    private static volatile SimpleCache cache;

    private PlaybackCache() {}

    public static File dir(Context c) {
        // cacheDir/video
        return new File(c.getCacheDir(), "video");
    }

    /** 懒建单例；建失败返回 null。 */
    public static synchronized SimpleCache get(Context c) {
        if (cache == null) {
            try {
                // Uses the application context, so the cache does not hold on to an Activity.
                File d = dir(c.getApplicationContext());
                if (!d.exists()) d.mkdirs();
                cache = new SimpleCache(d,
                        new LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                        new StandaloneDatabaseProvider(c.getApplicationContext()));
                Log.d("cache", "视频缓存已启用：" + d.getAbsolutePath());
            } catch (Throwable e) {
                Log.e("cache", "视频缓存初始化失败：" + e.getMessage());
                return null;
            }
        }
        return cache;
    }

    /** 当前占用字节（用于设置页展示）。 */
    public static long sizeBytes(Context c) {
        // Calling this may create the cache; it reports 0 when creation failed.
        SimpleCache ca = get(c);
        return ca == null ? 0 : ca.getCacheSpace();
    }

    /** 清空缓存 + 释放锁。下次 get() 会重建。 */
    public static synchronized void clear(Context c) {
        try {
            if (cache != null) {
                // Release comes before deleting the folder, so the instance gives up its files and
                // lock first.
                cache.release();
                cache = null;
            }
        } catch (Throwable ignore) {
        }
        // 递归删目录，再让下一次 get() 重建空缓存
        deleteRecursive(dir(c.getApplicationContext()));
        Log.d("cache", "视频缓存已清空");
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** 占用文本，如 "300 MB"（超出 1024MB 由 LRU 淘汰）。 */
    public static String sizeText(Context c) {
        long b = sizeBytes(c);
        if (b <= 0) return "0 MB";
        return String.format(Locale.US, "%.0f MB", b / 1024.0 / 1024);
    }
}
