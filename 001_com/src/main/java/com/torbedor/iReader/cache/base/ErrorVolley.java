package com.torbedor.iReader.cache.base;

/** Why an image request failed. */
public class ErrorVolley extends Exception {
    public ErrorVolley(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
