/*
 * Animates the bookshelf header between a first-level page (a float header with video or image,
 * plus an ad image) and a second-level page. It does so by translating views owned by the
 * PolyEyesTwoLevel host and the outer and inner views reached through its callback.
 * animateShowFirstLevel plays an up-move and then a short lift-and-fade in sequence, and
 * animateShowTwoLevel plays a short catch-up move and then a down-move. The mMid* fields carry
 * values between phases: start listeners capture begin values, earlier phases leave end values
 * that later phases add to, and resetAnimateParams zeroes them when a set ends. Each set reports
 * its phase through setCurState, and destroy cancels every animator.
 */
package com.torbedor.iReader.bookshelf.ui.polyeye.level.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyesCallBack;
import com.torbedor.iReader.bookshelf.ui.polyeye.TwoLevelFloatHeader;
import com.torbedor.iReader.bookshelf.ui.polyeye.TwoLevelLoading;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.PolyEyesTwoLevel;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.base.BaseTwoLevel;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.base.ILevelAnimator;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.base.ITwoLevel;
import com.torbedor.iReader.tools.LOG;

import zd.a_2;

/**
 * translationAnimator is the interface entry and destroy tears everything down; all view, size and
 * flag lookups go through the private getters at the bottom, which delegate to mTwoLevel.
 */
public class PolyEyeAnimator implements ILevelAnimator {

    /**
     * Each animate call creates a new set and overwrites these fields; isFirstAnimatorSetRunning,
     * isSecAnimatorSetRunning and destroy read them.
     */
    public AnimatorSet mFirstAnimatorSet;
    public AnimatorSet mSecAnimatorSet;
    /**
     * 第一阶段:上移动画
     */
    public ValueAnimator mFirstUpAnimator;
    /**
     * 第一阶段:最后上移微+渐隐动画
     */
    public ValueAnimator mFirstUpLastAnimator;

    /**
     * 第二阶段: 上移补足动画
     */
    public ValueAnimator mSecMidAnimator;
    /**
     * 第二阶段:下移动画
     */
    public ValueAnimator mSecDownAnimator;

    /**
     * Start values captured when the second-stage mid phase begins; each frame adds its offset to
     * them.
     */
    public float mMidTabsTranslationYBy = 0;
    public float mMidTwoLevelHeaderTyBy = 0;

    /**
     * Bases for the next phase: the first stage sets them before its up-move, and the second
     * stage's mid phase stores the positions it reached here for the down-move to add to.
     */
    public float mMidTabsTranslationYEnd = 0;
    public float mMidTwoLevelHeaderTyEnd = 0;

    /**
     * Ad image counterparts of the header start and end values, moved in step with the header.
     */
    public float mMidTwoLevelAdTyBy;
    public float mMidTwoLevelAdTyEnd;
    /**
     * Inner view translation at the start of the final first-stage lift; it equals the float
     * header height, and the lift subtracts up to that height.
     */
    public int mMidInnerTranslationYBy = 0;
    /**
     * Close button alpha captured when the final lift starts, so the fade reaches 0 from whatever
     * alpha it had.
     */
    public float mCloseAlphaBy;
    public PolyEyesTwoLevel mTwoLevel;

    public PolyEyeAnimator(ITwoLevel interaction) {
        // The interface is cast to the concrete host, so any other ITwoLevel implementation throws
        // ClassCastException here.
        mTwoLevel = (PolyEyesTwoLevel) interaction;
    }

    /**
     * 动画展开一级页
     */
    public void animateShowFirstLevel(final boolean isAutoAnimate, float maxSlideHeight, final float midTwoLevelAdTyBy) {

        // A new set is created per call; the previous set is not cancelled here.
        mFirstAnimatorSet = new AnimatorSet();
        // The second-floor flag follows isAutoAnimate while the set runs and is cleared when it
        // ends.
        setShowSecFloor(isAutoAnimate);

        //首次视频/Ad一级页不可点击
        final boolean isAutoAndNoPressBack = isAutoAnimate && !isBackPress();
        // On an automatic run not started by back press, the close button begins hidden and
        // unclickable and is restored only when the up-move ends; otherwise it is usable from the
        // start.
        setAlpha(getIvClose(), isAutoAndNoPressBack ? 0 : 1);
        setClickable(getIvClose(), !isAutoAndNoPressBack);


        // Header and ad start from the max slide height, and the tabs target is measured height
        // minus float header height plus that slide. Example: height 1000, header 200 and slide
        // 100 give a header end of 100 and a tabs end of 900.
        mMidTwoLevelHeaderTyEnd = getMaxSlideHeight(isAutoAnimate);
        mMidTwoLevelAdTyEnd = getMaxSlideHeight(isAutoAnimate);
        mMidTabsTranslationYEnd = getLevelMeasureHeight() - getTwoLevelFloatHeaderHeight() + getMaxSlideHeight(isAutoAnimate);

        mFirstUpAnimator = ValueAnimator.ofFloat(0, 1);
        mFirstUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Places the outer view at its start position and the inner view one float header
                // height down before the first frame.
                if (getPolyEyesCallBack() != null) {
                    getPolyEyesCallBack().setOutViewTranslationY(mMidTabsTranslationYEnd);
                    getPolyEyesCallBack().setInnerViewTranslationY(getTwoLevelFloatHeaderHeight());
                }
                //避免 pressBack 时闪烁
                setAlpha(getBottomView(), isAutoAnimate ? 0 : 0);
                if (getPolyEyesCallBack() != null) {
                    LOG.E("bk_polyEyeAnim", " animateShowFirstLevel 1.\ninnerViewTranslationY: " + getPolyEyesCallBack().getInnerViewTranslationY());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.E("bk_polyEyeTouchEvent", " onAnimationEnd ");
                // When the up-move finishes, video starts if allowed, and the header image fades
                // to 0 over 500 ms in a task posted to the video container.
                if (canPlayVideo()) {
                    playVideo();
                    getLevelHeader().mVideoViewContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            getLevelHeader().mHeaderIv.animate().alphaBy(1).alpha(0).setDuration(500).start();
                        }
                    });
                }
                //首次视频/Ad一级页不可点击结束
                if (isAutoAndNoPressBack) {
                    // Restores the close button that was hidden at the start of an automatic run.
                    setAlpha(getIvClose(), 1);
                    setClickable(getIvClose(), true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mFirstUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float valueBy = (float) animation.getAnimatedValue();
                // Distance moved so far: the negative of the tabs end scaled by progress, because
                // the trailing term adds nothing. With a tabs end of 900 at progress 0.5 this is
                // -450, which puts the tabs at 450 and the header at 100 - 450 = -350.
                float midEndNoEventTys = -(getLevelMeasureHeight() - getTwoLevelFloatHeaderHeight() + getMaxSlideHeight(isAutoAnimate)) * valueBy + valueBy * 0;
                float outViewTranslationY = 0;
                final float tabsTranslationY = mMidTabsTranslationYEnd + midEndNoEventTys;
                // When the tabs end is positive, the tabs reach 0 only at progress 1. The outer
                // view is then pinned at 0, and for a manual slide the header distance is clamped
                // to the tabs end.
                if (tabsTranslationY <= 0) {//结束
                    if (!isAutoAnimate) {//滑动动画 位移限制在 mMidTabsTranslationYEnd
                        midEndNoEventTys = -mMidTabsTranslationYEnd;
                    }
                } else {
                    outViewTranslationY = tabsTranslationY;
                }
                // Skips the outer view when the host has no callback.
                if (getPolyEyesCallBack() != null) {//当前操作的TwoLevelView获取null
                    getPolyEyesCallBack().setOutViewTranslationY(outViewTranslationY);
                }
                // Header and ad share one value. At progress 1 in the example it is 100 - 900 =
                // -800, which equals float header height minus measured height, the value the
                // final lift starts from.
                final float realMidTwoLevelHeaderTy = mMidTwoLevelHeaderTyEnd + midEndNoEventTys;

                translationY(getLevelHeader(), realMidTwoLevelHeaderTy);

                translationY(getAdIv(), realMidTwoLevelHeaderTy);
            }
        });

        LOG.E("bk_polyEyeTouchEvent", " mFirstUpAnimator delay " + (isAutoAnimate ? 1500 : 0));
        // Automatic runs wait 1500 ms before moving unless back press started them; manual slides
        // start at once.
        mFirstUpAnimator.setStartDelay(isAutoAnimate ? (isBackPress() ? 0 : 1500) : 0);
        mFirstUpAnimator.setDuration(250);

        mFirstUpLastAnimator = ValueAnimator.ofFloat(0, 1);
        mFirstUpLastAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Re-bases header, ad and inner view so this phase continues from where the
                // up-move stopped: header and ad at 200 - 1000 = -800 in the example, and the
                // inner view at 200.
                mMidInnerTranslationYBy = getTwoLevelFloatHeaderHeight();
                //推测回到初始值:
                mMidTwoLevelHeaderTyEnd = -getLevelMeasureHeight() + getTwoLevelFloatHeaderHeight();
                mMidTwoLevelAdTyEnd = -getLevelMeasureHeight() + getTwoLevelFloatHeaderHeight();

                translationY(getLevelHeader(), mMidTwoLevelHeaderTyEnd);
                translationY(getAdIv(), mMidTwoLevelAdTyEnd);
                getPolyEyesCallBack().setInnerViewTranslationY(mMidInnerTranslationYBy);

                mCloseAlphaBy = getIvClose().getAlpha();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mFirstUpLastAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float valueBy = (float) animation.getAnimatedValue();
                // Lifts by one more float header height over the phase. At progress 1 the header
                // ends at -1000, the negative measured height, and the inner view reaches 0.
                final float offset = -(getTwoLevelFloatHeaderHeight()) * valueBy;

                translationY(getLevelHeader(), offset + mMidTwoLevelHeaderTyEnd);

                translationY(getAdIv(), offset + mMidTwoLevelAdTyEnd);

                getPolyEyesCallBack().setInnerViewTranslationY(mMidInnerTranslationYBy + offset);

                // Linear fade from the captured alpha: with 0.8 captured, progress 0.5 gives 0.4
                // and progress 1 gives 0.
                final float closeAlpha = mCloseAlphaBy - valueBy * mCloseAlphaBy;
                setAlpha(getIvClose(), closeAlpha);
            }
        });
        // On automatic runs not started by back press, the host's start delay is waited after the
        // up-move before the lift.
        mFirstUpLastAnimator.setDuration(30);
        //首次显示视频一级页不可关闭时延迟
        mFirstUpLastAnimator.setStartDelay(isAutoAnimate && !isBackPress() ? getStartDelay() : 0);


        // AnimatorSet.setDuration applies to every child, so both phases run 280 ms, replacing the
        // 250 and 30 set above; the child start delays still apply.
        mFirstAnimatorSet.setDuration(280);
        mFirstAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // State 2 marks the first-level show as in progress; -1 is set when it ends.
                setCurState(2);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the flag and shared values and resets visibility and alpha, then releases
                // the video and hides the header image and video container for the next show.
                setCurState(-1);
                if (isShowSecFloor()) {
                    setShowSecFloor(false);
                }
                resetAnimateParams();
                resetAlpha();

                if (getLevelHeader() != null) {
                    //重置视频播放状态
                    if (canPlayVideo()) {
                        releaseVideo();
                    }
                    resetTwoLevelHeaders();
                }
                //首次自动动画结束,显示第二层
                if (isAutoAndNoPressBack) {
                    // Only an automatic first run without back press goes on to load the
                    // second-level picture and report the second-floor event.
                    initTwoLevelPic();
                    showSecFloorEvent();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The lift starts only after the up-move ends, so its start listener sees the up-move's
        // final positions.
        mFirstAnimatorSet.playSequentially(mFirstUpAnimator, mFirstUpLastAnimator);
        mFirstAnimatorSet.start();
    }


    /**
     * 动画展开二级页
     */
    public void animateShowTwoLevel(float animateStartTy, float animateEndTy) {
        // Extra distance the header and ad travel in the mid phase beyond the tab bar shift; a
        // start of 400 and an end of 100 give 300.
        final float offset = animateStartTy - animateEndTy;

        // The header stays transparent for the whole second stage, while the ad fades in instead.
        setAlpha(getLevelHeader(), 0);

        mSecAnimatorSet = new AnimatorSet();
        //-----------------------mid动画[0]----------------------//
        mSecMidAnimator = ValueAnimator.ofFloat(0, 1);
        // Read when the method is called, before the set starts; the mid phase writes it back
        // after resetTranslationY so the captured bases include it.
        final float innerViewTranslationY = getPolyEyesCallBack().getInnerViewTranslationY();

        /**
         * 第二阶段第一个动画，以 onAnimationStart 时的数值为初始值
         */

        mSecMidAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                resetTranslationY();//default tranSy == 0

                //将innerViewTranslationY值 还原至 mMidTwoLevelHeaderTyEnd 附近值！
                getPolyEyesCallBack().setInnerViewTranslationY(innerViewTranslationY);

                mMidTabsTranslationYBy = getPolyEyesCallBack().getOutViewTranslationY();
                // The bases add the inner view translation captured above to the header's and ad's
                // own translation after the reset.
                mMidTwoLevelHeaderTyBy = getLevelHeader().getTranslationY() + innerViewTranslationY;
                mMidTwoLevelAdTyBy = getAdIv().getTranslationY() + innerViewTranslationY;

                LOG.E("bk_polyEyeAnim", " animateShowTwoLevel \ninnerViewTranslationY: " + innerViewTranslationY + "\nouterViewTranslationY: " + mMidTabsTranslationYBy + "\nTwoLevelFloatHeaderTranslationY: " + mMidTwoLevelHeaderTyBy + "\nTwoLevelIvAdTranslationY: " + mMidTwoLevelAdTyBy);

                showAdEvent();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Positions reached at the end of the mid phase become the bases of the down-move,
                // which starts only after this runs.
                mMidTabsTranslationYEnd = getPolyEyesCallBack().getOutViewTranslationY();
                mMidTwoLevelHeaderTyEnd = getLevelHeader().getTranslationY();
                mMidTwoLevelAdTyEnd = getAdIv().getTranslationY();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mSecMidAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //避免动画改变状态栏颜色闪动
                getPolyEyesCallBack().changeStatusBarCoverColor(0);
                // Ad alpha follows progress from 0 to 1, and the status bar cover color is forced
                // to 0 on every frame.
                final float valueBy = (float) animation.getAnimatedValue();
                setAlpha(getAdIv(), valueBy);

                /**
                 * 将valueBy>0，outViewTranslationY 提前位移，避免动画结束微颤动
                 */
                final float outViewTranslationYOffset = valueBy * getMainTabBarHeight();

                // The outer view moves down by up to one tab bar height, and header and ad get the
                // same shift plus their share of offset. Example: base 50, tab bar 150 and offset
                // 300 give a header position of 500 at progress 1.
                getPolyEyesCallBack().setOutViewTranslationY(mMidTabsTranslationYBy + outViewTranslationYOffset);
                translationY(getLevelHeader(), outViewTranslationYOffset + mMidTwoLevelHeaderTyBy + offset * valueBy);
                translationY(getAdIv(), outViewTranslationYOffset + mMidTwoLevelAdTyBy + offset * valueBy);
            }
        });

        mSecMidAnimator.setDuration(30);
        //-----------------------mid动画[0]----------------------//

        mSecDownAnimator = ValueAnimator.ofFloat(0, 1);
        mSecDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //-----------------------mid动画[2]----------------------//
                final float valueBy = (float) animation.getAnimatedValue();
                // Down-move distance is measured height minus loading height minus tab bar height;
                // 1000, 200 and 150 give 650 at progress 1, added equally to header, ad and outer
                // view.
                final float downOffset = (float) (getLevelMeasureHeight() - getTwoLevelLoadHeight() - getMainTabBarHeight()) * valueBy;

                translationY(getLevelHeader(), mMidTwoLevelHeaderTyEnd + downOffset);
                translationY(getAdIv(), mMidTwoLevelAdTyEnd + downOffset);

                getPolyEyesCallBack().setOutViewTranslationY(mMidTabsTranslationYEnd + downOffset);
            }
        });

        // As in the first stage, the 280 ms set duration below replaces this 250 and the mid
        // phase's 30.
        mSecDownAnimator.setDuration(250);
        /**
         * 二级页，Y轴 上移补足动画 -> 移动下移动画 完整效果
         */
        mSecAnimatorSet.setDuration(280);
        mSecAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // State 1 holds while the second-level show runs, and 3 is set once it has
                // finished.
                setCurState(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setCurState(3);
                resetAnimateParams();
                resetAlpha();
                //记录展示二级页时间
                SPHelperTemp.getInstance().setLong("cy_pp_last_show_ad_pos_bookShelfPolyEye", System.currentTimeMillis());
                // Stores the show time under a fixed key, parks the inner view at the max scroll
                // plus the tab bar height, and then makes the bottom view opaque.
                getPolyEyesCallBack().setInnerViewTranslationY(getMaxScrollY() + getMainTabBarHeight());

                setAlpha(getBottomView(), 1);//避免上下滑动闪烁
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // The down-move starts when the mid phase ends, after its end listener has saved the
        // bases.
        mSecAnimatorSet.play(mSecDownAnimator).after(mSecMidAnimator);
        mSecAnimatorSet.start();
    }

    /**
     * 第一次进入BookShelf时,自动动画从二级页回到一级页
     */
    public void autoToFirstLevelFromTwoLevel() {
        // Runs only on the first entry to the bookshelf. An account change takes priority: it only
        // resets the account status and skips the animation.
        if (!PolyEyeTool.isFirstEnterBookShelf()) {
            return;
        }
        //用户变化最优先
        if (mTwoLevel.isAccountChange()) {
            mTwoLevel.resetAccountStatus();
        } else {
            autoTwoLevelToFirstLevel();
        }
    }

    public void autoTwoLevelToFirstLevel() {
        // Plays when the host allows the automatic animation or back press triggered it. Ad and
        // header are made visible and the loading view transparent before the first-level show
        // starts in automatic mode.
        if (mTwoLevel.isSupportAutoPolyEyeAnim() || isBackPress()) {
            final float maxSlideHeight = getMaxSlideHeight(true);
            float midTwoLevelAdTyBy = getAdIv().getTranslationY();
            getAdIv().setVisibility(View.VISIBLE);
            getLevelHeader().setVisibility(View.VISIBLE);
            getLoadingView().setAlpha(0);
            animateShowFirstLevel(true, maxSlideHeight, midTwoLevelAdTyBy);
        }
    }

    /**
     * False before any set was created and after destroy.
     */
    public boolean isFirstAnimatorSetRunning() {
        return mFirstAnimatorSet != null && mFirstAnimatorSet.isRunning();
    }

    public boolean isSecAnimatorSetRunning() {
        return mSecAnimatorSet != null && mSecAnimatorSet.isRunning();
    }

    @Override
    public void destroy() {
        // Listeners are removed before cancel so the end callbacks (state changes, resets, stored
        // time) do not run during teardown; each field is then nulled.
        if (mFirstAnimatorSet != null) {
            mFirstAnimatorSet.removeAllListeners();
            mFirstAnimatorSet.cancel();
            mFirstAnimatorSet = null;
        }
        if (mFirstUpAnimator != null) {
            mFirstUpAnimator.removeAllListeners();
            mFirstUpAnimator.cancel();
            mFirstUpAnimator = null;
        }
        if (mFirstUpLastAnimator != null) {
            mFirstUpLastAnimator.removeAllListeners();
            mFirstUpLastAnimator.cancel();
            mFirstUpLastAnimator = null;
        }
        if (mSecAnimatorSet != null) {
            mSecAnimatorSet.removeAllListeners();
            mSecAnimatorSet.cancel();
            mSecAnimatorSet = null;
        }
        if (mSecMidAnimator != null) {
            mSecMidAnimator.removeAllListeners();
            mSecMidAnimator.cancel();
            mSecMidAnimator = null;
        }
        if (mSecMidAnimator != null) {
            mSecMidAnimator.removeAllListeners();
            mSecMidAnimator.cancel();
            mSecMidAnimator = null;
        }
        if (mSecDownAnimator != null) {
            mSecDownAnimator.removeAllListeners();
            mSecDownAnimator.cancel();
            mSecDownAnimator = null;
        }
    }

    //内部调用方法
    private void setClickable(View view, boolean clickable) {
        PolyEyeTool.setClickable(view, clickable);
    }

    public void setViewVisibility(View view, int visibility) {
        PolyEyeTool.setViewVisibility(view, visibility);
    }

    private void translationY(View view, float translationY) {
        PolyEyeTool.translationY(view, translationY);
    }

    private void setAlpha(View view, float alpha) {
        PolyEyeTool.setAlpha(view, alpha);
    }

    /**
     * Chooses one of two looks after a set ends. When the first level shows without the two-level
     * ad, close and ad are hidden, close is unclickable, loading is opaque and the cover color
     * comes from a_2.a(). Otherwise close and ad are visible, close is clickable at alpha 1,
     * loading is transparent and the cover color is 0.
     */
    private void resetAlpha() {
        float alpha = 0;
        int closeVisibilityState = View.VISIBLE;
        int statusBarCoverColor = 0;
        boolean isFirstEnter = !isShowTwoLevelAd() && isShowFirstLevel();
        if (isFirstEnter) {
            closeVisibilityState = View.INVISIBLE;
            alpha = 1;
            //进入一级页 状态栏颜色
            statusBarCoverColor = a_2.a();
        }
        setViewVisibility(getIvClose(), closeVisibilityState);
        setClickable(getIvClose(), closeVisibilityState == View.VISIBLE);
        if (closeVisibilityState == View.VISIBLE) {
            setAlpha(getIvClose(), 1);
        }

        getAdIv().setVisibility(closeVisibilityState);

        getPolyEyesCallBack().changeStatusBarCoverColor(statusBarCoverColor);

        getLoadingView().setAlpha(alpha);
    }

    private void playVideo() {
        mTwoLevel.playVideo(getLevelHeader().mVideoView);
    }

    private void releaseVideo() {
        mTwoLevel.releaseVideo(getLevelHeader().mVideoView);
    }

    private void showAdEvent() {
        mTwoLevel.showAdEvent();
    }

    private void showSecFloorEvent() {
        mTwoLevel.showSecFloorEvent();
    }

    private void initTwoLevelPic() {
        mTwoLevel.initTwoLevelPic();
    }

    /**
     * 一级页视频 标题进行滑动 动画位移
     */
    private void resetTranslationY() {
       mTwoLevel.resetTranslationY();
    }

    /**
     * Hides the header image and video container and zeroes the container's alpha, so the next
     * show starts from hidden.
     */
    private void resetTwoLevelHeaders() {
        setViewVisibility(getLevelHeader().mHeaderIv, View.INVISIBLE);
        setViewVisibility(getLevelHeader().mVideoViewContainer, View.INVISIBLE);
        setAlpha(getLevelHeader().mVideoViewContainer, 0);
    }

    @Override
    public void translationAnimator() {
        // Interface entry point; it delegates to the first-entry check.
        autoToFirstLevelFromTwoLevel();
    }

    /**
     * Zeroes the carried values except mCloseAlphaBy, which is recaptured each time the final lift
     * starts.
     */
    private void resetAnimateParams() {
        mMidTabsTranslationYBy = 0;
        mMidTwoLevelHeaderTyBy = 0;
        mMidTwoLevelAdTyBy = 0;

        mMidTabsTranslationYEnd = 0;
        mMidTwoLevelHeaderTyEnd = 0;
        mMidTwoLevelAdTyEnd = 0;
        mMidInnerTranslationYBy = 0;
    }

    private boolean isBackPress() {
        return mTwoLevel.isBackPress();
    }

    private View getBottomView() {
        return mTwoLevel.getBottomView();
    }

    /**
     * Raw host fields are read directly, and the tab bar height is a static shared through
     * BaseTwoLevel.
     */
    private int getMaxScrollY() {
        return mTwoLevel.mMaxScrollY;
    }

    private int getMainTabBarHeight() {
        return BaseTwoLevel.sMainTabBarHeight;
    }

    private int getTwoLevelLoadHeight() {
        return mTwoLevel.mTwoLevelLoadHeight;
    }

    private int getLevelMeasureHeight() {
        return mTwoLevel.mLevelMeasureHeight;
    }

    private ImageView getIvClose() {
        return mTwoLevel.geIvClose();
    }

    private boolean isShowFirstLevel() {
        return mTwoLevel.isShowFirstLevel();
    }

    private boolean isShowSecFloor() {
        return mTwoLevel.isShowSecFloor();
    }

    private void setShowSecFloor(boolean showSecFloor) {
        mTwoLevel.setShowSecFloor(showSecFloor);
    }

    private boolean canPlayVideo() {
        return mTwoLevel.canPlayVideo();
    }

    private float getMaxSlideHeight(boolean isAutoAnimate) {
        return mTwoLevel.getMaxSlideHeight(isAutoAnimate);
    }

    private int getTwoLevelFloatHeaderHeight() {
        return mTwoLevel.getTwoLevelFloatHeaderHeight();
    }

    private TwoLevelFloatHeader getLevelHeader() {
        return mTwoLevel.getLevelHeader();
    }

    private TwoLevelLoading getLoadingView() {
        return mTwoLevel.getLoadingView();
    }

    private ImageView getAdIv() {
        return mTwoLevel.getAdIv();
    }

    public boolean isShowTwoLevelAd() {
        return mTwoLevel.isShowTwoLevelAd();
    }

    public void setCurState(int state) {
        mTwoLevel.setCurState(state);
    }

    private long getStartDelay() {
        return mTwoLevel.getStartDelay();
    }

    /**
     * The callback is the host's mCallBack field; only the up-move listeners check it for null.
     */
    private PolyEyesCallBack getPolyEyesCallBack() {
        return mTwoLevel.mCallBack;
    }
}
