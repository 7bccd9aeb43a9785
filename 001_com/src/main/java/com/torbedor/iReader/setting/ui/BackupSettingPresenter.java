/*
 * Presenter behind the backup settings screen, offering local backup, restore and reset of
 * settings, plus cloud backup and restore of the bookshelf. showMainDialog and showShelfDialog
 * build list dialogs whose item ids select the action in their click listeners. In the
 * confirmation dialogs, event 1 exits early and 11 means confirm. Backup and restore run on
 * BackupRestoreThread, and handleMessage reacts to numbered messages by reloading config, theme
 * and screen filter. previousSkin, captured before a reset or restore, and nightMode, captured in
 * onCreate, let refreshTheme decide whether to re-apply night mode and skin afterwards.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.PDF.ui.BookmarkDatabase;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackupSettingPresenter extends FragmentPresenter<FragmentSettingBackup> {

    /**
     * Night-mode flag as of onCreate or the last refreshTheme; compared with the config to detect
     * a change.
     */
    private boolean nightMode;
    /**
     * Holds the last dialog shown by either show method; the main listener dismisses it on each
     * click.
     */
    private AlertDialog dialog;
    private ListDialogHelper dialogHelper;
    //重置或恢复之前的皮肤
    private String previousSkin;
    /**
     * Handles the main dialog; ids 2, 3 and 4 are the keys put into cellData in showMainDialog, so
     * changing one side requires changing the other.
     */
    private OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
        @Override
        public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int position, long id) {
            dialog.dismiss();
            ArrayMap<String,String> arrayMap = new ArrayMap<>();
            // Every click is logged under "backup" with the chosen id before the action runs.
            arrayMap.put("set",id + "");
            BEvent.event("backup",arrayMap);
            switch ((int) id) {
                case 2:
                    BEvent.event("mu050401");
                    final File backupFile = new File(PATH.getBackupDir() + "iReader.db");
                    // An existing backup would be overwritten, so the user first sees its
                    // modification time and must confirm; when no backup exists the thread starts
                    // at once.
                    if (backupFile.exists()) {
                        Util.mDate.setTime(backupFile.lastModified());
                        APP.showDialog(APP.getString(R.string.backup_information), APP.getString(R.string.confirm_cover_curr_backup) + "\n" + Util.mDateFormatter.format(Util.mDate) + "\n" + APP.getString(R.string.confirm_curr_backup), new IDefaultFooterListener() {
                            public void onEvent(int pWhat, Object pObject) {
                                // Event 1 returns at once; only 11 counts as confirmation and any
                                // other event does nothing.
                                if (pWhat == 1) {
                                    return;
                                }
                                Boolean confirm = pWhat == 11;

                                // pObject is the "bak" tag passed as the last showDialog argument
                                // below, compared by reference, and it is also handed to the
                                // thread.
                                if (pObject == "bak" && confirm) {
                                    // The flag is set before the backup thread starts, in both
                                    // branches.
                                    ConfigMgr.getInstance().mBakDBBookOpening = true;
                                    (new BackupRestoreThread(true, PATH.getBackupDir(), (String) pObject)).start();
                                }
                            }
                        }, "bak");
                    } else {
                        ConfigMgr.getInstance().mBakDBBookOpening = true;
                        (new BackupRestoreThread(true, PATH.getBackupDir(), "bak")).start();
                    }
                    break;
                case 4:
                    BEvent.event("mu0507");
                    APP.showDialog(APP.getString(R.string.reset_default_setting), APP.getString(R.string.tip_reset), new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int event, Object data) {
                            if (event == 1) {
                                return;
                            }
                            Boolean confirm = event == 11;
                            if (confirm) {
                                //记录重置之前的皮肤
                                previousSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
                                APP.showToast(R.string.tip_hint_resetting);
                                // Both configs are reset and then reloaded, so the mReaderSkin
                                // read afterwards is the default that initVersion and refreshTheme
                                // use.
                                ConfigMgr.getInstance().getGeneralConfig().reset();
                                ConfigMgr.getInstance().getReadConfig().reset();
                                ConfigMgr.getInstance().load();
                                // Clears the app lock flag as part of returning to defaults.
                                APP.appIsLock = false;

                                // Unregistering can throw if the receiver is no longer registered;
                                // any Throwable is swallowed so the reset continues.
                                try {
                                    if (APP.receiver != null) {
                                        APP.getAppContext().unregisterReceiver(APP.receiver);
                                    }
                                } catch (Throwable e) {
                                }
                                APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                // finish() only schedules the activity to close, so it can still
                                // supply the context for the screen filter calls below.
                                getView().getActivity().finish();
                                // The eye-protection filter follows the reset read config: started
                                // when mProtectEyes is true, stopped otherwise.
                                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                                    ScreenFilterService.startFilterService(getView().getActivity());
                                } else {
                                    ScreenFilterService.stopFilterService(getView().getActivity());
                                }

                                BookmarkDatabase.getInstance().resetStatus();
                                OpenModeManager.getInstance().clearOpenModes();
                                APP.showToast(R.string.tip_reset_state);
                                // previousSkin holds the skin from before the reset, so
                                // refreshTheme re-applies the theme only if the reset changed it.
                                refreshTheme();
                            }
                        }
                    }, "reset");

                    break;
                case 3:
                    BEvent.event("mu050501");
                    final File restoreFile = new File(PATH.getBackupDir() + "iReader.db");
                    // Without a backup file the user only gets a toast and nothing is restored.
                    if (!restoreFile.exists()) {
                        Util.mDate.setTime(System.currentTimeMillis());
                        APP.showToast(R.string.confirm_curr_backUp_exsit);
                    } else {
                        Util.mDate.setTime(restoreFile.lastModified());
                        APP.showDialog(APP.getString(R.string.setting_soft_recovery), APP.getResources().getString(R.string.curr_backup_now) + " \n" + Util.mDateFormatter.format(Util.mDate), new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int event, Object data) {
                                if (event == 1) {
                                    return;
                                }
                                Boolean confirm = event == 11;
                                // Same reference check as for backup, against the "restore" tag;
                                // the skin is recorded only after confirmation, so a later
                                // refreshTheme compares against the skin in use before the
                                // restore.
                                if (data == "restore" && confirm) {
                                    //记录恢复之前的皮肤
                                    previousSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
                                    (new BackupRestoreThread(false, PATH.getBackupDir(), (String) data)).start();
                                }
                            }
                        }, "restore");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean handleMessage(Message message) {
        // Code 2004 reloads config and re-applies skin and eye filter, 910037 refreshes night mode
        // and theme, and 1111113 opens the software-update dialog; any other code is passed to the
        // superclass.
        boolean handled = false;
        switch (message.what) {
            case 2004:
                handled = true;
                // Config is reloaded first so the skin and mProtectEyes read next come from the
                // stored values.
                ConfigMgr.getInstance().load();
                APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    ScreenFilterService.startFilterService(APP.getAppContext());
                } else {
                    ScreenFilterService.stopFilterService(APP.getAppContext());
                }
                break;
            case 910037:
                refreshTheme();
                handled = true;
                break;

            case 1111113:
                handled = true;
                SoftUpdateManager.showUpdateDialog(getView().getActivity());
                break;
        }
        return handled ? handled : super.handleMessage(message);
    }

    public BackupSettingPresenter(FragmentSettingBackup pView) {
        super(pView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The snapshot is taken once here; refreshTheme compares it with the config and updates
        // it.
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    /**
     * Re-applies night mode and skin after a reset or restore has changed the config.
     */
    private void refreshTheme() {
        // When the night flag differs from the snapshot, the snapshot is updated, the view's
        // handler gets message 910029 carrying the new flag, and global observers are notified.
        if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            Message msg = getView().getHandler().obtainMessage();
            msg.what = 910029;
            msg.obj = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            getView().getHandler().sendMessage(msg);

            GlobalObserver.getInstance().notifyNightChange();
        }
        // No skin work is needed when the current skin is non-empty and equals the one recorded
        // before the reset or restore; for example, previousSkin "A" with config "A" returns here,
        // while config "B" goes on to apply B.
        if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(previousSkin)) {
            return;
        }
        // The theme change is posted to the UI thread.
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                        && ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME)) {
                    // The default skin maps to theme mode 0 and needs no file.
                    ThemeManager.getInstance().setThemeMode(0, null, null);
                } else {
                    // Any other skin is loaded from the zy.skin file under its unzip path and
                    // applied as theme mode 4.
                    String dstTheme = FileDownloadConfig.getSkinUnzipDstPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) + File.separator + "zy.skin";
                    if (FILE.isExist(dstTheme)) {
                        //刷新皮肤
                        ThemeManager.getInstance().setThemeMode(4, dstTheme, null);
                    } else {//皮肤文件已经被删除了
                        // When that file is missing, the config falls back to previousSkin, so a
                        // skin that is no longer on disk does not stay selected.
                        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(previousSkin);
                    }
                }
            }
        });
    }

    public void showMainDialog() {
        // LinkedHashMap keeps insertion order, so the rows appear as backup, restore, reset; the
        // keys become the ids seen in itemClickListener.
        Map<Integer, String> cellData = new LinkedHashMap<Integer, String>();
        cellData.put(2, APP.getString(R.string.setting_soft_backUp));
        cellData.put(3, APP.getString(R.string.setting_soft_recovery));
        cellData.put(4, APP.getString(R.string.setting_data_reset));
        // The helper is kept in a field so handleConfigChange can dismiss its dialog later.
        dialogHelper = new ListDialogHelper(getView().getActivity(), cellData);
        dialog = dialogHelper.buildDialogSys(getView().getActivity(), itemClickListener);
        dialog.show();
    }

    public void showShelfDialog() {
        // Keys 1 and 2 are the ids matched in the shelf listener below.
        Map<Integer, String> cellData = new LinkedHashMap<>();
        cellData.put(1, APP.getString(R.string.setting_shelf_data_backup));
        cellData.put(2, APP.getString(R.string.setting_shelf_data_restore));
        dialogHelper = new ListDialogHelper(getView().getActivity(), cellData);
        OnZYItemClickListener shelfListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int pos, long id) {
                switch ((int) id) {
                    case 1:
                        //cloud backup
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_TIP", false)) {
                            APP.showDialog(APP.getString(R.string.bookshelf_sync_tip_title), APP.getString(R.string.bookshelf_sync_tip_content), R.array.shelf_sync_tip, new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int i, Object data) {
                                    if (i == 11) {
                                        CloudBookshelfSync.getInstance().startSync(false);
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_TIP", true);
                        } else {
                            CloudBookshelfSync.getInstance().startSync(false);
                        }
                        //书籍备份弹窗点击 埋点
                        ArrayMap<String, String> stringArrayMap = new ArrayMap<>();
                        // The click is reported on every tap, whether or not a sync was started.
                        stringArrayMap.put("page_type", "backup_set");
                        stringArrayMap.put("page_name", "书籍备份设置");
                        stringArrayMap.put("cli_res_type", "backup");
                        stringArrayMap.put("block_name", "书籍备份弹窗");
                        stringArrayMap.put("block_type", "window");
                        stringArrayMap.put("status", "click");
                        BEvent.clickEvent(stringArrayMap, true, null);
                        break;
                    case 2:
                        //restore
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false)) {
                            APP.showDialog(APP.getString(R.string.bookshelf_sync_restore_title), APP.getString(R.string.bookshelf_sync_restore_content), R.array.shelf_sync_tip, new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int i, Object data) {
                                    if (i == 11) {
                                        CloudBookshelfSync.getInstance().startRestore(false);
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
                        } else {
                            CloudBookshelfSync.getInstance().startRestore(false);
                        }
                        //书籍恢复弹窗点击 埋点
                        ArrayMap<String, String> stringArrayMap1 = new ArrayMap<>();
                        // Same report as the backup branch, with cli_res_type set to "recovery".
                        stringArrayMap1.put("page_type", "backup_set");
                        stringArrayMap1.put("page_name", "书籍备份设置");
                        stringArrayMap1.put("cli_res_type", "recovery");
                        stringArrayMap1.put("block_type", "window");
                        stringArrayMap1.put("block_name", "书籍备份弹窗");
                        stringArrayMap1.put("status", "click");
                        BEvent.clickEvent(stringArrayMap1, true, null);
                        break;
                    default:
                        break;
                }
            }
        };
        dialog = dialogHelper.buildDialogSys(getView().getActivity(), shelfListener);
        dialog.show();
    }

    public void handleConfigChange(Configuration pNewConfig) {
        // The helper's dialog is dismissed on a configuration change only in multi-window mode,
        // and only once a dialog has been built.
        if(APP.isInMultiWindowMode && dialogHelper != null ){
            dialogHelper.tryDimissAlertDialog();
        }
    }

}
