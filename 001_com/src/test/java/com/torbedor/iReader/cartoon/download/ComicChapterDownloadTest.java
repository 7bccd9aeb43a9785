package com.torbedor.iReader.cartoon.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigatorTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.vellelor.iReader.ui.activity.Launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J53: the store page's download of comic chapters (its download command's batch of chapters, as
 * the page sends it) queues them; each chapter's head is fetched from the address the page gave,
 * then the chapter's file that the head names is kept, one chapter after the other. A chapter whose
 * head fails is left paused and the batch goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicChapterDownloadTest {

    @Rule
    public StandInServer server = new StandInServer();
    private String book;

    @After
    public void removeQueue() {
        CartoonDownloadManager.getInstance().removeTask(book);
    }

    @Test
    public void batchOfChaptersIsKept() throws Exception {
        byte[] first = answer("7401", 1), second = answer("7401", 2);
        download("7401", 2);
        List<String> asked = new ArrayList<>();
        for (StandInServer.Request head : server.requests()) {
            if (head.path.startsWith("/api/cartoon_chapter/")) asked.add(head.path);
        }
        // each chapter's head is asked once, in the queue's order
        assertEquals(Arrays.asList("/api/cartoon_chapter/7401/1", "/api/cartoon_chapter/7401/2"), asked);
        assertArrayEquals(first, kept("7401", 1));
        assertArrayEquals(second, kept("7401", 2));
    }

    /** A head that fails (404) leaves its chapter paused: the next chapter is kept, the failed head not asked on and on. */
    @Test
    public void failedHeadLetsTheBatchGoOn() throws Exception {
        byte[] second = answer("7402", 2);
        download("7402", 2);
        assertArrayEquals(second, kept("7402", 2));
        for (int i = 0; i < 20; i++) { // half a second more, in which a head asked on and on would show
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        int asked = server.requests("/api/cartoon_chapter/7402/1").size();
        assertTrue(String.valueOf(asked), asked >= 1 && asked <= 4);
        assertFalse(new File(PATH.getPaintPath("7402", "1")).exists());
    }

    /** ChapterId 1 queues chapter 0 too, through its fee head; a failed fee answer ends that step and the batch goes on. */
    @Test
    public void failedFeeHeadLetsTheBatchGoOn() throws Exception {
        byte[] first = answer("7403", 1), second = answer("7403", 2);
        download("7403", 1);
        assertEquals("0", server.requests("/api/chap_fee").get(0).param("cp"));
        assertArrayEquals(first, kept("7403", 1));
        assertArrayEquals(second, kept("7403", 2));
    }

    /** The chapter's own head (in the clear), naming the chapter's own file; returns the file's bytes. */
    private byte[] answer(String book, int chapter) {
        server.answer("/api/cartoon_chapter/" + book + "/" + chapter, "{\"bookID\":\"" + book + "\",\"bookName\":\"海上\",\"chapID\":"
                + chapter + ",\"chapName\":\"第" + chapter + "话\",\"epubURL\":\"" + server.base() + "/api/cartoon_paint/" + book + "/"
                + chapter + "\",\"pageList\":[{\"index\":1,\"type\":\"p1\",\"url\":\"u1\",\"width\":0,\"height\":600,\"size\":480}]}");
        byte[] paint = {(byte) chapter, 2, 3};
        server.answer("/api/cartoon_paint/" + book + "/" + chapter, 200, paint, "application/octet-stream");
        return paint;
    }

    private static byte[] kept(String book, int chapter) throws Exception {
        return Files.readAllBytes(new File(PATH.getPaintPath(book, String.valueOf(chapter))).toPath());
    }

    /**
     * On Wi-Fi, from the start to the shelf, then the store page at the stand-in server, whose download
     * command (with the given ChapterId) sends chapters 1 and 2; waits up to about 5 s for chapter 2's file.
     */
    private void download(String book, int chapterId) throws Exception {
        this.book = book;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        OnlineNavigator.startWebPage(shelf, server.base() + "/store/cartoon/" + book, true);
        Activity store = Launcher.run(shelf, 5000, ActivityWeb.class);
        CustomWebView page = (CustomWebView) OnlineNavigatorTest.find(store.getWindow().getDecorView());

        String head = server.base() + "/api/cartoon_chapter/" + book + "/";
        ((JavascriptAction) shadowOf(page).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME)).do_command(
                "{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"FileName\":\"海上\",\"FileId\":" + book
                + ",\"DownloadUrl\":\"\",\"ChapterId\":" + chapterId + "},\"Charging\":{\"Price\":\"0\"},\"bookCatalog\":{\"type\":2},"
                + "\"batchData\":{\"toManager\":false,\"batchChapters\":[{\"id\":1,\"downloadURL\":\"" + head + "1\"},"
                + "{\"id\":2,\"downloadURL\":\"" + head + "2\"}]}}}");
        File second = new File(PATH.getPaintPath(book, "2"));
        for (int i = 0; i < 250 && !second.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
