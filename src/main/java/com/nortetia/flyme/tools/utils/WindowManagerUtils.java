/*
 * Both methods look up the window service binder through the hidden ServiceManager and wrap it
 * with IWindowManager.Stub.asInterface, by reflection, fresh on each call. The getter swallows
 * every failure into a fallback, while the setter lets failures reach the caller.
 */
package com.nortetia.flyme.tools.utils;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;

/**
 * The window manager's animation scales, through the hidden IWindowManager service. Index 0 is
 * the window, 1 the transition and 2 the animator duration scale. Setting one needs the
 * SET_ANIMATION_SCALE permission, which only a system app holds.
 */
public class WindowManagerUtils {
    private static Object getWindowManager() throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "window");
        return Class.forName("android.view.IWindowManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    /**
     * The scale in force, or 1 (the system default) when the service cannot be asked.
     */
    public static float getAnimationScale(int which) {
        try {
            Object windowManager = getWindowManager();
            // Reflection returns the float result boxed, hence the cast to Float before unboxing.
            return (Float) windowManager.getClass().getMethod("getAnimationScale", int.class)
                    .invoke(windowManager, which);
        } catch (Throwable e) {
            e.printStackTrace();
            return 1f;
        }
    }

    /**
     * Throws what the service throws, a SecurityException without the permission.
     */
    public static void setAnimationScale(int which, float scale) throws Throwable {
        // Failures of the lookup itself, such as a missing class, propagate as thrown here; only
        // exceptions raised inside the service call are unwrapped below.
        Object windowManager = getWindowManager();
        try {
            windowManager.getClass().getMethod("setAnimationScale", int.class, float.class)
                    .invoke(windowManager, which, scale);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
