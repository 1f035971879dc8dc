/*
 * Draws the battery charge as a horizontal bar whose filled width is the percentage, and while
 * charging can sweep the fill toward full as an animation. On attach it reads saved settings and
 * registers for battery broadcasts and live setting changes; detach releases both. Each battery
 * reading becomes a level from 0 to 10000 that is set on a clipping background drawable, and each
 * setting change rebuilds that drawable or moves the bar. The animating flag decides who owns the
 * level: while it is set, only the animation steps change it.
 */
package com.nortetia.flyme.xposed.controls;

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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.helper.PrefsHelper;

/**
 * 状态栏电池线
 */
public class LineBatteryView extends ImageView {
    /**
     * The normal bar colour, also the fallback for an unparsable custom colour; the next two
     * colour the bar at 0–9% and 10–19% in stepped mode, and the first of them starts the
     * gradient.
     */
    private static int defaultColor = 0xFF0EFB61;
    private static int criticalColor = 0xFFFC483B;
    private static int warningColor = 0xFFDFC543;

    /**
     * Bound to the thread that builds the view and used only to schedule animation steps.
     */
    private Handler handler = new Handler();
    private boolean showLineBattery;
    private boolean userGradientColor;
    private boolean useCustomColor;
    private int customColor;
    private boolean showInBottom;
    private BatteryReceiver batteryReceiver;
    /**
     * Both use the drawable scale of percent times 100: targetLevel is the real charge,
     * currentLevel the animated fill.
     */
    private int currentLevel;
    private int targetLevel;
    private boolean charging;
    private boolean doChangeAnim;
    private boolean animating;
    private ShareManager.ShareListener settingsListener;

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                boolean hasCharger = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                boolean charge = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                        == BatteryManager.BATTERY_STATUS_CHARGING;

                // Turns the raw reading into a whole percentage; for example, level 45 of scale 50
                // gives 100*45/50 = 90, and a missing scale counts as 100.
                level = (int) (100f
                        * level
                        / intent.getIntExtra(
                        BatteryManager.EXTRA_SCALE, 100));
                onBatteryChanged(level, hasCharger, charge);
            }
        }
    }


    public LineBatteryView(Context context) {
        super(context);
    }

    public LineBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initialize() {
        // A non-null listener marks that setup already ran; detach releases both and clears it, so
        // each attach registers the receiver and listener once.
        if (settingsListener == null) {
            settingsListener = new ShareManager.ShareListener() {
                @Override
                public void onSettingChanged(Context context, String key, String value) {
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
                        // A colour string that can't be parsed falls back to the normal default
                        // colour.
                        int color = ColorUtils.parseColor(value, defaultColor);
                        setCustomColor(color);
                    }
                }
            };

            SharedPreferences prefs = PrefsHelper.getPrefs();

            showLineBattery = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY, false);
            doChangeAnim = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_ANIM, false);
            userGradientColor = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_GRADIENT, false);
            useCustomColor = prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_CUSTOM_COLOR, false);
            customColor = ColorUtils.parseColor(prefs.getString(ConstUtils.STATUS_BAR_LINE_BATTERY_MAIN_COLOR, null),defaultColor);
            // Goes through the setter so the layout params change, but the setter acts only when
            // the value differs from the current one (false at the first attach).
            setShowInBottom(prefs.getBoolean(ConstUtils.STATUS_BAR_LINE_BATTERY_BOTTOM, false));

            batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Battery changes are sticky broadcasts, so registering returns the latest one, and
            // feeding it straight in sets the bar without waiting for the next change.
            Intent intent = getContext().registerReceiver(batteryReceiver, filter);
            if (intent != null) {
                batteryReceiver.onReceive(getContext(), intent);
            }

            updateBackground();
            ShareManager.getInstance(getContext()).addListener(settingsListener);
        }
    }

    protected void updateBackground() {
        setVisibility(showLineBattery ? View.VISIBLE : View.GONE);
        if (showLineBattery) {
            Drawable drawable;
            // The gradient spans the full width from the low colour to the normal one, so the
            // visible part shows more of the normal colour as the charge rises.
            if (userGradientColor) {
                drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{criticalColor, useCustomColor ? customColor : defaultColor});
            } else {
                // Stepped mode picks one solid colour by level: below 1000 (under 10%), below 2000
                // (under 20%), otherwise the normal or custom colour.
                LevelListDrawable levelDrawable = new LevelListDrawable();
                levelDrawable.addLevel(0, 999, new ColorDrawable(criticalColor));
                levelDrawable.addLevel(1000, 1999, new ColorDrawable(warningColor));
                levelDrawable.addLevel(2000, 10000, new ColorDrawable(useCustomColor ? customColor : defaultColor));
                drawable = levelDrawable;
            }
            // Clips the colour drawable from the start edge; for example, level 4500 shows the
            // left 45% of its width.
            ClipDrawable clipDrawable = new ClipDrawable(drawable, Gravity.START, ClipDrawable.HORIZONTAL);
            setBackground(clipDrawable);

            if (!animating) {
                // A freshly built drawable starts at level 0, so the level is set again here;
                // during an animation the next step sets it instead.
                setImageLevel(targetLevel);
            }
        }
    }


    public void onBatteryChanged(int level, boolean hasCharger, boolean charge) {
        // Drawable levels run from 0 to 10000, so 90% becomes 9000.
        targetLevel = level * 100;

        // Only a change in charging state starts or stops the animation; repeated broadcasts with
        // the same state leave it running.
        if (this.charging != charge) {
            this.charging = charge;

            if (this.charging && doChangeAnim && showLineBattery) {
                startAnimation();
            } else {
                stopAnimation();
            }
        }

        // While animating, the new target is only stored; the sweep picks it up the next time it
        // wraps back from full.
        if (!animating) {
            setImageLevel(targetLevel);
        }
    }

    protected void startAnimation() {
        if (!animating) {
            animating = true;
            // The sweep starts from the real charge, and its first step runs after 500 ms.
            currentLevel = targetLevel;
            handler.postDelayed(animationTask, 500);
        }
    }

    protected void stopAnimation() {
        if (animating) {
            animating = false;
            handler.removeCallbacks(animationTask);
        }
    }

    final Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    void stepAnimation() {
        int delay = 1000;
        // Each step is a tenth of the gap to full, kept within 100 to 500: at 4500 the gap of 5500
        // gives 550, capped to 500, and at 9500 it gives 100. From 4500 the fill reaches 10000
        // after eleven steps, one per second.
        int step = Math.max(100, Math.min(500, (10000 - targetLevel) / 10));
        currentLevel += step;
        setImageLevel(currentLevel);
        // Once full, the bar holds at 100% for 500 ms and then restarts from the current target,
        // so the sweep repeats for as long as charging lasts.
        if (currentLevel >= 10000) {
            setImageLevel(10000);
            delay = 500;
            currentLevel = targetLevel;
            handler.removeCallbacks(animationTask);
            handler.postDelayed(animationTask, delay);
        } else {
            handler.postDelayed(animationTask, delay);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(batteryReceiver);
        batteryReceiver = null;
        ShareManager.getInstance(getContext()).removeListener(settingsListener);
        settingsListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initialize();
    }

    /**
     * These setters rebuild or move the bar only when the value really changes, so repeated
     * setting broadcasts do no work.
     */
    public void setCustomColor(int customColor) {
        if (this.customColor != customColor) {
            this.customColor = customColor;
            updateBackground();
        }
    }

    public void setDoChangeAnim(boolean doChangeAnim) {
        if (this.doChangeAnim != doChangeAnim) {
            this.doChangeAnim = doChangeAnim;

            // The animation runs only when it is enabled, the device is charging and the bar is
            // visible; turning the option off stops a running sweep.
            if (this.doChangeAnim && charging && showLineBattery) {
                startAnimation();
            } else {
                stopAnimation();
            }
        }
    }

    @Override
    public void setImageLevel(int level) {
        // The level goes to the background rather than the image, because the bar is drawn as the
        // clipping background; values are clamped to 0..10000.
        level = Math.min(10000, Math.max(0, level));
        Drawable d = getBackground();
        if (d != null) {
            d.setLevel(level);
        }
    }

    public void setShowInBottom(boolean showInBottom) {
        if (this.showInBottom != showInBottom) {
            this.showInBottom = showInBottom;
            // Outside a FrameLayout, the layout params must be RelativeLayout params, or the cast
            // throws ClassCastException.
            if (getParent() instanceof FrameLayout) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                lp.gravity = (this.showInBottom ? Gravity.BOTTOM : Gravity.TOP);
                setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) getLayoutParams();
                if (this.showInBottom) {
                    // The opposite rule is removed first so the view is never pinned to both
                    // edges.
                    rp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    rp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                setLayoutParams(rp);
            }
        }
    }

    public void setShowLineBattery(boolean showLineBattery) {
        if (this.showLineBattery != showLineBattery) {
            this.showLineBattery = showLineBattery;
            updateBackground();
        }
    }

    public void setUseCustomColor(boolean useCustomColor) {
        if (this.useCustomColor != useCustomColor) {
            this.useCustomColor = useCustomColor;
            updateBackground();
        }
    }

    public void setUserGradientColor(boolean userGradientColor) {
        if (this.userGradientColor != userGradientColor) {
            this.userGradientColor = userGradientColor;
            updateBackground();
        }
    }
}
