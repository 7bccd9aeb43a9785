package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J107: a remote config message sets the app's switches, once per new config. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigHandlerTest {

    @Test
    public void newConfigIsApplied() {
        Application app = RuntimeEnvironment.getApplication();
        RemoteConfigHandler handler = new RemoteConfigHandler();
        String config = "{\"forceLogin\":\"N\",\"interval\":30,\"rate\":0,\"reducePluginsH5\":\"y\",\"nocket\":\"N\"}";
        handler.handleMessage(9, null, null, "{}", config);

        assertFalse(SPHelper.getInstance().getBoolean(RemoteConfigHandler.forceLoginKey, true));
        assertTrue(SPHelper.getInstance().getBoolean(RemoteConfigHandler.reducePluginsH5Key, false));
        assertEquals(30000L, SPHelper.getInstance().getLong(RemoteConfigHandler.uploadBookstoreDelayKey, 0L));
        assertEquals(1, SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 0));
        assertFalse(SPHelperTemp.getInstance().getBoolean("nocket_switch", true));
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.torbedor.nocket.action.changeswitch", told.getAction());
        assertFalse(told.getBooleanExtra("nocket_switch", true));

        String same = "{\"forceLogin\":\"Y\"}";
        handler.handleMessage(9, null, null, same, same);   // unchanged config: not applied again
        handler.handleMessage(9, null, null, "{}", "not json");
        assertFalse(SPHelper.getInstance().getBoolean(RemoteConfigHandler.forceLoginKey, true));
    }
}
