/*
 * Lays a cover out 920 wide inside a real activity and checks its height after each ratio change.
 * The main looper is idled after every change, so the new layout is done before the height is
 * read.
 */
package com.torbedor.iReader.batch.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A cover's height follows its width by the book's ratio, also when the ratio is changed on a cover already shown. */
@RunWith(RobolectricTestRunner.class)
public class BookCoverViewTest {

    @Test
    public void aShownCoverTakesTheHeightOfItsNewRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        BookCoverView cover = new BookCoverView(activity);
        parent.addView(cover, new FrameLayout.LayoutParams(920, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1240, cover.getHeight()); // 920:1240 with the shadow margin

        cover.setIsSingleBook(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Integer math: 1240 * 920 = 1140800, and 1140800 / 970 truncates to 1176.
        assertEquals(1240 * 920 / 970, cover.getHeight());

        cover.setIsSingleBook(false);
        cover.setUseShadowMargin(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Both changes are made before one idle; 1140800 / 860 truncates to 1326.
        assertEquals(1240 * 920 / 860, cover.getHeight());
    }
}
