/*
 * Hooks the lock-screen status bar view's onFinishInflate and swaps its carrier label for the view
 * returned by SystemUiViewUtils.replaceWithOperatorName.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class KeyguardStatusBarViewHook implements HookEntrance.BarHookCallback {
    @Override
    public String getTargetClassName() {
        return SystemUiHooks.statusBarPhonePackage + "KeyguardStatusBarView";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // 替换锁屏状态栏上的运营商标签
        XposedHelpers.findAndHookMethod(clazz, "onFinishInflate", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Runs after inflation, so the field already holds the inflated label. The cast
                // requires it to be a TextView.
                TextView target = (TextView) XposedHelpers.getObjectField(param.thisObject, "mCarrierLabel");
                ViewGroup parent = (ViewGroup) target.getParent();
                View replacement = SystemUiViewUtils.replaceWithOperatorName(parent, target);
                // Writing the replacement back into the field means later code in the hooked class
                // uses the new view instead of the detached label.
                XposedHelpers.setObjectField(param.thisObject, "mCarrierLabel", replacement);
            }
        });
    }
}
