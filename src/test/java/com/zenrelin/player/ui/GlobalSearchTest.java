/*
 * Checks the all-source search screen against the mock server: one test proves both JSON sources
 * are asked at the same time, counts and rows update as each answers, and a row opens the player
 * with the right extras. The other covers the no-source message and a source that never answers,
 * which the time cap must end with the empty message. Both wrap the server's dispatcher through
 * intercept so requests can be held on latches before the routes answer them, which controls the
 * order in which sources finish.
 */
package com.zenrelin.player.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Source;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GlobalSearchTest extends AppCase {

    /** Job 23: both JSON sources are asked at once; rows name their source, the count grows; a row opens the player. */
    @Test public void job23_searchAllSourcesAtOnce_rowOpensPlayer() {
        // Two type 1 sources on different api paths, so each recorded request shows which source
        // it came from.
        Source a = new Source("源甲", 1, url("/a/api.php"), "", "");
        Source b = new Source("源乙", 1, url("/b/api.php"), "", "");
        sources(a, b);
        serve("/a/api.php", "{\"code\":1,\"list\":[{\"vod_id\":\"11\",\"vod_name\":\"星际远航\",\"vod_remarks\":\"HD\"},"
                + "{\"vod_id\":\"12\",\"vod_name\":\"星际远航2\"}]}");
        serve("/b/api.php", "{\"code\":1,\"list\":[{\"vod_id\":\"21\",\"vod_name\":\"星际远航 续\",\"vod_remarks\":\"更新至3集\"}]}");
        // Each request counts down and then waits for the other; if both arrive within 8 s they
        // were sent at once, otherwise atOnce turns false.
        CountDownLatch bothAsked = new CountDownLatch(2), releaseA = new CountDownLatch(1);
        AtomicBoolean atOnce = new AtomicBoolean(true);
        intercept(r -> {
            try {
                bothAsked.countDown();
                if (!bothAsked.await(8, TimeUnit.SECONDS)) atOnce.set(false);
                // Holding the /a/ reply until releaseA makes the second source finish first, so
                // the partial count can be checked.
                if (r.getPath().startsWith("/a/")) releaseA.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
        });
        GlobalSearchActivity g = start(GlobalSearchActivity.class,
                new Intent(app(), GlobalSearchActivity.class).putExtra("keyword", "星际"));
        assertEquals("全源搜索：星际", text(g, R.id.gs_title));
        // One of two done with one row: the second source's single result.
        waitUntil("源乙 answered", () -> text(g, R.id.gs_count).equals("已完成 1/2 · 1 条"));
        assertTrue("sources searched one after another", atOnce.get());
        // Each row shows title, source name and remark on separate lines.
        assertTrue(text(g.findViewById(R.id.gs_list)).contains("星际远航 续\n源乙\n更新至3集"));
        releaseA.countDown();
        // Both done: 1 row from the second source plus 2 from the first gives 3.
        waitUntil("源甲 answered", () -> text(g, R.id.gs_count).equals("已完成 2/2 · 3 条"));
        String rows = text(g.findViewById(R.id.gs_list));
        assertTrue(rows, rows.contains("星际远航\n源甲\nHD") && rows.contains("星际远航2\n源甲"));
        // The progress bar and the empty text are hidden once every source has answered with
        // results.
        assertEquals(View.GONE, g.findViewById(R.id.gs_bar).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.gs_empty).getVisibility());
        // The keyword is sent percent-encoded as wd, with ac=search and page 1.
        assertTrue(seen.get(0).getPath().contains("ac=search&wd=%E6%98%9F%E9%99%85&pg=1"));

        row(g, "星际远航 续").performClick();
        idle();
        Intent open = Shadows.shadowOf(g).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(b.key(), open.getStringExtra("source"));
        // The card extra carries only the vod_id as JSON, and the source extra is the source's
        // key.
        assertEquals("{\"id\":\"21\"}", open.getStringExtra("card"));
        assertEquals("星际远航 续", open.getStringExtra("name"));
    }

    /** No sources: says so. A source with no hits plus one that never answers: the 12 s cap ends the search with the empty message. */
    @Test public void nothingFound_capEndsHangingSource() {
        // With no sources the empty message appears without any request.
        sources();
        GlobalSearchActivity none = start(GlobalSearchActivity.class, new Intent(app(), GlobalSearchActivity.class).putExtra("keyword", "x"));
        assertEquals("还没有任何源", text(none, R.id.gs_empty));

        // The second source would have a hit, but its request is held for 30 s, longer than the
        // search cap, so it never answers in time.
        sources(new Source("空源", 1, url("/c/api.php"), "", ""), new Source("卡住", 1, url("/d/api.php"), "", ""));
        serve("/c/api.php", "{\"code\":1,\"list\":[]}");
        serve("/d/api.php", "{\"code\":1,\"list\":[{\"vod_id\":\"1\",\"vod_name\":\"无此片\"}]}");
        CountDownLatch hang = new CountDownLatch(1);
        intercept(r -> {
            if (r.getPath().startsWith("/d/")) try { hang.await(30, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        });
        try {
            GlobalSearchActivity g = start(GlobalSearchActivity.class,
                    new Intent(app(), GlobalSearchActivity.class).putExtra("keyword", "无此片"));
            // While one source is pending the bar stays visible and the empty text is blank.
            waitUntil("空源 answered", () -> text(g, R.id.gs_count).equals("已完成 1/2 · 0 条"));
            assertEquals(View.VISIBLE, g.findViewById(R.id.gs_bar).getVisibility());
            assertEquals("", text(g, R.id.gs_empty));
            // The cap counts the hanging source as done, giving 2/2 with no rows.
            waitUntil("12 s cap", () -> text(g, R.id.gs_count).equals("已完成 2/2 · 0 条"));
            assertEquals(View.GONE, g.findViewById(R.id.gs_bar).getVisibility());
            assertEquals("没有找到「无此片」的相关内容\n（可换个关键词，或先给源做一次体检）", text(g, R.id.gs_empty));
            assertEquals(0, ((RecyclerView) g.findViewById(R.id.gs_list)).getAdapter().getItemCount());
        } finally {
            // Releases the held server thread so the hanging request ends with the test.
            hang.countDown();
        }
    }

    // ---- helpers ----

    private static String text(GlobalSearchActivity g, int id) { return ((TextView) g.findViewById(id)).getText().toString(); }

    /**
     * Scans the list's current children for one containing the text and fails the test when none
     * does.
     */
    private static View row(GlobalSearchActivity g, String text) {
        RecyclerView list = g.findViewById(R.id.gs_list);
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        fail("no row with " + text);
        return null;
    }

    /** Runs f on each request before the routes answer it. */
    private void intercept(Consumer<RecordedRequest> f) {
        // Wraps the existing dispatcher, so route answers are unchanged and f runs on the server's
        // thread before each one.
        Dispatcher base = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                f.accept(r);
                return base.dispatch(r);
            }
        });
    }
}
