package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J2: the main screen leaves on a second back press within a second of the first; with no ad or
 * reward video to offer (J121), no exit dialog comes between.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityBookShelfTest {

    @Test
    public void secondBackWithinASecondExits() {
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shelf, APP.getCurrActivity());
        String exitHint = shelf.getString(R.string.app_exist);
        ShadowToast.reset();

        shelf.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(exitHint, toastText());
        assertEquals(shelf, APP.getCurrActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // too late: starts over
        shelf.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(shelf, APP.getCurrActivity());

        shelf.onBackPressed();
        assertNull(APP.getCurrActivity());
    }

    private static String toastText() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void exitIntentClosesTheShelf() {
        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class,
                new Intent().putExtra("isExit", true)).create();
        assertTrue(c.get().isFinishing());
    }
}
