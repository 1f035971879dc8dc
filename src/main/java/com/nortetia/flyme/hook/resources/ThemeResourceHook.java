/*
 * Swaps drawables and theme file streams for the current process. initZygote keeps the module
 * settings as themePrefs and installs three hooks. After each FlymeThemeResource constructor, one
 * hook records the current package and recomputes the enable flags; after
 * Resources.loadDrawableForCookie, another lets a ThemeOverride replace XML drawables; before
 * getThemeFileStream, the third may return a resolver's stream instead. The constructor hook
 * writes fields that the other two read, so those hooks act on the state of the most recently
 * constructed theme object. The DirectoryTheme and CompositeTheme resolvers are built lazily,
 * once, under a lock on StatusBarResourceHook.class.
 */
package com.nortetia.flyme.hook.resources;

import android.app.AndroidAppHelper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.TypedValue;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.theme.CompositeTheme;
import com.nortetia.flyme.theme.DirectoryTheme;
import com.nortetia.flyme.theme.FrameworkTheme;
import com.nortetia.flyme.theme.ThemeOverride;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.InputStream;

/**
 * 主题资源相关
 */
public class ThemeResourceHook implements HookEntrance.HookLifecycle {

    /**
     * Assigned in initZygote by casting the module settings. They must therefore be
     * XSharedPreferences.
     */
    private XSharedPreferences themePrefs;

    /**
     * Package captured by the constructor hook. SystemUI gets the composite resolver; every other
     * package gets the framework resolver.
     */
    private String currentPackage;
    private DirectoryTheme resourceThemeResolver;
    /**
     * Copy of the global APP_RESOURCES_REPLACE switch. It gates stream resolver ids 1, 2 and 3 in
     * getThemeFileStream.
     */
    private boolean resourcesReplaceEnabled;
    private CompositeTheme flymeThemeResolver;
    /**
     * True only when the package is enabled in "app_resources_list" and has its private resource
     * directory, or its external app directory while external storage is usable.
     */
    private boolean packageResourcesEnabled;
    /**
     * Gates the drawable hook and theme stream id 0. It is true for SystemUI even when no package
     * resources exist.
     */
    private boolean themeHookEnabled;

    /**
     * Starts true and is recomputed by the constructor hook. getThemeResolver passes it as the
     * enabled flag of the framework resolver.
     */
    private boolean useExternalStorage = true;

    /**
     * extract resource name from "res/anim/accelerate.xml"
     *
     * @return "accelerate"
     */
    private static String extractResourceName(String resourcePath) {
        // A path with no slash is read from index 0, so null comes back only when no dot follows
        // the last slash. Example: "res/anim/accelerate.xml" gives start 9 and end 19, which
        // yields "accelerate".
        int start = resourcePath.lastIndexOf("/") + 1;
        int end = resourcePath.indexOf(".", start);
        if (start == -1 || end == -1) {
            return null;
        }
        return resourcePath.substring(start, end);
    }

    protected ThemeOverride getResourceResolver(Resources res) {
        // Built with the first Resources passed in and then reused for every later Resources
        // object.
        synchronized (StatusBarResourceHook.class) {
            if (resourceThemeResolver == null) {
                resourceThemeResolver = new DirectoryTheme(res);
            }
            return resourceThemeResolver;
        }
    }

    protected ThemeOverride getThemeResolver(Resources res) {
        ThemeOverride resolver;
        if (ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(currentPackage)) {
            synchronized (StatusBarResourceHook.class) {

                // Reloaded on every SystemUI lookup, even after the resolver exists, so the
                // themePrefs object handed to CompositeTheme holds current values.
                themePrefs.reload();

                if (flymeThemeResolver == null) {
                    // If construction throws, the error is logged and the field stays null.
                    // Callers then get null and skip replacement, and the next call tries again.
                    try {
                        flymeThemeResolver = new CompositeTheme(currentPackage, res, themePrefs);
                        flymeThemeResolver.setPackageResourcesEnabled(packageResourcesEnabled);
                        flymeThemeResolver.setEnabled(true);
                    } catch (Throwable tr) {
                        XposedBridge.log(tr);
                    }
                }

                resolver = flymeThemeResolver;
            }
        } else {
            // Framework resolver from getInstance, enabled only when the constructor hook found
            // external storage usable.
            resolver = FrameworkTheme.getInstance(res);
            resolver.setEnabled(useExternalStorage);
        }
        return resolver;
    }

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam param, SharedPreferences moduleSettings, Resources moduleResources) {
        themePrefs = (XSharedPreferences) moduleSettings;
        // findClass throws if this class is absent, and in that case none of the three hooks are
        // installed.
        Class<?> flymeThemeResourceClass = XposedHelpers.findClass("android.content.res.flymetheme.FlymeThemeResource", null);

        XposedBridge.hookAllConstructors(flymeThemeResourceClass, new XC_MethodHook() {

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                currentPackage = AndroidAppHelper.currentPackageName();
                themePrefs.reload();
                resourcesReplaceEnabled = themePrefs.getBoolean(ConstUtils.APP_RESOURCES_REPLACE, false);
                // Hidden static Environment.sUserRequired, read by reflection. When it is true,
                // external storage counts as unusable without further checks; otherwise it counts
                // as usable only if its directory exists.
                boolean isUserRequired = XposedHelpers.getStaticBooleanField(Environment.class, "sUserRequired");
                useExternalStorage = false;
                if (!isUserRequired) {
                    useExternalStorage = Environment.getExternalStorageDirectory().exists();
                }

                packageResourcesEnabled = false;
                if (resourcesReplaceEnabled) {

                    SharedPreferences prefResources = PreferencesCache.getPreferencesByName("app_resources_list");

                    ApplicationInfo appInfo = AndroidAppHelper.currentApplicationInfo();

                    // A null ApplicationInfo, a non-system app or SystemUI defaults to enabled,
                    // while other system apps default to disabled. An explicit 0 or 1 in
                    // "app_resources_list" overrides this default.
                    boolean enabledByDefault = appInfo == null || !PackageUtils.isSystemApplication(appInfo) || ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(currentPackage);

                    packageResourcesEnabled = prefResources.getInt(currentPackage, enabledByDefault ? 1 : 0) == 1;
                    // An enabled package keeps the flag only if a resource directory actually
                    // exists: the private one, or the external one when external storage is
                    // usable.
                    if (packageResourcesEnabled) {
                        boolean innerStorage = FileUtils.ensurePrivateDir(null, currentPackage, false, false).exists();
                        if (useExternalStorage) {
                            boolean externalStorage = FileUtils.getExternalAppDir(currentPackage, false).exists();
                            packageResourcesEnabled = innerStorage || externalStorage;
                        } else {
                            packageResourcesEnabled = innerStorage;
                        }
                    }
                }
                themeHookEnabled = packageResourcesEnabled || ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(currentPackage);
            }
        });

        XposedHelpers.findAndHookMethod(Resources.class, "loadDrawableForCookie", TypedValue.class, int.class, Resources.Theme.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Only XML paths with a non-null loaded drawable are considered. The int argument
                // names the resource package and is passed to the resolver as the cookie. When
                // shouldReplace agrees, replaceDrawable's result becomes the return value of
                // loadDrawableForCookie.
                if (themeHookEnabled) {
                    TypedValue value = (TypedValue) param.args[0];
                    Drawable d = (Drawable) param.getResult();
                    if (value.string != null && d != null) {
                        String path = value.string.toString();
                        if (path.endsWith(".xml")) {
                            Resources thiz = (Resources) param.thisObject;
                            final int cookie = (int) param.args[1];
                            String packageName = thiz.getResourcePackageName(cookie);
                            ThemeOverride resolver = getThemeResolver(thiz);
                            if (resolver != null) {
                                String resourceName = extractResourceName(path);
                                if (resolver.shouldReplace(cookie, value, packageName, resourceName)) {
                                    Drawable resolverDrawable = resolver.replaceDrawable(d, cookie, value, packageName, resourceName);
                                    param.setResult(resolverDrawable);
                                }
                            }
                        }
                    }
                }
            }
        });

        XposedHelpers.findAndHookMethod(flymeThemeResourceClass, "getThemeFileStream", String.class, int.class, TypedValue.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Hidden mOwner field of the theme resource object. Without an owning Resources
                // the original method runs untouched.
                Resources res = (Resources) XposedHelpers.getObjectField(param.thisObject, "mOwner");
                if (res != null) {
                    TypedValue value = (TypedValue) param.args[2];
                    // value.resourceId is passed to resolvers as the cookie, and args[1] selects
                    // which source to consult.
                    int cookie = value.resourceId;
                    int resolverId = (int) param.args[1];
                    String resourceName = extractResourceName((String) param.args[0]);
                    if (resourceName != null) {
                        InputStream is = null;
                        String packageName = (String) XposedHelpers.getObjectField(param.thisObject, "mPackageName");
                        // Ids 1, 2 and 3 use the shared DirectoryTheme with a fixed package label
                        // per id and need the global resource switch. Id 0 uses the theme resolver
                        // with the object's own mPackageName and needs themeHookEnabled. Any other
                        // id produces no stream.
                        switch (resolverId) {
                            case 3: // mediatek res
                                if (resourcesReplaceEnabled) {
                                    ThemeOverride resourceResolver = getResourceResolver(res);
                                    if (resourceResolver != null) {
                                        is = resourceResolver.openStream(cookie, value, "mediatek", resourceName);
                                    }
                                }
                                break;
                            case 1: // framework res
                                if (resourcesReplaceEnabled) {
                                    ThemeOverride resourceResolver = getResourceResolver(res);
                                    if (resourceResolver != null) {
                                        is = resourceResolver.openStream(cookie, value, "android", resourceName);
                                    }
                                }
                                break;
                            case 2: // meizu res
                                if (resourcesReplaceEnabled) {
                                    ThemeOverride resourceResolver = getResourceResolver(res);
                                    if (resourceResolver != null) {
                                        is = resourceResolver.openStream(cookie, value, "flyme", resourceName);
                                    }
                                }
                                break;
                            case 0: // theme
                                if (themeHookEnabled) {
                                    ThemeOverride resolver = getThemeResolver(res);
                                    if (resolver != null) {
                                        is = resolver.openStream(cookie, value, packageName, resourceName);
                                    }
                                }
                                break;
                        }
                        // Setting a result in a before-hook skips the original getThemeFileStream.
                        // When no resolver returned a stream, the original runs as usual.
                        if (is != null) {
                            param.setResult(is);
                        }
                    }
                }
            }
        });
    }

}
