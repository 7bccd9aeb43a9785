/*
 * Gets the dialog along with the key code and event, as in the platform's key callbacks.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.KeyEvent;

/** Sees a ZYDialog's key events first; returns true when it has handled one. */
public interface OnZYKeyListener {
    boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event);
}
