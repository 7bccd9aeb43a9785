/*
 * Both callbacks default to empty, so a listener can watch only opens or only closes.
 */
package com.torbedor.iReader.ui.window;

/** Told by WindowControl when one of its windows, by id, has opened or closed. */
public interface ListenerWindowStatus {
    default void onOpened(int windowId) {
    }

    default void onClosed(int windowId) {
    }
}
