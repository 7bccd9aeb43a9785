package com.torbedor.iReader.cartoon.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigatorTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J53: the store page's download of comic chapters (its download command's batch of chapters, as
 * the page sends it) queues them; each chapter's head is fetched from the address the page gave,
 * then the chapter's file that the head names is kept, one chapter after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicChapterDownloadTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void batchOfChaptersIsKept() throws Exception {
        // the head, in the clear, names the chapter's file
        server.answer("/api/cartoon_chapter", "{\"bookID\":\"7401\",\"bookName\":\"海上\",\"chapID\":1,\"chapName\":\"第一话\","
                + "\"epubURL\":\"" + server.base() + "/api/cartoon_paint\",\"pageList\":[{\"index\":1,\"type\":\"p1\",\"url\":\"u1\","
                + "\"width\":0,\"height\":600,\"size\":480}]}");
        byte[] paint = {1, 2, 3};
        server.answer("/api/cartoon_paint", 200, paint, "application/octet-stream");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OnlineNavigator.startWebPage(from, server.base() + "/store/cartoon/7401", true);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CustomWebView page = (CustomWebView) OnlineNavigatorTest.find(store.getWindow().getDecorView());

        String chapter = server.base() + "/api/cartoon_chapter?bid=7401&cp=";
        ((JavascriptAction) shadowOf(page).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME)).do_command(
                "{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":2,\"FileName\":\"海上\",\"FileId\":7401,"
                + "\"DownloadUrl\":\"\",\"ChapterId\":2},\"Charging\":{\"Price\":\"0\"},\"bookCatalog\":{\"type\":2},"
                + "\"batchData\":{\"toManager\":false,\"batchChapters\":[{\"id\":1,\"downloadURL\":\"" + chapter + "1\"},"
                + "{\"id\":2,\"downloadURL\":\"" + chapter + "2\"}]}}}");
        File second = new File(PATH.getPaintPath("7401", "2"));
        for (int i = 0; i < 250 && !second.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        List<String> asked = new ArrayList<>();
        for (StandInServer.Request head : server.requests("/api/cartoon_chapter")) {
            assertEquals("7401", head.param("bid"));
            asked.add(head.param("cp"));
        }
        // each chapter's head is asked once, in the queue's order
        assertEquals(Arrays.asList("1", "2"), asked);
        assertArrayEquals(paint, Files.readAllBytes(new File(PATH.getPaintPath("7401", "1")).toPath()));
        assertArrayEquals(paint, Files.readAllBytes(second.toPath()));
        CartoonDownloadManager.getInstance().removeTask("7401");
    }
}
