/*
 * A new speed comes with an int flag; paused is true when scrolling stops.
 */
package com.torbedor.iReader.ui.window;

/** The auto-scroll window's changes: a new speed, or paused / resumed. */
public interface ListenerAutoScroll {
    void changeSpeed(int speed, int flag);

    void changeScrollStatus(boolean paused);
}
