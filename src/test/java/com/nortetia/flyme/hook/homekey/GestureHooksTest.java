package com.nortetia.flyme.hook.homekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

import com.flyme.systemui.smarttouch.Simulate;
import com.flyme.systemui.smarttouch.SmartTouch;
import com.flyme.systemui.smarttouch.TargetViewHelper;
import com.flyme.systemui.smarttouch.TargetViewHelper.UserGesture;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.HookTests;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * SmartTouch gestures and the double-tap timeout behind the gate: each hook is created as
 * SystemUiHooks registers it and driven through the Xposed stand-in, on classes standing for
 * Flyme SystemUI's (com.flyme.systemui.smarttouch in the test sources), with the settings file
 * the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureHooksTest {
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
        Simulate.actions.clear();
    }

    @After
    public void restoreDataFolder() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", realData);
    }

    private boolean loadSmartTouch(Object... settings) throws Throwable {
        XSharedPreferences prefs = HookTests.write(HookTests.defaultPrefs(), settings);
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = ConstUtils.SYSTEM_UI_PACKAGE_NAME;
        lpparam.classLoader = GestureHooksTest.class.getClassLoader();
        SmartTouchHook hook = new SmartTouchHook();
        if (!hook.isTargetPackage(lpparam, prefs, context.getResources())) {
            return false;
        }
        hook.handleLoadPackage(lpparam, prefs, context.getResources());
        return true;
    }

    private static void gesture(TargetViewHelper helper, UserGesture gesture) throws Throwable {
        HookTests.call(TargetViewHelper.class.getDeclaredMethod("processUserGesture", UserGesture.class), helper, gesture);
    }

    @Test
    public void gestureRunsItsConfiguredAction() throws Throwable {
        assertFalse("SmartTouch actions off", loadSmartTouch(ConstUtils.FLOAT_LEFT_SLIDE, "1"));
        assertTrue(loadSmartTouch(ConstUtils.FLOAT_ACTION_CHANGE, true, ConstUtils.FLOAT_LEFT_SLIDE, "1",
                ConstUtils.FLOAT_UP_SLIDE, "11", ConstUtils.FLOAT_SINGLE_CLICK, "6", ConstUtils.FLOAT_DOUBLE_CLICK, "10"));
        TargetViewHelper helper = new TargetViewHelper(context, new Handler(Looper.getMainLooper()));

        gesture(helper, UserGesture.LEFT_SLIDE);
        gesture(helper, UserGesture.UP_SLIDE);
        gesture(helper, UserGesture.DOUBLE_CLICK);
        assertEquals(Arrays.asList("back", "recents", "lock"), Simulate.actions);
        assertTrue(helper.haveDeal);
        assertNull("the stock handling is skipped", helper.stockHandled);

        gesture(helper, UserGesture.RIGHT_SLIDE);
        assertEquals("an unset gesture keeps the stock handling", UserGesture.RIGHT_SLIDE, helper.stockHandled);

        gesture(helper, UserGesture.SINGLE_CLICK);
        assertTrue("one-hand mode", helper.moveHelper.moved);
        gesture(helper, UserGesture.LEFT_SLIDE);
        assertFalse("a gesture while moved only puts the window back", helper.moveHelper.moved);
        assertEquals(3, Simulate.actions.size());
    }

    @Test
    public void gestureOpensTheAppChosenForIt() throws Throwable {
        loadSmartTouch(ConstUtils.FLOAT_ACTION_CHANGE, true, ConstUtils.FLOAT_DOWN_SLIDE, "12",
                ConstUtils.FLOAT_DOWN_SLIDE + "_package", context.getPackageName(),
                ConstUtils.FLOAT_UP_SLIDE, "12");
        TargetViewHelper helper = new TargetViewHelper(context, new Handler(Looper.getMainLooper()));

        gesture(helper, UserGesture.DOWN_SLIDE);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(context.getPackageName(), started.getComponent().getPackageName());

        gesture(helper, UserGesture.UP_SLIDE);
        assertNull("no app chosen for this gesture", shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void doubleClickActionTurnsTheStockDoubleClickOn() throws Throwable {
        loadSmartTouch(ConstUtils.FLOAT_ACTION_CHANGE, true, ConstUtils.FLOAT_DOUBLE_CLICK, "10");
        SmartTouch smartTouch = new SmartTouch(context);
        HookTests.call(SmartTouch.class.getDeclaredMethod("showSmartTouch"), smartTouch);
        HookTests.call(SmartTouch.class.getDeclaredMethod("onSettingsChange"), smartTouch);
        assertEquals(1, ReflectionHelpers.<Integer>getField(smartTouch, "behavior_doubleclick").intValue());

        // Set back to "stock" in the app: the captured stock value returns.
        context.sendBroadcast(new Intent(ShareManager.CHANGE_ACTION)
                .putExtra("name", ConstUtils.FLOAT_DOUBLE_CLICK).putExtra("value", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ReflectionHelpers.<Integer>getField(smartTouch, "behavior_doubleclick").intValue());
    }

    @Test
    public void doubleTapTimeoutIsTheConfiguredOne() throws Throwable {
        new DoubleTapTimeoutHook().initZygote(null, HookTests.write(HookTests.defaultPrefs(),
                ConstUtils.HOME_ACTION_CHANGE, true, ConstUtils.DOUBLE_TAB_TIME, 200), null);
        assertEquals(200, HookTests.call(ViewConfiguration.class.getDeclaredMethod("getDoubleTapTimeout"), null));
    }
}
