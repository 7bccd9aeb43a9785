/*
 * Runs one resumable HTTP download into a temporary file and reports progress, errors, pause,
 * cancel and completion to registered listeners. An init overload must run first to build the
 * DOWNLOAD_INFO, then start(). start and reStart send a Range header taken from the temporary
 * file's current size, so a stopped transfer continues from where it ended. The channel listener
 * built in initHttp updates sizes, optionally checks the finished file, renames it to its final
 * path and calls onFinish. With CDN switching enabled, failures move to alternate URLs from
 * DnsManager, and the outcome is uploaded as a SwitchCdnLog.
 */
package com.torbedor.iReader.core.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.IpAddressProvider;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.DownloadInfo2;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.RetryHandler;
import app.dns.DnsManager;
import net.belderix.NetworkErrorReporter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Download implements Serializable {
    // 状态
    public static final int STATUS_STOP = 0;    // 停止
    public static final int STATUS_RUN = 1;     // 运行
    public static final int STATUS_PAUSE = 2;   // 暂停
    public static final int STATUS_WAIT = 3;    // 等待
    public static final int STATUS_FINISH = 4;  // 完成
    public static final int STATUS_PROCESS = 5; // 进度更新
    public static final int STATUS_INSTALLED = 6; // 已安装
    public static final int STATUS_UPDATE = 7; // 可更新
    public static final int STATUS_LOADING_FEE = 8; // 版权付费中
    public static final int STATUS_START = -2;

    public static final int STATUS_ERROR = -1;

    private static final long serialVersionUID = -118624299459668687L;

    public String mCloudTmpPath;
    /**
     * Set by init. Every method except cancel and setDownloadStatus uses it without a null check,
     * so init must come first.
     */
    public DOWNLOAD_INFO mDownloadInfo;
    public boolean mIsDownloadSyncBook;   //是否批量下载书籍
    /**
     * Replaced on every initHttp; the previous channel is stopped first.
     */
    protected HttpChannel mHttpChannel;
    /**
     * Created on the first add as a CopyOnWriteArrayList, so a listener may add or remove
     * listeners while a notification loop is running. It stays null until then, which is why every
     * notifier checks it.
     */
    protected List<DownloadListener> mDownloadListenerList;    // 下载接口
    /**
     * Read when a channel is built and when start runs. When true, the channel's own retry count
     * is 0 and CdnSwitchHandler is installed.
     */
    private boolean mIsEnableSwithCdn; //是否允许切换cdn，默认关闭
    /**
     * Cleared by initHttp and set just before each onError, which passes it to onError2.
     */
    protected String mErrorMsg;  //错误信息
    private int mRetryCount; //下载失败重试次数
    /**
     * Passed to setBufferSize on every new channel; it is 0 unless setRecvBufSize is called.
     */
    private int mRecvBufSize = 0;
    /**
     * Limits how many times the download moves to an alternate CDN URL.
     */
    public static final int MAX_RETRY_COUNT = 3;
    /**切换cdn的记录 key:下载的URL value:源URL*/
    private HashMap<String, String> mSwithRecord = new HashMap<>();
    /**
     * Read by isRunning. It is volatile so a read on another thread sees the latest write.
     */
    private volatile boolean mIsRuning = false;
    /**
     * Checked on the error, completion and retry paths, so callbacks after cancel neither report
     * errors nor start new CDN switches.
     */
    private volatile boolean mIsCanceled;
    /**
     * start clears it, and it is filled from the first URL seen. Every CDN resolution therefore
     * starts from the same source URL, not from an alternate already switched to.
     */
    private String mCdnUrl;//初始原始的下载的url
    /**
     * start resets it to 0 and switchCdn increments it. It is passed to resolveCdnUrl and compared
     * with MAX_RETRY_COUNT.
     */
    private volatile int mCdnRetryCount; //切换cdn重试次数
    /**
     * Stays null until the first switch, then gathers domains and exceptions until the outcome is
     * sent.
     */
    private SwitchCdnLog mSwitchCndLog; //cdn切换日志信息
    private String mFileType;
    /**
     * Main-looper handler; CdnSwitchHandler posts switchCdn through it instead of calling it
     * inside the retry callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    protected int mFileSize; //文件大小(byte)
    /**
     * setParamsMap merges into this map, and getParamByKey reads from it.
     */
    protected HashMap<String, Object> paramsMap = new HashMap<String, Object>();


    /**
     * The contains check adds each listener at most once.
     */
    public void addDownloadListener(DownloadListener listener) {
        if (mDownloadListenerList == null) {
            mDownloadListenerList = new CopyOnWriteArrayList<DownloadListener>();
        }
        if (!mDownloadListenerList.contains(listener)) {
            mDownloadListenerList.add(listener);
        }
    }

    /**
     * Does nothing when no listener has ever been added.
     */
    public void removeDownloadListener(DownloadListener listener) {
        if (mDownloadListenerList == null) {
            return;
        }
        if (mDownloadListenerList.contains(listener)) {
            mDownloadListenerList.remove(listener);
        }
    }

    /**
     * Copies entries into paramsMap: keys already present are overwritten and the others are kept.
     * A null map throws NullPointerException.
     */
    public void setParamsMap(HashMap<String, Object> map) {
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = map.get(key);
            paramsMap.put(key, value);
        }
    }

    public Object getParamByKey(String key) {
        if (paramsMap == null) {
            return null;
        }
        return paramsMap.get(key);
    }

    /**
     * Adopts an existing DOWNLOAD_INFO as it is and resets the retry count. Unlike the
     * five-argument overload, it leaves mFileSize unchanged.
     */
    public void init(DOWNLOAD_INFO info) {
        mRetryCount = 0;
        mDownloadInfo = info;
    }

    /**
     * isNew defaults to true.
     */
    public void init(String URL, String pathName, int size, boolean isRange) {
        init(URL, pathName, size, isRange, true);
    }

    /**
     * Does nothing before init.
     */
    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }
    }

    public void init(String URL, String pathName, int size, boolean isRange, boolean isNew) {
        mFileSize = size;
        mRetryCount = 0;
        mDownloadInfo = new DOWNLOAD_INFO(pathName, URL, size, isNew, isRange);
    }

    /**
     * Builds a fresh channel for each attempt. For a non-range download the temporary file is
     * deleted first, so the Range computed right after starts at byte 0 instead of resuming.
     * Stopping the old channel keeps two channels from writing the same file.
     */
    private void initHttp(boolean isFirst) {
        if (mDownloadInfo != null && (!mDownloadInfo.isRange)) {
            FILE.delete(mDownloadInfo.mTmpFilePath);
        }
        if (mHttpChannel != null) {
            mHttpChannel.stop();
            mHttpChannel = null;
        }
        mErrorMsg = "";
        mHttpChannel = new HttpChannel();
        mHttpChannel.setBufferSize(mRecvBufSize);
        //切换cdn的情况下，不走通用的重试逻辑
        mHttpChannel.setMaxRetry(mIsEnableSwithCdn ? 0 : 3);
        // getHeaders returns null here; a subclass overrides it to add request headers.
        if (getHeaders() != null) {
            mHttpChannel.addHeaders(getHeaders());
        }

        mHttpChannel.setOnHttpEventListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object obj) {
                switch (eventType) {
                    case 8:  // 进度
                        // The current size is read from the file on disk, not from the event, so
                        // it includes bytes kept from earlier attempts.
                        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
                        mDownloadInfo.mPercentage = DOWNLOAD_INFO.createProgress(
                                mDownloadInfo.fileTotalSize, mDownloadInfo.fileCurrSize);
                        onRecv();
                        break;
                    case 0:  // 错误
                        // Errors that arrive after cancel are ignored, so a cancelled task is not
                        // set to STATUS_PAUSE or reported through onError2.
                        if (!mIsCanceled) {
                            mErrorMsg = "EVENT_ON_ERROR=" + (obj == null ? "" : obj.toString());
                            onError();
                        }
                        break;
                    case 4:   // 下载文件大小
                        DownloadInfo2 info2 = (DownloadInfo2) obj;
                        // The total is set only once: bytes already on disk plus the length of the
                        // remaining part. For example, 4000 bytes on disk and a contentLength of
                        // 6000 give a total of 10000.
                        if (mDownloadInfo.fileTotalSize == 0) {
                            mDownloadInfo.fileTotalSize = mDownloadInfo.fileCurrSize + info2.contentLength;
                            onFileTotalSize();
                        }
                        // Bytes on disk at the last progress event plus bytes received in this
                        // attempt.
                        mDownloadInfo.downloadSize = mDownloadInfo.fileCurrSize + info2.recvSize;
                        break;
                    case 7: // 下载完成
                        // A completion event without a temporary file is treated as an error, and
                        // no rename or onFinish follows.
                        if (!FILE.isExist(mDownloadInfo.mTmpFilePath)) {
                            mErrorMsg = "EVENT_ON_FINISH_FILE,isExist=false,mTmpFilePath=" + mDownloadInfo.mTmpFilePath;
                            onError();
                            return;
                        }
                        boolean checkRst = true;
                        if (mIsEnableSwithCdn) {
                            if (TextUtils.isEmpty(mCdnUrl)) {//如果原始的下载的url不存在，就赋值
                                mCdnUrl = TextUtils.isEmpty(task.getUrl()) ? mDownloadInfo.mDownloadURL : task.getUrl();
                            }
                            String orginUrl = mCdnUrl;//原始的
                            // The default checkFile always returns true, so without an override
                            // this path never switches CDN.
                            checkRst = checkFile(mDownloadInfo.mTmpFilePath);
                            if (!checkRst) {//校验失败，尝试切换cdn
                                String url = DnsManager.getInstance().resolveCdnUrl(orginUrl, getFileType(), mCdnRetryCount);
                                // Switches only when the resolver returns a URL, fewer than
                                // MAX_RETRY_COUNT switches have been made and the task is not
                                // cancelled. The temporary file is deleted so the new request's
                                // Range is bytes=0- and the failed bytes are not reused. The
                                // return skips the rename and onFinish.
                                if (!StringUtil.isEmptyNull(url) && mCdnRetryCount < MAX_RETRY_COUNT && !mIsCanceled) {
                                    FILE.delete(mDownloadInfo.mTmpFilePath);
                                    mSwithRecord.put(url, mCdnUrl);
                                    switchCdn(url, "com.torbedor.CRCError");
                                    return;
                                }

                                if (mSwitchCndLog != null) {//证明不能修复了。
                                    mSwitchCndLog.fixed = 0;
                                    mSwitchCndLog.send();
                                }


                            }
                        }
                        // A log exists only after a switch. A passing check at this point means
                        // the alternate source worked, so the log is sent with fixed=1. When the
                        // check failed, checkRst is false and the log was already sent with
                        // fixed=0 above, so it is not sent twice.
                        if (mSwitchCndLog != null && checkRst) {
                            mSwitchCndLog.fixed = 1;
                            mSwitchCndLog.backupExceptions = null;
                            mSwitchCndLog.send();
                        }

                        // The file is renamed only when the temporary path differs from the final
                        // one. If the rename fails, the temporary file is deleted, so the next
                        // start begins from byte 0.
                        if (!mDownloadInfo.mTmpFilePath.equals(mDownloadInfo.filePathName)) {
                            if (!FILE.rename(mDownloadInfo.mTmpFilePath, mDownloadInfo.filePathName)) {
                                FILE.deleteFileSafe(mDownloadInfo.mTmpFilePath);
                                mErrorMsg = "EVENT_ON_FINISH_FILE,rename=false," + "filePathName=" + mDownloadInfo.filePathName;
                                onError();
                                return;
                            }
                        }
                        // Reached only when the finished file is at filePathName.
                        onFinish();
                        break;
                }
            }
        });
    }

    /**
     * 启动下载 需要先调用init的方法
     */
    public void start() {
        // The common parameters are written into the stored URL itself, so a later reStart uses
        // the extended URL.
        mDownloadInfo.mDownloadURL = URL.appendURLParam(mDownloadInfo.mDownloadURL);
        // Resets the cancel flag and all CDN state, so each start gets the full number of switches
        // and a new log.
        mIsCanceled = false;
        mIsRuning = true;
        mCdnRetryCount = 0;
        mSwitchCndLog = null;
        mCdnUrl = null;
        initHttp(true);
        mDownloadInfo.downloadStatus = STATUS_RUN;

        // 设置RANGE，启动断点续传
        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);

        String range = "bytes=" + mDownloadInfo.fileCurrSize + "-";
        String url = mDownloadInfo.mDownloadURL;
        if (mHttpChannel == null) {
            mErrorMsg = "mHttpChannel == null";
            onError();
            return;
        }
        mHttpChannel.addHeader("Range", range);
        mHttpChannel.downloadFile(url, mDownloadInfo.mTmpFilePath);
        // With CDN switching on, the channel's retries go to CdnSwitchHandler.
        if (mIsEnableSwithCdn)
            mHttpChannel.setRetryHandler(new CdnSwitchHandler());
    }


    /**
     * Restarts the transfer on an alternate URL with a new channel, resuming from the temporary
     * file's size. The first switch creates the log with the source URL, the first exception and
     * both domains. Later switches append their exception and domain.
     */
    private void switchCdn(String url, String exception) {
        if (mIsCanceled) {
            return;
        }
        initHttp(false);//切换cdn的时候不取通用的重试的handler了
        mHttpChannel.setRetryHandler(new CdnSwitchHandler());
        mDownloadInfo.downloadStatus = STATUS_RUN;
        // 设置RANGE，启动断点续传
        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
        String range = "bytes=" + mDownloadInfo.fileCurrSize + "-";
        mHttpChannel.addHeader("Range", range);
        mHttpChannel.downloadFile(url, mDownloadInfo.mTmpFilePath);
        if (mSwitchCndLog == null) {
            mSwitchCndLog = new SwitchCdnLog();
            // The alternate URL maps back to the source URL recorded when the switch was decided.
            mSwitchCndLog.url = mSwithRecord.get(url);
            mSwitchCndLog.exception = exception;
            mSwitchCndLog.domain = DnsManager.getInstance().getHostWithPort(mSwitchCndLog.url);
            mSwitchCndLog.network = IpAddressProvider.getNetworkType();
            mSwitchCndLog.backupDomains = DnsManager.getInstance().getHostWithPort(url);
        } else {
            if (mSwitchCndLog.backupExceptions == null) {
                mSwitchCndLog.backupExceptions = new StringBuilder(exception);
            } else {
                mSwitchCndLog.backupExceptions.append("," + exception);
            }
            mSwitchCndLog.backupDomains += "," + DnsManager.getInstance().getHostWithPort(url);
        }
        // Incremented after the new request is issued; this count is checked against
        // MAX_RETRY_COUNT.
        mCdnRetryCount++;

    }


    /**
     * 重新下载 重新设置mHttpChannel和Range后重新下载
     */
    public void reStart() {
        // Unlike start, it keeps the URL, cancel flag and CDN state. It appends no parameters and
        // installs no CdnSwitchHandler.
        initHttp(true);
        mDownloadInfo.downloadStatus = STATUS_RUN;
        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
        String range = "bytes=" + mDownloadInfo.fileCurrSize + "-";
        mHttpChannel.addHeader("Range", range);
        mHttpChannel.downloadFile(mDownloadInfo.mDownloadURL, mDownloadInfo.mTmpFilePath);
    }

    /**
     * Call after init. The new URL is used by the next start or reStart.
     */
    public void setURL(String url) {
        mDownloadInfo.mDownloadURL = url;
    }

    /**
     * 暂停 调用mHttpChannel.stop();
     */
    public void pause() {
        // pause itself leaves the temporary file in place, so a later start resumes from its size.
        // Listeners get onPause.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
        mRetryCount = 0;
        if (mHttpChannel != null) {
            mHttpChannel.stop();
        }
        if (mDownloadListenerList != null) {
            for (DownloadListener listener : mDownloadListenerList) {
                listener.onPause();
            }
        }
    }

    /**
     * 等待 和pause()的区别在于，重新下载pause是自己start,waiting由其他状态来start
     */
    public void waiting() {
        // Same as pause, but no listener is notified.
        mDownloadInfo.downloadStatus = STATUS_WAIT;
        mRetryCount = 0;
        if (mHttpChannel != null) {
            mHttpChannel.stop();
        }
    }

    /**
     * 取消
     */
    public void cancel() {
        // The flag is set before the channel stops, so error events caused by the stop are
        // ignored. Exceptions from stop or release are swallowed, listeners get onCancel, and the
        // temporary file is not deleted here.
        mIsCanceled = true;
        mIsRuning = false;
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = STATUS_STOP;
        }
        if (mHttpChannel != null) {
            try {
                mHttpChannel.stop();
                mHttpChannel.release();
            } catch (Exception e) {
            }
        }
        if (mDownloadListenerList != null) {
            for (DownloadListener listener : mDownloadListenerList) {
                listener.onCancel();
            }
        }
    }


    /**
     * Unlike cancel, it leaves downloadStatus unchanged, notifies no listener and lets exceptions
     * from stop or release propagate.
     */
    public void cancelDownload() {
        mIsCanceled = true;
        mIsRuning = true;
        if (mHttpChannel != null) {

            mHttpChannel.stop();
            mHttpChannel.release();
        }
    }

    /**
     * 完成 子类需要持有downloadInfo，并实现此方法，完成数据的保存
     */
    public void save() {
    }

    /**
     * 保存完成数据 子类需要持有downloadInfo，并实现此方法，完成整个流程的数据操作
     */
    public void finish() {
    }

    protected void onError() {
        // A failure sets STATUS_PAUSE, not STATUS_ERROR, and every listener receives the last
        // mErrorMsg.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
        if (mDownloadListenerList != null) {
            for (DownloadListener listener : mDownloadListenerList) {
                listener.onError2(mErrorMsg);
            }
        }
    }

    protected void onRecv() {
        if (mDownloadListenerList != null) {
            for (DownloadListener listener : mDownloadListenerList) {
                listener.onProgress(mDownloadInfo);
            }
        }
    }

    protected void onFinish() {
        // Subclasses that override this call super first, so the status is already STATUS_FINISH
        // before their own handling.
        mDownloadInfo.downloadStatus = STATUS_FINISH;
        if (mDownloadListenerList != null) {
            for (DownloadListener listener : mDownloadListenerList) {
                listener.onFinish2();
            }
        }
    }

    /**
     * Hook called once, when the total size is first learned from the channel; it is empty here.
     */
    protected void onFileTotalSize() {

    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public interface DownloadListener {
        void onProgress(DOWNLOAD_INFO downloadInfo);

        void onCancel();

        void onError2(String errorMsg);

        void onFinish2();

        void onPause();
    }

    /**
     * Call before start: start and initHttp read this flag to choose the retry count and install
     * the handler.
     */
    public void enableSwitchCdn(boolean enableSwitchCdn) {
        mIsEnableSwithCdn = enableSwitchCdn;
    }

    public String getFileType() {
        // Never returns null; an unset type becomes an empty string for resolveCdnUrl.
        return mFileType == null ? "" : mFileType;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public void setRecvBufSize(int recvBufSize) {
        // Takes effect on the next channel that initHttp builds.
        mRecvBufSize = recvBufSize;
    }

    public boolean isRunning() {
        return mIsRuning;
    }

    /**
     * Retry hook used with CDN switching. It resolves the next alternate for the source URL and
     * posts switchCdn, returning true. When the task is cancelled or out of switches, it sends the
     * log with fixed=0 if one exists and returns false.
     */
    private class CdnSwitchHandler implements RetryHandler {


        @Override
        public boolean onRetry(HttpRequestTask httpTask, final Throwable error) {
            if (mIsCanceled) {// 已经取消
                return false;
            }
            if (TextUtils.isEmpty(mCdnUrl)) {
                mCdnUrl = httpTask.getUrl();
            }
            String orginUrl = mCdnUrl;
            final String url = DnsManager.getInstance().resolveCdnUrl(orginUrl, getFileType(), mCdnRetryCount);
            mSwithRecord.put(url, mCdnUrl);
            // Uses > rather than <: a count of 3 still posts a switch (3 > 3 is false), while the
            // completion path stops at 3.
            if (mCdnRetryCount > MAX_RETRY_COUNT || mIsCanceled) {
                if (mSwitchCndLog != null) {
                    mSwitchCndLog.fixed = 0;
                    mSwitchCndLog.send();
                }
                return false;
            }
            // switchCdn runs later on the main thread; its own mIsCanceled check covers a cancel
            // made before the post runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchCdn(url, error != null ? error.toString() : " ");
                }
            });

            return true;
        }
    }

    /**
      *  文件完整性校验  子类根据需求，自行覆写校验时机、校验目标文件、校验规则
      */
    protected boolean checkFile(String filePath) {
        //默认校验结果：成功
        return  true;
    }


    /**
     * One report per switching episode. send uploads every field except network.
     */
    private static class SwitchCdnLog {
        String network;//网络类型
        String domain;//domain:port
        String backupDomains; //切换过的备用domain
        StringBuilder backupExceptions; //切换后出现的exception
        String url;//原始的url
        String exception;//首次切换时的exception
        int fixed;//是否修复成功

        public void send() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
                json.put("exception", exception);
                json.put("domain", domain);
                json.put("backup_domains", backupDomains);
                json.put("backup_exceptions", backupExceptions == null ? "" : backupExceptions.toString());
                json.put("fixed", fixed);
                NetworkErrorReporter.getInstance().upload(json, "ireader.client.channel_change");
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }


}
