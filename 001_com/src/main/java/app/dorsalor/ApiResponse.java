/*
 * Wraps a JSON reply with code, msg and body fields: parse builds an instance from raw text, and
 * isSuccess compares the parsed code with CODE_SUCCESS.
 */
package app.dorsalor;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
    public static final int CODE_SUCCESS = 0;

    /**
     * Stays -1 only when the text is not a JSON object; a parsed object without "code" gets 0 from
     * optInt and so counts as success.
     */
    public int statusCode = -1;
    public String message;
    public JSONArray data;

    public boolean isSuccess() {
        return statusCode == CODE_SUCCESS;
    }

    /**
     * Never returns null; bad JSON is logged and the defaults are kept, and data is null when
     * "body" is not an array.
     */
    public static ApiResponse parse(String responseText) {
        ApiResponse response = new ApiResponse();
        JSONObject jsonObject = parseJsonObject(responseText);
        if (jsonObject != null) {
            try {
                response.statusCode = jsonObject.optInt("code");
                response.message = jsonObject.optString("msg");
                response.data = jsonObject.optJSONArray("body");
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return response;
    }

    private static JSONObject parseJsonObject(String jsonString) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonString);
        } catch (Exception   e) {
            LOG.e(e);
        }

        return obj;
    }
}
