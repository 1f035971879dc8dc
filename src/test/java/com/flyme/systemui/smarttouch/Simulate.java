package com.flyme.systemui.smarttouch;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/** Test stand-in for SmartTouch's system actions: records each one asked for. */
public class Simulate {
    public static final List<String> actions = new ArrayList<>();

    static void back(Context context, Handler handler) {
        actions.add("back");
    }

    static void toHome(Context context, Handler handler) {
        actions.add("home");
    }

    static void menu(Context context, Handler handler) {
        actions.add("menu");
    }

    static void expandNotifications(Context context) {
        actions.add("notifications");
    }

    static void killTask(Context context, Handler handler) {
        actions.add("kill");
    }

    static void lockNow(Context context, Handler handler) {
        actions.add("lock");
    }

    static void expandTask(Context context, Handler handler) {
        actions.add("recents");
    }
}
