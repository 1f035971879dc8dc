package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Gives the apps of the build screen's list the custom brand and model in Build.BRAND and
 * Build.MODEL. The list (AppBuildActivity) holds int 1 or 0 per package; a package without an
 * entry counts as chosen when it is a user app or SystemUI, as the list shows it.
 */
public class BuildSpoofHook implements HookEntrance.HookModule {
    public static final String LIST_NAME = "app_build_list";

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        ApplicationInfo info = lpparam.appInfo;
        boolean system = info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        boolean chosen = !system || ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(lpparam.packageName);
        return PreferencesCache.getPreferencesByName(LIST_NAME).getInt(lpparam.packageName, chosen ? 1 : 0) == 1;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // An empty name keeps the real value.
        String brand = prefs.getString(ConstUtils.CUSTOM_BRAND_NAME, null);
        String model = prefs.getString(ConstUtils.CUSTOM_MODEL_NAME, null);
        if (StringUtils.isNotEmpty(brand)) {
            XposedHelpers.setStaticObjectField(Build.class, "BRAND", brand);
        }
        if (StringUtils.isNotEmpty(model)) {
            XposedHelpers.setStaticObjectField(Build.class, "MODEL", model);
        }
    }
}
