/*
 * Engine routes each call on a Source to a backend chosen by its numeric type. Types 1 and 2 go to
 * the JSON on-demand adapter, 3 to the QuickEngine held in js, and 4 to the IPTV adapter. Types 5
 * to 7 and unknown types throw, and every backend answer comes back as a JsonObject. play() layers
 * playback resolution on top: a static ten-minute cache, then getPlayinfo with a page-scraper
 * fallback, then default headers, then scanning non-media page URLs for embedded m3u8/mp4 links.
 * run() moves work onto a four-thread pool and posts results back to the Android main thread.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** 引擎门面：按 type 派发到内置点播 / IPTV / JS 引擎，统一返回 JsonObject。 */
public class Engine {
    private final Context ctx;
    private final Http http;
    private final SourceStore sourceStore;
    private final CacheStore cacheStore;
    private final ExtStore extStore;
    private final QuickEngine js;
    private final JsonVodAdapter vod;
    private final IptvAdapter iptv;
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());

    public Engine(Context ctx) {
        // Keeping the application context rather than the passed one avoids tying the engine's
        // lifetime to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.http = new Http();
        this.sourceStore = new SourceStore(this.ctx);
        this.cacheStore = new CacheStore(this.ctx);
        this.extStore = new ExtStore(this.ctx, http);
        this.js = new QuickEngine(this.ctx, http, cacheStore, extStore);
        this.vod = new JsonVodAdapter(http);
        this.iptv = new IptvAdapter(this.ctx, http);
        // Daemon threads do not keep the process alive, and all four share the same thread name.
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "xptv-pool");
            t.setDaemon(true);
            return t;
        });
    }

    public Context context() { return ctx; }
    public Http http() { return http; }
    public SourceStore sources() { return sourceStore; }
    public ExtStore extStore() { return extStore; }
    public QuickEngine quick() { return js; }
    public void setUi(QuickEngine.Ui ui) { js.setUi(ui); }

    // ─── 异步执行，回调在主线程 ───
    public <T> Future<T> async(Callable<T> work) { return pool.submit(work); }

    /**
     * Work runs on the pool and both callbacks run on the main thread; either callback may be
     * null. An exception thrown by ok is logged and swallowed, not routed to err, because ok runs
     * in its own posted runnable.
     */
    public <T> void run(Callable<T> work, Ok<T> ok, Err err) {
        pool.execute(() -> {
            try {
                T r = work.call();
                if (ok != null) main.post(() -> {
                    try { ok.onOk(r); } catch (Throwable t) { Log.e("engine", "回调异常: " + t); }
                });
            } catch (Throwable e) {
                Log.e("engine", "任务失败: " + e);
                if (err != null) main.post(() -> err.onErr(e));
            }
        });
    }

    public interface Ok<T> { void onOk(T r); }
    public interface Err { void onErr(Throwable t); }

    /** 同步调用。 */
    public JsonObject call(Source s, String method, JsonObject params) {
        // Runs on the caller's thread, so UI code should go through run(). Elapsed time is logged
        // only when the backend returns without throwing.
        if (s == null) throw new EngineException("未选择源");
        long t0 = System.currentTimeMillis();
        JsonObject r;
        switch (s.type) {
            case 1:
            case 2: r = callVod(s, method, params); break;
            case 3: r = toObj(js.invoke(s, method, params)); break;
            case 4: r = callIptv(s, method, params); break;
            case 5: throw new EngineException("YouTube 源需要外部解析器（yt-dlp），当前版本未内置");
            case 6:
            case 7: throw new EngineException("B站源将在后续版本支持（当前版本请使用 type 1/3/4 源）");
            default: throw new EngineException("不支持的源类型: " + s.type);
        }
        Log.d("engine", s.name + "." + method + " → " + (System.currentTimeMillis() - t0) + "ms");
        return r;
    }

    /**
     * Normalises a script result: null becomes an empty object, an object passes through, an array
     * such as ["a"] becomes {"list":["a"]}, and a primitive becomes {"raw": its string}.
     */
    private JsonObject toObj(JsonElement e) {
        if (e == null || e.isJsonNull()) return new JsonObject();
        if (e.isJsonObject()) return e.getAsJsonObject();
        if (e.isJsonArray()) {
            JsonObject o = new JsonObject();
            o.add("list", e.getAsJsonArray());
            return o;
        }
        JsonObject o = new JsonObject();
        o.addProperty("raw", e.getAsString());
        return o;
    }

    private JsonObject callVod(Source s, String method, JsonObject p) {
        // Backends always receive a non-null params object; String.valueOf turns a null method
        // into "null", which lands in default instead of throwing a NullPointerException.
        if (p == null) p = new JsonObject();
        switch (String.valueOf(method)) {
            case "getConfig": return vod.config(s);
            // Built locally from the Source fields, with no network request.
            case "getLocalInfo": {
                JsonObject o = new JsonObject();
                o.addProperty("ver", 1);
                o.addProperty("name", s.name);
                o.addProperty("api", s.api);
                o.addProperty("type", s.type);
                return o;
            }
            case "getCards": return vod.cards(s, p);
            case "getTracks": return vod.tracks(s, p);
            case "getPlayinfo": return vod.playinfo(s, p);
            case "search": return vod.search(s, p);
            default: throw new EngineException("点播接口源不支持: " + method);
        }
    }

    private JsonObject callIptv(Source s, String method, JsonObject p) {
        if (p == null) p = new JsonObject();
        switch (String.valueOf(method)) {
            case "getConfig": return iptv.config(s);
            case "getLocalInfo": {
                JsonObject o = new JsonObject();
                o.addProperty("ver", 1);
                o.addProperty("name", s.name);
                o.addProperty("api", s.api);
                o.addProperty("type", 4);
                return o;
            }
            case "getCards": return iptv.cards(s, p);
            case "getTracks": return iptv.tracks(s, p);
            case "getPlayinfo": return iptv.playinfo(s, p);
            case "search": return iptv.search(s, p);
            default: throw new EngineException("直播源不支持: " + method);
        }
    }

    /**
     * Matches http(s) URLs whose two slashes may each be escaped as \/, as inside JSON embedded in
     * HTML. The match must end in .m3u8 or .mp4, optionally followed by a query string. The lazy
     * body stops at the first such extension and excludes quotes, angle brackets and whitespace.
     */
    private static final java.util.regex.Pattern MEDIA_IN_HTML =
            java.util.regex.Pattern.compile("https?:(?:\\\\?/){2}[^\"'\\<>\\s]+?\\.(?:m3u8|mp4)(?:\\?[^\"'\\<>\\s]*)?");

    /** 判断地址是否像直链（m3u8/mp4/flv/ts）；不像直链的地址会被当作播放页抓取 HTML 内嵌的直链。 */
    private static boolean looksLikeMedia(String u) {
        // Case-insensitive substring test; .ts counts only at the very end or before "?", so
        // "a.ts?x=1" matches but "a.tsx" does not.
        String s = u.toLowerCase();
        return s.contains(".m3u8") || s.contains(".mp4") || s.contains(".flv") || s.contains(".ts?") || s.endsWith(".ts");
    }

    private Models.Play resolveIndirect(Models.Play play, Map<String, String> headers) {
        List<String> found = new java.util.ArrayList<>();
        int probed = 0;
        // At most two page URLs are fetched; media-looking and non-http entries are skipped, and a
        // failed fetch only logs, leaving the URL in place.
        for (String u : play.urls) {
            if (looksLikeMedia(u) || !u.startsWith("http") || probed >= 2) continue;
            probed++;
            try {
                String html = http.getText(u, headers);
                java.util.regex.Matcher m = MEDIA_IN_HTML.matcher(html);
                // Duplicates are filtered per page, with at most five new links taken from each;
                // duplicates across pages are removed by the pass below.
                java.util.Set<String> set = new java.util.HashSet<>();
                int c = 0;
                while (m.find() && c < 5) {
                    String ml = m.group().replace("\\/", "/");
                    if (set.add(ml)) { found.add(ml); c++; }
                }
                // found accumulates across pages, so the logged count is cumulative.
                if (!found.isEmpty()) Log.d("engine", "从播放页解析出 " + found.size() + " 个直链: " + u);
            } catch (Throwable e) {
                Log.d("engine", "播放页解析失败（保留原地址）: " + e.getMessage());
            }
        }
        if (!found.isEmpty()) {
            // 真实直链置前、原页面地址兜底，并去重
            for (int i = found.size() - 1; i >= 0; i--) play.urls.add(0, found.get(i));
            List<String> uniq = new java.util.ArrayList<>();
            // Keeps the first occurrence of each URL, so a discovered link that also appeared
            // later in the original list stays at the front.
            for (String u : play.urls) if (!uniq.contains(u)) uniq.add(u);
            play.urls = uniq;
        }
        return play;
    }

    private static final long PLAY_TTL = 10 * 60 * 1000L;
    /**
     * Static, so the cache is shared by every Engine instance in the process.
     */
    private static final Map<String, CachedPlay> PLAY_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static final class CachedPlay {
        final Models.Play play;
        final long at = System.currentTimeMillis();
        CachedPlay(Models.Play play) { this.play = play; }
    }

    private static String playKey(Source s, JsonObject p) {
        // Gson preserves field insertion order in toString, so equal params built in a different
        // order produce different keys.
        return (s == null ? "" : s.key()) + "|" + (p == null ? "{}" : p.toString());
    }

    /**
     * The lists are new, but the header JsonObjects inside them are shared with the source Play.
     */
    private static Models.Play copyPlay(Models.Play src) {
        Models.Play play = new Models.Play();
        play.urls.addAll(src.urls);
        play.headers.addAll(src.headers);
        return play;
    }

    public Models.Play play(Source s, JsonObject p) {
        String key = playKey(s, p);
        CachedPlay hit = PLAY_CACHE.get(key);
        // An expired hit falls through to a fresh resolve, but stays in the map until a sweep
        // removes it.
        if (hit != null && System.currentTimeMillis() - hit.at < PLAY_TTL) {
            Log.d("engine", "播放解析命中缓存 → " + (s == null ? "" : s.name));
            return copyPlay(hit.play);
        }
        Models.Play play = playUncached(s, p);
        // Only non-empty results are cached, and a copy is stored so callers mutating the returned
        // Play cannot alter the cached one.
        if (play != null && !play.urls.isEmpty()) {
            PLAY_CACHE.put(key, new CachedPlay(copyPlay(play)));
            // The sweep runs only above 80 entries and drops only expired ones, so with all
            // entries fresh the map stays above 80.
            if (PLAY_CACHE.size() > 80) {
                for (String k : new java.util.ArrayList<>(PLAY_CACHE.keySet())) {
                    CachedPlay v = PLAY_CACHE.get(k);
                    if (v == null || System.currentTimeMillis() - v.at > PLAY_TTL) PLAY_CACHE.remove(k);
                }
            }
        }
        return play;
    }

    private Models.Play playUncached(Source s, JsonObject p) {
        Models.Play play;
        try {
            play = Models.play(call(s, "getPlayinfo", p));
            // An empty URL list is treated as a failure so the scraper fallback gets a chance.
            if (play.urls.isEmpty()) throw new EngineException("扩展没有返回播放地址");
        } catch (Throwable primary) {
            // 扩展解析失败 → 用内置兜底抓取页面提取播放地址
            String pageUrl = p == null ? "" : J.str(p, "url", "");
            play = PlayPageScraper.scrape(http, pageUrl, s == null || s.site == null ? "" : s.site);
            if (play == null || play.urls.isEmpty()) {
                // If the fallback also yields nothing, the original error surfaces; a checked
                // throwable is wrapped in EngineException with its message.
                throw primary instanceof RuntimeException ? (RuntimeException) primary
                        : new EngineException(String.valueOf(primary.getMessage()));
            }
            Log.d("play", "扩展解析失败，已用内置兜底成功: " + primary.getMessage());
        }

        if (play.headers.isEmpty()) {
            JsonObject h = new JsonObject();
            h.addProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
            String pageUrl = p == null ? "" : J.str(p, "url", "");
            String siteUrl = s == null || s.site == null ? "" : s.site.trim();
            String referer = pageUrl.startsWith("http") ? pageUrl : (siteUrl.startsWith("http") ? siteUrl : "");
            if (!referer.isEmpty()) h.addProperty("Referer", referer.endsWith("/") ? referer : referer + "/");
            play.headers.add(h);
        }

        // 不像直链的地址当作播放页抓取解析直链；已是直链（.m3u8/.mp4 等）的地址跳过。
        return resolveIndirect(play, headerMap(play.headers));
    }

    /**
     * Flattens all header objects into one map, with later objects overwriting earlier keys.
     * Referer, User-Agent and Cookie are matched case-insensitively and renamed, non-primitive
     * values are serialised as JSON, and a default User-Agent is added if none is present.
     * Example: {"referer":"x"} yields Referer=x plus the default User-Agent.
     */
    public static Map<String, String> headerMap(List<JsonObject> headers) {
        Map<String, String> out = new HashMap<>();
        for (JsonObject o : headers) {
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                if (en.getValue() == null || en.getValue().isJsonNull()) continue;
                String k = en.getKey();
                String v = en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : en.getValue().toString();
                if ("referer".equalsIgnoreCase(k)) k = "Referer";
                if ("user-agent".equalsIgnoreCase(k)) k = "User-Agent";
                if ("cookie".equalsIgnoreCase(k)) k = "Cookie";
                out.put(k, v);
            }
        }
        if (!out.containsKey("User-Agent")) out.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        return out;
    }

    /** 引擎状态诊断。 */
    public JsonObject stats() {
        // extCachedAt is reported only for type 3 sources, which run through the script engine.
        JsonObject o = new JsonObject();
        o.addProperty("sources", sourceStore.list().size());
        o.addProperty("jsReady", js.isActive());
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        for (Source s : sourceStore.list()) {
            JsonObject x = new JsonObject();
            x.addProperty("name", s.name);
            x.addProperty("type", s.type);
            x.addProperty("api", s.api);
            x.addProperty("extCached", extStore.hasCache(s));
            if (s.type == 3) x.addProperty("extCachedAt", extStore.cachedAt(s));
            arr.add(x);
        }
        o.add("list", arr);
        return o;
    }
}
