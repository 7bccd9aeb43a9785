/*
 * Parses the account reply into four groups of public fields with empty defaults. A missing or
 * non-object part leaves its defaults. A missing code or body throws JSONException and a non-zero
 * code throws JSONCodeException, so a half-read object never reaches the caller.
 */
package user.account;

import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's summary for the "me" page, from the server's reply
 * {"code":0,"msg":"","body":{"user":{...},"balance":{...},"vip":{...},"userInfo":{...}}}.
 * A new one (no reply yet) has every part empty.
 */
public class UserInfoResponse {

    public static class User {
        public String userName = "";
        public String nick = "";
        public String avatar = "";
    }

    public static class Balance {
        public int coin;
        public int voucher;
    }

    public static class Vip {
        public String desc = "";
    }

    public static class ReadInfo {
        public long todayReadTime;
        public long totalReadTime;
    }

    public User user = new User();
    public Balance balance = new Balance();
    public Vip vip = new Vip();
    public ReadInfo userInfo = new ReadInfo();

    public UserInfoResponse() {
    }

    /** Reads the reply; a code other than 0 is thrown with the reply's message. */
    public UserInfoResponse(String json) throws JSONException, JSONCodeException {
        JSONObject root = new JSONObject(json);
        // getInt needs the code; a reply without it throws instead of counting as success.
        int code = root.getInt("code");
        if (code != 0) {
            // optString gives "" when msg is missing.
            throw new JSONCodeException(code, root.optString("msg"));
        }
        JSONObject body = root.getJSONObject("body");
        JSONObject userJson = body.optJSONObject("user");
        if (userJson != null) {
            // Inside a present part, a missing key reads as "" or 0, the same as the defaults.
            user.userName = userJson.optString("userName");
            user.nick = userJson.optString("nick");
            user.avatar = userJson.optString("avatar");
        }
        JSONObject balanceJson = body.optJSONObject("balance");
        if (balanceJson != null) {
            balance.coin = balanceJson.optInt("coin");
            balance.voucher = balanceJson.optInt("voucher");
        }
        JSONObject vipJson = body.optJSONObject("vip");
        if (vipJson != null) {
            vip.desc = vipJson.optString("desc");
        }
        JSONObject readJson = body.optJSONObject("userInfo");
        if (readJson != null) {
            // Read times are longs, kept in whatever unit the server sends, with no conversion
            // here.
            userInfo.todayReadTime = readJson.optLong("todayReadTime");
            userInfo.totalReadTime = readJson.optLong("totalReadTime");
        }
    }
}
