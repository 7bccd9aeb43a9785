/*
 * Plain public fields for one image on a page, filled in directly with no checks.
 */
package com.torbedor.iReader.JNI.engine;

/**
 * An image of the page, by the path of its file, with the chapter and the position where it
 * stands in the book.
 */
public class JNIImageInfo {
    public String imagePath;
    public int chapterIndex;
    public String imagePos;
}
