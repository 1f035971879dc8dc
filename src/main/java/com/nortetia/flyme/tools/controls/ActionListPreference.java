/*
 * Extends a list preference with an app picker: when the chosen entry equals targetValue, the row
 * shows the icon of a stored app package. Its widget frame then becomes a button that opens
 * AppSelectExActivity for a result. The package is kept in shared preferences under the preference
 * key plus "_package", which is the same name sent to the picker as keyExt. Value changes, view
 * creation, initial values and refresh() all go through updateAppIconVisibility, which does
 * nothing until onCreateView has found the icon views.
 */
package com.nortetia.flyme.tools.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.app.AppSelectExActivity;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public class ActionListPreference extends ListPreference implements PreferenceBaseFragment.Refreshable {
    /**
     * Static, so every instance shares one code; it is derived from the class hash so the hosting
     * activity can tell this picker's result apart.
     */
    public static int REQUEST_CODE = ActionListPreference.class.hashCode();

    private ImageView appIconView;

    private ImageView iconView;

    /**
     * Package last read from shared preferences in updateAppIconVisibility; it is passed to the
     * picker as the "result" extra.
     */
    private String selectedPackage;

    /**
     * Value for which the app picker is shown
     */
    private String targetValue;

    private LinearLayout widgetFrame;

    public ActionListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ActionListPreference);
        // Only this constructor reads targetValue; the other constructors leave it null, which
        // turns updateAppIconVisibility into a no-op.
        targetValue = a.getString(R.styleable.ActionListPreference_targetValue);
        a.recycle();
    }

    public ActionListPreference(Context context) {
        super(context);
    }

    public ActionListPreference(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ActionListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // The icons are updated from the candidate value before the listener decides on it.
        updateAppIconVisibility(newValue);
        return super.callChangeListener(newValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        iconView = (ImageView) view.findViewById(android.R.id.icon1);
        // Level 10000, the top of the Drawable level range, is set while the preference is
        // disabled and 0 while enabled; it is reapplied on each bind so it follows isEnabled().
        iconView.setImageLevel(isEnabled() ? 0 : 10000);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        appIconView = (ImageView) view.findViewById(android.R.id.icon2);
        iconView = (ImageView) view.findViewById(android.R.id.icon1);
        widgetFrame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        widgetFrame.setClickable(true);
        widgetFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The cast below needs the preference to be shown inside an Activity context, and
                // the result returns to that activity under REQUEST_CODE.
                intent.setClass(getContext(), AppSelectExActivity.class);
                intent.putExtra("result", selectedPackage);
                intent.putExtra("key", getKey());
                intent.putExtra("keyExt", getKey() + "_package");
                intent.putExtra("title", getContext().getString(R.string.select_app));
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE);

            }

        });
        // The views now exist, so this call is the first that can actually set visibility for the
        // current value.
        updateAppIconVisibility(getValue());
        return view;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Uses defaultValue, before super stores the restored or default value.
        updateAppIconVisibility(defaultValue);
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    @Override
    public void refresh() {
        updateAppIconVisibility(getValue());
    }

    /**
     * Shows the selected app's icon only when the value matches the target value.
     *
     * @param newValue
     */
    protected void updateAppIconVisibility(Object newValue) {
        // Calls made before onCreateView, or without a targetValue, return here without touching
        // any view.
        if ((targetValue != null) && (appIconView != null)) {
            if (targetValue.equals(newValue)) {
                appIconView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                widgetFrame.setVisibility(View.VISIBLE);
                try {
                    String key = getKey() + "_package";
                    selectedPackage = getSharedPreferences().getString(key, null);
                    // If the package is not installed, the exception is logged and appIconView
                    // keeps its previous drawable.
                    Drawable icon = getContext().getPackageManager().getApplicationIcon(selectedPackage);
                    appIconView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // INVISIBLE rather than GONE keeps the row's layout the same whichever value is
                // chosen.
                widgetFrame.setVisibility(View.INVISIBLE);
                appIconView.setVisibility(View.INVISIBLE);
                iconView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
