/*
 * moved records whether the shifted overscan is in force, so the two public methods call the
 * window manager only when the state would change. moved follows the success of setOverscanTop: a
 * failed move leaves it false and a failed restore leaves it true, so the restore is tried again
 * on the next call.
 */
package com.nortetia.flyme.tools.utils;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * One-hand mode for the home key: moves the whole screen content down by a third of the display
 * height through the window manager's overscan of display 0, and back. Runs in system_server.
 */
public class WindowMoveHelper {
    private final Context context;
    private final Handler handler;
    /** Run after each move or restore; may be null. */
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
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For a display 1920 px tall, the top overscan becomes 640 px.
            moved = setOverscanTop(metrics.heightPixels / 3);
        }
    }

    public void windowNormalIfNeed() {
        if (moved) {
            moved = !setOverscanTop(0);
        }
    }

    private boolean setOverscanTop(int top) {
        try {
            Object wm = Class.forName("android.view.WindowManagerGlobal")
                    .getMethod("getWindowManagerService").invoke(null);
            wm.getClass().getMethod("setOverscan", int.class, int.class, int.class, int.class, int.class)
                    .invoke(wm, 0, 0, top, 0, 0);
        } catch (Throwable t) {
            Log.w("WindowMoveHelper", "setOverscan " + top, t);
            return false;
        }
        if (onChange != null) {
            // The callback is posted rather than run, so it runs on the handler's thread after
            // this returns; a non-null onChange needs a non-null handler.
            handler.post(onChange);
        }
        return true;
    }
}
