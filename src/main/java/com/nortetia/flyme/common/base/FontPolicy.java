/*
 * Static volatile flag: a write from one thread is seen by readers on other threads without
 * locking, and it starts as false.
 */
package com.nortetia.flyme.common.base;

/**
 * Whether the status bar texts keep the system (theme) font. ThemeFontHook sets it when the theme
 * installs its own default typeface; until then the bars use their own sans-serif typeface.
 */
public class FontPolicy {
    private static volatile boolean systemFont;

    public static boolean useSystemFont() {
        return systemFont;
    }

    public static void setUseSystemFont(boolean useSystemFont) {
        systemFont = useSystemFont;
    }
}
