package com.flyme.systemui.smarttouch;

import android.content.Context;
import android.os.Handler;

/** Test stand-in for SmartTouch's gesture handler; the stock handling records the gesture. */
public class TargetViewHelper {
    public enum UserGesture { LEFT_SLIDE, RIGHT_SLIDE, UP_SLIDE, DOWN_SLIDE, SINGLE_CLICK, DOUBLE_CLICK }

    public static class MoveHelper {
        public boolean moved;

        boolean isMoved() {
            return moved;
        }

        void windowMoveIfNeed() {
            moved = true;
        }

        void windowNormalIfNeed() {
            moved = false;
        }
    }

    public boolean haveDeal;
    public final MoveHelper moveHelper = new MoveHelper();
    Context context;
    Handler handler;
    Object recentTask;
    public UserGesture stockHandled;

    public TargetViewHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void processUserGesture(UserGesture gesture) {
        stockHandled = gesture;
    }
}
