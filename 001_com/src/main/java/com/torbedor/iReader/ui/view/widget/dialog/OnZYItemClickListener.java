/*
 * The same arguments as AdapterView.OnItemClickListener, with the dialog added first so the
 * handler can act on it.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

/** A click on an item of a list in a ZYDialog that was tagged with ZYDialog.setTagOnZYItemClick. */
public interface OnZYItemClickListener {
    void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id);
}
