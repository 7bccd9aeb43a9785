/*
 * Draws a filled disc behind the ImageView's own content, with the category name on top, centered
 * both ways.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.torbedor.iReader.tools.Util;

/**
 * 分类图标: 一个实心圆, 中间写分类名; 设了图片时画在圆上
 */
public class CatgImageView extends ImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String name;

    public CatgImageView(Context context) {
        super(context);
        circlePaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        textPaint.setColor(Color.rgb(0x22, 0x22, 0x22));
        textPaint.setTextSize(Util.dipToPixel2(16));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setName(String name) {
        this.name = name;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is the smaller half-size, so on a non-square view the disc touches the
        // shorter sides.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        // super.onDraw runs between the two so that a set image covers the disc but not the text.
        super.onDraw(canvas);
        if (name != null) {
            // Centers the text vertically: ascent is negative, so with ascent −15 and descent 4
            // the baseline sits 5.5 px below cy.
            canvas.drawText(name, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
