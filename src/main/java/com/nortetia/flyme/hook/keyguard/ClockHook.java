/*
 * Restyles the keyguard clock once KeyguardStatusView has inflated. installHooks reads the size,
 * transparency, seconds, analog and icon preferences a single time into final locals, and the
 * onFinishInflate after-hook applies them to the TextClock held in mClockView, so a later change
 * of preference is not seen by this hook. With the analog option the digital clock is hidden, not
 * removed, and a new AnalogClock is put at its index in the same parent, with a PNG dial as its
 * background when one loads.
 */
package com.nortetia.flyme.hook.keyguard;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.TextClock;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DrawableLoader;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;

/**
 * The keyguard clock settings of the notification screen: size (px, default 140), transparency
 * (percent, default 100), seconds, and an analog clock in place of the digital one, drawn over the
 * chosen clock icon (keyguard/clock/&lt;icon&gt;.png, as the icon preference stores it) when there is one.
 */
public class ClockHook implements HookEntrance.BarHookCallback {

    @Override
    public String getTargetClassName() {
        return "com.android.keyguard.KeyguardStatusView";
    }

    @Override
    public void installHooks(Class<?> statusViewClass, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // The size preference is stored as a string and parsed with 140 as fallback; it is used as
        // raw pixels both for the text size and for the analog clock's width and height.
        final int size = StringUtils.parseIntOrDefault(prefs.getString(ConstUtils.KEYGUARD_CLOCK_SIZE, "140"), 140);
        // An integer percentage turned into a view alpha, e.g. 60 gives 0.6 and the default 100
        // gives 1.0; both the digital and the analog clock get it.
        final float alpha = prefs.getInt(ConstUtils.KEYGUARD_CLOCK_TRANSPARENCY, 100) / 100f;
        final boolean showSecond = prefs.getBoolean(ConstUtils.KEYGUARD_CLOCK_SHOW_SECOND, false);
        final boolean analog = prefs.getBoolean(ConstUtils.KEYGUARD_ANALOG_CLOCK, false);
        final String icon = prefs.getString(ConstUtils.KEYGUARD_CLOCK_ICON, null);
        XposedHelpers.findAndHookMethod(statusViewClass, "onFinishInflate", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                TextClock clock = (TextClock) XposedHelpers.getObjectField(param.thisObject, "mClockView");
                clock.setAlpha(alpha);
                clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                if (showSecond) {
                    // Without the seconds option the host's own 12- and 24-hour formats stay as
                    // they are.
                    clock.setFormat12Hour("h:mm:ss");
                    clock.setFormat24Hour("H:mm:ss");
                }
                if (analog) {
                    // The analog clock takes the digital one's place, size x size.
                    AnalogClock analogClock = new AnalogClock(clock.getContext());
                    analogClock.setAlpha(alpha);
                    // With no icon, or a dial that fails to load (null), the analog clock keeps
                    // its default look.
                    if (StringUtils.isNotEmpty(icon)) {
                        // The dial file is the icon name plus the PNG suffix, in the
                        // keyguard/clock folder that FileUtils.getExternalAppDir gives.
                        File file = new File(FileUtils.getExternalAppDir("keyguard/clock", false), icon + FileUtils.pngSuffix);
                        Drawable dial = DrawableLoader.loadDrawable(file, clock.getResources());
                        if (dial != null) {
                            analogClock.setBackground(dial);
                        }
                    }
                    ViewGroup parent = (ViewGroup) clock.getParent();
                    parent.addView(analogClock, parent.indexOfChild(clock), new ViewGroup.LayoutParams(size, size));
                    // GONE rather than removal keeps the TextClock in its parent and in
                    // mClockView, while it takes no space in the layout.
                    clock.setVisibility(TextClock.GONE);
                }
            }
        });
    }
}
