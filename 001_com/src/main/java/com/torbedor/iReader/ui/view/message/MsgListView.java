/*
 * A ListView that drops any IndexOutOfBoundsException thrown while its children are drawn. Apart
 * from that it draws and behaves as a plain ListView.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

import com.android.internal.util.Predicate;

public class MsgListView extends ListView {

    public MsgListView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // If this pass throws partway, whatever was already drawn stays on the canvas and the
            // remaining children go undrawn for that frame. The exception does not reach the
            // caller.
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
        }
    }
}
