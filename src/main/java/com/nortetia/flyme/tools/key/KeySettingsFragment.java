/*
 * Builds the key settings screen from two XML resources, binds its switches, action lists and one
 * seek bar through the base fragment's helpers, and then removes the home gestures that do not fit
 * the device. Every action list defaults to "0", and the double-tap time defaults to 300. If the
 * SHELL_FINGERPRINT_KEY feature is enabled, the up-slide entry is removed and both touch-behavior
 * lists stay. Otherwise the two touch-behavior lists are removed and the up-slide entry stays.
 */
package com.nortetia.flyme.tools.key;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;

import com.nortetia.flyme.common.utils.FlymeFeatureUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public class KeySettingsFragment extends PreferenceBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both resources are loaded before any lookup, because the helpers below and
        // findPreference("key_setting") read preferences from the combined hierarchy.
        addPreferencesFromResource(R.xml.key_settting);
        addPreferencesFromResource(R.xml.statusbar_key);

        getSwitchPreference(R.string.pref_sb_left_back);
        getSwitchPreference(R.string.pref_sb_right_menu);

        getActionListPreference(R.string.pref_home_single_click, "0");
        getActionListPreference(R.string.pref_home_double_click, "0");
        // These three references are kept because the removal step at the end works on the objects
        // the helpers return.
        ListPreference homeUpSlide = getActionListPreference(R.string.pref_home_up_slide, "0");
        getActionListPreference(R.string.pref_home_long_Press, "0");
        getActionListPreference(R.string.pref_float_single_click, "0");
        getActionListPreference(R.string.pref_float_double_click, "0");
        getActionListPreference(R.string.pref_float_up_slide, "0");
        getActionListPreference(R.string.pref_float_down_slide, "0");
        getActionListPreference(R.string.pref_float_left_slide, "0");
        getActionListPreference(R.string.pref_float_right_slide, "0");
        ListPreference homeKeyTouch = getActionListPreference(R.string.pref_home_key_touch_behavior, "0");

        getSeekBarPreference(R.string.pref_double_tab_time, 300);

        getSwitchPreference(R.string.pref_volume_to_brightness);
        getActionListPreference(R.string.pref_home_single_click_expansion, "0");

        ListPreference homeDoubleTouch = getActionListPreference(R.string.pref_home_double_touch_behavior, "0");

        PreferenceGroup keyGroup = (PreferenceGroup) findPreference("key_setting");
        // Exactly one of the two branches runs, so the screen shows either the up-slide gesture or
        // the two touch-behavior lists, never both.
        if (FlymeFeatureUtils.isFeatureEnabled("SHELL_FINGERPRINT_KEY")) {
            // removePreference only affects direct children of the "key_setting" group, so these
            // entries must sit directly inside that group in the XML.
            keyGroup.removePreference(homeUpSlide);
        } else {
            keyGroup.removePreference(homeKeyTouch);
            keyGroup.removePreference(homeDoubleTouch);
        }
    }
}
