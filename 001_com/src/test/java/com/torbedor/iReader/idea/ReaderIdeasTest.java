/*
 * Opens store books from the shelf and checks what the reader sends to the server and shows from
 * its answers. openStoreBook writes an epub file, inserts it into the database with store id
 * 11032, sets an active Wi-Fi network and opens the book from its cover. Each test answers the
 * idea endpoints it needs before opening. withText and click find views by their exact shown text,
 * and the tests poll with Shelf.idle and short sleeps until asynchronous loads appear.
 */
package com.torbedor.iReader.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adapter.NoteAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A store book opened from the shelf keeps its id; the reader asks the server for other readers' ideas with it,
 * the catalogue's notes tab shows the server's wonderful notes, and a like on one is posted. The page's ideas
 * open in a popup whose list grows to show its first rows whole.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderIdeasTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void storeBookShowsOtherReadersNotesAndPostsALike() throws Exception {
        // Chapter 1, paragraph 2 is counted with its one idea, and the percent endpoint counts one
        // idea at key 50 of chapter 1. Both requests are awaited as soon as the book is open.
        server.answer("/api/idea_num_paragraph", "{\"code\":0,\"msg\":\"\",\"body\":{\"chapter_counts\":{\"1\":{\"2\":1}},"
                + "\"data\":{\"1\":{\"2\":[{\"topic_id\":\"t5\",\"content\":\"春风又绿江南岸\",\"user\":\"u2\",\"uniq_check\":\"k5\"}]}}}}");
        server.answer("/api/idea_num_percent", "{\"code\":0,\"msg\":\"\",\"body\":{\"chapter_counts\":{\"1\":{\"50\":1}},\"data\":{}}}");
        // One wonderful note, id 77 in circle c9. The like posted later must carry exactly these
        // two values as topicId and circleId.
        server.answer("/api/wonderful_notes", "{\"code\":0,\"msg\":\"\",\"body\":{\"list\":[{\"id\":77,\"status\":\"normal\",\"like_num\":3,"
                + "\"content\":\"燕子归来正是春\",\"circle\":{\"circle_code\":\"c9\"},\"user\":{\"name\":\"u1\",\"nick\":\"读者甲\"}}],"
                + "\"pageInfo\":{\"current_page\":1,\"total_page\":1}}}");
        server.answer("/api/praise_idea", "{\"code\":0,\"msg\":\"\"}");
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "swallows.epub");
        Activity_BookBrowser_TXT reader = openStoreBook(epub);
        BookBrowserFragment fragment = ReadBookFromShelfTest.opened(reader);
        // The null check guards against no paragraph request arriving within 5000 ms, before its
        // parameters are read.
        StandInServer.Request ideas = server.awaitRequest("/api/idea_num_paragraph", 5000);
        assertNotNull(ideas);
        // The bookId sent is the store id set in openStoreBook, showing that the id survives
        // opening the book from the shelf; fetchData must be 1.
        assertEquals("11032", ideas.param("bookId"));
        assertEquals("1", ideas.param("fetchData"));
        assertEquals("11032", server.awaitRequest("/api/idea_num_percent", 5000).param("bookId"));

        ReadBookFromShelfTest.openMenu(fragment);
        click(reader, "Contents");
        click(reader, "Notes");
        View note = null;
        // Up to 50 rounds, each idling 100 and sleeping 50 ms, wait for the notes tab to show the
        // note's exact text.
        for (int i = 0; i < 50 && note == null; i++) {
            Shelf.idle(100);
            Thread.sleep(50);
            note = withText(reader, "燕子归来正是春");
        }
        assertNotNull(note);
        // A wait of 0 reads the request already made, since the note on screen came from its
        // answer.
        assertEquals("11032", server.awaitRequest("/api/wonderful_notes", 0).param("bookId"));
        // The like button is looked up under the note text's parent, so it must sit in the same
        // row as that text.
        Shelf.tap(((View) note.getParent()).findViewById(R.id.like_root));
        StandInServer.Request like = server.awaitRequest("/api/praise_idea", 5000);
        assertNotNull(like);
        assertEquals("77", like.param("topicId"));
        assertEquals("c9", like.param("circleId"));

        // Back is pressed repeatedly, each press followed by idling and a 20 ms sleep, until the
        // reader finishes or 5 seconds pass; one press is not assumed to be enough.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !reader.isFinishing(); Thread.sleep(20)) {
            reader.onBackPressed();
            Shelf.idle(200);
        }
        assertTrue(reader.isFinishing());
        // After closing, the database row for the file's path must still carry store id 11032.
        assertEquals(11032, DBAdapter.getInstance().queryBook(epub.getPath()).mBookID);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePagesIdeaListShowsItsFirstRowsWhole() throws Exception {
        server.answer("/api/idea_num_paragraph", "{\"code\":0,\"msg\":\"\",\"body\":{\"chapter_counts\":{},\"data\":{}}}");
        server.answer("/api/idea_num_percent", "{\"code\":0,\"msg\":\"\",\"body\":{\"chapter_counts\":{\"1\":{\"1\":3}},\"data\":{}}}");
        StringBuilder rows = new StringBuilder();
        // Builds three ideas, t0 to t2 by users u0 to u2, all with the same long content. A comma
        // goes before each item except the first, so the three join into a valid JSON array.
        for (int i = 0; i < 3; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"topic_id\":\"t").append(i).append("\",\"user\":\"u").append(i)
                    .append("\",\"nick_name\":\"reader\",\"content\":\"The swallows come back to the old roof beam in spring.\"}");
        }
        // The list answer holds those three under chapter 1 with a total of 3, matching the
        // percent count of 3 at key 1.
        server.answer("/api/idea_list_percent", "{\"code\":0,\"msg\":\"\",\"body\":{\"total\":{\"1\":3},\"data\":{\"1\":[" + rows + "]}}}");
        Activity_BookBrowser_TXT reader = openStoreBook(new File(RuntimeEnvironment.getApplication().getFilesDir(), "nests.epub"));
        BookBrowserFragment fragment = ReadBookFromShelfTest.opened(reader);
        assertNotNull(server.awaitRequest("/api/idea_num_percent", 5000));
        Shelf.idle(300);

        // The page view is read from the fragment's private field bookView; the loop below waits
        // until it has a measured width.
        View page = ReflectionHelpers.getField(fragment, "bookView");
        for (int i = 0; i < 50 && page.getMeasuredWidth() == 0; i++) { // the page is laid out, as one that a reader taps; the popup takes its width
            Shelf.idle(100);
            Thread.sleep(50);
        }
        // the engine's word that the idea count under the page was tapped
        fragment.getHandler().sendMessage(Message.obtain(fragment.getHandler(), 90066));
        Shelf.idle(300);
        assertNotNull(server.awaitRequest("/api/idea_list_percent", 5000));
        ListView list = null;
        // The popup's list is looked up from the window each round until it exists, its adapter
        // holds at least the three rows, and it has a width to measure them against.
        for (int i = 0; i < 50 && (list == null || list.getAdapter().getCount() < 3 || list.getWidth() == 0); i++) { // filled and laid out
            Shelf.idle(100);
            Thread.sleep(50);
            list = (ListView) reader.getWindow().getDecorView().findViewById(R.id.idea_dialog_listView);
        }
        assertNotNull(list);
        Shelf.idle(500);
        ListAdapter ideas = list.getAdapter();
        // Rows are measured at the list's inner width with an exact spec and an unbounded height,
        // which gives each its natural height. A 1000 px list with 24 px padding on each side
        // measures every row at exactly 952 px.
        int width = View.MeasureSpec.makeMeasureSpec(list.getWidth() - list.getPaddingLeft() - list.getPaddingRight(), View.MeasureSpec.EXACTLY);
        int needed = 0;
        for (int i = 0; i < 3; i++) {
            View row = ideas.getView(i, null, list);
            row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            needed += row.getMeasuredHeight();
        }
        // The height the popup set on the list's layout params must hold the three rows whole.
        // WRAP_CONTENT and MATCH_PARENT are negative constants and would fail this check, so only
        // an explicit pixel height passes.
        int given = list.getLayoutParams().height;
        assertTrue("list " + given + " px for rows of " + needed + " px at " + list.getWidth() + " px", given >= needed);
    }

    /** A note that the notes tab's adapter reports removed leaves the list under its header row. */
    @Test
    public void aNoteTheNotesAdapterRemovesLeavesTheList() throws Exception {
        // A single note, id 78, is answered, so after it is removed only the header row stays in
        // the tab.
        server.answer("/api/wonderful_notes", "{\"code\":0,\"msg\":\"\",\"body\":{\"list\":[{\"id\":78,\"status\":\"normal\",\"like_num\":0,"
                + "\"content\":\"燕子归来正是春\",\"user\":{\"name\":\"u1\",\"nick\":\"读者甲\"}}],\"pageInfo\":{\"current_page\":1,\"total_page\":1}}}");
        Activity_BookBrowser_TXT reader = openStoreBook(new File(RuntimeEnvironment.getApplication().getFilesDir(), "eaves.epub"));
        ReadBookFromShelfTest.openMenu(ReadBookFromShelfTest.opened(reader));
        click(reader, "Contents");
        click(reader, "Notes");
        for (int i = 0; i < 50 && withText(reader, "燕子归来正是春") == null; i++) {
            Shelf.idle(100);
            Thread.sleep(50);
        }
        assertNotNull(withText(reader, "燕子归来正是春"));
        // The recycler's adapter wraps the notes adapter in its private field mInner, read by
        // reflection so that the test edits the list that adapter actually holds.
        RecyclerView list = (RecyclerView) reader.getWindow().getDecorView().findViewById(R.id.content_recycler_view);
        Field inner = list.getAdapter().getClass().getDeclaredField("mInner");
        inner.setAccessible(true);
        NoteAdapter notes = (NoteAdapter) inner.get(list.getAdapter());
        // The note is the last item, after the header row. Removing it from getItems and reporting
        // the removal must take its text off the screen within the 1000 ms idle.
        int last = notes.getItemCount() - 1;
        notes.getItems().remove(last);
        notes.notifyItemRemoved(last);
        Shelf.idle(1000);
        assertNull(withText(reader, "燕子归来正是春"));
    }

    /** A store book as the download leaves it (the file, its type and the store's id on the shelf), opened from its cover on Wi-Fi. */
    private static Activity_BookBrowser_TXT openStoreBook(File epub) throws Exception {
        // Writes 3 * 2048 = 6144 bytes, so the epub exists on disk under the app's files directory
        // before it is put on the shelf.
        try (FileOutputStream out = new FileOutputStream(epub)) {
            out.write(new byte[3 * 2048]);
        }
        BookItem item = new BookItem(epub.getPath());
        item.mType = 5;
        item.mBookID = 11032;
        // The book must be in the database before the shelf launches, so that the shelf has a
        // cover for its path.
        DBAdapter.getInstance().insertBook(item);
        // on Wi-Fi the reader asks the ideas' lists with their counts
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");

        // A press of 50 on the book's cover opens it, and the reader activity is awaited for up to
        // 5000 ms.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), epub.getPath()), 50);
        return (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
    }

    /**
     * findViewsWithText matches text as a case-insensitive substring, so only a shown view whose
     * whole text equals the argument is returned; null when there is none.
     */
    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        }
        return null;
    }

    /**
     * Climbs from the view with the given text to its nearest clickable ancestor and taps that.
     * The text must be shown, or withText returns null and the climb cannot start.
     */
    private static void click(Activity activity, String text) {
        View view = withText(activity, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        Shelf.tap(view);
    }
}
