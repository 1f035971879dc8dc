/*
 * Inside SystemUI, takes over the SmartTouch floating ball's gestures when the float-action
 * preference is on. Each gesture is mapped to an action code read from preferences, stored in
 * gestureActions under its position in gestureKeys, and matched to a gesture by the UserGesture
 * enum ordinal. A settings listener is added when showSmartTouch runs and removed on destroy, and
 * it keeps the map current. The onSettingsChange hook captures the SmartTouch instance and its
 * stock double-click setting. The processUserGesture hook runs performFloatAction for mapped
 * gestures and suppresses the stock handling.
 */
package com.nortetia.flyme.hook.homekey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseIntArray;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.ScreenshotServiceBinder;
import com.nortetia.flyme.tools.policy.FlashLight;
import com.nortetia.flyme.tools.policy.FlashLightFactory;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:手势快捷动作
 */
public class SmartTouchHook implements HookEntrance.HookModule {
    /**
     * Package prefix for the SmartTouch classes, which are resolved through SystemUI's class
     * loader.
     */
    private static String smartTouchPackage = "com.flyme.systemui.smarttouch";
    /**
     * Order is significant: a key's index is its slot in gestureActions, the processUserGesture
     * hook compares that index with the enum ordinal, and index 5 (FLOAT_DOUBLE_CLICK) is read
     * directly in the onSettingsChange hook.
     */
    private static List<String> gestureKeys = new ArrayList<String>();
    static {
        gestureKeys.add(ConstUtils.FLOAT_LEFT_SLIDE);
        gestureKeys.add(ConstUtils.FLOAT_RIGHT_SLIDE);
        gestureKeys.add(ConstUtils.FLOAT_UP_SLIDE);
        gestureKeys.add(ConstUtils.FLOAT_DOWN_SLIDE);
        gestureKeys.add(ConstUtils.FLOAT_SINGLE_CLICK);
        gestureKeys.add(ConstUtils.FLOAT_DOUBLE_CLICK);
    };
    private XSharedPreferences prefs;
    /**
     * Maps gesture index to action code; 0 means leave the gesture to SmartTouch.
     */
    private SparseIntArray gestureActions = new SparseIntArray();
    private Class<?> simulateClass;
    private UserHandle currentUser;
    private ScreenshotServiceBinder screenshotServiceBinder;
    private Object smartTouchInstance;
    /**
     * SmartTouch's own behavior_doubleclick value, saved before this module may force it to 1, so
     * the listener can restore it.
     */
    private int doubleClickBehavior;
    private ShareManager.ConfigListener settingsListener = new ShareManager.ConfigListener() {

        @Override
        public void onConfigChanged(Context context, String key, String value) {
            int mapPosition = gestureKeys.indexOf(key);
            // Keys that are not gesture keys give -1 and are ignored.
            if (mapPosition != -1) {
                prefs.reload();
                // A value that cannot be parsed becomes 0, as at load time, so the gesture keeps
                // its stock handling.
                int behavior = StringUtils.parseIntOrDefault(value, 0);
                gestureActions.put(mapPosition, behavior);
                // When double click goes back to 0 or 1, the saved stock value is written back,
                // undoing the forced 1 from the onSettingsChange hook.
                if (key.equals(ConstUtils.FLOAT_DOUBLE_CLICK) && (behavior == 0 || behavior == 1)) {
                    XposedHelpers.setObjectField(smartTouchInstance, "behavior_doubleclick", doubleClickBehavior);
                }
            }

        }
    };

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences preferences, Resources res) {
        return ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(lpparam.packageName)
                && preferences.getBoolean(ConstUtils.FLOAT_ACTION_CHANGE, false);
    }

    /**
     * Dispatches action codes 1 to 14 to SmartTouch's Simulate helpers, its instance fields, the
     * screenshot binder or the flashlight; any other code does nothing. preName is the gesture's
     * preference key.
     */
    public void performFloatAction(int behavior, Object instance, Context context, Handler mHandler, String preName) {
        switch (behavior) {
        case 1:
            XposedHelpers.callStaticMethod(simulateClass, "back", context, mHandler);
            break;
        case 2:
            XposedHelpers.callStaticMethod(simulateClass, "toHome", context, mHandler);
            break;
        case 3:
            XposedHelpers.callStaticMethod(simulateClass, "menu", context, mHandler);
            break;
        case 4:
            // screenshotServiceBinder is created in the processUserGesture hook before this method
            // is called, so it is set by now.
            screenshotServiceBinder.takeScreenshot();
            break;
        case 5:
            XposedHelpers.callStaticMethod(simulateClass, "expandNotifications", context);
            break;
        case 6:
            Object moveHelper = XposedHelpers.getObjectField(instance, "moveHelper");
            XposedHelpers.callMethod(moveHelper, "windowMoveIfNeed");
            break;
        case 7:
        case 8:
            Object recentTask = XposedHelpers.getObjectField(instance, "recentTask");
            // Code 7 slides recent tasks left and code 8 slides them right.
            String methodName = behavior == 7 ? "recentL" : "recentR";
            boolean slideHandled = (Boolean) XposedHelpers.callMethod(recentTask, methodName);
            // 未识别到多任务滑动时交回 handler 处理
            if (!slideHandled) {
                mHandler.sendEmptyMessage(5);
            }
            break;
        case 9:
            XposedHelpers.callStaticMethod(simulateClass, "killTask", context, mHandler);
            break;
        case 10:
            XposedHelpers.callStaticMethod(simulateClass, "lockNow", context, mHandler);
            break;
        case 11:
            XposedHelpers.callStaticMethod(simulateClass, "expandTask", context, mHandler);
            break;
        case 12:
            try {
                prefs.reload();
                // The app to launch is stored under the gesture key plus "_package", and the
                // preferences are reloaded so a recent choice is seen.
                String pkg = prefs.getString(preName + "_package", null);
                if (pkg != null) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                    if (currentUser == null) {
                        // CURRENT_OR_SELF is a hidden static field, so it is read by reflection
                        // once and then cached.
                        currentUser = (UserHandle) XposedHelpers.getStaticObjectField(UserHandle.class, "CURRENT_OR_SELF");
                    }
                    XposedHelpers.callMethod(context, "startActivityAsUser", intent, currentUser);
                } else {
                    XposedBridge.log("SmartTouchHook:pkg is null");
                }
            } catch (Throwable t) {
                XposedBridge.log(t);
                t.printStackTrace();
            }

            break;
        case 13:
            FlashLight mFlashLightController = FlashLightFactory.getInstance(context, mHandler);
            Log.d("MZFlashLight", "getFlashLightSwitchEnabled()=" + mFlashLightController.isAvailable());
            Log.d("MZFlashLight", "isFlashLightOn()=" + mFlashLightController.isOn());
            // Acts as a toggle: if the light is on it is turned off, otherwise the controller is
            // initialised and the light turned on. If the flashlight is unavailable, nothing
            // happens.
            if (mFlashLightController.isAvailable()) {
                if (mFlashLightController.isOn()) {
                    mFlashLightController.turnOffFlash();
                    mFlashLightController.turnOff();
                } else {
                    mFlashLightController.init(context, mHandler);
                    mFlashLightController.turnOn();
                }
            }
            break;
        case 14:
            screenshotServiceBinder.bindAndTakeScreenshot(true);
            break;
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences preferences, Resources res) {
        // The cast requires Xposed's XSharedPreferences, whose reload() is used before later
        // reads.
        prefs = (XSharedPreferences) preferences;
        Class<?> smartTouchClass = XposedHelpers.findClass(smartTouchPackage + ".SmartTouch", lpparam.classLoader);
        simulateClass = XposedHelpers.findClass(smartTouchPackage + ".Simulate", lpparam.classLoader);

        for (int i = 0; i < gestureKeys.size(); i++) {
            String value = preferences.getString(gestureKeys.get(i), null);
            // A missing or unparsable value becomes 0, so that gesture keeps its stock behaviour.
            // For example, "4" maps the gesture to a screenshot.
            int behavior = StringUtils.parseIntOrDefault(value, 0);
            gestureActions.put(i, behavior);
        }
        // cancel set listener
        XposedHelpers.findAndHookMethod(smartTouchClass, "destroy", new XC_MethodHook() {

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Pairs with the addListener in the showSmartTouch hook, so a destroyed SmartTouch
                // stops receiving setting changes.
                ShareManager.getInstance((Context) XposedHelpers.getObjectField(param.thisObject, "context"))
                        .removeListener(settingsListener);
            }

        });
        // add set listener
        XposedHelpers.findAndHookMethod(smartTouchClass, "showSmartTouch", new XC_MethodHook() {

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                ShareManager.getInstance((Context) XposedHelpers.getObjectField(param.thisObject, "context")).addListener(
                        settingsListener);
            }

        });
        // find doubleclick behavior
        XposedHelpers.findAndHookMethod(smartTouchClass, "onSettingsChange", new XC_MethodHook() {

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Index 5 is FLOAT_DOUBLE_CLICK in gestureKeys.
                int doubleClickAction = gestureActions.get(5, 0);
                smartTouchInstance = param.thisObject;
                doubleClickBehavior = XposedHelpers.getIntField(param.thisObject, "behavior_doubleclick");
                // If stock double click is off but the module maps it to an action other than 0 or
                // 1, the field is set to 1 so SmartTouch's double-click handling is not off.
                if (doubleClickBehavior == 0 && (doubleClickAction != 0) && (doubleClickAction != 1)) {
                    XposedHelpers.setObjectField(param.thisObject, "behavior_doubleclick", 1);
                }
            }

        });
        Class<?> targetViewHelper = XposedHelpers.findClass(smartTouchPackage + ".TargetViewHelper", lpparam.classLoader);
        // The nested enum is found by its binary name with '$'.
        Class<?> userGestureEnum = XposedHelpers.findClass(smartTouchPackage + ".TargetViewHelper$UserGesture",
                lpparam.classLoader);
        XposedHelpers.findAndHookMethod(targetViewHelper, "processUserGesture", userGestureEnum, new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                Enum<?> gesture = (Enum<?>) param.args[0];
                int ordinal = gesture.ordinal();
                if (ordinal != -1) {
                    int behavior = gestureActions.get(ordinal, 0);
                    if (behavior == 0) {
                        // Returning without setResult lets the original processUserGesture run
                        // unchanged.
                        return;
                    }
                    XposedHelpers.setBooleanField(param.thisObject, "haveDeal", true);
                    Object moveHelper = XposedHelpers.getObjectField(param.thisObject, "moveHelper");
                    boolean isMove = (Boolean) XposedHelpers.callMethod(moveHelper, "isMoved");
                    // If the ball's window has been moved, the gesture only returns it to normal
                    // and no mapped action runs.
                    if (isMove) {
                        XposedHelpers.callMethod(moveHelper, "windowNormalIfNeed");
                    } else {
                        Context context = (Context) XposedHelpers.getObjectField(param.thisObject, "context");
                        Handler mHandler = (Handler) XposedHelpers.getObjectField(param.thisObject, "handler");
                        // Created lazily from the first handled gesture's context and handler,
                        // then reused.
                        screenshotServiceBinder = screenshotServiceBinder == null ? new ScreenshotServiceBinder(context, mHandler) : screenshotServiceBinder;
                        performFloatAction(behavior, param.thisObject, context, mHandler, gestureKeys.get(ordinal));
                    }
                    // Skips the original processUserGesture for every mapped gesture, whether it
                    // restored the window or ran an action.
                    param.setResult(null);
                }
            }

        });
    }
}
