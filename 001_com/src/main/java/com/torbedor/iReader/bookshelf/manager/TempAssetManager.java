/*
 * Keeps a map from an asset key to an expiry time in seconds, mirrored as a JSON array in a file
 * under the internal cache directory. The private constructor loads that file once, when
 * getInstance first creates the singleton. put, remove and clear rewrite the whole file through
 * save after each change. isValid compares the expiry times 1000 against
 * Util.getServerTimeOrPhoneTime in milliseconds. checkRemaining does the same comparison, posts a
 * remaining-time message through APP while the key is valid, and removes the key once it has
 * expired.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 限时资产管理类，包括初次获得、到期消失等相关操作
 */
public class TempAssetManager {
    private static TempAssetManager instance;

    /**
     * Short field names used in the cache file; renaming either one would make existing files load
     * with empty keys and expiry 0, because the loader uses optString and optLong.
     */
    private static final String KEY_NAME = "a";
    private static final String KEY_EXPIRE = "b";

    /**
     * The file name is the fixed String.hashCode of a literal, so the path is the same on every
     * run.
     */
    private static final String CACHE_FILE_PATH = PATH.getCacheDirInternal() + (".temp_asset".hashCode());

    /**
     * A concurrent map lets save iterate entrySet while other threads put or remove, without a
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, Long> expiries;

    private TempAssetManager() {
        this.expiries = new ConcurrentHashMap<String, Long>();
        String content = FILE.readPathContent(CACHE_FILE_PATH);
        LOG.I("TempAssetManager", "readPathContent array.toString():" + content);
        // Null, empty or whitespace-only content leaves the map empty; on a malformed array the
        // error is logged and the entries read before it are kept.
        if (content != null && !TextUtils.isEmpty(content.trim())) {
            try {
                JSONArray array = new JSONArray(content);
                int len = array.length();
                JSONObject object;
                for (int i = 0; i < len; i++) {
                    object = array.getJSONObject(i);
                    expiries.put(object.optString(KEY_NAME), object.optLong(KEY_EXPIRE));
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }

    }

    public static TempAssetManager getInstance() {
        if (instance == null) {
            synchronized (TempAssetManager.class) {
                if (instance == null) {
                    instance = new TempAssetManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加一种活动，key为活动的唯一标识，对于一个活动，请始终使用同一个key
     */
    public void put(String key, long expire) {
        // put returns the previous value, so the file is rewritten only for a new key or a changed
        // expiry; putting 100 twice for one key saves once.
        Long current = expiries.put(key, expire);
        if (current == null || expire != current) {
            save();
        }
    }

    public void clear() {
        expiries.clear();
        save();
    }

    public void remove(String key) {
        // The file is rewritten only when the key was actually present.
        if (expiries.remove(key) != null) {
            save();
        }
    }

    public void save() {
        JSONArray array = new JSONArray();
        JSONObject object;
        for (Map.Entry<String, Long> entry : expiries.entrySet()) {
            String key = entry.getKey();
            Long expire = entry.getValue();
            object = new JSONObject();
            try {
                object.put(KEY_NAME, key);
                object.put(KEY_EXPIRE, expire);
            } catch (JSONException e) {
                LOG.e(e);
            }
            array.put(object);
        }
        FILE.writePathContent(CACHE_FILE_PATH, array.toString());
        LOG.I("TempAssetManager", "saveAll array.toString():" + array.toString());
    }

    /**
     * 指定的活动是否还有效(不展示提示，只判断是否在有效期内)
     *
     * @return true, 在有效期内; false，不在有效期内
     */
    public boolean isValid(String key) {
        Long longValue = expiries.get(key);
        if (longValue != null) {
            // Expiry is stored in seconds: 1,700,000,000 becomes 1,700,000,000,000 ms, and the key
            // is valid while the current time is below that. An expired entry is not removed here.
            return Util.getServerTimeOrPhoneTime() < longValue * 1000;
        }

        return false;
    }

    /**
     * 指定的活动是否还有效(展示剩余时间提示，已过期的会被移除)
     *
     * @return true, 在有效期内; false，不在有效期内
     */
    public boolean checkRemaining(String key) {
        Long expire = expiries.get(key);
        if (expire != null && expire * 1000 > Util.getServerTimeOrPhoneTime()) {
            // The time is read again for the remaining amount. For example, 90,061,000 ms left
            // splits into 1 day, 1 hour, 1 minute and 1 second.
            long remaining = expire * 1000 - Util.getServerTimeOrPhoneTime();
            long remaining_day = remaining / (1000 * 60 * 60 * 24);
            long remaining_hour = (remaining / (1000 * 60 * 60)) - (remaining_day * 24);
            long remaining_min = (remaining / (1000 * 60)) - (remaining_day * 24 * 60) - (remaining_hour * 60);
            long remaining_s = remaining / 1000 - (remaining_day * 24 * 60 * 60) - (remaining_hour * 60 * 60) - (remaining_min * 60);
            StringBuilder builder = new StringBuilder();
            builder.append("限免剩余时间：");
            // Only the two largest units are shown: days and hours, hours and minutes, or minutes
            // and seconds when less than an hour remains.
            if (remaining_day >= 1) {
                builder.append(remaining_day);
                builder.append("天");
                builder.append(remaining_hour);
                builder.append("小时");
            } else if (remaining_hour >= 1) {
                builder.append(remaining_hour);
                builder.append("小时");
                builder.append(remaining_min);
                builder.append("分钟");

            } else {
                builder.append(remaining_min);
                builder.append("分");
                builder.append(remaining_s);
                builder.append("秒");
            }
            // The message is posted with a 250 ms delay; its text is the label followed by the two
            // chosen units.
            APP.sendMessageDelay(2, builder.toString(), 250);
            return true;
        } else if (expire != null && expire * 1000 <= Util.getServerTimeOrPhoneTime()) {
            // An expired key is removed, which also rewrites the file; a key that was never stored
            // returns false without a save.
            remove(key);
        }

        return false;
    }

}
