/*
 * Keeps a string-to-string cache in memory, loaded once from cache.json at construction. Reads
 * only touch the map. Each set, delete or clear serializes the whole map to JSON and queues the
 * write on one daemon thread, so writes land in the order they were queued and the file ends with
 * the latest snapshot.
 */
package com.zenrelin.player.core;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统一缓存，持久化到 filesDir/cache.json。
 * <p>读写在内存中立即生效，写入后在单独线程异步落盘。
 */
public class CacheStore {
    private final File file;
    private final Map<String, String> map = new ConcurrentHashMap<>();
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xptv-cache-io"); t.setDaemon(true); return t;
    });

    public CacheStore(Context ctx) {
        this.file = new File(ctx.getFilesDir(), "cache.json");
        load();
    }

    private void load() {
        try {
            if (!file.exists()) return;
            JsonObject o = J.parseObj(IO.readText(file));
            // Each value is read back as a string; a read or parse failure is logged, and the
            // cache keeps whatever entries loaded before it.
            for (Map.Entry<String, JsonElement> e : o.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception e) { Log.e("cache", "读取缓存失败: " + e); }
    }

    // synchronized, so snapshots are queued in the order they are taken
    private synchronized void flush() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : map.entrySet()) o.addProperty(e.getKey(), e.getValue());
        final String txt = o.toString();
        io.execute(() -> {
            try { IO.writeText(file, txt); } catch (Exception e) { Log.e("cache", "写缓存失败: " + e); }
        });
    }

    public String get(String k) { return map.get(k); }
    /**
     * A null value removes the key, so get() returns null both for a key set to null and for one
     * never set.
     */
    public void set(String k, String v) { if (v == null) map.remove(k); else map.put(k, v); flush(); }
    public boolean has(String k) { return map.containsKey(k); }
    public void delete(String k) { map.remove(k); flush(); }

    /** 清空整份缓存。 */
    public void clear() { map.clear(); flush(); }
}
