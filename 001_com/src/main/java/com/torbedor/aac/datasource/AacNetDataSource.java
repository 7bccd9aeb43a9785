/*
 * Serves decoder reads from what the AacDownloader has already fetched. A negative count from the
 * downloader never reaches the decoder: it becomes the downloader's error when one is set, and
 * otherwise WAIT_NET_DATA carrying the offset, so playback can resume there once the data arrives.
 * Release only drops the downloader reference.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.net.AacDownloader;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

/**
 * 网络数据源: 读 AacDownloader 已下载到缓存的数据; 数据未到时报 WAIT_NET_DATA, 由播放器从该位置续传
 */
public class AacNetDataSource implements IAacDecodeDataSource {
    private volatile AacDownloader mDownloader;

    /** url 的数据由 downloader 下载 */
    public AacNetDataSource(String url, AacDownloader downloader) {
        mDownloader = downloader;
    }

    @Override
    public int read(int offset, byte[] buffer) throws AacError {
        // The field is copied to a local once, because release may null the volatile field between
        // the null check and the read.
        AacDownloader downloader = mDownloader;
        if (downloader == null) {
            throw new AacError(EnumError.READ_AT_CANCEL, offset);
        }
        int read = downloader.read(offset, buffer);
        if (read >= 0) {
            return read;
        }
        AacError error = downloader.getError();
        if (error != null) {
            throw error;
        }
        throw new AacError(EnumError.WAIT_NET_DATA, offset);
    }

    /** 缓冲由下载器完成 (每 32K 回报一次进度) */
    @Override
    public void setBufferedCapicity(int capacity) {
    }

    @Override
    public void release() {
        mDownloader = null;
    }

    public interface OnStateChangeListener {
        /** 播放时读到尚未下载的数据 */
        void onReadAtPause(AacNetDataSource dataSource);

        void onDownloadData(AacNetDataSource dataSource, int downloadSpeed, int speed, int bufferedLength, int contentLength);

        void onFail(AacError error);
    }
}
