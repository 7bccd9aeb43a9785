package com.torbedor.iReader.ui.fragment;

import static com.torbedor.iReader.sign.DigestLayoutTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.read.ui.ChmReaderByFingerTest;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import cloud.dalvetec.BookDbManager;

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

/** A page opened over another page, and the shelf's + menu, draw an opaque background: what lies under them does not show through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PageBackgroundTest {

    @Rule
    public MeTab meTab = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    /** The cloud table is made for the user who opens it first in a process (see CloudShelfByFingerTest). */
    @Before
    @After
    public void closeCloudBooks() {
        BookDbManager.getInstance().close();
    }

    /** The message centre and the cloud page (My books), each opened by finger over the Me tab. */
    @Test
    public void pagesOverTheMeTabDrawNoClearPixels() throws Exception {
        // Two message groups are served; the page counts as loaded once the first group's name
        // shows.
        server.answer("/zybk/api/message/groups", "{\"code\":0,\"msg\":\"\",\"body\":["
                + "{\"group_name\":\"书友互动\",\"group_type\":\"interact\",\"title\":\"有人回复了你\",\"timestamp\":\"1700000000\"},"
                + "{\"group_name\":\"系统通知\",\"group_type\":\"system\",\"title\":\"欢迎\",\"timestamp\":\"0\"}]}");
        String books = "{\"status\":\"0\",\"res\":{\"bookList\":["
                + "{\"bookid\":8501,\"name\":\"Cloud One\",\"author\":\"A\",\"ctime\":\"2024-05-01 10:00:00\",\"type\":2},"
                + "{\"bookid\":8502,\"name\":\"Cloud Two\",\"author\":\"B\",\"ctime\":\"2024-06-01 10:00:00\",\"type\":2}]}}";
        // The cloud list is served compressed by ZipExtractor.compress as raw octet-stream bytes,
        // not as JSON text.
        server.answer("/api/cloudbooklist_all", 200, ZipExtractor.compress(books.getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
        ActivityBookShelf shelf = MeTab.open();
        MeTab.signIn("reader85");
        touch(shelf.findViewById(R.id.me_list_item_msg));
        assertEquals(0, clearPixels(page(shelf, MessageFragment.class, "书友互动")));
        // Back closes the message page, and 500 ms of running lets the Me tab return before the
        // next tap.
        shelf.onBackPressed();
        Launcher.run(shelf, 500, null);
        touch(shelf.findViewById(R.id.me_list_item_mybooks));
        // The cloud page counts as loaded once the second book's name shows.
        assertEquals(0, clearPixels(page(shelf, CloudFragment.class, "Cloud Two")));
    }

    /** The shelf's + menu over the shelf. */
    @Test
    public void plusMenuOverTheShelfDrawsNoClearPixels() throws Exception {
        Launcher.grantManifestPermissions();
        // Waits up to 20 s for the shelf, passing the consent line's text to Launcher.run.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // The + button is found by a tag holding its id as an Integer, not by findViewById.
        touch(Shelf.fragment(shelf).getView().findViewWithTag(Integer.valueOf(R.id.actionbar_bookshelf_plus)));
        // The menu is a dialog, so its own window's decor view is checked, not the shelf's.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(menu.findViewById(R.id.bookshelf_menu_cloud).isShown());
        assertEquals(0, clearPixels(menu));
    }

    /** The top page's view, once a page of this class is on top and shows the word. */
    private static View page(ActivityBookShelf shelf, Class<? extends BaseFragment> type, String word) throws Exception {
        // Polls up to 50 times, running the app 100 ms each time, until both conditions hold; the
        // assert after the loop fails if they never do.
        BaseFragment top = null;
        for (int i = 0; i < 50 && !(type.isInstance(top) && Launcher.texts(shelf).contains(word)); i++) {
            Launcher.run(shelf, 100, null);
            top = shelf.getCoverFragmentManager().getTopFragment();
        }
        assertTrue(type.isInstance(top) && Launcher.texts(shelf).contains(word));
        return top.getView();
    }

    /** The pixels of the view drawn alone whose alpha is under 128. */
    private static int clearPixels(View view) {
        // A hidden or zero-sized view would draw nothing to count, so it is rejected first.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        return ChmReaderByFingerTest.clear(view);
    }
}
