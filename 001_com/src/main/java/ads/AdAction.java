package ads;

import android.text.TextUtils;

import org.json.JSONObject;

/** What a slot does when clicked, and the tracking URLs for its exposure, click and close. */
public class AdAction {
    static final String KEY_TYPE = "type";
    static final String KEY_DATA = "data";
    static final String KEY_EXPOSE = "expose";
    static final String KEY_CLICK = "click";
    static final String KEY_CLOSE = "close";
    static final String KEY_SHOW_TIME = "showtime";
    private int type;
    private String data;
    private String exposeUrl;
    private String clickUrl;
    private String closeUrl;
    private boolean showTime;

    private AdAction() {
    }

    static AdAction parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        AdAction a = new AdAction();
        a.type = json.optInt(KEY_TYPE);
        a.data = json.optString(KEY_DATA);
        a.exposeUrl = json.optString(KEY_EXPOSE);
        a.clickUrl = json.optString(KEY_CLICK);
        a.closeUrl = json.optString(KEY_CLOSE);
        a.showTime = json.optBoolean(KEY_SHOW_TIME);
        return a;
    }

    /** The click's action type, passed to the host with getData. */
    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public boolean isExposeEnabled() {
        return !TextUtils.isEmpty(exposeUrl);
    }

    public String getExposeUrl() {
        return exposeUrl;
    }

    public boolean isClickEnabled() {
        return !TextUtils.isEmpty(clickUrl);
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public boolean isCloseEnabled() {
        return !TextUtils.isEmpty(closeUrl);
    }

    public String getCloseUrl() {
        return closeUrl;
    }

    /** Whether the ad may be shown for a limited time (the platform's showtime). */
    public boolean supportsShowTime() {
        return showTime;
    }
}
