/*
 * Keeps the free-mode flags and related settings. Each integer is cached in a volatile field that
 * starts at -1 and is read from the app's shared preferences on first use. Setters update the
 * field first and then persist the value with apply(), so later reads come from memory. Dialog
 * times and the ad reward time go through SPHelper under keys that end with the current account's
 * user name, so each user has separate values. Any failure to reach the preferences is swallowed,
 * and reads fall back to their defaults.
 */
package com.torbedor.iReader.free;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

public class FreeControl2 {
    /**
     * -1 means not yet loaded; getCurrentFreeMode replaces it with the stored value or 2.
     * isFreeModeOn treats 1 as free and isPaidMode treats 0 as paid, so 2 is neither.
     */
    private volatile int currentFreeMode = -1;
    
    /**
     * Same -1 sentinel as currentFreeMode, but loaded from free_ad with default 0.
     */
    private volatile int freeAd = -1;
    
    // 免费模式广告奖励时间
    private volatile long freeAdRewardTime = 0;
    
    private volatile String expireDate;
    private volatile int freeMode = -1;
    
    int getFreeMode() {
        // On first call, reads free_mode with default 2. If the preferences cannot be reached, 2
        // is cached, and storage is not read again until setFreeMode overwrites the field.
        if (freeMode == -1) {
            try {
                freeMode = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).getInt("free_mode", 2);
            } catch (Throwable e) {
                freeMode = 2;
            }
        }
        return freeMode;
    }
    
    /**
     * Not cached in a field: the value goes straight to SPHelper, and getExpireDate reads it back,
     * returning an empty string when nothing was ever set.
     */
    public void setExpireDate(String expireDate) {
        SPHelper.getInstance().setString("expire_date_free_mode", expireDate);
    }
    
    public String getExpireDate() {
        return SPHelper.getInstance().getString("expire_date_free_mode", "");
    }
    
    public int getFreeAd() {
        if (freeAd == -1) {
            try {
                freeAd = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).getInt("free_ad", 0);
            } catch (Throwable e) {
                freeAd = 0;
            }
        }
        return freeAd;
    }
    
    public void setFreeAd(int freeAd) {
        // The field is set before the write, so this instance returns the new value even if
        // persisting it throws.
        this.freeAd = freeAd;
        try {
            IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).edit().putInt("free_ad", freeAd).apply();
        } catch (Throwable e) {
            // do nothing
        }
    }
    
    /**
     * Uses the key expire_date_free_mode_str, which is separate from the key that setExpireDate
     * and getExpireDate use.
     */
    public void setExpireDateStr(String expireDateStr) {
        try {
            IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).edit().putString("expire_date_free_mode_str", expireDateStr).apply();
        } catch (Throwable e) {
            // do nothing
        }
    }
    
    public void setFreeAdUrl(String freeAdUrl) {
        SPHelper.getInstance().setString("free_ad_url", freeAdUrl);
    }
    
    public void setFreeAdDialogUrl(String freeAdDialogUrl) {
        SPHelper.getInstance().setString("free_ad_dialog_url", freeAdDialogUrl);
    }
    
    public String getFreeAdUrl() {
        return SPHelper.getInstance().getString("free_ad_url", "");
    }
    
    public String getFreeAdDialogUrl() {
        return SPHelper.getInstance().getString("free_ad_dialog_url", "");
    }
    
    boolean isFreeModeOn() {
        return getCurrentFreeMode() == 1;
    }
    
    boolean isPaidMode() {
        return getCurrentFreeMode() == 0;
    }
    
    int getCurrentFreeMode() {
        if (currentFreeMode == -1) {
            try {
                currentFreeMode = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).getInt("current_free_mode", 2);
            } catch (Throwable e) {
                currentFreeMode = 2;
            }
        }
        return currentFreeMode;
    }
    
    void setCurrentFreeMode(int currentFreeMode) {
        this.currentFreeMode = currentFreeMode;
        try {
            IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).edit().putInt("current_free_mode", currentFreeMode).apply();
        } catch (Throwable e) {
            // do nothing
        }
    }
    
    void setFreeMode(int freeMode) {
        this.freeMode = freeMode;
        try {
            IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode()).edit().putInt("free_mode", freeMode).apply();
        } catch (Throwable e) {
            // do nothing
        }
    }
    
    /**
     * Stores seconds since the epoch, cast to int, under a per-user key. getExitDialogTime returns
     * 0 for a user with no saved time.
     */
    void saveExitDialogTime() {
        SPHelper.getInstance().setInt("exit_dialog_time" + Account.getInstance().getUserName(), (int) Util.currentTimeSecond());
    }
    
    int getExitDialogTime() {
        return SPHelper.getInstance().getInt("exit_dialog_time" + Account.getInstance().getUserName(), 0);
    }
    
    int getRecommendDialogTime() {
        return SPHelper.getInstance().getInt("recommend_dialog_time" + Account.getInstance().getUserName(), 0);
    }
    
    void saveRecommendDialogTime() {
        // Same per-user seconds format as saveExitDialogTime, but computed directly from the
        // system clock rather than through Util.
        SPHelper.getInstance().setInt("recommend_dialog_time" + Account.getInstance().getUserName(), (int) (System.currentTimeMillis() / 1000));
    }
    
    // 服务器时间戳
    private long getServerTimeStamp() {
        return core.getTimeStamp();
    }
    
    public void addFreeAdRewardTime(int second) {
        long free_ad_reward_time = getFreeAdRewardTime();
        // Extends an existing reward from its stored end time, or starts from the server timestamp
        // when none is stored (0). The seconds are multiplied by 1000 before adding. Example:
        // stored 0, server 1,000,000 and second 30 give 1,030,000.
        free_ad_reward_time = (free_ad_reward_time == 0 ? getServerTimeStamp() : free_ad_reward_time) + second * 1000;
        freeAdRewardTime = free_ad_reward_time;
        SPHelper.getInstance().setLong("free_ad_reward_time" + Account.getInstance().getUserName(), free_ad_reward_time);
    }
    
    public long getFreeAdRewardTime() {
        // A positive cached value is returned without touching storage. A 0 falls through and
        // reloads the per-user value, so a user with no reward reads storage on every call.
        if (freeAdRewardTime > 0) {
            return freeAdRewardTime;
        }
        long freeAdRewardTime = SPHelper.getInstance().getLong("free_ad_reward_time" + Account.getInstance().getUserName(), 0);
        this.freeAdRewardTime = freeAdRewardTime;
        return freeAdRewardTime;
    }
    
    public void clearFreeAdRewardTime() {
        // Resets both the cache and the stored value to 0, which addFreeAdRewardTime then treats
        // as no current reward.
        this.freeAdRewardTime = 0;
        SPHelper.getInstance().setLong("free_ad_reward_time" + Account.getInstance().getUserName(), 0);
    }
    
}
