/*
 * A bare holder with two public fields and no constructor, so both start null until the app fills
 * them.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * An HTML page that the app hands the engine to lay out inside a book (fee, ad or chapter-end
 * page): the path it stands for and its bytes.
 */
public class JNIHtmlItem {
    public String htmlPath;
    public byte[] htmlData;
}
