/*
 * Opens ActivityPersonalization in its ad mode and clicks the switch row three times, checking
 * AD_PREF_KEY and the switch after each click. The first click's confirmation is cancelled, the
 * second is confirmed, and the third turns the switch back on. Dialog buttons are found by their
 * text through a walk of the dialog's view tree.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The personalised-ads switch turns off only once the user confirms, and turns on at once. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPersonalizationTest {

    @Test
    public void adSwitchOffNeedsConfirmation() {
        ActivityPersonalization screen = Robolectric.buildActivity(ActivityPersonalization.class, new Intent()
                .putExtra(ActivityPersonalization.PERSONAL_TYPE_KEY, ActivityPersonalization.TYPE_AD)).setup().get();
        // The switch begins on; nothing here sets the preference first, so this depends on its
        // stored value.
        assertTrue(screen.switchView.isChecked());

        screen.switchLayout.performClick();
        // Idling lets any posted work finish before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), "Keep on").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Default true: cancelling must leave the value on, and a key that was never written also
        // reads true.
        assertTrue(SPHelperTemp.getInstance().getBoolean(ActivityPersonalization.AD_PREF_KEY, true));

        screen.switchLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Turn off").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SPHelperTemp.getInstance().getBoolean(ActivityPersonalization.AD_PREF_KEY, true));
        assertFalse(screen.switchView.isChecked());

        screen.switchLayout.performClick();
        // Default false here, so only a stored true passes; no idle is needed, as no dialog comes
        // in between.
        assertTrue(SPHelperTemp.getInstance().getBoolean(ActivityPersonalization.AD_PREF_KEY, false));
        assertTrue(screen.switchView.isChecked());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if none, which makes the caller's performClick throw.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
