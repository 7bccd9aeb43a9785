/*
 * Runs NotificationService against a StandInServer that answers the notice API with fixed JSON.
 * The test steers the service through the preference keys that hold the last fetch date and the
 * day's fetch time, and through the NotificationQueue singleton. Each round is an
 * ACTION_NOTIFY_START broadcast followed by sixty seconds of idle main looper. The fetch finishes
 * asynchronously, so the test waits on the server's request log and on the queue filling. In the
 * first test, the first round fetches, the second shows the notices, and the third proves the
 * once-a-day guard.
 */
package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.tools.Util;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notice service, started as the system starts a manifest service, fetches the server's
 * notices once its daily fetch time has come, and shows them as notifications on its next round;
 * it fetches once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Rule
    public StandInServer server = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverNoticesBecomeNotifications() throws Exception {
        // Two notices in two groups; the checks below expect them posted under notification ids
        // equal to their action values (3 and 1), not their id fields.
        server.answer("/api/service_notice", "{\"status\":\"ok\",\"data\":{"
                + "\"SysAdvice\":[{\"title\":\"系统消息\",\"msg\":\"欢迎使用\",\"action\":1,\"actionUrl\":\"local://Main\",\"id\":\"1\",\"readFlg\":\"0\"}],"
                + "\"Operating\":[{\"title\":\"新书上架\",\"msg\":\"来看看\",\"action\":3,\"actionUrl\":\"local://Store\",\"id\":\"2\",\"readFlg\":\"0\"}]}}");
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0) {
            Thread.sleep(1000); // the fetch time set below (just after midnight) must have passed
        }
        SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE", 0);       // not fetched today
        SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE_RAND", 10); // the day's fetch time
        // The queue singleton outlives a test, so it is emptied; a selected id of 0 means no
        // server-requested wait, unlike the 1 set in the second test.
        NotificationQueue.getInstance().clearAll();
        NotificationQueue.getInstance().setSelectedId(0);

        Intent start = new Intent(app, NotificationService.class);
        // Resolving through the package manager proves the service is declared in the manifest
        // before it is built from the same intent.
        ServiceInfo declared = app.getPackageManager().resolveService(start, 0).serviceInfo;
        assertEquals(NotificationService.class.getName(), declared.name);
        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);

        app.sendBroadcast(new Intent(NotificationService.ACTION_NOTIFY_START));
        // Sixty seconds of looper time lets any delayed messages the broadcast schedules run
        // before the server log is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotNull(server.awaitRequest("/api/service_notice", 5000));
        // Polls for up to 5 seconds (250 × 20 ms) for the parsed notices to reach the queue; if
        // they never do, the next round has nothing to show and the counts below fail.
        for (int i = 0; i < 250 && !NotificationQueue.getInstance().hasAnyItems(); i++) {
            Thread.sleep(20);
        }

        // Second round: with notices queued, this round turns them into notifications.
        app.sendBroadcast(new Intent(NotificationService.ACTION_NOTIFY_START));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notices become separate entries in the notification manager.
        assertEquals(2, shadowOf(manager).size());
        assertEquals("新书上架", shadowOf(shadowOf(manager).getNotification(3)).getContentTitle().toString());
        assertEquals("欢迎使用", shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());

        // fetched today: a later round, its fetch time passed, asks no more
        SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE_RAND", 10);
        app.sendBroadcast(new Intent(NotificationService.ACTION_NOTIFY_START));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The half-second sleep gives a stray request time to arrive; a total of one request over
        // the whole test means the third round did not fetch.
        Thread.sleep(500);
        assertEquals(1, server.requests("/api/service_notice").size());
    }

    @Test
    public void noticesAreFetchedOnceTheServersWaitIsOver() throws Exception {
        server.answer("/api/service_notice", "{\"status\":\"ok\",\"data\":{\"SysAdvice\":[]}}");
        // Same wait as in the first test, so that a fetch time of 10 has passed.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0) {
            Thread.sleep(1000);
        }
        SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE", Util.getCurrDate() - 2); // fetched two days ago
        SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE_RAND", 10);
        NotificationQueue.getInstance().clearAll();
        NotificationQueue.getInstance().setSelectedId(1);                            // the server asked to wait a day

        // Two days since the last fetch is more than the one-day wait the server asked for, so
        // this single round must fetch.
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(NotificationService.ACTION_NOTIFY_START));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotNull(server.awaitRequest("/api/service_notice", 5000));
    }
}
