/*
 * Extends the fingerprint home-key hooks with a home double-click action chosen by the
 * HOME_DOUBLE_CLICK setting. When HOME_ACTION_CHANGE is on, three methods of policyClass are
 * hooked. isStartDClickFeature decides whether a double click starts anything, and
 * isSupportDClickFeature reports support. startCameraActivity runs the custom action instead of
 * the camera whenever performHomeAction reports that it ran. The behaviour is fetched through
 * getBehaviorByKey on each call rather than once at install.
 */
package com.nortetia.flyme.hook.homekey;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortetia.flyme.common.utils.ConstUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

/**
 * @Description:home键的双击
 */
public class HomeKeyDoubleClickHook extends FingerprintHomeHook {

    @Override
    protected void hookPolicyManager(final ClassLoader classLoader, final SharedPreferences preferences) {
        // The parent's hooks are installed first, and the double-click hooks below only when
        // HOME_ACTION_CHANGE is on.
        super.hookPolicyManager(classLoader, preferences);
        // The switch is read only here, so changing it takes effect only when hookPolicyManager
        // runs again.
        if (!preferences.getBoolean(ConstUtils.HOME_ACTION_CHANGE, false)) {
            return;
        }
        XposedHelpers.findAndHookMethod(policyClass, "isStartDClickFeature", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // -1 turns double click off, 0 keeps the stock result, and any other value follows
                // mStartCamera.
                int behavior = getBehaviorByKey(ConstUtils.HOME_DOUBLE_CLICK, 0);
                if (behavior == -1) {
                    param.setResult(false);
                } else if (behavior != 0) {
                    // Example: a behaviour of 3 makes the answer equal to the mStartCamera field
                    // of the hooked object.
                    param.setResult(XposedHelpers.getBooleanField(param.thisObject, "mStartCamera"));
                }
            }
        });
        XposedHelpers.findAndHookMethod(policyClass, "isSupportDClickFeature", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                int behavior = getBehaviorByKey(ConstUtils.HOME_DOUBLE_CLICK, 0);
                // Any custom action reports the feature as supported; 0 and -1 keep the stock
                // answer.
                if (behavior > 0) {
                    param.setResult(true);
                }
            }
        });
        XposedHelpers.findAndHookMethod(policyClass, "startCameraActivity", Context.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                int behavior = getBehaviorByKey(ConstUtils.HOME_DOUBLE_CLICK, 0);
                // When the custom action runs, the camera launch is skipped.
                if (performHomeAction(param.thisObject, behavior, true, ConstUtils.HOME_DOUBLE_CLICK)) {
                    // 已执行自定义动作，标记 home 键已被消费
                    XposedHelpers.setBooleanField(XposedHelpers.getObjectField(param.thisObject, "pw"), "mHomeConsumed", true);
                    // A null result skips the stock startCameraActivity, so the camera does not
                    // open; when performHomeAction returns false, the stock method runs as usual.
                    param.setResult(null);
                }

            }

        });
    }

}
