/*
 * Drives each per-app hook of the systemui2 package directly, without the dispatcher. Each test
 * writes preferences and app lists with the HookTests helpers and builds load parameters with app.
 * It asks isTargetPackage which apps a hook chooses, then runs handleLoadPackage, initZygote or
 * installHooks. Finally it calls the hooked framework method through call and checks the effect.
 * The hooks are given their preferences when set up, so every test writes them before creating the
 * hook. Tests that change shared state, such as Build fields or the application's package name,
 * restore it in finally blocks.
 */
package com.nortetia.flyme.hook.systemui2;

import static com.nortetia.flyme.hook.HookTests.appPrefs;
import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.list;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.res.flymetheme.FlymeThemeHelper;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.CompatibilityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.systemui.multiwindow.Utils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AppHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * system true sets only FLAG_SYSTEM in the flags. That flag is the only difference between the
     * system and user cases checked below.
     */
    private static XC_LoadPackage.LoadPackageParam app(String packageName, boolean system) {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        lpparam.classLoader = AppHooksTest.class.getClassLoader();
        lpparam.appInfo = new ApplicationInfo();
        lpparam.appInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return lpparam;
    }

    @Test
    public void buildSpoofGivesTheChosenAppsTheCustomBrandAndModel() throws Exception {
        XSharedPreferences prefs = write(defaultPrefs(), ConstUtils.CUSTOM_BRAND_NAME, "Meizu",
                ConstUtils.CUSTOM_MODEL_NAME, "PRO 7");
        // List entries override the default choice. Value 0 turns the spoof off for the user app
        // com.example.off, and 1 turns it on for the system app com.android.settings.
        write(list(BuildSpoofHook.LIST_NAME), "com.example.off", 0, "com.android.settings", 1);
        BuildSpoofHook hook = new BuildSpoofHook();
        // Without an entry, user apps and SystemUI are chosen, other system apps are not.
        assertTrue(hook.isTargetPackage(app("com.example.user", false), prefs, null));
        assertTrue(hook.isTargetPackage(app(ConstUtils.SYSTEM_UI_PACKAGE_NAME, true), prefs, null));
        // com.android.phone is a system app that is neither SystemUI nor in the list, so it is
        // refused.
        assertFalse(hook.isTargetPackage(app("com.android.phone", true), prefs, null));
        assertFalse(hook.isTargetPackage(app("com.example.off", false), prefs, null));
        assertTrue(hook.isTargetPackage(app("com.android.settings", true), prefs, null));

        // Build.BRAND and Build.MODEL are static and shared by the whole JVM. They are saved here
        // and put back in finally so that later tests see the real values.
        String brand = Build.BRAND;
        String model = Build.MODEL;
        try {
            // For a chosen app, both fields take the values of CUSTOM_BRAND_NAME and
            // CUSTOM_MODEL_NAME.
            hook.handleLoadPackage(app("com.example.user", false), prefs, null);
            assertEquals("Meizu", Build.BRAND);
            assertEquals("PRO 7", Build.MODEL);
        } finally {
            de.robv.android.xposed.XposedHelpers.setStaticObjectField(Build.class, "BRAND", brand);
            de.robv.android.xposed.XposedHelpers.setStaticObjectField(Build.class, "MODEL", model);
        }
    }

    @Test
    public void activationMarksTheModuleActiveInTheAppOnly() {
        ActivationHook hook = new ActivationHook();
        // A package other than the test app's own is refused, so the flag can only be set in that
        // one process.
        assertFalse(hook.isTargetPackage(app("com.example.user", false), null, null));
        XC_LoadPackage.LoadPackageParam own = app(context.getPackageName(), false);
        assertTrue(hook.isTargetPackage(own, null, null));
        // The flag is cleared first, so the later assertTrue proves that handleLoadPackage set it.
        ConstUtils.isActivation = false;
        hook.handleLoadPackage(own, null, null);
        assertTrue(ConstUtils.isActivation);
    }

    @Test
    public void dpiHookGivesTheAppItsOwnDensity() throws Throwable {
        // Writes a density of 320 into the per-app preferences of com.example.dpi.
        write(appPrefs("com.example.dpi"), ConstUtils.APP_CUSTOM_DPI, "320");
        // initZygote gets null for all three arguments, yet 320 is still applied below. The value
        // therefore comes from the per-app file written above.
        new DpiHook().initZygote(null, null, null);
        Resources res = context.getResources();
        // The process of another app.
        context.getApplicationInfo().packageName = "com.example.dpi";
        try {
            // updateConfiguration is run with the resources' own configuration and metrics.
            // Afterwards, both DisplayMetrics.densityDpi and Configuration.densityDpi must read
            // 320.
            call(Resources.class.getMethod("updateConfiguration", Configuration.class, DisplayMetrics.class,
                    CompatibilityInfo.class), res, res.getConfiguration(), res.getDisplayMetrics(), null);
        } finally {
            // The application's ApplicationInfo outlives this test, so its package name is set
            // back even if the call throws.
            context.getApplicationInfo().packageName = context.getPackageName();
        }
        assertEquals(320, res.getDisplayMetrics().densityDpi);
        assertEquals(320, res.getConfiguration().densityDpi);
    }

    @Test
    public void statusBarColorHookColoursOnlyAppsThatKeepItOpen() throws Throwable {
        // Turns the global colour switch on and sets the light colour to #ff102030.
        XSharedPreferences prefs = write(defaultPrefs(), ConstUtils.STATUS_BAR_COLOR, true,
                ConstUtils.STATUS_BAR_LIGHT_COLOR, "#ff102030");
        StatusBarColorHook hook = new StatusBarColorHook();
        hook.initZygote(null, prefs, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // onResume runs again after setup. Afterwards the decor view must carry
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
        call(Activity.class.getDeclaredMethod("onResume"), activity);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // The test app has no per-app settings, so resolveColor with false falls back to the
        // global light colour.
        assertEquals(Integer.valueOf(0xff102030), hook.resolveColor(context.getPackageName(), false));
        // Per-app colours come first; an app that turns the colour off gets none.
        write(appPrefs("com.example.user"), ConstUtils.APP_STATUS_BAR_COLOR, true, ConstUtils.APP_DARK_COLOR, "#ff000001");
        // With the app's own switch on, passing true returns that app's dark colour, #ff000001.
        assertEquals(Integer.valueOf(0xff000001), hook.resolveColor("com.example.user", true));
        write(appPrefs("com.example.off"), ConstUtils.APP_STATUS_BAR_COLOR_OPEN, false);
        // APP_STATUS_BAR_COLOR_OPEN false gives null for that app even though the global switch is
        // on.
        assertEquals(null, hook.resolveColor("com.example.off", false));
    }

    @Test
    public void backgroundStyleLeavesDarkTextWithoutABlackReplacementUnchanged() throws Throwable {
        // Turns the background style on and sets #ff00ff00 as the replacement for white text. No
        // replacement for black text is written.
        new BackgroundStyleHook().initZygote(null, write(defaultPrefs(), ConstUtils.APP_SET_BACKGROUND_OPEN, true,
                ConstUtils.APP_SET_BACKGROUND, true, ConstUtils.APP_REPLACE_WHITE_FONT, "#ff00ff00"), null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onCreate runs again on the set-up activity before the text view is created.
        call(Activity.class.getDeclaredMethod("onCreate", Bundle.class), activity, (Object) null);
        TextView view = new TextView(activity);
        java.lang.reflect.Method setTextColor = TextView.class.getMethod("setTextColor", ColorStateList.class);
        // White text is swapped for the chosen #ff00ff00.
        call(setTextColor, view, ColorStateList.valueOf(Color.WHITE));
        assertEquals(0xff00ff00, view.getCurrentTextColor());
        // Black has no replacement set, so it must come through unchanged.
        call(setTextColor, view, ColorStateList.valueOf(Color.BLACK));
        assertEquals(Color.BLACK, view.getCurrentTextColor());
    }

    @Test
    public void fontHookGivesTheChosenFontToTheAppsTextViews() throws Throwable {
        // Apps listed with "0" or "-1" are refused, as is an app missing from the list. A font
        // name is accepted only when fonts/<name>.ttf exists, so "Kai" qualifies once its file is
        // created below and "Gone" never does.
        write(list(FontHook.LIST_NAME), "com.example.system", "0", "com.example.global", "-1",
                "com.example.kai", "Kai", "com.example.gone", "Gone");
        // Creates the private fonts directory. An empty Kai.ttf placed there is enough for
        // com.example.kai to be chosen.
        File fonts = FileUtils.ensurePrivateDir(null, "fonts", true, false);
        fonts.mkdirs();
        new FileOutputStream(new File(fonts, "Kai.ttf")).close();
        FontHook hook = new FontHook();
        assertFalse(hook.isTargetPackage(app("com.example.system", false), null, null));
        assertFalse(hook.isTargetPackage(app("com.example.global", false), null, null));
        assertFalse(hook.isTargetPackage(app("com.example.none", false), null, null));
        assertFalse(hook.isTargetPackage(app("com.example.gone", false), null, null));
        assertTrue(hook.isTargetPackage(app("com.example.kai", false), null, null));

        hook.handleLoadPackage(app("com.example.kai", false), null, null);
        TextView view = new TextView(context);
        call(TextView.class.getMethod("setTypeface", Typeface.class), view, Typeface.DEFAULT_BOLD);
        // After the hook runs, the typeface passed to setTypeface is replaced by a different one.
        assertTrue(view.getTypeface() != Typeface.DEFAULT_BOLD);
    }

    @Test
    public void iconHookInstallsItsLabelHookWithoutTheFlymeInjector() throws Exception {
        // initZygote may throw NoSuchMethodError partway through. Catching it lets the test check
        // the hooks installed before that point.
        try {
            new IconHook().initZygote(null, write(defaultPrefs()), null);
        } catch (NoSuchMethodError e) {
            // ComponentInfo.loadLabel, the next hook, is gone in API 35; the dispatcher logs this.
        }
        // PackageItemInfo.loadLabel must already be hooked, even though the preferences hold only
        // defaults.
        assertTrue(XposedBridge.getHookedMethods().contains(XposedHelpers.findMethodExact(
                PackageItemInfo.class, "loadLabel", PackageManager.class)));
    }

    @Test
    public void iconHookThemesIconsAtTheDeviceDensityWhenTheFlymeIconIsOff() throws Throwable {
        // Sets the ro.sf.lcd_density property to the resources' current densityDpi.
        ShadowSystemProperties.override("ro.sf.lcd_density", String.valueOf(context.getResources().getDisplayMetrics().densityDpi));
        try {
            new IconHook().initZygote(null, write(defaultPrefs(), ConstUtils.DISABLE_FLYME_ICON, true), null);
        } catch (NoSuchMethodError e) {
            // ComponentInfo.loadLabel, as above.
        }
        Drawable icon = new ColorDrawable();
        // With DISABLE_FLYME_ICON true, makeThemeIcon must return a different drawable from the
        // one it was given.
        assertTrue(icon != call(FlymeThemeHelper.class.getMethod("makeThemeIcon", Resources.class, Drawable.class,
                ApplicationInfo.class), null, context.getResources(), icon, context.getApplicationInfo()));
    }

    @Test
    public void multiWindowListOverridesTheWhiteListOnlyForListedApps() throws Throwable {
        // Lists com.example.game with 1 and com.example.browser with 0.
        write(list("multi_window"), "com.example.game", 1, "com.example.browser", 0);
        // installHooks is applied to the Utils class directly with FORCE_MULTI_WINDOW on. The load
        // parameter and resources are null.
        new MultiWindowHook().installHooks(Utils.class, null, write(defaultPrefs(), ConstUtils.FORCE_MULTI_WINDOW, true), null);
        Utils utils = new Utils();
        java.lang.reflect.Method contains = Utils.class.getMethod("contains", String.class);
        // The app listed with 1 gives true. The app listed with 0 and an unlisted app both give
        // false.
        assertEquals(true, call(contains, utils, "com.example.game"));
        assertEquals(false, call(contains, utils, "com.example.browser"));
        assertEquals(false, call(contains, utils, "com.example.other"));
    }

    @Test
    public void reminderBlackListSilencesTheAppsNotifications() throws Throwable {
        // Puts this app on the reminder black list with value 1.
        write(list("notification_reminder_black_list"), context.getPackageName(), 1);
        new NotificationHook().initZygote(null, write(defaultPrefs(), ConstUtils.NOTIFICATION_REMINDER_OPEN, true), null);
        Notification notification = new Notification();
        notification.sound = Uri.parse("content://sound");
        // A sound is set together with all three defaults, so clearing can be seen on each field.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        call(NotificationManager.class.getMethod("notify", String.class, int.class, Notification.class),
                context.getSystemService(NotificationManager.class), "tag", 1, notification);
        // After notify, the sound must be null and defaults must be 0.
        assertNull(notification.sound);
        assertEquals(0, notification.defaults);
    }
}
