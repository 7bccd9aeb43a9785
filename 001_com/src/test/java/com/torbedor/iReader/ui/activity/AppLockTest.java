/*
 * Drives the app lock's set and unlock screens through the pattern view's onTouchEvent, without a
 * window, and checks the stored pattern, the global APP.appIsLock flag and the screen-off
 * receiver. A pattern is stored as the digits of its grid points in draw order, such as 0125. The
 * set screen refuses a three-point draw as too short and needs two equal draws; the unlock screen
 * accepts only the stored pattern. unlock resets the config, unregisters both receivers held in
 * APP's static fields and clears the lock flag; AppLockForgetPasswordTest reuses it.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.ui.view.LocusPassWordView;
import com.vellelor.xincao.likan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app lock's pattern is set by drawing it twice, screen-off locks again, and the drawn pattern unlocks;
 * with a pattern stored, the unlock screen sends nobody to set a new one; after a restart with the lock on, the
 * app starts locked and the screen going off brings the unlock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /** Draws through the grid points (0-8) of a 300 x 300 pattern view. */
    private static void draw(LocusPassWordView view, int... points) {
        // A fixed 300 x 300 layout gives 100-pixel cells whatever the screen; point p's centre is
        // (50 + 100 * (p % 3), 50 + 100 * (p / 3)), so point 5 is (250, 150).
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t, action, 50 + 100 * (points[i] % 3), 50 + 100 * (points[i] / 3), 0));
        }
        // The up carries (0, 0); only the down and the moves sit on grid points.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @After
    public void unlock() {
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
        // The receivers kept in APP's static fields outlive the test, so the same instances are
        // unregistered to keep later tests from reacting to screen-off here; the null checks cover
        // tests that never registered them.
        if (APP.receiver != null) RuntimeEnvironment.getApplication().unregisterReceiver(APP.receiver);
        if (APP.screenFitlerReceiver != null) RuntimeEnvironment.getApplication().unregisterReceiver(APP.screenFitlerReceiver);
        APP.receiver = null;
        APP.screenFitlerReceiver = null;
        APP.appIsLock = false;
    }

    @Test
    public void patternIsSetTwiceThenUnlocks() {
        Config_General config = ConfigMgr.getInstance().getGeneralConfig();
        // Starts with no pattern and the app flagged as locked.
        config.changeAppLockPassword(null);
        APP.appIsLock = true;
        AppLockSetPasswordActivity set = Robolectric.buildActivity(AppLockSetPasswordActivity.class,
                new Intent().putExtra("open_app_lock", true)).setup().get();
        LocusPassWordView view = set.findViewById(R.id.mLocusPassWordView);
        TextView remind = set.findViewById(R.id.tv_locus_remind);

        draw(view, 0, 1, 2);                      // too short
        assertEquals(set.getString(R.string.app_lock_password_short), remind.getText().toString());
        draw(view, 0, 1, 2, 5);
        assertNull(config.mAppLockPassword);      // one draw stores nothing
        draw(view, 0, 1, 2, 4);                   // a different second draw is refused
        assertEquals(set.getString(R.string.app_lock_resetpassword_error), remind.getText().toString());
        assertFalse(set.isFinishing());
        draw(view, 0, 1, 2, 5);
        // The second equal draw stores 0125, turns the lock switch on, unlocks the app and closes
        // the screen.
        assertEquals("0125", config.mAppLockPassword);
        assertTrue(config.mEnableAppLock);
        assertFalse(APP.appIsLock);
        assertTrue(set.isFinishing());

        // the lock's receiver locks the app again when the screen goes off
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered through the main looper; idle runs the receiver before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(APP.appIsLock);

        // the unlock screen refuses another pattern and takes the stored one
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // With a pattern stored, creating the unlock screen starts no other screen.
        assertNull(shadowOf(lock).getNextStartedActivity());
        LocusPassWordView lockView = lock.findViewById(R.id.mLocusPassWordView);
        // A wrong pattern leaves the app locked and shows the error text.
        draw(lockView, 3, 4, 5, 8);
        assertEquals(lock.getString(R.string.app_lock_password_error),
                ((TextView) lock.findViewById(R.id.tv_locus_remind)).getText().toString());
        assertTrue(APP.appIsLock);
        draw(lockView, 0, 1, 2, 5);
        assertFalse(APP.appIsLock);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockHoldsAfterARestart() {
        Config_General config = ConfigMgr.getInstance().getGeneralConfig();
        config.changeAppLockPassword("0125");
        config.changeAppLockSwitch(true);
        APP.appIsLock = false;   // a new process keeps nothing but the settings
        ((IreaderApplication) RuntimeEnvironment.getApplication()).onCreate();   // the app starts again
        // Recreating the application with the lock switch on and a pattern stored locks the app at
        // once.
        assertTrue(APP.appIsLock);

        ActivityAbout front = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // With the lock on, screen-off makes the front screen start the unlock screen.
        Intent next = shadowOf(front).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
    }
}
