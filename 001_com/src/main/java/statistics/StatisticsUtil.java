package statistics;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import org.json.JSONObject;

/** Builds statistics points as JSON and hands them to the event collector (BEvent). */
public class StatisticsUtil {

    /** Puts the value under the key; a failure leaves the object as it was. */
    public static void putString(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            // the point goes without this value
        }
    }

    public static void trackEvent(String eventId, JSONObject data) {
        BEvent.event(eventId, data == null ? null : data.toString());
    }
}
