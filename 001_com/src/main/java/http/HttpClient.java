/*
 * Builds a GET URL by appending encoded query parameters, then fetches it on the calling thread
 * and parses the body as one JSON object. Every failure becomes an unchecked
 * IllegalStateException.
 */
package http;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Blocking GET of a JSON answer, for callers that already run off the main thread.
 */
public class HttpClient {

    private final StringBuilder url;
    private boolean hasQuery;

    private HttpClient(String url) {
        this.url = new StringBuilder(url);
        // When the base URL already contains '?', the first added parameter starts with '&'.
        this.hasQuery = url.indexOf('?') >= 0;
    }

    public static HttpClient create(String url) {
        return new HttpClient(url);
    }

    public HttpClient addParam(String name, String value) {
        try {
            url.append(hasQuery ? '&' : '?').append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        hasQuery = true;
        return this;
    }

    public JSONObject requestJson() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(url.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // HttpURLConnection throws here for HTTP error statuses, so those answers also end in
            // the IllegalStateException.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the response declares.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // The message carries the full URL with its query.
            throw new IllegalStateException("request " + url + " failed: " + e, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
