/*
 * Shows an overlay that points at the EPUB font-size control. The constructor inflates the
 * overlay, places the icon lower by the status-bar height when turn is set, and records in
 * preferences that the guide was shown. showGuide grows and fades the icon in, starts an endless
 * sideways nudge, and schedules message 1 to dismiss the guide after three seconds. A touch on the
 * overlay, or that message, calls dismissGuide, which cancels the timeout, shrinks the icon out
 * and removes the overlay 200 ms later. The caller must attach getGuideView() to a parent for the
 * guide to be visible.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.tools.Util;

/**
 * DESC :epub字号调节引导
 */
public class EpubFontGuide {

    /**
     * Delivers the delayed message 1 that ends the guide automatically.
     */
    private Handler handler;

    /**
     * Set when dismissal starts and never cleared, so later touches cannot start the fade-out
     * again.
     */
    private boolean dismissing;

    public EpubFontGuide(Context context, boolean turn) {
        initView(context, turn);
    }

    /**
     * 展示动画
     */
    public void showGuide() {
        // Scales from 0 to full size around a pivot at the icon's right edge and vertical centre,
        // so the icon grows out from the right.
        ScaleAnimation mScaleIn = new ScaleAnimation(0, 1f, 0, 1f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mScaleIn.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation mAlphaIn = new AlphaAnimation(0, 1f);

        AnimationSet set = new AnimationSet(true);

        set.addAnimation(mAlphaIn);
        set.addAnimation(mScaleIn);
        set.setDuration(300);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Waits 100 ms, then starts the nudge only if the overlay still has a parent,
                // because it may have been dismissed and removed during the entry animation.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isGuideAttached()) {
                            // Moves the icon left by 2% of its own width and back, repeating
                            // forever; a 100 px wide icon shifts 2 px every 400 ms.
                            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.02f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                            translateAnimation.setDuration(400);
                            translateAnimation.setRepeatMode(Animation.REVERSE);
                            translateAnimation.setRepeatCount(Animation.INFINITE);
                            fontIcon.startAnimation(translateAnimation);
                        }
                    }
                }, 100);
            }
        });
        fontIcon.startAnimation(set);
        // 三秒钟后取消
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    private boolean isGuideAttached() {
        return guideView.getParent() != null;
    }

    /**
     * Removing message 1 keeps the timeout from calling this a second time, and clearAnimation
     * stops the endless nudge before the exit animation starts.
     */
    public void dismissGuide() {
        dismissing = true;
        handler.removeMessages(1);
        fontIcon.clearAnimation();
        ScaleAnimation mScaleIn = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                0.5f);
        AlphaAnimation mAlphaIn = new AlphaAnimation(1, 0);

        AnimationSet set = new AnimationSet(true);

        set.addAnimation(mAlphaIn);
        set.addAnimation(mScaleIn);
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(200);
        fontIcon.startAnimation(set);
        // Removal waits 200 ms, the exit animation's length, so the shrink stays visible until it
        // ends.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookSHUtil.removeFromParent(guideView);
            }
        }, 200);
    }

    private View guideView;
    private View fontIcon;

    private void initView(Context context, boolean turn) {
        guideView = com.torbedor.iReader.guide.BasePopupWindow.inflateView(context, R.layout.guide_epub_font);
        guideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so the touch is not consumed and the view's own touch handling
                // still runs.
                if (guideView.getParent() != null && !dismissing) {
                    dismissGuide();
                }
                return false;
            }
        });
        fontIcon = guideView.findViewById(R.id.iv_epub_font);
        RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) fontIcon.getLayoutParams();
        // The margin is 9 dp, plus the status-bar height when turn is set; if 9 dp is 27 px and
        // the status bar is 63 px, the margin is 90 px instead of 27 px.
        iconLp.topMargin = turn ? Util.getStatusBarHeight() + Util.dipToPixel2(IreaderApplication.getInstance(), 9) : Util.dipToPixel2(IreaderApplication.getInstance(), 9);
        // The flag is set at construction, even if showGuide is never called.
        SPHelperTemp.getInstance().setBoolean("guide_epub_font", true);
        // The Handler uses the constructing thread's looper, and any message it receives dismisses
        // the guide.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismissGuide();
            }
        };
    }

    public View getGuideView() {
        return guideView;
    }
}
