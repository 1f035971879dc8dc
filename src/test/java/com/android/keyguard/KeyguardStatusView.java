/*
 * A LinearLayout that builds one TextClock in its constructor and exposes it as mClockView, so the
 * clock exists without inflation; onFinishInflate is empty.
 */
package com.android.keyguard;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextClock;

/** Stands for the keyguard status view in tests. */
public class KeyguardStatusView extends LinearLayout {
    public TextClock mClockView;

    public KeyguardStatusView(Context context) {
        super(context);
        mClockView = new TextClock(context);
        addView(mClockView);
    }

    public void onFinishInflate() {
    }
}
