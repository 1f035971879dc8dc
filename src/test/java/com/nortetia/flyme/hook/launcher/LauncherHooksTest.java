package com.nortetia.flyme.hook.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meizu.flyme.launcher.AppFilter;
import com.meizu.flyme.launcher.GridProfile;
import com.meizu.flyme.launcher.ItemInfo;
import com.meizu.flyme.launcher.Launcher;
import com.meizu.flyme.launcher.ShortcutIcon;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.HookTests;
import com.nortetia.flyme.hook.notification.NotificationCounter;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.policy.ShareManager;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The launcher hooks behind the gate: LauncherPackageHook is created as SystemUiHooks registers
 * it and installs its hooks on classes standing for the launcher's (com.meizu.flyme.launcher in
 * the test sources), driven through the Xposed stand-in with settings files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHooksTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private File realData;
    private final Application context = RuntimeEnvironment.getApplication();
    private final Resources moduleRes = context.getResources();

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

    private static XC_LoadPackage.LoadPackageParam launcher() {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = "com.meizu.flyme.launcher";
        lpparam.classLoader = LauncherHooksTest.class.getClassLoader();
        return lpparam;
    }

    private void load(Object... settings) throws Throwable {
        XSharedPreferences prefs = HookTests.write(HookTests.defaultPrefs(), settings);
        LauncherPackageHook hook = new LauncherPackageHook();
        assertTrue(hook.isTargetPackage(launcher(), prefs, moduleRes));
        hook.handleLoadPackage(launcher(), prefs, moduleRes);
    }

    private static Launcher createdLauncher() throws Throwable {
        Launcher activity = Robolectric.buildActivity(Launcher.class).setup().get();
        HookTests.call(Launcher.class.getDeclaredMethod("onCreate", Bundle.class), activity, (Object) null);
        return activity;
    }

    /** Records what the badge draws. */
    static class RecordingCanvas extends Canvas {
        String text;
        int circleColor;

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circleColor = paint.getColor();
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            this.text = text;
        }
    }

    private static String drawBadge(ShortcutIcon icon, RecordingCanvas canvas) throws Throwable {
        HookTests.call(ViewGroup.class.getDeclaredMethod("dispatchDraw", Canvas.class), icon, canvas);
        return canvas.text;
    }

    private void postCount(String packageName, int count) {
        context.sendBroadcast(new Intent(NotificationCounter.ACTION_COUNT_CHANGED)
                .putExtra("packageName", packageName).putExtra("number", count));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconGetsTheBadgeOfItsAppsNotificationCount() throws Throwable {
        load(ConstUtils.LAUNCHER_SHOW_BADGES, true, ConstUtils.LAUNCHER_BADGES_BG_COLOR_TYPE, "#FF00FF00");
        Launcher activity = createdLauncher();
        ShortcutIcon icon = new ShortcutIcon(activity, new ItemInfo(new ComponentName("com.example.chat", "com.example.chat.Main")));
        ImageView appIcon = new ImageView(activity);
        appIcon.setId(R.id.app_icon);
        icon.addView(appIcon);
        appIcon.layout(10, 10, 110, 110);

        assertEquals("no count yet, no badge", null, drawBadge(icon, new RecordingCanvas()));

        postCount("com.example.chat", 3);
        RecordingCanvas canvas = new RecordingCanvas();
        assertEquals("3", drawBadge(icon, canvas));
        assertEquals(0xFF00FF00, canvas.circleColor);

        postCount("com.example.chat", 120);
        assertEquals("99+", drawBadge(icon, new RecordingCanvas()));
        postCount("com.example.chat", 0);
        assertEquals(null, drawBadge(icon, new RecordingCanvas()));
    }

    private static Object[] profileArgs() {
        return new Object[]{"phone", 300f, 500f, 5f, 4f, 60f, 12f, 4f, 60f};
    }

    private static Constructor<?> profileConstructor() throws NoSuchMethodException {
        return GridProfile.class.getDeclaredConstructor(String.class, float.class, float.class, float.class,
                float.class, float.class, float.class, float.class, float.class);
    }

    @Test
    public void gridTakesItsSizeAndKeepsItsOwnDatabase() throws Throwable {
        File launcherDb = context.getDatabasePath("launcher.db");
        launcherDb.getParentFile().mkdirs();
        Files.write(launcherDb.toPath(), new byte[]{1, 2, 3});
        load(ConstUtils.LAUNCHER_ROW_SIZE, "6", ConstUtils.LAUNCHER_COLUMN_SIZE, "5", ConstUtils.LAUNCHER_HOTSEAT_SIZE, "-1");

        Object[] args = profileArgs();
        HookTests.call(profileConstructor(), null, args);
        assertEquals(6f, args[3]);
        assertEquals(5f, args[4]);
        assertEquals("hotseat -1 follows the columns", 5f, args[7]);

        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "launcher.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Member constructor = SQLiteOpenHelper.class.getDeclaredConstructor(Context.class, String.class,
                SQLiteDatabase.CursorFactory.class, int.class);
        HookTests.call(constructor, helper, context, "launcher.db", null, 1);
        assertEquals("launcher_6_5.db", helper.getDatabaseName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(context.getDatabasePath("launcher_6_5.db").toPath()));
    }

    @Test
    public void defaultGridLeavesTheProfileAndTheDatabaseAlone() throws Throwable {
        load(ConstUtils.LAUNCHER_SHOW_BADGES, false);
        for (Member member : XposedBridge.getHookedMethods()) {
            assertFalse(member.toString(), member.getDeclaringClass() == GridProfile.class
                    || member.getDeclaringClass() == SQLiteOpenHelper.class);
        }
    }

    @Test
    public void appsCheckedInTheHiddenIconListAreLeftOut() throws Throwable {
        HookTests.write(HookTests.list("app_hide_icon_list"), "com.example.chat", 1, "com.example.mail", 0);
        load(ConstUtils.LAUNCHER_HIDE_APP_ICON, true);
        Member filter = AppFilter.class.getDeclaredMethod("m", ComponentName.class);
        assertEquals(true, HookTests.call(filter, new AppFilter(), new ComponentName("com.example.chat", "Main")));
        assertEquals(false, HookTests.call(filter, new AppFilter(), new ComponentName("com.example.mail", "Main")));
    }

    @Test
    public void homeScreenTakesAPictureOfTheWallpaperFolder() throws Throwable {
        File folder = data.newFolder("Wallpapers");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "sea.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File settings = HookTests.defaultPrefs();
        settings.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(settings)) {
            writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                    + "<boolean name=\"" + ConstUtils.AUTO_WALLPAPER_OPEN + "\" value=\"true\" />\n"
                    + "<set name=\"" + ConstUtils.AUTO_WALLPAPER_FOLDER + "\"><string>Mine;" + folder + "</string></set>\n"
                    + "</map>\n");
        }
        new LauncherPackageHook().handleLoadPackage(launcher(), new XSharedPreferences(settings), moduleRes);
        Launcher activity = createdLauncher();

        HookTests.call(Launcher.class.getDeclaredMethod("onResume"), activity);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Robolectric's WallpaperManager does not load on this SDK, so the change is seen in the
        // changer's record of the picture it set.
        assertEquals(new File(folder, "sea.png").getAbsolutePath(),
                context.getSharedPreferences("wallpaper_changer", Context.MODE_PRIVATE).getString("last_path", null));
    }
}
