/*
 * Builds a checkable button with no check mark and centred text, used as one cell of a button
 * group; its look comes from a background resource and, when asked, a text colour list taken from
 * the current theme.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.xincao.likan.R;

/**
 * A button that stays checked or not (the choices of a button group, the "apply" buttons of the
 * file lists): its text stands in its middle, with no check box drawn.
 */
public class CompoundButton_EX extends CompoundButton {

    public CompoundButton_EX(Context context) {
        this(context, null);
    }

    public CompoundButton_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Null removes the default check box, so only the background and text show.
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
    }

    public void setBackgroundResourceId(int resId) {
        setBackgroundResource(resId);
    }

    /** The text takes the theme's accent colour when checked and the primary text colour otherwise. */
    public void setColorStateList() {
        ThemeManager theme = ThemeManager.getInstance();
        // State lists use the first entry that matches, so the checked state must come before the
        // empty catch-all entry.
        setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{theme.getColor(R.color.color_common_text_accent), theme.getColor(R.color.color_common_text_primary)}));
    }
}
