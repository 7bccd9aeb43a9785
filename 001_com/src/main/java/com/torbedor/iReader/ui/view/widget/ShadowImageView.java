package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;

/**
 * Draws four edge-shadow bitmaps in a frame of padding around the view's image. Each constructor
 * calls initShadows, which loads the bitmaps through VolleyLoader and sets padding equal to the
 * shadow thickness. FIT_XY then stretches the image to fill the area inside that padding. onDraw
 * draws the image first and the shadows on top of it. On detach, a DrawableCover image is told to
 * detach before the view itself does.
 */
public class ShadowImageView extends ImageView {
	private Rect drawRect;
	private Bitmap bottomShader;
	private Bitmap leftShader;
	private Bitmap topShader;
	private Bitmap rightShader;

	private int shadowPadding;

	public ShadowImageView(Context context) {
		super(context);
		initShadows(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initShadows(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ShadowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initShadows(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	private void initShadows(Context context) {
		leftShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_left);
		rightShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_right);
		topShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_top);
		bottomShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_bottom);
		drawRect = new Rect();
		// The 5dp value is both the padding and the strip thickness. The two must match for the
		// strips to frame the image exactly.
		shadowPadding = Util.dipToPixel(APP.getAppContext(), 5);
		setPadding(shadowPadding, shadowPadding, shadowPadding, shadowPadding);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn before the shadows so that the shadows overlay its edges.
		super.onDraw(canvas);
		drawShadows(canvas);
	}

	protected void drawShadows(Canvas canvas) {
		canvas.save();
		
		// The left and right strips run the full height, while the top and bottom strips span only
		// the width between them, so the corners are drawn once. For a 100x140 view with padding
		// 10, the left strip is 0..10 by 0..140 and the top strip is 10..90 by 0..10.
		drawRect.set(0, 0, shadowPadding, getHeight());
		// A null source rect stretches the whole bitmap into drawRect.
		canvas.drawBitmap(leftShader, null, drawRect, null);

		drawRect.set(shadowPadding, 0, getWidth() - shadowPadding, shadowPadding);
		canvas.drawBitmap(topShader, null, drawRect, null);

		drawRect.set(getWidth() - shadowPadding, 0, getWidth(), getHeight());
		canvas.drawBitmap(rightShader, null, drawRect, null);

		drawRect.set(shadowPadding, getHeight() - shadowPadding, getWidth() - shadowPadding, getHeight());
		canvas.drawBitmap(bottomShader, null, drawRect, null);
		
		canvas.restore();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Exceptions from the cover's detach are logged, so super.onDetachedFromWindow still runs.
		try {
			Drawable draw = getDrawable();
			if (draw instanceof DrawableCover) {
				DrawableCover c = (DrawableCover) draw;
				if (c != null) {
					c.detachFromWindow();
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		super.onDetachedFromWindow();
	}
	
}
