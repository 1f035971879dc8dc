package com.nortetia.flyme.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.ArrayMap;

import com.nortetia.flyme.tools.app.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PackageUtils {
    public static Boolean cachedResult = null;

    /**
     * Returns an empty string when no running process has this pid.
     */
    public static String getProcessName(Context cxt, int pid) {
        String processName = "";
        ActivityManager am = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        PackageManager pm = cxt.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            try {
                if (info.pid == pid) {
                    processName = info.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return processName;
    }

    /**
     * Any failure, including an unknown package, counts as not installed.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean installed;
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Throwable t) {
            t.printStackTrace();
            installed = false;
        }
        return installed;
    }

    /**
     * Only successful lookups are stored, so a package that cannot be found is queried again on
     * every call.
     */
    private static ArrayMap<String, Boolean> systemAppCache = new ArrayMap<>();

    /**
     * Returns -1 when the package is not installed or cannot be read.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
        	PackageManager pm = context.getPackageManager();
    		PackageInfo pi = pm.getPackageInfo(packageName, 0);
    		return pi.versionCode;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return -1;
    }
    
    public static int getCurrentVersionCode(Context context) {
    	return getVersionCode(context, context.getPackageName());
    }

    /**
     * type 0 lists every package, 1 only non-system ones, 2 only system ones; any other value
     * gives an empty list. This app's own package is treated as a system app.
     */
    public static List<AppInfo> getInstalledApps(Context context, int type) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        List<AppInfo> appInfoList = new ArrayList<>();

        if (packageInfoList != null) {
            for (PackageInfo packageInfo : packageInfoList) {
                boolean isSystem = isSystemPackageInfo(packageInfo) || packageInfo.packageName.equals(FileUtils.appDirName);
                boolean visible = (type == 0)                  // 所有应用都显示
                        || (type == 1 && !isSystem)            // 只显示非系统应用
                        || (isSystem && type == 2);         // 显示系统应用

                if (visible) {
                    appInfoList.add(new AppInfo(
                            packageInfo.packageName,
                            packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                            isSystem,
                            packageInfo.applicationInfo.loadIcon(packageManager)));
                }
            }
        }

        return appInfoList;
    }

    public static void installApk(Context context, String filePath) {
        startInstall(context, new File(filePath));
    }

    /**
     * Falls back to the activity class name when the activity has no label.
     */
    private static AppInfo createAppInfo(PackageManager packageManager, ResolveInfo resolveInfo) {
        CharSequence label = resolveInfo.loadLabel(packageManager);
        if (label == null) {
            label = resolveInfo.activityInfo.name;
        }

        Drawable icon = resolveInfo.activityInfo.loadIcon(packageManager);
        boolean isSystem = isSystemApplication(resolveInfo.activityInfo.applicationInfo);
        return new AppInfo(
                resolveInfo.activityInfo.applicationInfo.packageName,
                label.toString(),
                isSystem,
                icon);
    }

    /**
     * A package with several launcher activities appears once, built from the first activity
     * returned. type has the same meaning as in getInstalledApps; for type 0 no system check is
     * made.
     */
    public static List<AppInfo> getLauncherApps(Context context, int type) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> appInfoList = new ArrayList<>();

        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(mainIntent, 0);
        HashMap<String, Boolean> repeats = new HashMap<>();

        for (ResolveInfo resolveInfo : apps) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (repeats.containsKey(packageName)) {
                continue;
            }

            if (type == 0) {
                appInfoList.add(createAppInfo(pManager, resolveInfo));
                repeats.put(packageName, true);
                continue;
            }

            // Cached by isSystemPackage, so packages skipped here are not looked up in the package
            // manager again.
            boolean isSystem = isSystemPackage(context, packageName) || packageName.equals(FileUtils.appDirName);
            boolean visible = (type == 1 && !isSystem)
                    || (isSystem && type == 2);

            if (visible) {
                appInfoList.add(createAppInfo(pManager, resolveInfo));
                repeats.put(packageName, true);
            }
        }

        return appInfoList;
    }

    /**
     * 安装一个APK文件
     *
     * @param context  context
     * @param file file
     */
    public static void startInstall(final Context context, final File file) {
        // The MIME type is what routes this intent to the system package installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Reads this app's own manifest flag, not another package's.
     */
    public static boolean isDebuggable(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // ignored
        }

        return false;
    }

    /**
     * Returns false for a package that cannot be found.
     */
    public static boolean isSystemPackage(final Context context, final String packageName) {
        boolean isSystem = false;

        if (systemAppCache.containsKey(packageName)) {
            isSystem = systemAppCache.get(packageName);
        } else {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                isSystem = isSystemApplication(applicationInfo);

                // 存到缓存
                systemAppCache.put(packageName, isSystem);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return isSystem;
    }

    public static boolean isSystemApplication(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isSystemPackageInfo(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
