package com.torbedor.iReader.PDF.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host keeps a PDF's page bookmarks, newest first, and drops them when the book leaves the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    private static Bookmark mark(String file, int page, long time) {
        Bookmark b = new Bookmark();
        b.setFileIdentity(file);
        b.setPageIndex(page);
        b.setAddedTime(time);
        return b;
    }

    private static String pages(String file) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = BookmarkDatabase.getInstance().queryBookmarks(file)) {
            while (c.moveToNext()) {
                out.append(BookmarkDatabase.getInstance().readBookmark(c).getPageIndex()).append(' ');
            }
        }
        return out.toString().trim();
    }

    @Test
    public void bookmarksByFileAndTheirRemoval() {
        BookmarkDatabase db = BookmarkDatabase.getInstance();
        db.clearBookmarks();
        db.insertBookmark(mark("/books/A.PDF", 3, 100));
        db.insertBookmark(mark("/books/A.PDF", 9, 300));
        db.insertBookmark(mark("/books/A.PDF", 5, 200));
        db.insertBookmark(mark("/books/b.pdf", 3, 100));
        assertEquals("9 5 3", pages("/books/A.PDF"));
        assertEquals(200, db.findBookmark("/books/A.PDF", 5).getAddedTime());
        assertNull(db.findBookmark("/books/A.PDF", 4));

        db.deleteBookmark(mark("/books/A.PDF", 9, 0));
        assertEquals("5 3", pages("/books/A.PDF"));

        DBAdapter.deletePdfBook("/books/A.txt");
        DBAdapter.deletePdfBook("/books/A.PDF");
        assertEquals("", pages("/books/A.PDF"));
        assertEquals("3", pages("/books/b.pdf"));
    }

    /** The book's drawings go with it; another document's, whose name holds this one's, stay. */
    @Test
    public void drawingsOfTheDeletedBookOnly() throws Exception {
        File mine = new File(PATH.getAnnotationDrawingDataBaseDir(), "a");
        File other = new File(PATH.getAnnotationDrawingDataBaseDir(), "ab");
        assertTrue(mine.mkdirs() && other.mkdirs());

        DBAdapter.deletePdfBook("/books/《A》.PDF");
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && mine.exists(); Thread.sleep(20)) {
        }
        Thread.sleep(200);
        assertFalse(mine.exists());
        assertTrue(other.exists());
    }
}
