/*
 * Listens for system package install and removal broadcasts and passes them into the download
 * flow. register attaches one shared static receiver for both actions and also registers the
 * download receiver's actions; unregister detaches both. On an install, the package name is
 * checked against install tasks, rebroadcast under an app action and marked pending in
 * PendingPackageRegistry. On a removal the mark is dropped, and a refresh is sent when the removed
 * package is the office plugin.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.DownloadEventHandler;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.office.OfficePluginInfo;
import com.torbedor.iReader.tools.LOG;

public class ApkReceiver extends BroadcastReceiver {

    private static ApkReceiver receiver = new ApkReceiver();
    private static IntentFilter intentFilter;

    /**
     * 注册包安装，卸载广播，并注册下载广播
     */
    public static void register(Context context) {
        try {
            intentFilter = new IntentFilter();
            // Package added and removed intents carry a "package:" data URI, so the filter needs
            // this scheme or they would not match.
            intentFilter.addDataScheme("package");
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            context.registerReceiver(receiver, intentFilter);
            // This call sits in the same try block, so if registerReceiver throws, the download
            // actions are not registered either.
            DownloadReceiver.getInstance().registerActions(context);

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 反注册包安装，卸载广播和下载广播
     */
    public static void unregister(Context context) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            LOG.e(e);
        }

        // A separate try block lets the download receiver be unregistered even when the first
        // unregister throws, for example when register never succeeded.
        try {
            DownloadReceiver.getInstance().unregisterActions(context);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (intent == null || intent.getAction() == null)
                return;

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // 去掉 "package:" 前缀
                String pubPackageName = intent.getDataString().substring(8);

                DownloadExtras.checkInstallTask(pubPackageName);

                LOG.I("LOG", "ApkReceiver packageName:" + pubPackageName);
                Intent i = new Intent();
                // The name is rebroadcast under the "packageName" extra, after the install task
                // check above has seen it.
                i.setAction("com.torbedor.iReader.download.Install");
                i.putExtra("packageName", pubPackageName);
                context.sendBroadcast(i);
                PendingPackageRegistry.markPending(pubPackageName);

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String pubPackageName = intent.getDataString().substring(8);
                PendingPackageRegistry.unmarkPending(pubPackageName);

                String pluginPackage = OfficePluginInfo.getPluginPackageName();
                // Only the office plugin's removal triggers a refresh; any other package just
                // loses its pending mark.
                if (TextUtils.equals(pubPackageName, pluginPackage)) {
                    DownloadEventHandler.sendRefreshMessage();
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

}
