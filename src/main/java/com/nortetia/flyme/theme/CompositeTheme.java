/*
 * Answers resource hook queries for one package by asking two themes in turn: first the cached
 * status bar zip theme for the battery setting, then the package's image-folder theme if package
 * resources are on. The first theme that claims a resource handles it. replaceDrawable and
 * openStream repeat the same lookup, so they reach the theme that shouldReplace found. Both flags
 * start false, so nothing is replaced until setEnabled(true) is called.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.nortetia.flyme.common.utils.ConstUtils;

import de.robv.android.xposed.XSharedPreferences;

import java.io.InputStream;

/**
 * The theme of one package (SystemUI): the status bar zip theme chosen in the settings (the
 * battery), then, when package resources are enabled, the package's own image folder.
 */
public class CompositeTheme implements ThemeOverride {
    private final String packageName;
    private final Resources res;
    private final XSharedPreferences prefs;
    private final DirectoryTheme directoryTheme;
    private boolean packageResourcesEnabled;
    private boolean enabled;

    public CompositeTheme(String packageName, Resources res, XSharedPreferences prefs) {
        this.packageName = packageName;
        this.res = res;
        this.prefs = prefs;
        // Declared as DirectoryTheme, so the folder lookup follows that class's findFile for this
        // package.
        directoryTheme = new FrameworkTheme(packageName, res);
    }

    public void setPackageResourcesEnabled(boolean packageResourcesEnabled) {
        this.packageResourcesEnabled = packageResourcesEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private ThemeOverride zipTheme() {
        // Fetched again on every lookup instead of being stored; the null check in find covers the
        // case of no zip theme.
        return StatusBarThemeLoader.getCachedTheme(res, prefs, ConstUtils.SB_BATTERY_ICON, "battery");
    }

    private ThemeOverride find(int cookie, TypedValue value, String name) {
        if (!enabled) {
            return null;
        }
        ThemeOverride zip = zipTheme();
        // The zip theme is asked first, so when both have an image for the same name the zip image
        // wins.
        if (zip != null && zip.shouldReplace(cookie, value, packageName, name)) {
            return zip;
        }
        if (packageResourcesEnabled && directoryTheme.shouldReplace(cookie, value, packageName, name)) {
            return directoryTheme;
        }
        return null;
    }

    @Override
    public boolean shouldReplace(int cookie, TypedValue value, String packageName, String name) {
        return find(cookie, value, name) != null;
    }

    @Override
    public Drawable replaceDrawable(Drawable original, int cookie, TypedValue value, String packageName, String name) {
        ThemeOverride theme = find(cookie, value, name);
        // Passes this.packageName on, so the chosen theme looks under this package whatever
        // package the caller gave.
        return theme == null ? original : theme.replaceDrawable(original, cookie, value, this.packageName, name);
    }

    @Override
    public InputStream openStream(int cookie, TypedValue value, String packageName, String name) {
        ThemeOverride theme = find(cookie, value, name);
        return theme == null ? null : theme.openStream(cookie, value, this.packageName, name);
    }
}
