/*
 * Walks the JavaScript source once, copying comments, strings, template text and regex literals
 * verbatim and blanking the async and await keywords with spaces of the same length. prevSig holds
 * the last non-whitespace character emitted and drives two decisions: whether a '/' starts a regex
 * (regexAllowed), and whether a keyword follows a '.' and is therefore a member name. Template
 * ${...} expressions are cut out by brace counting and passed back through rewrite() recursively.
 */
package com.zenrelin.player.core;

/**
 * async/await 重写。
 *
 * <p>把 async（后接 function、参数括号或 x=> 时）和 await 关键字替换成等长空白，保持行列号对齐；
 * 注释、字符串、模板字符串和正则字面量原样保留。
 */
public final class AsyncRewriter {
    private AsyncRewriter() {}

    public static String rewrite(String source) {
        if (source == null) return "";
        StringBuilder out = new StringBuilder(source.length() + 64);
        // '\0' marks the start of input, where a '/' is read as a regex.
        char prevSig = '\0';
        int i = 0, n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            // // 单行注释
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '/') {
                // The newline itself is left for the default path below, so it still reaches the
                // output.
                int e = source.indexOf('\n', i); if (e < 0) e = n;
                out.append(source, i, e); i = e; continue;
            }
            // /* */ 注释
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '*') {
                // An unclosed block comment swallows the rest of the input.
                int e = source.indexOf("*/", i + 2); e = e < 0 ? n : e + 2;
                out.append(source, i, e); i = e; continue;
            }
            // 字符串
            if (c == '\'' || c == '"') {
                int e = i + 1;
                while (e < n) {
                    char ch = source.charAt(e);
                    // Skipping two characters steps over an escaped quote; e can run past n, hence
                    // the Math.min when copying.
                    if (ch == '\\') { e += 2; continue; }
                    if (ch == c) { e++; break; }
                    e++;
                }
                out.append(source, i, Math.min(e, n)); i = e; prevSig = c; continue;
            }
            // 模板字符串 `...${...}...`（含嵌套）
            if (c == '`') {
                out.append('`'); i++;
                while (i < n) {
                    char ch = source.charAt(i);
                    if (ch == '\\') { int e = Math.min(i + 2, n); out.append(source, i, e); i = e; continue; }
                    if (ch == '`') { out.append('`'); i++; break; }
                    if (ch == '$' && i + 1 < n && source.charAt(i + 1) == '{') {
                        // 带花括号计数找表达式边界；递归改写表达式
                        int j = i + 2, depth = 1;
                        // Quoted text inside the expression is skipped so braces in it don't
                        // change depth; e.g. in ${ {a:1}.a } the inner '{' raises depth to 2, its
                        // '}' drops it to 1, and the final '}' reaches 0 and ends the expression.
                        for (; j < n; j++) {
                            char d = source.charAt(j);
                            if (d == '\'' || d == '"' || d == '`') {
                                char sq = d; j++;
                                while (j < n && source.charAt(j) != sq) { if (source.charAt(j) == '\\') j++; j++; }
                            } else if (d == '{') depth++;
                            else if (d == '}' && --depth == 0) break;
                        }
                        int exprStart = i + 2, exprEnd = Math.min(j, n);
                        out.append("${").append(rewrite(source.substring(exprStart, exprEnd))).append('}');
                        i = Math.min(exprEnd + 1, n);
                        continue;
                    }
                    out.append(ch); i++;
                }
                prevSig = '`'; continue;
            }
            // 正则字面量（粗判）
            if (c == '/' && regexAllowed(prevSig)) {
                // Inside a [...] class a '/' does not end the literal; a newline ends an
                // unterminated one, and letters right after the closing '/' are taken as flags.
                int e = i + 1; boolean inClass = false;
                while (e < n) {
                    char ch = source.charAt(e);
                    if (ch == '\\') { e += 2; continue; }
                    if (ch == '[') inClass = true;
                    else if (ch == ']') inClass = false;
                    else if (ch == '/' && !inClass) { e++; break; }
                    else if (ch == '\n') break;
                    e++;
                }
                while (e < n && Character.isLetter(source.charAt(e))) e++;
                out.append(source, i, Math.min(e, n)); i = e; prevSig = '/'; continue;
            }
            // 标识符
            if (Character.isJavaIdentifierStart(c)) {
                int e = i;
                while (e < n && Character.isJavaIdentifierPart(source.charAt(e))) e++;
                String word = source.substring(i, e);

                // 前一非空白不是 . ，且后接 function、( 或 x=> 时把 async 替换为空白
                if ("async".equals(word) && prevSig != '.') {
                    // Looks at most 40 characters past the whitespace: "async function" and "async
                    // (x) =>" match on their first characters, and "async x =>" matches through
                    // the arrow pattern.
                    int nx = skipSpace(source, e);
                    String rem = nx < n ? source.substring(nx, Math.min(n, nx + 40)) : "";
                    if (rem.startsWith("function") || rem.startsWith("(")
                            || rem.matches("(?s)^[A-Za-z_$][A-Za-z0-9_$]*\\s*=>.*")) {
                        out.append(spaces(word.length())); i = e; continue;
                    }
                }
                // await：前一非空白不是 . 时替换为空白；后接 : = , ) ; ] } 或结尾时视为标识符
                if ("await".equals(word) && prevSig != '.') {
                    int nx = skipSpace(source, e);
                    char next = nx < n ? source.charAt(nx) : '\0';
                    // These followers mark await as a name rather than a keyword, e.g. "{ await: 1
                    // }" or "f(await)", so it is copied unchanged.
                    if (next == ':' || next == '=' || next == ',' || next == ')' || next == ';'
                            || next == ']' || next == '}' || next == '\0') {
                        out.append(word); // 作为标识符保留
                        prevSig = word.charAt(word.length() - 1);
                        i = e; continue;
                    }
                    // "await fetch(u)" becomes five spaces followed by " fetch(u)"; prevSig is not
                    // updated, so the next token is classified as if the keyword were absent.
                    out.append(spaces(word.length())); i = e; continue;
                }
                // The word's last letter becomes prevSig, so a '/' after a name is read as
                // division.
                out.append(word); prevSig = word.charAt(word.length() - 1); i = e; continue;
            }
            out.append(c);
            if (!Character.isWhitespace(c)) prevSig = c;
            i++;
        }
        return out.toString();
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String spaces(int n) {
        StringBuilder b = new StringBuilder(); for (int k = 0; k < n; k++) b.append(' '); return b.toString();
    }

    /** 此处是否可能为正则字面量（否则视为除号） */
    private static boolean regexAllowed(char prev) {
        // After an identifier character, ')' or ']', a '/' is division, as in "a / b" or "(x) /
        // 2"; after any other character, such as '=' or '(', it opens a regex.
        if (prev == '\0') return true;
        if (Character.isJavaIdentifierPart(prev)) return false;
        if (prev == ')' || prev == ']') return false;
        return true;
    }
}
