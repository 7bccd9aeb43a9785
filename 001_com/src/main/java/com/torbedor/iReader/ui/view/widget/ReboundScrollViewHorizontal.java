/*
 * A down event resets the last x and the dragging flag, whether it arrives through intercept or
 * through onTouchEvent. Each move is then measured against the previous x. While the view is at
 * the end being pulled toward, or the content is already displaced, a move shifts the child's
 * translation instead of scrolling. Up or cancel puts the translation back to 0 at once and plays
 * a TranslateAnimation from the old offset, so the snap looks like a spring back.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view whose content follows the finger past either end (at half the distance)
 * and springs back when let go.
 */
public class ReboundScrollViewHorizontal extends HorizontalScrollView {

    private static final int REBOUND_DURATION = 300;

    /**
     * x of the previous event in this view's coordinates; each move's delta is taken against it.
     */
    private float lastX;
    /**
     * True once a move has displaced the content; only then does up or cancel play the rebound.
     */
    private boolean dragging;

    public ReboundScrollViewHorizontal(Context context) {
        super(context);
    }

    public ReboundScrollViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A down on a target goes to the target, not to onTouchEvent: the drag starts from it all the same. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            dragging = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = ev.getX();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float x = ev.getX();
                    float dx = x - lastX;
                    lastX = x;
                    // Moves also keep translating once the content is displaced, so moving the
                    // finger back shrinks the offset even though the view could scroll again.
                    if (atEdge(dx) || content.getTranslationX() != 0) {
                        dragging = true;
                        float translation = content.getTranslationX() + dx / 2;
                        // never pull the content back past its resting place
                        if (content.getTranslationX() * translation < 0) {
                            translation = 0;
                        }
                        content.setTranslationX(translation);
                        if (translation != 0) {
                            // Consumes the move while displaced, so the view doesn't scroll at the
                            // same time; at 0 the move falls through and scrolls normally.
                            return true;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging && content.getTranslationX() != 0) {
                        TranslateAnimation back = new TranslateAnimation(content.getTranslationX(), 0, 0, 0);
                        back.setDuration(REBOUND_DURATION);
                        // The translation is reset before the view animation starts, so the
                        // content rests at 0 and the animation only draws the way back.
                        content.setTranslationX(0);
                        content.startAnimation(back);
                    }
                    dragging = false;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean atEdge(float dx) {
        // A positive dx pulls toward the left end, which is an edge when the view can't scroll
        // further left (-1); a negative dx does the same at the right end.
        return (dx > 0 && !canScrollHorizontally(-1)) || (dx < 0 && !canScrollHorizontally(1));
    }
}
