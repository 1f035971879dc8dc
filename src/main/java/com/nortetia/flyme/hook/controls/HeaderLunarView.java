/*
 * Shows the lunar date text of LunarTextView and also hides or shows a separate carrier TextView,
 * driven by ShareManager config changes. On attach a ConfigListener is registered that maps each
 * lunar key to the matching LunarTextView setter and the carrier key to setHideCarrier, and on
 * detach that same listener is removed. The carrier flag is kept in hideCarrier, so it applies
 * whether the carrier view arrives before or after the flag.
 */
package com.nortetia.flyme.hook.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;

public class HeaderLunarView extends LunarTextView
{

    private TextView carrierView;
    private boolean hideCarrier;
    private ShareManager.ConfigListener policyListener;

    public HeaderLunarView(Context context)
    {
        super(context);
    }

    public HeaderLunarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HeaderLunarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A new listener is built on each attach. The field keeps it so that onDetachedFromWindow
        // removes this exact instance.
        policyListener = new ShareManager.ConfigListener()
        {
            @Override
            public void onConfigChanged(Context context, String key, String value)
            {
                // Only the string "1" turns an option on. Any other value, including null, turns
                // it off, and keys not listed below are ignored.
                boolean checked = "1".equals(value);
                if (ConstUtils.LUNAR_CALENDAR_SHOW.equals(key))
                {
                    setShowCalendar(checked);
                }
                else if (ConstUtils.LUNAR_SHOW_ZODIAC.equals(key))
                {
                    setShowZodiac(checked);
                }
                else if (ConstUtils.LUNAR_SHOW_EAR.equals(key))
                {
                    setShowEar(checked);
                }
                else if (ConstUtils.LUNAR_SHOW_FEST.equals(key))
                {
                    setShowFest(checked);
                }
                else if (ConstUtils.LUNAR_SHOW_SOLAR.equals(key))
                {
                    setShowSolar(checked);
                }
                else if (ConstUtils.LUNAR_SHOW_TERM.equals(key))
                {
                    setShowTerm(checked);
                }
                else if (ConstUtils.HIDE_CARRIER_TEXT.equals(key))
                {
                    setHideCarrier(checked);
                }
            }
        };
        ShareManager.getInstance(getContext()).addListener(policyListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        ShareManager.getInstance(getContext()).removeListener(policyListener);
    }

    /**
     * Applies the stored hideCarrier flag at once, so a carrier view handed over after the option
     * changed still gets the right visibility. Passing null only drops the reference.
     */
    public void setHeaderCarrier(TextView carrier)
    {
        carrierView = carrier;
        if (carrierView != null)
        {
            carrierView.setVisibility(hideCarrier ? View.GONE : View.VISIBLE);
        }
    }

    public void setHideCarrier(boolean hide)
    {
        hideCarrier = hide;
        if (carrierView != null)
        {
            carrierView.setVisibility(hideCarrier ? View.GONE : View.VISIBLE);
        }
    }
}
