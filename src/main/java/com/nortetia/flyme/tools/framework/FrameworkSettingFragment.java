/*
 * Builds one preference screen from two XML resources, then runs a base-class lookup for each
 * listed key: switches, seek bars and lists with an extra argument, one icon preference, and two
 * lists that are each handed a colour picker preference together with a value. Every lookup runs
 * after both resources are loaded, so keys from either XML can be found; a key that gets no line
 * here gets none of what these lookups do.
 */
package com.nortetia.flyme.tools.framework;

import android.os.Bundle;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

/**
 * This preference screen merges the settings XML and the debug XML.
 */
public class FrameworkSettingFragment extends PreferenceBaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs before any XML is added, because adding preferences from a
        // resource needs the preference manager that PreferenceFragment sets up there.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.framework_setting);
        // Debug entries are added second, so they appear after the main settings.
        addPreferencesFromResource(R.xml.framework_debug);
        // The looked-up preferences are not stored here. Only what these calls do in the base
        // class matters.
        getSwitchPreference(R.string.pref_caller_flash_light_open);
        getSeekBarPreference(R.string.pref_caller_flash_light_delay, 0);
        getSeekBarPreference(R.string.pref_caller_flash_light_interval, 784);
        getSeekBarPreference(R.string.pref_notification_flash_light_interval, 10);
        getSwitchPreference(R.string.pref_notification_flash_light_open);
        getSwitchPreference(R.string.pref_notification_flash_only_off);
        getSwitchPreference(R.string.pref_notification_flash_light_repeat);
        getSwitchPreference(R.string.pref_wake_pocket_detection);
        getSwitchPreference(R.string.pref_caller_pocket_detection);
        getSwitchPreference(R.string.pref_caller_show_note);
        getSwitchPreference(R.string.pref_caller_hide_name);
        getSwitchPreference(R.string.pref_caller_only_notification);
        getSwitchPreference(R.string.pref_app_toast_open);
        getListPreference(R.string.pref_app_toast_style, "0");
        getSwitchPreference(R.string.pref_app_toast_unified_style, true);
        getListPreference(R.string.pref_app_toast_position, "0");
        // The colour applies to the solid background (1), the custom text colour to -1.
        getListPreference(R.string.pref_app_toast_background_type, "0", "1",
                getColorPickerPreference(R.string.pref_app_toast_background_color));
        getIconPreference(R.string.pref_app_toast_background_image);
        // The colour picker is looked up first, as an argument, so it already exists in the screen
        // when the list lookup receives it along with the value it is tied to.
        getListPreference(R.string.pref_app_toast_font_color_type, "0", "-1",
                getColorPickerPreference(R.string.pref_app_toast_font_custom_color));
        getSwitchPreference(R.string.pref_app_string_replace);
        getSwitchPreference(R.string.pref_app_resources_replace);
        getSwitchPreference(R.string.pref_app_set_background_open);
        getSwitchPreference(R.string.pref_force_multi_window);
        getSwitchPreference(R.string.pref_notification_reminder_open);
        getSwitchPreference(R.string.pref_disable_flyme_icon);
        getSwitchPreference(R.string.pref_open_hierarchy);
        getSwitchPreference(R.string.pref_lift_customization);
    }
}
