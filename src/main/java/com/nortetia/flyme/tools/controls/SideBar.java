/*
 * Shows the 26 letters and "#" as a vertical index strip, each in an equal slice of the height,
 * and maps touches onto them. dispatchTouchEvent turns the touch height into a letter index and
 * stores it in selectedIndex. When that index changes, it reports the letter to the listener and
 * shows it in the optional popup TextView. onDraw reads selectedIndex to highlight that letter,
 * and lifting or cancelling the touch clears it and hides the popup.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.tools.R;

public class SideBar extends View {
    private OnTouchingLetterChangedListener listener;
    /**
     * Both the touch mapping and the drawing divide the height by this length, so changing the
     * array changes every slice.
     */
    public static String[] LETTERS={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};

    private TextView textView;

    /**
     * -1 means no letter is selected, so onDraw highlights none.
     */
    private int selectedIndex=-1;
    private Paint paint=new Paint();

    public interface OnTouchingLetterChangedListener{
        public void onTouchingLetterChanged(String text);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        int action=event.getAction();
        float y=event.getY();
        int oldIndex=this.selectedIndex;
        OnTouchingLetterChangedListener listener=this.listener;

        // Scales the position to a letter; e.g. height 540 and y 100 give 100/540*27 = 5, which is
        // "F". Touches past the top or bottom can give an index outside 0 to 26, which the check
        // below ignores.
        int index = (int) (y / getHeight() * LETTERS.length);
        switch (action){
            // Releasing the finger or a cancelled gesture clears the highlight and the
            // background, and hides the popup letter.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackground(new ColorDrawable(Color.TRANSPARENT));
                this.selectedIndex = -1;
                invalidate();
                if (textView != null){
                    textView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Every action other than UP and CANCEL shows the pressed background, even when
                // the letter does not change.
                setBackgroundResource(R.drawable.sidebar_background);
            // Only a new, in-range index notifies and redraws, so moving inside one letter's slice
            // does not repeat the callback.
            if (oldIndex!= index && index>=0 && index<LETTERS.length){
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[index]);
                }
                if (textView != null){
                    textView.setText(LETTERS[index]);
                    textView.setVisibility(View.VISIBLE);
                }
                this.selectedIndex = index;
                invalidate();
            } break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height=getHeight();
        int width=getWidth();
        // Integer slice height; e.g. 540 gives 20 per letter, and letter i's baseline sits at the
        // bottom of its slice, 20*(i+1).
        int singleHeight = height / LETTERS.length;
        for (int i=0; i<LETTERS.length; i++){
            this.paint.setColor(Color.rgb(33, 65, 98));
            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            this.paint.setAntiAlias(true);
            this.paint.setTextSize(DensityUtils.dipToPx(getContext(), 10));
            if (i == this.selectedIndex){
                this.paint.setColor(Color.parseColor("#3399ff"));
                this.paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - this.paint.measureText(LETTERS[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, this.paint);
            // Reset clears the highlight color and fake bold, so the next letter starts from the
            // defaults set at the top of the loop.
            this.paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
