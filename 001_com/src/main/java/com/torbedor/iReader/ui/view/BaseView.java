/*
 * The contract a presenter uses to reach its screen and its Handler.
 */
package com.torbedor.iReader.ui.view;

/** A screen that a presenter drives; the presenter is handed in through setPresenter. */
public interface BaseView<P> {
    void setPresenter(P presenter);

    android.os.Handler getHandler();
}
