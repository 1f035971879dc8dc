/*
 * Checks that CallerIdHook, loaded for the incallui package with the flash enabled and a 300 ms
 * delay, turns the flashlight on only after that delay once the phone rings, and off again when
 * the call is answered. The settings are passed at load time and the hooked StatusBarNotifier
 * constructor is run. Phone-state broadcasts, processed by idling the main looper, then drive the
 * changes.
 */
package com.nortetia.flyme.hook.caller;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.android.incallui.StatusBarNotifier;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.FlashLight;
import com.nortetia.flyme.tools.policy.FlashLightFactory;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallerFlashLightTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ringingFlashesFromTheSettingsReadAtStart() throws Throwable {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = "com.android.incallui";
        lpparam.classLoader = getClass().getClassLoader();
        new CallerIdHook().handleLoadPackage(lpparam, write(defaultPrefs(),
                ConstUtils.CALLER_FLASH_LIGHT_OPEN, true, ConstUtils.CALLER_FLASH_LIGHT_DELAY, 300), null);
        // Runs the constructor's callbacks on a built instance, so the hook acts with this test's
        // context.
        call(StatusBarNotifier.class.getConstructor(Context.class), new StatusBarNotifier(context), context);

        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        context.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        // Idling delivers the broadcast but does not advance the clock, so the delayed switch-on
        // has not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        FlashLight flashLight = FlashLightFactory.getInstance(context, new Handler(Looper.getMainLooper()));
        assertFalse(flashLight.isOn());
        // Advancing the clock by 300 ms, equal to CALLER_FLASH_LIGHT_DELAY, runs the delayed
        // switch-on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(flashLight.isOn());

        // Off-hook means answered: after a plain idle, with no clock advance, the flash is already
        // off.
        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        context.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flashLight.isOn());
    }
}
