/*
 * Hands over the dialog with the view, so the handler can act on the dialog directly.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;

/** A click on a view of a ZYDialog's content that was tagged with ZYDialog.setTagOnZYClick. */
public interface OnZYClickListener {
    void onClick(ZYDialog dialog, View view);
}
