/*
 * Shows the offline download list, refreshes it from OfflineStore once per second while the screen
 * is in the foreground, and turns taps into play, pause, resume, restart or delete actions.
 * reload() is the single refresh path: it copies the store's current items into the shared list
 * that the Adapter binds from. The ticker drives reload() between onResume and onPause, and every
 * action that changes the store also calls reload() straight away. Download control goes to
 * OfflineDownloader, deletions go to OfflineStore, and finished items open PlayerActivity in
 * offline mode.
 */
package com.zenrelin.player.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrelin.player.App;
import com.zenrelin.player.R;
import com.zenrelin.player.core.OfflineDownloader;
import com.zenrelin.player.core.OfflineStore;
import com.zenrelin.player.core.Prefs;

import java.util.ArrayList;
import java.util.List;

/** 离线缓存管理：列表 + 状态/进度 + 本地播放/删除/清空。 */
public class OfflineActivity extends AppCompatActivity {

    /**
     * This is the Adapter's backing list. reload() refills it in place, so the Adapter keeps
     * reading the same list object.
     */
    private final List<OfflineStore.Item> items = new ArrayList<>();
    private Adapter adapter;
    private TextView empty;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The ticker reloads and then re-posts itself 1000 ms later. Once posted, it keeps polling
     * until removeCallbacks cancels it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            reload();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_offline);
        // Checks the current night mode against the saved theme preference before the rest of the
        // screen is set up.
        ensureThemeFix();

        findViewById(R.id.of_back).setOnClickListener(v -> finish());
        findViewById(R.id.of_clear).setOnClickListener(v -> confirmClearAll());
        empty = findViewById(R.id.of_empty);

        RecyclerView list = findViewById(R.id.of_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);

        // The first fill happens before the screen is shown. onResume then posts the ticker, which
        // reloads again at once.
        reload();
    }

    /**
     * post runs the ticker immediately, and the ticker schedules its own later runs.
     */
    @Override protected void onResume() { super.onResume(); handler.post(ticker); }
    /**
     * Cancels the pending tick so the list stops polling the store while the screen is not in the
     * foreground.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(ticker); }

    private void reload() {
        items.clear();
        items.addAll(OfflineStore.list(this));
        // The whole list is replaced on every reload, so every visible row is rebound. There is no
        // diffing.
        adapter.notifyDataSetChanged();
        // The empty-state view is visible only when the store returned zero items.
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** 播放本地：从 OfflineStore 取一条下载完成的进 PlayerActivity（offlineId 模式）。 */
    private void play(OfflineStore.Item it) {
        // A null file path means the item is not playable yet. The method shows a toast and does
        // not start the player.
        if (it.filePath(this) == null) { Ui.toast(this, "文件还没下载完成"); return; }
        // The player gets the offlineId together with the source, name and cover, so it plays the
        // local file and can still show the title.
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("source", it.sourceKey);
        i.putExtra("offlineId", it.id);
        i.putExtra("name", it.vodName);
        i.putExtra("pic", it.vodPic);
        startActivity(i);
    }

    private void confirmClearAll() {
        // Checks the store itself rather than the cached list, so the decision reflects the
        // store's current contents.
        if (OfflineStore.list(this).isEmpty()) { Ui.toast(this, "没有缓存"); return; }
        new AlertDialog.Builder(this)
                .setTitle("清空全部缓存").setMessage("删除所有已下载的剧集？")
                .setPositiveButton("清空", (d, w) -> {
                    OfflineStore.clear(this);
                    reload();
                    Ui.toast(this, "已清空");
                })
                .setNegativeButton("取消", null).show();
    }

    /** 单条的操作菜单：播放/暂停/继续/重新下载/删除 */
    private void showRowMenu(OfflineStore.Item it) {
        // acts and codes are parallel lists, and the tapped index w is mapped back through
        // codes.get(w). Statuses can therefore drop entries without shifting the actions. For
        // example, a running item gets acts [暂停, 重新下载, 删除] and codes [2, 4, 5], so tapping index 1
        // gives code 4, which is restart.
        List<String> acts = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        if (it.status == OfflineStore.STATUS_DONE) { acts.add("播放"); codes.add(1); }
        if (it.status == OfflineStore.STATUS_RUNNING) { acts.add("暂停"); codes.add(2); }
        if (it.status == OfflineStore.STATUS_PAUSED || it.status == OfflineStore.STATUS_FAILED) {
            acts.add("继续缓存"); codes.add(3);
        }
        // Restart and delete are offered for every status.
        acts.add("重新下载"); codes.add(4);
        acts.add("删除"); codes.add(5);
        new AlertDialog.Builder(this)
                .setTitle(it.vodName + (it.episode.isEmpty() ? "" : " · " + it.episode))
                .setItems(acts.toArray(new String[0]), (d, w) -> {
                    switch (codes.get(w)) {
                        case 1: play(it); break;
                        case 2: OfflineDownloader.pause(this, it.id); Ui.toast(this, "已暂停"); reload(); break;
                        case 3: OfflineDownloader.resume(this, it); Ui.toast(this, "继续缓存"); reload(); break;
                        // Restart asks for a second confirmation, because the dialog warns that
                        // downloaded segments are cleared and the download starts over.
                        case 4:
                            new AlertDialog.Builder(this)
                                    .setTitle("重新下载").setMessage("清掉已下载的分片，从头开始？")
                                    .setPositiveButton("重新下载", (dd, ww) -> {
                                        OfflineDownloader.restart(this, it);
                                        reload();
                                    })
                                    .setNegativeButton("取消", null).show();
                            break;
                        case 5: confirmDelete(it); break;
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * The entry is removed only from the positive button. Cancel leaves the store untouched.
     */
    private void confirmDelete(OfflineStore.Item it) {
        new AlertDialog.Builder(this)
                .setTitle("删除缓存")
                .setMessage("删除「" + it.vodName + " " + it.episode + "」的本地缓存？")
                .setPositiveButton("删除", (d, w) -> {
                    OfflineStore.remove(this, it.id);
                    reload();
                    Ui.toast(this, "已删除");
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Binds directly from the outer items list, so any change to that list must be followed by a
     * notify call.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_offline, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            OfflineStore.Item it = items.get(pos);
            h.name.setText(it.vodName);
            // The subtitle reads "episode · status", or only the status when the episode is empty.
            h.ep.setText(it.episode + (it.episode.isEmpty() ? "" : " · ") + it.statusText());
            h.bar.setProgress(it.percent());
            // The progress bar is hidden only for finished items.
            h.bar.setVisibility(it.status == OfflineStore.STATUS_DONE ? View.GONE : View.VISIBLE);

            // 首字母兜底，封面加载成功再盖
            String letter = it.vodName != null && !it.vodName.isEmpty()
                    ? it.vodName.substring(0, 1) : "?";
            // The letter and the cover are reset on every bind because view holders are recycled.
            // Without the reset, a recycled row could keep the previous item's cover or its hidden
            // letter.
            h.letter.setText(letter);
            h.letter.setVisibility(View.VISIBLE);
            h.pic.setImageDrawable(null);
            if (it.vodPic != null && !it.vodPic.isEmpty()) {
                // The letter is hidden only when the cover loads successfully. If loading fails,
                // the letter stays visible as the placeholder.
                App.covers().load(h.pic, it.vodPic, it.sourceKey, ok -> {
                    if (ok) h.letter.setVisibility(View.GONE);
                });
            }

            // 行尾动作按钮
            String act;
            // The button label follows the status. Any status outside these four shows "等待", and
            // the click listener below does nothing for it.
            switch (it.status) {
                case OfflineStore.STATUS_DONE: act = "播放"; break;
                case OfflineStore.STATUS_RUNNING: act = "暂停"; break;
                case OfflineStore.STATUS_PAUSED:
                case OfflineStore.STATUS_FAILED: act = "继续"; break;
                default: act = "等待";
            }
            h.action.setText(act);
            // The listener reads the item captured at bind time. The ticker's reload rebinds rows,
            // so the captured status is refreshed each second.
            h.action.setOnClickListener(v -> {
                if (it.status == OfflineStore.STATUS_DONE) play(it);
                else if (it.status == OfflineStore.STATUS_RUNNING) {
                    OfflineDownloader.pause(OfflineActivity.this, it.id);
                    Ui.toast(OfflineActivity.this, "已暂停"); reload();
                } else if (it.status == OfflineStore.STATUS_PAUSED || it.status == OfflineStore.STATUS_FAILED) {
                    OfflineDownloader.resume(OfflineActivity.this, it);
                    Ui.toast(OfflineActivity.this, "继续缓存"); reload();
                }
            });
            // A tap on the row plays only finished items. For any other status it shows the status
            // text as a toast.
            h.itemView.setOnClickListener(v -> {
                if (it.status == OfflineStore.STATUS_DONE) play(it);
                else Ui.toast(OfflineActivity.this, it.statusText());
            });
            // Returning true consumes the long press, so no ordinary click follows it.
            h.itemView.setOnLongClickListener(v -> { showRowMenu(it); return true; });
        }
        @Override public int getItemCount() { return items.size(); }

        /**
         * Looks up each child view once per inflated row, so binding does not repeat findViewById.
         */
        class VH extends RecyclerView.ViewHolder {
            final ImageView pic; final TextView name, ep, status, letter, action;
            final ProgressBar bar;
            VH(View v) {
                super(v);
                pic = v.findViewById(R.id.of_pic);
                name = v.findViewById(R.id.of_name);
                ep = v.findViewById(R.id.of_ep);
                status = v.findViewById(R.id.of_status);
                letter = v.findViewById(R.id.of_letter);
                action = v.findViewById(R.id.of_action);
                bar = v.findViewById(R.id.of_bar);
            }
        }
    }

    /** 主题修复：设置里指定了暗/亮主题而当前配置的夜间模式不一致时，重新应用一次主题。 */
    private void ensureThemeFix() {
        // Any failure while checking or applying the theme is swallowed, so the screen still opens
        // with the current theme.
        try {
            int pref = Prefs.theme(this);
            int wanted;
            // THEME_DARK forces night and THEME_LIGHT forces day. Any other value follows the system
            // and is left alone.
            if (pref == Prefs.THEME_DARK) wanted = Configuration.UI_MODE_NIGHT_YES;
            else if (pref == Prefs.THEME_LIGHT) wanted = Configuration.UI_MODE_NIGHT_NO;
            else return; // 跟随系统：不处理
            // Masking uiMode keeps only the night bits. applyTheme runs only on a mismatch, for
            // example when the preference is dark but the configuration reports UI_MODE_NIGHT_NO.
            if ((getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) != wanted) {
                App.applyTheme(pref);
            }
        } catch (Throwable ignored) { }
    }
}
