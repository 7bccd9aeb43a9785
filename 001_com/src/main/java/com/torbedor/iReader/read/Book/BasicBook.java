/*
 * Chapter-patch book that changes nothing it inherits except reporting book type 8 from
 * getBookType.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

public class BasicBook extends ChapterPatchBook {
    protected BasicBook(String bookPath) {
        super(bookPath);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int getBookType() {
        return 8;
    }
}
