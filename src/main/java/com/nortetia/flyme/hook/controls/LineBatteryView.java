/*
 * Draws the battery level as a thin coloured line whose width follows the charge, and can run a
 * sweep along it while charging. On attach, loadSettings reads the saved options and registers a
 * battery receiver and a ShareManager listener. The receiver feeds updateBattery, which sets
 * targetLevel and starts or stops the sweep, while the listener routes option changes to setters
 * that rebuild the drawable through updateView. The level drives a ClipDrawable set as the
 * background, on the 0–10000 drawable scale. The sweep reposts animRunnable on a Handler, and
 * onDetachedFromWindow undoes the registrations and the sweep.
 */
package com.nortetia.flyme.hook.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.tools.policy.ShareManager;

public class LineBatteryView extends ImageView {
    /**
     * colorLow marks levels 0–999 (below 10%) in the stepped drawable and starts the gradient.
     * colorMid marks 1000–1999. colorFull is used from 2000 up and at the gradient's end unless
     * useCustomColor is set, and it is passed as the second argument when the custom colour is
     * parsed.
     */
    private static int colorFull = 0xFF0EFB61;
    private static int colorLow = 0xFFFC483B;
    private static int colorMid = 0xFFDFC543;
    private boolean animating;
    private BatteryReceiver batteryReceiver;
    private boolean charging;
    /**
     * Level shown by the sweep while animating. It climbs from targetLevel toward 10000 and then
     * starts again from targetLevel.
     */
    private int currentLevel;
    private boolean doChangeAnim;
    /**
     * Bound to the Looper of the thread that constructs the view; animRunnable is posted to it.
     */
    private Handler handler = new Handler();

    final Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            advanceAnimation();
        }
    };

    private int customColor;

    private ShareManager.ConfigListener policyListener;
    private boolean showInBottom;
    private boolean showLineBattery;
    /**
     * Real charge on the drawable scale. updateBattery stores percent times 100, so 57% becomes
     * 5700.
     */
    private int targetLevel;
    private boolean useCustomColor;
    private boolean useGradient;

    public LineBatteryView(Context context) {
        super(context);
    }

    public LineBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineBatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void loadSettings() {
        // A non-null listener marks setup as done, so attaching again does not register the
        // receiver or listener a second time. Detaching clears it.
        if (this.policyListener == null) {
            this.policyListener = new ShareManager.ConfigListener() {
                @Override
                public void onConfigChanged(Context context, String key, String value) {
                    // Each option arrives as a string: "1" means on and anything else means off.
                    // The main colour is parsed with colorFull as the second argument.
                    if (ConstUtils.STATUS_BAR_LINE_BATTERY.equals(key)) {
                        setShowLineBattery("1".equals(value));
                    } else if (ConstUtils.STATUS_BAR_LINE_BATTERY_ANIM.equals(key)) {
                        setDoChangeAnim("1".equals(value));
                    } else if (ConstUtils.STATUS_BAR_LINE_BATTERY_GRADIENT.equals(key)) {
                        setUserGradientColor("1".equals(value));
                    } else if (ConstUtils.STATUS_BAR_LINE_BATTERY_CUSTOM_COLOR.equals(key)) {
                        setUseCustomColor("1".equals(value));
                    } else if (ConstUtils.STATUS_BAR_LINE_BATTERY_BOTTOM.equals(key)) {
                        setShowInBottom("1".equals(value));
                    } else if (ConstUtils.STATUS_BAR_LINE_BATTERY_MAIN_COLOR.equals(key)) {
                        setCustomColor(ColorUtils.parseColorSafe(value, colorFull));
                    }
                }
            };
            SharedPreferences prefs = PreferencesCache.getDefaultPreferences();
            // These fields are set directly rather than through the setters, so the drawable is
            // built once by the updateView call below. They all default to off, so the bar stays
            // hidden until the option is saved as true.
            this.showLineBattery = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY, false);
            this.doChangeAnim = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_ANIM, false);
            this.useGradient = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_GRADIENT, false);
            this.useCustomColor = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_CUSTOM_COLOR, false);
            this.customColor = ColorUtils.parseColorSafe(prefs.getString(ConstUtils.STATUS_BAR_LINE_BATTERY_MAIN_COLOR, null), colorFull);
            // This one goes through the setter because it also moves the layout params. With
            // showInBottom still false, a saved false changes nothing and the layout's own
            // placement stays.
            setShowInBottom(prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_BOTTOM, false));

            this.batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registering returns the last battery intent.
            // Feeding it straight to the receiver sets the level and charging state before the
            // next broadcast arrives.
            Intent batteryStatus = getContext().registerReceiver(this.batteryReceiver, filter);
            if (batteryStatus != null)
                this.batteryReceiver.onReceive(getContext(), batteryStatus);
            // Runs after the battery read so the new drawable gets the real targetLevel.
            updateView();
            ShareManager.getInstance(getContext()).addListener(this.policyListener);
        }
    }

    protected void stopAnimation() {
        if (this.animating) {
            this.animating = false;
            this.handler.removeCallbacks(this.animRunnable);
            // The bar goes back from the sweep's level to the real one.
            setImageLevel(targetLevel);
        }
    }

    void advanceAnimation() {
        // The step is a tenth of the distance from the real level to full, kept between 100 and
        // 500. At targetLevel 3000 it is 700 and becomes 500; at 9500 it is 50 and becomes 100.
        // From 3000 the sweep reaches full after 14 one-second steps.
        int dl = (10000 - targetLevel) / 10;
        if (dl < 100) {
            dl = 100;
        } else if (dl > 500) {
            dl = 500;
        }
        // This can pass 10000 (for example 9800 + 500), and setImageLevel clamps it.
        currentLevel += dl;
        setImageLevel(currentLevel);
        if (currentLevel >= 10000) {
            // full: restart the charging sweep from the real level
            setImageLevel(10000);
            currentLevel = targetLevel;
            // Clears any pending post first so only one runnable stays queued. The pause before
            // the next round (500 ms) is shorter than the gap between steps (1000 ms).
            handler.removeCallbacks(animRunnable);
            handler.postDelayed(animRunnable, 500);
        } else {
            handler.postDelayed(animRunnable, 1000);
        }
    }

    protected void startAnimation() {
        // The animating guard keeps repeated charging or option events from queuing a second
        // runnable. The first step comes 500 ms later, starting from the real level.
        if (!animating) {
            this.animating = true;
            currentLevel = targetLevel;
            handler.postDelayed(animRunnable, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The registered receiver holds this view, so the receiver and listener are released on
        // detach and loadSettings registers them again on the next attach. The sweep stops too,
        // and charging is forgotten so the battery status read then starts it again.
        stopAnimation();
        this.charging = false;
        getContext().unregisterReceiver(this.batteryReceiver);
        this.batteryReceiver = null;
        ShareManager.getInstance(getContext()).removeListener(this.policyListener);
        this.policyListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadSettings();
    }

    protected void updateView() {
        // When hidden, the drawable is not rebuilt; a new one is built when the bar is shown
        // again.
        setVisibility(showLineBattery ? VISIBLE : GONE);
        if (showLineBattery) {
            android.graphics.drawable.Drawable progress;
            if (useGradient) {
                // The gradient spans the full width and is clipped, so at low charge only the
                // colorLow end shows and the top colour appears as the charge rises.
                progress = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{colorLow, useCustomColor ? customColor : colorFull});
            } else {
                // Stepped colours by level: at 1500 (15%) the bar is colorMid, and at 2500 it is
                // colorFull or the custom colour.
                LevelListDrawable levelList = new LevelListDrawable();
                levelList.addLevel(0, 999, new ColorDrawable(colorLow));
                levelList.addLevel(1000, 1999, new ColorDrawable(colorMid));
                levelList.addLevel(2000, 10000, new ColorDrawable(useCustomColor ? customColor : colorFull));
                progress = levelList;
            }
            // A ClipDrawable shows level/10000 of the width from the start edge, and a new one
            // starts at level 0. That is why the level is applied just below, unless the sweep
            // sets it on its next step.
            setBackground(new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL));
            if (!animating) {
                setImageLevel(targetLevel);
            }
        }
    }

    public void updateBattery(int level, boolean pluged, boolean charging) {
        // Percent 0–100 becomes 0–10000. The sweep state changes only when charging flips, so
        // repeated broadcasts with the same status leave a running sweep alone.
        this.targetLevel = level * 100;
        if (this.charging != charging) {
            this.charging = charging;
            if (this.charging && doChangeAnim && showLineBattery) {
                startAnimation();
            } else {
                stopAnimation();
            }
        }
        // While the sweep runs, a new level only moves the point where the next round starts.
        if (!animating) {
            setImageLevel(targetLevel);
        }
    }

    public void setCustomColor(int color) {
        if (customColor != color) {
            customColor = color;
            updateView();
        }
    }

    public void setDoChangeAnim(boolean animation) {
        if (this.doChangeAnim != animation) {
            this.doChangeAnim = animation;
            if (doChangeAnim && charging && showLineBattery) {
                startAnimation();
            } else {
                stopAnimation();
            }
        }
    }

    @Override
    public void setImageLevel(int level) {
        // Clamps to the drawable range (-5 gives 0, 12000 gives 10000) and sets the level of the
        // background, not the image, because the bar is drawn as the background.
        level = Math.min(10000, Math.max(0, level));
        android.graphics.drawable.Drawable drawable = getBackground();
        if (drawable != null)
            drawable.setLevel(level);
    }

    public void setShowInBottom(boolean inBottom) {
        if (this.showInBottom != inBottom) {
            this.showInBottom = inBottom;
            // Parents other than FrameLayout are handled as RelativeLayout, so the view must sit
            // in one of these two.
            if (getParent() instanceof FrameLayout) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                params.gravity = showInBottom ? Gravity.BOTTOM : Gravity.TOP;
                setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                if (showInBottom) {
                    // The opposite rule is removed first so the two alignments never apply
                    // together.
                    params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                setLayoutParams(params);
            }
        }
    }

    public void setShowLineBattery(boolean show) {
        if (this.showLineBattery != show) {
            this.showLineBattery = show;
            updateView();
        }
    }

    public void setUseCustomColor(boolean custom) {
        if (useCustomColor != custom) {
            useCustomColor = custom;
            updateView();
        }
    }

    public void setUserGradientColor(boolean gradient) {
        if (useGradient != gradient) {
            useGradient = gradient;
            updateView();
        }
    }

    private class BatteryReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same path handles the sticky intent passed by loadSettings and every later
            // broadcast.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scaled to a percent: level 150 with scale 200 gives 75. The scale defaults to
                // 100, so a missing scale extra leaves the level as it is.
                int percent = (int) (100.0f * level / scale);
                boolean pluged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                // Only the CHARGING status counts. A full battery reports another status while
                // still plugged, so the sweep stops then.
                boolean charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
                updateBattery(percent, pluged, charging);
            }
        }
    }
}
