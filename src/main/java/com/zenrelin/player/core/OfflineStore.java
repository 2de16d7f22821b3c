/*
 * Keeps the offline download list as a JSON array in files/offline/index.json, with each item's
 * media in a folder named by its id beside it. Every public operation reads the whole index
 * through list, changes the list in memory, and writes it all back through save. These methods are
 * static synchronized on the class, so add, update, remove and clear do not interleave, and their
 * nested calls re-enter the same lock. Item holds one task's state and converts to and from the
 * stored JSON, and the size and speed helpers build its status text.
 */
package com.zenrelin.player.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 离线索引存储；每个离线项独立目录 files/offline/&lt;id&gt;/。 */
public final class OfflineStore {

    /**
     * Status codes are stored as plain ints in the index; statusText gives the queued label to any
     * value other than RUNNING, DONE, FAILED or PAUSED.
     */
    public static final int STATUS_QUEUED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_PAUSED = 4;

    /** 单条离线任务。 */
    public static class Item {
        public String id = "";
        public String sourceKey = "";
        public String vodId = "";
        public String vodName = "";
        public String vodPic = "";
        public String episode = "";        // 集名
        public String playlistUrl = "";
        public String headers = "{}";
        /**
         * Segment counts; a total of 0 means the count is not known yet, and percent and
         * statusText then show no progress.
         */
        public int total;
        public int done;
        public long bytes;
        public int status = STATUS_QUEUED;
        public String error = "";
        public long createdAt;

        /**
         * Stays at 99 or below until status is DONE, so a full count alone never shows 100; the
         * long multiply avoids int overflow. For example, done 3 of total 7 gives 300 / 7 = 42.
         */
        public int percent() {
            if (status == STATUS_DONE) return 100;
            if (total <= 0) return 0;
            return Math.min(99, (int) (done * 100L / total));
        }

        public String statusText() {
            switch (status) {
                case STATUS_DONE:
                    return "已完成 · " + OfflineStore.sizeText(bytes);
                case STATUS_RUNNING: {
                    // The speed part is added only while speedBps is positive, because speedText
                    // returns an empty string otherwise.
                    String spd = speedBps > 0 ? " · " + OfflineStore.speedText(speedBps) : "";
                    return total > 0
                            ? ("缓存中 " + done + "/" + total + "（" + percent() + "%）" + spd)
                            : ("缓存中…" + spd);
                }
                case STATUS_FAILED:
                    return "失败" + (error.isEmpty() ? "" : "：" + error);
                case STATUS_PAUSED:
                    return "已暂停" + (total > 0 ? "（" + done + "/" + total + "）" : "");
                default:
                    return "排队中";
            }
        }

        /** 下载速度（字节/秒，内存态）。 */
        public long speedBps;

        /** 可播放文件的绝对路径（index.m3u8 或 video.mp4），null 表示尚无可播内容。 */
        public String filePath(Context c) {
            // Looks only in this item's own folder, and prefers index.m3u8 over video.mp4 when
            // both exist.
            File d = new File(OfflineStore.dir(c), id);
            File m3u8 = new File(d, "index.m3u8");
            if (m3u8.exists()) return m3u8.getAbsolutePath();
            File mp4 = new File(d, "video.mp4");
            return mp4.exists() ? mp4.getAbsolutePath() : null;
        }

        /**
         * The stored keys differ from the field names (source, name, pic, url, at), and fromJson
         * must read the same keys. speedBps is not written, so a reloaded item starts at 0.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("source", sourceKey);
            o.addProperty("vodId", vodId);
            o.addProperty("name", vodName);
            o.addProperty("pic", vodPic);
            o.addProperty("episode", episode);
            o.addProperty("url", playlistUrl);
            o.addProperty("headers", headers);
            o.addProperty("total", total);
            o.addProperty("done", done);
            o.addProperty("bytes", bytes);
            o.addProperty("status", status);
            o.addProperty("error", error);
            o.addProperty("at", createdAt);
            return o;
        }

        public static Item fromJson(JsonObject o) {
            Item it = new Item();
            it.id = J.str(o, "id", "");
            it.sourceKey = J.str(o, "source", "");
            it.vodId = J.str(o, "vodId", "");
            it.vodName = J.str(o, "name", "");
            it.vodPic = J.str(o, "pic", "");
            it.episode = J.str(o, "episode", "");
            it.playlistUrl = J.str(o, "url", "");
            it.headers = J.str(o, "headers", "{}");
            it.total = J.i(o, "total", 0);
            it.done = J.i(o, "done", 0);
            it.bytes = J.l(o, "bytes");
            it.status = J.i(o, "status", STATUS_QUEUED);
            it.error = J.str(o, "error", "");
            it.createdAt = J.l(o, "at");
            return it;
        }
    }

    private OfflineStore() {
    }

    /** 每个离线项的基目录 files/offline。 */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "offline");
        // Creates the folder on first use, so the index file and item folders have a parent.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File index(Context c) {
        return new File(dir(c), "index.json");
    }

    public static synchronized List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            File f = index(c);
            if (!f.exists()) return out;
            // Reads the whole index as UTF-8; array entries that are not JSON objects are skipped,
            // and a file that does not parse gives an empty list.
            JsonElement el = JsonParser.parseString(new String(
                    Files.readAllBytes(f.toPath()), "UTF-8"));
            if (el.isJsonArray()) {
                for (JsonElement e : el.getAsJsonArray()) {
                    if (e.isJsonObject()) out.add(Item.fromJson(e.getAsJsonObject()));
                }
            }
        } catch (Exception ignore) {
            // 损坏的索引按空列表，绝不崩
        }
        // Sorts newest first by createdAt, so callers get that order whatever order the file
        // holds.
        out.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return out;
    }

    public static synchronized void save(Context c, List<Item> items) {
        JsonArray a = new JsonArray();
        for (Item it : items) a.add(it.toJson());
        try {
            // Rewrites the whole file with the given list; a failure is only logged and is not
            // passed to the caller.
            Files.write(index(c).toPath(), a.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("offline", "保存索引失败: " + e.getMessage());
        }
    }

    public static synchronized void add(Context c, Item item) {
        List<Item> all = list(c);
        // Inserted at the front, although the next list call sorts by createdAt again anyway.
        all.add(0, item);
        save(c, all);
    }

    /** 用同 id 的新状态覆盖（id 不匹配则忽略）。 */
    public static synchronized void update(Context c, Item item) {
        List<Item> all = list(c);
        for (int i = 0; i < all.size(); i++) {
            // Only the first entry with the same id is replaced; the index is still rewritten when
            // none matches.
            if (all.get(i).id.equals(item.id)) {
                all.set(i, item);
                break;
            }
        }
        save(c, all);
    }

    public static synchronized Item find(Context c, String id) {
        for (Item it : list(c)) {
            if (it.id.equals(id)) return it;
        }
        return null;
    }

    public static synchronized void remove(Context c, String id) {
        List<Item> all = list(c);
        all.removeIf(it -> it.id.equals(id));
        save(c, all);
        // The media folder is deleted after the index no longer lists the item.
        deleteRecursive(new File(dir(c), id));
    }

    public static synchronized void clear(Context c) {
        for (Item it : list(c)) {
            deleteRecursive(new File(dir(c), it.id));
        }
        // Folders are removed for every indexed item first, and then the index is written as an
        // empty array.
        save(c, new ArrayList<>());
    }

    private static void deleteRecursive(File f) {
        // Deletes depth-first, children before their directory, because a non-empty directory
        // cannot be removed; a null listFiles result skips the children.
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** 近期速度文本，如 "1.2 MB/s" / "450 KB/s"。 */
    public static String speedText(long bytesPerSec) {
        if (bytesPerSec <= 0) return "";
        // Above 1 MiB per second shows MB with one decimal, otherwise whole KB: 1,258,291 gives
        // 1.2 MB/s and 460,800 gives 450 KB/s.
        if (bytesPerSec > 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB/s", bytesPerSec / 1024.0 / 1024);
        }
        return String.format(Locale.US, "%.0f KB/s", bytesPerSec / 1024.0);
    }

    /** 大小文本，如 "1.2 GB" / "530 MB"。 */
    public static String sizeText(long bytes) {
        if (bytes <= 0) return "0 MB";
        // Above 1 GiB shows GB with one decimal, otherwise whole MB: 1,610,612,736 gives 1.5 GB
        // and 524,288,000 gives 500 MB.
        if (bytes > 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f GB", bytes / 1024.0 / 1024 / 1024);
        }
        return String.format(Locale.US, "%.0f MB", bytes / 1024.0 / 1024);
    }
}
