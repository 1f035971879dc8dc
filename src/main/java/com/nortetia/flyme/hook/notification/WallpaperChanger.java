package com.nortetia.flyme.hook.notification;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import com.nortetia.flyme.common.utils.BitmapUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Changes the home and/or lock screen wallpaper to the next picture of the chosen folders once the
 * interval has passed. It is asked every minute, so it keeps the time of the last change (and the
 * picture used) in the host app's own preferences file.
 */
public class WallpaperChanger {
    private static final String PREFS_NAME = "wallpaper_changer";
    private static final String KEY_LAST_CHANGE = "last_change";
    private static final String KEY_LAST_PATH = "last_path";

    private static final FilenameFilter IMAGES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            String lower = name.toLowerCase();
            return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                    || lower.endsWith(".webp") || lower.endsWith(".bmp");
        }
    };

    private final Context context;
    private final SharedPreferences state;
    private File[] folders = new File[0];
    private boolean applyHome;
    private boolean applyLock;
    /** False until the first change request of this process. */
    private boolean started;
    private boolean changing;
    private final Random random = new Random();

    public WallpaperChanger(Context context) {
        this.context = context;
        state = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setFolders(File[] folders) {
        this.folders = folders;
    }

    public void setApplyHome(boolean applyHome) {
        this.applyHome = applyHome;
    }

    public void setApplyLock(boolean applyLock) {
        this.applyLock = applyLock;
    }

    /**
     * Changes the wallpaper when intervalMs has passed since the last change. With keepOld the
     * wallpaper in place is kept through a restart of the host until its interval is over;
     * without it, the first request after a start changes it at once. The picture is read and set
     * in the background.
     */
    public void changeWallpaperDelayed(final boolean randomOrder, int intervalMs, boolean keepOld) {
        long now = System.currentTimeMillis();
        long last = state.getLong(KEY_LAST_CHANGE, 0);
        boolean due = now - last >= intervalMs || now < last || (!started && !keepOld);
        started = true;
        if (!due || changing || (!applyHome && !applyLock)) {
            return;
        }
        final File next = pickNext(randomOrder);
        if (next == null) {
            return;
        }
        changing = true;
        state.edit().putLong(KEY_LAST_CHANGE, now).putString(KEY_LAST_PATH, next.getAbsolutePath()).apply();
        final boolean home = applyHome, lock = applyLock;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    apply(next, home, lock);
                } finally {
                    changing = false;
                }
            }
        });
    }

    /**
     * The picture after the last one used, in path order, or a random other one; null when the
     * folders hold no picture.
     */
    File pickNext(boolean randomOrder) {
        List<File> images = new ArrayList<>();
        for (File folder : folders) {
            File[] files = folder == null ? null : folder.listFiles(IMAGES);
            if (files != null) {
                images.addAll(Arrays.asList(files));
            }
        }
        if (images.isEmpty()) {
            return null;
        }
        java.util.Collections.sort(images);
        int lastIndex = images.indexOf(new File(state.getString(KEY_LAST_PATH, "")));
        int index;
        if (randomOrder && images.size() > 1) {
            do {
                index = random.nextInt(images.size());
            } while (index == lastIndex);
        } else {
            index = (lastIndex + 1) % images.size();
        }
        return images.get(index);
    }

    private void apply(File image, boolean home, boolean lock) {
        try {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(image, metrics.widthPixels, metrics.heightPixels);
            if (bitmap == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int which = (home ? WallpaperManager.FLAG_SYSTEM : 0) | (lock ? WallpaperManager.FLAG_LOCK : 0);
                manager.setBitmap(bitmap, null, true, which);
            } else if (home) {
                // Before N the system keeps a single wallpaper.
                manager.setBitmap(bitmap);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
