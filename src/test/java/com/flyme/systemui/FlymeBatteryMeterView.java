/*
 * Keeps the last level in mLastLevel and writes it as bare digits into the percent view, if one is
 * set. This happens both on a level change and on a configuration change. draw never draws
 * anything; it only sets stockDrawn. The other fields are plain storage.
 */
package com.flyme.systemui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

/** Test stand-in for Flyme's battery meter: stock text is the bare level. */
public class FlymeBatteryMeterView extends View {
    public int mLastLevel;
    public boolean mCharging;
    public int mFilterColor;
    public Object mLastBatteryMeterView;
    public TextView mBatteryPercentView;
    public boolean stockDrawn;

    public FlymeBatteryMeterView(Context context) {
        super(context);
    }

    public void toggleBatteryPercent() {
        if (mBatteryPercentView != null) {
            mBatteryPercentView.setText(String.valueOf(mLastLevel));
        }
    }

    public void onBatteryLevelChanged(int level, boolean plugged, int status) {
        // The level is stored before toggleBatteryPercent reads it, so level 57 gives the text
        // "57"; plugged and status are ignored.
        mLastLevel = level;
        toggleBatteryPercent();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        toggleBatteryPercent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas) {
        stockDrawn = true;
    }

    public void setBatteryPercentView(TextView view) {
        mBatteryPercentView = view;
    }
}
