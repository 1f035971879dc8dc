/*
 * Restyles heads-up notification popups in SystemUI through Xposed hooks on the class named by
 * getTargetClassName. installHooks reads the first settings. The onAttachedToWindow hook loads the
 * text color on the calling thread, loads the themed background in an AsyncTask and registers this
 * object for setting changes. After showNotification returns true with forcedOpen set, the cached
 * background and text color are applied to the popup. Before each call, a changed interval is
 * written into the view's auto-snooze length. The color and background fields are written by the
 * listener and the background task, and read by the hooks.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetia.flyme.common.base.BaseUtils;
import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.theme.StatusBarThemeLoader;
import com.nortetia.flyme.theme.ThemeOverride;
import com.nortetia.flyme.theme.ZipTheme;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.michaelevans.colorart.library.ColorArt;

@SuppressWarnings("all")
public class HeadsUpColorHook implements ShareManager.ConfigListener, HookEntrance.BarHookCallback {
    private Drawable background = null;
    private int backgroundTextColor;
    private int textColor;
    private String textColorSetting;
    private XSharedPreferences prefs;
    private boolean forcedOpen;
    /**
     * intervalMs is the requested auto-snooze length, and appliedIntervalMs is the last value
     * written to the view. Nothing is written while the two are equal. For example, a setting of
     * 5000 differs from 60000, so it is written once, on the next show.
     */
    private int intervalMs = 60 * 1000;
    private int appliedIntervalMs = 60 * 1000;
    /**
     * Static, and set in installHooks from whether INotificationManager declares
     * getPackageHeadsUpVisibility(String, int). Snooze lengths are only written when this is true.
     */
    private static boolean hasHeadsUpVisibility = false;

    /**
     * Setting values: "-1" reads the separate custom-color key, a value starting with "#" is
     * parsed directly, and anything else leaves black. For example, "#FF0000" gives red. "1" also
     * stays black here, because showNotification handles it through backgroundTextColor. Black is
     * passed to each parse as the fallback.
     */
    private void updateTextColor(){
        // reload makes XSharedPreferences re-read the file, so values saved since the last read
        // are seen.
        prefs.reload();
        textColorSetting = null;
        textColor = Color.BLACK;
        textColorSetting = prefs.getString(ConstUtils.HEADS_UP_TEXT_COLOR, "0");

        if ("-1".equals(textColorSetting)) {
            textColor = ColorUtils.parseColorSafe(prefs.getString(ConstUtils.HEADS_UP_TEXT_CUSTOM_COLOR, null), Color.BLACK);
        } else if (StringUtils.isNotEmpty(textColorSetting) && textColorSetting.startsWith("#") &&!"0".equals(textColorSetting)) {
            textColor = ColorUtils.parseColorSafe(textColorSetting, Color.BLACK);
        }
    }

    /**
     * Clears both fields first, so a missing or non-zip theme leaves no background and a
     * transparent text color. A Throwable is printed and keeps whatever fields were set before it
     * failed.
     */
    private void updateBackground(Resources res){
        prefs.reload();
        background = null;
        backgroundTextColor = Color.TRANSPARENT;

        try {
            ThemeOverride theme = StatusBarThemeLoader.loadTheme(res, prefs, ConstUtils.HEADS_UP_BACKGROUND, "headsUp", false);
            if (theme != null && theme instanceof ZipTheme) {
                background = ((ZipTheme) theme).createDrawable("background");
                backgroundTextColor = ColorUtils.parseColorSafe(((ZipTheme) theme).getPreferences().getString("text_color", null), Color.TRANSPARENT);
                // A theme text color with any alpha is kept. A fully transparent or missing one is
                // replaced by a color ColorArt derives from the theme preview.
                if (Color.alpha(backgroundTextColor) == 0) {
                    Bitmap bitmap = ((ZipTheme) theme).getPreview();
                    backgroundTextColor = new ColorArt(bitmap).getPrimaryColor();
                    ((ZipTheme) theme).close();
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();

        }
    }


    /**
     * Walks the tree depth-first, recolouring every TextView at any depth and recursing into each
     * nested ViewGroup. A null root does nothing.
     */
    private void applyTextColor(ViewGroup root, int color) {
        if (root == null) return;

        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = root.getChildAt(i);

            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                applyTextColor((ViewGroup) child, color);
            }
        }
    }

    @Override
    public String getTargetClassName() {
        return "com.android.systemui.statusbar.policy.HeadsUpNotificationView";
    }

    @Override
    public void onConfigChanged(Context context, String key, String value) {
        // Unlike the attach hook, a background change reloads the theme on the thread that
        // delivers the change.
        if (ConstUtils.HEADS_UP_BACKGROUND.equals(key)) {
            updateBackground(context.getResources());

        } else if (ConstUtils.HEADS_UP_TEXT_COLOR.equals(key) || ConstUtils.HEADS_UP_TEXT_CUSTOM_COLOR.equals(key)) {
            updateTextColor();

        } else if (ConstUtils.HEADS_UP_INTERVAL_MS.equals(key)) {
            // A value that cannot be parsed falls back to 60000. appliedIntervalMs is left alone,
            // so the next forced show writes any new value.
            intervalMs = StringUtils.parseIntOrDefault(value, 60 * 1000);

        } else if (ConstUtils.HEADS_UP_FORCED_OPEN.equals(key)) {
            forcedOpen = "1".equals(value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void installHooks(Class<?> barClass, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // The cast requires the passed preferences to be XSharedPreferences, because the update
        // methods call reload on them.
        this.prefs = (XSharedPreferences) prefs;
        forcedOpen = prefs.getBoolean(ConstUtils.HEADS_UP_FORCED_OPEN, false);
        hasHeadsUpVisibility = BaseUtils.hasMethod("android.app.INotificationManager", "getPackageHeadsUpVisibility", String.class, int.class);
        // -1 marks an absent or unparseable setting. Both fields are then reset to 60000, so no
        // length is written. A stored 30000 leaves appliedIntervalMs at 60000, so the first forced
        // show writes 30000.
        intervalMs = StringUtils.parseIntOrDefault(prefs.getString(ConstUtils.HEADS_UP_INTERVAL_MS, null), -1);

        if (intervalMs == -1) {
            intervalMs = 60 * 1000;
            appliedIntervalMs = 60 * 1000;
        }

        // com.android.systemui.statusbar.policy.HeadsUpNotificationView

        XposedHelpers.findAndHookMethod(barClass, "onAttachedToWindow", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(final MethodHookParam param) {
                Context ctx = ((View) param.thisObject).getContext();
                updateTextColor();
                ShareManager.getInstance(ctx).addListener(HeadsUpColorHook.this);

                // The theme load and the ColorArt scan of the preview bitmap run off the main
                // thread. Until the task finishes, background stays null and shows are left
                // unstyled.
                new AsyncTask<Context, Void, String> () {
                    @Override
                    protected String doInBackground(Context... params) {
                        updateBackground(params[0].getResources());
                        return null;
                    }
                }.execute(ctx);
            }
        });

        XposedBridge.hookAllMethods(barClass, "showNotification", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Styling only runs when the original showNotification returned true and
                // forced-open mode is on. The first argument is read as the notification entry.
                if (((Boolean) param.getResult()) && forcedOpen) {
                    Object entry = param.args[0];
                    final View mContentHolder = (View) XposedHelpers.getObjectField(param.thisObject, "mContentHolder");
                    if (entry == null || mContentHolder == null) return;

                    if (background != null) {
                        // On Flyme 6 the holder's blur is switched off before the themed drawable
                        // replaces its background.
                        if (FlymeVersion.isFlyme6()) {
                            XposedHelpers.callMethod(mContentHolder, "blurUnderMeRect", false);
                        }

                        mContentHolder.setBackground(background);
                    }

                    // "0" keeps the system text colors. With "1", the theme-derived color is used
                    // unless it is transparent, in which case textColor applies. For example, "1"
                    // with no zip theme gives backgroundTextColor transparent, so black is used.
                    if (!"0".equals(textColorSetting)) {
                        Object row = XposedHelpers.getObjectField(entry, "row");
                        if (!(row instanceof ViewGroup)) return;

                        if ("1".equals(textColorSetting) && backgroundTextColor != Color.TRANSPARENT) {
                            applyTextColor(((ViewGroup) row), backgroundTextColor);

                        } else if (textColor != Color.TRANSPARENT){
                            applyTextColor(((ViewGroup) row), textColor);
                        }
                    }
                }
            }

            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Runs before the original method, so the new snooze length already applies to
                // this notification.
                if (forcedOpen && hasHeadsUpVisibility && intervalMs != appliedIntervalMs) {
                    appliedIntervalMs = intervalMs;
                    XposedHelpers.setIntField(param.thisObject, "mAutoSnoozeLengthMs", intervalMs);
                }
            }
        });
    }

}
