/*
 * Draws a fading circle over its children after a touch lifts, and leaves click handling to
 * RelativeLayout. onTouchEvent records the centre and the start time. dispatchDraw then draws one
 * frame after the children and posts mFrame to invalidate again after mFrameRate ms. The loop ends
 * itself once the duration has passed, when mStartTime goes back to -1.
 */
package com.zensatix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zensatix.yundong.R;

/**
 * A layout used as a button: a touch draws a circle of rv_color spreading from the finger (or
 * from the centre with rv_centered) over rv_rippleDuration ms, redrawn every rv_framerate ms.
 * The click itself goes through at once, as with any clickable view.
 */
public class RippleView extends RelativeLayout {

	private int mRippleColor = Color.WHITE;
	/**
	 * Alpha on the 0–255 scale; the ripple starts at this value and fades to 0.
	 */
	private int mRippleAlpha = 90;
	private int mRippleDuration = 400;
	private int mFrameRate = 10;
	private int mRipplePadding = 0;
	private boolean isCentered = false;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mX, mY;
	/**
	 * -1 means no ripple is running.
	 */
	private long mStartTime = -1;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public RippleView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public RippleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView, defStyle, 0);
		mRippleColor = a.getColor(R.styleable.RippleView_rv_color, mRippleColor);
		mRippleAlpha = a.getInt(R.styleable.RippleView_rv_alpha, mRippleAlpha);
		mRippleDuration = a.getInt(R.styleable.RippleView_rv_rippleDuration, mRippleDuration);
		mFrameRate = a.getInt(R.styleable.RippleView_rv_framerate, mFrameRate);
		mRipplePadding = a.getDimensionPixelSize(R.styleable.RippleView_rv_ripplePadding, 0);
		isCentered = a.getBoolean(R.styleable.RippleView_rv_centered, false);
		a.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift starts a ripple, and only while the view is enabled.
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			mX = isCentered ? getWidth() / 2f : event.getX();
			mY = isCentered ? getHeight() / 2f : event.getY();
			mStartTime = System.currentTimeMillis();
			invalidate();
		}
		// The event always reaches RelativeLayout's handling, so clicks and the return value are
		// unchanged.
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the ripple lies on top of them.
		super.dispatchDraw(canvas);
		if (mStartTime < 0) {
			return;
		}
		long elapsed = System.currentTimeMillis() - mStartTime;
		if (elapsed >= mRippleDuration) {
			// This last call draws nothing and posts no frame, which ends the loop and clears the
			// circle.
			mStartTime = -1;
			return;
		}
		float progress = (float) elapsed / mRippleDuration;
		// Example: a 300x100 view with padding 0 and duration 400. At 200 ms the progress is 0.5,
		// so the radius is 150 and, with the default 90, the alpha is 45.
		float maxRadius = Math.max(getWidth(), getHeight()) - mRipplePadding * 2;
		mPaint.setColor(mRippleColor);
		// Fades out as it grows.
		mPaint.setAlpha((int) (mRippleAlpha * (1 - progress)));
		canvas.save();
		// Clipped to the view inset by the padding; save and restore keep the clip from affecting
		// later drawing.
		canvas.clipRect(mRipplePadding, mRipplePadding, getWidth() - mRipplePadding, getHeight() - mRipplePadding);
		canvas.drawCircle(mX, mY, maxRadius * progress, mPaint);
		canvas.restore();
		// Each frame schedules the next; at the default 10 ms, a 400 ms ripple takes about 40
		// frames.
		postDelayed(mFrame, mFrameRate);
	}
}
