/*
 * Holds a tag's name, width and height and a flag byte; every field starts at its Java default.
 */
package com.torbedor.iReader.bookshelf.item;

import com.android.internal.util.Predicate;

public final class BookTagInfo {

    public String name;
    public int width;
    public int height;
    public byte flag;

    public BookTagInfo() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
