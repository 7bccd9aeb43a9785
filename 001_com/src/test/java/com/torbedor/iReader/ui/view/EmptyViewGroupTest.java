/*
 * Puts an EmptyViewGroup into a live activity and walks it through an error, a tap on the retry
 * container and a second error. The container is reached as messageView's parent, so the test
 * relies on the message sitting inside the view that takes the tap.
 */
package com.torbedor.iReader.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The error state's retry: a tap hides the message and icon while it loads again; a second error shows them again. */
@RunWith(RobolectricTestRunner.class)
public class EmptyViewGroupTest {

    @Test
    public void aSecondErrorAfterRetryShowsTheMessageAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmptyViewGroup empty = new EmptyViewGroup(activity);
        activity.setContentView(empty);
        empty.showState(EmptyViewGroup.STATE_ERROR, "no network");
        View container = (View) empty.messageView.getParent();
        // performClick runs only the container's click listener; with none set, nothing hides it
        // and the GONE assertion fails.
        container.performClick();
        assertEquals(View.GONE, container.getVisibility());

        // The same error and text again: the container must come back even though state and
        // message have not changed.
        empty.showState(EmptyViewGroup.STATE_ERROR, "no network");
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, empty.iconView.getVisibility());
    }
}
