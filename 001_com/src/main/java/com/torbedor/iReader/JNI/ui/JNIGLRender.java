/*
 * The engine edits the set of transparent regions one RectF at a time with addRectF and delRectF;
 * clrShap takes no arguments.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

/**
 * The view that the engine renders pages into; the rects mark regions that stay transparent.
 */
public interface JNIGLRender {
    void clrShap();

    void addRectF(RectF rect);

    void delRectF(RectF rect);
}
