/*
 * Covers the user's own book lists, reached through the page's MyBookList command. The first test
 * lists the lists, switches to the collected tab and creates a list named on the server. That
 * creation leads to the add-book screen with the new id. The second test renames a list in its
 * detail screen and checks that My book lists shows the new name after the detail closes and its
 * result is delivered. The third draws the detail with real graphics and checks that the title and
 * back arrow stand out from what lies beneath them, both at the top and after a drag. Every server
 * answer is registered before the screen that asks for it.
 */
package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemInitializer;
import com.torbedor.iReader.bookshelf.ui.FolderPanelTest;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/** The page's MyBookList command lists the user's book lists; Create names a new one on the server. */
@RunWith(RobolectricTestRunner.class)
public class MyBookListTest {

    /**
     * Answers the list, collect, detail and create paths with the JSON each test registers.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void listsAndCreatesBookLists() throws Exception {
        server.answer("/api/booklist_my_list", "{\"body\":{\"total\":1,\"book_lists\":[{\"id\":\"7\",\"name\":\"科幻精选\",\"count\":3}]}}");
        server.answer("/api/booklist_collect_list", "{\"body\":{\"total\":0,\"book_lists\":[]}}");
        // The server's id 12 comes back as a number, and the add-book screen later receives it as
        // BOOK_LIST_ID.
        server.answer("/cmnt/booklist/client/client_add_booklist", "{\"code\":0,\"msg\":\"OK\",\"body\":{\"id\":12,\"times\":1}}");
        BookshelfItemInitializer.ensureShelfItems(false); // the shelf's tables, as the bookshelf makes them on its first start
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(page);
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"MyBookList\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // idle above ran the command's posted work, so the MyBookList intent has been recorded by
        // now.
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityMyBookList.class.getName(), opened.getComponent().getClassName());

        Activity mine = Robolectric.buildActivity(ActivityMyBookList.class, opened).setup().get();
        assertNotNull(server.awaitRequest("/api/booklist_my_list", 5000));
        Launcher.run(mine, 1000, null);
        assertTrue(Launcher.texts(mine).toString(), Launcher.texts(mine).contains("科幻精选"));
        Shelf.tap((View) BookListSearchTest.find(mine.getWindow().getDecorView(), "已收藏").getParent()); // the collected tab
        // Item 1 of the pager is the second page, the one the "已收藏" tab selects.
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.my_booklist_view_pager)).getCurrentItem());

        BookListSearchTest.find(mine.getWindow().getDecorView(), "Create").performClick();
        // "Create" does not call the server itself; it starts the creator screen, which is built
        // here from that intent.
        Intent create = shadowOf(mine).getNextStartedActivity();
        Activity creater = Robolectric.buildActivity(ActivityBookListCreater.class, create).setup().get();
        ((EditText) creater.findViewById(R.id.book_list__create_manipulative__input_view)).setText(" 睡前读物 ");
        View submit = creater.findViewById(R.id.book_list__create_manipulative__submit_view);
        shadowOf(Looper.getMainLooper()).idle();
        // The idle lets layout run, so the check is that the submit button is really on screen
        // with a size, not only present in the tree.
        assertTrue(submit.isShown() && submit.getWidth() > 0 && submit.getHeight() > 0);
        submit.performClick();
        StandInServer.Request request = server.awaitRequest("/cmnt/booklist/client/client_add_booklist", 5000);
        assertEquals("睡前读物", request.param("name"));
        // Waits up to 1000 ms for the creator to start ActivityBookListAddBook; the creator must
        // close itself at the same time.
        Activity added = Launcher.run(creater, 1000, ActivityBookListAddBook.class);
        assertTrue(creater.isFinishing());
        assertEquals(ActivityBookListAddBook.class, added.getClass());
        // 12 is the id from the create answer; it has to arrive as the same Integer, or equals
        // fails.
        assertEquals(12, added.getIntent().getSerializableExtra("BOOK_LIST_ID"));
    }

    /** A list renamed in its editor shows under its new name on My book lists once its detail closes. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void renamedListShowsWhenTheDetailCloses() throws Exception {
        // One list with id 7; the name goes into %s, so the same answer can be given before and
        // after the rename.
        String lists = "{\"body\":{\"total\":1,\"book_lists\":[{\"id\":\"7\",\"name\":\"%s\",\"count\":2}]}}";
        server.answer("/api/booklist_my_list", String.format(lists, "科幻精选"));
        server.answer("/api/booklist_collect_list", "{\"body\":{\"total\":0,\"book_lists\":[]}}");
        server.answer("/api/booklist_detail_php", ActivityBookListAddBookTest.detail("OK", "科幻精选"));
        Activity shelf = ActivityBookListAddBookTest.signedIn();
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"MyBookList\"}");
        // The inner run waits for ActivityMyBookList to start; the outer one runs it for another
        // second so its list can load.
        Activity mine = Launcher.run(Launcher.run(shelf, 5000, ActivityMyBookList.class), 1000, null);
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(mine, ActivityBookListAddBookTest.withText(mine.getWindow().getDecorView(), "科幻精选"));
        Activity detail = Launcher.run(Launcher.run(mine, 5000, ActivityOnline.class), 1000, null);

        ActivityBookListAddBookTest.rename(server, detail, "睡前读物");
        // The answer is swapped only after the rename, so the new name can only come from a reload
        // of the list.
        server.answer("/api/booklist_my_list", String.format(lists, "睡前读物"));
        Launcher.run(detail, 1000, null);
        ReadBookFromShelfTest.touch(detail, ActivityBookListAddBookTest.back(detail.getWindow().getDecorView()));
        assertTrue(detail.isFinishing());
        // The separately built activities do not pass results by themselves, so the detail's
        // result code and intent are handed to mine by hand and it is resumed.
        shadowOf(mine).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(mine);
        // Polls in 100 ms steps, for about 5 seconds at most, until the new name shows.
        for (int i = 0; i < 50 && !Launcher.texts(mine).contains("睡前读物"); i++) Launcher.run(mine, 100, null);
        assertTrue(Launcher.texts(mine).toString(), Launcher.texts(mine).contains("睡前读物"));
    }

    /** A list's detail draws its title and back arrow far from what lies under them, at the list's top and scrolled. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailTitleAndBackReadAtTheTopAndScrolled() throws Exception {
        server.answer("/api/booklist_my_list", "{\"body\":{\"total\":1,\"book_lists\":[{\"id\":\"7\",\"name\":\"g2 Night Reads\",\"count\":9}]}}");
        server.answer("/api/booklist_collect_list", "{\"body\":{\"total\":0,\"book_lists\":[]}}");
        String book = "{\"id\":\"101\",\"name\":\"三体\",\"author\":\"刘慈欣\"}"; // nine of it, more than a screen
        // The one book in the detail answer is replaced by nine comma-joined copies, so the books
        // are long enough to scroll.
        server.answer("/api/booklist_detail_php", ActivityBookListAddBookTest.detail("OK", "g2 Night Reads").replace(book, String.join(",", Collections.nCopies(9, book))));
        Activity shelf = ActivityBookListAddBookTest.signedIn();
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"MyBookList\"}");
        Activity mine = Launcher.run(Launcher.run(shelf, 5000, ActivityMyBookList.class), 1000, null);
        ReadBookFromShelfTest.touch(mine, ActivityBookListAddBookTest.withText(mine.getWindow().getDecorView(), "g2 Night Reads"));
        Activity detail = Launcher.run(Launcher.run(mine, 5000, ActivityOnline.class), 1000, null);
        View bar = detail.findViewById(R.id.detail_title_bar), window = detail.getWindow().getDecorView();
        // Pass 0 measures at the list's top, and pass 1 measures again after a drag.
        for (int scrolled = 0; scrolled < 2; scrolled++) {
            if (scrolled == 1) { // a finger drags the books up, step by step, by two thirds of the screen
                long now = SystemClock.uptimeMillis();
                // At xxhdpi the 640dp screen is 1920 px tall, so going from y 1400 to 200 drags
                // 1200 px, close to two thirds. Moves come every 50 px and 50 ms, from 0 to 1200
                // ms, and the finger lifts at 1500 ms.
                window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 1400, 0));
                for (int y = 1400; y >= 200; y -= 50) window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1400 - y, MotionEvent.ACTION_MOVE, 500, y, 0));
                window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 500, 200, 0));
                Launcher.run(detail, 500, null);
            }
            // The list's title text and the back arrow are looked up inside the title bar only, so
            // texts elsewhere are not picked up.
            for (View part : new View[] {ActivityBookListAddBookTest.withText(bar, "g2 Night Reads"), ActivityBookListAddBookTest.back(bar)}) {
                int[] at = new int[2];
                part.getLocationInWindow(at);
                // FolderPanelTest.contrast measures the window's drawing over the part's bounds in
                // window coordinates, and the value must be above 2.
                double contrast = FolderPanelTest.contrast(window, new Rect(at[0], at[1], at[0] + part.getWidth(), at[1] + part.getHeight()));
                assertTrue(scrolled + ": contrast " + contrast, contrast > 2);
            }
        }
    }
}
