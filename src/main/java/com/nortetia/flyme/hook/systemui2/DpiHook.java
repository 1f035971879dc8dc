package com.nortetia.flyme.hook.systemui2;

import android.app.AndroidAppHelper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

/**
 * Per-app DPI. The app setting screen stores the DPI as text (default: the device's own); every
 * configuration an app's resources take on then carries that density.
 */
public class DpiHook implements HookEntrance.HookLifecycle {

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs, Resources res) {
        Class<?> compatibilityInfo = XposedHelpers.findClass("android.content.res.CompatibilityInfo", null);
        XposedHelpers.findAndHookMethod(Resources.class, "updateConfiguration", Configuration.class,
                DisplayMetrics.class, compatibilityInfo, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        String packageName = AndroidAppHelper.currentPackageName();
                        if (param.args[0] == null || packageName == null) {
                            return;
                        }
                        // Anything but a positive number keeps the density the system chose.
                        int dpi = StringUtils.parseIntOrDefault(PreferencesCache.getPreferences(packageName)
                                .getString(ConstUtils.APP_CUSTOM_DPI, null), 0);
                        if (dpi > 0) {
                            Configuration config = new Configuration((Configuration) param.args[0]);
                            config.densityDpi = dpi;
                            param.args[0] = config;
                        }
                    }
                });
    }
}
