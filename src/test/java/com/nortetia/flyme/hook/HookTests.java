/*
 * Builds the paths of the settings XML files the hooks read and writes name/value pairs into them
 * in the shared-preferences format, returning an opened XSharedPreferences. The call helper passes
 * a Member to XposedBridge.callHooked so the callbacks registered on it run around it. Tests write
 * settings first, give the returned preferences to a hook's install method, and then invoke the
 * hooked members through call.
 */
package com.nortetia.flyme.hook;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Member;

/** Settings files as the app writes them, and hooked calls run through the Xposed stand-in. */
public final class HookTests {
    private HookTests() {
    }

    /**
     * The app directory name joined to ConstUtils.DEF_PREFERENCES plus ".xml", inside the prefs
     * data directory; every test that writes default settings replaces this one file.
     */
    public static File defaultPrefs() {
        return new File(FileUtils.getPrefsDataDir(), FileUtils.appDirName + ConstUtils.DEF_PREFERENCES + ".xml");
    }

    /**
     * Same naming, but inside the given package's data location and prefixed with that package
     * name.
     */
    public static File appPrefs(String packageName) {
        return new File(FileUtils.getPackageDataFile(packageName), packageName + ConstUtils.DEF_PREFERENCES + ".xml");
    }

    /**
     * For example, list("app_hide_icon_list") gives app_hide_icon_list.xml in the prefs directory.
     */
    public static File list(String name) {
        return new File(FileUtils.getPrefsDataDir(), name + ".xml");
    }

    /** Writes name/value pairs (Boolean, Integer or String) and opens the file. */
    public static XSharedPreferences write(File file, Object... pairs) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        // Reads pairs as name then value, so an odd count runs past the end; any value that is not
        // a String or Boolean is tagged int.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String) {
                xml.append("<string name=\"").append(pairs[i]).append("\">").append(value).append("</string>\n");
            } else {
                xml.append('<').append(value instanceof Boolean ? "boolean" : "int").append(" name=\"")
                        .append(pairs[i]).append("\" value=\"").append(value).append("\" />\n");
            }
        }
        // Creates missing parent directories so the first write into a fresh data directory
        // succeeds.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml.append("</map>\n").toString());
        }
        // Moves the modification time a second ahead so a rewrite within the same second still
        // counts as a change when the file is reloaded.
        file.setLastModified(file.lastModified() + 1000);
        XSharedPreferences prefs = new XSharedPreferences(file);
        prefs.reload();
        return prefs;
    }

    /** Runs a hooked method through its callbacks. */
    public static Object call(Member method, Object thisObject, Object... args) throws Throwable {
        return de.robv.android.xposed.XposedBridge.callHooked(method, thisObject, args);
    }
}
