/*
 * Feeds JSON commands to JavascriptAction.do_command the way a web page would, then checks what
 * the app does with them. Each test builds a bare Activity and makes it current with
 * APP.setCurrActivity, so the screens the bridge starts are caught on that activity's shadow after
 * the main looper is idled. The download and share tests also answer over StandInServer and poll.
 * Each poll pass advances the looper and sleeps a little real time, because the work finishes on
 * other threads. phoneWithRoom must run before a download so that storage looks mounted and has
 * free space.
 */
package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** A page's command through the JavaScript bridge reaches the app's handler of it: a book download, an app download, a server-driven share. */
@RunWith(RobolectricTestRunner.class)
public class JavascriptActionTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void pageCommandsOpenScreens() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(activity);
        ShadowActivity shadow = shadowOf(activity);
        JavascriptAction bridge = new JavascriptAction();

        // Opens the channel-more screen with the tag passed as booklist_tag_str and booklist_type
        // set to 2.
        bridge.do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListSearchFruit\",\"Data\":{\"bookListTag\":\"武侠\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(ActivityBookListChannelMore.class.getName(), opened.getComponent().getClassName());
        assertEquals("武侠", opened.getStringExtra("booklist_tag_str"));
        assertEquals(2, opened.getIntExtra("booklist_type", 0));

        // The string "false" for canAdd comes out as the extra "no", and isShowTitle is set to
        // "true" even though the command never mentions it.
        bridge.do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListCommentDetail\",\"Data\":"
                + "{\"bookListId\":\"7\",\"commentId\":\"9\",\"canAdd\":\"false\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadow.getNextStartedActivity();
        assertEquals(ActivityCommentDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals("9", opened.getStringExtra("commentId"));
        assertEquals("no", opened.getStringExtra("canAdd"));
        assertEquals("true", opened.getStringExtra("isShowTitle"));
        // the comment's screen lists its replies below it
        server.answer("/api/comment_detail", "{\"msg\":\"OK\",\"body\":{\"cmnt\":{\"id\":\"9\",\"user_nick\":\"读者乙\",\"content\":\"第二本最好看\",\"reply\":1},"
                + "\"reply_list\":[{\"id\":\"91\",\"user_nick\":\"读者丙\",\"content\":\"同意\",\"reply_list\":[]}]}}");
        // Builds the comment screen from the intent the bridge produced, so its extras are exactly
        // what the bridge set. The server answer above is registered before setup because the
        // request goes out as the screen is created.
        Activity comment = Robolectric.buildActivity(ActivityCommentDetail.class, opened).setup().get();
        assertEquals("9", server.awaitRequest("/api/comment_detail", 5000).param("cmnt_id"));
        Launcher.run(comment, 1000, null);
        View reply = ((ListView) comment.findViewById(R.id.booklist_lv)).getChildAt(0);
        assertTrue(reply.isShown() && reply.getWidth() > 0 && reply.getHeight() > 0);
        // A reply row shows the replier's nick and the content joined by " : ".
        assertEquals("读者丙 : 同意", ((TextView) reply.findViewById(R.id.comment_content_tv)).getText().toString());

        // Three broken commands follow: Data without the tag, no Action at all, and text that is
        // not JSON. None may start a screen, and none may throw, since a throw would fail the
        // test.
        bridge.do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListSearchFruit\",\"Data\":{}}");
        bridge.do_command("{\"Enable\":\"booklist\"}");
        bridge.do_command("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void storeDownloadFetchesTheBookOntoTheShelf() throws Exception {
        phoneWithRoom();
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        server.answer("/book/321.txt", 200, "第一章 山海\n正文。".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        // Deleting the target first means a file left from an earlier run cannot satisfy the
        // existence check.
        String book = PATH.getBookPath("山海经.txt");
        FILE.delete(book);

        // FileId 321 is also the id the book row is later looked up by, and the file name decides
        // the path from PATH.getBookPath.
        new JavascriptAction().do_command("{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":1,"
                + "\"FileName\":\"山海经.txt\",\"FileId\":321,\"DownloadUrl\":\"" + server.base() + "/book/321.txt\"},"
                + "\"Charging\":{\"Price\":\"0\"}}}");
        assertNotNull(server.awaitRequest("/book/321.txt", 5000));
        BookItem item = null;
        // Polls for up to 200 rounds of 50 ms of looper time and 20 ms of sleep, until both the
        // database row and the file exist.
        for (int i = 0; i < 200 && (item == null || !FILE.isExist(book)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            item = DBAdapter.getInstance().queryBookID(321);
        }
        assertTrue(FILE.isExist(book));
        assertNotNull(item);
        // The row's mFile must be the same path PATH.getBookPath gave for the file name.
        assertEquals(book, item.mFile);
    }

    @Test
    public void pageDownloadsAnApp() throws Exception {
        phoneWithRoom();
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The body is 2048 zero bytes; only the file's arrival is checked, not its content.
        server.answer("/apk/game.apk", 200, new byte[2048], "application/vnd.android.package-archive");
        String apk = FileDownloadConfig.getDownloadFullPath("game.apk");
        FILE.delete(apk);

        new JavascriptAction().do_command("{\"Action\":\"download\",\"Data\":{\"ApkUrl\":\"" + server.base()
                + "/apk/game.apk\",\"ApkName\":\"game.apk\",\"ShowName\":\"游戏\",\"ApkPackageName\":\"com.example.game\",\"id\":\"7\"}}");
        assertNotNull(server.awaitRequest("/apk/game.apk", 5000));
        for (int i = 0; i < 200 && !FILE.isExist(apk); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(FILE.isExist(apk));
    }

    @Test
    public void serverShareOpensTheSharePanel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(activity);
        // The share answer's body is itself a bridge-style Action and Data pair, which the app
        // turns into the share panel.
        server.answer("/api/share_book_info", "{\"code\":0,\"msg\":\"\",\"body\":{\"Action\":\"weixinshare\",\"Data\":"
                + "{\"bid\":\"321\",\"bookName\":\"山海经\",\"bookAuthor\":\"佚名\",\"bookUrl\":\"" + server.base() + "/book/321\"}}}");

        // The command's url value "321" is sent to the server as the bid parameter.
        new JavascriptAction().do_command("{\"Action\":\"share\",\"Data\":{\"url\":\"321\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("321", server.awaitRequest("/api/share_book_info", 5000).param("bid"));
        Dialog panel = null;
        // Polls until the latest dialog is a UIShare, because the panel appears only after the
        // server answer is handled.
        for (int i = 0; i < 100 && !(panel instanceof UIShare); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            panel = ShadowDialog.getLatestDialog();
        }
        assertTrue(panel instanceof UIShare);
        assertTrue(panel.isShowing());
    }

    /** The phone's storage is mounted and has room. */
    private static void phoneWithRoom() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the path "/" with 100000 blocks in total, of which 50000 are free and 50000
        // are available.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
    }
}
