/*
 * Shows tracks as text rows, marks the row at the playing index as selected, and reports a tapped
 * row's index and track.
 */
package com.zenrelin.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrelin.player.R;
import com.zenrelin.player.core.Models;

import java.util.ArrayList;
import java.util.List;

/** 剧集列表适配器：高亮当前播放的剧集 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {

    public interface OnPick {
        void onPick(int index, Models.Track track);
    }

    private final OnPick pick;
    private final List<Models.Track> items = new ArrayList<>();
    /**
     * -1 means that no row is marked as playing.
     */
    private int playing = -1;

    public EpisodeAdapter(OnPick pick) {
        this.pick = pick;
    }

    public void submit(List<Models.Track> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    public void setPlaying(int index) {
        playing = index;
        // A full refresh rebinds both the old and the new playing rows.
        notifyDataSetChanged();
    }

    public List<Models.Track> items() { return items; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Models.Track tr = items.get(pos);
        h.tv.setText(tr.name);
        // Set on every bind, so a recycled row loses any stale selected state.
        h.tv.setSelected(pos == playing);
        h.tv.setOnClickListener(v -> {
            // Reports the position captured at bind time together with its track.
            if (pick != null) pick.onPick(pos, tr);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tv;
        VH(@NonNull View v) {
            super(v);
            // The item layout's root must itself be a TextView, or this cast throws.
            tv = (TextView) v;
        }
    }
}
