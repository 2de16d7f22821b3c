/*
 * Caps the player's video bitrate using a five-step ladder indexed by tier. Each rebuffer steps
 * down one tier. A stable-play report steps up one tier once 15 s have been played and 20 s have
 * passed since the last change. Every change goes through apply(), which clamps the tier's cap to
 * the user ceiling, writes it as maxVideoBitrate and stamps lastChangeAt.
 */
package com.zenrelin.player.core;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/**
 * 自适应清晰度：把 ExoPlayer 参数里的 maxVideoBitrate 设到 4M/2.5M/1.5M/900k 等档位。
 *
 * <p>卡顿时降一档，稳定播放后升一档，并叠加用户画质上限（{@code maxBitrateKbps}）作为天花板。<br>
 * apply() 用 buildUponParameters + setParameters 只改码率上限，不影响其它 trackSelection 参数。
 */
public final class AdaptiveQuality {
    private static final int[] TIERS = {900, 1500, 2500, 4000, 0}; // 0 = 不限
    private static final String[] NAMES = {"900k", "1.5M", "2.5M", "4M", "不限"};

    private final DefaultTrackSelector selector;
    private final boolean enabled;
    private final int ceilingKbps; // 用户画质上限 kbps；0=不限
    private int tier = 1;          // 默认 1.5M
    private long lastChangeAt;
    private int rebufferCount;

    public AdaptiveQuality(Context ctx, DefaultTrackSelector selector) {
        this.selector = selector;
        this.enabled = PlaybackPrefs.adaptive(ctx);
        this.ceilingKbps = PlaybackPrefs.maxBitrateKbps(PlaybackPrefs.qualityCap(ctx));
        // Starts at the highest tier not above the ceiling, e.g. a 2000k ceiling gives tier 1
        // (1500). A ceiling below 900 matches no tier and leaves the default tier, which apply()
        // then clamps down to the ceiling.
        if (ceilingKbps > 0) {
            for (int i = TIERS.length - 1; i >= 0; i--) {
                if (TIERS[i] > 0 && TIERS[i] <= ceilingKbps) { tier = i; break; }
            }
        }
        if (enabled) apply(); // 关闭时只留 PlayerActivity 设的手动上限
    }

    public boolean enabled() { return enabled; }

    public String tierName() {
        if (!enabled) return "关闭";
        return NAMES[tier] + (ceilingKbps > 0 ? "（上限 " + ceilingKbps + "k）" : "");
    }

    public int rebufferCount() { return rebufferCount; }

    public void onRebuffer() {
        rebufferCount++;
        if (!enabled) return;
        if (tier > 0) { tier--; apply(); Log.d("abr", "卡顿，降档到 " + NAMES[tier]); }
    }

    public void onStable(long playedMs, long nowMs) {
        if (!enabled) return;
        if (playedMs < 15_000) return;
        // nowMs must come from System.currentTimeMillis(), the clock apply() uses to stamp
        // lastChangeAt.
        if (nowMs - lastChangeAt < 20_000) return;
        // 有用户上限时不升过上限，否则之后的降档都落在同一上限上、不起作用
        if (tier < TIERS.length - 1 && (ceilingKbps == 0 || (TIERS[tier + 1] > 0 && TIERS[tier + 1] <= ceilingKbps))) { tier++; apply(); Log.d("abr", "稳定播放，升档到 " + NAMES[tier]); }
    }

    public void reset() { tier = 1; apply(); }

    private void apply() {
        // Stamped before the try, so even a failed update restarts the 20 s hold-off.
        lastChangeAt = System.currentTimeMillis();
        try {
            int cap = TIERS[tier];
            // 用户上限作为天花板：cap 为不限或超过上限时取 ceiling
            if (ceilingKbps > 0 && (cap == 0 || cap > ceilingKbps)) cap = ceilingKbps;
            // Tiers are in kbps, so 1500 becomes 1,500,000 bps; 0 means no limit and becomes
            // Integer.MAX_VALUE.
            TrackSelectionParameters.Builder b = selector.buildUponParameters()
                    .setMaxVideoBitrate(cap == 0 ? Integer.MAX_VALUE : cap * 1000);
            selector.setParameters(b.build());
        } catch (Throwable t) {
            Log.d("abr", "设置码率失败: " + t.getMessage());
        }
    }
}
