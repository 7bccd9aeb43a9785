package com.torbedor.iReader.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A comic is shelved when opened, and bookmarks are set, found and removed at the read position. */
@RunWith(RobolectricTestRunner.class)
public class CartoonBookSessionTest {

    @Test
    public void bookmarkAtTheReadPosition() {
        CartoonBookSession session = new CartoonBookSession("5001", 3, 12);
        assertNotNull(session.getBookItem());
        assertTrue(session.getBookItemId() > 0);
        assertEquals(3, session.getReadPageIndex());
        assertEquals(12, session.getReadOffset());

        session.setPosition(4, 2);
        assertEquals(4, session.getPageIndex());
        assertFalse(session.hasBookMark());
        assertTrue(session.addBookMark("a fight"));
        assertTrue(session.hasBookMark());

        assertTrue(session.isPositionAfter(""));
        assertTrue(session.isPositionAfter("$##4-3##$"));
        assertTrue(session.isPositionAfter("$##5-0##$"));
        assertFalse(session.isPositionAfter("$##4-2##$"));
        assertFalse(session.isPositionAfter("$##3-9##$"));

        assertTrue(session.removeBookMark());
        assertFalse(session.hasBookMark());
        session.setPosition(1, 1);
        assertEquals(-1, session.parsePageIndex(""));
        assertEquals(1, session.parseOffset("broken")); // unreadable: the first page
    }

    /** A comic with no id gets no shelf entry; loading it still starts (no crash on the missing entry). */
    @Test
    public void loadsWithoutABookItem() {
        new CartoonBookSession("", 1, 1).loadBook();
    }
}
