/*
 * Adds to SwitchCompat a setChecked overload that can skip the thumb's slide.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/** The support library's switch, which can also be set without its sliding animation. */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            // Runs after setChecked so the slide that call just started jumps straight to its end
            // state.
            jumpDrawablesToCurrentState();
        }
    }
}
