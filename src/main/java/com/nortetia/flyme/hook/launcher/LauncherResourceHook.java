/*
 * Rewrites launcher resources when the launcher package's resources load. The icon and folder icon
 * dimens are scaled by the icon-size percentage, the default workspace screen is replaced, and the
 * label text size is scaled unless labels are hidden. Each dimen is read in pixels, converted to
 * dp, scaled and installed as a dp replacement.
 */
package com.nortetia.flyme.hook.launcher;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XResources;
import android.util.TypedValue;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;

public class LauncherResourceHook implements HookEntrance.ResourceHook {

	private static String launcherPackageName = "com.meizu.flyme.launcher";

	// Scales a launcher dimen to the given percentage and returns the removed amount
	private float resizeDimen(XC_InitPackageResources.InitPackageResourcesParam resparam, String name,
			int percent) {

		int dimenId = resparam.res.getIdentifier(name, "dimen",
				launcherPackageName);
		// getIdentifier gives 0 for an unknown name, and getDimension then throws
		// Resources.NotFoundException; for the icon dimens nothing here catches it.
		float stockSize = resparam.res.getDimension(dimenId);
		float stockSizeDp = DensityUtils.px2dp(resparam.res,
				stockSize);
		resparam.res.setReplacement(launcherPackageName, "dimen", name,
				new XResources.DimensionReplacement(stockSizeDp * percent / 100.0F, TypedValue.COMPLEX_UNIT_DIP));
		// With a stock 48dp and percent 80, the replacement is 38.4dp and 9.6 is returned.
		return stockSizeDp - stockSizeDp * percent / 100.0F;
	}

	public static int getIconSize(SharedPreferences prefs) {
		int value = prefs.getInt(ConstUtils.LAUNCHER_ICON_SIZE, 100);
		// Clamped to 60–120 percent, so a stored 50 becomes 60 and a stored 130 becomes 120.
		if (value < 60) {
			value = 60;
		}
		if (value > 120) {
			value = 120;
		}
		return value;
	}

	public static int getLabelSize(SharedPreferences prefs) {
		int value = prefs.getInt(ConstUtils.LAUNCHER_LABEL_SIZE, 100);
		if (value < 60) {
			value = 60;
		}
		if (value > 120) {
			value = 120;
		}
		return value;
	}

	@Override
	public boolean canHandlePackage(XC_InitPackageResources.InitPackageResourcesParam resparam,
			SharedPreferences prefs, Resources sourceRes) {
		return resparam.packageName.equals(launcherPackageName);
	}

	@Override
	public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam,
			SharedPreferences prefs, Resources sourceRes) {
		
		int iconSize = getIconSize(prefs);
		resizeDimen(resparam, "iconsize", iconSize);
		resizeDimen(resparam, "folder_icon_size", iconSize);
		
		try {
			int defaultScreenId = StringUtils.parseIntOrDefault(
					prefs.getString(ConstUtils.LAUNCHER_DEFAULT_SCREEN, null), 0);
			// A missing or unparsable value gives 0, which keeps the stock default screen.
			if (defaultScreenId > 0) {
				resparam.res.setReplacement(launcherPackageName, "integer",
						"config_workspaceDefaultScreen", defaultScreenId);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// Each block catches its own errors, so a failure in one does not stop the other.
		try {
			if (!prefs.getBoolean(ConstUtils.LAUNCHER_LABEL_HIDE, false)) {
				int labelSize = getLabelSize(prefs);
				// At 100 the stock label size is kept, whereas the icon dimens are always
				// replaced.
				if (labelSize != 100) {
					resizeDimen(resparam, "icontext_size", labelSize);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
