package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J105: a queued server notice is shown as a system notification when the service's timer fires. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private static void send(Application app, String action, int kind, NotificationItem item) {
        Intent intent = new Intent(action).putExtra("Action", kind);
        if (item != null) {
            intent.putExtra("Serializable", item);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedNoticeIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(NotificationService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        send(app, "com.torbedor.iReader.service.notice.add", 1, new NotificationItem("旧通知", "x", 1, "http://localhost/a"));
        send(app, "com.torbedor.iReader.service.notice.remove", 1, null);
        send(app, "com.torbedor.iReader.service.notice.add", 3, new NotificationItem("新书上架", "来看看", 1, "http://localhost/b"));
        send(app, NotificationService.ACTION_NOTIFY_START, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(3);
        assertEquals("新书上架", shadowOf(shown).getContentTitle().toString());
    }
}
