/*
 * Singleton that syncs an account's reading-experience stats with the server: it uploads a locally
 * built payload, then downloads the server's stat file into the backup path. syncExperience first
 * reports an empty result. It then uploads if the stored interval since the last upload has
 * passed, and otherwise downloads directly. The upload runs on its own thread, and its reply
 * either triggers one retry or clears local stats and downloads after a pause. stopped and channel
 * are shared by both paths; stopSync cancels the active channel and halts further steps until the
 * next syncExperience.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

public final class ExperienceSyncManager extends AccountPathBase {

    private boolean               stopped;
    private Thread                uploadThread;
    private ExperienceCallback    callback;
    private HttpChannel           channel;
    private static ExperienceSyncManager instance;
    /**
     * Upload listener: event 6 carries the encrypted reply bytes for parsing. Event 0 falls back
     * to a download without retrying the upload.
     */
    private HttpEventListener     httpListener    = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpRequestTask task, int what, Object obj) {
            switch (what) {
                case 6: // 上传返回
                    byte[] ret = (byte[]) obj;
                    parseUploadResult(ret);
                    break;
                case 0: // 上传失败，直接下载
                    downloadExperience();
                    break;
            }
        }
    };
    /**
     * Counts replies that asked for a retry. It is reset by syncExperience and by a success
     * status, so at most one automatic retry follows.
     */
    private int                   retryCount      = 0;

    private ExperienceSyncManager() {
        stopped = false;
    }

    public static ExperienceSyncManager getInstance() {
        if (instance == null) {
            synchronized (ExperienceSyncManager.class) {
                instance = new ExperienceSyncManager();
            }
        }
        return instance;
    }

    public synchronized void setCallback(ExperienceCallback callback) {
        this.callback = callback;
    }

    public synchronized ExperienceCallback getCallback() {
        return callback;
    }

    public synchronized void syncExperience(String accoutName) {
        // Retry and stop state are reset first, so an earlier stopSync or retry does not block
        // this run.
        retryCount = 0;
        stopped = false;
        setAccountName(accoutName);
        // An empty result is sent before the network check, so listeners get it even when no sync
        // follows.
        dispatchEmptyResult();
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW)
            return;
        long oldDate = SPHelperTemp.getInstance().getLong("Exp_Syn_Date", 0);
        // Exp_Syn_Date holds the last upload time and Exp_Syn_Date_Length the minimum gap in ms
        // (default 10000). For example, a last upload 5000 ms ago under the default gives 5000 >
        // 10000, which is false, so only a download runs.
        if (System.currentTimeMillis() - oldDate > SPHelperTemp.getInstance().getLong("Exp_Syn_Date_Length", 10000)) {
            startUpload();
        } else {
            downloadExperience();
        }
    }

    public synchronized void stopSync() {
        if (channel != null) {
            channel.cancel();
            channel = null;
        }
        stopped = true;
    }

    /**
     * Stores a day value under AutoUpload. startUpload writes 0, which shouldSkipUpload treats as
     * already done.
     */
    public synchronized void setAutoUpload(int date) {
        SPHelperTemp.getInstance().setInt("AutoUpload", date);
    }

    public synchronized void uploadExperience(String accountName) {
        setAccountName(accountName);
        // Uploads only when AutoUpload holds today's date and no earlier upload thread is still
        // alive.
        if (shouldSkipUpload())
            return;
        if (uploadThread == null || !uploadThread.isAlive())
            startUpload();
    }

    public synchronized void startUpload() {
        if (TextUtils.isEmpty(accountName))
            return;
        if (channel != null) {
            channel.cancel();
            channel = null;
        }
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW)
            return;
        if (stopped)
            return;
        // The upload time and the AutoUpload flag are written before the thread starts, so the
        // interval check and the skip check count this attempt even if the post fails.
        SPHelperTemp.getInstance().setLong("Exp_Syn_Date", System.currentTimeMillis());
        setAutoUpload(0);
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The payload comes from PayOrderSyncStore for this account. An empty payload
                // skips the upload and goes straight to the download.
                String upLoadData = new PayOrderSyncStore(accountName).buildUploadPayload();

                if (TextUtils.isEmpty(upLoadData)) {
                    downloadExperience();
                    return;
                }
                try {
                    // The encoding order is UTF-8 bytes, then compression, then DES;
                    // parseUploadResult reverses these steps for the reply.
                    byte[] data = upLoadData.getBytes("UTF-8");
                    data = ZipExtractor.compress(data);
                    data = Util.desEncrypt(data, "<des-key>");

                    channel = new HttpChannel();
                    channel.setListener(httpListener);

                    channel.post(URL.appendURLParam(URL.URL_EXP_UPLOAD), data);
                } catch (Exception e) {
                }
            }
        }, "Upload Exp");
        uploadThread.start();
    }

    private void dispatchEmptyResult() {
        AccountExperienceResp experienceRespPack = new AccountExperienceResp();
        experienceRespPack.init();
        dispatchResult(experienceRespPack);
    }

    private void dispatchResult(AccountExperienceResp experienceRespPack) {
        if (callback != null) {
            callback.onExperienceLoaded(experienceRespPack);
        }
    }

    /**
     * Skips when AutoUpload is 0 or holds a day other than today. When the value is unset, the
     * default is today, so the first call uploads.
     */
    private boolean shouldSkipUpload() {
        int date = SPHelperTemp.getInstance().getInt("AutoUpload", Util.getCurrDate());
        return date == 0 || date != Util.getCurrDate();
    }

    private void downloadExperience() {
        // Error 1 means there is no account name; error 2 covers download and reply-parsing
        // failures.
        if (TextUtils.isEmpty(accountName)) {
            if (callback != null) {
                callback.onSyncError(1);
            }
            return;
        }
        // Any upload or earlier download channel is cancelled, so channel refers only to this
        // transfer.
        if (channel != null) {
            channel.cancel();
            channel = null;
        }

        if (stopped)
            return;
        channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object obj) {
                switch (what) {
                    case 0: // 下载失败
                        if (callback != null) {
                            callback.onSyncError(2);
                        }
                        break;
                    case 7: // 下载完成，用缓存文件替换本地文件
                        // The server file is written to a .cache file first, so the old backup is
                        // deleted only after the download completes.
                        FILE.delete(ReadStatConfig.statBackupPath);
                        FILE.rename(ReadStatConfig.statBackupPath + ".cache", ReadStatConfig.statBackupPath);
                        // Sends another empty result after the swap, the same signal
                        // syncExperience sends at its start.
                        dispatchEmptyResult();
                        break;
                }
            }
        });

        channel.download(URL.appendURLParam(URL.URL_EXP_DOWN), ReadStatConfig.statBackupPath + ".cache");
    }

    /**
     * Reverses the upload encoding (DES decrypt, decompress, UTF-8 decode) before reading the JSON
     * reply.
     */
    private void parseUploadResult(byte[] ret) {
        try {
            ret = Util.desDecrypt(ret, "<des-key>");
            ret = ZipExtractor.decompress(ret);
            String data = new String(ret, "UTF-8");


            // The order id and interval are reset first, so a reply missing those fields leaves
            // the defaults. intervalSecond is multiplied by 1000; for example, 30 gives a 30000 ms
            // gap before the next upload.
            SPHelperTemp.getInstance().setString("Exp_Syn_Date_OrderId", "");
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", 10000);

            JSONObject jsonObject = new JSONObject(data);
            String orderId = jsonObject.optString("nextOrderId", "");
            ExperienceOpenBookManager.getInstance().saveSyncOrderId(orderId);

            int intervalSecond = jsonObject.optInt("intervalSecond", 10000);
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", intervalSecond * 1000);

            int status = jsonObject.optInt("status", 1);
            // Status 0 or 3 triggers one more upload (retryCount becomes 1). A second such reply
            // is dropped with no download and no callback. Any other status, including the default
            // 1 when the field is absent, counts as success.
            if (status == 0 || status == 3) {
                retryCount++;
                if (retryCount <= 1) {
                    startUpload();
                }
            } else {
                retryCount = 0;
                // On success, local stats are cleared and the download starts after a 3 s sleep on
                // the thread that delivered the HTTP event.
                ReadStatConfig.clearStatFile();
                ExperienceOpenBookManager.getInstance().setAccountName(accountName);
                Thread.sleep(3000);
                downloadExperience();
            }
        } catch (Exception e) {
            // Any decode, decompress or JSON failure is reported as sync error 2.
            LOG.I("LOG", "ERROR..paserUploadForResult");
            if (callback != null) {
                callback.onSyncError(2);
            }
        }
    }
}
