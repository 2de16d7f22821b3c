/*
 * Keeps the app's list of sources in memory and mirrors it to sources.json in the app's files
 * directory, loading it on construction and passing the whole list to IO.writeText as
 * {"sources":[...]} after every change. The static parseInto turns JSON or CSV text into sources,
 * and both load and importText go through it. When nothing usable is found on load, the bundled
 * example list is parsed and saved instead. All public methods except the static parser
 * synchronize on the instance, so they share one consistent list.
 */
package com.zenrelin.player.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据源持久化 + 导入/导出 + 多格式解析。
 * 持久化到内部存储 files/sources.json：{"sources":[...]}
 *
 * 这里负责把多种"源列表"文本格式解析为 List<Source>：
 *   - JSON 数组：直接为源对象数组
 *   - JSON 对象：数组位于 sources/sites/data/list/items 键下，或位于 data.sites；否则视为单个源对象
 *   - CSV 格式：每行 name,type,ext（类型 3/4，name 兼作 api）或 name,type,api（其它类型）
 */
public class SourceStore {

    private final Context ctx;
    private final File file;
    /**
     * The shared state behind every accessor; list order is kept and determines the order of
     * saves, exports and nameMap.
     */
    private final List<Source> sources = new ArrayList<>();

    public SourceStore(Context ctx) {
        this.ctx = ctx;
        file = new File(ctx.getFilesDir(), "sources.json");
        load();
    }

    /**
     * The list is cleared first, so a read or parse failure leaves it empty, or holding whatever
     * parseInto had added before throwing, rather than keeping stale entries.
     */
    public synchronized void load() {
        sources.clear();
        try {
            if (file.exists() && file.length() > 0) {
                parseInto(sources, IO.readText(file));
            }
        } catch (Exception e) { Log.e("sources", "读取 sources.json 失败: " + e); }
        // This also runs when the file exists but yields no valid source, and the example set is
        // then saved over it.
        if (sources.isEmpty()) {
            // 首次运行：写入随包内置的示例源
            try {
                parseInto(sources, readAsset("example-sources.json"));
                save();
                Log.d("sources", "已写入内置示例源 " + sources.size() + " 个");
            } catch (Exception e) { Log.e("sources", "写入示例源失败: " + e); }
        }
    }

    private String readAsset(String name) throws Exception {
        InputStream is = ctx.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally { is.close(); }
    }

    /**
     * Appends to out without clearing it or checking keys; entries failing valid() or fromJson are
     * dropped silently.
     */
    public static void parseInto(List<Source> out, String text) {
        if (text == null) return;
        text = text.trim();
        if (text.isEmpty()) return;
        JsonElement root = J.parse(text);
        // A null root means the text is read as CSV, one "name,type,ext" (types 3 and 4) or
        // "name,type,api" (other types) record per line.
        if (root == null) {
            // 视为 CSV
            for (String line : text.split("\n")) {
                // Whitespace around commas is dropped. Lines with fewer than two fields are
                // skipped, and a missing third field leaves the name as api and ext "".
                String[] parts = line.split("\\s*,\\s*");
                if (parts.length >= 2) {
                    int type = parseInt(parts[1]);
                    boolean thirdIsApi = parts.length > 2 && type != 3 && type != 4;   // 类型 3/4 的第三列是 ext
                    Source s = new Source(parts[0], type, thirdIsApi ? parts[2] : parts[0],
                            parts.length > 2 && !thirdIsApi ? parts[2] : "", "");
                    if (s.valid()) out.add(s);
                }
            }
            return;
        }
        JsonArray arr = null;
        if (root.isJsonArray()) arr = root.getAsJsonArray();
        else if (root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            // The first key holding an array wins, so a "data" array is taken before the nested
            // data.sites form is tried.
            String[] keys = {"sources", "sites", "data", "list", "items"};
            for (String k : keys) {
                if (o.has(k) && o.get(k).isJsonArray()) { arr = o.getAsJsonArray(k); break; }
            }
            if (arr == null && o.has("data") && o.get("data").isJsonObject()
                    && o.getAsJsonObject("data").has("sites")) arr = o.getAsJsonObject("data").getAsJsonArray("sites");
            // An object matching no list layout is treated as one source, which fromJson and
            // valid() may still reject.
            if (arr == null) { arr = new JsonArray(); arr.add(o); } // 单对象
        }
        // Reached when the root is neither an array nor an object, such as a bare JSON string or
        // number.
        if (arr == null) return;
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            Source s = Source.fromJson(el.getAsJsonObject());
            if (s != null && s.valid()) out.add(s);
        }
    }

    private static int parseInt(String s) {
        // Numbers are read as doubles and truncated, so "4.0" becomes 4; any unparsable text falls
        // back to type 3.
        try { return (int) Double.parseDouble(s.trim()); } catch (Exception e) { return 3; }
    }

    public synchronized void save() {
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        for (Source s : sources) arr.add(s.toJson());
        root.add("sources", arr);
        IO.writeText(file, root.toString());
    }

    /**
     * Returns a copy so callers can iterate while other threads modify the store.
     */
    public synchronized List<Source> list() { return new ArrayList<>(sources); }
    /**
     * With repeated keys the later name replaces the earlier one, but the key keeps its first
     * position.
     */
    public synchronized Map<String, String> nameMap() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Source s : sources) m.put(s.key(), s.name);
        return m;
    }
    public synchronized Source byKey(String key) {
        for (Source s : sources) if (s.key().equals(key)) return s;
        return null;
    }
    /**
     * Replacing keeps the entry's position; the result is true in both branches.
     */
    public synchronized boolean addOrUpdate(Source s) {
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).key().equals(s.key())) { sources.set(i, s); save(); return true; }
        }
        sources.add(s); save(); return true;
    }
    public synchronized boolean remove(String key) {
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).key().equals(key)) { sources.remove(i); save(); return true; }
        }
        return false;
    }
    /**
     * Each parsed source is compared against the list as it grows, so a key repeated within the
     * text is added only once, and existing keys are never overwritten.
     */
    public synchronized int importText(String text) {
        List<Source> tmp = new ArrayList<>();
        parseInto(tmp, text);
        int added = 0;
        for (Source s : tmp) {
            boolean exists = false;
            for (Source e : sources) if (e.key().equals(s.key())) { exists = true; break; }
            if (!exists) { sources.add(s); added++; }
        }
        if (added > 0) save();
        return added;
    }
    /**
     * Same shape as the saved file plus a name field, so the output can be read back by parseInto
     * through its "sources" key.
     */
    public synchronized String exportText() {
        JsonObject root = new JsonObject();
        root.addProperty("name", "XPTV 源列表");
        JsonArray arr = new JsonArray();
        for (Source s : sources) arr.add(s.toJson());
        root.add("sources", arr);
        return root.toString();
    }
}
