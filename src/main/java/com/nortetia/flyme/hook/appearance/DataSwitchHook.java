/*
 * Installs SimPanelHook, wired to a DataSimHook, on the cellular detail adapter of SystemUI and on
 * its item class, both named by the constants here. install is reached on two routes. initZygote
 * passes a null loader, so the classes come from the boot class path. handleLoadPackage passes the
 * loader of the loaded package, and isTargetPackage limits that to SystemUI.
 */
package com.nortetia.flyme.hook.appearance;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.telephony.DataSimHook;
import com.nortetia.flyme.hook.telephony.SimPanelHook;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Data SIM switch: the SIM panel of quick settings lists one entry per active SIM and a tap makes
 * that SIM the data SIM (DataSimHook through SimPanelHook). From API 23 it attaches when SystemUI
 * loads; below, at zygote init, from the boot class path.
 */
public class DataSwitchHook implements HookEntrance.HookLifecycle, HookEntrance.HookModule {
    public static final String PANEL_CLASS = ConstUtils.SYSTEM_UI_PACKAGE_NAME + ".qs.tiles.CellularTile$CellularDetailAdapter";
    public static final String ITEM_CLASS = ConstUtils.SYSTEM_UI_PACKAGE_NAME + ".qs.QSDetailItems$Item";

    private void install(ClassLoader classLoader) {
        // XposedHelpers.findClass throws when a class is missing, so SimPanelHook.install is then
        // never called.
        new SimPanelHook(new DataSimHook()).install(XposedHelpers.findClass(PANEL_CLASS, classLoader),
                XposedHelpers.findClass(ITEM_CLASS, classLoader));
    }

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs, Resources res) {
        // A null loader makes findClass resolve both classes from the boot class path.
        install(null);
    }

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        return ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(lpparam.packageName);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        install(lpparam.classLoader);
    }
}
