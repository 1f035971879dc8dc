/*
 * Adds a vertical box of lunar date and weather text to the top of KeyguardBottomAreaView after it
 * inflates, and fills the weather line whenever the weather source reports. installHooks reads the
 * preferences once; the onFinishInflate hook builds the views, stores the TextView in weatherView
 * and, for a valid city, creates a WeatherSource with this object as its listener.
 * onWeatherUpdated then writes into whichever weatherView the latest inflation created, so each
 * inflation replaces the view that later updates reach.
 */
package com.nortetia.flyme.hook.keyguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.controls.KeyguardLunarView;
import com.nortetia.flyme.weather.source.WeatherIconMapper;
import com.nortetia.flyme.weather.source.WeatherSource;
import com.nortetia.flyme.weather.source.WeatherSourceFactory;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Calendar;

/**
 * Keyguard weather and lunar date, in a line at the top of the keyguard's bottom area: the lunar
 * label (KeyguardLunarView, on with keyguard_lunar_show) and the weather of the chosen city from
 * the chosen source, optionally wifi-only and with its icon.
 */
public class LockScreenHook implements HookEntrance.BarHookCallback, WeatherSource.WeatherListener {
    /**
     * Replaced by each inflation that has a valid city; stays null when no valid city is set.
     */
    private WeatherSource weatherSource;
    private TextView weatherView;
    private boolean showIcon;
    /**
     * The module's Resources from installHooks, used to look up weather icons instead of the
     * host's.
     */
    private Resources moduleResources;

    @Override
    public String getTargetClassName() {
        return ConstUtils.SYSTEM_UI_PACKAGE_NAME + ".statusbar.phone.KeyguardBottomAreaView";
    }

    @Override
    public void installHooks(Class<?> areaClass, XC_LoadPackage.LoadPackageParam lpparam, final SharedPreferences prefs, Resources res) {
        moduleResources = res;
        final boolean showLunar = prefs.getBoolean(ConstUtils.KEYGUARD_LUNAR_SHOW, false);
        // The city picker stores "weatherId|city"; a name typed in the city name box takes the
        // place of the picked city's name (the Sina source asks by name).
        String picked = prefs.getString(ConstUtils.KEYGUARD_WEATHER_CITY_CODE, null);
        String typed = prefs.getString(ConstUtils.KEYGUARD_WEATHER_CITY_NAME, null);
        // For example picked "123|Foo" with typed "Bar" gives "123|Bar". Without a typed name, or
        // without "|" in the picked value, the picked value is used as is, which may be null.
        final String city = StringUtils.isNotEmpty(picked) && StringUtils.isNotEmpty(typed) && picked.contains("|")
                ? picked.substring(0, picked.indexOf("|") + 1) + typed : picked;
        // Falls back to the "sina" source when none is chosen.
        final String source = prefs.getString(ConstUtils.KEYGUARD_WEATHER_SOURCE, "sina");
        final boolean wifiOnly = prefs.getBoolean(ConstUtils.KEYGUARD_WEATHER_ONLY_WIFI, false);
        showIcon = prefs.getBoolean(ConstUtils.KEYGUARD_WEATHER_SHOW_ICON, false);
        XposedHelpers.findAndHookMethod(areaClass, "onFinishInflate", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                FrameLayout area = (FrameLayout) param.thisObject;
                Context context = area.getContext();
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                KeyguardLunarView lunarView = new KeyguardLunarView(context);
                lunarView.setShowCalendar(showLunar);
                box.addView(lunarView);
                weatherView = new TextView(context);
                // Stays hidden until a weather update arrives, so a box without weather shows only
                // the lunar line.
                weatherView.setVisibility(TextView.GONE);
                box.addView(weatherView);
                // The box spans the area's width at its top; added last, it is drawn over the
                // host's own children there.
                area.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                // A city without "|" counts as not set: no source is created and the weather line
                // stays hidden.
                if (StringUtils.isNotEmpty(city) && city.contains("|")) {
                    // The source asks once when created; each later inflation asks again.
                    weatherSource = WeatherSourceFactory.create(context, source, city);
                    weatherSource.setWifiOnly(wifiOnly);
                    weatherSource.addListener(LockScreenHook.this);
                }
            }
        });
    }

    /**
     * Called on the main thread (DownloadUtils delivers there).
     */
    @Override
    public void onWeatherUpdated(Context context, WeatherSource.WeatherInfo weather) {
        weatherView.setText(weather.toString());
        Drawable icon = null;
        if (showIcon) {
            // The second argument of getIcon is true from 18:00 up to 05:59, by the device's local
            // hour.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            icon = new WeatherIconMapper(moduleResources).getIcon(weather.weather, hour < 6 || hour >= 18);
            // setCompoundDrawables needs bounds, so the icon is sized to its intrinsic width and
            // height.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        // Passing null when icons are off clears any icon an earlier update set.
        weatherView.setCompoundDrawables(icon, null, null, null);
        weatherView.setVisibility(TextView.VISIBLE);
    }
}
