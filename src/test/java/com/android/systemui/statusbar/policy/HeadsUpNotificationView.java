/*
 * A FrameLayout with one child, mContentHolder, created in the constructor. showNotification
 * changes no view: it returns true only when the entry has a row, and false for a null row.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Test stand-in for SystemUI's heads-up view: shows an entry's row in its content holder. */
public class HeadsUpNotificationView extends FrameLayout {
    public View mContentHolder;
    /**
     * 60 * 1000 gives 60000 ms, one minute.
     */
    public int mAutoSnoozeLengthMs = 60 * 1000;

    public static class Entry {
        public ViewGroup row;
    }

    public HeadsUpNotificationView(Context context) {
        super(context);
        mContentHolder = new FrameLayout(context);
        addView(mContentHolder);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public boolean showNotification(Entry entry) {
        return entry.row != null;
    }
}
