/*
 * Resolves status-bar theme files from the external app directory and builds the matching theme
 * object for each item. Icons and themes are cached under a class-wide lock, keyed only by item
 * name. A cached entry therefore stays after the selected theme changes, until loadTheme is called
 * with useCache false.
 */
package com.nortetia.flyme.theme;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.ArrayMap;
import android.util.Log;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;

import java.io.File;

public class StatusBarThemeLoader {
	private static ArrayMap<String, File> fileCache = new ArrayMap<String, File>();
	private static ArrayMap<String, ThemeOverride> themeCache = new ArrayMap<String, ThemeOverride>();
	
	private static boolean useLinearSignal = FlymeVersion.getFlymeVersion() == 6;
	
	/**
	 * Only files that were found are cached, so an item with no file is searched for again on
	 * every call.
	 */
	public static File getStatusBarIcon(Resources sysUiRes, SharedPreferences prefs, String themePKey, String item) {
		synchronized (StatusBarThemeLoader.class) {
			String directory = "status_bar";
			if (fileCache.containsKey(item)) {
				return fileCache.get(item);
			}
			File file = StatusBarThemeLoader.findThemeFile(prefs, directory, themePKey, item, "png");
			if (file != null) {
				fileCache.put(item, file);
			}
			return file;
		}
	}
	
	public static ThemeOverride getCachedTheme(Resources sysUiRes, SharedPreferences prefs, String themePKey, String item) {
		return loadTheme(sysUiRes, prefs, themePKey, item, true);
	}

	public static ThemeOverride loadTheme(Resources sysUiRes,
			SharedPreferences prefs, String themePKey, String item, boolean useCache) {
		synchronized (StatusBarThemeLoader.class) {
			// Passing useCache false forces a rebuild even when an entry exists.
			if (themeCache.containsKey(item) && useCache) {
				return themeCache.get(item);
			}
			// The old entry is dropped before the rebuild, so if the file is now missing the cache
			// holds nothing for this item.
			themeCache.remove(item);
			
			String directory = "status_bar";
			File file = StatusBarThemeLoader.findThemeFile(prefs, directory, themePKey, item, "zip");
			if (file != null) {
				ThemeOverride themeOverride;
				if ("wifi".equals(item)) {
					themeOverride = new WifiSignalTheme(ConstUtils.SYSTEM_UI_PACKAGE_NAME, sysUiRes, file);
				} else if ("battery".equals(item)) {
					themeOverride = new BatteryTheme(ConstUtils.SYSTEM_UI_PACKAGE_NAME, sysUiRes, file);
				} else if ("signal".equals(item)) {
					// On Flyme 6 the signal item uses the linear layout style, and on other
					// versions it uses the signal icon theme.
					if (useLinearSignal) {
						themeOverride = new LinearSignalLayoutStyle(ConstUtils.SYSTEM_UI_PACKAGE_NAME, sysUiRes, file);
					} else {
						themeOverride = new MobileSignalTheme(ConstUtils.SYSTEM_UI_PACKAGE_NAME, sysUiRes, file);
					}
					
				} else {
					themeOverride = new ZipTheme(ConstUtils.SYSTEM_UI_PACKAGE_NAME, sysUiRes, file);
				}
				themeCache.put(item, themeOverride);
				return themeOverride;
			}

			return null;
		}
	}

	public static File findThemeFile(SharedPreferences prefs, String directory,
			String themePKey, String item, String extension) {
		// A missing or empty preference value means no theme is selected for this item.
		String iconValue = prefs.getString(themePKey, null);

		if ((iconValue == null) || (iconValue.length() <= 0)) {
			return null;
		}

		// The path is built from the directory, the item and the selected value. For example, item
		// "wifi", value "blue" and extension "zip" give status_bar/wifi/blue.zip under the
		// external app directory.
		File themeFile = new File(FileUtils.getExternalAppDir(directory + "/" + item, false), iconValue + "." + extension);
		if (themeFile.exists()) {
			return themeFile;
		}

		Log.d("ThemeFactory", themeFile.getAbsolutePath() + " is not exists");

		return null;
	}
}
