/*
 * Builds the settings page in code. render clears the container and adds section titles and
 * clickable rows, each showing its current value from PlaybackPrefs, Prefs or PlaybackCache.
 * Toggle rows write the inverted value through a Flag. Other rows open a dialog whose save or
 * choice writes the preference and calls render again so the rows show the new values. onResume
 * re-renders, and a theme change saves and applies the mode, then recreates the activity.
 */
package com.zenrelin.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrelin.player.App;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Http;
import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.PlaybackPrefs;
import com.zenrelin.player.core.Prefs;

/** 设置页：每行显示当前值，点按修改（开关行直接切换「开/关」）。 */
public class SettingsActivity extends AppCompatActivity {

    private static final String[] THEMES = {"跟随系统", "浅色", "深色"};   // 下标 = 主题值 + 1

    private LinearLayout box;

    /**
     * Receives a toggle's new value. Each caller writes its preference; the DoH row also switches
     * Http at once.
     */
    private interface Flag { void set(boolean v); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        // Rows are not built here; onResume's render produces the first display as well.
        findViewById(R.id.st_back).setOnClickListener(v -> finish());
        box = findViewById(R.id.st_container);
    }

    @Override protected void onResume() {
        super.onResume();
        render();   // 返回时刷新（如缓存大小）
    }

    private int dp(int v) { return Ui.dp(this, v); }

    /** 重建全部设置行 */
    private void render() {
        // Clearing first keeps rows from piling up, since render runs on every resume and after
        // each change.
        box.removeAllViews();
        title("播放");
        // Seek mode is stored as 1 for keyframe seeking and 0 otherwise, so the toggle maps true
        // to 1.
        toggle("后台继续播放", PlaybackPrefs.backgroundAudio(this), v -> PlaybackPrefs.setBackgroundAudio(this, v));
        toggle("关键帧快速拖动", PlaybackPrefs.seekMode(this) == 1, v -> PlaybackPrefs.setSeekMode(this, v ? 1 : 0));
        toggle("双连接加速", PlaybackPrefs.dualRange(this), v -> PlaybackPrefs.setDualRange(this, v));
        toggle("广告跳过", PlaybackPrefs.adSkip(this), v -> PlaybackPrefs.setAdSkip(this, v));
        int intro = PlaybackPrefs.introSkip(this);
        row("跳过片头", intro > 0 ? intro + " 秒" : "关", this::editIntroSkip);
        toggle("自动连播", PlaybackPrefs.autoNext(this), v -> PlaybackPrefs.setAutoNext(this, v));
        toggle("自适应码率", PlaybackPrefs.adaptive(this), v -> PlaybackPrefs.setAdaptive(this, v));
        // Buffer and quality rows show the PlaybackPrefs name for the stored index, which the
        // dialogs below list in the same order.
        row("播放缓冲", PlaybackPrefs.bufferName(PlaybackPrefs.bufferPreset(this)), this::chooseBuffer);
        row("清晰度上限", PlaybackPrefs.capName(PlaybackPrefs.qualityCap(this)), this::chooseQuality);
        row("区段预热", PlaybackPrefs.prefetchModeName(PlaybackPrefs.prefetchMode(this)), this::choosePrefetch);
        title("网络");
        toggle("DoH 解析兜底", PlaybackPrefs.doh(this), v -> { PlaybackPrefs.setDoh(this, v); Http.setDohEnabled(v); });
        String proxy = Prefs.imgProxyBase(this);
        row("封面代理", proxy.isEmpty() ? "关" : proxy, this::editProxy);
        title("外观与缓存");
        row("主题", THEMES[themeIndex()], this::chooseTheme);
        row("清除视频缓存", PlaybackCache.sizeText(this), this::confirmClearVideoCache);
        // An empty value shows the label alone, without the colon.
        row("离线缓存", "", () -> startActivity(new Intent(this, OfflineActivity.class)));
    }

    private void title(String text) {
        TextView h = new TextView(this);
        h.setText(text);
        h.setTextSize(13);
        h.setTextColor(getResources().getColor(R.color.text_dim));
        h.setPadding(dp(6), dp(12), dp(10), dp(6));
        box.addView(h);
    }

    /** 开关行：点按取反、写回并刷新 */
    private void toggle(String label, boolean on, Flag f) {
        // on is the value captured when the row was built. Because render replaces the row after
        // each click, the next click inverts the fresh value.
        row(label, on ? "开" : "关", () -> { f.set(!on); render(); });
    }

    /** 一行设置（同抽屉行样式）：「名称：当前值」 */
    private void row(String label, String value, Runnable act) {
        TextView row = new TextView(this);
        row.setText(value.isEmpty() ? label : label + "：" + value);
        row.setTextSize(14);
        row.setTextColor(getResources().getColor(R.color.text));
        row.setBackgroundResource(R.drawable.bg_drawer_item);
        row.setClickable(true); row.setFocusable(true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        lp.bottomMargin = dp(2);
        row.setLayoutParams(lp);
        row.setOnClickListener(v -> act.run());
        box.addView(row);
    }

    /** 跳过片头秒数；0 = 不跳 */
    private void editIntroSkip() {
        // The field starts with the saved seconds and accepts digits only.
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setText(String.valueOf(PlaybackPrefs.introSkip(this)));
        et.setBackgroundResource(R.drawable.bg_input);
        et.setTextColor(getResources().getColor(R.color.text));
        et.setPadding(dp(18), dp(18), dp(18), dp(18));
        new AlertDialog.Builder(this).setTitle("跳过片头（秒）")
                .setMessage("从头播放时跳到该秒数；有续播进度时以进度为准。0 或留空表示不跳过。")
                .setView(et)
                .setPositiveButton("保存", (d, w) -> {
                    int s = 0;
                    // Empty input, or a number too large for an int such as 99999999999, leaves s
                    // at 0, which means no skip.
                    try { s = Integer.parseInt(et.getText().toString().trim()); } catch (NumberFormatException ignored) {}
                    PlaybackPrefs.setIntroSkip(this, s);
                    render();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 选区段预热策略（下标即策略值） */
    private void choosePrefetch() {
        // Three names for mode values 0 to 2. The clicked index w is stored directly as the mode.
        final String[] names = new String[3];
        for (int i = 0; i < names.length; i++) names[i] = PlaybackPrefs.prefetchModeName(i);
        new AlertDialog.Builder(this).setTitle("区段预热").setSingleChoiceItems(names, PlaybackPrefs.prefetchMode(this), (d, w) -> {
            PlaybackPrefs.setPrefetchMode(this, w); d.dismiss(); render();
        }).setNegativeButton("取消", null).show();
    }

    /** 浅色/深色以外的值都按跟随系统 */
    private int themeIndex() { int t = Prefs.theme(this); return t == Prefs.THEME_LIGHT || t == Prefs.THEME_DARK ? t + 1 : 0; }

    /** 选主题；setThemeMode 会重建本页 */
    private void chooseTheme() {
        new AlertDialog.Builder(this).setTitle("主题").setSingleChoiceItems(THEMES, themeIndex(), (d, w) -> {
            // The dialog index maps back to a theme value by subtracting one, so the follow-system
            // entry at index 0 is saved as -1. The dialog is dismissed first because setThemeMode
            // recreates the activity.
            d.dismiss(); setThemeMode(w - 1);
        }).setNegativeButton("取消", null).show();
    }

    /** 封面直连失败时的代理前缀（可选）。原图 URL 拼在前缀后，做URL 编码。空 = 关。 */
    private void editProxy() {
        final EditText et = new EditText(this);
        et.setText(Prefs.imgProxyBase(this));
        et.setHint("https://your-proxy/?url=   或   https://your-proxy/%s");
        et.setMinLines(2);
        et.setBackgroundResource(R.drawable.bg_input);
        et.setTextColor(getResources().getColor(R.color.text));
        et.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        new AlertDialog.Builder(this).setTitle("封面代理（可选）")
                .setMessage("直连下载封面全部失败时，会再用这个前缀尝试一次。\n把代理地址拼上「原图 URL」即可；URL 会做编码。留空表示关闭。")
                .setView(et)
                .setPositiveButton("保存", (d, w) -> {
                    // Trimmed input is saved as is. An empty string turns the proxy off, as the
                    // row and the toast show.
                    String v = et.getText().toString().trim();
                    Prefs.setImgProxyBase(this, v);
                    // Besides saving, the new prefix is pushed to the running cover loader and
                    // that loader's disk cache is cleared.
                    App.covers().setProxyBase(v); App.covers().clearDisk();
                    Ui.toast(this, v.isEmpty() ? "已关闭封面代理" : "已启用封面代理");
                    render();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 选播放缓冲预设 */
    private void chooseBuffer() {
        final String[] names = {"流畅（起播快，缓冲 5~20s）", "均衡（15~50s）", "大缓冲（30~120s，抗卡顿）"};
        final int cur = PlaybackPrefs.bufferPreset(this);
        // The chosen list index is stored as the preset, so the order of names must match
        // PlaybackPrefs numbering.
        new AlertDialog.Builder(this).setTitle("播放缓冲").setSingleChoiceItems(names, cur, (d, w) -> {
            // Only the preference is written here; the toast tells the user it applies from the
            // next playback.
            PlaybackPrefs.setBufferPreset(this, w); d.dismiss();
            Ui.toast(this, "已设为：" + PlaybackPrefs.bufferName(w) + "（下次播放生效）");
            render();
        }).setNegativeButton("取消", null).show();
    }

    /** 选清晰度上限 */
    private void chooseQuality() {
        final String[] names = {"自动（不限）", "2.5 Mbps（省流，最稳）", "4 Mbps（高清）", "原画（不限码率）"};
        final int cur = PlaybackPrefs.qualityCap(this);
        // As with the buffer preset, the list index is the stored cap value, so the order of names
        // must stay in step.
        new AlertDialog.Builder(this).setTitle("清晰度上限").setSingleChoiceItems(names, cur, (d, w) -> {
            PlaybackPrefs.setQualityCap(this, w); d.dismiss();
            Ui.toast(this, "已设为：" + PlaybackPrefs.capName(w) + "（下次播放生效）");
            render();
        }).setNegativeButton("取消", null).show();
    }

    /** 确认清视频缓存 */
    private void confirmClearVideoCache() {
        new AlertDialog.Builder(this).setTitle("清除视频缓存")
                .setMessage("当前缓存 " + PlaybackCache.sizeText(this) + "，清除后再次播放需要重新下载分片。确定吗？")
                .setPositiveButton("清除", (d, w) -> { PlaybackCache.clear(this); Ui.toast(this, "视频缓存已清空"); render(); })
                .setNegativeButton("取消", null).show();
    }

    /** 切换主题并应用 */
    private void setThemeMode(int mode) {
        // The mode is saved before applyTheme and recreate, so the rebuilt page and later starts
        // read the new value.
        Prefs.setTheme(this, mode);
        App.applyTheme(mode);   // 立即在顶层生效
        // Recreating after applyTheme shows the new colours without restarting the app.
        recreate();             // 重建界面：即时换色，无需重启
    }
}
