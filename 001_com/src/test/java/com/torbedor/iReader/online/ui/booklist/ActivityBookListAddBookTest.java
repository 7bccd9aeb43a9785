/*
 * Walks the reader's own book list from the launcher into its Add book screen and its editor. The
 * public static helpers are shared with other tests. signedIn reaches the shelf and signs reader60
 * in. bookListDetail then sends the BookListDetail command for list 7 and waits for its detail
 * screen. rename edits the name through the editor and hands the editor's result back to the
 * detail by hand. withText, back and row find the views to touch: withText only matches shown
 * TextViews, and row only looks at the list's laid-out children.
 */
package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the launcher, the reader's own book list, its Add book: the screen lists the two cloud books, and one tapped and Done adds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ActivityBookListAddBookTest {

    @Rule
    public MeTab meTab = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void listsTheCloudBooksAndAddsOne() throws Exception {
        // The detail starts with no books, so the Add book screen has nothing already in the list.
        server.answer("/api/booklist_detail_php", "{\"msg\":\"OK\",\"body\":{\"id\":\"7\",\"name\":\"科幻精选\",\"user_name\":\"reader60\","
                + "\"count\":0,\"tags\":[],\"books\":[],\"addition_books\":{\"total\":0,\"addition_books\":[]}}}");
        // A template for one cloud book: %d is the id, %s the name, and the third argument fills
        // both time fields through %3$d. Formatting 1001, its name and 5 gives bookid 1001 and the
        // same month digit in both times.
        String entry = "{\"bookid\":%d,\"name\":\"%s\",\"author\":\"刘慈欣\",\"type\":2,\"suffix\":\"epub\",\"downloadUrl\":\"/d\","
                + "\"ctime\":\"2024-0%d-01 10:00:00\",\"updatetime\":\"2024-0%3$d-01 10:00:00\"}";
        String list = "{\"status\":\"0\",\"res\":{\"totalPages\":1,\"total\":2,\"bookList\":["
                + String.format(entry, 1001, "三体", 5) + "," + String.format(entry, 1002, "球状闪电", 6) + "]}}";
        // The cloud list is served compressed with ZipExtractor.compress and sent as an
        // octet-stream.
        server.answer("/api/cloudbooklist", 200, ZipExtractor.compress(list.getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
        server.answer("/cmnt/booklist/client/client_add_books_v1", "{\"code\":0,\"msg\":\"\",\"body\":{\"id\":7,\"times\":1}}");
        Activity detail = bookListDetail(server);
        ReadBookFromShelfTest.touch(detail, detail.findViewById(R.id.detail_edit_add_book));
        Activity add = Launcher.run(detail, 5000, ActivityBookListAddBook.class);
        ListView books = add.findViewById(R.id.book_list__add_book_view__cloud_book_list);
        // The adapter count includes the list's footer views, so the wait ends once it reaches 2
        // plus the footer count, which means both books are loaded; there are at most 100 rounds
        // of 50 ms.
        for (int i = 0; i < 100 && books.getAdapter().getCount() < 2 + books.getFooterViewsCount(); i++) Launcher.run(add, 50, null);
        assertTrue(Launcher.texts(add).toString(), Launcher.texts(add).contains("三体") && Launcher.texts(add).contains("球状闪电"));

        // Only the first book is tapped, so the add request must carry 1001 and must not carry
        // 1002.
        ReadBookFromShelfTest.touch(add, row(books, "三体"));
        ReadBookFromShelfTest.touch(add, withText(add.getWindow().getDecorView(), "Done"));
        StandInServer.Request sent = server.awaitRequest("/cmnt/booklist/client/client_add_books_v1", 5000);
        assertEquals("7", sent.param("booklist_id"));
        assertTrue(sent.param("books"), sent.param("books").contains("1001") && !sent.param("books").contains("1002"));
    }

    /** The owner renames the list in its editor; after the editor's Done and back, the detail shows the new name. */
    @Test
    public void editorsRenameReachesTheDetail() throws Exception {
        server.answer("/api/booklist_detail_php", detail("OK", "科幻精选"));
        Activity detail = bookListDetail(server);
        rename(server, detail, "睡前读物");
        // The detail reloads after the editor's result, so it is polled for up to 50 rounds of 100
        // ms.
        for (int i = 0; i < 50 && !Launcher.texts(detail).contains("睡前读物"); i++) Launcher.run(detail, 100, null);
        assertTrue(Launcher.texts(detail).toString(), Launcher.texts(detail).contains("睡前读物"));
    }

    /** The owner's list 7 as the server answers it: the detail reads msg "OK", the editor an empty msg. */
    public static String detail(String msg, String name) {
        // Always list 7, owned by reader60, holding one book; only msg and the name change between
        // calls.
        return "{\"msg\":\"" + msg + "\",\"body\":{\"id\":\"7\",\"name\":\"" + name + "\",\"description\":\"十本好看的科幻\",\"user_name\":\"reader60\","
                + "\"count\":1,\"tags\":[],\"books\":[{\"id\":\"101\",\"name\":\"三体\",\"author\":\"刘慈欣\"}],\"addition_books\":{\"total\":0,\"addition_books\":[]}}}";
    }

    /** On the owner's detail: Edit, the name tapped and typed anew, Done; then the editor's back arrow, whose result the system hands to the detail. */
    public static void rename(StandInServer server, Activity detail, String name) throws Exception {
        // The editor reads the detail answer with an empty msg, so the answer is switched before
        // Edit is tapped.
        server.answer("/api/booklist_detail_php", detail("", "科幻精选"));
        ReadBookFromShelfTest.touch(detail, detail.findViewById(R.id.booklist_edit_bt));
        Activity editor = Launcher.run(detail, 5000, ActivityDetailEdit.class);
        Launcher.run(editor, 1000, null);
        ReadBookFromShelfTest.touch(editor, editor.findViewById(R.id.booklist_name_tv));
        server.answer("/api/booklist_update_info", "{\"code\":0,\"msg\":\"\"}");
        // The name form opens as a window of the editor's window control, looked up by its id; the
        // edit field and Done are searched for inside it.
        View window = (View) ((ActivityBase) editor).getWindowControl().getWindow(900000010);
        ReadBookFromShelfTest.touch(editor, window.findViewById(R.id.booklist_name_etv));   // the form on top takes the finger
        ((EditText) window.findFocus()).setText(name);
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(editor, withText(window, "Done"));
        assertEquals(name, server.awaitRequest("/api/booklist_update_info", 5000).param("name"));
        // Switched back to msg "OK" with the new name, so that the detail's reload after the
        // result shows the rename.
        server.answer("/api/booklist_detail_php", detail("OK", name));
        Launcher.run(editor, 500, null);
        ReadBookFromShelfTest.touch(editor, back(editor.getWindow().getDecorView()));
        assertTrue(editor.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the editor's
        // result code and intent are delivered to the detail here.
        shadowOf(detail).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** The back arrow of the screen's title bar. */
    public static View back(View view) {
        // A toolbar's back arrow is the ImageButton whose drawable is the same object as the
        // navigation icon. A toolbar without a match is still searched through its children below.
        if (view instanceof ZYToolbar) {
            for (int i = 0; i < ((ZYToolbar) view).getChildCount(); i++) {
                View child = ((ZYToolbar) view).getChildAt(i);
                if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == ((ZYToolbar) view).getNavigationIcon()) return child;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = back(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** From the launcher, signed in as reader60, the store's book list 7 (its detail as the server answers it). */
    public static Activity bookListDetail(StandInServer server) throws Exception {
        Activity shelf = signedIn();
        // The command opens list 7's detail from whatever activity is current, which is the shelf
        // reached above.
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListDetail\",\"Data\":{\"bookListId\":\"7\"}}");
        Activity detail = Launcher.run(shelf, 5000, ActivityOnline.class);
        assertNotNull(server.awaitRequest("/api/booklist_detail_php", 5000));
        Launcher.run(detail, 1000, null);
        // Reset so that the caller's first touch on the detail is not judged against the last
        // click made while getting here.
        Util.resetLastClickTime();
        return detail;
    }

    /** The shelf, from the launcher (a new user's agreement accepted), with reader60 signed in. */
    public static Activity signedIn() throws Exception {
        // Permissions are granted before launch, so no permission request interrupts the run up to
        // the shelf.
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MeTab.signIn("reader60");
        return shelf;
    }

    /** The shown row of the list that names the book. */
    private static View row(ListView list, String name) {
        // Only the children the list has laid out are searched, so a book scrolled off screen
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Pre-order search that returns the first TextView whose text equals the given string and
     * which is shown. contentEquals compares the characters of any CharSequence, spans included,
     * and hidden matches are passed over.
     */
    public static View withText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
