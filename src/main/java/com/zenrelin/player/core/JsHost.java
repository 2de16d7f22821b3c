/*
 * Defines the calls the script engine makes into the host: fetch, a string cache, toast, log and
 * open.
 */
package com.zenrelin.player.core;

/** JS 引擎向宿主(APP)发起的能力接口 */
public interface JsHost {
    String fetch(String requestJson);
    String cacheGet(String key);
    void cacheSet(String key, String value);
    boolean cacheHas(String key);
    void cacheDelete(String key);
    void cacheClear();
    void toast(String message);
    void log(String message);
    void open(String url);
}
