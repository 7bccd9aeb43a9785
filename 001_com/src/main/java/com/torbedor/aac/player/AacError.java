/*
 * Carries the failure kind both as a field and as the message, since the message is the enum's
 * name. The offset stays 0 unless it is given; mPercent and mZLError are public and are set after
 * construction.
 */
package com.torbedor.aac.player;

import com.torbedor.iReader.JNI.engine.ZLError;

/**
 * 播放错误: 类型, 出错的数据位置, 出错时的播放进度, 以及解码器给出的错误码
 */
public class AacError extends Exception {
    public EnumError mErrorType;
    /** 出错时读取的数据偏移, 等待下载时从这里续传 */
    public int mOffset;
    /** 出错时的播放进度 (0~1), 续传后从这里恢复 */
    public float mPercent;
    /** 解码器的错误码 (DRM 校验等), 可为空 */
    public ZLError mZLError;

    public AacError(EnumError type) {
        super(String.valueOf(type));
        mErrorType = type;
    }

    public AacError(EnumError type, int offset) {
        this(type);
        mOffset = offset;
    }
}
