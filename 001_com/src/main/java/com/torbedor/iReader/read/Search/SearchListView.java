/*
 * A ListView for search hits. The screen can ask whether the rows overflow, and can read or
 * restore the item at the top. It learns of over-scrolls through one LoadListener, which hears
 * only of pulls that hit an edge.
 */
package com.torbedor.iReader.read.Search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list of search hits: it tells whether its rows fill it, finds rows by their item, and
 * tells its LoadListener when it is pulled past its top or its bottom.
 */
public class SearchListView extends ListView {

    /** Told when the list is pulled past its first row (back) or its last row (forward). */
    public interface LoadListener {
        void onLoadBack();

        void onLoadForward();
    }

    private LoadListener mLoadListener;

    public SearchListView(Context context) {
        super(context);
    }

    public SearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSearchListViewListener(LoadListener listener) {
        mLoadListener = listener;
    }

    /** Whether the rows are more than the list can show at once. */
    public boolean isListFull() {
        // The list is full when some row before the first or after the last is off screen. With 10
        // rows and rows 0 to 9 showing, this is false; with rows 2 to 9 showing, it is true.
        return getFirstVisiblePosition() > 0 || getLastVisiblePosition() < getCount() - 1;
    }

    /** The item of the first row on screen, or null. */
    public Object getFirstVisibleItem() {
        // The position is checked against the adapter's count, so a missing adapter or an
        // out-of-range position gives null instead of an exception.
        ListAdapter adapter = getAdapter();
        int position = getFirstVisiblePosition();
        return adapter != null && position >= 0 && position < adapter.getCount() ? adapter.getItem(position) : null;
    }

    /** Selects the row that shows the item; nothing happens when no row does. */
    public void setSelection(Object item) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || item == null) {
            return;
        }
        // Items are matched with equals, so the first equal row wins; a list holding the item
        // twice selects its upper copy.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                setSelection(i);
                return;
            }
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Only clamped scrolls, the ones that hit an edge, count. A positive scrollY means the
        // list was pulled past its last row, a negative one past its first, and zero tells
        // nothing.
        if (clampedY && mLoadListener != null) {
            if (scrollY > 0) {
                mLoadListener.onLoadForward();
            } else if (scrollY < 0) {
                mLoadListener.onLoadBack();
            }
        }
    }
}
