/*
 * Draws a dimmed mask with a square hole and a white outline around the hole. The hole is the
 * centred square that getBorderRect computes from the current view size, so drawing and any crop
 * that reads the same Rect agree while the size stays the same.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The square crop frame of the avatar editor, centred over the photo: outside it the photo is
 * dimmed. Its side is 80% of the view's shorter side.
 */
public class AlbumBorderView extends View {
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlbumBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, turned into pixels by the display density.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public Rect getBorderRect() {
        // Integer math: for a 1080 by 1920 view, side is 1080*4/5 = 864, left is (1080-864)/2 =
        // 108 and top is (1920-864)/2 = 528. Before layout both sizes are 0 and the rect is empty.
        int side = Math.min(getWidth(), getHeight()) * 4 / 5;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = getBorderRect();
        // The four shade rects are the bands above, below, left and right of the frame, so the
        // frame stays undimmed and no pixel is shaded twice.
        canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shadePaint);
        canvas.drawRect(r, borderPaint);
    }
}
