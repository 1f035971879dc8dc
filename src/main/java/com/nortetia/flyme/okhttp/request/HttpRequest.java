/*
 * Gives the weather sources a small request object that stores a URL and hands it to
 * DownloadUtils.fetch.
 */
package com.nortetia.flyme.okhttp.request;

import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;

/**
 * Plain HTTP requests for the weather sources.
 */
public class HttpRequest {

    /**
     * One GET whose body arrives as text; DownloadUtils does the fetching and calls back on the
     * main thread.
     */
    public static class Task {
        /**
         * Null until setUrl is called, so setUrl has to come before execute.
         */
        private String url;

        public void setUrl(String url) {
            this.url = url;
        }

        public void execute(ResponseCallback<String> callback) {
            DownloadUtils.fetch(url, callback);
        }
    }
}
