package com.meizu.flyme.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/** Test stand-in for the launcher's folder view. */
public class FolderIcon extends FrameLayout {
    public FolderIcon(Context context) {
        super(context);
    }

    public void setTextVisible(boolean visible) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
