/*
 * Paints a solid bar in the status bar colour, but only while StatusBarStyler reports limited
 * mode. Otherwise the view adds nothing beyond what the superclass draws. The colour is read at
 * construction and read again on each theme change.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import app.statusbar.StatusBarStyler;

public class StatusView extends View implements OnThemeChangedListener {

    private Paint paint;

    public StatusView(Context context) {
        super(context);
        initPaint();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public StatusView(Context context,@Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(StatusBarStyler.getStatusBarColor());
    }


    @Override
    public void onThemeChanged(boolean isNight) {
        // isNight is not used. The colour always comes from StatusBarStyler, and invalidate
        // repaints the bar with it.
        paint.setColor(StatusBarStyler.getStatusBarColor());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (StatusBarStyler.isLimitedMode()) {
            // The rect spans from 0 to getRight() horizontally and to the measured height
            // vertically. It is drawn after the children, so it covers them.
            canvas.drawRect(0, 0, getRight(), getMeasuredHeight(), paint);
        }
    }
}
