/*
 * Popup menu that shows MenuItem names in a ListView it builds itself. It fades in over 200 ms
 * next to an anchor and fades out over 200 ms before really closing. Every constructor calls
 * initView, so the list and adapter exist before setMenuItems or any show method runs. The adapter
 * reads menuItems directly and showAt uses its count for vertical placement, so items need to be
 * set before showing. Picking a row hands the click to the caller's listener and then dismisses
 * the popup.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * POP弹出框
 */
public class ZYMenuPopWindow extends PopupWindow {
    public static final int DEFAULT_MARGIN = Util.dipToPixel2(APP.getAppContext(), 30);

    private View anchorView;

    private ArrayList<MenuItem> menuItems;
    /**
     * Row position shown in the accent color; -1 highlights no row.
     */
    private int highlightIndex = -1;
    /**
     * Row position shown grey and kept from item clicks; -1 disables no row.
     */
    private int disabledIndex = -1;

    private RelativeLayout container;
    private ListView listView;
    private BaseAdapter adapter;
    private Context context;

    public ZYMenuPopWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        initView();
    }

    public ZYMenuPopWindow(View contentView) {
        super(contentView);
        initView();
    }

    public ZYMenuPopWindow(Context context) {
        super(context);
        initView();
    }

    public ZYMenuPopWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ZYMenuPopWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        initView();
    }

    public ZYMenuPopWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        initView();
    }

    public ZYMenuPopWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public void setMenuItems(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void show(View anchor) {
        showAt(anchor, Gravity.LEFT | Gravity.TOP, 14, 0);
    }

    public void showWithGravity(View anchor, int gravity) {
        showAt(anchor, gravity, 14, 0);
    }

    public void showWithOffsets(View anchor, int offsetX, int offsetY) {
        showAt(anchor, Gravity.LEFT | Gravity.TOP, offsetX, offsetY);
    }

    public void showAt(View anchor, int gravity, int x, int y) {
        this.anchorView = anchor;
        Rect rect = new Rect();
        anchor.getGlobalVisibleRect(rect);


        // Moves the popup left by its own width when it would reach into the anchor's right
        // margin. For example, with anchor width 1000, margin 90 and popup width 400, x = 14 stays
        // (414 < 910) and x = 600 becomes 200 (1000 >= 910).
        if (getWidth() + x >= (anchor.getWidth() - DEFAULT_MARGIN)) {
            x = x - getWidth();
        }

        int DEFAULT_ITEM_HEIGHT = APP.getResources().getDimensionPixelSize(R.dimen.pop_list_item_height);
        // Tries to place the popup above y by the list's full height plus the margin. With margin
        // 90 and three 120-pixel rows, y = 1500 gives 1050, while y = 0 gives -450, so the
        // fallback places it at 0 + 45.
        int pTmpY = y - DEFAULT_MARGIN - adapter.getCount() * DEFAULT_ITEM_HEIGHT;
        if (pTmpY <= 0) {
            pTmpY = y + (DEFAULT_MARGIN / 2);
        }

        try {
            super.showAtLocation(anchor, gravity, x, pTmpY);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(200);
            getContentView().startAnimation(animation);
            // The anchor shows as selected while the menu is open; dismiss clears this.
            this.anchorView.setSelected(true);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * PopupWindow's own dismiss removes the window at once, so it is delayed 200 ms to let the
     * fade-out play.
     */
    @Override
    public void dismiss() {
        getContentView().clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(200);
        getContentView().startAnimation(animation);
        if (anchorView != null) {
            anchorView.setSelected(false);
        }
        Handler handler = IreaderApplication.getInstance().getHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no activity is current or it is finishing, super.dismiss is never called for
                // this request.
                if (APP.getCurrActivity() != null && !APP.getCurrActivity().isFinishing()) {
                    ZYMenuPopWindow.super.dismiss();
                }
            }
        }, 200);
    }

    public void initView() {
        // A non-null background lets outside touches dismiss the popup on older platform versions.
        setBackgroundDrawable(new BitmapDrawable());
        listView = new ListView(APP.getAppContext());
        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.drawable.pop_list_shadow_neight : R.drawable.pop_list_shadow);
        listView.setVerticalScrollBarEnabled(false);
        // Replaces any content view given to a constructor with the list.
        setContentView(listView);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The caller's listener runs first, then the popup closes.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                dismiss();
            }
        });
    }

    /**
     * Takes a color resource id, not a color value.
     */
    public void setBackgroundColorRes(int color) {
        if (listView != null) {
            listView.setBackgroundColor(APP.getAppContext().getResources().getColor(color));
        }
    }

    public void setListWidth(int width) {
        if (listView != null) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The width argument is in dp and is converted to pixels here.
            params.width = Util.dipToPixel(APP.getAppContext(), width);
            listView.setLayoutParams(params);
        }
    }

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems == null ? 0 : menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems != null ? menuItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to the position when the list or the entry is null.
            if (menuItems == null || menuItems.get(position) == null)
                return position;
            return menuItems.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
            View layout = inflater.inflate(R.layout.pop_menu_list_item, parent, false);
            TextView textView = (TextView) layout.findViewById(R.id.tv_content);
            boolean enabled = position != disabledIndex;
            textView.setText(menuItems.get(position).mName);
            if (enabled) {
                if (highlightIndex == position) {
                    textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                } else {
                    textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                }
            } else {
                textView.setTextColor(APP.getResources().getColor(R.color.color_ffcbcbcb));
            }
            // Clickable row views consume their own touches, so a disabled row never reaches the
            // ListView's item-click listener, while enabled rows, left unclickable, do.
            layout.setClickable(!enabled);
            return layout;
        }
    }
}
