/*
 * Fetches a play page as an iPhone browser and pulls direct .m3u8 or .mp4 links out of its text
 * with regular expressions. scrape builds the request headers, fetches the page, passes it to
 * findUrls, and wraps any hits in a Models.Play that carries the same User-Agent and the page as
 * Referer. unescape turns JSON-escaped matches back into plain URLs.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 未识别站点的兜底：拉取播放页，用正则找 .m3u8/.mp4。 */
public final class PlayPageScraper {

    private static final String IPHONE_UA =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 18_2 like Mac OS X) AppleWebKit/604.1.14 "
                    + "(KHTML, like Gecko)";

    // 按顺序从 HTML/JS/转义文本兜底扫描直链，某条规则命中即返回。
    private static final Pattern[] RULES = {
            Pattern.compile("\"m3u8\"\\s*:\\s*\"([^\"]+)\""),
            Pattern.compile("[\"']?m3u8(?:Url|_url|url)?[\"']?\\s*[:=]\\s*[\"']([^\"']+)[\"']",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("[\"'](?:source|file|src|url)[\"']\\s*:\\s*[\"']([^\"']*\\.m3u8[^\"']*)[\"']",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("(https?://[^\"'\\s\\\\<>]+\\.m3u8[^\"'\\s\\\\<>]*)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(https?://[^\"'\\s\\\\<>]+\\.mp4[^\"'\\s\\\\<>]*)", Pattern.CASE_INSENSITIVE),
    };

    private PlayPageScraper() {
    }

    public static List<String> findUrls(String html) {
        List<String> out = new ArrayList<>();
        if (html == null || html.isEmpty()) return out;
        for (Pattern rx : RULES) {
            Matcher m = rx.matcher(html);
            int limit = 6;
            // At most six matches are examined for each rule.
            while (m.find() && limit-- > 0) {
                String u = unescape(m.group(1));
                if (u == null) continue;
                u = u.trim();
                if (u.isEmpty() || u.startsWith("data:")) continue;
                // Protocol-relative links get https; anything that does not start with http, is
                // longer than 2000 characters or is already collected is dropped.
                if (u.startsWith("//")) u = "https:" + u;
                if (u.startsWith("http") && u.length() <= 2000 && !out.contains(u)) out.add(u);
            }
            // Returns at the first rule that yields any URL, so the later, looser rules run only
            // when the earlier ones find nothing.
            if (!out.isEmpty()) return out;
        }
        return out;
    }

    /** 拉取播放页并 findUrls；失败返回 null。 */
    public static Models.Play scrape(Http http, String pageUrl, String referer) {
        if (pageUrl == null || !pageUrl.startsWith("http")) return null;
        try {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("User-Agent", IPHONE_UA);
            h.put("Referer", (referer == null || referer.isEmpty())
                    ? pageUrl.substring(0, pageUrl.indexOf('/', 8) + 1) : referer);
            String html = http.getText(pageUrl, h, 12000);
            List<String> urls = findUrls(html);
            if (urls.isEmpty()) {
                Log.d("play", "播放页兜底未找到地址: " + pageUrl);
                return null;
            }
            Models.Play out = new Models.Play();
            out.urls.addAll(urls);
            JsonObject headers = new JsonObject();
            headers.addProperty("User-Agent", IPHONE_UA);
            headers.addProperty("Referer", pageUrl);
            out.headers.add(headers);
            Log.d("play", "播放页兜底成功: " + urls.get(0));
            return out;
        } catch (Throwable e) {
            Log.d("play", "播放页兜底失败: " + e.getMessage());
            return null;
        }
    }

    static String unescape(String s) {
        if (s == null) return null;
        String t = s.replace("\\/", "/");
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code = Integer.parseInt(m.group(1), 16);
            // quoteReplacement stops a decoded $ or backslash from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) code)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
