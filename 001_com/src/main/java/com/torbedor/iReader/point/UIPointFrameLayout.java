/*
 * The two setPoint overloads exclude each other: a count clears the dot and a status clears the
 * count. Each one calls invalidate, so dispatchDraw repaints the badge on top of the children.
 */
package com.torbedor.iReader.point;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;

/**
 * A frame that draws a red badge at its top right corner over its children: the count given to
 * setPoint, a plain dot for a PointStatus of status 0, or none.
 */
public class UIPointFrameLayout extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int point;
    private boolean dot;

    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Util.dipToPixel2(10));
    }

    public void setPoint(int point) {
        this.point = point;
        dot = false;
        invalidate();
    }

    public void setPoint(PointStatus status) {
        point = 0;
        // A null status, or any status other than 0, shows nothing.
        dot = status != null && status.status == 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dot) {
            float r = Util.dipToPixel2(4);
            paint.setColor(Color.RED);
            // A circle of 4 dp radius that touches the top and right edges.
            canvas.drawCircle(getWidth() - r, r, r, paint);
        }
        // A count of zero or less draws no number.
        if (point <= 0) {
            return;
        }
        // Counts above 99 are capped in the text: 150 is shown as 99+.
        String text = point > 99 ? "99+" : String.valueOf(point);
        // The radius is at least 8 dp and grows to half the text width plus 3 dp, so wider text
        // such as 99+ gives a larger circle.
        float radius = Math.max(Util.dipToPixel2(8), paint.measureText(text) / 2 + Util.dipToPixel2(3));
        float cx = getWidth() - radius;
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // Moving the baseline by half of descent plus ascent puts the middle of the text on the
        // circle's centre line.
        canvas.drawText(text, cx, radius - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
