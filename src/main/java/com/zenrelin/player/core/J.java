/*
 * Reads Gson trees leniently: the parse helpers turn bad or null text into null or empty
 * containers instead of throwing, and the typed getters fall back to a default when a key is
 * missing, null or of the wrong shape. str is the base that first and i build on. js and toJson go
 * the other way and produce JSON text.
 */
package com.zenrelin.player.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/** Gson 便捷工具：宽松读取数值（"52" / 52 / 52.0 均可读） */
public final class J {
    private J() {}

    public static JsonObject obj() { return new JsonObject(); }

    public static JsonElement parse(String s) {
        // Null input is parsed as the literal null, giving a JSON null element; only a parse error
        // returns null.
        try { return JsonParser.parseString(s == null ? "null" : s); }
        catch (Exception e) { return null; }
    }

    public static JsonObject parseObj(String s) {
        JsonElement e = parse(s);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : new JsonObject();
    }

    public static JsonArray parseArr(String s) {
        JsonElement e = parse(s);
        if (e == null) return new JsonArray();
        if (e.isJsonArray()) return e.getAsJsonArray();
        // Accepts either a bare array or an object wrapping one under "list".
        if (e.isJsonObject() && e.getAsJsonObject().get("list") != null
                && e.getAsJsonObject().get("list").isJsonArray())
            return e.getAsJsonObject().getAsJsonArray("list");
        return new JsonArray();
    }

    /** 安全取字符串（任何类型都转成字符串），取不到返回 def */
    public static String str(JsonObject o, String k, String def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return def;
        // Primitives give their text, so 52 and "52" both read as "52"; objects and arrays give
        // their JSON text.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String str(JsonObject o, String k) { return str(o, k, ""); }

    public static String first(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k, "");
            // An empty string counts as missing, so the next key is tried.
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    public static int i(JsonObject o, String k, int def) {
        try {
            String s = str(o, k, "");
            if (s.isEmpty()) return def;
            // Parsed as a double and truncated toward zero: "52.9" gives 52 and "-1.5" gives -1;
            // non-numeric text gives def.
            return (int) Double.parseDouble(s);
        } catch (Exception e) { return def; }
    }

    public static long l(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return 0L;
            // Any failure, such as non-numeric text, yields 0.
            return e.getAsLong();
        } catch (Exception e) { return 0L; }
    }

    public static boolean b(JsonObject o, String k, boolean def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return def;
        try {
            if (e.isJsonPrimitive()) {
                if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
                String s = e.getAsString();
                // "true" in any case, or exactly "1", is true; the number 1 reads as "1" and so is
                // true, while "yes" or "1.0" is false.
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            }
        } catch (Exception ignored) {}
        return def;
    }

    public static JsonObject obj(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    public static JsonArray arr(JsonObject o, String k) {
        if (o == null) return new JsonArray();
        JsonElement e = o.get(k);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : new JsonArray();
    }

    /** 转义成合法的 JS/JSON 字符串字面量 */
    public static String js(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                // U+2028 and U+2029 are escaped because JavaScript treats them as line breaks
                // inside string literals.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public static String toJson(Map<String, String> map) {
        JsonObject o = new JsonObject();
        // Values are added as strings; a null value becomes JSON null.
        for (Map.Entry<String, String> e : map.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o.toString();
    }
}
