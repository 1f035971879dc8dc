/*
 * Turns horizontal flings into page changes: onTouchEvent hands every event to a GestureDetector
 * that calls back into this object, and onFling shows the next or previous child. The other
 * gesture callbacks do nothing.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class SlideViewFlipper extends ViewFlipper implements GestureDetector.OnGestureListener {

    private GestureDetector gestureDetector;

    public SlideViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the only constructor, so the detector exists before any touch arrives.
        this.gestureDetector = new GestureDetector(context, this);
    }
    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        // If DOWN were not consumed, the detector would get no later events of the gesture and
        // onFling would never fire.
        return true;  //consume this OnTouchEvent
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = true;
        // This measures pixel distance, not speed: a left drag of more than 120 shows the next
        // child and a right one the previous; e.g. x 300 to 150 is 150, so next.
        if (e1.getX() - e2.getX() > 120){
            this.showNext();
        }else if(e1.getX() - e2.getX() < -120){
            this.showPrevious();
        }else handled = false;

        return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
