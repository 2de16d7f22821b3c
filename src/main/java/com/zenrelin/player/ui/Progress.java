/*
 * Stores the last playback position for each source and title as a JSON string in a private
 * SharedPreferences file, under the key "k_" + source + "_" + id. save overwrites that key, get
 * and remove work on the same key, and recent reads every entry and sorts them by save time for a
 * history list. timeText and when format durations and timestamps for display.
 */
package com.zenrelin.player.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.zenrelin.player.core.J;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 播放进度：源+影视 → 最近一次 {线路, ext, 位置, 时长}。
 *  用 SharedPreferences 持久化，重启仍在。 */
public final class Progress {
    private Progress() {}

    private static final String PREF = "xptv_progress";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 保存/覆盖一个影视的进度 */
    public static void save(Context ctx, String sourceKey, String vodId, String vodName, String vodPic,
                            String trackName, JsonObject ep, long posMs, long durMs) {
        JsonObject o = new JsonObject();
        o.addProperty("source", sourceKey);
        o.addProperty("id", vodId);
        o.addProperty("name", vodName);
        o.addProperty("pic", vodPic == null ? "" : vodPic);
        o.addProperty("track", trackName);
        // A null episode is stored as an empty object, so readers always find an "ext" object.
        o.add("ext", ep == null ? new JsonObject() : ep);
        o.addProperty("pos", posMs);
        o.addProperty("dur", durMs);
        // The wall-clock save time goes into "at", which recent() uses for ordering.
        o.addProperty("at", System.currentTimeMillis());
        // apply() writes asynchronously. Because there is one key per source and title pair, a new
        // save replaces the earlier progress for that title.
        sp(ctx).edit().putString("k_" + sourceKey + "_" + vodId, o.toString()).apply();
    }

    public static void remove(Context ctx, String sourceKey, String vodId) {
        sp(ctx).edit().remove("k_" + sourceKey + "_" + vodId).apply();
    }

    public static JsonObject get(Context ctx, String sourceKey, String vodId) {
        String s = sp(ctx).getString("k_" + sourceKey + "_" + vodId, null);
        if (s == null) return null;
        // A missing key or a value that fails to parse both give null, so callers treat bad data
        // the same as no progress.
        try { return J.parseObj(s); } catch (Exception e) { return null; }
    }

    /** 毫秒 → m:ss 或 h:mm:ss */
    public static String timeText(long ms) {
        // Zero or negative time gives an empty string. For example, 3725000 ms is 3725 s, which
        // gives h=1, m=2, sec=5 and "1:02:05", while 65000 ms gives "1:05".
        if (ms <= 0) return "";
        long s = ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** 时间戳 → MM-dd HH:mm */
    public static String when(long ts) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(ts));
    }

    /** 最近观看列表，按时间倒序，最多 limit 条（≤0 表示全部） */
    public static List<JsonObject> recent(Context ctx, int limit) {
        List<JsonObject> out = new ArrayList<>();
        Map<String, ?> all;
        try {
            all = sp(ctx).getAll();
        } catch (Exception e) {
            return out;
        }
        for (Object v : all.values()) {
            // Skips any value that is not a String, as well as unparsable entries and objects
            // without an "id".
            if (!(v instanceof String)) continue;
            try {
                JsonObject o = J.parseObj((String) v);
                if (o != null && o.has("id")) out.add(o);
            } catch (Exception ignore) { }
        }
        // Sorts by "at" in descending order, so the newest entry comes first.
        out.sort((a, b) -> Long.compare(J.l(b, "at"), J.l(a, "at")));
        // Copies the sublist so the caller gets an independent list. For example, limit 3 with 10
        // entries returns the 3 newest.
        if (limit > 0 && out.size() > limit) return new ArrayList<>(out.subList(0, limit));
        return out;
    }
}
