/*
 * Sorts PriceRemindBook items by their natural order and checks that they come out with the
 * largest add2ShelfTime first.
 */
package com.torbedor.iReader.bookshelf.item;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The price-drop list shows the books last added to the shelf first. */
public class PriceRemindBookTest {

    /**
     * Only url and add2ShelfTime are set; url names the book in the order string.
     */
    private static PriceRemindBook book(String url, long added) {
        PriceRemindBook b = new PriceRemindBook();
        b.url = url;
        b.add2ShelfTime = added;
        return b;
    }

    @Test
    public void newestFirstEvenFarApart() {
        List<PriceRemindBook> books = new ArrayList<>();
        books.add(book("old", 0L));
        // 0 and Long.MAX_VALUE together span the whole non-negative long range, and the order must
        // still hold.
        books.add(book("new", Long.MAX_VALUE));
        books.add(book("mid", 1L << 40));
        // Equal times: Collections.sort is stable, so mid stays before mid2.
        books.add(book("mid2", 1L << 40));
        Collections.sort(books);
        StringBuilder order = new StringBuilder();
        for (PriceRemindBook b : books) order.append(b.url).append(' ');
        assertEquals("new mid mid2 old ", order.toString());
    }
}
