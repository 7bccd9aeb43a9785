/*
 * Exercises the message centre over the bookshelf activity. A user signs in through MeTab, the Me
 * tab's Messages entry puts MessageFragment on top of the shelf's cover fragments, and groups and
 * rows come from answers given to the server rule. The tests check the groups request, the main
 * page's pause and resume around the centre, a row's long-press menu, deleting a row that has a
 * sender, and a batch delete of checked rows. Helpers find views by type and open the system group
 * once its rows have been answered.
 */
package com.torbedor.iReader.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.FolderPanelTest;
import com.torbedor.iReader.message.view.AvatarWithPointView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBookTest;
import com.torbedor.iReader.read.ui.ChmReaderByFingerTest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/** A signed-in user opens the message centre from the Me tab; it lists the groups the server sends. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    @Rule
    public MeTab me = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void meTabOpensTheGroupsTheServerSends() throws Exception {
        // Two groups are answered; the first group's name and title are later looked for on
        // screen.
        server.answer("/zybk/api/message/groups", "{\"code\":0,\"msg\":\"\",\"body\":["
                + "{\"group_name\":\"书友互动\",\"group_type\":\"interact\",\"title\":\"有人回复了你\",\"timestamp\":\"1700000000\"},"
                + "{\"group_name\":\"系统通知\",\"group_type\":\"system\",\"title\":\"欢迎\",\"timestamp\":\"0\"}]}");
        MeTab.signIn("reader7");
        Activity shelf = MeTab.open();
        // Every test in this class calls this right before touching the Messages entry.
        Util.resetLastClickTime();
        shelf.findViewById(R.id.me_list_item_msg).performClick();
        Activity screen = Launcher.run(shelf, 5000, null);

        StandInServer.Request asked = server.awaitRequest("/zybk/api/message/groups", 5000);
        assertNotNull(asked);
        // The groups request must carry moduleType remind.
        assertEquals("remind", asked.param("moduleType"));
        Launcher.run(screen, 1000, null);
        // No separate activity opens: the screen that comes up is the shelf itself, with
        // MessageFragment at the top of its cover fragments.
        assertTrue(screen instanceof ActivityBookShelf);
        assertTrue(((ActivityBookShelf) screen).getCoverFragmentManager().getTopFragment() instanceof MessageFragment);
        assertTrue(Launcher.texts(screen).toString(), Launcher.texts(screen).contains("书友互动"));
        assertTrue(Launcher.texts(screen).contains("有人回复了你"));
    }

    /**
     * The message centre, opened by finger over the main page, paused the main page; its screen
     * paused and resumed (Home and back) leaves the main page paused, and Back resumes it once.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void mainPageUnderTheCentreResumesOnceAfterBack() throws Exception {
        MeTab.signIn("reader73");
        ActivityBookShelf shelf = MeTab.open();
        // The shelf's top fragment before Messages opens; this is the main page whose editor the
        // test watches.
        BaseFragment main = shelf.getCoverFragmentManager().getTopFragment();
        final List<String> steps = new ArrayList<>();
        // Replacing the editor with a recorder turns each pause and resume that the page passes on
        // into a step in the list.
        main.mEditorView = new ZyEditorView(shelf) { // the page's editor follows its pauses and resumes
            @Override
            public void onPause() {
                steps.add("pause");
            }

            @Override
            public void onResume() {
                steps.add("resume");
            }
        };
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(shelf, shelf.findViewById(R.id.me_list_item_msg));
        Launcher.run(shelf, 1000, null);
        assertTrue(shelf.getCoverFragmentManager().getTopFragment() instanceof MessageFragment);

        // Pause, stop, restart, start and resume replay the shelf leaving for Home and coming
        // back.
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(shelf);
        host.callActivityOnStop(shelf);
        host.callActivityOnRestart(shelf);
        host.callActivityOnStart(shelf);
        host.callActivityOnResume(shelf);
        Launcher.run(shelf, 1000, null);
        // Only the pause from opening the centre is recorded; the Home round trip must not resume
        // the covered page.
        assertEquals("[pause]", steps.toString());
        shelf.onBackPressed();
        Launcher.run(shelf, 1000, null);
        // Back closes the centre and resumes the main page exactly once.
        assertEquals("[pause, resume]", steps.toString());
    }

    /** A long press on a message row of a group opens its menu, whose panel draws no clear pixel under its word Delete. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowsMenuHasNoClearPixels() throws Exception {
        // Two plain rows with no style; the menu is opened on the first, whose title appears
        // nowhere else on screen.
        server.answer("/zybk/api/message/listByGroup", "{\"code\":0,\"body\":{\"data\":[{\"id\":\"1\",\"title\":\"新书上架\"},{\"id\":\"2\",\"title\":\"活动开始\"}]}}");
        ActivityBookShelf shelf = openSystemGroup("reader87");
        // A touch held for 1000 ms on the row is the long press that opens its menu.
        FolderPanelTest.touch(shelf, ActivityBookListAddBookTest.withText(shelf.getCoverFragmentManager().getTopFragment().getView(), "新书上架"), 1000);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertNotNull(ActivityBookListAddBookTest.withText(menu.getContentView(), shelf.getString(R.string.local_item_delete)));
        assertEquals(0, ChmReaderByFingerTest.clear(menu.getContentView()));
    }

    /** A subscription row deleted, the message without a sender that takes its row shows no sender of the deleted one. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aRowTakenByAMessageWithoutSenderShowsNoSender() throws Exception {
        // A 40 by 40 PNG served at /a.png gives the first row's avatar a real image to load.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        server.answer("/a.png", 200, png.toByteArray(), "image/png");
        server.answer("/zybk/api/message/groups", "{\"code\":0,\"body\":[{\"group_name\":\"订阅消息\",\"group_type\":\"subscribe\",\"title\":\"更新\",\"timestamp\":\"0\"}]}");
        // Row 1 carries a sender in ext, with avatar, nick, source and author flag; row 2 has no
        // ext. After row 1 is deleted, the row it leaves behind must show none of row 1's sender.
        server.answer("/zybk/api/message/listByGroup", "{\"code\":0,\"body\":{\"data\":["
                + "{\"id\":\"1\",\"style\":\"subscribe\",\"title\":\"新章节\",\"ext\":{\"avatar\":\"" + server.base() + "/a.png\",\"nick\":\"作者甲\",\"source\":\"来自书城\",\"isAuthor\":true}},"
                + "{\"id\":\"2\",\"style\":\"subscribe\",\"title\":\"活动开始\"}]}}");
        server.answer("/zybk/api/message/delete", "{\"code\":0,\"msg\":\"\",\"body\":{}}");
        MeTab.signIn("reader105");
        ActivityBookShelf shelf = MeTab.open();
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(shelf, shelf.findViewById(R.id.me_list_item_msg));
        Launcher.run(shelf, 1000, null);
        // A 50 ms touch is a plain tap that opens the subscription group, while the 1000 ms touch
        // below is the long press for the row menu.
        FolderPanelTest.touch(shelf, ActivityBookListAddBookTest.withText(shelf.getWindow().getDecorView(), "订阅消息"), 50);
        Launcher.run(shelf, 1000, null);
        View rows = shelf.getCoverFragmentManager().getTopFragment().getView();
        assertNotNull(ActivityBookListAddBookTest.withText(rows, "作者甲"));
        // The avatar must be loaded before the delete, so its absence afterwards shows the bitmap
        // was cleared rather than never set.
        assertNotNull(avatar(rows));
        FolderPanelTest.touch(shelf, ActivityBookListAddBookTest.withText(rows, "新章节"), 1000);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) find(menu.getContentView(), ListView.class);
        items.performItemClick(null, 0, items.getAdapter().getItemId(0));   // Delete
        // The delete must reach the server's delete endpoint within 5000 ms before the rows are
        // checked.
        assertNotNull(server.awaitRequest("/zybk/api/message/delete", 5000));
        Launcher.run(shelf, 1000, null);

        assertNotNull(ActivityBookListAddBookTest.withText(rows, "活动开始"));
        assertNull(ActivityBookListAddBookTest.withText(rows, "新章节"));
        // None of the three sender strings may remain, including the third, which appears in
        // neither row's data.
        for (String sender : new String[] {"作者甲", "来自书城", "作者推送"}) {
            assertNull(sender, ActivityBookListAddBookTest.withText(rows, sender));
        }
        // The avatar view, now in the surviving row, must hold no bitmap.
        assertNull(avatar(rows));
    }

    /** The messages checked in a group and deleted together are named in the request. */
    @Test
    public void checkedMessagesDeletedTogetherAreNamedInTheRequest() throws Exception {
        server.answer("/zybk/api/message/listByGroup", "{\"code\":0,\"body\":{\"data\":[{\"id\":\"1\",\"title\":\"新书上架\"},{\"id\":\"2\",\"title\":\"活动开始\"},{\"id\":\"3\",\"title\":\"活动结束\"}]}}");
        ActivityBookShelf shelf = openSystemGroup("reader113");
        // Works on the presenter directly: rows 0 and 2, with ids 1 and 3, are checked and deleted
        // without touching the screen.
        MessagePresenter group = (MessagePresenter) shelf.getCoverFragmentManager().getTopFragment().getPresenter();
        group.msgItems.get(0).setSelected(true);
        group.msgItems.get(2).setSelected(true);
        group.deleteSelected();
        // The batch delete goes to the root path, named by its ca parameter, and lists the checked
        // ids joined by a comma as 1,3.
        StandInServer.Request asked = server.awaitRequest("/", 5000);
        assertEquals("ClientApi_Message.DelBatch", asked.param("ca"));
        assertEquals("1,3", asked.param("msgIds"));
    }

    /** The picture on the first row's avatar. */
    private static Bitmap avatar(View rows) {
        // The first AvatarWithPointView in depth-first order is taken as the first row's. A
        // drawable that is not a BitmapDrawable, or no drawable at all, gives null.
        Drawable shown = ((ImageView) find(rows, AvatarWithPointView.class)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * instance of the type, or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Signed in as user, the Me tab's Messages opens, and then its system group, whose rows the test has answered. */
    private ActivityBookShelf openSystemGroup(String user) throws Exception {
        // Only the system group is answered here. The caller must answer listByGroup first,
        // because the group is opened before this returns.
        server.answer("/zybk/api/message/groups", "{\"code\":0,\"body\":[{\"group_name\":\"系统通知\",\"group_type\":\"system\",\"title\":\"欢迎\",\"timestamp\":\"0\"}]}");
        MeTab.signIn(user);
        ActivityBookShelf shelf = MeTab.open();
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(shelf, shelf.findViewById(R.id.me_list_item_msg));
        Launcher.run(shelf, 1000, null);
        FolderPanelTest.touch(shelf, ActivityBookListAddBookTest.withText(shelf.getWindow().getDecorView(), "系统通知"), 50);
        Launcher.run(shelf, 1000, null);
        return shelf;
    }
}
