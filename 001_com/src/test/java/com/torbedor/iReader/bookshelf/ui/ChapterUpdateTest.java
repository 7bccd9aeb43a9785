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
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J18: the push's "local://CheckUpdateOnline" brought to the shelf asks the server for the serial
 * books' chapter counts; a book with more chapters than its local chapter list gets the new count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterUpdateTest {

    @Rule
    public StandInServer server = new StandInServer();

    private static void serial(int bookId, String name, int localChapters) throws Exception {
        BookItem book = new BookItem(PATH.getBookDir() + name + ".epub");
        book.mName = name;
        book.mType = 10;
        book.mBookID = bookId;
        DBAdapter.getInstance().insertBook(book);
        File list = new File(PATH.getChapListPathName_New(bookId));
        list.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(list)) {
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
        server.answer("/api/chapter_update", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"reader\":["
                + "{\"bookId\":4101,\"chapterCnt\":12},{\"bookId\":4102,\"chapterCnt\":20}]}}");

        Robolectric.buildActivity(ActivityBookShelf.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("local://CheckUpdateOnline"))).setup();
        StandInServer.Request asked = server.awaitRequest("/api/chapter_update", 5000);
        assertNotNull(asked);
        java.util.List<String> ids = java.util.Arrays.asList(asked.param("bookIds").split(","));
        assertTrue(ids.contains("4101") && ids.contains("4102"));
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBookID(4101).mNewChapCount == 0; i++) {
            Shelf.idle(100);
            Thread.sleep(20);
        }
        assertEquals(12, DBAdapter.getInstance().queryBookID(4101).mNewChapCount);
        assertEquals(0, DBAdapter.getInstance().queryBookID(4102).mNewChapCount);
    }

    /**
     * Issue 83, from the launcher at a phone's size and by finger: a second tap on the shelf tab starts the update and
     * the refresh bar's loading part shows in the title bar while the server answers, then the update's count.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aSecondTapOnTheShelfTabShowsTheLoadingInTheTitleBar() throws Exception {
        serial(4103, "流浪地球", 10);
        server.answer("/api/chapter_update", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"reader\":[{\"bookId\":4103,\"chapterCnt\":12}]}}");
        server.hold("/api/chapter_update");
        Launcher.grantManifestPermissions();
        ActivityBookShelf activity = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        ArrayList<View> tab = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(tab, "bookshelf_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        FolderPanelTest.touch(activity, tab.get(0), 50);
        assertNotNull(server.awaitRequest("/api/chapter_update", 5000));
        assertTrue(inTitleBar(activity.findViewById(R.id.bookshelf_refresh_load_container)));
        server.release("/api/chapter_update");
        TextView result = activity.findViewById(R.id.bookshelf_refresh_result_text);
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < 50 && !result.isShown(); i++) {
            // a frame drawn moves the loading part's fade on; the count then slides in
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            Shelf.idle(100);
        }
        assertEquals("1" + activity.getString(R.string.count_book_update), result.getText().toString());
        assertTrue(inTitleBar(result));
    }

    /** Shown, with a size, within the title bar that holds it, on the screen. */
    private static boolean inTitleBar(View view) {
        View bar = view;
        while (!(bar instanceof ZYToolbar)) bar = (View) bar.getParent();
        int[] at = new int[2], barAt = new int[2];
        view.getLocationOnScreen(at);
        bar.getLocationOnScreen(barAt);
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && barAt[1] >= 0
                && at[1] >= barAt[1] && at[1] + view.getHeight() <= barAt[1] + bar.getHeight()
                && at[0] >= barAt[0] && at[0] + view.getWidth() <= barAt[0] + bar.getWidth();
    }
}
