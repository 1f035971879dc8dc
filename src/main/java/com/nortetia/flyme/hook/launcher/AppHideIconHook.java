/*
 * Finds, by reflection over the launcher's classes, a method that answers a yes/no question about
 * a component, and forces it to answer true for apps marked in a preference file. init scans the
 * classes with methodFilter and keeps the first match in the static match field. It returns an
 * instance only when a match was found, so getTargetClassName and installHooks depend on init
 * having succeeded first. The installed hook then reads the marked list on every call.
 */
package com.nortetia.flyme.hook.launcher;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.common.base.ClassFinder;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

class AppHideIconHook implements HookEntrance.BarHookCallback {

	/**
	 * Shared by all instances and written only by init; it stays null when no method matched.
	 */
	private static ClassFinder.Result match = null;
	// Finds a boolean method(ComponentName) on a class that directly extends Object
	private static ClassFinder.MethodMatcher methodFilter = new ClassFinder.MethodMatcher() {
		@Override
		public Method[] listMethods(final Class<?> clazz) {
			return clazz.getMethods();
		}

		@Override
		public boolean matchesClass(final Class<?> clazz) {
			// Only classes whose direct superclass is Object qualify, so a class extending any
			// other class is skipped; getSuperclass is null for Object itself and for interfaces.
			return clazz.getSuperclass() != null
					&& clazz.getSuperclass().equals(Object.class);
		}

		@Override
		public boolean matchesMethod(final Method method) {
			Class<?>[] paramTypes = method.getParameterTypes();
			// A method such as boolean check(ComponentName) matches; one with an extra parameter
			// or a Boolean return type does not.
			return method.getReturnType().equals(boolean.class)
					&& paramTypes.length == 1
					&& paramTypes[0].equals(ComponentName.class);
		}
	};

	public static AppHideIconHook init(final ClassLoader classLoader) {
		ClassFinder finder = new ClassFinder(LauncherPackageHook.launcherPackageName, classLoader);
		match = finder.findMethod(methodFilter);
		XposedBridge.log("result=" + match);
		return match != null ? new AppHideIconHook() : null;
	}

	@Override
	public String getTargetClassName() {
		return match.clazz.getName();
	}

	@Override
	public void installHooks(Class<?> clazz,
			final XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs,
			final Resources moduleRes) {
		final XSharedPreferences hiddenPrefs =PreferencesCache.getPreferencesByName("app_hide_icon_list");
		XposedHelpers.findAndHookMethod(clazz, match.method.getName(),
				ComponentName.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						// Reloaded on every call so edits to the list apply without restarting the
						// launcher.
						hiddenPrefs.reload();
						ComponentName component = (ComponentName) param.args[0];
						// Keys are package names. Only the value 1 skips the original method with
						// a true result; any other value or a missing key lets the original run.
						if (hiddenPrefs.getInt(component.getPackageName(), 0) == 1) {
							param.setResult(true);
						}
					}
				});
	}
}
