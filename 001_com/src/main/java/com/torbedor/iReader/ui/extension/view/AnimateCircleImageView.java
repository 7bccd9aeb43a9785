/*
 * Avatar view that fades from a circle-cropped placeholder to the loaded image. drawImage draws
 * the placeholder while animProgress is below 1 and the main bitmap on top with alpha animProgress
 * × 255. The setImage overloads with anim=true start a 300 ms eased animation whose inner class
 * writes animProgress and posts redraws. A non-zero maskColor tints the image, the frame and the
 * placeholder.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.animation.TimedAnimation;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

public class AnimateCircleImageView extends AvatartFrameView {
	/**
	 * Once set, it is never cleared, so every later requestLayout call on this view is dropped.
	 */
	private boolean layoutRequested = false;
	protected Bitmap circleBitmap;

	/**
	 * Ranges from 0 to 1; 0 shows only the placeholder and 1 shows only the main image.
	 */
	protected float animProgress;
	protected FloatAnimatorHolder animator;

	protected Paint paint;
	protected int maskColor = 0;

	public AnimateCircleImageView(Context context) {
		super(context);

	}

	public AnimateCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimateCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public void setMaskColor(int maskColor) {
		this.maskColor = maskColor;
	}

	@Override
	protected void init() {
		super.init();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected boolean drawImage(Canvas canvas) {

		if (mBitmap == null && circleBitmap == null)
			return false;
		// Passes the view to the running animation on every draw so it can keep invalidating it
		// until complete.
		if (animator != null) {
			animator.invalidateView(this);
		}
		// With a usable image and no animation running, progress jumps to 1 so the image is drawn
		// fully opaque.
		if (!isRecycled(mBitmap) && (animator == null || animator.isComplete())) {
			animProgress = 1;
		}
		boolean success = false;
		if (animProgress < 1 && !isRecycled(circleBitmap)) {
			canvas.drawBitmap(circleBitmap, null, mRect, null);
			success = true;
		}
		if (animProgress >= 0 && !isRecycled(mBitmap)) {
			if (maskColor != 0) {
				paint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
			}
			// For example, progress 0.5 gives (int) 127.5 = alpha 127.
			paint.setAlpha((int) (animProgress * 255));
			canvas.drawBitmap(mBitmap, null, mRect, paint);
			success = true;
		}
		return success;

	}

	@Override
	protected void drawFrame(Canvas canvas) {
		if (maskColor != 0) {
			mPaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
		}
		super.drawFrame(canvas);
	}

	public void setImageBitmap(Bitmap bitmap, boolean anim) {
		updateFrameSize(anim);
		super.setImageBitmap(bitmap);

	}


	public void setImageResource(int resId, boolean anim) {
		updateFrameSize(anim);
		super.setImageResource(resId);

	}

	public void setDefBitmap(int resid) {
		makeCircleBitmap(VolleyLoader.getInstance().get(getContext(), resid));
	}

	protected void makeCircleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		// The old placeholder is recycled before it is replaced.
		if (circleBitmap != null && !circleBitmap.isRecycled()) {
			circleBitmap.recycle();
			circleBitmap = null;
		}
		try {
			circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			Paint circlePaint = new Paint();
			circlePaint.setAntiAlias(true);
			Canvas canvas = new Canvas(circleBitmap);
			// Draws an opaque circle whose radius is half the shorter side; a 100x60 bitmap gets
			// radius 30 centred at (50, 30).
			canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2, circlePaint);
			// SRC_IN keeps the source pixels only where the circle was drawn.
			circlePaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
			if (maskColor != 0) {
				circlePaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
			}
			canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), circlePaint);
		} catch (Throwable e) {
			// If creating or drawing the bitmap fails, for example by running out of memory, the
			// uncropped source is used as is.
			circleBitmap = bitmap;
		}
	}

	/**
	 * Only the first layout request is passed on; later ones are ignored.
	 */
	@Override
	public void requestLayout() {
		if (!layoutRequested) {
			super.requestLayout();
			layoutRequested = true;
		}
	}

	private void updateFrameSize(boolean anim) {
		// Progress drops to 0; without an animation, the next drawImage call sets it to 1.
		resetAnimation();
		if (anim) {
			animator = new FloatAnimatorHolder();
			animator.setDuration(300L);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		}
	}

	public void resetAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		animProgress = 0;
	}

	private class FloatAnimatorHolder extends TimedAnimation {

		@Override
		public void finish() {
			super.finish();

		}

		@Override
		protected void applyProgress(float interpolatedTime) {
			super.applyProgress(interpolatedTime);
			animProgress = interpolatedTime;
			postInvalidate();
		}

		@Override
		public void cancel() {
			super.cancel();
			// A cancelled fade shows only the placeholder until the next draw resets progress.
			animProgress = 0;
		}
	}
}
