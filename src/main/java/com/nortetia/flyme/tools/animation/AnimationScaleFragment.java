/*
 * Shows three seek bars that read and write the device's animation scales through
 * WindowManagerUtils, using each key's position in titleKeys as the scale index. onCreate fills
 * each bar from the current scale. On a change, the bar's listener writes the new scale, retitles
 * the bar and shows a toast with the result; on any failure it shows a restart hint and restores
 * the bar from the scale read back.
 */
package com.nortetia.flyme.tools.animation;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;
import com.nortetia.flyme.tools.controls.SeekBarPreference;
import com.nortetia.flyme.tools.utils.WindowManagerUtils;

public class AnimationScaleFragment extends PreferenceBaseFragment {
    /**
     * Order matters: positions 0, 1 and 2 are the indexes passed to get/setAnimationScale, and the
     * listener finds the index again by matching the preference key against this array.
     */
    private String[] titleKeys = {"pref_window_animation_scale_title", "pref_transition_animation_scale_title", "pref_animator_duration_scale_title"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.view_animation);

        for (int i = 0; i < titleKeys.length; i++) {
            float currentScale = WindowManagerUtils.getAnimationScale(i);
            // The bar works in thousandths of the scale, e.g. 0.5 becomes 500 and 1.5 becomes
            // 1500; the cast drops anything finer.
            final int seekVal = (int) (currentScale * 1000);
            SeekBarPreference pref = (SeekBarPreference) findPreference(titleKeys[i]);
            pref.setRawValue(seekVal);// set seekbar value
            pref.setTitle(pref.getFormattedValue(seekVal));// set title

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference pref, Object newValue) {
                    String prefKey = pref.getKey();
                    Integer seekValue = (Integer) newValue;
                    // Reverses the factor of 1000, e.g. 500 gives 0.5f.
                    float scale = seekValue * 1.0f / 1000;
                    for (int j = 0; j < titleKeys.length; j++) {
                        if (titleKeys[j].equals(prefKey)) {
                            try {
                                WindowManagerUtils.setAnimationScale(j, scale);
                                String title = ((SeekBarPreference) pref).getFormattedValue(seekValue);
                                pref.setTitle(title);
                                Toast.makeText(getActivity(), "成功设置" + pref.getSummary() + "为" + title, Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {
                                Toast.makeText(getActivity(), "请重启后再尝试设置", Toast.LENGTH_LONG).show();
                                // Re-reads the scale in force so the bar and title show the real
                                // value, not the rejected one.
                                scale = WindowManagerUtils.getAnimationScale(j);
                                int seekVal = (int) (scale * 1000);
                                ((SeekBarPreference) pref).setRawValue(seekVal);// set seekbar value
                                pref.setTitle(((SeekBarPreference) pref).getFormattedValue(seekVal));// set title
                                e.printStackTrace();
                            }
                        }
                    }
                    // Returning false keeps the framework from storing the new value itself; the
                    // next onCreate reloads each bar from the live scale.
                    return false;
                }
            });
        }

    }

}
