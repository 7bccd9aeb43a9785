/*
 * Keeps process-wide chapter selections in a static map from an edit key to a list of chapter ids,
 * with every access synchronized on that map. It also checks the network before a cartoon action
 * and reports the outcome through NetworkAlertCallback. When the mobile-network alert applies, it
 * shows a dialog whose buttons are routed back to the same callback.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CartoonSelectionManager {

    // 下载 and 批量删除
    private static final LinkedHashMap<String, ArrayList<Integer>> selectedChapters = new LinkedHashMap<String, ArrayList<Integer>>();

    public static final boolean isSelected(String key, int chapid) {
        synchronized (selectedChapters) {
            if (selectedChapters.containsKey(key)) {
                return selectedChapters.get(key).contains(chapid);
            }
            return false;
        }
    }

    public static final ArrayList<Integer> getSelection(String key) {
        synchronized (selectedChapters) {
            // Returns the stored list itself, or null when the key has no selection. Editing the
            // returned list changes the stored selection without taking the lock.
            return selectedChapters.get(key);
        }
    }

    public static final void addSelection(String key, int chapid) {
        synchronized (selectedChapters) {
            if (selectedChapters.containsKey(key)) {
                // Duplicates are not checked: adding the same id twice stores it twice.
                selectedChapters.get(key).add(chapid);
            } else {
                ArrayList<Integer> chapids = new ArrayList<Integer>();
                chapids.add(chapid);
                selectedChapters.put(key, chapids);
            }
        }
    }

    public static final void setSelection(String key, ArrayList<Integer> selection) {
        synchronized (selectedChapters) {
            ArrayList<Integer> chapids;
            if (selectedChapters.containsKey(key)) {
                chapids = selectedChapters.get(key);
            } else {
                chapids = new ArrayList<Integer>();
            }
            // When the stored list is the passed one, clearing it would also empty the source of
            // addAll, so the copy is skipped.
            if (chapids != selection) {
                chapids.clear();
                chapids.addAll(selection);
            }
            // The map ends up holding the caller's list itself, so later changes by the caller
            // show through.
            selectedChapters.put(key, selection);
        }
    }

    public static final void removeSelection(String key, Integer chapid) {
        synchronized (selectedChapters) {
            if (selectedChapters.containsKey(key)) {
                // The Integer parameter selects List.remove(Object), which removes by value rather
                // than by index, and only the first occurrence.
                selectedChapters.get(key).remove(chapid);
            }
        }
    }

    public static final void clearSelection(String key) {
        synchronized (selectedChapters) {
            // After this, isSelected returns false and getSelection returns null for the key.
            selectedChapters.remove(key);
        }
    }

    /**
     * Calls exactly one of onNetworkUnavailable, onMobileNetworkAlert or onNetworkAvailable,
     * synchronously. callback must be non-null for these calls. Only the dialog path can later
     * call the two button methods.
     */
    public static final void showNetworkAlert(Activity ctx, int event, final NetworkAlertCallback callback) {
        int netState = DeviceInfor.getNetType(APP.getAppContext());
        if (netState == -1) {
            callback.onNetworkUnavailable();
            return;
        }
        // onMobileNetworkAlert fires before the dialog and even when ctx is not an ActivityBase;
        // in that case no dialog and no further callback follow.
        if (netState != 3 && CartoonHelper.isNetworkAlertEnabled()) {
            callback.onMobileNetworkAlert();

            if (ctx != null && ctx instanceof ActivityBase) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.cartoon_window_net_alert, null);
                Util.applyAlertDialogCenterMargin(view);
                TextView tvContent = (TextView) view.findViewById(R.id.delete_source_show);
                tvContent.setText(R.string.chapter_net_not_remind);
                CheckBox box = ((CheckBox) view.findViewById(R.id.delete_source_checkbox));
                box.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The selected state is flipped by hand, and CartoonHelper.setNetworkAlertEnabled receives the
                        // state from before the flip.
                        boolean isSelected = v.isSelected();
                        v.setSelected(!isSelected);
                        CartoonHelper.setNetworkAlertEnabled(isSelected);
                    }
                });
                ActivityBase act = (ActivityBase) ctx;
                (act.getAlertDialogController()).setListenerResult(new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int btn, Object msg) {
                        if (callback != null) {
                            // Button value 1 ends with no callback. 11 maps to the left button and
                            // any other value to onAlertOtherButton.
                            if (btn == 1) {
                                return;
                            }
                            boolean isLeft = (btn == 11);
                            if (isLeft)
                                callback.onAlertLeftButton();
                            else {
                                callback.onAlertOtherButton();
                            }
                        }
                    }
                });
                (act.getAlertDialogController()).showDialog(ctx, view, "", event, false, false);
            }
            // Returns so that onNetworkAvailable is not also called on the alert path.
            return;
        }
        callback.onNetworkAvailable();
    }


    public interface NetworkAlertCallback {
        public void onNetworkAvailable();

        public void onNetworkUnavailable();

        public void onMobileNetworkAlert();

        public void onAlertOtherButton();

        public void onAlertLeftButton();
    }

    /**
     * These two keys are the string keys used for the selection map.
     */
    public static final String DOWNLOAD_EDIT_KEY = "Cartoon_Download_Edit";

    public static final String CHAPTER_EDIT_KEY = "Cartoon_Chapter_Edit";
}
