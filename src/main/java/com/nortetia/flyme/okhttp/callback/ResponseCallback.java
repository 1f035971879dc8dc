/*
 * Base callback for an HTTP request: subclasses must handle a typed success result and a failure,
 * while onStart, onProgress and onRequest do nothing unless overridden.
 */
package com.nortetia.flyme.okhttp.callback;

import okhttp3.Call;

public abstract class ResponseCallback<T> {

    public abstract void onFailure(Call call, Exception e);

    public void onProgress(float progress) {
    }

    public void onStart() {
    }

    public abstract void onSuccess(T result);

    public void onRequest(Call call) {
    }

    /**
     * Shared callback that ignores both success and failure.
     */
    public static final ResponseCallback<String> EMPTY_CALLBACK = new ResponseCallback<String>() {
        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onFailure(Call call, Exception e) {
        }
    };
}
