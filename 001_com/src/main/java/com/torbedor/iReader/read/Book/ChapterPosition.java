/*
 * Holds a chapter anchor string and an array of page offsets as public mutable fields, with no
 * logic of its own.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

public class ChapterPosition {

    public String anchor;
    public int[] pageOffsets;

    public ChapterPosition() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
