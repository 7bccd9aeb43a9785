// Stand-in for the Umeng push SDK (not served by any registry): a push message read from its JSON
// ("body": "custom", "extra": key/value pairs).
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String custom;
    public Map<String, String> extra;
    private final JSONObject raw;

    /**
     * Reads only body.custom and extra; the Umeng UMessage also fills title, text and more.
     */
    public UMessage(JSONObject json) throws JSONException {
        raw = json;
        JSONObject body = json.optJSONObject("body");
        custom = body == null ? null : body.optString("custom", null);
        JSONObject ext = json.optJSONObject("extra");
        if (ext != null) {
            extra = new HashMap<>();
            Iterator<String> keys = ext.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extra.put(key, ext.getString(key));
            }
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
