/*
 * contains is true only for "com.example.browser"; any other name, null included, gives false.
 */
package com.android.systemui.multiwindow;

/** Stands for SystemUI's multi-window white list in tests: only the browser is on it. */
public class Utils {
    public boolean contains(String packageName) {
        return "com.example.browser".equals(packageName);
    }
}
