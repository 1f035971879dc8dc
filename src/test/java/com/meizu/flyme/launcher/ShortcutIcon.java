package com.meizu.flyme.launcher;

import android.content.Context;
import android.widget.FrameLayout;

/** Test stand-in for the launcher's app icon view. */
public class ShortcutIcon extends FrameLayout {
    ItemInfo info;

    public ShortcutIcon(Context context, ItemInfo info) {
        super(context);
        this.info = info;
    }

    public void setTextColor(int color) {
    }

    public void setAppNameVisiable(boolean visible) {
    }
}
