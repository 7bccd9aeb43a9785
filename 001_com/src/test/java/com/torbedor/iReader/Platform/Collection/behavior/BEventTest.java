package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.message.MeTab;
import com.vellelor.xincao.likan.R;

import sync.logupload.TopicNames;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap that the app reports at once (the community-messages switch) reaches the server's event endpoint, signed. */
@RunWith(RobolectricTestRunner.class)
public class BEventTest {

    @Rule
    public MeTab me = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void clickIsUploadedRightAway() throws Exception {
        server.answer("/api/realtime_behavior_upload", "{\"code\":0}");
        Activity notices = MeTab.tap(MeTab.settings(), R.string.setting_key_my_notification);
        MeTab.tap(notices, R.string.setting_key_community_notification);

        StandInServer.Request sent = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (StandInServer.Request r : server.requests("/api/realtime_behavior_upload")) {
                if (r.param("data").contains("互动消息")) sent = r;
            }
            if (sent != null) break;
        }
        assertNotNull(sent);
        assertEquals("POST", sent.method);
        assertEquals(TopicNames.REALTIME_EVENT, sent.param("topic"));
        JSONObject data = new JSONObject(sent.param("data"));
        assertEquals(TopicNames.USER_CLICK, data.getString("event_id")); // a click, sent as a real-time event
        assertEquals("news_notice", data.getJSONObject("params").getString("page_key"));
        assertTrue(sent.param("public_params").contains("\"os_type\":\"android\""));
        assertEquals(32, sent.param("sign").length());
    }
}
