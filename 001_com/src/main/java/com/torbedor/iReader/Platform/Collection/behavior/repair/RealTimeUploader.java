/*
 * Posts one event to URL.URL_REALTIME_BEHAVIOR_UPLOAD when run. The event data comes from one
 * source set by the constructor: a raw JSON string, a JSONObject, or a string map. run builds a
 * signed form with data, public params, topic, sign type and an optional log adapter, and sends
 * it. Only HTTP 200 with a JSON code of 0 counts as success. Being offline, transport errors and
 * unreadable replies go to onUploadError, which lets a configured listener take the failure or
 * stores the event through BEvent. setConfig must be called before run for the config to have any
 * effect.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.IpAddressProvider;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import sync.logupload.TopicNames;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时上传单个事件，失败时记录为实时失败事件
 */
public class RealTimeUploader implements Runnable {

    /**
     * The key whose value DeviceParams.buildSignature writes reversed, and the map entry that
     * buildDataParamsFromMap turns into the topic.
     */
    public static final String TOPIC_KEY = "topic";
    /**
     * Held per instance. Each constructor sets it, and buildDataParamsFromMap may overwrite it
     * for this upload only.
     */
    private String topic = TopicNames.REALTIME_EVENT;
    private String eventId;
    private Map<String, String> params;
    /**
     * Optional; supplies the log adapter, preset param data and the upload listener.
     */
    private EventConfig config;
    private JSONObject jsonObject;
    private String dataJson;
    /**
     * When true and the config gives no log adapter, run sends the adapter "A1".
     */
    private boolean useDefaultLogAdapter;

    /**
     * Map-based event. The map is kept as given, not copied, and is what onUploadError stores on
     * failure.
     */
    public RealTimeUploader(String eventId, Map<String, String> parmas) {
        topic = TopicNames.REALTIME_EVENT;
        this.eventId = eventId;
        this.params = parmas;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public RealTimeUploader(String eventId, Map<String, String> parmas, boolean useDefaultLogAdapter) {
        topic = TopicNames.REALTIME_EVENT;
        this.params = parmas;
        this.useDefaultLogAdapter = useDefaultLogAdapter;
        this.eventId = eventId;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Raw JSON string event; the text is sent as a string value under params and is not parsed.
     */
    public RealTimeUploader(String eventId, String dataString) {
        topic = TopicNames.REALTIME_EVENT;
        this.eventId = eventId;
        this.dataJson = dataString;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * An empty or null topic falls back to the realtime event topic.
     */
    public RealTimeUploader(String topic, String eventId, JSONObject performance) {
        if (StringUtil.isEmpty(topic)) {
            this.topic = TopicNames.REALTIME_EVENT;
        } else {
            this.topic = topic;
        }
        this.eventId = eventId;
        this.jsonObject = performance;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public RealTimeUploader(String topic, String eventId, JSONObject performance, boolean useDefaultLogAdapter) {
        if (StringUtil.isEmpty(topic)) {
            this.topic = TopicNames.REALTIME_EVENT;
        } else {
            this.topic = topic;
        }
        this.eventId = eventId;
        this.jsonObject = performance;
        this.useDefaultLogAdapter = useDefaultLogAdapter;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setConfig(EventConfig config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // offline模式不上传
            if (Device.getNetType() == -1) {
                onUploadError();
                LOG.e("post realTime event fail because of no network");
                return;
            }
            HttpRequest httpRequest = new HttpRequest(HttpRequest.METHOD_POST);
            ArrayMap<String, String> postParams = new ArrayMap<String, String>();

            // Only one data source is used, in this order: dataJson, then jsonObject, then the map
            // even if it is null. This must run before topic is put below, because
            // buildDataParamsFromMap can replace topic.
            if (dataJson != null) {
                postParams.put("data", buildDataParams(dataJson));
            } else if (jsonObject != null) {
                postParams.put("data", buildDataParamsFromJson(jsonObject));
            } else {
                postParams.put("data", buildDataParamsFromMap(params));
            }
            postParams.put("public_params", buildPublicParams());
            postParams.put("topic", topic);
            postParams.put("sign_type", "MD5");
            // A non-empty log adapter from the config wins over the default; with neither, the
            // field is left out.
            if (config != null && !TextUtils.isEmpty(config.getLogAdapter())) {
                postParams.put("logAdapter", String.valueOf(config.getLogAdapter()));
            } else if (useDefaultLogAdapter) {
                postParams.put("logAdapter", "A1");
            }
            // The sign covers every field added so far, with the topic value reversed by
            // buildSignature. It must be the last field added, or later fields would be sent
            // unsigned.
            postParams.put("sign", DeviceParams.buildSignature(postParams, TOPIC_KEY));
            httpRequest.setParams(postParams);
            HttpResponse response = httpRequest.request(URL.URL_REALTIME_BEHAVIOR_UPLOAD);

            // Status 400 and above already arrive as an IOException from request, so this check
            // catches the other non-200 codes.
            if (response == null || response.statusCode != 200) {
                onUploadError();
                LOG.e("post realTime event fail because of http response code  is not 200");
                return;
            }
            String result = response.bodyText;
            // A body that is not JSON throws a JSONException, which the generic catch treats as an
            // upload error. A missing code reads as -1.
            int errorCode = new JSONObject(result).optInt("code", -1);
            if (errorCode == 0) {
                LOG.d("post realTime event success ");
                onUploadSuccess();
            } else {
                // A non-zero code is only logged: neither callback runs, so the listener hears
                // nothing and the event is not stored as failed.
                LOG.e("post realTime event fail because of return code is not zero");
            }
        } catch (IOException e) {
            onUploadError();
            LOG.e("post realTime event fail:", e);
            LOG.E("http", e.getMessage());
        } catch (Exception e) {
            onUploadError();
            LOG.e("post realTime event fail:", e);
        }
    }

    /**
     * Builds the JSON of common fields sent with every event; a JSONException makes the field an
     * empty string. version_code is a fixed constant here, not the package's version code, and ts
     * is the send time in milliseconds.
     */
    private String buildPublicParams() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceParams.getUtdid(BEvent.getAppContext()));
            jsonObject.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("app_platform", Device.APP_PLATFORM);
            jsonObject.put("ts", "" + System.currentTimeMillis());
            jsonObject.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonObject.put("version_code", String.valueOf(72603));
            jsonObject.put("ip", IpAddressProvider.getIpAddress());
            jsonObject.put("os_ver", DeviceInfor.mAndroidVersion);
            jsonObject.put("inner_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("os_type", "android");
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
            return "";
        }
    }

    /**
     * The final two puts overwrite both keys, so they alone decide the output. params holds the
     * JSON text as an escaped string, or "{}" when empty. For example, event "e1" with {"a":1}
     * gives {"event_id":"e1","params":"{\"a\":1}"}.
     */
    private String buildDataParams(String paramJson) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(eventId)) {
                jsonObject.put("event_id", eventId);
                if (TextUtils.isEmpty(paramJson)) {
                    jsonObject.put("params", "{}");
                } else {
                    jsonObject.put("params", paramJson);
                }
            }
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            jsonObject.put("params", TextUtils.isEmpty(paramJson) ? "{}" : paramJson);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    /**
     * Unlike buildDataParams, params is nested as a JSON object rather than a string.
     */
    private String buildDataParamsFromJson(JSONObject paramsJson) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            jsonObject.put("params", paramsJson == null ? "{}" : paramsJson);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    private String buildDataParamsFromMap(Map<String, String> params) {
        // When the config carries fastjson param data, it is sent as params and the map is
        // ignored, including any topic entry.
        if (config != null && config.getParamData() instanceof com.alibaba.fastjson.JSON) {
            com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            jsonObject.put("params", config.getParamData());
            return jsonObject.toString();
        }
        try {
            JSONObject json = new JSONObject();
            // Entries with an empty key or a null value are dropped. For example, {"topic": "t1",
            // "page": "3"} sends params {"page":"3"} and makes this upload's topic "t1".
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        // A "topic" entry is not sent as data. It replaces this upload's
                        // topic.
                        if (TextUtils.equals(TOPIC_KEY, entry.getKey())) {
                            topic = entry.getValue();
                        } else {
                            json.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            jsonObject.put("params", json);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    /**
     * If the listener's onFail returns true, the listener has taken the failure and nothing is
     * stored. Otherwise the event goes to BEvent.addRealtimeFailedEvent from the first source
     * present: the map, then the JSON object, then a non-empty JSON string. An event with none of
     * these is not stored.
     */
    protected void onUploadError() {
        LOG.d("realtime2 RealTimeUploader onUploadError mSegmentation: " + params + " mConfig: " + config);
        if (config != null && config.getUploadListener() != null && config.getUploadListener().onFail()) {
        } else {
            if (params != null) {
                BEvent.addRealtimeFailedEvent(eventId, params);
            } else if (jsonObject != null) {
                BEvent.addRealtimeFailedEvent(eventId, jsonObject.toString());
            } else if (!TextUtils.isEmpty(dataJson)) {
                BEvent.addRealtimeFailedEvent(eventId, dataJson);
            }
        }
    }

    /**
     * Only notifies the config's listener; without a config or listener, success has no further
     * effect.
     */
    protected void onUploadSuccess() {
        if (config != null && config.getUploadListener() != null) {
            config.getUploadListener().onSuccess();
        }
    }
}
