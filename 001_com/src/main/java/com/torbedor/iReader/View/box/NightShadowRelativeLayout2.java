/*
 * Draws a translucent black layer over all children after they render, so content looks dimmed in
 * night mode, and can fade that layer in or out. The layer's alpha comes from the global night
 * setting, or from mInterpolatedTime while a switch animation runs; the animator's update callback
 * moves that value between 0 and 1. Each draw also compares the night setting with the value seen
 * at the last navigation bar adjustment, and re-adjusts the bar when the two differ. A separate
 * animating flag, set through onAnimating, stops invalidations from passing above this layout
 * until it is cleared.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.torbedor.iReader.View.box.listener.NightModeListener;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.base.OnAnimatingListener;

/**
 * 在内容之上绘制夜间模式遮罩的布局，支持带动画切换
 */
public class NightShadowRelativeLayout2 extends RelativeLayout implements NightModeListener, OnAnimatingListener {

    /**
     * Direction of the current or last switch animation: true fades the layer in and false fades
     * it out. startNightAnim sets it before the animator starts.
     */
    private boolean mIsNight = true;
    /**
     * Fraction from 0 to 1 of full shadow strength, used only while animating. Alpha is round(255
     * * value * 0.6), so 1 gives 153 and 0.5 gives round(76.5) = 77.
     */
    private float mInterpolatedTime;
    private Paint paint;

    private boolean mIsWithAnim = false; // 是否带动画切换，True 是有动画
    /**
     * Counter that grows on each startNightAnim call. An animator's end callback clears
     * mIsWithAnim only while its captured index still matches, so an older run that finishes late
     * does not end a newer one.
     */
    private int mCurrAnimIndex;

    /**
     * 上次调整导航栏颜色时的夜间模式状态，与Boolean.TRUE/FALSE比较
     */
    private Boolean isNightModeAfterLastAdjustNavigationBar = null;
    private boolean mSwitch ;
    /**
     * True:动画中 False:动画暂停或结束
     */
    private boolean mIsAnimating = false;

    /**
     * Shared by all constructors. It starts with full interpolation and no animation, so until
     * startNightAnim runs the layer depends only on the config flag. The null navigation bar state
     * makes the first draw adjust the bar.
     */
    private void init() {
        isNightModeAfterLastAdjustNavigationBar=null;
        mSwitch = true ;
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // 0.6 * 255 = 153, about 60% opaque black. dispatchDraw sets the color again on each draw,
        // so this is only the starting value.
        paint.setColor(Color.argb(Math.round(0.6f * 255), 0, 0, 0));
        mInterpolatedTime = 1;
        mIsNight = true;
        mIsWithAnim = false;
    }

    public NightShadowRelativeLayout2(Context context) {
        super(context);
        init();
    }

    public NightShadowRelativeLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightShadowRelativeLayout2(Context context, AttributeSet attrs,int defSyleAttr) {
        super(context, attrs,defSyleAttr);
        init();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the rectangle below lands on top of them.
        super.dispatchDraw(canvas);
        // The layer is drawn during an animation even when night mode is off, so a fade-out stays
        // visible until it ends.
        if (mSwitch && (mIsWithAnim || ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            int alpha = 0;
            if (mIsWithAnim) {
                // While animating the config flag is not consulted. For example, mInterpolatedTime
                // 0.25 gives round(38.25) = 38.
                alpha = Math.round(255 * mInterpolatedTime * 0.6f);
            } else {
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    alpha = (int) (255 * 0.6f);
                } else {
                    alpha = 0;
                }
            }
            paint.setColor(Color.argb(Math.round(alpha), 0, 0, 0));
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        }
        // Identity comparison works here because Boolean.valueOf and autoboxing both return the
        // shared TRUE and FALSE instances. The initial null never matches, so the first draw
        // always adjusts the bar.
        if (this.isNightModeAfterLastAdjustNavigationBar != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            this.isNightModeAfterLastAdjustNavigationBar = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
    }

    @Override
    public void startNightAnim(final boolean isNight) {
        // Pre-increment gives this run its own index, which the end listener captures.
        final int animIndex = ++mCurrAnimIndex;
        mIsWithAnim = true;
        mIsNight = isNight;
        clearAnimation();

        Animator animator = ValueAnimator.ofFloat(0f, 1f);

        // Each fade lasts 200 ms.
        animator.setDuration(200);
        ((ValueAnimator) animator).addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animIndex == mCurrAnimIndex) {
                    mIsWithAnim = false;
                }
            }
        });

        ((ValueAnimator) animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // mIsNight is read at each update. The animated 0 to 1 value rises as is for night
                // and is inverted for day.
                if (mIsNight) {
                    mInterpolatedTime = (Float) animation.getAnimatedValue();
                } else {
                    mInterpolatedTime = 1 - (Float) animation.getAnimatedValue();
                }
                // The redraw runs dispatchDraw, which reads the new mInterpolatedTime.
                postInvalidate();
            }
        });
        animator.start();
    }

    /**
     * Returning null ends the walk of the dirty region at this layout, so child invalidations do
     * not reach ancestors while mIsAnimating is true.
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // 调用到invalidateChildInParent方法的地方有invalidate，宿主View和其父，父的父... invalidate自己
        // 动画期间不调用invalidate
        return mIsAnimating ? null : super.invalidateChildInParent(location, dirty);
    }

    /**
     * When animating turns false, it posts invalidations for the first child and for this layout
     * on the next animation frame, to redraw what was held back while the flag was set.
     */
    @Override
    public void onAnimating(boolean animating) {
        mIsAnimating = animating;
        if (!mIsAnimating) {
            if (getChildCount() > 0) {
                ViewCompat.postInvalidateOnAnimation(getChildAt(0));
            }
            ViewCompat.postInvalidateOnAnimation(NightShadowRelativeLayout2.this);
        }
    }
}
