/*
 * Stores the ad preference as off and opens ActivityPersonalization in ad mode. It then taps the
 * centre of the switch row with a real down and up event sent through the window, so touch
 * dispatch decides which view gets the tap. Both the switch and the stored preference must turn
 * on.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A finger on the personalised-ads row (its text and switch) turns the switch on. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizationRowTest {

    @Test
    public void fingerOnRowTurnsSwitchOn() {
        SPHelperTemp.getInstance().setBoolean(ActivityPersonalization.AD_PREF_KEY, false);
        ActivityPersonalization screen = Robolectric.buildActivity(ActivityPersonalization.class, new Intent()
                .putExtra(ActivityPersonalization.PERSONAL_TYPE_KEY, ActivityPersonalization.TYPE_AD)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.switchView.isChecked());

        View row = screen.switchLayout;
        // A laid-out row at least 24 px high that directly holds both the switch and the title, so
        // a tap at its centre falls on the row.
        assertTrue(row.getHeight() >= 24 && screen.switchView.getParent() == row && screen.typeTitleView.getParent() == row);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Window coordinates of the row's centre; for example, a row at (0, 200) sized 1080 × 96
        // gives (540, 248).
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 80 ms after the down at the same point, which reads as a tap and not a long
        // press.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.switchView.isChecked());
        assertTrue(SPHelperTemp.getInstance().getBoolean(ActivityPersonalization.AD_PREF_KEY, false));
    }
}
