// 类型 3 扩展的 JS 运行时（打包成 assets/runtime/runtime.bundle.js）。
// 定义全局 XPTVRuntime 供 QuickEngine 调用；每个方法同步返回字符串。
import * as cheerio from 'cheerio';
import CryptoJS from 'crypto-js';

// 引擎会调用的扩展函数
const ENTRIES = ['getConfig', 'getCards', 'getTracks', 'getPlayinfo', 'search'];
const exts = Object.create(null);
let host = null;

const text = (v) => (typeof v === 'string' ? v : JSON.stringify(v));

// HTTP：opts 同 Http.fetch（url, method, headers, body, timeout），返回 {status, url, headers, data} 或 {error}
function $fetch(opts) {
    return JSON.parse(host.fetch(JSON.stringify(opts)));
}
$fetch.get = (url, opts) => $fetch(Object.assign({}, opts, { url, method: 'GET' }));
$fetch.post = (url, body, opts) => $fetch(Object.assign({}, opts, { url, method: 'POST', body }));

// 缓存：值以 JSON 文本存入 CacheStore，set 为 undefined/null 时删除
const $cache = {
    get(key) {
        const v = host.cacheGet(String(key));
        if (v == null) return null;
        try { return JSON.parse(v); } catch (e) { return v; }
    },
    set(key, value) { host.cacheSet(String(key), value == null ? null : JSON.stringify(value)); },
    has: (key) => host.cacheHas(String(key)),
    delete(key) { host.cacheDelete(String(key)); },
    clear() { host.cacheClear(); },
};

const $print = (...a) => host.log(a.map(text).join(' '));
const $toast = (msg) => host.toast(String(msg));
const $open = (url) => host.open(String(url));

// 扩展代码可见的全局
const globals = {
    $fetch, $cache, $print, $toast, $open, cheerio, CryptoJS,
    $utils: { toastInfo: $toast, toastError: $toast, openSafari: $open },
    argsify: (ext) => (typeof ext === 'string' ? (ext ? JSON.parse(ext) : {}) : ext || {}),
    jsonify: (obj) => JSON.stringify(obj),
    createCheerio: () => cheerio,
    createCryptoJS: () => CryptoJS,
};

globalThis.XPTVRuntime = {
    cheerio,
    CryptoJS,

    bootstrap(h) {
        host = h;
        Object.assign(globalThis, globals);
        return 'ok';
    },

    // 在独立的函数作用域里运行扩展代码，返回它定义的入口函数名（JSON 列表）
    load(api, code) {
        const pick = ENTRIES.map((n) => `${n}:typeof ${n}==='function'?${n}:undefined`).join(',');
        const got = new Function(code + '\n;return {' + pick + '};')();
        const fns = {};
        for (const n of ENTRIES) if (got[n]) fns[n] = got[n];
        // 没有入口函数的扩展不记下，下次调用会重新载入
        if (Object.keys(fns).length) exts[api] = fns;
        return JSON.stringify(Object.keys(fns));
    },

    loadedList: () => JSON.stringify(Object.keys(exts)),

    unload(api) {
        delete exts[api];
        return 'ok';
    },

    // 调用扩展函数，结果（对象或 JSON 文本）以 JSON 文本返回；出错返回 {"__error": 信息}
    invoke(api, method, paramsJson) {
        try {
            const fn = exts[api] && exts[api][method];
            if (!fn) throw new Error(exts[api] ? '扩展未定义 ' + method : '扩展未载入: ' + api);
            const r = fn(JSON.parse(paramsJson || '{}'));
            return JSON.stringify(r === undefined ? null : r);
        } catch (e) {
            return JSON.stringify({ __error: String((e && e.message) || e) });
        }
    },
};
