package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A shelf sort option: its tag is the sort mode it stands for, and while that mode is the current
 * one (setSortMode) a filled circle in the text colour is drawn at its right end.
 */
public class BSCircleTagTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private boolean current;

    public BSCircleTagTextView(Context context) {
        this(context, null);
    }

    public BSCircleTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        int padding = (int) (16 * density);
        setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setSortMode(int sortMode) {
        Object tag = getTag();
        current = tag instanceof Integer && (Integer) tag == sortMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (current) {
            paint.setColor(getCurrentTextColor());
            canvas.drawCircle(getWidth() - getPaddingRight() - radius, getHeight() / 2f, radius, paint);
        }
    }
}
