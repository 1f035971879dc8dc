/*
 * Takes the three Xposed callbacks (zygote start, resource setup per package and load per package)
 * and passes each one, unchanged, to the matching static method of SystemUiHooks. It also declares
 * the contracts that hook classes implement. Each of these receives the module's SharedPreferences
 * and Resources along with the Xposed parameter. The package and resource contracts each pair a
 * yes-or-no test with a handle method.
 */
package com.nortetia.flyme.xposed;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.hook.systemui.SystemUiHooks;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's entry, named in assets/xposed_init: each Xposed callback goes to the static method
 * of the same name in SystemUiHooks. Also the interfaces the hooks implement; the dispatcher hands
 * each hook the module's XSharedPreferences and XModuleResources.
 */
public class HookEntrance implements IXposedHookZygoteInit, IXposedHookInitPackageResources, IXposedHookLoadPackage {

    @Override
    public void initZygote(StartupParam startupParam) throws Throwable {
        // Each method declares throws Throwable, so any exception from SystemUiHooks reaches the
        // Xposed framework.
        SystemUiHooks.initZygote(startupParam);
    }

    @Override
    public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) throws Throwable {
        SystemUiHooks.handleInitPackageResources(resparam);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        SystemUiHooks.handleLoadPackage(lpparam);
    }

    /** A hook that installs itself at zygote start. */
    public interface HookLifecycle {
        void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs, Resources res) throws Throwable;
    }

    /** A hook that installs itself when its target package loads. */
    public interface HookModule {
        boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res);

        void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) throws Throwable;
    }

    /** A hook that replaces resources of the packages it handles. */
    public interface ResourceHook {
        /**
         * Takes the same resource parameter, preferences and resources as
         * handleInitPackageResources below.
         */
        boolean canHandlePackage(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences prefs, Resources res);

        void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences prefs, Resources res) throws Throwable;
    }

    /** A hook on one class of a package, installed by that package's PackageHook. */
    public interface BarHookCallback {
        String getTargetClassName();

        /**
         * Receives a loaded Class together with the load parameter, preferences and resources that
         * the package-level hooks get.
         */
        void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) throws Throwable;
    }
}
