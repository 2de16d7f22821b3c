package com.zenrelin.player.ui;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonObject;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.AudioPlayService;
import com.zenrelin.player.core.J;
import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.PlaybackPrefs;
import com.zenrelin.player.core.Source;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppCase {
    /** Positions the app asked the player to seek to, in order. */
    private final List<Long> seeks = new CopyOnWriteArrayList<>();
    private ActivityController<PlayerActivity> ctl;

    @Before public void setUp() { PlaybackCache.clear(app()); } // static SimpleCache of an earlier test's files

    /** Releases the page's player, so no playback thread outlives its test. */
    @After public void closePlayer() { if (ctl != null) ctl.pause().stop().destroy(); }

    /** Job 9: a card on the home grid opens the title; getTracks fills line chips and the episode grid;
     *  the saved episode and position resume (ahead of the intro skip); a later episode skips the intro. */
    @Test public void job9_openTitle_groupsEpisodes_resume_introSkip() {
        Source s = vod("线路A$$$线路B", "第1集$" + media("/v/e1.mp4") + "#第2集$" + media("/v/e2.mp4") + "#第3集$" + media("/v/e3.mp4")
                + "$$$正片$" + media("/v/b1.mp4"));
        JsonObject ext = new JsonObject(); ext.addProperty("url", url("/v/e2.mp4"));
        Progress.save(app(), s.key(), "v1", "剧", "", "第2集", ext, 20_000, 60_000);
        PlaybackPrefs.setIntroSkip(app(), 5);
        MainActivity m = startMain();
        ViewGroup grid = m.findViewById(R.id.grid);
        clockUntil("cards", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        idle();
        PlayerActivity a = open(shadowOf(m).getNextStartedActivity());
        Player p = ready(a);
        assertEquals(1, starts("/v/e2.mp4"));
        assertEquals(0, starts("/v/e1.mp4"));
        assertEquals("线路A（3）\n线路B（1）\n", text(a.findViewById(R.id.p_groups)));
        assertEquals("第1集\n第2集\n第3集\n", text(a.findViewById(R.id.p_eps)));
        assertEquals("第 2 / 3 集", tv(a, R.id.p_ep_state));
        assertEquals("上次看到 0:20", tv(a, R.id.p_resume));
        assertEquals(20_000L, (long) seeks.get(0));
        assertTrue(p.getCurrentPosition() >= 20_000 && p.getCurrentPosition() < 25_000);
        assertEquals(60_000, p.getDuration());
        click(a.findViewById(R.id.p_eps), "第3集");
        waitUntil("episode 3", () -> starts("/v/e3.mp4") == 1 && seeks.size() == 2);
        assertEquals(5_000L, (long) seeks.get(1));
        assertTrue(ShadowToast.showedToast("已跳过片头 5 秒"));
    }

    /** Job 10: a track that is a play page is resolved to its media links; LineProbe puts the fastest
     *  first; the broken first address fails over to the next; the source's headers reach the media
     *  request; replaying the episode takes the play cache (no second page fetch). */
    @Test public void job10_playPage_lineProbe_failover_playCache() {
        routes.put("/v/good.mp4", wavResponse().setHeadersDelay(250, TimeUnit.MILLISECONDS));
        routes.put("/v/bad.mp4", new MockResponse().setBody("this is not a media file, ".repeat(200)));
        routes.put("/p/ep1.html", new MockResponse().setHeadersDelay(700, TimeUnit.MILLISECONDS)
                .setBody("<html><video src=\"" + url("/v/good.mp4") + "\"></video><a href='" + url("/v/bad.mp4") + "'>2</a></html>"));
        Source s = vod("A", "第1集$" + url("/p/ep1.html"));
        s.site = url("/site/");
        sources(s);
        PlayerActivity a = open(s);
        ready(a);
        List<String> tried = new ArrayList<>();
        for (RecordedRequest r : seen) if ("bytes=0-65535".equals(r.getHeader("Range"))) tried.add(r.getPath());
        assertEquals(Arrays.asList("/v/bad.mp4", "/v/good.mp4"), tried);
        assertEquals(url("/site/"), request("/v/good.mp4", null).getHeader("Referer"));
        assertEquals(1, count("/p/ep1.html", null));
        click(a.findViewById(R.id.p_eps), "第1集");
        clockUntil("replayed", () -> starts("/v/good.mp4") == 2 && player(a).getPlaybackState() == Player.STATE_READY);
        assertEquals(1, count("/p/ep1.html", null));
    }

    /** Job 10: a network failure is retried ("1/2") and the retry plays once the address answers again. */
    @Test public void job10_networkErrorRetried() {
        routes.put("/v/e1.mp4", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        PlayerActivity a = open(vod("A", "第1集$" + url("/v/e1.mp4")));
        clockUntil("retry message", 50, () -> tv(a, R.id.p_msg).startsWith("网络连接异常，正在重试（1/2）"));
        routes.put("/v/e1.mp4", wavResponse());
        ready(a);
        assertNull(player(a).getPlayerError());
    }

    /** Job 11: play/pause button, seek bar drag, speed and aspect cycles (kept in PlaybackPrefs). */
    @Test public void job11_playPause_seekBar_speed_aspect() {
        PlayerActivity a = open(vod("A", "第1集$" + media("/v/e1.mp4")));
        Player p = ready(a);
        assertTrue(p.isPlaying());
        a.findViewById(R.id.btn_play).performClick(); idle();
        assertFalse(p.getPlayWhenReady());
        a.findViewById(R.id.btn_play).performClick(); idle();
        assertTrue(p.getPlayWhenReady());

        SeekBar bar = a.findViewById(R.id.p_seek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(250);
        l.onProgressChanged(bar, 250, true);
        assertEquals("0:15", tv(a, R.id.p_pos));
        l.onStopTrackingTouch(bar); idle();
        assertEquals(15_000L, (long) seeks.get(seeks.size() - 1));

        a.findViewById(R.id.btn_speed).performClick(); idle();
        assertEquals("1.25x", tv(a, R.id.btn_speed));
        assertEquals(1.25f, p.getPlaybackParameters().speed, 0.001f);
        assertEquals(1.25f, PlaybackPrefs.speed(app()), 0.001f);

        PlayerView pv = a.findViewById(R.id.player_view);
        a.findViewById(R.id.btn_ratio).performClick(); idle();
        assertEquals("裁剪", tv(a, R.id.btn_ratio));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, pv.getResizeMode());
        assertEquals(1, PlaybackPrefs.resizeMode(app()));
    }

    /** Job 11: fullscreen moves the player into the fullscreen box; back leaves fullscreen first, then the page. */
    @Test public void job11_fullscreenAndBack() {
        PlayerActivity a = open(vod("A", "第1集$" + media("/v/e1.mp4")));
        View stage = a.findViewById(R.id.player_stage);
        a.findViewById(R.id.p_fullscreen).performClick(); idle();
        assertSame(a.findViewById(R.id.fullscreen_box), stage.getParent());
        assertEquals(View.GONE, a.findViewById(R.id.content).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        back(a);
        assertFalse(a.isFinishing());
        assertSame(a.findViewById(R.id.player_box), stage.getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        back(a);
        assertTrue(a.isFinishing());
    }

    /** Job 11: switching episode or line saves the one left; pausing the page saves the one playing;
     *  the end of an episode plays the next. */
    @Test public void job11_episodeAndGroupSwitch_progressOnPause_autoNext() {
        Source s = vod("A$$$B", "第1集$" + media("/v/e1.mp4") + "#第2集$" + media("/v/e2.mp4") + "$$$正片$" + media("/v/b1.mp4"));
        PlayerActivity a = open(s);
        ready(a);
        click(a.findViewById(R.id.p_eps), "第2集");
        assertEquals("第1集", saved(s).get("track").getAsString());
        clockUntil("episode 2", () -> starts("/v/e2.mp4") == 1 && player(a).getPlaybackState() == Player.STATE_READY && player(a).getCurrentPosition() > 0);
        assertEquals("第 2 / 2 集", tv(a, R.id.p_ep_state));

        click(a.findViewById(R.id.p_groups), "B（1）");
        assertEquals("第2集", saved(s).get("track").getAsString());
        clockUntil("line B", () -> starts("/v/b1.mp4") == 1 && player(a).getPlaybackState() == Player.STATE_READY && player(a).getCurrentPosition() > 0);
        assertEquals("第 1 / 1 集", tv(a, R.id.p_ep_state));
        ctl.pause();
        JsonObject rec = saved(s);
        assertEquals("正片", rec.get("track").getAsString());
        assertEquals(url("/v/b1.mp4"), J.str(rec.getAsJsonObject("ext"), "url", ""));
        assertTrue(rec.get("pos").getAsLong() > 0);
        ctl.resume();

        click(a.findViewById(R.id.p_groups), "A（2）");
        clockUntil("line A", () -> starts("/v/e1.mp4") == 2 && player(a).getPlaybackState() == Player.STATE_READY);
        clockUntil("auto-next", 500, () -> starts("/v/e2.mp4") == 2);
        assertTrue(ShadowToast.showedToast("继续播放 第2集"));
        assertEquals("第1集", saved(s).get("track").getAsString());
    }

    /** Job 11: a tapped episode still being resolved has stopped the old one, whose position is not saved under the new name. */
    @Test public void job11_switchStopsOldEpisode() {
        routes.put("/p/e2.html", new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS).setBody("<html></html>"));
        Source s = vod("A", "第1集$" + media("/v/e1.mp4") + "#第2集$" + url("/p/e2.html"));
        PlayerActivity a = open(s);
        ready(a);
        click(a.findViewById(R.id.p_eps), "第2集");
        assertFalse(player(a).isPlaying());
        ctl.pause();
        assertEquals("第1集", saved(s).get("track").getAsString());
    }

    /** Job 12: audio-only turns the video track off and starts the notification service, whose
     *  play/pause, next and stop buttons drive the player. */
    @Test public void job12_audioOnly_notificationDrivesPlayer() {
        PlayerActivity a = open(vod("A", "第1集$" + media("/v/e1.mp4") + "#第2集$" + media("/v/e2.mp4")));
        Player p = ready(a);
        a.findViewById(R.id.p_audio).performClick(); idle();
        assertTrue(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        Intent start = lastServiceIntent();
        assertEquals(AudioPlayService.ACTION_START, start.getAction());
        assertEquals("剧", start.getStringExtra(AudioPlayService.EXTRA_TITLE));
        assertEquals("第1集", start.getStringExtra(AudioPlayService.EXTRA_SUB));
        ServiceController<AudioPlayService> svc = Robolectric.buildService(AudioPlayService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("暂停", n.actions[0].title.toString());

        press(svc, n, 0); // 暂停
        assertFalse(p.getPlayWhenReady());
        svc.withIntent(lastServiceIntent()).startCommand(0, 3);
        n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("播放", n.actions[0].title.toString());

        press(svc, n, 1); // 下一集
        clockUntil("episode 2", () -> starts("/v/e2.mp4") == 1 && p.getPlaybackState() == Player.STATE_READY);
        assertEquals("第 2 / 2 集", tv(a, R.id.p_ep_state));
        assertEquals("第2集", lastServiceIntent().getStringExtra(AudioPlayService.EXTRA_SUB));

        press(svc, n, 2); // 停止
        assertFalse(p.getPlayWhenReady());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        svc.destroy();
    }

    // ---- helpers ----

    /** A type 1 source whose detail answer carries these lines and episodes; saved as the only source. */
    private Source vod(String from, String playUrl) {
        serve("/api.php", "{\"list\":[{\"vod_id\":\"v1\",\"vod_name\":\"剧\",\"type_id\":\"1\",\"type_name\":\"电影\","
                + "\"vod_play_from\":\"" + from + "\",\"vod_play_url\":\"" + playUrl + "\"}]}");
        return sources(new Source("测试源", 1, url("/api.php"), "", ""));
    }

    /** Serves a WAV at the path and returns its address. */
    private String media(String path) {
        routes.put(path, wavResponse());
        return url(path);
    }

    private static MockResponse wavResponse() {
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav(60)));
    }

    /** Opens the player with the extras MainActivity.openPlayer gives a card. */
    private PlayerActivity open(Source s) {
        return open(new Intent(app(), PlayerActivity.class).putExtra("source", s.key())
                .putExtra("card", "{\"id\":\"v1\"}").putExtra("name", "剧").putExtra("pic", "").putExtra("remarks", ""));
    }

    /** Brings the activity up, recording the seeks the page asks of its player. */
    private PlayerActivity open(Intent i) {
        assertNotNull(i);
        ctl = Robolectric.buildActivity(PlayerActivity.class, i).create();
        Player p = player(ctl.get());
        // Robolectric's AudioTrack takes any amount of audio at once, so the audio track is left out:
        // the player's own clock (the looper clock the tests move) then plays the media in time.
        p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        p.addListener(new Player.Listener() {
            @Override public void onPositionDiscontinuity(Player.PositionInfo o, Player.PositionInfo n, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(n.positionMs);
            }
        });
        return ctl.start().postCreate(null).resume().visible().get();
    }

    private static Player player(PlayerActivity a) { return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer(); }

    private static Player ready(PlayerActivity a) {
        clockUntil("player ready", () -> player(a).getPlaybackState() == Player.STATE_READY && player(a).getCurrentPosition() > 0);
        return player(a);
    }

    private static String tv(PlayerActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Requests for the path with that Range header (null: the player's own reads from the start). */
    private int count(String path, String range) {
        int c = 0;
        for (RecordedRequest r : seen) if (path.equals(r.getPath()) && Objects.equals(range, r.getHeader("Range"))) c++;
        return c;
    }

    /** Times the page started that address (each start peeks its first 64 KB). */
    private int starts(String path) { return count(path, "bytes=0-65535"); }

    private RecordedRequest request(String path, String range) {
        for (RecordedRequest r : seen) if (path.equals(r.getPath()) && Objects.equals(range, r.getHeader("Range"))) return r;
        throw new AssertionError("no request for " + path);
    }

    private JsonObject saved(Source s) { return Progress.get(app(), s.key(), "v1"); }

    /** Moves the looper clock on in steps of stepMs until c holds: playback and the page's delayed work run on it. */
    private static void clockUntil(String what, int stepMs, java.util.function.BooleanSupplier c) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (c.getAsBoolean()) return;
            try { Thread.sleep(3); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
    }

    private static void clockUntil(String what, java.util.function.BooleanSupplier c) { clockUntil(what, 20, c); }

    private static void back(PlayerActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private Intent lastServiceIntent() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) last = i;
        assertNotNull("no service intent", last);
        return last;
    }

    /** Taps a notification button: its intent goes to the service, as the system would deliver it. */
    private void press(ServiceController<AudioPlayService> svc, Notification n, int button) {
        try { n.actions[button].actionIntent.send(); } catch (Exception e) { throw new RuntimeException(e); }
        svc.withIntent(lastServiceIntent()).startCommand(0, 2);
        idle();
    }
}
