/*
 * Builds one TextView per menu item in a horizontal bar and keeps two parallel lists, items and
 * views, whose indexes match. initItems rebuilds both from scratch. getItem, resetItem and
 * updateItem find an entry by its badgeCount or by the item itself and rebind the view at the same
 * index, while update from Observer2 rebinds them all. Clicks go to whatever listener is set when
 * the click happens, passing the view and its item.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.ShelfMenuItem;
import com.torbedor.iReader.ui.extension.pop.item.Observer2;
import com.torbedor.iReader.ui.extension.view.listener.ModuleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of equally wide buttons, one per ShelfMenuItem (its label, which may hold HTML, on its
 * iconRes background); an item is found by its id (badgeCount). A click tells the ModuleListener.
 */
public class AliquotLinearLayout_EX extends LinearLayout implements Observer2 {

    private final List<ShelfMenuItem> mItems = new ArrayList<>();
    private final List<TextView> mItemViews = new ArrayList<>();
    private ModuleListener mListener;

    public AliquotLinearLayout_EX(Context context) {
        this(context, null);
    }

    public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Builds the buttons; backgroundRes (0 for none) is the bar's, withDividers sets a gap between the buttons. */
    public void initItems(List<ShelfMenuItem> items, int backgroundRes, boolean withDividers) {
        // Clearing the views and both lists together keeps their indexes in step, so calling
        // initItems again replaces the buttons rather than adding to them.
        removeAllViews();
        mItems.clear();
        mItemViews.clear();
        if (backgroundRes != 0) {
            setBackgroundResource(backgroundRes);
        }
        // Each button gets the gap on both sides. At density 2 that is 16 px, giving 32 px between
        // neighbours and 16 px at each end of the bar.
        int gap = withDividers ? (int) (getResources().getDisplayMetrics().density * 8) : 0;
        for (final ShelfMenuItem item : items) {
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mListener is read at click time, so the listener may be set after initItems.
                    // With none set, clicks do nothing.
                    if (mListener != null) {
                        mListener.onModuleClick(v, item);
                    }
                }
            });
            // Zero width with weight 1 makes every button equally wide, whatever its text.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.leftMargin = gap;
            params.rightMargin = gap;
            addView(view, params);
            mItems.add(item);
            mItemViews.add(view);
            bind(view, item);
        }
    }

    private void bind(TextView view, ShelfMenuItem item) {
        CharSequence label = item.label;
        // A String label is parsed as HTML, so "<b>A</b>" shows a bold A. Other CharSequences,
        // such as spanned text, are shown unchanged.
        view.setText(label instanceof String ? Html.fromHtml((String) label) : label);
        if (item.iconRes != 0) {
            view.setBackgroundResource(item.iconRes);
        }
        // The selected state is taken from the item on every bind.
        view.setSelected(item.isSelected);
    }

    private int indexOf(int id) {
        for (int i = 0; i < mItems.size(); i++) {
            // The first item whose badgeCount matches wins. When none matches, the result is -1.
            if (mItems.get(i).badgeCount == id) {
                return i;
            }
        }
        return -1;
    }

    public ShelfMenuItem getItem(int id) {
        int index = indexOf(id);
        return index < 0 ? null : mItems.get(index);
    }

    /** Shows the item again as it was changed (its label, its state). */
    public void updateItem(ShelfMenuItem item) {
        // The item is found with List.indexOf, so equals decides the match. An item not in the bar
        // is ignored.
        int index = mItems.indexOf(item);
        if (index >= 0) {
            bind(mItemViews.get(index), item);
        }
    }

    /** Clears the pressed or chosen state that the item's button was left in. */
    public void resetItem(int id) {
        int index = indexOf(id);
        if (index >= 0) {
            // Pressed is cleared first, then the rebind restores selected from the item's
            // isSelected.
            mItemViews.get(index).setPressed(false);
            bind(mItemViews.get(index), mItems.get(index));
        }
    }

    public void setListener_Module(ModuleListener listener) {
        mListener = listener;
    }

    /** The shelf's classes changed: the buttons are shown anew. */
    @Override
    public void update(Object arg) {
        // arg is not used. Every button is rebound from its item.
        for (int i = 0; i < mItems.size(); i++) {
            bind(mItemViews.get(i), mItems.get(i));
        }
    }
}
