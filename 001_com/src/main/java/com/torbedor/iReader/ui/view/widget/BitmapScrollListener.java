/*
 * Pauses the shared VolleyLoader's bitmap loading while a RecyclerView is being dragged or is
 * settling after a fling, with a separate flag for each case, and resumes loading once scrolling
 * goes idle. Both scroll callbacks are then passed on to an optional delegate listener, so a
 * caller keeps its own scroll handling.
 */
package com.torbedor.iReader.ui.view.widget;

import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.cache.VolleyLoader;

@SuppressWarnings("unused")
public class BitmapScrollListener extends RecyclerView.OnScrollListener {

    private boolean pauseOnDragging;
    private boolean pauseOnSettling;
    private RecyclerView.OnScrollListener delegate;

    public BitmapScrollListener(boolean pauseOnDragging, boolean pauseOnSettling) {
        this(pauseOnDragging, pauseOnSettling, null);
    }

    public BitmapScrollListener(boolean pauseOnDragging, boolean pauseOnSettling, RecyclerView.OnScrollListener delegate) {
        this.pauseOnDragging = pauseOnDragging;
        this.pauseOnSettling = pauseOnSettling;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // IDLE resumes loading regardless of the flags, so a pause started while dragging or
        // settling lasts only until the list stops.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                VolleyLoader.getInstance().resumeLoadBitmap();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnDragging) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnSettling) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;
        }
        // The delegate runs after the loader has already been paused or resumed for this state.
        if (delegate != null) {
            delegate.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (delegate != null) {
            delegate.onScrolled(recyclerView, dx, dy);
        }
    }
}
