/*
 * Static conversions between dp, sp and pixels. The dp, dipToPx and Context overloads all end in
 * dpToPx(Resources, float), so one rounding rule applies to all of them.
 */
package com.nortetia.flyme.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts density-independent sizes to pixels with the display's metrics, rounded to whole
 * pixels.
 */
public class DensityUtils {
    public static int dpToPx(Resources res, float dp) {
        // applyDimension multiplies dp by the display density; example: at density 2.75, 8 dp is
        // 22.0 and 3 dp is 8.25, rounded to 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int dp(Resources res, float dp) {
        return dpToPx(res, dp);
    }

    public static int dp(Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int dipToPx(Context context, float dip) {
        return dpToPx(context.getResources(), dip);
    }

    public static int spToPx(Resources res, float sp) {
        // Scaled pixels also include the user's font scale, so the same number can give more
        // pixels than dpToPx.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics()));
    }

    /** Pixels back to dp, unrounded (LauncherResourceHook). */
    public static float px2dp(Resources res, float px) {
        return px / res.getDisplayMetrics().density;
    }

    /**
     * The screen's density in dots per inch, e.g. 480 on an xxhdpi phone.
     */
    public static int getDpi(Activity activity) {
        // The metrics come from the activity's default display rather than from its resources.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }
}
