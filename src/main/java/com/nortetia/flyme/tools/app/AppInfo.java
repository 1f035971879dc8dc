/*
 * Holds one installed app's package name, label, icon and system flag, plus a free tag that the
 * adapters use as a checked marker or as a shown value.
 */
package com.nortetia.flyme.tools.app;

import android.graphics.drawable.Drawable;

import com.nortetia.flyme.common.alphabet.ContactItem;

public class AppInfo extends ContactItem {
	private boolean systemApp = false;
	private String packageName;
	private String appName;
	private Drawable icon;
	private Object tag;
	
	public AppInfo(String packageName, String appName, boolean systemApp, Drawable icon) {
		this.packageName = packageName;
		this.appName = appName;
		this.icon = icon;
		this.systemApp = systemApp;
		// The inherited name joins label and package, e.g. "Camera,com.example.camera", so the
		// indexed name carries both.
		this.setName(appName + "," + packageName);
	}
	public Object getTag() {
		return tag;
	}
	public boolean isSystemApp() {
		return systemApp;
	}
	public Drawable getIcon() {
		return icon;
	}
	public String getAppName() {
		return appName;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	@Override
	public String toString() {
		// Gives only the label, so any widget that prints the object shows the app name.
		return appName;
	}
	public String getPackageName() {
		return packageName;
	}
	
}
