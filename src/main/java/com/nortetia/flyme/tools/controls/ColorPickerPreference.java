package com.nortetia.flyme.tools.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.ColorUtils;

import java.util.regex.Pattern;

/**
 * Dialog preference that saves its color as a hex string under its key. The dialog shows a color
 * wheel and an editable hex field.
 */
public class ColorPickerPreference extends DialogPreference {
    /**
     * Fixed 320x440 px view drawn around the point (160,160). It has a hue ring, a center circle
     * showing the current color, and a bar below that blends black, the current color and white.
     */
    private static class ColorWheelView extends View {
        private OnColorChangedListener listener;

        private int[] valueColors;

        private final int[] hueColors;

        private Paint hueRingPaint;

        private Paint centerPaint;

        private Paint bottomBarPaint;

        /**
         * Whether the bottom bar gradient follows the center color on the next draw
         */
        private boolean needsRedraw;

        private boolean centerHighlighted;

        private boolean centerPressed;

        ColorWheelView(Context context, OnColorChangedListener l, int color) {
            super(context);
            this.listener = l;
            // Red appears at both ends so the sweep closes without a seam. Seven stops give six
            // equal hue segments.
            this.hueColors = (new int[]{
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
            });

            Shader hueRingShader = new SweepGradient(0, 0, hueColors, null);
            hueRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            hueRingPaint.setShader(hueRingShader);
            hueRingPaint.setStyle(Paint.Style.STROKE);
            // With a stroke of 100 the ring's center line sits at radius 160 - 50 = 110, so the
            // ring covers radius 60 to 160.
            hueRingPaint.setStrokeWidth(100);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(color);
            centerPaint.setStrokeWidth(5);

            valueColors = (new int[]{
                    0xFF000000, color, 0xFFFFFFFF
            });

            bottomBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bottomBarPaint.setStrokeWidth(20);

            needsRedraw = true;
        }

        /**
         * Linear blend of one channel. For example, p0=0, p1=255, p2=0.5 gives round(127.5) = 128.
         */
        private int lerpChannel(int p0, int p1, float p2) {
            return Math.round((float) (p1 - p0) * p2) + p0;
        }

        /**
         * Maps 0..1 along the stops. With 7 stops, 0.25 scales to 1.5, which is halfway between
         * colors[1] and colors[2].
         */
        private int getHueColor(int[] colors, float value) {
            int index;
            int color;
            if (value <= 0f) {
                color = colors[0];
            } else if (value >= 1f) {
                color = colors[colors.length - 1];
            } else {
                value = (colors.length - 1) * value;
                index = (int) value;
                value -= index;
                color = colors[index];
                // From here on, index holds the next stop's color rather than a position.
                index = colors[index + 1];
                color = Color
                        .argb(lerpChannel(Color.alpha(color), Color.alpha(index), value),
                                lerpChannel(Color.red(color), Color.red(index), value), lerpChannel(
                                Color.green(color), Color.green(index), value), lerpChannel(
                                Color.blue(color), Color.blue(index), value));
            }
            return color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Ring radius is 110. After the 1.8 scale, the bar starts 198 px below the center and
            // is 30 px tall.
            float width = 160 - hueRingPaint.getStrokeWidth() * 0.5f;
            canvas.translate(160, 160);
            int centerColor = centerPaint.getColor();

            // The bar gradient is rebuilt around the center color unless the last change came from
            // the bar itself or from setColor.
            if (needsRedraw) {
                valueColors[1] = centerColor;
                Shader shader = new LinearGradient(-100f, 0f, 100f, 0f, valueColors, null, Shader.TileMode.CLAMP);
                bottomBarPaint.setShader(shader);
            }

            canvas.drawOval(new RectF(-width, -width, width, width), hueRingPaint);
            canvas.drawCircle(0, 0, 30, centerPaint);
            width *= 1.8f;
            canvas.drawRect(new RectF(-width, width, width, width + 30), bottomBarPaint);

            // While the center is held, an outline ring is drawn at full alpha if the finger is
            // inside and half alpha if outside. Afterwards the style and original color (with its
            // alpha) are restored.
            if (centerPressed) {
                centerPaint.setStyle(Paint.Style.STROKE);
                if (centerHighlighted) {
                    centerPaint.setAlpha(255);
                } else {
                    centerPaint.setAlpha(128);
                }

                canvas.drawCircle(0, 0, 30 + centerPaint.getStrokeWidth(), centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(centerColor);
            }

            // Only one draw skips the rebuild; later draws follow the center color again.
            needsRedraw = true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(320, 440);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - 160;
            float y = event.getY() - 160;
            // A touch within 30 px of the center counts as the center circle.
            boolean inCenter = Math.sqrt(x * x + y * y) <= 30;
            float ringRadius = 160 - hueRingPaint.getStrokeWidth() * 0.5f;
            float hbWidth = ringRadius * 1.8f;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    centerPressed = inCenter;
                    if (inCenter) {
                        centerHighlighted = true;
                        invalidate();
                        break;
                    }
                    // a press outside the center picks a color right away
                case MotionEvent.ACTION_MOVE:
                    if (centerPressed) {
                        if (centerHighlighted != inCenter) {
                            centerHighlighted = inCenter;
                            invalidate();
                        }
                    } else if (y >= hbWidth) {
                        if (x < -hbWidth) {
                            x = -hbWidth;
                        }
                        if (x > hbWidth) {
                            x = hbWidth;
                        }
                        int start;
                        int end;
                        float value;

                        if (x < 0) {
                            start = valueColors[0];
                            end = valueColors[1];
                            // Left half blends black to the center color, right half blends center
                            // color to white. For example, x = -99 gives value 0.5, midway between
                            // black and the color.
                            value = (x + hbWidth) / hbWidth;
                        } else {
                            start = valueColors[1];
                            end = valueColors[2];
                            value = x / hbWidth;
                        }
                        int a = lerpChannel(Color.alpha(start), Color.alpha(end), value);
                        int r = lerpChannel(Color.red(start), Color.red(end), value);
                        int g = lerpChannel(Color.green(start), Color.green(end), value);
                        int b = lerpChannel(Color.blue(start), Color.blue(end), value);
                        centerPaint.setColor(Color.argb(a, r, g, b));
                        listener.onColorChanged(centerPaint.getColor(), false);
                        // Keeps the bar gradient fixed, so dragging along the bar does not reshape
                        // the bar under the finger.
                        needsRedraw = false;
                        invalidate();
                    } else if (y < hbWidth) {
                        // atan2 gives -π..π, which divided by 2π is -0.5..0.5 and is shifted into
                        // 0..1. Straight below the center gives 0.25.
                        float radian = (float) Math.atan2(y, x) / 6.283185F;
                        if (radian < 0.0) {
                            radian += 1.0f;
                        }

                        centerPaint.setColor(getHueColor(hueColors, radian));
                        listener.onColorChanged(centerPaint.getColor(), false);
                        invalidate();
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The choice is confirmed only when the press both started and ended inside
                    // the center circle.
                    if (centerPressed) {
                        centerPressed = false;
                        if (inCenter) {
                            listener.onColorChanged(centerPaint.getColor(), true);
                        }
                        invalidate();
                    }
                    break;
            }
            return true;
        }

        public int getColor() {
            return centerPaint.getColor();
        }

        public void setColor(int color) {
            centerPaint.setColor(color);
            // Keeps the bar gradient unchanged for this redraw.
            needsRedraw = false;
            invalidate();
        }
    }

    public interface OnColorChangedListener {
        /**
         * @param value    the picked color
         * @param finished whether the choice is confirmed
         */
        void onColorChanged(int value, boolean finished);
    }

    private EditText hexInput;
    private int color = 0xFFFFFFFF;
    private ColorWheelView colorWheel;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default is read raw from android:defaultValue. Unparsable text keeps white.
        String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "defaultValue");
        color = ColorUtils.parseColorSafe(value, color);
        setIcon(new CircleDrawable(color));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ImageView img = (ImageView) view.findViewById(android.R.id.icon);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
        layout.width = DensityUtils.dpToPx(getContext(), 32);
        layout.height = DensityUtils.dpToPx(getContext(), 32);
        layout.rightMargin = DensityUtils.dpToPx(getContext(), 12);
        img.setLayoutParams(layout);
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
            String value = ColorUtils.colorToHex(color);
            // Listeners receive the hex string, which is also the form that is stored.
            if (callChangeListener(value)) {
                SharedPreferences.Editor editor = getEditor();
                editor.putString(getKey(), value);
                editor.commit();
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        OnColorChangedListener listener = new OnColorChangedListener() {
            @Override
            public void onColorChanged(int value, boolean finished) {
                color = value;
                setIcon(new CircleDrawable(color));
                // The hex field stays disabled until the wheel reports its first change.
                hexInput.setEnabled(true);
                // This fires afterTextChanged, which calls colorWheel.setColor with the same
                // color. setColor does not notify this listener, so the loop stops there.
                hexInput.setText(ColorUtils.colorToHex(color));
                if (finished) {
                    // A confirmed center tap saves as if the positive button were pressed, then
                    // closes the dialog.
                    onDialogClosed(true);
                    getDialog().dismiss();
                }
            }
        };

        LinearLayout layout = new LinearLayout(getContext());
        layout.setPadding(10, 10, 10, 10);
        layout.setOrientation(LinearLayout.VERTICAL);
        colorWheel = new ColorWheelView(getContext(), listener, color);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        colorWheel.setLayoutParams(layoutParams);
        layout.addView(colorWheel);

        hexInput = new EditText(getContext());
        hexInput.setLayoutParams(layoutParams);
        hexInput.setEnabled(false);
        String hex = ColorUtils.colorToHex(color);
        hexInput.setText(hex);
        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String colorString = s.toString();
                // A missing '#' is added. Only 8 hex digits (ARGB) are accepted, so "80FF0000"
                // becomes "#80FF0000", and partial input is ignored until it is complete.
                if (colorString.indexOf('#') == -1) {
                    colorString = "#" + colorString;
                }
                if (Pattern.compile("#[0-9a-fA-F]{8}").matcher(colorString).matches()) {
                    colorString = colorString.toUpperCase();
                    color = ColorUtils.parseColorSafe(colorString, 0xFFFFFFFF);
                    colorWheel.setColor(color);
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
                // Tapping the dialog background hides the keyboard and resets the field to the
                // wheel's color.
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
            // Restoring reads the persisted string. A preference that does not persist gets white.
            color = ColorUtils.parseColorSafe(shouldPersist() ? getPersistedString("#FFFFFFFF") : "#FFFFFFFF", 0xFFFFFFFF);
        } else {
            if (defaultValue != null) {
                color = ColorUtils.parseColorSafe(defaultValue.toString(), 0xFFFFFFFF);
            }
        }

        setIcon(new CircleDrawable(color));
    }

    public String getColorHex() {
        return ColorUtils.colorToHex(color);
    }

    public void setColorFromHex(String hex) {
        if (hex != null) {
            // On unparsable text the color is left unchanged.
            try {
                color = Color.parseColor(hex);
            } catch (Throwable e) {
            }
        }
    }
}
