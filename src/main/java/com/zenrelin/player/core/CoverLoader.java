/*
 * Loads cover images into ImageViews through a memory LRU cache, then a disk cache of raw
 * downloaded bytes, then a network fetch on a six-thread daemon pool, with results posted back to
 * the main thread. Each view is tagged with its URL, so a late result is applied only if the view
 * still wants that URL. Network fetches try several Referer headers in turn and can fall back to a
 * configured image proxy. The Referer map and proxy prefix must be set before the loads that need
 * them. Every decode path first tries to AES-decrypt the bytes, then samples down to roughly the
 * view's width.
 */
package com.zenrelin.player.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 海报加载：两级缓存（内存 LRU + 磁盘 imgcache），磁盘命中免网络；
 *  解不出图片时换 Referer 重试，可选图片代理兜底。 */
public class CoverLoader {

    /**
     * Upper bound on files in imgcache; trimDisk deletes the oldest beyond it, e.g. 605 files
     * means the 5 least recently touched are removed.
     */
    private static final int DISK_MAX_FILES = 600;

    /**
     * Called on the main thread for network results, and directly on the caller's thread for
     * empty-URL, memory and disk outcomes.
     */
    public interface Callback { void onResult(boolean ok); }

    private static final String ACCEPT = "image/webp,image/jpeg,image/png,image/gif,*/*;q=0.8";
    private static final String UA_MOBILE  = "Mozilla/5.0 (Linux; Android 13; Pixel 7) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
    private static final String UA_DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private final Http http;
    private final File diskDir;
    private final LruCache<String, Bitmap> mem;
    private final ExecutorService pool =
            Executors.newFixedThreadPool(6, r -> {
                Thread t = new Thread(r, "xptv-img");
                t.setDaemon(true);
                return t;
            });
    /**
     * Async results are posted here so that ImageView and callback work happens on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled by setReferer and read on pool threads during fetches; an unknown site key yields
     * null, which means that first attempt sends no Referer.
     */
    private final Map<String, String> referers = new HashMap<>();
    /**
     * Empty disables the proxy fallback in fetchBitmap; setProxyBase trims its input and turns
     * null into empty.
     */
    private String proxyBase = "";

    public CoverLoader(Http http, File filesDir) {
        this.http = http;
        this.diskDir = new File(filesDir, "imgcache");
        if (!diskDir.exists()) diskDir.mkdirs();
        // Budget is one eighth of the heap in KB, capped at 24 MB: a 256 MB heap gives 262144 / 8
        // = 32768 KB, so the cap of 24576 KB applies. sizeOf reports each bitmap in KB to match
        // this unit.
        int max = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.mem = new LruCache<String, Bitmap>(Math.min(max, 24 * 1024)) {
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
        };
    }

    /** 图片代理前缀；非空时作为兜底策略（含 %s 时替换之，否则把 URL 拼在后面）。 */
    public void setProxyBase(String base) { this.proxyBase = base == null ? "" : base.trim(); }

    /** 清空磁盘缓存。 */
    public void clearDisk() {
        try {
            File[] fs = diskDir.listFiles();
            if (fs != null) for (File f : fs) f.delete();
        } catch (Exception ignored) {}
    }

    /** siteKey → 该站封面要用的 Referer。 */
    public void setReferer(String siteKey, String referer) { if (siteKey != null) referers.put(siteKey, referer); }

    /** 同步取内存缓存图；未命中返回 null。 */
    public Bitmap cached(String url) { return url == null ? null : mem.get(url); }

    public void load(ImageView view, String url, String siteKey) { load(view, url, siteKey, null); }

    public void load(ImageView view, String url, String siteKey, Callback cb) {
        if (view == null) return;
        // Clearing the tag makes any pending fetch for this view fail its tag check, so an old
        // image is not painted over an empty cover.
        if (url == null || url.trim().isEmpty()) { view.setTag(null); if (cb != null) cb.onResult(false); return; }
        url = url.trim();
        // The tag records the latest URL asked of this view; recycled views get a new tag, and
        // stale results are dropped at the tag comparison below.
        view.setTag(url);
        Bitmap bm = mem.get(url);
        if (bm != null) { view.setImageBitmap(bm); if (cb != null) cb.onResult(true); return; }
        final String fUrl = url;
        // 磁盘命中：同步解码
        Bitmap disk = diskLoad(fUrl, targetWidth(view));
        // Disk hits are decoded synchronously on the calling thread and promoted into memory, so
        // the next request for this URL is served without a disk read.
        if (disk != null) {
            mem.put(fUrl, disk);
            view.setImageBitmap(disk);
            if (cb != null) cb.onResult(true);
            return;
        }
        pool.execute(() -> {
            // siteKey is a key into referers, not sent as a header itself. An unknown key gives
            // null.
            Bitmap b = fetchBitmap(fUrl, referers.get(siteKey), targetWidth(view));
            // Memory caching happens even when the view has moved on to another URL, so the work
            // still benefits later requests.
            if (b != null) mem.put(fUrl, b);
            main.post(() -> {
                // ok needs both a decoded bitmap and an unchanged tag; a callback gets false if
                // the view was rebound meanwhile even though the image was fetched.
                boolean ok = b != null && fUrl.equals(view.getTag());
                if (ok) view.setImageBitmap(b);
                if (cb != null) cb.onResult(ok);
            });
        });
    }

    /**
     * Picks the decode width: measured width, else a positive layout width, else 320, then clamped
     * to 160..720. For example, an unmeasured wrap_content view gives 320 and a 1080 px view gives
     * 720.
     */
    private static int targetWidth(ImageView v) {
        int w = v.getWidth();
        if (w <= 0 && v.getLayoutParams() != null && v.getLayoutParams().width > 0)
            w = v.getLayoutParams().width;
        if (w <= 0) w = 320;
        return Math.max(160, Math.min(w, 720));
    }

    // ======== 多策略抓取：依次换 Referer，试到成功为止 ========
    public Bitmap fetchBitmap(String url, String siteReferer, int targetWidth) {
        // Attempts run in order: the site's Referer, then the image's own origin, then no Referer,
        // all with the desktop User-Agent. The first attempt whose bytes decode wins and is
        // written to disk.
        List<Map<String, String>> tries = new ArrayList<>();
        tries.add(base(UA_DESKTOP, siteReferer));          // 1) 指定 Referer + 桌面 UA
        // originOf keeps only scheme, host and a trailing slash, dropping port, path and query; it
        // gives null for URLs without both parts, and that attempt is skipped.
        String origin = originOf(url);
        if (origin != null) tries.add(base(UA_DESKTOP, origin)); // 2) 以图片源站为 Referer
        tries.add(base(UA_DESKTOP, null));                 // 3) 无 Referer
        for (Map<String, String> h : tries) {
            try {
                byte[] buf = http.getBytes(url, h);
                // A null or empty body is treated like a failure, and the loop moves on to the
                // next header set.
                if (buf == null || buf.length == 0) continue;
                Bitmap b = decode(buf, targetWidth);
                // Only raw bytes from a successful direct fetch reach the disk cache; the proxy
                // path below never calls diskSave.
                if (b != null) { diskSave(url, buf); return b; }
                Log.d("img", "返回内容解不出图片（" + buf.length + "B, 头 " + head(buf) + "）→ 换策略: " + url);
            } catch (Throwable t) { Log.d("img", "抓取失败 " + shortUrl(url) + " : " + t.getMessage()); }
        }
        // 兜底：图片代理（仅配置后启用）
        if (!proxyBase.isEmpty()) {
            try {
                // URLEncoder encodes spaces as '+', so they are rewritten as %20. A literal '+' is
                // already %2B and is unaffected.
                String enc = URLEncoder.encode(url, "UTF-8").replace("+", "%20");
                // A %s placeholder receives the encoded URL anywhere in the prefix; without one,
                // the encoded URL is appended to the end.
                String proxied = proxyBase.contains("%s") ? proxyBase.replace("%s", enc) : proxyBase + enc;
                byte[] buf = http.getBytes(proxied, base(UA_DESKTOP, null));
                Bitmap b = decode(buf, targetWidth);
                if (b != null) { Log.d("img", "封面经代理成功: " + shortUrl(url)); return b; }
            } catch (Throwable t) { Log.d("img", "封面代理失败: " + t.getMessage()); }
        }
        Log.e("img", "封面全部策略失败: " + shortUrl(url));
        return null;
    }

    /** 预热：提前抓取图片落入内存与磁盘缓存。 */
    public void prefetch(String url, String siteKey) {
        // Blank URLs are ignored, and the URL is trimmed so that cache keys match what load uses.
        if (url == null || url.trim().isEmpty()) return;
        url = url.trim();
        // Skips work already cached; the disk check only looks for a non-empty file and does not
        // decode it.
        if (mem.get(url) != null || diskExists(url)) return;
        final String u = url;
        // Prefetch decodes at a fixed width of 360 and only fills memory; the disk file is written
        // inside fetchBitmap.
        pool.execute(() -> { Bitmap b = fetchBitmap(u, referers.get(siteKey), 360); if (b != null) mem.put(u, b); });
    }

    // ======== 磁盘缓存（SHA-1 命名，自动淘汰最旧）========
    private File diskFile(String url) {
        try {
            // The file name is the first 32 of the 40 hex characters of the URL's SHA-1, plus
            // ".img"; if hashing fails it is null and callers skip the disk.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return new File(diskDir, sb.substring(0, 32) + ".img");
        } catch (Exception e) { return null; }
    }

    private boolean diskExists(String url) {
        File f = diskFile(url);
        return f != null && f.exists() && f.length() > 0;
    }

    /**
     * A file that no longer decodes is deleted, so a corrupt entry is not retried on every load.
     */
    private Bitmap diskLoad(String url, int targetWidth) {
        File f = diskFile(url);
        if (f == null || !f.exists()) return null;
        try {
            byte[] buf = Files.readAllBytes(f.toPath());
            Bitmap b = decode(buf, targetWidth);
            if (b == null) { f.delete(); return null; }
            // Touching the file on each hit makes trimDisk evict by least recent use rather than
            // by write time.
            f.setLastModified(System.currentTimeMillis()); // 刷新最近使用（淘汰按时间）
            return b;
        } catch (Exception ignored) { return null; }
    }

    private void diskSave(String url, byte[] buf) {
        File f = diskFile(url);
        if (f == null) return;
        // Trimming runs after every write, so the directory stays at DISK_MAX_FILES after each
        // save; write failures are silently ignored.
        try { Files.write(f.toPath(), buf); trimDisk(); } catch (Exception ignored) {}
    }

    private void trimDisk() {
        try {
            File[] fs = diskDir.listFiles();
            if (fs == null || fs.length <= DISK_MAX_FILES) return;
            // Oldest lastModified first, so the files deleted below are the least recently saved
            // or read.
            Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            int del = fs.length - DISK_MAX_FILES;
            for (int i = 0; i < del; i++) fs[i].delete();
        } catch (Exception ignored) {}
    }

    /**
     * Builds a fresh header map per attempt; a null or empty referer leaves the Referer header out
     * entirely.
     */
    private static Map<String, String> base(String ua, String referer) {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", ACCEPT);
        h.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        h.put("User-Agent", ua);
        if (referer != null && !referer.isEmpty()) h.put("Referer", referer);
        return h;
    }

    private static boolean same(Map<String, String> a, Map<String, String> b) {
        return String.valueOf(a.get("User-Agent")).equals(String.valueOf(b.get("User-Agent")))
                && String.valueOf(a.get("Referer")).equals(String.valueOf(b.get("Referer")));
    }

    private static String originOf(String url) {
        try {
            URI u = URI.create(url);
            String scheme = u.getScheme(), host = u.getHost();
            if (scheme == null || host == null) return null;
            return scheme + "://" + host + "/";
        } catch (Exception e) { return null; }
    }

    // ======== 图片解码（先读尺寸算 inSampleSize，再按需降采样解码）========
    public static Bitmap decode(byte[] buf, int targetWidth) {
        // decryptImg returns the same array when the bytes are not an encrypted image, so the
        // reference comparison below tells whether decryption produced new bytes.
        byte[] norm = decryptImg(buf); // 图片加密的分站回 AES 密文，先解密再嗅探
        Bitmap b = decodeBytes(norm, targetWidth);       // 优先解解密后的字节
        // If the decrypted bytes fail to decode, the raw bytes get a second chance.
        if (b == null && norm != buf) b = decodeBytes(buf, targetWidth); // 兜底原始字节
        // Last resort: decoding without the bounds pass or sampling, at full size.
        if (b == null) b = decodeFullSize(norm, targetWidth);           // 终极兜底
        return b;
    }

    /**
     * Two passes: a bounds-only pass reads the dimensions without pixels; if they are unreadable
     * it returns null, and otherwise the second pass decodes with a power-of-two sample size.
     */
    private static Bitmap decodeBytes(byte[] buf, int targetWidth) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buf, 0, buf.length, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sampleSize(o.outWidth, targetWidth);
            // RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with the
            // default ARGB_8888.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(buf, 0, buf.length, o2);
        } catch (Throwable t) { return null; }
    }

    private static Bitmap decodeFullSize(byte[] buf, int targetWidth) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(buf, 0, buf.length, o);
        } catch (Throwable t) { return null; }
    }

    /**
     * Doubles the factor while the sampled width is still over twice the target. For example, 3000
     * px wide at target 320: 1500, 750, 375, stopping at s = 8, since 375 is not above 640.
     */
    private static int sampleSize(int srcW, int targetW) {
        int s = 1;
        while (targetW > 0 && srcW / s > targetW * 2) s *= 2;
        return Math.max(1, s);
    }

    /**
     * Hex of the first four bytes, used in the log to show what a non-image response starts with;
     * empty for shorter buffers.
     */
    private static String head(byte[] buf) {
        if (buf == null || buf.length < 4) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(4, buf.length); i++) sb.append(String.format("%02X", buf[i]));
        return sb.toString();
    }

    /**
     * Caps logged URLs at 80 characters plus an ellipsis; null becomes empty.
     */
    private static String shortUrl(String u) {
        if (u == null) u = ""; else if (u.length() > 80) u = u.substring(0, 80) + "…";
        return u;
    }

    // ======== 图片解密：AES-128-CBC 密文需解密（固定 key/iv，去 PKCS7 填充）========
    private static final byte[] IMG_KEY = "REPLACE_ME_KEY16".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IMG_IV  = "REPLACE_ME_IV_16".getBytes(StandardCharsets.UTF_8);

    /** 若 buf 是图片加密容器：AES-128-CBC 解密 + 去 PKCS7 填充 + 修剪尾部脏数据 → 原图；否则原样返回。 */
    public static byte[] decryptImg(byte[] buf) {
        // AES works on 16-byte blocks, so any other length cannot be ciphertext and is returned
        // untouched.
        if (buf == null || buf.length == 0 || buf.length % 16 != 0) return buf;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(IMG_KEY, "AES"),
                    new IvParameterSpec(IMG_IV));
            byte[] d = c.doFinal(buf);
            // At least 12 bytes are needed because the WebP check reads up to index 11.
            if (d.length < 12) return buf;
            // The decrypted result is accepted only if it starts with a JPEG, PNG, GIF or WebP
            // signature; otherwise decryption is taken to be wrong, and the original bytes are
            // returned.
            boolean jpeg = (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8;
            boolean png  = (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
            boolean gif  = d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8';
            boolean webp = d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                    && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P';
            if (!(jpeg || png || gif || webp)) return buf;
            // 去 PKCS7 填充（若合法）
            int pad = d[d.length - 1] & 0xFF;
            if (pad > 0 && pad <= 16 && pad <= d.length) {
                boolean ok = true;
                for (int i = d.length - pad; i < d.length; i++) if ((d[i] & 0xFF) != pad) { ok = false; break; }
                if (ok) d = Arrays.copyOf(d, d.length - pad);
            }
            if (jpeg) { // 修剪到 JPEG EOI，去掉尾部脏数据
                // Scans backward for the last FF D9 end-of-image marker and keeps everything
                // through it, dropping trailing bytes.
                for (int i = d.length - 2; i >= 0; i--)
                    if ((d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xFF) == 0xD9) return Arrays.copyOf(d, i + 2);
                return d;
            }
            if (png) { // 修剪到 PNG IEND
                // Finds the first IEND chunk type and keeps four more bytes for its CRC, hence i +
                // 8, capped at the array length.
                for (int i = 0; i + 4 <= d.length; i++)
                    if (d[i] == 'I' && d[i + 1] == 'E' && d[i + 2] == 'N' && d[i + 3] == 'D')
                        return Arrays.copyOf(d, Math.min(d.length, i + 8));
                return d;
            }
            return d;
        } catch (Throwable t) {
            return buf;
        }
    }
}
