/*
 * Callback for a selection in a button group, with the group view, label, index and attached
 * value.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

/** A choice in a group of buttons: the group, the chosen button's text, its index and its value. */
public interface OnCompoundChangeListener {
    void onCompoundChange(View layout, CharSequence info, int index, Object obj);
}
