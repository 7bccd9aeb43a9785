package com.torbedor.iReader.ui.view.themeDetail;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Makes a gallery stop with a card in the middle, starting at the card set by setCurrentPosition.
 */
public class GallerySnapHelper extends LinearSnapHelper {

    private int currentPosition;

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public void attachTo(final RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
        recyclerView.scrollToPosition(currentPosition);
        // Once laid out, the chosen card is moved to the middle, as a snap would move it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                android.view.View card = recyclerView.getLayoutManager() == null ? null
                        : recyclerView.getLayoutManager().findViewByPosition(currentPosition);
                if (card != null) {
                    int[] distance = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), card);
                    recyclerView.scrollBy(distance[0], distance[1]);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && view.getLayoutManager() != null) {
                    android.view.View snap = findSnapView(view.getLayoutManager());
                    if (snap != null) {
                        currentPosition = view.getLayoutManager().getPosition(snap);
                    }
                }
            }
        });
    }
}
