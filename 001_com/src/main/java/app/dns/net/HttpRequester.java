/*
 * Performs a plain GET described by an HttpRequest and returns the response body as a string,
 * retrying on failure. requestWithRetry calls buildConnection to append query parameters and apply
 * headers and timeouts, then calls readStream to drain the response.
 */
package app.dns.net;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpRequester {

    /**
     * Makes up to getRetryCount()+1 attempts and stops at the first that reads a body; for
     * example, a retry count of 2 means three tries. The 100 ms sleep runs only after a failed
     * attempt, because success breaks out first. It returns null when every attempt fails, and
     * only the caught types are absorbed, so other exceptions propagate.
     */
    public static String requestWithRetry(HttpRequest request) {
        String result = null;
        for (int i = 0; i < request.getRetryCount() + 1; i++) {
            try {
                HttpURLConnection http = buildConnection(request);
                result = readStream(http.getInputStream());
                http.disconnect();
                LOG.v(result);
                break;
            } catch (SocketTimeoutException ex) {
                LOG.E("log", ex.getMessage());
            } catch (IOException ex) {
                LOG.E("log", ex.getMessage());
            } catch (NoSuchFieldError e) {
                LOG.E("log", e.getMessage());
            } catch (AssertionError e) {
                LOG.E("log", e.getMessage());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOG.E("log", e.getMessage());
            }
        }
        return result;
    }

    private static HttpURLConnection buildConnection(HttpRequest request) throws IOException {

        StringBuilder urlBuilder = new StringBuilder(request.getUrl());
        ArrayMap<String, String> queryParams = request.getQueryParams();
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                // The check for ? is repeated per key, so the first parameter opens the query and
                // later ones join with &; if the URL already has a query, all of them join with &.
                // Keys and values are appended as given, without encoding.
                if (urlBuilder.indexOf("?") > 0) {
                    urlBuilder.append("&").append(key).append("=").append(queryParams.get(key));
                } else {
                    urlBuilder.append("?").append(key).append("=").append(queryParams.get(key));
                }
            }
        }
        URL urlObj = new URL(urlBuilder.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

        if (request.getHeaders() != null) {
            ArrayMap<String, String> headers = request.getHeaders();
            for (String key : headers.keySet()) {
                urlConnection.addRequestProperty(key, headers.get(key));
            }
        }

        int timeout = request.getTimeout();
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);

        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("GET");

        LOG.v(urlObj.toString());

        return urlConnection;
    }

    /**
     * Collects all bytes before decoding, so a multi-byte character split across 1024-byte reads
     * stays intact; the platform default charset is used. A non-null stream is closed whether or
     * not reading succeeds.
     */
    private static String readStream(InputStream inStream) throws IOException {
        StringBuilder bos = null;
        try {
            if (inStream == null) {
                throw new IOException();
            } else {
                int len = -1;
                byte[] bf = new byte[1024];
                bos = new StringBuilder();
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                while ((len = inStream.read(bf)) != -1) {
                    raw.write(bf, 0, len);
                }
                bos.append(new String(raw.toByteArray()));

            }
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {}
        }
        return bos.toString();
    }
}
