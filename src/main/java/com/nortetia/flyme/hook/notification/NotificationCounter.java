/*
 * Keeps, per notification key, the owning package and its item count, and sums them per package on
 * demand. Posting a key replaces its earlier count, and each change broadcasts the package's new
 * total; a removal also rebuilds the list of every package that still has notifications. All
 * public methods lock the same instance, so the two maps change together.
 */
package com.nortetia.flyme.hook.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the notifications of each package for the launcher's badges. A change of one package's
 * count is broadcast with ACTION_COUNT_CHANGED (extras "packageName", "number"); a removal also
 * broadcasts the whole list with ACTION_APP_COUNT_LIST (extra "appsNotify", "pkg:count" items).
 */
public class NotificationCounter {
    public static final String ACTION_COUNT_CHANGED = "com.nortetia.flyme.tools.action.NOTIFICATION_COUNT_CHANGED";
    public static final String ACTION_APP_COUNT_LIST = "com.nortetia.flyme.tools.action.NOTIFICATION_COUNT_LIST";

    /** key of the notification → package and count */
    private final Map<String, String> packages = new LinkedHashMap<>();
    /**
     * Key to item count; always written and removed together with packages, so getCount finds a
     * count for every key it visits.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public synchronized void onNotificationPosted(Context context, String packageName, String key, Notification notification) {
        int count = NotificationUtils.getNotificationCount(packageName, notification);
        // A notification that doesn't say how many items it holds counts as one.
        packages.put(key, packageName);
        counts.put(key, count < 0 ? 1 : count);
        sendCount(context, packageName);
    }

    public synchronized void onNotificationRemoved(Context context, String key) {
        String packageName = packages.remove(key);
        counts.remove(key);
        // A key never posted, or already removed, sends nothing.
        if (packageName == null) {
            return;
        }
        sendCount(context, packageName);
        Map<String, Integer> totals = new LinkedHashMap<>();
        // Each package is listed once, in the order its first remaining key was posted; a package
        // whose last notification went is absent from the list, after sendCount has sent its 0.
        for (String k : packages.keySet()) {
            totals.put(packages.get(k), getCount(packages.get(k)));
        }
        ArrayList<String> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : totals.entrySet()) {
            list.add(entry.getKey() + ":" + entry.getValue());
        }
        context.sendBroadcast(new Intent(ACTION_APP_COUNT_LIST).putStringArrayListExtra("appsNotify", list));
    }

    public synchronized int getCount(String packageName) {
        int total = 0;
        for (Map.Entry<String, String> entry : packages.entrySet()) {
            if (entry.getValue().equals(packageName)) {
                // For example two keys of com.a with counts 1 and 3 give 4.
                total += counts.get(entry.getKey());
            }
        }
        return total;
    }

    private void sendCount(Context context, String packageName) {
        context.sendBroadcast(new Intent(ACTION_COUNT_CHANGED)
                .putExtra("packageName", packageName)
                .putExtra("number", getCount(packageName)));
    }
}
