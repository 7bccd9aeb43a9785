/*
 * Shows, at most once per arming, an alert offering to open the system date settings, and only
 * over the main tab when it is the sole fragment in the cover stack. show filters on the canShow
 * flag, the stored never-show choice and the fragment stack, then posts showDialog to the UI
 * thread. showDialog runs more checks, builds the dialog from a layout with a never-show checkbox,
 * wires footer and dismiss callbacks into the current activity's dialog controller and logs an
 * exposure. State lives in static fields shared by all callers: canShow gates show and is cleared
 * on display, and isShowing tracks visibility until dismissal.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import app.presenter.PresenterManager;

public class PhoneTimeTipHelper {

    /**
     * Preference key for the never-show-again choice; the dialog's checkbox writes it on every
     * toggle and show reads it.
     */
    public static final String PREF_NEVER_SHOW_KEY = "phone_time_tip_never";
    /**
     * Arming flag: show returns at once while it is false, and showDialog clears it after each
     * display, so each arming yields at most one dialog through show; nothing in this class sets
     * it to true.
     */
    public static boolean canShow = false;
    /**
     * True from the moment showDialog displays the dialog until the controller's dismiss callback
     * runs.
     */
    public static boolean isShowing = false;

    public static void show(final BaseFragment fragment){
        if (!canShow){
            return;
        }

        boolean never = SPHelperTemp.getInstance().getBoolean(PREF_NEVER_SHOW_KEY, false);
        if (never) {
            return;
        }

        BaseFragment topFragment = fragment;
        // With no fragment given, falls back to the top cover fragment of the current activity,
        // and gives up if the activity is not an ActivityBase or has no top fragment.
        if (topFragment == null) {
            Activity activity = APP.getCurrActivity();
            if (activity instanceof ActivityBase) {
                ActivityBase base = (ActivityBase) activity;
                topFragment = base.getCoverFragmentManager().getTopFragment();
            }
            if (topFragment == null) {
                return;
            }
        }

        // 仅当主Tab页是唯一的顶层Fragment时显示
        if (topFragment.getCoverFragmentManager() != null && topFragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment && topFragment.getCoverFragmentManager().getFragmentCount() <= 1) {
            // The dialog is built on the UI thread, so show can be called from another thread; the
            // checks in showDialog are evaluated when the runnable runs, not when show is called.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        }
    }

    /**
     * Not guarded by canShow or the never-show preference, so a direct call skips those checks; it
     * still bails out while a global dialog is showing, while the shelf tab is selected and
     * PresenterManager is busy or has pending work, or when the current activity is not an
     * ActivityBase.
     */
    public static void showDialog() {
        if (GlobalFieldRely.isShowingGlobalDialog) { //全局弹窗正在显示，就取消时间弹窗显示
            return;
        }
        if (MainTabConfig.isShelfSelected() && (PresenterManager.getInstance().isBusy() || PresenterManager.getInstance().hasPending())) {
            return;
        }
        final Activity activity = APP.getCurrActivity();
        if (activity==null || !(activity instanceof ActivityBase)) return;
        AlertDialogController dialogController = ((ActivityBase) activity).getAlertDialogController();

        ViewGroup alertContent = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.alert_phone_time_tip, null);
        Util.applyAlertDialogCenterMargin(alertContent);
        CheckBox checkBox = (CheckBox) alertContent.findViewById(R.id.delete_source_checkbox);

        // Fires on both check and uncheck, storing the current state and logging "prompt_no" each
        // time, so unticking the box again re-enables the tip.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPHelperTemp.getInstance().setBoolean(PREF_NEVER_SHOW_KEY, isChecked);
                trackClick("prompt_no");
            }
        });
        IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object result) {
                // Footer event 11 opens the system date settings screen and logs "set_time", 12
                // only logs "cancel", and any other event is ignored.
                switch (eventType) {
                    case 11: {
                        Intent timeSetting = new Intent(Settings.ACTION_DATE_SETTINGS);
                        activity.startActivity(timeSetting);
                        trackClick("set_time");
                    }
                        break;

                    case 12:
                        trackClick("cancel");
                        break;

                    default:
                        break;
                }
            }
        };
        dialogController.setDismissListener(new IDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog, Object result) {
                isShowing = false;
            }
        });

        dialogController.setListenerResult(listener);
        dialogController.showDialog(activity, alertContent,
                activity.getString(R.string.ask_tital),
                activity.getString(R.string.btn_cancel),
                activity.getString(R.string.phone_time_modify), true, false);
        // These flags are set only after the controller's showDialog call returns.
        isShowing = true;
        canShow = false;
        trackExpose();
    }


    /**
     * Logs one exposure each time the dialog is shown, with the same page type, block type and
     * block name as trackClick so exposures and clicks group together.
     */
    private static void trackExpose() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.cli_res_type = "expose";
        data.block_type = "window";
        data.block_name = "修改时间弹窗";

        Util.showEvent(data);
    }

    /**
     * cli_res_type names the action taken: "set_time", "cancel" or "prompt_no".
     */
    private static void trackClick(String cli_res_type) {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.cli_res_type = cli_res_type;
        data.block_type = "window";
        data.block_name = "修改时间弹窗";

        Util.clickEvent(data);
    }

}
