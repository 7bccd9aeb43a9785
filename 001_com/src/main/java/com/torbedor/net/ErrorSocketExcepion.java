/*
 * A socket-level IOException that carries an integer error code and an optional underlying
 * exception.
 */
package com.torbedor.net;

import java.io.IOException;

class ErrorSocketExcepion extends IOException {

    /**
     * Stays -1 when a constructor does not supply a code.
     */
    private int code = -1;// 错误码
    private Throwable mOriginException;// 原始的异常信息

    public ErrorSocketExcepion() {
    }

    public ErrorSocketExcepion(int code) {
        this.code = code;
    }

    /**
     * The cause is kept in its own field instead of being passed to IOException, so it is read
     * through getOriginException, not getCause.
     */
    public ErrorSocketExcepion(int code, Throwable cause) {
        this.code = code;
        this.mOriginException = cause;
    }

    public ErrorSocketExcepion(String detailMessage) {
        super(detailMessage);
    }

    public ErrorSocketExcepion(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Throwable getOriginException() {
        return mOriginException;
    }

}
