/*
 * Makes a grid measure all of its rows at once, so an enclosing scroll view scrolls it as one
 * block.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A channel grid inside the channel manager's scroll view: it is as tall as all its rows, so the
 * scroll view does the scrolling.
 */
public class MoreChannelGridView extends GridView {

    public MoreChannelGridView(Context context) {
        super(context);
    }

    public MoreChannelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets GridView grow to its full content height. The shift keeps
        // that size within the bits MeasureSpec reserves for sizes, clear of the mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
