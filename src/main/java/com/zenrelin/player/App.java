/*
 * Runs at process start: it applies the saved theme and DoH setting, installs a crash logger, and
 * resets interrupted offline tasks to paused. It then builds the shared Engine and CoverLoader,
 * and warms the playback cache on a background thread. ctx is assigned first because every later
 * step reads it. The static fields are assigned only in onCreate, so the getters return null
 * before it runs.
 */
package com.zenrelin.player;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrelin.player.core.CoverLoader;
import com.zenrelin.player.core.Engine;
import com.zenrelin.player.core.Http;
import com.zenrelin.player.core.Log;
import com.zenrelin.player.core.OfflineStore;
import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.PlaybackPrefs;
import com.zenrelin.player.core.Prefs;

/**
 * 应用入口：持有全局单例（引擎 + 封面加载）。
 */
public class App extends Application {

    private static Context ctx;
    private static Engine engine;
    private static CoverLoader covers;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
        applyTheme(Prefs.theme(ctx));
        Http.setDohEnabled(PlaybackPrefs.doh(ctx));
        installCrashHandler();
        recoverStuckOffline();
        engine = new Engine(ctx);
        // CoverLoader shares the engine's HTTP client, so the engine must be constructed first.
        covers = new CoverLoader(engine.http(), ctx.getCacheDir());
        covers.setProxyBase(Prefs.imgProxyBase(ctx));
        // 预热播放缓存（放后台线程）
        new Thread(() -> PlaybackCache.get(ctx), "xptv-cache-init").start();
    }

    /** 把未捕获的异常堆栈追加写入私有目录 crash.log。 */
    private void installCrashHandler() {
        // The previous handler is captured so that it still runs after the log write, keeping the
        // default crash behaviour.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                String ts = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                        .format(new java.util.Date());
                String entry = "\n===== " + ts + " | " + t.getName() + " =====\n" + sw;
                // 追加写入（防止多次崩溃只剩最后一次）+ 超 256KB 截断到后 128KB
                java.io.File f = new java.io.File(ctx.getFilesDir(), "crash.log");
                // Append mode keeps earlier crash entries instead of overwriting them.
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true);
                fos.write(entry.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                fos.close();
                // Once the file passes 262144 bytes it is rewritten to only its last 131072 bytes.
                // For example, a 300 KB file keeps its final 128 KB, so the cut may fall inside an
                // entry or a multi-byte UTF-8 character.
                if (f.length() > 256 * 1024) {
                    byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
                    java.nio.file.Files.write(f.toPath(),
                            java.util.Arrays.copyOfRange(all, all.length - 128 * 1024, all.length));
                }
            } catch (Throwable ignored) {}
            // 交回原先的处理器
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /**
     * 进程被杀/崩溃时，状态为 0/1 的离线任务可能被遗留。这里把它们恢复为状态 4（已暂停）。
     */
    private void recoverStuckOffline() {
        // Any failure while reading or saving is swallowed so that startup continues.
        try {
            java.util.List<OfflineStore.Item> items = OfflineStore.list(ctx);
            boolean dirty = false;
            for (OfflineStore.Item it : items) {
                if (it.status == OfflineStore.STATUS_RUNNING || it.status == OfflineStore.STATUS_QUEUED) {
                    it.status = OfflineStore.STATUS_PAUSED;
                    dirty = true;
                }
            }
            // The store is rewritten only when at least one item changed status.
            if (dirty) {
                OfflineStore.save(ctx, items);
                Log.d("offline", "已恢复中断的离线任务为「已暂停」");
            }
        } catch (Throwable ignored) {}
    }

    /** 跟随设置应用深浅色（0=浅色 1=深色 其他=跟随系统） */
    public static void applyTheme(int theme) {
        int mode;
        // Any value other than light or dark, including unknown ones, falls through to following
        // the system.
        if (theme == Prefs.THEME_LIGHT) mode = AppCompatDelegate.MODE_NIGHT_NO;
        else if (theme == Prefs.THEME_DARK) mode = AppCompatDelegate.MODE_NIGHT_YES;
        else mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Returns the application context, which is valid for the whole process once onCreate has run.
     */
    public static Context ctx() { return ctx; }

    public static Engine engine() { return engine; }

    public static CoverLoader covers() { return covers; }
}
