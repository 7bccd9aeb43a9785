/*
 * Draws a scanner overlay over the camera preview. It paints a translucent mask outside the
 * framing rectangle from CameraManager, a thin frame border, L-shaped rounded corner marks, and a
 * horizontal laser bar that bounces between the frame's top and bottom. Each onDraw moves the
 * laser by laserStep pixels, so the animation advances only as often as something redraws the
 * view. The framing rectangle is fetched once and cached, and nothing is drawn until CameraManager
 * can supply one. setDrawOptions turns off the whole overlay or just the laser.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

import app.qrcode.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation.
 */
public final class ViewfinderView extends View {
	public static final long ANIMATION_DELAY = 30;
	/**
	 * This field is static and overwritten by every constructor, so all instances share the
	 * density seen by the latest one.
	 */
	private static float DENSITY;
	private static final int[] GRADIENT_COLORS = {0, 128, 255, 128};

	private Paint paint;
	/**
	 * This is cached by the first draw that gets a rectangle. Nothing here clears it, so the
	 * overlay keeps that rectangle for the life of the view.
	 */
	private Rect frameRect;
	private int maskColor, frameColor, cornerColor, gradientEdgeColor,
			laserColor;
	private LinearGradient laserGradient;
	private boolean drawFinder = true;
	private boolean drawLaser = true;
	private int cornerLength, cornerThickness, cornerRadius, strokeWidth;
	private int laserOffset = 1; // the vertical offset of the sliding laser
	private int laserStep; // laser sliding speed
	private boolean laserMovingDown = true;
	private RectF cornerRectF;
	public boolean showLaser;
	private int scanState;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		paint = new Paint();
		DENSITY = resources.getDisplayMetrics().density;
		scanState = 0;
		// Corner arm length, arm thickness, corner rounding and border stroke are given in dp and
		// converted to pixels once here.
		cornerLength = Util.dipToPixel(getContext(), 13.33f);
		cornerThickness = Util.dipToPixel(getContext(), 3);
		cornerRadius = Util.dipToPixel(getContext(), 2);
		strokeWidth = Util.dipToPixel(getContext(), 1);

		maskColor = resources
				.getColor(R.color.barcode_viewfinder_mask_color_a6);
		cornerColor = resources.getColor(R.color.color_fffcfcfc);
		frameColor = resources.getColor(R.color.color_d9fcfcfc);
		laserColor = resources.getColor(R.color.color_FF60a6f8);
		// This literal has no alpha byte, so it is fully transparent. Used at both ends of the
		// laser gradient, it makes the bar fade out toward its sides.
		gradientEdgeColor = 0x60a6f8;
		cornerRectF = new RectF();
		paint.setStrokeWidth(strokeWidth);
		// This is the number of pixels moved per frame, 4 dp truncated to int: 12 at density 3.0,
		// 6 at density 1.5.
		laserStep = (int) (DENSITY * 4);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!drawFinder) {
			return;
		}
		// If CameraManager returns null, nothing is drawn, and the lookup is tried again on the
		// next draw.
		if (null == frameRect) {
			CameraManager manager = CameraManager.getInstance();
			frameRect = manager.getFramingRect();
		}
		if (null == frameRect) {
			return;
		}
		// This clears the laser gradient left from the previous draw; otherwise the mask would be
		// painted with the shader.
		paint.setShader(null);
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(maskColor);
		
		// Four rectangles cover the areas above, left of, right of and below the frame, leaving
		// the frame itself unmasked.
		canvas.drawRect(0, 0, width, frameRect.top, paint);
		canvas.drawRect(0, frameRect.top, frameRect.left,
				frameRect.bottom, paint);
		canvas.drawRect(frameRect.right, frameRect.top, width,
				frameRect.bottom, paint);
		canvas.drawRect(0, frameRect.bottom, width, height, paint);

		paint.setColor(frameColor);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(frameRect, paint);

		// draw frame corners
		paint.setColor(cornerColor);
		// Each corner is two rounded bars, one horizontal and one vertical, each cornerThickness
		// thick and cornerLength long, shifted outward by cornerThickness - strokeWidth so they
		// straddle the border. For example, with a thickness of 9 px and a stroke of 3 px, the
		// top-left horizontal bar runs from frame.top - 6 to frame.top + 3.
		paint.setStyle(Paint.Style.FILL);
		// draw corners: [top left]
		cornerRectF.set(frameRect.left - (cornerThickness - strokeWidth),
				frameRect.top - cornerThickness + strokeWidth, frameRect.left
						+ cornerLength - (cornerThickness - strokeWidth),
				frameRect.top + strokeWidth);
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);
		cornerRectF.set(frameRect.left - cornerThickness + strokeWidth,
				frameRect.top - (cornerThickness - strokeWidth), frameRect.left
						+ strokeWidth, frameRect.top + cornerLength
						- (cornerThickness - strokeWidth));
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);

		// draw corners: [top right]
		cornerRectF.set(frameRect.right - cornerLength
				+ (cornerThickness - strokeWidth), frameRect.top
				- cornerThickness + strokeWidth, frameRect.right
				+ (cornerThickness - strokeWidth), frameRect.top + strokeWidth);
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);
		cornerRectF.set(frameRect.right - strokeWidth, frameRect.top
				- (cornerThickness - strokeWidth), frameRect.right
				+ cornerThickness - strokeWidth, frameRect.top + cornerLength
				- (cornerThickness - strokeWidth));
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);

		// draw corners: [bottom left]
		cornerRectF.set(frameRect.left - (cornerThickness - strokeWidth),
				frameRect.bottom - strokeWidth, frameRect.left + cornerLength
						- (cornerThickness - strokeWidth), frameRect.bottom
						+ cornerThickness - strokeWidth);
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);
		cornerRectF.set(frameRect.left - cornerThickness + strokeWidth,
				frameRect.bottom - cornerLength + (cornerThickness - strokeWidth),
				frameRect.left + strokeWidth, frameRect.bottom
						+ (cornerThickness - strokeWidth));
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);

		// draw corners: [bottom right]
		cornerRectF.set(frameRect.right - cornerLength
				+ (cornerThickness - strokeWidth), frameRect.bottom
				- strokeWidth, frameRect.right + (cornerThickness - strokeWidth),
				frameRect.bottom + cornerThickness - strokeWidth);
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);
		cornerRectF.set(frameRect.right - strokeWidth, frameRect.bottom
				- cornerLength + (cornerThickness - strokeWidth), frameRect.right
				+ cornerThickness - strokeWidth, frameRect.bottom
				+ (cornerThickness - strokeWidth));
		canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, paint);

		// draw laser line
		if (drawLaser) {
			// The laser is inset by half a corner arm on each side so it stays between the corner
			// marks.
			int left = frameRect.left + cornerLength / 2;
			int right = frameRect.right - cornerLength / 2;

			// The gradient is built once from the first left and right values; it stays aligned
			// because frameRect is cached. It ramps up from transparent over the first 10% of the
			// width and fades out over the last 10%.
			if (laserGradient == null) {
				laserGradient = new LinearGradient(left, 0, right, 0,
						new int[]{ gradientEdgeColor, laserColor,
							laserColor, gradientEdgeColor }, new float[]{ 0,
							0.10f, 0.90f, 1.0f }, Shader.TileMode.CLAMP);
			}
			paint.setColor(laserColor);
			paint.setShader(laserGradient);

			// The bar is centred on frame.top + laserOffset and pushed back inside the frame if it
			// sticks out. With a thickness of 9 and an offset of 1, top is frame.top - 3, so the
			// second check moves the bar down 3 px, to span frame.top to frame.top + 8.
			int top = frameRect.top + laserOffset - cornerThickness / 2;
			int bottom = frameRect.top + laserOffset + cornerThickness / 2;
			if (bottom > frameRect.bottom) {
				int offset = bottom - frameRect.bottom;
				bottom = bottom - offset;
				top = top - offset;
			}
			if (top < frameRect.top) {
				int offset = frameRect.top - top;
				top = top + offset;
				bottom = bottom + offset;
			}
			canvas.drawRect(left, top, right, bottom, paint);

			// update laser position
			int laserSlideRangeVertical = frameRect.bottom - frameRect.top;
			if (laserOffset >= laserSlideRangeVertical - 1) {
				laserMovingDown = false;
			}
			if (laserOffset <= -1) {
				laserMovingDown = true;
			}
			laserOffset = laserOffset + laserStep
					* (laserMovingDown ? 1 : -1);
		}
	}

	/**
	 * Hiding the finder makes onDraw return at once. invalidate forces a redraw so the change
	 * shows immediately.
	 */
	public void setDrawOptions(boolean drawFinder, boolean drawLaser) {
		this.drawFinder = drawFinder;
		this.drawLaser = drawLaser;
		invalidate();
	}
}
