/*
 * Test stand-in for Flyme's theme helper, a ROM class: makeThemeIcon gives the themed icon, here a
 * new drawable.
 */
package android.content.res.flymetheme;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class FlymeThemeHelper {
    /**
     * Ignores all three arguments and returns a new, uncoloured ColorDrawable, never the icon
     * passed in.
     */
    public static Drawable makeThemeIcon(Resources res, Drawable icon, ApplicationInfo info) {
        return new ColorDrawable();
    }
}
