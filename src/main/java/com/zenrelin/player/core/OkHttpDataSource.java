/*
 * Wraps media3's OkHttp-backed HTTP source with the given client and headers. When dual is on and
 * a response has a known length of at least DUAL_MIN, it also fetches the second half over a
 * second connection. open() starts the first connection on the full range and launches a Tail
 * thread for the second half. read() serves the first half from the first connection, closes that
 * connection once the half is used up, and then hands out the Tail's queued chunks in order. The
 * reader and Tail share a bounded queue, an error field and a closed flag. A zero-length END
 * marker ends the stream, and close() cancels the Tail before closing the first connection.
 */
package com.zenrelin.player.core;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * 播放用 HTTP 数据源：经给定 OkHttpClient 带站点请求头请求（media3 OkHttpDataSource），出错抛 HttpDataSourceException。
 * 双连接：长度已知的大区段，后半段由第二条连接同时拉取，读完前半段后按序接上。
 */
public final class OkHttpDataSource implements DataSource {

    /** 区段不小于 4MB 才开第二条连接（HLS 分片通常更小，仍走单连接） */
    static final long DUAL_MIN = 4L << 20;
    private static final int CHUNK = 64 * 1024;   // 后半段每块 64KB，队列 64 块 → 最多预读约 4MB
    /**
     * Shared zero-length marker that is compared by identity. Real chunks are never empty, because
     * run only queues a buffer when n > 0.
     */
    private static final byte[] END = new byte[0];

    public static final class Factory implements DataSource.Factory {
        private final OkHttpClient client;
        private final Map<String, String> headers;
        private final boolean dual;

        public Factory(OkHttpClient client, Map<String, String> headers, boolean dual) {
            this.client = client;
            this.headers = headers;
            this.dual = dual;
        }

        @Override public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(client, headers, dual);
        }
    }

    private final OkHttpClient client;
    private final Map<String, String> headers;
    private final boolean dual;
    private final HttpDataSource first;
    /**
     * Kept so that a Tail built later in open can register the same listeners on its own
     * connection. A listener added after open does not reach a Tail that is already running.
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    private Tail tail;        // 第二条连接；null = 单连接
    private long firstLeft;   // 第一条连接还要读的字节数
    private byte[] chunk;
    private int chunkPos;
    private Uri uri;

    private OkHttpDataSource(OkHttpClient client, Map<String, String> headers, boolean dual) {
        this.client = client;
        this.headers = headers;
        this.dual = dual;
        first = http(client, headers);
    }

    private static HttpDataSource http(Call.Factory calls, Map<String, String> headers) {
        return new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(calls)
                .setDefaultRequestProperties(headers).createDataSource();
    }

    @Override public void addTransferListener(TransferListener l) {
        listeners.add(l);
        first.addTransferListener(l);
    }

    @Override public long open(DataSpec spec) throws IOException {
        long n = first.open(spec);
        uri = first.getUri();
        // Example: n = 10,000,000 gives firstLeft 5,000,000 and a tail of 5,000,000 bytes starting
        // at offset 5,000,000. For odd n the tail takes the extra byte (n = 9 gives 4 and 5). The
        // first connection stays open on the whole range but is only read up to firstLeft.
        if (dual && n != C.LENGTH_UNSET && n >= DUAL_MIN) {
            firstLeft = n / 2;
            tail = new Tail(spec.subrange(firstLeft, n - firstLeft));
            tail.start();
        }
        return n;
    }

    @Override public int read(byte[] buf, int off, int len) throws IOException {
        if (tail == null) return first.read(buf, off, len);
        if (firstLeft > 0) {
            int r = first.read(buf, off, (int) Math.min(len, firstLeft));
            if (r > 0 && (firstLeft -= r) == 0) first.close(); // 前半段读完，放掉第一条连接
            return r;
        }
        // After END has been taken the queue receives nothing more. Checking for END keeps later
        // reads from blocking on take and makes them report the stored error or end of input
        // again.
        if (chunk == null || chunkPos == chunk.length) {
            if (chunk != END) {
                try { chunk = tail.queue.take(); } catch (InterruptedException e) { throw new InterruptedIOException(); }
                chunkPos = 0;
            }
            if (chunk == END) {
                if (tail.error != null) throw tail.error;
                return C.RESULT_END_OF_INPUT;
            }
        }
        int r = Math.min(len, chunk.length - chunkPos);
        System.arraycopy(chunk, chunkPos, buf, off, r);
        chunkPos += r;
        return r;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() { return first.getResponseHeaders(); }

    @Override public void close() throws IOException {
        // The tail thread is stopped before the first connection closes. Clearing tail makes the
        // next open start in single-connection mode unless its length qualifies again.
        if (tail != null) tail.cancel();
        tail = null;
        chunk = null;
        uri = null;
        first.close();
    }

    /** 第二条连接：后台把后半段读进有界队列，读端按序取出 */
    private final class Tail extends Thread {
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(64);
        /**
         * Captured through the Call.Factory lambda on each request the inner source makes, so
         * cancel can abort the network read in progress.
         */
        volatile Call call;
        final HttpDataSource source = http(r -> call = client.newCall(r), headers);
        final DataSpec spec;
        volatile IOException error;
        volatile boolean closed;

        Tail(DataSpec spec) {
            super("dual-range");
            setDaemon(true);
            this.spec = spec;
            for (TransferListener l : listeners) source.addTransferListener(l);
        }

        @Override public void run() {
            try {
                source.open(spec);
                int r = 0;
                // The inner loop fills a 64 KB buffer until it is full or input ends. A short last
                // chunk is trimmed to its exact size, so 10,000 remaining bytes give a 10,000-byte
                // array.
                while (!closed && r != C.RESULT_END_OF_INPUT) {
                    byte[] b = new byte[CHUNK];
                    int n = 0;
                    while (n < CHUNK && (r = source.read(b, n, CHUNK - n)) != C.RESULT_END_OF_INPUT) n += r;
                    if (n > 0) queue.put(n == CHUNK ? b : Arrays.copyOf(b, n));
                }
            } catch (Exception e) {
                error = e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                try { source.close(); } catch (IOException ignored) {}
                // 关闭后读端不再取，不必放结束标记（队列满时会一直等）
                if (!closed) try { queue.put(END); } catch (InterruptedException ignored) {}
            }
        }

        void cancel() {
            // closed is set first so that run's finally skips queuing END. Cancelling the call
            // breaks a blocked network read, and the interrupt breaks a blocked queue.put.
            closed = true;
            Call c = call;
            if (c != null) c.cancel();
            interrupt();
        }
    }
}
