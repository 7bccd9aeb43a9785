package com.torbedor.iReader.thirdplatform.barcode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import app.qrcode.CameraManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scanner resumes with the camera; a QR code that names a link of the app's server is
 * asked of the server, whose QRDownload answer is offered, and once taken, downloaded to the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Rule
    public StandInServer server = new StandInServer();

    /** A camera preview frame (its Y plane) that shows the text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is square and sized to the frame's shorter side: for a 1920 by 1080 frame, side
        // is 1080.
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // One byte per pixel of luminance, plus half as much again for the chroma that follows in
        // the YUV 4:2:0 layout: 1920 by 1080 gives 2073600 plus 1036800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Every byte starts at 0xff, so the background reads as white and only the dark modules
        // need writing.
        Arrays.fill(yuv, (byte) 0xff);
        int left = (width - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dark modules go into the luminance plane only, shifted by left to centre the
                // square: with width 1920 and side 1080, left is 420.
                if (code.get(x, y)) yuv[y * width + left + x] = 0;
            }
        }
        return yuv;
    }

    /** The scanner, its preview shown, seeing the text as a QR code. */
    public static CaptureActivity scan(String text) throws Exception {
        return scan(Robolectric.buildActivity(CaptureActivity.class).setup().get(), text);
    }

    /** The given scanner, its preview shown, seeing the text as a QR code. */
    public static CaptureActivity scan(CaptureActivity capture, String text) throws Exception {
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
        // Every callback registered on the fake holder is told the surface exists before the size
        // change is sent.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);

        // The camera is read from CameraManager's private field only after the surface callbacks
        // have run, together with the resolution the frame must match.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        Point size = CameraManager.getInstance().getCameraResolution();
        // The frame is built at the camera's own resolution, so its size agrees with the preview
        // size the decoder reads.
        shadowOf(camera).invokePreviewCallback(frame(text, size.x, size.y));
        return capture;
    }

    @Test
    public void serverLinkBookIsOfferedAndDownloaded() throws Exception {
        // Granting these up front keeps the scanner from asking for them; the second test covers
        // the asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both server answers are registered before the scan: the QRDownload offer, whose download
        // URL is on the same server, and the book's bytes.
        server.answer("/api/qr", "{\"Action\":\"QRDownload\",\"Data\":{\"BookId\":0,\"FileName\":\"santi.txt\","
                + "\"Name\":\"三体\",\"DownloadURL\":\"" + server.base() + "/books/santi.txt\"}}");
        server.answer("/books/santi.txt", 200, "第一章".getBytes("UTF-8"), "text/plain");

        CaptureActivity capture = scan(server.base() + "/api/qr?code=7");
        // The scanner must be the activity returned after 3000 ms with the text OK given, so
        // taking the offer opens no other screen.
        Activity after = Launcher.run(capture, 3000, null, "OK");
        assertEquals(capture, after);
        // The code parameter of the scanned link reaches the server exactly as written in the
        // link.
        assertEquals("7", server.requests("/api/qr").get(0).param("code"));
        assertNotNull(server.awaitRequest("/books/santi.txt", 5000));
        File book = new File(PATH.getBookDir() + "santi.txt");
        // Polls up to 100 rounds, advancing the main looper by 50 ms and sleeping 20 ms each time,
        // until the book file exists.
        for (int i = 0; i < 100 && !book.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("第一章", new String(Files.readAllBytes(book.toPath()), "UTF-8"));
        assertTrue(capture.isFinishing());
        // After the download the scanner is finishing, with result code 10.
        assertEquals(10, shadowOf(capture).getResultCode());
    }

    @Test
    public void cancelledCameraRequestStartsNoScan() throws Exception {
        // No permissions are granted here, so setting up the preview leads to a permission
        // request.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);

        // the system's request is interrupted: empty permissions and results
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The request goes through PermissionActivity, which is built here from the intent that
        // was started.
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Empty permission and result arrays stand for a request cut off before any answer.
        permission.onRequestPermissionsResult(0, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        // A null decodeThread after the empty answer shows that scanning never started.
        assertNull(ReflectionHelpers.getField(capture, "decodeThread"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ArrayList<View> title = new ArrayList<>();
        // The shown dialog must contain the permission_setting text somewhere among its views.
        dialog.getWindow().getDecorView().findViewsWithText(title, capture.getString(R.string.permission_setting),
                View.FIND_VIEWS_WITH_TEXT);
        assertFalse(title.isEmpty());
    }
}
