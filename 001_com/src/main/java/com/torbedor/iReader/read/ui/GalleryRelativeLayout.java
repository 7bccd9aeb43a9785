/*
 * Acts as the gallery's root layout and, in slide mode, draws a page badge over its children.
 * After the children are drawn, and only when showIndex is set, it paints a translucent rounded
 * box at the bottom-left with "index / total" centred in it. GalleryManager supplies both numbers
 * through setIndex and must trigger a redraw itself, since setters only store values.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class GalleryRelativeLayout extends RelativeLayout {
    /**
     * Stored as given and drawn as is, so callers pass a 1-based number.
     */
    private int pageIndex;
    private int pageTotal;

    // padding=10
    private int indicatorWidth = Util.dipToPixel(getContext(), 50);
    private int indicatorHeight = Util.dipToPixel(getContext(), 30);
    private int bottomMargin = Util.dipToPixel(getContext(), 20);
    private Paint paint;
    private int padding = Util.dipToPixel(getContext(), 10);

    private int textSize = Util.sp2px(getContext(), 12.0F);
    private boolean showIndex;

    public GalleryRelativeLayout(Context context) {
        super(context);
        initPaint();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initPaint() {
        paint = new Paint();
    }

    public void setShowIndex(boolean show) {
        showIndex = show;
    }

    public void setIndex(int index, int total) {
        this.pageIndex = index;
        this.pageTotal = total;
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the badge sits on top of the image.
        if (showIndex) {
            paint.setColor(0x55000000);
            // With the dp values above, the box spans 10–50dp horizontally and runs from 30dp to
            // 10dp above the bottom edge.
            RectF rect = new RectF(padding, getHeight() - indicatorHeight, indicatorWidth, getHeight() - padding);
            canvas.drawRoundRect(rect, padding, padding, paint);

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(textSize);
            String text = pageIndex + " / " + pageTotal;
            float[] widths = new float[text.length()];
            //用一个数组接收每个字符的宽度
            textPaint.getTextWidths(text, widths);
            float textWidth = 0;
            for (float f : widths) {
                textWidth += f;
            }
            float fontHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
            // x = indicatorHeight − textWidth/2 centres the text at 30dp, which is the midpoint of
            // the box's 10–50dp span. The baseline puts the text's vertical centre at height −
            // bottomMargin (20dp up), the box's vertical midpoint, by adding the ascent to the
            // centre line.
            canvas.drawText(text, indicatorHeight - textWidth / 2, getHeight() - bottomMargin - fontHeight / 2 + Math.abs(textPaint.ascent()), textPaint);
        }
    }
}
