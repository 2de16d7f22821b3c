/*
 * Supplies the JavaScript text of a source's extension from inline code, scripts bundled in the
 * app's assets, a per-api cache file, or a download. code() tries these in that order and falls
 * back to the bundled script when downloading throws. download() expands a GitHub-hosted URL into
 * mirror candidates, moves the host saved after the last success to the front, and tries each
 * until one returns text that passes looksLikeExt. Each accepted download is written to the cache
 * and its host to a route file, so later calls read from disk and favour the same mirror.
 */
package com.zenrelin.player.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 扩展下载 / 缓存。
 * 下载采用「多镜像轮询 + 优选线路缓存」。
 */
public class ExtStore {

    // 常用 GitHub 加速镜像（保留路径 owner/repo/branch/path）
    private static final String[] PROXY_PREFIX = new String[]{
        "https://ghfast.top/",
        "https://gh-proxy.com/",
        "https://ghproxy.net/",
        "https://ghproxy.cc/",
        "https://ghp.mirror.example/",
        "https://gh.llkk.cc/"
    };
    // jsDelivr 解析 GitHub 仓库文件的镜像前缀
    private static final String[] JSDELIVR = new String[]{
        "https://jsd.cdn.zzko.cn/gh/",
        "https://gcore.jsdelivr.net/gh/",
        "https://cdn.jsdelivr.net/gh/"
    };

    private final Context ctx;
    private final Http http;
    private final File dir;      // files/extensions
    /**
     * Kept beside, not inside, the extensions directory, so clear() and stats() never touch the
     * saved route.
     */
    private final File routeFile; // ext-route.txt (优选线路)

    /**
     * 需要"内置版本"覆盖远程的扩展 api（对应 assets/extensions 中的文件）。
     * 只在内置文件存在且看起来像扩展时生效，否则走原来的下载流程。
     */
    private static final Set<String> OVERRIDE_APIS =
            new HashSet<>(Arrays.asList("csp_huangguo"));

    /**
     * Creates the extensions directory up front; IO.writeText also creates missing parents when a
     * cache file is written.
     */
    public ExtStore(Context ctx, Http http) {
        this.ctx = ctx;
        this.http = http;
        this.dir = new File(ctx.getFilesDir(), "extensions");
        if (!dir.exists()) dir.mkdirs();
        this.routeFile = new File(ctx.getFilesDir(), "ext-route.txt");
    }

    /** 扩展缓存文件（api 名做文件名，防路径穿越） */
    public File fileOf(String api) {
        // A null api becomes "ext", and every character outside letters, digits, underscore and
        // hyphen becomes an underscore, so "a.b" turns into "a_b". When anything was replaced or
        // the result exceeds 80 characters, it is cut to 80 and the hex hashCode of the
        // unsanitised name is appended, so "a.b" and "a:b" get different files. A name that is
        // already clean and short, like "csp_x", maps straight to csp_x.js.
        String name = String.valueOf(api == null ? "ext" : api), safe = name.replaceAll("[^a-zA-Z0-9_-]", "_");
        // 防碰撞：替换过字符或超长时拼上 hash
        if (!safe.equals(name) || safe.length() > 80) safe = safe.substring(0, Math.min(80, safe.length())) + Integer.toHexString(name.hashCode());
        return new File(dir, safe + ".js");
    }

    /** 是否已有缓存（内置扩展同样视为可用） */
    public boolean hasCache(Source s) {
        // A bundled asset counts even when nothing is cached; hasBundled reads the whole asset to
        // decide.
        if (hasBundled(s.api)) return true;
        File f = fileOf(s.api);
        return f.exists() && f.length() > 0;
    }

    /** 缓存文件的最后修改时间（ms）；不存在返回 0 */
    public long cachedAt(Source s) {
        return fileOf(s.api).lastModified();
    }

    /**
     * app 自带的「兜底/修正扩展」（assets/extensions/{api}.js）。
     * 找不到返回 null。
     * 用得上的情况：
     *   1. api 在 OVERRIDE_APIS;
     *   2. 远程拉取失败，用内置兜底代码顶上;
     *   3. ext 写成 "asset:" / "bundled:" 前缀。
     */
    public String bundled(String api) {
        // Sanitised the same way as fileOf but without the hash suffix, so an api with replaced
        // characters looks up the underscored asset name.
        String name = String.valueOf(api == null ? "ext" : api).replaceAll("[^a-zA-Z0-9_-]", "_");
        String fn = name + ".js";
        try {
            AssetManager am = ctx.getAssets();
            // Lists the assets folder and compares exact names instead of opening the file
            // directly, so a missing asset yields null; any I/O error is swallowed into the same
            // null.
            String[] files = am.list("extensions");
            if (files == null) return null;
            for (String f : files) {
                if (!f.equals(fn)) continue;
                InputStream is = am.open("extensions/" + f);
                try {
                    // Reads the whole asset into memory and decodes it as UTF-8.
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    is.close();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 内置兜底扩展是否存在 */
    public boolean hasBundled(String api) { return bundled(api) != null; }

    /** 获取扩展 JS（优先缓存，没有则现下载）。
     *  当远程失败、但内置兜底代码存在且"看起来是真扩展"时，改用内置版本顶上。 */
    public String code(Source s) {
        // Source text that already looks like code is returned as is, before any override, cache
        // or network step.
        String inline = s.ext == null ? "" : s.ext.trim();
        if (isInlineJs(inline)) return inline;

        // 需要"内置版本覆盖"的扩展,直接用内置版本,跳过下载
        if (OVERRIDE_APIS.contains(s.api)) {
            // Apis in OVERRIDE_APIS take the bundled script even over a valid cache, but only if
            // it passes looksLikeExt; otherwise they fall through to the normal path.
            String ov = bundled(s.api);
            if (ov != null && looksLikeExt(ov)) {
                Log.d("ext", "使用内置适配扩展: extensions/" + s.api + ".js");
                return ov;
            }
        }

        File f = fileOf(s.api);
        // A cached file that fails looksLikeExt or cannot be read is not returned; control
        // continues to download, which overwrites it on success.
        if (f.exists() && f.length() > 0) {
            try {
                String cached = IO.readText(f);
                if (looksLikeExt(cached)) return cached;
                Log.w("ext", "缓存内容不像扩展，重新下载: " + s.api);
            } catch (Exception e) {
                Log.e("ext", "读取扩展缓存失败: " + e);
            }
        }
        try {
            return download(s);
        } catch (RuntimeException e) {
            // 远程失败了 —— 改用内置兜底版本
            String bundled = bundled(s.api);
            // The fallback is also written to the cache, so the next call returns it from disk
            // without another network attempt.
            if (bundled != null && looksLikeExt(bundled)) {
                Log.w("ext", "下载失败，改用内置扩展兜底: " + s.api + "（" + shortErr(e) + "）");
                saveCache(s.api, bundled);   // 也存一份缓存
                return bundled;
            }
            // Without a usable bundled script, the original download error propagates to the
            // caller.
            throw e;
        }
    }

    /** 下载扩展脚本；成功记住优选线路并写缓存。镜像全部失败时给出多线路尝试明细 */
    public String download(Source s) {
        String ext = s.ext == null ? "" : s.ext.trim();
        if (isInlineJs(ext)) return ext;   // 源自带完整代码，无需下载

        // 内置兜底扩展：ext 写成 "asset:qkys" / "bundled:qkys"，直接读 APK 内的兜底代码
        if (ext.startsWith("asset:") || ext.startsWith("bundled:")) {
            // Everything after the first colon, trimmed, names the asset, so "asset: qkys" reads
            // extensions/qkys.js; the copy is cached under s.api, not under that name.
            String name = ext.substring(ext.indexOf(':') + 1).trim();
            String bn = bundled(name);
            if (bn != null) {
                saveCache(s.api, bn);
                Log.d("ext", "使用内置扩展 " + name + "（" + bn.length() + "B）");
                return bn;
            }
            throw new EngineException("内置扩展不存在：" + name);
        }

        // Any remaining value must be an absolute http or https URL; other schemes and relative
        // paths are rejected before any request.
        if (!ext.startsWith("http://") && !ext.startsWith("https://")) {
            throw new EngineException("扩展地址无效: " + ext);
        }

        // Candidate order decides which mirror is hit first; tried collects one "host → error"
        // entry per failed candidate for the final message.
        List<String> cands = orderByPreference(candidates(ext));
        List<String> tried = new ArrayList<>();   // 记录各线路的失败原因，便于排查
        for (String url : cands) {
            try {
                String txt = http.getText(url, null, 9000);
                // Empty, short or HTML bodies count as failures, so a mirror returning an error
                // page moves the loop to the next candidate instead of being cached.
                if (txt == null || txt.trim().isEmpty()) throw new EngineException("内容为空");
                if (!looksLikeExt(txt)) throw new EngineException("返回内容不像扩展 JS（可能被拦截）");
                // Cache and route are written only after validation, and both helpers swallow
                // their own write errors, so a failed write does not fail the download.
                saveCache(s.api, txt);
                saveRoute(url);
                Log.d("ext", "扩展下载成功 " + s.api + " <- " + hostOf(url) + "（" + txt.length() + "B）");
                return txt;
            } catch (Throwable e) {
                // Catching Throwable means any failure from one candidate, not only network
                // errors, moves the loop on.
                tried.add(hostOf(url) + " → " + shortErr(e));
                Log.d("ext", "扩展下载失败 " + hostOf(url) + ": " + shortErr(e));
            }
        }
        String detail = tried.isEmpty() ? "" : "；已尝试：" + String.join("，", tried);
        throw new EngineException("扩展下载失败（网络可能屏蔽了 GitHub）。可在「源」里把 ext 换成镜像地址，或改用其它源" + detail);
    }

    /** 给扩展 URL 生成候选清单 */
    public static List<String> candidates(String raw) {
        String url = raw == null ? "" : raw.trim();
        // LinkedHashSet keeps insertion order and drops repeats, which fixes the try order before
        // preferences are applied.
        LinkedHashSet<String> set = new LinkedHashSet<>();

        // 已经是加速镜像地址 → 剥出原始 raw，重建候选
        String rawGh = url;
        // A URL already behind one of the proxy prefixes is unwrapped to the underlying address,
        // so the rebuilt list still tries the raw host and every mirror.
        for (String m : PROXY_PREFIX) {
            if (url.startsWith(m)) { rawGh = url.substring(m.length()); break; }
        }
        GithubRaw g = GithubRaw.parse(rawGh);
        // For a GitHub raw file this yields ten candidates: the raw URL, three jsDelivr forms
        // built as owner/repo@ref/path, then the six proxy-wrapped raw URLs.
        if (g != null) {
            set.add(rawGh);                        // 原始 raw.githubusercontent
            for (String mr : JSDELIVR) set.add(mr + g.path());
            for (String m : PROXY_PREFIX) set.add(m + rawGh);
        } else if (isGist(rawGh)) {
            // Gists have no jsDelivr form, so only the raw URL and its six proxied copies are
            // tried; the set keeps rawGh first and does not add it twice.
            set.add(rawGh);
            for (String m : PROXY_PREFIX) set.add(m + rawGh);
            set.add(rawGh);
        } else {
            // Other hosts are tried only as given, using the original url even if a proxy prefix
            // was stripped.
            set.add(url);
        }
        return new ArrayList<>(set);
    }

    /**
     * Only raw gist-content URLs over http or https and gist page URLs over https count as gists.
     */
    static boolean isGist(String u) {
        if (u == null) return false;
        return u.startsWith("https://gist.githubusercontent.com/")
            || u.startsWith("http://gist.githubusercontent.com/")
            || u.startsWith("https://gist.github.com/");
    }

    /**
     * A stable partition: candidates whose host equals the saved route move to the front in their
     * original order, so with a saved jsDelivr host its candidate is tried before the raw URL.
     * With no saved route, the list is returned unchanged.
     */
    private List<String> orderByPreference(List<String> cands) {
        String pref = readRoute();
        if (pref == null || pref.isEmpty()) return cands;
        List<String> front = new ArrayList<>(), rest = new ArrayList<>();
        for (String u : cands) {
            if (pref.equals(hostOf(u))) front.add(u); else rest.add(u);
        }
        front.addAll(rest);
        return front;
    }

    private void saveCache(String api, String code) {
        try { IO.writeText(fileOf(api), code); } catch (Exception e) { Log.e("ext", "写扩展缓存失败: " + e); }
    }

    /**
     * Only the host is stored, so any later candidate on that host is preferred, whatever its
     * path.
     */
    private void saveRoute(String url) {
        try { IO.writeText(routeFile, hostOf(url)); } catch (Exception ignored) {}
    }

    private String readRoute() {
        // A missing or unreadable route file counts as no preference.
        try { return routeFile.exists() ? IO.readText(routeFile).trim() : null; } catch (Exception e) { return null; }
    }

    /** 判断返回文本像不像真扩展：要求长度至少 200 且像源码（含 function/箭头），
     *  防代理返回 "access denied"/"not found" 这类短错误正文。 */
    private static boolean looksLikeExt(String txt) {
        if (txt == null) return false;
        // The thresholds apply to the trimmed text, so a 150-character proxy error body fails even
        // if it contains the word function.
        String s = txt.trim();
        if (s.length() < 200) return false;   // 太短肯定不是完整扩展
        if (s.startsWith("<")) return false;  // HTML 拦截页/验证页，不是 JS
        // 必须像源码：含 function 定义或箭头函数
        return s.contains("function") || s.contains("=>");
    }

    /** 取 url 的主机名用于展示，失败原样返回 */
    static String hostOf(String url) {
        // Used to compare routes and label log lines; a string that URI.create rejects comes back
        // unchanged, as does a URI with no host.
        try {
            URI u = URI.create(url);
            return u.getHost() != null ? u.getHost() : url;
        } catch (Exception e) { return url; }
    }

    /** 简化异常信息，截断过长 */
    private static String shortErr(Throwable e) {
        // A null message becomes the text "null" through String.valueOf, so only an empty message
        // falls back to the exception's toString; messages over 60 characters keep their first 60
        // plus an ellipsis.
        String m = e == null ? "" : String.valueOf(e.getMessage());
        if (m.length() > 60) m = m.substring(0, 60) + "…";
        return m.isEmpty() ? String.valueOf(e) : m;
    }

    private static boolean isInlineJs(String s) {
        if (s.isEmpty()) return false;
        if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file:")) return false;
        return s.contains("function") || s.contains("=>") || s.contains("\n");
    }

    /** 统计所有缓存扩展（文件名 → 字节数） */
    public Map<String, String> stats() {
        // Lists every file in the extensions directory, not only .js caches, with sizes as decimal
        // strings; an unlistable directory gives an empty map.
        Map<String, String> m = new HashMap<>();
        File[] fs = dir.listFiles();
        if (fs != null) for (File x : fs) m.put(x.getName(), String.valueOf(x.length()));
        return m;
    }

    public Context ctxOrNull() { return ctx; }

    /** 清空所有扩展缓存 */
    public void clear() {
        // Removes only top-level files in the extensions directory; the route file lives elsewhere
        // and survives, and individual delete results are ignored.
        File[] fs = dir.listFiles();
        if (fs != null) for (File x : fs) x.delete();
    }

    /** 解析 GitHub raw 链接 */
    static final class GithubRaw {
        String owner, repo, ref, path;

        static GithubRaw parse(String url) {
            if (url == null) return null;
            String s;
            // The prefixes are 34, 33 and 19 characters long, and removing them leaves
            // owner/repo/ref/path.
            if (url.startsWith("https://raw.githubusercontent.com/")) s = url.substring(34);
            else if (url.startsWith("http://raw.githubusercontent.com/")) s = url.substring(33);
            else if (url.startsWith("https://github.com/") && url.contains("/raw/")) {
                // github.com/owner/repo/raw/branch/path  →  owner/repo/branch/path
                String tail = url.substring(19);
                // A github.com URL with the tail o/r/raw/main/a/b.js becomes o/r/main/a/b.js; i <=
                // 0 rejects a tail that begins with /raw/.
                int i = tail.indexOf("/raw/");
                if (i <= 0) return null;
                s = tail.substring(0, i) + "/" + tail.substring(i + 5);
            } else return null;
            String[] p = s.split("/", 5);   // owner repo ref path...
            if (p.length < 4) return null;
            // An empty owner, repo, ref or first path segment, such as one left by a double slash,
            // makes the URL unparsable.
            if (p[0].isEmpty() || p[1].isEmpty() || p[2].isEmpty() || p[3].isEmpty()) return null;
            GithubRaw g = new GithubRaw();
            g.owner = p[0]; g.repo = p[1]; g.ref = p[2];
            g.path = p[3] + (p.length > 4 ? "/" + p[4] : "");
            return g;
        }

        // jsDelivr 形式：owner/repo@ref/path
        String path() { return owner + "/" + repo + "@" + ref + "/" + path; }
        /**
         * Rebuilds the slash-separated owner/repo/ref/path form used by raw URLs.
         */
        String ownerRepoRefPath() { return owner + "/" + repo + "/" + ref + "/" + path; }
    }
}
