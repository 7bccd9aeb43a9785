/*
 * Turns a topic and a string map into the JSON object that EventUploader2 wraps in an array and
 * posts. buildJson stamps the current time, adds a block of account and device values read fresh
 * on each call, and copies the caller's params, while toLogLine serializes the result of a new
 * buildJson call. A JSONException in any builder is logged and the partly filled object is
 * returned, so callers always get a non-null JSONObject.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.IpAddressProvider;
import com.torbedor.iReader.tools.LOG;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KafkaEvent extends BaseEvent {

    private Map<String, String> params;
    private String topic;

    /**
     * Defaults the subtype passed to BaseEvent to "kafka".
     */
    public KafkaEvent(String topic, Map<String, String> params) {
        this("kafka", topic, params);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The params map is stored by reference, so later changes the caller makes to it appear in the
     * next buildJson.
     */
    public KafkaEvent(String subType, String topic, Map<String, String> params) {
        super(subType);
        this.topic = topic;
        this.params = params;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    JSONObject buildJson() {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        // Formatted on every call at second precision, e.g. "yyyy-MM-dd HH:mm:ss", so a log line
        // from toLogLine and an uploaded object built at another moment can carry different times.
        String time = new SimpleDateFormat(dateFormat).format(System.currentTimeMillis());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topic", topic);
            jsonObject.put("time", time);
            jsonObject.put("public_params", buildPublicParams());
            jsonObject.put("params", buildParams());
        } catch (JSONException e) {
            LOG.E("UserCenter", "prepareEventJSON::" + e);
        }
        return jsonObject;
    }

    @Override
    String toLogLine() {
        return buildJson().toString();
    }

    private JSONObject buildParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null or empty map yields an empty {} params object.
            if (params != null && !params.isEmpty()) {
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    // Entries with an empty key or a null value are skipped, e.g. {"a":"1",
                    // "":"2", "b":null} gives {"a":"1"}.
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            LOG.E("UserCenter", "generateJsonArrForBizParams::" + e);
        }
        return jsonObject;
    }

    /**
     * Every value is read again at each call, so the block reflects account and device state at
     * build time, not at construction.
     */
    private JSONObject buildPublicParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceParams.getUtdid(BEvent.getAppContext()));
            jsonObject.put("inner_version", DeviceParams.getPackageName(BEvent.getAppContext()));
            // This version code is a fixed literal sent as a string rather than read from the
            // package.
            jsonObject.put("version_code", String.valueOf(72603));
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("app_platform", Device.APP_PLATFORM);
            jsonObject.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonObject.put("app_package", DeviceInfor.getApkPackageName());
            jsonObject.put("imei", DeviceInfor.getOriginIMEI());
            jsonObject.put("sim_num", DeviceParams.getSimSerialNumber2(BEvent.getAppContext()));
            jsonObject.put("sim_type", DeviceParams.getSimOperatorType(BEvent.getAppContext()));
            jsonObject.put("ip", IpAddressProvider.getIpAddress());
            jsonObject.put("screen_size", DeviceParams.getScreenResolution(BEvent.getAppContext()));
            jsonObject.put("oper_sys_ver", DeviceInfor.mAndroidVersion);
            jsonObject.put("oper_sys_rom", DeviceInfor.getRomId());
            // Appending "" turns the net and APN value into a string before it is stored.
            jsonObject.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");
        } catch (JSONException e) {
            LOG.E("UserCenter", "generateJsonObjForPublicParams fail::" + e);
        }
        return jsonObject;
    }
}
