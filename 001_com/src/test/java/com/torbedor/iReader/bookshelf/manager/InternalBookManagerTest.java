/*
 * Runs the real start from the launcher with the shipped built-in list, then checks what the sync
 * left behind. That means a book that opens in the reader, the online-books row in the database,
 * the stored list version and the copied cover templates. The reader is reached by taking the
 * intent the shelf started and building the reader activity from it, then polling until its layout
 * core has the book open. A second test feeds ids through the temp preferences and checks how the
 * manager marks store links.
 */
package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.ui.activity.Launcher;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * At the start, the shipped built-in list (res/raw/internal_books: version 1, one text book,
 * no book opened by default) is synced before the shelf opens: the online-books entry goes to the
 * shelf's end, the built-in book shows on the shelf and a tap opens it in the reader, which shows its text, the list's version is kept,
 * and the cover templates are copied.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalBookManagerTest {

    @Test
    public void startSyncsTheShippedList() throws Exception {
        SPHelper.getInstance().remove("iReader_version", "file_internal_books_ver"); // a new install (an earlier test's start may have left them)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the book goes to the books folder there
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        assertTrue(shelf instanceof ActivityBookShelf);
        // The sync puts the book in the books folder under its file name, and the shelf's cover is
        // looked up by that path.
        String path = PATH.getBookDir() + "Welcome.txt";
        Shelf.press(Shelf.cover(Shelf.fragment((ActivityBookShelf) shelf), path), 50);
        // The shelf starts the reader for a result, so the intent is taken from the shadow's
        // record of started activities.
        Intent open = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(Activity_BookBrowser_TXT.class.getName(), open.getComponent().getClassName());
        assertEquals(path, open.getStringExtra("FilePath"));
        // Building the reader from that same intent makes it open the FilePath just asserted.
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, open).setup().get();
        LayoutCore core = null;
        // Up to 50 rounds of 100 ms looper time plus a 20 ms sleep; core is read again each round
        // because it may still be null or unopened.
        for (int i = 0; i < 50 && (core == null || !core.isBookOpened()); i++, Thread.sleep(20)) {
            Shelf.idle(100);
            core = reader.bookFragment.layoutCore;
        }
        // The reader must still be running after the book opened.
        assertFalse(reader.isFinishing());
        try (InputStream in = reader.getAssets().open("Welcome.txt")) { // the shipped book (UTF-16, one page) as the reader shows it
            // With \A as delimiter, next() returns the whole stream, so the full asset text is
            // compared with the page.
            assertEquals(new Scanner(in, "UTF-16").useDelimiter("\\A").next(), core.getPageContent());
        }

        // netBookPath names the online-books row the sync adds.
        BookItem net = DBAdapter.getInstance().queryBook(InternalBookManager.netBookPath);
        // The row's type and shelf order weight, as the sync writes them.
        assertEquals(13, net.mType);
        assertEquals(-1000, net.mShelfOrderWeight);
        // The stored version equals the shipped list's version, 1.
        assertEquals(1, SPHelper.getInstance().getInt("file_internal_books_ver", 0));
        assertFalse(InternalBookManager.getInstance().isDefaultOpen());
        // length() is 0 for a missing file as well as an empty one, so both fail here.
        assertTrue(new File(PATH.getCoverDir() + "copyright.xhtml").length() > 0);
    }

    /** Built-in books (their ids as the shelf sync keeps them) get "src=IS" on their store links. */
    @Test
    public void builtInBooksMarkTheirLinks() {
        // The sync reads the ids from this comma-separated temp preference, so it must be set
        // before the sync runs.
        SPHelperTemp.getInstance().setString("file_internal_books", "123,456");
        InternalBookManager manager = InternalBookManager.getInstance();
        manager.syncInternalBooks();
        // Membership is by whole id: 45 does not match the 456 in the list, and 0 matches nothing.
        assertTrue(manager.isInternalBook(456));
        assertFalse(manager.isInternalBook(45));
        assertFalse(manager.isInternalBook(0));
        // The parameter is joined with & when the link already has a query and with ? when it has
        // none; a book not in the list gets its link back unchanged.
        assertEquals("http://localhost:8080/b?id=123&src=IS", manager.appendInternalSrc("http://localhost:8080/b?id=123", 123));
        assertEquals("http://localhost:8080/b?src=IS", manager.appendInternalSrc("http://localhost:8080/b", 456));
        assertEquals("http://localhost:8080/b", manager.appendInternalSrc("http://localhost:8080/b", 7));
    }
}
