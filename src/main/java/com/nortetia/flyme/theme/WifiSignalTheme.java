/*
 * Limits a zip theme to its images whose names begin with stat_sys_wifi and leaves the stock
 * resources of all other names alone.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;

import java.io.File;

/**
 * Status bar wifi theme: replaces the stat_sys_wifi* icons that the zip holds.
 */
public class WifiSignalTheme extends SelectiveTheme {
    public WifiSignalTheme(String packageName, Resources res, File themeFile) {
        super(packageName, res, themeFile);
    }

    @Override
    protected String[] getNames() {
        return findNames("stat_sys_wifi");
    }
}
