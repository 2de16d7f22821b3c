/*
 * Exercises the player's stream path against the mock web server: a custom OkHttp data source that
 * can split a large body over two ranged connections, the resolver that checks media and rewrites
 * HLS playlists into a local file, bitrate tiers moved by rebuffer and stable callbacks, line
 * ordering by probe speed, and segment prefetch into the playback cache. Requests are answered
 * from the shared routes map, and the recorded ones in seen are checked for paths, ranges and the
 * headers map. The teardown stops the prefetcher before clearing the cache, so the next test
 * starts with neither a running prefetch nor cached segments.
 */
package com.zenrelin.player.core;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules under the player's stream path: OkHttpDataSource, StreamResolver, AdaptiveQuality, LineProbe, SegmentPrefetcher. */
public class StreamRulesTest extends AppCase {
    /**
     * JUnit makes a new instance per test, so this map starts empty each time; only the data
     * source test fills it, and the others send it empty.
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Stop comes before clear so a prefetch still running cannot keep writing into the cache once
     * it has been emptied.
     */
    @After public void dropCache() { SegmentPrefetcher.stop(); PlaybackCache.clear(app()); }

    /** The data source returns exactly the file with every header; dual opens the second half at once, only for large reads. */
    @Test public void okHttpDataSource_exactBytesHeadersAndDualRanges() throws Exception {
        // All three headers are later checked on both connections, the plain one and the ranged
        // second half.
        headers.put("Referer", "http://site.test/");
        headers.put("Cookie", "k=v");
        headers.put("User-Agent", "UA-test");
        // One byte over DUAL_MIN + 1000 puts the body above the dual threshold with an odd length;
        // the fixed seed 7 gives the same random bytes every run, so halves joined in the wrong
        // order would fail the byte comparison.
        byte[] big = new byte[(int) OkHttpDataSource.DUAL_MIN + 1001];
        new Random(7).nextBytes(big);
        routes.put("/big.bin", new MockResponse().setBody(new Buffer().write(big)));
        // The small body is the first 100 000 bytes; with dual on it must still give a single
        // request, so its size stays below the dual threshold.
        routes.put("/small.bin", new MockResponse().setBody(new Buffer().write(big, 0, 100_000)));

        OkHttpDataSource ds = source(true);
        // open must report the whole body length, not the length of the first half.
        assertEquals(big.length, ds.open(new DataSpec(Uri.parse(url("/big.bin")))));
        // Waiting for two requests before any read proves the second-half connection is opened by
        // open itself rather than on demand.
        waitUntil("second connection before any read", () -> seen.size() == 2);
        assertArrayEquals(big, readAll(ds));
        assertNull(seen.get(0).getHeader("Range"));
        // For a length L the second range runs from L / 2, by integer division, to L - 1, and the
        // first request carries no Range header at all.
        assertEquals("bytes=" + big.length / 2 + "-" + (big.length - 1), seen.get(1).getHeader("Range"));
        for (RecordedRequest r : seen) {
            assertEquals("http://site.test/", r.getHeader("Referer"));
            assertEquals("k=v", r.getHeader("Cookie"));
            assertEquals("UA-test", r.getHeader("User-Agent"));
        }

        // The big file is read with dual off and the small one with dual on; each must go over
        // exactly one request.
        for (String path : new String[]{"/big.bin", "/small.bin"}) {
            seen.clear();
            ds = source(path.equals("/small.bin"));
            ds.open(new DataSpec(Uri.parse(url(path))));
            assertArrayEquals(path, Arrays.copyOf(big, path.equals("/big.bin") ? big.length : 100_000), readAll(ds));
            assertEquals(path, 1, seen.size());
        }
    }

    /** Other media pass unchanged, a failed read gives null, a live list is not stored, a pre-roll ad run goes with its tag. */
    @Test public void streamResolver_branches() throws Exception {
        // The cache directory is where rewritten playlists are written; v.url later points at such
        // a file.
        StreamResolver r = new StreamResolver(App.engine().http(), app().getCacheDir());
        // The body begins with an mp4 ftyp box header, so it is not a playlist: the URL comes back
        // unchanged, hls is false and the note is empty.
        routes.put("/m.mp4", new MockResponse().setBody(new Buffer().write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'})));
        StreamResolver.Result m = r.resolve(url("/m.mp4"), headers);
        assertEquals(url("/m.mp4"), m.url);
        assertFalse(m.hls);
        assertEquals("", m.note);
        // No route serves this path, and the failed read gives null rather than a result.
        assertNull(r.resolve(url("/none.m3u8"), headers));
        // This list has no ENDLIST tag, so it is treated as live: the result keeps the remote URL
        // and no local copy is used.
        serve("/live.m3u8", "#EXTM3U\n#EXTINF:4,\na.ts\n");
        StreamResolver.Result live = r.resolve(url("/live.m3u8"), headers);
        assertEquals(url("/live.m3u8"), live.url);
        assertTrue(live.hls);

        // The playlist has a relative key URI, one ad segment on an absolute /ads path before a
        // DISCONTINUITY tag, then two relative segments, one of them with a query string.
        serve("/hls/v.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\n/ads/p0.ts\n"
                + "#EXT-X-DISCONTINUITY\n#EXTINF:4,\nm0.ts\n#EXTINF:4,\nm1.ts?t=1\n#EXT-X-ENDLIST\n");
        // Ad stripping is only applied after this call; the earlier resolves ran without it.
        r.setStripAds(true);
        StreamResolver.Result v = r.resolve(url("/hls/v.m3u8"), headers);
        assertTrue(v.hls);
        assertTrue(v.note, v.note.contains("去广告 1 段"));
        // Expected output drops the ad segment, its EXTINF and the DISCONTINUITY tag, and resolves
        // every relative URI against the list's /hls/ directory, so key.bin becomes
        // url("/hls/key.bin") and m1.ts?t=1 keeps its query.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + url("/hls/key.bin") + "\"\n#EXTINF:4,\n" + url("/hls/m0.ts")
                        + "\n#EXTINF:4,\n" + url("/hls/m1.ts?t=1") + "\n#EXT-X-ENDLIST\n",
                new String(Files.readAllBytes(new File(Uri.parse(v.url).getPath()).toPath()), "UTF-8"));
    }

    /** Issue 10 items 2-4: tiers in bits per second, start tier and first downgrade under a user cap, adaptive off touches nothing. */
    @Test public void adaptiveQuality_tiersCapAndOff() {
        // Trace with no cap: the start tier is 1.5M; two rebuffers drop it to 900 000 with a count
        // of 2; a call with 14 000 and one stamped now leave it there; four calls with 20 000 at
        // now + 60 000 climb to no limit, Integer.MAX_VALUE.
        long now = System.currentTimeMillis();
        DefaultTrackSelector sel = new DefaultTrackSelector(app());
        AdaptiveQuality q = new AdaptiveQuality(app(), sel);
        assertEquals("1.5M", q.tierName());
        assertEquals(1_500_000, max(sel));
        q.onRebuffer();
        q.onRebuffer();
        assertEquals(900_000, max(sel));
        assertEquals(2, q.rebufferCount());
        q.onStable(14_000, now + 60_000);
        q.onStable(20_000, now);
        assertEquals(900_000, max(sel));
        for (int i = 0; i < 4; i++) q.onStable(20_000, now + 60_000);
        assertEquals("不限", q.tierName());
        assertEquals(Integer.MAX_VALUE, max(sel));

        // With a 2.5M cap the start tier is the cap itself; one rebuffer drops to 1.5M, three
        // stable calls climb back to 2 500 000 and no higher.
        PlaybackPrefs.setQualityCap(app(), PlaybackPrefs.CAP_2M5);
        q = new AdaptiveQuality(app(), sel);
        assertEquals("2.5M（上限 2500k）", q.tierName());
        assertEquals(2_500_000, max(sel));
        q.onRebuffer();
        assertEquals("1.5M（上限 2500k）", q.tierName());
        assertEquals(1_500_000, max(sel));
        for (int i = 0; i < 3; i++) q.onStable(20_000, now + 60_000);
        assertEquals(2_500_000, max(sel));
        q.onRebuffer();   // stable play stays at the cap, so the next stall steps down at once
        assertEquals(1_500_000, max(sel));

        // A fresh selector keeps the earlier limits from leaking in; with adaptive off a rebuffer
        // is still counted but the limit stays at Integer.MAX_VALUE.
        PlaybackPrefs.setAdaptive(app(), false);
        sel = new DefaultTrackSelector(app());
        q = new AdaptiveQuality(app(), sel);
        q.onRebuffer();
        assertEquals("关闭", q.tierName());
        assertEquals(1, q.rebufferCount());
        assertEquals(Integer.MAX_VALUE, max(sel));
    }

    /** Issue 10 item 5: the fastest line first; a line whose probe hangs sorts after it, with the failed ones. */
    @Test public void lineProbe_hangingLineSortsLast() {
        // NO_RESPONSE holds the socket open without answering, so that probe can only end by
        // timeout; /gone has no route and fails at once.
        routes.put("/hang", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        serve("/fast", "ok");
        List<String> in = Arrays.asList(url("/hang"), url("/gone"), url("/fast"));
        // The expected order puts the answering line first and leaves the hanging and failed lines
        // in their input order after it.
        assertEquals(Arrays.asList(url("/fast"), url("/hang"), url("/gone")), LineProbe.orderBySpeed(App.engine().http(), in, headers));
    }

    /** Prefetch warms only absolute segments in the window around the position, skipping the one playing; only a local list counts. */
    @Test public void segmentPrefetcher_windowAroundPosition() throws Exception {
        // Six 10 s segments, all served as /sN.ts, but segment 2 is written as the relative
        // rel2.ts.
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 6; i++) {
            String seg = i == 2 ? "rel2.ts" : url("/s" + i + ".ts");
            m.append("#EXTINF:10,\n").append(seg).append('\n');
            serve("/s" + i + ".ts", "segment " + i);
        }
        File list = new File(app().getCacheDir(), "p.m3u8");
        Files.write(list.toPath(), m.toString().getBytes("UTF-8"));
        OkHttpDataSource.Factory up = new OkHttpDataSource.Factory(App.engine().http().client(), headers, true);
        // A remote list URL does not start a prefetch, so nothing is running right after the call.
        SegmentPrefetcher.prefetch(app(), PlaybackCache.get(app()), up, url("/p.m3u8"), 0, 3, headers);
        assertFalse(SegmentPrefetcher.isRunning());
        // At 15 000 ms with 10 s segments, segment 1 is the one playing; the expected requests are
        // only s0 and s3, so the playing segment, the relative rel2.ts, s4 and s5 are not fetched.
        SegmentPrefetcher.prefetch(app(), PlaybackCache.get(app()), up, "file://" + list, 15_000, 1, 2, headers, true);
        waitUntil("prefetch done", () -> !SegmentPrefetcher.isRunning());
        assertEquals(Arrays.asList("/s0.ts", "/s3.ts"), seen.stream().map(RecordedRequest::getPath).collect(Collectors.toList()));
        // Warmed segments are stored in the cache under their absolute URLs.
        assertTrue(PlaybackCache.get(app()).getKeys().containsAll(Arrays.asList(url("/s0.ts"), url("/s3.ts"))));

        // The prefetch mode preference alone decides allowed(): off gives false, always gives
        // true.
        PlaybackPrefs.setPrefetchMode(app(), PlaybackPrefs.PREFETCH_OFF);
        assertFalse(SegmentPrefetcher.allowed(app()));
        PlaybackPrefs.setPrefetchMode(app(), PlaybackPrefs.PREFETCH_ALWAYS);
        assertTrue(SegmentPrefetcher.allowed(app()));
    }

    /**
     * Builds a data source over the engine's shared client that sends the test's headers; dual
     * switches the two-connection split.
     */
    private OkHttpDataSource source(boolean dual) {
        return new OkHttpDataSource.Factory(App.engine().http().client(), headers, dual).createDataSource();
    }

    /**
     * Reads in 50 000-byte chunks until RESULT_END_OF_INPUT, so a dual read crosses from the first
     * connection into the second half, then closes the source.
     */
    private static byte[] readAll(OkHttpDataSource ds) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[50_000];
        for (int n; (n = ds.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT; ) out.write(buf, 0, n);
        ds.close();
        return out.toByteArray();
    }

    /**
     * AdaptiveQuality applies each tier as the selector's maxVideoBitrate, which is what the
     * assertions read back.
     */
    private static int max(DefaultTrackSelector s) { return s.getParameters().maxVideoBitrate; }
}
