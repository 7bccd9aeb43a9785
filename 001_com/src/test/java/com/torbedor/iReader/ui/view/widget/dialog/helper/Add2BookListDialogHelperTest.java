/*
 * Sends the page command Add2BookList through JavascriptAction, has StandInServer answer the list
 * and add paths, and inspects the dialog that comes up on the current activity. The reply comes
 * back off the main thread, so every step polls: awaitRequest waits for the request, and idle
 * advances the paused main looper, then sleeps so the network thread can post. The cases are two
 * lists with one already holding the book, a refused reply shown as a toast, a reply with no
 * lists, and a second page of a 15-list reply loaded when the list is scrolled to its end.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.booklist.BookListItem;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.torbedor.iReader.ui.view.widget.ToastManager;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A page's "add to book list" shows the user's lists from the server, marking those that hold the book already, and a tap adds the book to that list. */
@RunWith(RobolectricTestRunner.class)
public class Add2BookListDialogHelperTest {

    /**
     * Paths that the server rule answers; each request's parameters are read back by name.
     */
    private static final String LISTS = "/cmnt/booklist/client/client_my_showbk_list_v1";
    private static final String ADD = "/cmnt/booklist/client/client_add_books_v1";

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void pageAddsTheBookToTheListTapped() throws Exception {
        // Two lists, and only the second has is_contain true, so only "12" should be marked as
        // holding the book.
        server.answer(LISTS, "{\"code\":0,\"msg\":\"\",\"body\":{\"total\":2,\"book_lists\":["
                + "{\"id\":\"11\",\"name\":\"武侠经典\"},{\"id\":\"12\",\"name\":\"科幻\",\"is_contain\":true}]}}");
        server.answer(ADD, "{\"code\":0,\"msg\":\"\",\"body\":{\"id\":11,\"times\":1}}");
        // The command carries no activity, so the current activity is set in APP before it runs.
        APP.setCurrActivity(Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get());

        // bid is a JSON number here, but the server sees it as the string "321".
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"Add2BookList\",\"Data\":{\"bid\":321}}");
        assertEquals("321", server.awaitRequest(LISTS, 5000).param("book_id"));   // the server marks the lists that hold it
        ListView lists = dialogList();
        assertNotNull(lists);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Adapter positions: 0 is the header, 1 is list "11" and 2 is list "12".
        assertEquals(3, lists.getAdapter().getCount());              // the "new list" header and the two lists
        assertEquals("科幻", ((BookListItem) lists.getAdapter().getItem(2)).name);
        // the list that already holds the book is marked
        assertEquals(View.GONE, lists.getChildAt(1).findViewById(R.id.book_list_item_select).getVisibility());
        assertEquals(View.VISIBLE, lists.getChildAt(2).findViewById(R.id.book_list_item_select).getVisibility());

        // Position 1 is list "11", the one that does not yet hold the book; the view is null and
        // the id is 0.
        lists.performItemClick(null, 1, 0);
        // Both reads look at the add request: the list's id as a string, and the book's id inside
        // the books field.
        assertEquals("11", server.awaitRequest(ADD, 5000).param("booklist_id"));
        assertTrue(server.awaitRequest(ADD, 5000).param("books").contains("321"));
        // Up to 100 idle rounds for the success toast that the reply posts to the main thread.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            idle();
        }
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void refusedListsAreToldInAToast() throws Exception {
        // the reply comes on the network thread: its message, the process's first toast, is shown on the main thread
        ReflectionHelpers.setStaticField(ToastManager.class, "toast", null);
        // A nonzero code with a message: that message is expected as the toast's text, and no
        // dialog.
        server.answer(LISTS, "{\"code\":50000,\"msg\":\"请先登录\",\"body\":{}}");
        APP.setCurrActivity(Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get());

        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"Add2BookList\",\"Data\":{\"bid\":321}}");
        assertNotNull(server.awaitRequest(LISTS, 5000));
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            idle();
        }
        // The toast's view must be a group whose first child is the TextView; any other toast
        // layout makes the casts fail.
        TextView text = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals("请先登录", text.getText().toString());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    /** A reader with no lists yet, whose reply holds none, is shown the dialog with its "new list" row. */
    @Test
    public void aReaderWithoutListsIsOfferedANewList() throws Exception {
        // total is 0 and the book_lists key is missing entirely, not just empty.
        server.answer(LISTS, "{\"code\":0,\"msg\":\"\",\"body\":{\"total\":0}}");
        APP.setCurrActivity(Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get());

        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"Add2BookList\",\"Data\":{\"bid\":321}}");
        assertNotNull(server.awaitRequest(LISTS, 5000));
        ListView lists = dialogList();
        assertNotNull(lists);
        assertEquals(1, lists.getAdapter().getCount());              // the "new list" header alone
    }

    /** The list of the dialog that comes up, within 100 idles; null when none came. */
    private static ListView dialogList() throws InterruptedException {
        ListView lists = null;
        // The latest dialog may lack this list id; findViewById then returns null and the loop
        // keeps idling.
        for (int i = 0; i < 100 && lists == null; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            lists = dialog == null ? null : (ListView) dialog.findViewById(R.id.book_list__add_to_book_list_dialog__list);
        }
        return lists;
    }

    /** From the launcher, the page's "add to book list" of a reader with 15 lists; the dialog's list dragged to its end loads the second page. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theListLoadsItsSecondPageAtItsEnd() throws Exception {
        // First page: lists 1 to 10 out of a total of 15, so a second page has to be requested.
        server.answer(LISTS, lists(1, 10));
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"Add2BookList\",\"Data\":{\"bid\":321}}");
        assertNotNull(server.awaitRequest(LISTS, 5000));
        // The answer is swapped before any drag, so the second request for this path receives
        // lists 11 to 15.
        server.answer(LISTS, lists(11, 15));
        ListView lists = null;
        for (int i = 0; i < 100 && lists == null; i++) {
            Launcher.run(shelf, 50, null);
            lists = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.book_list__add_to_book_list_dialog__list);
        }
        // Touches are sent to the dialog window's decor view, in that window's coordinates, so
        // they reach the list as a finger's would.
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int[] at = new int[2];
        lists.getLocationInWindow(at);
        // Drags on every tenth round, ten drags at most, and stops once a second list request is
        // recorded.
        for (int i = 0; i < 100 && server.requests(LISTS).size() < 2; i++) {
            if (i % 10 == 0) { // a finger drags the list up, towards its end
                long t = SystemClock.uptimeMillis();
                // x is the list's centre; the drag runs from 10 px above its bottom to 10 px below
                // its top, with the move at 300 ms and the lift at 400 ms.
                float x = at[0] + lists.getWidth() / 2f, bottom = at[1] + lists.getHeight() - 10;
                decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
                decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, at[1] + 10, 0));
                decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, at[1] + 10, 0));
            }
            Launcher.run(shelf, 50, null);
        }
        assertTrue(server.requests(LISTS).size() > 1);
        // start is "11", the position right after the first page's ten lists.
        assertEquals("11", server.requests(LISTS).get(1).param("start"));
        // 16 rows means the header plus all 15 lists.
        for (int i = 0; i < 100 && lists.getAdapter().getCount() < 16; i++) Launcher.run(shelf, 50, null);
        // Item 15 is the last list because item 0 is the header.
        assertEquals("书单15", ((BookListItem) lists.getAdapter().getItem(15)).name);
    }

    /** The server's page of the reader's lists, of 15 in all: 书单first to 书单last. */
    private static String lists(int first, int last) {
        StringBuilder page = new StringBuilder();
        // i > first puts a comma before every object except the first; lists(11, 15) gives five
        // objects, ids "11" to "15", named 书单11 to 书单15.
        for (int i = first; i <= last; i++) page.append(i > first ? "," : "").append("{\"id\":\"").append(i).append("\",\"name\":\"书单").append(i).append("\"}");
        // total stays 15 on every page built.
        return "{\"code\":0,\"msg\":\"\",\"body\":{\"total\":15,\"book_lists\":[" + page + "]}}";
    }

    private static void idle() throws InterruptedException {
        // Runs main-looper tasks that fall due within 50 ms of virtual time; the real 20 ms sleep
        // gives the network thread time to post its reply between rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }
}
