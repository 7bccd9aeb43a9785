package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * One amount in the auto payment level dialog: the price, and a round mark at the right that is
 * filled while the amount is the chosen one.
 */
public class AutoPayDialogItem extends LinearLayout {

    public TextView priceView;
    public SelectView selectView;

    public AutoPayDialogItem(Context context) {
        super(context);
        int padding = Util.dipToPixel2(context, 24);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(Util.dipToPixel2(context, 48));
        priceView = new TextView(context);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        priceView.setTextColor(0xFF222222);
        addView(priceView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        selectView = new SelectView(context);
        int size = Util.dipToPixel2(context, 18);
        addView(selectView, new LayoutParams(size, size));
    }

    /**
     * A ring, filled while selected.
     */
    public static class SelectView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean selected;

        public SelectView(Context context) {
            super(context);
            paint.setStrokeWidth(Util.dipToPixel2(context, 1.5f));
        }

        public void setSelectStatus(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
            paint.setColor(selected ? 0xFFE8564E : 0xFFBDBDBD);
            paint.setStyle(selected ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
