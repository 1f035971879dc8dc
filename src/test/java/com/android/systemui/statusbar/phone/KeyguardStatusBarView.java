/*
 * Builds three TextViews in a row in the constructor and keeps the middle one as mCarrierLabel.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Test stand-in for SystemUI's keyguard status bar: the carrier label sits among the icons. */
public class KeyguardStatusBarView extends LinearLayout {
    public TextView mCarrierLabel;

    public KeyguardStatusBarView(Context context) {
        super(context);
        // The order matters: the label is child 1 of 3, with a sibling on each side, never first
        // or last.
        addView(new TextView(context));
        mCarrierLabel = new TextView(context);
        addView(mCarrierLabel);
        addView(new TextView(context));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
