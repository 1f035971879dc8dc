/*
 * Indexes a zip theme once, in the constructor: every image entry is stored under its bare
 * resource name, and theme.properties is loaded into Preferences. Later lookups only read that map
 * and open entry streams from the ZipFile, which is why the file stays open, so all entries have
 * to be read before close. shouldReplace and openStream build on canReplace, which subclasses
 * narrow. createDrawable and getPreview read the same entries for the theme's own use.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A theme packed in a zip file: images named after the resources they replace (in any folder, so
 * "res/drawable-xxhdpi/stat_sys_wifi_signal_4.png" replaces "stat_sys_wifi_signal_4"), an image
 * named "preview" for the pickers, and "theme.properties" (key=value lines) holding the theme's
 * preferences. The zip stays open for streams until close().
 */
public class ZipTheme implements ThemeOverride {
    public static final String PREVIEW_NAME = "preview";
    public static final String PREFERENCES_FILE = "theme.properties";

    protected final Resources res;
    private final ZipFile zipFile;
    /**
     * Keyed by the name without folder or extension. The first dot ends the name, so
     * stat_sys_battery.9.png is stored as stat_sys_battery.
     */
    private final Map<String, ZipEntry> entries = new HashMap<>();
    private final Preferences preferences;
    private boolean enabled = true;

    /**
     * @throws IllegalArgumentException when the file is not a readable zip
     */
    public ZipTheme(String packageName, Resources res, File file) {
        this.res = res;
        Properties properties = new Properties();
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> all = zipFile.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                String path = entry.getName();
                // Folders hold no image, so they are skipped.
                if (entry.isDirectory()) {
                    continue;
                }
                // Only a theme.properties at the root of the zip is read as preferences. One
                // inside a folder is indexed like an image, under the name theme.
                if (path.equals(PREFERENCES_FILE)) {
                    InputStream is = zipFile.getInputStream(entry);
                    // Properties.load on a byte stream reads the text as ISO 8859-1.
                    properties.load(is);
                    is.close();
                    continue;
                }
                String name = path.substring(path.lastIndexOf('/') + 1);
                int dot = name.indexOf('.');
                // When two folders hold the same file name, the entry enumerated later replaces
                // the earlier one, so only one density of each image is kept.
                entries.put(dot < 0 ? name : name.substring(0, dot), entry);
            }
        } catch (IOException e) {
            // Any read error during indexing, including a bad properties file, ends up here, and
            // no theme object is created.
            throw new IllegalArgumentException(file + " is not a theme zip", e);
        }
        preferences = new Preferences(properties);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Resource names of the images in the zip, the preview included.
     */
    protected Set<String> getEntryNames() {
        // This is the map's live key set, so removing a name from it would also drop that entry.
        return entries.keySet();
    }

    /**
     * @return the image stored under this name, or null when the zip has none
     */
    public Drawable createDrawable(String name) {
        return createDrawable(name, null);
    }

    /**
     * Without a TypedValue the image keeps its pixel size; with one it is scaled from the density
     * of the resource it replaces.
     */
    private Drawable createDrawable(String name, TypedValue value) {
        InputStream is = openEntry(name);
        if (is == null) {
            return null;
        }
        try {
            // Returns null when the bytes cannot be decoded as an image.
            return Drawable.createFromResourceStream(res, value, is, name);
        } finally {
            // The drawable is fully decoded by this point, so the entry stream can be closed.
            closeQuietly(is);
        }
    }

    public Bitmap getPreview() {
        InputStream is = openEntry(PREVIEW_NAME);
        if (is == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            closeQuietly(is);
        }
    }

    public void close() {
        closeQuietly(zipFile);
    }

    protected InputStream openEntry(String name) {
        // Not checked against canReplace, so the preview and names outside a selective set can
        // still be read here.
        ZipEntry entry = name == null ? null : entries.get(name);
        if (entry == null) {
            return null;
        }
        try {
            return zipFile.getInputStream(entry);
        } catch (IOException e) {
            // A read error is reported as no entry, the same as a missing name.
            return null;
        }
    }

    protected boolean canReplace(String name) {
        // The preview is for the pickers only and never replaces a resource named preview.
        return name != null && !PREVIEW_NAME.equals(name) && entries.containsKey(name);
    }

    @Override
    public boolean shouldReplace(int cookie, TypedValue value, String packageName, String name) {
        // Calls canReplace, which subclasses may narrow, so one check restricts both shouldReplace
        // and openStream.
        return enabled && canReplace(name);
    }

    @Override
    public Drawable replaceDrawable(Drawable original, int cookie, TypedValue value, String packageName, String name) {
        // Does not call shouldReplace itself, so any name in the zip, the preview included, is
        // decoded here.
        Drawable drawable = createDrawable(name, value);
        return drawable != null ? drawable : original;
    }

    @Override
    public InputStream openStream(int cookie, TypedValue value, String packageName, String name) {
        // Unlike replaceDrawable, this checks shouldReplace, so a disabled theme opens nothing.
        return shouldReplace(cookie, value, packageName, name) ? openEntry(name) : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /**
     * The theme's preferences as read from theme.properties.
     */
    public static class Preferences {
        private final Properties properties;

        Preferences(Properties properties) {
            this.properties = properties;
        }

        public boolean contains(String key) {
            // True even for an empty value: a line such as "key=" counts as set.
            return properties.containsKey(key);
        }

        public String getString(String key, String defValue) {
            return properties.getProperty(key, defValue);
        }

        /**
         * A missing or unreadable number gives the default.
         */
        public float getFloat(String key, float defValue) {
            String value = properties.getProperty(key);
            if (value == null) {
                return defValue;
            }
            try {
                // Trimmed first, so a value with a trailing space such as "2.5 " still parses.
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
    }
}
