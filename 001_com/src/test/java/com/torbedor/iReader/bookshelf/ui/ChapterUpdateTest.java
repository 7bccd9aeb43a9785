package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J18: the push's "local://CheckUpdateOnline" brought to the shelf asks the server for the serial
 * books' chapter counts; a book with more chapters than its local chapter list gets the new count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterUpdateTest {

    @Rule
    public StandInServer server = new StandInServer();

    private static void serial(int bookId, String name, int localChapters) throws Exception {
        BookItem book = new BookItem(PATH.getBookDir() + name + ".epub");
        book.mName = name;
        book.mType = 10;
        book.mBookID = bookId;
        DBAdapter.getInstance().insertBook(book);
        File list = new File(PATH.getChapListPathName_New(bookId));
        list.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(list)) {
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><chaplist><totalRecord>" + localChapters
                    + "</totalRecord><vs>1</vs></chaplist>").getBytes("UTF-8"));
        }
    }

    @Test
    public void newChaptersAreCountedOnTheBook() throws Exception {
        serial(4101, "三体", 10);
        serial(4102, "球状闪电", 20);
        server.answer("/api/chapter_update", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"reader\":["
                + "{\"bookId\":4101,\"chapterCnt\":12},{\"bookId\":4102,\"chapterCnt\":20}]}}");

        Robolectric.buildActivity(ActivityBookShelf.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("local://CheckUpdateOnline"))).setup();
        StandInServer.Request asked = server.awaitRequest("/api/chapter_update", 5000);
        assertNotNull(asked);
        java.util.List<String> ids = java.util.Arrays.asList(asked.param("bookIds").split(","));
        assertTrue(ids.contains("4101") && ids.contains("4102"));
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBookID(4101).mNewChapCount == 0; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertEquals(12, DBAdapter.getInstance().queryBookID(4101).mNewChapCount);
        assertEquals(0, DBAdapter.getInstance().queryBookID(4102).mNewChapCount);
    }
}
