/*
 * Holds a native decoder handle. open fills the format array (duration, sample rate, channels)
 * from the source's header, decode then yields PCM frame by frame, and release closes the handle.
 * The native calls are synchronized on the decoder, so seek, decode and release from different
 * threads never overlap. A handle of -1 means the decoder is not open, and seekTo and release then
 * skip the native call.
 */
package com.torbedor.aac.player;

import com.torbedor.aac.datasource.IAacDecodeDataSource;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.engine.ZLError;

/**
 * AAC 解码器 (解码库的 Java 端): 打开数据源, 逐帧解出 PCM
 */
public class AacDecoder {
    private long mHandle = -1;
    /** 时长 (微秒), 采样率, 声道数 */
    private final long[] mFormat = new long[3];

    /** 读数据源的头信息; 无法解码时抛出 DATA_BAD */
    public synchronized void open(IAacDecodeDataSource source) throws AacError {
        ZLError zlError = new ZLError();
        mHandle = aac.openDecoder(source, mFormat, zlError);
        if (mHandle < 0) {
            throw error(zlError);
        }
    }

    /** 时长, 微秒 */
    public long getDuration() {
        return mFormat[0];
    }

    public int getSampleRate() {
        return (int) mFormat[1];
    }

    public int getChannels() {
        return (int) mFormat[2];
    }

    public synchronized void seekTo(int ms) {
        if (mHandle >= 0) {
            aac.seekDecoder(mHandle, ms);
        }
    }

    /**
     * 解出下一帧
     *
     * @return PCM 字节数, 0 表示已到结尾; 帧时间 (微秒) 写入 pts[0]
     */
    public synchronized int decode(byte[] pcm, long[] pts) throws AacError {
        ZLError zlError = new ZLError();
        int len = aac.decodeFrame(mHandle, pcm, pts, zlError);
        if (len < 0) {
            throw error(zlError);
        }
        return len;
    }

    public synchronized void release() {
        if (mHandle >= 0) {
            aac.closeDecoder(mHandle);
        }
        mHandle = -1;
    }

    private static AacError error(ZLError zlError) {
        // An error code of 0 counts as bad data, and any other code is reported as DRM_INVALID.
        AacError error = new AacError(zlError.code == 0 ? EnumError.DATA_BAD : EnumError.DRM_INVALID);
        error.mZLError = zlError;
        return error;
    }
}
