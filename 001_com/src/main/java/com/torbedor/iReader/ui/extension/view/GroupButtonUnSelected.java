/*
 * Fills a horizontal LinearLayout with one equal-width CompoundButton_EX per entry of valueArray,
 * labelled with String.valueOf of each value. Backgrounds and text colours are picked by position
 * from ids set beforehand, so the setters must run before show. Every click goes through one
 * shared listener that gets the clicked index from selectChild, then either restores the earlier
 * checked index or keeps the new one, and reports the item to compoundChangeListener.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.ui.view.widget.base.BaseGroupButton;

/**
 * A row of buttons, such as a dialog's footer, made from the item values: each click reports the
 * clicked button, again and again, and leaves the buttons as they were unless the row was shown
 * as selectable. The first, middle and last buttons take their own background and text colour
 * (resource ids); a text colour left unset takes the group's colour.
 */
public class GroupButtonUnSelected extends BaseGroupButton {

    /**
     * Resource ids where 0 means unset: a text colour then falls back to colorId, and a background
     * stays the button's default.
     */
    private int colorId, colorLeftId, colorMiddleId, colorRightId;
    private int bgLeftId, bgRightId, bgMiddleId;
    private boolean selectable;

    public GroupButtonUnSelected(Context context) {
        super(context);
        init(context);
    }

    public GroupButtonUnSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setColor(int colorId) {
        this.colorId = colorId;
    }

    public void setColorLeft(int colorId) {
        colorLeftId = colorId;
    }

    public void setColorMiddle(int colorId) {
        colorMiddleId = colorId;
    }

    public void setColorRight(int colorId) {
        colorRightId = colorId;
    }

    public void setBackgroundID(int leftId, int rightId, int middleId) {
        bgLeftId = leftId;
        bgRightId = rightId;
        bgMiddleId = middleId;
    }

    /** Builds the buttons and checks the one at index, if any. */
    @Override
    public void show(int index) {
        show(index, false);
    }

    /** As show(index); when selectable, a click also checks the clicked button alone. */
    public void show(int index, boolean selectable) {
        this.selectable = selectable;
        container.removeAllViews();
        // A null valueArray builds no buttons; nameArray is rebuilt on each show to match the
        // values.
        int count = valueArray == null ? 0 : valueArray.length;
        nameArray = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            nameArray[i] = String.valueOf(valueArray[i]);
            CompoundButton_EX button = new CompoundButton_EX(getContext());
            button.setText(nameArray[i]);
            // last requires i > 0 so a single button counts as the left one. With three values
            // index 0 is left, 1 middle and 2 right; with two, left and right with no middle.
            boolean last = i == count - 1 && i > 0;
            int bg = i == 0 ? bgLeftId : last ? bgRightId : bgMiddleId;
            if (bg != 0) {
                button.setBackgroundResourceId(bg);
            }
            int color = i == 0 ? colorLeftId : last ? colorRightId : colorMiddleId;
            // Example: with colorMiddleId 0 and colorId set, the middle buttons use colorId.
            color = color != 0 ? color : colorId;
            if (color != 0) {
                button.setTextColor(getResources().getColor(color));
            }
            button.setOnClickListener(itemClickListener);
            // Width 0 with weight 1 shares the row's width equally among the buttons.
            container.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setDefaultByIndex(index);
    }

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The index checked before the click is kept so it can be restored when the row is not
            // selectable.
            int checked = selectedIndex;
            int item = selectChild(view);
            if (!selectable) {
                // A non-selectable row puts the checked state back, so the click is reported
                // without changing which button shows as checked.
                setDefaultByIndex(checked);
            } else {
                selectedIndex = item;
            }
            // A negative item index skips the report.
            if (item >= 0 && compoundChangeListener != null) {
                compoundChangeListener.onCompoundChange(GroupButtonUnSelected.this, nameArray[item], item, valueArray[item]);
            }
        }
    };
}
