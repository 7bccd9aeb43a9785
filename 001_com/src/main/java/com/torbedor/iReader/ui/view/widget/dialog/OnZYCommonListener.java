/*
 * Forwards the dialog window's focus changes; true means focus was gained.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

/** Other events of a ZYDialog's window. */
public interface OnZYCommonListener {
    void onWindowFocusChanged(boolean hasFocus);
}
