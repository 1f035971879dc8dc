package com.nortetia.flyme.tools.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.List;

/**
 * System actions for the home key hooks, run inside system_server (the "android" process), where
 * the hidden calls below are allowed: key injection, the status bar service, force-stop and sleep.
 */
public class Simulate {

    /**
     * Sends a down and an up event of the key, as if it were pressed, on the handler's thread.
     */
    public static void sendKey(final int keyCode, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                injectKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
                injectKey(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
            }
        });
    }

    private static void injectKey(KeyEvent event) {
        try {
            Class<?> inputManagerClass = Class.forName("android.hardware.input.InputManager");
            Object inputManager = inputManagerClass.getMethod("getInstance").invoke(null);
            // Mode 0: INJECT_INPUT_EVENT_MODE_ASYNC.
            inputManagerClass.getMethod("injectInputEvent", android.view.InputEvent.class, int.class)
                    .invoke(inputManager, event, 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void back(Context context, Handler handler) {
        sendKey(KeyEvent.KEYCODE_BACK, handler);
    }

    public static void menu(Context context, Handler handler) {
        sendKey(KeyEvent.KEYCODE_MENU, handler);
    }

    /**
     * Recent apps, through the app-switch key.
     */
    public static void expandTask(Context context, Handler handler) {
        sendKey(KeyEvent.KEYCODE_APP_SWITCH, handler);
    }

    /**
     * Pulls down the notification panel through the status bar service.
     */
    public static void expandNotifications(Context context) {
        try {
            Object statusBar = context.getSystemService("statusbar");
            statusBar.getClass().getMethod("expandNotificationsPanel").invoke(statusBar);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Puts the device to sleep, which locks it.
     */
    public static void lockNow(Context context, Handler handler) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.class.getMethod("goToSleep", long.class).invoke(powerManager, SystemClock.uptimeMillis());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Force-stops the app of the foreground task and shows the home screen. The home screen itself
     * is never stopped.
     */
    public static void killTask(Context context, Handler handler) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return;
        }
        String packageName = tasks.get(0).topActivity.getPackageName();
        if (packageName.equals(getHomePackage(context))) {
            return;
        }
        sendKey(KeyEvent.KEYCODE_HOME, handler);
        try {
            ActivityManager.class.getMethod("forceStopPackage", String.class).invoke(activityManager, packageName);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static String getHomePackage(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        return info != null && info.activityInfo != null ? info.activityInfo.packageName : null;
    }
}
