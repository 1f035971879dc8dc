package com.nortetia.flyme.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts dp and sp to whole pixels for the display the resources describe.
 */
public class DensityUtils {

    public static int dpToPx(Resources res, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int dp(Resources res, float dp) {
        return dpToPx(res, dp);
    }

    public static int dp(Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int spToPx(Resources res, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics()));
    }

    public static int getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
