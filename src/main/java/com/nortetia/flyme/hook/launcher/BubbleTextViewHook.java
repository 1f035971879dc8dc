/*
 * Draws count badges over launcher icon views and adjusts their labels by hooking the view's
 * setTextVisibility and draw methods. installHooks reads the preferences once into the badge
 * fields. The draw hook reads the label config and badge registry supplied by the setters, so
 * those setters must run before the first draw. On each draw with a positive count, the top
 * compound drawable is wrapped in a cached BadgeDrawable and swapped into the TextView's internal
 * drawable holder by reflection, and the original is put back after the draw.
 */
package com.nortetia.flyme.hook.launcher;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ComponentNameParser;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.theme.StatusBarThemeLoader;
import com.nortetia.flyme.tools.controls.BadgeDrawable;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

public class BubbleTextViewHook implements  LauncherConfigurable, HookEntrance.BarHookCallback {

	/**
	 * Each view copies these settings into its BadgeDrawable only when that drawable is first
	 * built, so later changes do not reach existing views.
	 */
	private float badgeScale = 0.15f;
	private int badgeBgColor = Color.RED;
	private File badgeIconFile;
	private int badgeTextColor = Color.WHITE;
	private boolean bgIsDrawable = false;
	private boolean textIsDrawable = false;

	/**
	 * A failed parse caches an empty string, so the first call returns null and later calls return
	 * "" without parsing again; the draw hook treats both as no package.
	 */
	private static String getPackageName(final View textView) {
		String name = (String) XposedHelpers.getAdditionalInstanceField(textView, "packageName");
		if (name == null) {
			name = ComponentNameParser.extractComponentName(textView.getTag());
			Log.d("FlymeHook", "packageName="+name);
			if (name != null) {
				XposedHelpers.setAdditionalInstanceField(textView, "packageName", name);
			} else {
				XposedHelpers.setAdditionalInstanceField(textView, "packageName", "");
			}
		}
		return name;
	}

	private Field topDrawablesField;
	private Field showingField;

	@Override
	public String getTargetClassName() {
		return "com.meizu.flyme.launcher.BubbleTextView";
	}

	/**
	 * Resolves the TextView$Drawables fields used by setTopDrawable and returns true if at least
	 * one was found; badges are disabled when neither is.
	 */
	private boolean initReflection() {
		boolean ret=false;
		try {
			Class<?> drawablesClazz=Class.forName("android.widget.TextView$Drawables");
			try {
				topDrawablesField = drawablesClazz.getDeclaredField("mDrawableTop");
				topDrawablesField.setAccessible(true);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			try {
				showingField = drawablesClazz.getDeclaredField("mShowing");
				showingField.setAccessible(true);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			if(topDrawablesField!=null||showingField!=null){
				ret=true;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private LauncherPackageHook.BadgeRegistry counter;
	private Drawable badgeBackground;
	/**
	 * Decoded at extra-extra-high density so the image is scaled to the device. A missing file or
	 * a decode failure leaves it null, and the load is retried on the next call.
	 */
	private Drawable loadBadgeBackground(Resources resources){
		if (badgeBackground == null) {
			if(badgeIconFile!=null&&badgeIconFile.exists()){
			try {
				TypedValue value=new TypedValue();
				value.density=DisplayMetrics.DENSITY_XXHIGH;
				FileInputStream stream=new FileInputStream(badgeIconFile);
				badgeBackground = Drawable.createFromResourceStream(resources, value,stream,"badgesBgIcon");
				stream.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			}
		}
		return badgeBackground;
	}
	
	private BadgeDrawable getTopDrawable(final TextView textView,Drawable originDrawable) {
		// One BadgeDrawable per view, stored as an additional instance field; it wraps only the
		// drawable passed on the first call.
		BadgeDrawable topDrawable = (BadgeDrawable) XposedHelpers.getAdditionalInstanceField(textView,
				"topDrawable");
		if (topDrawable == null) {
			topDrawable = new BadgeDrawable(originDrawable);
			topDrawable.setShowOnEmpty(bgIsDrawable);
			topDrawable.setUseStroke(textIsDrawable);
			topDrawable.setTextColor(badgeTextColor);
			topDrawable.setBadgeColor(badgeBgColor);
			topDrawable.setRadiusRatio(badgeScale);
			topDrawable.setFilterBitmap(true);
			topDrawable.setBounds(originDrawable.getBounds());
			topDrawable.setOverlay(loadBadgeBackground(textView.getResources()));
			textView.setCompoundDrawables(null, topDrawable, null, null);
			XposedHelpers.setAdditionalInstanceField(textView, "topDrawable", topDrawable);
		}
		return topDrawable;
	}
	
	/**
	 * Writes straight into the holder's mDrawableTop and the top slot of mShowing, index 1 as in
	 * getCompoundDrawables, so draw renders the given drawable without going through
	 * setCompoundDrawables.
	 */
	private void setTopDrawable(Object textView,Drawable topDrawable){
		Object drawables = XposedHelpers.getObjectField(textView, "mDrawables");
		try {
			if(topDrawablesField!=null)
				topDrawablesField.set(drawables, topDrawable);
			if(showingField!=null){
				Drawable[] drawableShowing=(Drawable[])showingField.get(drawables);
				drawableShowing[1] = topDrawable;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void installHooks(Class<?> clazz,final XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs,final Resources moduleRes) {
		// Badges need both the resolved reflection fields and the preference.
		boolean showBadges = initReflection()&&prefs.getBoolean(ConstUtils.LAUNCHER_SHOW_BADGES, false);
		final boolean showLabelInHotseat = prefs.getBoolean(ConstUtils.LAUNCHER_HOTSEAT_SHOW_LABEL, false);
		final boolean hideLabels = prefs.getBoolean(ConstUtils.LAUNCHER_LABEL_HIDE, false);
		// BubbleTextView.setTextVisibility(boolean)
		XposedHelpers.findAndHookMethod(clazz, "setTextVisibility", boolean.class, new XC_MethodHook() {
			@Override
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				// Hiding labels wins over forcing them on in the hotseat; with neither option the
				// caller's value passes through.
				if (hideLabels) {
					param.args[0] = false;
				} else if (showLabelInHotseat) {
					param.args[0] = true;
				}
			}
		});
		// BadgeScale
		badgeScale = StringUtils.parseFloatOrDefault(prefs.getString(ConstUtils.LAUNCHER_BADGES_SIZE, null), 0.15f);
		// BadgeColor
		String bgColorConfig = prefs.getString(ConstUtils.LAUNCHER_BADGES_BG_COLOR_TYPE, "#FFFF0000");
		// A value starting with # is a literal colour. Otherwise it is a mode code: "-2" sets
		// showOnEmpty, "0" also loads a theme badge image, and every code takes the custom colour
		// preference.
		if (bgColorConfig.startsWith("#")) {
			badgeBgColor = ColorUtils.parseColorSafe(bgColorConfig, Color.RED);
		} else {
			bgIsDrawable=StringUtils.safeEquals(bgColorConfig, "-2");
			if(StringUtils.safeEquals(bgColorConfig, "0")){
				badgeIconFile = StatusBarThemeLoader.findThemeFile(prefs, "launcher", ConstUtils.LAUNCHER_BADGES_ICON, "badges", "png");
			}
			badgeBgColor = ColorUtils.parseColorSafe(prefs.getString(ConstUtils.LAUNCHER_BADGES_CUSTOM_BG_COLOR, "#FFFF0000"), Color.RED);
		}
		String textColorConfig = prefs.getString(ConstUtils.LAUNCHER_BADGES_FONT_COLOR_TYPE, "#FFFFFFFF");
		if (textColorConfig.startsWith("#")) {
			badgeTextColor = ColorUtils.parseColorSafe(textColorConfig, Color.WHITE);
		} else {
			// For the text, code "0" turns on the stroke, and every non-# code takes the custom
			// font colour.
			textIsDrawable=StringUtils.safeEquals(textColorConfig, "0");
			badgeTextColor = ColorUtils.parseColorSafe(
					prefs.getString(ConstUtils.LAUNCHER_BADGES_CUSTOM_FONT_COLOR, "#FFFFFFFF"), Color.WHITE);
		}
		XposedHelpers.findAndHookMethod(clazz, "draw", Canvas.class, new XC_MethodHook() {

			// Shared by all views drawn through this hook. It holds the original top drawable
			// between the before and after parts of one draw, and is reset at each draw start so
			// unbadged views are left alone afterward.
			private Drawable topDrawable = null;

			@Override
			protected void afterHookedMethod(MethodHookParam param) {
				// Puts the view's own top drawable back, so the badge wrapper is in place only
				// while draw runs.
				if (topDrawable != null) {
					setTopDrawable(param.thisObject, topDrawable);
				}
			}

			@Override
			protected void beforeHookedMethod(MethodHookParam param) {
				try {
					topDrawable = null;
					TextView tv = (TextView) param.thisObject;
					// labels
					if (config.isLabelColorEnabled()) {
						// Only labels with non-zero alpha are recoloured, unless hotseat labels
						// are forced; a configured colour of 0 hides the label instead.
						if (Color.alpha(tv.getTextColors().getDefaultColor()) > 0 || showLabelInHotseat) {
							int color = config.getLabelColor();
							if (color != 0) {
								tv.setTextColor(color);
							} else {
								XposedHelpers.callMethod(tv, "setTextVisibility", false);
							}
						}
					}
					// badges
					if (showBadges) {
						String name = getPackageName(tv);
						if (StringUtils.isNotEmpty(name)) {
							int count = counter.getBadgeCount(name);
							// Views are registered only when they have a count. topDrawable is
							// captured before wrapping so the after hook can restore it.
							if (count > 0) {
								counter.registerBadgeView(name, tv);
								topDrawable= tv.getCompoundDrawables()[1];
								BadgeDrawable badgeTop = getTopDrawable(tv,topDrawable);
								// 保证原方法(在播放图标缩放动画时,不绘制badge)
								badgeTop.setCount(tv.getScaleX() == 1.0f ? count : 0);
								setTopDrawable(tv, badgeTop);
							}
						}
					}
				} catch (Throwable e) {
					// Failures are logged and the stock draw still runs.
					e.printStackTrace();
				}
			}
		});
	}

	private LauncherPackageHook.LabelState config;
	@Override
	public void setTextColorConfig(LauncherPackageHook.LabelState config) {
		this.config=config;
	}

	@Override
	public void setBadgeCounter(LauncherPackageHook.BadgeRegistry counter) {
		this.counter=counter;
		
	}
}
