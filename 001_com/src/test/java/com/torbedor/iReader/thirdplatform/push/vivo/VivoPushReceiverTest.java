/*
 * Feeds notification payloads to VivoPushReceiver and reads the Intent it starts from the
 * application's shadow. click wraps the given text as a NotificationInfo's skip content. The first
 * test checks that JSON with action 3 opens WelcomeActivity with the push's fields as extras, and
 * that an unknown action or text that is not JSON starts nothing. The second writes a payload to
 * bytes after clearing two URLs and parses it back.
 */
package com.torbedor.iReader.thirdplatform.push.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.protobuf.ByteString;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vivo.push.core.proto.MqttPublishPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tapped vivo notification opens the app at the bookshelf with the push's data. */
@RunWith(RobolectricTestRunner.class)
public class VivoPushReceiverTest {

    private static void click(Application app, String skip) {
        // buildPartial skips the required-field check, so the info may carry only the skip
        // content.
        MqttPublishPayload.NotificationInfo info = MqttPublishPayload.NotificationInfo.newBuilder()
                .setSkipContent(ByteString.copyFromUtf8(skip)).buildPartial();
        new VivoPushReceiver().onNotificationClicked(app, 1L, info);
    }

    @Test
    public void tapOpensTheShelf() {
        Application app = RuntimeEnvironment.getApplication();
        // The push's id, action and data object come back as the pushId, action and data extras,
        // the data object as its JSON text.
        click(app, "{\"id\":\"v1\",\"title\":\"新书\",\"action\":\"3\",\"data\":{\"type\":1}}");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("three://push/getui", opened.getDataString());
        assertEquals("3", opened.getStringExtra("action"));
        assertEquals("v1", opened.getStringExtra("pushId"));
        assertEquals("{\"type\":1}", opened.getStringExtra("data"));
        assertTrue(opened.getBooleanExtra("needStartBookShelf", false));

        // Neither this call nor the next starts an activity, so once the Intent above has been
        // taken the queue is empty.
        click(app, "{\"id\":\"v2\",\"action\":\"x\"}");
        click(app, "not json");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clearedUrlsAreLeftOutOfTheBytes() throws Exception {
        MqttPublishPayload.NotificationInfo info = MqttPublishPayload.NotificationInfo.newBuilder()
                .setTitle("t").setContent("c").setCoverUrl("http://a/cover.png")
                .setPurePicUrl("http://a/pic.png").build();
        // Bytes are taken once before the clears, so any size worked out then must not carry into
        // the bytes parsed back.
        info.toByteArray();
        info.clearCoverUrl();
        info.clearPurePicUrl();
        MqttPublishPayload.NotificationInfo read =
                MqttPublishPayload.NotificationInfo.parseFrom(info.toByteArray());
        assertEquals("c", read.getContent());
        assertFalse(read.hasCoverUrl());
        assertFalse(read.hasPurePicUrl());
    }
}
