/*
 * Builds the launcher settings screen: badge colors and size, wallpaper cycle, icon and label
 * size, grid, default screen, lock, label color and hotseat. Most entries are bound by base-class
 * helpers. The badge background color uses the local setupListPreference instead, because its list
 * controls two dependent preferences on two different values: the custom color picker on "-1" and
 * the badge icon on "0". The enabled state of both dependents is set once when the screen is built
 * and again on every change, and each change is forwarded through sendPreferenceChange.
 */
package com.nortetia.flyme.tools.launcher;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public class LauncherSettingsFragment extends PreferenceBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.launcher_setting);

        getListPreference(R.string.pref_app_launcher_badges_font_color_type, "#FFFFFFFF", "-1", getColorPickerPreference(R.string.pref_app_launcher_badges_custom_font_color, null));
        setupListPreference(R.string.pref_app_launcher_badges_bg_color_type, "#FFFF0000", "-1", getColorPickerPreference(R.string.pref_app_launcher_badges_custom_bg_color, null), "0", getIconPreference(R.string.pref_app_launcher_badges_icon));
        getListPreference(R.string.pref_app_launcher_badges_size, "0.15");

        getListPreference(R.string.pref_auto_wallpaper_cycle, "180");
        getSeekBarPreference(R.string.pref_launcher_icon_size, 100);
        getListPreference(R.string.pref_launcher_row_size, "5");
        getListPreference(R.string.pref_launcher_column_size, "4");
        getSeekBarPreference(R.string.pref_launcher_label_size, 100);
        getListPreference(R.string.pref_home_default_screen, "0");
        getSwitchPreference(R.string.pref_launcher_label_hide);
        getSwitchPreference(R.string.pref_launcher_lock);
        getListPreference(R.string.pref_launcher_label_color, "0", "-1", getColorPickerPreference(R.string.pref_launcher_label_custom_color));
        getListPreference(R.string.pref_launcher_hotseat_size, "0");
    }

    /**
     * Binds the list preference for resId. Its title shows the entry for the stored value, or for
     * defaultValue when nothing is stored. customPreference is enabled only while the list value
     * equals customStringValue, and iconPreference only while it equals iconStringValue. A null
     * value string skips its dependent, and that dependent may then be null. Example for the badge
     * background: a stored value of "-1" enables the color picker and disables the icon, while "0"
     * does the opposite.
     */
    protected ListPreference setupListPreference(int resId, String defaultValue,
                                                 final String customStringValue, final Preference customPreference,
                                                 final String iconStringValue, final Preference iconPreference) {
        final String key = getResources().getString(resId);
        final ListPreference pref = (ListPreference) findPreference(key);
        // The default applies only to the title; the enabled checks below use pref.getValue() as
        // stored. With nothing stored, both dependents therefore start disabled.
        String value = pref.getValue() != null ? pref.getValue() : defaultValue;

        // findIndexOfValue returns -1 when the value is not one of the entry values, and the title
        // is then left as it is.
        final int index = pref.findIndexOfValue(value);
        if (index != -1) {
            pref.setTitle(pref.getEntries()[index]);
        }
        if (customStringValue != null) {
            customPreference.setEnabled(customStringValue.equals(pref.getValue()));
        }
        if (iconStringValue != null) {
            iconPreference.setEnabled(iconStringValue.equals(pref.getValue()));
        }
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the incoming value. The preference only stores it after this listener
                // returns true.
                int updateIndex = pref.findIndexOfValue(newValue.toString());
                // The title is set from the incoming value, because the preference has not stored
                // it yet.
                CharSequence[] newEntries = pref.getEntries();
                pref.setTitle(newEntries[updateIndex]);

                if (customStringValue != null) {
                    customPreference.setEnabled(customStringValue.equals(newValue));
                }
                if (iconStringValue != null) {
                    iconPreference.setEnabled(iconStringValue.equals(newValue));
                }

                // Dependents and title are updated before the value is forwarded as a string;
                // returning true lets the preference store it.
                sendPreferenceChange(preference, newValue.toString());
                return true;
            }
        });
        return pref;
    }

}
