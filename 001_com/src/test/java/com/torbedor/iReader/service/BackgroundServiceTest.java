/*
 * Drives BackgroundService as a started service: an activity asks for a read notification, and the
 * test takes the service intent that request produced and hands it to a service controller. It
 * then runs the main looper so any posted work finishes. It checks the foreground notification the
 * service shows and follows that notification's content intent into EventActivity. Finally it
 * restarts the same service instance with another type and expects no foreground notification to
 * be left.
 */
package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.ui.activity.EventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The reader's "continue reading" notification stays on, and its tap goes through EventActivity. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void notificationLeadsBackToTheBook() {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // The call's effect is seen only through the service it starts, so the started intent is
        // read from the activity's shadow on the next line.
        BackgroundService.showReadNotification(reader, BackgroundService.TYPE_CONTINUE_READING, 42, "三体", "读到第3章", "");
        Intent start = shadowOf(reader).getNextStartedService();
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, start).create();
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent carries a back stack: index 0 is the reader activity, and index 1 is
        // EventActivity with book id 42 and type 3 as extras.
        Intent[] taps = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(Activity.class.getName(), taps[0].getComponent().getClassName());
        assertEquals(EventActivity.class.getName(), taps[1].getComponent().getClassName());
        assertEquals(42, taps[1].getIntExtra("book_id", 0));
        assertEquals(3, taps[1].getIntExtra("type", 0));

        Activity event = Robolectric.buildActivity(EventActivity.class, taps[1]).setup().get();
        assertTrue(event.isFinishing());    // no book kept to reopen: it only reports and closes

        // A copy of the start intent with a new type goes through onStartCommand again on the same
        // instance, this time with startId 2.
        controller.withIntent(new Intent(start).putExtra("type", BackgroundService.TYPE_NEW_NOTICE_TWO)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }
}
