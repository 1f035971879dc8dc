/*
 * When the keyguard coloring preference set includes "password", removes the color filters that
 * the password view's updateColors places on its keypad. The hook runs after updateColors, so any
 * tint it set on the keypad's cell background and default icons is cleared and they draw untinted.
 */
package com.nortetia.flyme.hook.appearance;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Set;

public class KeyguardPasswordColorHook implements HookEntrance.BarHookCallback {

    @Override
    public String getTargetClassName() {
        return "com.meizu.keyguard.MzKeyguardEasyPasswordView";
    }

    @Override
    public void installHooks(Class<?> passwordViewClass, XC_LoadPackage.LoadPackageParam loadPackageParam,
                           SharedPreferences pref, Resources res) {
        Set<String> set = pref.getStringSet(ConstUtils.KEYGUARD_COLOR_BLACK, null);
        // A missing set or one without "password" installs no hook at all; the set is read only at
        // install time.
        boolean isPasswordColored = set != null && set.size() > 0 && set.contains("password");

        if (isPasswordColored) {
            XC_MethodHook clearFiltersHook = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param)
                        throws Throwable {
                    // The keypad's drawables are fetched again after each updateColors call rather
                    // than cached, so replaced drawables are cleared too; null entries and a null
                    // background are skipped.
                    Object mKeypadView = XposedHelpers.getObjectField(param.thisObject, "mKeypadView");
                    Drawable[] defIcons = (Drawable[]) XposedHelpers.getObjectField(mKeypadView, "mDefIcons");
                    Drawable cellBackground = (Drawable) XposedHelpers.getObjectField(mKeypadView, "mCellBackgroundDrawable");
                    if (cellBackground != null) {
                        cellBackground.clearColorFilter();
                    }
                    if (defIcons != null) {
                        for (Drawable drawable : defIcons) {
                            if (drawable != null) drawable.clearColorFilter();
                        }
                    }
                }
            };

            XposedHelpers.findAndHookMethod(passwordViewClass, "updateColors",
                    int.class, boolean.class, clearFiltersHook);
        }
    }

}
