/*
 * Draws the ImageView's drawable as a circular centre crop, with an optional ring around it. Each
 * onDraw turns the drawable into a bitmap with getBitmap. It then scales and centres that bitmap
 * through a BitmapShader so it covers a circle inside the padding, and strokes the border outside
 * that circle. The scale type is never consulted, and the border width and colour come only from
 * XML attributes.
 */
package com.zensatix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zensatix.yundong.R;

/**
 * An ImageView that shows its picture cropped to a circle (centre crop), with an optional ring
 * of border_width in border_color around it.
 */
public class CircleImageView extends ImageView {

	private int mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		// With no drawable, normal ImageView drawing runs.
		if (bitmap == null) {
			super.onDraw(canvas);
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// The outer circle fits the smaller side inside the padding. The image circle is smaller
		// by the border width, so the ring lies outside it.
		float outer = Math.min(width, height) / 2f;
		float radius = outer - mBorderWidth;

		// Scale the bitmap so it covers the circle, centred.
		float diameter = radius * 2;
		// The larger of the two scales makes the bitmap cover the circle on both axes. Example: a
		// 100x80 view with border 4 gives radius 36 and diameter 72. A 200x100 bitmap then gets
		// scale max(0.36, 0.72) = 0.72 and becomes 144x72. It is shifted by (-22, 4) so its centre
		// meets (50, 40), which crops the sides.
		float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		// setScale replaces the whole matrix, so the translation from the previous draw does not
		// accumulate.
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);

		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			// A stroke is centred on its path, so a radius of outer minus half the width puts the
			// ring exactly between the image circle and the outer edge.
			canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is used directly.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Any other drawable is drawn into a new bitmap at its intrinsic size, on every draw.
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			// Colour drawables have no size; give them one pixel.
			w = 1;
			h = 1;
		}
		// A 1x1 bitmap is later scaled up to the full diameter, so a colour drawable fills the
		// whole circle.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
