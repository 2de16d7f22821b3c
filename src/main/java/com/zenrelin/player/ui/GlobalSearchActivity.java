/*
 * Searches one keyword across every source at once and lists the hits with their source as results
 * arrive. Each source's search runs as a task in a fixed pool; results and completion counts are
 * posted to the UI thread, where the hit list and progress text are updated. A watchdog thread
 * cancels outstanding tasks after the time limit, shuts down the pool and marks everything
 * finished so the progress ends. Tapping a hit opens the player with the source key and the card's
 * data.
 */
package com.zenrelin.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.R;
import com.zenrelin.player.core.Engine;
import com.zenrelin.player.core.Models;
import com.zenrelin.player.core.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** 全源搜索：在全部源中并发搜索并汇总结果；点击结果跳转播放页 */
public class GlobalSearchActivity extends AppCompatActivity {

    /**
     * With 20 sources, at most 6 searches run together and the rest wait in the pool's queue.
     */
    private static final int CONCURRENCY = 6;   // 线程池并发度
    /**
     * The watchdog's single sleep for the whole search, not a per-source limit.
     */
    private static final int TIMEOUT_SEC = 12;  // 整体软上限

    private String keyword;
    private final List<Hit> hits = new ArrayList<>();
    private Adapter adapter;
    private TextView title, count, empty;
    private ProgressBar bar;
    private int total, finished, failed;
    private final ExecutorService pool = Executors.newFixedThreadPool(CONCURRENCY);

    /**
     * Pairs a card with its source, which cover loading and open both need.
     */
    static class Hit {
        Source source;
        Models.Card card;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_global_search);
        keyword = getIntent().getStringExtra("keyword");
        if (keyword == null) keyword = "";
        title = findViewById(R.id.gs_title);
        count = findViewById(R.id.gs_count);
        empty = findViewById(R.id.gs_empty);
        bar = findViewById(R.id.gs_bar);
        title.setText("全源搜索：" + keyword);
        findViewById(R.id.gs_back).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.gs_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);

        startSearch();
    }

    private void startSearch() {
        final Engine engine = App.engine();
        List<Source> sources = engine.sources().list();
        total = sources.size();
        finished = 0;
        failed = 0;
        // With no sources, no tasks or watchdog start.
        if (total == 0) {
            empty.setText("还没有任何源");
            return;
        }

        final List<Future<?>> futures = new ArrayList<>();
        for (final Source src : sources) {
            futures.add(pool.submit(() -> {
                try {
                    // Each task builds its own request; only page 1 is fetched.
                    JsonObject ext = new JsonObject();
                    ext.addProperty("text", keyword);
                    ext.addProperty("page", 1);
                    List<Models.Card> cards = Models.cards(engine.call(src, "search", ext));
                    // Empty results post nothing; hits are appended in completion order, so their
                    // order varies between runs.
                    if (!cards.isEmpty()) {
                        runOnUiThread(() -> addHits(src, cards));
                    }
                } catch (Throwable ignored) {
                    failed++;   // 单源失败不影响其它源
                } finally {
                    // Counted for success and failure alike, so the progress text advances either
                    // way; counted on the UI thread, so no two pool threads lose an update.
                    runOnUiThread(() -> { finished++; updateProgress(); });
                }
            }));
        }
        /* 超时守护：软取消未完成任务并关闭线程池 */
        new Thread(() -> {
            // An interrupt ends the wait early and goes straight to cancelling.
            try { Thread.sleep(TIMEOUT_SEC * 1000L); } catch (InterruptedException ignored) {}
            // cancel(true) interrupts running tasks; a search that ignores the interrupt may still
            // finish and post its hits.
            for (Future<?> f : futures) f.cancel(true);
            // Also drops queued tasks that have not started.
            pool.shutdownNow();
            runOnUiThread(() -> {
                // Forcing finished to total hides the bar and can show the empty message even if
                // some sources never answered.
                finished = total;
                updateProgress();
            });
        }, "gs-timeout").start();
    }

    private void addHits(Source src, List<Models.Card> cards) {
        // With 5 hits and 3 new cards, the 3 are inserted at position 5.
        int start = hits.size();
        for (Models.Card c : cards) {
            Hit h = new Hit();
            h.source = src;
            h.card = c;
            hits.add(h);
        }
        adapter.notifyItemRangeInserted(start, cards.size());
        // The first batch of hits hides the empty message.
        empty.setVisibility(View.GONE);
    }

    private void updateProgress() {
        // Late finally posts after the watchdog can push finished above total, so the shown count
        // is clamped, for example to 10/10.
        int done = Math.min(finished, total);
        count.setText("已完成 " + done + "/" + total + " · " + hits.size() + " 条");
        // Once every source has finished, the bar hides, and the not-found message shows if there
        // are no hits.
        if (finished >= total) {
            bar.setVisibility(View.GONE);
            if (hits.isEmpty()) {
                empty.setVisibility(View.VISIBLE);
                empty.setText("没有找到「" + keyword + "」的相关内容\n（可换个关键词，或先给源做一次体检）");
            }
        }
    }

    private void open(Hit h) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("source", h.source.key());
        /* 把 ext 与 id 一并传给播放页 */
        JsonObject ext = h.card.ext == null ? new JsonObject() : h.card.ext.deepCopy();
        // An id already present in ext wins over card.id.
        if (!ext.has("id") && h.card.id != null) ext.addProperty("id", h.card.id);
        i.putExtra("card", ext.toString());
        i.putExtra("name", h.card.name);
        i.putExtra("pic", h.card.pic);
        i.putExtra("remarks", h.card.remarks);
        startActivity(i);
    }

    /**
     * shutdownNow interrupts any searches still running when the screen closes.
     */
    @Override protected void onDestroy() { super.onDestroy(); pool.shutdownNow(); }

    class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @NonNull
        @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_result, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull VH vh, int p) {
            Hit h = hits.get(p);
            Models.Card c = h.card;
            vh.name.setText(c.name);
            vh.source.setText(h.source.name);
            vh.remark.setText(c.remarks == null ? "" : c.remarks);
            // A null or empty name shows "?" as the placeholder.
            String initial = c.name == null || c.name.isEmpty() ? "?" : c.name.substring(0, 1);
            vh.letter.setText(initial);
            vh.letter.setVisibility(View.VISIBLE);
            vh.pic.setImageDrawable(null);
            if (c.pic != null && !c.pic.isEmpty()) {
                // Covers load under the hit's own source key, not a shared one.
                App.covers().load(vh.pic, c.pic, h.source.key(), ok -> {
                    if (ok) vh.letter.setVisibility(View.GONE);
                });
            }
            vh.itemView.setOnClickListener(v -> open(h));
        }
        @Override public int getItemCount() { return hits.size(); }
        class VH extends RecyclerView.ViewHolder {
            final ImageView pic;
            final TextView name, source, remark, letter;
            VH(@NonNull View v) {
                super(v);
                pic = v.findViewById(R.id.sr_pic);
                name = v.findViewById(R.id.sr_name);
                source = v.findViewById(R.id.sr_source);
                remark = v.findViewById(R.id.sr_remark);
                letter = v.findViewById(R.id.sr_letter);
            }
        }
    }
}
