/*
 * Gives hooks the mContext and mSystemUiVisibility fields, plus a shouldInterrupt that reads the
 * notification's score by reflection.
 */
package com.android.systemui.statusbar;

import android.content.Context;
import android.service.notification.StatusBarNotification;

/** Test stand-in for SystemUI's base status bar: a notification interrupts at a score of 20 or more. */
public class BaseStatusBar {
    public Context mContext;
    public int mSystemUiVisibility;

    public boolean shouldInterrupt(StatusBarNotification sbn) {
        // The field is read by name, so the cast below needs a non-null Integer; for example, 20
        // interrupts and 19 does not.
        Object score = de.robv.android.xposed.XposedHelpers.getObjectField(sbn, "score");
        return (Integer) score >= 20;
    }
}
