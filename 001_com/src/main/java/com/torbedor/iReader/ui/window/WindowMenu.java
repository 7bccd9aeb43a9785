/*
 * Lays menu items out in a grid of rows with `columns` cells each (4 by default). Each row is a
 * NightShadowLinearLayout added to the window's bottom area. Each cell is inflated from menu_item
 * and gets the item's text, icon, visibility and an accessibility description. On a tap, the
 * day/night toggle item flips its own icon and label in place, the previous/next chapter items
 * leave the menu open, and any other item closes it. The IWindowMenu listener is called afterwards
 * in every case. setMenus must be called before build(), which reads the list without a null
 * check.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_EX_TH;

import java.util.ArrayList;

public class WindowMenu extends WindowBase {

    private ArrayList<MenuItem> menuItems;
    /**
     * Must be positive, because build() divides by it. Set it before build() for it to have any
     * effect.
     */
    private int columns = 4;

    private IWindowMenu menuListener;

    /**
     * Shared by createItemView, which picks the toggle item's label and icon, and by the click
     * handler, which flips it. setEnableNightMode sets its starting value.
     */
    private boolean nightMode;

    public WindowMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowMenu(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void build(int theme) {
        super.build(theme);
        enableAnimation();
        // This single params object is reused for both the rows and their cells. Weight 1 spreads
        // the cells evenly across a row, and the height is the 75 dimension.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.height = (int) getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);
        // 计算一共能分多少行
        int size = menuItems.size();
        int row = (menuItems.size() / columns);
        // Ceiling division. For example, 10 items in 4 columns gives 2 with remainder 2, so 3
        // rows.
        row = menuItems.size() % columns == 0 ? row : row + 1;
        int padding = APP.getResources().getDimensionPixelSize(R.dimen.dp_20);
        for (int i = 0; i < row; ++i) {
            LinearLayout buttomLayout = new NightShadowLinearLayout(getContext());
            buttomLayout.setLayoutParams(lp);
            buttomLayout.setPadding(padding, 0, padding, 0);
            buttomLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Cell j belongs to row j / columns. With 10 items, the third row covers j = 8..11 but
            // stops at 9.
            for (int j = i * columns; j < (i + 1) * (columns) && j < size; ++j) {
                // The list must not hold nulls. createItemView returns null for them, and the next
                // line uses the result directly.
                View v = createItemView(menuItems.get(j));
                // The view id is the item's list index, replacing any id from the layout.
                v.setId(j);
                v.setOnClickListener(itemClickListener);
                buttomLayout.addView(v, lp);
            }
            addButtom(buttomLayout);
        }
    }

    public void setCol(int col) {
        this.columns = col;
    }

    private OnClickListener itemClickListener = new OnClickListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            // 当点击的是夜间模式时修改图标
            if (item.mId == 14) {
                nightMode = !nightMode;
                ViewGroup vg = ((ViewGroup) v);
                vg.getChildAt(0).setBackgroundResource(nightMode ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
                ((TextView) vg.getChildAt(1)).setText(nightMode ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);
            } else if (item.mId != 12
                    && item.mId != 11) {
                close();
            }
            if (menuListener != null) {
                menuListener.onClickItem(item, v);
            }
        }
    };

    public void setMenus(ArrayList<MenuItem> items) {
        menuItems = items;
    }

    public void setIWindowMenu(IWindowMenu menulistener) {
        menuListener = menulistener;
    }

    private View createItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        linearLayout.setGravity(Gravity.CENTER);
        TextView tvName = (TextView) linearLayout.findViewById(R.id.menu_item_text);
        ImageView_EX_TH image = (ImageView_EX_TH) linearLayout.findViewById(R.id.menu_item_image);
        // 当是夜间模式时设置正确的文字及图标
        if (item.mId == 14) {
            if (!nightMode) {// 为初始化时或夜间模式改为日间模式 图标文字为夜间模式
                item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                item.mImageId = R.drawable.menu_night_icon;
            } else if (nightMode) {// 为初始化时或日间模式改为夜间模式 图标文字为日间模式
                item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                item.mImageId = R.drawable.menu_day_icon;
            }
        }
        // The dark primary text colour applies only when night reading is enabled in the global
        // config. Otherwise the layout's own colour stays.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            tvName.setTextColor(APP.getResources().getColor(R.color.color_dark_text_primary));
        }

        tvName.setText(item.mName);
        image.setBackgroundResource(item.mImageId);
        linearLayout.setTag(item);
        // mVISIBLE is passed straight to setVisibility, so it must be VISIBLE, INVISIBLE or GONE.
        linearLayout.setVisibility(item.mVISIBLE);
        applyContentDesc(linearLayout, item);
        return linearLayout;
    }

    private void applyContentDesc(View view, MenuItem item) {
        // Ids not listed here get no content description. For id 9, the label depends on the
        // current screen direction, where 0 selects the horizontal one.
        switch (item.mId) {
            case 7:
                Util.setContentDesc(view, "settings_button");
                break;
            case 5:
                Util.setContentDesc(view, "catalogue_button");
                break;
            case 10:
                Util.setContentDesc(view, "back_home_button");
                break;
            case 3:
                Util.setContentDesc(view, "brightness_button");
                break;
            case 9:
                Util.setContentDesc(view, ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0
                        ? "horizontal_screen_button" : "vertical_screen_button");
                break;
            case 13: // 缩放
                Util.setContentDesc(view, "scale_button");
                break;
            case 11:
                Util.setContentDesc(view, "pre_chapter_button");
                break;
            case 12:
                Util.setContentDesc(view, "next_chapter_button");
                break;
        }

    }

    public void setEnableNightMode(boolean enableNightMode) {
        nightMode = enableNightMode;
    }

}
