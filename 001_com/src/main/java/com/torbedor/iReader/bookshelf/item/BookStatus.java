/*
 * Holds a book's state code together with a progress value and a ratio. The no-arg constructor
 * starts all three at zero, and a state of zero equals TYPE_NONE.
 */
package com.torbedor.iReader.bookshelf.item;

import com.android.internal.util.Predicate;

public final class BookStatus {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_CLOUD = 2;
    public static final int TYPE_DOWNLOADING = 3;
    public static final int TYPE_FAILED = 4;

    public int state;
    public float ratio;
    public int progress;

    public BookStatus(int state) {
        this.state = state;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BookStatus() {
        this.state = 0;
        this.progress = 0;
        this.ratio = 0;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
