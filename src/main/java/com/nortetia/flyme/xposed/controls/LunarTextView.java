/*
 * Shows the current lunar date as text and keeps it current. On attach it creates the calendar and
 * a receiver for clock ticks, time, time zone and configuration changes, then runs refresh; detach
 * unregisters the receiver. Each display-flag setter calls refresh, which sets visibility and
 * rebuilds the format string, and updateText renders that format for the current date.
 */
package com.nortetia.flyme.xposed.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nortetia.flyme.common.lunar.LunarCalendar;

/**
 * 农历日历普通TextView
 */
public class LunarTextView extends TextView {
    /**
     * All flags start false, so the view stays hidden until showCalendar is set.
     */
    private boolean showZodiac;
    private boolean showEar;
    private boolean showSolar;
    private boolean showFest;
    private boolean showTerm;
    private boolean showCalendar;
    private BroadcastReceiver timeReceiver;
    private String displayFormat;
    private String defaultFormat = "农历mm月dd";
    private LunarCalendar calendar;

    public LunarTextView(Context context) {
        super(context);
    }

    public LunarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LunarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /** 刷新显示 */
    public void refresh() {
        setVisibility(showCalendar ? VISIBLE : GONE);
        // The calendar exists only after attach, so before then only visibility changes; the flags
        // are applied by the refresh on the next attach.
        if (isAttachedToWindow()) {
            // The format is rebuilt from the base each time; with both extras on, it becomes the
            // base followed by " MM DD" and then " yy".
            displayFormat = defaultFormat;
            if (showEar) {
                displayFormat += " MM DD";
            }
            if (showZodiac) {
                displayFormat += " yy";
            }
            updateText();
        }
    }

    /** 更新显示日历 */
    protected void updateText() {
        if (showCalendar) {
            // Re-reads the current date before formatting, so each tick shows today's date.
            calendar.update();
            setText(calendar.format(displayFormat, 5, showSolar, showFest, showTerm));
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new calendar is made on each attach; the receiver below calls updateText, so the
        // calendar must exist before it is registered.
        calendar = new LunarCalendar(1, true, true, 1, true);
        calendar.update();

        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateText();
            }
        };

        refresh();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Broadcasts are delivered on this view's handler, which exists once the view is attached,
        // so updateText runs on the UI thread.
        getContext().registerReceiver(timeReceiver, filter, null, getHandler());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(timeReceiver);
    }

    public void setDefaultFormat(String defaultFormat) {
        // Takes effect on the next refresh, not immediately.
        this.defaultFormat = defaultFormat;
    }

    // 更新设置导致显示更改的控制属性
    public void setShowCalendar(boolean showCalendar) {
        if (this.showCalendar != showCalendar) {
            this.showCalendar = showCalendar;
            refresh();
        }
    }

    public void setShowEar(boolean showEar) {
        if (this.showEar != showEar) {
            this.showEar = showEar;
            refresh();
        }
    }

    public void setShowFest(boolean showFest) {
        if (this.showFest != showFest) {
            this.showFest = showFest;
            refresh();
        }
    }

    public void setShowSolar(boolean showSolar) {
        if (this.showSolar != showSolar) {
            this.showSolar = showSolar;
            refresh();
        }
    }

    public void setShowTerm(boolean showTerm) {
        if (this.showTerm != showTerm) {
            this.showTerm = showTerm;
            refresh();
        }
    }

    public void setShowZodiac(boolean showZodiac) {
        if (this.showZodiac != showZodiac) {
            this.showZodiac = showZodiac;
            refresh();
        }
    }
}
