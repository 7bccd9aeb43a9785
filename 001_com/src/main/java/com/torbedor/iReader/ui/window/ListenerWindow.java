/*
 * Each call carries both the window's id and the window itself.
 */
package com.torbedor.iReader.ui.window;

/** How an AbsWindow tells its WindowControl that it opened or closed. */
public interface ListenerWindow {
    void onOpen(int resId, AbsWindow window);

    void onClose(int resId, AbsWindow window);
}
