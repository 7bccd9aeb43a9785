/*
 * Describes one GET request for HttpRequester: URL, headers, query parameters, one timeout used
 * for both connect and read, and the number of extra attempts. The maps are created on the first
 * add, so their getters return null until then. An unset timeout is 0, which HttpURLConnection
 * treats as no timeout, and a retry count of 0 means a single attempt.
 */
package app.dns.net;

import android.support.v4.util.ArrayMap;

public class HttpRequest {

    private String url;
    private ArrayMap<String, String> headers;
    private ArrayMap<String, String> extraParams;
    private ArrayMap<String, String> queryParams;
    private int timeout;
    private int retryCount;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new ArrayMap<>();
        }
        headers.put(key, value);
    }

    public void addExtraParam(String key, String value) {
        if (extraParams == null) {
            extraParams = new ArrayMap<>();
        }
        extraParams.put(key, value);
    }

    public void addQueryParam(String key, String value) {
        if (queryParams == null) {
            queryParams = new ArrayMap<>();
        }
        queryParams.put(key, value);
    }

    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

    public ArrayMap<String, String> getExtraParams() {
        return extraParams;
    }

    public ArrayMap<String, String> getQueryParams() {
        return queryParams;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setRetryCount(int RetryCount) {
        this.retryCount = RetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
