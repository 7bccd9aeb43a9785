/*
 * Keeps a per-book map of limited-free end times, persists it as a JSON array in an internal cache
 * file, and refreshes it from the server. The private constructor loads the file once, and every
 * change through putFreeEndTime or removeFreeLimit rewrites the whole file through save().
 * refreshFreeLimitData posts all cached book ids at most once per day unless forced. On a
 * successful reply it clears the map, refills it from the response, records today's date and
 * saves. isFreeLimited and showRemainingTime read the same map against
 * Util.getServerTimeOrPhoneTime(), scaling each stored end time by 1000 first.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFlagManager {

    private static BookFlagManager instance;

    /**
     * Short JSON keys for each cached entry; the constructor and save() must use the same pair or
     * saved entries will not load back.
     */
    private static final String bookIdKey = "a";
    private static final String expireTimeKey = "b";

    /**
     * The file name is the int hash of a fixed string, appended directly to the internal cache
     * directory path.
     */
    private static final String cacheFilePath = PATH.getCacheDirInternal() + ".book_limit_free".hashCode();
    /**
     * Maps a book id to its free-end time in the unit the server sends; readers multiply it by
     * 1000 before comparing it with the clock.
     */
    private ConcurrentHashMap<String, Long> freeEndTimes = new ConcurrentHashMap<>();

    /**
     * Runs once through getInstance(). A malformed file stops the loop at the bad entry but keeps
     * the entries already read.
     */
    private BookFlagManager() {

        String array2 = FILE.readPathContent(cacheFilePath);
        LOG.I("FreeLimitManager", "readPathContent array.toString():" + array2);
        if (array2 != null && !TextUtils.isEmpty(array2.trim())) {
            try {
                JSONArray array = new JSONArray(array2);
                for (int i = 0, size = array.length(); i < size; i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Missing keys fall back to an empty id and an end time of 0, and a 0 end time
                    // never counts as free.
                    freeEndTimes.put(item.optString(bookIdKey), item.optLong(expireTimeKey));
                }
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
        }

    }

    /**
     * Double-checked locking, so concurrent first calls still build only one instance and read the
     * file only once.
     */
    public static BookFlagManager getInstance() {
        if (instance == null) {
            synchronized (BookFlagManager.class) {
                if (instance == null) {
                    instance = new BookFlagManager();
                }
            }
        }
        return instance;
    }

    public void putFreeEndTime(String bookID, long time) {
        // put returns the previous value, so the file is written only when the book is new or its
        // time changed. For example, putting 100 over an existing 100 skips save().
        Long cache = freeEndTimes.put(bookID, time);

        if (cache == null || time != cache) {
            save();
        }
    }

    public void removeFreeLimit(String bookID) {
        // The file is rewritten only when an entry was actually removed.
        Long flag = freeEndTimes.remove(bookID);
        if (flag != null) {
            save();
        }
    }

    /**
     * Serializes every current entry into a fresh array and overwrites the cache file, so the file
     * always mirrors the whole map.
     */
    public void save() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Long> entry : freeEndTimes.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();
            JSONObject item = new JSONObject();
            try {
                item.put(bookIdKey, key);
                item.put(expireTimeKey, value);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            array.put(item);
        }
        FILE.writePathContent(cacheFilePath, array.toString());
        LOG.I("FreeLimitManager", "saveAll array.toString():" + array.toString());
    }

    private boolean isRequestDateStale() {
        // Stale when the stored date differs from today's date or was never stored (default
        // empty), so the automatic refresh runs at most once per day after a success.
        return !SignManager.getTodayDate().equalsIgnoreCase(SPHelperTemp.getInstance().getString("request_free_limit_date", ""));
    }

    /**
     * True only while the current time is before the stored end time times 1000; an unknown book
     * returns false.
     */
    public boolean isFreeLimited(String bookId) {
        Long time = freeEndTimes.get(bookId);

        if (time != null && Util.getServerTimeOrPhoneTime() < time * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Posts the comma-separated ids as the form field "bids" and handles the reply on the channel
     * listener. The callback may be null, in which case the map is still filled but is neither
     * cleared nor saved.
     */
    public void requestFreeLimitData(String localBid, FreeLimitCallback callback) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int i, Object data) {
                switch (i) {
                    case 0:
                        // Event 0 is logged as an error and reported as onFailure.
                        LOG.e("requestLimitFreeData EVENT_ON_ERROR data:" + data);
                        if (callback != null) callback.onFailure();
                        break;
                    case 5:
                        LOG.e("requestLimitFreeData data:" + data);
                        try {
                            JSONObject jsonObject = new JSONObject((String) data);
                            int code = jsonObject.optInt("code", -1);
                            // Only a reply with code 0 updates the map; a missing code defaults to
                            // -1 and is treated as failure.
                            if (code == 0) {
                                // The map is cleared before parsing, so after success it holds
                                // only the books listed in this reply.
                                if (callback != null) callback.clearFreeLimits();

                                JSONObject body = jsonObject.optJSONObject("body");
                                JSONObject hashObj = body.optJSONObject("userInfo");
                                boolean isVip = hashObj != null && hashObj.optInt("is_vip_user") == 1;
                                JSONArray jsonArray = body.optJSONArray("list");
                                int size = jsonArray == null ? 0 : jsonArray.length();
                                for (int i1 = 0; i1 < size; i1++) {
                                    JSONObject jsonObject2 = jsonArray.optJSONObject(i1);
                                    if (jsonObject2 != null) {
                                        boolean isFree = jsonObject2.optInt("is_free") == 1;
                                        boolean discount = jsonObject2.optLong("discount_end_time") > 0;
                                        // A book is kept only if is_free is 1, discount_end_time
                                        // is above 0, and it is not a VIP book for a VIP user. For
                                        // example, is_free 1, end 1700000000, is_vip_book 1 with
                                        // is_vip_user 1 is skipped.
                                        if (isFree && discount && !(isVip && jsonObject2.optInt("is_vip_book") != 0)) {
                                            freeEndTimes.put(jsonObject2.optString("bid"), jsonObject2.optLong("discount_end_time"));
                                        }
                                    }
                                }
                                if (callback != null) callback.onSuccess();
                            } else {
                                if (callback != null) callback.onFailure();
                            }

                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                        break;
                    case 10:
                        // Event 10 passes its data to Util.setServerTimeFromHeader.
                        Util.setServerTimeFromHeader(data);
                        break;
                }

            }
        });
        try {
            String url = URL.appendURLParam(URL.URL_BOOK_FREETIME);
            String bids = "bids=" + localBid;
            byte[] data = bids.getBytes("UTF-8");
            httpChannel.postBytes(url, data);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void refreshFreeLimitData(boolean force) {
        // Runs when forced or when the stored request date is not today; an empty map sends
        // nothing.
        if (force || isRequestDateStale()) {
            Iterator<Map.Entry<String, Long>> iterator = freeEndTimes.entrySet().iterator();
            StringBuilder local_bid = new StringBuilder();
            while (iterator.hasNext()) {
                local_bid.append(iterator.next().getKey()).append(",");
            }
            if (local_bid.length() > 0) {
                // The builder ends with a trailing comma, so "a,b," becomes "a,b" before sending.
                requestFreeLimitData(local_bid.deleteCharAt(local_bid.length() - 1).toString(), new FreeLimitCallback() {
                    @Override
                    public void clearFreeLimits() {
                        freeEndTimes.clear();
                    }

                    @Override
                    public void onSuccess() {
                        // The date is recorded only on success, so a failed request is retried on
                        // the next non-forced call the same day.
                        SPHelperTemp.getInstance().setString("request_free_limit_date", SignManager.getTodayDate());
                        save();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        }
    }

    /**
     * Returns false for an unknown or expired book. Otherwise it formats the remaining time and
     * posts it with APP.sendMessageDelay after 250, then returns true.
     */
    public boolean showRemainingTime(String bookID) {

        Long time = freeEndTimes.get(bookID);
        if (time == null || time * 1000 <= Util.getServerTimeOrPhoneTime()) {
            return false;
        } else {
            long period = (time * 1000 - Util.getServerTimeOrPhoneTime());
            // Each unit subtracts the larger units already counted. For 90061000 ms: days 1, hours
            // 25-24=1, minutes 1501-1440-60=1, seconds 90061-86400-3600-60=1.
            long days = period / (24 * 60 * 60 * 1000);
            long hours = period / (60 * 60 * 1000) - days * 24;
            long minutes = period / (60 * 1000) - days * 24 * 60 - hours * 60;
            long seconds = period / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60;

            StringBuilder timeStr = new StringBuilder();
            timeStr.append("限免剩余时间：");
            // Shows only the two largest units: days and hours when at least a day remains, hours
            // and minutes when at least an hour remains, otherwise minutes and seconds.
            if (days >= 1) {
                timeStr.append(days).append("天").append(hours).append("小时");
            } else if (hours >= 1) {
                timeStr.append(hours).append("小时").append(minutes).append("分钟");
            } else {
                timeStr.append(minutes).append("分").append(seconds).append("秒");
            }
            APP.sendMessageDelay(2, timeStr.toString(), 250);
            return true;
        }
    }

    /**
     * On success the request calls clearFreeLimits before parsing and onSuccess after; on a failed
     * or error reply it calls only onFailure.
     */
    public interface FreeLimitCallback {
        void clearFreeLimits();

        void onSuccess();

        void onFailure();
    }
}
