/*
 * Binds cards to a RecyclerView with a poster, a name and a remark stripped of HTML, loading
 * posters through CoverLoader under the current source key. submit replaces the whole list and
 * uses DiffUtil to dispatch only the changed positions, while append adds a page at the end as one
 * range insert. Each row shows a first-character placeholder until the cover loader reports
 * success, and a click hands that row's card to the listener.
 */
package com.zenrelin.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrelin.player.R;
import com.zenrelin.player.core.CoverLoader;
import com.zenrelin.player.core.Models;

import java.util.ArrayList;
import java.util.List;

/** 卡片适配器：海报 + 名称 + 角标，用 CoverLoader 加载封面 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.VH> {

    public interface OnCardClick {
        void onClick(Models.Card card);
    }

    private final CoverLoader covers;
    private final OnCardClick listener;
    /**
     * The list is owned here but returned directly by items(), so any caller that changes it must
     * also notify the adapter.
     */
    private final List<Models.Card> items = new ArrayList<>();
    /**
     * Passed with every poster load. Changing it does not rebind existing rows; it only affects
     * rows bound afterwards.
     */
    private String sourceKey = "";

    public CardAdapter(CoverLoader covers, OnCardClick listener) {
        this.covers = covers;
        this.listener = listener;
        setHasStableIds(false);
    }

    public void setSourceKey(String key) {
        this.sourceKey = key == null ? "" : key;
    }

    /** 全量替换（带 DiffUtil 提升刷新效率） */
    public void submit(List<Models.Card> data) {
        // Copies of both lists give the diff fixed snapshots, even if the caller later changes
        // data.
        final List<Models.Card> old = new ArrayList<>(items);
        final List<Models.Card> now = data == null ? new ArrayList<>() : new ArrayList<>(data);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return old.size(); }
            @Override public int getNewListSize() { return now.size(); }
            // Identity is the id, falling back to the name when either id is null or empty.
            // String.valueOf turns a null name into "null", so two id-less, null-named cards count
            // as the same item.
            @Override public boolean areItemsTheSame(int op, int np) {
                String oi = old.get(op).id;
                String ni = now.get(np).id;
                if (oi == null || ni == null || oi.isEmpty() || ni.isEmpty()) {
                    return String.valueOf(old.get(op).name).equals(String.valueOf(now.get(np).name));
                }
                return oi.equals(ni);
            }
            // Only name, pic and remarks are compared; a change in any other field does not
            // trigger a rebind.
            @Override public boolean areContentsTheSame(int op, int np) {
                Models.Card a = old.get(op);
                Models.Card b = now.get(np);
                return eq(a.name, b.name) && eq(a.pic, b.pic) && eq(a.remarks, b.remarks);
            }
        });
        // The list must be swapped before dispatching, because the resulting notifications make
        // RecyclerView read the new positions.
        items.clear();
        items.addAll(now);
        diff.dispatchUpdatesTo(this);
    }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    /**
     * Null or empty input is ignored. 20 existing cards plus 10 new ones insert 10 at position 20,
     * with no check against existing cards.
     */
    public void append(List<Models.Card> data) {
        if (data == null || data.isEmpty()) return;
        int pos = items.size();
        items.addAll(data);
        notifyItemRangeInserted(pos, data.size());
    }

    public int size() { return items.size(); }
    public List<Models.Card> items() { return items; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Models.Card card = items.get(pos);
        h.name.setText(card.name);
        /* 去 HTML 标签后再显示副标题 */
        String remark = card.remarks == null ? "" : card.remarks.replaceAll("<[^>]*>", "").trim();
        h.remark.setText(remark);
        // GONE removes the remark's space when it is empty.
        h.remark.setVisibility(remark.isEmpty() ? View.GONE : View.VISIBLE);

        /* 占位首字 + 海报分层：letter 默认可见，海报加载成功后再隐藏 */
        String letter = card.name == null ? "" : card.name.trim();
        // The first character of the trimmed name, or "?" when the name is blank.
        h.letter.setText(letter.isEmpty() ? "?" : letter.substring(0, 1));
        // Holders are recycled, so the placeholder and image are reset or a reused row could keep
        // the previous poster.
        h.letter.setVisibility(View.VISIBLE);
        h.pic.setImageDrawable(null);

        // A blank URL skips loading, so the placeholder stays.
        if (card.pic != null && !card.pic.trim().isEmpty()) {
            // The letter is hidden only on success; a failed load leaves the placeholder visible.
            covers.load(h.pic, card.pic, sourceKey,
                    loaded -> { if (loaded) h.letter.setVisibility(View.GONE); });
        }
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(card);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView pic;
        final TextView name;
        final TextView remark;
        final TextView letter;

        VH(@NonNull View v) {
            super(v);
            pic = v.findViewById(R.id.card_pic);
            name = v.findViewById(R.id.card_name);
            remark = v.findViewById(R.id.card_remark);
            letter = v.findViewById(R.id.card_letter);
            /* 海报框按背景轮廓裁剪，并设置卡片焦点效果 */
            View posterBox = v.findViewById(R.id.card_poster_box);
            // If the layout has no poster box, no clipping is applied.
            if (posterBox != null) {
                posterBox.setClipToOutline(true);
                posterBox.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                posterBox.setBackgroundResource(R.drawable.bg_poster);
            }
            Ui.focusCard(v);
        }
    }
}
