/*
 * Provides a single theme object for the "android" package, created lazily and enabled on its
 * first use. Its icon directory depends on useCompatPath, which the overridden setEnabled switches
 * instead of turning the theme on or off.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;

import com.nortetia.flyme.common.utils.FileUtils;

import java.io.File;

public class FrameworkTheme extends DirectoryTheme{
	private String packageName;
	private boolean useCompatPath = true;
	private static FrameworkTheme instance = null;
	
	/**
	 * The Resources argument takes effect only on the call that creates the instance, and later
	 * calls return that same object.
	 */
	public static FrameworkTheme getInstance(Resources res) {
		synchronized (FrameworkTheme.class) {
			if (instance == null) {
				instance = new FrameworkTheme("android", res);
				// getInstance turns the theme on through setThemeEnabled, because setEnabled is
				// overridden below.
				instance.setThemeEnabled(true);
			}
		}
		return instance;
	}

	public FrameworkTheme(String packageName, Resources res) {
		super(res);
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}
	
	@Override
	protected File getIconDir(String directory) {
		// When true, icons come from the external app directory; when false, they come from a
		// private directory created through ensurePrivateDir.
		if (useCompatPath) {
			return FileUtils.getExternalAppDir(directory, false);
		}
		return FileUtils.ensurePrivateDir(null, directory, false, false);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Calling setEnabled here changes only which icon directory is used.
		useCompatPath = enabled;
	}

	
}
