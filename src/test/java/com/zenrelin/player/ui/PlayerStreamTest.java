package com.zenrelin.player.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Log;
import com.zenrelin.player.core.OfflineStore;
import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.PlaybackPrefs;
import com.zenrelin.player.core.Source;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** PlayerActivity's stream path: StreamResolver, OkHttpDataSource, diagnostics, prefetch, offline queueing. */
public class PlayerStreamTest extends AppCase {
    private final List<ActivityController<PlayerActivity>> opened = new ArrayList<>();

    @After public void closePlayers() {
        for (ActivityController<PlayerActivity> c : opened) c.pause().stop().destroy();
        PlaybackCache.clear(app());
    }

    /** Issue 4: a master playlist plays from a local media playlist with absolute URIs; the ad run follows the ad-skip setting. */
    @Test public void resolver_masterPlaysLocalPlaylist_adRunDroppedOnlyWithAdSkip() throws Exception {
        hlsSegments("/v/", "s", 3);
        hlsSegments("/ad/", "a", 2);
        serve("/v/media.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MAP:URI=\"s-init.mp4\"\n"
                + "#EXTINF:4.0,\ns0.m4s\n#EXTINF:4.0,\ns1.m4s\n#EXT-X-DISCONTINUITY\n"
                + "#EXTINF:4.0,\n/ad/a0.m4s\n#EXTINF:4.0,\n/ad/a1.m4s\n#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\ns2.m4s\n#EXT-X-ENDLIST\n");
        serve("/v/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nmedia.m3u8\n");
        Source s = vod(url("/v/master.m3u8"));

        PlayerActivity a = open(s); // ad skipping is on by default
        clockUntil("ready", 40, 20, () -> ready(a));
        assertEquals("0:12", dur(a));
        File[] local = new File(app().getCacheDir(), "hls").listFiles();
        assertEquals(1, local.length);
        String list = new String(Files.readAllBytes(local[0].toPath()), "UTF-8");
        assertTrue(list, list.contains("URI=\"" + url("/v/s-init.mp4") + "\""));
        for (String ln : list.split("\n")) if (!ln.startsWith("#")) assertTrue(ln, ln.startsWith(url("/v/s")));
        assertFalse(list.contains("a0.m4s"));
        assertTrue(paths().contains("/v/s0.m4s"));
        assertFalse(paths().contains("/v/low.m3u8"));

        PlaybackPrefs.setAdSkip(app(), false);
        PlayerActivity b = open(s);
        clockUntil("ready without ad skipping", 40, 20, () -> ready(b));
        assertEquals("0:20", dur(b));
        assertTrue(new String(Files.readAllBytes(local[0].toPath()), "UTF-8").contains(url("/ad/a0.m4s")));
    }

    /** Issue 4: an address that answers with a web page stops with the player's own message. */
    @Test public void resolver_htmlAnswerShowsWebPageMessage() {
        routes.put("/v/x.mp4", new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>login</body></html>"));
        PlayerActivity a = open(vod(url("/v/x.mp4")));
        waitUntil("web page message", () -> msg(a).contains("该地址返回的是网页而不是视频流"));
    }

    /** Issue 5: with dual connections the player reads a large file over two ranges at once, with the source's headers; off, over one. */
    @Test public void dataSource_dualRangeFollowsSetting() {
        int n = 4_500_000;
        bytes("/v/big.mp4", pcm(n));
        int total = n + 44;
        Source s = vod(url("/v/big.mp4"));
        PlayerActivity a = open(s);
        clockUntil("ready", 40, 20, () -> ready(a));
        String tail = "bytes=" + total / 2 + "-" + (total - 1);
        List<RecordedRequest> reads = mediaReads("/v/big.mp4");
        assertEquals(null, reads.get(0).getHeader("Range"));
        assertEquals(tail, reads.get(1).getHeader("Range"));
        for (RecordedRequest r : reads) {
            assertEquals(url("/site/"), r.getHeader("Referer"));
            assertTrue(r.getHeader("User-Agent").startsWith("Mozilla/5.0"));
        }

        opened.remove(0).pause().stop().destroy();
        PlaybackCache.clear(app());
        seen.clear();
        PlaybackPrefs.setDualRange(app(), false);
        PlayerActivity b = open(s);
        clockUntil("ready with one connection", 40, 20, () -> ready(b));
        reads = mediaReads("/v/big.mp4");
        assertEquals(null, reads.get(0).getHeader("Range"));
        for (RecordedRequest r : reads) assertFalse(tail.equals(r.getHeader("Range")));
    }

    /** Issue 5: HTTP 404 on every address (page links first, then the page) ends in the Referer message. */
    @Test public void dataSource_404OnEveryAddressShowsRefererMessage() {
        routes.put("/play/1", new MockResponse().setResponseCode(404).setBody(url("/v/a.mp4") + "\n" + url("/v/b.mp4")));
        PlayerActivity a = open(vod(url("/play/1")));
        clockUntil("refused message", 30, 400, () -> msg(a).contains("服务器拒绝访问（可能需要特定 Referer）"));
        for (String p : new String[]{"/v/a.mp4", "/v/b.mp4", "/play/1"}) assertTrue(p, mediaReads(p).size() >= 2);
    }

    /** Job 13: next-episode preload, the diagnostics dialog on long-press of the title (with the quality cap), and its "clear cache". */
    @Test public void job13_preloadNextEpisode_diagnosticsAndClearCache() {
        PlaybackPrefs.setQualityCap(app(), PlaybackPrefs.CAP_2M5);
        PlaybackPrefs.setPrefetchMode(app(), PlaybackPrefs.PREFETCH_ALWAYS);
        PlaybackPrefs.setAutoNext(app(), false);
        bytes("/v/e1.mp4", mp3(30));
        serve("/e2/media.m3u8", hlsSegments("/e2/", "s", 5) + "#EXT-X-ENDLIST\n");
        PlayerActivity a = open(vod(url("/v/e1.mp4"), url("/e2/media.m3u8")));
        clockUntil("ready", 40, 20, () -> ready(a));
        clockUntil("episode 2 preloaded", 20, 50, () -> paths().containsAll(Arrays.asList("/e2/s1.m4s", "/e2/s2.m4s", "/e2/s3.m4s")));
        assertFalse(paths().contains("/e2/s0.m4s"));
        assertFalse(paths().contains("/e2/s4.m4s"));
        assertTrue(PlaybackCache.sizeBytes(app()) > 0);

        ((TextView) a.findViewById(R.id.p_title)).performLongClick();
        idle();
        AlertDialog d = dialog();
        assertNotNull(d);
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.matches("(?s)起播耗时：\\d+ ms.*"));
        assertTrue(text, text.contains("（上限 2500k）（卡顿 ") && text.contains("清晰度上限：2.5 Mbps") && text.contains("区段预热：始终\n"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("视频缓存已清空", toast());
        assertEquals(0, PlaybackCache.sizeBytes(app()));
    }

    /** Job 14: "cache this episode" and "cache the whole season" put items in OfflineStore and hand them to OfflineDownloader. */
    @Test public void job14_cacheEpisodeAndSeason() {
        PlaybackPrefs.setAutoNext(app(), false); // no episode switch (and its toasts) while caching
        serve("/e1/media.m3u8", hlsSegments("/e1/", "s", 1) + "#EXT-X-ENDLIST\n");
        serve("/e2/media.m3u8", hlsSegments("/e2/", "s", 1) + "#EXT-X-ENDLIST\n");
        PlayerActivity a = open(vod(url("/e1/media.m3u8"), url("/e2/media.m3u8")));
        clockUntil("ready", 40, 20, () -> ready(a));
        click(a.findViewById(R.id.content), "缓存本集");
        List<OfflineStore.Item> items = OfflineStore.list(app());
        assertEquals(1, items.size());
        assertEquals("第1集", items.get(0).episode);
        assertEquals(url("/e1/media.m3u8"), items.get(0).playlistUrl);
        waitUntil("episode downloaded", () -> OfflineStore.list(app()).get(0).status == OfflineStore.STATUS_DONE);

        click(a.findViewById(R.id.content), "缓存整季");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("season queued", () -> "已加入 1 集，跳过 1 集（已缓存）".equals(toast()));
        items = OfflineStore.list(app());
        assertEquals(2, items.size());
        OfflineStore.Item e2 = items.get(0).episode.equals("第2集") ? items.get(0) : items.get(1);
        assertEquals(url("/e2/media.m3u8"), e2.playlistUrl);
        waitUntil("season downloaded", () -> OfflineStore.find(app(), e2.id).status == OfflineStore.STATUS_DONE);
        assertTrue(new File(e2.filePath(app())).exists());
    }

    /** Issue 10 items 2 and 4: the user cap reaches the track selector in bits per second; adaptive off leaves no tier cap. */
    @Test public void issue10_capInBitsPerSecond_adaptiveOffNoTierCap() throws Exception {
        PlaybackPrefs.setAdaptive(app(), false);
        PlaybackPrefs.setQualityCap(app(), PlaybackPrefs.CAP_2M5);
        Source s = sources(new Source("无剧集", 1, url("/gone.php"), "", ""));
        assertEquals(2_500_000, maxVideoBitrate(open(s)));
        PlaybackPrefs.setQualityCap(app(), PlaybackPrefs.CAP_AUTO);
        assertEquals(Integer.MAX_VALUE, maxVideoBitrate(open(s)));
    }

    /** Issue 14 item 2: the buffering of a start is no stall: the tier keeps the 2.5M cap, the start-time prefetch runs through. */
    @Test public void issue14_startBufferingIsNoStall() throws Exception {
        PlaybackPrefs.setQualityCap(app(), PlaybackPrefs.CAP_2M5);
        PlaybackPrefs.setPrefetchMode(app(), PlaybackPrefs.PREFETCH_ALWAYS);
        serve("/h/media.m3u8", hlsSegments("/h/", "s", 5) + "#EXT-X-ENDLIST\n");
        Log.clear();
        PlayerActivity a = open(vod(url("/h/media.m3u8")));
        silence(a);
        clockUntil("ready", 40, 20, () -> ready(a));
        assertEquals(2_500_000, maxVideoBitrate(a));
        waitUntil("start-time prefetch", () -> String.join("\n", Log.dump()).contains("区段预热 3 段（1~4）"));
    }

    // ---- helpers ----

    /** A type 1 source (unique per test) whose one title has these episode addresses. */
    private Source vod(String... eps) {
        StringBuilder play = new StringBuilder();
        for (int i = 0; i < eps.length; i++) play.append(i == 0 ? "" : "#").append("第").append(i + 1).append("集$").append(eps[i]);
        String path = "/api" + System.nanoTime() + ".php";
        serve(path, "{\"list\":[{\"vod_id\":\"1\",\"vod_name\":\"片\",\"vod_play_from\":\"线路\",\"vod_play_url\":\"" + play + "\"}]}");
        return sources(new Source("测试源", 1, url(path), "", url("/site/")));
    }

    private PlayerActivity open(Source s) {
        Intent i = new Intent(app(), PlayerActivity.class);
        i.putExtra("source", s.key());
        i.putExtra("card", "{\"id\":\"1\"}");
        i.putExtra("name", "片");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        opened.add(c);
        return c.get();
    }

    private static String dur(PlayerActivity a) { return ((TextView) a.findViewById(R.id.p_dur)).getText().toString(); }

    /** The player reached READY: it then shows the duration. */
    private static boolean ready(PlayerActivity a) { return !dur(a).isEmpty() && !dur(a).equals("00:00"); }

    private static String msg(PlayerActivity a) { return ((TextView) a.findViewById(R.id.p_msg)).getText().toString(); }

    private static int maxVideoBitrate(PlayerActivity a) throws Exception {
        java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField("trackSelector");
        f.setAccessible(true);
        return ((DefaultTrackSelector) f.get(a)).getParameters().maxVideoBitrate;
    }

    private List<String> paths() { return seen.stream().map(RecordedRequest::getPath).collect(Collectors.toList()); }

    /** Requests for the path other than the short probes of LineProbe and StreamResolver. */
    private List<RecordedRequest> mediaReads(String path) {
        return seen.stream().filter(r -> path.equals(r.getPath()) && !String.valueOf(r.getHeader("Range")).startsWith("bytes=0-"))
                .collect(Collectors.toList());
    }

    private void bytes(String path, byte[] b) { routes.put(path, new MockResponse().setBody(new Buffer().write(b))); }

    /** 8 kHz mono 16-bit PCM WAV with n data bytes. */
    private static byte[] pcm(int n) {
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (i * 7));
        return b.array();
    }

    /** MPEG audio frames (128 kbps, 44.1 kHz mono, silent) lasting about the given seconds. Robolectric has no
     *  decoder for them, so the player runs on its own clock, which the test moves. */
    private static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152;
        ByteBuffer b = ByteBuffer.allocate(frames * 417);
        for (int f = 0; f < frames; f++) b.put(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0}).position((f + 1) * 417);
        return b.array();
    }

    /** Serves an fMP4 init segment and n 4-second PCM segments under dir; returns a media playlist of them (no end tag). */
    private String hlsSegments(String dir, String name, int n) {
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MAP:URI=\"" + name + "-init.mp4\"\n");
        bytes(dir + name + "-init.mp4", init());
        for (int i = 0; i < n; i++) {
            m.append("#EXTINF:4.0,\n").append(name).append(i).append(".m4s\n");
            bytes(dir + name + i + ".m4s", segment(i));
        }
        return m.toString();
    }

    private static byte[] box(String type, byte[]... parts) {
        int n = 8;
        for (byte[] p : parts) n += p.length;
        ByteBuffer b = ByteBuffer.allocate(n).putInt(n).put(type.getBytes());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    /** Fragmented MP4 init segment: one 8 kHz mono 16-bit PCM ('sowt') track, which plays without a decoder. */
    private static byte[] init() {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] sowt = box("sowt", ints(0, 1, 0, 0), new byte[]{0, 1, 0, 16}, ints(0, 8000 << 16));
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), sowt), box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)));
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 8000, 0, 0x55c40000)),
                box("hdlr", ints(0, 0), "soun".getBytes(), ints(0, 0, 0), new byte[1]), box("minf", stbl));
        byte[] trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000), matrix, ints(0, 0)), mdia);
        byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 8000, 0, 0x10000, 0x01000000, 0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)),
                trak, box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))));
        return cat(box("ftyp", "iso6".getBytes(), ints(0), "iso6".getBytes()), moov);
    }

    /** Media segment i of the init() track: 4 s of PCM as one sample. */
    private static byte[] segment(int i) {
        byte[] pcm = new byte[64000];
        for (int k = 0; k < pcm.length; k++) pcm[k] = (byte) (k * 3 + i);
        int moofLen = 92; // moof(8) + mfhd(16) + traf(8) + tfhd(16) + tfdt(16) + trun(28)
        byte[] moof = box("moof", box("mfhd", ints(0, i + 1)), box("traf", box("tfhd", ints(0x020000, 1)),
                box("tfdt", ints(0, i * 32000)), box("trun", ints(0x301, 1, moofLen + 8, 32000, pcm.length))));
        return cat(moof, box("mdat", pcm));
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
