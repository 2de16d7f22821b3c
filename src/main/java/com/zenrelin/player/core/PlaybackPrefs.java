/*
 * Stores player settings in the "playback" SharedPreferences file, each with a getter that has a
 * default and a setter that writes asynchronously through apply. Only some getters clean up stored
 * values: bufferPreset falls back to balanced outside 0..3 and speed replaces non-positive values
 * with 1, while the others return what was stored. Static lookup tables turn preset and cap codes
 * into buffer durations, display names and a bitrate limit.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.content.SharedPreferences;

/** 播放参数持久化（倍速/缩放/跳过/预取/清晰度上限/缓冲预设）。 */
public final class PlaybackPrefs {

    private static final String PREFS_NAME = "playback";

    /** 缓冲预设。 */
    public static final int BUFFER_SMOOTH = 0;    // 快起播
    public static final int BUFFER_BALANCED = 1;  // 默认，折中
    public static final int BUFFER_LARGE = 2;     // 大缓冲、抗卡顿
    public static final int BUFFER_FAST = 3;      // 起播/拖动最快（最激进）

    /** 后台预取策略。 */
    public static final int PREFETCH_OFF = 0;     // 不预取
    public static final int PREFETCH_WIFI = 1;    // 仅 Wi-Fi 预取（默认）
    public static final int PREFETCH_ALWAYS = 2;  // 任意网络都预取

    /** 清晰度上限。 */
    public static final int CAP_AUTO = 0;
    public static final int CAP_2M5 = 1;
    public static final int CAP_4M = 2;
    public static final int CAP_ORIGINAL = 3;

    private PlaybackPrefs() {
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int bufferPreset(Context c) {
        // Out-of-range values read back as BUFFER_BALANCED; for example, 7 written through
        // setBufferPreset reads as 1.
        int v = sp(c).getInt("buffer", BUFFER_BALANCED);
        return (v < BUFFER_SMOOTH || v > BUFFER_FAST) ? BUFFER_BALANCED : v;
    }

    public static void setBufferPreset(Context c, int v) {
        // Stored without a check; the value is checked when read.
        sp(c).edit().putInt("buffer", v).apply();
    }

    public static int qualityCap(Context c) {
        // Returned as stored with no range check; capName and maxBitrateKbps treat unknown codes
        // like CAP_AUTO.
        return sp(c).getInt("cap", CAP_AUTO);
    }

    public static void setQualityCap(Context c, int v) {
        sp(c).edit().putInt("cap", v).apply();
    }

    public static float speed(Context c) {
        float s = sp(c).getFloat("speed", 1f);
        // A zero or negative stored speed reads as 1x.
        return s <= 0 ? 1f : s;
    }

    public static void setSpeed(Context c, float v) {
        sp(c).edit().putFloat("speed", v).apply();
    }

    public static int resizeMode(Context c) {
        return sp(c).getInt("resize", 0);
    }

    public static void setResizeMode(Context c, int v) {
        sp(c).edit().putInt("resize", v).apply();
    }

    public static boolean backgroundAudio(Context c) {
        return sp(c).getBoolean("bgAudio", true);
    }

    public static void setBackgroundAudio(Context c, boolean v) {
        sp(c).edit().putBoolean("bgAudio", v).apply();
    }

    /** 快退快进步长模式（默认 0）。 */
    public static int seekMode(Context c) {
        return sp(c).getInt("seekMode", 0);
    }

    public static void setSeekMode(Context c, int v) {
        sp(c).edit().putInt("seekMode", v).apply();
    }

    public static boolean dualRange(Context c) {
        return sp(c).getBoolean("dualRange", true);
    }

    public static void setDualRange(Context c, boolean v) {
        sp(c).edit().putBoolean("dualRange", v).apply();
    }

    public static boolean adSkip(Context c) {
        return sp(c).getBoolean("adSkip", true);
    }

    public static void setAdSkip(Context c, boolean v) {
        sp(c).edit().putBoolean("adSkip", v).apply();
    }

    public static int introSkip(Context c) {
        return sp(c).getInt("introSkip", 0);
    }

    public static void setIntroSkip(Context c, int seconds) {
        // Negative seconds are stored as 0.
        sp(c).edit().putInt("introSkip", Math.max(0, seconds)).apply();
    }

    public static boolean autoNext(Context c) {
        return sp(c).getBoolean("autoNext", true);
    }

    public static void setAutoNext(Context c, boolean v) {
        sp(c).edit().putBoolean("autoNext", v).apply();
    }

    public static boolean adaptive(Context c) {
        return sp(c).getBoolean("adaptive", true);
    }

    public static void setAdaptive(Context c, boolean v) {
        sp(c).edit().putBoolean("adaptive", v).apply();
    }

    public static boolean doh(Context c) {
        return sp(c).getBoolean("doh", true);
    }

    public static void setDoh(Context c, boolean v) {
        sp(c).edit().putBoolean("doh", v).apply();
    }

    /** 预取策略（三态）。 */
    public static int prefetchMode(Context c) {
        return sp(c).getInt("prefetchMode", PREFETCH_WIFI);
    }

    public static void setPrefetchMode(Context c, int v) {
        sp(c).edit().putInt("prefetchMode", v).apply();
    }

    /** 预取是否开启（非关闭即开启）。 */
    public static boolean prefetch(Context c) {
        // Reads only the prefetchMode key; both WIFI and ALWAYS count as on.
        return prefetchMode(c) != PREFETCH_OFF;
    }

    /** 读旧布尔 key "prefetch"。 */
    public static boolean prefetchOld(Context c) {
        // This is a separate boolean key: setPrefetch writes it, but prefetch() and prefetchMode
        // do not read it.
        return sp(c).getBoolean("prefetch", true);
    }

    public static void setPrefetch(Context c, boolean v) {
        sp(c).edit().putBoolean("prefetch", v).apply();
    }

    /**
     * 读缓冲预设对应的 {min, max, bfp, bfrp}（毫秒）。
     */
    public static int[] bufferDurations(int preset) {
        // Unknown presets get the balanced values; for example, 9 returns {20000, 60000, 1500,
        // 3000}. Each array keeps the order min, max, bfp, bfrp.
        switch (preset) {
            case BUFFER_FAST:
                return new int[]{3_000, 15_000, 600, 1_200};
            case BUFFER_LARGE:
                return new int[]{45_000, 180_000, 4_000, 8_000};
            case BUFFER_SMOOTH:
                return new int[]{5_000, 20_000, 1_000, 2_000};
            case BUFFER_BALANCED:
            default:
                return new int[]{20_000, 60_000, 1_500, 3_000};
        }
    }

    /** 预设名称，供设置页显示。 */
    public static String bufferName(int preset) {
        // Uses the same fallback as bufferDurations, so an unknown preset is labelled balanced.
        switch (preset) {
            case BUFFER_FAST:
                return "极速（起播/拖动最快）";
            case BUFFER_LARGE:
                return "大缓冲（抗卡顿）";
            case BUFFER_SMOOTH:
                return "流畅（起播快）";
            case BUFFER_BALANCED:
            default:
                return "均衡";
        }
    }

    public static String capName(int cap) {
        switch (cap) {
            case CAP_2M5:
                return "2.5 Mbps";
            case CAP_4M:
                return "4 Mbps";
            case CAP_ORIGINAL:
                return "原画（不限）";
            case CAP_AUTO:
            default:
                return "自动";
        }
    }

    /** 清晰度上限（Kbps）；0 表示不限。 */
    public static int maxBitrateKbps(int cap) {
        // CAP_ORIGINAL and CAP_AUTO both map to 0, which means no limit; only the two Mbps caps
        // return a number.
        switch (cap) {
            case CAP_2M5:
                return 2500;
            case CAP_4M:
                return 4000;
            case CAP_ORIGINAL:
            case CAP_AUTO:
            default:
                return 0;
        }
    }

    /** 预取策略名称，供设置页显示。 */
    public static String prefetchModeName(int mode) {
        // Unknown modes are labelled Wi-Fi only, which matches the prefetchMode default.
        switch (mode) {
            case PREFETCH_OFF:
                return "关闭";
            case PREFETCH_ALWAYS:
                return "始终";
            case PREFETCH_WIFI:
            default:
                return "仅 Wi-Fi";
        }
    }
}
