/*
 * Builds a "sessions" record for the behavior collector. The constructor calls
 * DeviceParams.generateSessionId before any buildJson, and buildJson reads the stored "session_id"
 * from SPHelperTemp, falling back to "" when none is stored. Each buildJson call stamps a new ts,
 * and toLogLine serializes a freshly built object.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEvent extends BaseEvent {

    public SessionEvent() {
        super("sessions");
        DeviceParams.generateSessionId(BEvent.getAppContext());
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    JSONObject buildJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "sessions");
            jsonObject.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            jsonObject.put("ts", System.currentTimeMillis());
            // sn is inherited from BaseEvent and is not set in this class.
            jsonObject.put("sn", sn);
            jsonObject.put("package_name", DeviceParams.getPackageName(BEvent.getAppContext()));
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            // This device_id entry is filled with the account's user id, while user_id gets the
            // account's user name.
            jsonObject.put("device_id", Account.getInstance().getUserId());
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("rgt", "7");
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("channel_id2", "");
            jsonObject.put("channel_inner", "");
        } catch (JSONException e) {
            LOG.e("prepareEventJSON::", e);
        }
        return jsonObject;
    }

    @Override
    String toLogLine() {
        // Builds a new object, so its ts differs from that of any earlier buildJson result.
        return buildJson().toString();
    }
}
