/*
 * Called once per tap with the tapped cell's view and the source grid's code.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

/**
 * A tap on a cover of a shelf grid: type 0 comes from the shelf grid, 1 from an open folder.
 */
public interface BookClickListener {
    void onBookItemClick(View view, int type);
}
