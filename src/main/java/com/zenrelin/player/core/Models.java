/*
 * Converts adapter JSON replies into plain Java objects for the UI: tabs from a config, cards from
 * a list reply, groups of tracks, and play URLs with headers. Each converter accepts several key
 * spellings through J.first and skips elements that are not objects. Every ext is a non-null
 * object, so callers need no null checks.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** 数据模型（Java 端轻量视图，对应适配器的返回结构） */
public final class Models {
    private Models() {}

    /** 首页标签 */
    public static class Tab {
        public String name;
        /**
         * Never null after tabs or cards builds it; a missing ext becomes an empty object.
         */
        public JsonObject ext = new JsonObject();
    }

    /** 影片卡片（列表项） */
    public static class Card {
        public String id, name, pic, remarks;
        public JsonObject ext = new JsonObject();
    }

    /** 播放线路（一组选集） */
    public static class Group {
        public String title;
        public List<Track> tracks = new ArrayList<>();
    }

    /** 选集 */
    public static class Track {
        public String name;
        public JsonObject ext = new JsonObject();
    }

    /** 解析后的直链 */
    public static class Play {
        public List<String> urls = new ArrayList<>();
        public List<JsonObject> headers = new ArrayList<>();
    }

    public static List<Tab> tabs(JsonObject cfg) {
        List<Tab> out = new ArrayList<>();
        for (JsonElement e : J.arr(cfg, "tabs")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Tab t = new Tab();
            t.name = J.str(o, "name", "未命名");
            JsonObject ext = J.obj(o, "ext");
            t.ext = ext == null ? new JsonObject() : ext;
            out.add(t);
        }
        return out;
    }

    public static List<Card> cards(JsonObject res) {
        List<Card> out = new ArrayList<>();
        // A null reply, or one without "list", gives an empty result.
        JsonArray arr = res != null && res.has("list") ? J.arr(res, "list") : new JsonArray();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Card c = new Card();
            c.id = J.first(o, "vod_id", "id");
            c.name = J.first(o, "vod_name", "name");
            c.pic = J.first(o, "vod_pic", "pic");
            // Remarks fall back through three keys in order.
            c.remarks = J.first(o, "vod_remarks", "remarks", "vod_note");
            JsonObject ext = J.obj(o, "ext");
            c.ext = ext == null ? new JsonObject() : ext;
            // Cards with no name under either key are dropped.
            if (!c.name.isEmpty()) out.add(c);
        }
        return out;
    }

    public static List<Group> groups(JsonObject res) {
        List<Group> out = new ArrayList<>();
        JsonArray arr = res != null && res.has("list") ? J.arr(res, "list") : new JsonArray();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            // Missing titles and track names fall back to default labels.
            g.title = J.str(o, "title", "线路");
            for (JsonElement te : J.arr(o, "tracks")) {
                if (!te.isJsonObject()) continue;
                JsonObject to = te.getAsJsonObject();
                Track tr = new Track();
                tr.name = J.str(to, "name", "播放");
                JsonObject ext = J.obj(to, "ext");
                tr.ext = ext == null ? new JsonObject() : ext;
                g.tracks.add(tr);
            }
            // Groups with no usable tracks are dropped.
            if (!g.tracks.isEmpty()) out.add(g);
        }
        return out;
    }

    public static Play play(JsonObject res) {
        Play p = new Play();
        if (res == null) return p;

        // urls may be an array of strings, an array of objects with url or playUrl, or a single
        // string.
        JsonElement urls = res.get("urls");
        if (urls != null && urls.isJsonArray()) {
            for (JsonElement u : urls.getAsJsonArray()) {
                if (u.isJsonPrimitive()) {
                    p.urls.add(u.getAsString());
                } else if (u.isJsonObject()) {
                    String url = J.first(u.getAsJsonObject(), "url", "playUrl");
                    if (!url.isEmpty()) p.urls.add(url);
                }
            }
        } else if (urls != null && urls.isJsonPrimitive()) {
            p.urls.add(urls.getAsString());
        }

        // A top-level url or playUrl goes first, ahead of the list.
        String single = J.first(res, "url", "playUrl");
        if (!single.isEmpty()) p.urls.add(0, single);

        JsonElement headers = res.get("headers");
        if (headers != null && headers.isJsonArray()) {
            // headers may be an array of objects or a single object; other shapes are ignored.
            for (JsonElement h : headers.getAsJsonArray()) if (h.isJsonObject()) p.headers.add(h.getAsJsonObject());
        } else if (headers != null && headers.isJsonObject()) {
            p.headers.add(headers.getAsJsonObject());
        }

        // 去重 + 空值过滤
        List<String> uniq = new ArrayList<>();
        // Drops empty entries and repeats and keeps first occurrences: {url:"a", urls:["b","a"]}
        // gives [a, b, a] before this step and [a, b] after.
        for (String u : p.urls) if (u != null && !u.isEmpty() && !uniq.contains(u)) uniq.add(u);
        p.urls = uniq;
        return p;
    }
}
