/*
 * The decoder pulls all of its bytes through this contract by absolute offset, so file, network
 * and decrypting sources can be stacked and swapped.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.player.AacError;

/**
 * 解码器读取音频数据的来源
 */
public interface IAacDecodeDataSource {
    /**
     * 从 offset 处读入 buffer.length 个字节
     *
     * @return 读到的字节数, 已到结尾时 -1
     */
    int read(int offset, byte[] buffer) throws AacError;

    /** 开始播放前需缓冲的字节数 */
    void setBufferedCapicity(int capacity);

    void release();
}
