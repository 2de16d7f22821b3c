/*
 * Turns a video-site JSON API into fixed result shapes: a config with category tabs, pages of
 * cards, grouped play tracks, play info and search results. Every public call builds several query
 * variants and passes them to tryEndpoints, which calls get for each in order until one returns an
 * object with a list or class key. get fetches through the shared Http field and tolerates plain
 * JSON, JSONP or JSON wrapped in text, retrying with other header sets before turning a bad body
 * into a readable message. The static helpers shape URLs, image paths and text, and hold no state.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 标准 MacCMS JSON 接口（ac=videolist&pg=&t=）→ 标准 CatVod contract。
 */
public class JsonVodAdapter {

    /**
     * The only instance state, so one adapter serves any number of sources; every request goes
     * through it.
     */
    private final Http http;

    public JsonVodAdapter(Http http) {
        this.http = http;
    }

    /**
     * A transport failure on the first request is rethrown at once with a readable message and is
     * not retried; only a body that fails to parse leads to the fallback header sets below.
     */
    private JsonObject get(Source source, Map<String, String> q) {
        String url = build(source.api, q);
        String body;
        try {
            body = http.getText(url, headers(source));
        } catch (RuntimeException e) {
            throw new EngineException(humanError(String.valueOf(e.getMessage())));
        }
        JsonObject json = parseLoose(body);
        if (json != null) {
            return json;
        }
        // 首包非 JSON：换请求姿态重试一遍。
        String[][] tries = {{"mobile", "none"}, {"mobile", "site"}, {"desktop", "none"}};
        for (String[] t : tries) {
            try {
                String b = http.getText(url, attemptHeaders(source, t[0], t[1]));
                JsonObject j = parseLoose(b);
                if (j != null) {
                    Log.d("vod", source.name + " 换请求姿态后解析成功（" + t[0] + "/" + t[1] + "）");
                    return j;
                }
                // Keeps the latest unparsable body so the final error describes the most recent
                // reply.
                body = b;
            } catch (Throwable ignore) {
                // 这一档失败，试下一档
            }
        }
        // If every retry threw, body still holds the first response, and the message is built from
        // that.
        throw new EngineException(humanError(body));
    }

    /**
     * 宽松解析 MacCMS 响应体（无论直给 JSON / JSONP / 裹文本），解析不出返回 null，绝不抛。
     */
    private static JsonObject parseLoose(String body) {
        if (body == null) return null;
        String text = body.trim();
        // Drops a leading byte order mark, which would otherwise keep the text from being read as
        // an object.
        if (text.startsWith("\ufeff")) text = text.substring(1).trim();
        if (text.isEmpty()) return null;
        // 1) 直给 JSON
        JsonElement el = J.parse(text);
        if (el != null && el.isJsonObject()) return el.getAsJsonObject();
        // 2) JSONP：fn({...}) / jQueryxxx({...})
        int l = text.indexOf('('), r = text.lastIndexOf(')');
        // l > 0 requires a callback name before the parenthesis, and lastIndexOf keeps parentheses
        // inside the payload; for cb({"list":[]}); l is 2 and r is 14, so the slice is
        // {"list":[]}.
        if (l > 0 && r > l) {
            JsonElement j = J.parse(text.substring(l + 1, r).trim());
            if (j != null && j.isJsonObject()) return j.getAsJsonObject();
        }
        // 3) 裹文本：取第一个 { 到最后一个 } 再解析（形似响应才收）
        int s = text.indexOf('{'), e = text.lastIndexOf('}');
        if (s >= 0 && e > s) {
            JsonElement j = J.parse(text.substring(s, e + 1));
            if (j != null && j.isJsonObject()) {
                JsonObject o = j.getAsJsonObject();
                // The slice is accepted only with one of these four keys, so an unrelated object
                // embedded in an HTML page is not taken for a response.
                if (o.has("list") || o.has("class") || o.has("code") || o.has("data")) return o;
            }
        }
        return null;
    }

    /** 换请求姿态时的 headers：ua = mobile|desktop；ref = none|site */
    private Map<String, String> attemptHeaders(Source s, String ua, String ref) {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", "mobile".equals(ua)
                ? "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        h.put("Accept", "application/json,text/plain,*/*");
        // The Referer is set only for the site option and only when the site starts with http; a
        // missing trailing slash is appended.
        if ("site".equals(ref)) {
            String site = s.site == null ? "" : s.site.trim();
            if (site.startsWith("http")) h.put("Referer", site.endsWith("/") ? site : site + "/");
        }
        return h;
    }

    /** 把原始错误/非 JSON 响应文本压成人话，别让 HTML/英文噪音糊到 UI 上。 */
    private static String humanError(String raw) {
        if (raw == null) return "接口无响应";
        String e = raw.toLowerCase();
        // Host lookup failures are recognised by substrings of the lowercased message.
        if (e.contains("unknownhost") || e.contains("no address associated")) {
            return "域名解析失败：该源域名可能已停用或被网络屏蔽（可换源，或用「源体检」清理）";
        }
        // 网页响应：多半是反爬盾页 / 挑战页 / 出售页，给出像样的说法
        String t = raw.trim();
        if (t.startsWith("<") || e.contains("<!doctype") || e.contains("<html")) {
            // Takes a page title of at most 60 characters containing no tag, so long or nested
            // titles yield no title at all.
            Matcher m = Pattern
                    .compile("<title[^>]*>([^<]{0,60})</title>", Pattern.CASE_INSENSITIVE)
                    .matcher(t);
            String title = m.find() ? m.group(1).trim() : "";
            String why;
            // Checks run in this order over the whole lowercased text, so a challenge page that
            // also mentions 404 gets the first label.
            if (e.contains("cloudflare") || e.contains("just a moment")) {
                why = "（Cloudflare 人机校验）";
            } else if (e.contains("404") || e.contains("not found")) {
                why = "（接口路径已失效）";
            } else if (e.contains("domain") || e.contains("出售") || e.contains("parked")) {
                why = "（域名可能已过期/停放）";
            } else {
                why = "";
            }
            return "接口返回网页而不是 JSON" + why + (title.isEmpty() ? "" : "：" + title);
        }
        // Any other text is shown as its first 80 characters.
        return "接口返回不是 JSON（" + preview(raw) + "）";
    }

    /**
     * First-pass headers: desktop User-Agent, a JSON-leaning Accept and the site Referer under the
     * same rules as attemptHeaders.
     */
    private Map<String, String> headers(Source s) {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        h.put("Accept", "application/json,text/plain,*/*");
        String site = s.site == null ? "" : s.site.trim();
        if (site.startsWith("http")) h.put("Referer", site.endsWith("/") ? site : site + "/");
        return h;
    }

    private List<Map<String, String>> variants(Map<String, String>... v) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : v) list.add(m);
        return list;
    }

    /**
     * Returns the first object that has list or class; a parsed object without them is skipped
     * without being recorded, so if nothing threw, the generic no-response error is raised. Only
     * the last exception survives, and an empty candidate list also gives the generic error.
     */
    private JsonObject tryEndpoints(Source s, List<Map<String, String>> candidates) {
        RuntimeException last = null;
        for (Map<String, String> q : candidates) {
            try {
                JsonObject json = get(s, q);
                if (json.has("list") || json.has("class")) return json;
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last != null ? last : new EngineException("接口无响应");
    }

    // ---- home ----

    public JsonObject config(Source s) {
        JsonObject config = new JsonObject();
        config.addProperty("ver", 1);
        config.addProperty("title", s.name);
        config.addProperty("site", s.site);
        config.addProperty("type", s.type);

        // Tried in this order; the class-only query comes last.
        List<Map<String, String>> candidates = new ArrayList<>();
        candidates.add(params("ac", "list", "pg", "1"));
        candidates.add(params("ac", "videolist", "pg", "1"));
        candidates.add(params("ac", "class"));

        JsonArray tabs = new JsonArray();
        try {
            JsonObject json = tryEndpoints(s, candidates);
            JsonArray classes = J.arr(json, "class");
            if (classes.size() > 0) {
                // Collects every id that some class names as its type_pid, ignoring empty and 0,
                // which marks a top-level class.
                Set<String> parents = new HashSet<>();
                for (JsonElement el : classes) {
                    if (!el.isJsonObject()) continue;
                    JsonObject item = el.getAsJsonObject();
                    String pid = J.str(item, "type_pid", "");
                    if (!pid.isEmpty() && !"0".equals(pid)) parents.add(pid);
                }
                // Leaves are classes whose own type_id is no one's parent; for ids 1 and 2 at top
                // level with children 6, 7 under 1 and 13 under 2, parents are {1, 2} and leaves
                // are 6, 7 and 13.
                List<JsonObject> leaf = new ArrayList<>();
                for (JsonElement el : classes) {
                    if (!el.isJsonObject()) continue;
                    JsonObject item = el.getAsJsonObject();
                    if (!parents.contains(J.str(item, "type_id", ""))) leaf.add(item);
                }
                // With fewer than three leaves, every class is used, parents included.
                List<JsonObject> sourceList = leaf.size() >= 3 ? leaf : toObjList(classes);
                for (JsonObject item : sourceList) {
                    JsonObject tab = new JsonObject();
                    String title = strip(J.first(item, "type_name", "name"));
                    String tid = J.first(item, "type_id", "id");
                    // A class whose stripped name is empty is labelled by its id.
                    tab.addProperty("name", title.isEmpty() ? tid : title);
                    JsonObject ext = new JsonObject();
                    ext.addProperty("id", tid);
                    tab.add("ext", ext);
                    tabs.add(tab);
                }
            } else {
                JsonArray list = J.arr(json, "list");
                // Without a class array, tabs come from the type_id of the listed videos; the
                // first name seen per id wins and the LinkedHashMap keeps first-seen order.
                Map<String, String> idType = new LinkedHashMap<>();
                for (JsonElement el : list) {
                    if (!el.isJsonObject()) continue;
                    JsonObject item = el.getAsJsonObject();
                    String tid = J.str(item, "type_id", "");
                    if (!tid.isEmpty() && !idType.containsKey(tid)) {
                        idType.put(tid, strip(J.first(item, "type_name", "name")));
                    }
                }
                for (Map.Entry<String, String> en : idType.entrySet()) {
                    JsonObject tab = new JsonObject();
                    tab.addProperty("name", en.getValue().isEmpty() ? en.getKey() : en.getValue());
                    JsonObject ext = new JsonObject();
                    ext.addProperty("id", en.getKey());
                    tab.add("ext", ext);
                    tabs.add(tab);
                }
            }
        } catch (Exception e) {
            // Tabs added before the failure are kept and the probe below still runs on them.
            Log.e("jsonapi", s.name + " 分类获取失败: " + e.getMessage());
        }

        // 分类 tid 校验：用第一个分类试拉一页 videolist；若为空，说明 t 无效 →
        // 改用列表上真实的 type_id 重建分类 tab。
        if (tabs.size() > 0) {
            try {
                // Only the first tab is probed; if the probe throws, the catch below leaves the
                // current tabs untouched.
                JsonObject firstVideo = tryEndpoints(s, variants(
                        params("ac", "videolist", "t",
                                tabs.get(0).getAsJsonObject().getAsJsonObject("ext").get("id").getAsString(),
                                "pg", "1")));
                JsonArray fl = J.arr(firstVideo, "list");
                // Only an empty page triggers rebuilding; a non-empty page leaves the tabs as they
                // are.
                if (fl.size() == 0) {
                    // t 无效 → 从 videolist 真实 type_id 重建
                    Map<String, String> idName = new LinkedHashMap<>();
                    JsonObject all = tryEndpoints(s, variants(params("ac", "videolist", "pg", "1"),
                            params("ac", "list", "pg", "1"), params("ac", "detail", "pg", "1")));
                    for (JsonElement el : J.arr(all, "list")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject item = el.getAsJsonObject();
                        // This pass also reads camelCase keys, which the earlier list-based pass
                        // does not.
                        String tid = J.first(item, "type_id", "typeId");
                        if (!tid.isEmpty() && !idName.containsKey(tid)) {
                            String nm = strip(J.first(item, "type_name", "typeName"));
                            idName.put(tid, nm.isEmpty() ? tid : nm);
                        }
                    }
                    // If no video carries a type id, the original tabs stay even though the probe
                    // came back empty.
                    if (!idName.isEmpty()) {
                        tabs = new JsonArray();
                        for (Map.Entry<String, String> en : idName.entrySet()) {
                            JsonObject tab = new JsonObject();
                            tab.addProperty("name", en.getValue());
                            JsonObject ext = new JsonObject();
                            ext.addProperty("id", en.getKey());
                            tab.add("ext", ext);
                            tabs.add(tab);
                        }
                        Log.d("jsonapi", s.name + " 分类 id 无效，已用真实 type_id 重建 " + idName.size() + " 个");
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Four fixed tabs with ids 1 to 4 are the last resort, used only when every earlier step
        // left no tabs.
        if (tabs.size() == 0) {
            String[][] defaults = {{"电影", "1"}, {"连续剧", "2"}, {"综艺", "3"}, {"动漫", "4"}};
            for (String[] d : defaults) {
                JsonObject tab = new JsonObject();
                tab.addProperty("name", d[0]);
                JsonObject ext = new JsonObject();
                ext.addProperty("id", d[1]);
                tab.add("ext", ext);
                tabs.add(tab);
            }
        }
        config.add("tabs", tabs);
        return config;
    }

    /**
     * Elements that are not objects are dropped.
     */
    private List<JsonObject> toObjList(JsonArray arr) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : arr) if (el.isJsonObject()) out.add(el.getAsJsonObject());
        return out;
    }

    // ---- category ----

    public JsonObject cards(Source s, JsonObject args) {
        String tid = J.str(args, "id", "");
        // Pages below 1 become 1; empty year, area and by values are dropped by params and never
        // reach the URL.
        int pg = Math.max(1, J.i(args, "page", 1));
        String year = J.str(args, "year", "");
        String area = J.str(args, "area", "");
        String sort = J.str(args, "by", "");

        List<Map<String, String>> candidates = new ArrayList<>();
        candidates.add(params("ac", "videolist", "t", tid, "pg", String.valueOf(pg), "year", year, "area", area, "by", sort));
        candidates.add(params("ac", "detail", "t", tid, "pg", String.valueOf(pg), "year", year, "area", area, "by", sort));
        candidates.add(params("ac", "list", "t", tid, "pg", String.valueOf(pg), "year", year, "area", area, "by", sort));

        JsonObject json = tryEndpoints(s, candidates);
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement el : J.arr(json, "list")) {
            if (el.isJsonObject()) list.add(card(s, el.getAsJsonObject()));
        }
        out.add("list", list);
        // The page echoed is the requested one; no total or page count is returned.
        out.addProperty("page", pg);
        return out;
    }

    // ---- detail ----

    public JsonObject tracks(Source s, JsonObject args) {
        String id = J.first(args, "id", "ids");
        List<Map<String, String>> candidates = new ArrayList<>();
        // Two parameter spellings are tried, ids first.
        candidates.add(params("ac", "detail", "ids", id));
        candidates.add(params("ac", "detail", "id", id));

        JsonObject json = tryEndpoints(s, candidates);
        JsonArray list = J.arr(json, "list");
        JsonObject out = new JsonObject();
        JsonArray groups = new JsonArray();
        // Only the first listed item is used.
        if (list.size() > 0 && list.get(0).isJsonObject()) {
            JsonObject item = list.get(0).getAsJsonObject();
            groups = parsePlay(J.str(item, "vod_play_from", ""), J.str(item, "vod_play_url", ""));
        }
        // A placeholder group with no tracks keeps the returned list non-empty.
        if (groups.size() == 0) {
            JsonObject grp = new JsonObject();
            grp.addProperty("title", "默认分组");
            grp.add("tracks", new JsonArray());
            groups.add(grp);
        }
        out.add("list", groups);
        return out;
    }

    // ---- play 线路解析（from $$$ / url $$$ / tracks # / name $ url）----

    public static JsonArray parsePlay(String from, String url) {
        // Url groups split on $$$ are paired with from names by index; from "A$$$B" with url
        // "E1$u1#E2$u2$$$u3" gives group A with E1 and E2, and group B with one track named 第1集
        // pointing to u3.
        JsonArray groups = new JsonArray();
        String[] froms = from == null ? new String[0] : from.split("\\$\\$\\$");
        // A null url becomes an empty string, which yields one empty group, no tracks and so an
        // empty result.
        String[] urlGroups = (url == null ? "" : url).split("\\$\\$\\$");
        for (int i = 0; i < urlGroups.length; i++) {
            JsonArray tracks = new JsonArray();
            String[] items = urlGroups[i].split("#");
            for (String item : items) {
                if (item.trim().isEmpty()) continue;
                // Only the first $ splits name from value, so any later $ stays part of the value.
                int sep = item.indexOf('$');
                String name;
                String value;
                if (sep == -1) {
                    // An unnamed item is numbered by its place among tracks already kept, not by
                    // its place in the string.
                    name = "第" + (tracks.size() + 1) + "集";
                    value = item.trim();
                } else {
                    name = strip(item.substring(0, sep));
                    value = item.substring(sep + 1).trim();
                }
                // Items whose value is empty are dropped and do not advance the numbering.
                if (!value.isEmpty()) {
                    JsonObject track = new JsonObject();
                    track.addProperty("name", name.isEmpty() ? "第" + (tracks.size() + 1) + "集" : name);
                    JsonObject ext = new JsonObject();
                    ext.addProperty("url", value);
                    track.add("ext", ext);
                    tracks.add(track);
                }
            }
            // Groups without tracks are left out, but the next group's fallback title still uses
            // its own index i, so numbers can skip.
            if (tracks.size() > 0) {
                JsonObject grp = new JsonObject();
                // A missing or empty from name falls back to 线路 plus the one-based index; extra
                // from names beyond the url groups are ignored.
                String t = i < froms.length && !strip(froms[i]).isEmpty() ? strip(froms[i]) : "线路" + (i + 1);
                grp.addProperty("title", t);
                grp.add("tracks", tracks);
                groups.add(grp);
            }
        }
        return groups;
    }

    // ---- play ----

    public JsonObject playinfo(Source s, JsonObject args) {
        String url = J.first(args, "url", "playUrl");
        JsonObject out = new JsonObject();
        JsonArray urls = new JsonArray();
        // Only absolute http or https addresses are returned; anything else leaves urls empty.
        if (url.startsWith("http://") || url.startsWith("https://")) urls.add(url);
        out.add("urls", urls);
        JsonArray headers = new JsonArray();
        JsonObject hdr = new JsonObject();
        hdr.addProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        String site = s.site == null ? "" : s.site.trim();
        // Falls back to the API origin when the site is not an http address; if the API cannot be
        // parsed the origin is empty and the Referer becomes a bare slash.
        String ref = site.startsWith("http") ? (site.endsWith("/") ? site : site + "/") : originOf(s.api) + "/";
        hdr.addProperty("Referer", ref);
        headers.add(hdr);
        out.add("headers", headers);
        return out;
    }

    // ---- search ----

    public JsonObject search(Source s, JsonObject args) {
        // The keyword is read from three keys and tag-stripped; an empty keyword returns an empty
        // list without any request.
        String kw = strip(J.first(args, "text", "wd", "keyword"));
        int pg = Math.max(1, J.i(args, "page", 1));
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        if (!kw.isEmpty()) {
            List<Map<String, String>> candidates = new ArrayList<>();
            candidates.add(params("ac", "search", "wd", kw, "pg", String.valueOf(pg)));
            candidates.add(params("ac", "detail", "wd", kw, "pg", String.valueOf(pg)));
            // The last variant sends no ac parameter at all.
            candidates.add(params("wd", kw, "pg", String.valueOf(pg)));
            JsonObject json = tryEndpoints(s, candidates);
            for (JsonElement el : J.arr(json, "list")) {
                if (el.isJsonObject()) list.add(card(s, el.getAsJsonObject()));
            }
        }
        out.add("list", list);
        out.addProperty("page", pg);
        return out;
    }

    // ---- 内部 helpers ----

    private JsonObject card(Source s, JsonObject item) {
        String origin = originOf(s.api);
        JsonObject card = new JsonObject();
        // The same id is written at the top level and in ext.
        String vodId = J.first(item, "vod_id", "id");
        card.addProperty("vod_id", vodId);
        card.addProperty("vod_name", strip(J.first(item, "vod_name", "name")));
        // Three image keys are tried in order, and relative paths are resolved against the API
        // origin.
        card.addProperty("vod_pic", fixPic(J.first(item, "vod_pic", "pic", "vod_pic_thumb"), origin));
        card.addProperty("vod_remarks", strip(J.first(item, "vod_remarks", "vod_note", "remarks")));
        JsonObject ext = new JsonObject();
        ext.addProperty("id", vodId);
        card.add("ext", ext);
        return card;
    }

    static String fixPic(String pic, String origin) {
        if (pic == null || pic.isEmpty()) return "";
        // Protocol-relative paths get https; root-relative paths are prefixed with the origin,
        // which is unchanged when the origin is empty.
        if (pic.startsWith("//")) return "https:" + pic;
        if (pic.startsWith("/")) return origin + pic;
        return pic;
    }

    static String originOf(String api) {
        try {
            URL url = new URL(api);
            // Scheme plus the authority part of the URL, with no path; a malformed URL gives an
            // empty string.
            return url.getProtocol() + "://" + url.getAuthority();
        } catch (Exception e) {
            return "";
        }
    }

    static String strip(String html) {
        if (html == null) return "";
        // Only tags are removed. Entities such as &amp; stay as they are.
        return html.replaceAll("<[^>]*>", "").trim();
    }

    private static String preview(String text) {
        if (text == null) return "null";
        text = text.trim();
        // Texts over 80 characters are cut to 80 plus an ellipsis; null gives the word null.
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    static String build(String api, Map<String, String> query) {
        String base = api == null ? "" : api.trim();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            // Null or empty values are skipped, so optional filters vanish from the query.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(enc(e.getValue()));
        }
        if (sb.length() == 0) return base;
        // Appends with & when the base already has a query, so an API ending in ?x=1 plus ac=list
        // gives ?x=1&ac=list.
        return base + (base.contains("?") ? "&" : "?") + sb;
    }

    private static String enc(String s) {
        // Form-style encoding, so a space becomes +; keys are not encoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        while (i + 1 < kv.length) {
            // Pairs with null or empty values are skipped and a trailing unpaired key is ignored;
            // a repeated key keeps its first position but takes the later value.
            if (kv[i + 1] != null && !kv[i + 1].isEmpty()) map.put(kv[i], kv[i + 1]);
            i += 2;
        }
        return map;
    }
}
