package com.torbedor.iReader.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A plugin asks the host for a shelf book; only a book whose file is still there is reported as downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PluginRelyTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void localBookIsFoundOnlyWithItsFile() throws Exception {
        // The books directory may not exist on a fresh run, so it is made before the kept file is
        // created in it; the gone file's path is only named, never created.
        File dir = new File(PATH.getBookDir());
        dir.mkdirs();
        File kept = new File(dir, "plugin_rely_kept.epub");
        kept.createNewFile();
        BookItem book = new BookItem(kept.getPath());
        book.mBookID = 880001;
        book.mName = "留下";
        BookItem gone = new BookItem(new File(dir, "plugin_rely_gone.epub").getPath());
        gone.mBookID = 880002;
        try {
            DBAdapter.getInstance().insertBook(book);
            DBAdapter.getInstance().insertBook(gone);

            // 880001 has both a row and a file, so it comes back with its shelf name, and the test
            // expects a download status of 4 for it.
            LocalSearchBookInfo found = PluginRely.getLocalBook(880001, null);
            assertEquals("留下", found.mBookName);
            assertEquals(4, found.mDownloadStatus);
            assertNull(PluginRely.getLocalBook(880002, null));

            // 880003 has no row, so this lookup can only succeed through the key, which matches
            // the kept file's name; a name with no file and an empty key both give null.
            LocalSearchBookInfo byKey = PluginRely.getLocalBook(880003, "plugin_rely_kept.epub");
            assertEquals(kept.getPath(), byKey.mBookPath);
            assertNull(PluginRely.getLocalBook(880003, "missing.epub"));
            assertNull(PluginRely.getLocalBook(880003, ""));
        } finally {
            // Deleting by file path keeps these rows out of the database singleton that later
            // tests share.
            DBAdapter.getInstance().deleteBook(book.mFile);
            DBAdapter.getInstance().deleteBook(gone.mFile);
        }
    }

    /** A plugin's add-to-shelf command without download info falls back to asking the server for the book. */
    @Test
    public void aCommandWithoutDownloadInfoFetchesTheBook() throws Exception {
        PluginRely.addToBookShelf(880004, "{\"Data\":{}}");
        // awaitRequest waits up to 5000 ms for a request on that path, and the ID the command
        // carried must come back as its id parameter.
        assertEquals("880004", server.awaitRequest("/api/bookshelf_download_book", 5000).param("id"));
    }
}
