/*
 * Feeds ApkReceiver package-added and package-removed intents and checks that
 * PendingPackageRegistry follows them. It also checks that the add is rebroadcast with the package
 * name under the Install action, and that an intent with no data adds nothing. A second test sends
 * download progress through WebActionDispatcher and reads the last broadcast the application's
 * shadow recorded.
 */
package com.torbedor.iReader.fileDownload.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;

import app.webbridge.WebActionDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app installed from a page is reported to the page and kept as installed until it is removed. */
@RunWith(RobolectricTestRunner.class)
public class ApkReceiverTest {

    @Test
    public void installAndRemovalAreTracked() {
        Application app = RuntimeEnvironment.getApplication();
        ApkReceiver receiver = new ApkReceiver();
        // The package name is the scheme-specific part of the "package:" URI.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertTrue(PendingPackageRegistry.isPending("com.example.game"));
        Intent told = null;
        // The shadow records every broadcast the application sent, so the loop keeps the last one
        // with the Install action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.torbedor.iReader.download.Install".equals(sent.getAction())) {
                told = sent;
            }
        }
        assertEquals("com.example.game", told.getStringExtra("packageName"));

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        assertFalse(PendingPackageRegistry.isPending("com.example.game"));
        // This intent has no action and no data; asking about the empty name shows that no entry
        // was made for it.
        receiver.onReceive(app, new Intent());
        assertFalse(PendingPackageRegistry.isPending(""));
    }

    @Test
    public void downloadProgressIsToldAsProgress() {
        Application app = RuntimeEnvironment.getApplication();
        FileDownloadInfor info = new FileDownloadInfor(6, app.getFilesDir() + "/game.apk", "http://localhost/game.apk",
                "", "game.apk", "", -1.0, "Game", true);
        info.mFileInforExt = new DownloadExtras();
        // A percentage of 0.4 on the task must come back as the float extra "percent", within
        // 0.001.
        info.mDownload_INFO.mPercentage = 0.4;
        WebActionDispatcher.sendDownloadProgressBroadcast(info, 3);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is the one this send made; earlier ones can sit in the same
        // list.
        Intent told = sent.get(sent.size() - 1);
        assertEquals("com.torbedor.iReader.download.Change", told.getAction());
        assertEquals(0.4f, told.getFloatExtra("percent", 0), 0.001f);
    }
}
