/*
 * Installs the hooks that PhoneStatusBar, PhoneStatusBarView, BaseStatusBar and the icon methods
 * need, all sharing this object's fields. installHooks reads every preference into fields, builds
 * the ShareManager listener that later changes them and pushes changes to the bars, then hooks
 * makeStatusBarView, which wraps the home and keyguard bars and applies the settings. Notification
 * add and update hooks change flags before the host runs and feed badges and the flash light after
 * it; removal feeds both again. Further hooks hide system icons, decide heads-up, set the heads-up
 * decay and clear notification icons.
 */
package com.nortetia.flyme.hook.statusbar;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nortetia.flyme.common.base.BaseUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.notification.NotificationCounter;
import com.nortetia.flyme.hook.notification.NotificationFlashLight;
import com.nortetia.flyme.hook.notification.NotificationUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static com.nortetia.flyme.common.utils.ConstUtils.*;
import static com.nortetia.flyme.common.utils.StringUtils.join;
import static com.nortetia.flyme.common.utils.StringUtils.parseIntOrDefault;
import static com.nortetia.flyme.common.utils.StringUtils.safeEqualsOrDefault;
import static com.nortetia.flyme.hook.notification.NotificationUtils.resolvePackage;
import static com.nortetia.flyme.hook.notification.NotificationUtils.stripProcessSuffix;

/**
 * Hooks the phone status bar for layout, scaling, fonts, icon hiding, notification interception,
 * badges and heads-up behaviour. Settings are read at start-up and then kept current by a
 * ShareManager listener.
 */
public class PhoneStatusBarHook implements ThemeFontHook.ThemeFontListener, HookEntrance.BarHookCallback {

    /**
     * Set in the makeStatusBarView hook and null until then. Static, so the last status bar built
     * wins.
     */
    public static StatusBarIconLayout primaryBar;
    /**
     * Wraps the keyguard status bar's first LinearLayout, or the one rebuilt in makeStatusBarView;
     * null until then, like primaryBar.
     */
    public static KeyguardStatusBarLayout keyguardBar;
    /**
     * Read only in installHooks; no listener branch changes it, so badge counting is switched only
     * by a new install.
     */
    private boolean showBadges = false;
    /**
     * The heads-up options below are changed live by the listener and read by the shouldInterrupt
     * before-hook at each notification.
     */
    private boolean headsUpForcedOpen = false;
    private boolean headsUpHorizontalHide = false;
    private boolean headsUpFullScreenHide = false;
    /**
     * -1 until onConfigurationChanged has read the system value.
     */
    private int originalDecay = -1;
    /**
     * Configured heads-up decay, written into mHeadsUpNotificationDecay by the configuration and
     * timer hooks; -1 means use originalDecay.
     */
    private int decayMs;
    /**
     * Starts true so the first heads-up timer reset applies the configured decay.
     */
    private boolean decayDirty = true;
    /**
     * When on, whitelisted packages get an extra flag bit before addNotification and
     * updateNotification run.
     */
    private boolean forcedOpenKeyguard;
    /**
     * Global hide type for packages without their own entry in hideIconPrefs: 0, 1 or 2.
     */
    private int hideIconType = 0;
    private boolean hideIconOpen = false;
    /**
     * One counter for all posts, updates and removals seen by these hooks.
     */
    private NotificationCounter badgeHelper;
    /**
     * Null until PhoneStatusBarView is first attached; each attach replaces it.
     */
    private NotificationFlashLight flashLight;
    /**
     * Passed unchanged to setMode on both bars.
     */
    private int overallLayout;
    /**
     * clockPosition, the four left/right switches and showCarrierLabel are only ever applied
     * together, through updateConfig.
     */
    private int clockPosition;
    private boolean notificationIconRight;
    private boolean signalClusterLeft;
    private boolean batteryPercentLeft;
    private boolean connectionRateLeft;
    private boolean keyguardStatusBarChange;
    private boolean showCarrierLabel;
    private boolean hideCarrier;
    private boolean hideBatteryIcon;
    private boolean hideClock;
    private boolean reducePadding;
    /**
     * Comma-joined label strings, or null when none are chosen; handed unchanged to
     * applyStylesToTexts.
     */
    private String boldFontLabels, italicFontLabels;
    private int fontSize;
    /**
     * Both scales stay within 0.5..1 on the install and the listener path.
     */
    private float homeScale = 1f;
    private float keyguardScale = 1f;
    /**
     * Passed with the matching scale to applyScale, so a position change reapplies the current
     * scale.
     */
    private int homePosition = 0;
    private int keyguardPosition = 0;
    /**
     * 0, 1 or 2 as described at applyInterception; any other value behaves like 0 there.
     */
    private int interceptionType;
    /**
     * Back and menu slot options for the home bar only; the keyguard bar never gets them.
     */
    private boolean leftBack;
    private boolean rightMenu;

    /**
     * Per-package lists keyed by package name with int values; each is reloaded right before it is
     * read, so edits apply to the next notification.
     */
    private XSharedPreferences keyguardWhiteList;
    private XSharedPreferences badgesWhiteList;
    private XSharedPreferences interceptionWhiteList;
    private XSharedPreferences notificationBlackList;
    private XSharedPreferences headsUpWhiteList;
    private XSharedPreferences hideIconPrefs;
    /**
     * Kept for the reload in makeStatusBarView and shared with every NotificationFlashLight.
     */
    private XSharedPreferences prefs;

    /**
     * Registered with ShareManager in makeStatusBarView, once for each run of that hook.
     */
    private ShareManager.ConfigListener prefsListener;

    /**
     * Every key in iconEnabledMap must have an entry in iconLabelMap. The icon hook looks up the
     * label of each enabled key and calls equals on it without a null check.
     */
    private static ArrayMap<String, String> iconLabelMap = new ArrayMap<String, String>();
    /**
     * Keys are the hide preferences; a true value hides that icon. Read by the addIcon and
     * updateIcon before-hook.
     */
    private static ArrayMap<String, Boolean> iconEnabledMap = new ArrayMap<String, Boolean>();

    static {
        // A label is either a slot name, hidden on an exact match, or "slot:suffix", hidden when
        // the icon's resource name ends with the suffix. Silent and vibrate share the volume slot
        // and are told apart this way.
        iconLabelMap.put(STATUS_BAR_HIDE_BLUETOOTH, "bluetooth");
        iconLabelMap.put(STATUS_BAR_HIDE_SILENT, "volume:mz_stat_sys_ringer_silent");
        iconLabelMap.put(STATUS_BAR_HIDE_VIBRATE, "volume:stat_sys_ringer_vibrate");
        iconLabelMap.put(STATUS_BAR_HIDE_ALARM, "alarm_clock");
        iconLabelMap.put(STATUS_BAR_HIDE_GPS, "location");
        iconLabelMap.put(STATUS_BAR_HIDE_VPN, "vpn");
        iconLabelMap.put(STATUS_BAR_HIDE_SPEAKERPHONE, "speakerphone");
        iconLabelMap.put(STATUS_BAR_HIDE_KEYBOARD, "ime");
        iconLabelMap.put(STATUS_BAR_HIDE_HEADSET, "headset");
        // All start shown; installHooks and the listener replace the values.
        iconEnabledMap.put(STATUS_BAR_HIDE_BLUETOOTH, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_SILENT, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_VIBRATE, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_ALARM, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_GPS, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_VPN, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_SPEAKERPHONE, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_KEYBOARD, false);
        iconEnabledMap.put(STATUS_BAR_HIDE_HEADSET, false);
    }

    /**
     * Type 0 leaves every notification alone, and 1 clears intercept on every notification. Type 2
     * uses per-package lists, and the black list is applied last, so a package in both lists ends
     * up intercepted. Notifications whose filter field is null are skipped.
     */
    private void applyInterception(StatusBarNotification notification) {
        // Read from the notification by reflection; its intercept boolean is what the branches
        // below set.
        Object filter = XposedHelpers.getObjectField(notification, "filter");
        if (filter == null) {
            return;
        }
        if (interceptionType == 0) {
            return;
        }
        boolean intercept = false;
        boolean unintercept = false;
        // Type 1 ignores both lists.
        if (interceptionType == 1) {
            unintercept = true;
        } else if (interceptionType == 2) { // 黑白名单
            // Both lists are reloaded for every notification, so edits made in the settings app
            // apply to the next post.
            interceptionWhiteList.reload();
            notificationBlackList.reload();
            // The full package name is used here, without the process-suffix stripping the
            // keyguard and badge lists get.
            unintercept = interceptionWhiteList.getInt(notification.getPackageName(), 0) == 1;
            intercept = notificationBlackList.getInt(notification.getPackageName(), 0) == 1;
        }
        if (unintercept) {
            XposedHelpers.setBooleanField(filter, "intercept", false);
        }
        if (intercept) {
            XposedHelpers.setBooleanField(filter, "intercept", true);
        }
    }

    /**
     * Either bar may still be null if the theme font refreshes before makeStatusBarView has run.
     */
    @Override
    public void onThemeFontRefreshed() {
        if (primaryBar != null) {
            primaryBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
        }
        if (keyguardBar != null) {
            keyguardBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
        }
    }

    /**
     * Chooses the home bar's layout class from the views present in the given container.
     */
    protected StatusBarIconLayout createBar(ViewGroup container) {
        try {
            // getIdentifier returns 0 when SystemUI has no such id.
            int leftIconsId = container.getResources().getIdentifier("left_icons", "id", SYSTEM_UI_PACKAGE_NAME);
            // LeftIconsStatusBarLayout is used only when the container holds a view with the SystemUI
            // id left_icons. A missing id or any failure falls back to StatusBarIconLayout.
            if (leftIconsId != 0 && container.findViewById(leftIconsId) != null) {
                return new LeftIconsStatusBarLayout(container);
            }
        } catch (Throwable t) {
            // Any failure in the probe is printed and the stock layout is used.
            t.printStackTrace();
        }
        return new StatusBarIconLayout(container);
    }

    @Override
    public String getTargetClassName() {
        // The prefix comes from SystemUiHooks, so the class is found in whichever status bar
        // package it names.
        return SystemUiHooks.statusBarPhonePackage + "PhoneStatusBar";
    }

    @Override
    public void installHooks(Class<?> statusBar, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs,
            Resources res) {
        // The cast requires the caller to pass XSharedPreferences. reload picks up values written
        // since the object was created.
        this.prefs = (XSharedPreferences) prefs;
        this.prefs.reload();
        // put on an existing key only replaces its value. The key set being iterated does not
        // change.
        for (String iconKey : iconEnabledMap.keySet()) {
            // Each hide preference defaults to false, which shows the icon.
            boolean value = prefs.getBoolean(iconKey, false);
            iconEnabledMap.put(iconKey, value);
        }
        // The ThemeFontHook gets no target class here; it reports refreshes through
        // onThemeFontRefreshed.
        final ThemeFontHook themeFontHook = new ThemeFontHook();
        themeFontHook.setListener(this);
        // The theme font hook is installed with this object as listener, so a font refresh
        // restyles both bars.
        themeFontHook.initHooks(null, lpparam, prefs, res);
        // 获取桌面图标角标白名单
        badgesWhiteList = PreferencesCache.getPreferencesByName("app_badges_white_list");
        // These lists come from PreferencesCache by file name and are read later in the
        // notification hooks.
        headsUpWhiteList = PreferencesCache.getPreferencesByName("heads_up_white_list");
        hideIconPrefs = PreferencesCache.getPreferencesByName("app_hide_notification_icon");
        keyguardWhiteList = PreferencesCache.getPreferencesByName("keyguard_notification_white_list");
        interceptionWhiteList =
            PreferencesCache.getPreferencesByName("notification_interception_white_list");
        notificationBlackList =
            PreferencesCache.getPreferencesByName("notification_interception_black_list");
        // Only the switch is read now; the keyguard white list is read per notification.
        forcedOpenKeyguard = prefs.getBoolean(KEYGUARD_NOTIFICATION_FORCED_OPEN, false);
        // 隐藏图标类别
        hideIconType = parseIntOrDefault(prefs.getString(NOTIFICATION_HIDE_ICON_TYPE, null), 0);
        hideIconOpen = prefs.getBoolean(NOTIFICATION_HIDE_ICON_OPEN, false);
        // A fresh counter per install, so counts from before it are not carried over.
        badgeHelper = new NotificationCounter();

        // Only the home bar uses these two, through setBackMenuSlots.
        leftBack = prefs.getBoolean(SB_LEFT_BACK, false);
        rightMenu = prefs.getBoolean(SB_RIGHT_MENU, false);
        headsUpHorizontalHide = prefs.getBoolean(HEADS_UP_HORIZONTAL_HIDE, false);
        headsUpFullScreenHide = prefs.getBoolean(HEADS_UP_FULL_SCREEN_HIDE, false);
        headsUpForcedOpen = prefs.getBoolean(HEADS_UP_FORCED_OPEN, false);
        showBadges = prefs.getBoolean(LAUNCHER_SHOW_BADGES, false);
        // -1 means keep the system's heads-up decay.
        decayMs = parseIntOrDefault(prefs.getString(HEADS_UP_DECAY_MS, null), -1);
        // Layout options are strings parsed with 0 as default; the left/right options are
        // booleans.
        overallLayout = parseIntOrDefault(prefs.getString(STATUS_BAR_OVERALL_LAYOUT, null), 0);
        clockPosition = parseIntOrDefault(prefs.getString(STATUS_BAR_CLOCK_POSITION, null), 0);
        notificationIconRight = prefs.getBoolean(STATUS_BAR_NOTIFICATION_ICON_RIGHT, false);
        batteryPercentLeft = prefs.getBoolean(STATUS_BAR_BATTERY_PERCENT_LEFT, false);
        connectionRateLeft = prefs.getBoolean(STATUS_BAR_CONNECTION_RATE_LEFT, false);
        signalClusterLeft = prefs.getBoolean(STATUS_BAR_SIGNAL_CLUSTER_LEFT, false);
        // Unlike the other switches this one defaults to true, so the keyguard bar follows the
        // layout unless turned off.
        keyguardStatusBarChange = prefs.getBoolean(KEYGUARD_STATUS_BAR_CHANGE, true);
        showCarrierLabel = prefs.getBoolean(STATUS_BAR_SHOW_CARRIER_LABEL, false);
        hideCarrier = prefs.getBoolean(KEYGUARD_STATUS_BAR_HIDE_CARRIER, false);
        // String sets, null when never saved, which leaves the label strings null.
        Set<String> boldLabels = prefs.getStringSet(STATUS_BAR_BOLD_FONT_LABELS, null);
        hideBatteryIcon = prefs.getBoolean(STATUS_BAR_HIDE_BATTERY_ICON, false);
        hideClock = prefs.getBoolean(STATUS_BAR_HIDE_CLOCK, false);
        // Joined with commas. The listener stores newValue in the same field, so
        // applyStylesToTexts gets one string on both paths.
        boldFontLabels = boldLabels != null ? join(boldLabels.toArray(), ",") : null;
        Set<String> italicLabels = prefs.getStringSet(STATUS_BAR_ITALIC_FONT_LABELS, null);
        // Italic labels are joined the same way as bold ones.
        italicFontLabels = italicLabels != null ? join(italicLabels.toArray(), ",") : null;
        reducePadding = prefs.getBoolean(STATUS_BAR_REDUCE_PADDING, false);
        // Read as an int here, while the listener parses the same key from a string with the same
        // default of 100.
        fontSize = prefs.getInt(STATUS_BAR_TEXT_FONT_SIZE, 100);

        // Stored in thousandths and clamped to 0.5..1. For example, 750 gives 0.75, 300 gives 0.5
        // and 1200 gives 1.0.
        homeScale = prefs.getInt(HOME_STATUS_BAR_SCALE, 1000) / 1000f;
        homeScale = homeScale < 0.5f ? 0.5f : homeScale;
        homeScale = homeScale > 1f ? 1f : homeScale;

        // Same thousandths scale and 0.5..1 clamp as the home bar.
        keyguardScale = prefs.getInt(KEYGUARD_STATUS_BAR_SCALE, 1000) / 1000f;
        keyguardScale = keyguardScale < 0.5f ? 0.5f : keyguardScale;
        keyguardScale = keyguardScale > 1f ? 1f : keyguardScale;

        // Positions are strings parsed with 0 as default.
        homePosition = parseIntOrDefault(prefs.getString(HOME_STATUS_BAR_POSITION, null), 0);
        keyguardPosition = parseIntOrDefault(prefs.getString(KEYGUARD_STATUS_BAR_POSITION, null), 0);

        interceptionType = parseIntOrDefault(prefs.getString(NOTIFICATION_INTERCEPTION_TYPE, null), 0);

        // Called by ShareManager for each changed key with the new value as a string; it updates
        // the fields above and pushes visible changes to the bars.
        prefsListener = new ShareManager.ConfigListener() {
            @Override
            public void onConfigChanged(Context context, String key, String newValue) {
                // Set only by the six layout keys near the end of the chain, so updateConfig runs
                // at most once per change.
                boolean needConfigChanged = false;
                // Only the exact string "1" counts as checked. "true", "0" and null all give
                // false.
                boolean isCheck = "1".equals(newValue);
                // Interception type is handled alone. The scale, position and forced-open keys are
                // matched by separate ifs, and then the else-if chain runs. A key taken by those
                // ifs matches nothing in the chain.
                if (NOTIFICATION_INTERCEPTION_TYPE.equals(key)) {
                    // Takes effect at the next notification, as applyInterception reads the field
                    // each time.
                    interceptionType = parseIntOrDefault(newValue, 0);
                } else {
                    if (HOME_STATUS_BAR_SCALE.equals(key)) {
                        // For example "800" gives 0.8, "200" is raised to 0.5, and an unparsable
                        // value gives 1000, so 1.0.
                        float scale = parseIntOrDefault(newValue, 1000) / 1000f;
                        scale = scale < 0.5f ? 0.5f : scale;
                        scale = scale > 1f ? 1f : scale;
                        // Only a real change reapplies the scale; the same value twice does
                        // nothing.
                        if (scale != homeScale) {
                            homeScale = scale;

                            primaryBar.applyScale(homeScale, homePosition);
                        }
                    }
                    if (KEYGUARD_STATUS_BAR_SCALE.equals(key)) {
                        float scale = parseIntOrDefault(newValue, 1000) / 1000f;
                        scale = scale < 0.5f ? 0.5f : scale;
                        scale = scale > 1f ? 1f : scale;
                        if (scale != keyguardScale) {
                            keyguardScale = scale;
                            keyguardBar.applyScale(keyguardScale, keyguardPosition);
                        }
                    }
                    // A new home position reapplies the current homeScale along with it.
                    if (HOME_STATUS_BAR_POSITION.equals(key)) {
                        int position = parseIntOrDefault(newValue, 0);
                        if (homePosition != position) {
                            homePosition = position;
                            primaryBar.applyScale(homeScale, homePosition);
                        }
                    }
                    if (KEYGUARD_NOTIFICATION_FORCED_OPEN.equals(key)) {
                        // Used from the next addNotification or updateNotification on.
                        forcedOpenKeyguard = isCheck;
                    }
                    if (KEYGUARD_STATUS_BAR_POSITION.equals(key)) {
                        int position = parseIntOrDefault(newValue, 0);
                        if (keyguardPosition != position) {
                            keyguardPosition = position;
                            keyguardBar.applyScale(keyguardScale, keyguardPosition);
                        }
                    }
                    if (NOTIFICATION_HIDE_ICON_TYPE.equals(key)) {
                        // Read at the next updateNotificationIcons call; icons cleared before are
                        // not restored here.
                        hideIconType = parseIntOrDefault(newValue, 0);
                    } else if (NOTIFICATION_HIDE_ICON_OPEN.equals(key)) {
                        hideIconOpen = isCheck;
                    } else if (iconEnabledMap.containsKey(key)) {
                        // Applies at the next addIcon or updateIcon; icons already shown keep
                        // their visible state until then.
                        iconEnabledMap.put(key, isCheck);
                    } else if (HEADS_UP_SNOOZE_MS.equals(key)) {
                        // The preference is in seconds and the global setting is in milliseconds.
                        // The default 60 becomes 60000. Nothing is kept in a field.
                        int seconds = parseIntOrDefault(newValue, 60);
                        // For example "30" gives 30000, and an unparsable value gives the default
                        // 60000.
                        Settings.Global.putInt(context.getContentResolver(),
                                "heads_up_snooze_length_ms", seconds * 1000);
                    } else if (HEADS_UP_FORCED_OPEN.equals(key)) {
                        headsUpForcedOpen = isCheck;
                    } else if (HEADS_UP_HORIZONTAL_HIDE.equals(key)) {
                        headsUpHorizontalHide = isCheck;
                    } else if (HEADS_UP_FULL_SCREEN_HIDE.equals(key)) {
                        headsUpFullScreenHide = isCheck;
                    }
                    else if (SB_LEFT_BACK.equals(key)) {
                        if (leftBack != isCheck) {
                            leftBack = isCheck;

                            // Both current slot values are passed each time, so changing one keeps
                            // the other.
                            primaryBar.setBackMenuSlots(leftBack, rightMenu);
                        }
                    } else if (SB_RIGHT_MENU.equals(key)) {
                        if (rightMenu != isCheck) {
                            rightMenu = isCheck;
                            primaryBar.setBackMenuSlots(leftBack, rightMenu);
                        }
                    } else if (HEADS_UP_DECAY_MS.equals(key)) {
                        // Falls back to the current decayMs, so an unparsable value changes
                        // nothing and does not mark the decay dirty.
                        int newDecay = parseIntOrDefault(newValue, decayMs);
                        // For example "5000" while decayMs is -1 sets 5000 and marks it dirty, so
                        // the next resetHeadsUpDecayTimer writes it; "-1" returns to originalDecay
                        // at that reset, once onConfigurationChanged has read it.
                        if (decayMs != newDecay) {
                            decayDirty = true;
                            decayMs = newDecay;
                        }
                    } else if (STATUS_BAR_REDUCE_PADDING.equals(key)) {
                        if (isCheck != reducePadding) {
                            reducePadding = isCheck;
                            // Both bars change together, unlike the home-only back and menu slots.
                            primaryBar.setSidePadding(reducePadding);
                            keyguardBar.setSidePadding(reducePadding);
                        }
                    } else if (STATUS_BAR_BOLD_FONT_LABELS.equals(key)) {
                        // Restyles both bars only when the label string changed.
                        if (!StringUtils.safeEqualsOrDefault(newValue, boldFontLabels, true)) {
                            boldFontLabels = newValue;

                            primaryBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                            keyguardBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                        }
                    } else if (STATUS_BAR_ITALIC_FONT_LABELS.equals(key)) {
                        if (!safeEqualsOrDefault(newValue, italicFontLabels, true)) {
                            italicFontLabels = newValue;

                            primaryBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                            keyguardBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                        }
                    } else if (STATUS_BAR_TEXT_FONT_SIZE.equals(key)) {
                        // Unparsable text gives 100, which is then compared like any other size.
                        int newSize = parseIntOrDefault(newValue, 100);
                        if (fontSize != newSize) {
                            fontSize = newSize;

                            primaryBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                            keyguardBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                        }
                    } else if (STATUS_BAR_HIDE_BATTERY_ICON.equals(key)) {
                        if (isCheck != hideBatteryIcon) {
                            hideBatteryIcon = isCheck;
                            // The updateSuperPowerSaveModeChange hook reads the same field and
                            // hides the host's battery views again after the host updates them.
                            primaryBar.setBatteryHidden(hideBatteryIcon);
                            keyguardBar.setBatteryHidden(hideBatteryIcon);
                        }
                    } else if (STATUS_BAR_HIDE_CLOCK.equals(key)) {
                        if (isCheck != hideClock) {
                            hideClock = isCheck;
                            primaryBar.setClockWidth(hideClock);
                            keyguardBar.setClockWidth(hideClock);
                        }
                    } else if (STATUS_BAR_OVERALL_LAYOUT.equals(key)) {
                        int layout = parseIntOrDefault(newValue, 0);
                        if (overallLayout != layout) {
                            overallLayout = layout;
                            // Both bars switch mode together.
                            primaryBar.setMode(overallLayout);
                            keyguardBar.setMode(overallLayout);
                        }
                    } else if (KEYGUARD_STATUS_BAR_CHANGE.equals(key)) {
                        if (isCheck != keyguardStatusBarChange) {
                            keyguardStatusBarChange = isCheck;
                            // Only the keyguard bar has this option.
                            keyguardBar.setFollowLayout(keyguardStatusBarChange);
                        }
                    } else if (KEYGUARD_STATUS_BAR_HIDE_CARRIER.equals(key)) {
                        if (isCheck != hideCarrier) {
                            hideCarrier = isCheck;
                            // The showKeyguardClock hook reads the same field and hides the
                            // keyguard bar again after each of its calls.
                            keyguardBar.setHidden(hideCarrier);
                        }
                    } else if (STATUS_BAR_CLOCK_POSITION.equals(key)) {
                        int newPosition = parseIntOrDefault(newValue, 0);
                        if (newPosition != clockPosition) {
                            clockPosition = newPosition;
                            // A changed clock position, like the five switches after it, only
                            // raises the flag; an unchanged value leaves it false.
                            needConfigChanged = true;
                        }
                    } else if (STATUS_BAR_NOTIFICATION_ICON_RIGHT.equals(key)) {
                        if (isCheck != notificationIconRight) {
                            notificationIconRight = isCheck;
                            needConfigChanged = true;
                        }
                    } else if (STATUS_BAR_BATTERY_PERCENT_LEFT.equals(key)) {
                        if (isCheck != batteryPercentLeft) {
                            batteryPercentLeft = isCheck;
                            needConfigChanged = true;
                        }
                    } else if (STATUS_BAR_CONNECTION_RATE_LEFT.equals(key)) {
                        if (isCheck != connectionRateLeft) {
                            connectionRateLeft = isCheck;
                            needConfigChanged = true;
                        }
                    } else if (STATUS_BAR_SIGNAL_CLUSTER_LEFT.equals(key)) {
                        if (isCheck != signalClusterLeft) {
                            signalClusterLeft = isCheck;
                            needConfigChanged = true;
                        }
                    } else if (STATUS_BAR_SHOW_CARRIER_LABEL.equals(key)) {
                        if (isCheck != showCarrierLabel) {
                            showCarrierLabel = isCheck;
                            needConfigChanged = true;
                        }
                    }
                    // The six layout keys only raise the flag. One updateConfig per bar then
                    // applies all current values together; the keyguard's carrier label follows
                    // hideCarrier, as in makeStatusBarView.
                    if (needConfigChanged) {
                        primaryBar.updateConfig(clockPosition, signalClusterLeft, notificationIconRight,
                                connectionRateLeft, batteryPercentLeft, showCarrierLabel);
                        keyguardBar.updateConfig(clockPosition, signalClusterLeft, notificationIconRight,
                                connectionRateLeft, batteryPercentLeft, !hideCarrier);
                    }
                }
            }
        };
        XposedHelpers.findAndHookMethod(statusBar, "makeStatusBarView", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                PhoneStatusBarHook.this.prefs.reload();
                // mStatusBarView and mKeyguardStatusBar are read by reflection from the
                // PhoneStatusBar that has just built them.
                ViewGroup statusBarView = (ViewGroup) XposedHelpers.getObjectField(param.thisObject,
                    "mStatusBarView");
                ViewGroup keyguardStatusBar = (ViewGroup) XposedHelpers.getObjectField(
                    param.thisObject,
                    "mKeyguardStatusBar");
                // status_bar_contents is looked up in the SystemUI package; its view is the
                // container the home bar layout wraps.
                int statusBarContentsId = statusBarView.getResources().getIdentifier("status_bar_contents", "id", SYSTEM_UI_PACKAGE_NAME);
                ViewGroup statusBarContents =
                    (ViewGroup) statusBarView.findViewById(statusBarContentsId);
                // The listener is registered only once the views exist. primaryBar and
                // keyguardBar, which it uses, are assigned later in this same hook.
                ShareManager.getInstance(statusBarContents.getContext()).addListener(prefsListener);
                // Settings are applied in a fixed order ending with applyScale, each from the
                // current field, which holds the install value or a later listener change.
                primaryBar = createBar(statusBarContents);
                primaryBar.setMode(overallLayout);
                primaryBar.updateConfig(clockPosition, signalClusterLeft, notificationIconRight, connectionRateLeft, batteryPercentLeft, showCarrierLabel);
                primaryBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                primaryBar.setBatteryHidden(hideBatteryIcon);
                primaryBar.setClockWidth(hideClock);
                primaryBar.setSidePadding(reducePadding);
                primaryBar.setBackMenuSlots(leftBack, rightMenu);
                // mTickerView is handed to the home bar through setExternalView.
                View mTickerView = (View) XposedHelpers.getObjectField(param.thisObject,
                        "mTickerView");
                primaryBar.setExternalView(mTickerView);
                primaryBar.applyScale(homeScale, homePosition);


                boolean reconstructKeyguardBar = false;
                // When index 0 already is a LinearLayout it is wrapped as it is and
                // reconstructKeyguardBar stays false.
                View keyguardFirstChild = keyguardStatusBar.getChildAt(0);
                // 锁屏状态栏首个子视图不是 LinearLayout 时，把第二个子视图的内容移入新建的 LinearLayout
                if (!(keyguardFirstChild instanceof LinearLayout)) {
                    reconstructKeyguardBar = true;

                    // Index 1 is taken to hold the signal and carrier views when index 0 is not a
                    // LinearLayout; the cast needs a ViewGroup there.
                    ViewGroup signalAndCarrier = (ViewGroup) keyguardStatusBar.getChildAt(1);
                    // Children are collected first because a view must have no parent before
                    // addView. removeAllViews detaches them all at once.
                    List<View> views = new ArrayList<View>();
                    for (int index = 0; index < signalAndCarrier.getChildCount(); index ++) {
                        views.add(signalAndCarrier.getChildAt(index));
                    }
                    signalAndCarrier.removeAllViews();
                    // The emptied container is removed too, so index 1 is free for the new layout.
                    keyguardStatusBar.removeView(signalAndCarrier);

                    // The old container's LayoutParams are reused, so the new layout keeps the
                    // same size rules in the parent.
                    ViewGroup.LayoutParams layoutParams = signalAndCarrier.getLayoutParams();
                    // The new LinearLayout keeps its default horizontal orientation.
                    LinearLayout newSignalLayout = new LinearLayout(signalAndCarrier.getContext());
                    newSignalLayout.setLayoutParams(layoutParams);
                    Iterator<View> viewIter = views.iterator();
                    while (viewIter.hasNext()) {
                        newSignalLayout.addView(viewIter.next());
                    }
                    keyguardStatusBar.addView(newSignalLayout, 1);
                    // From here on the new layout, which sits at index 1, is the one wrapped.
                    // setEndAligned is told it was rebuilt.
                    keyguardFirstChild = newSignalLayout;
                }
                // The child is a LinearLayout on both paths by now, so the cast holds.
                LinearLayout keyguardSignalLayout = (LinearLayout) keyguardFirstChild;
                // Replaced on each makeStatusBarView, like primaryBar.
                keyguardBar = new KeyguardStatusBarLayout(keyguardSignalLayout);
                keyguardBar.setEndAligned(reconstructKeyguardBar);
                keyguardBar.setMode(overallLayout);
                keyguardBar.setFollowLayout(keyguardStatusBarChange);
                // On the keyguard the carrier label follows hideCarrier, not showCarrierLabel.
                keyguardBar.updateConfig(clockPosition, signalClusterLeft, notificationIconRight, connectionRateLeft, batteryPercentLeft, !hideCarrier);
                // Applied at once here, and again after each showKeyguardClock.
                keyguardBar.setHidden(hideCarrier);
                keyguardBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                keyguardBar.setBatteryHidden(hideBatteryIcon);
                keyguardBar.setClockWidth(hideClock);
                keyguardBar.setSidePadding(reducePadding);
                keyguardBar.applyScale(keyguardScale, keyguardPosition);

                // Both bars get a battery line, each on its own root view.
                SystemUiViewUtils.addBatteryLine(statusBarView);
                SystemUiViewUtils.addBatteryLine(keyguardStatusBar);
            }
        });
        ClassLoader classLoader = lpparam.classLoader;
        Class<?> phoneStatusBarViewClass =
            XposedHelpers.findClass(SystemUiHooks.statusBarPhonePackage + "PhoneStatusBarView", classLoader);
        XposedHelpers.findAndHookMethod(phoneStatusBarViewClass, "onAttachedToWindow", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // new Handler() binds to the looper of the thread that attaches the view, and is
                // passed on to FlashLightController.getInstance through NotificationFlashLight.
                View statusBarView = (View) param.thisObject;
                // A new controller is made on every attach and replaces the previous one.
                flashLight =
                    new NotificationFlashLight(statusBarView.getContext(), new Handler(), PhoneStatusBarHook.this.prefs);
            }
        });
        // Hooked with its boolean parameter; the argument itself is not read.
        XposedHelpers.findAndHookMethod(statusBar, "showKeyguardClock", boolean.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Reapplied after every showKeyguardClock call, so the hidden carrier state holds
                // once that method has run.
                if (hideCarrier) {
                    keyguardBar.setHidden(true);
                }
            }
        });
        XposedHelpers.findAndHookMethod(statusBar, "addNotification",
            StatusBarNotification.class, RankingMap.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Runs after the original, so the host has handled the notification before
                    // badges and the flash light see it.
                    StatusBarNotification statusBarNotification =
                        (StatusBarNotification) param.args[0];
                    if (statusBarNotification != null) {
                        // Badges are counted only when the launcher badge option was on at
                        // install.
                        if (PhoneStatusBarHook.this.showBadges) {
                            badgesWhiteList.reload();
                            // The white list is keyed by the name without a process suffix, but
                            // the badge counter receives the resolved name with any suffix.
                            String packageName = resolvePackage(statusBarNotification.getPackageName());
                            String realPackageName = stripProcessSuffix(packageName);
                            // Only a stored 1 enables badges; a missing package reads as 0 and is
                            // not counted.
                            if (1 == badgesWhiteList.getInt(realPackageName, 0)) {
                                Context context =
                                    (Context) XposedHelpers.getObjectField(param.thisObject,
                                        "mContext");
                                Notification notification =
                                    statusBarNotification.getNotification();
                                // Posting goes through the counter's key map, so a repeated key
                                // replaces its count instead of adding to it.
                                badgeHelper.onNotificationPosted(context, packageName,
                                    statusBarNotification.getKey(), notification);
                            }
                        }
                        // flashLight exists only after PhoneStatusBarView is attached, so
                        // earlier notifications are not passed to it. Non-clearable notifications
                        // never are.
                        if (PhoneStatusBarHook.this.flashLight != null && statusBarNotification.isClearable()) {
                            RankingMap ranking = (RankingMap) param.args[1];
                            flashLight.addNotification(statusBarNotification, ranking);
                        }
                    }
                };

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Xposed runs this before the original addNotification, and the after-hook
                    // above once it returns.
                    StatusBarNotification statusBarNotification = (StatusBarNotification) param.args[0];
                    if (statusBarNotification != null) {
                        // Interception is decided first, for every notification, whatever the
                        // keyguard and badge options say.
                        applyInterception(statusBarNotification);

                        // Runs in the before-hook so the original addNotification already sees the
                        // changed flags. Whitelisted packages get the 0x4000000 bit when the count
                        // is -1 or positive; a count of 0 leaves flags untouched.
                        if (forcedOpenKeyguard) {
                            keyguardWhiteList.reload();
                            String realPackageName = stripProcessSuffix(statusBarNotification.getPackageName());
                            if (1 == keyguardWhiteList.getInt(realPackageName, 0)) {
                                // For example a group summary with no number gives 0 and keeps its
                                // flags, while a plain notification gives -1 and gets the bit.
                                int notificationCount = NotificationUtils.getNotificationCount(realPackageName, statusBarNotification.getNotification());
                                if (notificationCount == -1 || notificationCount > 0) {
                                    statusBarNotification.getNotification().flags |= 0x4000000;
                                }
                            }
                        }
                    }
                }
            });
        XposedHelpers.findAndHookMethod(statusBar, "updateNotification",
            StatusBarNotification.class, RankingMap.class,
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    StatusBarNotification statusBarNotification =
                        (StatusBarNotification) param.args[0];
                    if (statusBarNotification != null) {
                        // Same badge path as addNotification; the update re-posts the key with its
                        // current count.
                        if (PhoneStatusBarHook.this.showBadges) {
                            badgesWhiteList.reload();
                            String packageName = resolvePackage(statusBarNotification.getPackageName());
                            String realPackageName = stripProcessSuffix(packageName);
                            if (1 == badgesWhiteList.getInt(realPackageName, 0)) {
                                Context context =
                                    (Context) XposedHelpers.getObjectField(param.thisObject,
                                        "mContext");
                                Notification notification =
                                    statusBarNotification.getNotification();
                                badgeHelper.onNotificationPosted(context, packageName,
                                    statusBarNotification.getKey(), notification);
                            }
                        }
                        if (flashLight != null && statusBarNotification.isClearable()) {
                            RankingMap ranking = (RankingMap) param.args[1];
                            // An update starts the flash only for a key that is not already
                            // flashing.
                            flashLight.updateNotification(statusBarNotification, ranking);
                        }
                    }
                };
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    StatusBarNotification statusBarNotification = (StatusBarNotification) param.args[0];
                    if (statusBarNotification != null) {
                        // Interception is decided again on each update, against the lists as they
                        // are now.
                        applyInterception(statusBarNotification);

                        // Same keyguard rule as in addNotification, applied before the original
                        // updateNotification reads the flags.
                        if (forcedOpenKeyguard) {
                            keyguardWhiteList.reload();
                            String realPackageName = stripProcessSuffix(statusBarNotification.getPackageName());
                            if (1 == keyguardWhiteList.getInt(realPackageName, 0)) {
                                int notificationCount = NotificationUtils.getNotificationCount(realPackageName, statusBarNotification.getNotification());
                                if (notificationCount == -1 || notificationCount > 0) {
                                    statusBarNotification.getNotification().flags |= 0x4000000;
                                }
                            }
                        }
                    }
                };
});



        XposedHelpers.findAndHookMethod(statusBar, "removeNotification",
            String.class, RankingMap.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // The notification's key, the same one the counter and the flash light stored.
                String key = (String) param.args[0];
                // Badge removal runs for every non-empty key, whatever showBadges or the white
                // list say.
                if (StringUtils.isNotEmpty(key)) {
                    Context context = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                    // The counter ignores keys it never counted, so removals of notifications
                    // outside the badge white list send nothing.
                    badgeHelper.onNotificationRemoved(context, key);
                    if (flashLight != null) {
                        RankingMap ranking = (RankingMap) param.args[1];
                        // The flash stops only when the last key that started it is removed.
                        flashLight.removeNotification(key, ranking);
                    }
                }
            }
        });
        XposedHelpers.findAndHookMethod(statusBar,
                "updateSuperPowerSaveModeChange", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // Both views are read from host fields after the host has updated them, so
                        // this hide wins over the host's own setting.
                        View mBatteryView = (View) XposedHelpers.getObjectField(
                                param.thisObject, "mBatteryView");
                        View mBatteryViewKeyguard = (View) XposedHelpers.getObjectField(
                                param.thisObject, "mBatteryViewKeyguard");
                        // Both battery views are hidden when the preference is on and the home
                        // battery view is visible. The keyguard view's own visibility is not
                        // checked.
                        if (hideBatteryIcon && mBatteryView.getVisibility() == View.VISIBLE) {
                            mBatteryView.setVisibility(View.GONE);
                            mBatteryViewKeyguard.setVisibility(View.GONE);
                        }
                    }
                });
        // StatusBarIcon is found in the host's class loader so the addIcon and updateIcon
        // signatures match.
        Class<?> statusBarIcon = XposedHelpers.findClass("com.android.internal.statusbar.StatusBarIcon", classLoader);
        XC_MethodHook iconHideHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // The icon is always the last argument. This covers addIcon, which passes one
                // StatusBarIcon, and updateIcon, which passes two; there the last one is the new
                // icon.
                String originSlot = param.args[0].toString();
                Object icon = param.args[param.args.length - 1];
                boolean isHide = false;
                // The first enabled entry that matches hides the icon; disabled entries are
                // skipped.
                for (String iconNameKey : iconEnabledMap.keySet()) {
                    if (!iconEnabledMap.get(iconNameKey)) {
                        continue;
                    }
                    String iconName = iconLabelMap.get(iconNameKey);
                    // For example "bluetooth" matches the bluetooth slot directly.
                    if (iconName.equals(originSlot)) {
                        isHide = true;
                        break;
                    } else if (iconName.startsWith(originSlot + ":")) {
                        Context context = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                        // The suffix is the text after the first colon.
                        String resourceSuffix = iconName.substring(iconName.indexOf(":") + 1);
                        int id = 0;
                        // Below API 23 the id is read from the iconId field. From 23 on it comes
                        // from the Icon object's getResId. If that call fails, id stays 0 and the
                        // icon is left visible.
                        if (Build.VERSION.SDK_INT < 23) {
                            id = XposedHelpers.getIntField(icon, "iconId");
                        } else {
                            Object iconObj = XposedHelpers.getObjectField(icon, "icon");
                            try {
                                id = (Integer) XposedHelpers.callMethod(iconObj, "getResId");
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        if (id != 0) {
                            // getResourceName gives "package:type/entry", so the suffix is
                            // compared with the end of the entry name.
                            String resourceName = context.getResources().getResourceName(id);
                            if (resourceName.endsWith(resourceSuffix)) {
                                isHide = true;
                                break;
                            }
                        }
                    }
                }
                // Only the StatusBarIcon's visible field changes, before the host method receives
                // the icon.
                if (isHide) {
                    // 设置图标不显示
                    XposedHelpers.setBooleanField(icon, "visible", false);
                }
            }
        };
        // One hook instance serves both addIcon and updateIcon.
        XposedHelpers.findAndHookMethod(
                statusBar,
                "addIcon", String.class, int.class, int.class, statusBarIcon,
                iconHideHook);
        XposedHelpers
                .findAndHookMethod(
                        statusBar, "updateIcon", String.class, int.class,
                        int.class, statusBarIcon, statusBarIcon,
                        iconHideHook);
        // shouldInterrupt lives on BaseStatusBar, found in the package that
        // SystemUiHooks.systemUiStatusBarPackage names.
        Class<?> baseStatusBar = XposedHelpers.findClass(SystemUiHooks.systemUiStatusBarPackage + "BaseStatusBar", classLoader);

        // Checked once when hooks are installed. The result picks the heads-up path for every
        // later notification.
        final boolean packageHeadsUpSupported = BaseUtils.hasMethod("android.app.INotificationManager", "getPackageHeadsUpVisibility", String.class, int.class);
        XposedHelpers.findAndHookMethod(baseStatusBar, "shouldInterrupt",
            StatusBarNotification.class, new XC_MethodHook() {

                // One field serves every shouldInterrupt call. -100 means no score was saved, so
                // the after-hook writes a score back only when a before-hook has just replaced it.
                private int originalScore = -100;

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Nothing was saved when forced heads-up is off or the package method exists,
                    // so there is nothing to restore.
                    if (!headsUpForcedOpen || packageHeadsUpSupported) {
                        return;
                    }
                    // Writes back the score saved in the before-hook. That only happens on the
                    // path without getPackageHeadsUpVisibility, so the after-hook returns at once
                    // when that method exists.
                    if (originalScore != -100) {
                        StatusBarNotification sbn = (StatusBarNotification) param.args[0];
                        try {
                            XposedHelpers.setIntField(sbn, "score", originalScore);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // With forced heads-up off the host decides alone, and originalScore is left
                    // untouched.
                    if (!headsUpForcedOpen) {
                        return;
                    }
                    // Cleared before any early return. A score saved by an earlier call must not
                    // be written onto this notification by the after-hook.
                    originalScore = -100;
                    Object context = XposedHelpers.getObjectField(param.thisObject, "mContext");
                    // Landscape is taken from the host's current configuration.
                    boolean isLandscape =
                        ((Context) context).getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    // The full-screen test reads the host's mSystemUiVisibility field by
                    // reflection.
                    int mSystemUiVisibility =
                        XposedHelpers.getIntField(param.thisObject, "mSystemUiVisibility");
                    boolean isFullScreen = (mSystemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    isFullScreen = isFullScreen || (mSystemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    // Heads-up is suppressed in landscape when horizontal hide is on. It is also
                    // suppressed when full-screen hide is on and SYSTEM_UI_FLAG_FULLSCREEN is set
                    // in mSystemUiVisibility.
                    boolean headsUpHide = isLandscape && headsUpHorizontalHide;
                    headsUpHide = headsUpHide || (headsUpFullScreenHide && isFullScreen);
                    if (headsUpHide) {
                        // The hide rules apply to every notification, clearable or not, before any
                        // per-package flag is read.
                        param.setResult(false);
                        return;
                    }

                    StatusBarNotification sbn = (StatusBarNotification) param.args[0];
                    // Non-clearable notifications keep the host's decision.
                    if (sbn.isClearable()) {
                        headsUpWhiteList.reload();
                        // Only clearable notifications consult the per-package flag. 1 forces
                        // heads-up, -1 blocks it, and any other value, including a missing entry
                        // (0), leaves the original decision.
                        int headsUpOpenFlag = headsUpWhiteList.getInt(sbn.getPackageName(), 0);
                        if (headsUpOpenFlag == 1) {
                            // With getPackageHeadsUpVisibility available, only the extras marker 2
                            // is set. Otherwise the score is raised to 20 for the original method
                            // and restored afterwards, the marker is 1, and sound and vibrate are
                            // added to the defaults.
                            if (packageHeadsUpSupported) {
                                sbn.getNotification().extras.putInt("headsup", 2);
                            } else {
                                // 更新消息分值
                                try {
                                    // If reading the score fails, originalScore stays -100 and the
                                    // after-hook writes nothing back.
                                    originalScore = XposedHelpers.getIntField(sbn, "score");
                                    XposedHelpers.setIntField(sbn, "score", 20);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                sbn.getNotification().extras.putInt("headsup", 1);
                                // DEFAULT_SOUND and DEFAULT_VIBRATE are ORed into the defaults,
                                // keeping whatever the notification already had.
                                sbn.getNotification().defaults |= Notification.DEFAULT_SOUND;
                                sbn.getNotification().defaults |= Notification.DEFAULT_VIBRATE;
                            }
                        } else if (headsUpOpenFlag == -1) {
                            // setResult in a before-hook skips the original shouldInterrupt, and
                            // the caller gets false.
                            param.setResult(false);
                        }
                    }
                }
        });
        XposedHelpers.findAndHookMethod(statusBar, "onConfigurationChanged",
            Configuration.class, new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Text styles are reapplied on every configuration change. The bars are null
                    // until makeStatusBarView has run.
                    if (primaryBar != null) {
                        primaryBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                    }
                    if (keyguardBar != null) {
                        keyguardBar.applyStylesToTexts(boldFontLabels, italicFontLabels, fontSize);
                    }
                    // Read after the original method returns and before this hook overwrites the
                    // field. A decayMs of -1 writes back the value found there.
                    originalDecay =
                        XposedHelpers.getIntField(param.thisObject, "mHeadsUpNotificationDecay");
                    // For example decayMs 3000 writes 3000 after every configuration change,
                    // replacing whatever the host set.
                    int decay = decayMs == -1 ? originalDecay : decayMs;
                    XposedHelpers.setIntField(param.thisObject, "mHeadsUpNotificationDecay", decay);
                }
            });
        XposedHelpers.findAndHookMethod(statusBar, "resetHeadsUpDecayTimer",
            new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // decayDirty starts true, so the first timer reset writes the decay once.
                    // After that it writes only when HEADS_UP_DECAY_MS changes. originalDecay
                    // stays -1 until onConfigurationChanged has run once, and the system's
                    // decay is then left as it is.
                    if (!decayDirty) {
                        return;
                    }
                    // Cleared before the check, so a reset that finds no decay to write still uses
                    // up the pending write.
                    decayDirty = false;
                    // For example decayMs 5000 writes 5000 on this reset; with decayMs -1 and
                    // originalDecay 8000 it writes 8000.
                    int decay = decayMs == -1 ? originalDecay : decayMs;
                    if (decay != -1) {
                        XposedHelpers.setIntField(param.thisObject, "mHeadsUpNotificationDecay", decay);
                    }
                }
            });
        XposedHelpers.findAndHookMethod(statusBar, "updateNotificationIcons",
            new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!hideIconOpen) {
                        return;
                    }
                    // Reloaded once per call, not per entry.
                    hideIconPrefs.reload();
                    // mNotificationData and each entry's notification and icons fields are read by
                    // reflection from the host.
                    Object notificationData =
                        XposedHelpers.getObjectField(param.thisObject, "mNotificationData");
                    List<?> entries =
                        (List<?>) XposedHelpers.callMethod(notificationData, "getActiveNotifications");
                    // Per-package type -1 means no entry and falls back to the global type. 0
                    // shows the icon, 1 hides it only for non-clearable notifications, and 2
                    // always hides it.
                    for (int index = 0; index < entries.size(); index++) {
                        Object entry = entries.get(index);
                        StatusBarNotification statusBarNotification =
                            (StatusBarNotification) XposedHelpers.getObjectField(entry,
                                "notification");
                        // The full package name is the key, without stripping a process suffix.
                        int hideType = hideIconPrefs.getInt(statusBarNotification.getPackageName(), -1);
                        if (hideType == -1) {
                            hideType = hideIconType;
                        }
                        boolean hideIcon = false;
                        if (hideType != 0) {
                            // For example a package with no entry and global type 1 hides the icon
                            // of a non-clearable notification and keeps that of a clearable one.
                            hideIcon = hideType == 1 && !statusBarNotification.isClearable();
                            hideIcon = hideIcon || hideType == 2;
                        }
                        if (hideIcon) {
                            SparseArray<?> icons =
                                (SparseArray<?>) XposedHelpers.getObjectField(entry, "icons");
                            // Emptying the entry's icons before the original
                            // updateNotificationIcons runs leaves it nothing to show for that
                            // notification.
                            icons.clear();
                        }
                    }
                }
            });
    }
}
