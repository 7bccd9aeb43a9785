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
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigatorTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.vellelor.iReader.ui.activity.Launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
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

    /**
     * J40: the store opens a paid chapter (no batch) in the comic reader; its fee head answers the order
     * page, which opens over the reader with that answer; the page's order (FeeType 2) keeps the chapter
     * (its head, from the address it gives), which the reader shows once the order page is left.
     */
    @Test
    public void paidChapterOrderedInTheReader() throws Exception {
        String order = "<html><body>第1话 2 阅饼 <a>购买</a></body></html>";
        server.answer("/api/chap_fee", 200, order.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        answer("7404", 1);
        Activity store = store("7404");
        bridge(store).do_command("{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"FileName\":\"海上\",\"FileId\":7404,"
                + "\"DownloadUrl\":\"\",\"ChapterId\":1},\"Charging\":{\"Price\":\"0\"},\"bookCatalog\":{\"type\":2}}}");
        Activity reader = Launcher.run(store, 5000, ActivityCartoon.class);
        Activity fee = Launcher.run(reader, 5000, ActivityFee.class);
        assertTrue(fee instanceof ActivityFee);
        assertEquals(2, fee.getIntent().getIntExtra("start_from", 0));
        assertFalse(((ActivityBase) reader).isDialogProgressShown()); // the opening dialog is gone
        assertEquals(order, shadowOf(page(fee)).getLastLoadDataWithBaseURL().data);
        assertFalse(new File(PATH.getCartoonPaintHeadPath("7404", "1")).exists());

        String head = server.base() + "/api/cartoon_chapter/7404/1";
        bridge(fee).do_command("{\"Action\":\"order\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"DownloadUrl\":\"" + head
                + "\",\"Ebk3DownloadUrl\":\"\",\"FileName\":\"海上\",\"FileId\":7404,\"FeeUnit\":0,\"ChapterId\":1},"
                + "\"Charging\":{\"FeeType\":\"2\"},\"bookCatalog\":{\"type\":2}}}");
        File kept = new File(PATH.getCartoonPaintHeadPath("7404", "1")); // the chapter's head, the reader's key to it
        for (int i = 0; i < 100 && !kept.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8).contains("\"chapName\":\"第1话\""));
        // back on the order page: the reader shows the chapter's one page between its neighbours' placeholders
        fee.onBackPressed();
        assertTrue(fee.isFinishing());
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, shadowOf(fee).getResultCode(), null);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(reader);
        CartoonListView list = find(reader.getWindow().getDecorView());
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount());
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
        Activity store = store(book);
        String head = server.base() + "/api/cartoon_chapter/" + book + "/";
        bridge(store).do_command(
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

    /** On Wi-Fi, from the start to the shelf, then the store page of the comic at the stand-in server. */
    private Activity store(String book) throws Exception {
        this.book = book;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        OnlineNavigator.startWebPage(shelf, server.base() + "/store/cartoon/" + book, true);
        return Launcher.run(shelf, 5000, ActivityWeb.class);
    }

    private static CustomWebView page(Activity activity) {
        return (CustomWebView) OnlineNavigatorTest.find(activity.getWindow().getDecorView());
    }

    private static JavascriptAction bridge(Activity activity) {
        return (JavascriptAction) shadowOf(page(activity)).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }

    private static CartoonListView find(View view) {
        if (view instanceof CartoonListView) return (CartoonListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CartoonListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
