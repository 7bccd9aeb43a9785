/*
 * A lifecycle period of a schedule, bounded by start and end times parsed from strings and tested
 * against the current time.
 */
package ads;

import ad.util.DeviceUtils;

import org.json.JSONObject;

public class DateRange {

    static final String KEY_SDAY = "sday";
    static final String KEY_EDAY = "eday";
    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Both ends of the range are inclusive.
     */
    public boolean isInRange() {
        long cur = DeviceUtils.getCurrentTimeMillis();
        return cur >= startTime && cur <= endTime;
    }

    static DateRange parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            String sdayStr = json.getString(KEY_SDAY);
            String edayStr = json.getString(KEY_EDAY);
            long sday = DeviceUtils.parseDateTime(sdayStr);
            long eday = DeviceUtils.parseDateTime(edayStr);
            // A parsed time of 0 on either end, or a start that is not before the end, rejects the
            // range, so a kept range always has start < end.
            if (sday == 0 || eday == 0 || sday >= eday) {
                return null;
            }
            DateRange d = new DateRange();
            d.startTime = sday;
            d.endTime = eday;
            return d;
        } catch (Throwable e) {
        }
        return null;
    }
}
