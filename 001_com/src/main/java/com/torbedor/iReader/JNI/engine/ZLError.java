/*
 * A mutable holder for a result code. toString shows only that code, for example ZLError{code=0}.
 */
package com.torbedor.iReader.JNI.engine;

/**
 * The error code that an engine call fills in; 0 means no error.
 */
public class ZLError {
    public int code;

    @Override
    public String toString() {
        return "ZLError{code=" + code + "}";
    }
}
