package com.nortetia.flyme.hook.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.FieldScanner;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class DefaultScreenHook implements HookEntrance.BarHookCallback {
    /**
     * pendingMainIntent is true only during onNewIntent for ACTION_MAIN. lastMainIntentTime
     * extends the redirect for 1000 ms afterwards.
     */
    private static boolean pendingMainIntent;
    private static long lastMainIntentTime;

    @Override
    public String getTargetClassName() {
        return LauncherPackageHook.launcherPackageName + ".MzIconPageIndicator";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam loadPackageParam, SharedPreferences prefs, Resources resources) {
        String strDefaultScreen = prefs.getString(ConstUtils.LAUNCHER_DEFAULT_SCREEN, null);
        int defaultScreen = StringUtils.parseIntOrDefault(strDefaultScreen, 0);
        // 0 or an unparsable value disables every hook here. Negative values install the hooks but
        // skip the indicator arrays.
        if (defaultScreen != 0) {
            Class<?> Workspace = XposedHelpers.findClass(LauncherPackageHook.launcherPackageName + ".Workspace", loadPackageParam.classLoader);
            XposedHelpers.findAndHookMethod(Workspace, "b", Integer.TYPE, Boolean.TYPE, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam methodHookParam) {
                    long currentTime = System.currentTimeMillis();
                    // Replaces the int argument with defaultScreen during or within 1000 ms of a
                    // home intent.
                    if (pendingMainIntent || currentTime - lastMainIntentTime < 1000) {
                        methodHookParam.args[0] = defaultScreen;
                    }
                }
            });

            Class<?> Launcher = XposedHelpers.findClass(LauncherPackageHook.launcherPackageName + ".Launcher", loadPackageParam.classLoader);
            XposedHelpers.findAndHookMethod(Launcher, "onNewIntent", Intent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam methodHookParam) {
                    Intent intent = (Intent) methodHookParam.args[0];
                    if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                        lastMainIntentTime = System.currentTimeMillis();
                        pendingMainIntent = true;
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam methodHookParam) {
                    pendingMainIntent = false;
                }
            });

            Class<?> PagedView = null;
            try {
                PagedView = XposedHelpers.findClass(LauncherPackageHook.launcherPackageName + ".PagedView", loadPackageParam.classLoader);
            } catch (Throwable t) {
                t.fillInStackTrace();
            }
            if (PagedView == null) {
                try {
                    PagedView = XposedHelpers.findClass(LauncherPackageHook.launcherPackageName + ".AppsCustomizePagedView", loadPackageParam.classLoader);
                    // Fallback: uses the class two levels above AppsCustomizePagedView.
                    PagedView = PagedView.getSuperclass().getSuperclass();
                } catch (Throwable t) {
                    t.fillInStackTrace();
                }
            }

            if (PagedView != null) {
                try {
                    // While handling a home intent, swap page 0 and the default screen
                    XposedHelpers.findAndHookMethod(PagedView, "getCurrentPage", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam methodHookParam) {
                            // While a home intent is handled, page 0 reads as -1 and defaultScreen
                            // reads as 0. Other pages are unchanged.
                            if (pendingMainIntent) {
                                int currentPage = (Integer) methodHookParam.getResult();
                                if (currentPage == 0) {
                                    methodHookParam.setResult(-1);
                                } else if (currentPage == defaultScreen) {
                                    methodHookParam.setResult(0);
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            }

            // Rotates each static int[] that FieldScanner reports on the indicator class.
            if (defaultScreen > 0) {
                for (String field : FieldScanner.findStaticFields(clazz, int[].class)) {
                    rotateIntField(clazz, field, defaultScreen);
                }
            }
        }
    }

    // Moves the first element of the static int array to index "count", shifting the ones before it left.
    private static void rotateIntField(Class<?> clazz, String field, int count) {
        // For example, {a, b, c, d} with count 2 becomes {b, c, a, d}. Arrays not longer than
        // count are left unchanged. The change is made in place on the shared static array.
        int[] dots = (int[]) XposedHelpers.getStaticObjectField(clazz, field);
        if (dots != null && dots.length > count) {
            int first = dots[0];
            System.arraycopy(dots, 1, dots, 0, count);
            dots[count] = first;
        }
    }
}
