/*
 * Base ad loader that remembers the position and source it serves, keeps a parameter bundle and
 * named custom views for later use, and by default answers every load request with failure code
 * 208 and a message saying this ad type is not supported.
 */
package com.torbedor.iReader.module.idriver.ad.loader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;

import java.util.Map;

public class AdLoader implements IAdLoader {

    /**
     * Set only through the constructors; the two-argument form leaves the source id null.
     */
    protected String mAdSource;
    protected String mAdSourceId;
    protected String mAdPosition;

    /**
     * 参数
     */
    protected Bundle mParam;

    /**
     * 自定义view
     */
    protected Map<String, View> mCustomView;

    public AdLoader(String adPosition, String adSource) {
        mAdPosition = adPosition;
        mAdSource = adSource;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AdLoader(String adPosition, String adSource, String adSourceId) {
        mAdPosition = adPosition;
        mAdSource = adSource;
        mAdSourceId = adSourceId;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void loadAd(Activity act, IAdLoaderListener listener, ViewGroup parentView, boolean isS) {
        if (listener != null) {
            // Reported even though nothing was loaded; a null listener turns the call into a
            // no-op.
            listener.onAdFailed(208, "不支持此类型广告");
        }
    }

    @Override
    public void setParam(Bundle param) {
        mParam = param;
    }

    @Override
    public void setCustomView(Map<String, View> views) {
        mCustomView = views;
    }

    @Override
    public void onDestroy() {

    }
}
