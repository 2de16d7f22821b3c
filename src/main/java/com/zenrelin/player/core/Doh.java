/*
 * Resolves hostnames to IPv4 addresses over DNS-over-HTTPS JSON endpoints, trying each endpoint
 * until one returns addresses. Successful answers are kept in a process-wide map for ten minutes,
 * and failed lookups are not cached. One lazily created HTTP client, itself resolving through
 * system DNS, is shared by all queries.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** DNS-over-HTTPS：内存 TTL 缓存、多端点 failover。 */
public final class Doh {
    private Doh() {}

    /**
     * Ten minutes; expired entries stay in the map until a new successful lookup replaces them.
     */
    private static final long TTL_MS = 10 * 60 * 1000L;
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    /** 国内优先（阿里/腾讯），境外兜底。 */
    private static final String[] ENDPOINTS = {
            "https://223.5.5.5/resolve?name=%s&type=1",
            "https://1.12.12.12/resolve?name=%s&type=1",
            "https://doh.pub/dns-query?name=%s&type=A",
            "https://1.1.1.1/dns-query?name=%s&type=A"
    };

    /**
     * Volatile with double-checked locking in client(), so only one client is built and other
     * threads see it fully constructed.
     */
    private static volatile OkHttpClient client;

    private static OkHttpClient client() {
        OkHttpClient c = client;
        if (c != null) return c;
        synchronized (Doh.class) {
            if (client == null) {
                // System DNS here lets the endpoint hosts resolve without recursing into Doh
                // itself.
                client = new OkHttpClient.Builder()
                        .dns(Dns.SYSTEM)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(6, TimeUnit.SECONDS)
                        .callTimeout(8, TimeUnit.SECONDS)
                        .build();
            }
            return client;
        }
    }

    /** 解析 A 记录并返回 InetAddress 列表（含缓存与端点回落）。 */
    public static List<InetAddress> resolve(String host) {
        // Empty results are shared immutable lists, both for blank input and when every endpoint
        // fails.
        if (host == null || host.isEmpty()) return Collections.emptyList();
        Entry e = CACHE.get(host);
        if (e != null && (System.currentTimeMillis() - e.at) < TTL_MS) return e.addrs;
        // Endpoints are tried in array order, and the first non-empty answer wins. The system
        // property zenrelin.doh.endpoints (comma-separated templates like ENDPOINTS) replaces them.
        String prop = System.getProperty("zenrelin.doh.endpoints");
        for (String tpl : prop != null ? prop.trim().split("\\s*,\\s*") : ENDPOINTS) {
            List<InetAddress> got = query(String.format(tpl, host));
            if (!got.isEmpty()) {
                CACHE.put(host, new Entry(got, System.currentTimeMillis()));
                Log.d("doh", host + " → " + got + " via " + tpl.substring(8, tpl.indexOf('/', 8)));
                return got;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Any exception ends parsing and returns the addresses gathered so far, so a failure gives an
     * empty list and resolve moves on.
     */
    private static List<InetAddress> query(String url) {
        List<InetAddress> out = new ArrayList<>();
        try {
            Request r = new Request.Builder().url(url)
                    .header("Accept", "application/dns-json, application/json")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                    .build();
            Response resp = client().newCall(r).execute();
            String body = resp.body() == null ? "" : resp.body().string();
            resp.close();
            // A non-JSON or non-object body yields null, which is treated as no answer.
            JsonObject root = JsonParser.parse(body);
            if (root == null) return out;
            JsonArray ans = root.has("Answer") && root.get("Answer").isJsonArray()
                    ? root.getAsJsonArray("Answer") : null;
            if (ans == null) return out;
            for (JsonElement el : ans) {
                if (!el.isJsonObject()) continue;
                JsonObject a = el.getAsJsonObject();
                // Answers without a type are treated as type 1, an A record; other types such as
                // CNAME are skipped.
                int type = a.has("type") ? a.get("type").getAsInt() : 1;
                String data = a.has("data") ? a.get("data").getAsString() : "";
                if (type == 1 && !data.isEmpty()) {
                    // The data field holds an IP literal, so getByName parses it without another
                    // lookup; duplicates are dropped.
                    InetAddress ia = InetAddress.getByName(data);
                    if (!out.contains(ia)) out.add(ia);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * A cached answer and the time it was stored, compared against TTL_MS in resolve.
     */
    private static final class Entry {
        final List<InetAddress> addrs; final long at;
        Entry(List<InetAddress> a, long t) { addrs = a; at = t; }
    }

    /** 把响应文本解析为 JsonObject；解析失败或不是对象时返回 null。 */
    private static final class JsonParser {
        /**
         * Gson's parser is fully qualified because this nested class shadows its name.
         */
        static JsonObject parse(String s) {
            try {
                JsonElement e = com.google.gson.JsonParser.parseString(s);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (Exception ex) { return null; }
        }
    }
}
