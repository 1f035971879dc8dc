/*
 * Overrides the color that the keyguard's auto-color helper reports with a color chosen in the
 * preferences. installHooks reads the setting and the custom color, then hooks the helper's
 * constructors, which register this object for preference changes, and its getCurrentColor, which
 * substitutes resolvedColor. onConfigChanged and resolveColor keep resolvedColor in step with the
 * settings, and a resolvedColor of 0 means no override.
 */
package com.nortetia.flyme.hook.appearance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class KeyguardLabelColorHook implements ShareManager.ConfigListener, HookEntrance.BarHookCallback {

    @Override
    public String getTargetClassName() {
        return "com.meizu.keyguard.auto_color.AutoColorUtil";
    }

    /**
     * Raw setting: "0" and "1" mean no override, "-1" selects customColor, and any other value is
     * parsed as a color string.
     */
    private String labelColorSetting;
    private int customColor, resolvedColor;

    /**
     * Recomputes resolvedColor from both settings; for example a setting of "-1" with customColor
     * red yields red, while "0" leaves it at 0.
     */
    private void resolveColor() {
        resolvedColor = 0;
        if ("0".equals(labelColorSetting) || "1".equals(labelColorSetting)) {
        } else if (labelColorSetting.equals("-1")) {
            resolvedColor = customColor;
        } else {
            resolvedColor = ColorUtils.parseColorSafe(labelColorSetting, Color.WHITE);
        }
    }

    @Override
    public void onConfigChanged(Context context, String key, String newValue) {
        if (ConstUtils.KEYGUARD_LABEL_COLOR.equals(key)) {
            // labelColorSetting is non-null here because installHooks assigns it before any
            // constructor hook registers this listener.
            if (labelColorSetting.equals(newValue)) return;
            labelColorSetting = newValue;
            resolveColor();
        } else if (ConstUtils.KEYGUARD_LABEL_CUSTOM_COLOR.equals(key)) {
            int color = ColorUtils.parseColorSafe(newValue, Color.WHITE);
            // Unchanged values return early so that resolveColor runs only on a real change.
            if (this.customColor == color) return;
            this.customColor = color;
            resolveColor();
        }
    }

    @Override
    public void installHooks(Class<?> AutoColorUtil, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences pref, Resources res) {
        labelColorSetting = pref.getString(ConstUtils.KEYGUARD_LABEL_COLOR, "0");
        customColor = ColorUtils.parseColorSafe(pref.getString(ConstUtils.KEYGUARD_LABEL_CUSTOM_COLOR, null), Color.WHITE);

        XposedBridge.hookAllConstructors(AutoColorUtil, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Context mContext = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                // Registration waits for a constructed helper because its mContext is needed to
                // reach the ShareManager; every construction registers this same instance.
                ShareManager.getInstance(mContext).addListener(KeyguardLabelColorHook.this);
                resolveColor();
            }
        });


        XposedHelpers.findAndHookMethod(AutoColorUtil, "getCurrentColor", boolean.class, int.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                boolean mHasNotification = XposedHelpers.getBooleanField(param.thisObject, "mHasNotification");
                // The system's own color is kept when no override is set or when mHasNotification
                // is true.
                if (resolvedColor == 0 || mHasNotification) return;
                param.setResult(resolvedColor);
            }
        });
    }


}
