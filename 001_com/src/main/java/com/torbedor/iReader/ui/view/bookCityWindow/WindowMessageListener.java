/*
 * One callback carrying a page's window request: its json and an integer flag naming the action.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told of a page's window requests: flag 1 opens a window (data is its WindowConfig json), flag 2
 * closes it (data is the close json, as for WindowCloseListener).
 */
public interface WindowMessageListener {
    void onMessage(String data, int flag);
}
