/*
 * A single callback keyed by chapter index, answered with the JNIChapterPatchItem blocks for that
 * chapter's end.
 */
package com.torbedor.iReader.JNI.ui;

import java.util.List;

/**
 * Asked by the engine for the blocks to append at the end of a chapter.
 */
public interface JNIChapterPatchLoadCallback {
    List<JNIChapterPatchItem> loadChapterFooter(int chapIndex);
}
