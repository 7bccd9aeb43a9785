/*
 * The engine passes a chapter index and gets back a list of plain strings, one per keyword to mark
 * in that chapter.
 */
package com.torbedor.iReader.JNI.ui;

import java.util.List;

/**
 * Asked by the engine for the knowledge-graph keywords to mark in a chapter.
 */
public interface JNIChapterGraphKeywordCallback {
    List<String> loadChapterGraphKeyword(int chapterIndex);
}
