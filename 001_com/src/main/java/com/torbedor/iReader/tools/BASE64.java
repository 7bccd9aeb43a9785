/*
 * A thin Base64 wrapper that passes null through and turns malformed input into a logged null
 * instead of an exception.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class BASE64 {

    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        if (data == null) return null;
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LOG.e(e);
            return null;
        }
    }
}
