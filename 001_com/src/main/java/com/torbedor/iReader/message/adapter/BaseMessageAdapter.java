/*
 * Shared base for message list adapters backed by a list of string-keyed maps. getView reuses the
 * given row or inflates the layout, then calls initViewHolder and bindView in that order, so
 * subclasses set up widgets before filling them. It also holds a selection-mode flag and an item
 * click listener that subclasses read while binding.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public abstract class BaseMessageAdapter extends BaseAdapter {
    /**
     * items 消息内容
     */
    private List<? extends Map<String, ?>> items;

    private int layoutResId;

    private LayoutInflater inflater;

    /**
     * Package-private so subclasses can call it from row click handlers; it may be null.
     */
    ItemClickListener listener;

    public boolean selectionMode; // 是否是删除选择模式

    /**
     * @param resId 条目布局
     */
    public BaseMessageAdapter(Context context, List<? extends Map<String, ?>> items, int resId) {
        this.items = items;
        this.layoutResId = resId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set; otherwise the position must be in range.
        return (items == null) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return prepareView(position, convertView, parent, layoutResId);
    }

    public List<? extends Map<String, ?>> getItems() {
        return items;
    }

    /**
     * Replaces the reference only; notifyDataSetChanged is still needed for the list to redraw.
     */
    public void setItems(List<? extends Map<String, ?>> items) {
        this.items = items;
    }

    public abstract void initViewHolder(View view);

    public abstract void bindView(int position, View view);

    /** 文本全为空格时隐藏控件 */
    public boolean hideIfBlank(TextView tv) {
        if (tv == null)
            return true;
        String value = tv.getText().toString();
        int length = value.length();
        int size = 0;
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) == ' ') {
                size++;
            }
        }
        if (size == length) {
            tv.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private View prepareView(int position, View convertView, ViewGroup parent, int resId) {
        View view = null;
        // A null convertView means there is no row to reuse, so a new one is inflated with no
        // parent.
        if (convertView == null) {
            view = inflater.inflate(resId, null);
        } else {
            view = convertView;
        }

        initViewHolder(view);
        bindView(position, view);
        return view;
    }

    /** 设置消息模式 */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /** CheckBox点击事件接口回调 */
    public interface ItemClickListener {
        public void onItemClick(int position);
    }

    /** 回调接口注册 */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
