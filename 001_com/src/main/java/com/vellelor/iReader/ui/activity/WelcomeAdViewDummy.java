/*
 * Splash view implementing ISplashView that draws only the slogan background and the night-mode
 * dim. loadAd returns false, getIntent returns null, and isClickedAdv and isEnterAd return false.
 * initAdManager, setAdTimeout and cancelAdlistener do nothing. Night mode is read once from the
 * saved "EnableNight" preference at construction.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.ad.ISplashView;

public class WelcomeAdViewDummy extends View implements ISplashView {

    /**
     * Overlay paint that stays transparent until startNightAnim fades it toward 60% black.
     */
    private Paint nightPaint;
    private boolean nightMode;

    public WelcomeAdViewDummy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WelcomeAdViewDummy(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setBackgroundDrawable(IreaderApplication.getInstance().mOrgResources.getDrawable(R.drawable.slogen_backgroud));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SharedPreferences mSharedPreferences = APP.getAppContext().getSharedPreferences("GeneralSetting",
                APP.getPreferenceMode());
        nightMode = mSharedPreferences.getBoolean(
                "EnableNight", false);
        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        nightPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // View.draw calls dispatchDraw after onDraw even for a view with no children, so the
        // rectangle lands on top of the background.
        super.dispatchDraw(canvas);
        if (nightMode) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
        }
    }

    @Override
    public void startNightAnim() {
        if (nightMode) {
            // Alpha rises from 0 to round(255 × 0.6) = 153 over 800 ms, and each step repaints
            // through postInvalidate.
            ValueAnimator backgroundAnim = ValueAnimator.ofFloat(0, 1f);
            backgroundAnim.setDuration(800);
            backgroundAnim
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float f = (Float) animation.getAnimatedValue();
                            int alpha = Math.round(255 * f * 0.6f);
                            nightPaint.setColor(Color.argb(alpha, 0, 0, 0));
                            postInvalidate();
                        }
                    });
            backgroundAnim.start();
        }
    }

    @Override
    public void initAdManager() {

    }

    @Override
    public void setAdTimeout(long timeout) {

    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public boolean isClickedAdv() {
        return false;
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }

    @Override
    public void cancelAdlistener() {

    }

    @Override
    public boolean loadAd() {
        // Always false, so the caller sees that nothing is being shown.
        return false;
    }
}
