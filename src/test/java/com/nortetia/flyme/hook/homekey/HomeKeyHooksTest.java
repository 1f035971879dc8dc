package com.nortetia.flyme.hook.homekey;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewConfiguration;

import com.flyme.systemui.smarttouch.Simulate;
import com.flyme.systemui.smarttouch.TargetViewHelper;
import com.flyme.systemui.smarttouch.TargetViewHelper.UserGesture;
import com.nortetia.flyme.common.utils.ConstUtils;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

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
        assertTrue(hook.isTargetPackage(lpparam, prefs, null));
        hook.handleLoadPackage(lpparam, prefs, context.getResources());

        Method process = TargetViewHelper.class.getMethod("processUserGesture", UserGesture.class);
        TargetViewHelper helper = new TargetViewHelper(context);
        Simulate.calls.clear();
        call(process, helper, UserGesture.LEFT);
        call(process, helper, UserGesture.CLICK);
        assertEquals(java.util.Arrays.asList("back", "lockNow"), Simulate.calls);
        assertTrue(helper.haveDeal);
        assertNull(helper.stockHandled);

        call(process, helper, UserGesture.UP);
        assertEquals(UserGesture.UP, helper.stockHandled);

        // While the window is moved down, a gesture only brings it back.
        helper.moveHelper.moved = true;
        call(process, helper, UserGesture.LEFT);
        assertFalse(helper.moveHelper.moved);
        assertEquals(2, Simulate.calls.size());
    }

    @Test
    public void doubleTapTimeoutFollowsTheSettingOnlyWhenKeyActionsAreOn() throws Throwable {
        Method timeout = ViewConfiguration.class.getMethod("getDoubleTapTimeout");
        new DoubleTapTimeoutHook().initZygote(null, write(defaultPrefs(), ConstUtils.DOUBLE_TAB_TIME, 150),
                context.getResources());
        assertEquals(ViewConfiguration.getDoubleTapTimeout(), call(timeout, null));

        new DoubleTapTimeoutHook().initZygote(null, write(defaultPrefs(), ConstUtils.HOME_ACTION_CHANGE, true,
                ConstUtils.DOUBLE_TAB_TIME, 150), context.getResources());
        assertEquals(150, call(timeout, null));
    }
}
