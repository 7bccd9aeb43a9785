/*
 * Builds a two-entry popup menu view, import and phone, and reports taps to a NameMenuListener.
 * The caller sets labels and a listener and then calls createView. createView inflates a day or
 * night layout, applies the labels and tints the entry that matches sortType with the theme's red
 * color.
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

public class LocalBookNameMenu {

    public interface NameMenuListener {
        public void onImport();

        public void onPhone();
    }

    private Context context;
    private ViewGroup menuView;
    /**
     * Picks the highlighted entry: 1 highlights the phone entry, and 0 or any other value
     * highlights the import entry.
     */
    private int sortType;

    private TextView importView;
    private TextView phoneView;

    private String[] labels;

    private NameMenuListener listener;

    public void setListener(NameMenuListener listener) {
        this.listener = listener;
    }

    public LocalBookNameMenu(Context context, int sortType) {
        super();
        this.context = context;
        this.sortType = sortType;
    }

    public ViewGroup createView() {
        boolean mEnableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        // The night flag is read on each call, so a view created before a mode switch keeps the
        // old layout and color until createView runs again.
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(mEnableNight ? R.layout.localbook_name_menu_night : R.layout.localbook_name_menu, null);
        importView = (TextView) menuView.findViewById(R.id.localbook_menu_name_import);
        phoneView = (TextView) menuView.findViewById(R.id.localbook_menu_name_phone);

        importView.setOnClickListener(clickListener);
        phoneView.setOnClickListener(clickListener);

        // Labels take effect only if setLabels ran before createView and holds at least two
        // strings; otherwise the texts from the layout stay.
        if (labels != null && labels.length >= 2) {
            importView.setText(labels[0]);
            phoneView.setText(labels[1]);
        }

        TextView tab;
        switch (sortType) {
            case 1:
                tab = phoneView;
                break;
            case 0:
            default:
                tab = importView;
                break;
        }

        tab.setTextColor(ThemeManager.getInstance().getColor((mEnableNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color)));

        return menuView;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatch goes by resource id, and the listener is called without a null check, so
            // setListener must have been called before the view can be tapped.
            switch (v.getId()) {
                case R.id.localbook_menu_name_import:
                    listener.onImport();
                    break;
                case R.id.localbook_menu_name_phone:
                    listener.onPhone();
                    break;
            }
        }
    };
}
