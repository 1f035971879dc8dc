/*
 * Lets the user pick an ARGB color in a dialog and stores it as a hex string under the preference
 * key. The current color is shown as a circular icon that is moved into the row's widget frame.
 * The color field feeds the icon, the dialog's starting wheel and hex text, and getColorHex.
 * Inside the dialog the wheel and the hex EditText update each other: moving the wheel rewrites
 * the text and previews the icon, and valid 8-digit text moves the wheel. Only a positive close,
 * whether from the button or from the wheel's confirm callback, copies the wheel color into color
 * and persists it.
 */
package com.nortetia.flyme.tools.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.widget.ColorPickerView;

import java.util.regex.Pattern;

public class ColorPickerPreference extends DialogPreference {
    private EditText hexInput;
    private int color = Color.WHITE;
    /**
     * Recreated each time the dialog is built; onDialogClosed reads it, so that method must not
     * run before onPrepareDialogBuilder.
     */
    private ColorPickerView colorWheel;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the raw android:defaultValue text and passes color (white) as the fallback for
        // text that parseColorSafe cannot use.
        String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "defaultValue");
        color = ColorUtils.parseColorSafe(value, color);
        setIcon(new CircleDrawable(color));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ImageView img = (ImageView) view.findViewById(android.R.id.icon);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
        // Makes the icon 32dp square with a 12dp gap on its right, converted to pixels for the
        // current density.
        params.width = DensityUtils.dpToPx(getContext(), 32);
        params.height = DensityUtils.dpToPx(getContext(), 32);
        params.rightMargin = DensityUtils.dpToPx(getContext(), 12);
        img.setLayoutParams(params);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout widgetLayout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        widgetLayout.setVisibility(View.VISIBLE);
        widgetLayout.setOrientation(LinearLayout.HORIZONTAL);
        ((ViewGroup) img.getParent()).removeView(img);
        widgetLayout.addView(img, 0);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            color = colorWheel.getColor();
            setIcon(new CircleDrawable(color));
            // The listener sees the hex string, not the int, and the hex string is what gets
            // stored.
            String value = ColorUtils.colorToHex(color);
            if (callChangeListener(value)) {
                SharedPreferences.Editor editor = getEditor();
                editor.putString(getKey(), value);
                // commit() writes synchronously instead of in the background.
                editor.commit();
            }
        } else {
            // color changes only on a positive close, so cancelling puts back its icon.
            setIcon(new CircleDrawable(color));
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        ColorPickerView.OnColorChangedListener listener = new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int value) {
                setIcon(new CircleDrawable(value));
                // The text field stays disabled until the wheel first reports a change.
                hexInput.setEnabled(true);
                hexInput.setText(ColorUtils.colorToHex(value));
            }
        };

        LinearLayout layout = new LinearLayout(getContext());
        // setPadding takes raw pixels, so this padding does not scale with density.
        layout.setPadding(10, 10, 10, 10);
        layout.setOrientation(LinearLayout.VERTICAL);
        colorWheel = new ColorPickerView(getContext(), color);
        colorWheel.setOnColorChangedListener(listener);
        colorWheel.setOnColorConfirmedListener(new ColorPickerView.OnColorConfirmedListener() {
            @Override
            public void onColorConfirmed(int value) {
                // Stores and persists the wheel color before the dialog is dismissed, so
                // confirming on the wheel acts like pressing the positive button.
                onDialogClosed(true);
                getDialog().dismiss();
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        colorWheel.setLayoutParams(layoutParams);
        layout.addView(colorWheel);

        hexInput = new EditText(getContext());
        hexInput.setLayoutParams(layoutParams);
        hexInput.setEnabled(false);
        hexInput.setText(ColorUtils.colorToHex(color));
        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String colorString = s.toString();
                // A missing '#' is added at the front, so "ff112233" becomes "#ff112233". Text
                // with a '#' elsewhere, such as "ff#112233", is left unchanged and fails the
                // pattern below.
                if (colorString.indexOf('#') == -1) {
                    colorString = "#" + colorString;
                }
                // Only exactly eight hex digits after '#' move the wheel. Input such as "#112233"
                // (six digits) or partial typing leaves the wheel where it is.
                if (Pattern.compile("#[0-9a-fA-F]{8}").matcher(colorString).matches()) {
                    colorString = colorString.toUpperCase();
                    colorWheel.setColor(ColorUtils.parseColorSafe(colorString, Color.WHITE));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Tapping the layout hides the keyboard and rewrites the text from the wheel,
                // replacing any partial or invalid input.
                hexInput.setText(ColorUtils.colorToHex(colorWheel.getColor()));
            }
        });
        layout.addView(hexInput);
        layout.setId(android.R.id.widget_frame);
        builder.setView(layout);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        if (restorePersistedValue) {
            // When the preference does not persist, the literal white string is parsed instead, so
            // color becomes white.
            color = ColorUtils.parseColorSafe(shouldPersist() ? getPersistedString("#FFFFFFFF") : "#FFFFFFFF", Color.WHITE);
        } else {
            if (defaultValue != null) {
                // A null default keeps the color the constructor set.
                color = ColorUtils.parseColorSafe(defaultValue.toString(), Color.WHITE);
            }
        }

        setIcon(new CircleDrawable(color));
    }

    public String getColorHex() {
        return ColorUtils.colorToHex(color);
    }

    public void setColorFromHex(String hex) {
        if (hex != null) {
            try {
                // Invalid hex is swallowed and color stays unchanged; neither the icon nor the
                // stored value is updated here.
                color = Color.parseColor(hex);
            } catch (Throwable e) {
            }
        }
    }
}
