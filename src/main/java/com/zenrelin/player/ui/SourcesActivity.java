/*
 * Lets the user manage the engine's source list. A RecyclerView shows every source from
 * engine.sources(), and buttons add, edit, delete, import, export, health-check and self-test
 * them. Imports come from pasted text, bundled asset packs, a remote URL or a picked file. Any
 * path that changes the store ends with refresh(), which re-reads the list into the adapter and
 * the hint text. Work that may block goes through engine.run, with a result callback and an error
 * callback. Pasted, fetched and file text all end in doImport. The health check runs on its own
 * threads and shares the checking and checkCancelled flags and badSources with the UI thread.
 */
package com.zenrelin.player.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Engine;
import com.zenrelin.player.core.Log;
import com.zenrelin.player.core.Models;
import com.zenrelin.player.core.Prefs;
import com.zenrelin.player.core.Source;
import com.zenrelin.player.core.SourceStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** 源管理：全量增删改查 + 多方式导入(粘贴/内置/URL/文件) + 导出 + 测试 + 日志。 */
public class SourcesActivity extends AppCompatActivity {

    /**
     * Request code for the file picker; onActivityResult ignores any result carrying a different
     * code.
     */
    private static final int REQ_FILE = 1001;

    /**
     * Set once in onCreate from App.engine(); every list read, import, removal and source call
     * goes through it.
     */
    private Engine engine;
    private Adapter adapter;
    /**
     * Summary line above the list, rewritten by refresh() with the current source count.
     */
    private TextView hint;

    // 源体检相关
    private final List<Source> badSources = new ArrayList<>();
    /**
     * True from runCheck until the coordinator thread has waited out all workers; checkSources
     * refuses to start another run meanwhile. It is volatile because a background thread writes it
     * and the UI thread reads it.
     */
    private volatile boolean checking = false;
    /**
     * Set by the progress dialog's stop button and polled by each worker before it claims the next
     * index. Calls already in flight still finish, but no new ones start. showCheckResult also
     * reads it to mark the result as stopped.
     */
    private volatile boolean checkCancelled = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_sources);
        // Compares the saved theme preference with the current night mode before any views are
        // bound.
        ensureThemeFix();
        engine = App.engine();
        hint = findViewById(R.id.s_hint);
        RecyclerView rv = findViewById(R.id.s_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before the refresh() at the end of onCreate submits the first
        // list.
        rv.setAdapter(adapter = new Adapter());

        // Passing null opens the dialog in add mode; list rows pass their own source to edit it.
        findViewById(R.id.s_add).setOnClickListener(v -> editDialog(null));
        findViewById(R.id.s_paste).setOnClickListener(v -> importDialog());
        findViewById(R.id.s_builtin).setOnClickListener(v -> importBuiltinPack());
        findViewById(R.id.s_kids).setOnClickListener(v -> importKidsPack());
        findViewById(R.id.s_url).setOnClickListener(v -> subscribeDialog());
        findViewById(R.id.s_file).setOnClickListener(v -> pickFile());
        findViewById(R.id.s_export).setOnClickListener(v -> exportDialog());
        findViewById(R.id.s_check).setOnClickListener(v -> checkSources());
        findViewById(R.id.s_selftest).setOnClickListener(v -> selftest());
        findViewById(R.id.s_logs).setOnClickListener(v -> logsDialog());
        refresh();
    }

    /**
     * Re-reads the whole list from the store instead of patching the adapter, so every add,
     * removal or import shows up.
     */
    private void refresh() {
        List<Source> list = engine.sources().list();
        adapter.submit(list);
        hint.setText("共 " + list.size() + " 个源 · 支持 XPTV 源列表格式（name/type/api/ext/site）\n"
                + "type 1/2=点播接口  3=XPTV 扩展(JS)  4=m3u 直播");
    }

    /** 手动新增/编辑单个源。 */
    private void editDialog(Source origin) {
        // Inflated with a null parent because the AlertDialog takes ownership of the view.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_source, null);
        EditText fName = v.findViewById(R.id.f_name);
        EditText fType = v.findViewById(R.id.f_type);
        EditText fApi  = v.findViewById(R.id.f_api);
        EditText fExt  = v.findViewById(R.id.f_ext);
        EditText fSite = v.findViewById(R.id.f_site);
        // In edit mode the fields start from the existing source, with type shown as its integer.
        if (origin != null) {
            fName.setText(origin.name);
            fType.setText(String.valueOf(origin.type));
            fApi.setText(origin.api);
            fExt.setText(origin.ext);
            fSite.setText(origin.site);
        }
        new AlertDialog.Builder(this)
                .setTitle(origin == null ? "添加源" : "编辑源")
                .setView(v)
                .setPositiveButton("保存", (d, w) -> {
                    // A new Source is always built, even when editing, so any field cleared in the
                    // form is saved as an empty string.
                    Source s = new Source();
                    s.name = fName.getText().toString().trim();
                    s.type = parseType(fType.getText().toString());
                    s.api  = fApi.getText().toString().trim();
                    s.ext  = fExt.getText().toString().trim();
                    s.site = fSite.getText().toString().trim();
                    // Returning from the click handler still closes the dialog, so a rejected save
                    // discards what was typed.
                    if (s.name.isEmpty() || s.api.isEmpty()) {
                        Ui.toast(this, "名称与 api 必填");
                        return;
                    }
                    // The form requires ext only for types 3 and 4; types 1 and 2 may leave it
                    // empty.
                    if ((s.type == 3 || s.type == 4) && s.ext.isEmpty()) {
                        Ui.toast(this, "type " + s.type + " 必须填写 ext");
                        return;
                    }
                    // When the edit changes key(), the entry under the old key is removed before
                    // saving, so the edit does not leave a second entry behind. With an unchanged
                    // key the save goes straight to addOrUpdate.
                    if (origin != null && !origin.key().equals(s.key()))
                        engine.sources().remove(origin.key());
                    engine.sources().addOrUpdate(s);
                    refresh();
                    Ui.toast(this, "已保存");
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Parses through double, so "3.0" gives 3 and " 4 " gives 4. Anything unparsable, including an
     * empty field, falls back to 3.
     */
    private int parseType(String t) {
        try { return (int) Double.parseDouble(t.trim()); } catch (Exception e) { return 3; }
    }

    /** 一键导入内置源包（presets/builtin.json）。 */
    private void importBuiltinPack() {
        // The long message appears only when at least one source in the pack was new.
        importAssetPack("presets/builtin.json", "内置源",
                "已添加内置源。\n\n"
                + "· 红果短剧：短剧聚合（真实红果内容需登录，这里用公开短剧 CMS）\n"
                + "· 访谈·科普：纪录片 / 十三邀 / 圆桌派 / 一席 / 航拍中国 / 地球脉动\n"
                + "· 兔小贝：儿歌 / 故事 / 国学 / 启蒙\n"
                + "· 暴风·点播：通用影视\n\n"
                + "导入后在左侧抽屉顶部切换到对应源即可。");
    }

    /**
     * Reads the whole asset into memory, decodes it as UTF-8 and passes it to importText. The
     * returned count chooses between the success text and the "already present" text.
     */
    private void importAssetPack(String assetPath, String title, String okMsg) {
        try {
            InputStream is = getAssets().open(assetPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            String json = new String(bos.toByteArray(), "UTF-8");
            int added = engine.sources().importText(json);
            refresh();
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(added > 0 ? okMsg : "这些源都已存在，无需重复添加。")
                    .setPositiveButton("知道了", null).show();
        } catch (Throwable t) {
            // Any failure, such as a missing asset or an exception from importText, ends in a
            // toast with the exception message.
            Ui.toast(this, "导入失败：" + t.getMessage());
        }
    }

    /** 儿童教育源包（presets/kids.json）。 */
    private void importKidsPack() {
        // Repeats importAssetPack's read-and-import steps inline; unlike it, the success message
        // states how many sources were added.
        try {
            InputStream is = getAssets().open("presets/kids.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            String json = new String(bos.toByteArray(), "UTF-8");
            int added = engine.sources().importText(json);
            refresh();
            new AlertDialog.Builder(this).setTitle("儿童教育源包")
                    .setMessage(added > 0
                            ? "已添加 " + added + " 个源。\n\n用法建议：\n"
                            + "· 儿歌/绘本/动画：直接浏览对应源的「动画片 / 动漫」分类\n"
                            + "· 斑马英语、小小优趣等课程：用「网盘·*」源搜索关键词\n"
                            + "  推荐词：斑马英语、斑马AI课、小小优趣、叽里呱啦、洪恩识字、贝乐虎儿歌、宝宝巴士、Super Simple Songs"
                            : "源包里这些源都已存在，无需重复添加。")
                    .setPositiveButton("知道了", null).show();
        } catch (Throwable t) {
            Ui.toast(this, "导入失败：" + t.getMessage());
        }
    }

    // ---------------- 多方式导入 ----------------

    private void importDialog() {
        // Built in code, with the same input styling as the export and subscribe dialogs.
        EditText et = new EditText(this);
        et.setHint("粘贴 XPTV 源列表 JSON，或每行「名称,类型,ext」");
        et.setMinLines(6);
        et.setBackgroundResource(R.drawable.bg_input);
        et.setTextColor(getResources().getColor(R.color.text));
        et.setPadding(24, 24, 24, 24);
        // 若剪贴板有内容，自动填入
        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Prefills from the clipboard only when its first item has more than two characters;
        // otherwise the hint stays visible. coerceToText also turns URI or intent clips into text.
        if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount() > 0) {
            CharSequence txt = cb.getPrimaryClip().getItemAt(0).coerceToText(this);
            if (txt != null && txt.length() > 2) et.setText(txt.toString());
        }
        new AlertDialog.Builder(this).setTitle("粘贴导入源").setView(et)
                .setPositiveButton("导入", (d, w) -> doImport(et.getText().toString()))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Shared end point for paste, URL and file imports. The text is parsed here only to choose the
     * outcome: nothing entered, sources added, sources found but all duplicates, or nothing
     * recognised, which shows the format help.
     */
    private void doImport(String text) {
        List<Source> parsed = new ArrayList<>();
        SourceStore.parseInto(parsed, text);
        // Only blank text stops here; non-blank text that parses to nothing still goes through
        // importText and ends at the format help dialog.
        if (parsed.isEmpty() && (text == null || text.trim().isEmpty())) {
            Ui.toast(this, "内容为空，先复制源列表再粘贴");
            return;
        }
        // importText parses the text itself; the local parsed list only drives the messages below.
        int added = engine.sources().importText(text);
        refresh();
        if (added > 0) {
            Ui.toast(this, "已导入 " + added + " 个源");
        } else if (!parsed.isEmpty()) {
            Ui.toast(this, "解析到 " + parsed.size() + " 个源，但都已存在");
        } else {
            new AlertDialog.Builder(this).setTitle("没识别到源")
                    .setMessage("支持的格式：\n"
                            + "· XPTV 列表：{\"sources\":[{\"name\":\"名称\",\"type\":3,\"api\":\"csp_xxx\",\"ext\":\"https://…/xxx.js\"}]}\n"
                            + "· TVBox/XPTV 订阅：{\"sites\":[{\"key\":\"csp_xxx\",\"name\":\"名称\",\"type\":3,\"ext\":\"https://…\"}]}\n"
                            + "· 直接数组：[{…},{…}]\n"
                            + "· 逐行文本：名称,类型,扩展地址")
                    .setPositiveButton("知道了", null).show();
        }
    }

    private void subscribeDialog() {
        EditText et = new EditText(this);
        et.setHint("https://example.com/xptv.json");
        et.setSingleLine(true);
        et.setBackgroundResource(R.drawable.bg_input);
        et.setTextColor(getResources().getColor(R.color.text));
        et.setPadding(24, 24, 24, 24);
        new AlertDialog.Builder(this).setTitle("订阅导入（远程源列表）").setView(et)
                .setPositiveButton("拉取", (d, w) -> {
                    String url = et.getText().toString().trim();
                    // Only the prefix is checked, so both http and https pass, and malformed
                    // addresses fail later inside the fetch.
                    if (!url.startsWith("http")) { Ui.toast(this, "请输入 http(s) 地址"); return; }
                    Ui.toast(this, "正在拉取…");
                    // The fetched body goes straight to doImport; a failed fetch shows a toast
                    // with the exception message.
                    engine.run(() -> engine.http().getText(url), this::doImport,
                            e -> Ui.toast(this, "拉取失败：" + e.getMessage()));
                })
                .setNegativeButton("取消", null).show();
    }

    private void pickFile() {
        try {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and any MIME type lets the user choose
            // any file that can be opened as a stream. The result comes back through
            // onActivityResult.
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            startActivityForResult(it, REQ_FILE);
        } catch (Exception e) {
            // Reached when starting the picker throws, for example when no activity handles the
            // intent.
            Ui.toast(this, "无法打开文件选择器");
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled picker and results without a content URI.
        if (req != REQ_FILE || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The read runs inside engine.run. Checked IO exceptions are wrapped in RuntimeException
        // so the lambda can throw them and they reach the error callback.
        engine.run(() -> {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                // Always decoded as UTF-8, whatever the file's own encoding.
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) { throw new RuntimeException(e); }
        }, this::doImport, e -> Ui.toast(this, "读取文件失败：" + e.getMessage()));
    }

    // ---------------- 导出 ----------------

    private void exportDialog() {
        // Captured once when the dialog opens. Copy and Share both send this string, not the
        // EditText contents, so edits made in the box are not exported.
        String json = engine.sources().exportText();
        EditText et = new EditText(this);
        et.setText(json);
        et.setMinLines(6);
        et.setBackgroundResource(R.drawable.bg_input);
        et.setTextColor(getResources().getColor(R.color.text));
        et.setPadding(24, 24, 24, 24);
        new AlertDialog.Builder(this).setTitle("导出源列表（可复制/分享）").setView(et)
                .setPositiveButton("复制", (d, w) -> {
                    ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("xptv-sources", json));
                    Ui.toast(this, "已复制到剪贴板");
                })
                .setNeutralButton("分享", (d, w) -> {
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_TEXT, json);
                    startActivity(Intent.createChooser(it, "分享源列表"));
                })
                .setNegativeButton("关闭", null).show();
    }

    // ---------------- 源体检 ----------------

    /**
     * 检测所有源是否可用（调用 getConfig 与首个分类的 getCards），找出无效源。
     * 支持进度对话框、取消、一键清除无效源。
     */
    private void checkSources() {
        // Blocks a second run while workers from the first may still be active.
        if (checking) { Ui.toast(this, "正在检测中…"); return; }
        // The list read here is the one passed to runCheck, so sources added after confirming are
        // not checked.
        List<Source> all = engine.sources().list();
        if (all.isEmpty()) { Ui.toast(this, "还没有任何源"); return; }
        new AlertDialog.Builder(this).setTitle("源体检")
                .setMessage("将依次检测 " + all.size() + " 个源（调用各源 getConfig，约需 1~3 分钟）。\n"
                        + "检测完成后可一键清除无效源。")
                .setPositiveButton("开始检测", (d, w) -> runCheck(all))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Resets the shared flag and results on the UI thread and shows the progress dialog. It then
     * starts a coordinator thread that launches four workers and waits for them.
     */
    private void runCheck(List<Source> all) {
        checking = true;
        checkCancelled = false;
        badSources.clear();

        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("正在检测源");
        pd.setMessage("准备中…");
        // Back presses and outside touches do not close it; the stop button's handler sets
        // checkCancelled.
        pd.setCancelable(false);
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "停止", (d, w) -> checkCancelled = true);
        pd.show();

        new Thread(() -> {
            // 4 线程并发检测，共享游标（线程安全）
            AtomicInteger okCount = new AtomicInteger(0);
            List<Source> badList = Collections.synchronizedList(new ArrayList<>());
            // Each worker claims the next index with getAndIncrement, so every source goes to
            // exactly one worker. With 10 sources, indices 0 to 9 are handed out, and any worker
            // that draws 10 or more exits.
            AtomicInteger cursor = new AtomicInteger(0);
            int total = all.size();
            final int N_THREADS = 4;
            // Counted down once per worker in its finally block, so the coordinator is released
            // even if a worker's loop ends by an exception.
            CountDownLatch latch = new CountDownLatch(N_THREADS);

            for (int i = 0; i < N_THREADS; i++) {
                new Thread(() -> {
                    try {
                        while (!checkCancelled) {
                            int idx = cursor.getAndIncrement();
                            if (idx >= total) break;
                            Source s = all.get(idx);
                            // Progress text is posted to the UI thread with the index and source
                            // claimed in this pass. Posts from different workers can arrive out of
                            // order.
                            runOnUiThread(() -> pd.setMessage("(" + (idx + 1) + "/" + total + ") " + s.name));
                            try {
                                // A source passes only if getConfig and one page-1 getCards call
                                // both complete without throwing; the cards returned are not
                                // inspected.
                                List<Models.Tab> tabs = Models.tabs(engine.call(s, "getConfig", new JsonObject()));
                                // 用第一个分类（没有则用空参数）尝试取内容
                                JsonObject ext = !tabs.isEmpty() && tabs.get(0).ext != null
                                        ? tabs.get(0).ext.deepCopy() : new JsonObject();
                                // The first tab's ext is deep-copied before page is added, so the
                                // parsed tab is not changed. With no tabs or no ext, an object
                                // holding only page 1 is sent.
                                ext.addProperty("page", 1);
                                engine.call(s, "getCards", ext);
                                okCount.incrementAndGet();
                            } catch (Throwable t) {
                                // Any Throwable counts the source as bad; the reason goes only to
                                // the log.
                                badList.add(s);
                                Log.d("check", "无效源 " + s.name + "：" + t.getMessage());
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }).start();
            }

            // 等待所有线程完成，然后汇报
            try { latch.await(); } catch (InterruptedException ignored) {}
            // Read after the latch wait, so it includes every worker's successes.
            int ok = okCount.get();
            // Cleared before the result dialog shows, so a new check can be started while it is
            // open.
            checking = false;
            // badSources is only rewritten here on the UI thread, so the clear button acts on this
            // run's findings.
            runOnUiThread(() -> {
                // A failure while dismissing is ignored so the results still appear.
                try { pd.dismiss(); } catch (Throwable ignored) {}
                badSources.clear();
                badSources.addAll(badList);
                if (!isFinishing() && !isDestroyed()) showCheckResult(ok, badList);   // 页面已关：不弹窗
            });
        }, "xptv-check").start();
    }

    /**
     * Lists at most 15 bad names. With 20 bad sources, names 1 to 15 are shown, then a line
     * counting the other 5.
     */
    private void showCheckResult(int ok, List<Source> bad) {
        StringBuilder msg = new StringBuilder();
        msg.append("可用 ").append(ok).append(" 个");
        // After a stop, unchecked sources appear in neither count, so ok plus bad can be lower
        // than the total.
        if (checkCancelled) msg.append("（已手动停止）");
        msg.append("\n无效 ").append(bad.size()).append(" 个");
        if (!bad.isEmpty()) {
            msg.append("\n\n无效源：\n");
            int show = Math.min(bad.size(), 15);
            for (int i = 0; i < show; i++) {
                msg.append("· ").append(bad.get(i).name).append('\n');
            }
            if (bad.size() > show) msg.append("… 其余 ").append(bad.size() - show).append(" 个");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("体检结果")
                .setMessage(msg.toString())
                .setNegativeButton("关闭", null);
        // The clear button is added only when there is something to remove.
        if (!bad.isEmpty()) {
            builder.setPositiveButton("清除无效源（" + bad.size() + "）",
                    (d, w) -> clearBadSources());
        }
        builder.show();
    }

    private void clearBadSources() {
        if (badSources.isEmpty()) return;
        int count = 0;
        // Iterates over a copy and counts only removals for which remove returned true, so sources
        // already deleted elsewhere are not counted.
        for (Source s : new ArrayList<>(badSources)) {
            if (engine.sources().remove(s.key())) count++;
        }
        badSources.clear();
        refresh();
        Ui.toast(this, "已清除 " + count + " 个无效源");
    }

    // ---------------- 自检 / 日志 ----------------

    private void selftest() {
        Ui.toast(this, "正在自检引擎…");
        // Runs the quick self-test and reads the engine stats in one engine.run call. Both are
        // shown as raw JSON text separated by a blank line.
        engine.run(() -> {
            JsonObject r = engine.quick().selftest();
            JsonObject stats = engine.stats();
            return r.toString() + "\n\n" + stats.toString();
        }, s -> new AlertDialog.Builder(this).setTitle("引擎自检结果").setMessage(s)
                        .setPositiveButton("知道了", null).show(),
                e -> new AlertDialog.Builder(this).setTitle("引擎自检结果")
                        .setMessage("自检失败：" + e.getMessage())
                        .setPositiveButton("知道了", null).show());
    }

    private void logsDialog() {
        StringBuilder sb = new StringBuilder();
        for (String line : Log.dump()) sb.append(line).append('\n');
        // An empty dump shows a placeholder line instead of an empty dialog.
        if (sb.length() == 0) sb.append("暂无日志");
        String text = sb.toString();
        // The dialog shows only the last 20000 characters so the newest lines stay visible, while
        // Copy puts the full text on the clipboard.
        new AlertDialog.Builder(this).setTitle("运行日志")
                .setMessage(text.length() > 20000 ? text.substring(text.length() - 20000) : text)
                .setPositiveButton("关闭", null)
                .setNeutralButton("复制", (d, w) -> {
                    ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("xptv-log", text));
                }).show();
    }

    /**
     * 测试单个源：调用 getConfig + 首个分类的 getCards，汇报分类数、
     * 首分类内容条数与示例标题，用于快速验证源是否可用。
     */
    private void testSource(Source s) {
        Ui.toast(this, "正在测试「" + s.name + "」…");
        // Follows the same getConfig then page-1 getCards sequence as the health check. It reports
        // up to 8 tab names, the first tab's card count and up to 3 card titles.
        engine.run(() -> {
            List<Models.Tab> tabs = Models.tabs(engine.call(s, "getConfig", new JsonObject()));
            StringBuilder sb = new StringBuilder();
            sb.append("源: ").append(s.name).append("（类型 ").append(s.type).append("）\n");
            sb.append("分类数: ").append(tabs.size()).append('\n');
            for (int i = 0; i < Math.min(8, tabs.size()); i++)
                sb.append(" · ").append(tabs.get(i).name).append('\n');
            int first = 0;
            // With no tabs, getCards is never called and first stays 0, which leads to the
            // reachable-but-empty verdict.
            if (!tabs.isEmpty()) {
                JsonObject ext = tabs.get(0).ext != null ? tabs.get(0).ext.deepCopy() : new JsonObject();
                ext.addProperty("page", 1);
                List<Models.Card> cards = Models.cards(engine.call(s, "getCards", ext));
                first = cards.size();
                sb.append("首分类内容: ").append(first).append(" 条\n");
                for (int i = 0; i < Math.min(3, cards.size()); i++)
                    sb.append(" · ").append(cards.get(i).name).append('\n');
            }
            // Zero cards gives the warning verdict; only a thrown exception reaches the failure
            // dialog.
            sb.append(first > 0 ? "\n结论：可用 ✅" : "\n结论：接口可访问但没有内容 ⚠️");
            return sb.toString();
        }, msg -> { if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this).setTitle("源测试").setMessage(msg)
                        .setPositiveButton("知道了", null).show(); },
                e -> { if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this).setTitle("源测试")
                        .setMessage("测试失败 ❌\n" + e.getMessage())
                        .setPositiveButton("知道了", null).show(); });
    }

    private static String rootMsg(Throwable t) {
        // Prefers the direct cause's message when a cause exists. String.valueOf turns a null
        // message into the text "null".
        Throwable r = t.getCause() != null ? t.getCause() : t;
        return String.valueOf(r.getMessage());
    }

    /** 按偏好主题修正当前界面的日夜模式。 */
    private void ensureThemeFix() {
        try {
            // A saved THEME_DARK means night and THEME_LIGHT means day; any other value returns
            // without touching the theme.
            int saved = Prefs.theme(this);
            int wantNight;
            if (saved == Prefs.THEME_DARK) wantNight = android.content.res.Configuration.UI_MODE_NIGHT_YES;
            else if (saved == Prefs.THEME_LIGHT) wantNight = android.content.res.Configuration.UI_MODE_NIGHT_NO;
            else return;
            // uiMode is masked to its night bits before the comparison, and applyTheme runs only
            // when they differ from the saved choice.
            int cur = getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            if (cur != wantNight) App.applyTheme(saved);
        } catch (Throwable ignored) {}
    }

    // ---------------- 列表适配器 ----------------

    class Adapter extends RecyclerView.Adapter<Adapter.H> {
        /**
         * The adapter's own copy of the store's list; submit replaces it wholesale and redraws
         * every row.
         */
        private final List<Source> items = new ArrayList<>();
        void submit(List<Source> l) { items.clear(); items.addAll(l); notifyDataSetChanged(); }
        @Override public H onCreateViewHolder(ViewGroup p, int vt) {
            return new H(LayoutInflater.from(p.getContext()).inflate(R.layout.item_source, p, false));
        }
        @Override public void onBindViewHolder(H h, int i) {
            Source s = items.get(i);
            h.name.setText(s.name);
            // 完整展示源信息：类型 + 所有非空字段（多行，省略过长值）
            StringBuilder sb = new StringBuilder();
            sb.append("类型 ").append(s.type).append(" · ").append(s.typeName());
            appendLine(sb, "api: ", s.api);
            appendLine(sb, "ext: ", s.ext);
            appendLine(sb, "site: ", s.site);
            // Only type 3 rows show extension state, and a bundled copy matched by api is reported
            // ahead of a downloaded cache.
            if (s.type == 3) {
                String cache = engine.extStore().hasBundled(s.api) ? "内置适配版（随 APK 更新）"
                        : engine.extStore().hasCache(s) ? "已下载缓存（可离线复用）"
                        : "未缓存";
                sb.append("\n扩展: ").append(cache);
            }
            h.info.setText(sb.toString());
            // The re-download button is shown only for type 3 sources.
            h.refresh.setVisibility(s.type == 3 ? View.VISIBLE : View.GONE);
            h.edit.setOnClickListener(v -> editDialog(s));
            // Deletion removes by key() after confirmation and then reloads the whole list.
            h.del.setOnClickListener(v -> new AlertDialog.Builder(SourcesActivity.this)
                    .setTitle("删除源").setMessage("确定删除「" + s.name + "」？")
                    .setPositiveButton("删除", (d, w) -> { engine.sources().remove(s.key()); refresh(); })
                    .setNegativeButton("取消", null).show());
            // The reload runs through engine.run. Success and failure both call refresh so the
            // row's cache line is redrawn.
            h.refresh.setOnClickListener(v -> engine.run(() -> { engine.quick().reload(s); return "ok"; },
                    ok -> { Ui.toast(SourcesActivity.this, "扩展已重新下载"); refresh(); },
                    e -> { Ui.toast(SourcesActivity.this, "刷新失败：" + e.getMessage()); refresh(); }));
            h.test.setOnClickListener(v -> testSource(s));
        }
        private void appendLine(StringBuilder sb, String label, String val) {
            if (val == null || val.isEmpty()) return;
            // Values longer than 90 characters are cut to their first 90 plus an ellipsis; null or
            // empty values add no line.
            sb.append("\n").append(label).append(val.length() > 90 ? val.substring(0, 90) + "…" : val);
        }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Keeps a row's views after one lookup so binding does not search for them again.
         */
        class H extends RecyclerView.ViewHolder {
            final TextView name, info; final Button edit, refresh, test, del;
            H(View v) {
                super(v);
                name = v.findViewById(R.id.i_name);
                info = v.findViewById(R.id.i_info);
                edit = v.findViewById(R.id.i_edit);
                refresh = v.findViewById(R.id.i_refresh);
                test = v.findViewById(R.id.i_test);
                del = v.findViewById(R.id.i_delete);
            }
        }
    }
}
