package com.torbedor.ad.ui.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.torbedor.iReader.app.StandInServer;

import app.download.StreamDownloadTask;
import app.util.StorageDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The video ad plays its URL through the local cache proxy: the player's reads are served
 * from the server's bytes, kept in a 2 MiB block file of the app's cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AdVideoActivityTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void videoIsServedThroughTheCache() throws Exception {
        byte[] video = new byte[300 * 1024];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i * 7);
        }
        server.answer("/ad/spot.mp4", 200, video, "video/mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdVideoActivity.class)
                .putExtra(AdVideoActivity.KEY_VIDEO_URL, server.base() + "/ad/spot.mp4");
        AdVideoActivity activity = Robolectric.buildActivity(AdVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // on the phone's mobile network the ad asks first; the user goes on
        java.util.ArrayList<View> go = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(go, "Confirm", View.FIND_VIEWS_WITH_TEXT);
        go.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        VideoView player = find(activity.getWindow().getDecorView());
        assertNotNull(player);

        // the system's player reads the address it was given
        HttpURLConnection read = (HttpURLConnection) new URL(shadowOf(player).getVideoURIString()).openConnection();
        assertEquals(200, read.getResponseCode());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (InputStream in = read.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
        }
        assertArrayEquals(video, got.toByteArray());
        String[] blocks = StorageDirs.getCacheDir().list((dir, name) -> name.endsWith("_0"));
        assertEquals(1, blocks.length);
        assertTrue(server.requests("/ad/spot.mp4").size() >= 1);
    }

    /** A block asked for to the stream's end, with its first bytes already on disk: they are kept and the rest follows them. */
    @Test
    public void anOpenEndedRangeResumesThePartOnDisk() throws Exception {
        server.answer("/ad/rest.mp4", 200, "456789".getBytes(), "video/mp4");
        File block = new File(RuntimeEnvironment.getApplication().getCacheDir(), "block_0");
        Files.write(new File(block.getPath() + ".tmp").toPath(), "0123".getBytes());
        StreamDownloadTask task = new StreamDownloadTask(() -> 3);
        task.configure(server.base() + "/ad/rest.mp4", block.getPath(), true);
        task.setRange(0, 0);
        task.start();
        for (int i = 0; i < 50 && !task.isFinished(); i++) Thread.sleep(100);
        assertEquals("0123456789", new String(Files.readAllBytes(block.toPath())));
    }

    private static VideoView find(View view) {
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
