/*
 * Adds a data argument to the dismiss callback, so one listener can serve several dialogs.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.DialogInterface;

/** Told when a dialog is dismissed, with the object that it was shown with. */
public interface IDismissListener {
    void onDismiss(DialogInterface dialog, Object data);
}
