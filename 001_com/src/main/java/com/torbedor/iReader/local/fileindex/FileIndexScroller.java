/*
 * Finds the list position for an index label by scanning the adapter's items for the first title
 * row whose character matches the label, ignoring case. It returns -1 when no adapter is set, the
 * list is empty or nothing matches, so setAdapter must be called first.
 */
package com.torbedor.iReader.local.fileindex;

import android.content.Context;

import java.util.ArrayList;

public class FileIndexScroller extends FastScrollAdapter {

    private FileIndexAdapter adapter;

    public FileIndexScroller(Context context) {
        super(context);
    }

    @Override
    public int findPosition(String title) {
        if (adapter == null || adapter.getCount() <= 0) return -1;
        ArrayList<FileIndexItem> items = adapter.getItems();
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            FileIndexItem item = items.get(i);
            // Only title rows count as a match, so a file row whose title character happens to
            // match is skipped.
            if (String.valueOf(item.mTitle).equalsIgnoreCase(title) && item.isTitle()) {
                position = i;
                break;
            }
        }
        return position;
    }

    public void setAdapter(FileIndexAdapter adapter) {
        this.adapter = adapter;
    }
}
