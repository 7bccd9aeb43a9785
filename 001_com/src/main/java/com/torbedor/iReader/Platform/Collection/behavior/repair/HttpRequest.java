/*
 * Sends one HTTP GET or POST and returns the status and full body as an HttpResponse. request
 * rewrites the URL to https and passes it through DnsManager.resolveUrl. It then opens a
 * connection with 5-second connect and read timeouts, configures the method and writes any body,
 * and reads the whole reply into memory. For POST, setParams or setBody must be called before
 * request; non-empty params win over the raw body and are sent form-encoded. The fields persist
 * across calls, so a second request resends the same body.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import app.dns.DnsManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsUrlRewriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求体可以是表单参数，也可以是原始字节
 */
public class HttpRequest {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    public static final int TIMEOUT_MS = 5000;
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final String ENCODING_UTF8 = "UTF-8";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private byte[] body;
    private ArrayMap<String, String> params;
    private int method = METHOD_GET;
    /**
     * Only adds a content-encoding: gzip header to POSTs. No compression happens in this class, so
     * the header describes whatever getRequestBody returns.
     */
    private boolean gzipEnabled = false;

    /**
     * method should be METHOD_GET or METHOD_POST; any other value is only rejected when request
     * runs, by configureRequest.
     */
    public HttpRequest(int method) {
        this.method = method;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 和服务器通讯，不设置代理
     */
    public HttpResponse request(String uri) throws IOException {
        uri = HttpsUrlRewriter.rewriteToHttps(uri);
        // The logged URL is the one before DnsManager.resolveUrl is applied.
        LOG.log2File(uri);
        HttpURLConnection connection = openConnection(new URL(DnsManager.getInstance().resolveUrl(uri)));
        configureRequest(connection, method);

        // getResponseCode sends the request if needed and returns -1 when the reply is not valid
        // HTTP, which is turned into an IOException.
        int statusCode = connection.getResponseCode();
        if (statusCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        // For status 400 and above, HttpURLConnection.getInputStream throws, so such replies
        // surface as an IOException rather than as an HttpResponse.
        byte[] responseContents = readResponseBody(connection);
        HttpResponse response = new HttpResponse(statusCode, responseContents);
        connection.disconnect();
        return response;
    }

    public void setParams(ArrayMap<String, String> params) {
        this.params = params;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * For a POST with no params and no body, nothing is written and setRequestMethod is not
     * called, so the connection keeps its default method, GET.
     */
    private void configureRequest(HttpURLConnection connection, int method) throws IOException {
        switch (method) {
            case METHOD_GET:
                connection.setRequestMethod("GET");
                break;
            case METHOD_POST:
                byte[] body = getRequestBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty(HEADER_CONTENT_TYPE, getContentType());
                    if (gzipEnabled) {
                        connection.addRequestProperty("content-encoding", "gzip");
                    }
                    // getOutputStream opens the connection, so every header must be added before
                    // this point.
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(body);
                    out.close();
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Copies the stream into memory in 1 KB chunks until end of stream. Both streams are passed to
     * Util.close in finally, even when reading throws.
     */
    private byte[] readResponseBody(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            inputStream = connection.getInputStream();
            if (inputStream == null) {
                throw new IOException("Could not retrieve inputStream from HttpUrlConnection.");
            }
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            Util.close(inputStream);
            Util.close(outputStream);
        }
    }

    /**
     * Non-empty params take priority over the raw body. An empty params map falls through to the
     * body, and null means there is nothing to send.
     */
    private byte[] getRequestBody() throws UnsupportedEncodingException {
        if (params != null && params.size() > 0) {
            return encodeParams(params, ENCODING_UTF8);
        }
        if (body != null) {
            return body;
        }
        return null;
    }

    /**
     * Encodes keys and values as UTF-8 form fields joined with &, in the map's iteration order;
     * for example, {q: "a b"} becomes "q=a+b". Keys and values must be non-null.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }
            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
        }
        return encodedParams.toString().getBytes(paramsEncoding);
    }

    /**
     * Sent with every POST body, including one that came from setBody.
     */
    private String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + ENCODING_UTF8;
    }

}
