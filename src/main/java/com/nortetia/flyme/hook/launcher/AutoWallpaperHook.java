package com.nortetia.flyme.hook.launcher;

import android.content.Context;
import android.os.Handler;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.notification.WallpaperChanger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs after a hooked method on a Context. The first call captures that Context and a Handler on
 * the calling thread.
 */
public class AutoWallpaperHook extends XC_MethodHook {
    private Context context;
    private XSharedPreferences prefs;
    private Handler handler;
    private Runnable reloadTask;
    private WallpaperChanger rotator;
    private HashSet<String> wallpaperFolders = new HashSet<>();

    public AutoWallpaperHook(XSharedPreferences prefs) {
        this.prefs = prefs;
        wallpaperFolders.add(ConstUtils.CustomizeWallPaperDir);
        wallpaperFolders.add(ConstUtils.ToolsWallPaperDir);
        // Re-reads the settings every minute
        reloadTask = new Runnable() {
            @Override
            public void run() {
                reloadWallpaperSettings();
                handler.postDelayed(reloadTask, 60000);
            }
        };
    }

    private void reloadWallpaperSettings() {
        // Created lazily because the Context is known only after the first hook call.
        if (rotator == null) {
            rotator = new WallpaperChanger(context);
        }

        // Reloads so edits made in the settings screen are seen without restarting.
        prefs.reload();
        boolean applyHome = prefs.getBoolean(ConstUtils.AUTO_WALLPAPER_OPEN, false);
        boolean applyLock = prefs.getBoolean(ConstUtils.AUTO_LOCK_WALLPAPER_OPEN, false);
        if (!applyHome && !applyLock)
            return;

        // Both built-in folders are the default when the preference is unset.
        Set<String> prefFolders = prefs.getStringSet(ConstUtils.AUTO_WALLPAPER_FOLDER, wallpaperFolders);
        if (prefFolders == null || prefFolders.size() <= 0)
            return;

        File[] folders = new File[prefFolders.size()];
        int i = 0;
        for (String pathStr : prefFolders) {
            // Entries are stored as "<label>;<path>"
            int index = pathStr.indexOf(";");
            pathStr = pathStr.substring(index + 1);
            File file = new File(FileUtils.expandStoragePath(pathStr));
            folders[i++] = file;
        }

        rotator.setFolders(folders);

        boolean random = prefs.getBoolean(ConstUtils.AUTO_WALLPAPER_RANDOM, false);
        boolean keepOldWallpapers = prefs.getBoolean(ConstUtils.AUTO_WALLPAPER_KEEP_UP, false);
        int minutes = StringUtils.parseIntOrDefault(prefs.getString(ConstUtils.AUTO_WALLPAPER_CYCLE, "360"), 360);
        // The default 360 minutes is 21,600,000 ms. Values above 35,791 minutes are held at the
        // int limit, about 24.8 days, instead of overflowing.
        int interval = (int) Math.min(Integer.MAX_VALUE, minutes * 60L * 1000);

        rotator.setApplyHome(applyHome);
        rotator.setApplyLock(applyLock);
        rotator.changeWallpaperDelayed(random, interval, keepOldWallpapers);
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) {
        if (context == null) {
            context = (Context) param.thisObject;
            handler = new Handler();
        }
        // Drops any pending reload so repeated calls do not start parallel one-minute loops.
        handler.removeCallbacks(reloadTask);
        handler.postDelayed(reloadTask, 1000);
    }
}
