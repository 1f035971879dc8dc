package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Marks the module active in the app's own process: sets ConstUtils.isActivation in the app's
 * copy of the class, which the navigation header shows.
 */
public class ActivationHook implements HookEntrance.HookModule {

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        return FileUtils.appDirName.equals(lpparam.packageName);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // The app loads its own ConstUtils, not the module's, so the field is set through its loader.
        Class<?> constUtils = XposedHelpers.findClass(ConstUtils.class.getName(), lpparam.classLoader);
        XposedHelpers.setStaticBooleanField(constUtils, "isActivation", true);
    }
}
