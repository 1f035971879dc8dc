/*
 * getCurrentColor ignores both arguments and always returns 0xffffffff, opaque white;
 * mHasNotification is plain storage, false until set.
 */
package com.meizu.keyguard.auto_color;

import android.content.Context;

/** Stands for the keyguard's automatic label colour in tests: white unless told otherwise. */
public class AutoColorUtil {
    Context mContext;
    public boolean mHasNotification;

    public AutoColorUtil(Context context) {
        mContext = context;
    }

    public int getCurrentColor(boolean dark, int fallback) {
        return 0xffffffff;
    }
}
