/*
 * Parses one splash-screen record from a JSON string and keeps its local image file in step with
 * that record. init reads the fields, decides whether the record is expired and builds the local
 * path from the MD5 of the image URL, then calls load. load either deletes the files of an expired
 * record or starts a download, unless one is already running or the file exists. download writes
 * to a ".tmp" file and stores the expected total size in SPHelperTemp under the same MD5 key. On
 * completion it renames the temp file only if the sizes match, and it retries failures up to three
 * times.
 */
package com.torbedor.iReader.Platform.Splash;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.DownloadInfo2;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 数据解析
 */
public class SplashInfor implements Serializable {
    private static final long serialVersionUID = -7735804057137253410L;
    private static final int RETRY_COUNT = 3;

    public int mId;

    protected String mUnique;
    private String mSplashUrl;
    private long mStartTime;
    public long mEndTime;
    public long mShowTime; // 开屏时间
    public boolean isExpired;
    public String mAction, mActionData;

    public String mFilePath;
    private String mFileTmp;
    private HttpChannel mChannel;
    private int mRetry;

    protected SplashInfor() {

    }

    /**
     * Returns true only when both times are positive and the URL is non-empty. load still runs
     * when it returns false, so an expired record still has its files cleared.
     */
    protected boolean init(String result) {
        // Starts as expired so that a JSON parse error leaves the record treated as expired by
        // load.
        isExpired = true;

        if (StringUtil.isEmpty(result)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(result);
            mSplashUrl = json.optString("splashurl", "");
            mStartTime = json.optLong("starttime", 0);
            mEndTime = json.optLong("endtime", 0);
            mShowTime = json.optLong("showtime", 0);

            String action = json.optString("action", "");
            String action_data = json.optString("data", "");

            long curTime = DATE.currDateLong();
            // A start time later than now does not count as expired; only a zero time or a passed
            // end time does. Example: curTime 100 with endtime 90 is expired, and starttime 0 is
            // expired whatever endtime is.
            isExpired = (curTime) > mEndTime || mStartTime == 0 || mEndTime == 0;

            // Action and data are stored only as a pair; if either one is empty, both fields stay
            // unset.
            if (!(StringUtil.isEmpty(action) || StringUtil.isEmpty(action_data))) {
                mAction = action;
                mActionData = action_data;
                LOG.I("LOG", "Splash Data Action:" + mAction + "ActionData:" + mActionData);
            }

            mUnique = MD5.getMD5(mSplashUrl);
            mFilePath = PATH.getSkinDir() + mUnique;

        } catch (Exception e) {
            LOG.e(e);
        }

        boolean isOK = (mStartTime > 0 && mEndTime > 0 && !StringUtil.isEmpty(mSplashUrl));
        load();

        return isOK;
    }

    private void load() {
        mFileTmp = mFilePath + ".tmp";
        if (isExpired || StringUtil.isEmpty(mSplashUrl)) {
            FILE.delete(mFilePath);
            FILE.delete(mFileTmp);
            // Resetting the stored size to 0 makes the next download discard any leftover temp
            // file.
            SPHelperTemp.getInstance().setInt(mUnique, 0);
            return;
        }

        // Skips the download when another instance is already downloading the same path.
        if (SplashCache.contains(mFilePath)) {
            return;
        }

        if (FILE.isExist(mFilePath)) {
            return;
        }

        // The path is marked before downloading, and the listener removes the mark on completion
        // or after the last retry.
        SplashCache.put(mFilePath, this);
        download();
    }

    private void download() {
        // Retries call this method again, so the previous channel is cancelled before a new one is
        // made.
        if (mChannel != null) {
            mChannel.cancel();
            mChannel = null;
        }

        // A stored size of 0 means no total size is known, so a leftover temp file is removed; a
        // nonzero size keeps the temp file.
        int len = SPHelperTemp.getInstance().getInt(mUnique, 0);
        if (len == 0) {
            FILE.delete(mFileTmp);
        }

        if (FILE.isExist(mFilePath)) {
            return;
        }

        mChannel = new HttpChannel();
        mChannel.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int msgType, Object obj) {
                if (msgType == 7) {
                    // 下载结束：大小一致则转为正式文件，否则丢弃
                    if (FILE.isExist(mFileTmp)) {
                        // Example: with 52000 stored and a 52000-byte temp file, the file is
                        // renamed. With a 30000-byte temp file, it is deleted and the size is
                        // reset to 0, so the next attempt starts clean.
                        int size = (int) FILE.getSize(mFileTmp);
                        int Mintsize = SPHelperTemp.getInstance().getInt(mUnique, 0);
                        if (size != Mintsize) {
                            FILE.delete(mFileTmp);
                            SPHelperTemp.getInstance().setInt(mUnique, 0);
                        } else {
                            FILE.rename(mFileTmp, mFilePath);
                        }
                    }

                    SplashCache.remove(mFilePath);
                } else if (msgType == 0) {
                    // 失败时重试
                    if (mRetry < RETRY_COUNT) {
                        mRetry++;
                        download();
                    } else {
                        SplashCache.remove(mFilePath);
                    }

                } else if (msgType == 4) {
                    // 记录文件总大小
                    int len = SPHelperTemp.getInstance().getInt(mUnique, 0);
                    // The size is saved only when none is stored yet, so later events of this type
                    // do not overwrite it.
                    if (len == 0) {
                        DownloadInfo2 info = (DownloadInfo2) obj;
                        SPHelperTemp.getInstance().setInt(mUnique, info.totalSize);
                    }
                }
            }

        });
        mChannel.download(mSplashUrl, mFileTmp);
    }
}
