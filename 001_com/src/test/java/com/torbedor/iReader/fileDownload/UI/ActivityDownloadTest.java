package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.vellelor.xincao.likan.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J26: the download manager lists downloads as downloading or downloaded; a cancelled one leaves the list and its record. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileDownloadInfor task(String name, int status) {
        String path = new File(tmp.getRoot(), name).getPath();
        FileDownloadInfor info = new FileDownloadInfor(6, path, "http://localhost:8080/" + name, "", name, "1M", 1, name, true);
        FileDownloadManager.getInstance().add(info, status);
        return FileDownloadManager.getInstance().getProperty(path);
    }

    private static String groups(ExpandableListAdapter a) {
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) s.append(a.getChildrenCount(g)).append(' ');
        return s.toString();
    }

    @Test
    public void listsAndCancelsDownloads() {
        FileDownloadInfor paused = task("game.apk", 2);
        task("done.apk", 4);
        task("wait.apk", 3);
        ActivityDownload screen = Robolectric.buildActivity(ActivityDownload.class).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.apkList);
        assertEquals("2 1 ", groups(list.getExpandableListAdapter()));
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));

        screen.onCancelDownload(paused);
        assertEquals("1 1 ", groups(list.getExpandableListAdapter()));
        assertFalse(FileDownloadManager.getInstance().isContainBook(paused.getFilePath()));
        screen.onCancelDownload(FileDownloadManager.getInstance().getProperty(new File(tmp.getRoot(), "wait.apk").getPath()));
        assertEquals("1 ", groups(list.getExpandableListAdapter()));
        // the downloaded one is only removed by deleting its file, and then the list is empty
        screen.onCancelDownload(FileDownloadManager.getInstance().getProperty(new File(tmp.getRoot(), "done.apk").getPath()));
        assertEquals("1 ", groups(list.getExpandableListAdapter()));
        screen.onDeleteFile(FileDownloadManager.getInstance().getProperty(new File(tmp.getRoot(), "done.apk").getPath()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_task_is_none).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
