/*
 * Checks how ExtStore obtains extension code and how AsyncRewriter blanks keywords, without
 * starting a script engine. Extension sources are type 3, with the cache key in api and the code
 * or its download URL in the fourth Source argument. ExtStore.code takes inline code as given;
 * otherwise it downloads, checks and caches the body under files/extensions and writes the
 * answering host to ext-route.txt. The candidates test only rewrites strings, and the rewriter
 * test compares a whole source text with its expected blanked form.
 */
package com.zenrelin.player.core;

import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** ExtStore and AsyncRewriter rules (no JS boot). */
public class ExtRulesTest extends AppCase {

    /**
     * EXT ends in a comment of 150 dashes, making it long enough to be taken as an extension,
     * unlike the short reply refused further down.
     */
    private static final String EXT = "function getConfig() { return { ver: 1, title: 'x', tabs: [] }; }\n"
            + "function search(ext) { return { list: [] }; }\n// " + String.join("", Collections.nCopies(150, "-"));

    /** Inline code, download from 127.0.0.1 with cache and preferred route, a bad cache, a bad download, a bad ext. */
    @Test public void extStore_inlineDownloadCacheRoute() {
        ExtStore store = App.engine().extStore();
        String inline = "function getConfig() { return {}; }";
        // Surrounding whitespace is trimmed, and no cache file is written for inline code.
        assertEquals(inline, store.code(new Source("i", 3, "inl", "  " + inline + " ", "")));
        assertFalse(store.fileOf("inl").exists());

        serve("/a.js", EXT);
        // The api ../csp_a holds a parent step, yet its cache file must still land directly in
        // files/extensions.
        Source s = new Source("a", 3, "../csp_a", url("/a.js"), "");
        File f = store.fileOf(s.api);
        assertEquals(new File(app().getFilesDir(), "extensions"), f.getParentFile());
        assertEquals(EXT, store.code(s));
        assertEquals(EXT, IO.readText(f));
        assertEquals(ExtStore.hostOf(url("/a.js")), IO.readText(new File(app().getFilesDir(), "ext-route.txt")).trim());
        // With the routes emptied, a second code call can only succeed from the cache, and seen
        // still holds the single request.
        routes.clear();
        assertEquals(EXT, store.code(s));              // from the cache file, no request
        assertEquals(1, seen.size());

        // A cache that holds HTML is rejected, so the next code call downloads again and gets the
        // new body with 'y'.
        IO.writeText(f, "<html>blocked</html>");        // a cache that is not an extension is downloaded again
        serve("/a.js", EXT.replace("'x'", "'y'"));
        assertTrue(store.code(s).contains("'y'"));

        serve("/b.js", "access denied");
        try {
            store.code(new Source("b", 3, "csp_b", url("/b.js"), ""));
            fail("short download accepted");
        } catch (EngineException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("返回内容不像扩展 JS"));
        }
        // A rejected download leaves no cache file behind.
        assertFalse(store.fileOf("csp_b").exists());
        try {
            // A scheme other than http is refused as an invalid address.
            store.download(new Source("c", 3, "csp_c", "ftp://127.0.0.1/c.js", ""));
            fail("ftp accepted");
        } catch (EngineException e) {
            assertTrue(e.getMessage().contains("扩展地址无效"));
        }
    }

    /** Issue 14 item 4: extensions whose api names are not ASCII keep their own cache files; plain names keep theirs. */
    @Test public void extStore_nonAsciiNamesOwnCacheFiles() {
        ExtStore store = App.engine().extStore();
        serve("/jia.js", EXT);
        serve("/yi.js", EXT.replace("'x'", "'y'"));
        // Both api names are non-ASCII and of equal length; each must map to its own file, so
        // reading 甲 again after 乙 still gives the first body.
        Source jia = new Source("扩展甲", 3, "扩展甲", url("/jia.js"), ""), yi = new Source("扩展乙", 3, "扩展乙", url("/yi.js"), "");
        assertEquals(EXT, store.code(jia));
        assertTrue(store.code(yi).contains("'y'"));
        assertEquals(EXT, store.code(jia));
        // An ASCII api keeps its own name, with .js added.
        assertEquals("csp_t.js", store.fileOf("csp_t").getName());
    }

    /** Mirror candidates are built without contacting any host (issue 10 item 6: a file at a repository root). */
    @Test public void extStore_candidates() {
        String raw = "https://raw.githubusercontent.com/o/r/main/a.js";
        // A raw file URL yields ten candidates, with the original first and the mirror forms after
        // it.
        List<String> c = ExtStore.candidates(raw);
        assertEquals(10, c.size());
        assertEquals(raw, c.get(0));
        assertEquals("https://jsd.cdn.zzko.cn/gh/o/r@main/a.js", c.get(1));
        assertTrue(c.contains("https://cdn.jsdelivr.net/gh/o/r@main/a.js"));
        assertTrue(c.contains("https://ghfast.top/" + raw));

        // A URL already wrapped by a proxy prefix is unwrapped, so the raw address comes first,
        // and the branch and subpath carry over into the mirror forms.
        List<String> viaMirror = ExtStore.candidates("https://gh-proxy.com/https://raw.githubusercontent.com/o/r/v1/js/a.js");
        assertEquals("https://raw.githubusercontent.com/o/r/v1/js/a.js", viaMirror.get(0));
        assertTrue(viaMirror.contains("https://gcore.jsdelivr.net/gh/o/r@v1/js/a.js"));
        assertEquals(10, viaMirror.size());

        // The repository raw-page form is rewritten into the same mirror form.
        assertTrue(ExtStore.candidates("https://github.com/o/r/raw/main/a.js").contains("https://cdn.jsdelivr.net/gh/o/r@main/a.js"));
        // A gist address gets seven candidates rather than ten, with the original first.
        List<String> gist = ExtStore.candidates("https://gist.githubusercontent.com/u/1/raw/a.js");
        assertEquals(7, gist.size());
        assertEquals("https://gist.githubusercontent.com/u/1/raw/a.js", gist.get(0));
        // A URL with no file path after the branch is returned alone, and so is a URL on any other
        // host, once trimmed.
        assertEquals(Arrays.asList("https://raw.githubusercontent.com/o/r/main"), ExtStore.candidates("https://raw.githubusercontent.com/o/r/main"));
        assertEquals(Arrays.asList(url("/x.js")), ExtStore.candidates(" " + url("/x.js") + " "));
    }

    /** async/await are blanked to equal length; strings, comments, regexes, member names and await as a name stay. */
    @Test public void asyncRewriter_blanksOnlyKeywords() {
        // The lines cover declarations, arrows with and without parentheses, member and key names,
        // strings, both comment kinds, a regex with an escaped slash and a slash inside a class,
        // division after a name or a parenthesis, and a template literal whose ${} holds a quoted
        // brace.
        String src = String.join("\n",
                "async function a() { const r = await f(); return r; }",
                "const b = async (x) => await g(x), c = async y => y;",
                "obj.async(1); obj.await; const o = { await: 1 }; var async = 2;",
                "var s = 'await async function', t = \"async (x)\"; // await async function",
                "/* async function */ const re = /await\\/x[/]/g;",
                "const d = a / 2, e = await f(); const k = (a) / 2, m = await f();",
                "const tpl = `await ${await h('}')} async`;");
        // Each keyword turns into as many spaces as it has letters, so every line keeps its length
        // and columns; "await f()" becomes six spaces, five for the keyword plus the space already
        // there, then "f()".
        String want = String.join("\n",
                "      function a() { const r =       f(); return r; }",
                "const b =       (x) =>       g(x), c =       y => y;",
                "obj.async(1); obj.await; const o = { await: 1 }; var async = 2;",
                "var s = 'await async function', t = \"async (x)\"; // await async function",
                "/* async function */ const re = /await\\/x[/]/g;",
                "const d = a / 2, e =       f(); const k = (a) / 2, m =       f();",
                "const tpl = `await ${      h('}')} async`;");
        assertEquals(want, AsyncRewriter.rewrite(src));
    }
}
