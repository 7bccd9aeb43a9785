/*
 * Holds the first creative listed in an ad's resource array, as a type code and a URL, and reports
 * whether it is ready to show.
 */
package ads;

import android.text.TextUtils;

import ad.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdResource {
    static final String KEY_TYPE = "type";
    static final String KEY_URL = "url";
    private int type;
    private String url;

    static AdResource parse(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        if (arr.length() == 0) {
            return null;
        }
        // A failure reading the first item still returns the object, with type 0 and url unset;
        // optString gives an empty string for a missing url.
        AdResource res = new AdResource();
        try {
            JSONObject item = arr.getJSONObject(0);
            res.type = item.optInt(KEY_TYPE);
            res.url = item.optString(KEY_URL);
        } catch (Throwable e) {

        }
        return res;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True when there is no URL to fetch, or when DeviceUtils finds a cached file for this url and
     * type.
     */
    public boolean isValid() {
        return TextUtils.isEmpty(url) || DeviceUtils.getCachedFile(url, type) != null;
    }
}
