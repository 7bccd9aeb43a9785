/*
 * Turns one event into the JSON line EventQueue logs. Either constructor fixes the event id and
 * params, and ts is taken when the object is created. buildJson adds the type, the session id, ts
 * and the sequence number set by EventQueue.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A plain event ("eventInfo" or "pageInfo"): its id and params, with session id, time and number. */
public class EventRecord extends BaseEvent {

    private final String eventId;
    /**
     * Taken at construction, so the logged time is when the event happened, not when it was
     * written.
     */
    private final long ts = System.currentTimeMillis();
    /**
     * Starts as an empty object; the String constructor replaces it, and it stays empty if parsing
     * fails.
     */
    private JSONObject params = new JSONObject();

    public EventRecord(String type, String eventId, Map<String, String> param) {
        super(type);
        this.eventId = eventId;
        if (param != null) {
            try {
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    // Empty or null keys and null values are skipped, so {"a":"1","":"2","b":null}
                    // becomes {"a":"1"}.
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        params.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                LOG.e("EventRecord params::", e);
            }
        }
    }

    /** param is a JSON object's text. */
    public EventRecord(String type, String eventId, String param) {
        super(type);
        this.eventId = eventId;
        try {
            // Any exception from a null or malformed string is caught here, and the record keeps
            // its empty params.
            params = new JSONObject(param);
        } catch (Exception e) {
            LOG.e("EventRecord params::", e);
        }
    }

    @Override
    JSONObject buildJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            // Read when the line is built, not at construction, so the event carries the session
            // id current at write time.
            jsonObject.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            jsonObject.put("ts", ts);
            // Inherited from BaseEvent; it holds the value EventQueue set, or 0 if none was set.
            jsonObject.put("sn", sn);
            jsonObject.put("event_id", eventId);
            jsonObject.put("params", params);
        } catch (JSONException e) {
            // The object is still returned, holding whatever keys were put before the failure.
            LOG.e("EventRecord buildJson::", e);
        }
        return jsonObject;
    }
}
