/*
 * Draws a circular progress indicator: a track circle, an optional percentage in the middle, and
 * the progress as either a stroked arc or a filled sector, sized by progress over max. Colors,
 * sizes, max, text visibility and style come from styled attributes in the constructor.
 * setProgress checks its value and posts a redraw, while the color, width and text setters only
 * change fields, which show at the next draw. max and progress are read and written under the
 * view's lock.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.nortetia.flyme.tools.R;

public class RoundProgressBar extends View {

	/**
	 * paint
	 */
	private Paint paint = new Paint();
	
	/**
	 * cricle's Color
	 */
	private int circleColor;
	/**
	 * progress's Color
	 */
	private int progressColor;
	/**
	 * max 进度
	 */
	private int max;
	/**
	 * progress设置 中间的百分比进度设置
	 */
	private int progress;
	/**
	 * round Width
	 */
	private float roundWidth;
	/**
	 * textSize
	 */
	private float textSize;
	/**
	 * textColor 
	 */
	private int textColor;
	/**
	 * showText
	 */
	private boolean showText;
	/**
	 * style : 0 为空心圆弧, 1 为实心扇形
	 */
	private int style;

	public RoundProgressBar(Context context) {
		this(context,null);
	}
	
	/**
	 * @param context 
	 * @param attrs Attribute set
	 */
	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**
	 * @param context 
	 * @param attrs Attribute Set
	 * @param defStyle Define Style
	 */
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Style 0 draws an arc and 1 draws a filled sector.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.RoundProgressBar);
		circleColor = typedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
		progressColor= typedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = typedArray.getColor(R.styleable.RoundProgressBar_roundTextColor, Color.GREEN);
		textSize = typedArray.getDimension(R.styleable.RoundProgressBar_roundTextSize, 15);
		roundWidth = typedArray.getDimension(R.styleable.RoundProgressBar_roundWidth,5);
		max = typedArray.getInteger(R.styleable.RoundProgressBar_roundMax, 100);
		showText = typedArray.getBoolean(R.styleable.RoundProgressBar_roundTextShown, true);
		style = typedArray.getInt(R.styleable.RoundProgressBar_roundStyle, 0);
		typedArray.recycle();
	}

	public int getCricleColor() {
		return circleColor;
	}

	public int getCricleProgressColor() {
		return progressColor;
	}

	public synchronized int getMax() {
		return max;
	}
	
	public synchronized int getProgress() {
		return progress;
	}
	
	public float getRoundWidth() {
		return roundWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the width is used, so the view is meant to be square; the radius puts the stroke's
		// outer edge on the view's edge: width 100 with roundWidth 5 gives center 50 and radius
		// (int) 47.5 = 47.
		int center = getWidth() / 2; //中心点
		int radius = (int) (center - roundWidth/2); //半径
		//画圆形 
		paint.setColor(circleColor); //设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); //设置空心
		paint.setStrokeWidth(roundWidth); //设置圆环的宽度
		paint.setAntiAlias(true); //消除锯齿
		canvas.drawCircle(center, center, radius, paint); //画出圆环
		Log.e("log", center + "");
		
		paint.setStrokeWidth(0); 
		paint.setColor(textColor);//设置字体样式与大小宽度
		paint.setTextSize(textSize); 
		paint.setTypeface(Typeface.DEFAULT_BOLD); 
		// progress 37 with max 200 gives 18.5, which is truncated to 18.
		int percent = (int) ((float)progress / (float)max * 100); //中间的进度百分比，先转换成float在进行除法运算，不然都为0  
		float textWidth = paint.measureText(String.valueOf(percent)); //测量字体宽度，我们需要根据字体的宽度设置在圆环中间  
		//画百分比
		if (showText && percent != 0 && style == 0) {  
			canvas.drawText(String.valueOf(percent), center - textWidth / 2, center + textSize / 2, paint); //画出进度百分比
		}

		//画圆环，各种颜色
		paint.setStrokeWidth(roundWidth); //设置圆环的宽度
		paint.setColor(progressColor);  //设置进度的颜色
		RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);  //用于定义的圆弧的形状和大小的界限
		
		//画进度条
		switch (style) {
		// Styles other than 0 and 1 match no case, so only the track is drawn.
		case 0:{
			paint.setStyle(Paint.Style.STROKE);
			// Integer math drops the fraction: 37 of 200 gives 13320 / 200 = 66 degrees, starting
			// at 3 o'clock and running clockwise.
			canvas.drawArc(oval, 0, 360 * progress / max, false, paint); //根据进度画圆弧
			break;
		}
		case 1:{
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// A progress of zero draws no sector; useCenter true joins the arc to the center, so
			// the fill forms a pie slice.
			if(progress!=0)
				canvas.drawArc(oval, 0, 360 * progress / max, true, paint); 
			break;
		}
		}
	}
	
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}
	
	public void setCricleProgressColor(int cricleProgressColor) {
		this.progressColor = cricleProgressColor;
	}
	/**
	 * A max of 0 or less throws, as onDraw divides by it; an existing progress above a new, smaller
	 * max is not re-clamped here.
	 */
	public synchronized void setMax(int max) {
		if(max <= 0){
			throw new IllegalArgumentException("max not less than 1");
		}
		this.max = max;
	}
	public synchronized void setProgress(int progress) {
		// Negative progress throws, values above max are clamped to max, and postInvalidate allows
		// calls from any thread.
		if(progress < 0){
			throw new IllegalArgumentException("progress not less than 0");
		}
		if(progress > max){
			progress = max;
		}
		if(progress <= max){
			this.progress = progress;
			postInvalidate();
		}
		
	}
	
	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	
}
