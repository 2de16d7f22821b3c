package com.zenrelin.player.core;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of SourceStore's parsing, Source.fromJson and the store's import/save/load. */
public class SourceStoreTest extends AppCase {

    private static List<String> keys(String text) {
        List<Source> out = new ArrayList<>();
        SourceStore.parseInto(out, text);
        List<String> k = new ArrayList<>();
        for (Source s : out) k.add(s.key());
        return k;
    }

    private static final String A = "{\"name\":\"a\",\"type\":1,\"api\":\"http://127.0.0.1/a\"}";
    private static final String B = "{\"name\":\"b\",\"type\":1,\"api\":\"http://127.0.0.1/b\"}";

    @Test public void parseIntoJsonShapes() {
        assertEquals(List.of("http://127.0.0.1/a", "http://127.0.0.1/b"), keys("[" + A + "," + B + "]"));
        for (String k : new String[]{"sources", "sites", "data", "list", "items"})
            assertEquals(k, 1, keys("{\"" + k + "\":[" + A + "]}").size());
        assertEquals(1, keys("{\"data\":{\"sites\":[" + A + "]}}").size());
        // "sources" wins over "sites"
        assertEquals(List.of("http://127.0.0.1/b"), keys("{\"sites\":[" + A + "],\"sources\":[" + B + "]}"));
        // an object with no list is one source
        assertEquals(List.of("http://127.0.0.1/a"), keys(" " + A + "\n"));
        // non-objects and invalid entries (no api; type 3/4 without ext) are dropped
        assertEquals(List.of("http://127.0.0.1/a"), keys("[1,\"x\"," + A + ",{\"name\":\"n\",\"type\":1},"
                + "{\"name\":\"j\",\"type\":3,\"api\":\"csp_j\"},{\"name\":\"l\",\"type\":4,\"api\":\"iptv_l\",\"ext\":\" \"}]"));
        assertTrue(keys(null).isEmpty());
        assertTrue(keys("  ").isEmpty());
        assertTrue(keys("just words").isEmpty());
    }

    @Test public void parseIntoCsvLines() {
        List<Source> out = new ArrayList<>();
        // blank and one-field lines are skipped; a type 3 line without ext is invalid
        SourceStore.parseInto(out, "直播 , 4 , file:a.m3u\n\n单字段\n点播,2.9\n扩展,abc,http://127.0.0.1/x.js\n坏,3");
        assertEquals(3, out.size());
        Source live = out.get(0);
        // name is also the api (key); the third field is ext
        assertEquals("直播", live.name);
        assertEquals("直播", live.api);
        assertEquals(4, live.type);
        assertEquals("file:a.m3u", live.ext);
        assertEquals(2, out.get(1).type);
        assertEquals("", out.get(1).ext);
        // a type that is no number is 3
        assertEquals(3, out.get(2).type);
        assertEquals("http://127.0.0.1/x.js", out.get(2).ext);
    }

    @Test public void fromJsonKeyFallbacks() {
        Source s = Source.fromJson(J.parseObj("{\"title\":\"T\",\"id\":\"I\",\"extend\":\"E.js\",\"url\":\"U\",\"type\":\"2.0\"}"));
        assertEquals("T", s.name);
        assertEquals("I", s.api);
        assertEquals("E.js", s.ext);
        assertEquals("U", s.site);
        // an explicit type wins over the guess (E.js would say 3)
        assertEquals(2, s.type);
        // "key" fills both name and api; "js" and "home" are the last aliases
        s = Source.fromJson(J.parseObj("{\"key\":\"K\",\"js\":\"J\",\"home\":\"H\"}"));
        assertEquals("K", s.name);
        assertEquals("K", s.api);
        assertEquals("J", s.ext);
        assertEquals("H", s.site);
        // empty strings count as missing; a missing name takes the api
        s = Source.fromJson(J.parseObj("{\"name\":\"\",\"api\":\"\",\"id\":\"I2\",\"ext\":\"\",\"extend\":\"X\"}"));
        assertEquals("I2", s.name);
        assertEquals("X", s.ext);
        // a type that is no number falls back to the guess
        assertEquals(3, Source.fromJson(J.parseObj("{\"api\":\"csp_a\",\"type\":\"abc\"}")).type);
    }

    @Test public void guessTypeWhenTypeMissing() {
        String[][] cases = {
                {"csp_a", "", "3"}, {"a", "x.js", "3"}, {"js_a", "", "3"}, {"csp_a", "x.m3u", "3"},
                {"iptv_a", "", "4"}, {"a", "x.m3u", "4"}, {"a", "x.m3u8", "4"}, {"a", "file:x.txt", "4"},
                {"bilibili_vod_a", "", "7"}, {"bilibili_a", "", "6"}, {"youtube_a", "", "5"},
                {"http://127.0.0.1/api", "", "1"}};
        for (String[] c : cases) {
            JsonObject o = new JsonObject();
            o.addProperty("api", c[0]);
            o.addProperty("ext", c[1]);
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), Source.fromJson(o).type);
        }
    }

    @Test public void storeImportSaveAndLoad() {
        SourceStore st = App.engine().sources();
        for (Source s : st.list()) st.remove(s.key());
        st.addOrUpdate(new Source("旧名", 1, "k1", "", ""));
        st.addOrUpdate(new Source("二", 1, "k2", "", ""));
        // an import never overwrites an existing key; a key repeated in the text counts once
        assertEquals(1, st.importText("[{\"name\":\"新名\",\"api\":\"k1\",\"type\":1},"
                + "{\"name\":\"三\",\"api\":\"k3\",\"type\":1},{\"name\":\"三b\",\"api\":\"k3\",\"type\":1}]"));
        assertEquals("旧名", st.byKey("k1").name);
        assertEquals("三", st.byKey("k3").name);
        // addOrUpdate with a known key replaces in place
        st.addOrUpdate(new Source("一", 2, "k1", "", ""));
        assertEquals("一", st.list().get(0).name);
        assertFalse(st.remove("nope"));
        assertTrue(st.remove("k2"));

        // the file keeps it all; the export reads back the same
        SourceStore again = new SourceStore(app());
        assertEquals(List.of("k1", "k3"), keysOf(again.list()));
        assertEquals(2, again.list().get(0).type);
        assertEquals(List.of("k1", "k3"), keys(again.exportText()));

        // a file with no valid source (or unreadable) brings back the bundled samples
        File f = new File(app().getFilesDir(), "sources.json");
        IO.writeText(f, "{\"sources\":[{\"name\":\"x\"}]}");
        List<Source> samples = new SourceStore(app()).list();
        assertEquals("示例直播", samples.get(0).name);
        IO.writeText(f, "{broken");
        assertEquals(keysOf(samples), keysOf(new SourceStore(app()).list()));
        assertTrue(IO.readText(f).contains("示例直播"));
    }

    private static List<String> keysOf(List<Source> l) {
        List<String> k = new ArrayList<>();
        for (Source s : l) k.add(s.key());
        return k;
    }
}
