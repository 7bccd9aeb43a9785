/*
 * Builds the JSON payloads and signed form parameters for uploading reading time and feature use,
 * and reads the server's reply. buildReportJson merges a "history" section (the first three
 * feature sums from TaskDatabase, with current display settings ORed in, plus stored history
 * durations) with per-day read records keyed by date, and wraps the result as a single element of
 * type 6; buildUploadParams then adds user name, platform and push alias and signs the map.
 * buildSyncJson builds a similar payload that holds today's durations for a given date string.
 * encode and decode map each character of a decimal string through an XOR with CRYPT_KEY and back.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读任务
 *
 */
public class TaskHelper {
    // Upload Data Json
    public static final String KEY_BOOK_ID = "bid";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_TIME = "time";
    public static final String KEY_RES_TYPE = "resType";
    /**
     * -1 means not yet loaded; fillReadRecords reads "readTimeUploadDays" once (default 7) and
     * keeps it for the life of the process.
     */
    public static int uploadDays = -1;
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_PLATFORM = "p4";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATA = "data";
    private static final String KEY_CODE = "code";
    private static final int TYPE_HISTORY = 6;
    /**
     * XOR key that encode and decode apply to each character; the same XOR undoes itself, so
     * decode(encode(n)) gives back n's digits.
     */
    private static final int CRYPT_KEY = 0xD02163A;
    public static final int FEATURE_1 = 1;
    public static final int FEATURE_2 = 2;
    public static final int FEATURE_3 = 3;
    // 开启护眼
    public static final int FEATURE_4 = 4;
    public static final int FEATURE_5 = 5;
    public static final int FEATURE_6 = 6;
    public static final int FEATURE_7 = 7;
    public static final int FEATURE_8 = 8;
    // 夜间模式
    public static final int FEATURE_9 = 9;
    public static final int FEATURE_10 = 10;
    public static final int FEATURE_11 = 11;
    public static final int FEATURE_12 = 12;
    public static final int FEATURE_13 = 13;
    // 开启手势密码
    public static final int FEATURE_14 = 14;
    // 开启点击翻页
    public static final int FEATURE_15 = 15;
    public static final int FEATURE_16 = 16;
    public static final int FEATURE_17 = 17;
    public static final int FEATURE_18 = 18;
    public static final int FEATURE_19 = 19;
    public static final int FEATURE_20 = 20;
    public static final int FEATURE_21 = 21;
    public static final int FEATURE_22 = 22;
    public static final int FEATURE_23 = 23;
    public static final int FEATURE_24 = 24;
    public static final String KEY_DAYS = "d1";
    public static final String KEY_HISTORY = "history";
    /**
     * Only the first three feature sums are sent, as e1, e2, e3; extra array entries are ignored.
     */
    private static final String[] HISTORY_KEYS = {"e1", "e2", "e3"};
    public TaskHelper() {
    }

    /**
     * Accepts ids 1 to 23 inclusive; zero, negatives and anything above 23 throw
     * IllegalArgumentException.
     */
    public static int checkFeatureId(int feature) throws IllegalArgumentException {
        if (feature <= 0 || feature > FEATURE_23) {
            throw new IllegalArgumentException("Feature ID Error");
        }
        return feature;
    }

    /**
     * Checks the same range, then gives slot 0 for every valid id, so all features share
     * values[0], each as bit (id - 1).
     */
    public static int featureSlot(int fid) throws IllegalArgumentException {
        if (fid <= 0 || fid > TaskHelper.FEATURE_23) {
            throw new IllegalArgumentException("Feature ID Error");
        }
        // by long mask
        return 0;
    }

    /**
     * 步骤2
     * @param postJson
     */
    protected static Map<String, String> buildUploadParams(String userName, String postJson) throws Exception {
        // 形成键值对, 签名
        Map<String, String> params = new HashMap<>();
        params.put(KEY_DATA, postJson);
        params.put(KEY_USER_NAME, userName);
        params.put(KEY_PLATFORM, Device.PLATFORM);
        params.put(KEY_ALIAS, PushUtils.loadDeviceCid());
        BaseAccountLogin.signParams(params);
        return params;
    }

    /**
     * 步骤1
     * 阅读时长数据
     */
    public static String buildReportJson(String userName) throws Exception {
        JSONObject data = new JSONObject();
        // The non-short-circuit |= makes fillReadRecords run even when fillHistory already found
        // data, so both sections are always filled in.
        boolean valid = fillHistory(userName, data);
        valid |= fillReadRecords(userName, data);
        if (valid) {
            return wrapJson(data);
        } else {
            return "";
        }
    }

    private static boolean fillReadRecords(String userName, JSONObject data) throws Exception {
        // The map's iteration order decides which days are kept when the day limit is reached.
        Map<String, List<ReadTask>> dayRecords = TaskDatabase.getInstance().getTodayRecordsByDate(userName);
        if (dayRecords.size() == 0) {
            return false;
        }
        int days = 1;
        Set<String> keys = dayRecords.keySet();
        for (String key : keys) {
            if (TaskHelper.uploadDays == -1) {
                TaskHelper.uploadDays = SPHelperTemp.getInstance().getInt("readTimeUploadDays", 7);
            }
            // days counts only days actually added, because it grows only for non-empty lists;
            // with the default 7, at most 7 dates with records are sent.
            if (days > TaskHelper.uploadDays) {
                break;
            }
            List<ReadTask> records = dayRecords.get(key);
            if (records.size() > 0) {
                JSONObject oneDay = new JSONObject();
                JSONArray durationArray = new JSONArray();
                // An error partway through a day stops adding that day's remaining tasks, but the
                // partly filled array is still put below.
                try {
                    for (ReadTask task : records) {
                        JSONObject object = new JSONObject();
                        object.put(KEY_BOOK_ID, task.bookId);
                        object.put(KEY_FORMAT, task.format);
                        object.put(KEY_TIME, task.readTime);
                        // A null or empty resType is sent as an empty string, so the key is always
                        // present.
                        object.put(KEY_RES_TYPE, TextUtils.isEmpty(task.resType) ? "" : task.resType); // 补充字段
                        durationArray.put(object);
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                oneDay.put(KEY_DAYS, durationArray);
                data.put(key, oneDay);
                days++;
            }
        }
        return true;
    }

    /**
     * 所有数据
     */
    private static boolean fillHistory(String userName, JSONObject upData) throws Exception {
        boolean valid = false;
        JSONObject data = new JSONObject();
        long[] values = TaskDatabase.getInstance().sumFeatures();
        // The sums array is changed in place, so the bits for the current settings are in it
        // before the e1 to e3 values are written.
        markDisplaySettings(values);

        for (int i = 0; i < values.length && i < HISTORY_KEYS.length; i++) {
            data.put(HISTORY_KEYS[i], values[i]);
            // Valid becomes true once any of the first three sums is non-zero, and stays true.
            if (valid || values[i] != 0) {
                valid = true;
            }
        }
        JSONArray readRecords = TaskDatabase.getInstance().getHistoryDurationJson(userName);
        if (readRecords.length() > 0) {
            data.put(KEY_DAYS, readRecords);
        }
        valid = (valid || readRecords.length() > 0);
        // The history section is attached only when a feature sum is non-zero or history durations
        // exist.
        if (valid) {
            upData.put(KEY_HISTORY, data);
        }
        return valid;
    }

    /**
     * 当天任务时长数据
     */
    public static String buildSyncJson(String userName, String dateStr) throws Exception {
        // Result shape: {"d1": today's array, "history": {"e1".., "d1": history array}}, wrapped
        // like the report.
        JSONObject upData = new JSONObject();
        JSONObject historyDur = new JSONObject();
        long[] values = TaskDatabase.getInstance().sumFeatures();
        markDisplaySettings(values);
        boolean valid = false;
        for (int i = 0; i < values.length && i < HISTORY_KEYS.length; i++) {
            upData.put(HISTORY_KEYS[i], values[i]);
            if (valid || values[i] != 0) {
                valid = true;
            }
        }
        JSONArray historyArray = TaskDatabase.getInstance().getHistoryDurationJson(userName);
        if (historyArray.length() > 0) {
            upData.put(KEY_DAYS, historyArray);
        }
        valid = (valid || historyArray.length() > 0);
        JSONArray todayArray = TaskDatabase.getInstance().getTodayDurationJson(userName, dateStr);
        // Today's array is put even when empty, while the inner history "d1" is put only when it
        // has entries.
        historyDur.put(KEY_DAYS, todayArray);
        valid = (valid || todayArray.length() > 0);
        if (valid) {
            historyDur.put(KEY_HISTORY, upData);
            return wrapJson(historyDur);
        } else {
            return "";
        }
    }

    /**
     * Data to Target
     */
    private static String wrapJson(JSONObject data) throws Exception {
        // Produces [{"type":6,"data":{...}}]; the server reply is read in the same shape by
        // parseResponseData.
        JSONArray finalData = new JSONArray();
        JSONObject json = new JSONObject();
        json.put(KEY_TYPE, TYPE_HISTORY);
        json.put(KEY_DATA, data);
        finalData.put(json);
        return finalData.toString();
    }

    public static JSONObject parseResponseData(String resp) {
        JSONObject jsonObject = null;
        try {
            // Any parse failure, including an empty array where optJSONObject(0) yields null, is
            // caught, and the method returns null.
            JSONArray array = new JSONArray(resp);
            jsonObject = array.optJSONObject(0).optJSONObject(KEY_DATA);
        } catch (Throwable ignore) {
        }
        return jsonObject;
    }

    public static boolean isUploadSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        // A reply that is not a JSON object, or has no integer "code", leaves -1 and counts as
        // failure; only code 0 is success.
        int code = -1;
        try {
            JSONObject object = new JSONObject(result);
            code = object.getInt(KEY_CODE);
        } catch (JSONException e) {
            LOG.E("LOG", "Task Upload Response JSON Error");
        }
        boolean succ = (code == 0);
        if (!succ) {
            LOG.I("LOG", "Task Upload Response Code:" + code);
        }
        return succ;
    }

    /**
     * ORs in a bit for each of four settings that is on right now, whatever the stored counts say;
     * e.g. night mode is id 9, slot 0, so values[0] |= 256.
     */
    private static void markDisplaySettings(long[] values) {
        if (values == null || values.length == 0) {
            return;
        }
        boolean protectEye = ConfigMgr.getInstance().getReadConfig().mProtectEyes; // 开启护眼模式
        boolean clickPage = ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage; // 是否允许点击翻页
        boolean nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode(); // 日夜间模式
        boolean pwdOn = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock; // 手势密码
        if (protectEye) {
            int key = TaskHelper.checkFeatureId(TaskHelper.FEATURE_4);
            int index = TaskHelper.featureSlot(TaskHelper.FEATURE_4);
            // Bit position is id minus one: FEATURE_4 gives 1 << 3 = 8, FEATURE_15 gives 1 << 14 =
            // 16,384.
            long mask = 1L << (key - 1);
            // Skips the bit when the database returned fewer sums than the slot needs.
            if (index < values.length) {
                values[index] |= mask; // 设置值
            }
        }
        if (clickPage) {
            int key = TaskHelper.checkFeatureId(TaskHelper.FEATURE_15);
            int index = TaskHelper.featureSlot(TaskHelper.FEATURE_15);
            long mask = 1L << (key - 1);
            if (index < values.length) {
                values[index] |= mask; // 设置值
            }
        }
        if (nightMode) {
            int key = TaskHelper.checkFeatureId(TaskHelper.FEATURE_9);
            int index = TaskHelper.featureSlot(TaskHelper.FEATURE_9);
            long mask = 1L << (key - 1);
            if (index < values.length) {
                values[index] |= mask; // 设置值
            }
        }
        if (pwdOn) {
            int key = TaskHelper.checkFeatureId(TaskHelper.FEATURE_14);
            int index = TaskHelper.featureSlot(TaskHelper.FEATURE_14);
            long mask = 1L << (key - 1);
            if (index < values.length) {
                values[index] |= mask; // 设置值
            }
        }
    }

    public static String encode(int value) {
        StringBuilder buffer = new StringBuilder();
        // Works on the decimal text of the value, including a leading '-' for negatives, so the
        // result has one character per digit or sign.
        char[] chars = String.valueOf(value).toCharArray();
        for (char c : chars) {
            buffer.append((char) (c ^ CRYPT_KEY));
        }
        return buffer.toString();
    }

    public static String decode(String value) {
        StringBuilder buffer = new StringBuilder();
        // A null value throws here; the callers in ReadTask catch it.
        char[] chars = value.toCharArray();
        for (char c : chars) {
            buffer.append((char) (c ^ CRYPT_KEY));
        }
        return buffer.toString();
    }
}
