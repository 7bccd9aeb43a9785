/*
 * BookShelfMenuHelper inflates a bookshelf menu with three buttons and sends their clicks to one
 * BottomClickListener. getRootView reads the night setting on each call, inflates a fresh day or
 * night layout, and rebinds the three button fields to it. Each button carries an Integer tag, and
 * the receiver tells them apart by that tag because every click goes through the same shared
 * listener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.callback.BottomClickListener;

public class BookShelfMenuHelper {
    private LinearLayout rootView;
    private Context context;
    private BottomClickListener bottomClickListener;

    private TextView wifiButton, localButton, cloudButton;

    public BookShelfMenuHelper(Context context) {
        this.context = context;
    }

    public ViewGroup getRootView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The night flag is read on every call, so calling this again after a theme change builds
        // a matching new root.
        int layoutId = (ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.bookshelf_menu_night : R.layout.bookshelf_menu);
        rootView = (LinearLayout) inflater.inflate(layoutId, null);

        wifiButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_wifi);
        // The tag is the only thing the click receiver can use to tell the three buttons apart,
        // since they share one listener.
        wifiButton.setTag(Integer.valueOf(8));
        wifiButton.setOnClickListener(clickListener);

        localButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_local);
        localButton.setTag(Integer.valueOf(9));
        localButton.setOnClickListener(clickListener);

        cloudButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_cloud);
        cloudButton.setTag(Integer.valueOf(10));
        cloudButton.setOnClickListener(clickListener);
        return rootView;
    }

    public void setIBottomClickListener(BottomClickListener bottomClickListener) {
        this.bottomClickListener = bottomClickListener;
    }

    /**
     * The listener field is read at click time, so it can be set after getRootView. Clicks before
     * it is set are ignored.
     */
    private android.view.View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bottomClickListener != null) {
                bottomClickListener.onBottomClick(v);
            }
        }
    };
}
