package com.nortetia.flyme.hook.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Hook module for the system server process (package "android"); it changes two checks in
 * WindowManagerService.
 */
public class WindowManagerHook implements HookEntrance.HookModule {

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        return lpparam.packageName.equals("android");
    }

    @Override
    public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        try {
            Class<?> wmsClass = XposedHelpers.findClass("com.android.server.wm.WindowManagerService", lpparam.classLoader);

            // The preference is read once, when the hook is applied, so changing it has no effect
            // until the system process restarts. When it is on, isSystemSecure always returns
            // false without running its original body.
            if (prefs.getBoolean(ConstUtils.OPEN_HIERARCHY, false)) {
                XposedHelpers.findAndHookMethod(wmsClass, "isSystemSecure", new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        param.setResult(false);
                    }
                });
            }
            // 允许本应用的进程修改动画缩放
            XposedHelpers.findAndHookMethod(wmsClass, "checkCallingPermission", String.class, String.class,
                    new XC_MethodHook() {

                        protected void beforeHookedMethod(MethodHookParam param) {
                            // Only SET_ANIMATION_SCALE checks are touched. Every other permission
                            // falls through to the original checkCallingPermission.
                            if (android.Manifest.permission.SET_ANIMATION_SCALE.equals(param.args[0])) {
                                int callingPid = Binder.getCallingPid();
                                // Calls from the system process itself keep the original check.
                                // For any other caller, the process name is looked up through the
                                // service's mContext and must equal FileUtils.appDirName.
                                if (callingPid != android.os.Process.myPid()) {
                                    Context context = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                                    String processName = PackageUtils.getProcessName(context, callingPid);
                                    if (FileUtils.appDirName.equals(processName)) {
                                        param.setResult(true);
                                        return;
                                    }
                                }
                            }
                        }
                    });
        } catch (Throwable e) {
            // Any failure, such as a missing class or method, is logged and the rest of the hooks
            // are skipped, so the system process keeps starting.
            e.printStackTrace();
        }
    }

}
