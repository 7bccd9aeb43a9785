/*
 * Shows short messages centered on screen through one shared ToastCompat, created lazily with a
 * custom view inflated from R.layout.toast. Each call reuses that toast, replaces the text of the
 * view's first child, picks the text color from the night-mode setting and shows the toast again.
 * Failures inside show and showSpanned are logged rather than thrown.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import toast.ToastCompat;

public class ToastManager {

    /**
     * Shared by all calls; each message rewrites this one toast's view instead of making a new
     * toast.
     */
    private static ToastCompat toast;

    public static void show(String Content) {
        try {
            if (toast == null) {
                createToast();
            }
            // Relies on the inflated layout being a LinearLayout whose first child is a TextView;
            // otherwise the cast throws and the catch below only logs it.
            LinearLayout layout = (LinearLayout) toast.getView();
            TextView tv = (TextView) layout.getChildAt(0);
            tv.setText(Content);
            // Night mode uses the secondary text color and day mode the primary one.
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                tv.setTextColor(layout.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                tv.setTextColor(layout.getResources().getColor(R.color.color_dark_text_primary));
            }
            toast.show();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    public static void showSpanned(Spanned Content) {
        try {
            if (toast == null) {
                createToast();
            }
            LinearLayout layout = (LinearLayout) toast.getView();
            TextView tv = (TextView) layout.getChildAt(0);
            tv.setText(Content);
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                tv.setTextColor(layout.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                tv.setTextColor(layout.getResources().getColor(R.color.color_dark_text_primary));
            }

            toast.show();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * The string is resolved outside any try block, so a bad resource id throws to the caller.
     */
    public static void showResource(int resourceId) {
        show(APP.getString(resourceId));
    }

    @SuppressLint("ShowToast")
    private static void createToast() {
        // The null check is repeated under the class lock, so callers racing past the first check
        // create only one toast.
        synchronized (ToastManager.class) {
            if (toast == null) {
                //再生新的Toast
                toast = ToastCompat.makeText(APP.getAppContext(),
                        "", Toast.LENGTH_SHORT);
                // Centered with a 50 dp downward offset, converted to pixels.
                toast.setGravity(Gravity.CENTER, 0,
                        Util.dipToPixel(APP.getResources(), 50));
                LayoutInflater inflate = (LayoutInflater) APP.getAppContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout v = (LinearLayout) inflate.inflate(R.layout.toast, null);
                toast.setView(v);
            }
        }
    }
}
