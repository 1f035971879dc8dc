/*
 * Each static action ignores its arguments and appends its name to the shared calls list, so a
 * test can check which actions were asked for and in what order. The list is static and nothing
 * here clears it.
 */
package com.flyme.systemui.smarttouch;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/** Test stand-in for SmartTouch's Simulate: records the actions asked of it. */
public class Simulate {
    public static final List<String> calls = new ArrayList<>();

    public static void back(Context context, Handler handler) {
        calls.add("back");
    }

    public static void toHome(Context context, Handler handler) {
        calls.add("toHome");
    }

    public static void lockNow(Context context, Handler handler) {
        calls.add("lockNow");
    }
}
