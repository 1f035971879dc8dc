/*
 * Stand-in for the Xposed framework's XModuleResources (de.robv.android.xposed:api is not served):
 * the module APK's own resources, opened from the module path.
 */
package android.content.res;

import android.app.AndroidAppHelper;
import android.app.Application;

public class XModuleResources extends Resources {
    private XModuleResources(AssetManager assets, Resources base) {
        super(assets, base.getDisplayMetrics(), base.getConfiguration());
    }

    /**
     * Opens the APK at modulePath. Where the APK can't be added (the module's own package already
     * runs in this process), the module's installed resources answer.
     */
    public static XModuleResources createInstance(String modulePath, XResources origRes) {
        Resources base = origRes != null ? origRes : Resources.getSystem();
        try {
            AssetManager assets = AssetManager.class.newInstance();
            int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, modulePath);
            if (cookie != 0) {
                return new XModuleResources(assets, base);
            }
        } catch (Exception ignored) {
        }
        // Falling back to the running application's resources belongs to this stub; the
        // framework's createInstance builds the resources over the added path and has no such
        // fallback.
        Application app = AndroidAppHelper.currentApplication();
        if (app == null) {
            throw new IllegalArgumentException("cannot open module resources: " + modulePath);
        }
        return new XModuleResources(app.getAssets(), app.getResources());
    }
}
