/*
 * Handles the install-result broadcast for the update flow. On success for the file the stored
 * config points at, it clears that config; on any failure it lets SoftUpdateManager re-evaluate
 * the update state. In both cases it moves the full-APK task and its ".diff" task from in-progress
 * back to finished.
 */
package com.torbedor.iReader.core.softUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

public class HotfixInstallReceiver extends BroadcastReceiver {

    public static String installResultAction = "install_result";
    public static String resultExtra = "result";
    public static String filePathExtra = "file_path";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (installResultAction.equals(action)) {
            String filePath = intent.getStringExtra(filePathExtra);
            // A missing result extra counts as failure, so only an explicit true can clear the
            // config; a failed patch merge or install goes to refreshUpdateState instead.
            if (intent.getBooleanExtra(resultExtra, false)) {

                String diff = SoftUpdateManager.getDownloadFilePath();
                //安装成功到目标版本,清除升级配置
                if (filePath != null && filePath.equals(diff)) {
                    SoftUpdateManager.clearUpdateConfig();
                }

            } else {
                // 补丁合并失败
                // 安装失败
                SoftUpdateManager.refreshUpdateState();
            }

            // 安装中的任务恢复为下载完成状态
            if (!TextUtils.isEmpty(filePath)) {
                FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(filePath);
                if (property != null && property.mDownload_INFO != null) {
                    if (property.mDownload_INFO.downloadStatus == Download.STATUS_PROCESS) {
                        property.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                    }
                }

                // The patch task is keyed by the same path with ".diff" appended, so it is reset
                // by the same rule.
                property = FileDownloadManager.getInstance().getProperty(SoftUpdateManager.toDiffPath(filePath));
                if (property != null && property.mDownload_INFO != null) {
                    if (property.mDownload_INFO.downloadStatus == Download.STATUS_PROCESS) {
                        property.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                    }
                }
            }

        }
    }
}
