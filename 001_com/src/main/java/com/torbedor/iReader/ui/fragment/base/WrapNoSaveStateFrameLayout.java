/*
 * Wraps a fragment's content view in a FrameLayout whose state save and restore stop at itself, so
 * child view state is not collected. While it is told a transition animation is running, it stops
 * invalidation from reaching its parents. Once the animation ends, it schedules a redraw.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Fragment onCreateView时 通过包装 来避免FragmentManager默认保存当前层级所有View(含Fragment)的State
 */
public class WrapNoSaveStateFrameLayout extends FrameLayout implements OnAnimatingListener {

    /**
     * Fragment切换动画中
     */
    private boolean animating = false;

    public WrapNoSaveStateFrameLayout(Context context) {
        super(context);
    }

    /**
     * The wrapper takes over the content's original layout params, or match_parent both ways if
     * there are none, and the content is reset to fill the wrapper; mView must not already have a
     * parent, or addView fails.
     */
    public static ViewGroup wrapView(View mView) {
        WrapNoSaveStateFrameLayout layout = new WrapNoSaveStateFrameLayout(mView.getContext());
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        layout.setLayoutParams(params == null ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) : params);
        // 把内容的布局设置为match_parent
        mView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.addView(mView);
        return layout;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this layout's own state goes into the container; children are skipped.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // Returning null stops the dirty region from travelling up the view tree during the
        // animation.
        return animating ? null : super.invalidateChildInParent(location, dirty);
    }

    @Override
    public void onAnimating(boolean animating) {
        this.animating = animating;
        // Invalidations dropped during the animation are made up here by redrawing the first child
        // and the wrapper on the next frame.
        if (!this.animating) {
            if (getChildCount() > 0) {
                ViewCompat.postInvalidateOnAnimation(getChildAt(0));
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
