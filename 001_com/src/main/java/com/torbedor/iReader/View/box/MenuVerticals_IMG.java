/*
 * A vertical menu that adds one Line_Aliquots row per Aliquot item, each row holding a single
 * aliquot. Spacing and the ListenerAliquot are copied into each row when it is created, so set
 * them before calling addImageItems.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.listener.ListenerAliquot;

import java.util.ArrayList;

/** 竖排列表控件(带图标) */
public class MenuVerticals_IMG extends ABSPluginView {
    private int space;
    private ListenerAliquot listener;

    public MenuVerticals_IMG(Context context) {
        this(context, null);
    }

    public MenuVerticals_IMG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 设置每项间距
     *
     * @param width 距离值
     */
    public void setSpace(int width) {
        space = width;
    }
    
    /** 添加图标项 */
    public void addImageItems(ArrayList<Aliquot> items, int gravity) {
        // A null list adds nothing, and new rows are appended after any existing ones.
        final int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            Aliquot aliquot = items.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same gravity places the row in this layout and is also passed on to the row for
            // its single item.
            params.gravity = gravity;
            Line_Aliquots listItem = new Line_Aliquots(getContext());
            // A space of 0 leaves the row's own spacing unchanged.
            if (space != 0) {
                listItem.setSpace(space);
            }
            listItem.setSingleAliquot(aliquot, true, gravity);
            listItem.setListenerAliquot(listener);
            addView(listItem, params);
        }
    }
    
    public void setListenerAliquot(ListenerAliquot listener) {
        this.listener = listener;
    }
}
