/*
 * A LinearLayout that passes every touch event it receives to a CartoonTapDetector and keeps that
 * detector's tap area matched to the layout's current size, updating it after each measure pass
 * and each size change.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cartoon.ui.CartoonTapDetector;

public class LinearLayoutGestureDetector extends LinearLayout {

    private CartoonTapDetector gestureHelper;

    private int touchSlop;

    public LinearLayoutGestureDetector(Context context) {
        // The shorter constructors chain to the three-argument one, so initGestureHelper runs once
        // per instance, before any measure or touch call.
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initGestureHelper();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initGestureHelper() {
        // All slop values come from ViewConfiguration scaled for the display density, so
        // thresholds keep their physical size across screens.
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        this.gestureHelper = new CartoonTapDetector(touchSlop, ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measured width and height are only valid after super.onMeasure has run.
        gestureHelper.updateTapArea(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        gestureHelper.updateTapArea(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureHelper.onTouchEvent(event);
        // Returning true claims the whole touch stream, so the following MOVE and UP events of the
        // gesture also arrive here; the detector's own result is not used.
        return true;
    }
}
