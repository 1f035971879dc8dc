/*
 * Regroups the status-bar signal views into one horizontal row. The mobile signal sits on one
 * side, and a frame on the other side holds the network type, mobile type and in/out indicators
 * stacked on each other.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortetia.flyme.hook.systemui.ViewHelper;

import java.io.File;

public class LinearSignalLayoutStyle extends SignalLayoutStyle {
	public LinearSignalLayoutStyle(String packageName, Resources res,
			File themeFile) {
		super(packageName, res, themeFile);
	}

	@Override
	protected void applyLayout(ViewGroup container, ViewHelper helper, int position) {
		LinearLayout frame = helper.createLinearLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		helper.moveViewByName(frame, "mobile_signal", -1);

		FrameLayout networkTypeParent = new FrameLayout(container.getContext());
		helper.moveViewByName(networkTypeParent, "network_type", -1);
		helper.moveViewByName(networkTypeParent, "mobile_type", -1);
		helper.moveViewByName(networkTypeParent, "mobile_inout", -1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A caller position of 0 falls back to the theme's stored side. For example, with the
		// stored value 1 (right), the frame is appended after the signal, and with -1 (left) it
		// goes in at index 0. Any non-zero position other than 1 also puts it at index 0.
		int networkTypePosition = position == 0 ? this.networkTypePosition : position;
		networkTypeParent.setLayoutParams(params);
		frame.addView(networkTypeParent, networkTypePosition == 1 ? -1 : 0);

		// The container is emptied only after the named views have been moved into the new frame,
		// and then the row becomes its only child.
		container.removeAllViews();
		container.addView(frame);
	}
}
