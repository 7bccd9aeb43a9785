/*
 * Draws a rounded "current / total" page badge in the bottom-left corner over its children when
 * showIndicator is set. GalleryManager turns the flag on and updates the page numbers for inline
 * galleries; painting after super.dispatchDraw keeps the badge on top of the pager.
 */
package com.torbedor.ReadComponent.ReadModule.Tools.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class GalleryRelativeLayout extends RelativeLayout {
    public boolean showIndicator;
    public Paint bgPaint;
    public int currentPage;
    public int totalPages;
    /** 页码矩形框宽和高 */
    public int indicatorWidth = Util.dipToPixel(getContext(), 50);
    public int indicatorHeight = Util.dipToPixel(getContext(), 30);
    /** 页码文字底部间距 */
    public int textBottomMargin = Util.dipToPixel(getContext(), 20);
    /** 页码矩形框Margin */
    public int indicatorMargin = Util.dipToPixel(getContext(), 10);
    /** 页码Text大小 */
    public int textSize = Util.sp2px(getContext(), 12.0F);

    public GalleryRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public GalleryRelativeLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        bgPaint = new Paint();
    }

    public void setShowIndicator(boolean show) {
        this.showIndicator = show;
    }

    public void setPage(int current, int total) {
        this.currentPage = current;
        this.totalPages = total;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!showIndicator) {
            return;
        }
        // Translucent black fill; the box spans x from indicatorMargin to indicatorWidth and y
        // from height minus indicatorHeight to height minus indicatorMargin, with corners rounded
        // by indicatorMargin.
        bgPaint.setColor(0x55000000);
        canvas.drawRoundRect(
                new RectF(indicatorMargin, getHeight() - indicatorHeight, indicatorWidth, getHeight() - indicatorMargin),
                indicatorMargin, indicatorMargin, bgPaint);
        TextPaint p = new TextPaint();
        p.setColor(getResources().getColor(R.color.white));
        p.setTextSize(textSize);
        String text = currentPage + " / " + totalPages;
        // The text width is the sum of per-character widths, and the text is centred horizontally
        // on x = indicatorHeight.
        int len = text.length();
        float[] widths = new float[len];
        p.getTextWidths(text, widths);
        float textWidth = 0;
        for (int j = 0; j < len; j++) {
            textWidth += widths[j];
        }
        // Adding the ascent to a top edge half a text height above the line sitting
        // textBottomMargin above the bottom centres the text on that line.
        float textHeight = Math.abs(p.ascent()) + p.descent();
        canvas.drawText(text, indicatorHeight - textWidth / 2,
                getHeight() - textBottomMargin - textHeight / 2 + Math.abs(p.ascent()), p);
    }

}
