package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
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

/** Issue 60: from the launcher, the reader's own book list, its Add book: the screen lists the two cloud books, and one tapped and Done adds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ActivityBookListAddBookTest {

    @Rule
    public MeTab meTab = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void listsTheCloudBooksAndAddsOne() throws Exception {
        server.answer("/api/booklist_detail_php", "{\"msg\":\"OK\",\"body\":{\"id\":\"7\",\"name\":\"科幻精选\",\"user_name\":\"reader60\","
                + "\"count\":0,\"tags\":[],\"books\":[],\"addition_books\":{\"total\":0,\"addition_books\":[]}}}");
        String entry = "{\"bookid\":%d,\"name\":\"%s\",\"author\":\"刘慈欣\",\"type\":2,\"suffix\":\"epub\",\"downloadUrl\":\"/d\","
                + "\"ctime\":\"2024-0%d-01 10:00:00\",\"updatetime\":\"2024-0%3$d-01 10:00:00\"}";
        String list = "{\"status\":\"0\",\"res\":{\"totalPages\":1,\"total\":2,\"bookList\":["
                + String.format(entry, 1001, "三体", 5) + "," + String.format(entry, 1002, "球状闪电", 6) + "]}}";
        server.answer("/api/cloudbooklist", 200, ZipExtractor.compress(list.getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
        server.answer("/cmnt/booklist/client/client_add_books_v1", "{\"code\":0,\"msg\":\"\",\"body\":{\"id\":7,\"times\":1}}");
        Activity detail = bookListDetail(server);
        ReadBookFromShelfTest.touch(detail, detail.findViewById(R.id.detail_edit_add_book));
        Activity add = Launcher.run(detail, 5000, ActivityBookListAddBook.class);
        ListView books = add.findViewById(R.id.book_list__add_book_view__cloud_book_list);
        for (int i = 0; i < 100 && books.getAdapter().getCount() < 2 + books.getFooterViewsCount(); i++) Launcher.run(add, 50, null);
        assertTrue(Launcher.texts(add).toString(), Launcher.texts(add).contains("三体") && Launcher.texts(add).contains("球状闪电"));

        ReadBookFromShelfTest.touch(add, row(books, "三体"));
        ReadBookFromShelfTest.touch(add, withText(add.getWindow().getDecorView(), "Done"));
        StandInServer.Request sent = server.awaitRequest("/cmnt/booklist/client/client_add_books_v1", 5000);
        assertEquals("7", sent.param("booklist_id"));
        assertTrue(sent.param("books"), sent.param("books").contains("1001") && !sent.param("books").contains("1002"));
    }

    /** From the launcher, signed in as reader60, the store's book list 7 (its detail as the server answers it). */
    public static Activity bookListDetail(StandInServer server) throws Exception {
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MeTab.signIn("reader60");
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListDetail\",\"Data\":{\"bookListId\":\"7\"}}");
        Activity detail = Launcher.run(shelf, 5000, ActivityOnline.class);
        assertNotNull(server.awaitRequest("/api/booklist_detail_php", 5000));
        Launcher.run(detail, 1000, null);
        Util.resetLastClickTime();
        return detail;
    }

    /** The shown row of the list that names the book. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        return null;
    }

    public static View withText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
