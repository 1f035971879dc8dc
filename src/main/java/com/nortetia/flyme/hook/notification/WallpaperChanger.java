/*
 * Picks and sets a wallpaper from the image files of the configured folders when
 * changeWallpaperDelayed allows it. The setters choose folders and targets; each call lists the
 * images anew in path order, moves on from the last path stored in the auto_wallpaper preferences,
 * decodes the chosen file and sets it through WallpaperManager. Only a successful set stores the
 * new time and path, so a failed call leaves the state as it was and the next call tries again.
 */
package com.nortetia.flyme.hook.notification;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Rotates the home and/or lock wallpaper through the images of some folders. It is asked every
 * minute and changes the wallpaper only once the interval has passed since its last change, which
 * it keeps (with the position in the list) in the host's own preferences file.
 */
public class WallpaperChanger {
    private static final String PREFS = "auto_wallpaper";
    private static final String LAST_TIME = "last_time";
    private static final String LAST_PATH = "last_path";
    /**
     * Matches by extension without regard to case, e.g. "A.JPG" passes; the content is not checked
     * until decoding.
     */
    private static final FilenameFilter IMAGES = new FilenameFilter() {
        @Override public boolean accept(File dir, String name) {
            String lower = name.toLowerCase();
            return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                    || lower.endsWith(".webp");
        }
    };

    private final Context context;
    private final SharedPreferences state;
    private final Random random = new Random();
    /**
     * Empty until setFolders; with no folders the list is empty and nothing changes.
     */
    private File[] folders = new File[0];
    private boolean applyHome;
    private boolean applyLock;
    /**
     * Held in memory only, so each new instance counts its first call as a start.
     */
    private boolean started;

    public WallpaperChanger(Context context) {
        this.context = context;
        this.state = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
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
     * Changes the wallpaper when intervalMs has passed since the last change.
     *
     * @param randomOrder pick any other image instead of the next one in name order
     * @param keepOld     keep the current wallpaper when the host starts; otherwise the first call
     *                    after a start changes it at once
     * @return whether the wallpaper was changed
     */
    public boolean changeWallpaperDelayed(boolean randomOrder, int intervalMs, boolean keepOld) {
        boolean firstCall = !started;
        started = true;
        long now = System.currentTimeMillis();
        long last = state.getLong(LAST_TIME, 0);
        // For example with intervalMs 3600000, a last change 30 minutes ago and keepOld true,
        // nothing happens; with no stored time (0) the difference is large and the wallpaper
        // changes. A clock set back before the stored time also allows a change.
        if (!(applyHome || applyLock) || !(firstCall && !keepOld || now - last >= intervalMs || now < last)) {
            return false;
        }
        List<File> images = listImages();
        if (images.isEmpty()) {
            return false;
        }
        // -1 when no path is stored or the stored file is no longer listed; in name order that
        // gives index 0.
        int index = images.indexOf(new File(state.getString(LAST_PATH, "")));
        if (randomOrder && images.size() > 1) {
            int next = random.nextInt(images.size() - 1);
            // Draws from size-1 slots and shifts past the current one, so the same image never
            // comes twice in a row. For example with 4 images and index 1, draws 0, 1, 2 give 0,
            // 2, 3.
            index = index >= 0 && next >= index ? next + 1 : next;
        } else {
            // For example with 4 images, index 3 wraps to 0.
            index = (index + 1) % images.size();
        }
        File image = images.get(index);
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        // A picture that fails to decode is passed over, so one broken file can't stop the rotation.
        for (int tries = 1; bitmap == null && tries < images.size(); tries++) {
            index = (index + 1) % images.size();
            image = images.get(index);
            bitmap = BitmapFactory.decodeFile(image.getPath());
        }
        if (bitmap == null || !setWallpaper(bitmap, image)) {
            return false;
        }
        state.edit().putLong(LAST_TIME, now).putString(LAST_PATH, image.getPath()).apply();
        return true;
    }

    private List<File> listImages() {
        List<File> images = new ArrayList<>();
        for (File folder : folders) {
            File[] files = folder == null ? null : folder.listFiles(IMAGES);
            if (files != null) {
                Collections.addAll(images, files);
            }
        }
        // File compares path names, so the images of all folders merge into one order by full
        // path.
        Collections.sort(images);
        return images;
    }

    private boolean setWallpaper(Bitmap bitmap, File image) {
        try {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The early check in changeWallpaperDelayed guarantees at least one flag here;
                // with only one on, only that wallpaper is set.
                int which = (applyHome ? WallpaperManager.FLAG_SYSTEM : 0)
                        | (applyLock ? WallpaperManager.FLAG_LOCK : 0);
                // A null crop hint uses the whole image, and true allows the wallpaper to be
                // backed up.
                manager.setBitmap(bitmap, null, true, which);
            } else {
                // One wallpaper serves home and lock screen before Android 7.
                manager.setBitmap(bitmap);
            }
            return true;
        } catch (Throwable t) {
            Log.w("WallpaperChanger", "set " + image, t);
            return false;
        }
    }
}
