/*
 * Drives the bookshelf activity under Robolectric. Two text files are shelved under the same
 * author, the activity is built, and one book's cover is long-pressed. The details control is then
 * tapped, and the dialog that appears is read. The helper picks the pager page that is actually on
 * screen, so the assertions read the chosen book's page rather than a neighbour the pager keeps
 * beside it.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.vellelor.xincao.likan.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** In edit mode, "details" shows the chosen shelf book's name, author, format and size. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailViewTest {

    /**
     * Gives each run its own files, deleted afterwards, so shelved books do not carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the pager child whose left edge equals the pager's current scroll offset, which is
     * the page on screen. It returns null when no child matches. Every child is cast, so the pager
     * must hold only BookDetailFrameLayout pages.
     */
    private static BookDetailFrameLayout shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            BookDetailFrameLayout p = (BookDetailFrameLayout) pager.getChildAt(i);
            if (p.getLeft() == pager.getScrollX()) return p;
        }
        return null;
    }

    @Test
    public void detailsOfTheBookChosenInEditMode() throws Exception {
        File book = tmp.newFile("三体.txt");
        // The 1536 bytes set the size line: 1536 / 1024 = 1.5, shown with two decimals as 1.50KB.
        Shelf.put(book, new byte[1536], "刘慈欣");
        // A second book on the shelf means the details must follow the pressed cover, not the only
        // entry.
        Shelf.put(tmp.newFile("球状闪电.txt"), new byte[10], "刘慈欣");
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        BookShelfFragment shelf = Shelf.fragment(activity);
        BookImageView cover = Shelf.cover(shelf, book.getPath());
        Shelf.press(cover, 1000); // a long press chooses the book and enters edit mode
        Shelf.tap(activity.findViewById(R.id.tv_detail_layout));

        // The details open as a dialog, taken as the latest one the shadow recorded.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        ViewPager pager = (ViewPager) details.findViewById(R.id.book_detail_view_pager);
        BookDetailFrameLayout page = shown(pager);
        // The name is the file name without its .txt extension, and the format line shows that
        // extension in capitals.
        assertEquals("三体", page.nameView.getText().toString());
        assertEquals("Author: 刘慈欣", ((TextView) page.findViewById(R.id.bookdetaild_author)).getText().toString());
        assertEquals("Format: TXT", ((TextView) page.findViewById(R.id.bookdetaild_type)).getText().toString());
        assertEquals("Size: 1.50KB", ((TextView) page.findViewById(R.id.bookdetaild_filelength)).getText().toString());
    }
}
