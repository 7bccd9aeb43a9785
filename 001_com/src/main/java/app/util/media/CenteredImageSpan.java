/*
 * Draws an ImageSpan vertically centred on the surrounding text, with optional horizontal padding.
 * getSize rewrites the line's font metrics so the line fits the image around the text centre, and
 * it stores the paint's metrics in fontMetrics. draw reuses those stored metrics, or reads them
 * from the paint if getSize never stored any, to place the image. The constructors only forward to
 * ImageSpan. The verticalAlignment field is copied from mVerticalAlignment after the super
 * constructor runs, so it starts with the value the constructor set.
 */
package app.util.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

import com.android.internal.util.Predicate;

import android.content.Context;

/**
 * Subclass to support vertical centering of ImageSpan object.
 */
public class CenteredImageSpan extends ImageSpan{

	public CenteredImageSpan(Context context, Bitmap b, int verticalAlignment) {
		super(context, b, verticalAlignment);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Context context, Bitmap b) {
		super(context, b);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Context context, Uri uri, int verticalAlignment) {
		super(context, uri, verticalAlignment);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Context context, Uri uri) {
		super(context, uri);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Drawable d, int verticalAlignment) {
		super(d, verticalAlignment);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Drawable d, String source, int verticalAlignment) {
		super(d, source, verticalAlignment);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Drawable d, String source) {
		super(d, source);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Drawable d) {
		super(d);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Context context, @DrawableRes int resourceId, int verticalAlignment) {
		super(context, resourceId, verticalAlignment);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public CenteredImageSpan(Context context, @DrawableRes int resourceId) {
		super(context, resourceId);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	// 类型，默认底对齐
	protected int verticalAlignment = mVerticalAlignment;
	/**
	 * Shared between getSize and draw, so draw uses the metrics of the paint most recently
	 * measured.
	 */
	protected FontMetricsInt fontMetrics;
	// 水平方向间距
	protected int paddingLeft, paddingRight;

	/**
	 * 设置类型
	 * 
	 * @param verticalAlignment
	 */
	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * 设置间距
	 * 
	 * @param left
	 *            水平方向左边距
	 * @param right
	 *            水平方向右边距
	 */
	public void setPadding(int left, int right) {
		// The padding widens the size returned by getSize, and the left part also shifts the
		// drawing in draw.
		this.paddingLeft = left;
		this.paddingRight = right;
	}

	/**
	 * With a font 40 tall and an image 60 tall, centerY is 10 and offY is 30 - 10 = 20. The ascent
	 * becomes -30 - 10 = -40 and the descent 20, so the span is 60 tall and sits 10 above an
	 * evenly split box.
	 */
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, FontMetricsInt fm) {

		Drawable d = getDrawable();
		Rect rect;
		
		// 某些设备中d可能为null
		if (d != null) {
			rect = d.getBounds();
		} else {
			rect = null;
		}

		// fm can be null when only the width is wanted, and then the metrics are left as they are.
		// The width is rect.right plus both paddings; without a drawable it is the padding alone.
		if (fm != null && rect != null) {
			fontMetrics = paint.getFontMetricsInt();
			int fontHeight = fontMetrics.bottom - fontMetrics.top;
			// 图片高度
			int drHeight = rect.bottom - rect.top;
			// 图片居中
			int centerY = fontHeight / 4;
			// 图片Y方向偏移
			int offY = drHeight / 2 - centerY;

			fm.ascent = -drHeight / 2 - centerY;
			fm.top = fm.ascent;
			fm.bottom = offY;
			fm.descent = offY;
		}
		return (rect == null ? 0 : rect.right) + paddingLeft + paddingRight; // 加上水平方向间距
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
			Paint paint) {
		Drawable b = getDrawable();
		// Without a drawable, drawing falls back to ImageSpan.
		if (b == null) {
			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
			return ;
		}

		if (fontMetrics == null) {
			fontMetrics = paint.getFontMetricsInt();
		}
		// For y = 100, ascent -30 and descent 10, fontHeight is 40 and centerY is 100 + 10 - 20 =
		// 90. An image 20 tall then starts at 80. The height is read from bounds.bottom.
		int fontHeight = fontMetrics.descent - fontMetrics.ascent;
		int centerY = y + fontMetrics.descent - fontHeight / 2;
		int drHeight = b.getBounds().bottom;
		int transY = centerY - (drHeight / 2);

		// Keeps the image from starting above the line's top.
		if (transY < top) {
			transY = top;
		}
		// Baseline alignment additionally lifts the image by the current paint's descent.
		if (verticalAlignment == ALIGN_BASELINE) {
			FontMetricsInt fm = paint.getFontMetricsInt();
			transY -= fm.descent;
		}
		// save and restore keep the translation from leaking into later spans.
		canvas.save();
		canvas.translate(x + paddingLeft, transY); // 应用水平方向间距
		b.draw(canvas);
		canvas.restore();
	}
	
}
