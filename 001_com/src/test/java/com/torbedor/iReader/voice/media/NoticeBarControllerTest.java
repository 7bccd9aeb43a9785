package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.service.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J56: playback puts up the player notification through the voice service; closing it stops further updates. */
@RunWith(RobolectricTestRunner.class)
public class NoticeBarControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showUpdateAndClear() {
        NoticeBarController bar = NoticeBarController.getInstance();
        bar.showNotification(42, "http://localhost:8080/c.jpg", "Album", "Chapter 1", 3, 26);
        assertTrue(bar.isSameRequest(42, 26));
        assertFalse(bar.isSameRequest(42, 27));
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.ACTION_SHOW_NOTIFICATION, show.getAction());
        assertEquals("Album", show.getStringExtra("title"));

        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class, show).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(shown);

        bar.updateNotification(4);
        assertEquals(VoiceService.ACTION_UPDATE_NOTIFICATION, shadowOf(app).getNextStartedService().getAction());

        bar.clearNotification();
        assertFalse(bar.isSameRequest(42, 26));
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains(VoiceService.ACTION_CLEAR_NOTIFICATION));
        bar.updateNotification(3);
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
