/*
 * Robolectric tests for the cloud bookshelf, reached from the shelf's + menu. cloudBooks starts
 * the app, signs in, serves three cloud books and returns their ListView once all three rows show.
 * It stores the shelf activity in the shelf field that the other helpers use. Tests add books to
 * the local shelf, download and open them, and delete cloud or reserved books by long press. They
 * then check the database, the rows' status words and the requests the server recorded. Before and
 * after each test the cloud table is closed and books 5501 to 5503 with their files are removed,
 * so each test starts from an empty shelf.
 */
package com.torbedor.iReader.cloud3.ui;

import static com.torbedor.iReader.sign.DigestLayoutTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.FolderPanelTest;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean.ReserveInfo;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.ReaderMenuWordsTest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipExtractor;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import cloud.dalvetec.BookDbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The cloud bookshelf by finger, from the shelf's + menu: a book's "Add to bookshelf", and a long press and Delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CloudShelfByFingerTest {

    @Rule
    public MeTab meTab = new MeTab();   // signs the reader out after

    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Set by cloudBooks; row helpers, tap loops and the reserve helpers all run against it.
     */
    private ActivityBookShelf shelf;

    /** The cloud table is made for the user who opens it first in a process: each test here opens it anew, for its own user. */
    @Before
    @After
    public void closeCloudBooks() {
        // Closing the cloud table and deleting the three book ids and the two text files keeps one
        // test's added or downloaded books from showing up in the next.
        BookDbManager.getInstance().close();
        for (int id = 5501; id <= 5503; id++) DBAdapter.getInstance().deleteBookByBookId(id);
        FILE.delete(PATH.getBookPath("Cloud One.txt"));
        FILE.delete(PATH.getBookPath("Cloud Three.txt"));
    }

    /** The app from its launcher, signed in, the + menu's "Cloud bookshelf" with the server's three books. */
    private ListView cloudBooks() throws Exception {
        // Three books. Only 5502 has type 2, the comic; the two .txt books have type 0. Cloud
        // Three has the latest ctime, then Cloud Two, then Cloud One.
        String list = "{\"status\":\"0\",\"res\":{\"bookList\":["
                + "{\"bookid\":5501,\"name\":\"Cloud One.txt\",\"author\":\"A\",\"ctime\":\"2024-05-01 10:00:00\",\"type\":0},"
                + "{\"bookid\":5502,\"name\":\"Cloud Two\",\"author\":\"B\",\"ctime\":\"2024-06-01 10:00:00\",\"type\":2},"
                + "{\"bookid\":5503,\"name\":\"Cloud Three.txt\",\"author\":\"C\",\"ctime\":\"2024-07-01 10:00:00\",\"type\":0}]}}";
        server.answer("/api/cloudbooklist_all", 200, ZipExtractor.compress(list.getBytes(StandardCharsets.UTF_8)),
                "application/octet-stream");
        Launcher.grantManifestPermissions();
        shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MeTab.signIn("reader55");
        // The + button is found by a tag equal to its own view id.
        touch(Shelf.fragment(shelf).getView().findViewWithTag(Integer.valueOf(R.id.actionbar_bookshelf_plus)));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_menu_cloud));
        ListView books = null;
        // Advances the shelf 100 ms at a time until the CloudFragment is on top and its list shows
        // all three rows.
        for (int i = 0; i < 100 && (books == null || books.getChildCount() < 3); i++) {
            Launcher.run(shelf, 100, null);
            if (shelf.getCoverFragmentManager().getTopFragment() instanceof CloudFragment) {
                books = CloudFragmentTest.findList(shelf.getCoverFragmentManager().getTopFragment().getView(), CloudShelfAdapter.class);
            }
        }
        assertEquals(3, books.getChildCount());
        return books;
    }

    private static View row(ListView books, String name) {
        for (int i = 0; i < books.getChildCount(); i++) {
            // Each row's tag is its CloudBook, so rows are matched by book name. An AssertionError
            // is thrown if no row has that name.
            if (name.equals(((CloudBook) books.getChildAt(i).getTag()).getBookName())) return books.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** A comic's Add to bookshelf puts it alone on the shelf; its Open then opens the comic reader, as the shelf does. */
    @Test
    public void addToBookshelfPutsTheBookOnTheShelf() throws Exception {
        ListView books = cloudBooks();
        TextView status = row(books, "Cloud Two").findViewById(R.id.cloudBookStatus);
        assertEquals("Add to bookshelf", status.getText().toString());
        assertNull(DBAdapter.getInstance().queryBookID(5502));

        touch(status);
        // Adding is asynchronous; waits up to about 5 s for the book to appear in the database.
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBookID(5502) == null; i++) Launcher.run(shelf, 100, null);
        Launcher.run(shelf, 300, null);
        assertEquals("Cloud Two", DBAdapter.getInstance().queryBookID(5502).mName);
        assertNull(DBAdapter.getInstance().queryBookID(5501));   // only the tapped book
        status = row(books, "Cloud Two").findViewById(R.id.cloudBookStatus);
        assertEquals(shelf.getString(R.string.plugin_open), status.getText().toString());   // on the shelf now
        touch(status);
        // Open on a comic starts the comic reader, with the cloud id as cartoonId and chapter 1 as
        // paintId.
        Activity comic = Launcher.run(shelf, 5000, ActivityCartoon.class);
        assertTrue(comic instanceof ActivityCartoon);
        assertEquals("5502", comic.getIntent().getStringExtra("cartoonId"));
        assertEquals(1, comic.getIntent().getIntExtra("paintId", 0));
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(comic);
    }

    /** Two books chosen and the edit bar's Add; the shelf under the page shows both when the page closes. */
    @Test
    public void addedBooksShowOnTheShelfWhenThePageCloses() throws Exception {
        ListView books = cloudBooks();
        // A 1000 ms press on Cloud One opens the edit bar with that row checked; a 50 ms tap then
        // checks Cloud Three too.
        FolderPanelTest.touch(shelf, row(books, "Cloud One").findViewById(R.id.cloudBookName), 1000);
        FolderPanelTest.touch(shelf, row(books, "Cloud Three"), 50);
        // Touches every shown touchable text reading "Add to bookshelf".
        for (View v : books.getRootView().getTouchables()) {
            if (v.isShown() && v instanceof TextView && "Add to bookshelf".contentEquals(((TextView) v).getText())) touch(v);
        }
        // Waits until Cloud Three's status is shown again, which means the edit bar has closed.
        for (int i = 0; i < 50 && !row(books, "Cloud Three").findViewById(R.id.cloudBookStatus).isShown(); i++) Launcher.run(shelf, 100, null);
        // A Back down and up closes the cloud page over the shelf.
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Shelf.idle(1000);
        assertFalse(shelf.getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
        for (int id : new int[] {5501, 5503}) {
            Shelf.cover(Shelf.fragment(shelf), DBAdapter.getInstance().queryBookID(id).mFile); // waits for the cover, and fails when it does not come
        }
    }

    /** A row's Download asks the server for the book's detail and downloads its file; Open opens the kept book in the reader. */
    @Test
    public void aRowsDownloadAndOpenGoThroughTheBooksDetail() throws Exception {
        // Puts a text file under Cloud Three's name on the shelf. Giving it cloud id 5503 makes
        // the cloud row for 5503 match this kept book.
        BookItem kept = DBAdapter.getInstance().queryBook(Shelf.put(new File(PATH.getBookPath("Cloud Three.txt")),
                "第一章\n".getBytes(StandardCharsets.UTF_8), "C").mFile);   // a kept book on the shelf
        kept.mBookID = 5503;
        DBAdapter.getInstance().updateBook(kept);
        // The downloaded book's content. detail() points the book's downloadUrl at this path on
        // the test server.
        server.answer("/files/5501.txt", 200, "第一章 云\n".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        server.answer("/api/cloudbook_detail", detail(5501, "Cloud One"));
        ListView books = cloudBooks();
        // The first touch adds the book; the loop then waits for the status to read Download
        // before touching it again.
        touch(row(books, "Cloud One").findViewById(R.id.cloudBookStatus));   // Add to bookshelf
        TextView status = row(books, "Cloud One").findViewById(R.id.cloudBookStatus);
        for (int i = 0; i < 50 && !shelf.getString(R.string.plugin_down).contentEquals(status.getText()); i++) Launcher.run(shelf, 100, null);
        touch(status);
        StandInServer.Request asked = server.awaitRequest("/api/cloudbook_detail", 5000);
        // The detail request carries cloudType 1 and the book id.
        assertEquals("1", asked.param("cloudType"));
        assertEquals("5501", asked.param("bookId"));
        File one = new File(PATH.getBookPath("Cloud One.txt"));
        // Waits until the downloaded file has content.
        for (int i = 0; i < 50 && one.length() == 0; i++) Launcher.run(shelf, 100, null);
        assertEquals("第一章 云\n", new String(java.nio.file.Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8));
        String open = shelf.getString(R.string.plugin_open);   // the row follows the download to its end
        for (int i = 0; i < 50 && !open.contentEquals(((TextView) row(books, "Cloud One").findViewById(R.id.cloudBookStatus)).getText()); i++) {
            Launcher.run(shelf, 100, null);
        }
        assertEquals(open, ((TextView) row(books, "Cloud One").findViewById(R.id.cloudBookStatus)).getText().toString());

        // Answers the detail for the kept book before its Open is touched.
        server.answer("/api/cloudbook_detail", detail(5503, "Cloud Three"));
        status = row(books, "Cloud Three").findViewById(R.id.cloudBookStatus);
        assertEquals(open, status.getText().toString());
        touch(status);
        Activity reader = Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        // Open starts the text reader on the kept book's own file.
        assertEquals(kept.mFile, reader.getIntent().getStringExtra("FilePath"));
    }

    private String detail(int id, String name) {
        // downloadUrl is built from server.base(), so the app downloads the file from the test
        // server.
        return "{\"status\":0,\"res\":{\"bookInfo\":{\"bookid\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":0,\"suffix\":\"txt\","
                + "\"updatetime\":\"2024-05-01 10:00:00\",\"downloadUrl\":\"" + server.base() + "/files/" + id + ".txt\"}}}";
    }

    @Test
    public void longPressAndDeleteRemoveACloudBook() throws Exception {
        server.answer("/api/cloud_delbook", "{\"code\":0}");
        ListView books = cloudBooks();
        View name = row(books, "Cloud Two").findViewById(R.id.cloudBookName);
        // The row name's position in the window gives the point at which the long press goes
        // through the root view.
        int[] at = new int[2];
        name.getLocationInWindow(at);
        float x = at[0] + name.getWidth() / 2f, y = at[1] + name.getHeight() / 2f;
        View window = name.getRootView();
        long t = SystemClock.uptimeMillis();
        // DOWN, one second of idling, then UP with the same downTime: a long press that puts the
        // list in edit mode and shows the rows' select boxes.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Shelf.idle(1000);
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Shelf.idle(300);
        assertTrue(((TextView) row(books, "Cloud Two").findViewById(R.id.selectBox)).isShown());

        View delete = null;
        // If more than one touchable shows the Delete text, the last one found is used.
        for (View v : window.getTouchables()) {
            if (v instanceof TextView && shelf.getString(R.string.cloud_book_delete_button).contentEquals(((TextView) v).getText())) delete = v;
        }
        assertNotNull(delete);
        touch(delete);
        Launcher.run(shelf, 500, null, shelf.getString(R.string.btn_ok));
        // Only the long-pressed book, 5502, is sent for deletion.
        assertEquals("5502", server.awaitRequest("/api/cloud_delbook", 5000).param("bookIds"));
        for (int i = 0; i < 50 && books.getAdapter().getCount() > 2; i++) Launcher.run(shelf, 100, null);
        assertEquals(2, books.getAdapter().getCount());
        // The two books left keep their newest-first order: Cloud Three, then Cloud One.
        assertEquals("Cloud Three", ((CloudBook) books.getAdapter().getItem(0)).getBookName());
        assertEquals("Cloud One", ((CloudBook) books.getAdapter().getItem(1)).getBookName());
    }

    /** On the reserve tab a long press and Delete -> OK; the server's success takes the row out, a failure keeps it. */
    @Test
    public void aDeletedReservedBookLeavesTheReserveTab() throws Exception {
        // Three reserved books; the second row, 7602, is the one checked and deleted.
        server.answer("/api/cloud_reserve", "{\"body\":{\"bookList\":[{\"id\":\"7601\",\"name\":\"Reserve One\",\"isbn\":\"i1\"},"
                + "{\"id\":\"7602\",\"name\":\"Reserve Two\",\"isbn\":\"i2\"},{\"id\":\"7603\",\"name\":\"Reserve Three\",\"isbn\":\"i3\"}]}}");
        ListView reserves = reserves(3);
        FolderPanelTest.touch(shelf, reserves.getChildAt(1), 1000);   // a long press: the edit bar, the row checked
        deleteChecked(reserves);   // the server has no answer: its 404 fails the Delete
        assertEquals(shelf.getString(R.string.tip_net_error), ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
        assertEquals(3, reserves.getAdapter().getCount());

        server.answer("/api/cloud_delreserve", "{\"code\":0}");
        deleteChecked(reserves);
        // Index 1 is the second delete request, as the first was answered with the error.
        assertEquals("7602", server.requests("/api/cloud_delreserve").get(1).param("bookId"));
        for (int i = 0; i < 50 && reserves.getChildCount() > 2; i++) Launcher.run(shelf, 100, null);
        assertEquals(2, reserves.getChildCount());
        assertEquals("Reserve One", ((ReserveInfo) reserves.getChildAt(0).getTag()).name);
        assertEquals("Reserve Three", ((ReserveInfo) reserves.getChildAt(1).getTag()).name);
    }

    /** A reserved book on sale shows its buy button's words, drawn, clearly on the button's ground. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReservedBooksBuyButtonReads() throws Exception {
        // A reserved book on sale; its bottom text is the buy button's label.
        server.answer("/api/cloud_reserve", "{\"body\":{\"bookList\":[{\"id\":\"8601\",\"name\":\"On Sale\",\"isShelf\":true,"
                + "\"bottom\":\"Buy now\",\"buyUrl\":\"" + server.base() + "/buy\"}]}}");
        TextView buy = reserves(1).getChildAt(0).findViewById(R.id.cloudBookStatus);
        assertEquals("Buy now", buy.getText().toString());
        // Text contrast against the button's drawn background must be above 3.
        assertTrue(ReaderMenuWordsTest.contrast(buy) > 3);
    }

    /** The cloud page's reserve tab, scrolled in, with its rows. */
    private ListView reserves(int rows) throws Exception {
        View window = cloudBooks().getRootView();
        // Taps the reserve tab by its label.
        tap(window, "预订");
        ListView reserves = null;
        // at starts at x=-1, so the loop keeps going until the reserve list is found, has the rows
        // asked for, and sits at x=0 in the window, that is, the pager has scrolled fully to the
        // tab.
        int[] at = {-1, 0};
        for (int i = 0; i < 100 && (reserves == null || reserves.getChildCount() < rows || at[0] != 0); i++) {
            Launcher.run(shelf, 20, null);
            reserves = CloudFragmentTest.findList(window, CloudReserveAdapter.class);
            if (reserves == null) continue;
            ((ViewPager) reserves.getParent().getParent()).computeScroll();   // the frames that scroll the pager to the tab
            reserves.getLocationInWindow(at);
        }
        return reserves;
    }

    /** The edit bar's Delete and the dialog's OK, until the server is asked. */
    private void deleteChecked(ListView reserves) throws Exception {
        // The count of requests before the tap lets the loop below wait for a new one, even on a
        // second delete.
        int asked = server.requests("/api/cloud_delreserve").size();
        tap(reserves.getRootView(), shelf.getString(R.string.cloud_book_delete_button));
        Launcher.run(shelf, 500, null, shelf.getString(R.string.btn_ok));
        // Waits up to about 5 s for the delete request, then gives its answer another 500 ms to
        // reach the list.
        for (int i = 0; i < 50 && server.requests("/api/cloud_delreserve").size() == asked; i++) Launcher.run(shelf, 100, null);
        Launcher.run(shelf, 500, null);
    }

    private static void tap(View window, String text) {
        for (View v : window.getTouchables()) {
            // Touches the first shown touchable TextView whose text equals this string exactly. An
            // AssertionError is thrown if none does.
            if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                touch(v);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }
}
