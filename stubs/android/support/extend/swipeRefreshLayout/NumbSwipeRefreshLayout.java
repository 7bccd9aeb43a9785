// Stand-in for android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout (an extension of the
// support library's SwipeRefreshLayout that no registry serves): pull-to-refresh whose swipe target is
// the child views given to setSwipeableChildren.
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class NumbSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public NumbSwipeRefreshLayout(Context context) {
        super(context);
    }

    public NumbSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... views) {
        swipeableChildren = views;
    }

    /** A pull refreshes only when no visible swipeable child can still scroll up. */
    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null || swipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (View view : swipeableChildren) {
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
