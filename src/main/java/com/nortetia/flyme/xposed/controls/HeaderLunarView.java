/*
 * Shows the lunar calendar text in the notification header and keeps it in step with live
 * settings. Each attach first lets the base class build and show the calendar. It then registers a
 * listener that maps each setting key to one display flag, and detach removes that listener. It
 * also holds an optional carrier TextView whose visibility follows the hide-carrier setting, in
 * whichever order the two arrive.
 */
package com.nortetia.flyme.xposed.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;

/**
 * 通知栏日历
 */
public class HeaderLunarView extends LunarTextView {
    private ShareManager.ShareListener listener;
    private boolean hideCarrier;
    private TextView carrierView;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        listener = new ShareManager.ShareListener() {
            @Override
            public void onSettingChanged(Context context, String key, String value) {
                // Any value other than "1", including null, turns the flag off.
                boolean isTrue = "1".equals(value);
                if (ConstUtils.LUNAR_CALENDAR_SHOW.equals(key)) {
                    setShowCalendar(isTrue);
                } else if (ConstUtils.LUNAR_SHOW_ZODIAC.equals(key)) {
                    setShowZodiac(isTrue);
                } else if (ConstUtils.LUNAR_SHOW_EAR.equals(key)) {
                    setShowEar(isTrue);
                } else if (ConstUtils.LUNAR_SHOW_FEST.equals(key)) {
                    setShowFest(isTrue);
                } else if (ConstUtils.LUNAR_SHOW_SOLAR.equals(key)) {
                    setShowSolar(isTrue);
                } else if (ConstUtils.LUNAR_SHOW_TERM.equals(key)) {
                    setShowTerm(isTrue);
                } else if (ConstUtils.HIDE_CARRIER_TEXT.equals(key)) {
                    setHideCarrier(isTrue);
                }
            }
        };

        // A new listener is made on each attach; the field holds the latest one, which is the one
        // detach removes.
        ShareManager.getInstance(getContext()).addListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ShareManager.getInstance(getContext()).removeListener(listener);
    }

    public HeaderLunarView(Context context) {
        super(context);
    }

    public HeaderLunarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderLunarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置运营商textview
     */
    public void setHeaderCarrier(TextView carrierView) {
        this.carrierView = carrierView;
        if (this.carrierView != null) {
            // The stored flag is applied at once, so the setting may arrive before or after the
            // carrier view is handed in.
            this.carrierView.setVisibility(hideCarrier ? View.GONE : View.VISIBLE);
        }
    }

    public void setHideCarrier(boolean hideCarrier) {
        this.hideCarrier = hideCarrier;
        if (carrierView != null) {
            carrierView.setVisibility(this.hideCarrier ? View.GONE : View.VISIBLE);
        }
    }
}
