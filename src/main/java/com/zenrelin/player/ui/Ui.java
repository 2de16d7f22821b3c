/*
 * Static helpers shared by the UI screens. Toasts and onMain are posted to a single main-looper
 * Handler, so they can be called from any thread. The other helpers are a dp-to-pixel conversion,
 * focus-driven backgrounds and card scaling, a walk up the context chain to find the Activity, and
 * a hint appended to network error text.
 */
package com.zenrelin.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.zenrelin.player.R;

/** UI 通用工具：Toast、主线程执行、dp 换算、焦点效果、错误提示。 */
public final class Ui {
    private Ui() {}

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void toast(Context ctx, String msg) {
        // Null context or null message is ignored. Any exception from showing the toast is
        // swallowed inside the posted task.
        if (ctx == null || msg == null) return;
        MAIN.post(() -> {
            try {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        });
    }

    /** 在主线程执行 */
    public static void onMain(Runnable r) {
        MAIN.post(r);
    }

    public static int dp(Context ctx, float v) {
        // Converts using the display density and truncates the result, for example 10 dp at
        // density 2.0 gives 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
    }

    /**
     * 通用焦点背景：获得焦点时用 focusedRes，失去焦点时用 normalRes。
     */
    public static void focusBg(View v, int normalRes, int focusedRes) {
        // A View holds only one focus listener, so this replaces any listener set earlier.
        v.setOnFocusChangeListener((view, has) ->
                view.setBackgroundResource(has ? focusedRes : normalRes));
        // Sets the starting background now, because the listener fires only when focus changes.
        v.setBackgroundResource(v.isFocused() ? focusedRes : normalRes);
    }

    /** 从 view 的 Context 沿 ContextWrapper 链往上找 Activity，找不到返回 null */
    public static android.app.Activity activityOf(View v) {
        Context c = v.getContext();
        // The walk stops at the first Activity, or returns null once the base context is no longer
        // a ContextWrapper.
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof android.app.Activity) return (android.app.Activity) c;
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * 给网络错误追加中文原因提示，说明常见英文错误（如 Connection reset）的含义。
     */
    public static String friendly(String raw) {
        if (raw == null) return "";
        // Matching ignores case, and the first matching group wins. For example,
        // "SocketTimeoutException: timeout" gets the timeout hint.
        String s = raw.toLowerCase();
        if (s.contains("connection reset") || s.contains("reset by peer")) {
            return raw + "（连接被重置：该地址在当前网络被拦截或站点限流，可换源、换网络或稍后重试）";
        }
        if (s.contains("unknownhost") || s.contains("no address associated")) {
            return raw + "（域名解析失败：当前网络可能屏蔽了该域名）";
        }
        if (s.contains("timeout") || s.contains("timed out")) {
            return raw + "（请求超时：网络较慢或站点无响应）";
        }
        if (s.contains("failed to connect") || s.contains("connectexception")
                || s.contains("econnrefused")) {
            return raw + "（无法建立连接：站点可能已关闭或被屏蔽）";
        }
        return raw;
    }

    /**
     * 统一卡片聚焦效果：scale 1.045 + elevation 10dp + drawable 边框。
     */
    public static void focusCard(View v) {
        // Like focusBg, this replaces any existing focus listener. Losing focus clears the
        // background and restores scale and elevation.
        v.setOnFocusChangeListener((view, has) -> {
            view.setBackgroundResource(has ? R.drawable.bg_card_focus : 0);
            view.animate().scaleX(has ? 1.045f : 1f)
                    .scaleY(has ? 1.045f : 1f).setDuration(140).start();
            view.setElevation(has ? dp(view.getContext(), 10) : 0);
        });
        // Only the background is set for a view that already has focus. Its scale and elevation
        // change on the next focus change.
        v.setBackgroundResource(v.isFocused() ? R.drawable.bg_card_focus : 0);
    }
}
