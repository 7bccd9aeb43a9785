/*
 * Forwards an icon click to the container's SelectListener as onTypeClick, and does nothing when
 * no listener is set.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;

/** 点分类图标: 选中或取消这一类 */
class IconClickListener implements View.OnClickListener {
    private final SinglePrefContainer container;

    IconClickListener(SinglePrefContainer container) {
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        if (container.listener != null) {
            container.listener.onTypeClick(container);
        }
    }
}
