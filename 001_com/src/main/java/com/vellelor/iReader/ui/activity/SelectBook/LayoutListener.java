/*
 * A one-shot global-layout callback that fills SelectCategoryFragment's preference views once they
 * have been laid out.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.view.ViewTreeObserver;

/**
 * 偏好页第一次布局完成后: 绑定各类偏好, 更新按钮
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final SelectCategoryFragment fragment;

    LayoutListener(SelectCategoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // While the root is null the listener stays registered and tries again on the next layout;
        // once it runs it unregisters itself first, so the refresh happens only once.
        if (fragment.getPrefRoot() == null) return;
        fragment.getPrefRoot().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        fragment.refreshPrefs();
        fragment.updateButtonState();
    }
}
