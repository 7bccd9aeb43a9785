/*
 * Has the same shape as DrmException: the AacError is the cause and also a typed field that
 * getError returns, without casting.
 */
package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * 播放出错, 其消息可直接提示给用户
 */
public class MediaException extends Exception {
    private final AacError error;

    public MediaException(String message, AacError error) {
        super(message, error);
        this.error = error;
    }

    public AacError getError() {
        return error;
    }
}
