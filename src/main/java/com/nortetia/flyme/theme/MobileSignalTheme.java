/*
 * Limits a zip theme to its images whose names begin with stat_sys_signal, so the zip's other
 * images leave stock resources alone.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;

import java.io.File;

/**
 * Status bar mobile signal theme: replaces the stat_sys_signal* icons that the zip holds.
 */
public class MobileSignalTheme extends SelectiveTheme {
    public MobileSignalTheme(String packageName, Resources res, File themeFile) {
        super(packageName, res, themeFile);
    }

    @Override
    protected String[] getNames() {
        return findNames("stat_sys_signal");
    }
}
