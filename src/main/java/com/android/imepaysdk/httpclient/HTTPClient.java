/*
 * Runs HTTP requests on a shared cached thread pool and hands each outcome back to the main
 * thread. request() only builds a Runnable, and enqueue() runs it on the pool. Inside it, the
 * connection is configured, the optional body is written and the status is read. The outcome is
 * then posted through deliver() to one of three Callback methods on the main looper. A 2xx body is
 * read fully as UTF-8 text by read() and wrapped in an HTTPResponse, and a finally block
 * disconnects any connection that was opened.
 */
package com.android.imepaysdk.httpclient;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests with HttpURLConnection off the main thread and reports each outcome to its
 * Callback on the main thread, where the presenters touch views.
 */
public final class HTTPClient {
    /**
     * Used for both the connect and the read timeout, so a silent server can hold a request for
     * about 30 s while connecting and 30 s per read before the IOException reaches
     * onConnectionNotEstablished.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Shared by all requests; a cached pool reuses idle threads and creates new ones when none is
     * free, so concurrent requests do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private HTTPClient() {
    }

    /**
     * Builds the task; nothing is sent until it runs. A 2xx answer goes to onSuccess, any other
     * status to onFailed, and a request that gets no answer to onConnectionNotEstablished.
     */
    public static Runnable request(final String url, final Map<String, String> headers, final String method,
                                   final String body, final Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Only a non-null body opens the output stream, and setDoOutput(true) has to
                    // be called before getOutputStream().
                    if (body != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // getResponseCode() sends the request if it has not gone out yet and blocks
                    // until the status line arrives.
                    final int status = connection.getResponseCode();
                    // Integer division keeps the hundreds digit: 204 / 100 == 2 succeeds, while
                    // 302 / 100 == 3 and 404 / 100 == 4 go to onFailed.
                    if (status / 100 == 2) {
                        // The body is read on this worker thread, before the hop to the main
                        // thread, so the callback does no network I/O.
                        final HTTPResponse response = new HTTPResponse(read(connection.getInputStream()));
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(response);
                            }
                        });
                    } else {
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed(status);
                            }
                        });
                    }
                } catch (final IOException e) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnectionNotEstablished(e.getMessage());
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
    }

    public static void enqueue(Runnable task) {
        executor.execute(task);
    }

    /**
     * Posting to the main looper queues the callback behind work already waiting there, so results
     * arrive on the thread that owns the views, in the order they were posted.
     */
    private static void deliver(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then decodes the whole buffer
     * as UTF-8 at once, so a multibyte character split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
