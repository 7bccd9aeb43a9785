/*
 * Adds shortcuts for a store book, a local file and null through ShortcutHelper, then reads the
 * pinned shortcuts back from ShortcutManager to check their labels, ids and intents.
 */
package com.torbedor.iReader.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shelf book gets a launcher shortcut that reopens it through the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    @Test
    public void storeBookAndLocalFileGetShortcuts() {
        BookItem2 store = new BookItem2();
        store.bookId = 123;
        store.bookType = 5;
        store.bookName = "三体";
        ShortcutHelper.addBookShortcut(store);
        BookItem2 local = new BookItem2();
        local.bookName = "note.txt";
        local.uuid = "/sdcard/books/note.txt";
        ShortcutHelper.addBookShortcut(local);
        // A null item adds nothing, which is why exactly two shortcuts are pinned.
        ShortcutHelper.addBookShortcut(null);

        List<ShortcutInfo> pinned = APP.getAppContext().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, pinned.size());
        // The pinned order isn't relied on; the store book's shortcut is found by its id, the book
        // id as a string.
        ShortcutInfo book = pinned.get(0).getId().equals("123") ? pinned.get(0) : pinned.get(1);
        ShortcutInfo file = book == pinned.get(0) ? pinned.get(1) : pinned.get(0);
        assertEquals("三体", book.getShortLabel().toString());
        Intent open = book.getIntent();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        // The store book opens WelcomeActivity with a readbook URI carrying from, bookid and type.
        assertEquals("ireader://com.vellelor.xincao.likan/readbook?from=shortcut_book&bookid=123&type=5", open.getDataString());
        // A local file has no book id, so its shortcut id is its name and its intent a file URI of
        // its path.
        assertEquals("note.txt", file.getId());
        assertEquals("file:///sdcard/books/note.txt", file.getIntent().getDataString());
    }
}
