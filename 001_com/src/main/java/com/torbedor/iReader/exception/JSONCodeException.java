/*
 * Checked exception, so callers must catch or declare it; the code is a public final field read
 * directly.
 */
package com.torbedor.iReader.exception;

/**
 * 服务端返回的 JSON 中 code 不为 0 时抛出: 带上 code 与服务端的 msg
 */
public class JSONCodeException extends Exception {

    public final int mCode;

    public JSONCodeException(int code, String msg) {
        super(msg);
        mCode = code;
    }
}
