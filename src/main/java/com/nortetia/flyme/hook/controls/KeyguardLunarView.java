/*
 * Lunar date view for the keyguard that reacts to a single ShareManager key, KEYGUARD_LUNAR_SHOW,
 * showing the calendar when its value is "1" and hiding it otherwise. The listener is registered
 * on attach and the same instance is removed on detach. This class changes no other display
 * option.
 */
package com.nortetia.flyme.hook.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;

public class KeyguardLunarView extends LunarTextView {

	private ShareManager.ConfigListener policyListener;

	public KeyguardLunarView(Context context) {
		super(context);
	}

	public KeyguardLunarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyguardLunarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		policyListener = new ShareManager.ConfigListener() {
			@Override
			public void onConfigChanged(Context context, String key, String value) {
				boolean checked = "1".equals(value);
				if (ConstUtils.KEYGUARD_LUNAR_SHOW.equals(key)) {
					setShowCalendar(checked);
				}
			}
		};
		ShareManager.getInstance(getContext()).addListener(policyListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ShareManager.getInstance(getContext()).removeListener(policyListener);
	}
}
