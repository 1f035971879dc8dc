/*
 * Decides, for each posted notification, whether to start the flash, and remembers the keys that
 * started it. addNotification reloads the settings, checks the master switch, the package's white
 * list entry and the screen state, then configures the shared FlashLightController and starts it;
 * updateNotification passes on only unseen keys, and removeNotification stops the flash when the
 * last remembered key goes.
 */
package com.nortetia.flyme.hook.notification;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.tools.policy.FlashLightController;

import de.robv.android.xposed.XSharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Notification flash: a new notification of a package on the flash light list blinks the flash
 * every "interval" seconds, once, or until the notification goes when "repeat" is on; with
 * "only off" it flashes only while the screen is off. Settings are read at each notification.
 */
public class NotificationFlashLight {
    private final Context context;
    private final FlashLightController controller;
    private final XSharedPreferences prefs;
    /**
     * Keys of notifications that passed every check and started the flash; a key stays until
     * removeNotification, whatever the controller has done since.
     */
    private final Set<String> flashingKeys = new LinkedHashSet<>();

    public NotificationFlashLight(Context context, Handler handler, XSharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        controller = FlashLightController.getInstance(context, handler);
    }

    public void addNotification(StatusBarNotification notification, RankingMap ranking) {
        prefs.reload();
        if (!prefs.getBoolean(ConstUtils.NOTIFICATION_FLASH_LIGHT_OPEN, false)) {
            return;
        }
        // The white list is keyed by the package without a process suffix.
        String packageName = NotificationUtils.stripProcessSuffix(notification.getPackageName());
        XSharedPreferences whiteList = PreferencesCache.getPreferencesByName("flash_light_white_list");
        whiteList.reload();
        // Only a stored 1 enables a package; a missing entry reads as 0.
        if (whiteList.getInt(packageName, 0) != 1) {
            return;
        }
        if (prefs.getBoolean(ConstUtils.NOTIFICATION_FLASH_ONLY_OFF, false)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as screen off, so the flash still runs.
            if (pm != null && pm.isInteractive()) {
                return;
            }
        }
        boolean repeat = prefs.getBoolean(ConstUtils.NOTIFICATION_FLASH_LIGHT_REPEAT, false);
        controller.setPocketMode(prefs.getBoolean(ConstUtils.WAKE_POCKET_DETECTION, false));
        // Seconds to milliseconds: the default 10 gives 10000.
        controller.setFlashIntervalMs(prefs.getInt(ConstUtils.NOTIFICATION_FLASH_LIGHT_INTERVAL, 10) * 1000);
        flashingKeys.add(notification.getKey());
        // The second argument is -1 with repeat on and 1 without.
        controller.startFlashing(0, repeat ? -1 : 1, true);
    }

    /** An update flashes again only if it is of a new notification. */
    public void updateNotification(StatusBarNotification notification, RankingMap ranking) {
        // A key that failed the checks before is not in the set, so each update of it runs the
        // checks again.
        if (!flashingKeys.contains(notification.getKey())) {
            addNotification(notification, ranking);
        }
    }

    /** The flashing stops once no notification that started it is left. */
    public void removeNotification(String key, RankingMap ranking) {
        if (flashingKeys.remove(key) && flashingKeys.isEmpty()) {
            controller.stopFlashing();
        }
    }
}
