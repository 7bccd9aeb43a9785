/*
 * Forwards the ad interface to whichever ad module binder is bound under the "pluginwebdiff_ad"
 * id, and returns a fixed fallback when none is bound. The binder reference comes from the Proxy
 * base class, which sets and clears it as the module binds and unbinds, so each call checks it
 * afresh. Fallbacks differ by method: showAd, isSwitchOn and isShowAd default to true, the other
 * boolean checks default to false, object results default to null and the resource id defaults to
 * 0.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

public class AdProxy extends Proxy<IAdBinder> implements IAdBinder {

    public AdProxy() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String getModuleId() {
        // Read by the Proxy base constructor to bind the module, so it runs before this class's
        // own constructor body and must stay a constant.
        return "pluginwebdiff_ad";
    }

    @Override
    public ISplashView getSplashView(Context context, Handler timeHandler) {
        return mBinder != null ? mBinder.getSplashView(context, timeHandler) : null;
    }

    @Override
    public void loadAdStrategy(String strategy) {
        if (mBinder != null) {
            // The one-argument form applies the strategy to every position by passing the fixed
            // position key "POS_ALL" to the two-argument binder method.
            mBinder.loadAdStrategy("POS_ALL", strategy);
        }
    }

    @Override
    public boolean showAd(String positionId) {
        // Defaults to true when no module is bound, so a caller that checks this before showing
        // sees true while the module is missing.
        return mBinder != null ? mBinder.showAd(positionId) : true;
    }

    @Override
    public boolean isSwitchOn() {
        return mBinder != null ? mBinder.isSwitchOn() : true;
    }

    @Override
    public void onEventMsg(int type, String msg) {
        if (mBinder != null) {
            mBinder.onEventMsg(type, msg);
        }
    }

    @Override
    public String adTypeSwitchOn() {
        return mBinder != null ? mBinder.adTypeSwitchOn() : null;
    }

    @Override
    public void loadAdSchedule() {
        if (mBinder != null) {
            mBinder.loadAdSchedule();
        }
    }

    @Override
    public void loadAdStrategy(String positionId, String strategy) {
        if (mBinder != null) {
            mBinder.loadAdStrategy(positionId, strategy);
        }
    }

    @Override
    public IAdView getAdView(String positionId, Activity activity) {
        // Null when unbound, so callers must check for null before using the view.
        if (mBinder != null) {
            return mBinder.getAdView(positionId, activity);
        }
        return null;
    }

    @Override
    public IAdView getAdView(String positionId, Activity activity, Handler handler) {
        if (mBinder != null) {
            return mBinder.getAdView(positionId, activity, handler);
        }
        return null;
    }

    @Override
    public boolean isShowAd(Bundle extra) {
        return mBinder != null ? mBinder.isShowAd(extra) : true;
    }

    @Override
    public boolean isCircular(String positionId) {
        // When unbound this reports not circular, and circularIndexes below then gives null rather
        // than an empty array.
        return mBinder != null ? mBinder.isCircular(positionId) : false;
    }

    @Override
    public int[] circularIndexes(String positionId) {
        return mBinder != null ? mBinder.circularIndexes(positionId) : null;
    }

    @Override
    public String[] getAdSource(String positionId) {
        return mBinder != null ? mBinder.getAdSource(positionId) : null;
    }

    @Override
    public IVideoManager getRewardVideoManager(String positionId) {
        return mBinder != null ? mBinder.getRewardVideoManager(positionId) : null;
    }

    @Override
    public List<String> getAdSourceId(String adSource, String positionId) {
        return mBinder != null ? mBinder.getAdSourceId(adSource, positionId) : null;
    }

    @Override
    public void doCommand(Activity activity, WebView webView, String params) {
        if (mBinder != null) {
            mBinder.doCommand(activity, webView, params);
        }
    }

    @VersionCode(7170000)
    @Override
    public String getPlayAdSource(String positionId) {
        return mBinder != null ? mBinder.getPlayAdSource(positionId) : null;
    }

    @VersionCode(7170000)
    @Override
    public String getRewardViewButtonHtml(int heightDp, String buttonText, int textColor,
                                          String btnBgColorNormal, boolean isTryRead, boolean isVertical, int textSize,
                                          int start, int end) {
        return mBinder != null ? mBinder.getRewardViewButtonHtml(heightDp, buttonText, textColor, btnBgColorNormal, isTryRead, isVertical, textSize, start, end) : null;
    }

    @VersionCode(7170000)
    @Override
    public void updateShowRewardVideoInterval(int newInterval) {
        if (mBinder != null) {
            mBinder.updateShowRewardVideoInterval(newInterval);
        }
    }

    @VersionCode(7170000)
    @Override
    public int getAdResId(String positionId, String type, String name) {
        // Zero is returned when unbound, so callers cannot tell a missing module from a binder
        // that itself reports 0.
        return mBinder != null ? mBinder.getAdResId(positionId, type, name) : 0;
    }

    @Override
    public boolean isRewardTimeValid() {
        // Both reward checks below answer false without a module, so reward features stay off
        // until binding.
        return mBinder != null ? mBinder.isRewardTimeValid() : false;
    }

    @Override
    public boolean hasChapterEndRewardVideo() {
        return mBinder != null ? mBinder.hasChapterEndRewardVideo() : false;
    }

    @Override
    public Bundle getExitWindowParams() {
        // A null bundle from either exit-window getter means either no module is bound or the
        // binder itself returned null.
        return mBinder != null ? mBinder.getExitWindowParams() : null;
    }

    @Override
    public Bundle getPopExitWindowParams() {
        return mBinder != null ? mBinder.getPopExitWindowParams() : null;
    }
}
