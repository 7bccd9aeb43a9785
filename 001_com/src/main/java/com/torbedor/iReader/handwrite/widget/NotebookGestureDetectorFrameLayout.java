/*
 * A FrameLayout that watches every touch event passing through it with a GestureDetector and
 * reports flings as one of four direction codes to an optional DirectionListener, while the events
 * still reach child views as usual. A fling counts only when the pointer travelled at least the
 * scaled double-tap slop, and its direction follows the axis with the larger velocity magnitude.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;

public class NotebookGestureDetectorFrameLayout extends FrameLayout {

    /**
     * Direction codes passed to DirectionListener.onDirection.
     */
    public static int directionLeft = 1;
    public static int directionRight = 2;
    public static int directionUp = 3;
    public static int directionDown = 4;

    /**
     * Field initializers run after the FrameLayout super constructor, so getContext() already
     * returns the context here.
     */
    private int doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
    private GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Short strokes are not reported: down at (100,100) and up at (103,104) give a
                    // distance of 5, ignored whenever the scaled slop exceeds 5.
                    if (Math.hypot(e1.getX() - e2.getX(), e1.getY() - e2.getY()) < doubleTapSlop) {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                    // The larger velocity magnitude picks the axis: vx = -800, vy = 300 reports
                    // left. Equal magnitudes report nothing.
                    if (Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX > 0) {
                            if (directionListener != null) {
                                directionListener.onDirection(directionRight);
                            }
                        } else if (velocityX < 0) {
                            if (directionListener != null) {
                                directionListener.onDirection(directionLeft);
                            }
                        }
                    } else if (Math.abs(velocityX) < Math.abs(velocityY)) {
                        if (velocityY > 0) {
                            if (directionListener != null) {
                                directionListener.onDirection(directionDown);
                            }
                        } else if (velocityY < 0) {
                            if (directionListener != null) {
                                directionListener.onDirection(directionUp);
                            }
                        }
                    }
                    // The SimpleOnGestureListener default returns false, so the fling is not
                    // marked as consumed.
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });

    public NotebookGestureDetectorFrameLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do; its result is ignored and super's
        // result is returned, so normal child dispatch is unchanged.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * May stay null; onFling checks it before every call, so flings without a listener are
     * dropped.
     */
    private DirectionListener directionListener;

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    public interface DirectionListener {
        public void onDirection(int direction);
    }
}
