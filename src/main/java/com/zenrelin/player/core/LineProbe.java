/*
 * Reorders candidate stream URLs by probe time. Each URL is peeked once on a shared pool, and its
 * elapsed time or a failure marker lands in a per-index array. The indices are then sorted by that
 * array to build the returned list.
 */
package com.zenrelin.player.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** 多线路测速：并发对每条 url 做一次轻量探测（peek），
 *  按首响应耗时从快到慢重排线路，使默认播放走当前最快的线路。 */
public final class LineProbe {
    /**
     * Four daemon threads are shared by all calls; extra URLs wait their turn, and the threads
     * never keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "xptv-line"); t.setDaemon(true); return t;
    });

    private LineProbe() {}

    public static List<String> orderBySpeed(final Http http, List<String> urls,
                                            final Map<String, String> headers) {
        // There is nothing to compare: null becomes a new empty list, and a one-item list is
        // returned as the same instance.
        if (urls == null || urls.size() <= 1) return urls == null ? new ArrayList<String>() : urls;
        // Each task writes only its own slot, so the tasks need no lock between them.
        final long[] ms = new long[urls.size()];
        java.util.Arrays.fill(ms, Long.MAX_VALUE); // 未测完的线路按超时排最后
        List<Future<Void>> futs = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            final int idx = i;
            final String u = urls.get(i);
            futs.add(POOL.submit(new Callable<Void>() {
                @Override public Void call() {
                    long t0 = System.currentTimeMillis();
                    try {
                        Http.Res r = http.peek(u, headers, 1);
                        // Errors, status 0 and statuses of 400 and up get Long.MAX_VALUE, so they
                        // sort after every measured line.
                        ms[idx] = (r.error == null && r.status > 0 && r.status < 400)
                                ? (System.currentTimeMillis() - t0) : Long.MAX_VALUE;
                    } catch (Throwable e) { ms[idx] = Long.MAX_VALUE; }
                    return null;
                }
            }));
        }
        for (Future<Void> f : futs) {
            // Waits up to 5 seconds for each task in turn; a line whose probe has not finished
            // keeps Long.MAX_VALUE and sorts after every measured line.
            try { f.get(5, TimeUnit.SECONDS); } catch (Exception ignored) {}
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) order.add(i);
        // A copy: a probe that outlives its wait cannot change the keys during the sort.
        final long[] snap = ms.clone();
        // Collections.sort is stable, so equal times keep the input order.
        Collections.sort(order, new Comparator<Integer>() {
            @Override public int compare(Integer a, Integer b) {
                return Long.compare(snap[a], snap[b]);
            }
        });
        List<String> sorted = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i : order) {
            sorted.add(urls.get(i));
            sb.append(snap[i] == Long.MAX_VALUE ? "超时" : (snap[i] + "ms"));
            // No separator after the last index; indices are unique, so only the final entry
            // matches.
            if (i != order.get(order.size() - 1)) sb.append(" / ");
        }
        Log.d("line", "线路测速：" + sb);
        return sorted;
    }
}
