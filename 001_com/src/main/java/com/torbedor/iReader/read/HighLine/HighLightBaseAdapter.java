/*
 * An abstract list adapter for subclasses to fill; it adds removal and clearing and uses row
 * positions as ids.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the reader's bookmark and highlight lists: the context and inflater that rows are made
 * with, and the list's type (2 bookmarks, 3 highlights).
 */
abstract class HighLightBaseAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int type;

    public abstract void removeItem(Object item);

    public abstract void clear();

    @Override
    public long getItemId(int position) {
        return position;
    }
}
