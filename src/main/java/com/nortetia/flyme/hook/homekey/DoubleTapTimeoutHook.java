/*
 * When the home-action preference is on, replaces ViewConfiguration.getDoubleTapTimeout during
 * zygote init, so every process forked afterwards reports the stored timeout, which defaults to
 * 300.
 */
package com.nortetia.flyme.hook.homekey;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

// 双击时间
public class DoubleTapTimeoutHook implements HookEntrance.HookLifecycle {

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs, Resources res) {
        if (!prefs.getBoolean(ConstUtils.HOME_ACTION_CHANGE, false)) {
            return;
        }
        // Read once here and captured as a constant, so a later preference change only applies
        // after initZygote runs again.
        final int doubleTapTimeout = prefs.getInt(ConstUtils.DOUBLE_TAB_TIME, 300);
        Class<?> ViewConfiguration = XposedHelpers.findClass("android.view.ViewConfiguration", null);
        XposedHelpers.findAndHookMethod(ViewConfiguration, "getDoubleTapTimeout", new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Setting the result in the before-hook skips the original method entirely.
                param.setResult(doubleTapTimeout);
            }
        });
    }

}
