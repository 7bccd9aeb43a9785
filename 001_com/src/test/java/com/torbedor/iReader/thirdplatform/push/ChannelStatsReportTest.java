package com.torbedor.iReader.thirdplatform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.nocket.core.NocketHub;
import com.torbedor.nocket.core.NocketPushAgent;

import app.message.MessageInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A push that asks for a network probe (type 2) makes the app fetch each URL once and report the
 * channel's stats to the log agent. The agent's hosts are the app's own and are not reached: the
 * report is read where the app hands it on, at this machine's proxy for those hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelStatsReportTest {

    @Rule
    public StandInServer server = new StandInServer();

    /** A push connection message's content, DES-encrypted as the push server sends it. */
    public static String encrypt(String text) throws Exception {
        // DES in ECB mode with PKCS5 padding, then Base64 without line breaks, so the result is a
        // single line of text.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_KEY".getBytes())));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Sends the requests to the app's own hosts (*.example) to the stand-in server, as this machine's proxy; returns the proxy selector to put back. */
    public static ProxySelector proxyExampleHosts(StandInServer server) {
        final Proxy here = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", URI.create(server.base()).getPort()));
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only hosts ending in .example go through the proxy; a URI with no host, and
                // every other host, connect directly, so the probe URL on localhost reaches the
                // server as is.
                return Collections.singletonList(uri.getHost() != null && uri.getHost().endsWith(".example") ? here : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The caller must pass this back to ProxySelector.setDefault when done.
        return system;
    }

    @Test
    public void probePushReportsTheChannelStats() throws Exception {
        server.answer("/probe/ping.txt", 200, "pong".getBytes("UTF-8"), "text/plain");
        server.answer("/log_agent/rlog", "{\"code\":0}");
        ProxySelector system = proxyExampleHosts(server);
        try {
            NocketPushAgent.getInstance().startPush(); // the push connection's messages go to the app
            String push = "{\"id\":\"p1\",\"action\":\"9\",\"data\":{\"type\":2,\"data\":{\"id\":\"alert7\",\"upload_url\":\"\","
                    + "\"urls\":[\"" + server.base() + "/probe/ping.txt\"]}}}";
            long now = System.currentTimeMillis();
            // The message carries the current time and a time one minute later, with the encrypted
            // push as its content.
            NocketHub.getInstance().onMessage(new MessageInfo(1, (byte) 0, "", "", encrypt(push), now, now + 60000));

            assertNotNull(server.awaitRequest("/probe/ping.txt", 5000));
            // The report comes only after the probe, so it gets the longer wait of 10000 ms.
            StandInServer.Request report = server.awaitRequest("/log_agent/rlog", 10000);
            assertNotNull(report);
            assertEquals("ireader.client.force_test", report.param("topic"));
            JSONObject stats = new JSONObject(report.param("data")).getJSONObject("params").getJSONObject("data");
            assertEquals("alert7", stats.getString("id"));
            assertEquals("localhost", stats.getString("host"));
            assertEquals("/probe/ping.txt", stats.getString("path"));
        } finally {
            // Restored even when an assertion fails, so later tests do not route .example hosts
            // here.
            ProxySelector.setDefault(system);
        }
    }
}
