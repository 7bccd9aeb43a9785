/*
 * Checks the headset-unplug path under Robolectric: the manifest's first receiver for the
 * audio-becoming-noisy action is MediaButtonReceiver, and delivering that action makes the app
 * send its own unplug broadcast.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's headset-unplug broadcast reaches the manifest's MediaButtonReceiver, which tells the reader's TTS. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetUnplugTest {

    @Test
    public void unplugGoesOnAsTheAppsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // get(0) expects at least one matching receiver and throws IndexOutOfBoundsException when
        // the manifest declares none.
        assertEquals(MediaButtonReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(noisy, 0).get(0).activityInfo.name);

        app.sendBroadcast(noisy);
        // Broadcasts are delivered on the main looper, so it is idled first; otherwise the
        // receiver has not run yet and its forwarded intent is missing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.torbedor.iReader.mediabutton.unpluged".equals(sent.getAction())));
    }
}
