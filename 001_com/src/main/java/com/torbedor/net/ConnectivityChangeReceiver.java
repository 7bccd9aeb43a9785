/*
 * Handles system broadcasts. On a connectivity change it works out the new network type, stores
 * it, and tells other parts of the app when the type changed. Then, for any broadcast received, it
 * may show a voice-playback toast and asks the batch downloader to restart its list after a
 * network check.
 */
package com.torbedor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.media.VoicePlayer;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public ConnectivityChangeReceiver() {
        // Never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The three steps run in order in one try, so a Throwable from an earlier step skips the
        // later ones and is only logged.
        try {
            onConnectivityChanged(context, intent);
            showMobileToast(context, intent);
            restartDownloads(context, intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void showMobileToast(Context context, Intent intent) {
        // Because isCellularPlaybackAllowed returns false, this returns unless isOnline and
        // isVoicePlaying both hold, so the toast shows only in that case.
        if (!isOnline() || !isCellularPlaybackAllowed() && !isVoicePlaying()) {
            return;
        }
        APP.showToast("已切换为移动网络播放");
    }

    private void restartDownloads(Context context, Intent intent) {
        BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(true);
    }

    private boolean isOnline() {
        int netType = Device.getNetType();
        // Online means any type other than -1 and 3.
        return netType != -1 && netType != 3;
    }

    private boolean isCellularPlaybackAllowed() {
        return false;
    }

    private boolean isVoicePlaying() {
        int playState = VoicePlayer.getInstance().getPlayState();
        // Active means player mode 1 with a play state other than 0 and 4.
        return VoicePlayer.getInstance().getPlayerMode() == 1 && playState != 0
                && playState != 4;
    }

    private void onConnectivityChanged(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions leave the stored type untouched, though the toast check and the download
        // restart still run for them.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            int lastType = DeviceInfor.getLastNetType(context);
            NetworkInfo networkInfo = null;
            if (intent.getExtras() != null) {
                networkInfo = (NetworkInfo) intent.getExtras().get(
                        ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            int newType = DeviceInfor.getNetTypeImmediately(APP.getAppContext(), networkInfo);

            DeviceInfor.setNetType(newType);
            DeviceInfor.setURL(APP.getAppContext());

            LOG.E("LOG", "New Type:" + newType + " lastType: " + lastType);

            // The auto-download start, the message and the broadcast happen only when the type
            // really changed, and the last two carry both the last and the new types.
            if (lastType != newType) {
                ApkAutoDownloadHelper.startAutoDownloadTasks();
                APP.sendMessage(910026, lastType, newType);
                Intent readerIntent = new Intent("com.torbedor.iReader.net.change");
                readerIntent.putExtra("lastType", lastType);
                readerIntent.putExtra("newType", newType);
                context.sendBroadcast(readerIntent);
            }
        }
    }
}
