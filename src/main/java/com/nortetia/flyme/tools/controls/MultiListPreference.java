/*
 * Adds no behaviour of its own: both constructors pass straight to MultiSelectListPreference, and
 * the (Context, AttributeSet) one is what preference XML inflation calls.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

/**
 * Multi-choice list stored as a string set; PreferenceBaseFragment shows the chosen entries in its
 * title.
 */
public class MultiListPreference extends MultiSelectListPreference {
    public MultiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiListPreference(Context context) {
        super(context);
    }
}
