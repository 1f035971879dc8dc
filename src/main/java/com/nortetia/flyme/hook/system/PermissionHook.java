package com.nortetia.flyme.hook.system;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.ArrayMap;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Hooks the permission check in PackageManagerService both at zygote time, with a null class
 * loader, and when "android" loads. Duplicate entries are avoided because addGrantedPermission
 * ignores repeats.
 */
public class PermissionHook implements HookEntrance.HookModule, HookEntrance.HookLifecycle {

    /**
     * Package name to the permissions that are forced to PERMISSION_GRANTED for it.
     */
    private final ArrayMap<String, List<String>> grantedPermissions = new ArrayMap<>();

    private void hookCheckPermission(SharedPreferences prefs, ClassLoader classLoader) {
        addGrantedPermission(ConstUtils.SYSTEM_UI_PACKAGE_NAME, android.Manifest.permission.INTERNET);
        addGrantedPermission(FileUtils.appDirName, android.Manifest.permission.SET_ANIMATION_SCALE);
        Class<?> pmsClass = XposedHelpers.findClass("com.android.server.pm.PackageManagerService", classLoader);
        XC_MethodHook methodHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                String permName = (String) param.args[0];
                String pkgName = (String) param.args[1];
                // Only an exact package and permission pair from the map is granted; everything
                // else runs the original check.
                if (grantedPermissions.containsKey(pkgName)) {
                    List<String> permissions = grantedPermissions.get(pkgName);
                    if (permissions.contains(permName)) {
                        param.setResult(PackageManager.PERMISSION_GRANTED);
                    }
                }
            }
        };
        // From M on, checkPermission takes an extra int argument, so the hooked signature depends
        // on the SDK level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            XposedHelpers.findAndHookMethod(pmsClass, "checkPermission", String.class, String.class, methodHook);
        } else {
            XposedHelpers.findAndHookMethod(pmsClass, "checkPermission", String.class, String.class, Integer.TYPE, methodHook);
        }
    }

    /**
     * Creates the list on first use of a package and ignores a permission that is already listed.
     */
    private void addGrantedPermission(String packageName, String permissionName) {
        List<String> permissions;
        if (grantedPermissions.containsKey(packageName)) {
            permissions = grantedPermissions.get(packageName);
        } else {
            permissions = new ArrayList<>();
            grantedPermissions.put(packageName, permissions);
        }

        if (!permissions.contains(permissionName)) {
            permissions.add(permissionName);
        }
    }


    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs,
                                   Resources res) {
        return lpparam.packageName.equals("android");
    }

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs,
                                Resources res) {
        hookCheckPermission(prefs, null);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        hookCheckPermission(prefs, lpparam.classLoader);
    }

}
