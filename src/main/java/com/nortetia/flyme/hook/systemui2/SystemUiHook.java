/*
 * Configures the PackageHook for the system UI package with status bar, clock, keyguard, carrier,
 * panel and multi-window callbacks, choosing some of them by API level or ROM version. On load it
 * first clears carrier customization flags when LIFT_CUSTOMIZATION is set. It then lets
 * PackageHook install the callbacks.
 */
package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.hook.homekey.BrightnessDialogHook;
import com.nortetia.flyme.hook.appearance.ClockFormatBase;
import com.nortetia.flyme.hook.keyguard.ClockHook;
import com.nortetia.flyme.hook.appearance.KeyguardLabelColorHook;
import com.nortetia.flyme.hook.appearance.KeyguardPasswordColorHook;
import com.nortetia.flyme.hook.keyguard.LockScreenHook;
import com.nortetia.flyme.hook.appearance.NotificationPanelHook;
import com.nortetia.flyme.hook.appearance.StaticBlurPanelHook;
import com.nortetia.flyme.hook.appearance.TwentyFourHourClockHook;
import com.nortetia.flyme.hook.keyguard.carrier.CarrierNameHook;
import com.nortetia.flyme.hook.keyguard.carrier.EmergencyCarrierHook;
import com.nortetia.flyme.hook.keyguard.carrier.SimStateHook;
import com.nortetia.flyme.hook.statusbar.BatteryMeterHook;
import com.nortetia.flyme.hook.statusbar.HeadsUpColorHook;
import com.nortetia.flyme.hook.statusbar.KeyguardStatusBarViewHook;
import com.nortetia.flyme.hook.statusbar.OperatorNameHook;
import com.nortetia.flyme.hook.statusbar.PhoneStatusBarHook;
import com.nortetia.flyme.hook.statusbar.SignalIconHook;
import com.nortetia.flyme.hook.statusbar.StatusBarHeaderHook;
import com.nortetia.flyme.hook.statusbar.StatusBarIconHook;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class SystemUiHook extends PackageHook {

    public SystemUiHook() {
        super(ConstUtils.SYSTEM_UI_PACKAGE_NAME);

        // Callbacks are keyed by target class in an ArrayMap, which does not keep insertion order,
        // so installation does not follow this list; two callbacks with the same target class
        // would leave only the later one.
        addHook(new BatteryMeterHook());
        addHook(new KeyguardStatusBarViewHook());
        addHook(new PhoneStatusBarHook());
        // Before API 23 ClockFormatBase is used; from API 23 on, TwentyFourHourClockHook.
        addHook(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? new ClockFormatBase() : new TwentyFourHourClockHook());
        addHook(new StatusBarHeaderHook());
        OperatorNameHook operatorNameHook = new OperatorNameHook();
        SignalIconHook signalIconHook = new SignalIconHook();
        // The signal icon callback reports to the operator name callback; both are registered
        // separately and may install in either order.
        signalIconHook.setListener(operatorNameHook);
        addHook(operatorNameHook);
        addHook(signalIconHook);

        // Version 6 gets StaticBlurPanelHook and every other version gets NotificationPanelHook.
        if (FlymeVersion.getFlymeVersion() == 6) {
            addHook(new StaticBlurPanelHook());
        } else {
            addHook(new NotificationPanelHook());
        }

        addHook(new ClockHook());
        addHook(new BrightnessDialogHook());
        addHook(new KeyguardLabelColorHook());
        addHook(new MultiWindowHook());
        addHook(new KeyguardPasswordColorHook());
        addHook(new LockScreenHook());
        addHook(new HeadsUpColorHook());

        addHook(new EmergencyCarrierHook());
        addHook(new CarrierNameHook());
        addHook(new SimStateHook());

        addHook(new StatusBarIconHook());
    }

    /**
     * Sets five static carrier flags to false in the system UI class loader, but only when
     * LIFT_CUSTOMIZATION is on; one try covers them all, so a missing class or field stops the
     * remaining writes and is printed.
     */
    private void disableCarrierCustomization(SharedPreferences prefs, ClassLoader classLoader) {
        boolean liftCustomization = prefs.getBoolean(ConstUtils.LIFT_CUSTOMIZATION, false);
        if (liftCustomization) {
            try {
                Class<?> build = XposedHelpers.findClass("android.os.BuildExt", classLoader);
                XposedHelpers.setStaticBooleanField(build, "CUSTOMIZE_CHINAUNICOM", false);
                XposedHelpers.setStaticBooleanField(build, "CUSTOMIZE_CHINAMOBILE", false);
                XposedHelpers.setStaticBooleanField(build, "CUSTOMIZE_CHINATELECOM", false);

                // Reached only when all three BuildExt writes succeed.
                Class<?> pluginFactory = XposedHelpers.findClass("com.flyme.systemui.statusbar.ext.FlymePluginFactory", classLoader);

                XposedHelpers.setStaticBooleanField(pluginFactory, "IS_CHINATELECOM", false);
                XposedHelpers.setStaticBooleanField(pluginFactory, "IS_CHINATELECOM_A", false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // The flags are cleared before any callback is installed, and even when PackageHook's
        // resource check stops the install.
        disableCarrierCustomization(prefs, lpparam.classLoader);
        super.handleLoadPackage(lpparam, prefs, res);
    }
}
