/*
 * Hooks the system server's PhoneWindowManager so that home-key gestures (single click, double
 * click, up slide, click while touching) run configurable actions, and volume keys act as
 * brightness keys while the screen is touched. Settings are loaded into behaviorByIndex when hooks
 * are installed and kept current by configListener once init has run. getBehaviorByKey turns a
 * stored value into 0 when it equals the gesture's native action, so the framework keeps its own
 * behavior. Each hook resolves a behavior and passes it to performHomeAction, which gathers
 * handler, context and both policy objects for performAction, the dispatcher for every action
 * number. Flags such as launchingHome, shortPressHandled and expandNotificationsPending carry
 * state between hooks.
 */
package com.nortetia.flyme.hook.homekey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.ScreenshotServiceBinder;
import com.nortetia.flyme.tools.policy.FlashLight;
import com.nortetia.flyme.tools.policy.FlashLightFactory;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.tools.utils.RecentTask;
import com.nortetia.flyme.tools.utils.Simulate;
import com.nortetia.flyme.tools.utils.WindowMoveHelper;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;

import static com.nortetia.flyme.common.utils.ConstUtils.HOME_DOUBLE_CLICK;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_DOUBLE_TOUCH_BEHAVIOR;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_KEY_TOUCH_BEHAVIOR;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_LONG_PRESS;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_SINGLE_CLICK;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_SINGLE_CLICK_EXPANSION;
import static com.nortetia.flyme.common.utils.ConstUtils.HOME_UP_SLIDE;
import static com.nortetia.flyme.common.utils.ConstUtils.VOLUME_TO_BRIGHTNESS;

public class HomeKeyHook implements HookEntrance.HookModule, HookEntrance.HookLifecycle {

    /**
     * Each key's position in this list is its index in behaviorByIndex, so the order ties stored
     * values to keys; a key not in the list gets index -1 and always reads back as behavior 0.
     */
    private static List<String> homeKeyNames = new ArrayList<>();

    static {
        homeKeyNames.add(HOME_SINGLE_CLICK);
        homeKeyNames.add(HOME_DOUBLE_CLICK);
        homeKeyNames.add(HOME_LONG_PRESS);
        homeKeyNames.add(HOME_UP_SLIDE);
        homeKeyNames.add(HOME_KEY_TOUCH_BEHAVIOR);
        homeKeyNames.add(HOME_DOUBLE_TOUCH_BEHAVIOR);
        homeKeyNames.add(HOME_SINGLE_CLICK_EXPANSION);
    }

    /**
     * True while the latest motion event seen by the policy is a down or move, so a key pressed
     * with a finger on the screen can pick a touch-specific behavior.
     */
    protected boolean touchActive = false;
    /**
     * Read when hooks are installed, then updated by brightnessPrefListener, where only the string
     * 1 turns it on.
     */
    private boolean volumeToBrightness = false;
    public boolean fingerprintKeyEnabled;
    public int fingerprintKeyCode;
    private RecentTask recentTask;
    private WindowMoveHelper windowMoveHelper;
    /**
     * Set by action 5; while set, interceptKeyBeforeQueueing swallows key events up to and
     * including the next key up.
     */
    private boolean expandNotificationsPending;
    /**
     * Raised only around the launchHomeFromHotKey call of action 2, so the hook on that method
     * lets this call through instead of resolving a behavior again.
     */
    private boolean launchingHome;
    private XSharedPreferences sharedPrefs;
    private SparseIntArray behaviorByIndex = new SparseIntArray();
    /**
     * True only during handleShortPressOnHome on devices without the fingerprint key; lets
     * launchHomeFromHotKey tell a single click from an up slide.
     */
    private boolean shortPressHandled;
    private ScreenshotServiceBinder screenshotServiceBinder;
    /**
     * Captured by the readConfigurationDependentBehaviors hook so later double-click changes can
     * update the framework field; null until then.
     */
    private Object phoneWindowManager;

    private ShareManager.ConfigListener brightnessPrefListener = new ShareManager.ConfigListener() {
        @Override public void onConfigChanged(Context context, String key, String newValue) {
            if (VOLUME_TO_BRIGHTNESS.equals(key)) {
                volumeToBrightness = "1".equals(newValue);
            }
        }
    };

    public int getBehaviorByKey(String key, int defaultValue) {
        return getBehaviorByIndex(homeKeyNames.indexOf(key), defaultValue);
    }

    /**
     * Created once under a lock on the helper class; the context and handler of the first caller
     * are kept and later arguments are ignored.
     */
    protected WindowMoveHelper getWindowMoveHelper(Context context, Handler uiHandler) {
        synchronized (WindowMoveHelper.class) {
            if (windowMoveHelper == null) {
                windowMoveHelper = new WindowMoveHelper(context, uiHandler, null);
            }
        }
        return windowMoveHelper;
    }

    private ShareManager.ConfigListener configListener = new ShareManager.ConfigListener() {
        @Override public void onConfigChanged(Context context, String key, String newValue) {
            // Updates one cached behavior when a home-key setting changes; a value that does not
            // parse becomes -1, which no case of performAction matches. Example: new value 3 for
            // HOME_DOUBLE_CLICK stores 3 and sets mDoubleTapOnHomeBehavior to -1; new value 0 sets
            // it to 0.
            int index = homeKeyNames.indexOf(key);
            if (index != -1) {
                int behavior = StringUtils.parseIntOrDefault(newValue, -1);
                behaviorByIndex.put(index, behavior);
                sharedPrefs.reload();
                // Keeps the framework field in step with the setting, by the same rule as the
                // readConfigurationDependentBehaviors hook: -1 when a double-click action exists,
                // 0 otherwise.
                if (HOME_DOUBLE_CLICK.equals(key) && phoneWindowManager != null) {
                    XposedHelpers.setIntField(phoneWindowManager, "mDoubleTapOnHomeBehavior",
                            behavior <= 0 ? 0 : -1);
                }
            }
        }
    };

    /**
     * The second argument is the gesture's native action, not a fallback: a stored value equal to
     * it reads as 0, meaning leave the framework alone. Example: HOME_SINGLE_CLICK stored 2 with
     * default 2 gives 0 and the home launch proceeds; stored 4 gives 4; an index never stored
     * reads as 0.
     */
    public int getBehaviorByIndex(int index, int defaultValue) {
        int behavior = behaviorByIndex.get(index, 0);
        return behavior != defaultValue ? behavior : 0;
    }

    @Override public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam,
                                             SharedPreferences sharedPrefs, Resources resources) {
        // Only the system server package, named android, is hooked.
        return lpparam.packageName.equals("android");
    }

    @Override public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences sharedPrefs,
                                     Resources res) {
        // A null class loader is passed, so class lookups here go to the boot class path.
        hookPolicyManager(null, sharedPrefs);
    }

    @Override public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences sharedPrefs,
                                            Resources res) {
        hookPolicyManager(lpparam.classLoader, sharedPrefs);
    }

    protected void hookPolicyManager(ClassLoader classLoader, SharedPreferences sharedPrefs) {

        // The cast requires XSharedPreferences; the reload calls in configListener and action 12
        // depend on it.
        this.sharedPrefs = (XSharedPreferences) sharedPrefs;
        volumeToBrightness = sharedPrefs.getBoolean(VOLUME_TO_BRIGHTNESS, false);
        //读取home键各行为的设置
        for (int i = 0; i < homeKeyNames.size(); i++) {
            String key = homeKeyNames.get(i);
            // A missing or non-numeric value is stored as 0.
            int action = StringUtils.parseIntOrDefault(sharedPrefs.getString(key, null), 0);
            behaviorByIndex.put(i, action);
        }
        //是否启用指纹
        fingerprintKeyEnabled = XposedHelpers.getStaticBooleanField(
                XposedHelpers.findClass("flyme.config.FlymeFeature", null), "SHELL_FINGERPRINT_KEY");
        fingerprintKeyCode = XposedHelpers.getStaticIntField(KeyEvent.class, "KEYCODE_FINGERPRINT");

        Class<?> windowStateClass =
                XposedHelpers.findClass("android.view.WindowManagerPolicy$WindowState", null);
        Class<?> phoneWindowManagerClazz;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            phoneWindowManagerClazz = XposedHelpers.findClass(
                    "com.android.internal.policy.impl.PhoneWindowManager", classLoader);
        } else {
            phoneWindowManagerClazz = XposedHelpers.findClass(
                    "com.android.server.policy.PhoneWindowManager", classLoader);
        }

        // 触屏监听
        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "mzInterceptMotionBeforeQueueing",
                MotionEvent.class, int.class, new XC_MethodHook() {

                    @Override protected void beforeHookedMethod(MethodHookParam param)
                            throws Throwable {
                        MotionEvent event = (MotionEvent) param.args[0];
                        // Any other action, such as up or cancel, clears the flag.
                        touchActive = event.getAction() == MotionEvent.ACTION_DOWN;
                        touchActive = touchActive || event.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });

        Class<?> iWindowManagerClazz = XposedHelpers.findClass("android.view.IWindowManager", null);
        // init方法：注册设置监听
        Class<?> windowManagerFuncsClass =
                XposedHelpers.findClass("android.view.WindowManagerPolicy$WindowManagerFuncs", null);
        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "init",
                Context.class, iWindowManagerClazz, windowManagerFuncsClass,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param)
                            throws Throwable {
                        // Runs after the framework's init so mContext and mHandler are set;
                        // registers both listeners, creates the screenshot binder only if absent,
                        // and builds the recent-task helper that actions 7 and 8 use.
                        Context context =
                                (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                        //亮度监听
                        ShareManager.getInstance(context).addListener(brightnessPrefListener);
                        Handler uiHandler =
                                (Handler) XposedHelpers.getObjectField(param.thisObject, "mHandler");
                        screenshotServiceBinder = screenshotServiceBinder == null
                                ? new ScreenshotServiceBinder(context, uiHandler)
                                : screenshotServiceBinder;

                        recentTask = new RecentTask(context, uiHandler);
                        ShareManager.getInstance(context).addListener(configListener);
                    }
                });

        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "readConfigurationDependentBehaviors",
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param)
                            throws Throwable {
                        // Runs after the framework has read its configuration, so the value
                        // written here is not overwritten by it.
                        phoneWindowManager = param.thisObject;
                        int doubleTap = getBehaviorByKey(HOME_DOUBLE_CLICK, 0);
                        XposedHelpers.setIntField(param.thisObject, "mDoubleTapOnHomeBehavior",
                                doubleTap > 0 ? -1 : 0);
                    }
                });

        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "interceptKeyBeforeDispatching",
                windowStateClass, KeyEvent.class, int.class, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        KeyEvent event = (KeyEvent) param.args[1];
                        int keyCode = event.getKeyCode();
                        // Only while touching and with the setting on; the event's key code is
                        // changed in place and the original method then runs with it. Example:
                        // volume down with a finger on the screen opens the brightness dialog on
                        // key down and is dispatched as KEYCODE_BRIGHTNESS_DOWN.
                        if (touchActive && volumeToBrightness) {
                            //功能开启且触屏是活动状态时，音量键改为亮度键
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_VOLUME_UP:
                                case KeyEvent.KEYCODE_VOLUME_DOWN:
                                    Context context = (Context) XposedHelpers.getObjectField(
                                            param.thisObject,
                                            "mContext");
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        showBrightnessDialog(context);
                                    }
                                    keyCode = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? KeyEvent.KEYCODE_BRIGHTNESS_DOWN : KeyEvent.KEYCODE_BRIGHTNESS_UP;
                                    //将音量键变成亮度键的行为
                                    XposedHelpers.setIntField(event, "mKeyCode", keyCode);
                                    return;
                            }
                        }
                    }
                });

        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "interceptKeyBeforeQueueing",
                KeyEvent.class, int.class, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {

                        KeyEvent event = (KeyEvent) param.args[0];
                        //下拉通知后消耗掉按键事件
                        if (expandNotificationsPending) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                expandNotificationsPending = false;
                                XposedHelpers.setBooleanField(param.thisObject, "mHomeConsumed", false);
                            }
                            param.setResult(0);
                        }
                    }
                });

        //home single click
        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "launchHomeFromHotKey",
                new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        //通过shortPressHandled标志位区分单击home与上滑
                        if (!launchingHome) {
                            int behavior;
                            String key;
                            // With the fingerprint key present every call is a single click;
                            // without it, only calls made inside handleShortPressOnHome are, and
                            // any other call counts as an up slide. Default 2 makes a stored home
                            // action read as 0 so the native launch runs. Example: no fingerprint
                            // key, shortPressHandled false, HOME_UP_SLIDE stored 5 expands
                            // notifications and skips the launch.
                            if (fingerprintKeyEnabled || shortPressHandled) {
                                boolean expansion = touchActive
                                        && getBehaviorByKey(HOME_SINGLE_CLICK_EXPANSION, 0) > 0;
                                key = expansion ? HOME_SINGLE_CLICK_EXPANSION : HOME_SINGLE_CLICK;
                                behavior = expansion
                                        ? getBehaviorByKey(HOME_SINGLE_CLICK_EXPANSION, 0)
                                        : getBehaviorByKey(HOME_SINGLE_CLICK, 2);
                            } else { //指纹未开启且非单击home，按上滑处理
                                key = HOME_UP_SLIDE;
                                behavior = getBehaviorByKey(HOME_UP_SLIDE, 2);
                            }

                            // The key the behavior came from also names the app for action 12.
                            if (performHomeAction(param.thisObject, behavior, false, key)) {
                                //单击事件已被处理
                                param.setResult(null);
                            }
                        }
                    }
                });

        //home double click
        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "handleDoubleTapOnHome",
                new XC_MethodHook() {

                    @Override protected void beforeHookedMethod(MethodHookParam param)
                            throws Throwable {
                        // Default 0, so any positive setting runs; if handled, the home press is
                        // marked consumed and the framework's double-tap handling is skipped.
                        int behavior = getBehaviorByKey(HOME_DOUBLE_CLICK, 0);
                        if (performHomeAction(param.thisObject, behavior, false, HOME_DOUBLE_CLICK)) {
                            XposedHelpers.setBooleanField(param.thisObject, "mHomeConsumed", true);
                            param.setResult(null);
                        }
                    }
                });

        // Brackets the framework's short press: the flag is raised before it, only without the
        // fingerprint key, and lowered after it, so launchHomeFromHotKey calls made inside count
        // as single clicks.
        XposedHelpers.findAndHookMethod(phoneWindowManagerClazz, "handleShortPressOnHome",
                new XC_MethodHook() {

                    @Override protected void afterHookedMethod(MethodHookParam param)
                            throws Throwable {
                        shortPressHandled = false;
                    }

                    @Override protected void beforeHookedMethod(MethodHookParam param)
                            throws Throwable {
                        if (!fingerprintKeyEnabled) {
                            shortPressHandled = true;
                        }
                    }
                });

    }

    protected void performBack(Object pw, Context context, Handler handler) {
        // Called by action 1; FingerprintHomeHook replaces this with a back sent through the Flyme
        // policy object.
        XposedHelpers.callStaticMethod(Simulate.class, "back", context, handler);
    }

    private void showBrightnessDialog(Context context) {

        Intent intent = new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG");
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isWindowMoved(Context context, Handler uiHandler) {
        // Creates the shared helper on first use, so the first caller's context and handler are
        // the ones kept.
        windowMoveHelper = getWindowMoveHelper(context, uiHandler);
        return windowMoveHelper.isMoved();
    }

    //**
    //执行对应行为，参数：
    //action:行为值
    //pw:PhoneWindowManager
    //phoneWM:MzPhoneWindowManager
    //context:上下文
    //handler:消息处理
    //key:行为对应的设置项
    //**/
    public boolean performAction(int action, Object pw,
                                 Object phoneWM, Context context,
                                 Handler handler, String key) {
        // The return value tells the calling hook whether to skip the framework's own handling of
        // the key.
        boolean handled;
        windowMoveHelper = getWindowMoveHelper(context, handler);
        // A moved window takes priority over every action, including 0: it is restored and the
        // call reports handled.
        if (windowMoveHelper.isMoved()) {
            windowMoveHelper.windowNormalIfNeed();
            return true;
        }
        switch (action) {
            case 0:
                handled = false;
                break;
            case 1:
                // phoneWM is passed, so the FingerprintHomeHook override sends back through that
                // object.
                performBack(phoneWM, context, handler);
                handled = true;
                break;

            case 2:
                // The flag lets the real launchHomeFromHotKey run without its hook choosing
                // another behavior and calling back here.
                launchingHome = true;
                XposedHelpers.callMethod(pw, "launchHomeFromHotKey");
                launchingHome = false;
                handled = true;
                break;

            case 3:
                Simulate.menu(context, handler);
                handled = true;
                break;

            case 4:
                // screenshotServiceBinder exists only after the init hook has run; action 14 has
                // the same precondition.
                screenshotServiceBinder.takeScreenshot();
                handled = true;
                break;

            case 5: {
                // Set before expanding, so the following key events are swallowed by
                // interceptKeyBeforeQueueing.
                expandNotificationsPending = true;
                Simulate.expandNotifications(context);
                handled = true;
                break;
            }

            case 6:
                windowMoveHelper = getWindowMoveHelper(context, handler);
                windowMoveHelper.windowMoveIfNeed();
                handled = true;
                break;

            case 7:
                // When the recent-task switch returns false, message 5 is sent to the policy
                // handler instead; the action counts as handled either way, as does action 8.
                if (recentTask.recentL()) {
                    handled = true;
                } else {
                    handler.sendEmptyMessage(5);
                    handled = true;
                }
                break;

            case 8:
                if (recentTask.recentR()) {
                    handled = true;
                } else {
                    handler.sendEmptyMessage(5);
                    handled = true;
                }

                break;

            case 9:
                Simulate.killTask(context, handler);
                handled = true;
                break;

            case 10:
                // The flag is set on the Flyme policy object before the screen is locked.
                XposedHelpers.setBooleanField(phoneWM, "homeKeySleep", true);
                Simulate.lockNow(context, handler);
                handled = true;
                break;

            case 11:
                Simulate.expandTask(context, handler);
                handled = true;
                break;

            case 12:
                try {
                    sharedPrefs.reload();
                    // The package is stored under the gesture's setting key plus _package and
                    // started for the current user; a missing package or any error is only logged
                    // and still counts as handled, so the framework does not act either.
                    String pkg = sharedPrefs.getString(key + "_package", null);
                    if (pkg != null) {
                        XposedHelpers.callMethod(context, "startActivityAsUser",
                                context.getPackageManager().getLaunchIntentForPackage(pkg),
                                XposedHelpers.getStaticObjectField(UserHandle.class,
                                        "CURRENT_OR_SELF"));
                    } else {
                        XposedBridge.log("SmartTouchHook:pkg is null");
                    }
                    handled = true;
                } catch (Throwable t) {
                    XposedBridge.log(t);
                    t.printStackTrace();
                    handled = true;
                }
                break;

            case 13:
                FlashLight flashLight = FlashLightFactory.getInstance(context, handler);
                Log.d("MZFlashLight", "getFlashLightSwitchEnabled()=" + flashLight.isAvailable());
                Log.d("MZFlashLight", "isFlashLightOn()=" + flashLight.isOn());
                // Toggles the flashlight when available; when it is unavailable the press still
                // counts as handled.
                if (flashLight.isAvailable()) {
                    if (flashLight.isOn()) {
                        flashLight.turnOffFlash();
                        flashLight.turnOff();
                    } else {
                        flashLight.init(context, handler);
                        flashLight.turnOn();
                    }
                }
                handled = true;
                break;

            case 14:
                screenshotServiceBinder.bindAndTakeScreenshot(true);
                handled = true;
                break;

            // Unknown values, such as -1 from an unparseable setting, leave the key to the
            // framework.
            default:
                handled = false;
                break;
        }

        return handled;
    }

    //pwm:movement为true时是MzPhoneWindowManager，否则是PhoneWindowManager
    //action:行为值
    //key:行为对应的设置项
    protected boolean performHomeAction(Object pwm, int action, boolean movement, String key) {
        // Reads mHandler from pwm in both cases; with movement the context comes from the inner
        // manager in field pw, otherwise from pwm itself, whose field mzPw supplies the object
        // passed as phoneWM.
        boolean handled;
        if (movement) {
            Handler handler = (Handler) XposedHelpers.getObjectField(pwm, "mHandler");
            Object pw = XposedHelpers.getObjectField(pwm, "pw");
            Context context = (Context) XposedHelpers.getObjectField(pw, "mContext");
            handled = performAction(action, pw, pwm, context, handler, key);
        } else {
            Handler handler = (Handler) XposedHelpers.getObjectField(pwm, "mHandler");
            Context context = (Context) XposedHelpers.getObjectField(pwm, "mContext");
            handled = performAction(action, pwm, XposedHelpers.getObjectField(pwm, "mzPw"), context,
                    handler, key);
        }
        return handled;
    }
}
