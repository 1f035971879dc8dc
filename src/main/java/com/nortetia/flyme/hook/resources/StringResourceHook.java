/*
 * Replaces string resources in apps the user selected with text the user defined. canHandlePackage
 * requires the global string-replace switch, rejects the package named by FileUtils.appDirName
 * both as the target and as the current process, and requires a value of exactly 1 for the package
 * in "app_string_list". handleInitPackageResources then reads "<package>_string_replace", where
 * each key is a string resource name and its value is the replacement text.
 */
package com.nortetia.flyme.hook.resources;

import android.app.AndroidAppHelper;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;

import java.util.Map;

public class StringResourceHook implements HookEntrance.ResourceHook {


    @Override
    public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences moduleSettings, Resources moduleResources) {
        String packageName = resparam.packageName;

        // The package named by FileUtils.appDirName is never rewritten, even if canHandlePackage
        // were to admit it.
        if (packageName.equals(FileUtils.appDirName)) {
            return;
        }

        SharedPreferences preferences =
                PreferencesCache.getPreferencesByName(packageName + "_string_replace");

        Map<String, ?> all = preferences.getAll();
        for (String key : all.keySet()) {
            // Null values are skipped. Any other stored type is turned into text with toString, so
            // a stored number also becomes a string replacement.
            if (all.get(key) != null) {
                resparam.res.setReplacement(packageName, "string", key, all.get(key).toString());
            }
        }
    }

    @Override
    public boolean canHandlePackage(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences moduleSettings, Resources moduleResources) {

        boolean canLoad =
                moduleSettings.getBoolean(ConstUtils.APP_STRING_REPLACE, false)
                        && !AndroidAppHelper.currentPackageName().equals(FileUtils.appDirName)
                        && !resparam.packageName.equals(FileUtils.appDirName);
        if (canLoad) {
            SharedPreferences appList =
                    PreferencesCache.getPreferencesByName("app_string_list");
            // A missing entry defaults to 0, so a package is enabled only by an explicit 1.
            canLoad = appList.getInt(resparam.packageName, 0) == 1;
        }
        return canLoad;

    }

}
