/*
 * A FrameLayout whose onAttachedToWindow only calls the superclass, so attaching it to a window
 * runs the stock behaviour and nothing more.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.FrameLayout;

/** Test stand-in for SystemUI's status bar view. */
public class PhoneStatusBarView extends FrameLayout {
    public PhoneStatusBarView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
