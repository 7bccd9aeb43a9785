/*
 * The rects are preallocated, so one instance can be filled in place for each piece. chapterIndex,
 * paragraphID and paragraphSrcOffset locate the piece in the book.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/**
 * One marked piece of a line that the engine asks the app to decorate while drawing a page.
 */
public class MarkRenderDrawParam {
    public int markType;
    public long markId;
    public RectF markRect = new RectF();
    public RectF lineRect = new RectF();
    /** Bit flags of the line, e.g. whether this piece ends the line. */
    public int lineState;
    public int chapterIndex;
    public int paragraphID;
    public int paragraphSrcOffset;
}
