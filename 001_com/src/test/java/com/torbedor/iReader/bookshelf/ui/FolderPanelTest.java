/*
 * Drives the bookshelf at a fixed phone size the way a finger would. Each test imports two
 * one-line text books through the importer, and can file the second one into a folder directly in
 * the database. It then launches through the launcher past the agreement and long-presses the
 * first cover to enter edit mode. From there it exercises Move with its new-folder dialog, opening
 * and closing a folder, Delete across the shelf and a folder, and the details pager, reading
 * results back from the database or the view tree. Work the app finishes later is awaited in
 * bounded loops that idle the main looper and sleep briefly.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.read.ui.ReaderMenuWordsTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailFrameLayout;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import app.browser.BookshelfImporter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * At a phone's size, from the launcher with two imported books: edit mode's Move and its
 * new-folder dialog (a mistake in it leaves the shelf as it was), the folder it makes opened and
 * closed, and the chosen book's details. Every touch lands on a view's centre through its window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FolderPanelTest {

    private ActivityBookShelf shelf;
    private BookShelfFragment fragment;
    /**
     * Set by editModeWithTheFirstBook; both stay null when a test fails before importing, which
     * removeTheBooks allows for.
     */
    private File first;
    private File second;

    /** The database is the process's and outlives a test: the two books go, and with them the folder they made empty. */
    @After
    public void removeTheBooks() {
        for (File file : new File[] {first, second}) {
            if (file != null) DBAdapter.getInstance().deleteBook(file.getPath());
        }
        // Only an empty folder is dropped, so this must run after both books are deleted.
        DBAdapter.getInstance().deleteFolderIfIsEmpty("科幻");
    }

    /** The launcher, the agreement, the shelf with its two books; a long press on the first chooses it in edit mode. */
    private void editModeWithTheFirstBook() throws Exception {
        editModeWithTheFirstBook(null);
    }

    /** As above, the second book in the folder of that name when one is given. */
    private void editModeWithTheFirstBook(String folder) throws Exception {
        first = book("三体.txt");
        second = book("球状闪电.txt");
        if (folder != null) {
            DBAdapter db = DBAdapter.getInstance();
            long id = db.queryBook(second.getPath()).mID;
            // The folder row gets an order one below what queryFirstOrder returns; the book's
            // class and its shelf row are then pointed at the folder name.
            db.insertShelfItemFolder(folder, db.queryFirstOrder() - 1);
            db.updateBookClass(id, folder);
            db.updateShelfItemAll(id, folder, 1000000, -1, 3);
        }
        Launcher.grantManifestPermissions();
        // The launcher's activity is run until an ActivityBookShelf appears, with the agreement's
        // accept text handed to Launcher.run.
        shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        fragment = Shelf.fragment(shelf);
        // A 1000 ms hold is a long press, which puts the shelf in edit mode with the first book
        // chosen.
        touch(shelf, Shelf.cover(fragment, first.getPath()), 1000);
    }

    /** Both books chosen, then Move: the new-folder dialog opens, as no folder is there yet. */
    private Dialog moveBothBooks() throws Exception {
        editModeWithTheFirstBook();
        touch(shelf, Shelf.cover(fragment, second.getPath()), 50);
        // The dialog that was latest before Move is kept so that assertNotSame proves Move opened
        // a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        touch(shelf, shelf.findViewById(R.id.tv_move_layout), 50);
        Shelf.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void anEmptyFolderNameLeavesMoveUsable() throws Exception {
        Dialog dialog = moveBothBooks();
        // button1 is the positive button; pressing it with the name box empty closes the dialog
        // and toasts that a name is required.
        touch(dialog, dialog.findViewById(android.R.id.button1), 50);
        assertFalse(dialog.isShowing());
        assertEquals(shelf.getString(R.string.bksh_folder_name_cant_null), toastText());
        Shelf.idle(1000);

        // A second Move must open a fresh dialog, which shows that the empty-name path left Move
        // usable.
        touch(shelf, shelf.findViewById(R.id.tv_move_layout), 50);
        Shelf.idle(1000);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void theNewFolderOpensWithItsNameAndClosesByATapOutsideAndByBack() throws Exception {
        Dialog dialog = moveBothBooks();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("g5 Box");
        touch(dialog, dialog.findViewById(android.R.id.button1), 50);
        BookImageView folder = null;
        // The folder appears only after work the tap started, so this polls for up to 100 rounds
        // of 100 ms of looper time plus 20 ms of real sleep.
        for (int i = 0; i < 100 && folder == null; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
            folder = folderCover(shelf.getWindow().getDecorView());
        }
        assertNotNull(folder);
        touch(shelf, withText(shelf.getWindow().getDecorView(), shelf.getString(R.string.plugin_finish)), 50); // Done
        assertFalse(shown(R.id.tv_move_layout));
        // The cover is found again in the current view tree after Done, rather than reusing the
        // reference taken in edit mode.
        folder = folderCover(shelf.getWindow().getDecorView());

        touch(shelf, folder, 50);
        View name = shelf.findViewById(R.id.tv_folder_name);
        assertEquals("g5 Box", ((TextView) name).getText().toString());
        assertTrue(name.isShown() && name.getWidth() > 0 && name.getHeight() > 0);
        assertFalse(shelf.findViewById(R.id.etv_folder_name).isShown()); // the rename box waits for Rename
        int[] nameAt = at(name), pagerAt = at(shelf.findViewById(R.id.folder_view_pager));
        // The pager must start at or below the name line's bottom edge, so the two never overlap.
        assertTrue(pagerAt[1] >= nameAt[1] + name.getHeight());
        View panel = shelf.findViewById(R.id.bookshelf_folder_ll);
        // The panel must start below the window's top, leaving a strip of the shelf above it to
        // tap.
        assertTrue(at(panel)[1] > 0);

        // Half of the panel's top offset falls inside that strip; for example, a panel at y=600 is
        // tapped at y=300.
        touchAt(shelf.getWindow().getDecorView(), panel.getWidth() / 2f, at(panel)[1] / 2f, 50); // the shelf above the folder
        assertFalse(shown(R.id.bookshelf_folder_ll));

        touch(shelf, folderCover(shelf.getWindow().getDecorView()), 50);
        assertTrue(shown(R.id.bookshelf_folder_ll));
        // Back is sent as a down then up pair, as a hardware key delivers it; the panel must close
        // without finishing the activity.
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Shelf.idle(1000);
        assertFalse(shown(R.id.bookshelf_folder_ll));
        assertFalse(shelf.isFinishing());
    }

    @Test
    public void bookDetailsShowTheirFourLinesApart() throws Exception {
        editModeWithTheFirstBook();
        touch(shelf, shelf.findViewById(R.id.tv_detail_layout), 50);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        ViewGroup pager = details.findViewById(R.id.book_detail_view_pager);
        BookDetailFrameLayout page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = (BookDetailFrameLayout) pager.getChildAt(i);
        }
        assertEquals("三体", page.nameView.getText().toString());
        View cover = page.findViewById(R.id.Cover_detail_image);
        assertTrue(cover.getWidth() > 0 && cover.getHeight() > 0);
        // below holds the previous line's bottom edge, so each of the four lines must start at or
        // under it; it starts at 0, so the first line only needs to be on screen.
        int below = 0;
        for (int id : new int[] {R.id.bookdetaild_name, R.id.bookdetaild_author, R.id.bookdetaild_type, R.id.bookdetaild_filelength}) {
            View line = page.findViewById(id);
            assertTrue(line.isShown() && line.getHeight() > 0 && ((TextView) line).getText().length() > 0);
            assertTrue(at(line)[1] >= below); // under the line before it
            // Each line must sit entirely right of the cover or entirely below it, so no text
            // overlaps the image.
            assertTrue(at(line)[0] >= at(cover)[0] + cover.getWidth() || at(line)[1] >= at(cover)[1] + cover.getHeight()); // beside or under the cover
            below = at(line)[1] + line.getHeight();
        }
    }

    /** The edit bar stays over a folder opened with a book chosen; the folder's book is chosen too, and Delete deletes both. */
    @Test
    public void aFolderOpenedInEditModeLeavesTheEditBarsDeleteToTheFinger() throws Exception {
        editModeWithTheFirstBook("科幻");
        touch(shelf, folderCover(shelf.getWindow().getDecorView()), 50);
        assertTrue(shown(R.id.bookshelf_folder_ll));
        // Tapping the second book inside the opened folder adds it to the choice already holding
        // the first book.
        touch(shelf, cover(shelf.findViewById(R.id.bookshelf_folder_ll), second.getPath()), 50);
        Dialog before = ShadowDialog.getLatestDialog();
        touch(shelf, shelf.findViewById(R.id.tv_delete_layout), 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        touch(dialog, dialog.findViewById(android.R.id.button1), 50);
        // Polls until both rows are gone or 100 rounds pass; the two asserts after it then report
        // which book remained.
        for (int i = 0; i < 100 && (DBAdapter.getInstance().queryBook(first.getPath()) != null
                || DBAdapter.getInstance().queryBook(second.getPath()) != null); i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertNull(DBAdapter.getInstance().queryBook(first.getPath()));
        assertNull(DBAdapter.getInstance().queryBook(second.getPath()));
    }

    /** Move offers the existing folder above the edit bar, and a finger on it moves the chosen book there. */
    @Test
    public void moveToAnExistingFolderMovesTheBook() throws Exception {
        editModeWithTheFirstBook("科幻");
        touch(shelf, shelf.findViewById(R.id.tv_move_layout), 50);
        View folder = cover(shelf.findViewById(R.id.floder_only_grid_view), "科幻");
        assertTrue(at(folder)[1] + folder.getHeight() <= at(shelf.findViewById(R.id.bottom_ll))[1]); // above the edit bar, neither under it nor over it
        touch(shelf, folder, 50);
        // Polls the first book's class until the move has reached the database.
        for (int i = 0; i < 100 && !"科幻".equals(DBAdapter.getInstance().queryBook(first.getPath()).mClass); i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertEquals("科幻", DBAdapter.getInstance().queryBook(first.getPath()).mClass);
        assertTrue(noDialogShowing()); // "Processing…" goes with the move
    }

    /** A Move into a new folder takes "Processing…" down when the books have moved (an existing folder's: below). */
    @Test
    public void aMoveIntoANewFolderLeavesNoDialogShowing() throws Exception {
        Dialog dialog = moveBothBooks();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("科幻");
        touch(dialog, dialog.findViewById(android.R.id.button1), 50);
        for (int i = 0; i < 100 && !"科幻".equals(DBAdapter.getInstance().queryBook(second.getPath()).mClass); i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertTrue(noDialogShowing());
    }

    /** Move's panel draws the folder's name in a colour far from its strip's ground. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moveShowsTheFolderNameReadably() throws Exception {
        editModeWithTheFirstBook("科幻");
        touch(shelf, shelf.findViewById(R.id.tv_move_layout), 50);
        int[] folder = at(cover(shelf.findViewById(R.id.floder_only_grid_view), "科幻"));
        // Places the folder-name strip inside the cover using BookImageView's static layout
        // values. It goes down to contentBottom, back up by topMargin, paddingBottom and one
        // ICON_SIZE, and it is ICON_SIZE high and folderWidth wide, starting at paddingLeft.
        int top = folder[1] + BookImageView.contentBottom - BookImageView.topMargin - BookImageView.paddingBottom - FolderIconDrawable.ICON_SIZE;
        Rect strip = new Rect(folder[0] + BookImageView.paddingLeft, top, folder[0] + BookImageView.paddingLeft + BookImageView.folderWidth, top + FolderIconDrawable.ICON_SIZE);
        double contrast = contrast(shelf.getWindow().getDecorView(), strip);
        assertTrue("contrast " + contrast, contrast > 2);
    }

    /** The contrast of the window's ink drawn in the middle half of rect (window pixels) with its ground, the commonest colour there. */
    public static double contrast(View window, Rect rect) {
        // Trims a quarter of the size from each side; for example, a 200×80 rect at (0,0) becomes
        // (50,20)-(150,60), which keeps borders out of the sample.
        return ReaderMenuWordsTest.contrast(window, new Rect(rect.left + rect.width() / 4, rect.top + rect.height() / 4,
                rect.right - rect.width() / 4, rect.bottom - rect.height() / 4));
    }

    /** Waits (bounded) for every dialog of the screen to be down. */
    private static boolean noDialogShowing() throws InterruptedException {
        // Checks every dialog shown so far for up to 50 rounds, and returns false if any is still
        // up at the end.
        for (int i = 0; i < 50; i++) {
            boolean showing = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) showing |= d.isShowing();
            if (!showing) return true;
            Shelf.idle(100);
            Thread.sleep(20);
        }
        return false;
    }

    /** The shown cover of the folder of that name, or of the book at that path. */
    private static View cover(View view, String name) {
        // A folder matches by name and a book by its first item's uuid, which these tests compare
        // with the file path; hidden covers are skipped.
        if (view instanceof BookImageView && view.isShown() && (name.equals(((BookImageView) view).getFolderName())
                || ((BookImageView) view).getBookItem(0) != null && name.equals(((BookImageView) view).getBookItem(0).uuid))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cover(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String toastText() {
        // Takes the toast's view to be a group whose first child is the message TextView.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    private boolean shown(int id) {
        View view = shelf.findViewById(id);
        return view != null && view.isShown();
    }

    private static File book(String name) throws Exception {
        // Writes a one-line UTF-8 text file, overwriting any left from an earlier run, and fails
        // the test if the importer refuses it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一章\n".getBytes("UTF-8"));
        }
        assertTrue(new BookshelfImporter().importBook(new FileItem(file), true, false));
        return file;
    }

    private static int[] at(View view) {
        int[] at = new int[2];
        // Coordinates are window-relative, matching the events sent to the decor view.
        view.getLocationInWindow(at);
        return at;
    }

    /** A finger on the view's centre, held for holdMillis, through the window that shows it. */
    public static void touch(Object window, View view, long holdMillis) {
        // A hidden or zero-sized view is refused, since its computed centre would not land on it.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Anything that is not an Activity is cast to Dialog, so only those two types may be
        // passed.
        View decor = window instanceof Activity ? ((Activity) window).getWindow().getDecorView() : ((Dialog) window).getWindow().getDecorView();
        touchAt(decor, at(view)[0] + view.getWidth() / 2f, at(view)[1] + view.getHeight() / 2f, holdMillis);
    }

    private static void touchAt(View decor, float x, float y, long holdMillis) {
        Util.resetLastClickTime(); // a finger's taps are further apart than the app's quick-click guard (static, in real time)
        // Both events share the down time t, which makes them one gesture; the up carries the
        // uptime reached after holdMillis of looper time.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Shelf.idle(holdMillis);
        decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A further second of looper time lets click handlers and posted work run before the
        // caller asserts.
        Shelf.idle(1000);
    }

    private static BookImageView folderCover(View view) {
        // Returns the first shown folder cover in depth-first order.
        if (view instanceof BookImageView && ((BookImageView) view).isFolder && view.isShown()) return (BookImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BookImageView found = folderCover(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        // Returns the first view of the type in depth-first order, counting the root itself.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
