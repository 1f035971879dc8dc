/*
 * setTextVisibility maps false to INVISIBLE rather than GONE, so the view keeps its layout space
 * while hidden; draw only defers to TextView.
 */
package com.meizu.flyme.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/** Test stand-in for the older launcher's icon view. */
public class BubbleTextView extends TextView {
    public BubbleTextView(Context context) {
        super(context);
    }

    public void setTextVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
