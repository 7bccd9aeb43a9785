/*
 * Exercises the local-book pages reached from the shelf's plus menu and its local row. Each test
 * writes text books into the Download folder of external storage and waits for the scan to list
 * them. It then checks what checking, adding, long-pressing, deleting and sorting do, through
 * DBAdapter and the views. The helpers walk the view tree for shown rows, texts and check boxes,
 * and poll in short idles until async work lands. Files written by book() are kept in made so that
 * their shelf records can be deleted after each test.
 */
package com.torbedor.iReader.local.filelocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.FolderPanelTest;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.local.fileindex.FileIndexAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.local.fileindex.LabelGridDialog;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The shelf's "+" then 本机 lists the phone's books; a checked one goes on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookImportTest {

    /**
     * Each round advances the looper's clock 100 ms and sleeps 20 ms of real time, so idle(500)
     * runs at most 25 rounds and moves the clock up to 2.5 s while background threads also get
     * real time.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * A ListView creates its row children only in layout, so the list is measured and laid out at
     * 1080 × 1920 first. It returns the first row whose text contains the name, or null; rows
     * below that height are never found.
     */
    public static View row(ListView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Filled by book(); the After hook deletes their shelf records by path, but the files stay on
     * disk.
     */
    private final List<File> made = new ArrayList<>();

    /** A text book of the phone's Download folder, big enough for the scan (it skips texts under 10K). */
    private File book(String name) throws Exception {
        File book = new File(Environment.getExternalStorageDirectory(), "Download/" + name + ".txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            // Each line is 23 UTF-8 bytes (seven CJK characters at 3 bytes each, a space and a
            // newline), so 1000 lines give 23000 bytes, past the 10K floor.
            for (int i = 0; i < 1000; i++) out.write("第一章 科学边界\n".getBytes(StandardCharsets.UTF_8));
        }
        made.add(book);
        return book;
    }

    /** The database is the process's and outlives a test: the books put on the shelf here go. */
    @After
    public void removeTheBooks() {
        for (File book : made) DBAdapter.getInstance().deleteBook(book.getPath());
    }

    @Test
    public void checkedBookGoesOnTheShelf() throws Exception {
        // Granted on the application shadow before the activity is built, since this test builds
        // the shelf directly instead of going through the launcher.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File book = book("三体");
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle(500);
        MainTabFragment tabs = (MainTabFragment) activity.getCoverFragmentManager().getTopFragment();
        BookShelfFragment shelf = null;
        for (android.support.v4.app.Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) shelf = (BookShelfFragment) f;
        }
        shelf.onMenuOpened();
        Util.resetLastClickTime();
        ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_menu_local).performClick();
        idle(1500);

        LocalBookFragment local = (LocalBookFragment) activity.getCoverFragmentManager().getTopFragment();
        ViewGroup pager = local.getView().findViewById(R.id.local_book_pager);
        ListView scanned = null;
        // The pager's scan page is its FileIndexListView child; row() then lays it out to find the
        // book's row.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof FileIndexListView) scanned = (ListView) pager.getChildAt(i);
        }
        View row = row(scanned, "三体");
        assertNotNull(row);
        // Absent before the check and present after the add, so the record comes from this import.
        assertNull(DBAdapter.getInstance().queryBook(book.getPath()));
        row.findViewById(R.id.selectBox).performClick();
        local.getView().findViewById(R.id.local_book_action).performClick();
        idle(1000);
        assertNotNull(DBAdapter.getInstance().queryBook(book.getPath()));
    }

    /**
     * From the launcher at a phone's size and by finger: two books checked on the scan's
     * list and added; the shelf under the page shows both when the page closes.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void twoAddedBooksShowOnTheShelfWhenThePageCloses() throws Exception {
        File[] books = {book("流浪地球"), book("乡村教师")};
        ActivityBookShelf activity = shelf();
        BookShelfFragment shelf = Shelf.fragment(activity);
        LocalBookFragment local = localBooks(activity);
        for (File book : books) {
            FolderPanelTest.touch(activity, shownBox(local, book.getName().replace(".txt", "")), 50);
        }
        FolderPanelTest.touch(activity, local.getView().findViewById(R.id.local_book_action), 50);
        // Up to 100 rounds of 100 ms idling and a 20 ms sleep, until both paths have a record.
        for (int i = 0; i < 100 && (DBAdapter.getInstance().queryBook(books[0].getPath()) == null
                || DBAdapter.getInstance().queryBook(books[1].getPath()) == null); i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        back(activity);
        // Back must close the local page itself, so it is no longer the top cover fragment.
        assertNotSame(local, activity.getCoverFragmentManager().getTopFragment());
        for (File book : books) {
            Shelf.cover(shelf, book.getPath()); // waits for the cover, and fails when it does not come
        }
    }

    /**
     * A long press on a scanned file opens its menu over the page, within the screen; Back closes the
     * menu alone; the menu's Delete asks, then the file leaves the disk and the list.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLongPressedFilesMenuShowsOnTheScreenAndItsDeleteRemovesTheFile() throws Exception {
        File book = book("球状闪电");
        ActivityBookShelf activity = shelf();
        LocalBookFragment local = localBooks(activity);
        View row = (View) shownBox(local, "球状闪电").getParent();
        // The row's holder tag gives the adapter's own FileIndexItem, so the test can later check
        // that this same item has left the list.
        FileIndexItem pressed = ((FileIndexAdapter.ItemViewHolder) row.getTag()).fileItem;
        // Held 1000 ms for the long press, where the taps use 50 ms.
        FolderPanelTest.touch(activity, row, 1000);
        assertTrue(onScreen(activity, shownText(local.getView(), activity.getString(R.string.local_item_delete))));

        // This Back must close only the menu: the local page stays on top and Delete is no longer
        // shown.
        back(activity);
        assertSame(local, activity.getCoverFragmentManager().getTopFragment());
        assertNull(shownText(local.getView(), activity.getString(R.string.local_item_delete)));

        FolderPanelTest.touch(activity, row, 1000);
        FolderPanelTest.touch(activity, shownText(local.getView(), activity.getString(R.string.local_item_delete)), 50);
        Dialog ask = ShadowDialog.getLatestDialog();
        // android.R.id.button1 is the dialog's positive button.
        FolderPanelTest.touch(ask, ask.findViewById(android.R.id.button1), 50);
        FileIndexAdapter list = (FileIndexAdapter) ((ListView) row.getParent()).getAdapter();
        // Up to 100 rounds until both the file is gone from disk and the item is gone from the
        // adapter.
        for (int i = 0; i < 100 && (book.exists() || list.getItems().contains(pressed)); i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertFalse(book.exists());
        assertFalse(list.getItems().contains(pressed));
    }

    /**
     * The sort menu's name choice, then a tap on the list's pinned label, opens the letter grid. The
     * sort control then reads "Sort by name".
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void afterASortByNameTheLabelOpensTheLetterGrid() throws Exception {
        book("Solaris");
        ActivityBookShelf activity = shelf();
        LocalBookFragment local = localBooks(activity);
        shownBox(local, "Solaris");
        FolderPanelTest.touch(activity, local.getView().findViewById(R.id.local_book_sort), 50);
        // The sort control opens a PopupWindow, taken from the application shadow as its latest
        // popup.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View byName = shownText(menu, activity.getString(R.string.dialog_menu_local_name));
        assertTrue(onScreen(activity, byName));
        DigestLayoutTest.touch(byName);
        assertEquals(activity.getString(R.string.dialog_menu_local_name),
                ((TextView) local.getView().findViewById(R.id.local_book_sort)).getText().toString());
        ListView list = (ListView) ((View) shownBox(local, "Solaris").getParent()).getParent();
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888))); // a frame: the host draws none
        FolderPanelTest.touch(activity, list.getChildAt(0), 50); // the label pins over the first row, a letter's
        assertTrue(ShadowDialog.getLatestDialog() instanceof LabelGridDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** From the launcher, past the agreement, to the shelf. */
    private static ActivityBookShelf shelf() throws Exception {
        Launcher.grantManifestPermissions();
        return (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
    }

    /** The shelf's "+" and its local books. */
    private static LocalBookFragment localBooks(ActivityBookShelf activity) {
        // The plus button is found by its tag, which holds the id resource as an Integer.
        FolderPanelTest.touch(activity, Shelf.fragment(activity).getView().findViewWithTag(Integer.valueOf(R.id.actionbar_bookshelf_plus)), 50);
        Dialog menu = ShadowDialog.getLatestDialog();
        FolderPanelTest.touch(menu, menu.findViewById(R.id.bookshelf_menu_local), 50);
        return (LocalBookFragment) activity.getCoverFragmentManager().getTopFragment();
    }

    /** The check box of the scan's row that names the book, once the scan has listed it. */
    private static View shownBox(LocalBookFragment local, String name) throws InterruptedException {
        // Up to 100 rounds of 100 ms idling and a 20 ms sleep for the scan to list the book; the
        // assertion fails the test if it never does.
        View box = null;
        for (int i = 0; i < 100 && box == null; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
            box = checkBox(local.getView(), name);
        }
        assertNotNull(box);
        return box;
    }

    /**
     * A full down-and-up pair, since an Activity acts on Back at the key's release, then a second
     * of idling for the page or menu to close.
     */
    private static void back(ActivityBookShelf activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Shelf.idle(1000);
    }

    /**
     * Only the vertical placement is checked: the top must be at or below 0 and the bottom within
     * the decor view's height.
     */
    private static boolean onScreen(ActivityBookShelf activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1] >= 0 && at[1] + view.getHeight() <= activity.getWindow().getDecorView().getHeight();
    }

    /**
     * A depth-first search that returns the first shown TextView, in child order, whose whole text
     * equals the given one, or null.
     */
    private static View shownText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The check box of the shown row of the scan's list that names the book. */
    private static View checkBox(View view, String name) {
        TextView text = view.findViewById(R.id.text);
        // findViewById also searches descendants, so an ancestor holding that row can match here
        // before the recursion reaches the row; its first text and box are then the ones tested
        // and returned.
        if (text != null && view.isShown() && name.contentEquals(text.getText()) && view.findViewById(R.id.selectBox) != null) {
            return view.findViewById(R.id.selectBox);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = checkBox(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
