/*
 * Replaces the parent's blur handling with hooks on GLStaticBlurView while keeping its background
 * image logic. Because hookBlurAndBarState is overridden, the inherited installHooks installs
 * these hooks instead of the ScrimController.setBlur one. Every blur view is switched to static
 * mode as it is constructed, its drawing is skipped when closeBlur is set, and setBarState puts
 * the cached background image on the panel through the parent's getBlurDrawable.
 */
package com.nortetia.flyme.hook.appearance;

import android.graphics.Canvas;
import android.view.View;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.tools.controls.FileImageDrawable;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class StaticBlurPanelHook extends NotificationPanelHook {

    @Override
    protected void hookBlurAndBarState(final Class<?> cPanelView, XC_LoadPackage.LoadPackageParam lpparam) {
        backgroundAlpha = prefs.getInt(ConstUtils.NOTIFICATION_BACKGROUND_ALPHA, 255);
        closeBlur = prefs.getBoolean(ConstUtils.NOTIFICATION_CLOSE_BLUR, false);

        Class<?> blurViewClass = XposedHelpers.findClass(SystemUiHooks.systemUiStatusBarPackage + "GLStaticBlurView", lpparam.classLoader);
        XC_MethodHook forceStaticHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                // Both the flag and setStaticBlurMode(true) are applied after the constructor
                // finishes, so they win over whatever the constructor set.
                XposedHelpers.setBooleanField(param.thisObject, "mForceStatic", true);
                XposedHelpers.callMethod(param.thisObject, "setStaticBlurMode", true);
            }
        };
        XposedBridge.hookAllConstructors(blurViewClass, forceStaticHook);
        XC_MethodHook onDrawHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // closeBlur is set once in this method, so the choice holds for every later draw.
                if (closeBlur)
                    param.setResult(null);
            }
        };
        XposedHelpers.findAndHookMethod(blurViewClass, "onDraw", Canvas.class, onDrawHook);

        XC_MethodHook barStateHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                prefs.reload();
                int state = (int) param.args[0];
                View barView = (View) param.thisObject;
                barViewId = barView.getId();
                if (state != 0) {
                    ((View) param.thisObject).setBackground(null);
                    return;

                }
                // These are the parent's rules: a non-zero state clears the background and an
                // alpha of 0 leaves it untouched.
                if (backgroundAlpha == 0) {
                    return;
                }
                FileImageDrawable drawable = getBlurDrawable(barView.getResources(), true);
                if (drawable != null) {
                    drawable.setAlpha(backgroundAlpha);
                    barView.setBackground(drawable);
                }
            }
        };
        XposedHelpers.findAndHookMethod(cPanelView, "setBarState", int.class, boolean.class, boolean.class, barStateHook);
    }
}
