/*
 * One method serves every dialog event, so implementers tell the events apart by eventType alone.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Result of a dialog's footer buttons and other dialog events: the event code (e.g. 11 for the
 * right button, 12 for the left, 1 for a cancel) and the object that the dialog was shown with.
 */
public interface IDefaultFooterListener {
    void onEvent(int eventType, Object data);
}
