/*
 * Flattens a JSON object into a string map for BEvent.event; a null object sends the event with an
 * empty map.
 */
package track;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/** Reports an event whose properties come as JSON: each top-level value is sent as text. */
public class EventTracker {

    public static void track(String eventName, JSONObject properties) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested objects and arrays go in as their JSON text, and JSON null as "null".
                params.put(key, String.valueOf(properties.opt(key)));
            }
        }
        BEvent.event(eventName, params);
    }
}
