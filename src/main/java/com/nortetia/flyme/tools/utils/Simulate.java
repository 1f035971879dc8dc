/*
 * Reaches hidden or restricted framework calls by reflection and turns every failure into a log
 * warning, so none of these actions throws back into the hook that called it. Key actions go
 * through sendKey, which injects a down and an up event; killTask and lockNow do their work inside
 * a runnable, so with a handler they act on the state at the time the handler runs.
 * expandNotifications takes no handler and runs on the calling thread.
 */
package com.nortetia.flyme.tools.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.List;

/**
 * System actions for the home key and fingerprint hooks, run inside system_server (the
 * PhoneWindowManager process): key injection, the notification panel, killing the top task,
 * sleeping and the recent apps. Each action is posted to the given handler when there is one.
 */
public class Simulate {
    private static final String TAG = "Simulate";

    public static void back(Context context, Handler handler) {
        sendKey(handler, KeyEvent.KEYCODE_BACK);
    }

    public static void menu(Context context, Handler handler) {
        sendKey(handler, KeyEvent.KEYCODE_MENU);
    }

    /** Opens the recent apps by injecting the app-switch key. */
    public static void expandTask(Context context, Handler handler) {
        sendKey(handler, KeyEvent.KEYCODE_APP_SWITCH);
    }

    public static void expandNotifications(Context context) {
        try {
            // The status bar manager is fetched by its service name and its method called by
            // reflection because both are hidden from the SDK; a null service fails inside the try
            // and is only logged.
            Object statusBar = context.getSystemService("statusbar");
            statusBar.getClass().getMethod("expandNotificationsPanel").invoke(statusBar);
        } catch (Throwable t) {
            Log.w(TAG, "expandNotifications", t);
        }
    }

    /** Stops the package of the foreground task, unless it is the home screen. */
    public static void killTask(final Context context, Handler handler) {
        run(handler, new Runnable() {
            @Override public void run() {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is requested, since only its package is stopped.
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
                    return;
                }
                String pkg = tasks.get(0).topActivity.getPackageName();
                Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                ResolveInfo homeInfo = context.getPackageManager().resolveActivity(home, 0);
                // A press while the home screen is on top does nothing, so the launcher is never
                // stopped here; if no home activity resolves, this check is skipped and the top
                // package is stopped.
                if (homeInfo != null && homeInfo.activityInfo != null
                        && pkg.equals(homeInfo.activityInfo.packageName)) {
                    return;
                }
                try {
                    am.getClass().getMethod("forceStopPackage", String.class).invoke(am, pkg);
                } catch (Throwable t) {
                    Log.w(TAG, "killTask " + pkg, t);
                }
            }
        });
    }

    public static void lockNow(final Context context, Handler handler) {
        run(handler, new Runnable() {
            @Override public void run() {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                try {
                    // goToSleep takes an event time in the uptimeMillis base, so passing the
                    // current uptime puts the device to sleep now.
                    pm.getClass().getMethod("goToSleep", long.class).invoke(pm, SystemClock.uptimeMillis());
                } catch (Throwable t) {
                    Log.w(TAG, "lockNow", t);
                }
            }
        });
    }

    private static void sendKey(Handler handler, final int keyCode) {
        run(handler, new Runnable() {
            @Override public void run() {
                // Both events carry the same down time and the up reads the clock again, so its
                // event time is never earlier than the down and the pair forms one complete press.
                long now = SystemClock.uptimeMillis();
                inject(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
                inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
            }
        });
    }

    private static void inject(KeyEvent event) {
        try {
            // getInstance is static, so it is invoked with a null receiver.
            Object im = InputManager.class.getMethod("getInstance").invoke(null);
            // Mode 0: INJECT_INPUT_EVENT_MODE_ASYNC, so the key handling thread is never blocked.
            InputManager.class.getMethod("injectInputEvent", android.view.InputEvent.class, int.class)
                    .invoke(im, event, 0);
        } catch (Throwable t) {
            Log.w(TAG, "inject " + event, t);
        }
    }

    /**
     * Without a handler the action runs at once on the caller's thread, before this method
     * returns.
     */
    private static void run(Handler handler, Runnable action) {
        if (handler != null) {
            handler.post(action);
        } else {
            action.run();
        }
    }
}
