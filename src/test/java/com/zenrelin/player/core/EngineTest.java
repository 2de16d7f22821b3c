/*
 * Drives Engine.call against sources served by the shared mock web server and checks what the
 * Models converters make of the replies. Each test registers canned replies with serve, builds a
 * Source whose api points at a server path, and reads results through call or error. error turns
 * an EngineException into its message and fails when none is thrown. j lets JSON be written with
 * single quotes, while names and lines flatten tabs and line groups into short strings for the
 * assertions. Some tests count the requests in seen to prove that none, or only one, was sent.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EngineTest extends AppCase {

    /** Job 25: a MacCMS JSON source through Engine: tabs, a card page, line groups, play info and search. */
    @Test public void job25_jsonVodThroughEngine() throws Exception {
        serve("/vod?ac=list&pg=1", j("{'class':[{'type_id':1,'type_name':'电影','type_pid':0},{'type_id':6,'type_name':'动作片','type_pid':1},"
                + "{'type_id':7,'type_name':'<b>喜剧片</b>','type_pid':1},{'type_id':2,'type_name':'连续剧','type_pid':0}]}"));
        // A non-empty first page for class 6 is served, so the class list is kept; configFallbacks
        // shows that an empty first page leads to tabs being rebuilt.
        serve("/vod?ac=videolist&t=6&pg=1", j("{'list':[{'vod_id':10,'vod_name':'甲'}]}"));
        // vod_pic is relative here, and the card assertion expects it resolved against the
        // server's address.
        serve("/vod?ac=videolist&t=6&pg=2&year=2024&by=hits", j("{'list':[{'vod_id':11,'vod_name':'<i>星河</i>','vod_pic':'/up/a.jpg','vod_note':'HD'}]}"));
        // Play sources and play URLs are both split on $$$. Within one line, # separates entries
        // and $ separates name from URL, so 线B's single entry, which has no name, is shown as 第1集.
        serve("/vod?ac=detail&ids=11", j("{'list':[{'vod_play_from':'线A$$$线B','vod_play_url':'第1集$" + url("/1.m3u8") + "#第2集$" + url("/2.m3u8")
                + "$$$" + url("/b.mp4") + "'}]}"));
        // The keyword is sent URL-encoded as UTF-8, so the served path must carry the encoded
        // form.
        serve("/vod?ac=search&wd=" + URLEncoder.encode("星", "UTF-8") + "&pg=1", j("{'list':[{'vod_id':11,'vod_name':'星河'}]}"));
        // The last argument is empty, so the Referer asserted below falls back to the api's
        // origin, url("/").
        Source s = new Source("测试点播", 1, url("/vod"), "", "");

        JsonObject cfg = call(s, "getConfig", "{}");
        assertEquals("测试点播", J.str(cfg, "title", ""));
        List<Models.Tab> tabs = Models.tabs(cfg);   // parent class 1 left out, tags stripped
        assertEquals("[动作片, 喜剧片, 连续剧]", names(tabs));
        assertEquals("6", J.str(tabs.get(0).ext, "id", ""));

        JsonObject page = call(s, "getCards", "{'id':'6','page':2,'year':'2024','by':'hits'}");
        Models.Card c = Models.cards(page).get(0);
        assertEquals("11|星河|" + url("/up/a.jpg") + "|HD", c.id + "|" + c.name + "|" + c.pic + "|" + c.remarks);
        assertEquals(2, J.i(page, "page", 0));

        List<Models.Group> groups = Models.groups(call(s, "getTracks", "{'id':'11'}"));
        assertEquals("线A:第1集,第2集 线B:第1集", lines(groups));
        // The second track's ext keeps its own URL, which getPlayinfo later reads back.
        assertEquals(url("/2.m3u8"), J.str(groups.get(0).tracks.get(1).ext, "url", ""));

        // The first track's ext is passed unchanged as the params, so play info starts from that
        // track's url field.
        Models.Play play = Models.play(call(s, "getPlayinfo", groups.get(0).tracks.get(0).ext.toString()));
        assertEquals(url("/1.m3u8"), play.urls.get(0));
        assertEquals(url("/"), Engine.headerMap(play.headers).get("Referer"));

        assertEquals("星河", Models.cards(call(s, "search", "{'text':'星'}")).get(0).name);
        // The first recorded request is the class list fetched by getConfig, and it carries the
        // JSON Accept header.
        assertEquals("application/json,text/plain,*/*", seen.get(0).getHeader("Accept"));
    }

    /** Job 25 rules: tabs from list type_ids, rebuilt when class ids give nothing, and the four defaults when nothing answers. */
    @Test public void job25_configFallbacks() {
        // The reply has no class array, so tabs come from the type_id of each list item; the
        // second item repeats id 5 without a name and adds no tab.
        serve("/a?ac=list&pg=1", j("{'list':[{'type_id':5,'type_name':'纪录片'},{'type_id':5},{'type_id':3,'type_name':'综艺'}]}"));
        serve("/a?ac=videolist&t=5&pg=1", j("{'list':[{'vod_id':1,'vod_name':'x'}]}"));
        assertEquals("[纪录片, 综艺]", names(Models.tabs(call(new Source("a", 1, url("/a"), "", ""), "getConfig", "{}"))));

        serve("/b?ac=list&pg=1", j("{'class':[{'type_id':1,'type_name':'电影'},{'type_id':2,'type_name':'剧集'}]}"));
        // Class 1 answers with an empty list, so the tabs are rebuilt from the type_ids of the
        // unfiltered videolist served next, where the repeated id 20 again gives only one tab.
        serve("/b?ac=videolist&t=1&pg=1", j("{'list':[]}"));
        serve("/b?ac=videolist&pg=1", j("{'list':[{'type_id':20,'type_name':'动作'},{'type_id':21,'type_name':'爱情'},{'type_id':20}]}"));
        assertEquals("[动作, 爱情]", names(Models.tabs(call(new Source("b", 2, url("/b"), "", ""), "getConfig", "{}"))));

        // Nothing is served under /c, so the four built-in tabs come back instead of an error.
        assertEquals("[电影, 连续剧, 综艺, 动漫]", names(Models.tabs(call(new Source("c", 1, url("/c"), "", ""), "getConfig", "{}"))));
    }

    /** Job 25 rules: JSONP and wrapped replies, the mobile retry, skipped replies without a list, and readable errors. */
    @Test public void job25_replyShapesAndErrors() {
        // JSONP padding is peeled off to reach the object inside.
        serve("/p?ac=videolist&t=1&pg=1", "jQuery1({\"list\":[{\"vod_id\":1,\"vod_name\":\"甲\"}]})");
        // A leading byte order mark and a pre wrapper must both be removed before parsing.
        serve("/w?ac=videolist&t=1&pg=1", "\ufeff<pre>{\"list\":[{\"vod_id\":2,\"vod_name\":\"乙\"}]}</pre>");
        serve("/k?ac=videolist&t=1&pg=1", j("{'code':1,'msg':'维护中'}"));
        // The videolist reply for /k has no list, so it is skipped and the detail action is tried
        // with the same t and pg.
        serve("/k?ac=detail&t=1&pg=1", j("{'list':[{'vod_id':3,'vod_name':'丙'}]}"));
        serve("/h", "<html><head><title>404 Not Found</title></head><body>nginx</body></html>");
        serve("/t", "error: too many requests");
        Dispatcher base = server.getDispatcher();
        // This dispatcher answers /m by User-Agent: a desktop agent gets an HTML refusal and a
        // Mobile one gets the list, so a card arrives only if the engine retries with a mobile
        // agent.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                if (!r.getPath().startsWith("/m?")) return base.dispatch(r);
                // Requests for /m bypass the base dispatcher, so they are added to seen here.
                seen.add(r);
                boolean mobile = r.getHeader("User-Agent").contains("Mobile");
                return new MockResponse().setBody(mobile ? j("{'list':[{'vod_id':4,'vod_name':'丁'}]}") : "<html>请用手机访问</html>");
            }
        });
        // Each entry is a path plus the expected first card name. substring(0, 2) is the path and
        // substring(0, 3) keeps the colon, so the assertion rebuilds the entry only when the name
        // matches.
        for (String p : new String[]{"/p:甲", "/w:乙", "/k:丙", "/m:丁"}) {
            Source s = new Source("x", 1, url(p.substring(0, 2)), "", "");
            assertEquals(p, p.substring(0, 3) + Models.cards(call(s, "getCards", "{'id':'1'}")).get(0).name);
        }
        // An HTML reply is reported together with the text of its title.
        assertEquals("接口返回网页而不是 JSON（接口路径已失效）：404 Not Found", error(new Source("h", 1, url("/h"), "", ""), "getCards", "{'id':'1'}"));
        // A short reply that is not JSON is quoted in the message.
        assertEquals("接口返回不是 JSON（error: too many requests）", error(new Source("t", 1, url("/t"), "", ""), "search", "{'wd':'x'}"));
    }

    /** Job 25 rules: tracks by id when ids fails, play lines split as the API writes them, play info headers, search fallbacks. */
    @Test public void job25_tracksPlaySearchRules() {
        // Only the id form of detail is served, so the engine must fall back from ids=9 to id=9.
        // Splitting on $$$ gives three parts, and the empty middle one is dropped. In the first
        // part, an entry with no $ is named 第1集, "正片$…/2$x" keeps its second $ in the URL, and the
        // blank entry falls away. The third part has no play-from name and is titled 线路3.
        serve("/d?ac=detail&id=9", j("{'list':[{'vod_play_from':'甲','vod_play_url':'http://127.0.0.1/1#正片$http://127.0.0.1/2$x#  $$$$$$$http://127.0.0.1/3'}]}"));
        // An empty play URL still yields one group, titled 默认分组.
        serve("/e?ac=detail&ids=9", j("{'list':[{'vod_play_url':''}]}"));
        serve("/s?wd=%E7%94%B2&pg=3", j("{'list':[{'id':5,'name':'甲乙'}]}"));
        Source d = new Source("d", 1, url("/d"), "", "http://site.test");

        List<Models.Group> g = Models.groups(call(d, "getTracks", "{'ids':'9'}"));
        assertEquals("甲:第1集,正片 线路3:第1集", lines(g));
        assertEquals("http://127.0.0.1/2$x", J.str(g.get(0).tracks.get(1).ext, "url", ""));
        JsonObject empty = call(new Source("e", 1, url("/e"), "", ""), "getTracks", "{'id':'9'}");
        assertEquals("默认分组", J.str(empty.getAsJsonArray("list").get(0).getAsJsonObject(), "title", ""));

        // A relative playUrl gives no urls, yet the headers still carry the Referer taken from the
        // Source's last argument.
        JsonObject info = call(d, "getPlayinfo", "{'playUrl':'/rel/1.m3u8'}");
        assertEquals(0, info.getAsJsonArray("urls").size());
        assertEquals("http://site.test/", Engine.headerMap(Models.play(info).headers).get("Referer"));

        // A blank search must return no cards without sending a request, which the unchanged size
        // of seen proves.
        int before = seen.size();
        assertEquals(0, call(d, "search", "{'text':'  '}").getAsJsonArray("list").size());
        assertEquals(before, seen.size());
        // keyword and page stand in for text and pg, cards with plain id and name keys are still
        // read, and /s is served without ac=search, so the search falls back to a bare wd query.
        assertEquals("甲乙", Models.cards(call(new Source("s", 1, url("/s"), "", ""), "search", "{'keyword':'甲','page':3}")).get(0).name);
    }

    /** Issue 14 item 1: a play page's JSON-escaped link is found and put before the page's own address. */
    @Test public void play_pageWithJsonEscapedLink() {
        // The link is written with escaped slashes, as inside a JSON string; the engine fetches
        // the page and must unescape it to find the mp4.
        serve("/page.html", "<script>var player={\"url\":\"" + url("/m/b1.mp4").replace("/", "\\/") + "\"};</script>");
        Models.Play play = App.engine().play(new Source("p", 1, url("/p"), "", ""), J.parseObj(j("{'url':'" + url("/page.html") + "'}")));
        assertEquals(url("/m/b1.mp4") + " " + url("/page.html"), String.join(" ", play.urls));
    }

    /** Job 28: types 5, 6, 7 and unknown types answer with the code's messages. */
    @Test public void job28_unsupportedTypes() {
        assertEquals("YouTube 源需要外部解析器（yt-dlp），当前版本未内置", error(new Source("y", 5, "youtube_a", "", ""), "getConfig", "{}"));
        assertEquals("B站源将在后续版本支持（当前版本请使用 type 1/3/4 源）", error(new Source("b", 6, "bilibili_a", "", ""), "getConfig", "{}"));
        // The type picks the message, so type 7 with a vod api gets the same reply as type 6.
        assertEquals("B站源将在后续版本支持（当前版本请使用 type 1/3/4 源）", error(new Source("v", 7, "bilibili_vod", "", ""), "getCards", "{}"));
        assertEquals("不支持的源类型: 9", error(new Source("n", 9, "n", "", ""), "getConfig", "{}"));
    }

    /** Engine dispatch rules: no source, unknown methods per type, and the local info each type reports. */
    @Test public void engine_dispatchRules() {
        // A null source is rejected before any method lookup.
        assertEquals("未选择源", error(null, "getConfig", "{}"));
        assertEquals("点播接口源不支持: play", error(new Source("v", 2, url("/v"), "", ""), "play", "{}"));
        // A null method name is reported with the word null in the message.
        assertEquals("点播接口源不支持: null", error(new Source("v", 1, url("/v"), "", ""), null, "{}"));
        assertEquals("直播源不支持: play", error(new Source("l", 4, "iptv_l", "file:demo.m3u", ""), "play", "{}"));
        assertEquals(2, J.i(call(new Source("v", 2, url("/v"), "", ""), "getLocalInfo", "{}"), "type", 0));
        JsonObject live = call(new Source("l", 4, "iptv_l", "file:demo.m3u", ""), "getLocalInfo", "{}");
        assertEquals("4|l|iptv_l", J.i(live, "type", 0) + "|" + J.str(live, "name", "") + "|" + J.str(live, "api", ""));
        // None of these checks sends a request.
        assertTrue(seen.isEmpty());
    }

    /** Models rules: the key spellings each converter accepts, defaults, and what it drops. */
    @Test public void models_keyFallbacks() {
        // Non-object entries such as 'x' are skipped, a missing name becomes 未命名 and a missing ext
        // becomes an empty object.
        List<Models.Tab> tabs = Models.tabs(J.parseObj(j("{'tabs':[{'ext':{'id':1}},'x',{'name':'剧'}]}")));
        assertEquals("[未命名, 剧]", names(tabs));
        assertEquals("{}", tabs.get(1).ext.toString());

        // The card with only vod_id 2 has no name and 7 is no object, so both are dropped and two
        // cards remain. vod_note counts as remarks, vod_name wins over name, and a plain remarks
        // key is read too.
        List<Models.Card> cards = Models.cards(J.parseObj(j("{'list':[{'id':1,'name':'甲','pic':'p','vod_note':'n'},{'vod_id':2},"
                + "{'vod_id':3,'vod_name':'乙','name':'x','remarks':'r','ext':{'id':3}},7]}")));
        assertEquals(2, cards.size());
        assertEquals("1|甲|p|n|{}", cards.get(0).id + "|" + cards.get(0).name + "|" + cards.get(0).pic + "|" + cards.get(0).remarks + "|" + cards.get(0).ext);
        assertEquals("3|乙|r|{\"id\":3}", cards.get(1).id + "|" + cards.get(1).name + "|" + cards.get(1).remarks + "|" + cards.get(1).ext);
        assertTrue(Models.cards(null).isEmpty());

        // A group without a title becomes 线路, a track without a name becomes 播放, and a group with
        // no tracks is dropped.
        assertEquals("线路:播放", lines(Models.groups(J.parseObj(j("{'list':[{'tracks':[{}]},{'title':'空','tracks':[]}]}")))));

        // playUrl comes first, then urls, where strings and playUrl or url fields are read. Empty
        // and repeated entries are dropped, which leaves a, b, c.
        Models.Play p = Models.play(J.parseObj(j("{'playUrl':'a','urls':['b',{'playUrl':'c'},{'url':''},'a',''],'headers':{'Referer':'r'}}")));
        assertEquals("[a, b, c]", p.urls.toString());
        assertEquals(1, p.headers.size());
        // urls may be a single string and headers an array of objects. headerMap returns a
        // lowercase referer under Referer, while the non-object 'x' adds nothing.
        Models.Play q = Models.play(J.parseObj(j("{'urls':'d','headers':[{'referer':'r'},'x']}")));
        assertEquals("[d]", q.urls.toString());
        assertEquals("r", Engine.headerMap(q.headers).get("Referer"));
    }

    /**
     * Turns every single quote into a double quote, so an apostrophe inside a value would change
     * as well.
     */
    private static String j(String s) { return s.replace('\'', '"'); }

    /**
     * The params go through j too, so call sites may write them with single quotes.
     */
    private JsonObject call(Source s, String method, String params) {
        return App.engine().call(s, method, J.parseObj(j(params)));
    }

    private String error(Source s, String method, String params) {
        try {
            call(s, method, params);
        } catch (EngineException e) {
            return e.getMessage();
        }
        // fail is reached only when the call returns normally, and it throws, so the return below
        // never runs.
        fail("no error from " + method);
        return null;
    }

    private static String names(List<Models.Tab> tabs) {
        StringBuilder sb = new StringBuilder();
        // The output takes the form of List.toString, so results compare directly with strings
        // like [a, b].
        for (Models.Tab t : tabs) sb.append(sb.length() == 0 ? "" : ", ").append(t.name);
        return "[" + sb + "]";
    }

    private static String lines(List<Models.Group> groups) {
        StringBuilder sb = new StringBuilder();
        for (Models.Group g : groups) {
            // Groups are joined by spaces, each written as its title, a colon and its track names
            // joined by commas, e.g. 线A:第1集,第2集 线B:第1集.
            sb.append(sb.length() == 0 ? "" : " ").append(g.title).append(':');
            for (int i = 0; i < g.tracks.size(); i++) sb.append(i == 0 ? "" : ",").append(g.tracks.get(i).name);
        }
        return sb.toString();
    }
}
