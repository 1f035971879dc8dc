/*
 * Places every child over the whole container and scales each by the same factor, with a Position
 * that sets where the scaled content sits vertically. Children are measured at the width divided
 * by scale, so once scaled they span the container's width again, and onLayout widens their bounds
 * to match while shifting them up or down. setScale and setPosition request a new layout only when
 * the value changes. position starts as null, so setPosition must be called before the first
 * layout, because the switch in onLayout needs a value.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleContainer extends ViewGroup {
    private float scale = 1F;

    private Position position;

    public ScaleContainer(Context context) {
		super(context);
	}

    public ScaleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleContainer(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 0 to 4 map to TOP through BOTTOM, and any other value gives TOP.
     */
    public static Position toPosition(int value) {
        switch (value) {
            case 0:
                return Position.TOP;
            case 1:
                return Position.ABOVE;
            case 2:
                return Position.CENTER;
            case 3:
                return Position.LOWER;
            case 4:
                return Position.BOTTOM;
            default:
                return Position.TOP;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, which start at 0,0.
        r -= l;
        b -= t;
        l = 0;
        t = 0;
        for (int i = 0, N = getChildCount(); i < N; i ++) {
            View child = getChildAt(i);
            int w = r - l;
            // Scaling pivots on the child's center, so with w 300 and scale 0.5 the child is laid
            // out from -150 to 450 and appears from 0 to 300.
            int dx = Math.round((w / scale - w) / 2);

            int h = b - t;
            // With h 400 and scale 0.5, dy is 100 and the 400 tall child shrinks to 200 around its
            // center: CENTER shows it at 100 to 300, TOP shifts it up to 0 to 200, BOTTOM shifts
            // it down to 200 to 400, and ABOVE and LOWER move half as far.
            int dy = Math.round(h * (1 - scale) / 2);
            switch (position) {
                case TOP:
                    child.layout(l - dx, t - dy, r + dx, b - dy);
                    break;
                case ABOVE:
                    child.layout(l - dx, t - dy / 2, r + dx, b - dy / 2);
                    break;
                case CENTER:
                    child.layout(l - dx, t, r + dx, b);
                    break;
                case LOWER:
                    child.layout(l - dx, t + dy / 2, r + dx, b + dy / 2);
                    break;
                case BOTTOM:
                    child.layout(l - dx, t + dy, r + dx, b + dy);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int width = Math.round(w / scale);

        for (int i = 0, N = getChildCount(); i < N; i++) {
            View v = getChildAt(i);
            v.setScaleX(scale);
            v.setScaleY(scale);
            // The width keeps the parent's mode and the height spec passes through unchanged, but
            // onLayout still gives each child the full height.
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
            v.measure(widthSpec, heightMeasureSpec);
        }

        setMeasuredDimension(w, MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setPosition(Position position) {
        if (this.position != position) {
            this.position = position;
            this.requestLayout();
        }
    }

    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            this.requestLayout();
        }
    }

    public enum Position {
        TOP,
        ABOVE,
        CENTER,
        LOWER,
        BOTTOM
    }
}
