// 在运行时包之前执行：补齐 QuickJS 没有的 atob / btoa / console（console 输出到 $host.log）。
(function (g) {
    var A = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
    g.atob = function (s) {
        s = String(s).replace(/[\s=]+/g, '');
        var out = '', buf = 0, bits = 0;
        for (var i = 0; i < s.length; i++) {
            var v = A.indexOf(s.charAt(i));
            if (v < 0) throw new Error('atob: 非法字符');
            buf = (buf << 6) | v; bits += 6;
            if (bits >= 8) { bits -= 8; out += String.fromCharCode((buf >> bits) & 255); buf &= (1 << bits) - 1; }
        }
        return out;
    };
    g.btoa = function (s) {
        s = String(s);
        var out = '';
        for (var i = 0; i < s.length; i += 3) {
            var a = s.charCodeAt(i), b = s.charCodeAt(i + 1), c = s.charCodeAt(i + 2);
            if (a > 255 || b > 255 || c > 255) throw new Error('btoa: 非 Latin1 字符');
            var n = (a << 16) | ((b || 0) << 8) | (c || 0);
            out += A.charAt(n >> 18) + A.charAt((n >> 12) & 63)
                + (i + 1 < s.length ? A.charAt((n >> 6) & 63) : '=')
                + (i + 2 < s.length ? A.charAt(n & 63) : '=');
        }
        return out;
    };
    var log = function () {
        var parts = [];
        for (var i = 0; i < arguments.length; i++) {
            var x = arguments[i];
            parts.push(typeof x === 'string' ? x : x instanceof Error ? String(x) : JSON.stringify(x));
        }
        $host.log(parts.join(' '));
    };
    g.console = { log: log, info: log, warn: log, error: log, debug: log };
})(globalThis);
