/*
 * Turns the server's sign-in JSON into SignData and builds default SignData and DigestData
 * objects. parseSignData fills the flags, timestamp and first button, then hands the raw tip and
 * button arrays to parseTips, which uses one of them depending on FreeControl's current mode. It
 * also keeps an offset from a server timestamp so later calls can estimate server time from the
 * local clock, builds a per-device, per-user cache path, and formats dates as yyyyMMdd.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignManager {

    private static long localTimeBase;//服务器时间

    private static long localTimeAtSet;//设置服务器时间时的本地时间

    private static final SignManager INSTANCE = new SignManager();

    /** A flag that the reading-preference guide reads and sets when it is skipped. */
    private boolean pending;

    public static SignManager getInstance() {
        return INSTANCE;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public SignManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 获取签到数据本地缓存文件路径
     */
    public static String getSignFilePath() {
        // Joins the backup directory, an MD5 of the app identifier, the user key and .sign, so
        // each app, device and account gets its own file.
        return PATH.getBackupDir() + getDeviceHash() + getUserKey() + ".sign";
    }

    private final static String getDeviceHash() {
        return MD5.getMD5(ApkInstaller.getAppIdentifier(APP.getAppContext()));
    }


    /**
     * A blank user name becomes empty, leaving "&" followed by the device identifier.
     */
    private final static String getUserKey() {
        String name = Account.getInstance().getUserName();
        if (StringUtil.isNullOrBlank(name)) {
            name = "";
        }
        return name + "&" + Device.identifier;
    }


    /**
     * 解析签到数据
     *
     * @param json
     * @return
     */
    public static SignData parseSignData(String json) {
        // Gives null for empty text, a nonzero code, a missing body or a failure before the
        // SignData exists. A later failure, such as a missing icon, text, url, tip or button field
        // read with getString, is logged and the partly filled object is returned.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        SignData signData = null;

        try {
            JSONObject objRoot = new JSONObject(json);
            int code = objRoot.getInt("code");
            JSONObject body = objRoot.optJSONObject("body");

            if (code == 0 && body != null) {
                signData = new SignData();
                signData.is_signed = body.optInt("isSigned") == 1;
                signData.userId = getUserId();
                signData.cacheTime = body.optInt("cacheTime");
                signData.current_ts = body.optLong("currentTs");
                // currentTs is taken as seconds and multiplied by 1000 before formatting; a
                // missing value gives 0 and so the epoch date.
                signData.formatDate = formatDate(signData.current_ts * 1000);

                JSONArray button = body.optJSONArray("button");

                if (button != null && button.length() != 0) {
                    JSONObject obj = button.getJSONObject(0);

                    if (obj != null) {

                        signData.buttonDesc = obj.optString("desc");

                        signData.buttonIconUrl = obj.getString("icon");

                        signData.buttonText = obj.getString("text");

                        signData.buttonUrl = obj.getString("url");


                    }
                }
                // Both arrays go in as JSON text; parseTips parses only one of them.
                parseTips(signData, body.getString("tip"), body.getString("button"));
            }


        } catch (Exception e) {
            LOG.e(e);
        }

        return signData;
    }

    /**
     * In mode 1 each button becomes a tip named by its desc with no id; otherwise each tip entry
     * keeps id, name, url, type and remainCount, and a type 1001 tip survives only with
     * remainCount above 0. tipList is replaced only when the chosen array is non-empty, and a
     * parse error midway leaves it unchanged.
     */
    public static void parseTips(SignData signData, String tipslist, String buttonList) {

        if (FreeControl.getInstance().getCurrentMode() == 1) {

            if (signData == null || TextUtils.isEmpty(buttonList)) {
                return;
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(buttonList);
                if (jsonArray.length() > 0) {

                    signData.btnListStr = jsonArray.toString();

                    List<SignData.SignTip> tips = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {

                            SignData.SignTip tip = new SignData.SignTip(obj.optString("desc"),
                                    obj.getString("url")
                            );
                            tips.add(tip);
                        }
                    }
                    signData.tipList = tips;
                }
            } catch (Exception e) {
                Log.e("log", e.getMessage());
            }


        } else {

            if (signData == null || TextUtils.isEmpty(tipslist)) {
                return;
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(tipslist);
                if (jsonArray.length() > 0) {

                    signData.tipListStr = jsonArray.toString();

                    List<SignData.SignTip> tips = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {

                            SignData.SignTip tip = new SignData.SignTip(obj.optString("id"),
                                    obj.optString("name"),
                                    obj.optString("url")
                            );
                            tip.type = obj.optInt("type");
                            tip.remainCount = obj.optInt("remainCount");
                            if (tip.type == 1001) {
                                if (tip.remainCount > 0) {
                                    tips.add(tip);
                                }
                            } else {
                                tips.add(tip);
                            }
                        }
                    }
                    signData.tipList = tips;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }


    }

    /**
     * 创建默认签到数据
     */
    public static SignData createDefaultSignData() {

        // Only isDefault is set; is_signed stays false and getTipShowList fills the tips lazily.
        SignData signData = new SignData();
        signData.isDefault = true;

        return signData;
    }

    public static DigestData createDefaultDigest() {
        DigestData digestData = new DigestData();
        digestData.mDigest = APP.getString(R.string.sign_default_text1);
        digestData.mName = "";
        digestData.isDefault = true;
        digestData.mPic = "";
        return digestData;
    }

    public static String getUserId() {

        return Account.getInstance().getUserName();
    }

    /**
     * Pairs a server timestamp with the local clock at that moment.
     */
    public static void setServerTime(long serverTime) {
        localTimeBase = serverTime;
        localTimeAtSet = System.currentTimeMillis();
    }

    /**
     * Example: set with 1,000,000 while the local clock reads 400,000; at local 405,000 the
     * estimate is 1,005,000. Before any set, or after setting 0, the local clock is returned.
     */
    public static long getEstimatedServerTime() {
        return localTimeBase != 0
                ? localTimeBase + (System.currentTimeMillis() - localTimeAtSet)
                : System.currentTimeMillis();
    }

    /**
     * 返回当天日期
     *
     * @return yyyyMMdd
     */
    public static String getTodayDate() {
        // Uses the device clock, not the estimated server time.
        return formatDate(System.currentTimeMillis());
    }

    public static String formatDate(long date) {
        // Formats in the default time zone with a new formatter on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(date));
    }


    public static void recordEvent(String event, String value) {

    }

    public static void recordSignEvent(String signEventKey) {


    }
}
