/*
 * Robolectric tests of the per-app lists and pickers. setUp installs five user apps and one system
 * app, each with a launcher activity, into the shadow package manager, and makes AsyncTask bodies
 * run inline. Activities are built with start, tabs are found among the ItemListFragments by their
 * position argument, and rows are inflated straight from the IndexedAdapter to inspect or click.
 * Assertions read the SharedPreferences files each screen writes, named by the intent action or
 * package, and the intents captured by the shadow activity.
 */
package com.nortetia.flyme.tools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.framework.AppNotificationActivity;
import com.nortetia.flyme.tools.framework.ReplaceSelectActivity;
import com.nortetia.flyme.tools.launcher.AppIconListActivity;
import com.nortetia.flyme.widget.ItemListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppListsTest {
    /**
     * tearDown deletes DEMO's per-package data folder, because the settings tests write preference
     * files there.
     */
    private static final String DEMO = "com.example.demo";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Running AsyncTask work on the calling thread means list loading finishes during a looper
        // idle, so tests read adapters without polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The labels mix Latin, Chinese and a leading digit to exercise index letters. As the
        // expected "J计算器" and "X相机" show, Chinese labels are indexed by their pinyin initial.
        install("com.example.camera", "相机", false);
        install("com.example.browser", "Browser", false);
        install("com.example.calc", "计算器", false);
        install("com.example.pass", "1Password", false);
        install(DEMO, "Demo", false);
        install("com.android.systemui", "系统界面", true);
    }

    @After
    public void tearDown() {
        deleteRecursively(FileUtils.getPackageDataFile(DEMO));
    }

    private void install(String pkg, String label, boolean system) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        // The FLAG_SYSTEM flag is what separates com.android.systemui onto the system tab.
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = app;
        launcher.nonLocalizedLabel = label;
        // The same ResolveInfo is registered for a launcher query with no package and for one
        // restricted to this app, so both kinds of query return it.
        for (String target : new String[]{null, pkg}) {
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(target), launcher);
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file or a missing path, and such paths are simply
     * deleted.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The idle after setup runs the work posted during creation, such as list loading, before the
     * test reads any views.
     */
    private static <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The list of the given tab, once its items have loaded. */
    private static ListView tab(FragmentActivity activity, int position) {
        // The tab is identified by the fragment's position argument. Idling lets that tab's items
        // load before its ListView is returned, and if no fragment matches the test fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ItemListFragment && fragment.getArguments().getInt("position") == position) {
                shadowOf(Looper.getMainLooper()).idle();
                return (ListView) fragment.getView();
            }
        }
        throw new AssertionError("no tab " + position);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ContactItem> IndexedAdapter<T> adapter(ListView list) {
        // The cast is unchecked, and the item type is chosen by the caller's assignment.
        return (IndexedAdapter<T>) list.getAdapter();
    }

    /**
     * Each item is joined as sort letter followed by app name, separated by spaces, giving for
     * example "BBrowser DDemo".
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        IndexedAdapter<AppInfo> adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(adapter.getItem(i).getSortLetter()).append(adapter.getItem(i).getAppName()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Throws instead of returning -1, so a missing package fails the test with its name.
     */
    private static int indexOf(ListView list, String packageName) {
        IndexedAdapter<AppInfo> adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getPackageName().equals(packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    /**
     * A null convertView makes the adapter inflate a fresh row each time, so a row taken after a
     * change reflects the adapter's current state.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void appListShowsUserAppsSortedAndOpensTheirSettings() {
        TabAppListActivity activity = start(TabAppListActivity.class, new Intent());
        ListView installed = tab(activity, 0);
        // Letters sort A to Z, and a label that starts with a non-letter, such as 1Password, is
        // grouped under '#' at the end.
        assertEquals("BBrowser DDemo J计算器 X相机 #1Password", names(installed));
        assertTrue(names(tab(activity, 1)).contains("X系统界面"));

        int calc = indexOf(installed, "com.example.calc");
        View row = row(installed, calc);
        assertEquals("计算器", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // Clicking a row opens AppSettingActivity with packageName and appName extras taken from
        // the clicked item.
        installed.performItemClick(row, calc, calc);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.calc", next.getStringExtra("packageName"));
        assertEquals("计算器", next.getStringExtra("appName"));
    }

    @Test
    public void appSettingsAreSavedInTheFileTheHooksReadForThatApp() throws Exception {
        Intent intent = new Intent().putExtra("packageName", DEMO).putExtra("appName", "Demo");
        AppSettingActivity activity = start(AppSettingActivity.class, intent);
        // The settings fragment is a framework PreferenceFragment in android.R.id.content. Its
        // custom-name preference starts out showing the app's name.
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference name = (EditTextPreference) ((PreferenceFragment) fragment)
                .findPreference(context.getString(R.string.pref_app_custom_name));
        assertEquals("Demo", name.getText());

        name.setText("演示");
        // This flushes pending SharedPreferences writes to disk before the file is read directly.
        QueuedWork.waitToFinish();
        // The preference file sits in the package's data folder and is named DEMO +
        // DEF_PREFERENCES + ".xml". Values are stored as XML element text, hence the check for
        // >演示<.
        File file = new File(FileUtils.getPackageDataFile(DEMO), DEMO + ConstUtils.DEF_PREFERENCES + ".xml");
        assertTrue(FileUtils.readFileToString(file).contains(">演示<"));
    }

    @Test
    public void switchListWritesTheFileNamedByItsAction() {
        // The intent action names the SharedPreferences file that the switches write to.
        Intent intent = new Intent("heads_up_white_list");
        AppSelectActivity activity = start(AppSelectActivity.class, intent);
        ListView list = tab(activity, 0);
        int browser = indexOf(list, "com.example.browser");
        Switch select = row(list, browser).findViewById(R.id.select);
        assertTrue(select.isChecked()); // AppSelectActivity starts every unsaved app checked

        // Toggling off writes 0 and toggling on writes 1, keyed by package. The default of -1
        // distinguishes a value that was never written.
        select.performClick();
        SharedPreferences prefs = context.getSharedPreferences("heads_up_white_list", Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("com.example.browser", -1));
        select.performClick();
        assertEquals(1, prefs.getInt("com.example.browser", -1));
    }

    @Test
    public void dropChoicesSaveHeadsUpAndFontPerApp() throws Exception {
        AppHeadsUpDropActivity headsUp = start(AppHeadsUpDropActivity.class, new Intent("heads_up_app_list"));
        ListView list = tab(headsUp, 0);
        int calc = indexOf(list, "com.example.calc");
        View row = row(list, calc);
        list.performItemClick(row, calc, calc);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id -1 is the hide choice. It is saved as -1, and the same row view, inflated
        // before the click, updates to the heads_up_menu_hide text.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(-1));
        assertEquals(-1, context.getSharedPreferences("heads_up_app_list", 0).getInt("com.example.calc", 0));
        assertEquals(context.getString(R.string.heads_up_menu_hide),
                ((TextView) row.findViewById(R.id.app_value)).getText().toString());

        // A single Kai.ttf in the app's private fonts directory gives a three-entry menu. The item
        // with id 1 saves the font name without its extension.
        new File(context.getDir("fonts", 0), "Kai.ttf").createNewFile();
        AppFontDropActivity fonts = start(AppFontDropActivity.class, new Intent("app_font_list"));
        list = tab(fonts, 0);
        list.performItemClick(row(list, calc), calc, calc);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        assertEquals("Kai", context.getSharedPreferences("app_font_list", 0).getString("com.example.calc", null));
    }

    @Test
    public void stringListReadsNamesFromResourcesArscAndSavesReplacement() {
        Intent intent = new Intent().putExtra("packageName", DEMO).putExtra("appName", "Demo");
        AppStringListActivity activity = start(AppStringListActivity.class, intent);
        ListView all = tab(activity, 0);
        IndexedAdapter<AppStringListActivity.StringEntry> adapter = adapter(all);
        int ok = -1;
        // Searches the entries read from DEMO's resources.arsc for the resource named ok. The loop
        // stops at the first match.
        for (int i = 0; i < adapter.getCount() && ok < 0; i++) {
            if ("ok".equals(adapter.getItem(i).resName)) {
                ok = i;
            }
        }
        assertTrue("resource names from resources.arsc", ok >= 0);
        all.performItemClick(row(all, ok), ok, ok);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(context.getString(android.R.string.ok), edit.getStringExtra("oldValue"));

        StringReplaceActivity replace = start(StringReplaceActivity.class, edit);
        ((EditText) replace.findViewById(R.id.string_new)).setText("好");
        replace.findViewById(R.id.save).performClick();
        assertEquals("好", context.getSharedPreferences(DEMO + "_string_replace", 0).getString("ok", null));

        // The replace screen's result intent is handed back to the list, which then shows the
        // entry on the replaced tab at index 1.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(replace).getResultIntent());
        assertEquals(1, tab(activity, 1).getAdapter().getCount());

        // an empty text clears the replacement, and the entry leaves the replaced tab
        replace = start(StringReplaceActivity.class, edit);
        ((EditText) replace.findViewById(R.id.string_new)).setText("");
        replace.findViewById(R.id.save).performClick();
        assertFalse(context.getSharedPreferences(DEMO + "_string_replace", 0).contains("ok"));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(replace).getResultIntent());
        assertEquals(0, tab(activity, 1).getAdapter().getCount());
    }

    @Test
    public void colorListReadsNamesFromResourcesArscAndSavesReplacement() {
        Intent intent = new Intent().putExtra("packageName", DEMO).putExtra("appName", "Demo");
        AppColorListActivity activity = start(AppColorListActivity.class, intent);
        ListView all = tab(activity, 0);
        IndexedAdapter<AppColorListActivity.ColorItem> adapter = adapter(all);
        int white = -1;
        for (int i = 0; i < adapter.getCount() && white < 0; i++) {
            if ("white".equals(adapter.getItem(i).resName)) {
                white = i;
            }
        }
        assertTrue("resource names from resources.arsc", white >= 0);
        all.performItemClick(row(all, white), white, white);
        Intent edit = shadowOf(activity).getNextStartedActivity();

        ColorReplaceActivity replace = start(ColorReplaceActivity.class, edit);
        ((EditText) replace.findViewById(R.id.string_new)).setText("#ff0000ff");
        replace.findViewById(R.id.save).performClick();
        assertEquals("#ff0000ff", context.getSharedPreferences(DEMO + "_color_replace", 0).getString("white", null));
    }

    @Test
    public void appPickerReturnsPackageAndSavesExtraKey() {
        // key is echoed in the result, keyExt names the app preference to save, and result
        // preselects the camera app, so only that row shows its select mark.
        Intent intent = new Intent().putExtra("key", "home_single_click").putExtra("keyExt", "home_single_click_package")
                .putExtra("result", "com.example.camera");
        AppSelectExActivity activity = start(AppSelectExActivity.class, intent);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, row(list, indexOf(list, "com.example.camera")).findViewById(R.id.select).getVisibility());
        assertEquals(View.GONE, row(list, indexOf(list, "com.example.calc")).findViewById(R.id.select).getVisibility());

        ((EditText) activity.findViewById(R.id.filter_edit)).setText("jisuan");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row(list, 0), 0, 0);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("home_single_click", result.getStringExtra("key"));
        assertEquals("com.example.calc", result.getStringExtra("result"));
        assertEquals("com.example.calc", FileUtils.getAppPreferences(context).getString("home_single_click_package", null));
    }

    @Test
    public void switchListVariantsPreselectTheirOwnAppsAndIconListLaunches() {
        // ReplaceSelectActivity preselects the system app on tab 1. AppNotificationActivity leaves
        // calc unchecked, unlike AppSelectActivity, which checks every unsaved app.
        ListView list = tab(start(ReplaceSelectActivity.class, new Intent("app_resources_list")), 1);
        assertTrue(((Switch) row(list, indexOf(list, "com.android.systemui")).findViewById(R.id.select)).isChecked());
        list = tab(start(AppNotificationActivity.class, new Intent("flash_light_white_list")), 0);
        assertFalse(((Switch) row(list, indexOf(list, "com.example.calc")).findViewById(R.id.select)).isChecked());

        AppIconListActivity icons = start(AppIconListActivity.class, new Intent("app_badges_white_list"));
        list = tab(icons, 0);
        int calc = indexOf(list, "com.example.calc");
        Switch select = row(list, calc).findViewById(R.id.select);
        assertFalse(select.isChecked());
        // Switching on writes 1 for the package. Clicking the row itself launches that app's own
        // activity.
        select.performClick();
        assertEquals(1, context.getSharedPreferences("app_badges_white_list", 0).getInt("com.example.calc", 0));
        list.performItemClick(row(list, calc), calc, calc);
        assertEquals("com.example.calc", shadowOf(icons).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void fontSelectSavesTheClickedAppWhicheverTabWasBuiltLast() {
        AppFontSelectActivity activity = start(AppFontSelectActivity.class, new Intent("app_font_list"));
        ListView user = tab(activity, 0);
        // Tab 1 is built after tab 0, yet the click on tab 0 must still save calc's choice.
        tab(activity, 1);
        int calc = indexOf(user, "com.example.calc");
        user.performItemClick(row(user, calc), calc, calc);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        // Menu item id 0 is saved as the string "0".
        assertEquals("0", context.getSharedPreferences("app_font_list", 0).getString("com.example.calc", null));
    }

    @Test
    public void killMenuStopsTheAppOnlyWhenConfirmed() {
        Intent intent = new Intent().putExtra("packageName", DEMO).putExtra("appName", "Demo");
        AppSettingActivity activity = start(AppSettingActivity.class, intent);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Menu item 1000 asks before killing the app. A negative answer leaves no background
        // package recorded, and a positive answer kills DEMO's background processes.
        shadowOf(activity).clickMenuItem(1000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getBackgroundPackage());

        shadowOf(activity).clickMenuItem(1000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DEMO, shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void notificationIconPickedAcrossARecreationIsSavedForItsApp() throws Exception {
        ActivityController<AppIconDropActivity> controller = Robolectric.buildActivity(AppIconDropActivity.class,
                new Intent("app_hide_notification_icon")).setup();
        ListView list = tab(controller.get(), 0);
        row(list, indexOf(list, "com.example.calc")).findViewById(R.id.dropdown_icon).performClick();
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        File png = new File(context.getCacheDir(), "icon.png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(new byte[]{1, 2, 3});
        out.close();

        // recreate destroys and rebuilds the activity between the pick request and its result, so
        // the app whose icon was being chosen must carry over for the file to be saved under
        // com.example.calc.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(FileUtils.getNotificationFile("com.example.calc").exists());
    }
}
