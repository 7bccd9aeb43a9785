/*
 * Downloads an HTTP resource into a cache-backed AacBuffer with Range requests, one segment at a
 * time, and stops when the cache file or any of its parent directories is deleted or moved. The
 * constructor opens the cache and starts the watchers. startDownload(int) asks the buffer which
 * segment is missing from an offset, and the BufferInfo overload sends the OkHttp request, writes
 * each chunk at its absolute offset, reports progress and then requests the next missing segment.
 * mDownloadingBuffer, mCall and mError are shared between the caller's thread, the OkHttp callback
 * thread and a main-thread Handler. release must be called to cancel the request and stop the
 * watchers.
 */
package com.torbedor.aac.net;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import debug.VLogger;

import com.torbedor.aac.Utils;
import com.torbedor.aac.datasource.AacNetDataSource;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载器.
 * <br /> 在cache缓存基础上, 按Range分段下载数据并写入AacBuffer;
 * <br /> 缓存文件或其上级目录被删除/移动时取消下载.
 */
public class AacDownloader {

    private String mUrl;
    private AacBuffer mBuffer;
    private Call mCall;
    private FileObserver mFileObserver;
    /**
     * Segment covered by the request in flight, or null when idle. It is volatile because the
     * caller's thread sets it and the OkHttp callback thread clears it; isDownloadingBuffer reads
     * it to skip duplicate requests.
     */
    private volatile AacBuffer.BufferInfo mDownloadingBuffer;
    private Handler mHandler;
    private OkHttpClient mOkHttp;
    private AacNetDataSource.OnStateChangeListener mStateListener;
    private Context mContext;
    private AacError mError;

    /**
     * Set only in onResponse's catch when the device reports no connection, and reset before every
     * request; read uses it to decide whether mError may be cleared.
     */
    private volatile boolean mIsErrorByNetDisconnected;  //因网络断开导致下载出错的标记

    /**
     * The url and key together select the cache file from AacCache. Watching starts at once, so a
     * delete or move can cancel even before the first download. The Handler uses the main looper,
     * so onFail always runs on the UI thread.
     */
    public AacDownloader(String url, byte[] key) {
        mUrl = url;
        File cache = AacCache.instance().get(url, key);
        mBuffer = new AacBuffer(cache);
        mFileObserver = new FileListener(cache.getAbsolutePath());
        mFileObserver.startWatching();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * A zero-length BufferInfo at the offset lets getDownloadBuffer choose the segment to fetch; a
     * null result starts nothing. If the whole file is already cached, the listener gets a
     * full-progress callback in which sum, end and total all equal the content length.
     */
    public void startDownload(int offset) {
        VLogger.logError("Chw4", "startDownload " + offset);
        AacBuffer.BufferInfo bufferInfo = new AacBuffer.BufferInfo(offset, offset);
        startDownload(mBuffer.getDownloadBuffer(bufferInfo));
        if (mBuffer.isDownloadAll() && mStateListener != null) {
            int contentLength = mBuffer.getContentLength();
            mStateListener.onDownloadData(null, 0, contentLength, contentLength, contentLength);
        }
    }

    /**
     * 开始下载.
     */
    public void startDownload(final AacBuffer.BufferInfo bufferInfo) {//最终会调用该方法
        // Null means the buffer has nothing left to fetch.
        if (bufferInfo == null) {
            return;
        }

        // Only the start offset is compared, so a request whose start matches the active one is
        // ignored even if its end differs.
        if (isDownloadingBuffer(bufferInfo)) {
            return;
        }
        // Only one request is active at a time. The cancelled call's callbacks see isCanceled()
        // and neither report an error nor request further segments.
        if (mCall != null) {
            VLogger.logError("Chw5", "AacDownloader, startDownload, mCall.cancel(), mCall=" + mCall);
            mCall.cancel();
        }

        final String range;
        // Integer.MAX_VALUE as the end means open-ended. For example, start 1000 and end 4999 give
        // "bytes=1000-4999", while start 1000 with MAX_VALUE gives "bytes=1000-".
        if (bufferInfo.mEnd != Integer.MAX_VALUE) {
            range = "bytes=" + bufferInfo.mStart + "-" + bufferInfo.mEnd;
        } else {
            range = "bytes=" + bufferInfo.mStart + "-";
        }
        VLogger.logError("Chw4", "startDownload  req " + bufferInfo + " download " + mBuffer.getCacheInfo().mBufferList + " "
                + range);
        // Set before enqueue so that a second call for the same start, made while this request is
        // pending, is already skipped.
        mDownloadingBuffer = bufferInfo;

        mIsErrorByNetDisconnected = false;  //每次start下载之前设置false

        Request request = new Request.Builder().url(mUrl)
                .addHeader("RANGE", range)
                .build();
        // Each request builds a new OkHttpClient.
        mOkHttp = new OkHttpClient();

        mCall = mOkHttp.newCall(request);
        VLogger.logError("Chw5", "AacDownloader, startDownload, mOkHttp.newCall, mCall=" + mCall);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                VLogger.logError("Chw5", "AacDownloader, startDownload, onFailure, call.isCanceled()=" + call.isCanceled()
                        + ", call=" + call + ", onFailure " + e.getMessage());
                // Cleared first so the same segment can be requested again. A cancelled call
                // returns silently; any other failure records NET_CONNECT_FAIL and posts onFail to
                // the main thread.
                mDownloadingBuffer = null;
                if (call.isCanceled()) {
                    return;
                }

                mError = new AacError(EnumError.NET_CONNECT_FAIL);

                if (mStateListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStateListener.onFail(mError);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared as soon as a response arrives, so an earlier failure is no longer
                // reported once data flows.
                mError = null;

                InputStream is = null;
                byte[] buf = new byte[8192 * 1];
                long sum = 0;
                try {
                    is = response.body().byteStream();
                    int code = response.code();
                    // Accepts 206, or 200 only for a request from offset 0, where a full body
                    // lines up with the file start. Any other code falls into the catch as a
                    // failure.
                    if (code != 206 && !(code == 200 && bufferInfo.mStart == 0)) {
                        throw new IOException("unexpected response code " + code);
                    }
                    int contentLength = (int) response.body().contentLength();

                    // The body length plus the segment start gives the file size for an open-ended
                    // range; for example, a body of 9000 from start 1000 gives 10000. Only
                    // open-ended responses set the buffer's total, because a bounded range's body
                    // covers just that segment.
                    int totalLength = contentLength + bufferInfo.mStart;
                    VLogger.logError("Chw4", "contentLength " + totalLength + " range " + range + " start "
                            + bufferInfo.mStart);

                    if (bufferInfo.mEnd == Integer.MAX_VALUE) {
                        mBuffer.setContentLength(totalLength);
                    }

                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        // Absolute position is the segment start plus the bytes already written;
                        // for example, start 1000 after 16384 bytes writes at 17384.
                        int start = (int) (bufferInfo.mStart + sum);
                        mBuffer.write(start, buf, 0, len);

                        sum += len;
                        // Checked after the write, so the chunk already read is kept in the buffer
                        // before stopping.
                        if (call.isCanceled()) {
                            VLogger.logError("Chw5", "AacDownloader, startDownload, onResponse, call.isCanceled()=true");
                            break;
                        }
                        //已下载32K以上, 或剩余不足32K, 或本段已下载完时回调进度
                        if (mStateListener != null
                                && (sum >= 32768
                                || mBuffer.getContentLength() - bufferInfo.mStart < 32768
                                || sum == contentLength)) {
                            // Reports the segment start, the bytes so far, the absolute end
                            // reached and the total. With 8192-byte reads, reporting begins on the
                            // fourth read (sum 32768), unless the segment starts within 32 KB of
                            // the end, in which case every read reports.
                            mStateListener.onDownloadData(null, bufferInfo.mStart, (int) sum, (int) sum + bufferInfo.mStart,
                                    mBuffer.getContentLength());
                        }
                    }

                    // Bounded segments are followed by the next missing segment after this one. An
                    // open-ended segment reads to the end of the stream, so no further request is
                    // started.
                    if (!call.isCanceled() && bufferInfo.mEnd != Integer.MAX_VALUE) {
                        startDownload(mBuffer.getDownloadBuffer(bufferInfo));
                    }

                } catch (Exception e) {
                    if (e != null) {
                        VLogger.logError("Chw", e.getMessage());
                    }
                    VLogger.logError("Chw5", "AacDownloader, startDownload, onResponse, catch, call.isCanceled()=" + call.isCanceled()
                            + ", call=" + call);

                    // Cancellation is not treated as an error. Other failures set mError, which
                    // readers see through getError, but no onFail callback is posted from here;
                    // the disconnect flag is set only when the device is offline.
                    if (!call.isCanceled()) {
                        mError = new AacError(EnumError.NET_CONNECT_FAIL);

                        if (!Utils.isNetConnected(mContext)) {
                            VLogger.logError("Chw5", "AacDownloader, mIsErrorByNetDisconnected=true");
                            mIsErrorByNetDisconnected = true;
                        }
                    }

                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {

                        }
                    }
                    // In finally, so the segment can be requested again after success, failure or
                    // cancellation.
                    mDownloadingBuffer = null;
                }
            }

        });
    }

    private boolean isDownloadingBuffer(AacBuffer.BufferInfo bufferInfo) {
        if (mDownloadingBuffer == null) {
            return false;
        }

        boolean isDowing;
        isDowing = mDownloadingBuffer.mStart == bufferInfo.mStart;
        return isDowing;
    }

    /**
     * Order matters: the request is cancelled before the buffer is released, so no more writes
     * reach it; then the watchers stop.
     */
    public void release() {
        cancelDownload();
        mBuffer.release();
        mFileObserver.stopWatching();
    }

    public void cancelDownload() {
        if (mCall != null) {
            VLogger.logError("Chw5", "AacDownloader, cancelDownload, mCall.cancel(), mCall=" + mCall);
            mCall.cancel();
        }
        // Cleared here too, so an immediate startDownload for the same start is not skipped while
        // the cancelled callback is still finishing.
        mDownloadingBuffer = null;
    }

    /**
     * If the cache is already complete, a newly set listener immediately gets the full-progress
     * callback.
     */
    public void setOnStateChangeListener(AacNetDataSource.OnStateChangeListener listener) {
        mStateListener = listener;
        if (mBuffer.isDownloadAll() && mStateListener != null) {
            int contentLength = mBuffer.getContentLength();
            mStateListener.onDownloadData(null, 0, contentLength, contentLength, contentLength);
        }
    }

    /**
     * Returns the buffer's byte count, or -1 when no data is available or the buffer throws. On
     * -1, if the last error came from a lost connection and the network is back, mError is cleared
     * so getError stops reporting it.
     */
    public int read(int offset, byte[] readBuffer) {
        int read = -1;
        try {
            read = mBuffer.read(offset, readBuffer);
            if (read == -1 && mIsErrorByNetDisconnected && Utils.isNetConnected(mContext)) {  //网络已恢复, 需要在此处去掉这个error提示
                VLogger.logError("Chw5", "AacDownloader, read, 设置mError为null");
                mError = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return read;
    }

    public AacError getError() {
        return mError;
    }

    /**
     * Does no watching itself: startWatching and stopWatching are delegated to one SubFileListener
     * per path level, and its own onEvent does nothing.
     */
    private class FileListener extends FileObserver {
        private ArrayList<SubFileListener> mSubListener;

        public FileListener(String path) {
            super(path);
            mSubListener = initSubListener(path);
        }

        @Override
        public void startWatching() {
            if (mSubListener != null) {
                for (SubFileListener listener : mSubListener) {
                    listener.startWatching();
                }
            }
        }

        @Override
        public void stopWatching() {
            if (mSubListener != null) {
                for (SubFileListener listener : mSubListener) {
                    listener.stopWatching();
                }
            }
        }

        /**
         * Replaces "/mnt/sdcard" with the external storage root, then walks up from the cache file
         * to that root, adding one watcher per level. For root /storage/x and file
         * /storage/x/a/b.dat this gives (/storage/x/a/b.dat, null), (/storage/x/a, "b.dat") and
         * (/storage/x, "a"). The path must lie under the root, because substring assumes that
         * prefix.
         */
        private ArrayList<SubFileListener> initSubListener(String path) {
            ArrayList<SubFileListener> listener = new ArrayList<SubFileListener>();
            String mapPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String originalPath = "/mnt/sdcard";
            String localPath = path.replace(originalPath, mapPath);
            String defaultPath = mapPath;
            String relativeDirs = localPath.substring(defaultPath.length() + 1);
            String[] relativeDirsArr = relativeDirs.split(File.separator);

            int length = relativeDirsArr.length - 1;
            String subDirectory = null;
            for (int i = length; i >= 0; --i) {
                listener.add(new SubFileListener(localPath, subDirectory));
                localPath = localPath.substring(0, localPath.lastIndexOf(File.separator));
                subDirectory = relativeDirsArr[i];
            }
            listener.add(new SubFileListener(localPath, subDirectory));
            return listener;
        }

        @Override
        public void onEvent(int event, String path) {

        }

    }

    /**
     * A null mSubDir watches the file itself and reacts to events of any name; otherwise only
     * events on the named child of the watched directory count.
     */
    private class SubFileListener extends FileObserver {
        private String mSubDir;

        public SubFileListener(String path, String subDir) {
            super(path);
            mSubDir = subDir;
        }

        @Override
        public void onEvent(int event, String path) {
            if (mSubDir == null || mSubDir.equals(path)) {
                // Masking drops the higher flag bits, so the comparison sees only the event type.
                int maskedEvent = event & 4095;
                if (maskedEvent == FileObserver.DELETE
                        || maskedEvent == FileObserver.DELETE_SELF
                        || maskedEvent == FileObserver.MOVED_FROM
                        || maskedEvent == FileObserver.MOVE_SELF) {
                    VLogger.logInfo("Chw", "DELETE " + path + " " + Integer.toHexString(event));
                    // Runs on the FileObserver thread: the request is cancelled first, then the
                    // buffer is told its file is gone.
                    cancelDownload();
                    mDownloadingBuffer = null;
                    mBuffer.onFileDeleted();
                }
            }
        }
    }
}
