/*
 * Keeps the chosen color in centerPaint, which is what the center circle draws and what getColor,
 * both listeners and the bar blend read. Each gesture is decided at its first touch: a press on
 * the center circle only tracks whether the finger is still inside and confirms on release, while
 * any other press picks a color at once and keeps picking as the finger moves. onDraw rebuilds the
 * bar gradient from the center color except for one draw after a bar pick or setColor. All
 * geometry is fixed pixels around (160,160), with no density scaling.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fixed 320x440 px view drawn around the point (160,160). It has a hue ring, a center circle
 * showing the current color, and a bar below that blends black, the current color and white.
 */
public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Told when a press that began on the center circle also ends there: the choice is confirmed.
     */
    public interface OnColorConfirmedListener {
        void onColorConfirmed(int color);
    }

    private OnColorConfirmedListener confirmedListener;

    /**
     * Called on every pick while dragging, not only at the end, and once more on a confirming
     * release.
     */
    private OnColorChangedListener listener;

    /**
     * Stops of the bar: 0 and 2 stay fixed and 1 is overwritten in onDraw with the center color.
     * Because bar picks skip that rebuild, a drag along the bar keeps blending against the color
     * the bar held when the drag began.
     */
    private int[] valueColors;

    private final int[] hueColors;

    /**
     * Its stroke width also sets the touch geometry in onTouchEvent, so changing it moves the
     * ring, the bar and their touch zones together.
     */
    private Paint hueRingPaint;

    private Paint centerPaint;

    private Paint bottomBarPaint;

    /**
     * Whether the bottom bar gradient follows the center color on the next draw
     */
    private boolean needsRedraw;

    /**
     * Whether the finger is inside the center circle during a center press; read only while
     * centerPressed is set.
     */
    private boolean centerHighlighted;

    /**
     * Set at the first touch when it lands on the center, which blocks ring and bar picks for the
     * rest of that gesture; cleared on release.
     */
    private boolean centerPressed;

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0xFFFFFFFF);
    }

    public ColorPickerView(Context context, int color) {
        this(context, null, color);
    }

    private ColorPickerView(Context context, AttributeSet attrs, int color) {
        super(context, attrs);
        // Red appears at both ends so the sweep closes without a seam. Seven stops give six
        // equal hue segments.
        this.hueColors = (new int[]{
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
        });

        // The sweep is centered at (0,0) because onDraw translates the canvas to (160,160); null
        // positions spread the stops evenly, matching how getHueColor divides 0..1, so a ring
        // touch picks the color drawn under the finger.
        Shader hueRingShader = new SweepGradient(0, 0, hueColors, null);
        hueRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hueRingPaint.setShader(hueRingShader);
        hueRingPaint.setStyle(Paint.Style.STROKE);
        // With a stroke of 100 the ring's center line sits at radius 160 - 50 = 110, so the
        // ring covers radius 60 to 160.
        hueRingPaint.setStrokeWidth(100);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(color);
        // The stroke width only matters for the outline drawn in STROKE style while the center is
        // pressed, which it places at radius 35.
        centerPaint.setStrokeWidth(5);

        valueColors = (new int[]{
                0xFF000000, color, 0xFFFFFFFF
        });

        bottomBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomBarPaint.setStrokeWidth(20);

        // Makes the first draw build the bar gradient.
        needsRedraw = true;
    }

    /**
     * Linear blend of one channel. For example, start=0, end=255, fraction=0.5 gives
     * round(127.5) = 128.
     */
    private int lerpChannel(int start, int end, float fraction) {
        // Fraction 0 gives start and 1 gives end; nothing clamps here, so callers pass values in
        // 0..1.
        return Math.round((end - start) * fraction) + start;
    }

    /**
     * Maps 0..1 along the stops. With 7 stops, 0.25 scales to 1.5, which is halfway between
     * colors[1] and colors[2].
     */
    private int getHueColor(int[] colors, float value) {
        int index;
        int color;
        // The end cases also keep index + 1 in range: with 7 stops, value 1 would scale to index 6
        // and read a stop past the end.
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
            // The gradient spans x -100 to 100, and CLAMP extends its end colors beyond that.
            Shader shader = new LinearGradient(-100f, 0f, 100f, 0f, valueColors, null, Shader.TileMode.CLAMP);
            bottomBarPaint.setShader(shader);
        }

        canvas.drawOval(new RectF(-width, -width, width, width), hueRingPaint);
        // Radius 30 matches the center hit test in onTouchEvent.
        canvas.drawCircle(0, 0, 30, centerPaint);
        width *= 1.8f;
        // The bar spans y 198 to 228 after the translation, that is 358 to 388 in view pixels,
        // inside the 440 px height.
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
        // Measure specs are ignored, so the parent's limits never shrink the view.
        setMeasuredDimension(320, 440);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are shifted to the same origin onDraw uses.
        float x = event.getX() - 160;
        float y = event.getY() - 160;
        // A touch within 30 px of the center counts as the center circle.
        boolean inCenter = Math.sqrt(x * x + y * y) <= 30;
        float ringRadius = 160 - hueRingPaint.getStrokeWidth() * 0.5f;
        // hbWidth (198) is both the bar's half-width and the y at which touches switch from the
        // ring to the bar.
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

                    // x 0 falls in the right half with value 0, giving the center color itself.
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
                    notifyColorChanged();
                    // Keeps the bar gradient fixed, so dragging along the bar does not reshape
                    // the bar under the finger.
                    needsRedraw = false;
                    invalidate();
                } else if (y < hbWidth) {
                    // atan2 gives -π..π, which divided by 2π is -0.5..0.5 and is shifted into
                    // 0..1. Straight below the center gives 0.25.
                    float radian = (float) Math.atan2(y, x) / 6.283185F;
                    // For example, a touch straight above the center gives -0.25, shifted to 0.75.
                    if (radian < 0.0) {
                        radian += 1.0f;
                    }

                    centerPaint.setColor(getHueColor(hueColors, radian));
                    notifyColorChanged();
                    invalidate();
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The choice is confirmed only when the press both started and ended inside
                // the center circle.
                if (centerPressed) {
                    // Cleared before the listeners run; a release outside the circle ends the
                    // press without any callback.
                    centerPressed = false;
                    if (inCenter) {
                        notifyColorChanged();
                        if (confirmedListener != null) {
                            confirmedListener.onColorConfirmed(centerPaint.getColor());
                        }
                    }
                    invalidate();
                }
                break;
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true;
    }

    private void notifyColorChanged() {
        if (listener != null) {
            listener.onColorChanged(centerPaint.getColor());
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setOnColorConfirmedListener(OnColorConfirmedListener listener) {
        this.confirmedListener = listener;
    }

    public int getColor() {
        return centerPaint.getColor();
    }

    /**
     * Listeners are not called for a color set here.
     */
    public void setColor(int color) {
        centerPaint.setColor(color);
        // Keeps the bar gradient unchanged for this redraw.
        needsRedraw = false;
        invalidate();
    }
}
