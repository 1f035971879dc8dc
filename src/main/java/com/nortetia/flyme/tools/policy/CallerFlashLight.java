/*
 * Flashes the camera light while the phone rings, driven by phone-state broadcasts. Settings
 * arrive from SharedPreferences through loadSettings, then as key/value strings through
 * onConfigChanged once register has added this object as a ShareManager listener. The
 * FlashLightController obtained in the constructor does the flashing, and this class only decides
 * when to start, stop or cancel it and passes on the interval, delay and pocket mode.
 */
package com.nortetia.flyme.tools.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;

/**
 * 来电闪光
 */
public class CallerFlashLight extends BroadcastReceiver implements ShareManager.ConfigListener {
    private static String TAG = "CallerFlashLight";
    /**
     * Delay handed to startFlashing on each ring; 0 unless settings supply one.
     */
    private int delay;
    /**
     * Handed to the controller just before each start, so a new value takes effect on the next
     * ring.
     */
    private int interval = 800;
    private Context context;
    private boolean enabled;
    private FlashLightController controller;

    public CallerFlashLight(Context context, Handler handler) {
        this.context = context;
        controller = FlashLightController.getInstance(context, handler);
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setPocketDetection(boolean enabled) {
        controller.setPocketMode(enabled);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (enabled) {
            // The call state is read from TelephonyManager instead of from the intent, and an
            // outgoing-call action is skipped.
            if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // 响铃
                        controller.setFlashIntervalMs(interval);
                        // Each ringing broadcast starts flashing again with the current delay and
                        // interval.
                        controller.startFlashing(delay, -1, true);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // 通话中或者拨号
                        controller.stopFlashing();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        controller.stopFlashing();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // While disabled, every received broadcast cancels flashing.
            controller.cancelFlashing(true);
        }
    }

    public void register() {
        ShareManager.getInstance(context).addListener(this);
        IntentFilter phoneState = new IntentFilter();
        phoneState.addAction("android.intent.action.PHONE_STATE");
        // The highest priority asks to receive phone-state broadcasts ahead of other receivers.
        phoneState.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(this, phoneState);
    }

    /**
     * Takes the settings as they stand at start; later changes arrive through onConfigChanged.
     */
    public void loadSettings(SharedPreferences prefs) {
        setEnabled(prefs.getBoolean(ConstUtils.CALLER_FLASH_LIGHT_OPEN, false));
        setInterval(prefs.getInt(ConstUtils.CALLER_FLASH_LIGHT_INTERVAL, interval));
        setDelay(prefs.getInt(ConstUtils.CALLER_FLASH_LIGHT_DELAY, 0));
        setPocketDetection(prefs.getBoolean(ConstUtils.CALLER_POCKET_DETECTION, false));
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public void onConfigChanged(Context context, String key, String value) {
        // Both switch keys count as on only for the exact string "1", so "true" or null means off.
        boolean on = "1".equals(value);
        if (ConstUtils.CALLER_FLASH_LIGHT_OPEN.equals(key) && on != enabled) {
            setEnabled(on);
        }
        if (ConstUtils.CALLER_FLASH_LIGHT_INTERVAL.equals(key)) {
            // An unparsable value falls back to 100, not the 800 start value: "abc" gives a 100 ms
            // interval.
            setInterval(StringUtils.parseIntOrDefault(value, 100));
        }
        if (ConstUtils.CALLER_FLASH_LIGHT_DELAY.equals(key)) {
            setDelay(StringUtils.parseIntOrDefault(value, 0));
        }
        if (ConstUtils.CALLER_POCKET_DETECTION.equals(key)) {
            controller.setPocketMode(on);
        }
    }

    public void setEnabled(boolean enabled) {
        // Repeated values do nothing, and switching off cancels flashing at once instead of
        // waiting for the next call-state broadcast.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (!this.enabled) {
                controller.cancelFlashing(true);
            }
        }
    }
}
