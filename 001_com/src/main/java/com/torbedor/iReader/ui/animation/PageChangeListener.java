/*
 * Receives page changes from the horizontal pager: a newly settled page's index and view, or a
 * reselect of the shown one.
 */
package com.torbedor.iReader.ui.animation;

import android.view.View;

/** Told by ScrollerFullScreenHorizontal which page it settled on, or that the shown page was chosen again. */
public interface PageChangeListener {
    void onPageChanged(int page, View pageView);

    void onPageReselected(View pageView);
}
