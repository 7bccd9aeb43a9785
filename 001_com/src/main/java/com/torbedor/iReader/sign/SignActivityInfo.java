/*
 * Holds the sign activity's weekly read and listen times parsed from a JSON reply; ReadTimeHelper
 * reads these fields to fill its layout.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class SignActivityInfo {


    public int readingTime = 0;

    public WeekTime weekTime;

    /**
     * -1 marks a total the server did not send; readers treat only positive values as set.
     */
    public int totalTime = -1;

    public String activityId;

    public String jumpUrl;

    public SignActivityInfo() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns null for empty text, a code other than 0, a missing body, or an absent or null
     * activityId; any JSON error, such as a missing code field, is logged and also gives null.
     */
    public static SignActivityInfo parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {

            SignActivityInfo info = new SignActivityInfo();
            JSONObject jsonObject = new JSONObject(data);

            int code = jsonObject.getInt("code");

            JSONObject body = jsonObject.optJSONObject("body");

            if (code != 0 || body == null || body.isNull("activityId")) {
                return null;
            }

            // Optional weekly figures; when the object exists, a missing read or listen value
            // becomes 0.
            JSONObject weekTimeJson = body.optJSONObject("weekTimelong");

            if(weekTimeJson != null){
                info.weekTime = new WeekTime();
                info.weekTime.readTime = weekTimeJson.optInt("read",0);
                info.weekTime.listenTime = weekTimeJson.optInt("listen",0);
            }

            info.activityId = body.optString("activityId");

            info.jumpUrl = body.optString("jumpUrl");

            info.readingTime = body.optInt("readingTime", 0);

            info.totalTime = body.optInt("totalTime", -1);

            return info;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    public static class WeekTime {

        public int readTime;

        public int listenTime;

        public WeekTime() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
