/*
 * Keeps one child view per adapter row, in order, and refreshes them whenever the adapter reports
 * a change or an invalidation.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/** A vertical list that shows every row of its adapter at once (for lists inside a scroll view). */
public class ListLayoutView extends LinearLayout {

    private BaseAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public ListLayoutView(Context context) {
        this(context, null);
    }

    public ListLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    private void fill() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            android.view.View old = i < getChildCount() ? getChildAt(i) : null;
            // The current child at i is passed as the convert view; a row returned unchanged stays
            // in place, and any other view replaces it at the same index.
            android.view.View row = adapter.getView(i, old, this);
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(row, i);
            }
        }
        // Children past the new count are removed from the end. Example: five children with a
        // count of 3 lose indices 4 then 3; a null adapter removes them all.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }
}
