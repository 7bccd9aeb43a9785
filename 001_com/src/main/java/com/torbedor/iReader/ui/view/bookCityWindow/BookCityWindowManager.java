/*
 * A process-wide singleton that keeps at most one open CommonWindow per owner type in a
 * SparseArray. Adding, removing and dismissing are synchronized, so the map and the window's
 * dismiss call change together. Windows close through their own dismiss, which animates and then
 * reports. The listener setters only store references for other code to read.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.util.SparseArray;

/**
 * Keeps the floating web windows that are open, one per owner type (1 shelf, 2 book city, 4
 * reader), and holds the listeners that the owning screens register for their pages' requests.
 */
public class BookCityWindowManager {

    /**
     * Volatile, together with the second null check inside the lock, ensures only one instance is
     * ever created and published.
     */
    private static volatile BookCityWindowManager instance;

    /**
     * Maps an owner type to its current window.
     */
    private final SparseArray<CommonWindow> windows = new SparseArray<>();
    private ReOrderListener reOrderListener;
    private WindowCloseListener stringListener;
    private WindowMessageListener windowMessageListener;
    private WindowStatusListener showCallback;
    private WindowDismissListener closeCallback;

    private BookCityWindowManager() {
    }

    public static BookCityWindowManager getInstance() {
        if (instance == null) {
            synchronized (BookCityWindowManager.class) {
                if (instance == null) {
                    instance = new BookCityWindowManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the window for the type; a different window already open for it is closed first.
     */
    public synchronized void addWindow(int type, CommonWindow window) {
        CommonWindow old = windows.get(type);
        windows.put(type, window);
        // Re-adding the same window for its type does not close it.
        if (old != null && old != window) {
            old.dismiss();
        }
    }

    /**
     * Closes the window (its hide animation runs, then its listeners hear state 4 and onDismiss).
     */
    public synchronized void removeWindow(int type, CommonWindow window) {
        if (window == null) {
            return;
        }
        // The mapping is cleared only if it still points at this window, so closing an older
        // window never unregisters a newer one of the same type.
        if (windows.get(type) == window) {
            windows.remove(type);
        }
        // The window is dismissed even if it was never registered under this type.
        window.dismiss();
    }

    /**
     * Closes the window under whichever type it was added.
     */
    public synchronized void dismiss(CommonWindow window) {
        if (window == null) {
            return;
        }
        // indexOfValue compares by identity, so this finds the exact window object.
        int index = windows.indexOfValue(window);
        if (index >= 0) {
            // Calling removeWindow here is fine because synchronized locks are reentrant on the
            // same instance.
            removeWindow(windows.keyAt(index), window);
        } else {
            // A window the manager never held is still closed.
            window.dismiss();
        }
    }

    public synchronized boolean isEmpty() {
        return windows.size() == 0;
    }

    /**
     * These setters are not synchronized; each one just replaces the previous listener.
     */
    public void setReOrderListener(ReOrderListener listener) {
        reOrderListener = listener;
    }

    public void setStringListener(WindowCloseListener listener) {
        stringListener = listener;
    }

    public void setWindowMessageListener(WindowMessageListener listener) {
        windowMessageListener = listener;
    }

    public void setShowCallback(WindowStatusListener callback) {
        showCallback = callback;
    }

    public void setCloseCallback(WindowDismissListener callback) {
        closeCallback = callback;
    }
}
