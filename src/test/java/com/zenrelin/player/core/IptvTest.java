/*
 * Exercises type 4 live sources, whose ext names an M3U list that Engine turns into group tabs,
 * paged channel cards, search results, one-track groups and play info. One test goes through the
 * UI, from MainActivity's tabs and search box to a PlayerActivity playing a served WAV. The others
 * call Engine directly on lists read from the bundled demo, from the app's files directory or from
 * an absolute path. The private helpers call Engine, flatten tab or card names into bracketed
 * strings, and check an EngineException's message.
 */
package com.zenrelin.player.core;

import android.view.View;
import android.widget.EditText;

import androidx.media3.common.Player;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.ui.MainActivity;
import com.zenrelin.player.ui.PlayerActivity;

import org.junit.Test;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IptvTest extends AppCase {

    /** The static playback cache may still point at an earlier test's files. */

    /** Job 27: an M3U list on the local server: group tabs, a group's channels, search, and a channel plays. */
    @Test public void job27_liveListBrowseSearchPlay() {
        String news = url("/live/news.wav");
        // Three channels, each in its own group: one group, one whose title holds a semicolon and
        // none at all. The tabs show that only the part before the semicolon counts, and that a
        // channel with no group lands in 未分组.
        serve("/tv.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"新闻\",新闻一台\n" + news
                + "\n#EXTINF:-1 group-title=\"体育;综合\",体育频道\n" + url("/live/sport.wav")
                + "\n#EXTINF:-1,无组频道\n" + url("/live/x.wav") + "\n");
        // Only the news stream is given audio, as only that channel is played.
        routes.put("/live/news.wav", new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav(30))));
        sources(new Source("直播", 4, "iptv_t" + server.getPort(), url("/tv.m3u"), ""));
        MainActivity main = startMain();
        View grid = main.findViewById(R.id.grid), tabs = main.findViewById(R.id.tabs);
        waitUntil("live tabs", 60, () -> find(grid, "无组频道") != null);
        String t = text(tabs);
        assertTrue(t, t.contains("全部") && t.contains("新闻 (1)") && t.contains("体育 (1)") && t.contains("未分组 (1)"));

        click(tabs, "体育 (1)");
        waitUntil("group cards", 60, () -> find(grid, "新闻一台") == null && find(grid, "体育频道") != null);
        ((EditText) main.findViewById(R.id.et_search)).setText("新闻");
        main.findViewById(R.id.btn_search).performClick();
        waitUntil("search", 60, () -> find(grid, "新闻一台") != null && find(grid, "体育频道") == null);
        int lists = 0;
        // Counts fetches of the list sent with a browser-style agent; exactly one shows that
        // choosing a group and searching reuse the list read once.
        for (RecordedRequest r : seen) if ("/tv.m3u".equals(r.getPath()) && r.getHeader("User-Agent").contains("Chrome/")) lists++;
        assertEquals(1, lists);

        View card = find(grid, "新闻一台");
        while (card.getParent() != grid) card = (View) card.getParent();
        card.performClick();
        idle();
        PlayerActivity p = next(main, PlayerActivity.class);
        Player player = silence(p);
        ready(player);
        // The channel URL reaches the player unchanged as the media item's URI.
        assertEquals(news, player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** file: reads files/live first, then assets/live (with or without "live/"); plain paths; missing lists and ext. */
    @Test public void rules_whereListsAreRead() throws Exception {
        // With no copy in files/live yet, the bundled demo list is read, whether or not the path
        // starts with live/.
        assertEquals("[全部, 新闻 (2), 体育 (2)]", tabs(new Source("a", 4, "a", "file:demo.m3u", "")));
        assertEquals("[全部, 新闻 (2), 体育 (2)]", tabs(new Source("b", 4, "b", "file:live/demo.m3u", "")));
        File live = new File(app().getFilesDir(), "live");
        live.mkdirs();
        // Once files/live/demo.m3u exists, it wins over the bundled list of the same name.
        IO.writeText(new File(live, "demo.m3u"), "#EXTINF:-1 group-title=\"本地\",本地台\nhttp://127.0.0.1:1/l.m3u8\n");
        assertEquals("[全部, 本地 (1)]", tabs(new Source("c", 4, "c", "file:demo.m3u", "")));
        File plain = new File(app().getFilesDir(), "plain.m3u");
        IO.writeText(plain, "#EXTINF:-1 group-title=\"路径\",路径台\nhttp://127.0.0.1:1/p.m3u8\n");
        // A path without file: is read as a plain file path.
        assertEquals("[全部, 路径 (1)]", tabs(new Source("d", 4, "d", plain.getAbsolutePath(), "")));
        assertError(new Source("e", 4, "e", "file:none.m3u", ""), "getCards", "找不到本地播放列表: none.m3u");
        // A blank ext is rejected with its own message.
        assertError(new Source("f", 4, "f", " ", ""), "getCards", "直播源缺少 ext");
        // An unknown method is named in the message.
        assertError(new Source("g", 4, "g", "file:demo.m3u", ""), "getFoo", "直播源不支持: getFoo");
    }

    /** Parsing (skipped lines, multicast, groups, logo, kind), pages of 60, search, tracks and playinfo. */
    @Test public void rules_parsePagesSearchPlay() {
        // The first URL has no #EXTINF before it and is skipped.
        StringBuilder m3u = new StringBuilder("#EXTM3U\nhttp://127.0.0.1:1/orphan.m3u8\n");
        // Channels 1 to 60 use a full-width semicolon in the group title and channel 61 a comma,
        // yet all 61 count under 体育, so the title is cut at either mark.
        for (int i = 1; i <= 61; i++) m3u.append("#EXTINF:-1 group-title=\"体育").append(i == 61 ? "," : "；").append("综合\",CCTV-").append(i).append("\nhttp://127.0.0.1:1/").append(i).append(".flv\n");
        // Upper-case TVG-LOGO is still read as the logo, an empty group-title falls under 未分组, and
        // the #EXTVLCOPT line between #EXTINF and the URL does not break the pairing. The
        // multicast and rtp entries are dropped, as the tab counts show.
        m3u.append("#EXTINF:-1 TVG-LOGO=\"http://127.0.0.1:1/l.png\" group-title=\"\",卫视台\n#EXTVLCOPT:http-user-agent=x\nhttp://127.0.0.1:1/w.m3u8?a.ts\n")
                .append("#EXTINF:-1 group-title=\"组播\",组播台\nhttp://239.1.1.1:5000/x\n#EXTINF:-1 group-title=\"组播\",RTP台\nrtp://10.0.0.1:1\n");
        File f = new File(app().getFilesDir(), "big.m3u");
        IO.writeText(f, m3u.toString());
        Source s = new Source("big", 4, "big", f.getAbsolutePath(), "");
        assertEquals("[全部, 体育 (61), 未分组 (1)]", tabs(s));

        // Pages hold 60 channels, so page 2 has only the 61st, while total still counts the whole
        // group.
        JsonObject p2 = call(s, "getCards", "{\"id\":\"体育\",\"page\":2}");
        assertEquals(61, p2.get("total").getAsInt());
        assertEquals("[CCTV-61]", names(p2));
        // Page 0 gives a full page, like page 1.
        assertEquals(60, call(s, "getCards", "{\"id\":\"体育\",\"page\":0}").getAsJsonArray("list").size());
        JsonObject w = call(s, "getCards", "{\"id\":\"未分组\"}").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("http://127.0.0.1:1/l.png", w.get("vod_pic").getAsString());
        // The remarks join the stream kind, HLS for this .m3u8 path, and the group name.
        assertEquals("HLS · 未分组", w.get("vod_remarks").getAsString());

        // Search ignores case and matches substrings, so cctv-6 finds 6, 60 and 61 in list order.
        assertEquals("[CCTV-6, CCTV-60, CCTV-61]", names(call(s, "search", "{\"wd\":\"cctv-6\"}")));
        assertEquals(0, call(s, "search", "{\"text\":\" \"}").getAsJsonArray("list").size());

        // A card's ext feeds getTracks, and the track's ext then feeds getPlayinfo.
        JsonObject tr = call(s, "getTracks", w.getAsJsonObject("ext").toString());
        JsonObject track = tr.getAsJsonArray("list").get(0).getAsJsonObject().getAsJsonArray("tracks").get(0).getAsJsonObject();
        assertEquals("卫视台", track.get("name").getAsString());
        assertEquals("[\"http://127.0.0.1:1/w.m3u8?a.ts\"]", call(s, "getPlayinfo", track.getAsJsonObject("ext").toString()).get("urls").toString());
        // An rtmp URL gives no playable URL.
        assertEquals(0, call(s, "getPlayinfo", "{\"url\":\"rtmp://127.0.0.1/x\"}").getAsJsonArray("urls").size());
        // playUrl is accepted as well as url.
        assertEquals("http://127.0.0.1:1/p", call(s, "getPlayinfo", "{\"playUrl\":\"http://127.0.0.1:1/p\"}").getAsJsonArray("urls").get(0).getAsString());
    }

    private static JsonObject call(Source s, String method, String params) {
        return App.engine().call(s, method, J.parseObj(params));
    }

    private static String tabs(Source s) {
        StringBuilder sb = new StringBuilder();
        for (Models.Tab t : Models.tabs(call(s, "getConfig", "{}"))) sb.append(sb.length() == 0 ? "" : ", ").append(t.name);
        return "[" + sb + "]";
    }

    private static String names(JsonObject res) {
        StringBuilder sb = new StringBuilder();
        for (Models.Card c : Models.cards(res)) sb.append(sb.length() == 0 ? "" : ", ").append(c.name);
        return "[" + sb + "]";
    }

    private static void assertError(Source s, String method, String msg) {
        try {
            call(s, method, "{}");
            fail(method + " did not fail");
        } catch (EngineException e) {
            // Only a substring is compared, so the message may carry more detail.
            assertTrue(e.getMessage(), e.getMessage().contains(msg));
        }
    }
}
