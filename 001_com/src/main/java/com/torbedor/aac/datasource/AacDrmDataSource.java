/*
 * Wraps another data source and decrypts each chunk in place right after it is read, passing that
 * read's offset to the native decrypter. Buffering and release go straight to the wrapped source,
 * so releasing the wrapper also releases the wrapped source.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.engine.ZLError;

/**
 * 受保护音频的数据源: 读出的数据用凭证 (token) 经解码库解密
 */
public class AacDrmDataSource implements IAacDecodeDataSource {
    private final IAacDecodeDataSource mSource;
    private final byte[] mToken;

    public AacDrmDataSource(IAacDecodeDataSource source, byte[] token) {
        mSource = source;
        mToken = token;
    }

    @Override
    public int read(int offset, byte[] buffer) throws AacError {
        int read = mSource.read(offset, buffer);
        // When nothing was read, either at the end or on an empty read, the count is returned as
        // it is, without a decryption call.
        if (read <= 0) {
            return read;
        }
        ZLError zlError = new ZLError();
        if (aac.decryptData(mToken, offset, buffer, read, zlError) < 0) {
            AacError error = new AacError(EnumError.DRM_INVALID, offset);
            error.mZLError = zlError;
            throw error;
        }
        return read;
    }

    @Override
    public void setBufferedCapicity(int capacity) {
        mSource.setBufferedCapicity(capacity);
    }

    @Override
    public void release() {
        mSource.release();
    }
}
