/*
 * Builds a small popup menu of sort options from a layout, shows three or four labelled entries,
 * colours the selected one red and forwards taps to a listener. Callers set the texts, selected
 * index and callback before use, because createView reads menuTexts and selectedIndex when it runs
 * and the click handler calls the callback directly. The night-mode flag from the general config
 * picks both the background shadow and the highlight colour at creation time, so a later mode
 * change needs a fresh createView.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

public class CloudBookSortMenu {

    /**
     * One method per entry, matched to the entry's position in the menu; the fourth is only
     * reachable when a fourth text was supplied.
     */
    public interface OnMenuClickListener {
        void onMenu1Clicked();

        void onMenu2Clicked();

        void onMenu3Clicked();

        void onMenu4Clicked();
    }

    private ViewGroup menuView;
    private TextView menuItem1;
    private TextView menuItem2;
    private TextView menuItem3;
    private TextView menuItem4;

    private Context context;
    private OnMenuClickListener callback;
    /**
     * Zero-based position of the highlighted entry; values outside 0 to 3 highlight the first
     * entry.
     */
    private int selectedIndex;
    /**
     * Labels in menu order; with fewer than three the layout keeps its own texts, and four or more
     * also add the fourth entry.
     */
    private String[] menuTexts;

    public CloudBookSortMenu(Context context, int selectTab) {
        this.context = context;
        selectedIndex = selectTab;
    }

    public void setCallback(OnMenuClickListener callback) {
        this.callback = callback;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public ViewGroup createView() {
        // Each call inflates a new view and rebinds the item fields to it.
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cloudbook_sort_menu, null);

        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            menuView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            menuView.setBackgroundResource(R.drawable.pop_list_shadow);
        }

        menuItem1 = (TextView) menuView.findViewById(R.id.cloud_book_menu_1);
        menuItem2 = (TextView) menuView.findViewById(R.id.cloud_book_menu_2);
        menuItem3 = (TextView) menuView.findViewById(R.id.cloud_book_menu_3);

        menuItem1.setOnClickListener(clickListener);
        menuItem2.setOnClickListener(clickListener);
        menuItem3.setOnClickListener(clickListener);

        if (menuTexts != null && menuTexts.length >= 3) {
            menuItem1.setText(menuTexts[0]);
            menuItem2.setText(menuTexts[1]);
            menuItem3.setText(menuTexts[2]);
        }

        // The fourth entry stays as the layout leaves it unless at least four texts exist; only
        // then is it made visible, wired and labelled.
        if ((menuTexts != null && menuTexts.length >= 4)) {
            menuItem4 = (TextView) menuView.findViewById(R.id.cloud_book_menu_4);
            menuItem4.setVisibility(View.VISIBLE);
            menuItem4.setOnClickListener(clickListener);
            menuItem4.setText(menuTexts[3]);
        }

        TextView selectItem = null;
        switch (selectedIndex) {
            case 0:
                selectItem = menuItem1;
                break;
            case 1:
                selectItem = menuItem2;
                break;
            case 2:
                selectItem = menuItem3;
                break;
            case 3:
                selectItem = menuItem4;
                break;
            // Any other index, for example 7, falls back to highlighting the first entry.
            default:
                selectItem = menuItem1;
                break;
        }

        selectItem.setTextColor(ThemeManager.getInstance()
                .getColor(
                        ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.theme_red_font_night_color
                                : R.color.theme_red_font_color));

        return menuView;
    }

    /**
     * Shared by every entry and dispatched on the tapped view's id; callback must be set before
     * any tap, since it is called without a null check.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cloud_book_menu_1:
                    callback.onMenu1Clicked();
                    break;
                case R.id.cloud_book_menu_2:
                    callback.onMenu2Clicked();
                    break;
                case R.id.cloud_book_menu_3:
                    callback.onMenu3Clicked();
                    break;
                case R.id.cloud_book_menu_4:
                    callback.onMenu4Clicked();
                    break;
                default:
                    break;
            }
        }
    };

    public void setMenuTexts(String[] texts) {
        menuTexts = texts;
    }
}
