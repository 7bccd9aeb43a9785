package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the built-in books sync puts the online-books entry at the shelf's end and marks built-in books' store links. */
@RunWith(RobolectricTestRunner.class)
public class InternalBookManagerTest {

    @Test
    public void syncAddsNetEntryAndKnowsBuiltInIds() {
        SPHelperTemp.getInstance().setString("file_internal_books", "123,456");
        InternalBookManager manager = InternalBookManager.getInstance();
        manager.syncInternalBooks();

        BookItem net = DBAdapter.getInstance().queryBook(InternalBookManager.netBookPath);
        assertEquals(13, net.mType);
        assertEquals(-1000, net.mShelfOrderWeight);

        assertTrue(manager.isInternalBook(456));
        assertFalse(manager.isInternalBook(45));
        assertFalse(manager.isInternalBook(0));
        assertEquals("http://localhost:8080/b?id=123&src=IS", manager.appendInternalSrc("http://localhost:8080/b?id=123", 123));
        assertEquals("http://localhost:8080/b?src=IS", manager.appendInternalSrc("http://localhost:8080/b", 456));
        assertEquals("http://localhost:8080/b", manager.appendInternalSrc("http://localhost:8080/b", 7));
    }
}
