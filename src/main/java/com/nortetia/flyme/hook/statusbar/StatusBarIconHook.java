/*
 * Replaces notification icons in the status bar with per-package image files when the hide-icon
 * option is on at install time. Each hook gets the package's file from
 * FileUtils.getNotificationFile. The getIcon hook returns the drawable loaded through the shared
 * IconCache, the customized-icon class reports such packages as customized and answers with the
 * hooked app's icon id, and each new ticker segment swaps its icon field. The Context captured by
 * getIcon is reused by the segment hook, which does nothing until getIcon has run once.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.notification.IconCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;

import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

public class StatusBarIconHook implements HookEntrance.BarHookCallback {
    /**
     * Last Context passed to getIcon; the segment hook needs it for resources.
     */
    protected Context context;
    /**
     * Static, so it is shared by all instances and set by the latest installHooks call from the
     * hooked app's ApplicationInfo.
     */
    private static int appIconResId;
    private String iconFieldName;
    private IconCache iconProvider;

    /**
     * The IconCache is created on first use, and the same cache then serves both the getIcon hook
     * and the segment hook.
     */
    protected IconCache getIconProvider() {
        if (iconProvider == null) {
            iconProvider = new IconCache();
        }

        return iconProvider;
    }

    @Override
    public String getTargetClassName() {
        return "com.android.systemui.statusbar.StatusBarIconView";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        appIconResId = lpparam.appInfo.icon;
        if (prefs.getBoolean(ConstUtils.NOTIFICATION_HIDE_ICON_OPEN, false)) {
            Class<?> StatusBarIconClass = XposedHelpers.findClass("com.android.internal.statusbar.StatusBarIcon", lpparam.classLoader);
            // StatusBarIcon names its package field iconPackage below API 23 and pkg from API 23
            // on.
            iconFieldName = (Build.VERSION.SDK_INT < 23) ? "iconPackage" : "pkg";
            findAndHookMethod(clazz, "getIcon",
                    Context.class, StatusBarIconClass, new XC_MethodHook() {

                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            String pkg = (String) getObjectField(param.args[1], iconFieldName);
                            File customFile = FileUtils.getNotificationFile(pkg);
                            context = (Context)param.args[0];

                            Drawable replaceIcon = getIconProvider().loadDrawable(customFile,context.getResources());


                            // When loadDrawable gives null, no result is set and the original
                            // getIcon runs.
                            if (replaceIcon != null) {
                                param.setResult(replaceIcon);
                            }
                        }


                    });

            Class<?> MeizuCustomizedIconsClass = XposedHelpers.findClass("com.flyme.systemui.statusbar.phone.MeizuCustomizedIcons", lpparam.classLoader);
            findAndHookMethod(MeizuCustomizedIconsClass, "isMeizuCustomizedIcon",
                    String.class, new XC_MethodHook() {

                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            String pkg = (String) param.args[0];
                            File customFile = FileUtils.getNotificationFile(pkg);
                            // Only the file's existence is checked here, not whether it can be
                            // loaded.
                            if (customFile.exists()) {

                                param.setResult(true);
                            }
                        }

                    });

            findAndHookMethod(MeizuCustomizedIconsClass, "getMeizuCustomizedIcon",
                    String.class, new XC_MethodHook() {

                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            String pkg = (String) param.args[0];
                            File customFile = FileUtils.getNotificationFile(pkg);
                            if (customFile.exists()) {
                                // The answer is the hooked app's own icon id, not a resource taken
                                // from the file.
                                param.setResult(appIconResId);
                            }
                        }

                    });

            // The overload that also takes an int gets the same answer, so both lookups agree.
            findAndHookMethod(MeizuCustomizedIconsClass, "getMeizuCustomizedIcon",
                    String.class, int.class, new XC_MethodHook() {

                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            String pkg = (String) param.args[0];
                            File customFile = FileUtils.getNotificationFile(pkg);
                            if (customFile.exists()) {
                                param.setResult(appIconResId);
                            }
                        }

                    });

            Class<?> SegmentClass = XposedHelpers.findClass("com.flyme.systemui.statusbar.phone.MarqueeTicker$Segment", lpparam.classLoader);
            // Every constructor is hooked, so the icon is swapped however a segment is built.
            XposedBridge.hookAllConstructors(SegmentClass, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    StatusBarNotification statusBarNotification = (StatusBarNotification) getObjectField(param.thisObject, "notification");
                    String pkg = statusBarNotification.getPackageName();
                    File customFile = FileUtils.getNotificationFile(pkg);

                    // Before the first getIcon call there is no Context, and the segment keeps its
                    // stock icon.
                    if (context != null) {

                        Drawable replaceIcon = getIconProvider().loadDrawable(customFile, context.getResources());
                        if (replaceIcon != null) {
                            XposedHelpers.setObjectField(param.thisObject, "icon", replaceIcon);
                        }
                    }
                }
            });
        }
    }
}
