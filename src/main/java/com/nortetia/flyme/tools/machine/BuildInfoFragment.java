/*
 * Shows the build settings screen with two editable text fields, one for a custom brand name and
 * one for a custom model name. Each field is seeded with the device's real Build.BRAND or
 * Build.MODEL as the value passed to the helper.
 */
package com.nortetia.flyme.tools.machine;

import android.os.Build;
import android.os.Bundle;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public class BuildInfoFragment extends PreferenceBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.system_build);
        getEditTextPreference(R.string.pref_custom_brand_name, Build.BRAND);
        getEditTextPreference(R.string.pref_custom_model_name, Build.MODEL);
    }
}
