/*
 * A StatusBarIconLayout subtype with no behaviour of its own, picked by
 * PhoneStatusBarHook.createBar when a left_icons view exists.
 */
package com.nortetia.flyme.hook.statusbar;

import android.view.ViewGroup;

/**
 * The status bar layout for SystemUI builds whose bar holds a left_icons group; it is laid out as
 * StatusBarIconLayout lays out the stock bar.
 */
public class LeftIconsStatusBarLayout extends StatusBarIconLayout {

    public LeftIconsStatusBarLayout(ViewGroup rootView) {
        super(rootView);
    }
}
