/*
 * Routes a badge click to the container's SelectListener exactly as an icon click does, so both
 * reach onTypeClick; with no listener set, the click is ignored.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;

/** 点分类角标: 与点图标相同 */
class BadgeClickListener implements View.OnClickListener {
    private final SinglePrefContainer container;

    BadgeClickListener(SinglePrefContainer container) {
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        if (container.listener != null) {
            container.listener.onTypeClick(container);
        }
    }
}
