/*
 * Runs source extension scripts inside an embedded QuickJS runtime and passes their network,
 * cache, logging and UI requests back to Java through the JsHost callbacks. All JS work goes
 * through onJsThread onto one daemon thread named "xptv-js", with a timeout per call. The runtime
 * starts lazily on first use: two asset scripts are evaluated, then XPTVRuntime.bootstrap receives
 * this object as $host. invoke loads the extension once, after AsyncRewriter has rewritten its
 * code, calls the requested method and parses the JSON result, turning an __error object into an
 * EngineException. reload downloads fresh code and unloads the old copy, so the next invoke loads
 * it again.
 */
package com.zenrelin.player.core;

import android.content.Context;

import app.cash.quickjs.QuickJs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 宿主侧 JS 引擎（QuickJS）。
 *
 * 所有 JS 调用都在单一线程 "xptv-js" 上执行。
 */
public class QuickEngine implements JsHost {

    /**
     * Callbacks for toast and open; while unset, toasts are dropped and opened URLs are only
     * logged.
     */
    public interface Ui {
        void toast(String msg);
        void openUrl(String url);
    }

    private final Context ctx;
    private final Http http;
    private final CacheStore cache;
    private final ExtStore extStore;
    /**
     * Volatile because setUi can run on any thread while the JS thread reads the field from its
     * callbacks.
     */
    private volatile Ui ui;

    /**
     * A single thread means every evaluation is serialized; its name is what the static
     * onJsThread() check compares, so renaming it here would make every run() call fail.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xptv-js");
        t.setDaemon(true);
        return t;
    });

    /**
     * Created by boot and used only on the JS thread.
     */
    private QuickJs qjs;
    private boolean booted;
    /**
     * Incremented on each successful boot and reported by selftest; booted is never reset here, so
     * it stays at 1 after the first boot.
     */
    private int contextEpoch;
    /** 一旦真正用过引擎就置真 */
    private volatile boolean active;

    public QuickEngine(Context ctx, Http http, CacheStore cache, ExtStore extStore) {
        this.ctx = ctx;
        this.http = http;
        this.cache = cache;
        this.extStore = extStore;
    }

    public void setUi(Ui ui) {
        this.ui = ui;
    }

    /** 引擎是否被触碰过 */
    public boolean isActive() {
        return active;
    }

    // -------- 启动 --------

    /** 启动期自检：启动运行时并冒烟测试运行时导出、cheerio 与 CryptoJS */
    public JsonObject selftest() {
        // Every failure inside the task is caught and written into the result, so only a timeout
        // or interrupt reaches the caller as an exception.
        return onJsThread(() -> {
            JsonObject out = new JsonObject();
            try {
                long t0 = System.currentTimeMillis();
                boot();
                out.addProperty("ok", true);
                out.addProperty("epoch", contextEpoch);
                // Covers only this call's boot; if the runtime was already up, this is close to 0.
                out.addProperty("bootMs", (int) (System.currentTimeMillis() - t0));
                // 运行时导出
                Object exports = run("JSON.stringify(Object.keys(XPTVRuntime))", "selftest");
                out.addProperty("runtime", String.valueOf(exports));
                // cheerio 冒烟
                Object cheerio = run("(function(){var $=XPTVRuntime.cheerio.load('<p class=x>hi</p>');"
                        + "return $('.x').text()})()", "selftest");
                out.addProperty("cheerio", String.valueOf(cheerio));
                Object md5 = run("XPTVRuntime.CryptoJS.MD5('abc').toString()", "selftest");
                out.addProperty("md5", String.valueOf(md5));
                // Reached only when boot and all three probes succeed.
                active = true;
            } catch (Throwable t) {
                out.addProperty("ok", false);
                out.addProperty("error", String.valueOf(t.getMessage()));
            }
            return out;
        }, 60_000, "引擎自检");
    }

    /**
     * Double-checked start; once booted it returns at once, and on any exception booted stays
     * false so the next call tries again.
     */
    private void boot() {
        if (booted) return;
        synchronized (this) {
            if (booted) return;
            long t0 = System.currentTimeMillis();
            try {
                // A native library that cannot load is reported as an EngineException, not as an
                // Error deep in the first evaluation.
                qjs = QuickJs.create();
            } catch (UnsatisfiedLinkError e) {
                // 内置 QuickJS 无法加载时抛清晰错误而非深层闪退。type 1/2/4 源不受影响。
                throw new EngineException("当前设备无法加载内置 JS 引擎（" + e.getMessage()
                        + "）。type 1/2/4 源不受影响；如需 type 3 扩展源请换用支持 16KB 页对齐的设备"
                        + "或反馈该问题。", e);
            }
            // Must come before bootstrap, which passes $host into the runtime.
            qjs.set("$host", JsHost.class, this);
            String prelude = readAsset("runtime/prelude.js");
            String bundle = readAsset("runtime/runtime.bundle.js");
            // The trailing string literal is the value of the last expression, so evaluate returns
            // a short marker instead of whatever the script's last statement produced.
            qjs.evaluate(prelude + "\n'prelude'", "prelude.js");
            qjs.evaluate(bundle + "\n'bundled'", "runtime.bundle.js");
            // Runs after the bundle because it calls XPTVRuntime, which the bundle defines.
            Object ok = qjs.evaluate("XPTVRuntime.bootstrap($host)", "bootstrap.js");
            // Anything other than the string "ok" fails, including a null result, which prints as
            // "null".
            if (!"ok".equals(String.valueOf(ok))) {
                throw new EngineException("JS 运行时初始化失败: " + ok);
            }
            booted = true;
            contextEpoch++;
            Log.d("js", "QuickJS 运行时就绪（" + (System.currentTimeMillis() - t0)
                    + "ms, bundle=" + bundle.length() + "B）");
        }
    }

    /**
     * Reads a whole asset into memory and decodes it as UTF-8.
     */
    private String readAsset(String path) {
        try {
            InputStream in = ctx.getAssets().open(path);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                return new String(bo.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any I/O error is reported together with the asset path.
            throw new EngineException("读取内置资源失败: " + path, e);
        }
    }

    // -------- 内部求值 --------

    /** 在 JS 线程上求值，必要时先启动运行时 */
    private Object run(String js, String tag) {
        // A guard based only on the current thread's name.
        if (!onJsThread()) {
            throw new EngineException("内部错误：JS 调用发生在线程 " + Thread.currentThread().getName()
                    + " 上（必须在 xptv-js 线程）");
        }
        boot();
        return qjs.evaluate(js, tag + ".js");
    }

    private static boolean onJsThread() {
        return "xptv-js".equals(Thread.currentThread().getName());
    }

    /**
     * Runs the task inline when already on the JS thread; submitting it to the single-thread
     * executor from that thread would wait on itself until the timeout.
     */
    private <T> T onJsThread(Callable<T> task, long timeoutMs, String tag) {
        if (onJsThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw wrap(e, tag);
            }
        }
        Future<T> f = executor.submit(task);
        try {
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // The caller gets a timeout error whether or not the task reacts to the interrupt.
            f.cancel(true);
            Log.e("js", tag + " 超时（" + timeoutMs + "ms）");
            throw new EngineException(tag + " 超时，请重试或更换源");
        } catch (ExecutionException ee) {
            // Unwraps the cause so the message shows the real failure, not the executor's wrapper.
            throw wrap(ee.getCause(), tag);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EngineException(tag + " 被中断");
        }
    }

    /** 把异常包装成带调用标签的 EngineException */
    private RuntimeException wrap(Throwable t, String tag) {
        // An existing EngineException is returned unchanged, so its message gets no tag prefix.
        if (t instanceof EngineException) return (EngineException) t;
        String msg = t == null ? "未知错误" : String.valueOf(t.getMessage());
        // A missing message falls back to the throwable's toString; a NullPointerException without
        // a message becomes "java.lang.NullPointerException".
        if (msg == null || msg.isEmpty() || "null".equals(msg)) msg = String.valueOf(t);
        Log.e("js", tag + " 失败: " + msg);
        return new EngineException(tag + " 失败: " + msg, t);
    }

    // -------- 扩展生命周期 --------

    private void ensureLoaded(String api, Source s) {
        // 已加载 → 免重载
        Object list = run("XPTVRuntime.loadedList()", "loadedList");
        // Skips loading when the list text contains the api wrapped in double quotes, so "foo"
        // does not match a loaded "foobar".
        if (String.valueOf(list).contains("\"" + api + "\"")) return;
        String code = extStore.code(s);
        String rewritten = AsyncRewriter.rewrite(code);
        Log.d("js", "载入扩展 " + api + "（源码 " + code.length() + "B → 改写后 "
                + rewritten.length() + "B）");
        Object r = run("XPTVRuntime.load(" + J.js(api) + "," + J.js(rewritten) + ")", "load");
        Log.d("js", "扩展入口: " + r);
        // A null or "[]" result means the script exported nothing callable.
        if (r == null || "[]".equals(String.valueOf(r))) {
            throw new EngineException("扩展未导出任何可用函数（检查 ext 地址是否正确）");
        }
    }

    // -------- 调用 --------

    public JsonElement invoke(Source s, String method, JsonObject params) {
        String api = s.api;
        // Serialized on the caller's thread before the hand-off; a null params becomes an empty
        // object.
        String paramsJson = params == null ? "{}" : params.toString();
        return onJsThread(() -> {
            // Loading and invoking run in one task, so both share the 90 s timeout.
            ensureLoaded(api, s);
            String js = "XPTVRuntime.invoke(" + J.js(api) + "," + J.js(method)
                    + "," + J.js(paramsJson) + ")";
            // Calls evaluate directly instead of run, relying on ensureLoaded's run calls to have
            // booted the runtime.
            Object r = qjs.evaluate(js, "invoke.js");
            if (r == null) return null;
            JsonElement parsed = J.parse(String.valueOf(r));
            // 结果若本身是 JSON 字符串，再解一层
            if (parsed != null && parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isString()) {
                JsonElement inner = J.parse(parsed.getAsString());
                if (inner != null) parsed = inner;
            }
            if (parsed != null && parsed.isJsonObject()) {
                JsonObject o = parsed.getAsJsonObject();
                // This is an EngineException, so wrap passes the script's message through without
                // the call tag.
                if (o.has("__error")) throw new EngineException(o.get("__error").getAsString());
            }
            return parsed;
        }, 90_000, "调用 " + s.name + "." + method);
    }

    public void reload(Source s) {
        onJsThread(() -> {
            // Downloads first; if the download throws, the old extension stays loaded.
            extStore.download(s);
            // Unloading removes it from the loaded list, so the next invoke's ensureLoaded loads
            // the new code.
            run("XPTVRuntime.unload(" + J.js(s.api) + ")", "unload");
            return true;
        }, 90_000, "刷新扩展 " + s.name);
    }

    public ExtStore extStore() {
        return extStore;
    }

    // -------- JsHost 回调（fetch 标 active = 引擎已真正被触碰） --------

    @Override
    public String fetch(String optionsJson) {
        // Any fetch marks the engine as actually used.
        active = true;
        return http.fetch(optionsJson);
    }

    @Override
    public String cacheGet(String key) {
        return cache.get(key);
    }

    @Override
    public void cacheSet(String key, String json) {
        cache.set(key, json);
    }

    @Override
    public boolean cacheHas(String key) {
        return cache.has(key);
    }

    @Override
    public void cacheDelete(String key) {
        cache.delete(key);
    }

    @Override
    public void cacheClear() {
        cache.clear();
    }

    @Override
    public void log(String message) {
        Log.d("ext", message);
    }

    @Override
    public void toast(String message) {
        // A local copy, so the null check and the call see the same object even if setUi runs at
        // the same time.
        Ui ui = this.ui;
        if (ui != null) ui.toast(message);
    }

    @Override
    public void open(String url) {
        Ui ui = this.ui;
        if (ui != null) ui.openUrl(url);
        else Log.d("ext", "open: " + url);
    }
}
