/*
 * Checks that a CircleImageView given a GradientDrawable with no intrinsic size accepts it and
 * takes the 40 by 40 bounds it is laid out at.
 */
package com.torbedor.iReader.ui.extension.view;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A round image view takes a drawable with no size of its own (a plain shape) and is laid out. */
@RunWith(RobolectricTestRunner.class)
public class CircleImageViewTest {

    @Test
    public void sizelessShapeIsLaidOut() {
        CircleImageView view = new CircleImageView(RuntimeEnvironment.getApplication());
        // A new GradientDrawable reports -1 for its intrinsic width and height.
        view.setImageDrawable(new GradientDrawable());
        view.layout(0, 0, 40, 40);
        assertEquals(40, view.getWidth());
    }
}
