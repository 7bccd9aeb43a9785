/*
 * Puts two books on the shelf and taps the title bar's search, checking that the tap sets the
 * book_shelf_search flag. It then queries PlatForm.searchLocalBook with the pluginweb_search page
 * name. A second test inserts a book through DBAdapter with mShelfHide set and checks that a
 * search by its pinyin returns null. Book names are not shared with other classes because the
 * database persists for the whole process.
 */
package com.torbedor.iReader.bookshelf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The title bar's Search opens the search page (a plugin page, handed the app's PlatForm as
 * the router hands it); the shelf search that page asks of it finds shelf books by name, and an
 * empty query finds none; a book hidden from the shelf is not found by its pinyin.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchFindsShelfBooksByName() throws Exception {
        File book = tmp.newFile("流浪地球.txt"); // names no other test puts on the shelf (the database outlives a test)
        Shelf.put(book, new byte[10], "刘慈欣");
        Shelf.put(tmp.newFile("朝闻道.txt"), new byte[10], "刘慈欣");
        // The flag is cleared first, so the assertion after the tap proves the tap set it.
        SPHelperTemp.getInstance().setBoolean("book_shelf_search", false);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        Shelf.tapTitleBarItem(Shelf.fragment(activity), R.id.actionbar_bookshelf_search);
        assertTrue(SPHelperTemp.getInstance().getBoolean("book_shelf_search", false));

        PlatForm page = new PlatForm("pluginweb_search");
        // "流浪" starts only the first book's name, so exactly one result comes back even though the
        // second book has the same author.
        LocalSearchBookInfo[] found = page.searchLocalBook("流浪");
        assertEquals(1, found.length);
        assertEquals("流浪地球", found[0].mBookName);
        assertEquals(book.getPath(), found[0].mBookPath);
        // An empty query gives null rather than an empty array, the same result as a search that
        // finds nothing below.
        assertNull(page.searchLocalBook(""));
    }

    @Test
    public void searchLeavesOutBooksHiddenFromTheShelf() throws Exception {
        // a book read without being put on the shelf is kept hidden from it (the reader's isBookNeedHide)
        File file = tmp.newFile("镜花水月.txt");
        // Creates the empty file so the book's path exists on disk.
        new FileOutputStream(file).close();
        BookItem hidden = new BookItem(file.getPath());
        hidden.mType = 1;
        // The pinyin initials are stored in upper case, while the query below is lower case.
        hidden.mPinYin = "JHSY";
        hidden.mShelfHide = true;
        DBAdapter.getInstance().insertBook(hidden);

        assertNull(new PlatForm("pluginweb_search").searchLocalBook("jhsy"));
    }
}
