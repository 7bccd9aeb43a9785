/*
 * Forwards a click on the paging image to the expand view's SelectListener as onMoreClick, and
 * does nothing when no listener is set.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;
import android.widget.FrameLayout;

/** 点翻页图 (frame 是它所在的格): 换下一页选项 */
class ImageClickListener implements View.OnClickListener {
    private final ExpandViewContainer expandView;

    ImageClickListener(ExpandViewContainer expandView, FrameLayout frame) {
        this.expandView = expandView;
    }

    @Override
    public void onClick(View v) {
        if (expandView.listener != null) {
            expandView.listener.onMoreClick(expandView);
        }
    }
}
