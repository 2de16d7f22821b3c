/*
 * Main browse screen: the user picks one configured source from a slide-in drawer, its
 * configuration becomes a row of category chips, and a poster grid fills page by page from the
 * engine. The screen also offers keyword search, filters, search history and a recently-watched
 * row. All engine work goes through runAsync, and each result handler compares the seq and cardSeq
 * values it captured, so replies from an older source, search or page are dropped. onResume
 * chooses the source, and on a first run nothing loads until the disclaimer is accepted. Config
 * and first pages are shown from UiCache at once and replaced when the network reply arrives.
 */
package com.zenrelin.player.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Engine;
import com.zenrelin.player.core.EngineException;
import com.zenrelin.player.core.J;
import com.zenrelin.player.core.Log;
import com.zenrelin.player.core.Models;
import com.zenrelin.player.core.Prefs;
import com.zenrelin.player.core.QuickEngine;
import com.zenrelin.player.core.Source;
import com.zenrelin.player.core.UiCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** 主页：左上汉堡打开「源抽屉」（切换源）；中间搜索当前源；分类芯片；海报网格。 */
public class MainActivity extends AppCompatActivity implements QuickEngine.Ui {

    /**
     * Taken from App in onCreate; this activity also registers itself as the engine's Ui, and
     * registers again on every resume.
     */
    private Engine engine;
    private final List<Models.Tab> tabs = new ArrayList<>();
    private Source source;
    private Models.Tab currentTab;
    /**
     * Last page loaded successfully; scroll paging asks for page + 1. It is set only on success,
     * so a failed next page is asked for again on the next scroll.
     */
    private int page = 1;
    /**
     * Grid column count from computeSpan; the grid layout is rebuilt only when this changes.
     */
    private int span = 3;
    private String pendingTabId = "";
    /**
     * Active filters; an empty string means no filter, otherwise the value is sent as year, area
     * or by in every getCards request.
     */
    private String fYear = "", fArea = "", fBy = "";
    /**
     * -1 never equals a real list size, so the first onResume always takes the changed-count
     * branch and picks a source.
     */
    private int lastSourceCount = -1;

    // 源抽屉
    private View drawer, drawerScrim;
    private LinearLayout drawerSources;
    private TextView drawerCurrent;
    /**
     * Read by onBackPressed so Back closes the drawer before leaving the screen.
     */
    private boolean drawerOpen;

    private EditText etSearch;
    private RecyclerView grid;
    private LinearLayout tabsBox;
    private View boxStatus;
    private ProgressBar progress;
    private TextView tvStatus, tvFooter;
    private CardAdapter adapter;
    private Button btnStatusRetry;
    private View boxHistory;
    private LinearLayout histBox;
    private View boxContinue;
    private ContinueAdapter continueAdapter;

    /**
     * loading blocks appended page loads while another load runs; searchMode stops scroll paging
     * and lets a tap on the current tab chip leave search.
     */
    private boolean loading, searchMode;
    /**
     * seq is bumped by loadSource and doSearch, cardSeq by every loadCards; async handlers drop
     * their result when either value no longer matches.
     */
    private int seq, cardSeq;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        engine = App.engine();
        ensureTheme();   // 主题以用户选择为准
        engine.setUi(this);

        drawer = findViewById(R.id.drawer);
        drawerScrim = findViewById(R.id.drawer_scrim);
        drawerSources = findViewById(R.id.drawer_sources);
        drawerCurrent = findViewById(R.id.drawer_current);
        // The drawer starts parked 300dp to the left, the same offset closeDrawer slides it back
        // to.
        drawer.setTranslationX(-dp(300));

        findViewById(R.id.btn_menu).setOnClickListener(v -> openDrawer());
        findViewById(R.id.btn_drawer_close).setOnClickListener(v -> closeDrawer());
        drawerScrim.setOnClickListener(v -> closeDrawer());
        findViewById(R.id.drawer_sources_mgr).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, SourcesActivity.class));
        });
        findViewById(R.id.drawer_global_search).setOnClickListener(v -> { closeDrawer(); askGlobalSearch(); });
        findViewById(R.id.drawer_offline).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, OfflineActivity.class));
        });
        findViewById(R.id.drawer_settings).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, SettingsActivity.class));
        });

        etSearch = findViewById(R.id.et_search);
        grid = findViewById(R.id.grid);
        tabsBox = findViewById(R.id.tabs);
        boxStatus = findViewById(R.id.box_status);
        progress = findViewById(R.id.progress);
        tvStatus = findViewById(R.id.tv_status);
        tvFooter = findViewById(R.id.tv_footer);
        Button btnSearch = findViewById(R.id.btn_search);
        btnStatusRetry = findViewById(R.id.btn_status_retry);

        span = computeSpan();
        grid.setLayoutManager(new GridLayoutManager(this, span));
        boxHistory = findViewById(R.id.box_history);
        histBox = findViewById(R.id.hist_box);
        adapter = new CardAdapter(App.covers(), this::openPlayer);
        grid.setAdapter(adapter);
        // 滚动到底部附近时自动加载下一页
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls page, and never while a load runs or search results are
                // shown, since search fetches only page 1.
                if (dy <= 0 || loading || searchMode) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // Example: with 30 cards loaded, reaching position 26 requests the next page.
                if (lm.findLastVisibleItemPosition() >= adapter.size() - 4) loadCards(page + 1, true);
            }
        });

        // 最近观看横向卡片（点开直接续播）
        boxContinue = findViewById(R.id.box_continue);
        RecyclerView rvContinue = findViewById(R.id.rv_continue);
        rvContinue.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        continueAdapter = new ContinueAdapter(App.covers(), this::openHistory);
        continueAdapter.setOnLongClick(this::confirmDeleteRecord);
        rvContinue.setAdapter(continueAdapter);
        // Filled now so the row is visible before the first resume; onResume refreshes it again
        // after playback elsewhere.
        refreshContinue();
        // 重试：强制重新读取源配置
        btnStatusRetry.setOnClickListener(v -> loadSource(true));
        // 管理播放记录
        findViewById(R.id.btn_clear_continue).setOnClickListener(v -> manageRecords());

        btnSearch.setOnClickListener(v -> doSearch());
        // 聚焦/点击/输入时刷新搜索历史
        etSearch.setOnFocusChangeListener((v, f) -> renderHistory());
        etSearch.setOnClickListener(v -> renderHistory());
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { renderHistory(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // 回车 / 搜索键 触发搜索
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // IME actions arrive with a null event, while hardware Enter arrives as a key event
            // with some other actionId, so both are checked.
            boolean enter = actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (enter) { doSearch(); return true; }
            return false;
        });

        renderDrawer();

        // Android 13+ 通知权限：运行时申请
        requestNotifyPermission();

        // Runs last; when the disclaimer was never accepted, its accept button performs the first
        // source load.
        showDisclaimerOnce();
    }

    /** 首次启动免责声明：必须同意「满18周岁」才能继续使用 */
    private void showDisclaimerOnce() {
        // The same "agreed" flag in the "xptv" preferences is checked by onResume, so no source
        // loads until it is set.
        SharedPreferences sp = getSharedPreferences("xptv", MODE_PRIVATE);
        if (sp.getBoolean("agreed", false)) return;
        // setCancelable(false) means the dialog can only close through its two buttons; refusing
        // calls finishAffinity and closes the task.
        new AlertDialog.Builder(this)
                .setTitle("使用须知")
                .setMessage("XPTV 是一个「源聚合播放器」技术工具：\n\n"
                        + "· 本应用不内置、不提供、不存储任何影视内容，所有内容均来自你自行配置的第三方源；\n"
                        + "· 部分源可能包含成人内容，请确认你已满 18 周岁，并遵守所在地法律法规；\n"
                        + "· 请仅将本应用用于技术学习与自有合法源的使用，勿传播侵权内容；\n"
                        + "· 所有源与播放记录仅保存在本机，不会上传。")
                .setCancelable(false)
                .setPositiveButton("我已满 18 周岁，同意", (dlg, w) -> {
                    sp.edit().putBoolean("agreed", true).apply();
                    // Loads whatever source onResume already picked; loadSource returns at once if
                    // none was picked.
                    loadSource();   // 同意后再首次加载源
                })
                .setNegativeButton("不同意并退出", (dlg, w) -> finishAffinity())
                .show();
    }

    /** Android 13+ 申请通知权限 */
    private void requestNotifyPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so older
            // devices ask nothing; 1001 is the request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** 保证主题正确（兜底）：保存的主题 vs 当前实际主题不一致就修正。不调 recreate。 */
    private void ensureTheme() {
        try {
            int mode = Prefs.theme(this);
            int want;
            // THEME_DARK forces night and THEME_LIGHT forces day. Any other value follows the
            // system and is left alone.
            if (mode == Prefs.THEME_DARK) want = Configuration.UI_MODE_NIGHT_YES;
            else if (mode == Prefs.THEME_LIGHT) want = Configuration.UI_MODE_NIGHT_NO;
            else return;   // 跟随系统，不干预
            // The mask keeps only the night bits. Example: dark is saved but the system is light,
            // so cur is NIGHT_NO, which differs from NIGHT_YES, and the saved mode is applied
            // again.
            int cur = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (cur != want) {
                App.applyTheme(mode);   // 按保存的主题重新应用
                Log.d("theme", "主题修正：" + cur + " → " + want);
            }
        } catch (Throwable ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        engine.setUi(this);
        refreshContinue();
        List<Source> all = engine.sources().list();
        // Compared with the count seen on the last resume, so adding or deleting a source in
        // another screen forces a fresh pick.
        if (all.size() != lastSourceCount) {
            // 源列表变更（新增/删除）→ 重新选源加载
            lastSourceCount = all.size();
            renderDrawer();
            source = null;
            List<Source> list = engine.sources().list();
            if (!list.isEmpty()) {
                // After the list changes, the selection comes from pickLastSource, falling back to
                // the first source.
                source = pickLastSource(list); renderDrawer();
                // 首次运行：同意须知后才加载（showDisclaimerOnce 的同意按钮负责）
                if (getSharedPreferences("xptv", MODE_PRIVATE).getBoolean("agreed", false)) loadSource();
            }
        } else if (all.isEmpty()) {
            showStatus("还没有任何源，点右上角「源」添加或导入。", false);
        } else {
            // 源数量没变：当前源已不在列表中时改选其它源
            Source cur = source;
            Source pick = null;
            if (cur == null) {
                // 首次进入：恢复上次选中的源（没有则取第一个）
                String lastKey = getSharedPreferences("xptv", MODE_PRIVATE).getString("lastSource", "");
                for (Source s : all) if (s.key().equals(lastKey)) pick = s;
                if (pick == null) pick = all.get(0);
            } else {
                // 按 key 找当前源；找不到才重选
                pick = engine.sources().byKey(cur.key());
                if (pick == null) pick = all.get(0);
            }
            // Reloads only when the chosen source differs, so coming back from another screen with
            // the same source keeps the grid as it is.
            if (cur == null || !cur.key().equals(pick.key())) {
                source = pick;
                renderDrawer(); loadSource();
            }
        }
    }

    private int dp(int v) { return Ui.dp(this, v); }

    /** 取上次使用的源（找不到则第一个），保证进入 APP 默认用回上次那个 */
    private Source pickLastSource(List<Source> list) {
        String lastKey = Prefs.lastSource(this);
        // No match, including an empty saved key, falls back to the first source; callers pass a
        // non-empty list.
        for (Source s : list) if (s.key().equals(lastKey)) return s;
        return list.get(0);
    }

    // ===== 抽屉 =====
    private void openDrawer() {
        // Rebuilt on each open so the rows reflect sources added or removed elsewhere.
        renderDrawer();
        drawerOpen = true;
        drawerScrim.setVisibility(View.VISIBLE);
        drawerScrim.setAlpha(0f);
        // The scrim fades in over 180 ms while the drawer slides in over 200 ms.
        drawerScrim.animate().alpha(1f).setDuration(180).start();
        drawer.setVisibility(View.VISIBLE);
        drawer.animate().translationX(0f).setDuration(200).start();
    }

    private void closeDrawer() {
        drawerOpen = false;
        drawer.animate().translationX(-dp(300)).setDuration(180).start();
        drawerScrim.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> drawerScrim.setVisibility(View.GONE)).start();
    }

    private void renderDrawer() {
        // Returns until the drawer views are bound.
        if (drawerSources == null) return;
        drawerSources.removeAllViews();
        List<Source> list = engine.sources().list();
        // Header shows one of three states: no sources at all, sources but none selected, or the
        // selected source's name.
        drawerCurrent.setText(source == null
                ? (list.isEmpty() ? "还没有源，点下方「源管理」添加" : "未选择") : "当前：" + source.name);
        for (Source s : list) {
            TextView row = new TextView(this);
            // The selected source gets a check mark and the accent color; other rows get a
            // full-width space instead, so the names line up.
            row.setText((source != null && source.key().equals(s.key()) ? "✓  " : "　  ") + s.name);
            row.setTextSize(14);
            row.setTextColor(getResources().getColor(
                    source != null && source.key().equals(s.key()) ? R.color.accent : R.color.text));
            row.setBackgroundResource(R.drawable.bg_drawer_item);
            row.setClickable(true); row.setFocusable(true);
            row.setSelected(source != null && source.key().equals(s.key()));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(12), 0);
            // Full-width rows, each 44dp tall.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
            lp.bottomMargin = dp(2);
            row.setLayoutParams(lp);
            row.setOnClickListener(v -> selectSource(s));
            drawerSources.addView(row);
        }
    }

    private void selectSource(Source s) {
        closeDrawer();
        // Tapping the source already shown does nothing, unless a load is still running, in which
        // case the tap restarts it.
        if (source != null && source.key().equals(s.key()) && !loading) return;
        source = s;
        // Stored through Prefs, which pickLastSource reads on a later change to the source list.
        Prefs.setLastSource(this, s.key());   // 持久化，下次进来默认用它
        renderDrawer();
        loadSource();
    }

    // ===== 加载配置 =====
    // 两段加载：先用缓存配置显示，同时后台刷新；无缓存且失败才显示错误。
    private void loadSource() { loadSource(false); }
    private void loadSource(boolean forceNetwork) {
        final Source s = source;
        if (s == null) return;
        searchMode = false;
        // Bumping seq drops every pending config, card and search reply started before this call.
        final int token = ++seq;
        loading = true;
        adapter.setSourceKey(s.key());              // 封面按源缓存（不同源同 poster 不撞键）
        if (btnStatusRetry != null) btnStatusRetry.setVisibility(View.GONE);
        // 以源主页作为封面请求的 Referer
        String home = s.site != null && s.site.startsWith("http") ? s.site : null;
        App.covers().setReferer(s.key(), home);

        final JsonObject cached = forceNetwork ? null : UiCache.getConfig(this, s.key());
        if (cached != null) {
            // The cached config fills chips and cards at once; loading stays true, and the network
            // reply below still runs.
            applyConfig(s, cached, true);
        } else {
            tabsBox.removeAllViews();
            adapter.submit(new ArrayList<>());
            showStatus("正在读取「" + s.name + "」…", true);
        }
        // The network request is always made, even when the cache was used; its reply stores the
        // new config and applies it again, rebuilding chips and reloading page 1.
        runAsync(() -> engine.call(s, "getConfig", new JsonObject()), cfg -> {
            if (token != seq) return;
            UiCache.putConfig(this, s.key(), cfg);
            applyConfig(s, cfg, false);
        }, err -> {
            if (token != seq) return;
            loading = false;
            // With no cache the failure replaces the grid and shows Retry, after showStatus has
            // hidden it; with a cache only a toast appears and the cached view stays.
            if (cached == null) {
                showStatus("读取源配置失败：" + Ui.friendly(String.valueOf(err)), false);
                if (btnStatusRetry != null) btnStatusRetry.setVisibility(View.VISIBLE);
            } else Ui.toast(this, "后台刷新失败（仍显示缓存）：" + err);
        });
    }

    /**
     * Called once from cache and again from the network reply; each call rebuilds the tab list and
     * reloads page 1.
     */
    private void applyConfig(Source s, JsonObject cfg, boolean fromCache) {
        tabs.clear();
        tabs.addAll(Models.tabs(cfg));
        // Falls back to the source name when the config has no title.
        String title = cfg.has("title") ? cfg.get("title").getAsString() : s.name;
        if (tabs.isEmpty()) { showStatus("该源没有返回任何分类", false); loading = false; return; }
        Models.Tab pick = tabs.get(0);
        String savedTab = Prefs.tabFor(this, s.key());   // 恢复上次浏览的分类
        // The saved tab is matched by name; a missing or renamed tab falls back to the first tab.
        if (!savedTab.isEmpty()) for (Models.Tab t : tabs) if (savedTab.equals(t.name)) { pick = t; break; }
        currentTab = pick;
        buildTabs(title, fromCache);
        page = 1;
        // Cached cards are tried first only when the config itself came from cache.
        loadCards(1, false, fromCache);
    }

    private void buildTabs(String title, boolean fromCache) {
        // Child order is fixed: the title first, then one chip per tab, then the filter chip last.
        tabsBox.removeAllViews();
        TextView tTitle = new TextView(this);
        tTitle.setText(title);
        tTitle.setTextColor(getResources().getColor(R.color.text_dim));
        tTitle.setTextSize(13);
        tTitle.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        tabsBox.addView(tTitle);
        for (Models.Tab t : tabs) {
            TextView c = new TextView(this);
            c.setText(t.name);
            c.setTextSize(13);
            c.setTextColor(getResources().getColor(R.color.text));
            c.setBackgroundResource(R.drawable.bg_chip);
            c.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            // Each chip sizes to its text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            c.setLayoutParams(lp);
            c.setFocusable(true);
            // Compared by identity; applyConfig sets currentTab from the same list these chips are
            // built from, so the match holds after a reload.
            c.setSelected(currentTab != null && t == currentTab);
            c.setOnClickListener(v -> {
                // A tap on the chip already selected does nothing, except in search mode, where it
                // returns to browsing that tab.
                if (currentTab == t && !searchMode) return;
                searchMode = false; currentTab = t; page = 1;
                Source src = source;
                // Remembered per source key; applyConfig restores it on the next load of that
                // source.
                Prefs.setTab(this, src == null ? "" : src.key(), t.name);   // 记住浏览分类
                for (int i = 0; i < tabsBox.getChildCount(); i++) {
                    View ch = tabsBox.getChildAt(i);
                    // Clears the selection of every chip except the title, including the filter
                    // chip.
                    if (ch instanceof TextView && ch != tTitle) ch.setSelected(false);
                }
                c.setSelected(true);
                loadCards(1, false);
            });
            tabsBox.addView(c);
        }
        // 筛选芯片（按年/地区/排序）
        final TextView fChip = new TextView(this);
        // The dot and accent color mark that at least one filter is active.
        boolean hasF = !fYear.isEmpty() || !fArea.isEmpty() || !fBy.isEmpty();
        fChip.setText(hasF ? "筛选 ●" : "筛选");
        fChip.setTextSize(13);
        fChip.setTextColor(getResources().getColor(hasF ? R.color.accent : R.color.text_dim));
        fChip.setBackgroundResource(R.drawable.bg_chip);
        fChip.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.rightMargin = Ui.dp(this, 8); fChip.setLayoutParams(flp); fChip.setFocusable(true);
        fChip.setOnClickListener(v -> showFilterSheet());
        tabsBox.addView(fChip);
    }

    /** 筛选面板：按年份 / 地区 / 排序 叠加筛选，重载当前分类第1页 */
    private void showFilterSheet() {
        // Row order matters: the switch below maps indexes 0 to 3 to sort, year, area and clear.
        String[] items = {"排序：" + (fBy.isEmpty() ? "默认" : fByLabel()),
                "年份：" + (fYear.isEmpty() ? "全部" : fYear),
                "地区：" + (fArea.isEmpty() ? "全部" : fArea),
                "清除筛选"};
        new AlertDialog.Builder(this).setTitle("筛选").setItems(items, (d, w) -> {
            switch (w) {
                case 0: chooseFilter("排序", new String[]{"", "time", "hits", "score"},
                        new String[]{"默认", "最新", "最热", "评分"}, 0); break;
                case 1: chooseFilter("年份", new String[]{"", "2026", "2025", "2024", "2023", "2022", "2021", "2020", "2019"},
                        new String[]{"全部", "2026", "2025", "2024", "2023", "2022", "2021", "2020", "2019"}, 1); break;
                case 2: chooseFilter("地区", new String[]{"", "大陆", "香港", "台湾", "美国", "日本", "韩国"},
                        new String[]{"全部", "大陆", "香港", "台湾", "美国", "日本", "韩国"}, 2); break;
                // Clearing all filters rebuilds the chips, which drops the dot, then reloads page
                // 1 of the current tab.
                case 3: fYear = ""; fArea = ""; fBy = ""; searchMode = false;
                    // Here the title row shows the source name, not the title from the config.
                    buildTabs(source == null ? "" : source.name, false); loadCards(1, false); break;
            }
        }).setNegativeButton("取消", null).show();
    }
    /**
     * kind 0 sets the sort, 1 the year and 2 the area; keys and names are parallel arrays, and the
     * empty first key means no filter.
     */
    private void chooseFilter(String title, String[] keys, String[] names, final int kind) {
        String cur = kind == 0 ? fBy : (kind == 1 ? fYear : fArea);
        // Example: with fYear "2024" the year keys give index 3, so that row is preselected; a
        // value not in keys leaves row 0 checked.
        int checked = 0; for (int i = 0; i < keys.length; i++) if (keys[i].equals(cur)) { checked = i; break; }
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(names, checked, (d, which) -> {
            String v = keys[which];
            if (kind == 0) fBy = v; else if (kind == 1) fYear = v; else fArea = v;
            d.dismiss(); searchMode = false;
            // Any choice leaves search mode and reloads page 1 of the current tab with the new
            // filter.
            buildTabs(source == null ? "" : source.name, false); loadCards(1, false);
        }).setNegativeButton("取消", null).show();
    }
    /**
     * Unknown or empty sort values show as the default label.
     */
    private String fByLabel() { return "time".equals(fBy) ? "最新" : ("hits".equals(fBy) ? "最热" : ("score".equals(fBy) ? "评分" : "默认")); }

    private void loadCards(int p, final boolean append) { loadCards(p, append, false); }

    /**
     * allowCache is true only when applyConfig used a cached config, and it affects only a fresh
     * page 1.
     */
    private void loadCards(int p, final boolean append, boolean allowCache) {
        final Source s = source;
        final Models.Tab t = currentTab;
        if (s == null) return;
        // Appends are skipped while any load runs; a replacing load still goes ahead and makes the
        // older one stale through cardSeq.
        if (loading && append) return;
        loading = true;
        // Page loads read seq without bumping it. They share the generation of the last loadSource
        // or doSearch, and are discarded when one of those, or a newer page load (another tab,
        // filter or page), starts afterwards.
        final int token = seq, cardToken = ++cardSeq;
        final String tabKey = t == null ? "" : t.name;
        // The tab's ext is deep-copied so page and filter keys never get written into the tab's
        // own object.
        JsonObject ext = new JsonObject(); if (t != null && t.ext != null) ext = t.ext.deepCopy();
        // Example: page 2 with year "2024" sends the tab's own keys plus "page": 2 and "year":
        // "2024".
        ext.addProperty("page", p);
        if (!fYear.isEmpty()) ext.addProperty("year", fYear);
        if (!fArea.isEmpty()) ext.addProperty("area", fArea);
        if (!fBy.isEmpty()) ext.addProperty("by", fBy);
        // 进入分类时先即时命中缓存，后台刷新覆盖
        if (allowCache && !append && p == 1) {
            List<Models.Card> cached = UiCache.getCards(this, s.key(), tabKey);
            if (!cached.isEmpty()) {
                adapter.submit(cached); hideStatus();
                // The cached count shows with a refreshing note until the network reply replaces
                // the list.
                tvFooter.setText("共 " + cached.size() + " 条 · 正在刷新…");
            } else showStatus("加载中…", true);
        } else if (!append) showStatus("加载中…", true);
        final JsonObject req = ext;
        runAsync(() -> engine.call(s, "getCards", req), res -> {
            // Dropped when a newer source load or search started, or any newer page load for a
            // tab, filter or page.
            if (token != seq || cardToken != cardSeq) return;
            List<Models.Card> list = Models.cards(res);
            if (append) adapter.append(list); else adapter.submit(list);
            // Only page 1 is cached and has its covers prefetched; later pages are only appended
            // to the grid.
            if (p == 1) {
                UiCache.putCards(this, s.key(), tabKey, list);
                // 后台预下载本页封面
                prefetchCovers(list);
            }
            // page and loading change only here and in the failure handler, so the paging state
            // follows the last completed request.
            page = p; loading = false;
            // The adapter size is checked after the append or replace, so an empty later page
            // leaves earlier cards on screen.
            if (adapter.size() == 0) {
                showStatus(searchMode ? "本源没有搜到相关内容" : "该分类暂无内容（换分类或换源试试）", false);
                // In search mode an empty result also offers to search all sources.
                if (searchMode) showGlobalSearchHint();
            } else {
                hideStatus();
                tvFooter.setText("共 " + adapter.size() + " 条 · 下滑自动加载更多");
            }
        }, err -> {
            if (token != seq || cardToken != cardSeq) return;
            loading = false;
            // A failure with nothing on screen fills the status box; with cards already shown,
            // only a toast appears.
            if (adapter.size() == 0) showStatus("加载失败：" + Ui.friendly(String.valueOf(err)), false);
            else Ui.toast(this, "加载下一页失败：" + err);
        });
    }

    /** 本源搜不到 → 提示用全源搜索 */
    private void showGlobalSearchHint() {
        final String kw = etSearch.getText().toString().trim();
        // Without a keyword there is nothing to pass on, so no dialog is shown.
        if (kw.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle("本源没找到")
                .setMessage("要试试「全源搜索」吗？会并发查所有源，结果可直接播放。")
                .setPositiveButton("全源搜索", (d, w) -> {
                    Intent it = new Intent(this, GlobalSearchActivity.class);
                    it.putExtra("keyword", kw); startActivity(it);
                })
                .setNegativeButton("取消", null).show();
    }

    /** 让用户输入关键词再走全源搜索 */
    private void askGlobalSearch() {
        final EditText ed = new EditText(this);
        ed.setHint("输入关键词，例如：斑马英语");
        // Prefilled with the main search box text so the user can search all sources for it at
        // once.
        ed.setText(etSearch.getText().toString().trim());
        ed.setBackgroundResource(R.drawable.bg_input);
        ed.setTextColor(getResources().getColor(R.color.text));
        ed.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        new AlertDialog.Builder(this)
                .setTitle("全源搜索")
                .setMessage("将并发搜索所有源，结果可直接点开播放")
                .setView(ed)
                .setPositiveButton("搜索", (d, w) -> {
                    String kw = ed.getText().toString().trim();
                    // An empty keyword closes the dialog without searching or touching history.
                    if (kw.isEmpty()) { return; }
                    // The keyword goes into search history before GlobalSearchActivity opens.
                    Prefs.pushSearch(this, kw);
                    renderHistory();
                    Intent it = new Intent(this, GlobalSearchActivity.class);
                    it.putExtra("keyword", kw); startActivity(it);
                })
                .setNegativeButton("取消", null).show();
    }

    private void doSearch() {
        final String kw = etSearch.getText().toString().trim();
        if (kw.isEmpty()) { Ui.toast(this, "请输入关键词"); return; }
        final Source s = source;
        if (s == null) { Ui.toast(this, "请先添加源"); return; }
        // 收起软键盘
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        searchMode = true;
        // Bumping seq drops pending config and card replies and any earlier search still in
        // flight.
        final int token = ++seq;
        adapter.submit(new ArrayList<>());
        showStatus("正在「" + s.name + "」搜索 " + kw + " …", true);
        JsonObject ext = new JsonObject();
        // The keyword is sent under both "wd" and "text", always for page 1; search results are
        // never paged.
        ext.addProperty("wd", kw); ext.addProperty("text", kw); ext.addProperty("page", 1);
        runAsync(() -> engine.call(s, "search", ext), res -> {
            if (token != seq || !searchMode) return;   // 已点分类/筛选离开搜索：丢弃迟到的结果
            List<Models.Card> list = Models.cards(res);
            adapter.submit(list);
            // Only a search that returns is added to history; a failed search is not recorded.
            Prefs.pushSearch(this, kw);   // 搜索历史
            renderHistory();
            if (list.isEmpty()) { showStatus("没有找到「" + kw + "」相关结果", false); showGlobalSearchHint(); }
            else { hideStatus(); tvFooter.setText("搜索结果 " + list.size() + " 条 · 点「分类」返回"); }
        }, err -> {
            if (token != seq || !searchMode) return;
            showStatus("搜索失败：" + Ui.friendly(String.valueOf(err)), false);
        });
    }

    /** 点选封面：打开播放页 */
    private void openPlayer(Models.Card card) {
        final Source s = source;
        if (s == null) return;
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("source", s.key());
        // The card's ext is copied and gets the card id only when it has none, so PlayerActivity
        // receives a JSON string it can send back to the source.
        JsonObject cardObj = card.ext == null ? new JsonObject() : card.ext.deepCopy();
        if (!cardObj.has("id") && card.id != null) cardObj.addProperty("id", card.id);
        it.putExtra("card", cardObj.toString());
        it.putExtra("name", card.name);
        it.putExtra("pic", card.pic);
        it.putExtra("remarks", card.remarks);
        startActivity(it);
    }

    /**
     * Always hides Retry; the config-failure path shows it again after calling this.
     */
    private void showStatus(String msg, boolean spin) {
        boxStatus.setVisibility(View.VISIBLE);
        if (btnStatusRetry != null) btnStatusRetry.setVisibility(View.GONE);
        progress.setVisibility(spin ? View.VISIBLE : View.GONE);
        tvStatus.setText(msg);
    }
    private void hideStatus() { boxStatus.setVisibility(View.GONE); }

    private interface Ok<T> { void onOk(T v); }
    private interface Fail { void onFail(String m); }

    /**
     * Hands the task to engine.run with a success handler and a failure handler; either handler
     * may be null, and each failure is logged before fail sees it.
     */
    private <T> void runAsync(Callable<T> task, Ok<T> ok, Fail fail) {
        engine.run(task, v -> { if (ok != null) ok.onOk(v); }, e -> {
            // EngineException messages are passed on as they are; other exceptions go through
            // String.valueOf, so a missing message becomes the text "null".
            String m = e instanceof EngineException ? e.getMessage() : String.valueOf(e.getMessage());
            Log.e("ui", "任务失败: " + m);
            if (fail != null) fail.onFail(m);
        });
    }
    /**
     * The two-argument form toasts any failure message.
     */
    private <T> void runAsync(Callable<T> task, Ok<T> ok) { runAsync(task, ok, m -> Ui.toast(this, m)); }

    /**
     * Callbacks the engine uses through QuickEngine.Ui while this activity is registered.
     */
    @Override public void toast(String msg) { Ui.toast(this, msg); }
    @Override public void openUrl(String url) {
        // Any exception from parsing or from starting the viewer, such as no app handling the
        // link, becomes a toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.toast(this, "无法打开链接"); }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A hardware search key moves focus to the search box, which also shows the history row.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) { etSearch.requestFocus(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    // —— 自适应列数（横屏/TV 更密，竖屏/手机留出透气）——
    private int computeSpan() {
        Configuration cfg = getResources().getConfiguration();
        // The width is floored at 320dp so tiny or unknown widths still give a usable count.
        int sw = Math.max(320, cfg.screenWidthDp);
        boolean land = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean tv = false;
        try {
            tv = getPackageManager().hasSystemFeature("android.software.leanback")
                    || getPackageManager().hasSystemFeature("android.hardware.type.television");
        } catch (Throwable ignored) {}
        int colDp = tv ? 190 : land ? 150 : 118;
        int max   = tv ? 10  : land ? 9   : 7;
        // Example: portrait phone 411dp gives 411/118 ≈ 3.5, rounded to 3; landscape 800dp gives
        // 800/150 ≈ 5.3, so 5; the result is kept between 2 and the device maximum.
        return Math.max(2, Math.min(max, Math.round(sw / (float) colDp)));
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int s = computeSpan();
        // The layout manager is replaced only when the column count changes; other changes keep
        // the grid as it is.
        if (s != span) {
            span = s;
            grid.setLayoutManager(new GridLayoutManager(this, span));
            adapter.notifyDataSetChanged();
        }
    }

    // —— 最近观看（续播）——
    private void refreshContinue() {
        // Asks Progress.recent for 12 records and hides the whole row when none come back.
        List<JsonObject> rec = Progress.recent(this, 12);
        if (continueAdapter != null) continueAdapter.submit(rec);
        if (boxContinue != null) boxContinue.setVisibility(rec.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 点续播：直接打开该源这部，详情再用保存的播放位置续播 */
    private void openHistory(JsonObject rec) {
        String sKey = J.str(rec, "source", "");
        String id = J.str(rec, "id", "");
        // Records without a source key or id are ignored, since the player needs both.
        if (sKey.isEmpty() || id.isEmpty()) return;
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("source", sKey);
        // The card carries only the id; the player looks up the rest from the source.
        JsonObject cardObj = new JsonObject(); cardObj.addProperty("id", id);
        it.putExtra("card", cardObj.toString());
        it.putExtra("name", J.str(rec, "name", ""));
        it.putExtra("pic", J.str(rec, "pic", ""));
        it.putExtra("remarks", "");
        startActivity(it);
    }

    // —— 搜索历史：点芯片重搜 / 长按删除 / 清空 ——
    /** 刷新搜索历史 chip 行：聚焦空搜索框时显示 */
    private void renderHistory() {
        if (histBox == null || boxHistory == null) return;
        List<String> hs = Prefs.searchHistory(this);
        // Shown only with saved history, outside search mode, with an empty box that has focus;
        // since typing calls this, the row hides as soon as text is entered.
        boolean show = !hs.isEmpty() && !searchMode && etSearch.getText().length() == 0 && etSearch.hasFocus();
        boxHistory.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        histBox.removeAllViews();
        for (final String kw : hs) {
            TextView chip = new TextView(this);
            chip.setText(kw); chip.setTextSize(12);
            chip.setTextColor(getResources().getColorStateList(R.color.chip_text));
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); cp.rightMargin = Ui.dp(this, 6);
            chip.setLayoutParams(cp); chip.setFocusable(true);
            // Tapping a chip puts its keyword in the box with the cursor at the end and runs a
            // search on the current source.
            chip.setOnClickListener(v -> { etSearch.setText(kw); etSearch.setSelection(kw.length()); doSearch(); });
            // A long press removes only that keyword and redraws the row.
            chip.setOnLongClickListener(v -> { Prefs.removeSearch(this, kw); renderHistory(); Ui.toast(this, "已删除该搜索记录"); return true; });
            histBox.addView(chip);
        }
        TextView clear = new TextView(this); clear.setText("清空记录"); clear.setTextSize(12);
        clear.setTextColor(getResources().getColor(R.color.accent));
        clear.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        // The clear action removes all history, and the redraw then hides the row.
        clear.setOnClickListener(v -> { Prefs.clearSearch(this); renderHistory(); Ui.toast(this, "已清除搜索记录"); });
        histBox.addView(clear);
    }

    /** 管理播放记录：可多选删除任意条，含「取消」不删 */
    private void manageRecords() {
        // Up to 100 records are listed, more than the 12 shown in the continue row.
        final List<JsonObject> rec = Progress.recent(this, 100);
        if (rec.isEmpty()) { Ui.toast(this, "没有播放记录"); return; }
        final String[] names = new String[rec.size()];
        final boolean[] checked = new boolean[rec.size()];
        for (int i = 0; i < rec.size(); i++) {
            JsonObject o = rec.get(i);
            String nm = J.str(o, "name", "未命名");
            String tr = J.str(o, "track", "");
            long pos = J.l(o, "pos");
            // Each row shows the name, the track when present, and the saved position on a second
            // line.
            names[i] = nm + (tr.isEmpty() ? "" : " · " + tr) + "\n看到 " + Progress.timeText(pos);   // 详情：名字·集数·进度
        }
        // The checked array is updated by the item listener, and the delete button reads it back;
        // the neutral button opens a separate confirmation to clear everything.
        new AlertDialog.Builder(this)
                .setTitle("删除播放记录（可多选）")
                .setMultiChoiceItems(names, checked, (d, w, c) -> checked[w] = c)
                .setPositiveButton("删除选中", (d, w) -> {
                    int n = 0;
                    for (int i = 0; i < checked.length; i++) if (checked[i]) {
                        JsonObject o = rec.get(i);
                        // Each checked record is removed by its source key and id, then the
                        // continue row is refreshed once at the end.
                        Progress.remove(this, J.str(o,"source",""), J.str(o,"id",""));
                        n++;
                    }
                    refreshContinue();
                    Ui.toast(this, n > 0 ? "已删除 " + n + " 条记录" : "未选择任何记录");
                })
                .setNeutralButton("全部清除", (d, w) -> confirmClearPlayback())
                .setNegativeButton("取消", null).show();
    }

    /** 长按单条 → 确认删除该记录 */
    private void confirmDeleteRecord(final JsonObject rec) {
        String nm = J.str(rec, "name", "该记录");
        new AlertDialog.Builder(this)
                .setTitle("删除记录").setMessage("删除「" + nm + "」的播放记录？")
                .setPositiveButton("删除", (d, w) -> {
                    // Removes by source key and id, the same pair openHistory needs, and the row
                    // is refreshed so the card disappears.
                    Progress.remove(this,
                            J.str(rec, "source", ""),
                            J.str(rec, "id", ""));
                    refreshContinue();
                    Ui.toast(this, "已删除");
                })
                .setNegativeButton("取消", null).show();
    }

    /** 确认清除播放进度 */
    private void confirmClearPlayback() {
        new AlertDialog.Builder(this)
                .setTitle("清除播放记录")
                .setMessage("将删除所有「继续观看」与每部剧的播放进度，确定吗？")
                .setPositiveButton("清除", (d, w) -> {
                    // Prefs.clearPlayback handles the stored data; refreshContinue then hides the
                    // now-empty row.
                    Prefs.clearPlayback(this);
                    refreshContinue();
                    Ui.toast(this, "已清除播放记录");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 把当前页前 12 张封面预下载到图片盘缓存 */
    private void prefetchCovers(List<Models.Card> cards) {
        if (cards == null || source == null) return;
        // Example: a page of 30 cards prefetches the first 12; cards with an empty or null pic are
        // skipped.
        int n = Math.min(12, cards.size());
        for (int i = 0; i < n; i++) {
            String u = cards.get(i).pic;
            // Covers are keyed by the current source key, the same key the grid adapter uses.
            if (u != null && !u.isEmpty()) App.covers().prefetch(u, source.key());
        }
    }

    @Override public void onBackPressed() {
        // While the drawer is open, Back only closes it; the next press leaves the screen.
        if (drawerOpen) { closeDrawer(); return; }
        super.onBackPressed();
    }
}
