package com.nortetia.flyme.hook.statusbar;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.nortetia.flyme.common.base.FontPolicy;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Follows the theme font in the loaded package: when the theme sets a new default typeface, the
 * bars keep the system font from then on (FontPolicy) and the listener restyles their texts.
 */
public class ThemeFontHook {

    public interface ThemeFontListener {
        void onThemeFontRefreshed();
    }

    private ThemeFontListener listener;

    public void setListener(ThemeFontListener listener) {
        this.listener = listener;
    }

    /**
     * The class is not used: the hook is on the framework's Typeface.
     */
    public void initHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // A framework without the method leaves the bars on their own font; the caller's other
        // hooks still install.
        try {
            XposedHelpers.findAndHookMethod(Typeface.class, "setDefault", Typeface.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    FontPolicy.setUseSystemFont(param.args[0] != null);
                    if (listener != null) {
                        listener.onThemeFontRefreshed();
                    }
                }
            });
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
    }
}
