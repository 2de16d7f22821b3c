/*
 * Tests the network layer against the shared mock server: CoverLoader's memory and disk cache, its
 * Referer retry and image proxy, Http's DNS-over-HTTPS fallback and its settings switch, the JSON
 * in, JSON out Http.fetch, and the crash log kept by the app's uncaught exception handler.
 * requests filters seen by exact path, query included, and load waits on a cover's callback
 * result. The DoH and crash tests change global state, a system property and the DoH flag or the
 * default handler, and restore it in finally blocks.
 */
package com.zenrelin.player.core;

import android.content.Intent;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NetTest extends AppCase {

    /** A 4x3 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAADElEQVR4XmNgIAoAAAAnAAEzgoQbAAAAAElFTkSuQmCC");

    /** Job 29: covers load with the source's Referer, then come from memory and disk; prefetch fills the cache; clear empties the disk. */
    @Test public void job29_covers() {
        // Both paths answer every request with the same PNG.
        routes.put("/c.png", png());
        routes.put("/p.png", png());
        CoverLoader covers = App.covers();
        covers.setReferer("src", "http://site.test/");
        String c = url("/c.png");

        assertTrue(load(covers, c));
        // The Referer set for the source key src is sent with the cover request.
        assertEquals("http://site.test/", requests("/c.png").get(0).getHeader("Referer"));
        assertNotNull(covers.cached(c));
        // The second load is answered from memory, which is why one request to /c.png is counted
        // below.
        assertTrue(load(covers, c));
        File disk = new File(app().getCacheDir(), "imgcache");
        // Each cached cover is one file on disk.
        assertEquals(1, disk.list().length);
        assertTrue(load(new CoverLoader(App.engine().http(), app().getCacheDir()), c));   // a fresh loader reads the disk
        assertEquals(1, requests("/c.png").size());

        covers.prefetch(url("/p.png"), "src");
        waitUntil("prefetch", () -> covers.cached(url("/p.png")) != null);
        assertEquals("http://site.test/", requests("/p.png").get(0).getHeader("Referer"));

        // a view rebound to an item with no cover drops the answer of its earlier request
        ImageView view = new ImageView(app());
        Boolean[] late = new Boolean[1];
        // The ?late suffix makes a new, uncached URL, so this load goes to the network and is
        // still pending when the view is rebound.
        covers.load(view, url("/p.png") + "?late", "src", r -> late[0] = r);
        covers.load(view, "", "src");
        waitUntil("earlier cover", () -> late[0] != null);
        // The earlier load reports false and sets no drawable, because the view now belongs to the
        // request with no cover.
        assertFalse(late[0]);
        assertNull(view.getDrawable());

        covers.clearDisk();
        assertEquals(0, disk.list().length);
        // After clearDisk a fresh loader has neither a memory nor a disk copy and must fetch
        // again, which makes two requests in all.
        assertTrue(load(new CoverLoader(App.engine().http(), app().getCacheDir()), c));
        assertEquals(2, requests("/c.png").size());
    }

    /** CoverLoader rules: a reply that is no image is retried with the image's origin as Referer, then through the proxy (%s form); proxy results skip the disk. */
    @Test public void covers_refererRetryAndProxy() throws Exception {
        // Robolectric then rejects image data it cannot decode, so a text reply counts as a failed
        // image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String origin = "http://" + server.getHostName() + "/";   // the image's scheme and host
        Dispatcher base = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                if (!r.getPath().equals("/r.png")) return base.dispatch(r);
                seen.add(r);
                // Only the image's own origin as Referer gets the PNG; any other Referer gets
                // text.
                return origin.equals(r.getHeader("Referer")) ? png() : new MockResponse().setBody("hotlink denied");
            }
        });
        CoverLoader covers = App.covers();
        assertNotNull(covers.fetchBitmap(url("/r.png"), "http://site.test/", 160));
        List<String> refs = new ArrayList<>();
        for (RecordedRequest r : requests("/r.png")) refs.add(r.getHeader("Referer"));
        assertEquals("[http://site.test/, " + origin + "]", refs.toString());

        // %s in the proxy base takes the URL-encoded image address, which matches the route
        // registered next.
        covers.setProxyBase(url("/img/%s.png"));
        routes.put("/img/" + URLEncoder.encode(url("/gone.png"), "UTF-8") + ".png", png());
        assertNotNull(covers.fetchBitmap(url("/gone.png"), null, 160));
        assertEquals(3, requests("/gone.png").size());
        assertEquals(1, new File(app().getCacheDir(), "imgcache").list().length);   // only /r.png
        covers.setProxyBase("");
        // With the proxy base emptied, the image that is not served yields null.
        assertNull(covers.fetchBitmap(url("/gone.png"), null, 160));
    }

    /** Job 30: a made-up name resolves through the local DoH endpoint and the page loads by it; switched off in Settings, the same fetch fails. */
    @Test public void job30_dohFallback() {
        String old = System.getProperty("zenrelin.doh.endpoints");
        // nanoTime makes the name unique to each run, and names under .invalid do not resolve
        // through ordinary DNS, so only the DoH answer can lead to the server.
        String host = "zen" + System.nanoTime() + ".invalid";
        String page = "http://" + host + ":" + server.getPort() + "/page";
        serve("/page", "hello by name");
        // A CNAME record, type 5, comes before the A record, type 1, so the lookup must skip to
        // the address.
        serve("/resolve", "{\"Answer\":[{\"type\":5,\"data\":\"alias.invalid.\"},{\"type\":1,\"data\":\"127.0.0.1\"}]}");
        try {
            // %s in the endpoint template takes the host name, as the request path checked below
            // shows.
            System.setProperty("zenrelin.doh.endpoints", url("/resolve") + "?name=%s&type=1");
            assertEquals("hello by name", App.engine().http().getText(page));
            assertEquals(1, requests("/resolve?name=" + host + "&type=1").size());
            // The Host header keeps the name and port even though the connection went to
            // 127.0.0.1.
            assertEquals(host + ":" + server.getPort(), requests("/page").get(0).getHeader("Host"));

            App.engine().http().client().connectionPool().evictAll();   // a pooled connection would need no lookup
            SettingsActivity st = start(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
            // Clicking the switch while it reads on turns DoH off, and the preference reads back
            // false.
            click(st.findViewById(R.id.st_container), "DoH 解析兜底：开");
            assertFalse(PlaybackPrefs.doh(st));
            try {
                App.engine().http().getText(page);
                fail("fetched without DoH");
            } catch (RuntimeException e) {
                // With DoH off the name cannot be resolved, so no second page request is made.
                assertEquals("UnknownHostException: " + host, e.getMessage());
            }
            assertEquals(1, requests("/page").size());
        } finally {
            // The DoH flag is global, so it is switched back on here for later tests.
            Http.setDohEnabled(true);
            if (old == null) System.clearProperty("zenrelin.doh.endpoints");
            else System.setProperty("zenrelin.doh.endpoints", old);
        }
    }

    /** Http.fetch rules: status, final url after redirects, headers in both spellings, data, stored cookies, one 5xx retry, errors. */
    @Test public void http_fetchReply() {
        // The redirect is followed, and the reply reports the final /form URL.
        routes.put("/go", new MockResponse().setResponseCode(302).setHeader("Location", "/form"));
        routes.put("/form", new MockResponse().setBody("ok").setHeader("x-token", "t1"));
        routes.put("/login", new MockResponse().setResponseCode(201).setHeader("Set-Cookie", "sid=9"));
        routes.put("/lang", new MockResponse().setHeader("Set-Cookie", "lang=zh"));
        routes.put("/boom", new MockResponse().setResponseCode(500).setBody("down"));
        Http http = App.engine().http();

        JsonObject r = J.parseObj(http.fetch("{\"url\":\"" + url("/go") + "\"}"));
        assertEquals(200, J.i(r, "status", 0));
        assertEquals(url("/form"), J.str(r, "url", ""));
        assertEquals("ok", J.str(r, "data", ""));
        JsonObject h = r.getAsJsonObject("headers");
        assertEquals("t1|t1", J.str(h, "x-token", "") + "|" + J.str(h, "X-Token", ""));

        JsonObject p = J.parseObj(http.fetch("{\"method\":\"POST\",\"url\":\"" + url("/login") + "\",\"headers\":{\"X-A\":\"1\"},\"body\":\"a=1\"}"));
        assertEquals(201, J.i(p, "status", 0));
        RecordedRequest post = requests("/login").get(0);
        // Http.UA is sent as User-Agent when the given headers do not set one.
        assertEquals("POST|a=1|1|" + Http.UA, post.getMethod() + "|" + post.getBody().readUtf8() + "|" + post.getHeader("X-A") + "|" + post.getHeader("User-Agent"));
        // A string body with no Content-Type given is sent as form-encoded.
        assertTrue(post.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        http.fetch("{\"url\":\"" + url("/lang") + "\"}");   // a later cookie of the same host joins the session's
        JsonObject again = J.parseObj(http.fetch("{\"url\":\"" + url("/form") + "\"}"));
        // The host's stored cookies are reported as set-cookie, each followed by "; ", and sent
        // joined by "; " on the next request.
        assertEquals("sid=9; lang=zh; ", J.str(again.getAsJsonObject("headers"), "set-cookie", ""));
        // get(1) is the second /form request, the one made after both cookies were stored.
        assertEquals("sid=9; lang=zh", requests("/form").get(1).getHeader("Cookie"));

        assertEquals(500, J.i(J.parseObj(http.fetch("{\"url\":\"" + url("/boom") + "\"}")), "status", 0));
        // A 500 is retried once and then returned as a status, not as an error.
        assertEquals(2, requests("/boom").size());

        // A URL without a scheme is reported in error rather than thrown.
        assertEquals("bad url: //x/y", J.str(J.parseObj(http.fetch("{\"url\":\"//x/y\"}")), "error", ""));
        // Nothing answers on port 1 here, and timeout caps the wait at 3000 ms.
        String err = J.str(J.parseObj(http.fetch("{\"url\":\"http://127.0.0.1:1/\",\"timeout\":3000}")), "error", "");
        assertTrue(err, err.startsWith("ConnectException: "));
    }

    /** Job 31: an uncaught exception is appended to files/crash.log, handed to the previous handler, and the log is cut to its last 128 KB past 256 KB. */
    @Test public void job31_crashLog() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
            // onCreate is run again so the app wraps the handler just set, which becomes the
            // previous handler that each logged exception is passed on to.
            app().onCreate();
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            Thread t = new Thread("crashy");
            RuntimeException one = new RuntimeException("boom-1"), two = new IllegalStateException("boom-2");
            h.uncaughtException(t, one);
            h.uncaughtException(t, two);
            File log = new File(app().getFilesDir(), "crash.log");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains(" | crashy =====\njava.lang.RuntimeException: boom-1") && text.contains("IllegalStateException: boom-2"));
            assertEquals(2, handed.size());
            assertTrue(handed.get(0) == one && handed.get(1) == two);

            // Appending 256 KB of zeros pushes the log past its limit, so the next crash cuts it
            // to its last 128 KB, which no longer holds boom-1.
            try (FileOutputStream fos = new FileOutputStream(log, true)) { fos.write(new byte[256 * 1024]); }
            h.uncaughtException(t, new RuntimeException("boom-3"));
            assertEquals(128 * 1024, log.length());
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("boom-3") && !text.contains("boom-1"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /**
     * Builds a new reply around the PNG bytes for each route or dispatch that needs one.
     */
    private static MockResponse png() { return new MockResponse().setBody(new okio.Buffer().write(PNG)); }

    private List<RecordedRequest> requests(String path) {
        List<RecordedRequest> out = new ArrayList<>();
        // The whole recorded path is compared, query included.
        for (RecordedRequest r : seen) if (path.equals(r.getPath())) out.add(r);
        return out;
    }

    /** Loads a cover into a new view as the lists do and waits for the answer. */
    private boolean load(CoverLoader covers, String url) {
        Boolean[] ok = new Boolean[1];
        covers.load(new ImageView(app()), url, "src", r -> ok[0] = r);
        waitUntil("cover " + url, () -> ok[0] != null);
        return ok[0];
    }
}
