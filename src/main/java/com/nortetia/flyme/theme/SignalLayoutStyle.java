/*
 * Holds theme settings that adjust the mobile signal cluster: paddings for the network type and
 * in/out views, the in/out minimum width and the side on which the network type is placed. The
 * constructor reads all of them from the theme's preferences. applyStyle then lets a subclass
 * rebuild the layout when a side is set, and applies the paddings to the views found by name.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.hook.systemui.ViewHelper;

import java.io.File;

public abstract class SignalLayoutStyle extends SelectiveTheme {
	private static String[] networkTypePaddingKeys = new String[] {
		"network_type_padding_left", "network_type_padding_top", "network_type_padding_right", "network_type_padding_bottom",
	};
	
	private static String[] mobileInoutPaddingKeys = new String[] {
		"mobile_inout_padding_left", "mobile_inout_padding_top", "mobile_inout_padding_right", "mobile_inout_padding_bottom",
	};
	
	private int[] networkTypePadding = new int[4];
	/**
	 * These flags are set from what loadInsets returns, and applyStyle uses them to decide whether
	 * it touches each view at all.
	 */
	private boolean hasNetworkTypePadding = false;
	private int[] mobileInoutPadding = new int[4];
	/**
	 * Stored in pixels, converted from a dp value whose default is 2.66 when the theme does not
	 * set one.
	 */
	private int mobileInoutMinWidth = 0;
	private boolean hasMobileInoutPadding = false;
	// 1 = right, -1 = left, 0 = unchanged
	protected int networkTypePosition;
	
	@Override
	protected String[] getNames() {
		return null;
	}
	
	public SignalLayoutStyle(String packageName, Resources res, File themeFile) {
		super(packageName, res, themeFile);
		hasNetworkTypePadding = loadInsets(networkTypePadding, networkTypePaddingKeys);
		hasMobileInoutPadding = loadInsets(mobileInoutPadding, mobileInoutPaddingKeys);
		String position = getPreferences().getString("network_type_position", null);
		if ("right".equals(position)) {
			networkTypePosition = 1;
		} else if ("left".equals(position)) {
			networkTypePosition = -1;
		} else {
			networkTypePosition = 0;
		}
		mobileInoutMinWidth = DensityUtils.dpToPx(res, getPreferences().getFloat("mobile_inout_min_width", 2.66f));
	}

	public void applyStyle(ViewGroup container, int position) {
		ViewHelper helper = new ViewHelper(container, ConstUtils.SYSTEM_UI_PACKAGE_NAME);
		// The rebuilt layout runs only when the theme itself sets a side, so a non-zero position
		// passed in has no effect when the theme's value is 0.
		if (networkTypePosition != 0) {
			applyLayout(container, helper, position);
		}
		
		if (hasMobileInoutPadding) {
			View mobileInout = helper.findViewByName("mobile_inout");
			helper.resetMargins(mobileInout, false);
			// The array order is left, top, right, bottom, matching the order of the padding keys.
			mobileInout.setPadding(mobileInoutPadding[0], mobileInoutPadding[1], mobileInoutPadding[2], mobileInoutPadding[3]);
			mobileInout.setMinimumWidth(mobileInoutMinWidth);
		}
		
		if (hasNetworkTypePadding) {
			View networkType = helper.findViewByName("network_type");
			// The padding goes on the network type's parent, which after the linear layout is the
			// frame holding the type indicators.
			ViewGroup parent = (ViewGroup) networkType.getParent();
			helper.resetMargins(parent, true);
			parent.setPadding(networkTypePadding[0], networkTypePadding[1], networkTypePadding[2], networkTypePadding[3]);
		}
	}
	
	protected abstract void applyLayout(ViewGroup container, ViewHelper helper, int position);
}
