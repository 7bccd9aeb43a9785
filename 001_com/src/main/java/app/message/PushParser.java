/*
 * Turns a push payload, optionally Base64-decoded and DES-decrypted first, into an action, a typed
 * body and a validity window. parse returns null on empty input or on any failure, including a
 * missing field or a failed decryption, so callers must check for null. isInEffect then tests the
 * window against the current time.
 */
package app.message;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.util.AppLog;
import app.util.Base64Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser {

    public static final String DES_KEY = "DES_KEY_PLACEHOLDER";

    public static final int FORMAT_VERSION = 1;
    private static final String LOG_TAG = "InternIten";
    public int action;
    public Body body = new Body();
    public long startTime;
    public long endTime;

    public static PushParser parse(String payload, boolean isEncrypted) {
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            JSONObject json;
            if (isEncrypted) {
                byte[] decryptedData = decryptDes(Base64Util.decode(payload), DES_KEY);
                // Decodes with the platform default charset rather than NetConstants.CHARSET. A
                // null from decryptDes throws here and ends in the catch below, giving null.
                String decryptedText = new String(decryptedData);
                AppLog.debug("parserData:解密后数据:" + decryptedText);

                json = new JSONObject(decryptedText);
            } else {
                AppLog.debug("原始的数据:" + payload);
                json = new JSONObject(payload);
            }

            PushParser parser = new PushParser();

            // Expected shape: {"action": n, "body": {"type": n, "data": {...}}, "expire":
            // {"start_time": ms, "end_time": ms}}. Every field is required, because the get
            // methods throw when a key is absent.
            parser.action = json.getInt("action");

            JSONObject bodyJson = json.getJSONObject("body");
            parser.body.type = bodyJson.getInt("type");
            // data must be a JSON object. It is kept as its re-serialized text, not as the parsed
            // object.
            parser.body.data = bodyJson.getJSONObject("data").toString();

            JSONObject expireJson = json.getJSONObject("expire");
            parser.startTime = expireJson.getLong("start_time");
            parser.endTime = expireJson.getLong("end_time");

            return parser;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both bounds are exclusive epoch milliseconds; e.g. with start 1000 and end 2000, now 1000
     * and now 2000 both give false and only 1001 to 1999 give true.
     */
    public boolean isInEffect() {
        long now = System.currentTimeMillis();
        if (now > startTime && now < endTime) {
            return true;
        }
        return false;
    }

    /**
     * Returns null on any failure, such as a short key or bad padding, because the exception is
     * swallowed. DESKeySpec uses the first eight bytes of the key and throws if there are fewer.
     */
    public static byte[] decryptDes(byte[] data, String key) {
        try {
            SecureRandom random = new SecureRandom();
            DESKeySpec desKey = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, random);
            return cipher.doFinal(data);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A non-static inner class, so each Body needs an enclosing PushParser, as the body field
     * initializer provides.
     */
    public class Body {
        public int type;
        public String data;
    }
}
