/*
 * Computes the pixel height a ListView needs to show at most maxItems adapter rows. It measures
 * each row view at the given width and adds the divider heights between rows.
 */
package com.torbedor.iReader.tools;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 列表最多显示 maxItems 项时的高度
 */
public class ListHeightUtil {

    public static int measureHeight(ListView listView, ListAdapter adapter, int maxItems, int width) {
        if (adapter == null) return 0;
        int height = 0;
        int count = Math.min(adapter.getCount(), maxItems);
        // Rows may be narrower than width but not wider, and a negative width is clamped to 0. The
        // unspecified height spec lets each row report its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
            // Passing null as the convert view means a new row view is created for each position.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        // Dividers sit only between rows: three rows of 50 with a divider of 2 give 150 + 4 = 154.
        // Zero rows give 0.
        return height + listView.getDividerHeight() * Math.max(0, count - 1);
    }

    public static int measureListHeight(ListView listView, ListAdapter adapter, int maxItems, int width) {
        return measureHeight(listView, adapter, maxItems, width);
    }
}
