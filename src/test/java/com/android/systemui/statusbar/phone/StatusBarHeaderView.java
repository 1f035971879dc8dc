/*
 * Builds four children in order: time, date, a FrameLayout that wraps the carrier label, and the
 * settings button. The label therefore sits one level below the header, not as a direct child.
 * getResources returns a Resources whose getIdentifier resolves only "header_carrier_label", to
 * CARRIER_ID. A lookup by that name followed by findViewById therefore reaches the carrier view.
 * startSettingsActivity sets settingsStarted, and the nested ActivityStarter keeps every intent it
 * receives.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for SystemUI's quick settings header: clock, date, settings button and the
 * carrier label (in a frame), looked up by SystemUI's id name.
 */
public class StatusBarHeaderView extends LinearLayout {
    public static final int CARRIER_ID = 0x7f0b0101;
    public final TextView mTime, mDateExpanded, mSettingsButton, carrier;
    public final ActivityStarter mActivityStarter = new ActivityStarter();
    public boolean settingsStarted;
    private final Resources systemUiResources;

    public static class ActivityStarter {
        public final List<Intent> started = new ArrayList<>();

        public void startActivity(Intent intent, boolean dismissShade) {
            started.add(intent);
        }
    }

    public StatusBarHeaderView(Context context) {
        super(context);
        Resources base = context.getResources();
        // The wrapper reuses the context's assets, metrics and configuration, so only
        // getIdentifier differs; every other name gives 0, the not-found value.
        systemUiResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return "header_carrier_label".equals(name) ? CARRIER_ID : 0;
            }
        };
        mTime = new TextView(context);
        mDateExpanded = new TextView(context);
        mSettingsButton = new TextView(context);
        carrier = new TextView(context);
        // The id must match CARRIER_ID so that a search from the header finds this view through
        // the frame.
        carrier.setId(CARRIER_ID);
        carrier.setText("CMCC");
        FrameLayout frame = new FrameLayout(context);
        frame.addView(carrier);
        addView(mTime);
        addView(mDateExpanded);
        addView(frame);
        addView(mSettingsButton);
    }

    @Override
    public Resources getResources() {
        return systemUiResources;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void startSettingsActivity() {
        settingsStarted = true;
    }
}
