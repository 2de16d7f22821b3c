package com.zenrelin.player;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.Source;
import com.zenrelin.player.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;

/**
 * Base of the app's tests: the real App from the manifest (fresh files and preferences per test),
 * a local HTTP server on 127.0.0.1 whose answers a test sets by path, and waits that idle the main
 * looper while Engine work runs in the background.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected MockWebServer server;
    /** Answers by path (query ignored when the path with query has none). Unknown paths get 404. */
    protected final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> seen = new CopyOnWriteArrayList<>();

    @Before public void startServer() throws Exception {
        // The video cache is a static singleton: rebuild it in this test's fresh cache dir.
        PlaybackCache.clear(app());
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                seen.add(r);
                String p = r.getPath() == null ? "" : r.getPath();
                MockResponse m = routes.get(p);
                if (m == null && p.contains("?")) m = routes.get(p.substring(0, p.indexOf('?')));
                return m != null ? m : new MockResponse().setResponseCode(404).setBody("not found");
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After public void stopServer() throws Exception { server.shutdown(); }

    protected String url(String path) { return server.url(path).toString(); }

    protected void serve(String path, String body) { routes.put(path, new MockResponse().setBody(body)); }

    protected App app() { return (App) RuntimeEnvironment.getApplication(); }

    /** Replaces the saved sources with these and returns the first. */
    protected Source sources(Source... list) {
        for (Source s : App.engine().sources().list()) App.engine().sources().remove(s.key());
        for (Source s : list) App.engine().sources().addOrUpdate(s);
        return list.length == 0 ? null : list[0];
    }

    /** Starts the launcher activity the manifest names, with the first-run notice already agreed. */
    protected MainActivity startMain() {
        app().getSharedPreferences("xptv", 0).edit().putBoolean("agreed", true).apply();
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The activity the given one started last, brought up as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = Shadows.shadowOf(from).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(cls.getName())) fail("did not start " + cls.getSimpleName() + ": " + i);
        return start(cls, i);
    }

    protected static void idle() { ShadowLooper.idleMainLooper(); }

    /** Idles the main looper until the condition holds, for at most about the given seconds. */
    protected static void waitUntil(String what, int seconds, BooleanSupplier c) { clockUntil(what, seconds, 0, c); }

    /** Like waitUntil, moving the main looper's clock by stepMs a round for work scheduled on it. */
    protected static void clockUntil(String what, int seconds, int stepMs, BooleanSupplier c) {
        // Counted in 20 ms sleeps: Robolectric's clock stands still in test code.
        for (int n = seconds * 50; ; n--) {
            if (stepMs > 0) ShadowLooper.idleMainLooper(stepMs, java.util.concurrent.TimeUnit.MILLISECONDS); else idle();
            if (c.getAsBoolean()) return;
            if (n <= 0) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void waitUntil(String what, BooleanSupplier c) { waitUntil(what, 20, c); }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** All the visible text under a view, one view a line. */
    protected static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The first visible view under root whose text contains the given text. */
    protected static TextView find(View root, String contains) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(contains)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), contains);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first EditText under a view. */
    protected static android.widget.EditText editText(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Clicks the visible view with that text and idles. */
    protected static void click(View root, String contains) {
        TextView t = find(root, contains);
        if (t == null) fail("no view shows \"" + contains + "\" in:\n" + text(root));
        t.performClick();
        idle();
    }

    /**
     * The page's player, with its audio track left out: Robolectric's AudioTrack takes any amount of
     * audio at once, so a file would end at once; the player's own clock then plays it in time.
     */
    protected static androidx.media3.common.Player silence(com.zenrelin.player.ui.PlayerActivity a) {
        androidx.media3.common.Player p = ((androidx.media3.ui.PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_AUDIO, true).build());
        return p;
    }

    /** Lets simulated time pass (the player's work is scheduled on the clock) until the player is ready. */
    protected static void ready(androidx.media3.common.Player player) {
        long end = System.currentTimeMillis() + 60_000;
        while (player.getPlaybackState() != androidx.media3.common.Player.STATE_READY) {
            if (System.currentTimeMillis() > end) fail("player not ready: state " + player.getPlaybackState() + ", " + player.getPlayerError() + (player.getPlayerError() == null ? "" : " " + player.getPlayerError().getCause()));
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The given seconds of 8 kHz mono 8-bit silence as a WAV file. */
    protected static byte[] wav(int seconds) {
        int data = 8000 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }
}
