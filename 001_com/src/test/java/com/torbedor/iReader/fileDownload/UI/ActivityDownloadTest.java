/*
 * Tests two parts of file downloading. The first test adds a download to the FileDownloadManager
 * singleton under a file path, then opens ActivityDownload and taps that item's status control. It
 * waits for status 4, then checks the written bytes and the query that was sent. The second test
 * hand-sets a FileDownloadInfor and passes it to DownloadEventHandler.onEvent with event 4. It
 * then reads the downloadSize extra from the broadcast that a registered receiver catches.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.fileDownload.DownloadEventHandler;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The download manager lists a paused download; a tap on it resumes it, and the server's whole
 * file (a 200 answer) is kept, and the download moves to the downloaded list.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void resumedDownloadKeepsTheServersFile() throws Exception {
        byte[] game = "PK game bytes".getBytes(StandardCharsets.UTF_8);
        // The 200 answer carries the whole body, which is later compared byte for byte with the
        // file written at the path.
        server.answer("/files/game.apk", 200, game, "application/vnd.android.package-archive");
        String path = new File(tmp.getRoot(), "game.apk").getPath();
        // The path is the key: getProperty(path) later returns this record, whose status is
        // polled. The address already has id=1 in it, so the query can be checked for id and for a
        // single usr.
        FileDownloadManager.getInstance().add(new FileDownloadInfor(6, path, server.base() + "/files/game.apk?id=1", "",
                "game.apk", "1M", 1, "game", true), 2);

        ActivityDownload screen = Robolectric.buildActivity(ActivityDownload.class).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.apkList);
        // Without a measure and layout the list has no child views, and getChildAt(1) would return
        // null. Child 1 is taken as the one download row under group 0, which the adapter reports
        // as its only child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        list.getChildAt(1).findViewById(R.id.tv_download_item_Status).performClick();

        FileDownloadInfor task = FileDownloadManager.getInstance().getProperty(path);
        // The wait is at most 100 rounds of 50 ms of main-looper time plus a 20 ms real sleep. The
        // sleep gives the download's own thread time to run, and the idling delivers what that
        // thread posts to the main looper.
        for (int i = 0; i < 100 && task.mDownload_INFO.downloadStatus != 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(4, task.mDownload_INFO.downloadStatus);
        assertArrayEquals(game, Files.readAllBytes(new File(path).toPath()));
        StandInServer.Request sent = server.requests("/files/game.apk").get(0);
        assertEquals("1", sent.param("id"));
        // split with limit -1 keeps trailing empty parts, so "id=1&usr=" gives 2 parts and counts
        // 1. A second usr= would give 3 parts and count 2.
        assertEquals(1, sent.query.split("usr=", -1).length - 1);
    }

    /** A download's status broadcast gives its downloaded bytes as its size. */
    @Test
    public void statusBroadcastCarriesTheDownloadedSize() {
        final List<Intent> sent = new ArrayList<>();
        ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        // The first intent is read right after onEvent, with no looper idling, so the broadcast
        // must arrive during that call.
        ActionManager.registerBroadcastReceiver(receiver, new IntentFilter(ActionManager.ACTION_PLUGIN_DOWNLOAD));
        FileDownloadInfor info = new FileDownloadInfor(6, new File(tmp.getRoot(), "app.apk").getPath(),
                server.base() + "/files/app.apk", "", "app.apk", "1M", 1, "app", true);
        // The status shows 500 of 1000 bytes, so the assertion tells the downloaded 500 apart from
        // the 1000 total. The default of -1 stands for a missing extra.
        info.mDownload_INFO.downloadStatus = 1;
        info.mDownload_INFO.downloadSize = 500;
        info.mDownload_INFO.fileTotalSize = 1000;
        new DownloadEventHandler().onEvent(info, 4);
        ActionManager.unregisterBroadcastReceiver(receiver);
        assertEquals(500, sent.get(0).getIntExtra("downloadSize", -1));
    }
}
