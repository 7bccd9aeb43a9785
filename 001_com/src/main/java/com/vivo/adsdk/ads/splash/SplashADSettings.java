/*
 * Mutable holder for splash-ad options: display and countdown times, a skip target class, an entry
 * animation, two timeouts, a load limit and a view height. Fields start at the defaults below. The
 * setters only store values, except setAdShowTime, which may also fill in the countdown.
 */
package com.vivo.adsdk.ads.splash;

import android.view.animation.Animation;

import com.vivo.adsdk.ads.AdSettings;

public class SplashADSettings extends AdSettings {

    /**
     * -1 marks both times as not yet set.
     */
    private int mAdShowTime = -1;
    private int mCountDownTime = -1;
    // 跳转的class
    private Class<?> mTargetClass;
    // 跳出之后是否关闭当前页面
    private boolean mCloseCurrentActiviyAfterSkip = false;
    // 开场动画
    private Animation mShowAnimation;

    /**
     * Both timeouts default to 3000; no setter here checks ranges, so zero or negative values are
     * stored as given.
     */
    private int mAdQueryTimeout = 3000;
    private int mAdDownloadMtTimeout = 3000;

    private int mMaxLoadTime = 0;

    private int mADViewHeight = 0;

    public SplashADSettings(String positionId) {
        super(positionId);
    }

    public int getAdShowTime() {
        return mAdShowTime;
    }

    public void setAdShowTime(int adShowTime) {
        this.mAdShowTime = adShowTime;
        // The countdown follows the show time only while it is still negative. On fresh settings,
        // setAdShowTime(5) also makes the countdown 5, but if setCountDownTime(3) ran first, the
        // countdown stays 3.
        if (this.mCountDownTime < 0) {
            this.mCountDownTime = this.mAdShowTime;
        }
    }

    public int getCountDownTime() {
        return mCountDownTime;
    }

    /**
     * Calling this after setAdShowTime overrides the copied value; storing a negative value lets
     * the next setAdShowTime copy the show time again.
     */
    public void setCountDownTime(int countDownTime) {
        this.mCountDownTime = countDownTime;
    }

    public Class<?> getTargetClass() {
        return mTargetClass;
    }

    public void setTargetClass(Class<?> targetClass) {
        this.mTargetClass = targetClass;
    }

    public boolean isCloseCurrentActiviyAfterSkip() {
        return mCloseCurrentActiviyAfterSkip;
    }

    public void setCloseCurrentActiviyAfterSkip(boolean closeCurrentActiviyAfterSkip) {
        this.mCloseCurrentActiviyAfterSkip = closeCurrentActiviyAfterSkip;
    }

    public Animation getShowAnimation() {
        return mShowAnimation;
    }

    public void setShowAnimation(Animation mShowAnimation) {
        this.mShowAnimation = mShowAnimation;
    }

    public int getAdQueryTimeout() {
        return mAdQueryTimeout;
    }

    public void setAdQueryTimeout(int adQueryTimeout) {
        this.mAdQueryTimeout = adQueryTimeout;
    }

    public int getAdDownloadMtTimeout() {
        return mAdDownloadMtTimeout;
    }

    public void setAdDownloadMtTimeout(int adDownloadMtTimeout) {
        this.mAdDownloadMtTimeout = adDownloadMtTimeout;
    }

    public int getMaxLoadTime() {
        return mMaxLoadTime;
    }

    public void setMaxLoadTime(int maxLoadTime) {
        this.mMaxLoadTime = maxLoadTime;
    }

    /**
     * 设置广告页的高度
     */
    public void setADViewHeight(int adViewHeight) {
        this.mADViewHeight = adViewHeight;
    }

    /**
     * 获取广告页高度设置，默认为0
     */
    public int getADViewHeight(){
        return mADViewHeight;
    }

}
