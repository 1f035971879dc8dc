/*
 * Robolectric tests that use the settings screens the way a user would and then check where each
 * change ends up. open() starts a screen and keeps its PreferenceFragment from
 * android.R.id.content. pref(), tap(), pickItem() and confirm() find rows, click them and answer
 * the dialogs that open. Each test then reads the app SharedPreferences, the XSharedPreferences
 * file the hooks load, and the ShareManager broadcasts recorded by the listener. Before each test,
 * Environment's data folder is pointed at a temporary folder and the ShareManager singleton is
 * reset, and after each test the data folder is restored. The helpers work on the activity and
 * fragment fields, so open() must come first.
 */
package com.nortetia.flyme.tools.base;

import java.util.Arrays;
import android.preference.PreferenceGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.FlymeFeatureUtils;
import com.nortetia.flyme.hook.HookTests;
import com.nortetia.flyme.hook.homekey.HomeKeyHook;
import com.nortetia.flyme.tools.MainActivity;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.app.AppSelectExActivity;
import com.nortetia.flyme.tools.controls.ActionListPreference;
import com.nortetia.flyme.tools.controls.ActivityLinkItem;
import com.nortetia.flyme.tools.controls.ColorPickerPreference;
import com.nortetia.flyme.widget.ColorPickerView;
import com.nortetia.flyme.tools.notification.NotificationSettingsFragment;
import com.nortetia.flyme.tools.policy.ShareManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Holds each broadcast as "key=value" in the order it was sent. Tests compare the whole list,
     * so only changes made inside the test may appear in it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Added to the ShareManager that listen() creates afresh, so it hears only the current test's
     * changes.
     */
    private final ShareManager.ConfigListener listener = new ShareManager.ConfigListener() {
        @Override
        public void onConfigChanged(Context context, String key, String value) {
            broadcasts.add(key + "=" + value);
        }
    };
    private Activity activity;
    private PreferenceFragment fragment;

    @Rule
    public TemporaryFolder dataDirectory = new TemporaryFolder();

    private File realDataDirectory;

    @After
    public void restoreDataDirectory() {
        // Without this, later tests in the same JVM would write their files into a temporary
        // folder that has already been deleted.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", realDataDirectory);
    }

    @Before
    public void listen() {
        // The hooks' files live under Environment.getDataDirectory(), the real /data here.
        realDataDirectory = Environment.getDataDirectory();
        // Must run before any activity or ShareManager is created, so that their files land in the
        // temporary folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory.getRoot());
        // Clearing the singleton makes getInstance build a new manager, which drops the listeners
        // added by earlier tests.
        ReflectionHelpers.setStaticField(ShareManager.class, "instance", null);
        Context context = Robolectric.setupActivity(Activity.class).getApplicationContext();
        ShareManager.getInstance(context).addListener(listener);
    }

    /**
     * Loads the screen class by the intent's component name, so an intent captured from a started
     * activity can be launched as is. setup() drives the screen to resumed. The cast assumes the
     * screen puts a PreferenceFragment in android.R.id.content.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void open(Class<? extends SettingsActivity> screen) throws ClassNotFoundException {
        // Builds an explicit intent from a throwaway activity context and then goes the same way
        // as a captured intent.
        open(new Intent(Robolectric.setupActivity(Activity.class), screen));
    }

    /**
     * Looks a row up by its key string resource and returns null when the screen has removed that
     * row. The unchecked cast only fails where the caller assigns the row to a narrower type.
     */
    private <P extends Preference> P pref(int key) {
        @SuppressWarnings("unchecked")
        P p = (P) fragment.findPreference(activity.getString(key));
        return p;
    }

    /** What a tap on the preference's row does. */
    private void tap(Preference preference) throws Exception {
        // performClick(PreferenceScreen) is not public, so it is called by reflection. That runs
        // the row's own click handling, including toggling checkboxes and opening dialogs, as a
        // real tap does.
        Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        performClick.setAccessible(true);
        performClick.invoke(preference, fragment.getPreferenceScreen());
        // Runs the main-looper work the click posted, so dialogs and stored values exist before
        // the next step.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog; the cast assumes each dialog the tests answer is an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickItem(int index) {
        // Clicks the list row at this position with no view, and uses the position as its id too.
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first view of the given type in pre-order, or null if
     * there is none.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    private SharedPreferences settings() {
        return FileUtils.getAppPreferences(activity);
    }

    @Test
    public void eachGridCellOpensItsScreen() throws Exception {
        // Maps each screen's class suffix to a row that screen is expected to show. A 0 marks the
        // Animation screen, which is checked through a literal key. A screen missing from this map
        // makes the unboxing at the lookup fail.
        Map<String, Integer> shownKey = new HashMap<>();
        shownKey.put("Framework", R.string.pref_caller_flash_light_open);
        shownKey.put("Key", R.string.pref_home_single_click);
        shownKey.put("Launcher", R.string.pref_launcher_row_size);
        shownKey.put("Build", R.string.pref_custom_brand_name);
        shownKey.put("Notification", R.string.pref_keyguard_color_black);
        shownKey.put("Animation", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<ActivityLinkItem> cells = new ArrayList<>();
        collectCells(main.findViewById(R.id.mainTable), cells);
        List<String> opened = new ArrayList<>();
        for (ActivityLinkItem cell : cells) {
            cell.performClick();
            // Each cell's click should start exactly one activity, and this takes that activity's
            // intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            String name = intent.getComponent().getClassName();
            // Cells that open activities other than SettingsActivity's nested screens are skipped
            // here.
            if (!name.startsWith(SettingsActivity.class.getName() + "$")) continue;
            String screen = name.substring(name.indexOf('$') + 1);
            open(intent);
            int key = shownKey.get(screen);
            assertNotNull(screen, key == 0 ? fragment.findPreference("pref_window_animation_scale_title") : pref(key));
            opened.add(screen);
        }
        // Sorting makes the check independent of cell order; a screen opened twice would still
        // show up in the string and fail the test.
        Collections.sort(opened);
        assertEquals("[Animation, Build, Framework, Key, Launcher, Notification]", opened.toString());
    }

    @Test
    public void perAppScreensAreReachedFromTheGridAndTheScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<ActivityLinkItem> cells = new ArrayList<>();
        collectCells(main.findViewById(R.id.mainTable), cells);
        List<String> targets = new ArrayList<>();
        for (ActivityLinkItem cell : cells) {
            cell.performClick();
            // The short class name is relative to the package, which is why the check below
            // expects a leading dot.
            targets.add(shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertTrue(targets.toString(), targets.contains(".app.TabAppListActivity"));

        // Keyed by intent action, with String.valueOf turning a missing action into "null". When
        // two rows share an action, the later one wins.
        Map<String, String> entries = new HashMap<>();
        for (Class<? extends SettingsActivity> screen : Arrays.asList(SettingsActivity.Framework.class,
                SettingsActivity.Notification.class, SettingsActivity.Build.class)) {
            open(screen);
            collectIntents(fragment.getPreferenceScreen(), entries);
        }
        assertEquals("com.nortetia.flyme.tools.app.TabAppListActivity", entries.get("app.AppStringListActivity"));
        assertEquals("com.nortetia.flyme.tools.app.TabAppListActivity", entries.get("app.AppColorListActivity"));
        assertEquals("com.nortetia.flyme.tools.app.AppHeadsUpDropActivity", entries.get("heads_up_white_list"));
        assertEquals("com.nortetia.flyme.tools.app.AppIconDropActivity", entries.get("app_hide_notification_icon"));
        assertEquals("com.nortetia.flyme.tools.app.AppFontDropActivity", entries.get("app_font_list"));
        assertEquals("com.nortetia.flyme.tools.machine.AppBuildActivity", entries.get("app_build_list"));
        for (String list : new String[]{"multi_window", "notification_reminder_black_list", "keyguard_notification_white_list"}) {
            assertEquals(list, "com.nortetia.flyme.tools.app.AppSelectActivity", entries.get(list));
        }
        for (String target : entries.values()) {
            // Each target class must load, so a wrong class name in the XML fails the test here.
            Class.forName(target);
        }
    }

    /**
     * Walks nested groups recursively and records only rows whose intent names an explicit
     * component.
     */
    private static void collectIntents(PreferenceGroup group, Map<String, String> entries) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getIntent() != null && p.getIntent().getComponent() != null) {
                entries.put(String.valueOf(p.getIntent().getAction()), p.getIntent().getComponent().getClassName());
            }
            if (p instanceof PreferenceGroup) {
                collectIntents((PreferenceGroup) p, entries);
            }
        }
    }

    private static void collectCells(View view, List<ActivityLinkItem> cells) {
        // Does not descend into a cell, so views inside a cell are never collected as cells of
        // their own.
        if (view instanceof ActivityLinkItem) {
            cells.add((ActivityLinkItem) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectCells(((ViewGroup) view).getChildAt(i), cells);
        }
    }

    @Test
    public void changesAreStoredForTheHooksAndBroadcast() throws Exception {
        open(SettingsActivity.Launcher.class);
        // Tapping a checkbox row toggles it on; booleans are broadcast as 1.
        tap(pref(R.string.pref_launcher_lock));
        tap(pref(R.string.pref_launcher_row_size));
        // Row 3 of the row-size list stores "6", as asserted below.
        pickItem(3);
        tap(pref(R.string.pref_launcher_label_color));
        pickItem(3); // the custom colour, which enables its picker
        tap(pref(R.string.pref_launcher_label_custom_color));
        // Types the colour into the dialog's text field, and confirm() then applies it.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("#FF00FF00");
        confirm();
        tap(pref(R.string.pref_launcher_icon_size));
        // Progress 100 is stored as 120, so the stored value is not the raw progress.
        find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(100);
        confirm();

        SharedPreferences prefs = settings();
        assertTrue(prefs.getBoolean("launcher_lock", false));
        assertEquals("6", prefs.getString("launcher_row_size", null));
        assertEquals(ColorUtils.colorToHex(0xFF00FF00), prefs.getString("launcher_label_custom_color", null));
        assertEquals(120, prefs.getInt("launcher_icon_size", 0));
        // The broadcasts follow tap order. Picking the custom label colour is sent as -1, and the
        // custom colour is sent as its hex form.
        assertEquals("[launcher_lock=1, launcher_row_size=6, launcher_label_color=-1, launcher_label_custom_color="
                + ColorUtils.colorToHex(0xFF00FF00) + ", launcher_icon_size=120]", broadcasts.toString());
        // the file the hooks read: <app>_preferences in the app's shared_prefs folder
        assertTrue(new File(FileUtils.getPrefsDataDir(), activity.getPackageName() + "_preferences.xml").exists());

        open(SettingsActivity.Notification.class);
        tap(pref(R.string.pref_keyguard_color_black));
        pickItem(0);
        // The multi-choice dialog saves only on confirm. Its first item gives the single-element
        // set asserted below.
        confirm();
        assertEquals(Collections.singleton("password"), settings().getStringSet("keyguard_color_black", null));
        assertEquals("keyguard_color_black=[password]", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void openAppActionOpensThePickedApp() throws Exception {
        open(SettingsActivity.Key.class);
        ActionListPreference action = pref(R.string.pref_home_up_slide);
        // The row view is built once and kept, so the later visibility check shows the preference
        // updating this same view.
        View row = action.getView(null, new FrameLayout(activity));
        assertEquals(View.INVISIBLE, row.findViewById(android.R.id.icon2).getVisibility());
        tap(action);
        // Item 12 is the action that shows the row's second icon for picking the app to open.
        pickItem(12);
        assertEquals("home_up_slide=12", broadcasts.get(0));
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.icon2).getVisibility());

        row.findViewById(android.R.id.widget_frame).performClick();
        // Clicking the widget frame starts the app picker for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppSelectExActivity.class.getName(), pick.getComponent().getClassName());
        AppSelectExActivity picker = Robolectric.buildActivity(AppSelectExActivity.class, pick).setup().get();
        ListView apps = picker.findViewById(android.R.id.list);
        // Waits at most 100 × 20 ms, about 2 s, for the picker's list to fill before clicking its
        // first row.
        for (int i = 0; i < 100 && (apps.getAdapter() == null || apps.getAdapter().isEmpty()); i++) {
            Thread.sleep(20); // the app list loads in an AsyncTask
            idle();
        }
        apps.performItemClick(null, 0, 0);
        // Picking an app stores its package under the action key plus "_package".
        assertEquals(activity.getPackageName(), settings().getString("home_up_slide_package", null));

        // The home key hook loads the actions from the file the screen wrote; the PhoneWindowManager
        // hooks after that need Flyme's KeyEvent.KEYCODE_FINGERPRINT, which a stock SDK lacks.
        HomeKeyHook hook = new HomeKeyHook();
        // initZygote loads the actions from the file the screen wrote. When its later field
        // lookups throw NoSuchFieldError, the actions are already loaded.
        try {
            hook.initZygote(null, new XSharedPreferences(HookTests.defaultPrefs()), activity.getResources());
        } catch (NoSuchFieldError stockSdk) {
        }
        Context app = activity.getApplicationContext();
        // The action must report success and start an activity in the stored package through the
        // application context.
        assertTrue(hook.performAction(hook.getBehaviorByKey(ConstUtils.HOME_UP_SLIDE, 2), null, null, app,
                new Handler(Looper.getMainLooper()), ConstUtils.HOME_UP_SLIDE));
        Intent started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
    }

    @Test
    public void statusBarEntriesReachThePhoneStatusBarHook() throws Exception {
        open(SettingsActivity.Notification.class);
        Preference signalLeft = pref(R.string.pref_status_bar_signal_cluster_left);
        assertFalse(signalLeft.isEnabled());
        tap(pref(R.string.pref_status_bar_overall_layout));
        // Item 3 is the custom layout, stored as "-1", and the placement rows are disabled until
        // it is picked.
        pickItem(3); // the custom layout, which enables its placements
        assertTrue(signalLeft.isEnabled());
        tap(signalLeft);
        tap(pref(R.string.pref_status_bar_bold_font_labels));
        pickItem(0);
        confirm();
        tap(pref(R.string.pref_home_status_bar_scale));
        find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(50);
        confirm();

        // Reads the same file the hooks load, inside the redirected data folder, so the check goes
        // through the file rather than the in-memory preferences.
        XSharedPreferences hookPrefs = new XSharedPreferences(HookTests.defaultPrefs());
        assertEquals("-1", hookPrefs.getString(ConstUtils.STATUS_BAR_OVERALL_LAYOUT, null));
        assertTrue(hookPrefs.getBoolean(ConstUtils.STATUS_BAR_SIGNAL_CLUSTER_LEFT, false));
        assertEquals(Collections.singleton("0"), hookPrefs.getStringSet(ConstUtils.STATUS_BAR_BOLD_FONT_LABELS, null));
        // Seek-bar progress 50 is stored as 750; the 1000 only applies when the key is absent.
        assertEquals(750, hookPrefs.getInt(ConstUtils.HOME_STATUS_BAR_SCALE, 1000));
        // Every change here, sets included, is broadcast in tap order, with booleans sent as 1.
        assertEquals("[status_bar_overall_layout=-1, status_bar_signal_cluster_left=1, status_bar_bold_font_labels=[0], "
                + "home_status_bar_scale=750]", broadcasts.toString());
    }

    @Test
    public void toastEntriesReachTheToastHook() throws Exception {
        open(SettingsActivity.Framework.class);
        tap(pref(R.string.pref_app_toast_open));
        tap(pref(R.string.pref_app_toast_style));
        pickItem(1);
        Preference colour = pref(R.string.pref_app_toast_background_color);
        assertFalse(colour.isEnabled());
        tap(pref(R.string.pref_app_toast_background_type));
        pickItem(1); // a solid colour, which enables its picker
        assertTrue(colour.isEnabled());

        XSharedPreferences hookPrefs = new XSharedPreferences(HookTests.defaultPrefs());
        assertTrue(hookPrefs.getBoolean(ConstUtils.APP_TOAST_OPEN, false));
        // the style names the module's layout that the hook inflates
        String style = hookPrefs.getString(ConstUtils.APP_TOAST_STYLE, "0");
        // The stored style is a layout resource name, which the module's resources must resolve
        // back to the small-icon toast layout.
        assertEquals(R.layout.toast_style_small_icon, activity.getResources().getIdentifier(style, "layout", activity.getPackageName()));
        assertEquals("1", hookPrefs.getString(ConstUtils.APP_TOAST_BACKGROUND_TYPE, "0"));
    }

    @Test
    public void cityEntryPicksACityForTheWeather() throws Exception {
        open(SettingsActivity.Notification.class);
        Preference city = pref(R.string.pref_keyguard_weather_city_code);
        // With no city stored, the summary shows the select-city prompt.
        assertEquals(activity.getString(R.string.select_weather_city_summary), city.getSummary());
        tap(city);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.nortetia.flyme.tools.notification.CityPickerActivity", pick.getComponent().getClassName());

        // the city database as the first start copies it from the assets
        File db = activity.getDatabasePath("china_city");
        // The database folder may not exist yet, so it is created before the asset is copied in.
        db.getParentFile().mkdirs();
        FileUtils.copyStreamToFile(activity.getAssets().open("city.db"), db);
        // The picker's reply is fed straight to the fragment, using the request code it checks.
        fragment.onActivityResult(NotificationSettingsFragment.cityRequestCode, Activity.RESULT_OK,
                new Intent().putExtra("result", "101010200|海淀"));
        idle();
        assertEquals("101010200|海淀", settings().getString("keyguard_weather_city_code", null));
        // The summary is looked up in the copied database, while the stored value keeps the raw
        // "code|name" string.
        assertEquals("北京,海淀,北京", city.getSummary());
        assertEquals("[keyguard_weather_city_code=101010200|海淀]", broadcasts.toString());
    }

    @Test
    public void listsShowTheirDefaultAndEnableTheirCustomEntry() throws Exception {
        open(SettingsActivity.Launcher.class);
        ListPreference rows = pref(R.string.pref_launcher_row_size);
        // With nothing stored, the list's title shows its default entry "5".
        assertEquals("5", rows.getTitle().toString());
        Preference custom = pref(R.string.pref_launcher_label_custom_color);
        // The custom colour row stays disabled until the list's custom entry (item 3) is picked,
        // and the list's title then changes to the custom-colour text.
        assertFalse(custom.isEnabled());
        tap(pref(R.string.pref_launcher_label_color));
        pickItem(3);
        assertTrue(custom.isEnabled());
        assertEquals(activity.getString(R.string.custom_color), pref(R.string.pref_launcher_label_color).getTitle());
    }

    @Test
    public void screensDropEntriesTheDeviceLacks() throws Exception {
        open(SettingsActivity.Key.class);
        assertNotNull(pref(R.string.pref_home_up_slide));
        // The Key screen removes both touch-behaviour rows in this setup, while the up-slide row
        // stays.
        assertNull(pref(R.string.pref_home_key_touch_behavior));
        assertNull(pref(R.string.pref_home_double_touch_behavior));
        open(SettingsActivity.Notification.class);
        // The heads-up interval row is removed, and the city row gets an intent to open the
        // picker.
        assertNull(pref(R.string.pref_heads_up_interval_ms));
        assertNotNull(pref(R.string.pref_keyguard_weather_city_code).getIntent());
    }

    @Test
    public void resetRestoresTheScreensDefaults() throws Exception {
        open(SettingsActivity.Launcher.class);
        tap(pref(R.string.pref_launcher_lock));
        tap(pref(R.string.pref_launcher_row_size));
        pickItem(3);
        // A RoboMenu lets the options menu be built and its item 1, the reset entry, be selected
        // without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1));
        // Reset takes effect only after the confirm dialog is accepted.
        confirm();
        assertFalse(settings().getBoolean("launcher_lock", true));
        // Reset removes the row-size key instead of writing its default, so the key is no longer
        // there.
        assertFalse(settings().contains("launcher_row_size"));
        // The fragment is looked up again so pref() searches the one now in android.R.id.content
        // and not the one held before the reset.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("5", pref(R.string.pref_launcher_row_size).getTitle().toString());
    }

    @Test
    public void keyScreenOpensOnAPhoneWithoutFlymeFeatures() throws Exception {
        // A phone without the Flyme ROM lacks flyme.config.FlymeFeature: every flag reads as off.
        Class<?> featureClass = ReflectionHelpers.getStaticField(FlymeFeatureUtils.class, "featureClass");
        // With no feature class, every flag reads as off. The cache is cleared so answers cached
        // by earlier tests are not reused.
        ReflectionHelpers.setStaticField(FlymeFeatureUtils.class, "featureClass", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FlymeFeatureUtils.class, "featureCache").clear();
        try {
            open(SettingsActivity.Key.class);
            assertNotNull(pref(R.string.pref_home_up_slide));
            assertNull(pref(R.string.pref_home_key_touch_behavior));
        } finally {
            // Restored in finally so a failing assertion does not leave later tests without the
            // feature class.
            ReflectionHelpers.setStaticField(FlymeFeatureUtils.class, "featureClass", featureClass);
        }
    }

    @Test
    public void cancelledColourKeepsTheSavedOne() throws Exception {
        open(SettingsActivity.Launcher.class);
        tap(pref(R.string.pref_launcher_label_color));
        pickItem(3); // the custom colour, which enables its picker
        ColorPickerPreference colour = pref(R.string.pref_launcher_label_custom_color);
        String saved = colour.getColorHex();
        tap(colour);
        // The touch event needs a current uptime for its down and event times.
        long now = SystemClock.uptimeMillis();
        // A touch inside the picker changes the pending colour; Cancel must drop it, so both the
        // stored hex and the row's icon colour stay as saved.
        find(dialog().getWindow().getDecorView(), ColorPickerView.class)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 260, 160, 0));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(saved, colour.getColorHex());
        assertEquals(saved, ColorUtils.colorToHex(((ColorDrawable) colour.getIcon()).getColor()));
    }

    @Test
    public void cityMissingFromTheTableShowsThePrompt() throws Exception {
        open(SettingsActivity.Notification.class);
        File db = activity.getDatabasePath("china_city");
        db.getParentFile().mkdirs();
        FileUtils.copyStreamToFile(activity.getAssets().open("city.db"), db);
        // A code that is not in the city table, written directly before the screen is opened
        // again.
        settings().edit().putString("keyguard_weather_city_code", "999999999|X").commit();
        // Opening again makes the screen read the stored code while building its rows; a code it
        // cannot find gives the prompt.
        open(SettingsActivity.Notification.class);
        assertEquals(activity.getString(R.string.select_weather_city_summary),
                pref(R.string.pref_keyguard_weather_city_code).getSummary());
    }

    @Test
    public void seekBarsShowTheirDefaultWhileNothingIsStored() throws Exception {
        open(SettingsActivity.Launcher.class);
        // With nothing stored, the seek-bar row's title shows its default as "100 %".
        assertEquals("100 %", pref(R.string.pref_launcher_icon_size).getTitle().toString());
    }
}
