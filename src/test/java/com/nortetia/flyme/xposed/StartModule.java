/*
 * Loads the module class named on the first line of the xposed_init asset and drives it as the
 * Xposed framework would under Robolectric. It calls initZygote once, then for each of three
 * packages runs the resources hook before the package-load hook, and finally prints the log lines
 * and hooked members that XposedBridge keeps. The module must implement all three hook interfaces,
 * or the matching cast fails with ClassCastException.
 */
package com.nortetia.flyme.xposed;

import android.app.Application;
import android.content.res.XResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Member;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's start, not a test (the suite does not run it): does the Xposed framework's part and
 * no more, then prints what the module did (its log lines and the methods it hooked).
 * mvn -o -q test -Dtest=StartModule
 */
@RunWith(RobolectricTestRunner.class)
public class StartModule {
    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        String entry;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            // An empty asset makes readLine return null, so this line throws NullPointerException;
            // trim drops stray spaces or a carriage return around the class name.
            entry = in.readLine().trim();
        }
        // newInstance needs a public no-argument constructor on the module class.
        Object module = Class.forName(entry).newInstance();

        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        // No APK is installed here. If a module opens its resources from this path and
        // addAssetPath fails, XModuleResources.createInstance falls back to the application's own
        // resources.
        startup.modulePath = "/data/app/" + app.getPackageName() + "-1/base.apk";
        ((IXposedHookZygoteInit) module).initZygote(startup);
        for (String pkg : new String[]{"com.android.systemui", "com.meizu.flyme.launcher", "android"}) {
            XC_InitPackageResources.InitPackageResourcesParam resparam = new XC_InitPackageResources.InitPackageResourcesParam();
            resparam.packageName = pkg;
            // Each package gets a fresh XResources, so replacements recorded for one package don't
            // carry over to the next.
            resparam.res = new XResources(app.getResources());
            ((IXposedHookInitPackageResources) module).handleInitPackageResources(resparam);
            XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
            lpparam.packageName = pkg;
            // Every package is given the test's own class loader, so the module's class lookups
            // resolve against the test classpath.
            lpparam.classLoader = app.getClassLoader();
            ((IXposedHookLoadPackage) module).handleLoadPackage(lpparam);
        }

        // XposedBridge keeps its log and hooks in static fields, so these counts cover everything
        // done in this JVM so far.
        System.out.println("== " + entry + ": " + XposedBridge.getLog().size() + " log lines");
        for (String line : XposedBridge.getLog()) {
            System.out.println("  " + line);
        }
        System.out.println("== hooked methods: " + XposedBridge.getHookedMethods().size());
        for (Member member : XposedBridge.getHookedMethods()) {
            System.out.println("  " + member);
        }
    }
}
