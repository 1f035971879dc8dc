/*
 * Before every test, writes a hidden-apps list and default settings (6 rows, 5 columns, hotseat
 * "-1", badges and icon hiding on) and registers LauncherPackageHook. The tests then check each
 * hooked point: the grid profile constructor a, the badge BubbleTextView draws, the filter b.m,
 * the SQLiteOpenHelper database name, and wallpaper turning on Launcher.onResume. The final test
 * clears all hooks and registers again with only badges set. The writes must come before
 * handleLoadPackage, because the preferences it receives are read from those files.
 */
package com.nortetia.flyme.hook.launcher;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.list;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.meizu.flyme.launcher.BubbleTextView;
import com.meizu.flyme.launcher.Launcher;
import com.meizu.flyme.launcher.a;
import com.meizu.flyme.launcher.b;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.notification.NotificationCounter;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.FolderListActivity;
import com.nortetia.flyme.tools.controls.BadgeDrawable;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

/** The launcher hooks as LauncherPackageHook registers them, on the test's own launcher classes. */
@RunWith(RobolectricTestRunner.class)
public class LauncherHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerLauncherHooks() throws Throwable {
        // In the hidden list 1 marks an app hidden and 0 shown, as
        // appsInTheHiddenListAreFilteredOut checks.
        write(list("app_hide_icon_list"), "com.hidden", 1, "com.shown", 0);
        write(defaultPrefs(), ConstUtils.LAUNCHER_ROW_SIZE, "6", ConstUtils.LAUNCHER_COLUMN_SIZE, "5",
                ConstUtils.LAUNCHER_HOTSEAT_SIZE, "-1", ConstUtils.LAUNCHER_SHOW_BADGES, true,
                ConstUtils.LAUNCHER_HIDE_APP_ICON, true);
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = LauncherPackageHook.launcherPackageName;
        lpparam.classLoader = getClass().getClassLoader();
        LauncherPackageHook hook = new LauncherPackageHook();
        // isTargetPackage is expected to be true even with null preferences.
        assertTrue(hook.isTargetPackage(lpparam, null, null));
        // Opens the file just written and reloads it so its values are in memory before the hook
        // reads them.
        XSharedPreferences prefs = new XSharedPreferences(defaultPrefs());
        prefs.reload();
        hook.handleLoadPackage(lpparam, prefs, context.getResources());
    }

    @Test
    public void gridProfileTakesTheConfiguredRowsColumnsAndHotseat() throws Throwable {
        Constructor<a> profile = a.class.getConstructor(String.class, float.class, float.class, float.class,
                float.class, float.class, float.class, float.class, float.class);
        // The args array is passed through call unchanged, so the before-callback's edits are read
        // back from it: index 3 holds rows, 4 columns and 7 hotseat.
        Object[] args = {"default", 300f, 400f, 5f, 4f, 60f, 12f, 4f, 60f};
        call(profile, new a("default", 0, 0, 5, 4, 0, 0, 4, 0), args);
        // Rows change from 5 to 6 and columns from 4 to 5.
        assertEquals(6f, (Float) args[3], 0f);
        assertEquals(5f, (Float) args[4], 0f);
        // "-1" gives the hotseat as many icons as a row has columns.
        assertEquals(5f, (Float) args[7], 0f);
    }

    @Test
    public void iconGetsTheCountBroadcastForItsApp() throws Throwable {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Runs onCreate's callbacks again so the hook's count receiver is registered for this
        // launcher; the (Object) cast makes null a single Bundle argument rather than a null
        // varargs array.
        call(Launcher.class.getDeclaredMethod("onCreate", Bundle.class), launcher, (Object) null);
        context.sendBroadcast(new Intent(NotificationCounter.ACTION_COUNT_CHANGED)
                .putExtra("packageName", "com.demo").putExtra("number", 3));
        // Delivers the count broadcast for com.demo with 3 before any icon is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        BubbleTextView icon = new BubbleTextView(launcher);
        Drawable appIcon = new ColorDrawable(0xff00ff00);
        appIcon.setBounds(0, 0, 48, 48);
        icon.setCompoundDrawables(null, appIcon, null, null);
        icon.setTag(new Intent().setComponent(new ComponentName("com.demo", "com.demo.Main")));
        // Draws through call on a 48x96 canvas, so the draw callbacks run around the stock draw.
        call(BubbleTextView.class.getDeclaredMethod("draw", Canvas.class), icon,
                new Canvas(Bitmap.createBitmap(48, 96, Bitmap.Config.ARGB_8888)));

        // The badge wraps the icon while the view draws; the plain icon is put back after.
        Object badge = XposedHelpers.getAdditionalInstanceField(icon, "topDrawable");
        assertTrue(badge instanceof BadgeDrawable);
        // The badge carries the count of 3 from the broadcast.
        assertEquals(3, XposedHelpers.getIntField(badge, "count"));
        assertSame(appIcon, icon.getCompoundDrawables()[1]);

        // An app without notifications keeps its plain icon.
        BubbleTextView other = new BubbleTextView(launcher);
        other.setCompoundDrawables(null, appIcon, null, null);
        other.setTag(new Intent().setComponent(new ComponentName("com.quiet", "com.quiet.Main")));
        // com.quiet received no count, so no topDrawable field is ever attached.
        call(BubbleTextView.class.getDeclaredMethod("draw", Canvas.class), other, new Canvas());
        assertEquals(null, XposedHelpers.getAdditionalInstanceField(other, "topDrawable"));
    }

    @Test
    public void appsInTheHiddenListAreFilteredOut() throws Throwable {
        b filter = new b();
        // b.m returns true for the package marked 1 and false for the one marked 0.
        assertEquals(true, call(b.class.getMethod("m", ComponentName.class), filter,
                new ComponentName("com.hidden", "com.hidden.Main")));
        assertEquals(false, call(b.class.getMethod("m", ComponentName.class), filter,
                new ComponentName("com.shown", "com.shown.Main")));
    }

    @Test
    public void eachGridKeepsItsOwnDatabaseStartingFromTheOldOne() throws Throwable {
        // An old database file holding three bytes, for the helper to start from.
        File old = context.getDatabasePath("launcher.db");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "launcher.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // With 6 rows and 5 columns, the constructor's callbacks rename the database to
        // launcher_6_5.db and copy the old file's bytes into it.
        call(SQLiteOpenHelper.class.getConstructor(Context.class, String.class, SQLiteDatabase.CursorFactory.class,
                int.class), helper, context, "launcher.db", null, 1);
        assertEquals("launcher_6_5.db", helper.getDatabaseName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(context.getDatabasePath("launcher_6_5.db").toPath()));
    }

    @Test
    public void wallpaperTurnsThroughTheChosenFoldersPassingOverBrokenPictures() throws Throwable {
        // a.png holds three bytes that are not an image, and b.png is a valid 4x4 PNG.
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Turns");
        folder.mkdirs();
        Files.write(new File(folder, "a.png").toPath(), new byte[]{1, 2, 3});
        try (FileOutputStream out = new FileOutputStream(new File(folder, "b.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both switches go to the app's own preferences, which the folder list's later write saves
        // along with the folder.
        FileUtils.getAppPreferences(context).edit().putBoolean(ConstUtils.AUTO_WALLPAPER_OPEN, true)
                .putBoolean(ConstUtils.AUTO_LOCK_WALLPAPER_OPEN, true).commit();
        FolderListActivity folders = Robolectric.buildActivity(FolderListActivity.class,
                new Intent(ConstUtils.AUTO_WALLPAPER_FOLDER, Uri.parse("Wallpapers"))).setup().get();
        shadowOf(folders).clickMenuItem(R.id.add);
        // Clicking add starts an activity for a result; answering it with the folder's file URI
        // adds that folder to the list.
        shadowOf(folders).receiveResult(shadowOf(folders).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));

        // The folder list's write reaches the file as the system flushes it when the screen stops.
        // Robolectric keeps the app's files in a folder of its own; a device keeps them where the hooks read.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        Files.copy(new File(context.getApplicationInfo().dataDir, "shared_prefs/" + defaultPrefs().getName()).toPath(),
                defaultPrefs().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Sends Robolectric's log output to standard output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        call(Launcher.class.getDeclaredMethod("onResume"), launcher);
        // Advancing the main looper by one second lets the work posted from onResume run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // a.png doesn't decode: the turn passes to b.png, on the home and the lock screen.
        ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(launcher));
        // Both the FLAG_SYSTEM and FLAG_LOCK wallpapers match b.png.
        assertTrue(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(BitmapFactory.decodeFile(folder + "/b.png")));
        assertTrue(wallpaper.getBitmap(WallpaperManager.FLAG_LOCK).sameAs(BitmapFactory.decodeFile(folder + "/b.png")));
    }

    @Test
    public void stockGridAndHotseatLeaveTheProfileAndDatabaseAlone() throws Throwable {
        // The @Before registration already hooked a and the helper, so the hook map is cleared
        // before registering again with only badges set.
        ReflectionHelpers.<Map<?, ?>>getStaticField(XposedBridge.class, "hooks").clear();
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = LauncherPackageHook.launcherPackageName;
        lpparam.classLoader = getClass().getClassLoader();
        new LauncherPackageHook().handleLoadPackage(lpparam, write(defaultPrefs(), ConstUtils.LAUNCHER_SHOW_BADGES, true),
                context.getResources());
        // Fails, naming the member, if any hooked member is declared in a or SQLiteOpenHelper.
        for (Member member : XposedBridge.getHookedMethods()) {
            assertFalse(member.toString(), member.getDeclaringClass() == a.class
                    || member.getDeclaringClass() == SQLiteOpenHelper.class);
        }
    }
}
