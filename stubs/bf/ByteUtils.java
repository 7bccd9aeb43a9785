/*
 * Stand-in for the client of an outside online-dictionary SDK, which is not here: a lookup answers
 * "not found" at once (status 0, as a local miss does), and updating the dictionaries from the
 * network is not allowed.
 */
package bf;

import android.content.Context;

import dict.callback.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ByteUtils {
    private static ByteUtils sInstance;

    private ByteUtils() {
    }

    public static synchronized ByteUtils getInstance(Context context, long sourceId) {
        if (sInstance == null) {
            sInstance = new ByteUtils();
        }
        return sInstance;
    }

    public static boolean isUpdateAllowed(Context context) {
        return false;
    }

    public void lookup(String word, int type, int type1, String dictIds, ResultListener listener) {
        if (listener == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            message.put("word_name", word);
            message.put("result_info", "");
            message.put("baseInfo", new JSONObject());
            json.put("status", 0);
            json.put("type", 0);
            json.put("message", message);
        } catch (JSONException e) {
            // the fields are plain values
        }
        listener.onResult(json.toString(), type);
    }
}
