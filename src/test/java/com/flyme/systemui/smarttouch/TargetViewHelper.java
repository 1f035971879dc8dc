/*
 * processUserGesture only records its gesture in stockHandled, so a test can see whether the stock
 * path ran and with which gesture. MoveHelper holds one flag: windowMoveIfNeed sets it,
 * windowNormalIfNeed clears it and isMoved reads it.
 */
package com.flyme.systemui.smarttouch;

import android.content.Context;
import android.os.Handler;

/** Test stand-in for SmartTouch's gesture handler. */
public class TargetViewHelper {
    public enum UserGesture { LEFT, RIGHT, UP, DOWN, CLICK, DOUBLE_CLICK }

    /** One-hand mode stand-in. */
    public static class MoveHelper {
        public boolean moved;

        public boolean isMoved() {
            return moved;
        }

        public void windowNormalIfNeed() {
            moved = false;
        }

        public void windowMoveIfNeed() {
            moved = true;
        }
    }

    public boolean haveDeal;
    public MoveHelper moveHelper = new MoveHelper();
    public Context context;
    /**
     * Handler's no-argument constructor needs a Looper on the current thread, so objects must be
     * built on such a thread.
     */
    public Handler handler = new Handler();
    public Object recentTask;
    public UserGesture stockHandled;

    public TargetViewHelper(Context context) {
        this.context = context;
    }

    public void processUserGesture(UserGesture gesture) {
        stockHandled = gesture;
    }
}
