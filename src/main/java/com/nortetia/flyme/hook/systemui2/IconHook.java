/*
 * Replaces app labels and icons in every process from per-package preferences, and hooks the ROM's
 * theme code for icons. loadLabel on PackageItemInfo and ComponentInfo returns a custom name.
 * loadIcon reads a per-package icon file and shrinks it to iconSize when it is larger. It can then
 * pass the icon through the injector's makeThemeIcon via applyThemeIcon, and it caches the result
 * per package. The cache is shared by all these calls and is emptied whenever ResourcesManager
 * applies a configuration. initZygote has to run first, because it sets injectorClass for
 * applyThemeIcon and the disableFlymeIcon and density values the theme hook reads.
 */
package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.ArrayMap;
import android.util.DisplayMetrics;

import com.nortetia.flyme.common.utils.BitmapUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;

public class IconHook implements HookEntrance.HookLifecycle {

    /**
     * One cached icon, stored with the icon file's modification time and the theme flag it was
     * built with; loadIcon reuses it only while both still match.
     */
    public static class IconCacheEntry {
        public long lastModified;
        public Drawable drawable;
        public boolean flymeIcon;
    }

    /**
     * Keyed by package name and shared by every loadIcon call in the process, on any thread, so
     * each use holds its lock. It is emptied whenever a configuration is applied to resources.
     */
    private static ArrayMap<String, IconCacheEntry> iconCache = new ArrayMap<>();
    /**
     * Device LCD density in dpi, compared with the density of the resources passed to
     * makeThemeIcon; it stays 480 unless disableFlymeIcon is set and the property read succeeds.
     */
    private int density = 480;
    /**
     * Largest width and height in pixels an icon file may have before loadIcon samples it down and
     * writes the smaller bitmap back over the file.
     */
    private static int iconSize = 180;

    private boolean disableFlymeIcon = false;
    /**
     * Set once in initZygote; it stays null when the class is not found, and then applyThemeIcon
     * returns its input.
     */
    private static Class<?> injectorClass = null;

    /**
     * Calls the injector's static makeThemeIcon by reflection and returns its result, a null
     * result included; with no injector class, or when the call throws, the drawable passed in
     * comes back unchanged.
     */
    public static Drawable applyThemeIcon(Resources resources, Drawable drawable, ApplicationInfo info) {
        try {
            if (injectorClass != null) {
                return (Drawable) XposedHelpers.callStaticMethod(injectorClass, "makeThemeIcon", resources, drawable, info);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return drawable;
    }

    @Override
    public void initZygote(final IXposedHookZygoteInit.StartupParam startupParam, final SharedPreferences prefs,
            final Resources resources) {
        // Read once here, so a change takes effect only when initZygote runs again.
        disableFlymeIcon = prefs.getBoolean(ConstUtils.DISABLE_FLYME_ICON, false);

        try {
            // The null class loader makes findClass search framework classes; on failure
            // injectorClass stays null, which skips the getFlymeThemeDrawable hook below and makes
            // applyThemeIcon return its input.
            injectorClass = XposedHelpers.findClass("android.app.ApplicationPackageManager.Injector", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Before the themed drawable is looked up, a package with package replacement enabled and
        // a non-empty replacement name is looked up under that name instead. Only a ROM with the
        // injector class gets this hook; the label and icon hooks below are installed either way.
        if (injectorClass != null) XposedHelpers.findAndHookMethod(injectorClass, "getFlymeThemeDrawable", String.class, int.class,
                ApplicationInfo.class, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        String packageName = (String) param.args[0];
                        if (packageName != null) {
                            SharedPreferences prefs = PreferencesCache.getPreferences(packageName);
                            boolean replacePackage = prefs.getBoolean(
                                    ConstUtils.APP_REPLACE_PACKAGE_ENABLE,
                                    false);
                            if (replacePackage) {
                                String replaceApp = prefs.getString(
                                        ConstUtils.APP_REPLACE_PACKAGE_NAME, null);
                                if (StringUtils.isNotEmpty(replaceApp)) {
                                    param.args[0] = replaceApp;
                                }
                            }
                        }
                    }
                });

        // Shared by the PackageItemInfo and ComponentInfo loadLabel hooks; setting a result skips
        // the real loadLabel.
        final XC_MethodHook labelHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                PackageItemInfo info = (PackageItemInfo) param.thisObject;
                // Read by reflection on every call; labels are replaced only while this static
                // flag is false.
                final boolean sUserRequired = XposedHelpers.getStaticBooleanField(Environment.class, "sUserRequired");
                if (!sUserRequired) {
                    SharedPreferences prefs = PreferencesCache.getPreferences(info.packageName);
                    boolean replacement = prefs.getBoolean(
                            ConstUtils.APP_REPLACE_NAME,
                            false);
                    if (replacement) {
                        String replaceTitle = prefs.getString(
                                ConstUtils.APP_CUSTOM_NAME, null);
                        // A missing custom name keeps the real label; an empty string still
                        // replaces it.
                        if (replaceTitle != null) {
                            param.setResult(replaceTitle);
                        }
                    }
                }
            }
        };

        if (disableFlymeIcon) {
            try {
                // Read from the ro.sf.lcd_density system property with 480 as default; if the call
                // throws, density keeps its initial 480.
                density = (Integer) XposedHelpers.callStaticMethod(XposedHelpers.findClass("android.os.SystemProperties", null),
                        "getInt", "ro.sf.lcd_density", 480);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            final Class<?> flymeHelper = XposedHelpers.findClass("android.content.res.flymetheme.FlymeThemeHelper", null);
            // Hooking before the call lets setResult skip makeThemeIcon entirely; a null Resources
            // argument falls through to the real method.
            XposedHelpers.findAndHookMethod(flymeHelper, "makeThemeIcon", Resources.class, Drawable.class,
                    ApplicationInfo.class, new XC_MethodHook() {
                        protected void beforeHookedMethod(MethodHookParam param) {
                            Resources r = (Resources) param.args[0];
                            if (r != null) {
                                // Keep the untouched icon for resources at a density other than the device's
                                DisplayMetrics dm = r.getDisplayMetrics();
                                if (dm.densityDpi != IconHook.this.density) {
                                    param.setResult(param.args[1]);
                                }
                            }
                        }
                    });
        }

        // ComponentInfo extends PackageItemInfo, so the cast to PackageItemInfo in labelHook holds
        // for both hooks.
        XposedHelpers.findAndHookMethod(PackageItemInfo.class, "loadLabel", PackageManager.class, labelHook);
        XposedHelpers.findAndHookMethod(ComponentInfo.class, "loadLabel", PackageManager.class, labelHook);

        // A result is set only when an icon file exists for the package and yields a drawable;
        // otherwise the real loadIcon runs.
        XposedHelpers.findAndHookMethod(PackageItemInfo.class, "loadIcon", PackageManager.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                final boolean sUserRequired = XposedHelpers.getStaticBooleanField(Environment.class, "sUserRequired");
                // Same static flag test as labelHook: while it is true nothing is replaced and the
                // cache is left alone.
                if (!sUserRequired) {
                    PackageItemInfo info = (PackageItemInfo) param.thisObject;
                    SharedPreferences prefs = PreferencesCache.getPreferences(info.packageName);
                    boolean replacement = prefs.getBoolean(
                            ConstUtils.APP_REPLACE_ICON, true);
                    boolean flymeTheme = prefs.getBoolean(ConstUtils.APP_FLYME_ICON, false);
                    if (replacement) {
                        String packageName = info.packageName;
                        File iconFile = FileUtils.getIconFile(packageName);
                        // With no file, the real icon is used and any cache entry is kept as is.
                        if (iconFile.exists()) {
                            Drawable resultDrawable = null;
                            // Only the lookup holds the lock and decoding runs outside it, so two
                            // threads can build the same icon; the later put wins.
                            synchronized (iconCache) {
                                if (iconCache.containsKey(packageName)) {
                                    IconCacheEntry entry = iconCache.get(packageName);
                                    // A hit needs the current theme flag and file time; for
                                    // example, toggling APP_FLYME_ICON or replacing the file gives
                                    // a miss and a rebuild.
                                    if (entry.flymeIcon == flymeTheme &&
                                            entry.lastModified == iconFile.lastModified()) {
                                        resultDrawable = entry.drawable;
                                    }
                                }
                            }
                            if (resultDrawable == null) {
                                Rect bounds = BitmapUtils.getImageSize(iconFile);
                                // A 180x180 or 96x96 file loads as is; a 200x150 file takes the
                                // sampled path because its width exceeds 180.
                                if (bounds.width() <= iconSize && bounds.height() <= iconSize) {
                                    resultDrawable = BitmapDrawable.createFromPath(iconFile.getAbsolutePath());
                                } else {
                                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(iconFile, iconSize, iconSize);
                                    // Writing the bitmap back changes the file's modification
                                    // time, which is read again after this save when the entry is
                                    // built, so the next call hits the cache, and a later rebuild
                                    // loads the smaller file directly.
                                    BitmapUtils.saveBitmap(bitmap, iconFile);
                                    resultDrawable = new BitmapDrawable(bitmap);
                                }

                                // Theming needs the target app's Resources and ApplicationInfo
                                // from the PackageManager passed to loadIcon; any failure keeps
                                // the unthemed drawable.
                                if (flymeTheme) {
                                    PackageManager pm = (PackageManager) param.args[0];
                                    try {
                                        final ApplicationInfo applicationInfo = pm.getApplicationInfo(info.packageName,
                                                PackageManager.GET_SHARED_LIBRARY_FILES);
                                        resultDrawable = applyThemeIcon(pm.getResourcesForApplication(info.packageName),
                                                resultDrawable, applicationInfo);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Only non-null drawables are cached.
                                if (resultDrawable != null) {
                                    IconCacheEntry cacheEntry = new IconCacheEntry();
                                    cacheEntry.lastModified = iconFile.lastModified();
                                    cacheEntry.flymeIcon = flymeTheme;
                                    cacheEntry.drawable = resultDrawable;
                                    synchronized (iconCache) {
                                        IconHook.iconCache.put(packageName, cacheEntry);
                                    }
                                }
                            }
                            // A null drawable lets the real loadIcon run and drops any entry, so
                            // the next call rebuilds.
                            if (resultDrawable != null) {
                                param.setResult(resultDrawable);
                            } else {
                                synchronized (iconCache) {
                                    IconHook.iconCache.remove(info.packageName);
                                }
                            }
                        }
                    } else {
                        // With icon replacement off the entry is dropped, so turning replacement
                        // back on builds a fresh icon.
                        synchronized (iconCache) {
                            IconHook.iconCache.remove(info.packageName);
                        }
                    }
                }
            }
        });

        final Class<?> resourcesManagerClass = XposedHelpers.findClass("android.app.ResourcesManager", null);
        final Class<?> compatibilityInfoClass = XposedHelpers.findClass("android.content.res.CompatibilityInfo", null);
        // Runs after the configuration is applied; emptying the cache makes the next loadIcon
        // rebuild each icon from its file.
        XposedHelpers.findAndHookMethod(resourcesManagerClass, "applyConfigurationToResourcesLocked",
                Configuration.class, compatibilityInfoClass, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        synchronized (iconCache) {
                            iconCache.clear();
                        }
                    }
                });
    }
}
