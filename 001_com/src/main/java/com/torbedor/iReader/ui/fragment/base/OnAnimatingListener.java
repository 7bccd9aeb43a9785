/*
 * Callback telling a view whether a fragment transition animation is running.
 */
package com.torbedor.iReader.ui.fragment.base;

public interface OnAnimatingListener {

    /**
     * 动画状态变化
     */
    void onAnimating(boolean animating);

}
