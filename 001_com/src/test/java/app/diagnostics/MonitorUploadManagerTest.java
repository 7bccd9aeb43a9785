package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.thirdplatform.push.ChannelStatsReportTest;
import com.torbedor.nocket.core.NocketHub;
import com.torbedor.nocket.core.NocketPushAgent;
import com.vellelor.iReader.ui.activity.Launcher;

import app.message.MessageInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ProxySelector;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A push that asks for the monitor log makes the app zip it, AES-encrypt it and post it to the log agent with the AES key RSA-encrypted beside it. */
@RunWith(RobolectricTestRunner.class)
public class MonitorUploadManagerTest {

    @Rule
    public StandInServer server = new StandInServer();

    private static byte[] next(DataInputStream in) throws Exception {
        // Reads one length-prefixed field: a four-byte big-endian length, then that many bytes;
        // the upload body and its inner frame are both made of such fields.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    @Test
    public void monitorPushUploadsTheLogEncrypted() throws Exception {
        Launcher.grantManifestPermissions();
        Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // A small file named 1 in the monitor log folder is what the push should pick up and zip.
        FileOutputStream log = new FileOutputStream(new File(PATH.getMonitorLogPath(), "1"));
        log.write("=====Space Info=====\n".getBytes("UTF-8"));
        log.close();
        server.answer("/log_agent/pflog", "{\"code\":0}");
        ProxySelector system = ChannelStatsReportTest.proxyExampleHosts(server);
        try {
            NocketPushAgent.getInstance().startPush();
            String push = "{\"id\":\"p2\",\"action\":\"9\",\"data\":{\"type\":1,\"data\":{\"monitor_flag\":0}}}";
            long now = System.currentTimeMillis();
            // The push is wrapped as a message valid from now for sixty seconds, its payload
            // encrypted the way the channel expects.
            NocketHub.getInstance().onMessage(new MessageInfo(1, (byte) 0, "", "", ChannelStatsReportTest.encrypt(push), now, now + 60000));

            StandInServer.Request upload = server.awaitRequest("/log_agent/pflog", 10000);
            assertNotNull(upload);
            assertEquals("1", upload.param("encrypt_method"));
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(upload.body));
            // The first field is a query string whose first pair must be topic with the feedback
            // topic.
            assertEquals("android.ireader.user.feedback", new String(next(body), "UTF-8").split("&")[0].substring("topic=".length()));
            DataInputStream frame = new DataInputStream(new ByteArrayInputStream(next(body)));
            JSONObject props = new JSONObject(new String(next(frame), "UTF-8"));
            assertEquals("1", props.getString("encrypt_method"));
            assertEquals(128, Base64.decode(props.getString("AesKey"), Base64.DEFAULT).length);
            byte[] data = next(frame);
            // Whole 16-byte blocks, the AES block size, and no zip signature at the start show the
            // zip was encrypted before sending.
            assertEquals(0, data.length % 16);
            assertNotEquals(0x504b0304, new DataInputStream(new ByteArrayInputStream(data)).readInt()); // no plain zip
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void monitorPushWithoutALogReportsTheErrorWithItsDetail() throws Exception {
        server.answer("/log_agent/rlog", "{\"code\":0}");
        ProxySelector system = ChannelStatsReportTest.proxyExampleHosts(server);
        try {
            NocketPushAgent.getInstance().startPush();
            String push = "{\"id\":\"p3\",\"action\":\"9\",\"data\":{\"type\":1,\"data\":{\"monitor_flag\":0}}}";
            long now = System.currentTimeMillis();
            NocketHub.getInstance().onMessage(new MessageInfo(1, (byte) 0, "", "", ChannelStatsReportTest.encrypt(push), now, now + 60000));

            StandInServer.Request report = server.awaitRequest("/log_agent/rlog", 10000);
            assertNotNull(report);
            // The error sits three levels down: the data parameter, then params, then data.
            JSONObject error = new JSONObject(report.param("data")).getJSONObject("params").getJSONObject("data");
            assertEquals(999, error.getInt("type"));
            String detail = error.getString("error_detail");
            // The detail is passed as the assertion message so a failure shows what was reported.
            assertTrue(detail, detail.startsWith("java.lang.NullPointerException: No file to upload"));
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
