package ads;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/** A daily time window such as 08:00 to 22:30; both ends inclusive. */
public class TimeWindow {
    static final String KEY_STIME = "stime";
    static final String KEY_ETIME = "etime";
    private int startMinute;
    private int endMinute;

    private TimeWindow() {
    }

    /** Returns null when a time is missing or not of the form HH:mm[:ss]. */
    static TimeWindow parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            TimeWindow t = new TimeWindow();
            t.startMinute = toMinute(json.getString(KEY_STIME));
            t.endMinute = toMinute(json.getString(KEY_ETIME));
            return t;
        } catch (Throwable e) {
        }
        return null;
    }

    private static int toMinute(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public boolean contains(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        return minute >= startMinute && minute <= endMinute;
    }
}
