/*
 * Changes only getBodyHeight of WindowSite. With fixedHeight the body takes the inherited mHeight;
 * otherwise it is WRAP_CONTENT. The constructor with four sizes sets fixedHeight to true.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The popup of the ideas (notes of readers) on a passage. With ideas to show it is as high as it
 * was given; without (fixedHeight false) it is only as high as its content.
 */
public class WindowIdea extends WindowSite {

    private final boolean mFixedHeight;

    public WindowIdea(Context context, int x, int y, int width, int height) {
        this(context, x, y, width, height, true);
    }

    public WindowIdea(Context context, int x, int y, int width, int height, boolean fixedHeight) {
        super(context, x, y, width, height);
        mFixedHeight = fixedHeight;
    }

    @Override
    protected int getBodyHeight() {
        return mFixedHeight ? mHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
