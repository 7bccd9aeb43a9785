/*
 * Holds a book's reading position (chapter, page, percent) and reports whether its type code is 26
 * or 27.
 */
package com.torbedor.iReader.tools;

public class ReadOnBean {
    public int bookId;
    public String bookName;
    public int bookType;
    public String bookPath;
    public int chapterId;
    public int pageId;
    public float readPercent;

    public boolean isTing() {
        return 26 == bookType || 27 == bookType;
    }
}
