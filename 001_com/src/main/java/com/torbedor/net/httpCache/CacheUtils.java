/*
 * Static helpers over a cached entry's lowercase-keyed headers; unpacking is handed to the app's
 * cache gunzip.
 */
package com.torbedor.net.httpCache;

import java.util.Map;

/** Reading a cached body: whether it is gzip, how to unpack it, and its charset. */
class CacheUtils {

    static boolean isGzip(Map<String, String> headers) {
        String encoding = headers == null ? null : headers.get("content-encoding");
        // Any encoding that contains gzip matches, in any letter case.
        return encoding != null && encoding.toLowerCase().contains("gzip");
    }

    static byte[] decompress(byte[] data) {
        return com.torbedor.iReader.cache.CacheUtils.gunzip(data);
    }

    /** The charset named in Content-Type, UTF-8 when none is named. */
    static String getCharset(Map<String, String> headers) {
        String type = headers == null ? null : headers.get("content-type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // For example, text/html; charset="gbk" yields gbk: the prefix is matched in
                    // any case and the quotes are stripped.
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }
}
