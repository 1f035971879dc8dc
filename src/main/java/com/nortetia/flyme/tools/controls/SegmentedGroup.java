/*
 * A RadioGroup that restyles its buttons as one joined segmented control. updateChildren gives
 * each child a text color list and a background state list built from tinted shape drawables, with
 * corner radii that CornerHelper picks from the child's position. It also pulls every child but
 * the last back by strokeWidth so neighbouring borders overlap. Styling runs after inflation and
 * again whenever setTintColor changes the color.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.nortetia.flyme.tools.R;

public class SegmentedGroup extends RadioGroup {
    private int tintColor;
    private int textColor = Color.WHITE;
    private int strokeWidth;
    /**
     * Boxed Float set in both constructors before CornerHelper is built, so it is never null when
     * read.
     */
    private Float cornerRadius;
    private CornerHelper cornerHelper;

    private Resources resources = getResources();

    /**
     * Built in code, the group uses resource defaults for border, radius and tint, and white
     * checked text.
     */
    public SegmentedGroup(Context context) {
        super(context);
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        strokeWidth = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        cornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);
        cornerHelper = new CornerHelper(cornerRadius);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        strokeWidth = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        cornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);
        // Attributes are read before CornerHelper is created so the XML corner radius reaches its
        // radii arrays.
        readAttributes(attrs);
        cornerHelper = new CornerHelper(cornerRadius);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.SegmentedGroup, 0, 0);

        try {
            strokeWidth = (int) attributes.getDimension(R.styleable.SegmentedGroup_segmentBorderWidth, getResources().getDimension(R.dimen.radio_button_stroke_border));
            cornerRadius = attributes.getDimension(R.styleable.SegmentedGroup_segmentCornerRadius, getResources().getDimension(R.dimen.radio_button_conner_radius));
            tintColor = attributes.getColor(R.styleable.SegmentedGroup_segmentTintColor, getResources().getColor(R.color.radio_button_selected_color));
            textColor = attributes.getColor(R.styleable.SegmentedGroup_segmentCheckedTextColor, getResources().getColor(android.R.color.white));

        } finally {
            attributes.recycle();
        }
    }

    /**
     * Every child must be a Button and both radio drawables must be GradientDrawables, or the
     * casts fail.
     */
    private void styleButton(View button) {

        int buttonCheckedRes = cornerHelper.getCheckedRes();
        int buttonUncheckedRes = cornerHelper.getUncheckedRes();

        // The first matching state wins, so a pressed button shows gray text whether checked or
        // not; unchecked text uses the tint and checked text uses textColor over the tinted fill.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked}
        };

        int[] colors = new int[]{
                Color.GRAY,
                tintColor,
                textColor
        };
        ColorStateList feedbackStateList = new ColorStateList(states, colors);
        ((Button) button).setTextColor(feedbackStateList);

        // mutate gives each button its own drawable state, so coloring one does not recolor others
        // loaded from the same resource.
        Drawable checked = resources.getDrawable(buttonCheckedRes).mutate();
        Drawable unchecked = resources.getDrawable(buttonUncheckedRes).mutate();

        ((GradientDrawable) checked).setColor(tintColor);
        ((GradientDrawable) checked).setStroke(strokeWidth, tintColor);
        ((GradientDrawable) unchecked).setStroke(strokeWidth, tintColor);

        ((GradientDrawable) checked).setCornerRadii(cornerHelper.getRadii(button));
        ((GradientDrawable) unchecked).setCornerRadii(cornerHelper.getRadii(button));

        // Checked buttons get the filled and stroked shape, unchecked ones only the tinted stroke,
        // both with the same position-based corners.
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_checked}, unchecked);
        stateList.addState(new int[]{android.R.attr.state_checked}, checked);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(stateList);
        } else {
            button.setBackgroundDrawable(stateList);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateChildren();
    }

    public void updateChildren() {
        // Each call replaces the layout params with fresh ones built from width, height and
        // weight, so the negative margin is never added twice, and any other margins on a child
        // are dropped. With strokeWidth 2, each child but the last gets a -2 right or bottom
        // margin, so the next border draws over it.
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            styleButton(child);
            // The last child keeps its own layout params; only the gaps between children are
            // closed.
            if (i == count - 1) {
                break;
            }
            RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) child.getLayoutParams();
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(params.width, params.height, params.weight);
            if (getOrientation() == HORIZONTAL) {
                lp.setMargins(0, 0, -strokeWidth, 0);
            } else {
                lp.setMargins(0, 0, 0, -strokeWidth);
            }
            child.setLayoutParams(lp);
        }
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        updateChildren();
    }

    /**
     * Picks the eight corner radii for a child from its index and the child count, as x and y
     * pairs for top-left, top-right, bottom-right and bottom-left in the order
     * GradientDrawable.setCornerRadii uses. Outer corners get the radius and inner corners the
     * 0.1dp minRadius, so a horizontal group rounds only the left edge of the first button and the
     * right edge of the last.
     */
    private class CornerHelper {
        private float[] firstRadii;
        private float[] middleRadii;
        private float[] lastRadii;
        private float[] allRadii;
        private float[] topRadii;
        private float[] bottomRadii;
        private float[] currentRadii;
        private final float minRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.1f, getResources().getDisplayMetrics());
        private float radius;
        private final int checkedRes = R.drawable.radio_checked;
        private final int uncheckedRes = R.drawable.radio_unchecked;

        public CornerHelper(float radius) {
            this.radius = radius;
            firstRadii = new float[]{this.radius, this.radius, minRadius, minRadius, minRadius, minRadius, this.radius, this.radius};
            lastRadii = new float[]{minRadius, minRadius, this.radius, this.radius, this.radius, this.radius, minRadius, minRadius};
            middleRadii = new float[]{minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius};
            allRadii = new float[]{this.radius, this.radius, this.radius, this.radius, this.radius, this.radius, this.radius, this.radius};
            topRadii = new float[]{this.radius, this.radius, this.radius, this.radius, minRadius, minRadius, minRadius, minRadius};
            bottomRadii = new float[]{minRadius, minRadius, minRadius, minRadius, this.radius, this.radius, this.radius, this.radius};
        }

        private int getChildCount() {
            return SegmentedGroup.this.getChildCount();
        }

        private int indexOfView(View view) {
            return SegmentedGroup.this.indexOfChild(view);
        }

        private int lastCount = -1;

        private int lastIndex = -1;

        /**
         * Recomputes only when count or index changed since the previous call. A single child gets
         * all corners rounded; with three horizontal children, index 0 gets firstRadii, 1 gets
         * middleRadii and 2 gets lastRadii, while vertical groups use topRadii and bottomRadii
         * instead.
         */
        private void updateRadii(int count, int index) {
            if (lastCount != count || lastIndex != index) {
                lastCount = count;
                lastIndex = index;
                if (lastCount == 1) {
                    currentRadii = allRadii;
                } else {
                    if (lastIndex == 0) {
                        currentRadii = getOrientation() == HORIZONTAL ? firstRadii : topRadii;
                    } else if (lastIndex == (lastCount - 1)) {
                        currentRadii = getOrientation() == HORIZONTAL ? lastRadii : bottomRadii;
                    } else {
                        currentRadii = middleRadii;
                    }
                }
            }
        }

        public int getUncheckedRes() {
            return uncheckedRes;
        }

        public int getCheckedRes() {
            return checkedRes;
        }

        /**
         * The returned array is one of the helper's own arrays, not a copy.
         */
        public float[] getRadii(View view) {
            updateRadii(getChildCount(), indexOfView(view));
            return currentRadii;
        }


    }


}
