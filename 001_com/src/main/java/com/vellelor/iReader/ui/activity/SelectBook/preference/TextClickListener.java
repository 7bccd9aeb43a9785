/*
 * Forwards an option click to onOptionClick, passing the TextView given at construction rather
 * than the clicked view, so the presenter reads that TextView's tag.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;
import android.widget.TextView;

/** 点一个选项: 选中或取消它 */
class TextClickListener implements View.OnClickListener {
    private final ExpandViewContainer expandView;
    private final TextView text;

    TextClickListener(ExpandViewContainer expandView, TextView text) {
        this.expandView = expandView;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        if (expandView.listener != null) {
            expandView.listener.onOptionClick(expandView, text);
        }
    }
}
