/*
 * The view takes the gesture over only in onInterceptTouchEvent, once the finger has moved left
 * past the touch slop and further left than up or down. From then on onTouchEvent shifts the whole
 * view by translationX. A release checks the pull before the spring-back animation starts.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The digest card's "pull for more" area: dragged sideways to the left it follows the finger with
 * resistance, and released past a threshold it tells its listener (which opens the digest list);
 * then it springs back.
 */
public class DampView extends FrameLayout {
    /** How much of the finger's movement the content follows. */
    private static final float DAMPING = 0.4f;
    /** The pull (in pixels of content movement) that triggers. */
    private final int threshold;
    private final int touchSlop;
    private DampListener listener;
    private float downX;
    private float downY;
    private boolean dragging;

    public interface DampListener {
        void onDampTriggered();
    }

    public DampView(Context context) {
        this(context, null);
    }

    public DampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels: at density 3 that is 180 px of content movement, which takes 450 px of
        // finger travel at the 0.4 damping.
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(DampListener listener) {
        this.listener = listener;
    }

    /** Puts the content back in place. */
    public void resetStyle() {
        dragging = false;
        setTranslationX(0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // A down is never intercepted, so children still get taps.
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - ev.getRawX();
                // downX minus the current X is positive only for a leftward move: with a slop of
                // 24, moving 30 px left and 10 px down starts the drag.
                if (dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) {
                    dragging = true;
                    // Keeps scrolling parents from taking the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Once this is true, later events come to onTouchEvent and the children get a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                // This runs only when no child took the down; returning true keeps the gesture
                // here. After an interception, downX still holds the intercepted down.
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving right of the down point gives 0, so the content never moves right: 200 px
                // to the left moves it 80 px.
                float pull = Math.max(0f, downX - event.getRawX()) * DAMPING;
                setTranslationX(-pull);
                return true;
            case MotionEvent.ACTION_UP:
                // The pull is read before the spring-back starts moving the view back.
                boolean triggered = -getTranslationX() >= threshold;
                animate().translationX(0f).setDuration(200).start();
                dragging = false;
                if (triggered && listener != null) {
                    listener.onDampTriggered();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                animate().translationX(0f).setDuration(200).start();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
