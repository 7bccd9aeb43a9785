/*
 * Base for a single-choice row of CompoundButton_EX children inside container, which this class
 * reads but never assigns. A click routed through clickListener checks the tapped child and
 * unchecks the others. Only when the selection changes does it report the name, index and value to
 * the OnCompoundChangeListener. A selection's value comes from valueArray, else from nameArray,
 * else it is the index itself. setDefaultByIndex and setDefaultByValue change the checked state
 * without calling the listener.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.extension.view.ThemeRelativeLayout;
import com.torbedor.iReader.ui.extension.view.listener.OnCompoundChangeListener;

import java.util.LinkedHashMap;

/**
 * 基类
 */
public abstract class BaseGroupButton extends ThemeRelativeLayout {
    protected static final int DEFAULT_INDEX = 1;

    protected LinearLayout container;

    protected CharSequence[] nameArray;

    protected Object[] valueArray;

    /**
     * Index of the checked child, or -1 after a requested default matched no child.
     */
    protected int selectedIndex;

    // 通过 put 保存的键值对
    protected LinkedHashMap<Integer, Integer> valueMap = new LinkedHashMap<Integer, Integer>();

    protected OnCompoundChangeListener compoundChangeListener;

    public BaseGroupButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseGroupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseGroupButton(Context context) {
        super(context);
    }


    public void setItemValue(Object[] array) {
        valueArray = array;
    }

    public void setCompoundChangeListener(OnCompoundChangeListener listener) {
        compoundChangeListener = listener;
    }


    // 单选项的点击事件
    protected OnClickListener clickListener = new OnClickListener() {

        // selectChild returns -1 for a view that is not a child; tapping the button that is
        // already selected rechecks it but sends no callback.
        public void onClick(View view) {
            int item = selectChild(view);
            if (item >= 0 && item != selectedIndex) {
                selectedIndex = item;
                if (compoundChangeListener != null) {
                    compoundChangeListener.onCompoundChange(BaseGroupButton.this, getNameValue(selectedIndex), selectedIndex, resolveCurrentValue());
                }
            }
        }
    };

    /**
     * Checks only the child identical to the given view and unchecks every other child, then
     * returns that child's position or -1.
     */
    protected int selectChild(View child) {
        int item = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            CompoundButton_EX itemView = (CompoundButton_EX) container.getChildAt(i);
            if (child == itemView) {
                itemView.setChecked(true);
                item = i;
            } else {
                itemView.setChecked(false);
            }
        }
        return item;
    }

    /**
     * selectedIndex must be valid for whichever array is used. With valueArray {10, 20} and index
     * 1 the result is 20; with both arrays null it is Integer 1.
     */
    protected Object resolveCurrentValue() {
        return valueArray != null ? valueArray[selectedIndex] : nameArray == null ? Integer.valueOf(selectedIndex) : nameArray[selectedIndex];
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getCurrValue() {
        return resolveCurrentValue();
    }

    public CharSequence getNameValue(int index) {
        if (nameArray != null && index >= 0 && index < nameArray.length) {
            return nameArray[index];
        } else {
            return null;
        }
    }

    public void setDefaultByIndex(int index) {
        // Starts at -1, so an index outside the children leaves every button unchecked and nothing
        // selected.
        selectedIndex = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            CompoundButton_EX itemView = (CompoundButton_EX) container.getChildAt(i);
            if (i == index) {
                itemView.setChecked(true);
                selectedIndex = i;
            } else {
                itemView.setChecked(false);
            }
        }
    }

    public void setDefaultByValue(Object obj) {
        selectedIndex = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            CompoundButton_EX itemView = (CompoundButton_EX) container.getChildAt(i);
            // Matches with obj.equals, so obj must be non-null whenever valueArray has entries,
            // and children beyond valueArray's length are unchecked. With duplicate values every
            // match is checked and selectedIndex ends on the last one.
            if (valueArray != null && valueArray.length > i && obj.equals(valueArray[i])) {
                itemView.setChecked(true);
                selectedIndex = i;
            } else {
                itemView.setChecked(false);
            }
        }
    }


    /**
     * Changes the background of every child whose value equals obj and leaves the others as they
     * are.
     */
    public void updateBgByValue(Object obj, int res) {
        for (int i = 0; i < container.getChildCount(); i++) {
            CompoundButton_EX itemView = (CompoundButton_EX) container.getChildAt(i);
            if (valueArray != null && valueArray.length > i && obj.equals(valueArray[i])) {
                itemView.setBackgroundResourceId(res);
            }
        }
    }

    public void updateBgByIndex(int index, int res) {
        for (int i = 0; i < container.getChildCount(); i++) {
            CompoundButton_EX itemView = (CompoundButton_EX) container.getChildAt(i);
            if (i == index) {
                itemView.setBackgroundResourceId(res);
            }
        }
    }

    /**
     * Relabels the children from nameArray in order. A null or short nameArray throws partway
     * through, which is only logged, leaving the earlier children relabelled.
     */
    public void invalidateChild() {
        try {
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CompoundButton_EX itemView = (CompoundButton_EX) container.getChildAt(i);
                itemView.setText(nameArray[i]);
                itemView.invalidate();
            }
        } catch (Exception e) {
            LOG.I("LOG", "GroupButtonBase invalidateChild error!!!");
        }
    }

    /**
     * A repeated key overwrites the earlier value while keeping its original insertion position.
     */
    public void put(Integer key, int value) {
        valueMap.put(key, value);
    }

    public void show(int index) {
    }

    @Override
    public void setTheme() {
    }
}
