/*
 * Measures an image view at a fixed height-to-width ratio. The height is the measured width times
 * ratio, and the height spec is ignored. For example, width 300 with the default 1.42 gives height
 * 426, truncated toward zero.
 */
package com.zenrelin.player.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** 按固定宽高比测量的 ImageView，用于竖版海报：高度 = 宽度 × ratio。 */
public class RatioImageView extends AppCompatImageView {
    private float ratio = 1.42f; // 默认海报高宽比

    public RatioImageView(Context c) { super(c); }
    public RatioImageView(Context c, AttributeSet a) { super(c, a); }
    public RatioImageView(Context c, AttributeSet a, int d) { super(c, a, d); }

    public void setRatio(float r) {
        this.ratio = r;
        // requestLayout makes the new ratio take effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // With no usable width there is nothing to scale, so normal ImageView measuring is used.
        if (w <= 0) {
            super.onMeasure(wSpec, hSpec);
            return;
        }
        int h = (int) (w * ratio);
        setMeasuredDimension(w, h);
    }
}
