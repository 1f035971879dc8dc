/*
 * Rewrites the system UI battery meter view through Xposed hooks. The percentage label follows a
 * format that is read from preferences when the hooks are installed and updated later through a
 * ShareManager listener. The icon is drawn from a theme override's two custom drawables, from the
 * view's own drawable fields, or by the stock code, depending on the theme. The theme is loaded
 * lazily on the first measure or draw, and the result is cached in fields of this one hook object,
 * which every hooked view instance shares. Attached views are kept in a list so that a format
 * change can call toggleBatteryPercent on each of them, which in turn re-runs the text hook.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.theme.BatteryThemeOverride;
import com.nortetia.flyme.theme.StatusBarThemeLoader;
import com.nortetia.flyme.theme.ThemeOverride;
import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.getBooleanField;
import static de.robv.android.xposed.XposedHelpers.getIntField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

public class BatteryMeterHook implements HookEntrance.BarHookCallback {
    /**
     * Prefix placed before the level when formatType is neither 0 nor 1. The listener maps null to
     * an empty string, and the text hook does the same before concatenating.
     */
    private String leftText;
    /**
     * Suffix placed after the level, under the same rules as leftText.
     */
    private String rightText;
    /**
     * 0 leaves the stock label text untouched, 1 writes the level followed by "%", and any other
     * value writes leftText + level + rightText. Input that cannot be parsed falls back to 0.
     */
    private int formatType;
    /**
     * Created in installHooks and registered at most once, on the first attach, because the
     * attached flag guards it.
     */
    private ShareManager.ConfigListener policyListener;
    /**
     * Prevents a second registration of policyListener when more views attach, even after earlier
     * views have detached.
     */
    private boolean attached = false;
    /**
     * Reused by loadBatteryStyle for the theme lookup, so installHooks must run before any measure
     * or draw hook fires.
     */
    private XSharedPreferences prefs;
    /**
     * Views between onAttachedToWindow and onDetachedFromWindow; each one gets its label refreshed
     * after a format change.
     */
    private List<View> views = new ArrayList<>();
    private LayerDrawable chargingDrawable;
    private LevelListDrawable normalDrawable;
    /**
     * 0 means the theme has not been loaded yet, 1 means a battery theme enables the battery, and
     * -1 means it was loaded without that. Only the value 0 makes loadBatteryStyle do any work.
     */
    private int themeState = 0;
    /**
     * When true, the draw hook paints chargingDrawable or normalDrawable instead of the view's own
     * drawables.
     */
    private boolean useCustomDrawable = false;

    private void loadBatteryStyle(View view) {
        // Runs the lookup at most once: themeState becomes -1 before the lookup, so a null theme
        // or a non-battery theme still ends loading, and later calls return at once.
        if (themeState == 0) {
            themeState = -1;
            ThemeOverride theme = StatusBarThemeLoader.getCachedTheme(view.getResources(),
                    prefs,
                    ConstUtils.SB_BATTERY_ICON,
                    "battery");
            // Only a BatteryThemeOverride changes the state. Any other result leaves themeState at
            // -1 and useCustomDrawable false.
            if (theme != null && theme instanceof BatteryThemeOverride) {
                BatteryThemeOverride battery = (BatteryThemeOverride) theme;
                themeState = battery.isBatteryEnabled() ? 1 : -1;
                useCustomDrawable = battery.isDrawableEnabled();
                // The drawables are fetched and apply is called only when the theme enables
                // drawables. Either drawable may still be null, which the measure and draw hooks
                // check before using them.
                if (useCustomDrawable) {
                    chargingDrawable = battery.getChargingDrawable();
                    normalDrawable = battery.getNormalDrawable();
                    battery.apply();
                }
            }
        }
    }

    @Override
    public String getTargetClassName() {
        return SystemUiHooks.flymeSystemUiPackage + "FlymeBatteryMeterView";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {

        // The cast throws ClassCastException unless the host passes XSharedPreferences, which
        // loadBatteryStyle needs for the theme lookup.
        this.prefs = (XSharedPreferences) prefs;

        // These reads set only the starting state; later edits arrive through policyListener. For
        // example, a stored type "2" with left "Bat " and right "%" gives "Bat 57%" at level 57.
        formatType = StringUtils.parseIntOrDefault(prefs.getString(ConstUtils.SB_BATTERY_FORMAT_TYPE, "0"), 0);
        leftText = prefs.getString(ConstUtils.SB_BATTERY_FORMAT_LEFT, "");
        rightText = prefs.getString(ConstUtils.SB_BATTERY_FORMAT_RIGHT, "");


        policyListener = new ShareManager.ConfigListener() {
            @Override
            public void onConfigChanged(Context context, String name, String value) {
                // Each of the three keys is tested separately. Any other setting name leaves
                // changed false, so no view is touched.
                boolean changed = false;
                if (ConstUtils.SB_BATTERY_FORMAT_TYPE.equals(name)) {
                    formatType = StringUtils.parseIntOrDefault(value, 0);
                    changed = true;
                }

                if (ConstUtils.SB_BATTERY_FORMAT_LEFT.equals(name)) {
                    leftText = (value == null) ? "" : value;
                    changed = true;
                }

                if (ConstUtils.SB_BATTERY_FORMAT_RIGHT.equals(name)) {
                    rightText = (value == null) ? "" : value;
                    changed = true;
                }

                if (changed) {
                    // toggleBatteryPercent is itself hooked below, so calling it on each attached
                    // view re-runs methodHook with the new format.
                    for (View view : views) {
                        callMethod(view, "toggleBatteryPercent");
                    }
                }


            }
        };


        // Shared by three hooks so the label is rewritten after the stock code has set it, whether
        // the trigger was a toggle, a level change or a configuration change.
        XC_MethodHook methodHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {

                // With format 0, whatever text the original method wrote stays in place.
                if (formatType == 0)
                    return;

                // The level comes from the view's own mLastLevel field, not from the hooked
                // method's arguments, because the same hook serves methods that take no level.
                int level = getIntField(param.thisObject, "mLastLevel");
                TextView batteryPercentView = (TextView) getObjectField(param.thisObject, "mBatteryPercentView");
                if (batteryPercentView != null) {
                    // At level 57 with formatType 1, this gives the text "57%".
                    String percent = "" + level;
                    String text = null;
                    if (formatType == 1) {
                        text = percent + "%";
                    } else {
                        leftText = (leftText == null) ? "" : leftText;
                        rightText = (rightText == null) ? "" : rightText;
                        text = leftText + percent + rightText;
                    }
                    batteryPercentView.setText(text);
                }

            }
        };

        findAndHookMethod(clazz, "toggleBatteryPercent", methodHook);

        findAndHookMethod(clazz, "onBatteryLevelChanged", int.class, boolean.class, int.class, methodHook);

        // Looking up onConfigurationChanged can fail; the Throwable is caught so the remaining
        // hooks are still installed.
        try {
            findAndHookMethod(clazz, "onConfigurationChanged", Configuration.class, methodHook);
        } catch (Throwable t) {
            t.fillInStackTrace();
        }

        // The listener is registered through the first attached view's context only. Every attach,
        // including later ones, adds the view to the refresh list.
        findAndHookMethod(clazz, "onAttachedToWindow", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                View view = (View) param.thisObject;
                if (!attached) {
                    ShareManager.getInstance(view.getContext()).addListener(policyListener);
                    attached = true;
                }
                views.add(view);
            }
        });

        findAndHookMethod(clazz, "onMeasure", int.class, int.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Loading here as well as in draw means the theme is known for the first layout
                // pass, before anything is drawn.
                loadBatteryStyle((View) param.thisObject);
                // Without both custom drawables, the original onMeasure runs, as in draw.
                if (useCustomDrawable && chargingDrawable != null && normalDrawable != null) {
                    int heightMeasureSpec = (int) param.args[1];
                    boolean charging = getBooleanField(param.thisObject, "mCharging");

                    Drawable d;
                    if (charging) {
                        d = chargingDrawable;
                    } else {
                        d = normalDrawable;
                    }

                    int iconHeight = d.getIntrinsicHeight();
                    int iconWidth = d.getIntrinsicWidth();
                    int defaultHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                    // The width keeps the drawable's aspect ratio at the height the parent offers.
                    // For example, an icon of 40 by 20 with a height spec of 30 gives 40 * 30 / 20
                    // = 60, and integer division truncates any remainder.
                    int defaultWidth = iconWidth * defaultHeight / iconHeight;
                    XposedHelpers.callMethod(param.thisObject, "setMeasuredDimension", defaultWidth, defaultHeight);
                    // A null result skips the original onMeasure, so the size set just above is
                    // final.
                    param.setResult(null);
                }
            }
        });


        findAndHookMethod(clazz, "draw", Canvas.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                loadBatteryStyle((View) param.thisObject);
                Canvas c = (Canvas) param.args[0];

                int level = XposedHelpers.getIntField(param.thisObject, "mLastLevel");
                // Without a custom drawable, the stock drawing is replaced only when the theme
                // enables the battery (themeState 1). Otherwise the original draw runs.
                if (!useCustomDrawable) {
                    if (themeState == 1) {
                        boolean doChargeAnim = XposedHelpers.getBooleanField(param.thisObject, "mDoChargeAnimation");
                        boolean charging = XposedHelpers.getBooleanField(param.thisObject, "mCharging");
                        int doChargeLevel = XposedHelpers.getIntField(param.thisObject, "mDoChargeLevel");
                        // While the charge animation runs, the animated level is shown instead of
                        // the real one.
                        if (doChargeAnim && charging) {
                            level = doChargeLevel;
                        }
                        Drawable mDrawable = (Drawable) XposedHelpers.getObjectField(param.thisObject, "mDrawable");
                        // The width is capped at the drawable's intrinsic width so the icon does
                        // not stretch across a wider canvas.
                        mDrawable.setBounds(0, 0, Math.min(c.getWidth(), mDrawable.getIntrinsicWidth()), c.getHeight());
                        // Drawable levels run from 0 to 10000, so a battery level of 57 becomes
                        // 5700.
                        mDrawable.setLevel(level * 100);
                        Object lastMeterView = XposedHelpers.getObjectField(param.thisObject, "mLastBatteryMeterView");
                        // This is true when a different meter view drew last. The field is then
                        // set to this view, so the next draw of the same view passes false.
                        boolean mIgnoreOldFilterColor = param.thisObject != lastMeterView;
                        XposedHelpers.callMethod(param.thisObject, "changeFilterColor", mIgnoreOldFilterColor);
                        XposedHelpers.setObjectField(param.thisObject, "mLastBatteryMeterView", param.thisObject);
                        mDrawable.draw(c);
                        int mBatteryLightAlpha = XposedHelpers.getIntField(param.thisObject, "mBatteryLightAlpha");
                        boolean mLastPlugged = XposedHelpers.getBooleanField(param.thisObject, "mLastPlugged");
                        // The lightning overlay is drawn only while the view reports plugged in
                        // and its alpha is above 0.
                        if (mBatteryLightAlpha > 0 && mLastPlugged) {
                            Drawable mBatteryLightning = (Drawable) XposedHelpers.getObjectField(param.thisObject, "mBatteryLightning");
                            mBatteryLightning.setBounds(0, 0, Math.min(c.getWidth(), mBatteryLightning.getIntrinsicWidth()), c.getHeight());
                            mBatteryLightning.setAlpha(mBatteryLightAlpha);
                            mBatteryLightning.draw(c);
                        }
                        // Skips the stock draw, since this branch has already painted the battery
                        // and the overlay.
                        param.setResult(null);
                    }
                } else {
                    // When custom drawables are enabled but either one is missing, no result is
                    // set and the stock draw runs.
                    if (chargingDrawable == null || normalDrawable == null) {
                        return;
                    }

                    boolean charging = XposedHelpers.getBooleanField(param.thisObject, "mCharging");
                    int filterColor = XposedHelpers.getIntField(param.thisObject, "mFilterColor");
                    Drawable d;
                    if (charging) {
                        d = chargingDrawable;
                    } else {
                        d = normalDrawable;
                    }
                    d.setLevel(level * 100);
                    // For the charging drawable, only its first layer takes the MULTIPLY tint and
                    // its other layers keep their own colors. The normal drawable is tinted as a
                    // whole.
                    if (charging) {
                        chargingDrawable.getDrawable(0).setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                    } else {
                        normalDrawable.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                    }
                    // Unlike the theme branch, the custom drawable fills the whole canvas in both
                    // directions.
                    d.setBounds(0, 0, c.getWidth(), c.getHeight());
                    d.draw(c);

                    // Keeps mLastBatteryMeterView current so that the theme branch's comparison
                    // still sees which view drew last.
                    XposedHelpers.setObjectField(param.thisObject, "mLastBatteryMeterView", param.thisObject);

                    param.setResult(null);
                }
            }
        });

        findAndHookMethod(clazz, "setBatteryPercentView", TextView.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                TextView percentView = (TextView) param.args[0];
                // The original setter is skipped. The field is set here, and then
                // toggleBatteryPercent runs, so methodHook formats the new label at once.
                XposedHelpers.setObjectField(param.thisObject, "mBatteryPercentView", percentView);
                XposedHelpers.callMethod(param.thisObject, "toggleBatteryPercent");
                param.setResult(null);
            }
        });

        findAndHookMethod(clazz, "onDetachedFromWindow", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                View view = (View) param.thisObject;
                // Only the view list shrinks; the listener stays registered with the first view's
                // context.
                views.remove(view);
            }
        });


    }

}
