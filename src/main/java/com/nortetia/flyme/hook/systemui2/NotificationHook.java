/*
 * Strips sound, vibration and lights from notifications posted by blacklisted apps. Only when
 * NOTIFICATION_REMINDER_OPEN is set at zygote init are both NotificationManager notify overloads
 * hooked, with one shared callback. That callback checks the posting package against a separate
 * preferences file before the notification is sent.
 */
package com.nortetia.flyme.hook.systemui2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.UserHandle;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;

public class NotificationHook implements HookEntrance.HookLifecycle {

    private XSharedPreferences blackListPrefs = null;

    @Override
    public void initZygote(final IXposedHookZygoteInit.StartupParam startupParam, final SharedPreferences prefs,
            final Resources resources) {
        final boolean reminderOpen = prefs.getBoolean(
                ConstUtils.NOTIFICATION_REMINDER_OPEN, false);
        if (reminderOpen) {
            // Opened only when the feature is on; the callback below is its only user.
            blackListPrefs = PreferencesCache.getPreferencesByName("notification_reminder_black_list");
            XC_MethodHook methodHook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Reloaded on every post, so blacklist edits apply without restarting the app.
                    blackListPrefs.reload();
                    Context mContext = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                    String packageName = mContext.getPackageName();
                    // The package comes from the manager's mContext; a value of 1 mutes it, and a
                    // missing key reads as 0, which leaves the notification untouched.
                    if (blackListPrefs.getInt(packageName, 0) == 1) {
                        // The Notification is the third argument in both hooked overloads, so one
                        // callback serves both.
                        Notification notification = (Notification) param.args[2];
                        notification.sound = null;
                        notification.vibrate = null;
                        // Clearing the DEFAULT_ bits as well keeps the system from adding default
                        // sound, vibration or lights back.
                        notification.defaults &= ~Notification.DEFAULT_SOUND;
                        notification.defaults &= ~Notification.DEFAULT_VIBRATE;
                        notification.defaults &= ~Notification.DEFAULT_LIGHTS;
                        notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
                    }
                }
            };
            XposedHelpers.findAndHookMethod(NotificationManager.class, "notify",
                    String.class, int.class, Notification.class, methodHook);
            XposedHelpers.findAndHookMethod(NotificationManager.class, "notifyAsUser",
                    String.class, int.class, Notification.class, UserHandle.class, methodHook);
        }
    }
}
