/*
 * Chapter-patch book that reports book type 25 and turns off zooming, keeping the inherited footer
 * and opening behaviour.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

public class LocalBook extends ChapterPatchBook {
    protected LocalBook(String bookPath) {
        super(bookPath);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int getBookType() {
        return 25;
    }

    @Override
    public boolean canZoom() {
        return false;
    }
}
