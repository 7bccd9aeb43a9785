/*
 * A TextView that toggles its selected state on each click and repaints a rounded outline and the
 * text colour to match. The outline is a GradientDrawable used as the background. All changes to
 * the selected state go through setSelected, which calls updateLook, so the look never falls out
 * of step with the state.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A choice that a click turns on and off (isSelected). The chosen state shows a blue frame and blue
 * text, the other a grey frame and dark text.
 */
public class SelectedTextView extends TextView {

    private static final int COLOR_SELECTED = 0xFF1E88E5;
    private static final int COLOR_NORMAL = 0xFFBDBDBD;

    private final GradientDrawable frame = new GradientDrawable();
    private final int strokeWidth;

    public SelectedTextView(Context context) {
        this(context, null);
    }

    public SelectedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The stroke is at least one pixel: a density of 0.75 gives 1, and a density of 2 gives 2.
        strokeWidth = Math.max(1, (int) density);
        frame.setCornerRadius(4 * density);
        frame.setColor(Color.TRANSPARENT);
        // The frame has a transparent fill, so only its stroke shows.
        setBackgroundDrawable(frame);
        setGravity(Gravity.CENTER);
        setClickable(true);
        updateLook();
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick runs, so click listeners already see the new
        // value.
        setSelected(!isSelected());
        return super.performClick();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateLook();
    }

    private void updateLook() {
        // setSelected runs from TextView's constructor, before the frame exists
        if (frame == null) {
            return;
        }
        boolean selected = isSelected();
        frame.setStroke(strokeWidth, selected ? COLOR_SELECTED : COLOR_NORMAL);
        // An unselected choice uses dark grey text, and only the frame takes COLOR_NORMAL.
        setTextColor(selected ? COLOR_SELECTED : 0xFF222222);
    }
}
