/*
 * Wraps OkHttp with cookies kept per host, a DNS chain that falls back to Doh lookups, and retry
 * rules. Most entry points clean the URL with safeUrl and build a Request with a default
 * User-Agent. They read the response into a Res holding status, final URL, joined headers and
 * body, and put any exception text in Res.error instead of throwing. request() and the JSON
 * fetch() layer add retries on top of execute(), which clones the base or DoH client per call to
 * set a timeout or force HTTP/1.1. The download helpers instead throw on failure and stream into
 * files, coping with servers that ignore Range.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp wrapper with per-host cookie storage, DoH fallback and retrying requests.
 *
 *  - Accepts headers/timeout from JSON request objects.
 *  - Sets User-Agent if missing.
 *  - Treats `//host/path` as https.
 *  - Encodes spaces / non-ASCII chars in URLs.
 *  - Returns the post-redirect effective URL.
 */
public class Http {

    /**
     * Sent as User-Agent whenever the caller's headers have no User-Agent key in any letter case;
     * request() swaps in a mobile string on its later attempts.
     */
    public static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    public static String safeUrl(String url) {
        if (url == null) return null;
        String s = url.trim();
        if (s.isEmpty()) return s;
        if (s.startsWith("//")) s = "https:" + s;
        if (!s.startsWith("http://") && !s.startsWith("https://")) return s;
        try {
            // Escapes non-ASCII characters when the URL is otherwise valid.
            return URI.create(s).toASCIIString();
        } catch (Exception ignored) {
            // Fall through to manual escaping.
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Printable ASCII from 0x21 to 0x7E is kept, except the listed punctuation; spaces,
            // control characters and everything above 0x7E are encoded.
            boolean safe = c > 0x20 && c != '"' && c != '<' && c != '>' && c != '`'
                    && c != '|' && c != '\\' && c != '^' && c != '{' && c != '}'
                    && c <= 0x7E;
            if (safe) sb.append(c);
            else {
                // percent-encode each UTF-8 byte so non-ASCII characters work.
                sb.append(String.format("%%%02X", c & 0xFF));
                // The "%XX" written above comes from the char's low byte and is kept for
                // single-byte chars, so '"' gives "%22".
                byte[] bs;
                try { bs = String.valueOf(c).getBytes("UTF-8"); } catch (Exception e) { continue; }
                // For 'é' (U+00E9) the provisional "%E9" is cut off and replaced by "%C3%A9", its
                // two UTF-8 bytes.
                if (bs.length > 1) {
                    // append the multi-byte utf8 sequence
                    sb.setLength(sb.length() - 3); // remove the single-byte form
                    for (byte b : bs) sb.append("%").append(String.format("%02X", b & 0xFF));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Result of one exchange: status stays 0 when no response arrived, and error then holds
     * "ExceptionName: message". url starts as the requested URL and becomes the final one, and
     * body starts empty rather than null.
     */
    public static class Res {
        public int status;
        public byte[] body = new byte[0];
        public String error;
        public String url = "";
        /**
         * Each header name maps to all its values joined with ", ".
         */
        public Map<String, String> headers = new HashMap<>();

        /**
         * Decodes as UTF-8 whatever charset the response declared.
         */
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * Static, so one switch covers every Http instance; the system-then-DoH resolver reads it on
     * each lookup, so a change applies to the next resolution. The DoH-only client built below
     * does not consult it.
     */
    private static volatile boolean dohEnabled = true;

    public static void setDohEnabled(boolean enabled) { dohEnabled = enabled; }

    private final OkHttpClient client;
    private final OkHttpClient dohClient;
    /**
     * Host name to cookie list, filled by the cookie jar that both clients share and read back by
     * fetch() to report cookies.
     */
    private final Map<String, List<Cookie>> cookieStore = new java.util.concurrent.ConcurrentHashMap<>();

    public Http() {
        // An empty result from Doh.resolve becomes UnknownHostException so OkHttp treats it as a
        // failed lookup.
        Dns dohLookup = host -> {
            List<InetAddress> r = Doh.resolve(host);
            if (r.isEmpty()) throw new java.net.UnknownHostException(host);
            return r;
        };

        // System DNS first, DoH only if enabled and the system lookup gave nothing.
        Dns dns = host -> {
            // An exception, null or empty list from the system resolver is swallowed, so each of
            // these leads to the DoH path or to UnknownHostException.
            try {
                List<InetAddress> r = Dns.SYSTEM.lookup(host);
                if (r != null && !r.isEmpty()) return r;
            } catch (Exception ignored) {}
            if (!dohEnabled) throw new java.net.UnknownHostException(host);
            return dohLookup.lookup(host);
        };

        // Dispatcher limits apply to calls queued with enqueue(); the synchronous execute() calls
        // in this class are not held back by them.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(16);

        // These timeouts are defaults; execute() overrides them per call when given a positive
        // timeout, while peek, contentLength's probes and the download helpers use them as set
        // here.
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(16, 5, TimeUnit.MINUTES))
                .dns(dns)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cookieJar(new CookieJar() {
                    // Cookies are keyed by host only; domain, path and expiry are not checked.
                    // A response's cookies are merged into the host's list, replacing those of the
                    // same name.
                    @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // compute on a ConcurrentHashMap runs atomically per host, so two
                        // responses from one host don't drop each other's cookies. For old [a=1,
                        // b=2] and new [b=3] the list becomes [a=1, b=3]: surviving old cookies
                        // first, then all new ones.
                        cookieStore.compute(url.host(), (h, old) -> {
                            List<Cookie> merged = new java.util.ArrayList<>();
                            if (old != null) for (Cookie c : old) {
                                boolean replaced = false;
                                for (Cookie n : cookies) replaced |= n.name().equals(c.name());
                                if (!replaced) merged.add(c);
                            }
                            merged.addAll(cookies);
                            return merged;
                        });
                    }
                    @Override public List<Cookie> loadForRequest(HttpUrl url) {
                        // A host with no stored cookies gets a fresh empty list.
                        List<Cookie> stored = cookieStore.get(url.host());
                        return stored == null ? new java.util.ArrayList<>() : stored;
                    }
                });

        // dohClient is derived from this client with newBuilder(), so it shares the cookie jar,
        // connection pool, dispatcher and timeouts and differs only in DNS.
        this.client = b.build();
        // DoH-only client, used for the last retry of request().
        this.dohClient = client.newBuilder()
                .dns(host -> {
                    List<InetAddress> r = Doh.resolve(host);
                    if (r.isEmpty()) throw new java.net.UnknownHostException(host);
                    return r;
                })
                .build();
    }

    /**
     * Exposes the base client with its cookie jar, DNS chain and default timeouts; calls made on
     * it get none of the URL cleanup, default User-Agent or retries.
     */
    public OkHttpClient client() { return client; }

    /**
     * Clears cookies for both clients, since they share this store.
     */
    public void clearCookies() { cookieStore.clear(); }

    // ------------------------------------------------------------------
    // High-level request
    // ------------------------------------------------------------------

    public Res request(String method, String url, Map<String, String> headers, String body) {
        // On a retryable result, try again over HTTP/1.1 with "Connection: close",
        // then with a mobile User-Agent, and finally with a mobile User-Agent over DoH.
        Res first = execute(method, url, headers, body, 0, false);
        // Only results that retryable() accepts trigger more attempts, so a 200 or 404 returns at
        // once. The third attempt drops "Connection: close" but keeps HTTP/1.1. The last result is
        // returned even if still retryable, so a call makes at most four requests with 380 ms of
        // pauses.
        if (retryable(first)) {
            try { Thread.sleep(180L); } catch (InterruptedException ignored) {}
            Res second = execute(method, url, withHeader(headers, "Connection", "close"), body, 0, true);
            if (!retryable(second)) return second;
            Res third = execute(method, url, withMobileUa(headers), body, 0, true);
            if (!retryable(third)) return third;
            try { Thread.sleep(200L); } catch (InterruptedException ignored) {}
            return execute(method, url, withMobileUa(headers), body, 0, true, true);
        }
        return first;
    }

    /**
     * Error results are matched by substring on the lower-cased "ExceptionName: message", so
     * SocketTimeoutException ("timeout"), UnknownHostException ("unknownhost") and
     * ConnectException ("connect") all count. Without an error, only 403, 429 and statuses of 500
     * or more are retryable.
     */
    private static boolean retryable(Res res) {
        if (res == null) return true;
        if (res.error != null) {
            String error = res.error.toLowerCase();
            return error.contains("reset") || error.contains("eof") ||
                   error.contains("timeout") || error.contains("timed out") ||
                   error.contains("broken pipe") || error.contains("unexpected end") ||
                   error.contains("ssl") || error.contains("handshake") ||
                   error.contains("unknownhost") || error.contains("connect");
        }
        return res.status == 403 || res.status == 429 || res.status >= 500;
    }

    /**
     * Copies into a new LinkedHashMap so the caller's map is unchanged. A new key goes last, so if
     * the caller wrote "connection" in another case, both are applied and OkHttp's header() keeps
     * the later "close".
     */
    private static Map<String, String> withHeader(Map<String, String> headers, String k, String v) {
        Map<String, String> out = new LinkedHashMap<>();
        if (headers != null) out.putAll(headers);
        out.put(k, v);
        return out;
    }

    /**
     * Same copying as withHeader; a caller's lower-case "user-agent" stays in the map, but the
     * mobile string, added after it, is the value OkHttp keeps.
     */
    private static Map<String, String> withMobileUa(Map<String, String> headers) {
        Map<String, String> out = new LinkedHashMap<>();
        if (headers != null) out.putAll(headers);
        out.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        return out;
    }

    private Res executeLegacy(String method, String url, Map<String, String> headers, String body) {
        Res out = new Res();
        out.url = url;
        String safe = safeUrl(url);
        if (safe == null || !(safe.startsWith("http://") || safe.startsWith("https://"))) {
            out.error = "bad url: " + url;
            return out;
        }
        try {
            Request.Builder rb = new Request.Builder().url(safe);
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                try { rb.header(e.getKey(), e.getValue()); } catch (Exception ignored) {}
            }
            if (headers == null || !containsKeyIgnoreCase(headers, "User-Agent"))
                rb.header("User-Agent", UA);

            String m = method == null ? "GET" : method.toUpperCase();
            if ("GET".equals(m) || "HEAD".equals(m)) rb.method(m, null);
            else {
                String ct = header(headers, "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                rb.method(m, RequestBody.create(body == null ? "" : body, MediaType.parse(ct)));
            }
            Response r = client.newCall(rb.build()).execute();
            out.status = r.code();
            out.url = r.request().url().toString();
            for (String name : r.headers().names()) {
                List<String> vs = r.headers().values(name);
                out.headers.put(name, join(vs));
            }
            ResponseBody responseBody = r.body();
            if (responseBody != null) out.body = responseBody.bytes();
            r.close();
        } catch (Exception e) {
            out.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return out;
    }

    /**
     * Upper-cases the first character and each one after a hyphen and leaves the rest as given, so
     * fetch() passes a lower-cased name: "x-frame-options" becomes "X-Frame-Options".
     */
    private static String titleCase(String s) {
        StringBuilder out = new StringBuilder(s.length());
        boolean upper = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-') { out.append(c); upper = true; continue; }
            out.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return out.toString();
    }

    /**
     * An empty list gives ""; ["a", "b"] gives "a, b".
     */
    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    /**
     * Null keys are skipped instead of failing equalsIgnoreCase.
     */
    private static boolean containsKeyIgnoreCase(Map<String, String> headers, String name) {
        for (String k : headers.keySet())
            if (k != null && k.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Returns the value of the first key, in the map's iteration order, that matches name in any
     * letter case and has a non-null value; otherwise fallback, also when headers is null.
     */
    private static String header(Map<String, String> headers, String name, String fallback) {
        if (headers == null) return fallback;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null) return e.getValue();
        }
        return fallback;
    }

    public String getText(String url) { return getText(url, null); }

    /**
     * A timeout of 0 keeps the client's default timeouts.
     */
    public String getText(String url, Map<String, String> headers) { return getText(url, headers, 0); }

    /**
     * Makes at most two GETs, the second over HTTP/1.1 after 250 ms. Any status from 1 to 499
     * returns the body, so a 404 page comes back as text. Errors and 5xx end in a RuntimeException
     * carrying the last error or "HTTP <status>".
     */
    public String getText(String url, Map<String, String> headers, int timeoutMs) {
        String lastError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            Res r = execute("GET", url, headers, null, timeoutMs, attempt == 1);
            if (r.error == null && r.status > 0 && r.status < 500) return r.text();
            lastError = r.error != null ? r.error : "HTTP " + r.status;
            if (attempt == 0) {
                try { Thread.sleep(250L); } catch (InterruptedException ignored) {}
            }
        }
        throw new RuntimeException(lastError == null ? "请求失败" : lastError);
    }

    /**
     * Delegates with useDoh false, so in this class only request()'s final attempt uses the DoH
     * client.
     */
    private Res execute(String method, String url, Map<String, String> headers, String body, int timeoutMs, boolean http1Only) {
        return execute(method, url, headers, body, timeoutMs, http1Only, false);
    }

    /**
     * The per-call client comes from newBuilder(), sharing the base client's pool and cookie jar,
     * so changing timeouts or protocols here leaves other calls alone. Failures become Res.error
     * instead of exceptions.
     */
    private Res execute(String method, String url, Map<String, String> headers, String body, int timeoutMs, boolean http1Only, boolean useDoh) {
        OkHttpClient.Builder builder = (useDoh ? dohClient : client).newBuilder();
        if (timeoutMs > 0) {
            // The timeout is raised to at least 3000 ms, connect is capped at 10000 ms, and the
            // whole call gets 5000 ms more. 1000 gives read 3000, connect 3000, call 8000; 30000
            // gives read 30000, connect 10000, call 35000.
            int timeout = Math.max(3000, timeoutMs);
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.connectTimeout(Math.min(timeout, 10000), TimeUnit.MILLISECONDS);
            builder.callTimeout(timeout + 5000L, TimeUnit.MILLISECONDS);
        }
        // Limits the call to HTTP/1.1, so OkHttp does not negotiate HTTP/2.
        if (http1Only) builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        OkHttpClient callClient = builder.build();

        Res out = new Res();
        out.url = url;
        String safe = safeUrl(url);
        // The URL is checked after the client is built; null or non-http output of safeUrl returns
        // a "bad url" error naming the original URL, with status 0.
        if (safe == null || !(safe.startsWith("http://") || safe.startsWith("https://"))) {
            out.error = "bad url: " + url;
            return out;
        }
        try {
            Request.Builder rb = new Request.Builder().url(safe);
            Map<String, String> finalHeaders = headers == null ? new LinkedHashMap<>() : headers;
            for (Map.Entry<String, String> e : finalHeaders.entrySet()) {
                // A header OkHttp rejects, such as one with a null key or value or illegal
                // characters, is dropped instead of failing the call.
                try { rb.header(e.getKey(), e.getValue()); } catch (Exception ignored) {}
            }
            if (!containsKeyIgnoreCase(finalHeaders, "User-Agent"))
                rb.header("User-Agent", UA);

            String m = method == null ? "GET" : method.toUpperCase();
            // GET and HEAD ignore any body argument. Other methods always send a body, an empty
            // string when none is given, typed by the caller's Content-Type or the form-encoded
            // default.
            if ("GET".equals(m) || "HEAD".equals(m)) {
                rb.method(m, null);
            } else {
                String ct = header(finalHeaders, "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                rb.method(m, RequestBody.create(body == null ? "" : body, MediaType.parse(ct)));
            }

            // Redirects are followed by the client, so status and headers describe the last hop.
            Response r = callClient.newCall(rb.build()).execute();
            out.status = r.code();
            // Final URL after following redirects.
            out.url = r.request().url().toString();

            for (String name : r.headers().names()) {
                List<String> vs = r.headers().values(name);
                out.headers.put(name, join(vs));
            }
            // The whole body is read into memory before closing. If reading fails, the catch sets
            // error while status keeps the code already stored.
            ResponseBody responseBody = r.body();
            if (responseBody != null) out.body = responseBody.bytes();
            r.close();
        } catch (Exception e) {
            out.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Streaming helpers
    // ------------------------------------------------------------------

    /**
     * Reads the body partially (up to maxBytes, requested via a Range header) and closes.
     */
    public Res peek(String url, Map<String, String> headers, int maxBytes) {
        Res out = new Res();
        out.url = url;
        String safe = safeUrl(url);
        if (safe == null || !(safe.startsWith("http://") || safe.startsWith("https://"))) {
            out.error = "bad url: " + url;
            return out;
        }
        // Copies the caller's headers so adding Range leaves their map alone; the Range set here
        // replaces any the caller gave, whatever its letter case.
        Map<String, String> h = headers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(headers);
        // maxBytes 4096 gives "bytes=0-4095"; a maxBytes of 1 or less still asks for "bytes=0-1".
        h.put("Range", "bytes=0-" + Math.max(1, maxBytes - 1));
        Request.Builder rb = new Request.Builder().url(safe);
        for (Map.Entry<String, String> e : h.entrySet()) {
            try { rb.header(e.getKey(), e.getValue()); } catch (Exception ignored) {}
        }
        if (!containsKeyIgnoreCase(h, "User-Agent")) rb.header("User-Agent", UA);
        // Uses the base client without retries; try-with-resources closes the response, dropping
        // any unread rest when the server ignored Range and sent the whole body.
        try (Response resp = client.newCall(rb.build()).execute()) {
            out.status = resp.code();
            if (resp.request() != null) out.url = resp.request().url().toString();
            for (String name : resp.headers().names()) {
                out.headers.put(name, join(resp.headers().values(name)));
            }
            InputStream st = resp.body() == null ? null : resp.body().byteStream();
            if (st != null) {
                // maxBytes of 0 leaves the body empty; a negative value throws inside the try and
                // is reported as error.
                byte[] buf = new byte[maxBytes];
                int read = 0;
                while (read < maxBytes) {
                    int n = st.read(buf, read, maxBytes - read);
                    // Stops at end of stream, leaving a body shorter than maxBytes.
                    if (n <= 0) break;
                    read += n;
                }
                // Trims the buffer to the bytes actually read.
                out.body = java.util.Arrays.copyOf(buf, read);
            }
        } catch (Exception e) {
            out.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return out;
    }

    /** HEAD request to get Content-Length without downloading the body */
    public long contentLength(String url, Map<String, String> headers) {
        // Copies the headers so the caller's map is not changed.
        Map<String, String> h = new LinkedHashMap<>();
        if (headers != null) h.putAll(headers);
        try {
            Res head = request("HEAD", url, h, null);
            // Both probes go through request(), so each may run up to four times. A missing length
            // header or a non-2xx answer (the length of an error page) falls through to the range
            // probe.
            String cl = header(head.headers, "Content-Length", "");
            // A non-numeric value makes parseLong throw, which is swallowed and leads to the range
            // probe.
            if (!cl.isEmpty() && head.status >= 200 && head.status < 300) return Long.parseLong(cl.trim());
        } catch (Exception ignored) {}

        // Fall back to a one-byte range GET and read the total length from Content-Range.
        try {
            Map<String, String> rh = new LinkedHashMap<>();
            if (headers != null) rh.putAll(headers);
            rh.put("Range", "bytes=0-0");
            Res ranged = request("GET", url, rh, null);
            String cr = header(ranged.headers, "Content-Range", "");
            int slash = cr.lastIndexOf('/');
            if (slash > 0) return Long.parseLong(cr.substring(slash + 1).trim());
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Stream a byte-range from url into an open RandomAccessFile.
     */
    public long downloadRange(String url, Map<String, String> headers,
                              java.io.RandomAccessFile out, long from, long to,
                              AtomicBoolean cancel) {
        // Unlike the Res-returning helpers, failures throw: a non-2xx status, an empty body or an
        // IOException becomes a RuntimeException, and sneakyThrow rethrows whatever escapes
        // unchanged. Returns bytes written, at most to - from + 1. The caller owns out; this
        // method only seeks and writes, never closes it.
        try {
        String safe = safeUrl(url);
        // safeUrl returns non-http strings unchanged, so only null is refused here; OkHttp's
        // Request.Builder throws for other unusable URLs.
        if (safe == null) throw new RuntimeException("bad url");
        Request.Builder rb = new Request.Builder().url(safe);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                try { rb.header(e.getKey(), e.getValue()); } catch (Exception ignored) {}
            }
        }
        if (headers == null || !containsKeyIgnoreCase(headers, "User-Agent")) rb.header("User-Agent", UA);
        // Range bounds are inclusive: from=100, to=199 asks for 100 bytes.
        rb.header("Range", "bytes=" + from + "-" + to);
        Response resp = null;
        // downloaded holds an absolute file position starting at from, so the loop test and the
        // returned count both work on positions.
        long downloaded = from;
        try {
            resp = client.newCall(rb.build()).execute();
            // A plain 200 also passes and is handled by the skip below.
            if (!resp.isSuccessful()) throw new RuntimeException("HTTP " + resp.code());
            InputStream st = resp.body() == null ? null : resp.body().byteStream();
            if (st == null) throw new RuntimeException("响应为空");
            byte[] buf = new byte[65536];
            int n;
            // 服务器忽略 Range、回 200 整个文件时，先跳过 from 之前的字节
            if (resp.code() != 206) for (long skip = from; skip > 0 && (n = st.read(buf, 0, (int) Math.min(buf.length, skip))) > 0; ) skip -= n;
            // Writing starts at offset from, so several ranges can fill one file, each at its own
            // position.
            out.seek(from);
            while (downloaded <= to && (n = st.read(buf)) > 0) {
                // Cancel is checked after a read but before its write, so the chunk just read is
                // discarded and the return value counts only written bytes.
                if (cancel != null && cancel.get()) break;
                // Clamps the last write so at most to - from + 1 bytes are written. For example,
                // from=0, to=99 and a 64 KiB read writes 100 bytes. Once the range is full, the
                // rest of the body is not read.
                if (downloaded + n > to + 1) n = (int) (to + 1 - downloaded);
                out.write(buf, 0, n);
                downloaded += n;
            }
            st.close();
        } catch (IOException e) {
            throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (resp != null) try { resp.close(); } catch (Exception ignored) {}
        }
        return downloaded - from;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Stream a byte-range into a dedicated chunk file. */
    public long downloadRangeToFile(String url, Map<String, String> headers, File out, long from, long to, AtomicBoolean cancel) {
        // Same flow and errors as downloadRange, but FileOutputStream creates or truncates out and
        // the range is stored from the file's first byte, so the file holds only bytes from..to.
        try {
            String safe = safeUrl(url);
            if (safe == null) throw new RuntimeException("bad url");
            Request.Builder rb = new Request.Builder().url(safe);
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
                try { rb.header(e.getKey(), e.getValue()); } catch (Exception ignored) {}
            }
            if (headers == null || !containsKeyIgnoreCase(headers, "User-Agent")) rb.header("User-Agent", UA);
            rb.header("Range", "bytes=" + from + "-" + to);
            Response resp = null;
            long downloaded = from;
            try {
                resp = client.newCall(rb.build()).execute();
                if (!resp.isSuccessful()) throw new RuntimeException("HTTP " + resp.code());
                InputStream st = resp.body() == null ? null : resp.body().byteStream();
                if (st == null) throw new RuntimeException("响应为空");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // 服务器忽略 Range、回 200 整个文件时，先跳过 from 之前的字节
                    if (resp.code() != 206) for (long skip = from; skip > 0 && (n = st.read(buf, 0, (int) Math.min(buf.length, skip))) > 0; ) skip -= n;
                    // The loop ends when the range is full, the stream ends or cancel is set; the
                    // file's length then equals the returned count.
                    while (downloaded <= to && (n = st.read(buf)) > 0) {
                        if (cancel != null && cancel.get()) break;
                        if (downloaded + n > to + 1) n = (int) (to + 1 - downloaded);
                        fos.write(buf, 0, n);
                        downloaded += n;
                    }
                    fos.flush();
                }
                st.close();
            } catch (IOException e) {
                throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                if (resp != null) try { resp.close(); } catch (Exception ignored) {}
            }
            return downloaded - from;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Download a whole file (non-ranged). Returns bytes written. */
    public long download(String url, Map<String, String> headers, File out) {
        // Streams the whole body into out, replacing its contents, with no Range and no size
        // limit. A non-2xx status, missing body or IOException throws as in the range helpers.
        try {
            String safe = safeUrl(url);
            if (safe == null) throw new RuntimeException("bad url");
            Request.Builder rb = new Request.Builder().url(safe);
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
                try { rb.header(e.getKey(), e.getValue()); } catch (Exception ignored) {}
            }
            if (headers == null || !containsKeyIgnoreCase(headers, "User-Agent")) rb.header("User-Agent", UA);

            Response resp = null;
            long total = 0;
            try {
                resp = client.newCall(rb.build()).execute();
                if (!resp.isSuccessful()) throw new RuntimeException("HTTP " + resp.code());
                InputStream st = resp.body() == null ? null : resp.body().byteStream();
                if (st == null) throw new RuntimeException("响应为空");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((n = st.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        total += n;
                    }
                    fos.flush();
                }
                st.close();
            } catch (IOException e) {
                throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                if (resp != null) try { resp.close(); } catch (Exception ignored) {}
            }
            return total;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Whole-body GET; throws on transport error. */
    public byte[] getBytes(String url, Map<String, String> headers) {
        // Goes through request(), so up to four attempts; a non-2xx final status is not an error
        // here and its body is returned.
        Res r = request("GET", url, headers, null);
        if (r.error != null) throw new RuntimeException(r.error);
        return r.body;
    }

    // ------------------------------------------------------------------
    // JSON request API
    // ------------------------------------------------------------------

    public String fetch(String reqJson) {
        // Returns a JSON string: {"error": ...} when the URL is refused or the exchange fails,
        // else status, final url, headers and data, the body decoded as UTF-8. Network failures
        // come back in that error field instead of as exceptions.
        JsonObject req = J.parseObj(reqJson);
        String method = J.str(req, "method", "GET");
        String url = J.str(req, "url");
        String body = J.str(req, "body", null);
        // An explicit JSON null for body becomes a null body, which execute() sends as an empty
        // body for non-GET methods.
        if (req.has("body") && req.get("body").isJsonNull()) body = null;
        // 30000 ms is passed as the fallback; execute() raises any positive value below 3000 to
        // 3000.
        int timeout = J.i(req, "timeout", 30000);
        Map<String, String> headers = new LinkedHashMap<>();
        JsonObject h = J.obj(req, "headers");
        if (h != null) {
            for (Map.Entry<String, JsonElement> kv : h.entrySet()) {
                // Headers with JSON null values are skipped; the rest are read with getAsString.
                if (kv.getValue() != null && !kv.getValue().isJsonNull()) {
                    headers.put(kv.getKey(), kv.getValue().getAsString());
                }
            }
        }
        JsonObject out = new JsonObject();
        // Checks the raw URL before safeUrl runs, so a protocol-relative "//host/path" is refused
        // here although the other entry points accept it.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            out.addProperty("error", "bad url: " + url);
            return out.toString();
        }
        long started = System.currentTimeMillis();
        Res r = requestWithTimeout(method, url, headers, body, timeout);
        if (r.error != null) {
            out.addProperty("error", r.error);
            return out.toString();
        }
        out.addProperty("status", r.status);
        // Return the final URL (post redirects).
        out.addProperty("url", r.url);
        JsonObject outHeaders = new JsonObject();
        // Each header is stored under its received name, its lower-case name and a title-case
        // form, so "Content-Type" and "content-type" both work. The received name always
        // overwrites; the other two are added only if absent, so a received "content-type" also
        // yields "Content-Type".
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            outHeaders.addProperty(key, value);
            String lower = key.toLowerCase(java.util.Locale.US);
            String title = titleCase(lower);
            if (!outHeaders.has(lower)) outHeaders.addProperty(lower, value);
            if (!outHeaders.has(title)) outHeaders.addProperty(title, value);
        }
        // When the response set no cookies, the stored cookies for the final URL's host are
        // reported under both spellings as one "name=value; " string, e.g. "a=1; b=2; ". If the
        // final URL does not parse, this step is skipped.
        if (!outHeaders.has("Set-Cookie") && !outHeaders.has("set-cookie")) {
            try {
                URI uri = URI.create(r.url);
                List<Cookie> cookies = cookieStore.get(uri.getHost());
                if (cookies != null && !cookies.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Cookie cookie : cookies) {
                        if (cookie.name() == null) continue;
                        sb.append(cookie.name()).append('=').append(cookie.value()).append("; ");
                    }
                    if (sb.length() > 0) {
                        outHeaders.addProperty("set-cookie", sb.toString());
                        outHeaders.addProperty("Set-Cookie", sb.toString());
                    }
                }
            } catch (Exception ignored) {}
        }
        out.add("headers", outHeaders);
        out.addProperty("data", r.text());
        // Logged only for exchanges that got a response; the time includes any retry in
        // requestWithTimeout.
        Log.d("http", method + " " + r.status + " " + (System.currentTimeMillis() - started) + "ms " + url);
        return out.toString();
    }

    /**
     * Tries once with the caller's timeout, and once more if the first attempt
     * failed or returned 5xx.
     */
    private Res requestWithTimeout(String method, String url, Map<String, String> headers, String body, int timeout) {
        // Unlike request(), 403 and 429 are not retried, and no User-Agent or DoH variants are
        // tried; the second attempt keeps the caller's timeout and only forces HTTP/1.1.
        Res first = execute(method, url, headers, body, timeout, false);
        if (first.error != null || first.status <= 0 || first.status >= 500) {
            // final retry with http/1.1 only
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            return execute(method, url, headers, body, timeout, true);
        }
        return first;
    }

    /**
     * The URL reaches OkHttp as given, without safeUrl or a default User-Agent, and headers are
     * added without catching, so a bad URL or header throws. Non-2xx responses still return their
     * body stream. The caller must close the returned stream, which releases the response.
     */
    public InputStream openStream(String url, Map<String, String> headers) throws IOException {
        Request.Builder rb = new Request.Builder().url(url);
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
            rb.header(e.getKey(), e.getValue());
        }
        Response r = client.newCall(rb.build()).execute();
        ResponseBody body = r.body();
        if (body == null) throw new IOException("empty body");
        return body.byteStream();
    }

    /**
     * Rethrows t unchanged, whether checked or not, without wrapping it. At the call sites T is
     * inferred as RuntimeException, so no throws clause is needed. The return type only exists so
     * callers can write "throw sneakyThrow(t)" and the compiler treats the path as ending there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
