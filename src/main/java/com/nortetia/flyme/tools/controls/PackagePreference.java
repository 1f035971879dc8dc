/*
 * A text preference holding a package name whose widget frame opens AppSelectExActivity for a
 * result. The current text goes out as "result" with the key and a localized title. refresh later
 * reads the stored value back under this key and shows it as both text and title.
 */
package com.nortetia.flyme.tools.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.app.AppSelectExActivity;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public class PackagePreference extends EditTextPreference implements PreferenceBaseFragment.Refreshable {

    /**
     * Request code sent with the app picker launch, for matching the result in the hosting
     * Activity.
     */
    public static int REQUEST_SELECT_APP = 1039;

    public PackagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PackagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PackagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PackagePreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        linearLayout.setClickable(true);
        // Giving the widget frame its own click listener makes a tap there open the app picker;
        // the context must be an Activity or the cast fails.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), AppSelectExActivity.class);
                intent.putExtra("key", getKey());
                intent.putExtra("title", getContext().getString(R.string.select_app));
                intent.putExtra("result", getText());
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_SELECT_APP);
            }
        });
        return view;
    }

    @Override
    public void refresh() {
        // A missing key yields null, which clears both text and title.
        String packageName = getSharedPreferences().getString(getKey(), null);
        setText(packageName);
        setTitle(packageName);
    }
}
