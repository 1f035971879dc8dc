/*
 * Builds the notification, keyguard, heads-up, status bar, weather and quick-operation settings
 * screen in initPreferences. Each entry is bound through the base fragment's helpers, and entries
 * the running system cannot use are removed. The weather city takes a round trip: clicking its
 * preference starts the preference's intent for a result with cityRequestCode. onActivityResult
 * then saves the returned "weatherId|city" string under the city-code key and calls updateCity to
 * refresh the summary and send the change. cityCode holds the last value updateCity handled, and
 * the result handler compares against it.
 */
package com.nortetia.flyme.tools.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.nortetia.flyme.common.base.BaseUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public class NotificationSettingsFragment extends PreferenceBaseFragment {

    /**
     * The click listener and onActivityResult both read this code when they run, which is how a
     * result is matched to the city picker.
     */
    public static int cityRequestCode = 0x417;

    /**
     * cityCode is null until updateCity first runs at the end of the weather section in
     * initPreferences. After that it holds the stored value, or the value of the latest accepted
     * pick.
     */
    private String cityCode;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (cityRequestCode == requestCode) {
                String newCityCode = data.getStringExtra("result");
                // If the same city is picked again, nothing is written and no change is sent.
                if (!StringUtils.safeEquals(newCityCode, cityCode)) {
                    String prefName = getString(R.string.pref_keyguard_weather_city_code);
                    PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(prefName);
                    // The value is written through the preference's own SharedPreferences, the
                    // same store updateCity reads when it is given no explicit value.
                    SharedPreferences.Editor editor = preferenceScreen.getSharedPreferences().edit();
                    editor.putString(prefName, newCityCode);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later read already sees the new value.
                    editor.apply();
                    // The new value is passed directly, so the summary does not depend on reading
                    // it back. false avoids adding a second click listener, and true forwards the
                    // change.
                    updateCity(false, true, newCityCode);
                }
            }
        }
    }

    @Override
    protected void initPreferences() {
        // Every lookup below depends on this resource being loaded first.
        addPreferencesFromResource(R.xml.notification);
        getSwitchPreference(R.string.pref_lunar_calendar_show);
        getSwitchPreference(R.string.pref_keyguard_lunar_show);
        getSwitchPreference(R.string.pref_hide_carrier_text);

        getListPreference(R.string.pref_keyguard_label_color, "0", "-1", getColorPickerPreference(R.string.pref_keyguard_label_custom_color));

        getListPreference(R.string.pref_heads_up_decay_ms, "-1");
        getSwitchPreference(R.string.pref_heads_up_forced_open);

        // The default comes from the global setting heads_up_snooze_length_ms, or 60 * 1000 ms
        // when it is unset, and is divided by 1000 so the seek bar works in seconds; for example,
        // 60000 ms gives 60.
        getSeekBarPreference(R.string.pref_heads_up_snooze_ms, Settings.Global.getInt(getActivity().getContentResolver(), "heads_up_snooze_length_ms", 60 * 1000) / 1000);
        ListPreference intervalPreference = getListPreference(R.string.pref_heads_up_interval_ms, "-1");
        // The interval entry stays only when BaseUtils.hasMethod finds
        // getPackageHeadsUpVisibility(String, int) on android.app.INotificationManager.
        if (!BaseUtils.hasMethod("android.app.INotificationManager", "getPackageHeadsUpVisibility", String.class, int.class)) {
            // removePreference on the root screen only removes direct children, so this entry must
            // sit at the top level of the XML.
            getPreferenceScreen().removePreference(intervalPreference);
        }

        getSwitchPreference(R.string.pref_heads_up_horizontal_hide, false);
        getSwitchPreference(R.string.pref_heads_up_full_screen_hide, false);
        // The status bar and lunar entries that follow only bind existing preferences; none of
        // them is removed at runtime.
        getMultiListPreference(R.string.pref_keyguard_color_black, null);

        getIconPreference(R.string.pref_heads_up_background);

        getListPreference(R.string.pref_heads_up_text_color, "0", "-1", getColorPickerPreference(R.string.pref_heads_up_text_custom_color));

        getSwitchPreference(R.string.pref_keyguard_analog_clock);
        getSwitchPreference(R.string.pref_keyguard_clock_show_second);
        getIconPreference(R.string.pref_keyguard_clock_icon);
        getListPreference(R.string.pref_keyguard_clock_size, "140");
        getSeekBarPreference(R.string.pref_keyguard_clock_transparency, 100);
        getListPreference(R.string.pref_notification_label_color, "0", "-1", getColorPickerPreference(R.string.pref_notification_label_custom_color), getSwitchPreference(R.string.pref_notification_change_item_text));

        getSwitchPreference(R.string.pref_lunar_show_solar);
        getSwitchPreference(R.string.pref_lunar_show_term);
        getSwitchPreference(R.string.pref_lunar_show_fest);
        getSwitchPreference(R.string.pref_lunar_show_ear);
        getSwitchPreference(R.string.pref_lunar_show_zodiac);
        getSwitchPreference(R.string.pref_notification_background_open);
        getSwitchPreference(R.string.pref_notification_close_blur);

        // status bar icons, layout, keyguard status bar, battery and operator name
        getSwitchPreference(R.string.pref_status_bar_hide_alarm);
        getSwitchPreference(R.string.pref_status_bar_hide_battery_icon);
        getSwitchPreference(R.string.pref_status_bar_hide_bluetooth);
        getSwitchPreference(R.string.pref_status_bar_hide_clock);
        getSwitchPreference(R.string.pref_status_bar_hide_gps);
        getSwitchPreference(R.string.pref_status_bar_hide_headset);
        getSwitchPreference(R.string.pref_status_bar_hide_keyboard);
        getSwitchPreference(R.string.pref_status_bar_hide_silent);
        getSwitchPreference(R.string.pref_status_bar_hide_speakerphone);
        getSwitchPreference(R.string.pref_status_bar_hide_vibrate);
        getSwitchPreference(R.string.pref_status_bar_hide_vpn);
        getSwitchPreference(R.string.pref_status_bar_reduce_icon_padding);
        getSwitchPreference(R.string.pref_status_bar_reduce_padding);
        // The clock and the five placements below apply only to the custom layout (-1).
        getListPreference(R.string.pref_status_bar_overall_layout, "0", "-1",
                getListPreference(R.string.pref_status_bar_clock_position, "0"),
                getSwitchPreference(R.string.pref_status_bar_signal_cluster_left),
                getSwitchPreference(R.string.pref_status_bar_notification_icon_right),
                getSwitchPreference(R.string.pref_status_bar_connection_rate_left),
                getSwitchPreference(R.string.pref_status_bar_battery_percent_left),
                getSwitchPreference(R.string.pref_status_bar_show_carrier_label));
        // Font size and both scale seek bars are bound with defaults of 100 and 1000; the list
        // positions default to "0".
        getSeekBarPreference(R.string.pref_status_bar_text_font_size, 100);
        getMultiListPreference(R.string.pref_status_bar_bold_font_labels, null);
        getMultiListPreference(R.string.pref_status_bar_italic_font_labels, null);
        getSwitchPreference(R.string.pref_twelve_hour_format);
        getSeekBarPreference(R.string.pref_home_status_bar_scale, 1000);
        getListPreference(R.string.pref_home_status_bar_position, "0");
        getSwitchPreference(R.string.pref_status_bar_color);
        getColorPickerPreference(R.string.pref_status_bar_light_color);
        getColorPickerPreference(R.string.pref_status_bar_dark_color);
        getSwitchPreference(R.string.pref_keyguard_status_bar_change, true);
        getSwitchPreference(R.string.pref_keyguard_status_bar_hide_carrier);
        getSeekBarPreference(R.string.pref_keyguard_status_bar_scale, 1000);
        getListPreference(R.string.pref_keyguard_status_bar_position, "0");
        getIconPreference(R.string.pref_sb_battery_icon);
        // The prefix and suffix apply to the custom format (2).
        getListPreference(R.string.pref_sb_battery_format_type, "0", "2",
                getEditTextPreference(R.string.pref_sb_battery_format_left),
                getEditTextPreference(R.string.pref_sb_battery_format_right));
        getSwitchPreference(R.string.pref_status_bar_line_battery);
        getSwitchPreference(R.string.pref_status_bar_line_battery_anim);
        getSwitchPreference(R.string.pref_status_bar_line_battery_bottom);
        getSwitchPreference(R.string.pref_status_bar_line_battery_gradient);
        getSwitchPreference(R.string.pref_status_bar_line_battery_custom_color);
        getColorPickerPreference(R.string.pref_status_bar_line_battery_main_color);
        getSwitchPreference(R.string.pref_sb_replace_operator_name);
        getEditTextPreference(R.string.pref_sb_custom_first_operator_name);
        getEditTextPreference(R.string.pref_sb_custom_second_operator_name);
        getEditTextPreference(R.string.pref_sb_custom_operator_separator);
        getSwitchPreference(R.string.pref_sb_hide_sim1_operator_name);
        getSwitchPreference(R.string.pref_sb_hide_sim2_operator_name);
        getSwitchPreference(R.string.pref_sb_operator_name_add_type);
        getSwitchPreference(R.string.pref_sb_operator_name_add_only_data);
        getSwitchPreference(R.string.pref_sb_operator_name_show_two_g);
        getSwitchPreference(R.string.pref_sb_use_icon_operator);
        getIconPreference(R.string.pref_sb_select_operator_icon);
        // The operator color filter, like the keyguard status bar change above, passes true to the
        // switch helper, while the heads-up hide switches pass false.
        getSwitchPreference(R.string.pref_sb_operator_color_filter, true);
        getSwitchPreference(R.string.pref_notification_hide_icon_open);
        getListPreference(R.string.pref_notification_hide_icon_type, "0");
        getSwitchPreference(R.string.pref_keyguard_notification_forced_open);

        // Both control-layout lists default to "-1".
        getListPreference(R.string.pref_control_layout_column_num, "-1");
        getListPreference(R.string.pref_control_layout_row_num, "-1");

        getSwitchPreference(R.string.pref_keyguard_weather_only_wifi);
        // The weather source list defaults to "sina".
        getListPreference(R.string.pref_keyguard_weather_source, "sina");
        getSwitchPreference(R.string.pref_keyguard_weather_show_icon);
        getEditTextPreference(R.string.pref_keyguard_weather_city_name);
        // On the initial call, updateCity installs the click listener, shows the summary for the
        // stored city and sends no change.
        updateCity(true, false, null);

        // The white and black list entries are found directly by key and passed to the
        // interception list with the value "2".
        getListPreference(R.string.pref_notification_interception_type, "0", "2", findPreference(getResources().getString(R.string.pref_interception_white_list)), findPreference(getResources().getString(R.string.pref_interception_black_list)));

        // quick operation
        getActionListPreference(R.string.pref_time_view_single_click, "0");
        getActionListPreference(R.string.pref_date_view_single_click, "0");
        getActionListPreference(R.string.pref_operator_view_single_click, "0");
        // On Flyme 6, the storage and edit long-click actions are bound and both settings-view
        // actions are removed from the quick-operation group. On other versions the reverse
        // happens, so the group keeps exactly one of the two pairs.
        if (FlymeVersion.isFlyme6()) {
            getActionListPreference(R.string.pref_storage_view_long_click, "0");
            getActionListPreference(R.string.pref_edit_view_long_click, "0");
            removeChildPreference(R.string.pref_quick_operation, R.string.pref_setting_view_long_click);
            removeChildPreference(R.string.pref_quick_operation, R.string.pref_setting_view_single_click);
        } else {
            getActionListPreference(R.string.pref_setting_view_long_click, "0");
            getActionListPreference(R.string.pref_setting_view_single_click, "0");

            removeChildPreference(R.string.pref_quick_operation, R.string.pref_storage_view_long_click);
            removeChildPreference(R.string.pref_quick_operation, R.string.pref_edit_view_long_click);
        }
    }

    /**
     * Refreshes the city preference. It can install a click listener that starts the preference
     * intent for a result. It shows the city name, or a prompt, as the summary, can send the value
     * on, and records it in cityCode. A non-null newCityCode is used instead of the stored
     * value.
     */
    public void updateCity(boolean installClickListener, boolean sendChangeEvent, final String newCityCode) {
        String prefName = getString(R.string.pref_keyguard_weather_city_code);
        final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(prefName);
        // Only the call from initPreferences passes true, so the listener is installed once per
        // screen.
        if (installClickListener) {
            preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The intent set on the preference is started for a result. The fragment's
                    // onActivityResult receives the answer under cityRequestCode.
                    Intent intent = preference.getIntent();
                    startActivityForResult(intent, cityRequestCode);
                    return true;
                }
            });
        }

        String value = newCityCode;
        // With no explicit value, the stored string is used, or null when none is stored.
        if (value == null) {
            value = preferenceScreen.getSharedPreferences().getString(prefName, null);
        }
        if (StringUtils.isNotEmpty(value)) {
            String weatherId = value;
            // The value may be "weatherId|city" from the picker or a bare id. Only the part before
            // the first "|" is looked up; for example, "abc|Name" gives "abc".
            if (value.contains("|")) {
                weatherId = value.substring(0, value.indexOf("|"));
            }
            // findCityByWeatherId returns null when no row of city_table matches; the prompt
            // summary is shown then.
            CityDatabaseHelper.City city = new CityDatabaseHelper(getActivity()).findCityByWeatherId(weatherId);
            preferenceScreen.setSummary(city != null ? city.getName() : getString(R.string.select_weather_city_summary));
        } else {
            preferenceScreen.setSummary(R.string.select_weather_city_summary);
        }
        // The forwarded value is the full string, including the city part after "|".
        if (sendChangeEvent) {
            sendPreferenceChange(preferenceScreen, value);
        }
        // cityCode is recorded last, so onActivityResult compares later picks with the value just
        // shown.
        cityCode = value;
    }
}
