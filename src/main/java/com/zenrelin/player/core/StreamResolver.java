package com.zenrelin.player.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * 起播前预处理播放地址（HLS 存盘模式）：
 * 主列表取最高码率、分片/KEY/MAP 地址补全为绝对地址、可选去广告，改写后的列表写到缓存目录。
 */
public class StreamResolver {

    /** 预处理结果：url 为实际播放地址，note 说明做了什么（从不为 null） */
    public static class Result {
        public final String url;
        public final boolean hls;
        public final String note;

        Result(String url, boolean hls, String note) { this.url = url; this.hls = hls; this.note = note; }
    }

    /** 主线程调用，网络读取放到这里并限时等待 */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xptv-resolve"); t.setDaemon(true); return t;
    });
    private static final long WAIT_MS = 6000;
    private static final int PEEK_BYTES = 64 * 1024;
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");

    private final Http http;
    private final File dir;
    private volatile boolean stripAds;

    public StreamResolver(Http http, File cacheDir) {
        this.http = http;
        this.dir = new File(cacheDir, "hls");
    }

    public void setStripAds(boolean on) { stripAds = on; }

    /** 读取失败或超时返回 null（调用方按原地址播放） */
    public Result resolve(String url, Map<String, String> headers) {
        Future<Result> f = POOL.submit(() -> work(url, headers));
        try {
            return f.get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // On timeout or any failure the task is cancelled with interruption and null is
            // returned, so a late result is discarded.
            f.cancel(true);
            Log.d("resolve", "预处理失败: " + e);
            return null;
        }
    }

    private Result work(String url, Map<String, String> headers) {
        // A ranged read tells a playlist or a page from media without downloading the video.
        Http.Res r = http.peek(url, headers, PEEK_BYTES);
        if (r.error != null || r.status <= 0 || r.status >= 400) return null;
        String text = r.text();
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String head = text.trim();
        if (!head.startsWith("#EXTM3U")) {
            String low = head.length() > 2048 ? head.substring(0, 2048).toLowerCase(Locale.ROOT) : head.toLowerCase(Locale.ROOT);
            String ct = "";
            for (Map.Entry<String, String> e : r.headers.entrySet())
                if ("content-type".equalsIgnoreCase(e.getKey())) ct = String.valueOf(e.getValue()).toLowerCase(Locale.ROOT);
            // Only text that begins with '<' can count as a page. It then also needs an HTML
            // content type, or an html or body marker in its first 2048 characters. Anything else
            // is returned unchanged with an empty note.
            boolean html = low.startsWith("<") && (ct.contains("html") || low.contains("<html")
                    || low.contains("doctype html") || low.contains("<body"));
            return html ? new Result(url, false, "地址返回的是网页") : new Result(url, false, "");
        }
        List<String> notes = new ArrayList<>();
        String base = r.url;
        // A cut-off peek is read again in full; master playlists are followed to the best variant.
        if (r.body.length >= PEEK_BYTES) { r = full(base, headers); if (r == null) return null; text = r.text(); base = r.url; }
        // At most three master levels are followed. Each hop resolves the variant against the
        // current base and adds a note, so nested masters add the note more than once.
        for (int depth = 0; text.contains("#EXT-X-STREAM-INF") && depth < 3; depth++) {
            String variant = bestVariant(text);
            if (variant == null) return null;
            r = full(abs(variant, base), headers);
            if (r == null) return null;
            text = r.text(); base = r.url;
            notes.add("主列表取最高码率");
        }
        // A live playlist keeps changing, so only a finished (VOD) playlist is stored.
        if (!text.contains("#EXT-X-ENDLIST")) return new Result(url, true, "直播列表，按原地址播放");
        List<String> lines = new ArrayList<>();
        for (String raw : text.split("\r?\n")) {
            String ln = raw.trim();
            if (ln.isEmpty()) continue;
            if (!ln.startsWith("#")) ln = abs(ln, base);
            else if (ln.startsWith("#EXT-X-KEY") || ln.startsWith("#EXT-X-MAP")) ln = absAttr(ln, base);
            lines.add(ln);
        }
        int segs = 0;
        for (String ln : lines) if (!ln.startsWith("#")) segs++;
        notes.add("地址补全 " + segs + " 段");
        if (stripAds) {
            int dropped = stripAds(lines);
            if (dropped > 0) notes.add("去广告 " + dropped + " 段");
        }
        // The name is the hex hash of the original address, so resolving the same address again
        // overwrites the same file.
        File out = new File(dir, Integer.toHexString(url.hashCode()) + ".m3u8");
        IO.writeText(out, String.join("\n", lines) + "\n");
        return new Result("file://" + out.getAbsolutePath(), true, String.join("，", notes));
    }

    private Http.Res full(String url, Map<String, String> headers) {
        Http.Res r = http.request("GET", url, headers, null);
        return r.error != null || r.status <= 0 || r.status >= 400 ? null : r;
    }

    /** 主列表里 BANDWIDTH 最大的变体地址（都没标码率时取第一个） */
    static String bestVariant(String master) {
        String best = null;
        // bw holds the bandwidth of the latest STREAM-INF tag. A tag without BANDWIDTH scores 0,
        // which still beats the starting -1, so the first variant wins when none is labelled. Only
        // a strictly larger value replaces the best: 800000 then 2500000 picks the second URI, and
        // ties keep the earlier one.
        long bestBw = -1, bw = -1;
        boolean next = false;
        for (String raw : master.split("\r?\n")) {
            String ln = raw.trim();
            if (ln.startsWith("#EXT-X-STREAM-INF")) {
                Matcher m = BANDWIDTH.matcher(ln);
                bw = m.find() ? Long.parseLong(m.group(1)) : 0;
                next = true;
            } else if (next && !ln.isEmpty() && !ln.startsWith("#")) {
                if (bw > bestBw) { bestBw = bw; best = ln; }
                next = false;
            }
        }
        return best;
    }

    /**
     * 去广告：以 #EXT-X-DISCONTINUITY 分段，分片全不在主目录（多数分片所在目录）的那段视为广告，
     * 连同其开头的 DISCONTINUITY（片头广告则是其后的）一起删掉；KEY/MAP 等状态标签保留。
     */
    private static int stripAds(List<String> lines) {
        Map<String, Integer> dirs = new HashMap<>();
        // main is the directory holding the most segment lines; on a tie the HashMap's iteration
        // order decides.
        for (String ln : lines) if (!ln.startsWith("#")) dirs.merge(dirOf(ln), 1, Integer::sum);
        String main = null;
        for (Map.Entry<String, Integer> e : dirs.entrySet())
            if (main == null || e.getValue() > dirs.get(main)) main = e.getKey();
        // Runs: [start, end) line ranges split at each discontinuity tag (the tag opens its run).
        List<int[]> runs = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).startsWith("#EXT-X-DISCONTINUITY") && !lines.get(i).startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
                runs.add(new int[]{start, i}); start = i;
            }
        runs.add(new int[]{start, lines.size()});
        if (runs.size() < 2) return 0;
        Set<Integer> drop = new HashSet<>();
        int dropped = 0;
        for (int k = 0; k < runs.size(); k++) {
            int[] run = runs.get(k);
            int n = 0; boolean ad = true;
            for (int i = run[0]; i < run[1]; i++) {
                String ln = lines.get(i);
                if (ln.startsWith("#")) continue;
                n++;
                if (dirOf(ln).equals(main)) { ad = false; break; }
            }
            if (!ad || n == 0) continue;
            dropped += n;
            for (int i = run[0]; i < run[1]; i++) {
                String ln = lines.get(i);
                // In an ad run, segment lines are dropped together with their EXTINF and BYTERANGE
                // tags. The run's opening DISCONTINUITY is dropped too, except in the first run.
                // Other tags such as KEY and MAP stay, so later segments keep that state.
                if (!ln.startsWith("#") || ln.startsWith("#EXTINF") || ln.startsWith("#EXT-X-BYTERANGE")
                        || (i == run[0] && k > 0)) drop.add(i);
            }
            // The first run has no opening tag, so for a leading ad the DISCONTINUITY that opens
            // run 1 is dropped instead. For example, ad segments, then a tag, then main segments
            // leaves the main segments with no tag in front.
            if (k == 0) drop.add(runs.get(1)[0]);
        }
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) if (!drop.contains(i)) kept.add(lines.get(i));
        lines.clear();
        lines.addAll(kept);
        return dropped;
    }

    private static String dirOf(String url) {
        int q = url.indexOf('?');
        String p = q >= 0 ? url.substring(0, q) : url;
        // Everything up to and including the last slash of the path, with any query removed:
        // a/b/c.ts?x=1 gives a/b/.
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    /** 相对地址按列表的最终地址补全；data: 等无法补全的原样保留 */
    private static String abs(String uri, String base) {
        // A base that does not parse, or a reference HttpUrl cannot resolve such as a data:
        // address, leaves the text unchanged.
        HttpUrl b = HttpUrl.parse(base);
        HttpUrl u = b == null ? null : b.resolve(uri);
        return u == null ? uri : u.toString();
    }

    private static String absAttr(String line, String base) {
        Matcher m = URI_ATTR.matcher(line);
        // Only the first URI attribute on the line is rewritten.
        if (!m.find()) return line;
        return line.substring(0, m.start(1)) + abs(m.group(1), base) + line.substring(m.end(1));
    }
}
