/*
 * Keyed by book id and chapter index, with the token returned as raw bytes.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * Asked by the engine for the DRM token that opens a chapter of a book.
 */
public interface JNITokenLoader {
    byte[] loadToken(int bookId, int chapterIndex);
}
