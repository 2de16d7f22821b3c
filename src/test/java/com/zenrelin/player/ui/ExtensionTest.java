/*
 * Runs a full UI flow against a JavaScript extension served by the mock web server: the script,
 * the HTML and JSON pages it parses, and a WAV file it names are all served, then the home screen
 * browses, searches, opens the player and checks the URL actually played. The script's calls are
 * checked through the recorded requests, and a locally computed MD5 predicts the media path the
 * script builds. A second source whose ext is inline code that throws is then picked from the
 * drawer, and its error text must reach the status line.
 */
package com.zenrelin.player.ui;

import android.view.View;
import android.widget.EditText;

import androidx.media3.common.Player;

import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Source;

import org.junit.Test;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExtensionTest extends AppCase {

    /**
     * The list request must carry this hex digest as tk, because getConfig stores
     * CryptoJS.MD5('abc') in $cache and getCards reads it back.
     */
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    /** The static playback cache may still point at an earlier test's files. */

    /**
     * Job 26 / issue 7: a type 3 source whose ext is a 127.0.0.1 address runs an extension that uses
     * $fetch, cheerio, CryptoJS and $cache: it browses, searches, lists episodes and plays the URL it
     * gave; an inline extension that throws shows its message on the home screen.
     */
    @Test public void job26_extensionBrowsesSearchesPlays_throwShowsMessage() throws Exception {
        // The trailing slash is cut so script joins such as site + '/search' produce a single
        // slash.
        String site = url("").replaceAll("/$", "");
        serve("/ext.js", String.join("\n",
                "const site = '" + site + "';",
                "async function getConfig() {",
                "    $cache.set('tk', CryptoJS.MD5('abc').toString());",
                "    return { ver: 1, title: '测试扩展', site, tabs: [{ name: '电影', ext: { id: 'movie' } }] };",
                "}",
                "async function getCards(ext) {",
                "    const { id, page = 1 } = argsify(ext);",
                "    const { data } = await $fetch.get(`${site}/list/${id}?page=${page}&tk=${$cache.get('tk')}`);",
                "    const $ = cheerio.load(data);",
                "    return { list: $('li a').map((i, a) => ({ vod_id: $(a).attr('href'), vod_name: $(a).text(),",
                "        ext: { url: site + $(a).attr('href') } })).get() };",
                "}",
                "async function getTracks(ext) {",
                "    const $ = cheerio.load((await $fetch.get(argsify(ext).url)).data);",
                "    const tracks = $('.ep a').map((i, a) => ({ name: $(a).text(), ext: { id: $(a).attr('data-id') } })).get();",
                "    return { list: [{ title: '线路一', tracks }] };",
                "}",
                "async function getPlayinfo(ext) {",
                "    return { urls: [site + '/media/' + CryptoJS.MD5(argsify(ext).id).toString() + '.wav'] };",
                "}",
                "async function search(ext) {",
                "    const r = await $fetch.post(site + '/search', { wd: argsify(ext).text });",
                "    return JSON.parse(r.data);",
                "}"));
        // These three pages are what the script's cheerio selectors and JSON.parse read: list
        // anchors, the search result, and the episode links.
        serve("/list/movie", "<ul><li><a href=\"/detail/1\">影片一</a></li><li><a href=\"/detail/2\">影片二</a></li></ul>");
        serve("/search", "{\"list\":[{\"vod_id\":\"9\",\"vod_name\":\"星际穿越\",\"ext\":{\"url\":\"" + site + "/detail/9\"}}]}");
        serve("/detail/9", "<div class=ep><a data-id=e1>第1集</a><a data-id=e2>第2集</a></div>");
        // getPlayinfo names the file by the MD5 of the episode id, so the first episode e1 is
        // expected to play.
        String media = "/media/" + md5("e1") + ".wav";
        routes.put(media, new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav(30))));

        // The type 3 source takes its ext as the script URL and site as the base the script uses.
        Source good = new Source("扩展源", 3, "csp_t" + server.getPort(), url("/ext.js"), site);
        // Here ext is the script text itself, and its getConfig throws.
        sources(good, new Source("坏扩展", 3, "csp_bad", "function getConfig() { throw new Error('站点维护中'); }", ""));
        MainActivity main = startMain();
        View grid = main.findViewById(R.id.grid);
        // The long wait covers booting the JS engine before the first cards appear.
        waitUntil("extension cards (JS boot)", 120, () -> find(grid, "影片二") != null);
        assertTrue(text(main.findViewById(R.id.tabs)).contains("电影"));
        assertTrue(requested("/list/movie?page=1&tk=" + MD5_ABC));
        // After a successful load the extension store holds a cached copy for this source.
        assertTrue(App.engine().extStore().hasCache(good));

        ((EditText) main.findViewById(R.id.et_search)).setText("星");
        main.findViewById(R.id.btn_search).performClick();
        waitUntil("search result", 60, () -> find(grid, "星际穿越") != null);
        // $fetch.post sends its object as a JSON body, so the search text appears as a wd field.
        assertTrue(bodyOf("/search").contains("\"wd\":\"星\""));

        clickCard(grid, "星际穿越");
        PlayerActivity p = next(main, PlayerActivity.class);
        Player player = silence(p);
        // Episodes come from getTracks on the detail page; playback starts once they exist.
        waitUntil("episodes", 60, () -> find(p.findViewById(R.id.p_eps), "第2集") != null);
        ready(player);
        // The played URI must be exactly the one getPlayinfo returned, the MD5-named WAV.
        assertEquals(url(media), player.getCurrentMediaItem().localConfiguration.uri.toString());

        main.findViewById(R.id.btn_menu).performClick();
        idle();
        click(main.findViewById(R.id.drawer_sources), "坏扩展");
        // Picking the broken source from the drawer runs its getConfig, and the thrown message
        // must show in the status text.
        waitUntil("error message", 60, () -> text(main.findViewById(R.id.tv_status)).contains("站点维护中"));
    }

    private boolean requested(String path) {
        for (RecordedRequest r : seen) if (path.equals(r.getPath())) return true;
        return false;
    }

    /**
     * The body buffer is cloned so reading it does not consume the recorded request's body.
     */
    private String bodyOf(String path) {
        for (RecordedRequest r : seen) if (path.equals(r.getPath())) return r.getBody().clone().readUtf8();
        return "";
    }

    /**
     * Climbs from the matched text view to the grid's direct child, the whole card, which is what
     * takes the click.
     */
    private static void clickCard(View grid, String name) {
        View v = find(grid, name);
        while (v.getParent() != grid) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * Lowercase hex with two digits per byte, matching the form CryptoJS.MD5(...).toString()
     * gives.
     */
    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
