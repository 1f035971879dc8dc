/*
 * Lets the battery hooks ask a theme whether it replaces stock resources, draws its own level
 * drawables, or both, and get its drawables for the normal and charging states.
 */
package com.nortetia.flyme.theme;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;

/**
 * A status bar battery theme: either it replaces the stock battery resources, or it draws the
 * battery itself with its own level drawables.
 */
public interface BatteryThemeOverride {
    boolean isBatteryEnabled();

    boolean isDrawableEnabled();

    LayerDrawable getChargingDrawable();

    LevelListDrawable getNormalDrawable();

    void apply();
}
