/*
 * Five callbacks the engine uses while laying out pages. One returns idea-count text as a String,
 * three return a JNIHtmlItem (path plus bytes) for a chapter's fee, patch or ad page, and
 * setActiveAdImageRect is told a rect instead of asked.
 */
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

/**
 * Asked by the engine for what the app adds to the pages it lays out: idea counts for the
 * information bar, fee, patch and ad pages, and where the active ad image stands.
 */
public interface JNIEventCallback {
    String onLoadInformationIdeaCountEvent(int idx1, float s1, int idx2, float s2);

    JNIHtmlItem onLoadFeeHtml(int chapterIndex);

    JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip);

    JNIHtmlItem onLoadPageAdHtml(int chapterIndex, int pageIndex, RectF pageRect, RectF visibleRect, int pos, boolean updateRect);

    void setActiveAdImageRect(RectF rect);
}
