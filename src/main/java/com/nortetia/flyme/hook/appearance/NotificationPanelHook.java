/*
 * Customizes the pulled-down notification panel with an optional background image loaded from
 * files and an optional label color for quick-settings and notification text. installHooks keeps
 * the preferences, installs the background hooks through hookBlurAndBarState when they are
 * enabled, then resolves the label color and installs the tint hooks only if that color is not
 * white. The background hooks are coupled through barViewId: setBarState records the panel's view
 * id, and the ScrimController.setBlur hook uses it to find the panel again. getBlurDrawable and
 * loadBlurDrawable share a weakly held drawable cache that is checked against the files'
 * modification times.
 */
package com.nortetia.flyme.hook.appearance;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;
import com.nortetia.flyme.tools.controls.FileImageDrawable;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.lang.ref.WeakReference;

public class NotificationPanelHook implements HookEntrance.BarHookCallback {

    /**
     * Modification times of the portrait and landscape files the cached drawable was built from; 0
     * when a file was absent.
     */
    private long landscapeFileTime = 0, portraitFileTime = 0;
    /**
     * Held weakly so the drawable can be collected when nothing else holds it; getBlurDrawable
     * then rebuilds it from disk.
     */
    private WeakReference<FileImageDrawable> cachedBlurRef;
    /**
     * barViewId stays 0 until setBarState runs once, and until then the setBlur hook does nothing.
     */
    protected int backgroundAlpha, barViewId = 0;
    protected boolean closeBlur;
    /**
     * installHooks casts the incoming preferences to XSharedPreferences, so it must receive that
     * type.
     */
    protected XSharedPreferences prefs;

    @Override
    public String getTargetClassName() {
        return SystemUiHooks.statusBarPhonePackage + "NotificationPanelView";
    }

    /**
     * backgroundAlpha and closeBlur are fixed here; the hooks below call prefs.reload() but read
     * neither key again.
     */
    protected void hookBlurAndBarState(final Class<?> cPanelView, XC_LoadPackage.LoadPackageParam lpparam) {
        backgroundAlpha = prefs.getInt(ConstUtils.NOTIFICATION_BACKGROUND_ALPHA, 255);
        closeBlur = prefs.getBoolean(ConstUtils.NOTIFICATION_CLOSE_BLUR, false);

        Class<?> scrimControllerClass = XposedHelpers.findClass(SystemUiHooks.statusBarPhonePackage + "ScrimController", lpparam.classLoader);
        XC_MethodHook setBlurHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Without a recorded panel id the bar view cannot be found, so the original
                // setBlur runs unchanged.
                if (barViewId == 0) return;

                prefs.reload();
                boolean background = (boolean) param.args[0];
                View mScrimBehind = (View) XposedHelpers.getObjectField(param.thisObject, "mScrimBehind");
                // The panel is found from the scrim view's root by the id saved in barViewId.
                View barView = mScrimBehind.getRootView().findViewById(barViewId);
                // Turning blur off clears the image and lets the original method run.
                if (!background) {
                    barView.setBackground(null);
                    return;
                }
                // Only bar state 0 gets the image; if no portrait file exists the drawable is null
                // and the original setBlur runs, otherwise closeBlur decides whether it is
                // skipped.
                if (XposedHelpers.getIntField(barView, "mStatusBarState") == 0) {
                    Resources res = mScrimBehind.getResources();
                    FileImageDrawable drawable = getBlurDrawable(res, true);
                    if (drawable != null) {
                        drawable.setAlpha(backgroundAlpha);
                        barView.setBackground(drawable);
                        if (closeBlur)
                            param.setResult(null);
                    }
                } else {
                    // clear the background when the bar state is not 0
                    barView.setBackground(null);
                }
            }
        };

        XposedHelpers.findAndHookMethod(scrimControllerClass, "setBlur", boolean.class, setBlurHook);

        XC_MethodHook barStateHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                prefs.reload();
                int state = (int) param.args[0];
                View barView = (View) param.thisObject;
                // Recording the id here is what lets the setBlur hook act.
                barViewId = barView.getId();
                // Any non-zero bar state clears the background.
                if (state != 0) {
                    ((View) param.thisObject).setBackground(null);
                    return;

                }
                // An alpha of 0 returns without touching the background, so the panel keeps
                // whatever background it already had.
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

    /**
     * The portrait file is required: when it is missing the cache is dropped and null is returned.
     * The landscape file is optional and is added only when present. Example: with the portrait
     * present and the landscape absent, landscapeFileTime is 0, which still matches later because
     * File.lastModified() returns 0 for a missing file.
     */
    private FileImageDrawable loadBlurDrawable(Resources res) {
        File file = FileUtils.getNotificationBackground(null, false);
        FileImageDrawable drawable = null;
        portraitFileTime = 0;
        if (file.exists()) {
            portraitFileTime = file.lastModified();
            drawable = new FileImageDrawable(res);
            drawable.setPortraitFile(file);
            file = FileUtils.getNotificationBackground(null, true);
            landscapeFileTime = 0;
            if (file.exists()) {
                landscapeFileTime = file.lastModified();
                drawable.setLandscapeFile(file);
            }
            cachedBlurRef = new WeakReference<>(drawable);
        } else {
            cachedBlurRef = null;
        }
        return drawable;
    }

    /**
     * Reuses the cached drawable only when changeFile is true, the weak reference is still alive
     * and both files' modification times equal the recorded ones; every other case reloads from
     * disk.
     */
    protected FileImageDrawable getBlurDrawable(Resources res, boolean changeFile) {
        if (changeFile && cachedBlurRef != null) {
            FileImageDrawable drawable = cachedBlurRef.get();
            if (drawable != null) {
                File file = FileUtils.getNotificationBackground(null, false);
                File landscapeFile = FileUtils.getNotificationBackground(null, true);
                if (portraitFileTime == file.lastModified() && landscapeFileTime == landscapeFile.lastModified()) {
                    return drawable;
                }
            }
        }
        return loadBlurDrawable(res);
    }

    @Override
    public void installHooks(Class<?> cPanelView, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences pref, Resources res) {
        prefs = (XSharedPreferences) pref;
        // Background hooks are installed only when enabled, and a failure while installing them is
        // logged so the label-color hooks below are still installed.
        if (prefs.getBoolean(ConstUtils.NOTIFICATION_BACKGROUND_OPEN, false)) {
            try {
                hookBlurAndBarState(cPanelView, lpparam);
            } catch (Throwable t) {
                XposedBridge.log(t);
            }
        }
        labelColorSetting = pref.getString(ConstUtils.NOTIFICATION_LABEL_COLOR, "0");
        customLabelColor = ColorUtils.parseColorSafe(pref.getString(ConstUtils.NOTIFICATION_LABEL_CUSTOM_COLOR, null), Color.WHITE);
        resolveLabelColor();

        // A resolved white installs none of the tint hooks, so the settings "0" and "1", which
        // leave labelColor at its white default, change nothing.
        if (labelColor != Color.WHITE) {
            // Read once at install; it decides whether notification rows are tinted as well.
            final boolean changeItemText = pref.getBoolean(ConstUtils.NOTIFICATION_CHANGE_ITEM_TEXT, false);
            XposedHelpers.findAndHookMethod(cPanelView, "onFinishInflate", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    ViewGroup view = (ViewGroup) param.thisObject;
                    tintSectionById(view, "quick_settings_panel", labelColor);
                    tintSectionById(view, "header", labelColor);
                }
            });

            XposedHelpers.findAndHookMethod(XposedHelpers.findClass("com.android.systemui.qs.QSDualTileLabel", lpparam.classLoader),
                    "setTextColor", int.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            // Runs before setTextColor, so each tile label gets labelColor
                            // whatever color the caller passed.
                            param.args[0] = labelColor;
                        }
                    });

            Class<?> qsPanel = XposedHelpers.findClass("com.android.systemui.qs.QSPanel", lpparam.classLoader);

            XposedBridge.hookAllMethods(qsPanel, "setTiles", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // After setTiles has rebuilt the tiles, every TextView under the panel is
                    // tinted.
                    tintTextViews((ViewGroup) param.thisObject, labelColor);
                }
            });

            XposedHelpers.findAndHookMethod(XposedHelpers.findClass("com.android.systemui.qs.QSDetailItems", lpparam.classLoader),
                    "bind", XposedHelpers.findClass("com.android.systemui.qs.QSDetailItems.Item", lpparam.classLoader),
                    View.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            ViewGroup mItems = (ViewGroup) XposedHelpers.getObjectField(param.thisObject, "mItems");
                            // Only the last child of mItems is tinted on each bind.
                            tintTextViews((ViewGroup) mItems.getChildAt(mItems.getChildCount() - 1), labelColor);
                        }
                    });

            XposedBridge.hookAllMethods(qsPanel, "handleShowDetailImpl", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // The detail content is tinted only when args[1] is true, after the original
                    // method has filled it.
                    if ((boolean) param.args[1]) {
                        ViewGroup mDetailContent = (ViewGroup) XposedHelpers.getObjectField(param.thisObject, "mDetailContent");
                        tintTextViews(mDetailContent, labelColor);
                    }
                }
            });

            if (changeItemText)
                XposedBridge.hookAllMethods(XposedHelpers.findClass("com.android.systemui.statusbar.BaseStatusBar", lpparam.classLoader), "inflateViews", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // Only the three-argument inflateViews with a false third argument is
                        // handled, so other overloads matched by hookAllMethods return at once;
                        // each expanded layout is tinted only if it is present.
                        if (param.args.length != 3 || (boolean) param.args[2]) return;
                        Object row = param.args[0];
                        ViewGroup expanded = (ViewGroup) XposedHelpers.getObjectField(row, "expanded");
                        if (expanded != null) tintTextViews(expanded, labelColor);

                        ViewGroup expandedPublic = (ViewGroup) XposedHelpers.getObjectField(row, "expandedPublic");
                        if (expandedPublic != null) tintTextViews(expandedPublic, labelColor);

                        ViewGroup expandedBig = (ViewGroup) XposedHelpers.getObjectField(row, "expandedBig");
                        if (expandedBig != null) tintTextViews(expandedBig, labelColor);
                    }
                });
        }
    }

    private String labelColorSetting = null;
    private int customLabelColor = Color.WHITE;
    private int labelColor = Color.WHITE;

    /**
     * Computed once from installHooks; for example a setting of "-1" with customLabelColor red
     * gives red, and "0" or "1" leave labelColor at its white default.
     */
    private void resolveLabelColor() {
        if (!"0".equals(labelColorSetting) && !"1".equals(labelColorSetting)) {
            if (labelColorSetting.equals("-1")) {
                labelColor = customLabelColor;
            } else {
                labelColor = ColorUtils.parseColorSafe(labelColorSetting, Color.WHITE);
            }
        }
    }

    /**
     * Walks all descendants depth first: view groups are descended into, TextViews are recolored,
     * and other views are ignored.
     */
    private static void tintTextViews(ViewGroup root, int color) {
        for (int i = 0, len = root.getChildCount(); i < len; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup)
                tintTextViews((ViewGroup) child, color);
            else if (child instanceof TextView)
                ((TextView) child).setTextColor(color);
        }
    }

    /**
     * The section is found by resource name in the package named by SYSTEM_UI_PACKAGE_NAME, and
     * then its whole subtree is tinted.
     */
    private static void tintSectionById(ViewGroup root, String name, int color) {
        root = (ViewGroup) root.findViewById(SystemUiViewUtils.getResourceId(root.getResources(),
                ConstUtils.SYSTEM_UI_PACKAGE_NAME, name));
        tintTextViews(root, color);
    }

}
