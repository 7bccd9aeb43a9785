package com.torbedor.iReader.cartoon.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;

import app.webbridge.WebActionDispatcher;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J53: the store page's download of comic chapters (its download command's batch of chapters, as
 * the page bridge's handler takes it) queues them, and the first one is fetched from the address
 * the page gave.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicChapterDownloadTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void batchOfChaptersIsFetched() throws Exception {
        server.answer("/api/cartoon_chapter", 200, new byte[] {1, 2, 3}, "application/octet-stream");
        String chapter = server.base() + "/api/cartoon_chapter?bid=7401&cp=";
        JSONObject command = new JSONObject("{\"Data\":{\"DownloadInfo\":{\"Type\":2,\"FileName\":\"海上\",\"FileId\":7401,"
                + "\"DownloadUrl\":\"\",\"ChapterId\":1},\"Charging\":{\"Price\":\"0\"},\"bookCatalog\":{\"type\":2},"
                + "\"batchData\":{\"toManager\":false,\"batchChapters\":[{\"id\":1,\"downloadURL\":\"" + chapter + "1\"},"
                + "{\"id\":2,\"downloadURL\":\"" + chapter + "2\"}]}}}");
        APP.setCurrActivity(null); // the store page's command, no reader screen in front
        WebActionDispatcher.webHandler.downloadBook(command);
        shadowOf(Looper.getMainLooper()).idle();

        CartoonDownloadManager manager = CartoonDownloadManager.getInstance();
        assertTrue(manager.hasPaint("7401", 1));
        assertTrue(manager.hasPaint("7401", 2));
        StandInServer.Request fetched = server.awaitRequest("/api/cartoon_chapter", 5000);
        assertNotNull(fetched);
        assertEquals("1", fetched.param("cp"));
        assertEquals("7401", fetched.param("bid"));
        manager.removeTask("7401");
    }
}
