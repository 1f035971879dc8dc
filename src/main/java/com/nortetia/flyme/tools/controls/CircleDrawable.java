/*
 * Draws its color as an anti-aliased filled oval that fills the current bounds, a circle when the
 * bounds are square, instead of the plain rectangle a ColorDrawable paints.
 */
package com.nortetia.flyme.tools.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class CircleDrawable extends ColorDrawable {

    public CircleDrawable(int color){
        super(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = getBounds();
        paint.setColor(this.getColor());
        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, paint);
    }
}
