/*
 * Keeps the constructor's context and a behavior_doubleclick value that is 0 until set; its three
 * lifecycle methods are empty.
 */
package com.flyme.systemui.smarttouch;

import android.content.Context;

/** Test stand-in for SystemUI's SmartTouch (floating ball). */
public class SmartTouch {
    public Context context;
    public int behavior_doubleclick;

    public SmartTouch(Context context) {
        this.context = context;
    }

    public void showSmartTouch() {
    }

    public void destroy() {
    }

    public void onSettingsChange() {
    }
}
