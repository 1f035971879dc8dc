/*
 * Wraps another drawable and paints a count badge over its top-right corner. draw sizes the base
 * to this drawable's bounds and paints it. When the count is positive, it places either the
 * overlay drawable or a filled circle, then centres the count text in the resulting badge
 * rectangle. Intrinsic and minimum sizes come from the base drawable. The setters only store
 * values, and those values take effect at the next draw.
 */
package com.nortetia.flyme.tools.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {
    private final Paint paint;
    private Drawable baseDrawable;

    private int count = 0;
    private int textColor = Color.WHITE;
    private int badgeColor = Color.RED;
    /**
     * Fraction of the bounds height used as the circle radius. 0.15 is also the reference scale
     * for the overlay, so the default draws the overlay at its intrinsic size.
     */
    private float radiusRatio = 0.15f;
    private boolean showOnEmpty = false;
    private boolean useStroke = false;
    private int alpha = 255;

    private Drawable overlay;

    public BadgeDrawable(Drawable baseDrawable) {
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.baseDrawable = baseDrawable;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // The base is drawn first, in this drawable's bounds, so that the badge paints over it.
        baseDrawable.setBounds(r);
        baseDrawable.draw(canvas);
        if (count > 0) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            textPaint.setAntiAlias(true);
            textPaint.setColor(badgeColor);
            // For example, a height of 100 with the default ratio gives a radius of 15.
            float radius = r.height() * radiusRatio;
            // Scales the overlay relative to the default ratio. A radiusRatio of 0.3 gives 2, so
            // the overlay is drawn at twice its intrinsic size.
            float ratio = radiusRatio / 0.15f;
            Rect badgeBounds;
            if (overlay != null) {
                int width = (int) (overlay.getIntrinsicWidth() * ratio);
                int height = (int) (overlay.getIntrinsicHeight() * ratio);
                radius = Math.min(width, height) / 2f;
                // A quarter of the overlay's width extends past the right edge and a quarter of
                // its height sits above the top, so the badge overhangs the bounds. For a width of
                // 40, left is right minus 30.
                int left = (int) (r.right - width * 0.75f);
                int top = (int) (r.top - height / 4f);
                overlay.setBounds(left, top, left + width, top + height);
                overlay.draw(canvas);
                badgeBounds = overlay.getBounds();
            } else {
                // The centre lies half a radius inside the top-right corner, so the circle
                // overhangs the right and top edges by half a radius.
                canvas.drawCircle(r.right - radius / 2, r.top + radius / 2, radius, textPaint);
                // This square of side 2r has the same centre as the circle: right - 1.5r + r =
                // right - 0.5r, and top - 0.5r + r = top + 0.5r.
                int left = (int) (r.right - 1.5f * radius);
                int top = (int) (r.top - radius / 2f);
                badgeBounds = new Rect(left, top, (int) (left + 2 * radius), (int) (top + 2 * radius));
            }
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Text shrinks as the digit count grows. With radius 15, one digit gives size 18, two
            // digits give 15, and "99+" gives 12.
            textPaint.setTextSize((int) (radius * (count > 99 ? 0.825f : count > 9 ? 1.0f : 1.25f)));
            String countStr = "" + (count > 99 ? "99+" : count);
            textPaint.setColor(textColor);
            // Baseline that roughly centres the text vertically inside the badge
            Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
            // Exact centring would use half of this sum. Example: badge top -5, bottom 25, fm.top
            // -19, fm.bottom 5 give a sum of 34, so y is 16 here instead of 17.
            int y = (int) ((badgeBounds.bottom + badgeBounds.top - fm.bottom - fm.top) * 0.4725f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(countStr, badgeBounds.centerX(), y, textPaint);
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public void setShowOnEmpty(boolean showOnEmpty) {
        this.showOnEmpty = showOnEmpty;
    }

    @Override
    public int getIntrinsicHeight() {
        return baseDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return baseDrawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return baseDrawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return baseDrawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the base drawable's opacity is.
        return PixelFormat.TRANSLUCENT;
    }

    public void setRadiusRatio(float radiusRatio) {
        this.radiusRatio = radiusRatio;
    }

    public void setBadgeColor(int badgeColor) {
        this.badgeColor = badgeColor;
    }

    public void setOverlay(Drawable overlay) {
        this.overlay = overlay;
    }

    public void setUseStroke(boolean useStroke) {
        this.useStroke = useStroke;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // The value is kept in the field so getAlpha can report it, and it is also applied to the
        // paint.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
    }
}
