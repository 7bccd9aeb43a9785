/*
 * update stores the file path, pushes it into the view's tag and asks the view to redraw. refresh
 * repeats that push and does nothing while no view is set.
 */
package com.torbedor.iReader.read.ui;

import android.view.View;

/**
 * The reader's hold on a book file that is downloading: the view that shows the download, brought
 * up to date as the download of that file moves on.
 */
public class ReadDownloadHelper {
    public View view;
    private String filePath;

    public void update(String filePath) {
        this.filePath = filePath;
        refresh();
    }

    public void refresh() {
        if (view != null) {
            view.setTag(filePath);
            view.invalidate();
        }
    }
}
