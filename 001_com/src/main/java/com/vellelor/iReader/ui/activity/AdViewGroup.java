/*
 * A RelativeLayout that consumes touches only after setHasAd(true); otherwise onTouchEvent returns
 * false without calling the parent implementation, so the touch goes back up to its parent.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 开屏广告的容器: 没有广告时不拦截也不响应触摸
 */
public class AdViewGroup extends RelativeLayout {

    private boolean mHasAd;

    public AdViewGroup(Context context) {
        super(context);
    }

    public void setHasAd(boolean hasAd) {
        mHasAd = hasAd;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mHasAd && super.onTouchEvent(event);
    }
}
