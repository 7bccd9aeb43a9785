/*
 * A TextView that drops to half opacity while pressed, giving plain text a touch feedback.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text button that turns half transparent while pressed.
 */
public class AlpahTextView extends TextView {

    public AlpahTextView(Context context) {
        super(context);
    }

    public AlpahTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The state is set first, so anything reacting to the press sees it before the alpha
        // changes; releasing restores full opacity.
        super.setPressed(pressed);
        setAlpha(pressed ? 0.5f : 1f);
    }
}
