/*
 * Event that logs a topic and its params as one tab-separated line: a timestamp, the topic, a JSON
 * object of common device and app fields, then the params as JSON text. Params arrive either as
 * ready text or as a map that mapToJson turns into JSON. EventQueue calls toLogLine when it writes
 * the record to its cache file; buildJson gives null for this type.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.IpAddressProvider;
import com.torbedor.iReader.tools.LOG;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TsvEventRecord extends BaseEvent {

    private String topic;
    private String params;
    private int dataType;


    /**
     * The string is stored as given, with no check that it is JSON.
     */
    public TsvEventRecord(String type, int dataType, String topic, String params) {
        super(type);
        this.topic = topic;
        this.params = params;
        this.dataType = dataType;
    }


    public TsvEventRecord(String type, int dataType, String topic, Map<String, String> params) {
        super(type);
        this.topic = topic;
        this.params = mapToJson(params);
        this.dataType = dataType;
    }


    @Override
    JSONObject buildJson() {
        return null;
    }


    @Override
    String toLogLine() {
        // The timestamp here and the ts inside the public params are both taken when the line is
        // written, not when the record was created.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// <- 配置成本地时区
        String ts = formatter.format(System.currentTimeMillis());
        // Every dataType value, listed or not, yields the same line layout.
        switch (dataType) {
            case EventConfig.DATA_COLLECT_APP:
            case EventConfig.DATA_TYPE_BOOKSTORE:
            case EventConfig.DATA_REALTIME_REPAIR:
                return ts + "\t" + topic + "\t" + buildPublicParams() + "\t" + params;
            default:
                return ts + "\t" + topic + "\t" + buildPublicParams() + "\t" + params;
        }
    }


    /**
     * A JSONException gives an empty string, which leaves that column empty while its tabs stay in
     * place.
     */
    private String buildPublicParams() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceParams.getUtdid(BEvent.getAppContext()));
            jsonObject.put("inner_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("app_platform", Device.APP_PLATFORM);
            jsonObject.put("ts",  "" + System.currentTimeMillis());
            jsonObject.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonObject.put("version_code", String.valueOf(72603));
            jsonObject.put("ip", IpAddressProvider.getIpAddress());
            jsonObject.put("os_ver", DeviceInfor.mAndroidVersion);
            jsonObject.put("os_type", "android");

            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
            return "";
        }
    }


    /**
     * 生成Json字符串
     */
    private String mapToJson(Map<String, String> map) {
        // For {a=1, ""=x, b=null} the result is {"a":"1"}: entries with an empty or null key or a
        // null value are dropped. A null or empty map gives {}, and so does any exception.
        try {
            JSONObject jsonObject = new JSONObject();
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
