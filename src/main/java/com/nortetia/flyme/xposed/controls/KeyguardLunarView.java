/*
 * Lunar calendar text for the lock screen whose visibility follows one setting. On attach the base
 * class builds the calendar, and a listener then switches it on or off when that key changes;
 * detach removes the listener.
 */
package com.nortetia.flyme.xposed.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;

public class KeyguardLunarView extends LunarTextView {
    private ShareManager.ShareListener listener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        listener = new ShareManager.ShareListener() {
            @Override
            public void onSettingChanged(Context context, String key, String value) {
                // Only the exact value "1" turns the calendar on; until then the base class keeps
                // the view hidden, because its show flag starts false.
                boolean isTrue = "1".equals(value);
                if (ConstUtils.KEYGUARD_LUNAR_SHOW.equals(key)) {
                    setShowCalendar(isTrue);
                }
            }
        };

        ShareManager.getInstance(getContext()).addListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ShareManager.getInstance(getContext()).removeListener(listener);
    }

    public KeyguardLunarView(Context context) {
        super(context);
    }

    public KeyguardLunarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyguardLunarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
