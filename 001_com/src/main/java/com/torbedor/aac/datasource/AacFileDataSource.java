/*
 * Reads the audio directly from a local file opened read-only, and each read seeks to the
 * requested offset first. After release the handle is gone, and reads fail with READ_AT_CANCEL.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 本地文件数据源
 */
public class AacFileDataSource implements IAacDecodeDataSource {
    private RandomAccessFile mFile;

    public AacFileDataSource(String path) throws FileNotFoundException {
        mFile = new RandomAccessFile(path, "r");
    }

    @Override
    public synchronized int read(int offset, byte[] buffer) throws AacError {
        if (mFile == null) {
            throw new AacError(EnumError.READ_AT_CANCEL, offset);
        }
        try {
            mFile.seek(offset);
            return mFile.read(buffer);
        } catch (IOException e) {
            throw new AacError(EnumError.DATA_BAD, offset);
        }
    }

    /** 本地文件数据都在, 无需缓冲 */
    @Override
    public void setBufferedCapicity(int capacity) {
    }

    @Override
    public synchronized void release() {
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException ignored) {
        }
        mFile = null;
    }
}
