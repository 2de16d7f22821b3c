/*
 * Saves each source's last config and each tab's first-page cards in a private SharedPreferences
 * file, under the keys "cfg:" plus the source key and "cards:" plus source and tab. Writes use
 * apply, so they return before the data reaches disk.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** 首页秒开缓存：每个源最近一次的配置、每个分类的第 1 页卡片。
 *  用 SharedPreferences 持久化，重启仍在。 */
public final class UiCache {
    private UiCache() {}

    private static final String PREF = "xptv_ui_cache";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 上次的源配置；没有则 null */
    public static JsonObject getConfig(Context ctx, String sourceKey) {
        String s = sp(ctx).getString("cfg:" + sourceKey, null);
        return s == null ? null : J.parseObj(s);
    }

    public static void putConfig(Context ctx, String sourceKey, JsonObject cfg) {
        // A null config is ignored, which leaves the previously saved config in place.
        if (cfg == null) return;
        sp(ctx).edit().putString("cfg:" + sourceKey, cfg.toString()).apply();
    }

    /** 上次该分类第 1 页；没有则空列表 */
    public static List<Models.Card> getCards(Context ctx, String sourceKey, String tab) {
        // Stored in the adapters' reply shape, so Models.cards rebuilds the same cards.
        String s = sp(ctx).getString("cards:" + sourceKey + ":" + tab, null);
        JsonObject res = new JsonObject();
        res.add("list", J.parseArr(s));
        return Models.cards(res);
    }

    public static void putCards(Context ctx, String sourceKey, String tab, List<Models.Card> cards) {
        JsonArray a = new JsonArray();
        for (Models.Card c : cards) {
            JsonObject o = new JsonObject();
            o.addProperty("vod_id", c.id);
            o.addProperty("vod_name", c.name);
            o.addProperty("vod_pic", c.pic);
            o.addProperty("vod_remarks", c.remarks);
            o.add("ext", c.ext);
            a.add(o);
        }
        // Each call replaces the tab's whole stored list, so an empty list is saved as [].
        sp(ctx).edit().putString("cards:" + sourceKey + ":" + tab, a.toString()).apply();
    }
}
