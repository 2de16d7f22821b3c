/*
 * Sizes a frame layout so that its height equals its width times a height-to-width ratio, which
 * defaults to 16:9.
 */
package com.zenrelin.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** 按宽高比（高 / 宽）由宽度决定高度的容器 */
public class AspectFrameLayout extends FrameLayout {
    private float ratio = 9f / 16f; // height / width，默认 16:9

    public AspectFrameLayout(Context ctx) { super(ctx); }
    public AspectFrameLayout(Context ctx, AttributeSet a) { super(ctx, a); }
    public AspectFrameLayout(Context ctx, AttributeSet a, int s) { super(ctx, a, s); }

    public void setRatio(float ratio) {
        // Non-positive ratios are ignored and the previous one is kept, but a layout is still
        // requested.
        if (ratio > 0) this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // With no width constraint there is nothing to derive the height from.
        if (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(wSpec, hSpec);
            return;
        }
        // Width 1080 at 9/16 gives 607.5, truncated to 607; both sizes are then forced as EXACTLY.
        int h = (int) (w * ratio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
