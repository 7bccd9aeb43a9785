/*
 * A ChapterPatchBook subclass that reports book type 23 and refuses zoom, and inherits everything
 * else from its parent.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

public class OtherBook extends ChapterPatchBook {

    protected OtherBook(String b) {
        super(b);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int getBookType() {
        return 23;
    }

    @Override
    public boolean canZoom() { return false; }

}
