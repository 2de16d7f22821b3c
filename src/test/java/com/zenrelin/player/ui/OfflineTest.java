/*
 * Robolectric tests drive the offline cache: OfflineDownloader.enqueue queues an OfflineStore item
 * and asks for OfflineService, the download fetches HLS segments or MP4 byte ranges into the
 * item's folder under OfflineStore.dir, and OfflineActivity lists the items. The mock server's
 * dispatcher is wrapped by intercept so a test can answer, hold or break single requests while the
 * plain routes serve the rest; wrappers stack, the newest asked first. Waits go through
 * clockUntil, which moves Robolectric's clock a step at a time. A finished item is then played by
 * PlayerActivity from its local file.
 */
package com.zenrelin.player.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.OfflineDownloader;
import com.zenrelin.player.core.OfflineStore;
import com.zenrelin.player.core.Source;
import com.zenrelin.player.service.OfflineService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OfflineTest extends AppCase {

    /** Job 15: a queued HLS episode downloads in the background (service asked for), its AES-128 key is inlined. */
    @Test public void job15_hlsDownloadShowsDoneWithKeyInlined() throws Exception {
        hls("/h/", 3);
        // item() has already added the record with its status left as default; enqueue then queues
        // it.
        OfflineDownloader.enqueue(app(), item("h1", "/h/index.m3u8", "第1集"));   // as the player's 缓存本集 does
        // Enqueue must ask for the service to start; this intent is the proof.
        Intent svc = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(OfflineService.class.getName(), svc.getComponent().getClassName());
        OfflineActivity a = open();
        waitList(a, "已完成");
        assertEquals("播放", ((TextView) row(a, "第1集").findViewById(R.id.of_action)).getText().toString());
        String m3u8 = new String(Files.readAllBytes(new File(dir("h1"), "index.m3u8").toPath()), "UTF-8");
        // The expected key is the base64 of sixteen raw bytes, the same bytes hls serves as hex
        // text in key.txt, so the saved playlist must carry the binary key inline as a data URI
        // and not a link.
        String key = Base64.getEncoder().encodeToString(new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
                (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff});
        assertTrue(m3u8, m3u8.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"data:application/octet-stream;base64," + key + "\""));
        // Segments are saved under zero-padded local names from seg_00000.ts up, and the remote
        // names are gone from the saved playlist.
        assertTrue(m3u8, m3u8.contains("seg_00000.ts\n") && m3u8.contains("seg_00002.ts\n") && !m3u8.contains("seg1.ts"));
        // seg(1) is segment 1's exact body, so the compare also checks segments were not saved
        // under the wrong number.
        assertEquals(seg(1), new String(Files.readAllBytes(new File(dir("h1"), "seg_00001.ts").toPath()), "UTF-8"));

        // a segment answered with an error page is no segment: the item fails and writes no playlist
        hls("/g/", 2);
        // The 404 carries a body that looks like a real segment, so only the status code can fail
        // it.
        routes.put("/g/seg1.ts", new MockResponse().setResponseCode(404).setBody(seg(1)));
        OfflineDownloader.enqueue(app(), item("g1", "/g/index.m3u8", "第2集"));
        waitStatus("g1", OfflineStore.STATUS_FAILED);
        // A failed item gets no local playlist, so it cannot be played half done.
        assertFalse(new File(dir("g1"), "index.m3u8").exists());
    }

    /** Issue 14 item 3: a master playlist is followed to its highest-bandwidth variant, whose segments and key are saved. */
    @Test public void masterPlaylistDownloadsBestVariant() throws Exception {
        hls("/v/hi/", 2);
        // The master starts with a byte order mark; the low variant has an absolute path, the high
        // one a path relative to /v/ that resolves to /v/hi/index.m3u8, where hls served two
        // segments; 2500000 beats 900000.
        serve("/v/master.m3u8", "\uFEFF#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000\n/v/lo/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2500000\nhi/index.m3u8\n");
        OfflineDownloader.enqueue(app(), item("v1", "/v/master.m3u8", "第1集"));
        waitStatus("v1", OfflineStore.STATUS_DONE);
        String m3u8 = new String(Files.readAllBytes(new File(dir("v1"), "index.m3u8").toPath()), "UTF-8");
        assertTrue(m3u8, m3u8.contains("URI=\"data:application/octet-stream;base64,") && m3u8.contains("seg_00001.ts\n"));
        assertEquals(seg(1), new String(Files.readAllBytes(new File(dir("v1"), "seg_00001.ts").toPath()), "UTF-8"));
        // Every recorded request is checked, so even fetching the low variant's playlist fails the
        // test.
        for (RecordedRequest r : seen) assertFalse(r.getPath(), r.getPath().startsWith("/v/lo/"));
    }

    /** MP4: four ranged parts merged in order; a part already on disk is not fetched again. */
    @Test public void mp4FourRangedPartsMerged_resumeSkipsFinishedPart() throws Exception {
        // bytes(4000) gives a pattern that differs between 256-byte blocks, so parts merged out of
        // order would not compare equal.
        byte[] data = bytes(4000);
        ranged("/m/v.mp4", data);
        OfflineStore.Item it = item("m1", "/m/v.mp4", "第1集");
        dir("m1").mkdirs();
        // Part 1 is the second quarter, bytes 1000 to 1999, written ahead as if left by an earlier
        // run.
        Files.write(new File(dir("m1"), "part_1").toPath(), Arrays.copyOfRange(data, 1000, 2000));
        OfflineDownloader.enqueue(app(), it);
        waitStatus("m1", OfflineStore.STATUS_DONE);
        assertArrayEquals(data, Files.readAllBytes(new File(dir("m1"), "video.mp4").toPath()));
        // ranges() sorts, so request order does not matter; 1000-999 is absent because part 1 was
        // already on disk.
        assertEquals(Arrays.asList("bytes=0-999", "bytes=2000-2999", "bytes=3000-3999"), ranges());
        // Part files are removed once merged into video.mp4.
        assertFalse(new File(dir("m1"), "part_0").exists());
        assertEquals(4000, OfflineStore.find(app(), "m1").bytes);

        // a server that ignores Range (200, whole file) still gives the file as it is
        intercept(r -> !r.getPath().equals("/m/all.mp4") ? null : "HEAD".equals(r.getMethod())
                ? new MockResponse().setHeader("Content-Length", data.length) : new MockResponse().setBody(new Buffer().write(data)));
        OfflineDownloader.enqueue(app(), item("m2", "/m/all.mp4", "第2集"));
        waitStatus("m2", OfflineStore.STATUS_DONE);
        assertArrayEquals(data, Files.readAllBytes(new File(dir("m2"), "video.mp4").toPath()));
        // a HEAD refused with an error page (as by a signed link) gives no length: the range probe does
        ranged("/m/signed.mp4", data);
        // Answers only the HEAD, with 404 and a misleading length of 9; GETs fall through to
        // ranged, so the file length has to come from a ranged request.
        intercept(r -> "/m/signed.mp4".equals(r.getPath()) && "HEAD".equals(r.getMethod())
                ? new MockResponse().setResponseCode(404).setHeader("Content-Length", 9) : null);
        OfflineDownloader.enqueue(app(), item("m4", "/m/signed.mp4", "第4集"));
        waitStatus("m4", OfflineStore.STATUS_DONE);
        assertArrayEquals(data, Files.readAllBytes(new File(dir("m4"), "video.mp4").toPath()));
        // a part cut off midway fails the item, and nothing is merged
        intercept(r -> r.getPath().equals("/m/v.mp4") && "bytes=1000-1999".equals(r.getHeader("Range"))
                ? new MockResponse().setResponseCode(206).setBody(new Buffer().write(data, 1000, 1000))
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : null);
        OfflineDownloader.enqueue(app(), item("m3", "/m/v.mp4", "第3集"));
        waitStatus("m3", OfflineStore.STATUS_FAILED);
        // The cut part fails the item before any merge, so no video.mp4 exists.
        assertFalse(new File(dir("m3"), "video.mp4").exists());
    }

    /** Pause from the row keeps finished segments and writes no playlist; resume fetches only the rest. */
    @Test public void pauseThenResumeFetchesOnlyMissingSegments() throws Exception {
        // The gate holds each segment request for up to 10 s, keeping the item running long enough
        // to pause it; asked shows segment requests have begun.
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        hls("/p/", 10);
        intercept(r -> {
            if (r.getPath().startsWith("/p/seg")) {
                asked.incrementAndGet();
                try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            return null;
        });
        OfflineActivity a = open();
        OfflineDownloader.enqueue(app(), item("p1", "/p/index.m3u8", "第1集"));
        clockUntil("segments asked", 20, 1000, () -> asked.get() > 0);
        waitList(a, "缓存中");
        // The row's 暂停 button is tapped while segment requests are still held.
        click(row(a, "第1集"), "暂停");
        assertEquals("已暂停", toast());
        // Releasing the gate lets held requests finish so the download ends its paused run.
        gate.countDown();
        // pause writes 4 with done 0 at once; the worker's own last write is 4 with the segments it finished
        clockUntil("paused run ended", 20, 1000, () -> { OfflineStore.Item s = OfflineStore.find(app(), "p1"); return s.status == 4 && s.done > 0; });
        // done is the number of segments saved before the pause, fewer than all 10.
        int done = OfflineStore.find(app(), "p1").done;
        assertTrue(done < 10);
        assertFalse(new File(dir("p1"), "index.m3u8").exists());
        // The paused row shows its done count out of 10.
        waitList(a, "已暂停（" + done + "/10）");
        // Clearing seen makes segsSeen count only the requests made after resume.
        seen.clear();
        click(row(a, "第1集"), "继续");
        assertEquals("继续缓存", toast());
        waitList(a, "已完成");
        // Resume asks only for the missing segments: with done = 4 that is 6 requests.
        assertEquals(10 - done, segsSeen());
        assertTrue(new File(dir("p1"), "index.m3u8").exists());
    }

    /** Rows: an unfinished row only tells its state; menu restart fetches again, delete, clear all. */
    @Test public void rowMenuRestartDeleteClear() throws Exception {
        byte[] data = bytes(2000);
        ranged("/r/v.mp4", data);
        // r1 starts as done with a stale three-byte video.mp4, so a restart must replace it.
        OfflineStore.Item ok = item("r1", "/r/v.mp4", "第1集");
        dir("r1").mkdirs();
        Files.write(new File(dir("r1"), "video.mp4").toPath(), "old".getBytes());
        ok.status = OfflineStore.STATUS_DONE;
        OfflineStore.update(app(), ok);
        // r2 is failed with an error and has only an empty folder.
        OfflineStore.Item bad = item("r2", "/r/x.mp4", "第2集");
        bad.status = OfflineStore.STATUS_FAILED;
        bad.error = "HTTP 404";
        OfflineStore.update(app(), bad);
        dir("r2").mkdirs();
        OfflineActivity a = open();

        // Tapping an unfinished row only toasts its state with the error and starts nothing.
        row(a, "第2集").performClick();
        idle();
        assertEquals("失败：HTTP 404", toast());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());

        row(a, "第1集").performLongClick();
        idle();
        // Restart is confirmed in a second dialog before it runs.
        menu("重新下载");
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitStatus("r1", OfflineStore.STATUS_DONE);
        assertArrayEquals(data, Files.readAllBytes(new File(dir("r1"), "video.mp4").toPath()));
        // The 2000-byte file is fetched again in four ranged parts, none skipped.
        assertEquals(4, ranges().size());

        row(a, "第1集").performLongClick();
        idle();
        menu("删除");
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("已删除", toast());
        assertFalse(dir("r1").exists());
        // The deleted row leaves the list together with its folder.
        assertNull(find(a.findViewById(R.id.of_list), "第1集"));

        // Clear all removes every record and folder, after which the empty view shows.
        click(a.findViewById(R.id.of_clear), "清空");
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(OfflineStore.list(app()).isEmpty());
        assertFalse(dir("r2").exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.of_empty).getVisibility());
        click(a.findViewById(R.id.of_clear), "清空");
        // Clearing an already empty list only toasts.
        assertEquals("没有缓存", toast());
    }

    /** OfflineService: notification shows the running item's progress and the queue; it stops itself when idle. */
    @Test public void serviceShowsProgressAndStopsItselfWhenIdle() {
        OfflineStore.Item run = item("s1", "/s/a.m3u8", "第3集");
        // A running item with 3 of 10 segments done; the second item below is left queued.
        run.status = OfflineStore.STATUS_RUNNING;
        run.done = 3;
        run.total = 10;
        OfflineStore.update(app(), run);
        item("s2", "/s/b.m3u8", "第4集");   // queued
        // startCommand delivers a start with flags 0 and start id 1.
        ServiceController<OfflineService> c = Robolectric.buildService(OfflineService.class).create().startCommand(0, 1);
        OfflineService s = c.get();
        // Before its first update the foreground notification only says it is preparing.
        assertEquals("准备缓存…", Shadows.shadowOf(s).getLastForegroundNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // Idling lets the service post its progress notification, read back by id 2101.
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = Shadows.shadowOf(nm).getNotification(2101);
        // The text joins the vod name and running episode, then the count of other queued items.
        assertEquals("星际远航 · 第3集（另有 1 个排队）", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("3 / 10 段", n.extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(10, n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
        assertEquals(3, n.extras.getInt(android.app.Notification.EXTRA_PROGRESS));
        assertFalse(Shadows.shadowOf(s).isStoppedBySelf());

        // With no queued item and the running one marked done, one second of main-looper clock
        // lets the service see it is idle and stop itself.
        OfflineStore.remove(app(), "s2");
        run.status = OfflineStore.STATUS_DONE;
        OfflineStore.update(app(), run);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Shadows.shadowOf(s).isStoppedBySelf());
    }

    /** Job 16: tapping a finished row opens the player in its offline branch on the local file, no network. */
    @Test public void job16_playFinishedItemOffline() throws Exception {
        // The source's own route is never served; any network use would show up in seen.
        Source src = sources(new Source("本地源", 1, url("/api.php"), "", ""));
        OfflineStore.Item it = item("o1", "/o/v.mp4", "第1集");
        it.sourceKey = src.key();
        it.status = OfflineStore.STATUS_DONE;
        OfflineStore.update(app(), it);
        dir("o1").mkdirs();
        File f = new File(dir("o1"), "video.mp4");
        // The bytes from wav(1) are written under the name video.mp4, giving the player a local
        // file to load.
        Files.write(f.toPath(), wav(1));
        OfflineActivity a = open();
        row(a, "第1集").performClick();
        idle();
        PlayerActivity p = next(a, PlayerActivity.class);
        assertFalse("player closed: " + toast(), p.isFinishing());
        // In the offline branch the meta line reads 离线缓存 instead of source details.
        assertEquals("离线缓存", ((TextView) p.findViewById(R.id.p_meta)).getText().toString());
        Player pl = ((PlayerView) p.findViewById(R.id.player_view)).getPlayer();
        assertEquals("file://" + f.getAbsolutePath(), pl.getCurrentMediaItem().localConfiguration.uri.toString());
        clockUntil("player ready", 20, 1000, () -> pl.getPlaybackState() == Player.STATE_READY || pl.getPlaybackState() == Player.STATE_ENDED);
        // No request reached the mock server.
        assertTrue(seen.isEmpty());
    }

    // ---- helpers ----

    private OfflineStore.Item item(String id, String path, String episode) {
        // Every item shares the vod name 星际远航, which the service notification shows.
        OfflineStore.Item it = new OfflineStore.Item();
        it.id = id;
        it.vodName = "星际远航";
        it.episode = episode;
        it.playlistUrl = url(path);
        it.createdAt = System.currentTimeMillis();
        // Adding here means every call puts a record in the store, even for items never enqueued.
        OfflineStore.add(app(), it);
        return it;
    }

    /**
     * An item's files live in a folder named by its id under the store's directory.
     */
    private File dir(String id) { return new File(OfflineStore.dir(app()), id); }

    private OfflineActivity open() { return start(OfflineActivity.class, new Intent(app(), OfflineActivity.class)); }

    /**
     * Idles while the clock moves on a second a step (the list polls once a second), for at most
     * about 20 s of real time (the app's clock is Robolectric's and stands still otherwise).
     */
    private void waitList(OfflineActivity a, String text) {
        clockUntil("list shows " + text, 20, 1000, () -> text(a.findViewById(R.id.of_list)).contains(text));
    }

    private void waitStatus(String id, int status) {
        // Re-reads the stored record until its status matches, moving the clock a second per step
        // for up to 20 steps.
        clockUntil("status " + status, 20, 1000, () -> OfflineStore.find(app(), id).status == status);
    }

    private View row(OfflineActivity a, String text) {
        RecyclerView list = a.findViewById(R.id.of_list);
        // Only bound children are searched, so the row must be laid out.
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        fail("no row with " + text + " in:\n" + text(list));
        return null;
    }

    private static void menu(String label) {
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Labels must match exactly; the click passes no view, only the position as both
            // position and id.
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) { lv.performItemClick(null, i, i); idle(); return; }
        }
        fail("no menu item " + label);
    }

    /**
     * With a one-digit index each segment is "segN-" repeated 150 times: 5 × 150 = 750 bytes.
     */
    private static String seg(int i) { return ("seg" + i + "-").repeat(150); }

    /** An AES-128 playlist with a hex text key and n segments of 750 bytes. */
    private void hls(String base, int n) {
        // The key line uses a relative URI, so it resolves against the playlist's folder, where
        // key.txt holds the key as hex text.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.txt\"\n");
        for (int i = 0; i < n; i++) {
            sb.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
            serve(base + "seg" + i + ".ts", seg(i));
        }
        serve(base + "index.m3u8", sb.append("#EXT-X-ENDLIST\n").toString());
        serve(base + "key.txt", "00112233445566778899AABBCCDDEEFF\n");
    }

    private int segsSeen() {
        int n = 0;
        // Counts recorded paths containing /seg, which includes segments of every item in the same
        // test.
        for (RecordedRequest r : seen) if (r.getPath().contains("/seg")) n++;
        return n;
    }

    /** A request the function answers (non-null) skips the routes; null passes it on. */
    private void intercept(Function<RecordedRequest, MockResponse> f) {
        // The current dispatcher is kept so unanswered requests go on to it, which may itself be
        // an earlier wrapper.
        Dispatcher base = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                MockResponse m = f.apply(r);
                if (m == null) return base.dispatch(r);
                // Answered requests are added to seen here, so ranges() and segsSeen count them
                // too.
                seen.add(r);
                return m;
            }
        });
    }

    /** Serves data at path with HEAD and byte ranges. */
    private void ranged(String path, byte[] data) {
        intercept(r -> {
            if (!path.equals(r.getPath())) return null;
            // HEAD gives only the length, with no body.
            if ("HEAD".equals(r.getMethod())) return new MockResponse().setHeader("Content-Length", data.length);
            String range = r.getHeader("Range");
            if (range == null) return new MockResponse().setBody(new Buffer().write(data));
            // substring(6) drops "bytes="; "bytes=2000-2999" gives 2000 and 2999, and the end is
            // clamped to the last byte.
            String[] p = range.substring(6).split("-");
            int from = Integer.parseInt(p[0]), to = Math.min(data.length - 1, Integer.parseInt(p[1]));
            // A 206 with Content-Range from-to/total and exactly to - from + 1 bytes of data.
            return new MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length)
                    .setBody(new Buffer().write(data, from, to - from + 1));
        });
    }

    private List<String> ranges() {
        List<String> out = new ArrayList<>();
        // Collects every recorded Range header, including those answered by other wrappers.
        for (RecordedRequest r : seen) if (r.getHeader("Range") != null) out.add(r.getHeader("Range"));
        out.sort(null);
        return out;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // i*7 repeats every 256 bytes and i/256 shifts each block by one: b[0] = 0, b[256] = 1793
        // & 0xff = 1.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + i / 256);
        return b;
    }
}
