/*
 * Holds one crash report as public string fields and turns it into a JSONObject for upload. Each
 * field is written under a fixed key, and an empty otherMsg is replaced with fallbackOtherMsg.
 */
package com.torbedor.iReader.crashcollect;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class CrashInfo {

    public String id;           //唯一标识
    public String errorMsg;     //异常信息
    public String clientVersion;//app客户端版本
    public String systemVersion;//系统信息
    public String phoneModel;   //手机型号
    public String otherMsg;
    public String channelId;    //渠道ID
    public String versionName; //app版本号
    public String clientSource;
    public String packageName;//包名
    public String versionCode;//version_code
    public String crashTime;//发生异常的时间
    public String romName;//系统版本名称
    public String fallbackOtherMsg;//otherMsg 为空时作为 otherMsg
    public String lcdType;
    public String screenInfo;//设备分辨率
    public String userId;//账号信息

    public CrashInfo() {
    }

    /**
     * Returns null if building fails. A null field is not kept as a key, because org.json removes
     * the mapping when put is given null.
     */
    public JSONObject toJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("id", this.id);
            obj.put("errorMsg", this.errorMsg);
            obj.put("clientVersion", this.clientVersion);
            obj.put("systemVerison", this.systemVersion);
            obj.put("phoneModel", this.phoneModel);
            obj.put("packageName", this.packageName);
            obj.put("versionName", this.versionName);

            obj.put("versionCode", this.versionCode);
            obj.put("crashTime", this.crashTime);
            obj.put("romName", this.romName);
            obj.put("otherMsg", this.otherMsg);
            obj.put("clientSource", this.clientSource);
            obj.put("channelId", this.channelId);
            obj.put("lcdType", this.lcdType);
            obj.put("screenInsh", this.screenInfo);
            obj.put("userId", this.userId);
            // A second put on "otherMsg" overwrites the earlier value, so the fallback applies
            // only when otherMsg is null or empty.
            if (TextUtils.isEmpty(this.otherMsg))
                obj.put("otherMsg", this.fallbackOtherMsg);

        } catch (Exception e) {
            LOG.e(e);
            obj = null;
        }
        return obj;
    }
}
