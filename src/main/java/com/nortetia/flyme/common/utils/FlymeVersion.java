/*
 * Detects the Flyme version lazily and caches it, with -1 meaning not yet detected: if
 * meizu.space.MSpaceController loads the version is 6, otherwise 5. getFlymeVersionString then
 * yields e.g. "flyme6".
 */
package com.nortetia.flyme.common.utils;

public class FlymeVersion {

    private static int flymeVersion = -1;

    public static String getFlymeVersionString() {
        return "flyme" + getFlymeVersion();
    }

    private static void detectFlymeVersion() {
        if (flymeVersion == -1) {
            try {
                Class.forName("meizu.space.MSpaceController");
                flymeVersion = 6;
            } catch (ClassNotFoundException e) {
                flymeVersion = 5;
                e.printStackTrace();
            }
        }
    }

    public static int getFlymeVersion() {
        detectFlymeVersion();
        return flymeVersion;
    }

    public static boolean isFlyme6() {
        return getFlymeVersion() == 6;
    }

}
