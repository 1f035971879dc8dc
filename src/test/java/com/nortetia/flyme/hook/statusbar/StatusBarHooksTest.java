/*
 * Exercises the SystemUI status bar hooks end to end inside Robolectric, with no device involved.
 * Each test writes the settings and list files the hooks read into a temporary data folder,
 * installs one hook on the class it targets, resolved through the test's own class loader, and
 * then calls the hooked methods through XposedBridge.callHooked. It asserts on the views, flags,
 * broadcasts and fields that change as a result. The @Before method clears the global hook table
 * and the cached singletons, so every test starts with only the hooks and settings it sets up
 * itself.
 */
package com.nortetia.flyme.hook.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.XResources;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.statusbar.StatusBarIcon;
import com.android.systemui.statusbar.BaseStatusBar;
import com.android.systemui.statusbar.SignalClusterView;
import com.android.systemui.statusbar.StatusBarIconView;
import com.android.systemui.statusbar.phone.KeyguardStatusBarView;
import com.android.systemui.statusbar.phone.PhoneStatusBar;
import com.android.systemui.statusbar.phone.PhoneStatusBarView;
import com.android.systemui.statusbar.phone.StatusBarHeaderView;
import com.android.systemui.statusbar.policy.HeadsUpNotificationView;
import com.android.systemui.statusbar.policy.NetworkControllerImpl;
import com.flyme.systemui.FlymeBatteryMeterView;
import com.flyme.systemui.statusbar.ext.FlymeStatusBarPluginImpl;
import com.flyme.systemui.statusbar.phone.MeizuCustomizedIcons;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.resources.StatusBarResourceHook;
import com.nortetia.flyme.hook.resources.StringResourceHook;
import com.nortetia.flyme.hook.controls.OperatorNameView;
import com.nortetia.flyme.hook.notification.NotificationCounter;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;
import com.nortetia.flyme.theme.ZipThemeTest;
import com.nortetia.flyme.tools.policy.FlashLight;
import com.nortetia.flyme.tools.policy.FlashLightController;
import com.nortetia.flyme.tools.policy.FlashLightFactory;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The status bar hooks behind the gate: each is created as SystemUiHook registers it, installed on
 * a class standing for its SystemUI target, and driven through the Xposed stand-in, reading the
 * settings file the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarHooksTest {
    /**
     * A fresh folder for each test, so settings, icon files and theme zips written by one test are
     * never read by another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private File realData;
    /**
     * The single Robolectric application; hooks that send broadcasts or start receivers use it,
     * which is why the tests inspect its shadow.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test and must finish before any hook is installed, because installHooks
     * adds to the same static XposedBridge table that is cleared here.
     */
    @Before
    public void useDataFolder() {
        realData = Environment.getDataDirectory();
        // Points Environment's data directory at the temporary folder, so files that FileUtils
        // places under the data directory are written to and read from the per-test folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data.getRoot());
        // Empties the global hook table; without this, hooks installed by an earlier test would
        // also run on every callHooked made by this one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(XposedBridge.class, "hooks").clear();
        // Drops the cached default preferences and the ShareManager singleton so that no settings
        // or receivers from an earlier test carry over.
        ReflectionHelpers.setStaticField(PreferencesCache.class, "defaultPreferences", null);
        ReflectionHelpers.setStaticField(ShareManager.class, "instance", null);
    }

    @After
    public void restoreDataFolder() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", realData);
    }

    /** Writes the app's settings file as SharedPreferences does and returns it as the hooks read it. */
    static XSharedPreferences settings(Object... keyValues) throws IOException {
        // The main settings file is named by appending DEF_PREFERENCES to FileUtils.appDirName, so
        // each call replaces the whole file and any key not passed is dropped.
        return prefsFile(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, keyValues);
    }

    /** Writes one of the app's settings files (e.g. a white list) under the name the hooks read. */
    static XSharedPreferences prefsFile(String name, Object... keyValues) throws IOException {
        // The file goes into FileUtils' preferences directory with the ".xml" suffix that
        // SharedPreferences uses, and the parent directories are created because the temporary
        // folder starts out empty.
        File file = new File(FileUtils.getPrefsDataDir(), name + ".xml");
        file.getParentFile().mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        // Arguments come in key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1. Keys and string values are copied in as
        // written, so callers pass plain text only.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // The value's Java type picks the element: a String becomes a string entry, a Boolean
            // a boolean entry, and anything else an int entry. For example ("heads_up_white_list",
            // "com.example.chat", 1) becomes an int named com.example.chat with value 1.
            if (value instanceof String) {
                xml.append("<string name=\"").append(keyValues[i]).append("\">").append(value).append("</string>\n");
            } else {
                xml.append('<').append(value instanceof Boolean ? "boolean" : "int").append(" name=\"").append(keyValues[i])
                        .append("\" value=\"").append(value).append("\" />\n");
            }
        }
        // The writer has to be closed, and so flushed, before the file is loaded below; otherwise
        // the loader could see an empty or partial map.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml.append("</map>\n").toString());
        }
        // Loads the file through PreferencesCache, the same way the hooks load it, so the returned
        // object matches what they see.
        return PreferencesCache.loadPreferences(file);
    }

    /**
     * Builds the load parameters a hook receives for SystemUI. The class loader is the test's own,
     * so target class names resolve to the classes on the test classpath.
     */
    static XC_LoadPackage.LoadPackageParam systemUi() {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = ConstUtils.SYSTEM_UI_PACKAGE_NAME;
        lpparam.classLoader = StatusBarHooksTest.class.getClassLoader();
        lpparam.appInfo = new ApplicationInfo();
        // getMeizuCustomizedIcon in customNotificationIconReplacesTheAppsIcon expects this exact
        // id back, so the two values must stay equal.
        lpparam.appInfo.icon = 0x7f020001;
        return lpparam;
    }

    /**
     * Resolves the hook's own target class name instead of naming the class in each test, so a
     * test keeps following the hook if its target changes.
     */
    private static Class<?> target(HookEntrance.BarHookCallback hook) {
        return XposedHelpers.findClass(hook.getTargetClassName(), StatusBarHooksTest.class.getClassLoader());
    }

    /**
     * getDeclaredMethod finds only methods declared on c itself and not inherited ones, which is
     * why shouldInterrupt is looked up on BaseStatusBar rather than PhoneStatusBar.
     */
    private static Member method(Class<?> c, String name, Class<?>... types) throws NoSuchMethodException {
        return c.getDeclaredMethod(name, types);
    }

    private static StatusBarIcon icon(String pkg) {
        // Builds a status bar icon for a package with user 0, icon level 1 and the first Type
        // constant; only the package and the visible flag matter to the tests.
        return new StatusBarIcon(pkg, UserHandle.getUserHandleForUid(0), 1, 0, 0, "", StatusBarIcon.Type.values()[0]);
    }

    /**
     * Sends the settings-change broadcast that the settings screen sends, carrying the key as
     * "name" and the new text as "value".
     */
    private void broadcast(String key, String value) {
        // The permission is granted to the application before sending, so the permission-guarded
        // change action gets delivered to ShareManager's receiver.
        shadowOf(context).grantPermissions(ShareManager.CONFIG_PERMISSION);
        context.sendBroadcast(new Intent(ShareManager.CHANGE_ACTION).putExtra("name", key).putExtra("value", value));
        // Idling the main looper delivers the queued broadcast before returning, so the assertion
        // that follows already sees the change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customNotificationIconReplacesTheAppsIcon() throws Throwable {
        // With NOTIFICATION_HIDE_ICON_OPEN on, getIcon is expected to prefer a per-package image
        // file over the icon SystemUI built.
        StatusBarIconHook hook = new StatusBarIconHook();
        Class<?> iconView = target(hook);
        hook.installHooks(iconView, systemUi(), settings(ConstUtils.NOTIFICATION_HIDE_ICON_OPEN, true), null);

        // Writes a 24 by 24 red PNG at the path FileUtils gives for com.example.chat, so only that
        // package has an icon file.
        File png = FileUtils.getNotificationFile("com.example.chat");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Member getIcon = method(iconView, "getIcon", Context.class, StatusBarIcon.class);
        // getIcon is static, so the receiver is null; the returned drawable is 24 pixels wide and
        // is not the ColorDrawable that the unhooked method returns, which shows it came from the
        // file.
        Drawable custom = (Drawable) XposedBridge.callHooked(getIcon, null, context, icon("com.example.chat"));
        assertFalse(custom instanceof ColorDrawable);
        assertEquals(24, custom.getIntrinsicWidth());
        // An app without an icon file keeps its own.
        Drawable stock = (Drawable) XposedBridge.callHooked(getIcon, null, context, icon("com.example.mail"));
        assertEquals(StatusBarIconView.STOCK_COLOR, ((ColorDrawable) stock).getColor());

        // Flyme is told the app's icon is customized, and given the placeholder id.
        assertEquals(true, XposedBridge.callHooked(method(MeizuCustomizedIcons.class, "isMeizuCustomizedIcon", String.class), null, "com.example.chat"));
        assertEquals(false, XposedBridge.callHooked(method(MeizuCustomizedIcons.class, "isMeizuCustomizedIcon", String.class), null, "com.example.mail"));
        // The id returned is the appInfo.icon set in systemUi(), whatever the incoming default (0
        // here).
        assertEquals(0x7f020001, XposedBridge.callHooked(method(MeizuCustomizedIcons.class, "getMeizuCustomizedIcon", String.class, int.class), null, "com.example.chat", 0));
    }

    @Test
    public void headsUpTextTakesTheChosenColour() throws Throwable {
        // With HEADS_UP_FORCED_OPEN on and HEADS_UP_TEXT_COLOR set to a colour string, the title
        // text is expected to take that colour; "#FF00FF00" parses to Color.GREEN.
        HeadsUpColorHook hook = new HeadsUpColorHook();
        Class<?> viewClass = target(hook);
        XSharedPreferences prefs = settings(ConstUtils.HEADS_UP_FORCED_OPEN, true, ConstUtils.HEADS_UP_TEXT_COLOR, "#FF00FF00");
        hook.installHooks(viewClass, systemUi(), prefs, null);

        HeadsUpNotificationView view = new HeadsUpNotificationView(context);
        // onAttachedToWindow is called before showNotification, matching the order in which the
        // view is used.
        XposedBridge.callHooked(method(viewClass, "onAttachedToWindow"), view);
        HeadsUpNotificationView.Entry entry = new HeadsUpNotificationView.Entry();
        entry.row = new LinearLayout(context);
        // The TextView sits two layouts down inside the row, so the colour has to be applied
        // through nested children and not only to the row's direct children.
        LinearLayout inner = new LinearLayout(context);
        TextView title = new TextView(context);
        inner.addView(title);
        entry.row.addView(inner);
        Member show = method(viewClass, "showNotification", HeadsUpNotificationView.Entry.class);
        // showNotification still returns true, so the hook lets the heads-up through while
        // recolouring it.
        assertEquals(true, XposedBridge.callHooked(show, view, entry));
        assertEquals(Color.GREEN, title.getCurrentTextColor());
    }

    @Test
    public void headsUpTextTakesTheThemesOwnColour() throws Throwable {
        // Makes AsyncTasks run at once on the calling thread, so a theme loaded in the background
        // is ready before the assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The theme is a zip named blue.zip under the heads-up theme folder; its theme.properties
        // sets text_color=#ff0000ff, which is Color.BLUE.
        File zip = new File(FileUtils.getExternalAppDir("status_bar/headsUp", false), "blue.zip");
        zip.getParentFile().mkdirs();
        ZipThemeTest.zip(zip, "preview.png", ZipThemeTest.png(30, 20), "background.png", ZipThemeTest.png(12, 8),
                "theme.properties", "text_color=#ff0000ff\n");
        HeadsUpColorHook hook = new HeadsUpColorHook();
        Class<?> viewClass = target(hook);
        // HEADS_UP_TEXT_COLOR "1" together with HEADS_UP_BACKGROUND "blue" makes the test expect
        // the text colour from that theme, not from the settings.
        hook.installHooks(viewClass, systemUi(), settings(ConstUtils.HEADS_UP_FORCED_OPEN, true,
                ConstUtils.HEADS_UP_TEXT_COLOR, "1", ConstUtils.HEADS_UP_BACKGROUND, "blue"), null);

        HeadsUpNotificationView view = new HeadsUpNotificationView(context);
        XposedBridge.callHooked(method(viewClass, "onAttachedToWindow"), view);
        HeadsUpNotificationView.Entry entry = new HeadsUpNotificationView.Entry();
        entry.row = new LinearLayout(context);
        TextView title = new TextView(context);
        entry.row.addView(title);
        XposedBridge.callHooked(method(viewClass, "showNotification", HeadsUpNotificationView.Entry.class), view, entry);
        assertEquals(Color.BLUE, title.getCurrentTextColor());
    }

    @Test
    public void batteryTextFollowsTheFormatAndTheThemeDrawsTheMeter() throws Throwable {
        // The battery theme zip holds per-level images; battery_100.png is 11 by 20 while the
        // others are 10 by 20, so the measured width shows which image set the size.
        File zip = new File(FileUtils.getExternalAppDir("status_bar/battery", false), "green.zip");
        zip.getParentFile().mkdirs();
        ZipThemeTest.zip(zip, "battery_20.png", ZipThemeTest.png(10, 20), "battery_100.png", ZipThemeTest.png(11, 20),
                "stat_sys_battery.png", ZipThemeTest.png(10, 20));
        BatteryMeterHook hook = new BatteryMeterHook();
        Class<?> meter = target(hook);
        // Format type "2" wraps the level in the configured left and right strings: level 57
        // becomes "[" + 57 + "]" = "[57]".
        hook.installHooks(meter, systemUi(), settings(ConstUtils.SB_BATTERY_FORMAT_TYPE, "2",
                ConstUtils.SB_BATTERY_FORMAT_LEFT, "[", ConstUtils.SB_BATTERY_FORMAT_RIGHT, "]",
                ConstUtils.SB_BATTERY_ICON, "green"), null);

        FlymeBatteryMeterView view = new FlymeBatteryMeterView(context);
        TextView percent = new TextView(context);
        // The calls run in view order: attach, then hand over the percent TextView, then report a
        // level, so the hook already has the view when the level arrives.
        XposedBridge.callHooked(method(meter, "onAttachedToWindow"), view);
        XposedBridge.callHooked(method(meter, "setBatteryPercentView", TextView.class), view, percent);
        XposedBridge.callHooked(method(meter, "onBatteryLevelChanged", int.class, boolean.class, int.class), view, 57, false, 2);
        assertEquals("[57]", percent.getText().toString());
        // A change on the settings screen reaches the attached meter at once.
        broadcast(ConstUtils.SB_BATTERY_FORMAT_TYPE, "1");
        assertEquals("57%", percent.getText().toString());

        // The theme's full level image (11 x 20) sets the meter's size and replaces the stock drawing.
        XposedBridge.callHooked(method(meter, "onMeasure", int.class, int.class), view,
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(22, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
        XposedBridge.callHooked(method(meter, "draw", Canvas.class), view, new Canvas(Bitmap.createBitmap(22, 40, Bitmap.Config.ARGB_8888)));
        // stockDrawn stays false, so the hooked draw did not run the original drawing.
        assertFalse(view.stockDrawn);
    }

    /** Flyme's notification filter: intercepted notifications are kept off the shade. */
    public static class Filter {
        /**
         * true keeps the notification off the shade; the tests set it first and then check whether
         * the hook changed it.
         */
        public boolean intercept;
    }

    /** A posted notification as Flyme's SystemUI sees it, with its filter and score. */
    public static class FlymeNotification extends StatusBarNotification {
        public Filter filter = new Filter();
        /**
         * A higher score is what shouldInterrupt weighs; the heads-up test gives a black-listed
         * app 30 and expects no heads-up all the same.
         */
        public int score;

        FlymeNotification(String pkg, int id, Notification notification) {
            // The uid is 10000 + id (id 1 gives uid 10001) with user 0 and tag null, so the key
            // that removeNotification takes is fixed by package, id and uid.
            super(pkg, pkg, id, null, 10000 + id, 0, notification, UserHandle.getUserHandleForUid(0), null, 0);
        }
    }

    /**
     * number becomes the badge count; a notification that is not clearable is flagged
     * FLAG_ONGOING_EVENT.
     */
    private static Notification notification(int number, boolean clearable) {
        Notification n = new Notification();
        n.number = number;
        n.flags = clearable ? 0 : Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    /**
     * Installs PhoneStatusBarHook with these settings and returns a bar whose mContext is the test
     * application, so broadcasts the hook sends show up on that application's shadow.
     */
    private PhoneStatusBar statusBar(Object... settings) throws Throwable {
        PhoneStatusBarHook hook = new PhoneStatusBarHook();
        Class<?> bar = target(hook);
        hook.installHooks(bar, systemUi(), settings(settings), null);
        PhoneStatusBar statusBar = new PhoneStatusBar();
        statusBar.mContext = context;
        return statusBar;
    }

    @Test
    public void barTextsAreStyledOnASystemUiLackingSomeOfThem() {
        // No clock, battery percent or rate view here: the operator name is styled all the same.
        StatusBarIconLayout bar = new StatusBarIconLayout(new LinearLayout(context));
        float size = bar.getOperatorNameView().getTextSize();
        // The third argument is treated as a percentage of the current size: 50 turns a size s
        // into s * 50 / 100 = s / 2.
        bar.applyStylesToTexts(null, null, 50);
        assertEquals(size / 2, bar.getOperatorNameView().getTextSize(), 0.01f);
    }

    @Test
    public void hiddenSystemIconsAreNotShown() throws Throwable {
        // Hides the alarm and GPS icons by setting; bluetooth has no such setting and is used to
        // show that other icons stay visible.
        PhoneStatusBar bar = statusBar(ConstUtils.STATUS_BAR_HIDE_ALARM, true, ConstUtils.STATUS_BAR_HIDE_GPS, true);
        Member addIcon = method(PhoneStatusBar.class, "addIcon", String.class, int.class, int.class, StatusBarIcon.class);
        StatusBarIcon alarm = icon("android");
        StatusBarIcon location = icon("android");
        StatusBarIcon bluetooth = icon("android");
        // Icons are matched by slot name: "alarm_clock" goes through addIcon and "location"
        // through updateIcon with a null old icon, and both paths must hide them.
        XposedBridge.callHooked(addIcon, bar, "alarm_clock", 0, 0, alarm);
        XposedBridge.callHooked(method(PhoneStatusBar.class, "updateIcon", String.class, int.class, int.class, StatusBarIcon.class, StatusBarIcon.class),
                bar, "location", 0, 0, null, location);
        XposedBridge.callHooked(addIcon, bar, "bluetooth", 0, 0, bluetooth);
        assertFalse(alarm.visible);
        assertFalse(location.visible);
        assertTrue(bluetooth.visible);
    }

    @Test
    public void notificationListsInterceptBadgeAndWakeTheKeyguard() throws Throwable {
        // The white-list and black-list files are keyed by package name with an int value;
        // interception type "2" is run here with both lists present.
        prefsFile("notification_interception_white_list", "com.example.chat", 1);
        prefsFile("notification_interception_black_list", "com.example.ads", 1);
        prefsFile("app_badges_white_list", "com.example.chat", 1);
        prefsFile("keyguard_notification_white_list", "com.example.chat", 1);
        PhoneStatusBar bar = statusBar(ConstUtils.NOTIFICATION_INTERCEPTION_TYPE, "2", ConstUtils.LAUNCHER_SHOW_BADGES, true,
                ConstUtils.KEYGUARD_NOTIFICATION_FORCED_OPEN, true);
        Member add = method(PhoneStatusBar.class, "addNotification", StatusBarNotification.class, RankingMap.class);
        // chat starts intercepted and has 3 pending items; ads and mail start not intercepted.
        FlymeNotification chat = new FlymeNotification("com.example.chat", 1, notification(3, true));
        chat.filter.intercept = true;
        FlymeNotification ads = new FlymeNotification("com.example.ads", 2, notification(0, true));
        FlymeNotification mail = new FlymeNotification("com.example.mail", 3, notification(2, true));
        XposedBridge.callHooked(add, bar, chat, null);
        XposedBridge.callHooked(add, bar, ads, null);
        XposedBridge.callHooked(add, bar, mail, null);

        // The white-listed app is released, the black-listed one is intercepted and an unlisted
        // one keeps its flag, so only listed packages are changed.
        assertFalse(chat.filter.intercept);
        assertTrue(ads.filter.intercept);
        assertFalse(mail.filter.intercept);
        // Only the white-listed app shows on the keyguard, and only it gets a badge.
        assertTrue((chat.getNotification().flags & 0x4000000) != 0);
        assertEquals(0, mail.getNotification().flags & 0x4000000);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // The last broadcast after all three adds is the count change for chat, the only
        // badge-listed app, carrying its number 3; mail's number 2 is never broadcast.
        Intent count = sent.get(sent.size() - 1);
        assertEquals(NotificationCounter.ACTION_COUNT_CHANGED, count.getAction());
        assertEquals("com.example.chat", count.getStringExtra("packageName"));
        assertEquals(3, count.getIntExtra("number", 0));

        // Removing chat by its key sends two broadcasts in order: the count drops to 0, then the
        // list of apps with notifications, which is now empty.
        XposedBridge.callHooked(method(PhoneStatusBar.class, "removeNotification", String.class, RankingMap.class), bar, chat.getKey(), null);
        sent = shadowOf(context).getBroadcastIntents();
        assertEquals(0, sent.get(sent.size() - 2).getIntExtra("number", -1));
        assertEquals(NotificationCounter.ACTION_APP_COUNT_LIST, sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).getStringArrayListExtra("appsNotify").isEmpty());
    }

    @Test
    public void headsUpFollowsTheAppListAndTheDecaySetting() throws Throwable {
        // In this list chat has the value 1 and ads -1; the test expects heads-up for chat and
        // none for ads even though ads scores 30.
        prefsFile("heads_up_white_list", "com.example.chat", 1, "com.example.ads", -1);
        PhoneStatusBar bar = statusBar(ConstUtils.HEADS_UP_FORCED_OPEN, true, ConstUtils.HEADS_UP_DECAY_MS, "3000");
        Member shouldInterrupt = method(BaseStatusBar.class, "shouldInterrupt", StatusBarNotification.class);
        FlymeNotification chat = new FlymeNotification("com.example.chat", 1, notification(1, true));
        FlymeNotification ads = new FlymeNotification("com.example.ads", 2, notification(1, true));
        ads.score = 30;
        assertEquals(true, XposedBridge.callHooked(shouldInterrupt, bar, chat));
        assertEquals(0, chat.score);
        assertEquals(false, XposedBridge.callHooked(shouldInterrupt, bar, ads));

        // A configuration change makes the hook read HEADS_UP_DECAY_MS, so "3000" becomes a 3000
        // ms decay on the bar.
        XposedBridge.callHooked(method(PhoneStatusBar.class, "onConfigurationChanged", Configuration.class), bar, new Configuration());
        assertEquals(3000, bar.mHeadsUpNotificationDecay);
    }

    @Test
    public void theDefaultDecayKeepsTheSystemsHeadsUpTime() throws Throwable {
        PhoneStatusBar bar = statusBar();
        // With no decay setting, resetting the timer leaves the bar at 5000, the decay the test
        // expects from SystemUI itself.
        XposedBridge.callHooked(method(PhoneStatusBar.class, "resetHeadsUpDecayTimer"), bar);
        assertEquals(5000, bar.mHeadsUpNotificationDecay);
    }

    /**
     * Builds a connected 4G mobile controller whose subscription has the given slot and id and
     * whose network name is the carrier name.
     */
    private static NetworkControllerImpl.MobileSignalController sim(int slot, int subId, String name) {
        NetworkControllerImpl.MobileSignalController sim = new NetworkControllerImpl.MobileSignalController();
        sim.mSubscriptionInfo = SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(slot).buildSubscriptionInfo();
        sim.mCurrentState.connected = true;
        sim.mNetworkType = "NETWORK_TYPE_4G";
        sim.networkName = name;
        return sim;
    }

    @Test
    public void operatorNameTakesTheCustomNameAndTheDataTypeReportedBySignalIcons() throws Throwable {
        XSharedPreferences prefs = settings(ConstUtils.SB_REPLACE_OPERATOR_NAME, true, ConstUtils.SB_CUSTOM_FIRST_OPERATOR_NAME, "Home",
                ConstUtils.SB_HIDE_SIM2_OPERATOR_NAME, true, ConstUtils.SB_CUSTOM_OPERATOR_SEPARATOR, "|",
                ConstUtils.SB_OPERATOR_NAME_ADD_TYPE, true, ConstUtils.SB_OPERATOR_NAME_ADD_ONLY_DATA, true);
        // As SystemUiHook registers them: the signal hook reports to the operator name hook.
        OperatorNameHook operatorNameHook = new OperatorNameHook();
        SignalIconHook signalIconHook = new SignalIconHook();
        signalIconHook.setListener(operatorNameHook);
        operatorNameHook.installHooks(target(operatorNameHook), systemUi(), prefs, null);
        signalIconHook.installHooks(target(signalIconHook), systemUi(), prefs, null);

        NetworkControllerImpl controller = new NetworkControllerImpl(context);
        // Running the constructor through callHooked lets the hook see this controller; the later
        // check on controller.refreshes depends on it.
        XposedBridge.callHooked(NetworkControllerImpl.class.getConstructor(Context.class), controller, context);
        NetworkControllerImpl.MobileSignalController sim1 = sim(0, 1, "CMCC");
        NetworkControllerImpl.MobileSignalController sim2 = sim(1, 2, "CUCC");
        Member getLabel = method(NetworkControllerImpl.MobileSignalController.class, "getLabel");
        // SIM 1 is in slot 0, so with SB_REPLACE_OPERATOR_NAME on its label is the custom first
        // name "Home" and not "CMCC".
        assertEquals("Home", XposedBridge.callHooked(getLabel, sim1));

        Member indicators = method(SignalClusterView.class, "setMobileDataIndicators", Object.class, Object.class, int.class, int.class,
                boolean.class, boolean.class, String.class, String.class, boolean.class, int.class);
        SignalClusterView cluster = new SignalClusterView();
        // Reports "4G" as the data type with the last argument 1, SIM 1's subscription id; with
        // ADD_TYPE and ADD_ONLY_DATA on, the label becomes "Home" + "4G".
        XposedBridge.callHooked(indicators, cluster, null, null, 13, 13, false, false, "4G", "", false, 1);
        assertEquals("Home4G", XposedBridge.callHooked(getLabel, sim1));
        // The data switch off, or WiFi connected, drops the type.
        controller.mobileDataEnabled = false;
        assertEquals("Home", XposedBridge.callHooked(getLabel, sim1));
        controller.mobileDataEnabled = true;

        // SIM 2 is hidden by SB_HIDE_SIM2_OPERATOR_NAME, so merging both labels with " " leaves
        // only SIM 1's "Home4G" and no separator.
        Object sim2Label = XposedBridge.callHooked(getLabel, sim2);
        Member merge = method(FlymeStatusBarPluginImpl.FlymeNetWorkName.class, "mergeNetWorkNames", String[].class, String.class);
        assertEquals("Home4G", XposedBridge.callHooked(merge, new FlymeStatusBarPluginImpl.FlymeNetWorkName(),
                new String[]{"Home4G", (String) sim2Label}, " "));

        NetworkControllerImpl.WifiSignalController wifi = new NetworkControllerImpl.WifiSignalController();
        wifi.mCurrentState.enabled = wifi.mCurrentState.connected = true;
        // A connected WiFi report drops the data type from SIM 1's label and is expected to ask
        // the controller to refresh, which refreshes > 0 shows.
        XposedBridge.callHooked(method(NetworkControllerImpl.WifiSignalController.class, "notifyListeners"), wifi);
        assertEquals("Home", XposedBridge.callHooked(getLabel, sim1));
        assertTrue(controller.refreshes > 0);
        wifi.mCurrentState.connected = false;
        // WiFi is disconnected again first, so the check after setSubs shows the reset and not the
        // WiFi rule.
        XposedBridge.callHooked(method(NetworkControllerImpl.WifiSignalController.class, "notifyListeners"), wifi);
        // New SIMs forget the data states reported before.
        XposedBridge.callHooked(method(SignalClusterView.class, "setSubs", List.class), cluster, new ArrayList<>());
        assertEquals("Home", XposedBridge.callHooked(getLabel, sim1));
    }

    @Test
    public void aHiddenSimsOperatorNameLeavesTheLabelWithoutCustomNames() throws Throwable {
        OperatorNameHook hook = new OperatorNameHook();
        // Only SIM 2 is hidden, with no custom names, so the merge is expected to give SIM 1's own
        // carrier name "CMCC" and nothing for SIM 2.
        hook.installHooks(target(hook), systemUi(), settings(ConstUtils.SB_HIDE_SIM2_OPERATOR_NAME, true), null);
        Member getLabel = method(NetworkControllerImpl.MobileSignalController.class, "getLabel");
        Object sim2Label = XposedBridge.callHooked(getLabel, sim(1, 2, "CUCC"));
        Member merge = method(FlymeStatusBarPluginImpl.FlymeNetWorkName.class, "mergeNetWorkNames", String[].class, String.class);
        assertEquals("CMCC", XposedBridge.callHooked(merge, new FlymeStatusBarPluginImpl.FlymeNetWorkName(),
                new String[]{(String) XposedBridge.callHooked(getLabel, sim(0, 1, "CMCC")), (String) sim2Label}, " "));
    }

    @Test
    public void headerShowsTheLunarDateAndOpensTheChosenApps() throws Throwable {
        // Registers a launcher activity for com.example.clock so the package manager can resolve
        // it when the header opens that app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.clock");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launch, resolveInfo("com.example.clock", "com.example.clock.Main"));
        StatusBarHeaderHook hook = new StatusBarHeaderHook();
        Class<?> header = target(hook);
        // Both the time view and the settings button are set to mode "1" with com.example.clock in
        // their "_package" keys; the lunar date and hidden carrier text are switched on too.
        hook.installHooks(header, systemUi(), settings(ConstUtils.LUNAR_CALENDAR_SHOW, true, ConstUtils.HIDE_CARRIER_TEXT, true,
                ConstUtils.TIME_VIEW_SINGLE_CLICK, "1", ConstUtils.TIME_VIEW_SINGLE_CLICK + "_package", "com.example.clock",
                ConstUtils.SETTING_VIEW_SINGLE_CLICK, "1", ConstUtils.SETTING_VIEW_SINGLE_CLICK + "_package", "com.example.clock"), null);

        StatusBarHeaderView view = new StatusBarHeaderView(context);
        XposedBridge.callHooked(method(header, "onFinishInflate"), view);
        // The header then goes on screen.
        Robolectric.setupActivity(Activity.class).setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The lunar TextView is expected as the second child of the row that holds the carrier
        // view.
        LinearLayout row = (LinearLayout) view.carrier.getParent();
        TextView lunar = (TextView) row.getChildAt(1);
        assertTrue(lunar.getText().toString(), lunar.getText().toString().startsWith("农历"));
        assertEquals(View.GONE, view.carrier.getVisibility());

        view.mTime.performClick();
        // A click on the time view goes through the header's activity starter and starts the clock
        // app.
        assertEquals("com.example.clock", view.mActivityStarter.started.get(0).getComponent().getPackageName());
        XposedBridge.callHooked(method(header, "startSettingsActivity"), view);
        // With a resolvable package, startSettingsActivity starts that app in place of the stock
        // settings, so the starter's list grows to 2.
        assertFalse(view.settingsStarted);
        assertEquals(2, view.mActivityStarter.started.size());
        // An app that is gone leaves the stock settings button.
        settings(ConstUtils.SETTING_VIEW_SINGLE_CLICK, "1", ConstUtils.SETTING_VIEW_SINGLE_CLICK + "_package", "com.example.gone");
        XposedBridge.callHooked(method(header, "startSettingsActivity"), view);
        assertTrue(view.settingsStarted);
        assertEquals(2, view.mActivityStarter.started.size());
    }

    /**
     * Builds the resolve result the package manager returns for the launch intent; package and
     * class name are all the header needs to start it.
     */
    private static ResolveInfo resolveInfo(String pkg, String cls) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = cls;
        return info;
    }

    @Test
    public void keyguardCarrierLabelShowsTheChosenOperatorIcon() throws Throwable {
        // A 30 by 10 PNG is written where FileUtils keeps operator icons; its size is what the
        // label is expected to measure to.
        File icon = FileUtils.getOperatorIcon("operator.png");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            out.write(ZipThemeTest.png(30, 10));
        }
        KeyguardStatusBarViewHook hook = new KeyguardStatusBarViewHook();
        Class<?> bar = target(hook);
        hook.installHooks(bar, systemUi(), settings(ConstUtils.SB_REPLACE_OPERATOR_NAME, true, ConstUtils.SB_USE_ICON_OPERATOR, true), null);

        KeyguardStatusBarView view = new KeyguardStatusBarView(context);
        // After onFinishInflate, the carrier label is expected to be an OperatorNameView placed at
        // the same child index, 1.
        XposedBridge.callHooked(method(bar, "onFinishInflate"), view);
        assertTrue(view.mCarrierLabel instanceof OperatorNameView);
        assertEquals(1, view.indexOfChild(view.mCarrierLabel));

        Robolectric.setupActivity(Activity.class).setContentView(view);
        view.mCarrierLabel.setText("CMCC");
        // With room up to 200 by 50, the label measures 30 by 10, the icon's size, so the icon is
        // shown in place of the "CMCC" text.
        view.mCarrierLabel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals(30, view.mCarrierLabel.getMeasuredWidth());
        assertEquals(10, view.mCarrierLabel.getMeasuredHeight());
    }

    @Test
    public void notificationsOfListedAppsFlashWhileTheScreenIsOff() throws Throwable {
        // Clears both flash-light singletons so this test gets a new FlashLight tied to the test
        // application.
        ReflectionHelpers.setStaticField(FlashLightController.class, "instance", null);
        ReflectionHelpers.setStaticField(FlashLightFactory.class, "instance", null);
        prefsFile("flash_light_white_list", "com.example.chat", 1);
        // Flash is on only for listed apps, only while the screen is off, with interval 1.
        PhoneStatusBar bar = statusBar(ConstUtils.NOTIFICATION_FLASH_LIGHT_OPEN, true, ConstUtils.NOTIFICATION_FLASH_ONLY_OFF, true,
                ConstUtils.NOTIFICATION_FLASH_LIGHT_INTERVAL, 1);
        // Attaching the bar view is done before any notification is posted; the test relies on
        // this to start the flash handling.
        XposedBridge.callHooked(method(PhoneStatusBarView.class, "onAttachedToWindow"), new PhoneStatusBarView(context));
        FlashLight flash = FlashLightFactory.getInstance(context, null);
        Member add = method(PhoneStatusBar.class, "addNotification", StatusBarNotification.class, RankingMap.class);

        // Three posts, with 10 ms of looper time after each: a listed app while the screen is on,
        // an unlisted app while it is off, and a listed app while it is off. Only the last one is
        // expected to turn the flash on.
        XposedBridge.callHooked(add, bar, new FlymeNotification("com.example.chat", 1, notification(1, true)), null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertFalse(flash.isOn());
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        XposedBridge.callHooked(add, bar, new FlymeNotification("com.example.mail", 2, notification(1, true)), null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertFalse(flash.isOn());
        XposedBridge.callHooked(add, bar, new FlymeNotification("com.example.chat", 3, notification(1, true)), null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertTrue(flash.isOn());
    }

    @Test
    public void theLineBatteryLetsGoOfItsReceiverWhenDetached() {
        FrameLayout bar = new FrameLayout(context);
        Robolectric.setupActivity(Activity.class).setContentView(bar);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Counts the battery receivers first, so the assertions measure only what the line adds.
        int before = shadowOf(context).getReceiversForIntent(battery).size();
        SystemUiViewUtils.addBatteryLine(bar);
        assertEquals(before + 1, shadowOf(context).getReceiversForIntent(battery).size());
        View line = bar.getChildAt(0);
        // Removing the line from its parent must unregister its receiver, and adding it back must
        // register it again.
        bar.removeView(line);
        assertEquals(before, shadowOf(context).getReceiversForIntent(battery).size());
        // Put back, it follows the battery again.
        bar.addView(line);
        assertEquals(before + 1, shadowOf(context).getReceiversForIntent(battery).size());
    }

    /** SystemUI's or an app's resources as the framework hands them to a resource hook: ids named as in that package. */
    private static XC_InitPackageResources.InitPackageResourcesParam resources(String pkg, final String... names) {
        // Resource ids here are 1-based: getResourceName(id) returns names[id - 1], so id 1 is the
        // first name given; id 0, or an id past the list, throws ArrayIndexOutOfBoundsException.
        XC_InitPackageResources.InitPackageResourcesParam resparam = new XC_InitPackageResources.InitPackageResourcesParam();
        resparam.packageName = pkg;
        resparam.res = new XResources(RuntimeEnvironment.getApplication().getResources()) {
            @Override
            public String getResourceName(int id) {
                return names[id - 1];
            }
        };
        return resparam;
    }

    @Test
    public void quickSettingsGridAndIconPaddingFollowTheSettings() throws Throwable {
        // Five rows and four columns make the enabled tile count 5 * 4 = 20; with
        // REDUCE_ICON_PADDING on, the icon padding is expected to be 0.6 dp.
        XSharedPreferences prefs = settings(ConstUtils.CONTROL_LAYOUT_ROW_NUM, "5", ConstUtils.CONTROL_LAYOUT_COLUMN_NUM, "4",
                ConstUtils.STATUS_BAR_REDUCE_ICON_PADDING, true);
        StatusBarResourceHook hook = new StatusBarResourceHook();
        XC_InitPackageResources.InitPackageResourcesParam systemUi = resources(ConstUtils.SYSTEM_UI_PACKAGE_NAME,
                "com.android.systemui:integer/quick_settings_enabled_tiles_num", "com.android.systemui:integer/quick_settings_max_rows",
                "com.android.systemui:integer/quick_settings_num_columns", "com.android.systemui:dimen/status_bar_icon_padding");
        // An app package is refused and only SystemUI is handled.
        assertFalse(hook.canHandlePackage(resources("com.example.app"), prefs, null));
        assertTrue(hook.canHandlePackage(systemUi, prefs, null));
        hook.handleInitPackageResources(systemUi, prefs, null);
        assertEquals(20, systemUi.res.getInteger(1));
        assertEquals(5, systemUi.res.getInteger(2));
        assertEquals(4, systemUi.res.getInteger(3));
        // The dimension comes back in pixels, so the expected value is 0.6 times the display
        // density.
        assertEquals(0.6f * systemUi.res.getDisplayMetrics().density, systemUi.res.getDimension(4), 0.01f);
    }

    @Test
    public void listedAppsGetTheirStringsReplaced() throws Throwable {
        XSharedPreferences prefs = settings(ConstUtils.APP_STRING_REPLACE, true);
        // The app is listed in app_string_list, and its own replacement file maps the resource
        // name hello to the new text.
        prefsFile("app_string_list", "com.example.app", 1);
        prefsFile("com.example.app_string_replace", "hello", "你好");
        StringResourceHook hook = new StringResourceHook();
        // The hook runs in the app's own process, never in the module's.
        assertFalse(hook.canHandlePackage(resources("com.example.app"), prefs, null));
        // Renaming the test application's package makes the process look like the listed app's,
        // the case in which the hook is expected to act.
        context.getApplicationInfo().packageName = "com.example.app";
        try {
            XC_InitPackageResources.InitPackageResourcesParam app = resources("com.example.app", "com.example.app:string/hello");
            // Inside that process only the process's own package is handled; another package is
            // refused.
            assertFalse(hook.canHandlePackage(resources("com.example.other"), prefs, null));
            assertTrue(hook.canHandlePackage(app, prefs, null));
            hook.handleInitPackageResources(app, prefs, null);
            assertEquals("你好", app.res.getString(1));
        } finally {
            // Restores the package name to FileUtils.appDirName even if an assertion fails, so
            // later tests again run as the module.
            context.getApplicationInfo().packageName = FileUtils.appDirName;
        }
    }
}
