/*
 * Plain holder filled field by field while the internal books config is parsed, then read to copy
 * files and build shelf rows.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * A built-in book as the internal books config describes it (one Book element and its
 * children), before it is copied and put on the shelf.
 */
public class ShelfBookItem {
    /** The Book element's value: the book's name. */
    public String name;
    /** "1" marks the book to be highlighted when the books are updated. */
    public String flag;
    /**
     * Parsed from the Book element's resType attribute, and stays 0 when that attribute is missing
     * or empty.
     */
    public int resType;
    /** 1 hides the book on the shelf. */
    public int display;
    public String bookId;
    /** The book's file under the assets. */
    public String resPath;
    /** The cover's file under the assets. */
    public String coverName;
    public int resourceId;
    public String resourceName;
}
