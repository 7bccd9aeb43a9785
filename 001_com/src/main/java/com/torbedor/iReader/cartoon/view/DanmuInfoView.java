/*
 * Draws, on its own canvas, a fixed symbol character centred in the view and, near the top, a
 * count capped at "99+", over a background drawable chosen by its active state. setCount stores
 * the text and setActive swaps the background. onDraw works out both baselines from font metrics
 * on every pass and draws no text while the view is inactive. While pressed, the paints and
 * background are faded slightly.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class DanmuInfoView extends View {

    private int countBaseline;
    private int symbolBaseline;
    private String countText;
    private String symbolText;
    private Paint countPaint;
    private Paint symbolPaint;
    /**
     * One dip in pixels, worked out from the application context when the class is loaded.
     */
    private static final int GAP = Util.dipToPixel(APP.getAppContext(), 1);
    private boolean active;

    public DanmuInfoView(Context context) {
        this(context, null);
    }

    public DanmuInfoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmuInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        countPaint.setTextAlign(Paint.Align.CENTER);
        symbolPaint.setTextAlign(Paint.Align.CENTER);
        countPaint.setTextSize(Util.dipToPixel(context, 9));
        symbolPaint.setTextSize(Util.dipToPixel(context, 13));
        countPaint.setColor(Color.WHITE);
        symbolPaint.setColor(Color.WHITE);
        // Only the count text gets a shadow.
        countPaint.setShadowLayer(1f, 1.5f, 1.5f, Color.parseColor("#D39B9B9B"));

        symbolText = "弹";
        // Starts active, which also sets the active background.
        setActive(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!active) {
            return;
        }
        // Centres the symbol vertically. Font top is negative and bottom is positive, so
        // subtracting half their sum from half the height puts the glyph's middle at the view's
        // middle.
        symbolBaseline = (int) (getHeight() / 2 - (symbolPaint.getFontMetrics().bottom + symbolPaint.getFontMetrics().top) / 2);
        // The count baseline is one full text height plus GAP below the top, so the count sits in
        // the upper part, drawn at two thirds of the width.
        countBaseline = GAP + (int) (countPaint.getFontMetrics().bottom - countPaint.getFontMetrics().top);
        if (!TextUtils.isEmpty(countText))
            canvas.drawText(countText, getWidth() * 2 / 3, countBaseline, countPaint);
        if (!TextUtils.isEmpty(symbolText))
            canvas.drawText(symbolText, getWidth() / 2, symbolBaseline, symbolPaint);
    }

    public void setCount(int count) {
        // Example: 0 or a negative count clears the text, 150 shows "99+" and 42 shows "42". While
        // inactive the text is still stored, but no redraw is requested.
        if (count <= 0) {
            countText = "";
        } else if (count > 99) {
            countText = "99+";
        } else {
            countText = String.valueOf(count);
        }
        if (!active)
            return;
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        if (this.active) {
            setBackgroundResource(R.drawable.icon_danmu_bg);
        } else {
            setBackgroundResource(R.drawable.icon_publish_danmu);
        }
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // 240 of 255 gives a slight fade while pressed, and the full 255 comes back on release.
        countPaint.setAlpha(pressed ? 240 : 255);
        symbolPaint.setAlpha(pressed ? 240 : 255);
        if (getBackground() != null)
            getBackground().setAlpha(pressed ? 240 : 255);
    }
}
