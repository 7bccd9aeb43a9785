/*
 * Sends one behavior upload to the user-center real-time endpoint on whichever thread runs it,
 * then routes the outcome to a listener or a re-post. A KafkaEvent is built into a one-element
 * JSON array string, while raw text is sent unchanged; either becomes the data entry of a signed
 * parameter map that also carries the user name and a gzip marker. Event uploads pass that map as
 * request parameters, while raw uploads form-encode it and gzip it into the body. The reply's JSON
 * code picks onUploadSuccess or onUploadFailure, and a failed event upload is re-posted through
 * BEvent unless the config's listener claims the failure.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventUploader2 implements Runnable {

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_RAW = 2;
    /**
     * Each constructor sets this together with its matching field, so run reads event only for
     * TYPE_EVENT and rawData only for TYPE_RAW; the other field stays null.
     */
    public int type = TYPE_EVENT;

    // Server code after which the event is treated as handled and not re-queued
    public static final int CODE_RETRY = 34102;

    private EventConfig config;

    private KafkaEvent event;

    private String rawData;

    /**
     * Raw uploads report success to the config listener's onSuccess and are never re-posted on
     * failure.
     */
    public EventUploader2(String text, EventConfig config) {
        this.config = config;
        rawData = text;
        type = TYPE_RAW;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public EventUploader2(KafkaEvent event, EventConfig config) {
        this.config = config;
        this.event = event;
        type = TYPE_EVENT;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void run() {
        try {
            // A net type of -1 is read as no network, so the failure path runs at once and no
            // request is made.
            if (Device.getNetType() == -1) {
                onUploadFailure();
                LOG.E("UserCenter", "post realTime event fail because of no network");
                return;
            }
            HttpRequest httpRequest = new HttpRequest(1);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("user_name", Account.getInstance().getUserName());
            params.put("compress_type", "gzip");
            // An event becomes an array string such as [{"topic":...}], while raw text is put in
            // as given.
            params.put("data", type != TYPE_RAW ? wrapInArray(event.buildJson()) : rawData);
            // Signing runs after all three entries are in the map, so an entry added after this
            // call would not be part of what signParams saw.
            BaseAccountLogin.signParams(params);
            if (type != TYPE_RAW) {
                httpRequest.setParams(params);
            } else {
                // In the raw branch the map is never set as parameters; it is form-encoded, then
                // gzip-compressed into the body.
                httpRequest.setGzipEnabled(true);
                httpRequest.setBody(ZipExtractor.compress(encodeForm(params, "UTF-8")));
            }
            HttpResponse httpResponse = httpRequest.request(URL.URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER);
            // A null response or any status other than 200 goes to failure handling; only a 200
            // reply has its JSON code checked.
            if (httpResponse != null && httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
                String responseStr = httpResponse.bodyText;
                // A missing code reads as -1. A body that is not JSON throws into the catch, which
                // runs failure handling.
                int code = new JSONObject(responseStr).optInt("code", -1);
                if (code == 0) {
                    LOG.D("UserCenter", "post realTime event success ");
                    onUploadSuccess();
                } else {
                    LOG.E("UserCenter",
                            "post realTime event fail because of return code is not zero");
                    // Any non-zero code other than CODE_RETRY runs neither handler, so the event
                    // is not re-posted and no listener hears of it.
                    if (code == CODE_RETRY) {
                        onUploadSuccess();
                    }
                }
            } else {
                onUploadFailure();
                LOG.E("UserCenter",
                        "post realTime event fail because of http response code  is not 200");
            }
        } catch (Exception e) {
            // Exceptions run failure handling.
            LOG.E("UserCenter", "Exception " + e);
            onUploadFailure();
        }
    }

    /**
     * Joins URL-encoded key=value pairs with "&" in the map's iteration order, e.g. {a:"x y",
     * b:"1"} gives "a=x+y&b=1", then returns the bytes in the same charset.
     */
    private byte[] encodeForm(Map<String, String> params, String paramsEncoding)
            throws UnsupportedEncodingException {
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
     * A null object yields "[]", so the data entry is never null for event uploads.
     */
    private String wrapInArray(JSONObject object) {
        JSONArray array = new JSONArray();
        if (object != null) {
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Only raw uploads notify, and only when both config and its listener are present; event
     * uploads do nothing on success.
     */
    protected void onUploadSuccess() {
        if (null != config && null != config.getUploadListener() && type == TYPE_RAW) {
            config.getUploadListener().onSuccess();
        }
    }

    /**
     * A listener whose onFail returns true takes over the failure; otherwise, and whenever config
     * or listener is missing, an event upload is handed back to BEvent.postUcEvent, while a raw
     * upload is simply dropped.
     */
    protected void onUploadFailure() {
        if ((null == config || null == config.getUploadListener() || !config.getUploadListener().onFail()) && type == TYPE_EVENT) {
            BEvent.postUcEvent(event);
        }
    }
}
