/*
 * Launches the app to the shelf with the server answering the message task path. It then fires the
 * channel's scheduled alarm by hand and polls until the switches set by the task's inner data
 * appear. That inner data is a JSON string inside the task object, so its quotes are escaped twice
 * in the Java literal.
 */
package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.MsgChannel;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.Launcher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The shelf starts the message channel; when its alarm goes off it asks the server for its
 * tasks, and the remote config task (9) the server sends sets the app's switches.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigHandlerTest {

    @Rule
    public StandInServer server = new StandInServer();

    /** The push switch outlives the test in this JVM (the splash starts the push service only with it on): on again. */
    @After
    public void pushSwitchOnAgain() {
        SPHelperTemp.getInstance().setBoolean("nocket_switch", true);
    }

    @Test
    public void serversConfigTaskIsApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Task 9 carries forceLogin N, interval 30, reducePluginsH5 y and nocket N; each of these
        // is checked below.
        server.answer("/api/init_msg_task", "{\"data\":[{\"task\":9,\"flag\":\"Y\",\"version\":\"5\",\"interval\":0,\"data\":"
                + "\"{\\\"forceLogin\\\":\\\"N\\\",\\\"interval\\\":30,\\\"rate\\\":0,\\\"reducePluginsH5\\\":\\\"y\\\",\\\"nocket\\\":\\\"N\\\"}\"}]}");
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");

        // the system sends the channel's alarm when it is due
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm must be the channel's, which is judged by the action of its
        // PendingIntent's saved intent.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MsgChannel.MSG_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Sending the PendingIntent delivers the alarm at once instead of at its due time.
        alarm.operation.send();
        Launcher.run(shelf, 300, null);
        StandInServer.Request asked = server.awaitRequest("/api/init_msg_task", 5000);
        // The request's tasks parameter must name task 9; the request body is given as the failure
        // message.
        assertTrue(asked.bodyText(), asked.param("tasks").contains("9"));
        // Polls at most 100 times, 50 per run. Because the default is true, an unset key counts as
        // not yet applied.
        for (int i = 0; i < 100 && SPHelper.getInstance().getBoolean(RemoteConfigHandler.forceLoginKey, true); i++) {
            Launcher.run(shelf, 50, null);
        }

        assertFalse(SPHelper.getInstance().getBoolean(RemoteConfigHandler.forceLoginKey, true));
        assertTrue(SPHelper.getInstance().getBoolean(RemoteConfigHandler.reducePluginsH5Key, false));
        // The interval of 30 in the data is expected as 30000 under the upload delay key.
        assertEquals(30000L, SPHelper.getInstance().getLong(RemoteConfigHandler.uploadBookstoreDelayKey, 0L));
        // nocket N must turn off the switch in the temp store.
        assertFalse(SPHelperTemp.getInstance().getBoolean("nocket_switch", true));
        boolean told = false;
        // At least one broadcast must carry the changeswitch action with the switch extra false.
        // The extra's default of true keeps a broadcast without it from counting.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            told |= "com.torbedor.nocket.action.changeswitch".equals(sent.getAction()) && !sent.getBooleanExtra("nocket_switch", true);
        }
        assertTrue(told);
    }
}
