/*
 * The four rects are created with the object, so a filler can write into them in place. The fields
 * are public and not final, so they can also be swapped out.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/**
 * Where a selection starts and ends on the page: the first and last marked rects and the lines
 * that hold them.
 */
public class MarkLineInfo {
    public boolean isVerticalLayout;
    public RectF topMarkRect = new RectF();
    public RectF bottomMarkRect = new RectF();
    public RectF topLineRect = new RectF();
    public RectF bottomLineRect = new RectF();
}
