/*
 * Keeps the AacError both as the exception's cause and as a field, so getError returns it already
 * typed, with no cast of getCause.
 */
package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * 受保护音频的播放错误 (凭证失效, 数据损坏等), 可由重新获取凭证恢复
 */
public class DrmException extends Exception {
    private final AacError error;

    public DrmException(String message, AacError error) {
        super(message, error);
        this.error = error;
    }

    public AacError getError() {
        return error;
    }
}
