/*
 * Reports every package as not customized, and both lookups return 0 whatever the package or user,
 * so callers take their non-customized path.
 */
package com.flyme.systemui.statusbar.phone;

/** Test stand-in for Flyme's list of customized notification icons: none of its own. */
public class MeizuCustomizedIcons {
    public static boolean isMeizuCustomizedIcon(String pkg) {
        return false;
    }

    public static int getMeizuCustomizedIcon(String pkg) {
        return 0;
    }

    public static int getMeizuCustomizedIcon(String pkg, int userId) {
        return 0;
    }
}
