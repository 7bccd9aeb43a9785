/*
 * An ImageView that drops its own opacity to half while pressed and restores it to full on
 * release. It gives touch feedback through alpha alone, so no separate pressed drawable is needed.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.internal.util.Predicate;

public class AlphaImageView extends ImageView {

    public AlphaImageView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AlphaImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AlphaImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // This runs on every pressed-state change, including the false sent on release or cancel.
        // Any alpha set elsewhere is overwritten at the next press change.
        setAlpha(pressed ? 0.5f : 1.0f);
    }
}
