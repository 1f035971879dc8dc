/*
 * Groups callbacks that hook classes in one named package and installs them when that package
 * loads. addHook keys each callback by its target class name, so a later callback for the same
 * class replaces the earlier one. handleLoadPackage reloads preferences, resolves each class in
 * the package's class loader and hands it to its callback.
 */
package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.ArrayMap;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Map.Entry;

public class PackageHook implements HookEntrance.HookModule {

    private String packageName;
    private ArrayMap<String, HookEntrance.BarHookCallback> hooks;

    public PackageHook(String packageName) {
        hooks = new ArrayMap<>();
        this.packageName = packageName;
    }

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // Exact match on the package name given to the constructor.
        return lpparam.packageName.equals(packageName);
    }

    public void addHook(HookEntrance.BarHookCallback hook) {
        hooks.put(hook.getTargetClassName(), hook);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // Only install the hooks when the module's own resources resolve as expected
        String version = res.getResourceName(R.drawable.abc_btn_check_to_on_mtrl_000);
        if (version.endsWith("abc_btn_check_to_on_mtrl_000")) {
            ((XSharedPreferences) prefs).reload();
            for (Entry<String, HookEntrance.BarHookCallback> entry : hooks.entrySet()) {
                // Each callback has its own try, so a missing class or a failing install is logged
                // and the rest still install.
                try {
                    Class<?> clazz = XposedHelpers.findClass(entry.getKey(), lpparam.classLoader);
                    entry.getValue().installHooks(clazz, lpparam, prefs, res);
                } catch (Throwable e) {
                    XposedBridge.log(e);
                }
            }
        }
    }

}
