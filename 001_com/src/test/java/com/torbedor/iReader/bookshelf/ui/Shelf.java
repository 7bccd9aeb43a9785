/*
 * Static helpers the shelf tests share. idle advances the paused main looper so that posted work
 * runs, and fragment digs the shelf fragment out of the top tab fragment. cover polls the shelf's
 * views for a book's cover, while press and tap deliver touches and idle afterwards, so callers
 * can assert straight away. put writes a file and inserts its row directly, without the importer.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The shelf's own views as a person reaches them: the shelf tab's fragment, a book's cover, taps and presses on them. */
public final class Shelf {

    private Shelf() {
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that fall due within millis, advancing its clock by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A TXT book of the given bytes at path, as the importer puts it on the shelf. */
    public static BookItem put(File file, byte[] content, String author) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        BookItem book = new BookItem(file.getPath());
        book.mType = 1;
        book.mAuthor = author;
        DBAdapter.getInstance().insertBook(book);
        return book;
    }

    public static BookShelfFragment fragment(ActivityBookShelf activity) {
        // Idles first so the tab fragment has attached its children; returns null if none of them
        // is the shelf fragment.
        idle(500);
        MainTabFragment tabs = (MainTabFragment) activity.getCoverFragmentManager().getTopFragment();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) return (BookShelfFragment) f;
        }
        return null;
    }

    private static BookImageView find(View view, String path) {
        // Folders are skipped; a book matches when its first item's uuid equals path.
        if (view instanceof BookImageView && !((BookImageView) view).isFolder) {
            BookImageView image = (BookImageView) view;
            if (image.getBookItem(0) != null && path.equals(image.getBookItem(0).uuid)) return image;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BookImageView found = find(((ViewGroup) view).getChildAt(i), path);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The cover of the book at path, once the shelf has loaded it. */
    public static BookImageView cover(BookShelfFragment shelf, String path) throws InterruptedException {
        BookImageView image = null;
        // Up to 100 rounds of 100 ms of looper time, each miss followed by 50 ms of real sleep for
        // work on other threads; assertNotNull fails the test after that.
        for (int i = 0; i < 100 && image == null; i++) {
            idle(100);
            image = find(shelf.getView(), path);
            if (image == null) Thread.sleep(50);
        }
        assertNotNull(image);
        return image;
    }

    /** A finger on the cover's cell, held for holdMillis, then lifted. */
    public static void press(BookImageView cover, long holdMillis) {
        // Events go to the grid holding the cover's cell, in the grid's coordinates; for example,
        // a 300×400 cell at (20,40) is pressed at (170,240).
        View cell = (View) cover.getParent();
        View grid = (View) cell.getParent();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Two seconds of looper time let whatever the press started, such as an open or edit mode,
        // settle.
        idle(2000);
    }

    /** A tap on a view as the screen lays it out (shown, with a width and a height), past the app's quick-click guard (static, so an earlier click must not swallow it). */
    public static void tap(View view) {
        assertNotNull(view);
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        Util.resetLastClickTime();
        // performClick calls the click listener directly, with no touch events, which is why the
        // size and visibility are asserted first.
        view.performClick();
        idle(500);
    }

    /** The shelf title bar's item: its action view carries the item's id as its tag. */
    public static void tapTitleBarItem(BookShelfFragment shelf, int itemId) {
        // Fails in tap's assertNotNull when no view carries that id as its tag.
        tap(shelf.getView().findViewWithTag(Integer.valueOf(itemId)));
    }
}
