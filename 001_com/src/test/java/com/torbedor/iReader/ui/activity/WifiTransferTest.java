/*
 * Drives the Wi-Fi transfer screen over real loopback sockets. onWifiAtLoopback makes the shadow
 * connectivity and Wi-Fi services report a connected network at 127.0.0.1. Each test then builds
 * WifiSendActivity, which is expected to listen on port 10123. Requests go out with
 * HttpURLConnection from the test thread while idle keeps the main looper running, so work the
 * server posts back to the screen can finish. Both tests read the saved book from
 * PATH.getBookDir(), and each tears the activity down in finally whatever the outcome.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.vellelor.xincao.likan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * On Wi-Fi the transfer screen shows its address and serves the upload page; a book that a
 * browser sends from that page is saved, put on the shelf, and named in the screen's banner.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    /**
     * Drains the stream to its end. The loop stops when read returns -1 at end of stream. It would
     * also stop on a 0-byte read, which a blocking stream returns only for an empty buffer and so
     * never with this 4096-byte one.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The body that assets/wifi/index.html's script sends for one file. */
    private static byte[] pageUpload(String name, byte[] file, String sep) throws Exception {
        // Each part is the separator line, its headers, a blank line and then its value. The
        // separator is used exactly as passed, so the boundary in the caller's Content-Type must
        // be that separator without its leading two dashes: "------iReaderWifi1" in the body goes
        // with boundary "----iReaderWifi1".
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((sep + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name + "\r\n" + sep + "\r\n"
                + "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The file bytes go in raw. A line in the book such as "--not the end" therefore checks
        // that the server does not cut the file at something that only looks like a separator.
        body.write(file);
        // The last value runs straight into the closing separator, and the body ends with the
        // separator plus "--" and no trailing line break; the server must still answer 200 below.
        body.write(("\r\n" + sep + "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query" + sep + "--")
                .getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    /**
     * Runs for wall-clock time, not looper time. Each pass advances the main looper by 100 ms of
     * fake time and then sleeps 20 ms for real, so the server's own threads get real time while
     * anything they post to the main thread still runs. idle(500) makes at most about 25 passes,
     * moving the looper up to about 2.5 s.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The phone on a Wi-Fi network whose address is this machine's loopback. */
    static void onWifiAtLoopback() throws Exception {
        // Both services are set, so a check through either one sees a connected Wi-Fi network.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The loopback address lets this JVM reach the screen's server through real sockets.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void bookSentFromThePageLandsOnTheShelf() throws Exception {
        onWifiAtLoopback();

        ActivityController<WifiSendActivity> controller = Robolectric.buildActivity(WifiSendActivity.class).setup();
        WifiSendActivity screen = controller.get();
        try {
            // The address line joins the Wi-Fi address set above with port 10123, the port every
            // request below goes to.
            assertEquals("http://127.0.0.1:10123", ((TextView) screen.findViewById(R.id.httpip)).getText().toString());
            // Gives the server time to start listening; a connection made before that would be
            // refused.
            idle(500);
            String page = new String(read(new URL("http://127.0.0.1:10123/").openStream()), StandardCharsets.UTF_8);
            // The page served at / must carry the upload action that the POST below targets.
            assertTrue(page.contains("/?action=addBook"));

            // The book mixes non-ASCII text with a line starting with "--", both of which a
            // careless multipart parser would damage.
            byte[] book = "第一章 三体\r\n--not the end\r\n".getBytes(StandardCharsets.UTF_8);
            byte[] body = pageUpload("三体.txt", book, "------iReaderWifi1");
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:10123/?action=addBook").openConnection();
            post.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length of exactly the body's size instead of
            // chunking it.
            post.setFixedLengthStreamingMode(body.length);
            post.setRequestProperty("Content-Type", "multipart/form-data; boundary=----iReaderWifi1");
            try (OutputStream out = post.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode waits for the response, so by here the server has taken the whole
            // body.
            assertEquals(200, post.getResponseCode());

            // The file is written under the name the form gave, and the path is plain
            // concatenation, so getBookDir() is expected to end with a separator.
            File saved = new File(PATH.getBookDir() + "三体.txt");
            // The saved bytes must match the sent book exactly, the "--" line included.
            assertArrayEquals(book, Files.readAllBytes(saved.toPath()));
            // The shelf entry and the banner are checked only after 2 s of real time, as they come
            // later than the file write.
            idle(2000);
            assertNotNull(DBAdapter.getInstance().queryBook(saved.getPath()));
            assertEquals("三体.txt", ((TextView) screen.findViewById(R.id.wifi_receive_file)).getText().toString());
        } finally {
            // Pause, stop and destroy run in lifecycle order, so the screen shuts down normally
            // even after a failed assertion.
            controller.pause().stop().destroy();
        }
    }

    /** A form whose plain field comes before its file, sent to the upload action: the book is saved. */
    @Test
    public void formFieldBeforeTheFileLeavesTheBookSaved() throws Exception {
        onWifiAtLoopback();

        ActivityController<WifiSendActivity> controller = Robolectric.buildActivity(WifiSendActivity.class).setup();
        try {
            idle(500);
            byte[] book = "第一章 赡养人类\r\n".getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A hand-built body unlike the page's: boundary "Xy1", the file part named "file"
            // instead of "Filedata", no trailing Upload field, and a line break after the closing
            // separator.
            body.write(("--Xy1\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n赡养人类.txt\r\n--Xy1\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"赡养人类.txt\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(book);
            body.write("\r\n--Xy1--\r\n".getBytes(StandardCharsets.UTF_8));
            // A different query, doAction=UploadFile, sent to the same port.
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:10123/?doAction=UploadFile").openConnection();
            post.setDoOutput(true);
            // body.size() counts bytes, which differs from the text's length because each Chinese
            // character takes three bytes in UTF-8.
            post.setFixedLengthStreamingMode(body.size());
            post.setRequestProperty("Content-Type", "multipart/form-data; boundary=Xy1");
            try (OutputStream out = post.getOutputStream()) {
                body.writeTo(out);
            }
            assertEquals(200, post.getResponseCode());

            File saved = new File(PATH.getBookDir() + "赡养人类.txt");
            // The file may appear after the response. Up to 30 rounds of idle(100), about 3 s of
            // real time, wait for it; if it never shows, the read below fails.
            for (int i = 0; i < 30 && !saved.exists(); i++) idle(100);
            assertArrayEquals(book, Files.readAllBytes(saved.toPath()));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
