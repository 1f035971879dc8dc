/*
 * A dialog preference that edits an integer between minValue and maxValue through a seek bar
 * running from 0 to 100. progressToValue and setRawValue convert between bar progress and value,
 * while currentValue holds the value as the dialog is used. formatValue renders it divided by
 * divisor with a DecimalFormat pattern plus an optional prefix and suffix. The stored int is read
 * when the dialog view is built and written only when the dialog closes with the positive button.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.tools.R;

import java.text.DecimalFormat;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView valueView;
    private TextView messageView;

    private String dialogMessage;
    private String unitSuffix;
    private String unitPrefix;

    private Context context;

    private int minValue;
    private int maxValue;
    private int divisor;
    private int defaultValue;
    private int currentValue = 0;

    private DecimalFormat formatter;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // dialogMessage and defaultValue are read straight from the android namespace attributes,
        // and this default is the fallback whenever nothing is stored.
        dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);

        unitSuffix = ta.getString(R.styleable.SeekBarPreference_seekSuffix);
        unitPrefix = ta.getString(R.styleable.SeekBarPreference_seekPrefix);
        minValue = ta.getInt(R.styleable.SeekBarPreference_seekMin, 0);
        maxValue = ta.getInt(R.styleable.SeekBarPreference_seekMax, 100);
        divisor = ta.getInt(R.styleable.SeekBarPreference_seekDivisor, 1);

        String format = ta.getString(R.styleable.SeekBarPreference_seekFormat);
        // Without seekFormat the pattern "0" shows whole numbers only.
        if (format == null) {
            format = "0";
        }
        formatter = new DecimalFormat(format);

        ta.recycle();
    }

    /**
     * With persisted true the stored int is formatted and value is only its fallback; otherwise
     * value itself is formatted. The division is done in float so fractions survive, e.g. 125 with
     * divisor 10 and pattern "0.0" gives "12.5" before the prefix and suffix are added.
     */
    private String formatValue(int value, boolean persisted) {
        int val = persisted ? getPersistedInt(value) : value;
        String text = formatter.format(val * 1.0f / divisor);
        if (unitPrefix != null) {
            text = unitPrefix + text;
        }
        if (unitSuffix != null) {
            text += unitSuffix;
        }
        return text;
    }

    /**
     * Maps progress 0..100 linearly onto minValue..maxValue and rounds, e.g. min 10, max 50 and
     * progress 25 give 10 + round(40 * 25 / 100) = 20.
     */
    private int progressToValue(int progress) {
        return minValue + Math.round((maxValue - minValue) * progress / 100f);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /**
     * Takes a bar progress, not a value; the bar itself moves only once the dialog view exists.
     */
    public void setValue(int progress) {
        currentValue = progressToValue(progress);
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    public void setRawValue(int value) {
        // Inverse of progressToValue, truncated to int: value 20 with min 10 and max 50 gives
        // progress 25.
        int progress = (int) (100f * (value - minValue) / (maxValue - minValue));
        setValue(progress);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        float progress = 100f * (currentValue - minValue) / (maxValue - minValue);
        // The label is set here too, as a progress equal to the bar's 0 fires no change.
        valueView.setText(formatValue(currentValue, false));
        seekBar.setProgress((int) progress);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int dp = DensityUtils.dp(getContext().getResources(), 3.0F);
        layout.setPadding(dp, dp, dp, dp * 7);

        // Create elements
        messageView = new TextView(context);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        }
        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Reloading the stored value each time the dialog view is built drops a position left over
        // from a cancelled dialog.
        if (shouldPersist()) {
            currentValue = getPersistedInt(defaultValue);
        }

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only the positive button stores the value and then notifies the listener; the value is
        // persisted before the listener runs, and the listener's return value is ignored.
        if (positiveResult) {
            if (shouldPersist()) {
                persistInt(currentValue);
            }
            callChangeListener(currentValue);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Also fires from setProgress when the dialog opens with a progress other than 0.
        currentValue = progressToValue(value);
        valueView.setText(formatValue(currentValue, false));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // Restoring reads the stored int with the XML default as fallback, or 0 when not
        // persisting; otherwise the passed default must be an Integer.
        if (restoreValue) {
            currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            currentValue = (Integer) defaultValue;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Formats the stored value, using the given value only when nothing is stored.
     */
    public String getFormattedValue(int value) {
        return formatValue(value, true);
    }

}
