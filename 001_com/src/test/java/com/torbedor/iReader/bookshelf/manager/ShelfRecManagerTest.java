/*
 * Three shelf tests run against the server rule. The free mode's recommendation card is requested,
 * shown and tapped. A refresh time over an hour old makes the shelf ask for page one again on
 * resume. A notebook whose file is absent can be removed from its dialog. The free mode is written
 * to shared preferences before launch, and forgetFreeMode clears the mode cached for the process
 * so that the written value is read.
 */
package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.bookshelf.ui.ShelfRecBookParentView;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** In the free mode the shelf header's pager shows the server's recommendation card, and a tap on it opens the book's page. */
@RunWith(RobolectricTestRunner.class)
public class ShelfRecManagerTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recommendationCardFromTheServer() throws Exception {
        // The book's url uses the server's own base, so the url the tap opens can be compared
        // exactly.
        String bookUrl = server.base() + "/book/11";
        server.answer("/api/free_shelf_rec_book", "{\"code\":0,\"body\":[{\"recommend\":\"Readers of your shelf liked it\",\"url\":\"\","
                + "\"books\":[{\"id\":11,\"bookName\":\"The Quiet River\",\"picUrl\":\"\",\"url\":\"" + bookUrl + "\"}]}]}");
        // the free mode as the app stored it when the user switched to it earlier
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.SharedPreferences", 0).edit().putInt("current_free_mode", 1).commit();
        // Drops any mode cached by an earlier test, so startup reads the value just written.
        forgetFreeMode();
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        View head = Shelf.fragment(shelf).getView();
        StandInServer.Request request = server.awaitRequest("/api/free_shelf_rec_book", 5000);
        assertNotNull(request);
        // The first request must ask for page 1.
        assertEquals("1", request.param("page"));

        View pager = head.findViewById(R.id.bookshelf_viewpager);
        TextView name = null;
        // Polls up to 50 times, 100 per run, until the pager holds a name view with the book's
        // name. Before the response is bound, the view may be missing or hold other text.
        for (int i = 0; i < 50 && (name == null || !"The Quiet River".contentEquals(name.getText())); i++) {
            Launcher.run(shelf, 100, null);
            name = pager.findViewById(R.id.tv_rec_book_name);
        }
        assertNotNull(name);
        assertEquals("The Quiet River", name.getText().toString());
        // The walk climbs from the name view to the direct child of ShelfRecBookParentView, and
        // the tap goes to that card, not to the text.
        View card = name;
        while (!(card.getParent() instanceof ShelfRecBookParentView)) card = (View) card.getParent();
        Shelf.tap(card);
        // The tap must push a WebFragment onto the cover fragment manager, with the book's url as
        // its url argument.
        Object page = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(page instanceof WebFragment);
        assertEquals(bookUrl, ((WebFragment) page).getArguments().getString("url"));
    }

    /** The last page loaded (a short one), the shelf comes back after more than an hour: it asks for page one again. */
    @Test
    public void anHourOldListIsAskedAgainAfterTheLastPage() throws Exception {
        server.answer("/api/free_shelf_rec_book", "{\"code\":0,\"body\":[{\"recommend\":\"r\",\"url\":\"\",\"books\":[{\"id\":11,\"bookName\":\"The Quiet River\"}]}]}");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.SharedPreferences", 0).edit().putInt("current_free_mode", 1).commit();
        forgetFreeMode();
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        assertNotNull(server.awaitRequest("/api/free_shelf_rec_book", 5000));
        // Waits up to 50 runs for a positive refresh time to be stored; both the default -1 and 0
        // keep it waiting.
        for (int i = 0; i < 50 && SPHelper.getInstance().getLong("free_rec_book_refresh_time", -1) <= 0; i++) {
            Launcher.run(shelf, 100, null);
        }
        // Requests counted so far; the resume below must add exactly one.
        int asked = server.requests("/api/free_shelf_rec_book").size();

        // 3600001 ms is one hour plus one millisecond, so the stored time is just past the hour.
        SPHelper.getInstance().setLong("free_rec_book_refresh_time", System.currentTimeMillis() - 3600001L);
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Pause then resume, as when the shelf comes back to the front.
        host.callActivityOnPause(shelf);
        host.callActivityOnResume(shelf);
        for (int i = 0; i < 50 && server.requests("/api/free_shelf_rec_book").size() == asked; i++) {
            Launcher.run(shelf, 100, null);
        }
        // The new request sits at index asked and must ask for page 1 again.
        assertEquals(asked + 1, server.requests("/api/free_shelf_rec_book").size());
        assertEquals("1", server.requests("/api/free_shelf_rec_book").get(asked).param("page"));
    }

    /** A notebook on the shelf whose file is gone: a tap offers to remove it, and OK takes it off the shelf. */
    @Test
    public void okOnTheRemovalOfAMissingNotebookTakesItOffTheShelf() throws Exception {
        // Only the folder is created; the file object is never written, so the book's path points
        // at nothing.
        File note = new File(tmp.newFolder("日记"), "日记.hwn"); // not on this device
        BookItem book = new BookItem(note.getPath());
        book.mType = 29;
        DBAdapter.getInstance().insertBook(book);

        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // Pressing the book's cover must show a dialog.
        Shelf.press(Shelf.cover(Shelf.fragment(activity), note.getPath()), 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The first string of alert_btn_d is taken as the OK button, found by its text among the
        // dialog window's shown views.
        Shelf.tap(withText(dialog.getWindow().getDecorView(), activity.getResources().getStringArray(R.array.alert_btn_d)[0]));
        // After the tap the book must be gone from the database.
        assertNull(DBAdapter.getInstance().queryBook(note.getPath()));
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the given text. Hidden
     * matches are skipped, and null is returned when none is found.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The free-mode store is one for the process and keeps the mode it read first: each test's start reads its own. */
    @After
    public void forgetFreeMode() {
        // Reaches the pref store inside FreeControl's data repository by reflection and sets its
        // cached mode to -1, so the next read goes to the preferences.
        Object store = ReflectionHelpers.getField(ReflectionHelpers.getField(FreeControl.getInstance(), "mDataRepository"), "prefStore");
        ReflectionHelpers.setField(store, "currentFreeMode", -1);
    }
}
