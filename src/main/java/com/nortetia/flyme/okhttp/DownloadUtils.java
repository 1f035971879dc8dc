/*
 * Wraps one shared OkHttp client for asynchronous text and file fetches and one blocking text
 * fetch. Every asynchronous entry point goes through enqueue, which builds the call and posts
 * onStart and onRequest. It then runs the call on OkHttp's threads and gives a successful body to
 * a BodyReader, which turns it into the result. Progress, success and failure all reach the
 * callback through mainHandler, so a callback never runs on a network thread.
 */
package com.nortetia.flyme.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.nortetia.flyme.okhttp.callback.ResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's OkHttp 3 wrapper. Requests run on OkHttp's threads; every callback arrives on the main
 * thread: onStart, onProgress (0..1), then onSuccess or onFailure.
 */
public class DownloadUtils {
    public static String salt;
    public static int appVersion;
    public static String flymeId;
    public static String signature;

    /**
     * One client for all requests, so every call shares OkHttp's connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper. Its queue is FIFO, so callbacks arrive in the order the threads
     * posted them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Saves the body of url to target; onSuccess gets target's absolute path. */
    @SuppressWarnings("unchecked")
    public static void download(String url, final File target, final ResponseCallback callback) {
        enqueue(url, callback, new BodyReader() {
            @Override
            public Object read(ResponseBody body, Call call) throws IOException {
                // getParentFile is null for a bare relative name, and then there is no folder to
                // create.
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // contentLength is -1 when the server sends no length. In that case no progress is
                // posted and the caller sees only the start and the result.
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            // Posted after every buffer, so 4096 bytes of a 16384-byte body give
                            // 0.25. The last buffer gives 1.0, which is posted before onSuccess.
                            post(callback, null, null, (float) done / total);
                        }
                    }
                } finally {
                    // Runs even when a read or write throws, before the exception reaches
                    // enqueue's catch and becomes onFailure.
                    out.close();
                    in.close();
                }
                return target.getAbsolutePath();
            }
        });
    }

    /** Fetches url as text. */
    public static void download(String url, ResponseCallback<String> callback) {
        fetch(url, callback);
    }

    /** Fetches url as text. */
    public static void fetch(String url, ResponseCallback<String> callback) {
        enqueue(url, callback, new BodyReader() {
            @Override
            public Object read(ResponseBody body, Call call) throws IOException {
                // string() reads the whole body into memory on the network thread, so large files
                // belong in the File overload.
                return body.string();
            }
        });
    }

    /** Fetches url as text. */
    public static void get(String url, ResponseCallback<String> callback) {
        fetch(url, callback);
    }

    /** Fetches url as text on the calling thread; null on any error. */
    public static String fetchUrl(String url) {
        try {
            // execute blocks until the response arrives and string() blocks until the body is
            // read, so this method belongs off the main thread.
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                // A non-2xx status gives null just as a network error does, so callers cannot tell
                // the two apart.
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on OkHttp's thread and turns a successful body into the value given to onSuccess.
     * Throwing from it reports a failure.
     */
    private interface BodyReader {
        Object read(ResponseBody body, Call call) throws IOException;
    }

    private static void enqueue(String url, final ResponseCallback callback, final BodyReader reader) {
        final Call call;
        try {
            // Request.Builder.url rejects a malformed URL with IllegalArgumentException. That case
            // reports failure with a null call, and onStart is never called.
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) {
            post(callback, null, e, -1);
            return;
        }
        // Posted before call.enqueue, so it always lands on the main queue ahead of any progress
        // or result the network thread posts later.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onRequest(call);
            }
        });
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(callback, call, e, -1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // Turning a non-2xx status into an exception sends it down the same
                        // onFailure path as a transport error, with a message of "HTTP 404 for "
                        // followed by the URL.
                        throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                    }
                    // The reader does its work here on OkHttp's thread, and only the finished
                    // result crosses to the main thread.
                    final Object result = reader.read(response.body(), call);
                    mainHandler.post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    post(callback, call, e, -1);
                } finally {
                    // Closes the response whether reading succeeded or threw, so the connection is
                    // released in both cases.
                    response.close();
                }
            }
        });
    }

    /** Posts a failure (error not null) or a progress value to the main thread. */
    private static void post(final ResponseCallback callback, final Call call, final Exception error, final float progress) {
        // A non-null error selects onFailure and the progress value is ignored, which is why
        // failures pass -1.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(call, error);
                } else {
                    callback.onProgress(progress);
                }
            }
        });
    }
}
