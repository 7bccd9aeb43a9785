/*
 * Checks that EpubCacheHelper stops a download it has registered once that download's path is
 * marked for deletion. It also checks that the same path can take a new download afterwards. A
 * Download is registered with startTask under the cache path, and markPendingDelete is called on
 * that path. The first Download's status is then read back. After delete, a second Download
 * registered on that path must be the one getTask2 returns.
 */
package com.torbedor.iReader.core.serializedEpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.core.download.Download;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A serialized book's download stops when the book is marked for deletion, and a later download of it starts. */
@RunWith(RobolectricTestRunner.class)
public class EpubCacheHelperTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void markedForDeletionStopsTheBooksDownload() throws Exception {
        String address = "/book/7501.zyepub";
        // The held address keeps the first download from finishing early, so the stopped status
        // can only come from the marking.
        server.hold(address); // the book's file is on its way
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "7501.zyepub").getPath();
        EpubCacheHelper cache = new EpubCacheHelper();
        try {
            Download download = new Download();
            download.init(server.base() + address, path, 0, true, false);
            cache.startTask(path, download);
            cache.markPendingDelete(path);
            // The status is read right after markPendingDelete, with no waiting, so the stop must
            // happen during that call.
            assertEquals(Download.STATUS_STOP, download.mDownloadInfo.downloadStatus);

            cache.delete(path);
            Download again = new Download();
            again.init(server.base() + address, path, 0, true, false);
            cache.startTask(path, again);
            assertSame(again, cache.getTask2(path));
        } finally {
            cache.delete(path);
            server.release(address);
        }
    }
}
