/*
 * Adds a lunar-calendar label beside the carrier label in the status bar header and lets
 * preferences map taps and long presses on header views to launching a chosen app. When the header
 * finishes inflating, the carrier label is moved into a new horizontal LinearLayout together with
 * a HeaderLunarView configured from options read at install time. The click bindings and the
 * startSettingsActivity hook all end in launchPackageOnClick. That method reloads preferences on
 * each event, so action changes apply without reinstalling the hooks. A true result from it means
 * an app was launched, and the settings hook then skips the stock settings launch.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.controls.HeaderLunarView;
import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

public class StatusBarHeaderHook implements HookEntrance.BarHookCallback {
    /**
     * Kept as XSharedPreferences so launchPackageOnClick can reload it on every event.
     */
    private XSharedPreferences prefs;
    /**
     * Set by the onFinishInflate hook. launchPackageOnClick reads its activity starter, so any
     * click, or any startSettingsActivity call, must come after that inflation.
     */
    private ViewGroup headerView;

    /**
     * 点击事件
     */
    private boolean launchPackageOnClick(View v, String name) {
        // Reloading first picks up settings saved since the hooks were installed.
        prefs.reload();
        // A missing or unparsable action defaults to 1, the launch-an-app case. Any other value
        // returns false so callers keep the stock behaviour.
        int action = StringUtils.parseIntOrDefault(prefs.getString(name, null), 1);
        boolean result = true;
        switch (action) {
            case 1: {


                // The target package is stored under the action key plus "_package"; for example,
                // key K reads K_package.
                String pkg = prefs.getString(name + "_package", null);
                if (StringUtils.isNotEmpty(pkg)) {
                    Intent intent = v.getContext().getPackageManager().getLaunchIntentForPackage(pkg);
                    // A package that is gone or has no launcher activity leaves the stock action.
                    if (intent == null) {
                        return false;
                    }
                    // The launch goes through the header's own mActivityStarter object rather than
                    // calling startActivity on the view's context.
                    Object activityStarter = getObjectField(headerView, "mActivityStarter");
                    callMethod(activityStarter, "startActivity", intent, true);
                } else {
                    XposedBridge.log("StatusBarHeaderViewHook:pkg is null");
                    // Returning false leaves a long press unconsumed and lets the stock settings
                    // activity start.
                    result = false;
                }
            }
            break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 长按事件
     */
    private void bindLongClick(View view, final String name) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The boolean result decides whether the long press is consumed.
                return launchPackageOnClick(v, name);
            }
        });
    }

    /**
     * 单击事件
     */
    private void bindClick(View view, final String name) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For plain clicks the result is ignored, because a click listener returns
                // nothing.
                launchPackageOnClick(v, name);
            }
        });
    }

    /**
     * 监听事件
     */
    private void bindAction(View view, final String name, boolean longClick) {
        // A null view is skipped, and any error while setting a listener is printed and swallowed.
        try {
            if (view != null) {
                if (longClick) {
                    bindLongClick(view, name);
                } else {
                    bindClick(view, name);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取View
     */
    private void bindField(Object header, String name, String action, boolean longClick) {
        try {
            // A field missing from the header is caught here, so one absent view does not stop the
            // other bindings.
            View view = (View) getObjectField(header, name);
            bindAction(view, action, longClick);
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    @Override
    public String getTargetClassName() {
        return SystemUiHooks.statusBarPhonePackage + "StatusBarHeaderView";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // The cast requires XSharedPreferences, since reload is called on it later.
        this.prefs = (XSharedPreferences) prefs;

        // These options are read once and captured by the inflate hook, so changing them later
        // does not affect a header that has already been built.
        final boolean showCalendar = prefs.getBoolean(ConstUtils.LUNAR_CALENDAR_SHOW, false);
        final boolean showZodiac = prefs.getBoolean(ConstUtils.LUNAR_SHOW_ZODIAC, false);
        final boolean showEar = prefs.getBoolean(ConstUtils.LUNAR_SHOW_EAR, false);
        final boolean showSolar = prefs.getBoolean(ConstUtils.LUNAR_SHOW_SOLAR, false);
        final boolean showFest = prefs.getBoolean(ConstUtils.LUNAR_SHOW_FEST, false);
        final boolean showTerm = prefs.getBoolean(ConstUtils.LUNAR_SHOW_TERM, false);//节气

        final boolean hideCarrier = prefs.getBoolean(ConstUtils.HIDE_CARRIER_TEXT, false);
        findAndHookMethod(clazz, "onFinishInflate",
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        headerView = (ViewGroup) param.thisObject;
                        Resources resources = headerView.getResources();
                        // The carrier label is looked up by its resource name in the system UI
                        // package.
                        int headerCarrierId = resources.getIdentifier ("header_carrier_label", "id", ConstUtils.SYSTEM_UI_PACKAGE_NAME);
                        TextView headerCarrier= (TextView) headerView.findViewById(headerCarrierId);
                        LinearLayout.LayoutParams carrierLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        carrierLayoutParams.gravity = Gravity.BOTTOM;
                        headerCarrier.setLayoutParams(carrierLayoutParams);

                        ViewGroup parent = (ViewGroup) headerCarrier.getParent();
                        ViewGroup realParent;
                        // When the carrier label sits inside a FrameLayout, the frame's parent is
                        // the container that gets edited, and the frame is replaced by the new
                        // row.
                        if (parent instanceof FrameLayout) {
                            realParent = (ViewGroup) parent.getParent();
                        } else {
                            realParent =(ViewGroup) headerCarrier.getParent();
                        }
                        // The index is taken before removal so the new row can be inserted at the
                        // same position.
                        int index = realParent.indexOfChild(parent);
                        LinearLayout root = new LinearLayout(headerView.getContext());
                        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        root.setLayoutParams(rootParams);
                        realParent.removeView(parent);

                        // A view can have only one parent, so the label must leave its old
                        // container before it is added to the row.
                        parent.removeView(headerCarrier);
                        root.addView(headerCarrier);
                        HeaderLunarView lunarView = new HeaderLunarView(headerView.getContext());
                        lunarView.setTextSize(10);//10sp
                        LinearLayout.LayoutParams lunarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Sets a 2dp gap between the carrier text and the lunar text.
                        lunarLayoutParams.leftMargin = DensityUtils.dpToPx(resources, 2);
                        lunarView.setLayoutParams(lunarLayoutParams);
                        lunarLayoutParams.gravity = Gravity.BOTTOM;
                        lunarView.setSingleLine(true);
                        lunarView.setHeaderCarrier(headerCarrier);
                        lunarView.setTextColor(Color.WHITE);

                        lunarView.setShowFest(showFest);
                        lunarView.setShowTerm(showTerm);
                        lunarView.setShowSolar(showSolar);
                        lunarView.setShowEar(showEar);
                        lunarView.setHideCarrier(hideCarrier);
                        lunarView.setShowCalendar(showCalendar);
                        lunarView.setShowZodiac(showZodiac);
                        root.addView(lunarView);
                        realParent.addView(root, index);


                        // Each view field is bound to the preference key that names its action:
                        // time and date respond to single clicks, and the settings button to a
                        // long press.
                        bindField(param.thisObject, "mTime",
                                ConstUtils.TIME_VIEW_SINGLE_CLICK, false);
                        bindField(param.thisObject, "mDateExpanded",
                                ConstUtils.DATE_VIEW_SINGLE_CLICK, false);
                        bindField(param.thisObject, "mSettingsButton",
                                ConstUtils.SETTING_VIEW_LONG_CLICK, true);
                        // The whole new row takes the click, so taps on the lunar text count as
                        // well as taps on the carrier label.
                        bindAction(root, ConstUtils.OPERATOR_VIEW_SINGLE_CLICK, false);
                        // The version check adds two more long-press bindings: the tile edit
                        // button and a view found by its resource name.
                        if (FlymeVersion.isFlyme6()) {
                            bindField(param.thisObject, "mQSTilesEditButton",
                                    ConstUtils.EDIT_VIEW_LONG_CLICK, true);

                            int showFilterPanelId = SystemUiViewUtils.getResourceId(headerView.getResources(),
                                    headerView.getContext().getPackageName(),"show_filter_panel");
                            View filterPanel=((View) param.thisObject).findViewById(showFilterPanelId);
                            bindAction(filterPanel,
                                    ConstUtils.STORAGE_VIEW_LONG_CLICK, true);
                        }

                    }
                });

        findAndHookMethod(clazz, "startSettingsActivity",
                new XC_MethodHook() {

                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // If a configured app was launched, the original method is skipped;
                        // otherwise the stock settings start runs.
                        if (launchPackageOnClick(headerView, ConstUtils.SETTING_VIEW_SINGLE_CLICK)) {
                            param.setResult(null);
                        }
                    }
                });


    }

}
