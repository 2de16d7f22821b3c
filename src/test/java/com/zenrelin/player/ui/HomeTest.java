/*
 * Robolectric tests drive MainActivity, the home screen, against a mock HTTP server whose routes
 * map paths with their queries to canned JSON bodies, and check what the user sees: the first-run
 * notice, the source drawer, tab chips, the paged card grid, filters, search and its history, the
 * continue-watching row and extension host calls. Each test registers routes and saves its sources
 * first, then starts the activity and waits on conditions, because loading runs off the main
 * thread. The helpers at the bottom read state back from the views, from the recorded requests in
 * seen and from Prefs.
 */
package com.zenrelin.player.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Prefs;
import com.zenrelin.player.core.Source;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppCase {

    /** Job 1 and 2: first start shows the notice over the bundled sample sources; agreeing is remembered. */
    @Test public void job1_firstRunNoticeAgree_job2_sampleSources() {
        // No sources are written before this start, so after agreeing it is the sample list that
        // gets saved to sources.json and shown.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(dialog());
        assertTrue(dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString().contains("同意"));
        // The half-second pause gives any background load time to run; the tabs must still be
        // empty, so nothing may start before agreement.
        pause(500);
        assertEquals("", text(a.findViewById(R.id.tabs)));   // nothing loads behind the notice
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Agreement is stored as the boolean agreed in the xptv preferences file; the decline test
        // checks it stays false.
        assertTrue(app().getSharedPreferences("xptv", 0).getBoolean("agreed", false));
        assertTrue(new java.io.File(app().getFilesDir(), "sources.json").exists());
        waitUntil("live tabs", () -> text(a.findViewById(R.id.tabs)).contains("新闻"));
        waitUntil("sample card", () -> find(a.findViewById(R.id.grid), "示例新闻台") != null);
    }

    @Test public void job1_declineCloses() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining finishes the activity rather than only dismissing the dialog.
        assertTrue(a.isFinishing());
        assertFalse(app().getSharedPreferences("xptv", 0).getBoolean("agreed", false));
    }

    /** Job 3: the drawer marks the current source, a pick loads and is remembered, its links open the other screens, back closes it first. */
    @Test public void job3_sourceDrawer() {
        vodRoutes();
        // A second type-1 source on its own path with one card in type 9, so a pick of it is told
        // apart from the first source by its card and its tab.
        serve("/b/api.php", "{\"list\":[{\"vod_id\":\"b1\",\"vod_name\":\"乙片\",\"type_id\":\"9\",\"type_name\":\"纪录\"}]}");
        Source b = new Source("乙源", 1, url("/b/api.php"), "", "");
        sources(vod(), b);
        MainActivity a = startMain();
        // count is the grid adapter's item count; 30 is page 1 of the 电影 tab that vodRoutes
        // serves.
        waitUntil("first source", () -> count(a) == 30);
        View drawer = a.findViewById(R.id.drawer), scrim = a.findViewById(R.id.drawer_scrim);
        openDrawer(a);
        a.findViewById(R.id.btn_drawer_close).performClick();
        // settle advances the main looper clock by 400 ms so the close animation ends before the
        // scrim's visibility is read.
        settle();
        assertEquals(View.GONE, scrim.getVisibility());
        openDrawer(a);
        // A translation of 0 means the drawer has slid fully into view.
        assertEquals(0f, drawer.getTranslationX(), 0);
        // The header and the source list are read as one text: the check mark sits on the current
        // source, and the other source is indented with a full-width space.
        assertEquals("当前：点播\n✓  点播\n　  乙源\n", text(a.findViewById(R.id.drawer_current)) + text(a.findViewById(R.id.drawer_sources)));
        click(a.findViewById(R.id.drawer_sources), "乙源");
        waitUntil("picked source", () -> find(a.findViewById(R.id.grid), "乙片") != null);
        assertTrue(text(a.findViewById(R.id.tabs)).startsWith("乙源\n纪录\n"));
        // The pick is saved by source key; the last line of the test restarts the screen to
        // confirm it is kept.
        assertEquals(b.key(), Prefs.lastSource(a));
        // Each link label is paired with the activity it must start; getNextStartedActivity takes
        // one intent per click, so the loop checks them in order.
        Object[][] links = {{"源管理", SourcesActivity.class}, {"离线缓存", OfflineActivity.class}, {"设置", SettingsActivity.class}};
        for (Object[] l : links) {
            openDrawer(a);
            click(drawer, (String) l[0]);
            assertEquals(((Class<?>) l[1]).getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        openDrawer(a);
        click(drawer, "全源搜索");
        // Global search asks for its keyword in a dialog and hands it to GlobalSearchActivity as
        // the keyword extra.
        editText(dialog().getWindow().getDecorView()).setText("斑马");
        button(DialogInterface.BUTTON_POSITIVE);
        Intent g = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), g.getComponent().getClassName());
        assertEquals("斑马", g.getStringExtra("keyword"));
        openDrawer(a);
        // With the drawer open the first back only closes it; the second, with it closed, finishes
        // the activity.
        a.onBackPressed();
        settle();
        assertEquals(View.GONE, scrim.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // A fresh start reads the saved last source, so the header names 乙源.
        assertEquals("当前：乙源", ((TextView) startMain().findViewById(R.id.drawer_current)).getText().toString());
    }

    /** Job 4: title + tab chips from getConfig, page 1, the next page on scrolling near the end, the chosen tab kept per source for the next start. */
    @Test public void job4_browsePagingTabMemory() {
        vodRoutes();
        Source s = sources(vod());
        MainActivity a = startMain();
        waitUntil("page 1", () -> count(a) == 30);
        View tabs = a.findViewById(R.id.tabs);
        // The row starts with the config title, then one chip per class from ac=list, then the
        // filter chip.
        assertTrue(text(tabs).startsWith("点播\n电影\n剧集\n筛选"));
        assertTrue(find(tabs, "电影").isSelected());
        scrollDown(a);
        // Scrolling to the end asks for pg=2, whose 5 cards are appended: 30 + 5 = 35.
        waitUntil("page 2", () -> count(a) == 35);
        assertTrue(text(a.findViewById(R.id.tv_footer)).startsWith("共 35 条"));
        click(tabs, "剧集");
        waitUntil("second tab", () -> find(a.findViewById(R.id.grid), "剧集01") != null && count(a) == 3);
        // The selected tab is stored by its name under the source key and read on the next start.
        assertEquals("剧集", Prefs.tabFor(a, s.key()));
        // Requests recorded before the restart are skipped, so the wait below only sees the new
        // screen's requests.
        int before = seen.size();
        MainActivity again = startMain();
        assertTrue(find(again.findViewById(R.id.tabs), "剧集").isSelected());
        // Waits until the restarted screen has made two t=2 requests, then checks the grid holds
        // that tab's 3 cards.
        waitUntil("remembered tab refreshed", () -> seen.subList(before, seen.size()).stream()
                .filter(r -> "2".equals(r.getRequestUrl().queryParameter("t"))).count() == 2);
        assertEquals(3, count(again));

        // a next page still on its way when the tab changes is dropped, not added to the new tab
        click(again.findViewById(R.id.tabs), "电影");
        waitUntil("first tab", () -> count(again) == 30);
        // Page 2 of tab 1 now answers only after one second, so the tab change below happens while
        // it is in flight; the two-second pause lets it arrive, and the count must stay 3.
        routes.put(VOD + "?ac=videolist&t=1&pg=2", new MockResponse().setBody(list("续页", 5)).setBodyDelay(1, TimeUnit.SECONDS));
        scrollDown(again);
        click(again.findViewById(R.id.tabs), "剧集");
        waitUntil("second tab", () -> count(again) == 3);
        pause(2000);
        assertEquals(3, count(again));
        // so is a search answered after a tab was tapped
        searchRoute("斑马", 2);
        // setBodyDelay changes the MockResponse in place and returns it, so every search route
        // stays mapped but now answers a second late, after the tab tap.
        routes.replaceAll((k, v) -> k.contains("ac=search") ? v.setBodyDelay(1, TimeUnit.SECONDS) : v);
        ((EditText) again.findViewById(R.id.et_search)).setText("斑马");
        again.findViewById(R.id.btn_search).performClick();
        click(again.findViewById(R.id.tabs), "剧集");
        waitUntil("tab again", () -> count(again) == 3);
        pause(2000);
        // The late search answer must not replace the tab's cards.
        assertNull(find(grid(again), "斑马01"));
    }

    /** Rule (job 4): a failed next page keeps the cards and only toasts; the same page is asked again on the next scroll. */
    @Test public void job4_failedNextPageAskedAgain() {
        vodRoutes();
        // Removing the catch-all and the page-2 route leaves the page-2 request with no canned
        // answer, which the test expects to fail.
        routes.remove(VOD);
        routes.remove(VOD + "?ac=videolist&t=1&pg=2");
        sources(vod());
        MainActivity a = startMain();
        waitUntil("page 1", () -> count(a) == 30);
        scrollDown(a);
        waitUntil("failure toast", () -> String.valueOf(toast()).startsWith("加载下一页失败"));
        assertEquals(30, count(a));
        // The failure only toasts; the status box that would cover the grid stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.box_status).getVisibility());
        serve(VOD + "?ac=videolist&t=1&pg=2", list("续页", 5));
        // Moving up and then down again brings the grid back to its end, which asks for the next
        // page once more.
        grid(a).scrollBy(0, -500);
        scrollDown(a);
        waitUntil("page 2", () -> count(a) == 35);
        // No pg=3 request was made, so the failed page did not advance the page number: the retry
        // asked for pg=2 again.
        assertEquals(0, seen.stream().filter(r -> "3".equals(r.getRequestUrl().queryParameter("pg"))).count());
    }

    /** Job 4 / issue 3: with nothing cached a failed config shows the error and Retry; after one visit, a new start with the server down shows the cached title, tabs and cards at once and only toasts. */
    @Test public void job4_cachedHomeWhileServerDown_issue3() {
        // A type-3 source carries JavaScript: get() fetches under the mock server's /js prefix and
        // throws 服务器不可用 on a fetch error or any non-200 status, so getConfig and getCards fail
        // until their routes are served.
        String code = "function get(p) { var r = $fetch.get('" + url("/js") + "' + p);\n"
                + "  if (r.error || r.status != 200) throw new Error('服务器不可用'); return r.data; }\n"
                + "function getConfig() { return get('/config'); }\nfunction getCards(ext) { return get('/cards'); }\n";
        sources(new Source("缓存源", 3, "js_cache", code, ""));
        MainActivity a = startMain();
        View retry = a.findViewById(R.id.btn_status_retry);
        waitUntil("error and retry", 90, () -> retry.getVisibility() == View.VISIBLE);
        // The message is the JS exception text after the config failure prefix.
        assertEquals("读取源配置失败：服务器不可用", status(a));
        serve("/js/config", "{\"title\":\"缓存标题\",\"tabs\":[{\"name\":\"电影\",\"ext\":{\"id\":\"1\"}},{\"name\":\"剧集\",\"ext\":{\"id\":\"2\"}}]}");
        serve("/js/cards", "{\"list\":[{\"vod_id\":\"c1\",\"vod_name\":\"缓存片\",\"vod_pic\":\"\",\"vod_remarks\":\"更新至3集\",\"ext\":{\"url\":\"/d/1\"}},"
                + "{\"vod_id\":\"c2\",\"vod_name\":\"另一片\"}]}");
        retry.performClick();
        waitUntil("first visit", 60, () -> count(a) == 2);
        row(grid(a), "缓存片").performClick();
        Intent fresh = Shadows.shadowOf(a).getNextStartedActivity();
        // Clearing every route makes the next start's fetches fail, so whatever it shows must come
        // from what the first visit stored.
        routes.clear();
        MainActivity b = startMain();
        assertTrue(text(b.findViewById(R.id.tabs)).startsWith("缓存标题\n电影\n剧集\n"));
        assertEquals(2, count(b));
        waitUntil("refresh failure", 60, () -> ShadowToast.showedToast("后台刷新失败（仍显示缓存）：服务器不可用"));
        assertEquals(View.GONE, b.findViewById(R.id.box_status).getVisibility());
        row(grid(b), "缓存片").performClick();
        Intent cached = Shadows.shadowOf(b).getNextStartedActivity();
        // Opening a cached card must hand the next screen the same extras as opening it fresh.
        for (String k : new String[]{"source", "card", "name", "remarks"}) assertEquals(fresh.getStringExtra(k), cached.getStringExtra(k));
        // The card extra is the card's ext object with its vod_id added as id.
        assertEquals("{\"url\":\"/d/1\",\"id\":\"c1\"}", cached.getStringExtra("card"));
    }

    /** Job 5: sort / year / area from the sheet reach the card request as by / year / area; "清除筛选" drops them. */
    @Test public void job5_filterSheet() {
        vodRoutes();
        sources(vod());
        MainActivity a = startMain();
        waitUntil("page 1", () -> count(a) == 30);
        // Each filter call taps the 筛选 chip, then picks a kind and a value from the two list
        // dialogs.
        filter(a, "排序", "最热");
        filter(a, "年份", "2024");
        filter(a, "地区", "香港");
        // Area is picked last, so its arrival in the latest videolist request marks the end of the
        // chain.
        waitUntil("filtered request", () -> "香港".equals(lastCards().queryParameter("area")));
        HttpUrl u = lastCards();
        // Joined for one compare: tab id 1, page 1, sort by=hits, year 2024.
        assertEquals("1 1 hits 2024", u.queryParameter("t") + " " + u.queryParameter("pg") + " " + u.queryParameter("by") + " " + u.queryParameter("year"));
        View tabs = a.findViewById(R.id.tabs);
        // With a filter active the chip reads 筛选 ●, and its sheet lists the chosen sort first.
        click(tabs, "筛选 ●");
        assertEquals("排序：最热", dialog().getListView().getAdapter().getItem(0).toString());
        pick("清除筛选");
        waitUntil("unfiltered", () -> count(a) == 30);
        u = lastCards();
        assertNull(u.queryParameter("by"));
        assertNull(u.queryParameter("year"));
        assertNull(u.queryParameter("area"));
        assertEquals("筛选", find(tabs, "筛选").getText().toString());
    }

    /** Issue 10 item 7: a filter chosen or cleared over search results loads the tab as a tab (its empty message, its next page). */
    @Test public void job5_filterOverSearchResultsLeavesSearch() {
        vodRoutes();
        searchRoute("斑马", 2);
        sources(vod());
        MainActivity a = startMain();
        waitUntil("page 1", () -> count(a) == 30);
        search(a, "斑马", 2);
        filter(a, "年份", "2024");
        // The filtered tab-1 request carries a year, so it matches no exact route and the
        // catch-all answers an empty list; loading has ended once the status is neither empty nor
        // a loading message.
        waitUntil("filtered tab", () -> !status(a).isEmpty() && !status(a).startsWith("加载中"));
        assertTrue(status(a), status(a).startsWith("该分类暂无内容"));
        // An empty tab, unlike an empty search, leaves no dialog open.
        assertNull(dialog());
        search(a, "斑马", 2);
        click(a.findViewById(R.id.tabs), "筛选");
        pick("清除筛选");
        waitUntil("tab page 1", () -> count(a) == 30);
        scrollDown(a);
        // Page 2 loading shows the grid is back in tab mode, since search routes are served only
        // for pg=1.
        waitUntil("page 2", () -> count(a) == 35);
    }

    /** Job 6: search by button and IME action, empty keyword toasts, no result offers global search, the search key focuses the field. */
    @Test public void job6_search() {
        vodRoutes();
        searchRoute("斑马", 2);
        sources(vod());
        MainActivity a = startMain();
        waitUntil("page 1", () -> count(a) == 30);
        // With the field empty the button toasts instead of sending a request.
        a.findViewById(R.id.btn_search).performClick();
        idle();
        assertEquals("请输入关键词", toast());
        search(a, "斑马", 2);
        assertNotNull(find(a.findViewById(R.id.grid), "斑马02"));
        assertTrue(text(a.findViewById(R.id.tv_footer)).startsWith("搜索结果 2 条"));
        EditText et = a.findViewById(R.id.et_search);
        et.setText("无结果");
        // The IME search action runs the same search as the button.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty result shows the message naming the keyword, and a dialog whose positive button
        // opens global search.
        waitUntil("no result", () -> status(a).equals("没有找到「无结果」相关结果"));
        assertEquals(0, count(a));
        button(DialogInterface.BUTTON_POSITIVE);
        Intent g = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), g.getComponent().getClassName());
        assertEquals("无结果", g.getStringExtra("keyword"));
        a.findViewById(R.id.btn_search).requestFocus();
        assertFalse(et.hasFocus());
        // KEYCODE_SEARCH moves focus from the button into the search field.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(et.hasFocus());
    }

    /** Job 6: history chips show for the focused empty field; a tap searches again, a long press deletes one, "清空记录" clears. */
    @Test public void job6_historyChips() {
        vodRoutes();
        searchRoute("斑马", 2);
        searchRoute("海豚", 1);
        sources(vod());
        MainActivity a = startMain();
        waitUntil("page 1", () -> count(a) == 30);
        search(a, "斑马", 2);
        search(a, "海豚", 1);
        View hist = a.findViewById(R.id.hist_box);
        backToField(a);
        // Chips list the newest keyword first and end with the clear chip.
        assertEquals("海豚\n斑马\n清空记录\n", text(hist));
        click(hist, "斑马");
        waitUntil("search again", () -> count(a) == 2);
        // The chip tap sends a second wd=斑马 request rather than reusing the shown results.
        assertEquals(2, seen.stream().filter(r -> "斑马".equals(r.getRequestUrl().queryParameter("wd"))).count());
        backToField(a);
        assertTrue(find(hist, "海豚").performLongClick());
        idle();
        assertTrue(ShadowToast.showedToast("已删除该搜索记录"));
        assertEquals("斑马\n清空记录\n", text(hist));
        click(hist, "清空记录");
        // Clearing hides the whole history box and empties the stored list.
        assertEquals(View.GONE, a.findViewById(R.id.box_history).getVisibility());
        assertTrue(Prefs.searchHistory(a).isEmpty());
    }

    /** Rule (job 6): history keeps keywords newest first, trimmed, without repeats or blanks, at most 10. */
    @Test public void job6_historyOrderRepeatsAndCap() {
        // Pushing 词1 to 词11 leaves 词11 down to 词2 once the cap of 10 drops the oldest, 词1; the
        // padded 词5 is trimmed, found as a repeat and moved to the front, and the blank push is
        // ignored.
        for (int i = 1; i <= 11; i++) Prefs.pushSearch(app(), "词" + i);
        Prefs.pushSearch(app(), " 词5 ");
        Prefs.pushSearch(app(), "  ");
        assertEquals("[词5, 词11, 词10, 词9, 词8, 词7, 词6, 词4, 词3, 词2]", Prefs.searchHistory(app()).toString());
    }

    /** Job 7: the row shows ui.Progress records; long press deletes one, the manage dialog deletes selected or all, a tap reopens the title at the saved episode and position. */
    @Test public void job7_continueWatching() {
        vodRoutes();
        // The detail answer lists three episodes on one line, each name$url joined by #, so 第2集 is
        // episode 2 of 3.
        serve(VOD + "?ac=detail&ids=v9", "{\"list\":[{\"vod_id\":\"v9\",\"vod_name\":\"续看片\",\"vod_play_from\":\"线路A\",\"vod_play_url\":\"第1集$"
                + url("/m/1.mp4") + "#第2集$" + url("/m/2.mp4") + "#第3集$" + url("/m/3.mp4") + "\"}]}");
        Source s = sources(vod());
        JsonObject ep = new JsonObject();
        ep.addProperty("url", url("/m/2.mp4"));
        // 65_000 ms of progress renders as 1:05 in the row and in the player's resume text.
        Progress.save(app(), s.key(), "v9", "续看片", "", "第2集", ep, 65_000, 1_200_000);
        // Two more records without an episode give rows to delete by long press and through the
        // manage dialog.
        Progress.save(app(), s.key(), "a1", "甲片", "", "", null, 30_000, 0);
        Progress.save(app(), s.key(), "b1", "乙片", "", "", null, 40_000, 0);
        MainActivity a = startMain();
        RecyclerView rv = a.findViewById(R.id.rv_continue);
        assertEquals(View.VISIBLE, a.findViewById(R.id.box_continue).getVisibility());
        assertTrue(text(rv).contains("续看片\n看到 1:05 · 第2集"));
        assertTrue(row(rv, "甲片").performLongClick());
        idle();
        // The long press asks for confirmation; the positive button deletes only that record.
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(Progress.get(a, s.key(), "a1"));
        assertFalse(text(rv).contains("甲片"));
        a.findViewById(R.id.btn_clear_continue).performClick();
        idle();
        pick("乙片");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("已删除 1 条记录"));
        // With 甲片 and 乙片 gone, 续看片 is the one record left.
        assertEquals(1, Progress.recent(a, 0).size());
        row(rv, "续看片").performClick();
        // next returns the activity the row tap started; it resumes at the saved episode and
        // position.
        PlayerActivity p = next(a, PlayerActivity.class);
        waitUntil("resume", () -> find(p.getWindow().getDecorView(), "上次看到 1:05") != null);
        assertNotNull(find(p.getWindow().getDecorView(), "第 2 / 3 集"));
        a.findViewById(R.id.btn_clear_continue).performClick();
        idle();
        // The neutral button, pressed before confirming, leads to every record being deleted,
        // after which the row is hidden.
        button(DialogInterface.BUTTON_NEUTRAL);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Progress.recent(a, 0).isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.box_continue).getVisibility());
    }

    /** Job 8: an extension's toast and open-URL (QuickEngine's host calls) reach the home screen registered as its Ui. */
    @Test public void job8_extensionToastAndOpenUrl() throws Exception {
        sources();
        MainActivity a = startMain();
        // The host calls run on a background thread that is joined; idle then runs what they
        // posted to the main thread.
        Thread js = new Thread(() -> { App.engine().quick().toast("扩展提示"); App.engine().quick().open(url("/page")); });
        js.start();
        js.join();
        idle();
        assertEquals("扩展提示", toast());
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url("/page"), i.getDataString());
    }

    // ---- helpers ----

    private static final String VOD = "/vod/api.php";

    /**
     * A type-1 source named 点播 on the mock VOD path, built anew on each call; tests use its key
     * for Prefs and Progress.
     */
    private Source vod() { return new Source("点播", 1, url(VOD), "", ""); }

    /** Type 1 API: tabs 电影 (30 cards, page 2: 5) and 剧集 (3); anything else an empty list. */
    private void vodRoutes() {
        // The bare path is the catch-all; the others match exact queries, so a request with other
        // or extra parameters gets the empty list.
        serve(VOD, "{\"list\":[]}");
        serve(VOD + "?ac=list&pg=1", "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"},{\"type_id\":\"2\",\"type_name\":\"剧集\"}]}");
        serve(VOD + "?ac=videolist&t=1&pg=1", list("电影", 30));
        serve(VOD + "?ac=videolist&t=1&pg=2", list("续页", 5));
        serve(VOD + "?ac=videolist&t=2&pg=1", list("剧集", 3));
    }

    /**
     * The keyword is URL-encoded in UTF-8 so the route key holds the encoded form of a non-ASCII
     * keyword.
     */
    private void searchRoute(String kw, int n) {
        try { serve(VOD + "?ac=search&wd=" + URLEncoder.encode(kw, "UTF-8") + "&pg=1", list(kw, n)); }
        catch (java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }

    /**
     * Names are the prefix plus a two-digit index, so list("电影", 30) yields 电影01 to 电影30, each
     * used as both vod_id and vod_name.
     */
    private static String list(String prefix, int n) {
        StringBuilder sb = new StringBuilder("{\"list\":[");
        for (int i = 1; i <= n; i++) {
            String name = prefix + String.format("%02d", i);
            sb.append(i > 1 ? "," : "").append("{\"vod_id\":\"").append(name).append("\",\"vod_name\":\"").append(name).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /**
     * Scans every recorded request and keeps the last with ac=videolist, or null if there is none.
     */
    private HttpUrl lastCards() {
        HttpUrl last = null;
        for (RecordedRequest r : seen) if ("videolist".equals(r.getRequestUrl().queryParameter("ac"))) last = r.getRequestUrl();
        return last;
    }

    /** Lets background work run for the given time, then idles. */
    private static void pause(long ms) {
        // A real sleep, since background threads run on real time; the idle after it runs what
        // they posted.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
        idle();
    }

    private static RecyclerView grid(MainActivity a) { return a.findViewById(R.id.grid); }

    /**
     * Counts adapter items, not laid-out children, so cards off screen count too.
     */
    private static int count(MainActivity a) { return grid(a).getAdapter().getItemCount(); }

    /**
     * An empty string stands for a hidden status box, so callers can tell no status from a
     * message.
     */
    private static String status(MainActivity a) {
        return a.findViewById(R.id.box_status).getVisibility() != View.VISIBLE ? ""
                : ((TextView) a.findViewById(R.id.tv_status)).getText().toString();
    }

    /**
     * Idling first lets pending results lay out; 100,000 px is past any page, so the grid reaches
     * its end.
     */
    private static void scrollDown(MainActivity a) {
        idle();
        grid(a).scrollBy(0, 100_000);
        idle();
    }

    private static void search(MainActivity a, String kw, int results) {
        ((EditText) a.findViewById(R.id.et_search)).setText(kw);
        a.findViewById(R.id.btn_search).performClick();
        // Waits for the exact count and the first result's name together, so a grid that only
        // happens to have the same count does not pass.
        waitUntil("results for " + kw, () -> count(a) == results && find(grid(a), kw + "01") != null);
    }

    /** Leaves search results through the current tab, then taps the emptied search field. */
    private static void backToField(MainActivity a) {
        // Tapping the tab and waiting for its 30 cards ends the search view before the field is
        // emptied and focused.
        click(a.findViewById(R.id.tabs), "电影");
        waitUntil("tab again", () -> count(a) == 30);
        EditText et = a.findViewById(R.id.et_search);
        et.setText("");
        et.requestFocus();
        et.performClick();
        idle();
    }

    private static void filter(MainActivity a, String kind, String value) {
        click(a.findViewById(R.id.tabs), "筛选");
        pick(kind);
        pick(value);
    }

    /**
     * Asserting the scrim is shown keeps a later step from running on a closed drawer unnoticed.
     */
    private static void openDrawer(MainActivity a) {
        a.findViewById(R.id.btn_menu).performClick();
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_scrim).getVisibility());
    }

    /** Lets the drawer animations run. */
    private static void settle() { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); }

    /** Clicks the item of the showing list dialog whose label starts with the given text. */
    private static void pick(String label) {
        // Matches by prefix, so 排序 finds 排序：最热; the first match wins.
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().startsWith(label)) {
                lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Idles first so the rows are laid out, then searches only bound children.
     */
    private static View row(RecyclerView rv, String name) {
        idle();
        for (int i = 0; i < rv.getChildCount(); i++) if (find(rv.getChildAt(i), name) != null) return rv.getChildAt(i);
        // The failure message carries the whole list text to show what was there.
        throw new AssertionError("no row " + name + " in:\n" + text(rv));
    }
}
