/*
 * Draws a ring-shaped loading indicator: a full background circle with an arc on top whose start
 * and sweep angles are driven by an endlessly repeating ObjectAnimator. The constructors read
 * radius, bar width, colors and mode, build the two stroke paints and compute the ring's square
 * once in initBounds. onMeasure sizes the view from radius and bar width, and onDraw shifts the
 * canvas so that square is centered. The animator calls setStartAngle and setSweepAngle, which
 * invalidate, and the visibility hooks start the animator when the view is shown and cancel and
 * drop it when it is hidden.
 */
package com.nortetia.flyme.widget;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nortetia.flyme.tools.R;

/**
 * 自定义的loadingView, 绘制旋转的环形进度.
 * 
 *	代码实现:
 *			public LoadingView(Context context, float radius, float barWidth)
 */
@SuppressLint("NewApi")
public class LoadingView extends View {

	/**
	 * Mode : 动画模式,为ringMode时渲染环形图,否则交给父类绘制
	 */
	private int animationMode = ringMode;

	/**
	 * ringMode : 环形图绘制
	 */
	private static final int ringMode = 1;

	/**
	 * radius : 半径
	 */
	private float radius;

	/**
	 * barWidth : 环宽度
	 */
	private float barWidth;

	/**
	 * backgroundColor : 背景环颜色
	 */
	private int backgroundColor;

	/**
	 * barColor : 主环颜色
	 */
	private int barColor;
	/**
	 * context : 上下文
	 */
	private Context context = null;

	/**
	 * textPaint :	textPaint 信息
	 */
	private Paint textPaint = null;
	
	/**
	 * backgroundPaint : backgroundPaint 背景画笔
	 */
	private Paint backgroundPaint= null;
	/**
	 * progressPaint : progressPaint 主画笔
	 */
	private Paint progressPaint= null;

	/**
	 * inset : 环的内缩量
	 */
	private int inset = 0;

	/**
	 * animator : 旋转动画
	 */
	private Animator animator = null;

	/**
	 * centerX, centerY : 圆心坐标
	 */
	private float centerX, centerY;
	/**
	 * bounds  : 圆区域
	 */
	private RectF bounds = null;

	private float startAngle,sweepAngle;
	/**
	 * duration : 画圆动画的持续时间
	 */
	private final long duration = 1000 * 176 / 100;

	/**
	 * 创建通过属性 startAngle 与 sweepAngle 循环旋转的动画
	 */
	private Animator createAnimator() {
		// Canvas angles start at 3 o'clock and grow clockwise, so -90 is 12 o'clock; the head
		// moves 420 degrees in the first half of the cycle and 300 in the second, so it turns
		// faster at first.
		Keyframe keyframe0 = Keyframe.ofFloat(0, -90);
		Keyframe keyframe1 = Keyframe.ofFloat(0.5F, 330);
		// 630 equals 270 modulo 360, the same direction as -90, so each repeat starts with no
		// visible jump.
		Keyframe keyframe2 = Keyframe.ofFloat(1, 360 + 270);

		PropertyValuesHolder startAnglePropertyValuesHolder = PropertyValuesHolder.ofKeyframe("startAngle",keyframe0,keyframe1, keyframe2);

		// A negative sweep draws counterclockwise from the start angle, so the arc grows to a
		// third of the ring and shrinks back to nothing once per cycle.
		PropertyValuesHolder sweepAnglePropertyValuesHolder = PropertyValuesHolder.ofFloat("sweepAngle",0,-120,0);
		// The property names resolve to setStartAngle and setSweepAngle on this view, so renaming
		// those setters stops the animation.
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,startAnglePropertyValuesHolder,sweepAnglePropertyValuesHolder);

		// One cycle lasts 1000 * 176 / 100 = 1760 ms.
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		return animator;
	}

	public LoadingView(Context context) {
		this(context,null);
	}
	/**
	 * @param context
	 * @param radius
	 * @param barWidth
	 */
	public LoadingView(Context context, float radius, float barWidth) {
		// The style values are read first, then replaced by the explicit radius and bar width;
		// bounds and both strokes are rebuilt because they depend on them.
		this(context,null);
		this.radius = radius;
		this.barWidth = barWidth;
		progressPaint.setStrokeWidth(barWidth - inset);
		backgroundPaint.setStrokeWidth(barWidth - inset);
		initBounds();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  
		textPaint.setAntiAlias(true);  
		textPaint.setColor(Color.WHITE);  
		textPaint.setAntiAlias(true);  
		textPaint.setTextAlign(Paint.Align.CENTER);  
		textPaint.setTextSize(36);
		
		int fallbackColor = Color.GREEN;

		// R.style.LoadingView is the default style, so its values apply wherever the XML
		// attributes and the theme set none; the literal fallbacks below are used only if that
		// style lacks them too.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.LoadingView, defStyle, R.style.LoadingView);
		// Defaults are radius 30 and bar width 4.5 in pixels, colors fall back to green.
		radius = typedArray.getDimension(R.styleable.LoadingView_loadingRadius, 30);

		barWidth = typedArray.getDimension(R.styleable.LoadingView_loadingBarWidth, 4.5f);

		backgroundColor = typedArray.getColor(R.styleable.LoadingView_loadingBackgroundColor, fallbackColor);

		barColor = typedArray.getColor(R.styleable.LoadingView_loadingBarColor, fallbackColor);

		// Any mode other than 1 draws no ring and makes the visibility callbacks ignore the
		// animator, but setVisibility(VISIBLE) switches back to ring mode.
		animationMode = typedArray.getInt(R.styleable.LoadingView_loadingMode,ringMode);

		typedArray.recycle();

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(barColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.STROKE);

		progressPaint.setStrokeWidth(barWidth - inset);
		backgroundPaint.setStrokeWidth(barWidth - inset);

		initBounds();
	}

	private void startAnimation() {
		// A new animator is built only when none exists or the old one stopped, so repeated
		// visibility events do not restart a running cycle.
		if (null == animator || !animator.isRunning()) {
			animationMode = ringMode;
			animator = createAnimator();
			animator.start();
		}
	}

	/**
	 * initBounds : 初始化圆环相关的信息
	 */
	private void initBounds() {
		// With zero padding and a getX() of 0 at construction, radius 30 and barWidth 4.5 put the
		// center at 34.5, so the outer edge touches 0. getX() is read only here, so moving the
		// view later does not update the center.
		centerX = this.getX()+ this.getPaddingLeft() + radius + inset * 2+ barWidth;
		centerY = this.getY()+ this.getPaddingTop() + radius + inset * 2+ barWidth;
		bounds = new RectF();
		// Canvas centers a stroke on the oval edge, so the oval lies half a stroke outside radius:
		// with the defaults it spans 2.25 to 66.75, and the 4.5 wide stroke covers radii 30 to
		// 34.5.
		bounds.left = centerX - radius - inset / 2 - barWidth / 2f;
		bounds.top = centerY - radius - inset / 2 - barWidth / 2f;
		bounds.right = centerX + radius + inset / 2 + barWidth / 2f;
		bounds.bottom = centerY + radius + inset / 2 + barWidth / 2f;
	}

	/**
	 * drawRing : 画环形图
	 * @param canvas  Canvas 画布 
	 */
	private void drawRing(Canvas canvas) {
		canvas.drawArc(bounds, -90, 360, false ,backgroundPaint);
		canvas.drawArc(bounds, startAngle, sweepAngle, false ,progressPaint);
		
	}
	public float getStartAngle() {
		return startAngle;
	}
	public float getSweepAngle() {
		return sweepAngle;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Moves a ring centered at radius + barWidth to the view's middle: a 71 pixel wide view
		// gives 71 / 2 - 30 - 4.5 = 0.5 with integer halving, which puts the default center at 35.
		canvas.translate(getWidth()/2-radius-barWidth, getHeight()/2-radius-barWidth);
        // When both colors are equal, the track is drawn at alpha 26 of 255 so it stands apart
        // from the bar; a later setColor takes its alpha from the new color again.
        if (barColor == backgroundColor){
            backgroundPaint.setAlpha(26);
        }
        if(animationMode == ringMode){
        	drawRing(canvas);
        }else{
        	super.onDraw(canvas);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The ring's diameter plus one pixel on each side: radius 30 and barWidth 4.5 give 71,
		// before padding is added.
		int desiredWidth = (int) (2 * (radius + barWidth + 1));
		int desiredHeight = (int) (2 * (radius + barWidth+ 1));

		int width = getPaddingLeft() + getPaddingRight() + desiredWidth;
		int height = desiredHeight + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),resolveSizeAndState(height, heightMeasureSpec, 0));
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(ringMode == animationMode){
			// Hiding this view or an ancestor cancels and drops the animator, so the next showing
			// builds a fresh one that starts at -90.
			if (visibility != VISIBLE) {
				if (animator != null) {
					animator.cancel();
					animator = null;
				}
			} else {
				// isShown needs this view and every ancestor to be visible and the view to be
				// attached, so a visible view inside a hidden parent stays still.
				if (this.isShown()) {
					startAnimation();
				}
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(ringMode == animationMode){
			if (visibility != VISIBLE) {
				if (animator != null) {
					animator.cancel();
					animator = null;
				}
			} else {
				if (this.isShown()) {
					startAnimation();
				}
			}
		}
	}

	public void setBarBackgroundColor(int color) {
		if ((backgroundPaint != null) && backgroundPaint.getColor() != color) {
			backgroundPaint.setColor(color);
			this.backgroundColor = color;

			postInvalidate();
		}
	}

	public void setBarColor(int color) {
		if (progressPaint != null && progressPaint.getColor() != color) {
			progressPaint.setColor(color);
			this.barColor = color;

			postInvalidate();
		}
	}

	/**
	 * setStartAngle : 设置起始角度, 以度为单位, 顺时针.
	 *
	 * @param angle : start angle
	 */
	public void setStartAngle(float angle) {
		this.startAngle = angle;
		invalidate();
	}

	/**
	 * setSweepAngle : 设置进度弧走过的角度
	 *
	 * @param sweepAngle : sweep the progress arc this many degrees
	 */
	public void setSweepAngle(float sweepAngle) {
		this.sweepAngle = sweepAngle;
		invalidate();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Unlike the visibility callbacks, this starts the animation in any mode and whether or
		// not ancestors are shown, since startAnimation switches back to ring mode.
		if (visibility == VISIBLE) {
			startAnimation();
		} else if (visibility == INVISIBLE || visibility == GONE) {
			if (null != animator) {
				animator.cancel();
				animator = null;
			}
		}
	}
}
