package com.nortetia.flyme.xposed;

import android.content.SharedPreferences;
import android.content.res.Resources;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's entry, named in assets/xposed_init, and the interfaces the hooks implement. The
 * dispatcher hands each hook the module's XSharedPreferences and XModuleResources.
 */
public class HookEntrance {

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
        boolean canHandlePackage(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences prefs, Resources res);

        void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences prefs, Resources res) throws Throwable;
    }

    /** A hook on one class of a package, installed by that package's PackageHook. */
    public interface BarHookCallback {
        String getTargetClassName();

        void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) throws Throwable;
    }
}
