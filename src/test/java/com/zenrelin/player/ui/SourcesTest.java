/*
 * Drives SourcesActivity through Robolectric and checks that adding, editing, deleting, importing,
 * subscribing, exporting, health-checking, testing and refreshing sources reach
 * App.engine().sources() and the visible list. Each test seeds a list, starts the activity and
 * then acts through dialogs. Buttons are clicked by their text, alert() takes the newest showing
 * AlertDialog, and press() clicks one of its buttons and then calls idle(). Steps that fetch from
 * the local server finish off the main thread, so the tests poll for their toast or dialog with
 * waitUntil.
 */
package com.zenrelin.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Source;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Relies on members inherited from AppCase: routes and serve register replies on the local server,
 * url builds addresses on it, seen records the requests it received, and toast, click, find and
 * waitUntil read or drive the UI.
 */
public class SourcesTest extends AppCase {

    /** A MacCMS reply with one class and one title; the route ignores the query. */
    private static final String VOD = "{\"class\":[{\"type_id\":1,\"type_name\":\"电影\"}],"
            + "\"list\":[{\"vod_id\":\"7\",\"vod_name\":\"测试片\",\"type_id\":1,\"type_name\":\"电影\"}]}";

    @Test public void job17_addEditDeleteWithFormChecks() {
        sources();
        SourcesActivity a = start(SourcesActivity.class, null);
        // name and api are required
        fillSource(a, "", "1", url("/a/"), "");
        assertEquals("名称与 api 必填", toast());
        // an empty type means 3, which needs ext
        fillSource(a, "甲", "", url("/a/"), "");
        assertEquals("type 3 必须填写 ext", toast());
        // Neither refused form stored anything, so the first valid save below is the only entry.
        assertTrue(App.engine().sources().list().isEmpty());

        fillSource(a, "甲", "1", url("/a/"), "");
        assertEquals("已保存", toast());
        assertEquals(1, names().size());
        // The hint's count follows the store right after the save.
        assertTrue(((TextView) a.findViewById(R.id.s_hint)).getText().toString().startsWith("共 1 个源"));

        // edit: the form starts from the source; a new api (key) replaces the old entry
        rowButton(a, "甲", R.id.i_edit);
        // alert() yields null unless the newest dialog is a showing AlertDialog, so the title
        // check also proves that the edit form opened.
        AlertDialog d = alert();
        assertEquals("编辑源", title(d));
        assertEquals(url("/a/"), ((EditText) d.findViewById(R.id.f_api)).getText().toString());
        ((EditText) d.findViewById(R.id.f_name)).setText("乙");
        ((EditText) d.findViewById(R.id.f_api)).setText(url("/b/"));
        press(DialogInterface.BUTTON_POSITIVE);
        List<Source> list = App.engine().sources().list();
        assertEquals(1, list.size());
        assertEquals("乙", list.get(0).name);
        assertEquals(url("/b/"), list.get(0).api);

        rowButton(a, "乙", R.id.i_delete);
        // The delete confirmation names the row being removed; nothing is deleted until the
        // positive button is pressed.
        assertTrue(message(alert()).contains("乙"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.engine().sources().list().isEmpty());
        assertTrue(((TextView) a.findViewById(R.id.s_hint)).getText().toString().startsWith("共 0 个源"));
    }

    /** Job 18: paste JSON from the clipboard, then typed CSV lines; existing keys are skipped. */
    @Test public void job18_pasteJsonAndCsv() {
        // One existing source whose api, url("/old/"), is also in the JSON below, so that entry
        // should be skipped.
        sources(new Source("旧", 1, url("/old/"), "", ""));
        SourcesActivity a = start(SourcesActivity.class, null);
        String json = "{\"sources\":[{\"name\":\"旧\",\"type\":1,\"api\":\"" + url("/old/") + "\"},"
                + "{\"name\":\"新\",\"type\":1,\"api\":\"" + url("/new/") + "\"}]}";
        clipboard(a).setPrimaryClip(ClipData.newPlainText("x", json));
        click(a.findViewById(android.R.id.content), "粘贴导入");
        // The paste dialog opens already filled with the clipboard text.
        assertEquals(json, field(alert()).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已导入 1 个源", toast());
        // The new source is added after the existing one, and the existing order is kept.
        assertEquals(List.of("旧", "新"), names());

        click(a.findViewById(android.R.id.content), "粘贴导入");
        // Spaces around the commas in the first line are tolerated. byKey then finds the type 4
        // and type 3 lines by name and the type 1 line by its api, and the type 3 line's third
        // field lands in ext.
        field(alert()).setText("直播A, 4, " + url("/a.m3u") + "\n扩展B,3," + url("/b.js") + "\n点播C,1," + url("/c/"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已导入 3 个源", toast());
        assertEquals(4, App.engine().sources().byKey("直播A").type);
        assertEquals(url("/b.js"), App.engine().sources().byKey("扩展B").ext);
        assertEquals("点播C", App.engine().sources().byKey(url("/c/")).name);   // a type 1 line's third field is its api

        click(a.findViewById(android.R.id.content), "粘贴导入");
        field(alert()).setText(json);
        press(DialogInterface.BUTTON_POSITIVE);
        // Both JSON entries now exist, so nothing is added and the count stays at 5: one old, one
        // from the first paste and three from the CSV lines.
        assertEquals("解析到 2 个源，但都已存在", toast());
        assertEquals(5, names().size());
    }

    @Test public void job18_subscribeByUrl() {
        sources();
        // The subscription document uses a "sites" array with "key" as the name, unlike the
        // "sources"/"name" shape used by paste import.
        serve("/list.json", "{\"sites\":[{\"key\":\"订阅源\",\"type\":1,\"api\":\"" + url("/vod/") + "\"}]}");
        SourcesActivity a = start(SourcesActivity.class, null);
        click(a.findViewById(android.R.id.content), "订阅");
        field(alert()).setText(url("/list.json"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The fetch finishes off the main thread, so the test polls for the result toast instead
        // of asserting at once.
        waitUntil("subscribed", () -> "已导入 1 个源".equals(toast()));
        assertEquals(List.of("订阅源"), names());
        // The first request the server saw is the subscription address, which shows the list came
        // from the local server.
        assertEquals("/list.json", seen.get(0).getPath());
    }

    @Test public void job18_pickFile() throws Exception {
        sources();
        // A plain text file in the app cache holding one CSV line of type 1.
        File f = new File(app().getCacheDir(), "list.txt");
        Files.write(f.toPath(), ("文件源,1," + url("/x/")).getBytes(StandardCharsets.UTF_8));
        SourcesActivity a = start(SourcesActivity.class, null);
        click(a.findViewById(android.R.id.content), "文件");
        // Clicking the button starts the system document picker for a result; the shadow records
        // the intent instead of launching anything.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // a cancelled picker changes nothing
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(names().isEmpty());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitUntil("file imported", () -> "已导入 1 个源".equals(toast()));
        assertEquals(List.of("文件源"), names());
    }

    /** Job 2 / issue 8: first start lists the samples; each pack adds its sources once. */
    @Test public void job18_builtinAndKidsPacks() {
        // Nothing is seeded here, so the activity starts from its first-start list.
        SourcesActivity a = start(SourcesActivity.class, null);
        List<String> samples = names();
        // The list is passed as the assertion message so that a failure shows what was loaded.
        assertTrue(samples.toString(), samples.size() >= 2 && samples.get(0).equals("示例直播"));
        assertNotNull(find(a.findViewById(R.id.s_list), "示例直播"));

        click(a.findViewById(android.R.id.content), "内置源");
        assertEquals("内置源", title(alert()));
        // The named sources are already in the store while the confirmation dialog is still
        // showing.
        assertTrue(message(alert()).startsWith("已添加内置源"));
        assertTrue(names().containsAll(List.of("红果短剧", "访谈·科普", "兔小贝", "暴风·点播")));
        press(DialogInterface.BUTTON_POSITIVE);
        // A second click finds every built-in source present and says so instead of adding them
        // again.
        click(a.findViewById(android.R.id.content), "内置源");
        assertEquals("这些源都已存在，无需重复添加。", message(alert()));
        press(DialogInterface.BUTTON_POSITIVE);

        // The pack's size is not fixed in the test, so the added count is taken from the store
        // before and after the click and must match the message.
        int before = names().size();
        click(a.findViewById(android.R.id.content), "儿童源");
        int added = names().size() - before;
        assertTrue(added > 0);
        assertTrue(message(alert()).startsWith("已添加 " + added + " 个源"));
        press(DialogInterface.BUTTON_POSITIVE);
        click(a.findViewById(android.R.id.content), "儿童源");
        assertEquals("源包里这些源都已存在，无需重复添加。", message(alert()));
        // The hint's total counts the samples plus both packs.
        assertTrue(((TextView) a.findViewById(R.id.s_hint)).getText().toString().startsWith("共 " + names().size() + " 个源"));
    }

    /** Blank paste, unrecognised text, a non-http subscription and a failed fetch. */
    @Test public void importErrorPaths() {
        sources();
        // A route that answers 500, used below for the failed subscription.
        routes.put("/down", new MockResponse().setResponseCode(500));
        SourcesActivity a = start(SourcesActivity.class, null);
        click(a.findViewById(android.R.id.content), "粘贴导入");
        // Whitespace-only text counts as empty and gets a toast instead of a dialog.
        field(alert()).setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("内容为空，先复制源列表再粘贴", toast());
        click(a.findViewById(android.R.id.content), "粘贴导入");
        // A single word with no separators is neither JSON nor CSV, so the result is reported in a
        // dialog titled with the no-sources message.
        field(alert()).setText("只有一个词");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("没识别到源", title(alert()));

        click(a.findViewById(android.R.id.content), "订阅");
        // A non-http scheme is refused with a toast and no request is made.
        field(alert()).setText("ftp://127.0.0.1/x");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入 http(s) 地址", toast());
        click(a.findViewById(android.R.id.content), "订阅");
        field(alert()).setText(url("/down"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The 500 reply is reported as a fetch failure, and nothing is imported.
        waitUntil("fetch failure", () -> toast().startsWith("拉取失败"));
        assertTrue(names().isEmpty());
    }

    @Test public void job19_exportTextCopyShare() {
        sources(new Source("导出源", 1, url("/e/"), "", url("/")));
        SourcesActivity a = start(SourcesActivity.class, null);
        // The expected text comes from the store's own export, so the dialog must show exactly
        // that text.
        String json = App.engine().sources().exportText();
        click(a.findViewById(android.R.id.content), "导出");
        assertEquals(json, field(alert()).getText().toString());
        assertTrue(json.contains(url("/e/")));
        // The positive button copies the shown text; the neutral button, used below, shares it
        // instead.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(json, clipboard(a).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", toast());

        click(a.findViewById(android.R.id.content), "导出");
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent that carries the same exported text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(json, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void job20_healthCheckRemovesBad() {
        // Only /good/ has a route registered here, so the check should count the /bad/ source as
        // invalid.
        serve("/good/", VOD);
        sources(new Source("好源", 1, url("/good/"), "", ""), new Source("坏源", 1, url("/bad/"), "", ""));
        SourcesActivity a = start(SourcesActivity.class, null);
        click(a.findViewById(android.R.id.content), "体检");
        // A confirmation giving the number of sources comes first, and the check runs only after
        // it is accepted.
        assertTrue(message(alert()).contains("2 个源"));
        press(DialogInterface.BUTTON_POSITIVE);
        // This wait uses an explicit limit of 30, longer than the other waits, because every
        // source is checked.
        waitUntil("check result", 30, () -> "体检结果".equals(title(alert())));
        AlertDialog r = alert();
        assertEquals("可用 1 个\n无效 1 个\n\n无效源：\n· 坏源\n", message(r));
        // The positive button's label carries the invalid count, and pressing it removes those
        // sources.
        assertEquals("清除无效源（1）", r.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已清除 1 个无效源", toast());
        assertEquals(List.of("好源"), names());
        // The removed source's row is also gone from the RecyclerView, not only from the store.
        assertNull(find(a.findViewById(R.id.s_list), "坏源"));
    }

    @Test public void job21_testOneSource() {
        serve("/good/", VOD);
        sources(new Source("好源", 1, url("/good/"), "", ""), new Source("坏源", 1, url("/bad/"), "", ""));
        SourcesActivity a = start(SourcesActivity.class, null);
        rowButton(a, "好源", R.id.i_test);
        waitUntil("test result", () -> "源测试".equals(title(alert())));
        String m = message(alert());
        // VOD supplies one class and one title, so the report lists one category and one item in
        // the first category before the verdict.
        assertTrue(m, m.contains("分类数: 1\n · 电影\n首分类内容: 1 条\n · 测试片") && m.endsWith("结论：可用 ✅"));
        press(DialogInterface.BUTTON_POSITIVE);
        rowButton(a, "坏源", R.id.i_test);
        waitUntil("failure", () -> "源测试".equals(title(alert())));
        assertTrue(message(alert()).startsWith("测试失败 ❌"));
    }

    /** Job 21: re-download a type 3 extension from the local server (boots the JS engine for unload). */
    @Test public void job21_redownloadExtension() {
        // Padding lines are appended until the text reaches at least 220 characters, which clears
        // the 200-character limit stated below.
        StringBuilder code = new StringBuilder("function getConfig() { return {tabs: []}; }\n");
        while (code.length() < 220) code.append("// padding so the download counts as code\n");
        serve("/ext.js", "function getConfig() { return {}; }");
        // A type 3 source whose api, csp_t, is also the key under which extStore caches the file.
        sources(new Source("扩展", 3, "csp_t", url("/ext.js"), ""));
        SourcesActivity a = start(SourcesActivity.class, null);
        // Before any download the row shows the not-cached state.
        assertNotNull(find(a.findViewById(R.id.s_list), "未缓存"));
        // code under 200 characters is refused and nothing is cached
        rowButton(a, "扩展", R.id.i_refresh);
        // toast() is checked for null because the poll can run before any toast appears.
        waitUntil("refused", () -> toast() != null && toast().startsWith("刷新失败") && toast().contains("不像扩展"));
        assertFalse(App.engine().extStore().fileOf("csp_t").exists());

        // Registering the same path again replaces the short body with the padded code.
        serve("/ext.js", code.toString());
        rowButton(a, "扩展", R.id.i_refresh);
        waitUntil("downloaded", 40, () -> "扩展已重新下载".equals(toast()));
        // The cached file holds the downloaded body exactly, and the row then shows the cached
        // state.
        assertEquals(code.toString(), read(App.engine().extStore().fileOf("csp_t")));
        assertNotNull(find(a.findViewById(R.id.s_list), "已下载缓存"));
    }

    /** Job 22 and issue 7: self-test shows ok, cheerio "hi" and the MD5 of "abc"; logs show and copy. */
    @Test public void job22_selftestAndLogs() {
        sources();
        SourcesActivity a = start(SourcesActivity.class, null);
        click(a.findViewById(android.R.id.content), "自检");
        // The self-test runs off the main thread and gets the longest wait in the class, 60.
        waitUntil("selftest", 60, () -> "引擎自检结果".equals(title(alert())));
        String m = message(alert());
        assertTrue(m, m.contains("\"ok\":true") && m.contains("\"cheerio\":\"hi\"")
                && m.contains("\"md5\":\"900150983cd24fb0d6963f7d28e17f72\""));
        press(DialogInterface.BUTTON_POSITIVE);

        click(a.findViewById(android.R.id.content), "日志");
        assertEquals("运行日志", title(alert()));
        assertTrue(message(alert()).contains("运行时就绪"));
        // The log dialog's neutral button copies the log text to the clipboard.
        press(DialogInterface.BUTTON_NEUTRAL);
        String copied = clipboard(a).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("运行时就绪"));
    }

    // ---- helpers ----

    private List<String> names() {
        // Names come out in store order, so list equality checks order as well as contents.
        List<String> out = new ArrayList<>();
        for (Source s : App.engine().sources().list()) out.add(s.name);
        return out;
    }

    /**
     * Opens the add dialog, fills all four fields, including empty ones, and saves; the outcome is
     * read from the toast by the caller.
     */
    private void fillSource(SourcesActivity a, String name, String type, String api, String ext) {
        click(a.findViewById(android.R.id.content), "添加");
        AlertDialog d = alert();
        ((EditText) d.findViewById(R.id.f_name)).setText(name);
        ((EditText) d.findViewById(R.id.f_type)).setText(type);
        ((EditText) d.findViewById(R.id.f_api)).setText(api);
        ((EditText) d.findViewById(R.id.f_ext)).setText(ext);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Calls idle() first so the list is laid out. Only rows currently attached to the RecyclerView
     * are searched, and the test fails if no row has the given name.
     */
    private static void rowButton(SourcesActivity a, String name, int button) {
        idle();
        RecyclerView rv = a.findViewById(R.id.s_list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.i_name)).getText().toString().equals(name)) {
                row.findViewById(button).performClick();
                idle();
                return;
            }
        }
        fail("no row " + name);
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A ProgressDialog is itself an AlertDialog, so it is excluded so that a progress dialog
        // is not read as a result. Returning null when nothing is showing lets waitUntil
        // predicates poll safely through title().
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * Returns "" for a null dialog so that polling before a dialog appears compares strings
     * instead of throwing.
     */
    private static String title(AlertDialog d) { return d == null ? "" : String.valueOf(shadowOf(d).getTitle()); }

    /**
     * Unlike title(), this needs a non-null dialog; String.valueOf turns a missing message into
     * the text "null".
     */
    private static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    private static void press(int which) {
        // Throws a NullPointerException when no AlertDialog is showing, which fails the test at
        // the step that expected one.
        alert().getButton(which).performClick();
        idle();
    }

    /**
     * Finds the dialog's input field by searching its decor view with editText.
     */
    private static EditText field(Dialog d) { return editText(d.getWindow().getDecorView()); }

    private static ClipboardManager clipboard(Activity a) {
        return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Wraps any read failure in an unchecked exception so that callers need no throws clause.
     */
    private static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
