package com.nortetia.flyme.tools.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.WindowManager;

/**
 * One-hand mode from system_server: the screen's content is moved down by a top overscan of
 * two fifths of the display height, and put back by clearing it.
 */
public class WindowMoveHelper {
    private final Context context;
    private final Handler handler;
    /** Run on the handler after each move or restore; may be null. */
    private final Runnable onChange;
    private boolean moved;

    public WindowMoveHelper(Context context, Handler handler, Runnable onChange) {
        this.context = context;
        this.handler = handler;
        this.onChange = onChange;
    }

    public boolean isMoved() {
        return moved;
    }

    public void windowMoveIfNeed() {
        if (!moved) {
            Point size = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
            setTopOverscan(size.y * 2 / 5);
            moved = true;
        }
    }

    public void windowNormalIfNeed() {
        if (moved) {
            setTopOverscan(0);
            moved = false;
        }
    }

    private void setTopOverscan(final int top) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object windowManager = Class.forName("android.view.WindowManagerGlobal")
                            .getMethod("getWindowManagerService").invoke(null);
                    windowManager.getClass().getMethod("setOverscan", int.class, int.class, int.class, int.class,
                            int.class).invoke(windowManager, 0, 0, top, 0, 0);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (onChange != null) {
                    onChange.run();
                }
            }
        });
    }
}
