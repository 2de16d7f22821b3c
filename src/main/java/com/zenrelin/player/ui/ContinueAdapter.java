/*
 * Lists watch-history records held as JSON objects, showing the name, a percentage bar, the
 * watched time with the track name, and a poster. submit replaces the list and refreshes every
 * row. Tap and long-press pass the row's record to their callbacks, and the long-press one can be
 * set after construction.
 */
package com.zenrelin.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrelin.player.R;
import com.zenrelin.player.core.CoverLoader;
import com.zenrelin.player.core.J;

import java.util.ArrayList;
import java.util.List;

public class ContinueAdapter extends RecyclerView.Adapter<ContinueAdapter.VH> {

    public interface OnClick { void onClick(JsonObject record); }
    public interface OnLongClick { void onLongClick(JsonObject record); }

    private final CoverLoader covers;
    private final OnClick listener;
    private OnLongClick longListener;
    private final List<JsonObject> items = new ArrayList<>();

    public ContinueAdapter(CoverLoader covers, OnClick listener) {
        this.covers = covers;
        this.listener = listener;
    }

    /** 长按回调 */
    public void setOnLongClick(OnLongClick l) {
        this.longListener = l;
    }

    public void submit(List<JsonObject> data) {
        items.clear();
        if (data != null) items.addAll(data);
        // This is a full refresh with no diff, so every visible row rebinds.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_continue, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        final JsonObject rec = items.get(pos);
        String name = J.str(rec, "name", "");
        h.name.setText(name);
        long posMs = J.l(rec, "pos");
        long dur = J.l(rec, "dur");
        // pos 90000 with dur 3600000 gives 90000*100/3600000 = 2. The result is capped at 100 when
        // pos exceeds dur, and is 0 when dur is not positive.
        int percent = dur > 0 ? (int) Math.min(100, posMs * 100 / dur) : 0;
        h.bar.setProgress(percent);
        String track = J.str(rec, "track", "");
        // Reads "看到 <time>", plus " · track" only when a track is stored.
        h.sub.setText("看到 " + Progress.timeText(posMs) + (track.isEmpty() ? "" : " · " + track));

        /* 占位首字 + 海报分层（同 CardAdapter） */
        h.pic.setImageDrawable(null);
        final TextView letter = h.letter;
        // The placeholder is the name's first character, or "?" when the name is empty.
        letter.setText(name.isEmpty() ? "?" : name.substring(0, 1));
        letter.setVisibility(View.VISIBLE);
        String pic = J.str(rec, "pic", "");
        // Each record carries its own source key, so covers load against the source the record
        // came from.
        final String sourceKey = J.str(rec, "source", "");
        if (!pic.isEmpty()) {
            covers.load(h.pic, pic, sourceKey, loaded -> { if (loaded) letter.setVisibility(View.GONE); });
        }

        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(rec);
        });
        // It returns true only when a listener handles the event; otherwise the long press is not
        // consumed and falls through to the tap handler.
        h.itemView.setOnLongClickListener(v -> {
            if (longListener != null) { longListener.onLongClick(rec); return true; }
            return false;
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView pic;
        final TextView name;
        final TextView sub;
        final ProgressBar bar;
        final TextView letter;

        VH(@NonNull View v) {
            super(v);
            pic = v.findViewById(R.id.cw_pic);
            name = v.findViewById(R.id.cw_name);
            sub = v.findViewById(R.id.cw_sub);
            bar = v.findViewById(R.id.cw_bar);
            letter = v.findViewById(R.id.cw_letter);
            Ui.focusCard(v);
        }
    }
}
