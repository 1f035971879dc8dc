/*
 * Hooks the status bar clock of SystemUI so that getSmallTime returns a string built from the
 * locale's own time pattern instead of running the stock code. The twelve-hour preference is read
 * only once, at install time; with it off, nothing is hooked. On each call the hook picks the 24-
 * or 12-hour pattern from the user's setting, reads it from LocaleData by reflection and formats
 * the clock's calendar with it.
 */
package com.nortetia.flyme.hook.appearance;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Calendar;

/**
 * With the twelve-hour option on, the status bar clock shows the locale's full time format, AM/PM
 * marker included (the stock clock drops it), formatted through DateFormat.format, where
 * DateFormatHook puts in its period names. Below API 23 LocaleData names the formats
 * timeFormat12/timeFormat24; subclasses give other field names.
 */
public class ClockFormatBase implements HookEntrance.BarHookCallback {

    @Override
    public String getTargetClassName() {
        return ConstUtils.SYSTEM_UI_PACKAGE_NAME + ".statusbar.policy.Clock";
    }

    /**
     * The name of the LocaleData field holding the time format for the 24- or 12-hour clock.
     */
    protected String getTimeFormatField(boolean is24Hour) {
        return is24Hour ? "timeFormat24" : "timeFormat12";
    }

    @Override
    public void installHooks(Class<?> clockClass, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        if (!prefs.getBoolean(ConstUtils.TWELVE_HOUR_FORMAT, false)) {
            return;
        }
        // A null class loader makes findClass search the boot class path, where libcore's
        // LocaleData is found.
        final Class<?> localeDataClass = XposedHelpers.findClass("libcore.icu.LocaleData", null);
        XposedHelpers.findAndHookMethod(clockClass, "getSmallTime", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                TextView clock = (TextView) param.thisObject;
                // The 24-hour setting is read on every call, so switching it takes effect on the
                // next clock update.
                boolean is24Hour = DateFormat.is24HourFormat(clock.getContext());
                Object localeData = XposedHelpers.callStaticMethod(localeDataClass, "get",
                        clock.getResources().getConfiguration().locale);
                String pattern = (String) XposedHelpers.getObjectField(localeData, getTimeFormatField(is24Hour));
                // The clock keeps its time in mCalendar, set just before this call.
                Calendar calendar = (Calendar) XposedHelpers.getObjectField(clock, "mCalendar");
                // setResult in beforeHookedMethod skips the stock getSmallTime entirely, so none
                // of its own formatting runs.
                param.setResult(DateFormat.format(pattern, calendar));
            }
        });
    }
}
