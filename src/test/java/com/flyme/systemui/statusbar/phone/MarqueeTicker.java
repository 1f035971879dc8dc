/*
 * Segment only pairs a notification with its icon; both are stored as given in public fields, so a
 * test can check which icon a segment received.
 */
package com.flyme.systemui.statusbar.phone;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

/** Test stand-in for Flyme's ticker: a segment shows one notification with its icon. */
public class MarqueeTicker {
    public static class Segment {
        public StatusBarNotification notification;
        public Drawable icon;

        public Segment(StatusBarNotification notification, Drawable icon) {
            this.notification = notification;
            this.icon = icon;
        }
    }
}
