/*
 * A holder with a private constructor, so it only groups these nested callback interfaces.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.MotionEvent;

/**
 * Callbacks of the shelf grid's drag and folder views that have no counterpart in app.callback.
 */
public final class ShelfCallbacks {
    private ShelfCallbacks() {
    }

    /** The folder popup opened over the shelf changed its dismiss state. */
    public interface IOnGridFolderDismissListener {
        void onDismissStateChanged(int type);
    }

    /** A touch of the dragged book while it is over the shelf grid. */
    public interface IDragOnBookShelfListener {
        /**
         * BookDragView passes 1 for a move and 2 for an up or cancel.
         */
        void onAction(int type, MotionEvent event);
    }

    /** A touch of a book dragged out of a folder onto the shelf grid. */
    public interface IDragToGridShelfListener {
        /**
         * BookDragView fills lastTouchX with the previous event's Y, along with that event's time.
         */
        void onDragToGrid(int type, MotionEvent event, float lastTouchX, long lastTouchTime);
    }
}
