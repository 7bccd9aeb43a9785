/*
 * Stores and caches the upload settings for the channel error log and starts monitor log uploads.
 * The timeout, URL, maximum size and enable flag are kept in SPHelper, and the URL and size are
 * also cached in static fields. startUpload runs on a background thread, optionally loads a config
 * first, then builds an uploader with createUploader and calls upload. uploadChannelErrLog only
 * builds and configures an uploader for the error log directory, so the caller must still call
 * upload on it. Each uploader is configured by a Bundle from one of two builders.
 */
package app.diagnostics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.FileInputStream;
import java.io.InputStream;

import net.belderix.NetworkErrorReporter;
import sync.logupload.TopicNames;

/**
 * 监控日志上传管理器
 */

public class MonitorUploadManager {
    public static final int UPLOAD_STATE_0 = 0;
    public static final int UPLOAD_STATE_1 = 1;
    public static final int UPLOAD_STATE_2 = 2;
    public static final int UPLOAD_STATE_3 = 3;
    public static final String EMPTY = "";
    /**
     * Used as the fallback byte limit when none is stored: 100 * 1024 = 102400 bytes.
     */
    public static final int DEFAULT_MAX_SIZE = 100 * 1024;
    /**
     * Filled on the first getUploadUrl call or by setUploadUrl, and read back without touching
     * SPHelper again.
     */
    public static String cachedUploadUrl;
    /**
     * A value of zero or below means nothing is cached yet, so getMaxSize reloads it from
     * SPHelper.
     */
    public static int cachedMaxSize;
    public static final String INNER_CONFIG_FILE_NAME = "inner_monitor_config.txt";
    @SuppressLint("SdCardPath")
    public static final String EXTERNAL_CONFIG_PATH = "/sdcard/monitor.conf";
    public static final String UPLOAD_THREAD_NAME = "Thread_MonitorUpload";

    //错误日志
    public static final String KEY_CHANNEL_ERR_TIMEOUT = "mt_channel_err_timeout";
    public static final String KEY_CHANNEL_ERR_UPLOAD_URL = "mt_channel_err_upload_url";
    public static final String KEY_CHANNEL_ERR_MAXSIZE = "mt_channel_err_maxsize";
    public static final String KEY_CHANNEL_ERR_UPLOAD_ENABLE = "mt_channel_err_upload_enable";
    public static final String DEFAULT_UPLOAD_URL = URL.URL_LOG_AGENT;

    /**
     * Passes the interval to ErrLogWriter at once and also persists it, so getTimeout returns it
     * later.
     */
    public static void setTimeout(long timeout) {
        ErrLogWriter.setUploadInterval(timeout);
        SPHelper.getInstance().setLong(KEY_CHANNEL_ERR_TIMEOUT, timeout);
    }

    protected static long getTimeout() {
        // Returns 0 when no timeout was ever stored.
        return SPHelper.getInstance().getLong(KEY_CHANNEL_ERR_TIMEOUT, 0l);
    }

    public static void setUploadUrl(String url) {
        // Empty or null URLs are ignored, so neither the cache nor the stored value is cleared.
        if (!TextUtils.isEmpty(url)) {
            cachedUploadUrl = url;
            SPHelper.getInstance().setString(KEY_CHANNEL_ERR_UPLOAD_URL, url);
        }
    }

    protected static String getUploadUrl() {
        // Loads lazily, using DEFAULT_UPLOAD_URL when nothing is stored.
        if (TextUtils.isEmpty(cachedUploadUrl)) {
            cachedUploadUrl = SPHelper.getInstance().getString(KEY_CHANNEL_ERR_UPLOAD_URL, DEFAULT_UPLOAD_URL);
        }
        return cachedUploadUrl;
    }

    public static void setMaxSize(int maxSize) {
        // Zero or negative sizes are dropped, which keeps cachedMaxSize usable as the "not loaded"
        // marker.
        if (maxSize > 0) {
            cachedMaxSize = maxSize;
            SPHelper.getInstance().setInt(KEY_CHANNEL_ERR_MAXSIZE, maxSize);
        }
    }

    public static int getMaxSize() {
        // Example: with nothing stored, the first call caches and returns 102400, and later calls
        // skip SPHelper.
        if (cachedMaxSize <= 0) {
            cachedMaxSize = SPHelper.getInstance().getInt(KEY_CHANNEL_ERR_MAXSIZE, DEFAULT_MAX_SIZE);
        }
        return cachedMaxSize;
    }

    protected static boolean isUploadEnabled() {
        // Upload stays disabled until setUploadEnabled(true) has been stored.
        return SPHelper.getInstance().getBoolean(KEY_CHANNEL_ERR_UPLOAD_ENABLE, false);
    }

    public static void setUploadEnabled(boolean enable) {
        SPHelper.getInstance().setBoolean(KEY_CHANNEL_ERR_UPLOAD_ENABLE, enable);
    }


    /**
     * 在子线程中开启上传
     */
    public static final void startUpload(final boolean bLoadConfig) {
        Thread uploadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                MonitorUploader uploader = null;
                try {
                    // Reads the external config file when it exists, otherwise the bundled asset,
                    // and passes its text to BookshelfManager.loadFromStream before uploading.
                    if (bLoadConfig) {
                        BookshelfManager config = new BookshelfManager();

                        boolean isFileExist = FILE.isExist(EXTERNAL_CONFIG_PATH);
                        InputStream is = isFileExist ? new FileInputStream(EXTERNAL_CONFIG_PATH) : APP.getAppContext().getAssets().open(INNER_CONFIG_FILE_NAME);
                        config.loadFromStream(Util.readString(is));
                    }

                    // The meta data is a one-field JSON object holding the account user name, and
                    // it is written into the zip as a separate entry.
                    uploader = createUploader("{\"user_id\":\"" + Account.getInstance().getUserName() + "\"}");
                    uploader.upload();
                } catch (Exception e) {
                    // If the failure came before createUploader returned, no uploader exists, so
                    // the error is reported with an empty URL.
                    String url = uploader != null ? uploader.getUploadUrl() : EMPTY;
                    NetworkErrorReporter.getInstance().reportNetError(url, e, 0);
                }
            }

        });
        uploadThread.setName(UPLOAD_THREAD_NAME);
        uploadThread.start();
    }


    /**
     * Sets no KEY_MAX_SIZE, so loadConfig leaves maxSize at 0 and upload applies no byte limit,
     * only the cap of 2 files.
     */
    private static final Bundle buildBundleWithMeta(String metaData) {
        Bundle result = new Bundle();
        result.putString(MonitorUploader.KEY_META_DATA, metaData);
        result.putBoolean(MonitorUploader.KEY_COMPRESS, true);
        result.putBoolean(MonitorUploader.KEY_ENCRYPT, true);
        result.putInt(MonitorUploader.KEY_MAX_FILES, 2);
        return result;
    }

    /**
     * Sets no meta data, so the zip gets no MetaData entry; it allows DEFAULT_MAX_FILES + 1 = 3
     * files, capped in total by getMaxSize bytes.
     */
    private static final Bundle buildDefaultBundle() {
        Bundle result = new Bundle();
        result.putBoolean(MonitorUploader.KEY_COMPRESS, true);
        result.putBoolean(MonitorUploader.KEY_ENCRYPT, true);
        result.putInt(MonitorUploader.KEY_MAX_FILES, MonitorUploader.DEFAULT_MAX_FILES + 1);
        result.putInt(MonitorUploader.KEY_MAX_SIZE, getMaxSize());
        return result;
    }


    public static final MonitorUploader createUploader(String metaData) {
        // The URL argument is replaced inside the constructor, because only the
        // NETWORKING_EXCEPTION channel keeps the URL it is given.
        MonitorUploader uploader = new MonitorUploader(PATH.getMonitorLogPath(), EMPTY, URL.URL_LOG_AGENT, TopicNames.USER_FEEDBACK);
        uploader.setListener(new MonitorUploader.UploadListener() {

            // The handler is read once, when the listener is created, and may be null, which both
            // callbacks check.
            MonitorQueueHandler queueHandler = APP.getMonitorQueueHandler();

            @Override
            public void onUploadStart(MonitorUploader uploader) {
                // Asks the queue handler to flush before the log files are listed, so pending
                // entries can reach disk first.
                if (queueHandler != null) {
                    queueHandler.requestFlush();
                }
            }

            @Override
            public void onUploadFinish(MonitorUploader uploader, boolean succ) {
                if (queueHandler != null) {
                    queueHandler.onIdle();
                }
            }
        });
        uploader.loadConfig(buildBundleWithMeta(metaData));
        return uploader;
    }

    public static final MonitorUploader uploadChannelErrLog() {
        MonitorUploader uploader = null;
        try {
            // The constructor throws when the path, channel or URL is empty; the catch below then
            // leads to a null return.
            uploader = new MonitorUploader(PATH.getMonitorHttpChannelErrLogPath(), EMPTY, getUploadUrl(), TopicNames.NETWORKING_EXCEPTION);
            uploader.setListener(new MonitorUploader.UploadListener() {

                @Override
                public void onUploadFinish(MonitorUploader uploader, boolean succ) {
                    // Clears the whole error log directory only after the server reports success,
                    // so failed uploads are kept for a later try.
                    if (succ) {
                        FILE.deleteFilesInDirectory(PATH.getMonitorHttpChannelErrLogPath());
                    }
                }

                @Override
                public void onUploadStart(MonitorUploader uploader) {
                }
            });
            uploader.loadConfig(buildDefaultBundle());
        } catch (Throwable e) {
            LOG.e(e);
        }
        return uploader;
    }

}
