/*
 * Caches decoded notification icon files by absolute path together with each file's last-modified
 * time, and hands out fresh drawables built from the cached constant state.
 */
package com.nortetia.flyme.hook.notification;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.nortetia.flyme.common.utils.DrawableLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads notification icon files once per file and last change; later requests get the loaded
 * drawable's constant state as a new drawable.
 */
public class IconCache {
    private final Map<String, Drawable.ConstantState> icons = new HashMap<>();
    private final Map<String, Long> modified = new HashMap<>();

    /**
     * @return the drawable of the file, or null if it is missing or can't be loaded
     */
    public synchronized Drawable loadDrawable(File file, Resources res) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String path = file.getAbsolutePath();
        Drawable.ConstantState state = icons.get(path);
        Long lastModified = modified.get(path);
        // A hit needs both maps to hold the path and the stored time to equal the file's current
        // one; a rewritten file is loaded again and replaces the entry.
        if (state != null && lastModified != null && lastModified == file.lastModified()) {
            return state.newDrawable(res);
        }
        // The first load returns the loaded drawable itself; a drawable without a constant state
        // is never cached and is read from disk on each call.
        Drawable drawable = DrawableLoader.loadDrawable(file, res);
        if (drawable != null && drawable.getConstantState() != null) {
            icons.put(path, drawable.getConstantState());
            modified.put(path, file.lastModified());
        }
        return drawable;
    }
}
