/*
 * Answers every credential request with the same fixed value, with no state and no lookup.
 */
package com.nortetia.flyme.okhttp;

/**
 * Holder of the service credentials (Bmob app id, OSS access key pair). No credentials exist for
 * this build: each answers "none", which the content server on this machine does not check.
 */
public class U {
    private static final String NONE = "none";

    public String getPlayId() {
        return NONE;
    }

    public String getAccessKeyId() {
        return NONE;
    }

    public String getAccessKeySecret() {
        return NONE;
    }
}
