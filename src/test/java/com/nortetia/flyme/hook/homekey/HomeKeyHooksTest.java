/*
 * Exercises SmartTouchHook and DoubleTapTimeoutHook against the test's SmartTouch,
 * TargetViewHelper and ViewConfiguration classes. Settings are written to the default preferences
 * file and the hook is loaded with SystemUI load parameters. Gestures are then fed to the hooked
 * processUserGesture through call, and results are read from Simulate.calls, started activities
 * and helper fields. The double-click test clears XposedBridge's hook map and the ShareManager
 * singleton first, so registrations from earlier tests don't answer its broadcast.
 */
package com.nortetia.flyme.hook.homekey;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewConfiguration;

import com.flyme.systemui.smarttouch.Simulate;
import com.flyme.systemui.smarttouch.SmartTouch;
import com.flyme.systemui.smarttouch.TargetViewHelper;
import com.flyme.systemui.smarttouch.TargetViewHelper.UserGesture;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;

/** SmartTouch gestures and the double-tap timeout, through the hooks as SystemUiHooks creates them. */
@RunWith(RobolectricTestRunner.class)
public class HomeKeyHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void smartTouchGesturesRunTheirConfiguredActions() throws Throwable {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = ConstUtils.SYSTEM_UI_PACKAGE_NAME;
        lpparam.classLoader = getClass().getClassLoader();
        SmartTouchHook hook = new SmartTouchHook();
        // Left slide goes back, the single click locks, everything else stays stock.
        android.content.SharedPreferences prefs = write(defaultPrefs(), ConstUtils.FLOAT_ACTION_CHANGE, true,
                ConstUtils.FLOAT_LEFT_SLIDE, "1", ConstUtils.FLOAT_SINGLE_CLICK, "10");
        // Asks isTargetPackage before handleLoadPackage, the order a loader would use.
        assertTrue(hook.isTargetPackage(lpparam, prefs, null));
        hook.handleLoadPackage(lpparam, prefs, context.getResources());

        Method process = TargetViewHelper.class.getMethod("processUserGesture", UserGesture.class);
        TargetViewHelper helper = new TargetViewHelper(context);
        // Simulate.calls is static and shared across tests, so it is emptied before counting this
        // test's actions.
        Simulate.calls.clear();
        call(process, helper, UserGesture.LEFT);
        call(process, helper, UserGesture.CLICK);
        assertEquals(java.util.Arrays.asList("back", "lockNow"), Simulate.calls);
        // haveDeal true and stockHandled still null: the hook handled both gestures and the stock
        // handling never ran.
        assertTrue(helper.haveDeal);
        assertNull(helper.stockHandled);

        // UP has no setting of its own, so the stock handling runs and records UP.
        call(process, helper, UserGesture.UP);
        assertEquals(UserGesture.UP, helper.stockHandled);

        // While the window is moved down, a gesture only brings it back.
        helper.moveHelper.moved = true;
        call(process, helper, UserGesture.LEFT);
        assertFalse(helper.moveHelper.moved);
        // Still two calls: the LEFT gesture made while the window was moved ran no action.
        assertEquals(2, Simulate.calls.size());
    }

    @Test
    public void doubleTapTimeoutFollowsTheSettingOnlyWhenKeyActionsAreOn() throws Throwable {
        Method timeout = ViewConfiguration.class.getMethod("getDoubleTapTimeout");
        // With only DOUBLE_TAB_TIME set, the platform timeout comes back unchanged.
        new DoubleTapTimeoutHook().initZygote(null, write(defaultPrefs(), ConstUtils.DOUBLE_TAB_TIME, 150),
                context.getResources());
        assertEquals(ViewConfiguration.getDoubleTapTimeout(), call(timeout, null));

        // With HOME_ACTION_CHANGE also on, the same 150 setting becomes the returned timeout.
        new DoubleTapTimeoutHook().initZygote(null, write(defaultPrefs(), ConstUtils.HOME_ACTION_CHANGE, true,
                ConstUtils.DOUBLE_TAB_TIME, 150), context.getResources());
        assertEquals(150, call(timeout, null));
    }

    /**
     * Each call rewrites the whole default file, so keys from an earlier load are gone.
     */
    private static void loadSmartTouch(Context context, Object... settings) throws Throwable {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = ConstUtils.SYSTEM_UI_PACKAGE_NAME;
        lpparam.classLoader = HomeKeyHooksTest.class.getClassLoader();
        new SmartTouchHook().handleLoadPackage(lpparam, write(defaultPrefs(), settings), context.getResources());
    }

    @Test
    public void gestureOpensTheAppChosenForThatGesture() throws Throwable {
        // Both slides get code "12", but only the down slide has a "_package" key, naming this
        // app.
        loadSmartTouch(context, ConstUtils.FLOAT_ACTION_CHANGE, true, ConstUtils.FLOAT_DOWN_SLIDE, "12",
                ConstUtils.FLOAT_DOWN_SLIDE + "_package", context.getPackageName(), ConstUtils.FLOAT_UP_SLIDE, "12");
        Method process = TargetViewHelper.class.getMethod("processUserGesture", UserGesture.class);
        TargetViewHelper helper = new TargetViewHelper(context);

        call(process, helper, UserGesture.DOWN);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(context.getPackageName(), started.getComponent().getPackageName());
        // The up slide has no app of its own.
        call(process, helper, UserGesture.UP);
        // The up slide, with no "_package" key, starts no activity at all.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void doubleClickActionTurnsTheStockDoubleClickOnUntilSetBack() throws Throwable {
        // Only this test's hook, with the change receiver on this test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(XposedBridge.class, "hooks").clear();
        ReflectionHelpers.setStaticField(ShareManager.class, "instance", null);
        loadSmartTouch(context, ConstUtils.FLOAT_ACTION_CHANGE, true, ConstUtils.FLOAT_DOUBLE_CLICK, "10");
        SmartTouch smartTouch = new SmartTouch(context);
        // showSmartTouch runs before onSettingsChange; after both, behavior_doubleclick is 1 with
        // the setting applied.
        call(SmartTouch.class.getMethod("showSmartTouch"), smartTouch);
        call(SmartTouch.class.getMethod("onSettingsChange"), smartTouch);
        assertEquals(1, smartTouch.behavior_doubleclick);

        // Set back to stock in the app: the ball's own value (off) returns.
        context.sendBroadcast(new Intent(ShareManager.CHANGE_ACTION)
                .putExtra("name", ConstUtils.FLOAT_DOUBLE_CLICK).putExtra("value", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the "0" broadcast is delivered, the field drops to 0 without calling
        // onSettingsChange again.
        assertEquals(0, smartTouch.behavior_doubleclick);
    }
}
