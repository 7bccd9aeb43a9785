/*
 * Robolectric tests that start the app, get it to the bookshelf and check that a popup appears
 * there, with a local server rule answering the paths each test sets up. Each test registers its
 * answers before launch. It then waits for the app's request and runs the shelf's looper for fixed
 * spans so the asynchronous work can finish. The first test checks a gift dialog that needs both
 * the gift JSON and its PNG. The second checks a returning-user gift view placed over the Me tab.
 * After each test, the PresenterManager singleton's popup queue is emptied.
 */
package gift;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import app.presenter.PresenterManager;
import callback.ChapPackRequestTask;
import app.ui.returngift.ReturnGiftManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** On the shelf, the gift the server offers shows its dialog by itself once its picture has come. */
@RunWith(RobolectricTestRunner.class)
public class GiftControllerTest {

    @Rule
    public MeTab me = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    /** The shelf's popup queue outlives the test in this JVM: a gift left in it would show over the next test's shelf. */
    @After
    public void noPopupLeft() throws Exception {
        // The queue is a private field, so it is read by reflection from the singleton instance.
        Field queue = PresenterManager.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // Iterating a copy lets dismiss change the real queue while the loop walks it.
        for (Object popup : new ArrayList<>((List<?>) queue.get(PresenterManager.getInstance()))) {
            PresenterManager.getInstance().dismiss((ChapPackRequestTask) popup);
        }
    }

    @Test
    public void serversGiftShowsOnTheShelf() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 60x80 PNG is served so that the image download decodes.
        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/img/gift.png", 200, png.toByteArray(), "image/png");
        // The answer has code "0", isPop true, and an imgUrl pointing at the PNG registered above.
        server.answer("/api/user_gift", "{\"code\":\"0\",\"goUrl\":\"" + server.base() + "/gift?id=7\",\"isPop\":true,\"imgUrl\":\""
                + server.base() + "/img/gift.png\"}");
        MeTab.signIn("reader9");
        Launcher.grantManifestPermissions();
        // Allows the launch up to 20000 ms to reach ActivityBookShelf.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // The gift request is awaited first and the image request second, with a looper run
        // between them, so the JSON answer is handled before the picture is checked.
        assertNotNull(server.awaitRequest("/api/user_gift", 5000));
        Launcher.run(shelf, 1500, null);
        assertNotNull(server.awaitRequest("/img/gift.png", 5000));
        Launcher.run(shelf, 1500, null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.user_gift_img));

        View close = dialog.findViewById(R.id.user_gift_close);
        // Checking for a nonzero laid-out size proves a real tap could land on the button, which
        // performClick alone would not show.
        assertTrue(close.isShown() && close.getWidth() > 0 && close.getHeight() > 0);
        close.performClick(); // closed, it leaves the shelf's popups free
        Launcher.run(shelf, 200, null);
        assertFalse(dialog.isShowing());
        // Not busy means the queue released the gift once its dialog closed.
        assertFalse(PresenterManager.getInstance().isBusy());
    }

    /** The server's answer that the user is a returning one shows the returning-user gift over the main tabs' Me tab. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void returningUsersGiftShowsOnTheMainTabs() throws Exception {
        // Clearing giftView means the loop below can only find a view made during this test.
        ReturnGiftManager.getInstance().reset(); // as in a new process
        ReturnGiftManager.getInstance().giftView = null;
        // Status 1 marks a returning user, and interval is 3600.
        server.answer("/api/old_user", "{\"code\":\"0\",\"body\":{\"status\":1,\"url\":\"" + server.base() + "/gift/back\",\"interval\":3600}}");
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        assertNotNull(server.awaitRequest("/api/old_user", 5000));
        shelf.onWindowFocusChanged(true); // the window manager gives the shown window focus
        View gift = null;
        // Polls for up to 5000 ms of wall time in 100 ms looper runs until giftView exists and is
        // shown. If time runs out, gift may still be null and the location calls below would
        // throw.
        for (long end = System.currentTimeMillis() + 5000; (gift == null || !gift.isShown()) && System.currentTimeMillis() < end; ) {
            Launcher.run(shelf, 100, null);
            gift = ReturnGiftManager.getInstance().giftView;
        }
        assertTrue(Launcher.texts(shelf).contains("回归礼"));
        // The cast assumes the main tab fragment is on top of the cover fragment stack.
        View me = ((MainTabFragment) shelf.getCoverFragmentManager().getTopFragment()).getMeTabView();
        int[] at = new int[2];
        int[] meAt = new int[2];
        gift.getLocationOnScreen(at);
        me.getLocationOnScreen(meAt);
        // With w360dp at xxhdpi (3x), the screen is 1080 px wide; the gift must lie strictly
        // inside the Me tab's horizontal span.
        assertTrue(at[0] > meAt[0] && at[0] + gift.getWidth() < meAt[0] + me.getWidth()); // over the Me tab
        // The gift's top is above the Me tab's top and its bottom below it, so the gift straddles
        // the tab's top edge.
        assertTrue(at[1] < meAt[1] && at[1] + gift.getHeight() > meAt[1]);
    }
}
