/*
 * Holds the platform settings of an ad config: an id, an access type, a show-time value and a
 * key/value map. AdConfig uses isSupportedAccessType and isUnlimited when it chooses a slot.
 */
package ads;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import ad.util.AdConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformInfo {

    static final String KEY_ID = "id";
    static final String KEY_ACCESS_TYPE = "accesstype";
    static final String KEY_SHOW_TIME = "showtime";
    static final String KEY_MAP = "map";
    static final String KEY_MAP_VALUE = "value";
    static final String KEY_MAP_KEY = "key";
    private int id;
    private int accessType;
    private int showTime;
    private ArrayMap<String, String> map = new ArrayMap<>();

    PlatformInfo() {
    }

    public int getId() {
        return id;
    }

    public int getAccessType() {
        return accessType;
    }

    public int getShowTime() {
        return showTime;
    }

    /**
     * A showTime of 0, which is also the default when the key is missing, or a negative value
     * counts as unlimited, and then AdConfig skips the action's show-time check.
     */
    public boolean isUnlimited() {
        return showTime <= 0;
    }

    static PlatformInfo parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            // id is required and a missing one makes parse return null, while the other numbers
            // default to 0.
            int id = jsonObject.getInt(KEY_ID);
            int accessType = jsonObject.optInt(KEY_ACCESS_TYPE);
            int showTime = jsonObject.optInt(KEY_SHOW_TIME);
            JSONArray mapArr = jsonObject.optJSONArray(KEY_MAP);
            ArrayMap<String, String> map = new ArrayMap<>();
            if (mapArr != null) {
                for (int i = 0; i < mapArr.length(); i++) {
                    JSONObject h = mapArr.getJSONObject(i);
                    String key = h.optString(KEY_MAP_KEY);
                    String value = h.optString(KEY_MAP_VALUE);
                    // Entries with an empty key or value are dropped, and a repeated key keeps its
                    // last value.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        map.put(key, value);
                    }
                }
            }

            PlatformInfo info = new PlatformInfo();
            info.id = id;
            info.accessType = accessType;
            info.showTime = showTime;
            info.map = map;
            return info;
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * Compares the platform id, not accessType, against AdConstants.ALLOWED_RESOURCE_TYPES.
     */
    public boolean isSupportedAccessType() {
        for (int i = 0; i < AdConstants.ALLOWED_RESOURCE_TYPES.length; i++) {
            if (AdConstants.ALLOWED_RESOURCE_TYPES[i] == this.id) {
                return true;
            }
        }
        return false;
    }
}
