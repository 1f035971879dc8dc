/*
 * Recolors the status bar for apps with configured colors inside the system server process. When a
 * starting window is added, the app's light and dark colors are resolved from its own preferences
 * or the module-wide ones and stored in colorCache. On Android M and later, getSystemUiVisibility
 * is then rewritten for windows of any package with an entry, setting the light status bar flag
 * and a status bar color. The starting-window hook must fire for a package before its windows are
 * recolored.
 */
package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class StatusBarColorHook2 implements HookEntrance.HookModule {
    /**
     * Colors for one app; the defaults fill in whichever of the two colors was not configured.
     */
    class ColorEntry {
        int lightColor = 0xffffffff;
        int darkColor = 0xff474747;
    }

    /**
     * Written when a starting window is added and read when visibility is computed, on different
     * system server threads, so each use holds its lock.
     */
    private ArrayMap<String, ColorEntry> colorCache = new ArrayMap<>();
    /**
     * Module-wide preferences, reloaded before the global colors are read.
     */
    private XSharedPreferences prefs;

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        return lpparam.packageName.equals("android");
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        this.prefs = (XSharedPreferences) prefs;
        // Hooks every addStartingWindow overload and reads the second argument as the package name
        // in each.
        XposedBridge.hookAllMethods(XposedHelpers.findClass("com.android.server.policy.PhoneWindowManager",
                lpparam.classLoader), "addStartingWindow", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                String packageName = (String) param.args[1];
                if (packageName != null) {
                    Log.d("StatusBarColorMHook", "addStartingWindow=" + packageName);
                    SharedPreferences prefs = PreferencesCache.getPreferences(packageName);
                    synchronized (colorCache) {
                        // The old entry goes first, so an app whose colors were turned off gets no
                        // entry and keeps its normal status bar.
                        colorCache.remove(packageName);
                    }
                    // Defaults to true, so every app gets the global colors unless it opts out.
                    boolean replacement = prefs.getBoolean(ConstUtils.APP_STATUS_BAR_COLOR_OPEN,
                            true);
                    if (replacement) {
                        Integer lightColor = null;
                        Integer darkColor = null;
                        // Per-app colors win over global ones; both are parsed with fallbacks, so
                        // an unparseable string gives white or the default gray.
                        if (prefs.getBoolean(ConstUtils.APP_STATUS_BAR_COLOR, false)) {
                            lightColor = ColorUtils
                                    .parseColorSafe(
                                            prefs.getString(ConstUtils.APP_LIGHT_COLOR,
                                                    null), 0xffffffff);
                            darkColor = ColorUtils.parseColorSafe(
                                    prefs.getString(ConstUtils.APP_DARK_COLOR, null),
                                    0xff474747);
                        } else {
                            StatusBarColorHook2.this.prefs.reload();
                            // Both global colors hang on the same STATUS_BAR_COLOR key, so they
                            // are set together or not at all.
                            if (StatusBarColorHook2.this.prefs.getBoolean(ConstUtils.STATUS_BAR_COLOR, false)) {
                                lightColor = ColorUtils.parseColorSafe(
                                        StatusBarColorHook2.this.prefs.getString(
                                                ConstUtils.STATUS_BAR_LIGHT_COLOR,
                                                null), 0xffffffff);
                            }

                            if (StatusBarColorHook2.this.prefs.getBoolean(ConstUtils.STATUS_BAR_COLOR, false)) {
                                darkColor = ColorUtils.parseColorSafe(
                                        StatusBarColorHook2.this.prefs.getString(
                                                ConstUtils.STATUS_BAR_DARK_COLOR,
                                                null), 0xff474747);
                            }
                        }
                        // With neither color set no entry is stored, and getSystemUiVisibility
                        // leaves the app's windows alone.
                        if (lightColor != null || darkColor != null) {
                            ColorEntry entry = new ColorEntry();
                            entry.lightColor = lightColor != null ? lightColor : entry.lightColor;
                            entry.darkColor = darkColor != null ? darkColor : entry.darkColor;
                            synchronized (colorCache) {
                                colorCache.put(packageName, entry);
                            }
                        }
                    }
                }
            }
        });

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so the rewrite is hooked only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Class<?> windowStateClass = XposedHelpers.findClass("android.view.WindowManagerPolicy$WindowState", null);
            XposedHelpers.findAndHookMethod(XposedHelpers.findClass("com.android.server.policy.PolicyControl",
                    lpparam.classLoader), "getSystemUiVisibility", windowStateClass, LayoutParams.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // A null WindowState leaves the result as computed.
                    if (param.args[0] != null) {
                        LayoutParams attrs = (LayoutParams) XposedHelpers.callMethod(param.args[0], "getAttrs");
                        Log.d("StatusBarColorMHook", "getSystemUiVisibility=" + attrs.packageName);
                        ColorEntry entry;
                        synchronized (colorCache) {
                            entry = colorCache.get(attrs.packageName);
                        }
                        if (entry != null) {
                            int visibility = (int) param.getResult();
                            // darkMode records whether the window already asked for a light status
                            // bar; the result gets the flag in every case.
                            boolean darkMode = (visibility & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
                            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            int statusBarColor = XposedHelpers.getIntField(attrs, "statusBarColor");
                            // A color of 0 becomes darkColor when the flag was already set and
                            // lightColor otherwise; a nonzero color is replaced by lightColor only
                            // when the flag was clear. For example, 0xff2196f3 with the flag clear
                            // becomes lightColor, while the same color with the flag set is kept.
                            if (statusBarColor == 0) {
                                XposedHelpers.setIntField(attrs, "statusBarColor", darkMode ? entry.darkColor : entry.lightColor);
                            } else if (!darkMode) {
                                XposedHelpers.setIntField(attrs, "statusBarColor", entry.lightColor);
                            }
                            // The rewritten flags replace what getSystemUiVisibility returned.
                            param.setResult(visibility);
                        }
                    }
                }
            });
        }
    }
}
