/*
 * Remembers the view given to either addRoot as the panel. The panel slides in when the window
 * opens and out when it closes, through AbsWindow's onOpenAnimation and onCloseAnimation helpers.
 * init builds a GestureDetector that sees every touch before normal dispatch. A leftward fling
 * that is more horizontal than vertical closes the window and consumes the event.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;

/**
 * A side panel window (the chapter and note lists): its panel slides in from the left edge and
 * out again, and a swipe to the left over the window closes it.
 */
public abstract class AbsGestureWindow extends AbsWindow {

    private View mPanel;
    private GestureDetector mGestureDetector;

    public AbsGestureWindow(Context context) {
        super(context);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // dispatchTouchEvent checks for null because the detector exists only once init has run.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A negative velocityX means a leftward fling, and the move must be wider than it
                // is tall: 200 px left and 30 px down closes the window, while 50 px left and 120
                // px down does not.
                if (e1 != null && e2 != null && velocityX < 0
                        && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    close();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void addRoot(View view, LinearLayout.LayoutParams params) {
        // Stored before the superclass call, so the enter and close animations know which view to
        // move.
        mPanel = view;
        super.addRoot(view, params);
    }

    @Override
    public void addRoot(View view) {
        mPanel = view;
        super.addRoot(view);
    }

    @Override
    public void onEnterAnimation() {
        onOpenAnimation(mPanel, AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in));
    }

    @Override
    public void onCloseAnimation() {
        onCloseAnimation(mPanel, AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first, including those meant for children; only a closing
        // fling is consumed, and everything else dispatches as usual.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
