/*
 * Places its single child in the bottom-right corner and, while scrolling, shrinks it and slides
 * it partly past the right edge. The child is lifted by a resource offset plus the gap between
 * this view's bottom and the activity content's bottom. setScrolling(true) animates the shared
 * scrollProgress toward 1, and setScrolling(false) posts restoreRunnable, which after 700 ms
 * animates it back toward 0. Both directions reuse one ValueAnimator and start from the current
 * progress, so a reversal mid-animation resumes where it was. The timing is scaled to the distance
 * left.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class FloatViewGroup extends FrameLayout {
    private static final int ANIM_DURATION = 250;
    /**
     * Shrunken child keeps this share of its size; the rest of each transform comes from 1 minus
     * this ratio.
     */
    private static final float TRANSLATE_RATIO = 0.8f;
    private BaseFragment fragment;
    private int bottomOffset = IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.float_view_bottome_offset);

    private int childWidth = 0;

    private boolean isScrolling = false;
    /**
     * Runs from 0 (child shown normally) to 1 (child shrunk and pushed right); written only by the
     * animator listeners.
     */
    private float scrollProgress = 0f;
    private int outsideOffset = 0;
    /**
     * Copied from outsideOffset on each custom layout and subtracted from every later
     * setTranslationY call.
     */
    private int translationOffset = 0;

    private ValueAnimator animator = null;

    public FloatViewGroup(@NonNull Context context) {
        super(context);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTranslationY(float translationY) {
        // Outside callers pass a translation that includes the base set through setOutsideOffset,
        // so that base is removed here.
        super.setTranslationY(translationY - translationOffset);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With exactly one child, the custom corner placement replaces FrameLayout's gravity-based
        // layout; any other count uses the default.
        if (getChildCount() == 1) {
            layoutChild();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    public void layoutChild() {
        if (getChildCount() == 1) {
            // Example: a bottomOffset of 40 and a 48 px gap below the content give 88, so the
            // child's bottom sits 88 px above this view's bottom.
            int translation = bottomOffset + computeBottomGap();
            View v = getChildAt(0);
            childWidth = v.getMeasuredWidth();
            v.layout(getWidth() - childWidth, getHeight() - v.getMeasuredHeight() - translation, getWidth(), getHeight() - translation);
            translationOffset = outsideOffset;
        }
    }

    //设置在外部执行onLayout时,translation的基础值
    public void setOutsideOffset(int outsideOffset) {
        this.outsideOffset = outsideOffset;
    }

    public void setScrolling(boolean isScrolling) {
        // With no single child nothing changes, including the isScrolling flag.
        if (getChildCount() != 1) {
            return;
        }

        // Only a change of state acts, so repeated calls with the same value are ignored.
        if (!isScrolling && this.isScrolling) {
            this.isScrolling = false;
            removeCallbacks(restoreRunnable);
            // The restore is delayed so a quick new scroll can cancel it before the child comes
            // back.
            postDelayed(restoreRunnable, 700);
        } else if (isScrolling && !this.isScrolling) {
            this.isScrolling = true;
            removeCallbacks(restoreRunnable);
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }

            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
            } else {
                if (scrollProgress == 1f) {
                    // isScrolling has already been set to true above, so a later false still
                    // schedules the restore.
                    return;//已经是1了，不需要动画了
                }
                animator.setFloatValues(scrollProgress, 1f);
            }
            // Example: a scroll starting at progress 0.4 runs (1 - 0.4) * 250 = 150 ms.
            animator.setDuration((long) ((1f - scrollProgress) * ANIM_DURATION));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollProgress = (float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        // With childWidth 100 at progress 1: translationX is 10 + 40 = 50, scale
                        // is 0.8 and translationY is 10. Scaling is about the centre, so the 80 px
                        // child starts 60 px in and its right 40 px lies past the edge.
                        getChildAt(0).setTranslationX(childWidth * scrollProgress * (1f - TRANSLATE_RATIO) / 2 + scrollProgress * (childWidth * TRANSLATE_RATIO / 2));
                        getChildAt(0).setScaleX(1 - scrollProgress * (1f - TRANSLATE_RATIO));
                        getChildAt(0).setScaleY(1 - scrollProgress * (1f - TRANSLATE_RATIO));
                        getChildAt(0).setTranslationY(childWidth * scrollProgress * (1 - TRANSLATE_RATIO) / 2);

                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Time left for a scroll-out animation from the current progress, using the same formula as
     * setScrolling.
     */
    public long getAnimationDuration() {
        return (long) ((1f - scrollProgress) * ANIM_DURATION);
    }

    /**
     * Computes on screen this view's bottom minus the content view's bottom, which is how far this
     * view reaches below the content. The current translationY is subtracted because screen
     * locations include it. The result is 0 when no activity is found.
     */
    private int computeBottomGap() {
        Activity activity = null;
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        } else {
            activity = APP.getCurrActivity();
        }

        float translation = 0;
        if (activity != null) {
            View v = activity.findViewById(android.R.id.content);
            int[] locs = new int[2];
            this.getLocationOnScreen(locs);
            translation = locs[1];
            if (v != null) {
                v.getLocationOnScreen(locs);
                translation = translation + getHeight() - locs[1] - v.getHeight();
            }
        }
        return (int) (translation - this.getTranslationY());
    }

    private Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();

            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1f, 0f);
            } else {
                animator.setFloatValues(scrollProgress, 0f);
            }
            // The restore duration is proportional to the progress left to undo.
            animator.setDuration((long) (scrollProgress * ANIM_DURATION));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollProgress = (float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        getChildAt(0).setTranslationX(childWidth * scrollProgress * (1f - TRANSLATE_RATIO) / 2 + scrollProgress * (childWidth * TRANSLATE_RATIO / 2));
                        getChildAt(0).setScaleX(1 - scrollProgress * (1f - TRANSLATE_RATIO));
                        getChildAt(0).setScaleY(1 - scrollProgress * (1f - TRANSLATE_RATIO));
                        getChildAt(0).setTranslationY(childWidth * scrollProgress * (1 - TRANSLATE_RATIO) / 2);
                    }
                }
            });
            animator.start();
        }
    };

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }
}
