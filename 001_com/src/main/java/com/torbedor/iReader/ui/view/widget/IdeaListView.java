package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The list of ideas in the reader's idea pop-up. While a finger is on it, the views around it do
 * not take the drag away, so the list scrolls inside the pop-up.
 */
public class IdeaListView extends ListView {

    public IdeaListView(Context context) {
        super(context);
    }

    public IdeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
