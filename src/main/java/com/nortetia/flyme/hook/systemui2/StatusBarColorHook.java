package com.nortetia.flyme.hook.systemui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StatusBarUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;

/**
 * The form of StatusBarColorHook2 for systems below API 23, with the same keys: it runs in every
 * app and colours each activity's status bar when it resumes, through the window's Flyme status
 * bar colour (StatusBarUtils).
 */
public class StatusBarColorHook implements HookEntrance.HookLifecycle {
    private XSharedPreferences prefs;

    /**
     * The colour for the package, or null when it has none: per-app colours first, then the
     * global ones. Dark mode (an app asking for dark icons) takes the dark colour.
     */
    Integer resolveColor(String packageName, boolean darkMode) {
        SharedPreferences appPrefs = PreferencesCache.getPreferences(packageName);
        if (!appPrefs.getBoolean(ConstUtils.APP_STATUS_BAR_COLOR_OPEN, true)) {
            return null;
        }
        if (appPrefs.getBoolean(ConstUtils.APP_STATUS_BAR_COLOR, false)) {
            return darkMode ? ColorUtils.parseColorSafe(appPrefs.getString(ConstUtils.APP_DARK_COLOR, null), 0xff474747)
                    : ColorUtils.parseColorSafe(appPrefs.getString(ConstUtils.APP_LIGHT_COLOR, null), 0xffffffff);
        }
        prefs.reload();
        if (prefs.getBoolean(ConstUtils.STATUS_BAR_COLOR, false)) {
            return darkMode ? ColorUtils.parseColorSafe(prefs.getString(ConstUtils.STATUS_BAR_DARK_COLOR, null), 0xff474747)
                    : ColorUtils.parseColorSafe(prefs.getString(ConstUtils.STATUS_BAR_LIGHT_COLOR, null), 0xffffffff);
        }
        return null;
    }

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs, Resources res) {
        this.prefs = (XSharedPreferences) prefs;
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                View decor = activity.getWindow().getDecorView();
                boolean darkMode = (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
                Integer color = resolveColor(activity.getPackageName(), darkMode);
                if (color != null) {
                    StatusBarUtils.setStatusBarColorCompat(activity.getWindow(), color);
                }
            }
        });
    }
}
