/*
 * Static helpers that normalise package names and read how many items a notification stands for.
 */
package com.nortetia.flyme.hook.notification;

import android.app.Notification;

/**
 * Package names and counts of posted notifications.
 */
public class NotificationUtils {

    /**
     * The package a notification is counted for: its package name, "" when it has none.
     */
    public static String resolvePackage(String packageName) {
        return packageName == null ? "" : packageName.trim();
    }

    /**
     * The package name without a process suffix, e.g. "com.a:push" gives "com.a".
     */
    public static String stripProcessSuffix(String packageName) {
        if (packageName == null) {
            return "";
        }
        int colon = packageName.indexOf(':');
        // Only the first colon counts, so "com.a:b:c" gives "com.a".
        return colon < 0 ? packageName : packageName.substring(0, colon);
    }

    /**
     * @return the number of items the notification stands for: its number when set, 0 for a group
     * summary, which holds no item of its own, else -1 (unknown)
     */
    public static int getNotificationCount(String packageName, Notification notification) {
        if (notification == null) {
            return -1;
        }
        // The number is checked first, so a group summary with number 4 gives 4; a non-summary
        // with number 0 or less gives -1.
        if (notification.number > 0) {
            return notification.number;
        }
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return 0;
        }
        return -1;
    }
}
