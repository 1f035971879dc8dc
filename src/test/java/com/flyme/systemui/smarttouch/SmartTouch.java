package com.flyme.systemui.smarttouch;

import android.content.Context;

/** Test stand-in for Flyme SystemUI's floating SmartTouch ball. */
public class SmartTouch {
    Context context;
    int behavior_doubleclick;

    public SmartTouch(Context context) {
        this.context = context;
    }

    void destroy() {
    }

    void showSmartTouch() {
    }

    void onSettingsChange() {
    }
}
