/*
 * Two hooks around the show, each given the dialog being shown.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

/** Told just before and just after a ZYDialog is shown. */
public interface OnZYShowListener {
    void onBeforeShow(ZYDialog dialog);

    void onAfterShow(ZYDialog dialog);
}
