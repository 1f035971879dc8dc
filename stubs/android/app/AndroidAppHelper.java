/*
 * Stand-in for the Xposed framework's AndroidAppHelper (de.robv.android.xposed:api is not served):
 * the application of the process the hooks run in, through ActivityThread.
 */
package android.app;

import android.content.pm.ApplicationInfo;

public final class AndroidAppHelper {
    private AndroidAppHelper() {
    }

    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }

    public static ApplicationInfo currentApplicationInfo() {
        Application app = currentApplication();
        return app == null ? null : app.getApplicationInfo();
    }

    public static String currentPackageName() {
        ApplicationInfo info = currentApplicationInfo();
        return info != null ? info.packageName : "android";
    }
}
