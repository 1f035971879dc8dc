package com.nortetia.flyme.okhttp.callback;

import com.http.call.HttpCall;

/**
 * Base for HTTP callbacks. Subclasses must handle success and failure; the start, progress and
 * request hooks do nothing unless overridden.
 */
public abstract class ResponseCallback<T> {

    public abstract void onFailure(HttpCall call, Exception e);

    public void onProgress(float progress) {
    }

    public void onStart() {
    }

    public abstract void onSuccess(T result);

    public void onRequest(HttpCall call) {
    }

    /**
     * Shared callback that ignores both outcomes.
     */
    public static final ResponseCallback<String> EMPTY_CALLBACK = new ResponseCallback<String>() {
        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onFailure(HttpCall call, Exception e) {
        }
    };
}
