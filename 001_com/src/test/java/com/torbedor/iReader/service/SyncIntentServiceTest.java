package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily sync, started as the system starts the manifest's service, fills the extra info of the shelf
 * books that lack it, once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncIntentServiceTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();   // signs the reader out after

    private static final List<String> BOOKS = Arrays.asList("alpha", "beta");

    /**
     * The same path string is the key that deleteBook uses in removeBooks, so every inserted row
     * can be found again.
     */
    private static String path(String name) {
        return PATH.getBookDir() + name + ".epub";
    }

    @After
    public void removeBooks() {
        for (String name : BOOKS) DBAdapter.getInstance().deleteBook(path(name));
    }

    @Test
    public void extraInfoIsFilledOnceADay() throws Exception {
        MeTab.signIn("reader98");
        for (int i = 0; i < BOOKS.size(); i++) {
            File file = new File(path(BOOKS.get(i)));   // a book on the shelf, its file on the phone
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            BookItem book = new BookItem(file.getPath());
            book.mBookID = 201 + i;
            book.mName = BOOKS.get(i);
            DBAdapter.getInstance().insertBook(book);   // asks for its extra info at once: unanswered here
        }
        // Waits up to 5 seconds (100 × 50 ms) for the two insert-time requests, so they arrive
        // before the reset and are not mistaken for the sync's request.
        for (int i = 0; i < 100 && server.requests("/api/book_extra_info").size() < BOOKS.size(); i++) Thread.sleep(50);
        // Clears the request log, so the count of one at the end holds only sync requests.
        server.reset();
        server.answer("/api/book_extra_info", "{\"code\":0,\"body\":["
                + "{\"bookId\":201,\"bookName\":\"alpha\",\"publisherId\":7,\"publisher\":\"P\",\"categoryId\":3,\"categoryName\":\"C\",\"author\":\"A\"},"
                + "{\"bookId\":202,\"bookName\":\"beta\",\"publisherId\":7,\"publisher\":\"P\",\"categoryId\":4,\"categoryName\":\"D\",\"author\":\"B\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component built from the package name, so resolveService must find the
        // service in the manifest.
        Intent start = new Intent().setClassName(app.getPackageName(), SyncIntentService.class.getName());
        assertNotNull(app.getPackageManager().resolveService(start, 0));   // the manifest has it

        Robolectric.buildService(SyncIntentService.class, start).create().startCommand(0, 1);
        StandInServer.Request sent = server.awaitRequest("/api/book_extra_info", 5000);
        assertNotNull(sent);
        // The id parameter is a comma-separated list; containsAll accepts extra ids and any order.
        assertTrue(Arrays.asList(sent.param("id").split(",")).containsAll(Arrays.asList("201", "202")));   // with any other shelf book
        List<Integer> extra = null;
        // Polls for up to 5 seconds for the answer to reach the database; extra is read after
        // every sleep, so it is never null once the loop ends.
        for (int i = 0; i < 100 && (extra == null || !extra.containsAll(Arrays.asList(201, 202))); i++) {
            Thread.sleep(50);
            extra = DBAdapter.getInstance().getAllExtraBookid();
        }
        assertTrue(extra.containsAll(Arrays.asList(201, 202)));

        Robolectric.buildService(SyncIntentService.class, start).create().startCommand(0, 2);   // again the same day
        // A fixed wait, since a request that must not happen cannot be awaited; the single request
        // counted is the first sync's.
        Thread.sleep(500);
        assertEquals(1, server.requests("/api/book_extra_info").size());
    }
}
