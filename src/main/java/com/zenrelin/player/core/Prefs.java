/*
 * Stores general app preferences in the "xptv" SharedPreferences file: theme, image proxy prefix,
 * last source, a tab for each source, and the search history. String getters turn a stored null
 * into an empty string. The history is a JSON array string that pushSearch and removeSearch read,
 * edit as a list and write back whole. clearPlayback empties the separate "xptv_progress" file
 * instead.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** 偏好持久化（主题、图片代理、记忆的源、续播进度、搜索历史）。 */
public final class Prefs {

    private static final String NAME = "xptv";

    private static final int SEARCH_MAX = 10;

    public static final int THEME_LIGHT = 0;

    public static final int THEME_DARK = 1;

    /**
     * A negative value keeps follow-system apart from the two explicit modes and is the default.
     */
    public static final int THEME_SYSTEM = -1;

    private Prefs() {
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 主题模式：THEME_SYSTEM / THEME_LIGHT / THEME_DARK（默认跟随系统）。 */
    public static int theme(Context c) {
        return sp(c).getInt("themeMode", THEME_SYSTEM);
    }

    public static void setTheme(Context c, int mode) {
        sp(c).edit().putInt("themeMode", mode).apply();
    }

    /** 图片代理地址前缀（空表示不用代理）。 */
    public static String imgProxyBase(Context c) {
        String s = sp(c).getString("imgProxy", "");
        return s == null ? "" : s.trim();
    }

    public static void setImgProxyBase(Context c, String v) {
        sp(c).edit().putString("imgProxy", v == null ? "" : v.trim()).apply();
    }

    /** 记忆的上次选中源 key。 */
    public static String lastSource(Context c) {
        String s = sp(c).getString("lastSource", "");
        return s == null ? "" : s;
    }

    public static void setLastSource(Context c, String key) {
        sp(c).edit().putString("lastSource", key == null ? "" : key).apply();
    }

    /** 某源记忆的上次选中 tab id。 */
    public static String tabFor(Context c, String key) {
        // Each source has its own key with a tab: prefix, so every source remembers its own tab.
        String s = sp(c).getString("tab:" + key, "");
        return s == null ? "" : s;
    }

    public static void setTab(Context c, String key, String tabId) {
        sp(c).edit().putString("tab:" + key, tabId == null ? "" : tabId).apply();
    }

    /** 搜索历史（新 → 旧，最多 10 条）。 */
    public static List<String> searchHistory(Context c) {
        List<String> out = new ArrayList<>();
        try {
            // Malformed JSON or a value that is not an array leaves the list empty; entries that
            // are not primitives are skipped.
            JsonArray a = JsonParser.parseString(
                    sp(c).getString("searchHistory", "[]")).getAsJsonArray();
            for (JsonElement el : a) {
                if (el.isJsonPrimitive()) out.add(el.getAsString());
            }
        } catch (Exception ignore) {
        }
        return out;
    }

    /** 关键词置顶写入（去重，超出上限丢末尾）。 */
    public static void pushSearch(Context c, String keyword) {
        String kw = keyword == null ? "" : keyword.trim();
        if (kw.isEmpty()) return;
        List<String> list = searchHistory(c);
        // Removes an existing copy, so the keyword moves to the front instead of appearing twice.
        list.remove(kw);
        list.add(0, kw);
        // Trims from the end, so with 10 entries already stored, a new keyword drops the oldest
        // one.
        while (list.size() > SEARCH_MAX) {
            list.remove(list.size() - 1);
        }
        JsonArray a = new JsonArray();
        for (String s : list) a.add(s);
        sp(c).edit().putString("searchHistory", a.toString()).apply();
    }

    /** 删一条指定历史。 */
    public static void removeSearch(Context c, String keyword) {
        List<String> list = searchHistory(c);
        // The keyword must match exactly and is not trimmed; nothing is written when it is not in
        // the list.
        if (!list.remove(keyword)) return;
        JsonArray a = new JsonArray();
        for (String s : list) a.add(s);
        sp(c).edit().putString("searchHistory", a.toString()).apply();
    }

    public static void clearSearch(Context c) {
        sp(c).edit().remove("searchHistory").apply();
    }

    /** 清空所有续播进度（xptv_progress，不影响主题/源/搜索历史等偏好）。 */
    public static void clearPlayback(Context c) {
        // Clears only the progress file, leaving the theme, source and search keys intact.
        c.getSharedPreferences("xptv_progress", Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
