package com.nortetia.flyme.hook.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.XResources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.UserHandle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.statusbar.StatusBarIcon;
import com.android.systemui.statusbar.StatusBarIconView;
import com.android.systemui.statusbar.policy.HeadsUpNotificationView;
import com.flyme.systemui.statusbar.phone.MeizuCustomizedIcons;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.resources.StatusBarResourceHook;
import com.nortetia.flyme.hook.resources.StringResourceHook;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Member;
import java.util.Map;

/**
 * The status bar hooks behind the gate: each is created as SystemUiHook registers it, installed on
 * a class standing for its SystemUI target, and driven through the Xposed stand-in, reading the
 * settings file the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarHooksTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private File realData;
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void useDataFolder() {
        realData = Environment.getDataDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data.getRoot());
        ReflectionHelpers.<Map<?, ?>>getStaticField(XposedBridge.class, "hooks").clear();
        ReflectionHelpers.setStaticField(PreferencesCache.class, "defaultPreferences", null);
        ReflectionHelpers.setStaticField(ShareManager.class, "instance", null);
    }

    @After
    public void restoreDataFolder() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", realData);
    }

    /** Writes the app's settings file as SharedPreferences does and returns it as the hooks read it. */
    static XSharedPreferences settings(Object... keyValues) throws IOException {
        return prefsFile(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, keyValues);
    }

    /** Writes one of the app's settings files (e.g. a white list) under the name the hooks read. */
    static XSharedPreferences prefsFile(String name, Object... keyValues) throws IOException {
        File file = new File(FileUtils.getPrefsDataDir(), name + ".xml");
        file.getParentFile().mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof String) {
                xml.append("<string name=\"").append(keyValues[i]).append("\">").append(value).append("</string>\n");
            } else {
                xml.append('<').append(value instanceof Boolean ? "boolean" : "int").append(" name=\"").append(keyValues[i])
                        .append("\" value=\"").append(value).append("\" />\n");
            }
        }
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml.append("</map>\n").toString());
        }
        return PreferencesCache.loadPreferences(file);
    }

    static XC_LoadPackage.LoadPackageParam systemUi() {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = ConstUtils.SYSTEM_UI_PACKAGE_NAME;
        lpparam.classLoader = StatusBarHooksTest.class.getClassLoader();
        lpparam.appInfo = new ApplicationInfo();
        lpparam.appInfo.icon = 0x7f020001;
        return lpparam;
    }

    private static Class<?> target(HookEntrance.BarHookCallback hook) {
        return XposedHelpers.findClass(hook.getTargetClassName(), StatusBarHooksTest.class.getClassLoader());
    }

    private static Member method(Class<?> c, String name, Class<?>... types) throws NoSuchMethodException {
        return c.getDeclaredMethod(name, types);
    }

    private static StatusBarIcon icon(String pkg) {
        return new StatusBarIcon(pkg, UserHandle.getUserHandleForUid(0), 1, 0, 0, "", StatusBarIcon.Type.values()[0]);
    }

    @Test
    public void customNotificationIconReplacesTheAppsIcon() throws Throwable {
        StatusBarIconHook hook = new StatusBarIconHook();
        Class<?> iconView = target(hook);
        hook.installHooks(iconView, systemUi(), settings(ConstUtils.NOTIFICATION_HIDE_ICON_OPEN, true), null);

        File png = FileUtils.getNotificationFile("com.example.chat");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Member getIcon = method(iconView, "getIcon", Context.class, StatusBarIcon.class);
        Drawable custom = (Drawable) XposedBridge.callHooked(getIcon, null, context, icon("com.example.chat"));
        assertFalse(custom instanceof ColorDrawable);
        assertEquals(24, custom.getIntrinsicWidth());
        // An app without an icon file keeps its own.
        Drawable stock = (Drawable) XposedBridge.callHooked(getIcon, null, context, icon("com.example.mail"));
        assertEquals(StatusBarIconView.STOCK_COLOR, ((ColorDrawable) stock).getColor());

        // Flyme is told the app's icon is customized, and given the placeholder id.
        assertEquals(true, XposedBridge.callHooked(method(MeizuCustomizedIcons.class, "isMeizuCustomizedIcon", String.class), null, "com.example.chat"));
        assertEquals(false, XposedBridge.callHooked(method(MeizuCustomizedIcons.class, "isMeizuCustomizedIcon", String.class), null, "com.example.mail"));
        assertEquals(0x7f020001, XposedBridge.callHooked(method(MeizuCustomizedIcons.class, "getMeizuCustomizedIcon", String.class, int.class), null, "com.example.chat", 0));
    }

    @Test
    public void headsUpTextTakesTheChosenColour() throws Throwable {
        HeadsUpColorHook hook = new HeadsUpColorHook();
        Class<?> viewClass = target(hook);
        XSharedPreferences prefs = settings(ConstUtils.HEADS_UP_FORCED_OPEN, true, ConstUtils.HEADS_UP_TEXT_COLOR, "#FF00FF00");
        hook.installHooks(viewClass, systemUi(), prefs, null);

        HeadsUpNotificationView view = new HeadsUpNotificationView(context);
        XposedBridge.callHooked(method(viewClass, "onAttachedToWindow"), view);
        HeadsUpNotificationView.Entry entry = new HeadsUpNotificationView.Entry();
        entry.row = new LinearLayout(context);
        LinearLayout inner = new LinearLayout(context);
        TextView title = new TextView(context);
        inner.addView(title);
        entry.row.addView(inner);
        Member show = method(viewClass, "showNotification", HeadsUpNotificationView.Entry.class);
        assertEquals(true, XposedBridge.callHooked(show, view, entry));
        assertEquals(Color.GREEN, title.getCurrentTextColor());
    }

    private static XC_InitPackageResources.InitPackageResourcesParam resources(String pkg, final String... names) {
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
        XSharedPreferences prefs = settings(ConstUtils.CONTROL_LAYOUT_ROW_NUM, "5", ConstUtils.CONTROL_LAYOUT_COLUMN_NUM, "4",
                ConstUtils.STATUS_BAR_REDUCE_ICON_PADDING, true);
        StatusBarResourceHook hook = new StatusBarResourceHook();
        XC_InitPackageResources.InitPackageResourcesParam systemUi = resources(ConstUtils.SYSTEM_UI_PACKAGE_NAME,
                "com.android.systemui:integer/quick_settings_enabled_tiles_num", "com.android.systemui:integer/quick_settings_max_rows",
                "com.android.systemui:integer/quick_settings_num_columns", "com.android.systemui:dimen/status_bar_icon_padding");
        assertFalse(hook.canHandlePackage(resources("com.example.app"), prefs, null));
        assertTrue(hook.canHandlePackage(systemUi, prefs, null));
        hook.handleInitPackageResources(systemUi, prefs, null);
        assertEquals(20, systemUi.res.getInteger(1));
        assertEquals(5, systemUi.res.getInteger(2));
        assertEquals(4, systemUi.res.getInteger(3));
        assertEquals(0.6f * systemUi.res.getDisplayMetrics().density, systemUi.res.getDimension(4), 0.01f);
    }

    @Test
    public void listedAppsGetTheirStringsReplaced() throws Throwable {
        XSharedPreferences prefs = settings(ConstUtils.APP_STRING_REPLACE, true);
        prefsFile("app_string_list", "com.example.app", 1);
        prefsFile("com.example.app_string_replace", "hello", "你好");
        StringResourceHook hook = new StringResourceHook();
        // The hook runs in the app's own process, never in the module's.
        assertFalse(hook.canHandlePackage(resources("com.example.app"), prefs, null));
        context.getApplicationInfo().packageName = "com.example.app";
        try {
            XC_InitPackageResources.InitPackageResourcesParam app = resources("com.example.app", "com.example.app:string/hello");
            assertFalse(hook.canHandlePackage(resources("com.example.other"), prefs, null));
            assertTrue(hook.canHandlePackage(app, prefs, null));
            hook.handleInitPackageResources(app, prefs, null);
            assertEquals("你好", app.res.getString(1));
        } finally {
            context.getApplicationInfo().packageName = FileUtils.appDirName;
        }
    }
}
