/*
 * Text view that shows a lunar calendar date formatted by LunarFormatter and rewrites it on time,
 * time zone and configuration broadcasts. Setters store a display flag and call refresh, which
 * sets visibility, rebuilds displayFormat from defaultFormat and the optional parts, and then
 * calls updateText. The rebuild and the text happen only while attached, because the formatter and
 * the receiver are created on attach.
 */
package com.nortetia.flyme.hook.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.LunarFormatter;

public class LunarTextView extends TextView
{
    private boolean showCalendar;
    private BroadcastReceiver timeReceiver;
    private LunarFormatter lunarFormatter;
    private boolean showZodiac;
    private boolean showFest;
    /**
     * Base pattern. setDefaultFormat replaces it, but the change shows only at the next refresh.
     */
    private String defaultFormat = "农历mm月dd";
    private String displayFormat;
    private boolean showEar;
    private boolean showTerm;
    private boolean showSolar;

    public LunarTextView(Context context)
    {
        super(context);
    }

    public LunarTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LunarTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * refreshDate runs before every format call. showSolar, showFest and showTerm are passed to
     * the formatter, while showEar and showZodiac act through displayFormat instead.
     */
    protected void updateText()
    {
        if (showCalendar)
        {
            lunarFormatter.refreshDate();
            setText(lunarFormatter.format(displayFormat, 5, showSolar, showFest, showTerm));
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The formatter must exist before the refresh below, which reaches updateText when
        // showCalendar is already set.
        lunarFormatter = new LunarFormatter(1, true, true, 1, true);
        lunarFormatter.refreshDate();
        timeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateText();
            }
        };
        refresh();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Passing the view's own Handler makes onReceive, and so setText, run on that handler's
        // thread. ACTION_TIME_TICK arrives once a minute.
        getContext().registerReceiver(timeReceiver, filter, null, getHandler());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(timeReceiver);
    }

    public void refresh()
    {
        setVisibility(showCalendar ? VISIBLE : GONE);
        // Before the first attach lunarFormatter is null, so this check keeps setters called early
        // from reaching updateText. Their flags take effect through the refresh in
        // onAttachedToWindow.
        if (isAttachedToWindow())
        {
            displayFormat = defaultFormat;
            if (showEar)
            {
                // With both options on, the format becomes defaultFormat, then " MM DD", then "
                // yy", in that order.
                displayFormat = displayFormat + " " + "MM DD";
            }
            if (showZodiac)
            {
                displayFormat = displayFormat + " " + "yy";
            }
            updateText();
        }
    }

    public void setDefaultFormat(String format)
    {
        defaultFormat = format;
    }

    /**
     * Each setter refreshes only on a real change, so repeated config events with the same value
     * do nothing.
     */
    public void setShowCalendar(boolean show)
    {
        if (showCalendar != show)
        {
            showCalendar = show;
            refresh();
        }
    }

    public void setShowEar(boolean show)
    {
        if (showEar != show)
        {
            showEar = show;
            refresh();
        }
    }

    public void setShowFest(boolean show)
    {
        if (showFest != show)
        {
            showFest = show;
            refresh();
        }
    }

    public void setShowSolar(boolean show)
    {
        if (showSolar != show)
        {
            showSolar = show;
            refresh();
        }
    }

    public void setShowTerm(boolean show)
    {
        if (showTerm != show)
        {
            showTerm = show;
            refresh();
        }
    }

    public void setShowZodiac(boolean show)
    {
        if (showZodiac != show)
        {
            showZodiac = show;
            refresh();
        }
    }
}
