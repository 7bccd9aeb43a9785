/*
 * Turns a map of item id to label into a single-choice list that can be shown in a ZYDialog or in
 * a support AlertDialog. buildItems fixes the row order and ids. ListAdapter draws each row from
 * the shared items, selectedPosition, disabledPosition and style fields, and the setters change
 * those fields and call notifyDataSetChanged to redraw. Clicks report the row position together
 * with the map key as item id, while the disabled row takes its own click. The AlertDialog built
 * last is remembered so tryDimissAlertDialog can close it.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.SmoothCheckBox;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * 列表工具类
 */
public class ListDialogHelper
{

    private ListView listView;

    private ListAdapter adapter;

    private ArrayList<ItemView> items;

    /**
     * Background layout of the row inflated most recently by getView, overwritten on every call.
     */
    RelativeLayout rootLayout;

    /**
     * Row position, not map key; -1 means no row is selected. The selected row gets the accent
     * text colour and, in check style, the check mark.
     */
    private int selectedPosition = -1;// 当前选中的节点

    /**
     * Only one row at a time can be disabled; -1 disables none.
     */
    private int disabledPosition = -1;// 当前设置灰色的节点

    // 0表示纯文字，1表示文字带选中标记
    public static final int STYLE_TEXT_ONLY = 0;

    public static final int STYLE_TEXT_CHECK_VIEW = 1;

    /**
     * One of the two STYLE_ constants; setStyle enforces the range.
     */
    private int style;

    /**
     * Last dialog from buildDialogSys, set back to null on dismiss.
     */
    private AlertDialog alertDialog = null;


    /**
     * When map is null, items stays null, the list shows no rows and selectedPosition stays -1
     * whatever currentPosition is.
     */
    public ListDialogHelper(Context context, Map<Integer, String> map, int currentPosition)
    {
        if (map != null)
            items = buildItems(map, currentPosition);

        style = STYLE_TEXT_ONLY;

        init();
    }

    public ListDialogHelper(Map<Integer, String> map, int currentPosition)
    {

        if (map != null)
            items = buildItems(map, currentPosition);

        style = STYLE_TEXT_ONLY;

        init();
    }

    public ListDialogHelper(Context context, Map<Integer, String> map)
    {
        this(context, map, -1);
    }

    public ListDialogHelper(Map<Integer, String> map)
    {
        this(map, -1);
    }
    
    
    /**
     * Values outside 0..1 throw, for example 2. The adapter is already present because every
     * constructor runs init.
     */
    public void setStyle(int style)
    {
        if (style < STYLE_TEXT_ONLY || style > STYLE_TEXT_CHECK_VIEW)
        {
            throw new RuntimeException("style must be " + STYLE_TEXT_ONLY + ", " + STYLE_TEXT_CHECK_VIEW);
        }

        this.style = style;

        adapter.notifyDataSetChanged();
    }

    public void init()
    {
        // List and rows are created from the application context, and both dialog builders reuse
        // this one ListView and adapter.
        listView = new ListView(APP.getAppContext());

        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        listView.setDividerHeight(0);
        listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        // Tags the list so ZYDialog forwards item clicks to the OnZYItemClickListener given to
        // buildDialog.
        ZYDialog.setTagOnZYItemClick(listView);
    }

    /**
     * Redraws only when the selection actually changes, while setSelectPosition always redraws.
     */
    public void updateView(int position)
    {
        if (this.selectedPosition != position)
        {
            this.selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectPosition(int position)
    {
        this.selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    public void setUnEnbalePosition(int position)
    {
        this.disabledPosition = position;
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取选中项
     * @return
     */
    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    /**
     * 返回被模态的view
     * 
     * @return
     */
    public ListView getView()
    {
        return listView;
    }

    /**
     * Rows follow the key set's iteration order. For a map iterating as {3:"A", 7:"B"}, row 0 is
     * "A" with id 3 and row 1 is "B" with id 7; a HashMap gives no fixed order. This method also
     * stores currentPosition as the selection.
     */
    private ArrayList<ItemView> buildItems(Map<Integer, String> map, int currentPosition)
    {
        int size = map.size();
        ArrayList<ItemView> list = new ArrayList<ItemView>();
        Object[] os = map.keySet().toArray();
        for (int i = 0; i < size; i++)
        {
            Integer id = (Integer) os[i];
            list.add(new ItemView((Integer) os[i], map.get(id)));
        }
        selectedPosition = currentPosition;
        return list;
    }

    /**
     * One row: the label plus the map key used as its item id; the one-argument form uses id 0.
     */
    private class ItemView
    {
        private String text;

        private Integer itemId;

        ItemView(String text)
        {
            this(0, text);
        }

        ItemView(Integer itemId, String text)
        {
            this.itemId = itemId;
            this.text = text;
        }
    }

    private class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            if (items != null)
            {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Falls back to the position when there is no item, so a null list still yields an id.
            if (items == null || items.get(position) == null)
                return position;
            return items.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each call inflates a fresh row and ignores convertView, so no state carries over
            // from a recycled row.
            View view = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_list_item, parent, false);
            rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            TextView content = (TextView) view.findViewById(R.id.tv_content);
            SmoothCheckBox checkView = (SmoothCheckBox) view.findViewById(R.id.sc_check);
            View lineView = view.findViewById(R.id.view_line);
            
            boolean available = (position != disabledPosition);
            Drawable drawable = null;
            
            // Shape by count: a single row gets the fully rounded rectangle; with more rows the
            // first and last get top and bottom shapes and the middle rows a plain background;
            // with no rows none applies.
            if (getCount() == 1)
            {
                drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle);
            }
            else if (getCount() > 1)
            {
                if (position == 0)
                {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_top_rectangle);
                }
                else if (position == getCount() - 1)
                {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bottom_rectangle);
                }
                else
                {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bg);
                }
            }
            
            // A disabled row always gets the plain rectangle, replacing the position-based shape.
            if(!available)
            {
                drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle_normal);
            }
            
            rootLayout.setBackgroundDrawable(drawable);

            {
                content.setText(items.get(position).text);
            }
            
            switch (style)
            {
                case STYLE_TEXT_ONLY:
                    checkView.setVisibility(View.GONE);
                    break;

                // Only the selected row is made visible and animated to checked; other rows are
                // set unchecked and keep the layout's visibility.
                case STYLE_TEXT_CHECK_VIEW:
                    {
                        if (selectedPosition == position)
                        {
                            checkView.setVisibility(View.VISIBLE);
                            checkView.setChecked(true, true);
                        }
                        else
                        {
                            checkView.setChecked(false, true);
                        }
                    }

                    break;
            }
            
            // The last row hides its separator but keeps its space, since INVISIBLE still takes
            // part in layout.
            if(position == getCount()-1)
            {
                lineView.setVisibility(View.INVISIBLE);
            }
            else
            {
                lineView.setVisibility(View.VISIBLE);
            }

            // Disabled grey wins over selection; otherwise the selected row gets the accent colour
            // and the other rows the secondary colour.
            if (available)
            {
                if (selectedPosition == position)
                    content.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                else
                    content.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            }
            else
            {
                content.setTextColor(APP.getResources().getColor(R.color.color_ffcbcbcb));
            }

            // 不可用的项自己消费点击，不触发列表的条目点击
            view.setClickable(!available);

            return view;
        }
    }

    /**
     * Builds a centered, rounded ZYDialog whose content is this helper's ListView; item clicks
     * reach listener through the tag set in init.
     */
    public ZYDialog buildDialog(Context context, OnZYItemClickListener listener)
    {
        return ZYDialog.newDialog(context).setBackgroundResource(R.drawable.dialog_rectange_background)
                .setGravity(Gravity.CENTER).setRadius(context.getResources().getDimension(R.dimen.dialog_circle_radius))
                .setContent(getView()).setOnZYItemClickListener(listener).create();
    }
    
    public AlertDialog buildDialogSys(final Context context, final OnZYItemClickListener listener)
    {
        return buildDialogSys(context,listener,null);
    }
    
    /**
     * Uses the same adapter as the ListView, so setStyle and selection changes also redraw this
     * dialog.
     */
    public AlertDialog buildDialogSys(final Context context, final OnZYItemClickListener listener, DialogInterface.OnDismissListener dismissListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Forwards a click as the position plus the item's map key; the dialog argument is
                // null and the row view is taken by child index from the dialog's own list.
                listener.onItemClick(null, alertDialog.getListView(), alertDialog.getListView().getChildAt(which), which, (int)adapter.getItemId(which));
            } 
        });
        
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialog)
            {
                // Night-mode and screen settings are applied on show, once the dialog's window and
                // views exist.
                AlertDialogController.buildAlertNight(alertDialog);
                AlertDialogController.buildAlertScreen(alertDialog);
            }
            });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                // The caller's dismiss listener runs first. Then the reference is dropped, so
                // tryDimissAlertDialog no longer sees the closed dialog, and message 920008 is
                // posted through APP with a 250 ms delay.
                if(dismissListener != null)
                    dismissListener.onDismiss(dialog);
                
                alertDialog = null;
                APP.sendEmptyMessage(920008, 250L);
            }
        });
        
        return alertDialog;
    }
    
    /**
     * Closes only a dialog from buildDialogSys that is still showing; otherwise it does nothing.
     */
    public void tryDimissAlertDialog()
    {
        if(alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
    }

}
