/*
 * Installs the launcher hooks when the launcher package loads and can also resize the desktop
 * grid. handleLoadPackage picks an icon hook by whether a ShortcutIcon class exists, wires the
 * LauncherHook into it as the badge and label-colour source, and registers the other hooks. It
 * then hands them to the parent's handleLoadPackage. Next it reads the grid preferences; if they
 * differ from 5 by 4 with hotseat 0, it rewrites the counts passed to a layout class's
 * constructors. That class is found by signature. Optionally it also renames the launcher database
 * per grid size.
 */
package com.nortetia.flyme.hook.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import com.nortetia.flyme.common.base.ClassFinder;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui2.PackageHook;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.io.File;
import java.util.ArrayList;

public class LauncherPackageHook extends PackageHook {
    /**
     * Read by HotseatHook and by this class for class names, resource ids and the class search. It
     * is a mutable static.
     */
    public static String launcherPackageName = "com.meizu.flyme.launcher";

    public LauncherPackageHook() {
        super(launcherPackageName);
    }


    /**
     * Matches a launcher class whose direct superclass is Object and that declares both
     * constructors below. The class name plays no part in the match. A class missing either
     * constructor prints a stack trace and is rejected.
     */
    private Class<?> findCellLayoutClass(ClassLoader classLoader) {
        ClassFinder classFinder = new ClassFinder(launcherPackageName, classLoader);
        return classFinder.findClass(new ClassFinder.ClassMatcher() {

            @Override
            public boolean matchesClass(Class<?> clazz) {
                if (clazz.getSuperclass() != null && clazz.getSuperclass().equals(Object.class)) {
                    try {
                        clazz.getDeclaredConstructor(String.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class);
                        clazz.getDeclaredConstructor(Context.class, ArrayList.class, float.class, float.class, int.class, int.class, int.class, int.class, Resources.class);
                        return true;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void handleLoadPackage(final LoadPackageParam lpparam, final SharedPreferences proxyPref, final Resources modRes) {
        LauncherHook launcherHook = new LauncherHook();
        LauncherConfigurable iconHook = null;
        try {
            //存在ShortcutIcon类时使用对应的Hook
            XposedHelpers.findClass("com.meizu.flyme.launcher.ShortcutIcon", lpparam.classLoader);
            iconHook = new ShortcutBadgeHook();
        } catch (Throwable e) {
            iconHook = new BubbleTextViewHook();
        }
        // The same LauncherHook instance serves both roles and is also registered below. The icon
        // hook therefore reads the state this instance updates.
        iconHook.setBadgeCounter(launcherHook);
        iconHook.setTextColorConfig(launcherHook);
        // The cast requires the chosen icon hook to also implement BarHookCallback.
        addHook((HookEntrance.BarHookCallback) iconHook);

        addHook(launcherHook);

        //调整Hotseat布局
        addHook(new HotseatHook());

        addHook(new WidgetResizeHook());

        //设置默认启动页
        addHook(new DefaultScreenHook());

        //隐藏应用图标
        if (proxyPref.getBoolean(ConstUtils.LAUNCHER_HIDE_APP_ICON, false)) {
            // init can return null, in which case the hide-icon hook is skipped.
            AppHideIconHook hook = AppHideIconHook.init(lpparam.classLoader);
            if (hook != null) {
                addHook(hook);
            }
        }

        super.handleLoadPackage(lpparam, proxyPref, modRes);


        int cellX = 5, cellY = 4;
        int hotseatX = cellX;
        // An unset or unparseable value keeps the default of 5 rows and 4 columns.
        cellX = StringUtils.parseIntOrDefault(proxyPref.getString(ConstUtils.LAUNCHER_ROW_SIZE, "5"), cellX);
        cellY = StringUtils.parseIntOrDefault(proxyPref.getString(ConstUtils.LAUNCHER_COLUMN_SIZE, "4"), cellY);
        // An unset or unparseable hotseat value gives 0, which keeps the stock count. Example:
        // column size "5" with hotseat "-1" gives 5.
        hotseatX = StringUtils.parseIntOrDefault(proxyPref.getString(ConstUtils.LAUNCHER_HOTSEAT_SIZE, null), 0);//为-1时与cellY相同
        if (hotseatX == -1) {
            hotseatX = cellY;
        }

        // With all preferences unset (5 by 4, hotseat 0), no hook is installed.
        if (cellX != 5 || cellY != 4 || hotseatX != 0) {
            try {
                // Final copies let the anonymous hooks capture the values.
                final int rowSize = cellX, columnSize = cellY, hotseat = hotseatX;
                Class<?> cellLayoutClass = findCellLayoutClass(lpparam.classLoader);
                if (cellLayoutClass != null) {
                    XposedBridge.hookAllConstructors(cellLayoutClass, new XC_MethodHook() {

                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            // Only the constructor whose first argument is a String is changed.
                            // Indexes 3, 4 and 7 are float parameters of that constructor. A
                            // hotseat of 0 leaves index 7 as it was.
                            if (param.args[0].getClass().equals(String.class)) {
                                // 设置行、列和Hotseat图标数
                                param.args[3] = (float) rowSize;
                                param.args[4] = (float) columnSize;
                                if (hotseat != 0) {
                                    param.args[7] = (float) hotseat;
                                }
                            }
                        }
                    });
                    // This defaults to on, so unless disabled each grid size gets its own database
                    // file.
                    if (proxyPref.getBoolean(ConstUtils.LAUNCHER_DIFFERENT_DATA, true)) {
                        XposedBridge.hookAllConstructors(SQLiteOpenHelper.class, new XC_MethodHook() {

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                // Only a helper created for "launcher.db" is renamed. mName is
                                // replaced after the constructor so that later opens use the new
                                // name. Example: 6 rows and 5 columns give launcher_6_5.db.
                                if ("launcher.db".equals(param.args[1])) {
                                    Context context = (Context) param.args[0];
                                    if (context != null) {
                                        String name = "launcher_" + rowSize + "_" + columnSize + ".db";
                                        XposedHelpers.setObjectField(param.thisObject, "mName", name);
                                        // The old data is copied only when both sizes exceed 3 and
                                        // the new file does not exist yet. An existing per-grid
                                        // database is therefore never overwritten.
                                        if (rowSize > 3 && columnSize > 3) {
                                            File oldFile = context.getDatabasePath("launcher.db");
                                            if (oldFile != null && oldFile.exists()) {
                                                File newFile = context.getDatabasePath(name);
                                                if (newFile == null || !newFile.exists()) {
                                                    //在新数据库不存在时，将旧库的数据拷贝到新库
                                                    FileUtils.copyFile(oldFile, newFile);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    XposedBridge.log("FlymeLauncherHook:找不到需要hook的类");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read by the icon hooks and implemented by LauncherHook.
     */
    public interface LabelState {
        int getLabelColor();

        boolean isLabelColorEnabled();
    }

    /**
     * Lets icon hooks register their views for redraws and query per-package counts.
     */
    public interface BadgeRegistry {
        void registerBadgeView(String packageName, View view);

        int getBadgeCount(String packageName);
    }

}
