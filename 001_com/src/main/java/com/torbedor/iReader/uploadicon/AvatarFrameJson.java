/*
 * Turns stored avatar-frame JSON into AvatarFrameInfo and builds the per-user preference key it is
 * saved under.
 */
package com.torbedor.iReader.uploadicon;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * 头像挂件 数据记录和转换
 */
public class AvatarFrameJson {
    static final String KEY_PREFIX = "avatarFrameInfo";

    /**
     * Returns null when jsonStr is not valid JSON, after logging the error. Absent fields give
     * deadline 0, empty strings and isFree false; isFree is true only for the value 1.
     */
    static AvatarFrameInfo parse(String jsonStr) {
        AvatarFrameInfo info = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            info = new AvatarFrameInfo();
            info.deadline = jsonObject.optLong("deadline");
            info.avatarId = jsonObject.optString("avatarId");
            info.isFree = jsonObject.optInt("isFree", 0) == 1;
            info.avatarIcon = jsonObject.optString("avatarIcon");
        } catch (Exception e) {
            LOG.e(e);
        }
        return info;
    }

    /**
     * Prefix, user id and the package name's hash are concatenated, so each user and package gets
     * its own entry.
     */
    static String cacheKey() {
        return KEY_PREFIX + Account.getInstance().getUserId() + APP.getPackageName().hashCode();
    }
}
