/*
 * Describes a content source by name, numeric type, api key, ext address and site. fromJson builds
 * one from JSON and guesses the type from api and ext when it is missing; toJson writes it back
 * with empty ext and site left out; valid and typeName check and label it by type.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonObject;

/**
 * 源定义（name/api/type/ext/site）。
 */
public class Source {
    public String name = "";
    /**
     * Defaults to 3, the extension type.
     */
    public int type = 3;
    public String api = "";
    /** 扩展 / 列表地址（type 3/4 必填） */
    public String ext = "";
    public String site = "";

    public Source() {}

    public Source(String name, int type, String api, String ext, String site) {
        this.name = name;
        this.type = type;
        this.api = api;
        // Only ext and site are turned from null into ""; name and api are stored as given.
        this.ext = ext == null ? "" : ext;
        this.site = site == null ? "" : site;
    }

    /** 源主键：优先 api，否则 name */
    public String key() {
        // Example: api "" and name "A" give key "A".
        return api != null && !api.isEmpty() ? api : name;
    }

    public boolean valid() {
        // Name and api must be non-blank; ext must also be non-blank, but only for types 3 and 4.
        return name != null && !name.trim().isEmpty()
                && api != null && !api.trim().isEmpty()
                && ((type != 3 && type != 4)
                || (ext != null && !ext.trim().isEmpty()));
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("type", type);
        o.addProperty("api", api);
        if (ext != null && !ext.isEmpty()) o.addProperty("ext", ext);
        if (site != null && !site.isEmpty()) o.addProperty("site", site);
        return o;
    }

    /** 从 JSON 对象构造（兼容多种字段别名与缺省字段） */
    public static Source fromJson(JsonObject o) {
        if (o == null) return null;
        Source s = new Source();
        s.name = J.first(o, "name", "title", "key");
        s.api = J.first(o, "api", "key", "id");
        s.ext = J.first(o, "ext", "extend", "js");
        s.site = J.first(o, "site", "url", "home");
        // An entry without a name falls back to its api.
        if (s.name == null || s.name.isEmpty()) s.name = s.api;
        // guessType runs after api and ext are filled in, because it reads them.
        s.type = J.i(o, "type", guessType(s));
        return s;
    }

    /** 缺 type 的条目用 api/ext 前后缀猜 */
    private static int guessType(Source s) {
        String api = s.api == null ? "" : s.api;
        String ext = s.ext == null ? "" : s.ext;
        // Order matters: api "csp_x" with ext "a.m3u" gives 3 because this test comes first.
        if (api.startsWith("csp_") || ext.endsWith(".js") || api.startsWith("js_")) return 3;
        if (api.startsWith("iptv_") || ext.endsWith(".m3u") || ext.endsWith(".m3u8")
                || ext.startsWith("file:")) return 4;
        // B 站源：type 6=直播、7=点播
        if (api.startsWith("bilibili_vod")) return 7;
        if (api.startsWith("bilibili")) return 6;
        // YouTube 源
        if (api.startsWith("youtube")) return 5;
        // Anything not matched is type 1.
        return 1;
    }

    public String typeName() {
        switch (type) {
            case 1:
            case 2: return "点播接口";
            case 3: return "XPTV 扩展";
            case 4: return "直播列表";
            case 5: return "YouTube";
            case 6: return "B站直播";
            case 7: return "B站点播";
            default: return "类型 " + type;
        }
    }
}
