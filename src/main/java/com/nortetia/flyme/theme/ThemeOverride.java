/*
 * The contract the resource hooks use: shouldReplace decides whether a resource is themed,
 * replaceDrawable or openStream supplies the image, and setEnabled turns the theme on or off.
 */
package com.nortetia.flyme.theme;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;

/**
 * A source of replacement drawables, asked by the resource hooks for each resource they load.
 */
public interface ThemeOverride {
    boolean shouldReplace(int cookie, TypedValue value, String packageName, String name);

    Drawable replaceDrawable(Drawable original, int cookie, TypedValue value, String packageName, String name);

    /**
     * @return the replacement image of the resource, or null to keep the original
     */
    InputStream openStream(int cookie, TypedValue value, String packageName, String name);

    void setEnabled(boolean enabled);
}
