package com.nortetia.flyme.hook.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class WidgetResizeHook implements HookEntrance.BarHookCallback {
    @Override
    public String getTargetClassName() {
        return "android.appwidget.AppWidgetHostView";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam loadPackageParam, SharedPreferences prefs, Resources resources) {
        try {
            boolean autoResizeWidget = prefs.getBoolean(ConstUtils.LAUNCHER_RESIZE_WIDGET, false);
            if (autoResizeWidget) {
                try {
                    // Finds the class again through the launcher's class loader; the passed class
                    // is not used.
                    Class<?> AppWidgetHostView = XposedHelpers.findClass("android.appwidget.AppWidgetHostView", loadPackageParam.classLoader);
                    XposedHelpers.findAndHookMethod(AppWidgetHostView, "getAppWidgetInfo", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            Object mInfo = XposedHelpers.getObjectField(param.thisObject, "mInfo");
                            if (mInfo != null) {
                                // RESIZE_BOTH is RESIZE_HORIZONTAL | RESIZE_VERTICAL. Both minimum
                                // resize sizes become 40.
                                XposedHelpers.setIntField(mInfo, "resizeMode", AppWidgetProviderInfo.RESIZE_BOTH);
                                XposedHelpers.setIntField(mInfo, "minResizeWidth", 40);
                                XposedHelpers.setIntField(mInfo, "minResizeHeight", 40);
                            }
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
