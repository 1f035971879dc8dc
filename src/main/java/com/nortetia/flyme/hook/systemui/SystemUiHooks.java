/*
 * Dispatches the module's hooks from three Xposed entry points. initZygote runs first: it loads
 * the default preferences and module resources, then sets enabled once from a chain of signature,
 * about-page and license checks, and fills the hook lists only when all of them pass. It then runs
 * each lifecycle hook's initZygote, provided a further license check on the module path also
 * passes. The resource and package-load callbacks do nothing unless enabled is true; otherwise
 * they reload preferences, ask each hook whether it wants the package, and hand the willing hooks
 * the same prefs and resources, logging any hook that throws and carrying on with the rest.
 */
package com.nortetia.flyme.hook.systemui;

import android.content.res.XModuleResources;
import android.os.Build;

import com.nortetia.flyme.common.utils.AppSignatureUtils;
import com.nortetia.flyme.common.utils.DesCipher;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.system.PermissionHook;
import com.nortetia.flyme.hook.system.ToastHook;
import com.nortetia.flyme.hook.system.WindowManagerHook;
import com.nortetia.flyme.hook.homekey.DoubleTapTimeoutHook;
import com.nortetia.flyme.hook.homekey.FingerprintHomeHook;
import com.nortetia.flyme.hook.homekey.HomeKeyDoubleClickHook;
import com.nortetia.flyme.hook.homekey.SmartTouchHook;
import com.nortetia.flyme.hook.launcher.LauncherPackageHook;
import com.nortetia.flyme.hook.launcher.LauncherResourceHook;
import com.nortetia.flyme.hook.caller.CallerIdHook;
import com.nortetia.flyme.hook.resources.BrightnessHook;
import com.nortetia.flyme.hook.resources.StatusBarResourceHook;
import com.nortetia.flyme.hook.resources.StringResourceHook;
import com.nortetia.flyme.hook.resources.ThemeResourceHook;
import com.nortetia.flyme.hook.appearance.DataSwitchHook;
import com.nortetia.flyme.hook.appearance.DateFormatHook;
import com.nortetia.flyme.hook.systemui2.ActivationHook;
import com.nortetia.flyme.hook.systemui2.BackgroundStyleHook;
import com.nortetia.flyme.hook.systemui2.BuildSpoofHook;
import com.nortetia.flyme.hook.systemui2.DpiHook;
import com.nortetia.flyme.hook.systemui2.FontHook;
import com.nortetia.flyme.hook.systemui2.IconHook;
import com.nortetia.flyme.hook.systemui2.NotificationHook;
import com.nortetia.flyme.hook.systemui2.StatusBarColorHook;
import com.nortetia.flyme.hook.systemui2.StatusBarColorHook2;
import com.nortetia.flyme.hook.systemui2.SystemUiHook;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.play.LicenseManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;

public class SystemUiHooks {
    public static String flymeSystemUiPackage = "com.flyme.systemui.";
    public static String systemUiStatusBarPackage = "com.android.systemui.statusbar.";
    public static String statusBarPhonePackage = systemUiStatusBarPackage + "phone.";
    public static String statusBarPolicyPackage = systemUiStatusBarPackage + "policy.";
    /**
     * Filled only by registerHooks. Each list is served by its own callback: lifecycle hooks by
     * initZygote, module hooks by handleLoadPackage, and resource hooks by
     * handleInitPackageResources.
     */
    private static List<HookEntrance.ResourceHook> resourceHooks = new ArrayList<>();
    private static List<HookEntrance.HookModule> loadPackageHooks = new ArrayList<>();
    private static List<HookEntrance.HookLifecycle> packageHooks = new ArrayList<>();
    private static XSharedPreferences prefs;
    private static XModuleResources moduleResources;
    /**
     * Boxed so that null means not decided yet. It is set only inside the null check in initZygote
     * and never recomputed, so registerHooks runs at most once.
     */
    private static Boolean enabled;

    /**
     * The order of the add calls is the order in which the dispatch loops call the hooks. The SDK
     * level decides where some hooks go. Below API 23 (M), StatusBarColorHook, DataSwitchHook and
     * the home-key hook are lifecycle hooks. On M and above, DataSwitchHook and the home-key hook
     * are load-package hooks, and StatusBarColorHook2 is used instead of StatusBarColorHook.
     */
    static void registerHooks() {
        addPackageHook(new ToastHook());
        addPackageHook(new ThemeResourceHook());
        addPackageHook(new IconHook());
        addPackageHook(new BackgroundStyleHook());
        addPackageHook(new DateFormatHook());
        addPackageHook(new DpiHook());
        addPackageHook(new DoubleTapTimeoutHook());
        addPackageHook(new NotificationHook());
        addLoadPackageHook(new SystemUiHook());
        addLoadPackageHook(new LauncherPackageHook());
        addLoadPackageHook(new ActivationHook());
        addLoadPackageHook(new BuildSpoofHook());
        addLoadPackageHook(new FontHook());
        addLoadPackageHook(new SmartTouchHook());
        addLoadPackageHook(new CallerIdHook());
        addLoadPackageHook(new WindowManagerHook());
        addResourceHook(new LauncherResourceHook());
        addResourceHook(new StatusBarResourceHook());
        addResourceHook(new StringResourceHook());
        addResourceHook(new BrightnessHook());
        addLoadPackageHook(new PermissionHook());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            addPackageHook(new StatusBarColorHook());
            addPackageHook(new DataSwitchHook());
            // On Flyme 6 the double-click home hook is chosen, otherwise the fingerprint home
            // hook; the other branch makes the same choice.
            if (FlymeVersion.isFlyme6()) {
                addPackageHook(new HomeKeyDoubleClickHook());
            } else {
                addPackageHook(new FingerprintHomeHook());
            }
        } else {
            addLoadPackageHook(new DataSwitchHook());

            if (FlymeVersion.isFlyme6()) {
                addLoadPackageHook(new HomeKeyDoubleClickHook());
            } else {
                addLoadPackageHook(new FingerprintHomeHook());
            }

            addLoadPackageHook(new StatusBarColorHook2());
        }
    }

    private static void addResourceHook(HookEntrance.ResourceHook hook) {
        resourceHooks.add(hook);
    }

    private static void addLoadPackageHook(HookEntrance.HookModule hook) {
        loadPackageHooks.add(hook);
    }

    private static void addPackageHook(HookEntrance.HookLifecycle hook) {
        packageHooks.add(hook);
    }

    public static void initZygote(IXposedHookZygoteInit.StartupParam startupParam) {
        // A zygote start whose module path lacks the app directory name changes no state, so
        // enabled stays null and both later callbacks stay inactive.
        if (startupParam.modulePath.contains(FileUtils.appDirName)) {
            // prefs and moduleResources are created on the first matching call and reused on later
            // ones.
            prefs = prefs == null ? PreferencesCache.getDefaultPreferences() : prefs;
            prefs.reload();
            final String modulePath = startupParam.modulePath;
            moduleResources = moduleResources == null ? XModuleResources.createInstance(modulePath, null) : moduleResources;
            if (enabled == null) {
                // Because && short-circuits, each check runs only if the earlier ones passed. Any
                // failure leaves enabled false for good and the hook lists empty.
                enabled = AppSignatureUtils.verifySignature(startupParam.modulePath, moduleResources);
                enabled = enabled && AppSignatureUtils.checkAboutHtmlSignature(startupParam.modulePath, moduleResources);
                enabled = (enabled && LicenseManager.decodeLicenseString(prefs, moduleResources, modulePath));
                if (enabled) {
                    registerHooks();
                }
            }
            // Unlike the cached enabled result, checkLicense is evaluated on every call, and it
            // gates only the lifecycle hooks. The resource and load-package dispatch depend on
            // enabled alone.
            if (enabled && checkLicense(moduleResources, modulePath)) {
                for (HookEntrance.HookLifecycle hook : packageHooks) {
                    // The try sits inside the loop, so a throwing hook is logged without stopping
                    // the hooks after it.
                    try {
                        hook.initZygote(startupParam, prefs, moduleResources);
                    } catch (Throwable t) {
                        XposedBridge.log(t);
                    }
                }
            }
        }
    }

    public static void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) {
        // Preferences are reloaded before each callback so the hooks read current settings.
        // canHandlePackage decides which hooks take part. Nothing runs before initZygote has
        // settled enabled.
        if (Boolean.TRUE.equals(enabled)) {
            prefs.reload();
            for (HookEntrance.ResourceHook hook : resourceHooks) {
                // The try also covers canHandlePackage, so a check that throws skips only that
                // hook.
                try {
                    if (hook.canHandlePackage(resparam, prefs, moduleResources)) {
                        hook.handleInitPackageResources(resparam, prefs, moduleResources);
                    }
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            }
        }
    }

    public static void handleLoadPackage(XC_LoadPackage.LoadPackageParam startupParam) {
        // Preferences exist only once initZygote has run, so the reload follows the enabled check.
        if (Boolean.TRUE.equals(enabled)) {
            prefs.reload();
            for (HookEntrance.HookModule hook : loadPackageHooks) {
                try {
                    // An exception from either isTargetPackage or handleLoadPackage is caught per
                    // hook, and the loop continues.
                    if (hook.isTargetPackage(startupParam, prefs, moduleResources)) {
                        hook.handleLoadPackage(startupParam, prefs, moduleResources);
                    }
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            }
        }
    }

    private static boolean checkLicense(XModuleResources moduleResources, String modulePath) {
        // the fourth path segment is "<package>-<n>"; keep the part before the dash
        String strings[] = modulePath.split("/");
        // Example: "/data/app/com.example-1/base.apk" splits into "", "data", "app",
        // "com.example-1", "base.apk", which gives "com.example". A segment without a dash is
        // taken whole, and a shorter path gives an empty name, which fails the checks below.
        String segment = strings.length > 3 ? strings[3] : "";
        String packageName = segment.indexOf("-") < 0 ? segment : segment.substring(0, segment.indexOf("-"));
        // Writes the derived package name to the Xposed log.
        XposedBridge.log(packageName);
        // Both string pairs must pass. The second pair is not checked when the first fails.
        return checkStrings(moduleResources, packageName, R.string.is_buy, R.string.D761E01E90F78)
                && checkStrings(moduleResources, packageName, R.string.un_buy, R.string.A2DA95EF52771);
    }

    /**
     * Runs regString through a DesCipher built from packageName, then passes only when the result
     * differs from the input and its MD5 equals the string stored under destStringId.
     */
    private static boolean checkStrings(XModuleResources moduleResources, String packageName, int srcStringId, int destStringId) {
        String regString = moduleResources.getString(srcStringId);
        DesCipher desCipher = new DesCipher(packageName);
        String decryptString = desCipher.decrypt(regString);
        // The first test rejects a decryption result that is equal to its input.
        return !StringUtils.safeEquals(decryptString, regString) &&
                StringUtils.safeEquals(StringUtils.md5(decryptString), moduleResources.getString(destStringId));
    }
}
