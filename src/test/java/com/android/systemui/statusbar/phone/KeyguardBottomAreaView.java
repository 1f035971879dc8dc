/*
 * A FrameLayout built without inflation; its public onFinishInflate is empty, so a direct call
 * does nothing.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.FrameLayout;

/** Stands for the keyguard bottom area in tests. */
public class KeyguardBottomAreaView extends FrameLayout {
    public KeyguardBottomAreaView(Context context) {
        super(context);
    }

    public void onFinishInflate() {
    }
}
