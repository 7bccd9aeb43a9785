/*
 * Single callback a dialog uses to report the pressed button and its data.
 */
package com.torbedor.iReader.ui.extension.dialog;

/** A dialog's result: the button (which), its value (msg), the object shown with it and the item's position. */
public interface ListenerDialogEvent {
    void onEvent(int which, Object msg, Object tag, int position);
}
