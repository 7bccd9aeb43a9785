/*
 * A vertical menu that turns a list of Aliquot items into Line_SlideText rows, one per item, each
 * showing only its subject text. Padding, icon spacing and the click listener are copied into each
 * row as it is made. Their setters must therefore run before addItems, and later calls only affect
 * rows added afterwards. Each row is tagged with its Aliquot, so the shared listener can tell
 * which item was tapped from the row it receives.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/** 竖排列表控件(带文字) */
public class MenuVerticals extends ABSPluginView {
    private int paddingSpace;// 标题左侧内边距
    private int drawablePadding = 0;// 图标间距
    private ListenerSlideText listener;

    public MenuVerticals(Context context) {
        this(context, null);
    }

    public MenuVerticals(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    /** 设置标题左侧内边距 */
    public void setPaddingSpace(int paddingSpace) {
        this.paddingSpace = paddingSpace;
    }

    public void setDrawablePadding(int drawablePadding) {
        this.drawablePadding = drawablePadding;
    }

    public void addItems(ArrayList<Aliquot> items, int gravity) {
        // A null list adds nothing. Rows are appended to the existing children, so calling this
        // twice repeats the items.
        final int size = items == null ? 0 : items.size();
        // 默认竖排
        setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < size; i++) {
            Aliquot aliquot = items.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            Line_SlideText listItem = new Line_SlideText(getContext());
            listItem.setPadding(paddingSpace);
            // Binding with an empty value hides the value view. The row is not attached yet, so
            // its height stays as the layout file sets it.
            listItem.bind(aliquot.mContent, "");
            if (aliquot.mSrcRightDrawableId != 0) {
                listItem.setValuePadding(Util.dipToPixel(getContext(), 20));
                // A zero or negative spacing keeps the row's default icon padding.
                if (drawablePadding > 0) {
                    listItem.setIconPadding(drawablePadding);
                }
                listItem.setRightIcon(aliquot.mSrcRightDrawableId);
            }

            if (aliquot.mSrcLeftDrawableId != 0) {
                listItem.setValuePadding(Util.dipToPixel(getContext(), 20));
                if (drawablePadding > 0) {
                    listItem.setIconPadding(drawablePadding);
                }
                listItem.setIcon(aliquot.mSrcLeftDrawableId);
            }

            // This runs after bind, so an item color replaces any subject color the row applied
            // from its own attributes.
            if (aliquot.mTextColor != 0) {
                listItem.setSubjectColor(aliquot.mTextColor);
            }


            listItem.setBoxTitleGravity(gravity);
            listItem.setListenerSlideText(listener);
            listItem.setTag(aliquot);

            // The item background is set last, so it replaces the one applyStyle set during bind.
            if (aliquot.mBackgroundId != 0) {
                listItem.setBackgroundResource(aliquot.mBackgroundId);
            }
            addView(listItem, params);
        }
    }

    public void setListenerSlideText(ListenerSlideText listener) {
        this.listener = listener;
    }
}
