/*
 * Draws the view's drawable inside a circle, a square or a rounded rectangle, filled through a
 * BitmapShader whose matrix scales the bitmap to that shape. The shape comes from a styled
 * attribute or setType, and it survives instance-state save and restore together with the corner
 * radius. For circle and square, onMeasure forces a square size and derives circleRadius, while
 * onSizeChanged builds the rounded-rect bounds. onDraw rebuilds the shader through applyShader on
 * every frame, then paints a white stroke border and the bitmap fill. The shadow inset is static,
 * so all instances share one value.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class RoundImageView extends ImageView {
	private static final String STATE_INSTANCE_KEY = "state_instance";
	private static final String STATE_TYPE_KEY = "state_type";
	private static final String STATE_BORDER_RADIUS_KEY = "state_border_radius";
	private static final int TYPE_CIRCLE = 0;
	private static final int TYPE_ROUND_RECT = 1;
	public static final int TYPE_SQUARE = 2;
	private static final int DEFAULT_BORDER_RADIUS = 10;
	/**
	 * The border stroke width is 2dp, converted to pixels once at class load with the application
	 * context.
	 */
	private static final int DEFAULT_BORDER_WIDTH = Util.dipToPixel2(APP.getAppContext(), 2);
	/**
	 * Because this is static, setBoderShadowWidth changes it for every instance. onMeasure
	 * subtracts half of it from the radius, and onDraw shifts the canvas by half of it.
	 */
	private static int shadowWidth = Util.dipToPixel2(APP.getAppContext(), 10);

	private int type;
	/**
	 * Half the square side minus half the shadow width. It serves as both the centre coordinate
	 * and the outer radius for the circle and square shapes.
	 */
	private int circleRadius;
	private int viewSize;
	private int borderRadius;
	private Paint bitmapPaint;
	private Paint borderPaint;
	private Matrix shaderMatrix;
	private BitmapShader bitmapShader;

	private Rect squareRect;
	private RectF roundRectF;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// Style index 0 is read as the corner radius in pixels. It defaults to 10dp converted to
		// pixels.
		borderRadius = typedArray.getDimensionPixelSize(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_RADIUS, getResources().getDisplayMetrics()));
		// Style index 1 selects the shape and defaults to circle. Unlike setType, this path does
		// not validate the value.
		type = typedArray.getInt(1, TYPE_CIRCLE);
		typedArray.recycle();
		initPaints();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void initPaints() {
		shaderMatrix = new Matrix();
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(DEFAULT_BORDER_WIDTH);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The superclass state is nested under its own key so that onRestoreInstanceState can hand
		// it back unchanged.
		bundle.putParcelable(STATE_INSTANCE_KEY, super.onSaveInstanceState());
		bundle.putInt(STATE_TYPE_KEY, type);
		bundle.putInt(STATE_BORDER_RADIUS_KEY, borderRadius);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle built by onSaveInstanceState carries the extra keys. Any other state goes
		// straight to the superclass.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable(STATE_INSTANCE_KEY));
			type = bundle.getInt(STATE_TYPE_KEY);
			borderRadius = bundle.getInt(STATE_BORDER_RADIUS_KEY);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LOG.E("TAG", "onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (type == TYPE_CIRCLE || type == TYPE_SQUARE) {
			// For example, a 300x200 measurement gives viewSize 200. With shadowWidth 30 px,
			// circleRadius is 100 - 15 = 85. The rounded rectangle keeps the superclass
			// measurement.
			viewSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
			circleRadius = viewSize / 2 - shadowWidth / 2;
			setMeasuredDimension(viewSize, viewSize);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null) {
			return;
		}
		applyShader(canvas);
		// Every shape is shifted right by half the shadow. The square branch also shifts down by
		// the same amount.
		canvas.translate(shadowWidth / 2, 0);
		if (type == TYPE_ROUND_RECT) {
			canvas.drawRoundRect(roundRectF, (float) borderRadius, (float) borderRadius, bitmapPaint);
		} else if (type == TYPE_CIRCLE) {
			// The stroke is centred half a border width inside circleRadius, so its outer edge
			// meets circleRadius. The bitmap circle, one full width smaller, starts where the
			// stroke ends. With radius 85 and width 6, the stroke covers 79..85 and the fill has
			// radius 79.
			canvas.drawCircle(circleRadius, circleRadius, circleRadius - DEFAULT_BORDER_WIDTH / 2, borderPaint);
			canvas.drawCircle(circleRadius, circleRadius, circleRadius - DEFAULT_BORDER_WIDTH, bitmapPaint);
		} else if (type == TYPE_SQUARE) {
			canvas.translate(0, shadowWidth / 2);
			// The border square has side 2*circleRadius - width. The fill square is inset by half
			// a width on each side.
			canvas.drawRect(0, 0, circleRadius * 2 - DEFAULT_BORDER_WIDTH, circleRadius * 2 - DEFAULT_BORDER_WIDTH, borderPaint);
			canvas.drawRect(DEFAULT_BORDER_WIDTH / 2, DEFAULT_BORDER_WIDTH / 2, (circleRadius - DEFAULT_BORDER_WIDTH) * 2 + DEFAULT_BORDER_WIDTH / 2, (circleRadius - DEFAULT_BORDER_WIDTH) * 2 + DEFAULT_BORDER_WIDTH / 2, bitmapPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (type == TYPE_ROUND_RECT) {
			// onDraw needs roundRectF for the rounded-rect shape, and it is set only here and in
			// setType.
			roundRectF = new RectF(0, 0, getWidth(), getHeight());
		} else if (type == TYPE_SQUARE) {
			squareRect = new Rect(0, 0, getWidth(), getHeight());
		}
	}

	private void applyShader(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(shadowWidth / 2, shadowWidth / 2);
		Bitmap bitmap = getBitmapFromDrawable(drawable);
		canvas.restore();
		// CLAMP repeats edge pixels wherever the scaled bitmap does not cover the shape.
		bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float scale = 1.0f;
		if (type == TYPE_CIRCLE || type == TYPE_SQUARE) {
			int bitmapSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
			// Scale maps the bitmap's shorter side onto the drawable area. For example, viewSize
			// 200, shadow 30, border 6 and a 400x300 bitmap give 164 / 300 ≈ 0.547. The overflow
			// on the longer side falls beyond the shape and is cut off.
			scale = viewSize - shadowWidth - DEFAULT_BORDER_WIDTH;
			scale = scale * 1.0f / bitmapSize;
		} else if (type == TYPE_ROUND_RECT) {
			// Taking the larger ratio makes the bitmap cover the whole view. For example, a
			// 400x200 view with a 100x100 bitmap gives max(4, 2) = 4.
			scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight());
		}
		shaderMatrix.setScale(scale, scale);
		bitmapShader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(bitmapShader);
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables are rasterised at their intrinsic size, or at the view size when they
		// have none. Bitmap.createBitmap throws if either size is zero or negative.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public void setBorderRadius(int borderRadius) {
		// The argument is in dp. It is compared after conversion, so setting the same value again
		// does not invalidate.
		int pxVal = dipToPx(borderRadius);
		if (this.borderRadius != pxVal) {
			this.borderRadius = pxVal;
			invalidate();
		}
	}

	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			// Any unknown value falls back to the circle shape.
			if (this.type != TYPE_ROUND_RECT && this.type != TYPE_CIRCLE && this.type != TYPE_SQUARE) {
				this.type = TYPE_CIRCLE;
			}
			if (this.type == TYPE_ROUND_RECT) {
				// The rect is rebuilt here because onSizeChanged does not run again when the size
				// stays the same. requestLayout is needed because circle and square change the
				// measurement.
				roundRectF = new RectF(0, 0, getWidth(), getHeight());
			}
			requestLayout();
		}

	}

	public int dipToPx(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	public static void setBoderShadowWidth(int shadowWidth) {
		RoundImageView.shadowWidth = shadowWidth;
	}
}
