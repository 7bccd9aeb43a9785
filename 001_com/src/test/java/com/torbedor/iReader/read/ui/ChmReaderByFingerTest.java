package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import app.browser.BookshelfImporter;
import chm.ChmFileTest;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Issue 56: at a phone's size and by finger, a CHM book imported to the shelf opens from its
 * cover; its page takes the screen, the menu key opens the menu, and a finger on its contents
 * lists the book's chapters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ChmReaderByFingerTest {

    @Test
    public void contentsOpenAndListTheChapters() throws Exception {
        String hhc = "<UL><LI><OBJECT><param name=\"Name\" value=\"第一章\"><param name=\"Local\" value=\"a.htm\"></OBJECT>"
                + "<LI><OBJECT><param name=\"Name\" value=\"第二章\"><param name=\"Local\" value=\"b.htm\"></OBJECT></UL>";
        File book = ChmFileTest.writeChm(new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.chm"), hhc.getBytes("GBK"), 2052);
        assertTrue(new BookshelfImporter().importBook(new FileItem(book), true, false));
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), book.getPath()), 50);
        Activity_BookBrowser_HTML reader = (Activity_BookBrowser_HTML) Launcher.run(shelf, 5000, Activity_BookBrowser_HTML.class);
        View page = reader.findViewById(R.id.bookview);
        for (int i = 0; i < 100 && shadowOf((BookView_Web) page).getLastLoadedUrl() == null; i++) {
            Launcher.run(reader, 50, null); // the book opens on its own thread, then its first page loads
        }
        assertNotNull(shadowOf((BookView_Web) page).getLastLoadedUrl());

        // the page takes the screen below the status bar (the host's WebView has no provider to place
        // its frame, which stays 0 x 0: its measure is what the layout gives it)
        View screen = reader.getWindow().getDecorView();
        assertEquals(screen.getWidth(), page.getMeasuredWidth());
        assertEquals(((View) page.getParent()).getHeight() - ((View) page.getParent()).getPaddingTop(), page.getMeasuredHeight());
        assertTrue(page.getMeasuredHeight() > screen.getHeight() / 2);

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Launcher.run(reader, 300, null);
        ReadBookFromShelfTest.touch(reader, shown(reader, reader.getString(R.string.dialog_menu_read_mark_chm)));
        Launcher.run(reader, 500, null);
        for (String chapter : new String[] {"第一章", "第二章"}) {
            View row = shown(reader, chapter);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            assertTrue(row.getHeight() > 0 && at[1] >= 0 && at[1] + row.getHeight() <= screen.getHeight());
        }
    }

    /** The shown view with the text (the newest one where several have it). */
    private static View shown(Activity_BookBrowser_HTML reader, String text) {
        ArrayList<View> found = new ArrayList<>();
        reader.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = null;
        for (View each : found) {
            view = each.isShown() ? each : view;
        }
        assertNotNull(text, view);
        return view;
    }
}
