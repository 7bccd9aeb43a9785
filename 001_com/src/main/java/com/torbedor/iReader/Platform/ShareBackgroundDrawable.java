/*
 * A Drawable that paints a share card background in numbered styles. setStyle picks a colour fill,
 * and setBackgroundBitmap switches to style 2 with a bitmap. Each setter calls invalidateSelf so
 * the owner redraws. draw clips to the bounds and paints the background. It then paints style
 * decorations: tiled border strips for style 0, or for style 1 a top gradient band with a dotted
 * line and a corner flower.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class ShareBackgroundDrawable extends Drawable {
	private Context context;
	private int style;
	private Drawable gradient;
	private int shadowHeight;
	private Paint strokePaint;
	private Path dashPath;
	private BitmapDrawable leftEdge;
	private BitmapDrawable topEdge;
	private BitmapDrawable cornerFlower;
	private int edgeWidth;
	private Paint fillPaint;
	private boolean selected;
	private Drawable background;
	private int cornerOffset;

	/**
	 * The vertical strip repeats along Y and the horizontal strip along X, so stretched bounds
	 * tile the image instead of scaling it. edgeWidth is 8 raw pixels, not dp.
	 */
	public ShareBackgroundDrawable(Context context) {
		super();
		this.context = context;
		leftEdge = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.share_style0_border_icon);
		topEdge = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.share_style0_border_icon_horiz);
		leftEdge.setTileModeY(Shader.TileMode.REPEAT);
		topEdge.setTileModeX(Shader.TileMode.REPEAT);
		cornerFlower = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon_bg_flower));
		edgeWidth = 8;
		gradient = this.context.getResources().getDrawable(R.drawable.shape_gradient);
		cornerOffset = Util.dipToPixel(context, 4.4f);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		int pix = Util.dipToPixel(context, 4);
		strokePaint.setStrokeWidth(pix);
		dashPath = new Path();
		dashPath.addCircle(0, 0, pix, Path.Direction.CW);
		// A circle of radius pix is stamped every 3*pix along the stroked path. At pix = 8 that
		// gives 16-pixel dots every 24 pixels, leaving 8-pixel gaps.
		strokePaint.setPathEffect(new PathDashPathEffect(dashPath, 3 * pix, 0, PathDashPathEffect.Style.ROTATE));
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// Empty bounds draw nothing.
		if (getBounds().width() == 0 || getBounds().height() == 0)
			return;
		// The clip trims the cover-scaled bitmap and the corner flower that extends past the right
		// edge.
		canvas.clipRect(getBounds());
		drawBackground(getBounds(), canvas);
		drawEdges(getBounds(), canvas);
		if (selected)
			canvas.drawRect(getBounds(), fillPaint);
	}

	private void drawBackground(Rect rect, Canvas canvas) {
		if (rect == null || background == null)
			return;
		if (background instanceof BitmapDrawable && style == 2) {
			Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
			float ratio;
			// Aspect ratios are compared by cross-multiplying. If the bitmap is relatively wider,
			// it is scaled to the card height and its sides overflow. For a 200x100 bitmap in a
			// 100x100 card, ratio is 1 and the bounds are (-50,0,150,100), so the clip cuts 50
			// pixels from each side.
			if (bitmap.getWidth() * rect.height() > rect.width() * bitmap.getHeight()) {
				ratio = rect.height() / (float) bitmap.getHeight();
			} else {
				ratio = rect.width() / (float) bitmap.getWidth();
			}
			background.setBounds(
					(int) (rect.width() / 2 - bitmap.getWidth() * ratio / 2),
					(int) (rect.height() / 2 - bitmap.getHeight() * ratio / 2),
					(int) (rect.width() / 2 + bitmap.getWidth() * ratio / 2),
					(int) (rect.height() / 2 + bitmap.getHeight() * ratio / 2));
		} else {
			background.setBounds(rect);
		}
		background.draw(canvas);
		// The band is drawn only for style 1 with a positive shadowHeight. dashPath is reset and
		// reused to hold the line along the band's lower edge, which the stroke paint renders as
		// dots.
		if (style == 1 && shadowHeight > 0) {
			gradient.setBounds(0, 0, rect.width(), shadowHeight);
			gradient.draw(canvas);
			dashPath.reset();
			dashPath.moveTo(0, shadowHeight);
			dashPath.lineTo(rect.width(), shadowHeight);
			canvas.drawPath(dashPath, strokePaint);
		}
	}

	private void drawEdges(Rect rect, Canvas canvas) {
		if (rect == null)
			return;
		// The left and top strips are placed first. The top strip spans only between the side
		// strips. The same two drawables are then translated to paint the right and bottom edges.
		if (style == 0) {
			canvas.save();
			leftEdge.setBounds(0, 0, edgeWidth, rect.height());
			topEdge.setBounds(edgeWidth, 0, rect.width() - edgeWidth, edgeWidth);
			leftEdge.draw(canvas);
			topEdge.draw(canvas);
			canvas.restore();

			canvas.save();
			canvas.translate(rect.width() - edgeWidth, 0);
			leftEdge.draw(canvas);
			canvas.restore();

			canvas.save();
			canvas.translate(0, rect.height() - edgeWidth);
			topEdge.draw(canvas);
			canvas.restore();
		} else {
			if (style == 1) {
				// The flower is 5/12 of the card width with its aspect ratio kept. For a 240-pixel
				// card and a 50x40 image, it is 100 wide and 80 tall, with its right edge
				// cornerOffset beyond the card.
				int width = rect.width() * 5 / 12;
				int height = width * cornerFlower.getIntrinsicHeight() / cornerFlower.getIntrinsicWidth();
				cornerFlower.setBounds(rect.width() + cornerOffset - width, 0, rect.width() + cornerOffset, height);
				cornerFlower.draw(canvas);
			}
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Not supported.
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		// Not supported.
	}

	/**
	 * Styles other than 0, 1 and 3 get a transparent fill, including style 2. Calling this
	 * therefore replaces any bitmap set earlier.
	 */
	public void setStyle(int style) {
		this.style = style;
		switch (style) {
		case 1:
			background = new ColorDrawable(context.getResources().getColor(R.color.share_bg_style1_color));
			strokePaint.setColor(context.getResources().getColor(R.color.share_bg_style1_color));
			break;
		case 0:
			background = new ColorDrawable(context.getResources().getColor(R.color.fcfcfc));
			break;
		case 3:
			background = new ColorDrawable(context.getResources().getColor(R.color.item_h1_text_color));
			break;
		default:
			background = new ColorDrawable(Color.TRANSPARENT);
			break;
		}
		invalidateSelf();
	}

	/**
	 * A height of zero or less turns off the style 1 band.
	 */
	public void setShadowHeight(int h) {
		shadowHeight = h;
		invalidateSelf();
	}

	/**
	 * A null bitmap leaves the background and style unchanged, but a redraw is still requested.
	 */
	public void setBackgroundBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			background = new BitmapDrawable(bitmap);
			style = 2;
		}
		invalidateSelf();
	}
}
