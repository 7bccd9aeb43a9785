package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The push's "local://CheckUpdateOnline" brought to the shelf asks the server for the serial
 * books' chapter counts; a book with more chapters than its local chapter list gets the new count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterUpdateTest {

    /**
     * Its hold and release let a test keep an answer back until the loading state has been
     * checked.
     */
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * The book ID links the database row to the chapter-list file at PATH.getChapListPathName_New.
     */
    private static void serial(int bookId, String name, int localChapters) throws Exception {
        BookItem book = new BookItem(PATH.getBookDir() + name + ".epub");
        book.mName = name;
        book.mType = 10;
        book.mBookID = bookId;
        DBAdapter.getInstance().insertBook(book);
        File list = new File(PATH.getChapListPathName_New(bookId));
        // Creates the parent folders, since the chapter-list folder need not exist yet.
        list.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(list)) {
            // Only totalRecord and vs are written. totalRecord is the local count that the
            // server's chapterCnt is compared with.
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><chaplist><totalRecord>" + localChapters
                    + "</totalRecord><vs>1</vs></chaplist>").getBytes("UTF-8"));
        }
    }

    /** The database is the process's and outlives a test: the book put on the shelf by the launcher's test goes. */
    @After
    public void removeTheBook() {
        DBAdapter.getInstance().deleteBook(PATH.getBookDir() + "流浪地球.epub");
    }

    @Test
    public void newChaptersAreCountedOnTheBook() throws Exception {
        serial(4101, "三体", 10);
        serial(4102, "球状闪电", 20);
        // 4101 has 10 chapters locally and 12 on the server, so its new count becomes 12. 4102 has
        // 20 in both places, so it stays 0.
        server.answer("/api/chapter_update", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"reader\":["
                + "{\"bookId\":4101,\"chapterCnt\":12},{\"bookId\":4102,\"chapterCnt\":20}]}}");

        Robolectric.buildActivity(ActivityBookShelf.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("local://CheckUpdateOnline"))).setup();
        // Waits up to 5000 ms for the request.
        StandInServer.Request asked = server.awaitRequest("/api/chapter_update", 5000);
        assertNotNull(asked);
        // bookIds is comma separated. Only the presence of both ids is checked, not their order.
        java.util.List<String> ids = java.util.Arrays.asList(asked.param("bookIds").split(","));
        assertTrue(ids.contains("4101") && ids.contains("4102"));
        // Polls up to 50 rounds until book 4101's count leaves 0.
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBookID(4101).mNewChapCount == 0; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertEquals(12, DBAdapter.getInstance().queryBookID(4101).mNewChapCount);
        assertEquals(0, DBAdapter.getInstance().queryBookID(4102).mNewChapCount);
    }

    /**
     * From the launcher at a phone's size and by finger: a second tap on the shelf tab starts the update and
     * the refresh bar's loading part shows in the title bar while the server answers, then the update's count.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aSecondTapOnTheShelfTabShowsTheLoadingInTheTitleBar() throws Exception {
        // The answer is still held here, so the loading part must be showing in the title bar.
        ActivityBookShelf activity = updateStartedBySecondTap();
        assertTrue(inTitleBar(activity.findViewById(R.id.bookshelf_refresh_load_container)));
        server.release("/api/chapter_update");
        TextView result = activity.findViewById(R.id.bookshelf_refresh_result_text);
        // Draws up to 50 frames, about 5 s, until the result text shows.
        drawUntil(activity, 50, result::isShown);
        // One book gained chapters, so the text is "1" followed by the update string.
        assertEquals("1" + activity.getString(R.string.count_book_update), result.getText().toString());
        assertTrue(inTitleBar(result));
    }

    /**
     * From the launcher at a phone's size and by finger: the update's count that comes while the Me tab shows
     * is on the shelf once back, and a later second tap on the shelf tab starts a new update.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theCountThatComesWhileTheMeTabShowsIsOnTheShelfOnceBack() throws Exception {
        ActivityBookShelf activity = updateStartedBySecondTap();
        // Moves to the Me tab before the answer arrives, so the count comes in while the shelf is
        // hidden.
        FolderPanelTest.touch(activity, tab(activity, "mine_button"), 50);
        answered();
        FolderPanelTest.touch(activity, tab(activity, "bookshelf_button"), 50);
        TextView result = activity.findViewById(R.id.bookshelf_refresh_result_text);
        drawUntil(activity, 50, result::isShown);
        assertEquals("1" + activity.getString(R.string.count_book_update), result.getText().toString());
        drawUntil(activity, 50, () -> !result.isShown()); // the refresh bar goes 2 s on
        // The condition never holds, so this just draws 5 frames, about 500 ms.
        drawUntil(activity, 5, () -> false); // and the read time fades back in
        // The count must reach 2: the first update plus the one this tap starts.
        aSecondTapStartsAnUpdate(activity);
    }

    /**
     * From the launcher at a phone's size and by finger: the update's answer that comes while Me > Help covers
     * the tabs leaves no loading part on the shelf once back, and a later second tap on the shelf tab starts a new update.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anAnswerThatComesWhileAPageCoversTheTabsLeavesNoLoadingOnTheShelf() throws Exception {
        ActivityBookShelf activity = updateStartedBySecondTap();
        FolderPanelTest.touch(activity, tab(activity, "mine_button"), 50);
        // Help opens a WebFragment over the tabs, which the next line checks.
        FolderPanelTest.touch(activity, activity.findViewById(R.id.me_list_item_help), 50);
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        answered();
        // Back closes the web page, and 600 ms of idle lets that finish before the shelf tab is
        // touched.
        activity.onBackPressed();
        Shelf.idle(600);
        FolderPanelTest.touch(activity, tab(activity, "bookshelf_button"), 50);
        drawUntil(activity, 50, () -> false); // 5 s on
        View loading = activity.findViewById(R.id.bookshelf_refresh_load_container);
        // The loading view may not be in the hierarchy at all, so null also passes.
        assertTrue(loading == null || !loading.isShown());
        aSecondTapStartsAnUpdate(activity);
    }

    /** From the launcher, a second tap on the shown shelf tab starts an update, whose answer the server holds. */
    private ActivityBookShelf updateStartedBySecondTap() throws Exception {
        // Book 4103 has 10 chapters locally, and the answer below gives it 12.
        serial(4103, "流浪地球", 10);
        server.answer("/api/chapter_update", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"reader\":[{\"bookId\":4103,\"chapterCnt\":12}]}}");
        // The hold is set before launch, so the request sent by the tap waits until release.
        server.hold("/api/chapter_update");
        Launcher.grantManifestPermissions();
        ActivityBookShelf activity = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // The shelf tab is already showing after launch, so this touch is the second tap.
        FolderPanelTest.touch(activity, tab(activity, "bookshelf_button"), 50);
        // Returns only after the update request has reached the server.
        assertNotNull(server.awaitRequest("/api/chapter_update", 5000));
        return activity;
    }

    /** The server answers the held update; the shelf's count (116) follows the book's. */
    private void answered() throws Exception {
        server.release("/api/chapter_update");
        // Waits up to 50 rounds until book 4103's new count leaves 0.
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBookID(4103).mNewChapCount == 0; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        Thread.sleep(200); // the count (116) follows the book's
        Shelf.idle(500);
    }

    /** A second tap on the shown shelf tab sends a second update request to the server. */
    private void aSecondTapStartsAnUpdate(ActivityBookShelf activity) throws Exception {
        FolderPanelTest.touch(activity, tab(activity, "bookshelf_button"), 50);
        // Waits up to 5 s, in 20 ms sleeps with no looper idle, for the request count to reach 2.
        for (int i = 0; i < 250 && server.requests("/api/chapter_update").size() < 2; i++) Thread.sleep(20);
        assertEquals(2, server.requests("/api/chapter_update").size());
    }

    private static View tab(ActivityBookShelf activity, String description) {
        ArrayList<View> tab = new ArrayList<>();
        // Matches views whose content description contains the text, such as "mine_button". The
        // first match is used.
        activity.getWindow().getDecorView().findViewsWithText(tab, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return tab.get(0);
    }

    /** Draws up to the given frames, 100 ms apart (a frame drawn moves the refresh bar's fades on), until done. */
    private static void drawUntil(ActivityBookShelf activity, int frames, BooleanSupplier done) {
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            // A new bitmap the size of the window is made for each frame. Drawing it runs every
            // view's draw, which moves the refresh bar's fades on.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            Shelf.idle(100);
        }
    }

    /** Shown, with a size, within the title bar that holds it, on the screen. */
    private static boolean inTitleBar(View view) {
        View bar = view;
        while (!(bar instanceof ZYToolbar)) bar = (View) bar.getParent();
        int[] at = new int[2], barAt = new int[2];
        view.getLocationOnScreen(at);
        bar.getLocationOnScreen(barAt);
        // All conditions must hold: visible, non-zero size, bar top on screen, and the view's box
        // inside the bar's. For example, a view at y 30 with height 40 passes in a bar at y 0 with
        // height 150.
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && barAt[1] >= 0
                && at[1] >= barAt[1] && at[1] + view.getHeight() <= barAt[1] + bar.getHeight()
                && at[0] >= barAt[0] && at[0] + view.getWidth() <= barAt[0] + bar.getWidth();
    }
}
