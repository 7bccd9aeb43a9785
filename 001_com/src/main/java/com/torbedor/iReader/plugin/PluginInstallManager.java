/*
 * Runs plugin installs and uninstalls on background threads and keeps at most one install and one
 * uninstall per plugin in flight. Each call records a marker in pendingTasks under the plugin id
 * plus "install" or "uninstall", guarded by the class lock, and the worker thread removes it in
 * its finally block. Installs drive the download record's status, post progress through
 * DownloadEventHandler, show toasts and broadcast action_plugin_install with the outcome.
 * Uninstalls can show a progress dialog on the application handler and cancel the plugin's
 * download entry on success.
 */
package com.torbedor.iReader.plugin;

import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.DownloadEventHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;

public class PluginInstallManager {
    private static PluginInstallManager instance;

    /**
     * Keys are the plugin id followed by "install" or "uninstall", and the values only mark
     * presence; because the suffixes differ, an install and an uninstall of the same plugin do not
     * block each other.
     */
    private ArrayMap<String, Object> pendingTasks = new ArrayMap<>();

    private PluginInstallManager() {
    }

    public static PluginInstallManager getInstance() {

        // Creates the instance with double-checked locking under the class lock, the same lock
        // that guards pendingTasks.
        if (instance == null) {

            synchronized (PluginInstallManager.class) {
                if (instance == null) {
                    instance = new PluginInstallManager();
                }
            }
        }

        return instance;
    }

    /**
     * 插件是否正在安装
     *
     * @param plugin
     * @return bool
     */
    public boolean isInstalling(final AbsPlugin plugin) {

        synchronized (PluginInstallManager.class) {
            return (pendingTasks.get(plugin.pluginId + "install") != null);
        }

    }

    /**
     * 安装插件
     *
     * @param plugin
     */
    public void install(final AbsPlugin plugin, final FileDownloadInfor infor) {

        // 排除非法参数
        if (plugin == null) {
            return;
        }
        if (infor == null) {
            return;
        }

        // 防止重复安装
        synchronized (PluginInstallManager.class) {

            // A second install for a plugin that is already installing returns without touching
            // the download record.
            if (pendingTasks.get(plugin.pluginId + "install") != null) {
                return;
            }

            pendingTasks.put(plugin.pluginId + "install", new Object());
        }


        // Status 4 marks the record as installing before the worker starts, and listeners are told
        // at once.
        infor.mDownload_INFO.downloadStatus = 4;//安装中


        // 通知进度
        DownloadEventHandler.sendDownloadMessage(infor);

        // 开始安装
        new Thread() {
            @Override
            public void run() {

                try {

                    // Zip是否存在
                    String zip = PluginUtil.getZipPath(infor.mFileName);

                    if (
                            !FILE.isExist(zip)
                    ) {

                        // For a web plugin, a missing zip cancels the finished download task
                        // instead of reporting failure, so no failure toast or broadcast is sent.
                        if (PluginUtil.isWebPlugin(infor.mFileName)) {
                            FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);//网页特效 下载完毕 要 移除任务
                        } else {
                            onInstallFailed(plugin, infor);
                        }

                        return;
                    }

                    // 判断是否能安装成功
                    if (!plugin.install()) {
                        onInstallFailed(plugin, infor);
                        return;
                    }

                    infor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;

                    // Plugins of type 4 or 5, and hot fix plugins, install without a success
                    // toast.
                    if (plugin.getType() == 5 || plugin.getType() == 4) {
                        /**类型4、5的插件 不提示安装成功*/
                    } else if (!PluginUtil.isHotFix(plugin.pluginId)) {
                        APP.showToast(infor.mShowName + APP.getResources().getString(R.string.install_success));
                    }

                    // 是不是pdf插件
                    if (plugin.getType() == 1) {
                        // For the PDF plugin, the version read from its installed config is saved
                        // as a float under pdf_new_plug_version before the slide manager rechecks
                        // the plugin.
                        SPHelperTemp.getInstance().seFloat("pdf_new_plug_version", (float) plugin.getCurrVersion());
                        SlideManager.getInstance().checkPdfPlugin();
                    }

                    // 通知进度
                    DownloadEventHandler.sendDownloadMessage(infor);


                    // 发起广播
                    Intent intent = new Intent("action_plugin_install");
                    intent.putExtra("pluginId", plugin.pluginId);
                    intent.putExtra("pluginVersion", plugin.getCurrVersion());
                    intent.putExtra("actionSuccess", true);
                    ActionManager.sendBroadcast(intent);


                } catch (Exception e) {
                    onInstallFailed(plugin, infor);
                } finally {

                    synchronized (PluginInstallManager.class) {
                        // Removing the marker in finally lets a later install run even after an
                        // early return or an exception.
                        pendingTasks.remove(plugin.pluginId + "install");
                    }

                }

            }
        }.start();
    }


    public void uninstall(final AbsPlugin plugin, final FileDownloadInfor infor, boolean isNeedDownload) {


        // 排除非法参数
        if (plugin == null) {
            return;
        }
        if (infor == null) {
            return;
        }


        // 防止重复卸载
        synchronized (PluginInstallManager.class) {

            if (pendingTasks.get(plugin.pluginId + "uninstall") != null) {
                return;
            }

            pendingTasks.put(plugin.pluginId + "uninstall", new Object());
        }

        // 显示提示框
        if (isNeedDownload) {
            // The flag only decides whether the uninstalling dialog is shown; the dialog is posted
            // to the application handler.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.showProgressDialog(APP.getString(R.string.plugin_uninstalling));
                }
            });
        }


        // 开始卸载
        new Thread() {
            public void run() {

                try {

                    // 判断是否能卸载成功
                    if (plugin.uninstall()) {

                        // After a successful uninstall, the download entry for this plugin id is
                        // cancelled; a false result only shows the failure toast below.
                        String path = FileDownloadConfig.getDownloadFullPath(plugin.pluginId);

                        FileDownloadManager.getInstance().cancel(path, true);

                    } else {
                        APP.showToast(APP.getString(R.string.uninstall_failed));
                    }

                } catch (Exception e) {


                } finally {

                    synchronized (PluginInstallManager.class) {
                        pendingTasks.remove(plugin.pluginId + "uninstall");
                    }

                    // The dialog is hidden and listeners are notified on the handler in every
                    // case, even when no dialog was shown; an exception from uninstall ends here
                    // without a toast.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            APP.hideProgressDialog();
                            DownloadEventHandler.sendDownloadMessage(infor);
                        }
                    });

                }

            }

        }.start();

    }

    public void uninstallWithDialog(final AbsPlugin plugin, final FileDownloadInfor infor) {
        uninstall(plugin, infor, true);
    }

    /**
     * 安装失败
     *
     * @param plugin
     * @param infor
     */
    private void onInstallFailed(AbsPlugin plugin, FileDownloadInfor infor) {
        infor.mDownload_INFO.downloadStatus = Download.STATUS_STOP;

        // The status falls back to stopped, or to update when the plugin reports a newer version.
        // For PdfPlugin with an installed config version of 3.1 and a newest version of 3.2 this
        // gives update, while ApkPlugin always stays stopped.
        if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(plugin.pluginId))) {
            infor.mDownload_INFO.downloadStatus = Download.STATUS_UPDATE;
        }
        // 通知进度
        if (!PluginUtil.isWebPlugin(infor.mFileName))// 如果是网页特效 就要免疫弹框信息
            APP.showToast(R.string.install_fail);
        // Listeners are notified and a broadcast with actionSuccess false is sent for every
        // failure, including web plugins whose toast is suppressed.
        DownloadEventHandler.sendDownloadMessage(infor);

        // 发起广播
        Intent intent = new Intent("action_plugin_install");
        intent.putExtra("pluginId", plugin.pluginId);
        intent.putExtra("pluginVersion", plugin.getCurrVersion());
        intent.putExtra("actionSuccess", false);
        ActionManager.sendBroadcast(intent);

    }


}
