/*
 * A mutable model of one category: its type bit and name are fixed, while its selected flag, its
 * paging offset and each Option's selected flag change as the user clicks.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * 一类阅读偏好 (type 为分类位: 1 男生, 2 女生, 4 出版, 8 漫画, 16 有声) 与它的选项;
 * offset 是选项分页时上次显示到的位置
 */
public class PrefItem {
    private final int type;
    private final String name;
    private boolean state;
    private final List<Option> options = new ArrayList<Option>();
    private int offset;

    /**
     * Options keep the order of optionNames, and duplicate names give separate Option objects.
     */
    public PrefItem(int type, String name, String[] optionNames) {
        this.type = type;
        this.name = name;
        for (String optionName : optionNames) {
            options.add(new Option(optionName));
        }
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** 这一类是否选中 */
    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /**
     * Returns the list itself, so changes made through it change this item.
     */
    public List<Option> getOptions() {
        return options;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * One option of a category; its selected flag is independent of the category's own state.
     */
    public static class Option {
        private final String name;
        private boolean selected;

        Option(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
