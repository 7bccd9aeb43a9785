package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J2: the main screen leaves on a second back press within a second of the first (the shelf finishes);
 * with no ad or reward video to offer (J121), no exit dialog comes between.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityBookShelfTest {

    @Test
    public void secondBackWithinASecondExits() {
        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class, new Intent()).setup();
        ActivityBookShelf shelf = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shelf, APP.getCurrActivity());
        String exitHint = shelf.getString(R.string.app_exist);
        ShadowToast.reset();

        back(shelf);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(exitHint, toastText());
        assertEquals(shelf, APP.getCurrActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // too late: starts over
        back(shelf);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(shelf, APP.getCurrActivity());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // what the start opened
        back(shelf);
        // the exit goes to the shelf as the system delivers it (CLEAR_TOP to the running shelf), which finishes
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityBookShelf.class.getName(), exit.getComponent().getClassName());
        assertFalse(shelf.isFinishing());
        c.newIntent(exit);
        assertTrue(shelf.isFinishing());
    }

    /** The Back key, pressed and released. */
    private static void back(ActivityBookShelf shelf) {
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String toastText() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }
}
