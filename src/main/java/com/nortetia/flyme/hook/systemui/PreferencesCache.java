/*
 * Hands out XSharedPreferences objects, one per preferences file path, and reloads a cached object
 * each time it is requested again so callers see the file's current contents. The module's own
 * preferences live in a separate, lazily created field. Any other name resolves to a file inside
 * that name's package data directory, and every such lookup goes through loadPreferences, which
 * keys its map by absolute path.
 */
package com.nortetia.flyme.hook.systemui;

import android.util.ArrayMap;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;

public class PreferencesCache {
    /**
     * Keyed by absolute file path and guarded by synchronizing on the map itself.
     */
    private static ArrayMap<String, XSharedPreferences> cache = new ArrayMap<>();
    private static XSharedPreferences defaultPreferences;

    public static XSharedPreferences getPreferences(String prefsName) {
        // The module's own directory name maps to the shared default object, not to an entry in
        // the per-path map.
        if (FileUtils.appDirName.equals(prefsName))
            return getDefaultPreferences();
        return getPreferencesInDirectory(prefsName, prefsName + ConstUtils.DEF_PREFERENCES);
    }

    public static XSharedPreferences getDefaultPreferences() {
        // Creation and reload both happen under the class lock, so concurrent first calls build
        // only one object.
        synchronized (PreferencesCache.class) {
            if (defaultPreferences == null) {
                File preferencesFile = new File(FileUtils.getPrefsDataDir(), FileUtils.appDirName + ConstUtils.DEF_PREFERENCES + ".xml");
                defaultPreferences = new XSharedPreferences(preferencesFile);
            } else {
                defaultPreferences.reload();
            }
        }
        return defaultPreferences;
    }

    public static XSharedPreferences loadPreferences(File preferencesFile) {
        String preferencesFilePath = preferencesFile.getAbsolutePath();
        XSharedPreferences prefs;
        synchronized (cache) {
            // Two File objects that name the same absolute path share one entry.
            if (cache.containsKey(preferencesFilePath)) {
                prefs = cache.get(preferencesFilePath);
                prefs.reload();
            } else {
                prefs = new XSharedPreferences(preferencesFile);
                cache.put(preferencesFilePath, prefs);
            }
        }
        return prefs;
    }

    public static XSharedPreferences getPreferencesByName(String name) {
        File preferencesFile = new File(FileUtils.getPrefsDataDir(), name + ".xml");
        return loadPreferences(preferencesFile);
    }

    public static XSharedPreferences getPreferencesInDirectory(String dirName, String fileName) {
        File preferencesFile = new File(FileUtils.getPackageDataFile(dirName), fileName + ".xml");
        return loadPreferences(preferencesFile);
    }
}
