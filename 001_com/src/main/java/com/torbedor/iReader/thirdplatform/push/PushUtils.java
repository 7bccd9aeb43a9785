/*
 * Static helpers behind incoming push messages and the Yunba subscription state. A payload is
 * decoded with BASE64.decode and Util.desDecrypt, parsed into a PushItem, tracked as a "reach"
 * event, and routed by its action code to PushManager. Subscribed topics, unsubscribed values and
 * the device cid are kept as JSON or plain strings in SPHelper. The cid is also mirrored to a
 * hidden file in the backup directory, so it can be rebuilt when one copy is lost. Gating helpers
 * cap pushes per day, define quiet hours and read the push switch from the general config.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUtils {

    /**
     * 以下为yunba分割线
     */
    public static final String YUNBA_CID_KEY = "PUSH_YUNBA_CID_KEY";
    public static final String YUNBA_USER_KEY = "PUSH_YUNBA_USER_KEY";
    public static final String YUNBA_P2_KEY = "PUSH_YUNBA_P2";
    public static final String YUNBA_P3_KEY = "PUSH_YUNBA_P3";
    public static final String YUNBA_CID_FIELD = "yunba_cid";
    public static final String YUNBA_GETCID_ACTION = "io.yunba.android.GETCID";

    /**
     * 以下为通用分割线
     */
    public static final String CID_KEY = "PUSH_CID_KEY";
    public static final String USER_KEY = "PUSH_USER_KEY";
    public static final String P2_KEY = "PUSH_P2";
    public static final String P3_KEY = "PUSH_P3";
    public static final String TIME_REQ_KEY = "PUSH_TIME_REQ";

    /**
     * 以下为push业务分割线
     */
    public static final String SILENT_TIME_KEY = "PUSH_SILENT_TIME";
    /**
     * SPHelperTemp key that handleClickMessage fills with the data object of an action 7 push
     * instead of showing anything.
     */
    public static final String PULL_REFRESH_KEY = "push_refresh_pull";
    public static final String REFRESH_VALUE = "refresh";
    /**
     * SPHelperTemp key holding the daily counter as "<date>-<count>", read and rewritten by
     * checkDailyPushLimit.
     */
    public static final String MAX_NUM_DAY_KEY = "push_num_max_day";
    /**
     * Upper bound for checkDailyPushLimit: the first eight calls on one date return true and the
     * ninth returns false.
     */
    public static final int MAX_PUSH_PER_DAY = 8;
    /**
     * A show_badge value equal to this turns mShowBadge on; any other value, or no value, leaves
     * it off.
     */
    public static final int FLAG_ON = 1;
    /**
     * Used as the "show" default when the payload has none; parsePushItem parses it into mPushNet.
     */
    public static final int DEFAULT_SHOW_TYPE = 3;
    /**
     * Passed to Calendar.get. Here 11 is the value of Calendar.HOUR_OF_DAY, so the result is the
     * hour from 0 to 23.
     */
    public static final int HOUR_OF_DAY_FIELD = 11;
    /**
     * Quiet hours run from midnight up to, but not including, this hour.
     */
    public static final int SILENT_END_HOUR = 8;

    public static final String REMOVE_ACTION = "com.torbedor.iReader.push.remove";
    public static final int NO_VALUE_CODE = -1000;

    public static final String BU_REMOVE_PF_KEY = "PUSH_BU_REMOVE_PF";
    public static final String BU_NUM_PF_KEY = "PUSH_BU_NUM_PF";
    //默认开启push
    public static final int DEFAULT_ENABLED = 1;

    public static final String APP_NAME = "iReader";
    /**
     * Created on the first formatTime call and reused by every later call.
     */
    private static SimpleDateFormat timeFormat;

    public PushUtils() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
    /**
     * Reads the UMENG_APPKEY string from the manifest meta-data, returning null when it is missing
     * or the lookup throws. getSubscribeByKey uses the result as the value of topic t6.
     */
    public static String getUmengAppKey() {
        ApplicationInfo appInfo = null;
        String key = null;
        String packageName = APP.getAppContext().getPackageName();
        try {
            appInfo = APP.getAppContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                key = appInfo.metaData.getString("UMENG_APPKEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return key;
    }

    /**
     * Builds a PushItem from a JSON payload, or returns null for empty input or any parse or
     * decode failure. With isNeedDecode set, the text is first Base64-decoded and run through
     * Util.desDecrypt; otherwise it is parsed as given. Missing string fields become "", so
     * callers can compare mPushAction without a null check.
     */
    public static PushItem parsePushItem(String decodedStr, String extralInfo, boolean isNeedDecode) {
        if (TextUtils.isEmpty(decodedStr)) {
            return null;
        }

        PushItem pushItem = null;
        try {
            JSONObject jsonObject = null;
            if (isNeedDecode) {
                byte[] base64DecodedBtyeArray = Util.desDecrypt(BASE64.decode(decodedStr), "YOUR_KEY");
                decodedStr = new String(base64DecodedBtyeArray);
                LOG.I("UmengPushAgent.PushUmengClickHandler", "解密后数据:" + decodedStr);
                LOG.I("pushDebug", "call stack : " + Log.getStackTraceString(new Throwable()));
                LOG.I("pushDebug", "processName " + APP.getProcessName());

                jsonObject = new JSONObject(decodedStr);

            } else {
                LOG.E("UmengPushAgent.PushUmengClickHandler", "原始的数据:" + decodedStr);
                jsonObject = new JSONObject(decodedStr);
            }

            pushItem = new PushItem();
            pushItem.mPushID = jsonObject.optString("id", "");
            pushItem.mPushTitle = jsonObject.optString("title", "");
            pushItem.mPushContent = jsonObject.optString("msg", "");
            pushItem.mPushIconURL = jsonObject.optString("url", "");
            pushItem.mPushAction = jsonObject.optString("action", "");
            pushItem.mPushInvaidTime = jsonObject.optString("time", "");

            // The "show" field defaults to "3". A non-numeric value makes Integer.valueOf throw,
            // and the generic catch then turns the whole result into null.
            String showStr = jsonObject.optString("show", String.valueOf(DEFAULT_SHOW_TYPE));
            String styleType = jsonObject.optString("type", "");
            TextUtils.isEmpty(styleType);
            pushItem.mPushNet = Integer.valueOf(showStr);
            JSONObject styleObject = jsonObject.optJSONObject("style");
            JSONObject dataObject = jsonObject.optJSONObject("data");
            // The style type and style object are passed together; the type may be "" and the
            // object null when the payload lacks them.
            pushItem.setStyle(styleType, styleObject);

            // mPushData is set only when a data object exists. For example, {"show_badge":1} gives
            // mShowBadge true, while 0 or a missing key gives false.
            if (dataObject != null) {
                pushItem.mPushData = dataObject.toString();
                int showBadge = dataObject.optInt("show_badge", 0); //1显示角标，其他不显示
                pushItem.mShowBadge = showBadge == FLAG_ON;
            }

            // A null extralInfo leaves the field untouched, but an empty string is still stored.
            if (extralInfo != null)
                pushItem.mPushExtralStr = extralInfo;
        } catch (JSONException e) {
            pushItem = null;
            LOG.e(e);
        } catch (Exception e) {
            pushItem = null;
            LOG.e(e);
        }
        return pushItem;
    }

    /**
     * Returns the url field of a JSON string, or "" for empty input, a missing field or invalid
     * JSON.
     */
    public static String getUrlFromJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return "";
        }

        try {
            JSONObject object = new JSONObject(jsonStr);
            return object.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * Same result as getUrlFromJson, but exceptions other than JSONException are dropped without
     * being logged.
     */
    public static String getUrlFromJsonSafe(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return "";
        }

        String url = "";
        try {
            JSONObject object = new JSONObject(jsonStr);
            url = object.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {

        }
        return url;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTime(long time) {
        try {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm");
            }
            return timeFormat.format(time);
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    /**
     * True only when the response is a JSON object whose status reads as "0", compared
     * case-insensitively. A numeric 0 also qualifies because optString converts it. Empty input,
     * other values or invalid JSON give false.
     */
    public static boolean isStatusOk(String response) {

        if (TextUtils.isEmpty(response)) {
            return false;
        }

        boolean isOk = false;
        try {
            JSONObject object = new JSONObject(response);
            String status = object.optString("status", "");
            if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("0")) {
                isOk = true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        return isOk;
    }

    /**
     * Appends the values as given, with pid fixed at 2. For example, user "u1", cid "c9" and
     * platform 3 give PUSH_CID_BIND_URL + "?aid=u1&cid=c9&pf=3&pid=2".
     */
    public static String buildCidBindUrl(String userName, String cid, int platform) {
        return URL.PUSH_CID_BIND_URL + "?aid=" + userName + "&cid=" + cid + "&pf=" + platform + "&pid=2";
    }

    /**
     * Reads the list written by saveSubscribeInfo from the yunba_Subinfo preference, shaped
     * {"data":[{"key":..,"yunvalue":..}]}. Returns an empty list when nothing is stored, "data" is
     * missing or empty, or the JSON is invalid. Entries that are not objects are skipped.
     */
    public static ArrayList<YunbaTopic> loadSubscribeInfo() {
        ArrayList subscribeList = new ArrayList();
        String jsonData = SPHelper.getInstance().getString("yunba_Subinfo", "");
        if (TextUtils.isEmpty(jsonData)) {
            return subscribeList;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray dataArray = jsonObject.optJSONArray("data");
            if (dataArray != null && dataArray.length() != 0) {
                for (int i = 0; i < dataArray.length(); ++i) {
                    JSONObject data = dataArray.optJSONObject(i);
                    if (data != null) {
                        YunbaTopic yunbaInfo = new YunbaTopic();
                        yunbaInfo.key = data.optString("key", "");
                        yunbaInfo.yunValue = data.optString("yunvalue", "");
                        subscribeList.add(yunbaInfo);
                    }
                }
            } else {
                return subscribeList;
            }
        } catch (JSONException e) {
            LOG.e(e);
        }

        return subscribeList;
    }

    /**
     * A null or empty list writes nothing, so the previously saved list stays in place. Unlike
     * saveUnsubscribeInfo, this method never clears the preference.
     */
    public static void saveSubscribeInfo(ArrayList<YunbaTopic> subSribeInfo) {
        if (subSribeInfo == null || subSribeInfo.size() == 0) {
            return;
        }

        JSONObject jsonDataObject = new JSONObject();;
        JSONArray subscribArray = new JSONArray();
        try {
            int index = 0;
            Iterator iterator = subSribeInfo.iterator();

            while (iterator.hasNext()) {
                YunbaTopic yunbaInfo = (YunbaTopic)iterator.next();
                JSONObject item = new JSONObject();
                item.put("key", yunbaInfo.key);
                item.put("yunvalue", yunbaInfo.yunValue);

                // Entries go to consecutive indexes in iteration order, so loadSubscribeInfo reads
                // them back in the same order.
                subscribArray.put(index++, item);
            }

            jsonDataObject.put("data", subscribArray);

        } catch (JSONException e) {
            jsonDataObject = null;
            LOG.e(e);
        } catch (Exception e) {
            jsonDataObject = null;
            LOG.e(e);
        }

        // The stored value is left unchanged if building the JSON threw.
        if (jsonDataObject != null && !TextUtils.isEmpty(jsonDataObject.toString())) {
            SPHelper.getInstance().setString("yunba_Subinfo", jsonDataObject.toString());
        }
    }

    /**
     * Lists topics t1 to t6, all with empty values; getSubscribeByKey supplies the value that each
     * key maps to.
     */
    public static ArrayList<YunbaTopic> defaultSubscribeInfo() {
        ArrayList subscribeInfos = new ArrayList();
        YunbaTopic topic1 = new YunbaTopic();
        topic1.key = "t1";
        topic1.yunValue = "";
        subscribeInfos.add(topic1);
        YunbaTopic topic2 = new YunbaTopic();
        topic2.key = "t2";
        topic2.yunValue = "";
        subscribeInfos.add(topic2);
        YunbaTopic topic3 = new YunbaTopic();
        topic3.key = "t3";
        topic3.yunValue = "";
        subscribeInfos.add(topic3);
        YunbaTopic topic4 = new YunbaTopic();
        topic4.key = "t4";
        topic4.yunValue = "";
        subscribeInfos.add(topic4);
        YunbaTopic topic5 = new YunbaTopic();
        topic5.key = "t5";
        topic5.yunValue = "";
        subscribeInfos.add(topic5);
        YunbaTopic topic6 = new YunbaTopic();
        topic6.key = "t6";
        topic6.yunValue = "";
        subscribeInfos.add(topic6);
        return subscribeInfos;
    }

    /**
     * Builds a new topic for a known key. t1 and t2 get fixed strings, t3 the channel id, t4 the
     * update version, t5 the account user name and t6 the Umeng app key. Any other key, including
     * null, returns null.
     */
    public static YunbaTopic getSubscribeByKey(String topKey) {
        YunbaTopic anInfo = null;
        if ("t1".equals(topKey)) {
            anInfo = new YunbaTopic();
            anInfo.key = topKey;
            anInfo.yunValue = "ireader";
        } else if ("t2".equals(topKey)) {
            anInfo = new YunbaTopic();
            anInfo.key = topKey;
            anInfo.yunValue = "android";
        } else if ("t3".equals(topKey)) {
            anInfo = new YunbaTopic();
            anInfo.key = topKey;
            anInfo.yunValue = Device.CHANNEL_ID;
        } else if ("t4".equals(topKey)) {
            anInfo = new YunbaTopic();
            anInfo.key = topKey;
            anInfo.yunValue = Device.APP_UPDATE_VERSION;
        } else if ("t5".equals(topKey)) {
            anInfo = new YunbaTopic();
            anInfo.key = topKey;
            anInfo.yunValue = Account.getInstance().getUserName();
        } else if ("t6".equals(topKey)) {
            anInfo = new YunbaTopic();
            anInfo.key = topKey;
            anInfo.yunValue = getUmengAppKey();
        }

        return anInfo;
    }

    /**
     * Reads the strings written by saveUnsubscribeInfo from yunba_unSubinfo. Empty values and
     * entries that are not objects are skipped, and invalid JSON yields an empty list.
     */
    public static ArrayList<String> loadUnsubscribeInfo() {
        ArrayList<String> unSubArrayList = new ArrayList<String>();
        String jsonData = SPHelper.getInstance().getString("yunba_unSubinfo", "");
        if (TextUtils.isEmpty(jsonData)) {
            return unSubArrayList;
        }

        try {
            JSONObject dataObject = new JSONObject(jsonData);
            JSONArray dataArray = dataObject.optJSONArray("data");

            if (dataArray != null && dataArray.length() != 0) {
                for (int i = 0; i < dataArray.length(); ++i) {
                    JSONObject item = dataArray.optJSONObject(i);
                    if (item != null) {
                        String anInfo = item.optString("value", "");
                        if (!TextUtils.isEmpty(anInfo))
                            unSubArrayList.add(anInfo);
                    }
                }

            } else {
                return unSubArrayList;
            }
        } catch (JSONException e) {
            LOG.e(e);
        }

        return unSubArrayList;
    }

    /**
     * Null or empty input clears the preference to "", which loadUnsubscribeInfo reads as an empty
     * list. Otherwise each string is wrapped as {"data":[{"value":..}]}. A null element gives an
     * item without "value", which loading then skips.
     */
    public static void saveUnsubscribeInfo(ArrayList<String> unSubInfostr) {
        if (unSubInfostr == null || unSubInfostr.size() == 0) {
            SPHelper.getInstance().setString("yunba_unSubinfo", "");
            return;
        }

        JSONObject jsonDataObject = new JSONObject();;
        JSONArray subscribArray = new JSONArray();
        try {
            int index = 0;
            Iterator iterator = unSubInfostr.iterator();

            while (iterator.hasNext()) {
                String anInfo = (String)iterator.next();
                JSONObject item = new JSONObject();
                item.put("value", anInfo);
                subscribArray.put(index++, item);
            }

            jsonDataObject.put("data", subscribArray);

        } catch (JSONException e) {
            jsonDataObject = null;
            LOG.e(e);
        } catch (Exception e) {
            jsonDataObject = null;
            LOG.e(e);
        }

        if (jsonDataObject != null) {
            LOG.E("pushDebug", "jsonDataObject.toString():" + jsonDataObject.toString());
            SPHelper.getInstance().setString("yunba_unSubinfo", jsonDataObject.toString());
        }
    }

    /**
     * Counts this call as one push and reports whether it is allowed, so call it once per push,
     * not merely to check. With no record or a different date, the record becomes "<today>-1" and
     * the result is true. On the same date, a count of 3 becomes 4 and returns true, while a count
     * of 8 is left as is and returns false. A malformed record makes parsing throw, leaving the
     * record unchanged and returning true.
     */
    public static boolean checkDailyPushLimit() {
        boolean result = true;
        try {
            String existStr = SPHelperTemp.getInstance().getString(MAX_NUM_DAY_KEY, "");
            int todayNum = Util.getCurrDate();
            if (TextUtils.isEmpty(existStr))//不存在次数记录，则记录当日时间，推送数量为1
            {
                String todayInfo = todayNum + "-1";
                SPHelperTemp.getInstance().setString(MAX_NUM_DAY_KEY, todayInfo);
                result = true;
            } else {
                String[] infoArray = existStr.split("-");
                int date = Integer.valueOf(infoArray[0]);
                int num = Integer.valueOf(infoArray[1]);
                if (todayNum == date)//如果为同一天，且推送数量没有达到上限，则次数加一
                {
                    if (num < MAX_PUSH_PER_DAY) {
                        String todayInfo = todayNum + "-" + (num + 1);
                        SPHelperTemp.getInstance().setString(MAX_NUM_DAY_KEY, todayInfo);
                        result = true;
                    } else {
                        result = false;
                    }
                } else//新的一天，从1开始
                {
                    String todayInfo = todayNum + "-1";
                    SPHelperTemp.getInstance().setString(MAX_NUM_DAY_KEY, todayInfo);
                    result = true;
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        return result;
    }

    /**
     * False in the quiet hours 22 and 23 and from 0 up to SILENT_END_HOUR. For example, 23:30 and
     * 07:59 give false, while 08:00 and 21:59 give true. An exception leaves the result true.
     */
    public static boolean isNotSilentTime() {
        boolean result = true;
        try {
            Calendar cal = Calendar.getInstance();
            int currHour = cal.get(HOUR_OF_DAY_FIELD);
            if (currHour >= 22 && currHour <= 24) {
                result = false;
            }
            if (currHour >= 0 && currHour < SILENT_END_HOUR) {
                result = false;
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        return result;
    }

    /**
     * Reads mEnablePush from the general config on every call; nothing is cached here.
     */
    public static boolean isPushEnabled() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
    }


    /**
     * Reads the cid from the backup file first, joining its lines with the line breaks dropped. If
     * the file is missing, unreadable or empty, it falls back to the YUNBA_CID_KEY preference and
     * rewrites the backup from that value. Returns "" when neither copy holds a cid, and a cid
     * found only in the file is not copied back into preferences.
     */
    public static String loadDeviceCid() {
        FileReader reader = null;
        BufferedReader buffreader = null;
        String deviceIDStr = "";
        File file;
        String path = PATH.getBackupDir() + ".yunba_device_id";

        file = new File(path);
        if (file.exists()) {
            try {
                reader = new FileReader(file);
                buffreader = new BufferedReader(reader);
                String line = "";

                while ((line = buffreader.readLine()) != null) {
                    deviceIDStr += line;
                }

            } catch (FileNotFoundException e) {
                LOG.e(e);
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                FILE.close(reader);
                FILE.close(buffreader);
            }
        }

        if (TextUtils.isEmpty(deviceIDStr)) {
            deviceIDStr = SPHelper.getInstance().getString(PushUtils.YUNBA_CID_KEY, "");
            writeCidBackup(deviceIDStr);
        }
        return deviceIDStr;
    }

    /**
     * A null or empty cid is ignored, so this cannot wipe a stored cid; clearDeviceCid does that.
     */
    public static void saveDeviceCid (String cid) {

        if (!TextUtils.isEmpty(cid)) {
            SPHelper.getInstance().setString(YUNBA_CID_KEY, cid);
            writeCidBackup(cid);
        }
    }

    /**
     * Replaces the file's contents with the cid rather than appending, and does nothing for empty
     * input. Closing the BufferedWriter also closes the FileWriter beneath it.
     */
    private static void writeCidBackup(String deviceID) {
        if (TextUtils.isEmpty(deviceID)) {
            return;
        }

        String path = PATH.getBackupDir() + ".yunba_device_id";
        FileWriter fwriter = null;
        BufferedWriter writer = null;
        File file = new File(path);

        try {
            fwriter = new FileWriter(file);
            writer = new BufferedWriter(fwriter);
            writer.write(deviceID);
            writer.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * Clears both copies that loadDeviceCid reads, the backup file and the preference.
     */
    public static void clearDeviceCid() {
        String path = PATH.getBackupDir() + ".yunba_device_id";
        File file = new File(path);
        if (file.exists()) {
            FILE.delete(path);
        }

        SPHelper.getInstance().setString(YUNBA_CID_KEY, "");
    }

    /**
     * Decrypts and parses the payload, records a "reach" event, then routes by action code. Code 7
     * stores mPushData under PULL_REFRESH_KEY, and codes 2, 8 and 9 go to their PushManager
     * handlers. Any other code, including "", is shown as a normal push. A payload that fails to
     * parse is dropped without tracking.
     */
    public static void handleClickMessage(String custom, String extraInfo) {
        PushItem pushItem = PushUtils.parsePushItem(custom, extraInfo, true);
        Context context = APP.getAppContext();
        if (pushItem != null) {
            try {
                //统计信息
                ArrayMap<String, String> keyMap = new ArrayMap<>();
                keyMap.put("push_id", pushItem.mPushID);
                // Set to "reddot" when the payload's show_badge was 1, otherwise "noticebar".
                keyMap.put("push_type", PushUtils.isBadgePush(pushItem) ?
                        "reddot":"noticebar");
                keyMap.put("action", "reach");
                keyMap.put("title", pushItem.mPushTitle);
                keyMap.put("subtitle", pushItem.mPushContent);
                PushManager.trackPushEvent(keyMap);

                // Action codes are compared as exact strings, so "07" or " 7" fall through to the
                // normal push branch.
                if (pushItem.mPushAction.equals(String.valueOf(7))) {
                    SPHelperTemp.getInstance().setString(PULL_REFRESH_KEY, pushItem.mPushData);
                } else if (pushItem.mPushAction.equals(String.valueOf(2))) {
                    PushManager.getInstance().handleTypeZeroPush(context, pushItem);
                } else if (pushItem.mPushAction.equals(String.valueOf(8))) {
                    PushManager.getInstance().handleMultiTypePush(context, pushItem);
                } else if (pushItem.mPushAction.equals(String.valueOf(9))) {
                    PushManager.getInstance().handlePush(context, pushItem);
                } else {//普通push
                    PushManager.getInstance().showPush(context, pushItem);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Decodes the payload the same way as handleClickMessage but skips tracking and action
     * routing. Every parsed item goes to handleVendorPushClick, and any error it throws is logged.
     */
    public static void handleVendorMessage(Context context, String custom, String extraInfo) {
        PushItem pushItem = PushUtils.parsePushItem(custom, extraInfo, true);
        if (pushItem != null) {
            try {
                LOG.I("UmengPushAgent.PushUmengClickHandler", "handleVendorPushMessage pushItem: " + pushItem.toString());
                PushManager.getInstance().handleVendorPushClick(context, pushItem);
            } catch (Exception e) {
                LOG.E("UmengPushAgent.PushUmengClickHandler", "handleVendorPushMessage发生错误:" + e.getMessage());
                LOG.e(e);
            }
        }
    }

    /**
     * Null-safe read of the show_badge flag set by parsePushItem.
     */
    public static boolean isBadgePush(PushItem item) {
        return item != null && item.mShowBadge;
    }
}
