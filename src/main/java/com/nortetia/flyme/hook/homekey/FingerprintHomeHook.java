/*
 * Extends the base home-key hooks to Flyme's own policy class so that home long press, the back
 * event it emits and fingerprint touches run configured actions. Nothing is hooked unless
 * HOME_ACTION_CHANGE is set, and then the base hooks are installed first. A fingerprint touch goes
 * through interceptFingerTouchKey: its before hook decides whether to arm interception, the
 * sendEvent hook swallows a back event and marks it pending, and the after hook either waits one
 * double-tap timeout for a second touch or runs the action at once. The flag fields are state
 * shared by these hooks and a delayed runnable, and simulatingKey lets performBack's own back
 * events pass sendEvent untouched.
 */
package com.nortetia.flyme.hook.homekey;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;

import com.nortetia.flyme.common.utils.ConstUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import static com.nortetia.flyme.common.utils.ConstUtils.HOME_DOUBLE_TOUCH_BEHAVIOR;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_KEY_TOUCH_BEHAVIOR;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_LONG_PRESS;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_SINGLE_CLICK;

public class FingerprintHomeHook extends HomeKeyHook {

    /**
     * Set by the sendEvent hook when it swallows a back event during an armed touch; the after
     * hook of interceptFingerTouchKey acts only when this is true.
     */
    private boolean homeKeyPending;
    /**
     * Set by the before hook only for the fingerprint key code when some action is configured; it
     * gates the back swallowing in sendEvent.
     */
    private boolean fingerprintTouchArmed;
    /**
     * Read once when hooks are installed; the delay, in milliseconds, that a first touch waits for
     * a second one.
     */
    private int doubleTapTimeout;
    /**
     * Outlives a single touch: set on the first touch when a double-touch action exists, so a
     * touch within doubleTapTimeout is seen as a double tap; resetTouchState clears it, which also
     * makes the posted runnable do nothing.
     */
    private boolean doubleTapPending;
    /**
     * While true, the double-tap wait is skipped and a touch runs the single-touch behavior
     * directly.
     */
    private boolean singleTapSuppressed;
    /**
     * Raised by performBack around its own sendEvent calls, so the sendEvent hook passes those
     * back events to the framework instead of intercepting them again.
     */
    private boolean simulatingKey;

    Class<?> policyClass;

    @Override protected void hookPolicyManager(ClassLoader classLoader,
                                               SharedPreferences sharedPrefs) {
        // Without HOME_ACTION_CHANGE neither this class nor the base class installs any hook.
        if (sharedPrefs.getBoolean(ConstUtils.HOME_ACTION_CHANGE, false)) {
            super.hookPolicyManager(classLoader, sharedPrefs);
        } else {
            return;
        }
        // The timeout is cached once here, so later changes to it are not seen.
        doubleTapTimeout = (int) XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("android.view.ViewConfiguration", null),
                "getDoubleTapTimeout");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            policyClass = XposedHelpers.findClass(
                    "com.android.internal.policy.impl.MzPhoneWindowManager", classLoader);
        } else {
            policyClass = XposedHelpers.findClass(
                    "com.android.server.policy.MzPhoneWindowManager", classLoader);
        }
        //home长按
        XC_MethodHook handleLongPressOnHome = new XC_MethodHook() {

            // Acts only on the event whose repeat count is exactly 3 and that carries
            // FLAG_LONG_PRESS, so the action fires once per hold rather than on every repeat;
            // nothing happens in power save mode.
            @Override protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                int behavior = getBehaviorByKey(HOME_LONG_PRESS, 0);
                if (!XposedHelpers.getBooleanField(param.thisObject, "mPowerSaveMode")) {
                    int repeatCount = ((Integer) param.args[0]).intValue();
                    KeyEvent event = (KeyEvent) param.args[1];
                    if (repeatCount == 3
                            && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                        //指纹开启状态下，消耗掉长按
                        if (fingerprintKeyEnabled) {
                            // On fingerprint devices the press is marked as consumed by touch
                            // before the action runs, even if the action turns out unhandled.
                            XposedHelpers.setObjectField(param.thisObject, "fingerTouchConsumed",
                                    Boolean.TRUE);
                        }
                        // When handled, marking mHomeConsumed on the inner manager and returning 1
                        // skip the Flyme method, so the framework does not also act on this long
                        // press.
                        if (performHomeAction(param.thisObject, behavior, true, HOME_LONG_PRESS)) {
                            Object pw = XposedHelpers.getObjectField(param.thisObject, "pw");
                            XposedHelpers.setBooleanField(pw, "mHomeConsumed", true);
                            param.setResult(1);
                        }
                    }
                }
            }
        };
        XposedHelpers.findAndHookMethod(policyClass, "HandleLongPressOnHome",
                int.class, KeyEvent.class, handleLongPressOnHome);


        XC_MethodHook sendEventHook = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                // Only back events not produced by performBack are examined; the arguments are
                // read as key code and action, 0 for down and 1 for up, as performBack passes
                // them.
                if (!simulatingKey && (Integer) param.args[0] == KeyEvent.KEYCODE_BACK) {
                    if (fingerprintKeyEnabled) {
                        // On fingerprint devices the back is swallowed only while a touch is
                        // armed, and homeKeyPending tells the after hook that this touch reached
                        // here.
                        if (fingerprintTouchArmed) {
                            homeKeyPending = true;
                            param.setResult(null);
                        }
                    } else {
                        // Default 1 means a stored back action reads as 0 and the native back goes
                        // through; while touching, a positive touch setting replaces it. Example:
                        // single click stored 1, no touch, no moved window gives 0 and the event
                        // passes; stored 4 gives 4.
                        int behavior = getBehaviorByKey(HOME_SINGLE_CLICK, 1);
                        String key = HOME_SINGLE_CLICK;
                        if (touchActive && getBehaviorByKey(HOME_KEY_TOUCH_BEHAVIOR, 0) > 0) {
                            behavior = getBehaviorByKey(HOME_KEY_TOUCH_BEHAVIOR, 0);
                            key = HOME_KEY_TOUCH_BEHAVIOR;
                        }
                        Handler uiHandler = (Handler) XposedHelpers.getObjectField(param.thisObject,
                                "mHandler");
                        Object pw = XposedHelpers.getObjectField(param.thisObject, "pw");
                        Context context = (Context) XposedHelpers.getObjectField(pw, "mContext");
                        // Both down and up are swallowed but only the up event runs the action, so
                        // it fires once per press; a moved window forces this path even for
                        // behavior 0, since performAction then restores the window.
                        if (behavior != 0 || isWindowMoved(context, uiHandler)) {
                            if ((Integer) param.args[1] == 1) {
                                if (performHomeAction(param.thisObject, behavior, true, key)) {
                                    param.setResult(null);
                                }
                            }
                            param.setResult(null);
                        }
                    }
                }
            }
        };
        XposedHelpers.findAndHookMethod(policyClass, "sendEvent",
                int.class, int.class, int.class, sendEventHook);
        XposedHelpers.findAndHookMethod(policyClass, "interceptFingerTouchKey",
                int.class, boolean.class, new XC_MethodHook() {
                    // Computed per touch by the before hook for the after hook and the delayed
                    // runnable.
                    private int touchBehavior;
                    private int doubleBehavior;

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        if (homeKeyPending && fingerprintTouchArmed) {
                            // First touch with a double-touch action defers the choice. Example:
                            // timeout 300 ms, a touch at 0 ms sets doubleTapPending and posts the
                            // runnable; a second touch at 200 ms takes the else branch as a double
                            // tap and clears the flag, so the runnable at 300 ms does nothing;
                            // with no second touch the runnable runs the single-touch action.
                            if (!singleTapSuppressed && !doubleTapPending && doubleBehavior > 0) {
                                doubleTapPending = true;
                                final Object manager = param.thisObject;
                                ((Handler) XposedHelpers.getObjectField(param.thisObject,
                                        "mHandler")).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (doubleTapPending) {
                                            resetTouchState();
                                            // touchBehavior is 0 both when unset and when set to
                                            // back, and the swallowed back must still happen, so 0
                                            // becomes action 1.
                                            performHomeAction(manager,
                                                    touchBehavior == 0 ? 1 : touchBehavior,
                                                    true,
                                                    HOME_KEY_TOUCH_BEHAVIOR);
                                        }
                                    }
                                }, doubleTapTimeout);
                                param.setResult(null);
                            } else {
                                // Reached on a second touch within the timeout, or on any touch
                                // when no double-touch action is set. doubleTap picks which
                                // behavior runs, and its key names the app for action 12.
                                boolean doubleTap =
                                        doubleBehavior > 0 && doubleTapPending && !singleTapSuppressed;
                                // Resetting before acting clears doubleTapPending, so any runnable
                                // still posted becomes a no-op.
                                resetTouchState();
                                if (performHomeAction(param.thisObject,
                                        doubleTap ? doubleBehavior : touchBehavior, true,
                                        doubleTap ? HOME_DOUBLE_TOUCH_BEHAVIOR : HOME_KEY_TOUCH_BEHAVIOR)) {
                                    param.setResult(null);
                                }
                            }
                        }
                    }

                    // Clears the touch state shared with the sendEvent hook and the runnable; the
                    // cached behaviors stay until the next before hook.
                    private void resetTouchState() {
                        homeKeyPending = false;
                        fingerprintTouchArmed = false;
                        doubleTapPending = false;
                        singleTapSuppressed = false;
                    }

                    @Override protected void beforeHookedMethod(MethodHookParam param)
                            throws Throwable {
                        // Cleared on every call so a previous key cannot leave them set;
                        // doubleTapPending is not cleared, which is what lets a second touch see
                        // the first.
                        fingerprintTouchArmed = false;
                        homeKeyPending = false;
                        int keycode = (Integer) param.args[0];
                        // Default 1: a stored back action reads as 0, meaning the native back is
                        // enough.
                        touchBehavior = getBehaviorByKey(HOME_KEY_TOUCH_BEHAVIOR, 1);
                        Handler uiHandler = (Handler) XposedHelpers.getObjectField(param.thisObject,
                                "mHandler");
                        Object pw = XposedHelpers.getObjectField(param.thisObject, "pw");
                        Context context = (Context) XposedHelpers.getObjectField(pw, "mContext");
                        if (fingerprintKeyEnabled && keycode == fingerprintKeyCode) {
                            doubleBehavior = getBehaviorByKey(HOME_DOUBLE_TOUCH_BEHAVIOR, 0);
                            // Arms when a double-touch action exists, or else when there is more
                            // to do than a plain back, namely a moved window or a non-back touch
                            // action; otherwise the framework keeps the key.
                            if (doubleBehavior > 0 && !singleTapSuppressed) {
                                //双击不为0的时候，我们将指纹键拦截掉
                                fingerprintTouchArmed = true;
                                homeKeyPending = false;
                            } else if (isWindowMoved(context, uiHandler) || touchBehavior != 0) {
                                fingerprintTouchArmed = true;
                                homeKeyPending = false;
                            }
                        }
                    }
                });
    }

    /**
     * Sends a full back press, down then up, through the Flyme policy object's sendEvent;
     * performAction passes that object in, and simulatingKey is raised first so the sendEvent hook
     * lets both events through instead of swallowing them and calling back into this method.
     */
    @Override protected void performBack(Object pw, Context context, Handler handler) {

        simulatingKey = true;

        XposedHelpers.callMethod(pw, "sendEvent", KeyEvent.KEYCODE_BACK, 0, 0);
        XposedHelpers.callMethod(pw, "sendEvent", KeyEvent.KEYCODE_BACK, 1, 0);

        simulatingKey = false;
    }

}
