/*
 * Draws a battery icon sized to the view. A stroked body takes the left 95% of the width and a
 * filled nub sits on the right, covering the middle half of the height. A filled bar inside the
 * body is proportional to a 0–100 level, and setValue redraws only when that level changes.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;

public class BatteryView extends View {

    private static final int INITIAL_STATE = 1;
    private static final int INNER_PADDING = 3;

    private Paint paint;
    /**
     * Percentage level; it is 0 until setValue is called.
     */
    private int level;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public BatteryView(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.color_dark_text_tertiary));
    }

    public void setValue(int level) {
        if (this.level != level) {
            this.level = level;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        // With w = 40 the body spans 0 to 38, and the nub spans 38 to 40 horizontally and h/4 to
        // 3h/4 vertically.
        int halfW = (int) (w * 0.95F);
        float stokeMargin = 0.5f;
        canvas.drawRect(stokeMargin, stokeMargin, halfW - stokeMargin, h - stokeMargin, paint);//-0.5为边框对齐 凑整! 0.95留顶部

        paint.setStyle(Paint.Style.FILL);
        int top = h / 4;
        canvas.drawRect(halfW, top, w, h / 4 + h / 2, paint);

        // The inner width is the body minus 3px padding on each side, scaled by level. With halfW
        // = 38 and level 50 it ends at 3 + (int)(32 × 0.5) = 19.
        int val = INNER_PADDING + (int) ((halfW - 6) * (level / 100f));
        canvas.drawRect(INNER_PADDING, INNER_PADDING, val, h - INNER_PADDING, paint);
    }

}
