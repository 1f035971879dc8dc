/*
 * Lets the user override which packages SystemUI's multi-window utility treats as allowed, using
 * the "multi_window" preferences: an int of 1 allows a package and any other stored int denies it.
 * It first hooks the utility's contains(String) to rewrite its answer. If that hook cannot be
 * installed, it edits the mWhiteList list after initWhiteList builds it. Nothing is hooked unless
 * FORCE_MULTI_WINDOW is on.
 */
package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.Map;

public class MultiWindowHook implements HookEntrance.BarHookCallback {
    private XSharedPreferences multiWindowPrefs;

    @Override
    public String getTargetClassName() {
        // Class within the SystemUI package that receives the hooks below.
        return ConstUtils.SYSTEM_UI_PACKAGE_NAME + ".multiwindow.Utils";
    }

    @Override
    public void installHooks(Class<?> targetClass, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences moduleSettings, Resources moduleResources) {

        if (!moduleSettings.getBoolean(ConstUtils.FORCE_MULTI_WINDOW, false)) {
            return;
        }

        multiWindowPrefs = PreferencesCache.getPreferencesByName("multi_window");

        try {
            XposedHelpers.findAndHookMethod(targetClass, "contains", String.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                    multiWindowPrefs.reload();
                    boolean result = (boolean) param.getResult();
                    // Preferences are reloaded on each call so edits apply at once. The original
                    // answer is the default, so packages without an entry keep it.
                    param.setResult(multiWindowPrefs.getInt(param.args[0].toString(), result ? 1 : 0) == 1);
                }
            });
        } catch (Throwable t) {
            // findAndHookMethod throws when contains(String) cannot be found, and that is what
            // leads to this fallback.
            t.printStackTrace();
            try {
                XposedHelpers.findAndHookMethod(targetClass, "initWhiteList", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        multiWindowPrefs.reload();
                        Map<String, ?> all = multiWindowPrefs.getAll();

                        // The list is edited in place, and only packages that have a preference
                        // entry are touched. A value of 1 adds a package once, avoiding
                        // duplicates; any other value removes it.
                        ArrayList<String> whiteList = (ArrayList<String>) XposedHelpers.getObjectField(param.thisObject, "mWhiteList");

                        for (String packageName : all.keySet()) {
                            boolean allowed = multiWindowPrefs.getInt(packageName, whiteList.contains(packageName) ? 1 : 0) == 1;
                            if (allowed) {
                                if (!whiteList.contains(packageName)) {
                                    whiteList.add(packageName);
                                }
                            } else {
                                if (whiteList.contains(packageName)) {
                                    whiteList.remove(packageName);
                                }
                            }
                        }
                    }
                });
            } catch (Throwable tt) {
                tt.printStackTrace();
            }
        }
    }
}
