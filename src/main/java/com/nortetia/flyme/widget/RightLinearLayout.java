/*
 * Before each measure, sets its right padding to minus the anchor's measured width plus the
 * anchor's right margin, so the content reaches past its right edge; with exactly three children,
 * the third gets the same amount back as positive right padding.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RightLinearLayout extends LinearLayout {
    private View anchorView;

    public RightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RightLinearLayout(Context context, AttributeSet attrs, int styleRes) {
        super(context, attrs, styleRes);
    }
    
    public RightLinearLayout(Context context, View anchorView) {
    	super(context); 
    	this.anchorView = anchorView;
    }
    
    /*
     * 根据anchorView的宽度与右边距设置右侧(负)内边距,
     * 并让第三个子视图抵消该内边距
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         // An anchor 120 wide with right margin 20 gives -100; without an anchor, or before the
         // anchor has been measured, the value is 0 and nothing changes.
         int rightPadding = anchorView == null ? 0 : -anchorView.getMeasuredWidth();
         if (rightPadding!= 0) {
        	 int margin = ((LayoutParams)anchorView.getLayoutParams()).rightMargin;
        	 rightPadding += margin;
             this.setPadding(0, 0, rightPadding, 0);
             if (this.getChildCount() == 3) {
                 this.getChildAt(2).setPadding(0, 0, -rightPadding, 0);
             }
         }
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     }
}
