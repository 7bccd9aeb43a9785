/*
 * Draws a translucent rectangle with a centred caption and a small right-angled triangle under its
 * right edge. updateLayout stores the arrow size and bottom bar height, then measures the caption
 * at the chosen text size. onBoundsChange turns those values into the arrow path and the caption
 * origin, and draw only paints what they cached. updateLayout must therefore run before the bounds
 * are set, because a later call changes nothing on screen until the bounds change again.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

public class AddLocalBookDrawable extends BitmapDrawable {
    public static final int ICON_SIZE = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int PADDING = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int SHADOW_SIZE = Util.dipToPixel2(APP.getAppContext(), 3);
    private Paint bgPaint;
    private TextPaint textPaint;
    private String text;
    private int textX;
    private int textY;

    private int arrowSize;
    private int bottomBarHeight;
    private Path arrowPath;
    private Rect textBounds;

    public AddLocalBookDrawable() {
        initPaints();
    }

    public void initPaints() {
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        // The same half-alpha paint fills both the rectangle and the arrow, so the two read as one
        // shape.
        bgPaint.setColor(ThemeColorHelper.withAlpha(APP.getAppContext().getResources().getColor(R.color.colorContent), 0.5f));

        arrowPath = new Path();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9.0F));

        textBounds = new Rect();

        text = APP.getAppContext().getString(R.string.bookshelf_add_local_book);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The triangle's right angle sits at (right, height - bottomBarHeight), and it reaches
        // arrowSize down and arrowSize left. The y values come from height, not bottom.
        arrowPath.reset();
        arrowPath.moveTo(getBounds().right, getBounds().height() - bottomBarHeight + arrowSize);
        arrowPath.lineTo(getBounds().right, getBounds().height() - bottomBarHeight);
        arrowPath.lineTo(getBounds().right - arrowSize, getBounds().height() - bottomBarHeight);
        arrowPath.close();

        // Centres the measured caption: width 100 and a caption 40 wide give textX 30. Before any
        // updateLayout, textBounds is empty and textX is just half the width.
        textX = (getBounds().width() - (textBounds.right - textBounds.left)) / 2;
        // textY is the top of the text box, centred in the area above the bar. Height 120, bar 20
        // and a box 12 tall give (100 - 12) / 2 = 44. draw then subtracts ascent to reach the
        // baseline.
        textY = (getBounds().height() - bottomBarHeight - (int) (textPaint.descent() - textPaint.ascent())) / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom - bottomBarHeight, bgPaint);
        canvas.drawText(text, textX, textY - textPaint.ascent(), textPaint);
        canvas.drawPath(arrowPath, bgPaint);
    }

    /**
     * Both branches re-measure the caption into textBounds, and onBoundsChange reads that width
     * for centring.
     */
    public void updateLayout(boolean narrow, int arrowSize, int bottomBarHeight) {
        this.arrowSize = arrowSize;
        this.bottomBarHeight = bottomBarHeight;

        if (narrow) {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 5.0F));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        } else {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9.0F));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        }
    }
}
