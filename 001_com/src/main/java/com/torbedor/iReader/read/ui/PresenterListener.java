/*
 * Three callbacks, one per change of the popup's state; nothing here enforces an order between
 * them.
 */
package com.torbedor.iReader.read.ui;

/**
 * Told when a reading popup (BookPresenter) shows, hides for a while, or goes for good.
 */
public interface PresenterListener {
    void onShow();

    void onHide();

    void onDismiss();
}
