/*
 * Draws a centred page counter such as "3 / 12". The current number uses the primary text colour,
 * and the separator with the total uses the tertiary colour. setPagerText measures the texts and
 * works out the x positions that onDraw later uses.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class PagerTextView extends View {

    private static final String SEPARATOR = " / ";
    // not px
    private static final int TEXT_SIZE_SP = 14;

    /**
     * Centring uses the display width, not the view's own width.
     */
    private int screenWidth;

    private String[] pagerTexts;

    /**
     * Both paints use the same 14 sp size, so measuring the whole string with firstPaint also
     * gives the right width for the second part.
     */
    private Paint firstPaint;

    private Paint secondPaint;

    private float textAscent;

    private float totalTextWidth;

    private float firstX;

    private float secondX;

    public PagerTextView(Context context) {
        super(context);
        initPaints(context);
    }

    public PagerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public PagerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        pagerTexts = new String[2];
        screenWidth = DeviceInfor.DisplayWidth();

        firstPaint = new Paint();
        firstPaint.setAntiAlias(true);
        firstPaint.setStyle(Paint.Style.FILL);
        firstPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        firstPaint.setTextSize(Util.sp2px(context, TEXT_SIZE_SP));

        secondPaint = new Paint();
        secondPaint.setAntiAlias(true);
        secondPaint.setStyle(Paint.Style.FILL);
        secondPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        secondPaint.setTextSize(Util.sp2px(context, TEXT_SIZE_SP));
    }

    /**
     * Keeps the caller's array, which BookDetailView changes and then passes again so the
     * positions are measured anew. For example, screenWidth 1080 and a total width of 60 give
     * firstX = (1080 - 60) / 2 = 510.
     */
    public void setPagerText(String[] texts) {
        this.pagerTexts = texts;
        totalTextWidth = firstPaint.measureText(pagerTexts[0] + SEPARATOR + pagerTexts[1]);
        // 将文字起始的x确定
        firstX = (screenWidth - totalTextWidth) / 2;
        secondX = firstX + firstPaint.measureText(pagerTexts[0]);
        textAscent = firstPaint.ascent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a current number has been set.
        if (pagerTexts[0] == null) {
            return;
        }
        // Putting the baseline at -ascent puts the top of the glyphs at the view's top edge.
        canvas.drawText(pagerTexts[0], firstX, -textAscent, firstPaint);
        canvas.drawText(SEPARATOR + pagerTexts[1], secondX, -textAscent, secondPaint);
    }
}
