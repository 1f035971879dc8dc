package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

import java.util.Calendar;

/** Stands for the status bar clock in tests: the stock text drops the AM/PM marker. */
public class Clock extends TextView {
    public Calendar mCalendar = Calendar.getInstance();

    public Clock(Context context) {
        super(context);
    }

    public CharSequence getSmallTime() {
        return "3:30";
    }
}
