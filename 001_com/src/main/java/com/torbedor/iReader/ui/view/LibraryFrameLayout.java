package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Animates the vertical scroll of the child at index 1 between 0 and a requested offset over 200
 * ms. isHiding records the direction of the last animation started: true toward 0 and false toward
 * the offset. A request in the same direction as a running animation is ignored, and the opposite
 * request cancels it and starts from the current scroll position.
 */
public class LibraryFrameLayout extends FrameLayout {
    private static final int ANIM_DURATION = 200;
    /**
     * Starts true, so the first non-zero offset only needs to cancel an animation that is running
     * toward 0.
     */
    private boolean isHiding = true;
    private ValueAnimator animator;

    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 外部依赖子布局顺序
     * 1 是content
     * <p>
     * 作用
     * 如果偏移量不为0，那要考虑将content滚到一致的位置上来
     */

    public void setOffset(int offset) {
        if (getChildCount() <= 1) {
            return;
        }
        final View content = getChildAt(1);
        if (content == null) {
            return;
        }

        if (offset == 0) {
            // Content is already at the top, so no animation starts.
            if (content.getScrollY() == 0) {
                return;
            }

            if (animator != null && animator.isRunning()) {
                if (isHiding) {
                    return;
                } else {
                    animator.cancel();
                }
            }
            isHiding = true;
            animator = ValueAnimator.ofInt(content.getScrollY(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animX = (int) animation.getAnimatedValue();
                    content.scrollTo(0, animX);
                }
            });
            animator.setDuration(ANIM_DURATION);
            animator.start();
        } else {
            // An offset is applied only from scrollY 0, so a new non-zero offset while the content
            // is already scrolled is ignored.
            if (content.getScrollY() != 0) {
                return;
            }

            if (animator != null && animator.isRunning()) {
                if (!isHiding) {
                    return;
                } else {
                    animator.cancel();
                }
            }
            isHiding = false;
            // Example: offset 120 from scrollY 0 scrolls the content to 120 over 200 ms.
            animator = ValueAnimator.ofInt(content.getScrollY(), offset);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animY = (int) animation.getAnimatedValue();
                    content.scrollTo(0, animY);
                }
            });
            animator.setDuration(ANIM_DURATION);
            animator.start();
        }
    }

    public boolean isContentAtTop() {
        // With fewer than two children there is no content, so it is never reported as at the top.
        if (getChildCount() <= 1) {
            return false;
        }
        return getChildAt(1).getScrollY() == 0;
    }
}
