package com.torbedor.iReader.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.ui.activity.LockScreenActivity;
import com.torbedor.iReader.voice.media.VoicePlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen going off while audio plays brings up the lock-screen player; unlocking tells it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        VoicePlayer.getInstance().setPlayState(0);
    }

    @Test
    public void screenOffShowsThePlayerOnlyWhilePlaying() {
        ScreenActionReceiver receiver = new ScreenActionReceiver();
        SPHelper.getInstance().setBoolean("sp_screen_lock_when_voice_playing", false);
        for (int idle : new int[] {0, 4}) {
            VoicePlayer.getInstance().setPlayState(idle);
            receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        assertFalse(SPHelper.getInstance().getBoolean("sp_screen_lock_when_voice_playing", false));

        VoicePlayer.getInstance().setPlayState(3);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(SPHelper.getInstance().getBoolean("sp_screen_lock_when_voice_playing", false));

        receiver.onReceive(null, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unlockIsToldOnlyForASecureKeyguard() {
        ScreenActionReceiver receiver = new ScreenActionReceiver();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(false);
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(0, countUserPresent());

        shadowOf(keyguard).setIsKeyguardSecure(true);
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, countUserPresent());
    }

    private int countUserPresent() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("notify_user_present".equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }
}
