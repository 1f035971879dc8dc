/*
 * Replaces a resource with an image file from a per-package folder when such a file exists. Every
 * query goes through findFile, which picks the package's folder and tries each known extension in
 * turn. Because of that, shouldReplace, openStream and replaceDrawable always agree on the same
 * file. replaceDrawable decodes with the resource's TypedValue, so the image is scaled like the
 * resource it replaces.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.nortetia.flyme.common.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A theme kept as folders of images, one folder per package or namespace ("android", "flyme",
 * "mediatek"), each image named after the resource it replaces ("ic_menu.png" replaces ic_menu).
 */
public class DirectoryTheme implements ThemeOverride {
    /**
     * Tried in this order, so ic_menu.png wins over ic_menu.9.png when both exist.
     */
    private static final String[] EXTENSIONS = {".png", ".9.png", ".jpg", ".webp"};

    protected final Resources res;
    private boolean enabled = true;

    public DirectoryTheme(Resources res) {
        this.res = res;
    }

    /**
     * The private folder when it exists, else the one on external storage.
     */
    protected File getIconDir(String directory) {
        // Whether the folder exists is checked on every call, not remembered.
        File dir = FileUtils.ensurePrivateDir(null, directory, false, false);
        return dir.exists() ? dir : FileUtils.getExternalAppDir(directory, false);
    }

    private File findFile(String packageName, String name) {
        // A disabled theme or a missing name finds nothing, so all three lookup methods report no
        // replacement.
        if (!enabled || packageName == null || name == null) {
            return null;
        }
        File dir = getIconDir(packageName);
        for (String extension : EXTENSIONS) {
            File file = new File(dir, name + extension);
            // isFile skips a folder that happens to have the image's name.
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public boolean shouldReplace(int cookie, TypedValue value, String packageName, String name) {
        return findFile(packageName, name) != null;
    }

    @Override
    public Drawable replaceDrawable(Drawable original, int cookie, TypedValue value, String packageName, String name) {
        InputStream is = openStream(cookie, value, packageName, name);
        if (is == null) {
            return original;
        }
        try {
            // Passing value lets the decoder scale from the density of the replaced resource. A
            // file that cannot be decoded gives null, and the original is kept.
            Drawable drawable = Drawable.createFromResourceStream(res, value, is, name);
            return drawable != null ? drawable : original;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    public InputStream openStream(int cookie, TypedValue value, String packageName, String name) {
        File file = findFile(packageName, name);
        try {
            return file == null ? null : new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // The file can disappear between isFile and opening it; that case counts as no
            // replacement.
            return null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Goes through setThemeEnabled, so a subclass that overrides setEnabled can still reach
        // the flag.
        setThemeEnabled(enabled);
    }

    /**
     * Turns the theme on or off; subclasses that give setEnabled another meaning call this one.
     */
    public void setThemeEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
