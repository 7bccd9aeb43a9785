/*
 * Holds one HTTP reply: the status code, the raw body bytes, and the body decoded as UTF-8 text.
 * The text falls back to an empty string if the charset is unsupported.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

public class HttpResponse {

    public int statusCode;// http状态码
    public byte[] body; // 服务器返回内容
    public String bodyText; // 服务器返回文本

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
        try {
            this.bodyText = new String(body, HttpRequest.ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            this.bodyText = "";
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
