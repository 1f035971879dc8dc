/*
 * Exercises the SystemUiHooks registry behind HookEntrance in four ways: the gate that leaves the
 * module idle, the order in which hook modules register, dispatch to them in that order, and
 * PackageHook's map of one callback per target class. SystemUiHooks keeps its state in static
 * fields: enabled, prefs, moduleResources and three hook lists. The helpers read and write these
 * fields by reflection. reset clears them before every test so that registrations from one test
 * cannot leak into the next. enableBehindTheGate writes the gate fields directly, so dispatch can
 * run without going through initZygote.
 */
package com.nortetia.flyme.hook.systemui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.content.res.XResources;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.homekey.FingerprintHomeHook;
import com.nortetia.flyme.hook.statusbar.PhoneStatusBarHook;
import com.nortetia.flyme.hook.systemui2.ActivationHook;
import com.nortetia.flyme.hook.systemui2.PackageHook;
import com.nortetia.flyme.hook.systemui2.StatusBarColorHook2;
import com.nortetia.flyme.hook.systemui2.SystemUiHook;
import com.nortetia.flyme.xposed.HookEntrance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** The module's entry and dispatch: the gate on this build, then dispatch behind it. */
@RunWith(RobolectricTestRunner.class)
public class SystemUiHooksTest {
    private static final String MODULE_PATH = "/data/app/com.nortetia.flyme.tools-1/base.apk";

    /**
     * Reads a static field of SystemUiHooks by name, overriding private access. Passing null to
     * get works only because the field is static.
     */
    private static Object field(String name) throws Exception {
        Field f = SystemUiHooks.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static field of SystemUiHooks by name. It has the same access override and the same
     * static-only rule as field.
     */
    private static void setField(String name, Object value) throws Exception {
        Field f = SystemUiHooks.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(String name) throws Exception {
        // The named field must hold a List, or this unchecked cast throws ClassCastException.
        return (List<Object>) field(name);
    }

    @Before
    public void reset() throws Exception {
        // Setting enabled back to null lets the gate test see it become FALSE. prefs and
        // moduleResources are not reset and keep whatever the last test wrote.
        setField("enabled", null);
        // Emptying all three lists means registerHooks and the fake modules below start from an
        // empty registry.
        list("resourceHooks").clear();
        list("loadPackageHooks").clear();
        list("packageHooks").clear();
    }

    /**
     * Builds a load parameter with only a package name and this test's class loader, so any class
     * a hook looks up is resolved on the test classpath.
     */
    private static XC_LoadPackage.LoadPackageParam load(String packageName) {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        lpparam.classLoader = SystemUiHooksTest.class.getClassLoader();
        return lpparam;
    }

    private static XC_InitPackageResources.InitPackageResourcesParam resources(String packageName) {
        XC_InitPackageResources.InitPackageResourcesParam resparam = new XC_InitPackageResources.InitPackageResourcesParam();
        resparam.packageName = packageName;
        // XResources wraps the Robolectric application's Resources for the resource-hook path.
        resparam.res = new XResources(RuntimeEnvironment.getApplication().getResources());
        return resparam;
    }

    @Test
    public void gateRefusesOnThisBuildAndTheModuleStaysQuiet() throws Throwable {
        // This is a snapshot of every method hooked so far. If the final equality check passes,
        // nothing was hooked while the gate refused.
        java.util.Set<?> hookedBefore = XposedBridge.getHookedMethods();
        HookEntrance entrance = new HookEntrance();
        // before initZygote, and with a module path that isn't /data/app/<pkg>-N/...
        entrance.handleInitPackageResources(resources(ConstUtils.SYSTEM_UI_PACKAGE_NAME));
        entrance.handleLoadPackage(load(ConstUtils.SYSTEM_UI_PACKAGE_NAME));
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        // This path has no -N suffix after the package directory.
        startup.modulePath = "/data/app/com.nortetia.flyme.tools/base.apk";
        entrance.initZygote(startup);
        // After both initZygote calls, enabled must be FALSE and no package or load-package hooks
        // may be registered.
        startup.modulePath = MODULE_PATH;
        entrance.initZygote(startup);

        assertEquals(Boolean.FALSE, field("enabled"));
        assertTrue(list("packageHooks").isEmpty());
        assertTrue(list("loadPackageHooks").isEmpty());
        // Dispatch calls made after the refusal must still hook nothing, which the comparison with
        // the snapshot checks.
        entrance.handleInitPackageResources(resources(ConstUtils.SYSTEM_UI_PACKAGE_NAME));
        entrance.handleLoadPackage(load(ConstUtils.SYSTEM_UI_PACKAGE_NAME));
        assertEquals(hookedBefore, XposedBridge.getHookedMethods());
    }

    /**
     * Opens the gate by writing the three fields dispatch reads: enabled TRUE, the cached default
     * preferences, and module resources created from MODULE_PATH.
     */
    private static void enableBehindTheGate() throws Exception {
        setField("enabled", Boolean.TRUE);
        setField("prefs", PreferencesCache.getDefaultPreferences());
        setField("moduleResources", XModuleResources.createInstance(MODULE_PATH, null));
    }

    @Test
    public void registrationOrderAndDispatchToTheRealHooks() throws Throwable {
        // The asserts that follow pin the order: SystemUiHook first, ActivationHook third, and
        // FingerprintHomeHook then StatusBarColorHook2 last. Reordering registration breaks this
        // test.
        SystemUiHooks.registerHooks();
        List<Object> modules = list("loadPackageHooks");
        assertTrue(modules.get(0) instanceof SystemUiHook);
        assertTrue(modules.get(2) instanceof ActivationHook);
        // from API 23 on: the data switch, then the home key, then the status bar colour at package load
        assertTrue(modules.get(modules.size() - 2) instanceof FingerprintHomeHook);
        assertTrue(modules.get(modules.size() - 1) instanceof StatusBarColorHook2);
        // Exactly four resource hooks are expected after registration.
        assertEquals(4, list("resourceHooks").size());

        enableBehindTheGate();
        // The flag is cleared first, so the assertTrue below can only pass if dispatch reached
        // ActivationHook for the module's own package.
        ConstUtils.isActivation = false;
        SystemUiHooks.handleLoadPackage(load("com.nortetia.flyme.tools"));
        assertTrue("ActivationHook ran in the app's process", ConstUtils.isActivation);
    }

    @Test
    public void dispatchFollowsRegistrationOrderAndOutlivesAThrowingHook() throws Throwable {
        // Records which fake modules ran handleLoadPackage, and in what order.
        final List<String> calls = new ArrayList<>();
        List<Object> modules = list("loadPackageHooks");
        // Four modules are appended to the list emptied by reset. "other" declines the package,
        // "throws" fails while handling it, and the other two accept and return normally.
        for (final String name : new String[]{"first", "other", "throws", "last"}) {
            modules.add(new HookEntrance.HookModule() {
                @Override
                public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
                    // Only "other" answers false, so its handleLoadPackage must never run.
                    return !name.equals("other");
                }

                @Override
                public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
                    calls.add(name);
                    if (name.equals("throws")) {
                        throw new IllegalStateException("hook failed");
                    }
                }
            });
        }
        enableBehindTheGate();
        // The fake modules ignore the package name. The expected [first, throws, last] shows three
        // things: registration order is kept, "other" is skipped, and the exception does not stop
        // "last".
        SystemUiHooks.handleLoadPackage(load("android"));
        assertEquals("[first, throws, last]", calls.toString());
        // The exception is expected in XposedBridge's log rather than being thrown out of
        // handleLoadPackage.
        assertTrue(XposedBridge.getLog().contains("java.lang.IllegalStateException: hook failed"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void systemUiHookKeepsOneCallbackPerTargetClassTheLaterWins() throws Throwable {
        // Reads PackageHook's private map, keyed by target class name, from a new SystemUiHook.
        // This checks that the PhoneStatusBar class maps to a PhoneStatusBarHook.
        Field hooksField = PackageHook.class.getDeclaredField("hooks");
        hooksField.setAccessible(true);
        Map<String, HookEntrance.BarHookCallback> hooks = (Map<String, HookEntrance.BarHookCallback>) hooksField.get(new SystemUiHook());
        assertTrue(hooks.get(SystemUiHooks.statusBarPhonePackage + "PhoneStatusBar") instanceof PhoneStatusBarHook);

        final List<String> installed = new ArrayList<>();
        PackageHook packageHook = new PackageHook("com.example");
        // Both callbacks name the same class, String, so the map keeps only one entry for it.
        for (final String name : new String[]{"earlier", "later"}) {
            packageHook.addHook(new HookEntrance.BarHookCallback() {
                @Override
                public String getTargetClassName() {
                    return "java.lang.String";
                }

                @Override
                public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
                    // The class handed to installHooks must be the one resolved from the name
                    // through the load parameter's class loader.
                    assertSame(String.class, clazz);
                    installed.add(name);
                }
            });
        }
        enableBehindTheGate();
        // A PackageHook made for com.example does not accept any other package.
        assertFalse(packageHook.isTargetPackage(load("android"), null, null));
        packageHook.handleLoadPackage(load("com.example"), PreferencesCache.getDefaultPreferences(),
                XModuleResources.createInstance(MODULE_PATH, null));
        // Only "later" ran, so adding a callback for a class already in the map replaces the
        // earlier callback.
        assertEquals("[later]", installed.toString());
    }
}
