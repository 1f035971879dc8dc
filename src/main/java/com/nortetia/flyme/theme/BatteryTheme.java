/*
 * Builds the status bar battery from a zip theme in two ways. The stat_sys_battery images replace
 * stock resources through the inherited selective lookup. The numbered level images are stacked
 * into a LevelListDrawable for a battery the theme draws itself. The normal and charging drawables
 * are built on first request and then reused, and apply forces both to be built.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status bar battery theme. Images named stat_sys_battery* replace the stock battery resources.
 * Images battery_0 .. battery_100 are the theme's own battery, each shown up to its percentage,
 * and battery_charge is laid over it while charging.
 */
public class BatteryTheme extends SelectiveTheme implements BatteryThemeOverride {
    private static final String LEVEL_PREFIX = "battery_";
    private static final String CHARGE_NAME = "battery_charge";

    private LevelListDrawable normalDrawable;
    private LayerDrawable chargingDrawable;

    public BatteryTheme(String packageName, Resources res, File themeFile) {
        super(packageName, res, themeFile);
    }

    @Override
    protected String[] getNames() {
        return findNames("stat_sys_battery");
    }

    /**
     * @return the level images by percentage
     */
    private TreeMap<Integer, String> findLevels() {
        TreeMap<Integer, String> levels = new TreeMap<>();
        for (String name : getEntryNames()) {
            // Accepts one to three digits after the prefix, so battery_5 and battery_100 match but
            // battery_charge and battery_1000 do not. Percentages above 100 are clamped to 100,
            // and when two names give the same percentage the later one replaces the earlier.
            if (name.matches(LEVEL_PREFIX + "\\d{1,3}")) {
                levels.put(Math.min(Integer.parseInt(name.substring(LEVEL_PREFIX.length())), 100), name);
            }
        }
        return levels;
    }

    /**
     * battery_20 and battery_100 give levels 0-2000 and 2001-10000 (the drawable level is the
     * percentage times 100).
     */
    private LevelListDrawable createLevelDrawable() {
        LevelListDrawable drawable = new LevelListDrawable();
        // The TreeMap walks percentages in ascending order and each range starts one above the
        // previous top, so ranges never overlap. A level above the last image's top matches no
        // item.
        int low = 0;
        for (Map.Entry<Integer, String> level : findLevels().entrySet()) {
            int high = level.getKey() * 100;
            drawable.addLevel(low, high, createDrawable(level.getValue()));
            low = high + 1;
        }
        return drawable;
    }

    @Override
    public boolean isBatteryEnabled() {
        // Scans the zip's entries on every call instead of using the set that canReplace caches.
        return getNames().length > 0;
    }

    @Override
    public boolean isDrawableEnabled() {
        // True when at least one battery_N image exists.
        return !findLevels().isEmpty();
    }

    @Override
    public LayerDrawable getChargingDrawable() {
        if (chargingDrawable == null) {
            Drawable charge = createDrawable(CHARGE_NAME);
            // The charging drawable gets its own level list, separate from the normal one. Without
            // a battery_charge image that list is its only layer, so charging looks like the
            // normal battery.
            chargingDrawable = new LayerDrawable(charge == null
                    ? new Drawable[]{createLevelDrawable()}
                    : new Drawable[]{createLevelDrawable(), charge});
        }
        return chargingDrawable;
    }

    @Override
    public LevelListDrawable getNormalDrawable() {
        if (normalDrawable == null) {
            normalDrawable = createLevelDrawable();
        }
        return normalDrawable;
    }

    /**
     * Shows the full battery until the first level arrives, so the drawables have a size to
     * measure.
     */
    @Override
    public void apply() {
        // 10000 is the top of the level range, that is 100 percent. Each drawable holds its own
        // level list, so both need the level set.
        getNormalDrawable().setLevel(10000);
        getChargingDrawable().setLevel(10000);
    }
}
