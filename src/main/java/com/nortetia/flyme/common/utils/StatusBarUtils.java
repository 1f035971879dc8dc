/*
 * Sets the window's status bar color and icon shade. setStatusBarColorCompat writes a
 * statusBarColor field of WindowManager.LayoutParams, found by reflection at class load, then
 * turns on the light-status-bar flag on API 23 and later. The two setStatusBarDarkIcon lookups on
 * Activity are also made once at class load and stay null when absent.
 */
package com.nortetia.flyme.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {
    private static Method setStatusBarDarkIconInt = null;
    private static Method setStatusBarDarkIconBool= null;
    private static Field  statusBarColorField = null;

    static {
        try {
            setStatusBarDarkIconInt = Activity.class.getMethod("setStatusBarDarkIcon", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            setStatusBarDarkIconBool = Activity.class.getMethod("setStatusBarDarkIcon", boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            statusBarColorField = WindowManager.LayoutParams.class.getField("statusBarColor");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
    private static void setStatusBarColor(Window window, int color) {
        WindowManager.LayoutParams params = window.getAttributes();
        // Without the field nothing happens; attributes are reapplied only when the color actually
        // changes.
        if (statusBarColorField != null) {
            try {
                int oldColor = statusBarColorField.getInt(params);
                if (oldColor != color) {
                    statusBarColorField.set(params, color);
                    window.setAttributes(params);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static int grayLevel(int rgb) {
        // The weights 38, 75 and 15 for red, green and blue sum to 128, so the shift by 7 gives a
        // weighted mean in 0..255; pure red 0xFF0000 gives 255 * 38 >> 7 = 75.
        return ((255 & rgb) * 15 + (((65280 & rgb) >> 8) * 75) + (((16711680 & rgb) >> 16) * 38)) >> 7;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void setSystemUiFlag(View decorView, boolean dark) {
        int oldUiFlags = decorView.getSystemUiVisibility();
        int newUiFlags;
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark icons; the flag is set or cleared without
        // touching other bits and is written back only when it changes.
        if (dark) {
            newUiFlags = oldUiFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            newUiFlags = oldUiFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (newUiFlags != oldUiFlags) {
            decorView.setSystemUiVisibility(newUiFlags);
        }
    }

    public static void setStatusBarColorCompat(Window window, int color) {
        try {
            setStatusBarColor(window, color);
            // Applied on API 23 and later only, since the flag does not exist earlier; dark icons
            // are requested on every call, whatever the color.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                setSystemUiFlag(window.getDecorView(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
