/*
 * Builds a three-entry sort menu (time, name, size) and forwards taps to a SortMenuListener.
 * Callers run setLabels and setListener first, then createView. createView inflates the day or
 * night layout and wires one shared click handler to all three entries. It then overrides their
 * texts and marks the current sort entry in red.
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

public class LocalBookSortMenu {

    public interface SortMenuListener {
        public void onTimeSort();

        public void onNameSort();

        public void onSizeSort();
    }

    private Context context;
    private ViewGroup menuView;
    private int sortType;// 当前排序按钮（0按时间，1按文件名，2按文件大小）

    /* 三个tab按钮 */
    private TextView timeView;
    private TextView nameView;
    private TextView sizeView;

    private String[] labels;

    private SortMenuListener listener;

    public void setListener(SortMenuListener listener) {
        this.listener = listener;
    }

    /**
     * The second argument is stored as sortType; values other than 1 or 2 end up highlighting the
     * time entry.
     */
    public LocalBookSortMenu(Context context, int sortTypesetSortButton) {
        super();
        this.context = context;
        this.sortType = sortTypesetSortButton;
    }

    public ViewGroup createView() {
        boolean mEnableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        // The night-mode flag read just above picks the layout here and also the highlight color
        // below, so the two always match.
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(mEnableNight ? R.layout.localbook_sort_menu_night : R.layout.localbook_sort_menu, null);
        timeView = (TextView) menuView.findViewById(R.id.localbook_menu_time);
        nameView = (TextView) menuView.findViewById(R.id.localbook_menu_name);
        sizeView = (TextView) menuView.findViewById(R.id.localbook_menu_size);

        timeView.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        sizeView.setOnClickListener(clickListener);

        // With fewer than three labels all three entries keep their layout texts; there is no
        // partial override.
        if (labels != null && labels.length >= 3) {
            timeView.setText(labels[0]);
            nameView.setText(labels[1]);
            sizeView.setText(labels[2]);
        }

        TextView tab;
        switch (sortType) {
            case 1:
                tab = nameView;
                break;
            case 2:
                tab = sizeView;
                break;
            case 0:
            default:
                tab = timeView;
                break;
        }

        tab.setTextColor(ThemeManager.getInstance().getColor((mEnableNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color)));// 标红当前排序方式

        return menuView;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each entry's view id maps to one listener method, and the listener has to be set
            // before any tap. The menu never changes its own highlight on tap, so showing a new
            // sort needs a new view created with that sortType.
            switch (v.getId()) {
                case R.id.localbook_menu_time:
                    listener.onTimeSort();
                    break;
                case R.id.localbook_menu_name:
                    listener.onNameSort();
                    break;
                case R.id.localbook_menu_size:
                    listener.onSizeSort();
                    break;
            }
        }
    };
}
