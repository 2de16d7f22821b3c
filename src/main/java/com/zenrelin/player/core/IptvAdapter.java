/*
 * Turns one M3U playlist into the adapter's JSON replies: config builds tabs from channel groups,
 * cards pages a group's channels, search matches names, and tracks plus playinfo hand one channel
 * URL to the player. Every reader goes through channels, which loads the text via loadText, parses
 * it into Ch entries and keeps the list in a map keyed by the source's key. A playlist is
 * therefore fetched once until a refresh is asked for or clear is called. Group names pass through
 * primaryGroup wherever tabs are built or filtered, so a tab id and a card's group compare equally.
 */
package com.zenrelin.player.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 直播(IPTV)适配器：
 *   首页(config) = 分组标签 + "全部"；内容区(cards) = 频道卡片；选中即 tracks(单线路)+playinfo(直播流)。
 *
 * 播放列表 = 一份标准 M3U，解析结果按来源缓存到内存。
 * 解析提取 #EXTINF 的 tvg-logo / group-title / 频道名 与紧随其后的流地址。
 */
public class IptvAdapter {

    /**
     * Cards per page in cards; page n covers filtered indices (n-1)*60 to n*60-1.
     */
    private static final int PAGE_SIZE = 60;

    private final Context ctx;
    private final Http http;
    /**
     * Parsed channel lists per source key, shared by every public method; replaced by channels
     * when refresh is set and emptied only by clear.
     */
    private final Map<String, List<Ch>> cache = new HashMap<>();

    public IptvAdapter(Context ctx, Http http) {
        this.ctx = ctx;
        this.http = http;
    }

    public void clear() { cache.clear(); }

    // ---------------- M3U 读取与解析 ----------------

    /** 支持：http(s):// 远程 M3U；file:<名> 先取 files/live/<名>，再取 assets/live/<名>；本地路径。 */
    private String loadText(Source src) {
        // A null ext is treated as empty so the checks below never see null.
        String ext = src.ext == null ? "" : src.ext.trim();
        if (ext.startsWith("file:")) {
            String path = ext.substring(5);
            // A local copy under the app's files/live directory wins over the bundled asset of the
            // same name.
            File f = new File(new File(ctx.getFilesDir(), "live"), path);
            if (f.exists()) return IO.readText(f);
            try {
                // The live/ prefix is added unless the name already has it, so "a.m3u" and
                // "live/a.m3u" both open assets/live/a.m3u.
                InputStream in = ctx.getAssets().open(path.startsWith("live/") ? path : ("live/" + path));
                try {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
                } finally { in.close(); }
            } catch (Exception e) {
                throw new EngineException("找不到本地播放列表: " + path + "（可把 m3u 放到 应用目录/live/ 下）");
            }
        }
        if (ext.startsWith("http://") || ext.startsWith("https://")) {
            Map<String, String> h = new HashMap<>();
            // Remote playlists are requested with a fixed browser-style User-Agent; playinfo hands
            // the same value to the player.
            h.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
            return http.getText(ext, h);
        }
        // Only reached when ext is neither file: nor http(s); anything non-empty here is read as a
        // plain filesystem path.
        if (ext.isEmpty()) throw new EngineException("直播源缺少 ext（m3u 地址）");
        return IO.readText(new File(ext));
    }

    /**
     * One parsed channel: name, logo and group come from the #EXTINF line, url is the next
     * non-comment line, and kind is the label from kindOf.
     */
    public static class Ch {
        String name, logo, group, url, kind;
    }

    /**
     * The name is everything after the first comma outside quoted attribute values of an #EXTINF
     * line; ATTR collects each key="value" pair on that same line.
     */
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:(?:[^,\"]|\"[^\"]*\")*,(.*)$");
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9-]+)=\"([^\"]*)\"");

    public List<Ch> channels(Source src, boolean refresh) {
        String key = src.key();
        // A cached list is returned as the same instance, so all callers share it.
        if (!refresh && cache.containsKey(key)) return cache.get(key);

        String text = loadText(src);
        List<Ch> list = new ArrayList<>();
        // The #EXTINF entry waiting for its stream line; other # lines in between leave it intact.
        Ch pending = null;
        String[] lines = text.split("\r?\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                pending = new Ch();
                Matcher nm = EXTINF.matcher(line);
                // Example: '#EXTINF:-1 tvg-logo="a.png" group-title="News;Sports",CCTV 1' gives
                // name "CCTV 1", logo "a.png" and group "News;Sports", which primaryGroup later
                // shortens to "News".
                pending.name = nm.find() ? nm.group(1).trim() : "";
                Matcher am = ATTR.matcher(line);
                while (am.find()) {
                    // Keys are lowercased so TVG-LOGO and tvg-logo both match; a repeated
                    // attribute overwrites the earlier value.
                    String k = am.group(1).toLowerCase();
                    String v = am.group(2);
                    if ("tvg-logo".equals(k)) pending.logo = v;
                    else if ("group-title".equals(k)) pending.group = v;
                }
                // A missing or empty group-title falls back to the ungrouped label.
                if (pending.group == null || pending.group.isEmpty()) pending.group = "未分组";
            } else if (!line.startsWith("#")) {
                // A URL line with no preceding #EXTINF is skipped.
                if (pending != null) {
                    pending.url = line;
                    pending.kind = kindOf(line);
                    // The entry is cleared even when usable rejects its URL, so the next URL line
                    // cannot be attached to it.
                    if (usable(line)) list.add(pending);
                    pending = null;
                }
            }
        }
        Log.d("iptv", src.name + " 解析出 " + list.size() + " 个频道");
        // Stored even when empty, so a playlist with no usable channels is not reloaded on every
        // call.
        cache.put(key, list);
        return list;
    }

    /**
     * Checked in order and the first match wins: "a.m3u8?x.ts" is HLS.
     */
    private static String kindOf(String url) {
        String u = url.toLowerCase();
        if (u.contains(".m3u8")) return "HLS";
        if (u.contains(".flv")) return "FLV";
        if (u.contains(".mp4")) return "MP4";
        if (u.contains(".ts")) return "TS";
        return "直播";
    }

    /** A 239.x.x.x or 224.x.x.x address as host or path part (udpxy /udp/239.…). */
    private static final Pattern MULTICAST = Pattern.compile("[/@](239|224)(\\.\\d{1,3}){3}");

    /** 过滤掉组播等无法播放的地址（这些地址在普通网络不可达） */
    private static boolean usable(String url) {
        String u = url.toLowerCase();
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false;
        if (MULTICAST.matcher(u).find()) return false; // 组播
        return true;
    }

    /** 分组名可能以分号/逗号列出多个分组，取第一个作为主组；为空时归入"未分组"。 */
    private static String primaryGroup(String g) {
        if (g == null || g.isEmpty()) return "未分组";
        // Splits on ASCII or full-width semicolons and commas: "News；Sports" becomes "News", while
        // " ,x" yields an empty first part and so the ungrouped label.
        String first = g.split("[;；,，]")[0].trim();
        return first.isEmpty() ? "未分组" : first;
    }

    // ---------------- 适配器接口 ----------------

    public JsonObject config(Source src) {
        JsonObject cfg = J.obj();
        cfg.addProperty("ver", 1);
        cfg.addProperty("title", src.name);
        cfg.addProperty("site", src.site);
        cfg.addProperty("type", 4);
        JsonArray tabs = new JsonArray();
        // The first tab has an empty id, which cards treats as no group filter.
        JsonObject all = J.obj();
        all.addProperty("name", "全部");
        JsonObject allExt = J.obj(); allExt.addProperty("id", "");
        all.add("ext", allExt);
        tabs.add(all);
        try {
            // LinkedHashMap keeps groups in order of first appearance in the playlist, with a
            // channel count per group.
            Map<String, Integer> groups = new LinkedHashMap<>();
            for (Ch c : channels(src, false)) {
                String g = primaryGroup(c.group);
                groups.put(g, groups.getOrDefault(g, 0) + 1);
            }
            for (Map.Entry<String, Integer> en : groups.entrySet()) {
                JsonObject t = J.obj();
                // The display name carries the count, e.g. "News (12)", but the id stays "News" so
                // cards can match it against primaryGroup.
                t.addProperty("name", en.getKey() + " (" + en.getValue() + ")");
                JsonObject ext = J.obj(); ext.addProperty("id", en.getKey());
                t.add("ext", ext);
                tabs.add(t);
            }
        } catch (Exception e) {
            Log.e("iptv", "分组失败: " + e.getMessage());
        }
        cfg.add("tabs", tabs);
        return cfg;
    }

    public JsonObject cards(Source src, JsonObject ext) {
        String groupId = J.str(ext, "id", "");
        // A missing, unparsable or below-1 page becomes 1.
        int page = Math.max(1, J.i(ext, "page", 1));
        List<Ch> list = channels(src, false);
        List<Ch> filtered = new ArrayList<>();
        for (Ch c : list) {
            if (groupId.isEmpty() || primaryGroup(c.group).equals(groupId)) filtered.add(c);
        }
        // Example: page 3 starts at index 120; a start past the end yields an empty list while
        // total still reports the filtered count.
        int start = (page - 1) * PAGE_SIZE;
        JsonObject res = J.obj();
        JsonArray arr = new JsonArray();
        for (int i = start; i < Math.min(filtered.size(), start + PAGE_SIZE); i++) arr.add(card(filtered.get(i)));
        res.add("list", arr);
        res.addProperty("page", page);
        res.addProperty("total", filtered.size());
        return res;
    }

    private JsonObject card(Ch c) {
        JsonObject o = J.obj();
        // The channel name doubles as the id, so channels sharing a name share an id.
        o.addProperty("vod_id", c.name);
        o.addProperty("vod_name", c.name);
        o.addProperty("vod_pic", c.logo == null ? "" : c.logo);
        o.addProperty("vod_remarks", c.kind + " · " + primaryGroup(c.group));
        JsonObject ext = J.obj();
        // The stream URL and name travel in the card's ext, which tracks reads back as its input.
        ext.addProperty("url", c.url);
        ext.addProperty("name", c.name);
        o.add("ext", ext);
        return o;
    }

    /**
     * Builds a single group holding one track whose ext carries the channel URL on to playinfo.
     */
    public JsonObject tracks(Source src, JsonObject ext) {
        String name = J.str(ext, "name", "直播");
        String url = J.str(ext, "url", "");
        JsonObject res = J.obj();
        JsonArray list = new JsonArray();
        JsonObject g = J.obj();
        g.addProperty("title", "默认分组");
        JsonArray tr = new JsonArray();
        JsonObject t = J.obj();
        t.addProperty("name", name);
        JsonObject e = J.obj();
        e.addProperty("url", url);
        t.add("ext", e);
        tr.add(t);
        g.add("tracks", tr);
        list.add(g);
        res.add("list", list);
        return res;
    }

    public JsonObject playinfo(Source src, JsonObject state) {
        // The URL comes from "url", else "playUrl"; anything that is not http(s) leaves urls
        // empty.
        String url = J.first(state, "url", "playUrl");
        JsonObject p = J.obj();
        JsonArray urls = new JsonArray();
        if (url.startsWith("http://") || url.startsWith("https://")) urls.add(url);
        p.add("urls", urls);
        JsonArray headers = new JsonArray();
        JsonObject h = J.obj();
        h.addProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        headers.add(h);
        p.add("headers", headers);
        return p;
    }

    /** 直播源内搜索：按频道名包含关键字（忽略大小写） */
    public JsonObject search(Source src, JsonObject input) {
        // The query is the first non-empty of text, wd or keyword; an empty query loads no
        // channels and returns an empty list.
        String key = J.first(input, "text", "wd", "keyword").trim().toLowerCase();
        JsonObject res = J.obj();
        JsonArray arr = new JsonArray();
        if (!key.isEmpty()) {
            int n = 0;
            for (Ch c : channels(src, false)) {
                if (c.name != null && c.name.toLowerCase().contains(key)) {
                    arr.add(card(c));
                    // At most 200 matching cards are returned, in playlist order.
                    if (++n >= 200) break;
                }
            }
        }
        res.add("list", arr);
        res.addProperty("page", 1);
        return res;
    }
}
