/*
 * Keeps the newest log lines in memory for display, stamping each with the time and tag and
 * forwarding it to one optional listener; error entries also go to the Android log.
 */
package com.zenrelin.player.core;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 运行日志环形缓冲 */
public final class Log {
    private Log() {}

    public interface Listener { void onLog(String line); }

    /**
     * Once the buffer exceeds this count, the oldest lines are dropped.
     */
    private static final int MAX = 400;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    private static final SimpleDateFormat FMT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static Listener listener;

    public static void setListener(Listener l) { listener = l; }

    public static void d(String tag, String msg) { add(tag, msg); }
    /**
     * A warning differs only by the W/ prefix on its tag.
     */
    public static void w(String tag, String msg)  { add("W/" + tag, msg); }
    public static void e(String tag, String msg) { add(tag, msg); android.util.Log.e("XPTV/" + tag, String.valueOf(msg)); }

    private static void add(String tag, String msg) {
        String line;
        synchronized (LINES) {   // FMT is not thread-safe: format under the lock
            line = FMT.format(new Date()) + " [" + tag + "] " + msg;
            LINES.addLast(line);
            while (LINES.size() > MAX) LINES.removeFirst();
        }
        // The listener is read once so a concurrent setListener(null) cannot cause a null call; it
        // runs outside the lock and its exceptions are swallowed.
        Listener l = listener;
        if (l != null) { try { l.onLog(line); } catch (Exception ignored) {} }
    }

    public static List<String> dump() {
        // Returns a copy so callers can iterate while logging continues.
        synchronized (LINES) { return new ArrayList<>(LINES); }
    }

    public static void clear() { synchronized (LINES) { LINES.clear(); } }
}
