/*
 * Extends BaseStatusBar with the phone bar's view fields, its heads-up decay value and its
 * methods. All five view fields start null until a test assigns them.
 */
package com.android.systemui.statusbar.phone;

import android.content.res.Configuration;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.android.internal.statusbar.StatusBarIcon;
import com.android.systemui.statusbar.BaseStatusBar;

/** Test stand-in for SystemUI's phone status bar: the members the status bar hook reaches. */
public class PhoneStatusBar extends BaseStatusBar {
    public View mStatusBarView, mKeyguardStatusBar, mTickerView, mBatteryView, mBatteryViewKeyguard;
    public int mHeadsUpNotificationDecay = 5000;

    /**
     * Every method below has an empty body, so a call changes no state and its only effect is
     * whatever code runs around it.
     */
    public void makeStatusBarView() {
    }

    public void showKeyguardClock(boolean show) {
    }

    public void addNotification(StatusBarNotification sbn, RankingMap ranking) {
    }

    public void updateNotification(StatusBarNotification sbn, RankingMap ranking) {
    }

    public void removeNotification(String key, RankingMap ranking) {
    }

    public void updateSuperPowerSaveModeChange() {
    }

    public void addIcon(String slot, int index, int viewIndex, StatusBarIcon icon) {
    }

    public void updateIcon(String slot, int index, int viewIndex, StatusBarIcon old, StatusBarIcon icon) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void resetHeadsUpDecayTimer() {
    }

    public void updateNotificationIcons() {
    }
}
