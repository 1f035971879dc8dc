/*
 * getIcon ignores both arguments and returns a new ColorDrawable of STOCK_COLOR, so a test can
 * recognise the unchanged stock icon by that colour.
 */
package com.android.systemui.statusbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.android.internal.statusbar.StatusBarIcon;

/** Test stand-in for SystemUI's notification icon view: the stock icon is a grey square. */
public class StatusBarIconView {
    public static final int STOCK_COLOR = Color.GRAY;

    public static Drawable getIcon(Context context, StatusBarIcon icon) {
        return new ColorDrawable(STOCK_COLOR);
    }
}
