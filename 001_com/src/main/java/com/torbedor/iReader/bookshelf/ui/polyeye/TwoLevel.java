/*
 * Hosts a two-level pull-down layer over the bookshelf. The first level is the shelf, moved
 * through the PolyEyesCallBack outer and inner view offsets. The two level is a full-screen ad
 * image, a floating header that may play a video and a close button, with a TwoLevelLoading handed
 * to the host by getTwoLevelLoad. updatePolyEyesData parses a Bundle into eyeOpenParams and
 * bindData loads its pictures; initTranslationY must run after measuring and before the first
 * draw, which starts the automatic opening animation. Drags reach handleMove and releases reach
 * handleUp, which damp layers back or run animator sets that move mCurState between IDLE and
 * TWO_LEVEL.
 */
package com.torbedor.iReader.bookshelf.ui.polyeye;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.idriver.video.IVideoView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zd.a_2;

public class TwoLevel extends FrameLayout implements TwoLevelCallBack, IUpdateTwoLevelAdPicBytes {
    /**
     * mCurState holds one of these five values; PULL_TO_REFRESH, RELEASE_TO_TWO_LEVEL and
     * BACK_TO_FIRST_LEVEL are set only while a damp-back or an animator set runs, and animIsRuning
     * counts them as busy.
     */
    public static final int IDLE = -1;//一级界面
    public static final int PULL_TO_REFRESH = 0;//二级界面的刷新状态
    public static final int RELEASE_TO_TWO_LEVEL = 1;//二级界面的准备入场状态
    public static final int BACK_TO_FIRST_LEVEL = 2;//二级界面的退场状态
    public static final int TWO_LEVEL = 3;//二级界面
    /**
     * Static finals are computed once at class initialization from the application context, so
     * these pixel sizes use the density of that moment.
     */
    public static final int sMainTabBarHeight = Util.dipToPixel2(APP.getAppContext(), 59);//底部tab栏的高度
    /**
     * The close button is a square of sCloseWH with sCloseMR padding on every side, leaving 44 −
     * 2·10 = 24 dp for the drawable; sCloseMR is also its right margin and sCloseMT its top
     * margin.
     */
    public static final int sCloseWH = Util.dipToPixel2(APP.getAppContext(), 44);
    public static final int sCloseMR = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int sCloseMT = Util.dipToPixel2(APP.getAppContext(), 14);
    /**
     * Set by handleCloseBtn before a back-triggered return to the shelf; it removes the start
     * delays of animateShowFirstLevel and keeps the close button visible and clickable during it.
     */
    public boolean mBackPress;
    /**
     * True while a first-level animation started with isAuto is in progress; handleClickEvent then
     * reports clicks as floor clicks instead of full-ad clicks, and the first animator set clears
     * it at its end.
     */
    public boolean isShowSecFloor;
    /**
     * Parsed launch material; null when the bundle was missing or polyEyeSupport was false, and
     * the checks below treat null as no auto animation and no video.
     */
    public EyeOpenParams eyeOpenParams;
    //主要分为两层：一层为开屏和书架层，二层为白天的广告层
    public ImageView mTwoLevelIvAd;//1.全屏的广告图，在二级界面显示二级界面入场的动画；一级界面的开屏入场和退场动画（高层）
    public TwoLevelFloatHeader mTwoLevelFloatHeader;//2.全屏的二级层的悬浮Header，显示二级界面的二级楼层（低层）
    public TwoLevelLoading mTwoLevelLoad;//3.二级层的最底层(刷新/返回初始状态），显示二级界面的二级商圈（最低层）
    public View mBottomView;//4.书架底部tab栏与二级界面底栏衔接的view，显示一级界面的退场动画
    public ImageView mIvClose;//5.关闭广告的图片
    /**
     * Read from the measured TwoLevelLoading in initTranslationY; it is the span between the inner
     * view's bottom and top borders during a pull-down.
     */
    public float mMaxScrollY;//最大滑动的距离，即mTwoLevelLoad的高度

    /**
     * Rest offsets of each layer, rewritten by initTranslationY and resetTranslationY for the
     * current level and then applied together so the layers stay aligned.
     */
    public float originOutViewTranslationY;//初始状态外层binding obj的移动距离
    public float originInnerViewTranslationY;//初始状态内层binding obj的移动距离
    public float originTwoLevelIvAdTranslationY;//初始状态二级商圈图的移动距离
    public float originTwoLevelFloatTranslationY;//初始状态二级楼层图的移动距离
    public float mTwoLevelLoadHeight;//mTwoLevelLoad的高度
    public int mHeight;//根布局的高度
    public int mCurState;

    /**
     * Offsets shared between the start, update and end listeners of one animator set: By values
     * are where a step begins, End values are where it or the next step continues from;
     * resetAnimateParams zeroes them all when a set ends.
     */
    public ValueAnimator mFirstUpAnimator;
    public ValueAnimator mFirstUpLastAnimator;
    public AnimatorSet mFirstAnimatorSet;
    public float mMidTwoLevelAdTyBy;
    public float mMidTwoLevelHeaderTyBy;
    public float mMidTabsTranslationYBy;
    public float mMidTwoLevelAdTyEnd;
    public float mMidTwoLevelHeaderTyEnd;
    public float mMidTabsTranslationYEnd;

    public AnimatorSet mSecAnimatorSet;
    public ValueAnimator mSecMidAnimator;
    public ValueAnimator mSecDownAnimator;
    public float mMidInnerTranslationYBy;

    public String mFrom;
    public String mMark;
    public String mVideoUrl;
    public String mVideoLocalUrl;

    /**
     * Destination rectangles and paint for drawFirstFrame; the flags smooth bitmaps scaled into
     * these rectangles.
     */
    public RectF mOpenScreenRF;
    public RectF mSecFloorRF;
    public Paint mPaint;
    /**
     * Cleared on the first dispatchDraw; after that initTranslationY returns without doing
     * anything.
     */
    public boolean isFirst = true;

    /**
     * Close button alpha captured when the last first-level step starts, so the fade goes from
     * whatever alpha it had down to 0.
     */
    public float mCloseAlphaBy;

    public PolyEyesCallBack mCallBack;//一级callback


    public TwoLevel(Context context) {
        this(context, null);
    }

    public TwoLevel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TwoLevel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Builds the fixed children. FrameLayout draws children in the order they are added, so
     * mBottomView is lowest, then mTwoLevelIvAd, then mTwoLevelFloatHeader, with mIvClose on top.
     * TwoLevelLoading is not added here; getTwoLevelLoad creates it for the host.
     */
    private void initView(Context context) {
        mCurState = IDLE;
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));// 重新设置一遍

        // A strip as high as the tab bar, pinned to the bottom, kept transparent until the two
        // level finishes opening.
        mBottomView = new View(context);
        FrameLayout.LayoutParams bottomViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, sMainTabBarHeight);
        mBottomView.setLayoutParams(bottomViewLp);
        ((LayoutParams) mBottomView.getLayoutParams()).gravity = Gravity.BOTTOM;
        mBottomView.setVisibility(View.INVISIBLE);
        mBottomView.setAlpha(0);
        mBottomView.setClickable(false);//不拦截任何事件
        mBottomView.setBackgroundColor(0xFFFCFCFC);//底栏的默认颜色
        addView(mBottomView);

        mTwoLevelIvAd = new ImageView(context);
        mTwoLevelIvAd.setScaleType(ImageView.ScaleType.CENTER_CROP);//全屏铺满 // 等比例缩放，把图片按居中显示，短边缩至view的宽度
        mTwoLevelIvAd.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTwoLevelIvAd.setVisibility(View.INVISIBLE);//初始时开屏界面不显示
        addView(mTwoLevelIvAd);

        mTwoLevelFloatHeader = new TwoLevelFloatHeader(context);
        mTwoLevelFloatHeader.setVisibility(View.INVISIBLE);
        mTwoLevelFloatHeader.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mTwoLevelFloatHeader.getLayoutParams()).gravity = Gravity.BOTTOM;
        addView(mTwoLevelFloatHeader);


        // The close button is added visible, but initTranslationY hides it before the first frame.
        mIvClose = new ImageView(context);
        mIvClose.setImageResource(R.drawable.poly_eye_close);
        mIvClose.setLayoutParams(new LayoutParams(sCloseWH, sCloseWH));
        mIvClose.setPadding(sCloseMR, sCloseMR, sCloseMR, sCloseMR);
        ((LayoutParams) mIvClose.getLayoutParams()).rightMargin = sCloseMR;
        ((LayoutParams) mIvClose.getLayoutParams()).topMargin = sCloseMT;
        ((LayoutParams) mIvClose.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
        addView(mIvClose);

        mOpenScreenRF = new RectF();
        mSecFloorRF = new RectF();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * Creates a new TwoLevelLoading on each call and keeps it in mTwoLevelLoad. It must run before
     * initTranslationY, any drag or animation, and setCallBack with an immersive callback, all of
     * which dereference mTwoLevelLoad.
     */
    public TwoLevelLoading getTwoLevelLoad(Context context) {
        mTwoLevelLoad = new TwoLevelLoading(context);
        mTwoLevelLoad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return mTwoLevelLoad;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (isFirst) {
            isFirst = false;
            PolyEyeTool.autoToFirstLevelFromTwoLevel(this);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Returns false after painting the opening picture over the whole canvas with the floor
     * picture as a bottom strip, true when nothing was painted. The strip keeps a 360:150
     * width-to-height ratio: a 1080 px wide canvas gets a strip 450 px high, from height − 450 to
     * height.
     */
    public boolean drawFirstFrame(Canvas canvas, int width, int height) {
        boolean result = true;
        if (isSupportAutoPolyEyeAnim()
                && null != eyeOpenParams.openScreenBp
                && null != eyeOpenParams.secFloorBp
                && null != mCallBack
                && PolyEyeTool.isFirstEnterBookShelf()
                && !isAccountChange()) {

            result = false;
            mOpenScreenRF.set(0, 0, width, height);
            // Runs only when bindData decoded both openScreenBp and secFloorBp.
            // isSupportAutoPolyEyeAnim only checks that the byte arrays are non-null, so the
            // bitmaps are checked separately above.
            canvas.drawBitmap(eyeOpenParams.openScreenBp, null, mOpenScreenRF, mPaint);
            mSecFloorRF.set(0, height - (int) (width * 150f / 360f), width, height);
            canvas.drawBitmap(eyeOpenParams.secFloorBp, null, mSecFloorRF, mPaint);
        }
        return result;
    }

    private boolean isAccountChange() {
        return PolyEyeTool.isChangeAccount();
    }

    private void resetAccountStatus() {
        PolyEyeTool.resetAccountStatus();
    }

    /**
     * Stores the callback. In immersive mode the close button moves down by a quarter of the
     * status bar height (a 96 px bar adds 24 px) and TwoLevelLoading gets the bar height.
     */
    @Override
    public void setCallBack(PolyEyesCallBack callBack) {
        mCallBack = callBack;
        int statusbarHeight = 0;
        if (null != callBack && callBack.isImmersive()) {
            statusbarHeight = PluginRely.getStatusBarHeight();
        }
        if (statusbarHeight != 0) {
            ((LayoutParams) mIvClose.getLayoutParams()).topMargin += statusbarHeight * 1.f / 4;
            mTwoLevelLoad.changeContentViewHeight(statusbarHeight);
        }
    }

    private void rotateArrow(float rotation) {
        mTwoLevelLoad.rotateArrow(rotation);
    }

    /**
     * Drag on the shelf: moves the inner view within [bottomBorder, topBorder] at 0.6 of the
     * finger distance and shifts the two-level layers by the same amount. Example: inner at 100,
     * topBorder 120, deltaY 40; checkDownDeltaY cuts deltaY to 20, dy is 12 and the inner view
     * goes to 112.
     */
    private void handlePullDown(int deltaY) {
        float translationY = getTwoLevelLoadTranslationY();
        float bottomBorder = getTwoLevelLoadingBottomBorder();
        float topBorder = getTwoLevelLoadingTopBorder();
        deltaY = checkDownDeltaY(translationY, deltaY, bottomBorder, topBorder);
        float dy = 0.6f * deltaY;
        translationY += dy;
        // The arrow points back (0) while the view is still at least a full arrow distance below
        // the top border, and turns to 180 only when moving down within the last half distance.
        float md = TwoLevelLoading.sArrowSlidingDistance;
        float arrowRotateTop = topBorder - md * 1.0f / 2;
        if (translationY <= topBorder - md) {
            rotateArrow(0);
        }
        if (translationY >= arrowRotateTop && translationY <= topBorder && deltaY > 0) {
            rotateArrow(180);
        }

        LOG.E("bk_polyEyeTouchEvent", " touch: \n======================================"
                + "\n deltaY: " + deltaY
                + "\n topBorder: " + topBorder
                + "\n translationY: " + translationY
                + "\n bottomBorder: " + bottomBorder
                + "\n======================================");

        // Final clamp by direction, in case the damped step still passes a border.
        if (deltaY < 0) {
            if (translationY < bottomBorder) {
                translationY = bottomBorder;
            }
        } else {
            if (translationY > topBorder) {
                translationY = topBorder;
            }
        }

        setTwoLevelLoadTranslationY(translationY);
        // The two-level layers get the unclamped dy, so they keep following the finger while the
        // inner view is pinned at a border.
        linkageTwoLevel(dy);
    }

    /**
     * Shortens deltaY so that a step that would cross a border stops exactly on it: at topBorder
     * going down, at bottomBorder going up. It compares the absolute translation with the borders
     * and returns deltaY unchanged when the step does not cross.
     */
    private int checkDownDeltaY(float translationY, int deltaY, float bottomBorder, float topBorder) {
        float pageMoveY = translationY + deltaY;
        //下拉的操作
        if (deltaY > 0) {
            if (Math.abs(translationY) < topBorder && pageMoveY > topBorder) {
                deltaY = (int) (topBorder - Math.abs(translationY));
            }
        } else {
            if (Math.abs(translationY) > bottomBorder && pageMoveY < bottomBorder) {
                deltaY = (int) (bottomBorder - Math.abs(translationY));
            }
        }
        return deltaY;
    }

    /**
     * Drag on the two level: the ad image and header share one offset kept within
     * [−sMainTabBarHeight, 0], and the outer shelf view moves by the same damped dy. Example with
     * a 177 px tab bar: image at −150 and deltaY −50; checkUpDeltaY cuts it to −27, dy is −16.2
     * and the new offset is −166.2.
     */
    private void handlePushUp(int deltaY) {
        float translationY = mTwoLevelIvAd.getTranslationY();
        float bottomBorder = getMaxSlideHeight(false);
        float topBorder = 0;
        deltaY = checkUpDeltaY(translationY, deltaY, bottomBorder, topBorder);
        float dy = 0.6f * deltaY;

        float destinationY = translationY + dy;
        if (deltaY < 0) {//上拉,逐渐到最大高度
            if (destinationY < getMaxSlideHeight(false)) {
                destinationY = getMaxSlideHeight(false);
            }
        } else {//下拉,逐渐到0高度
            if (destinationY > topBorder) {
                destinationY = topBorder;
            }
        }
        mTwoLevelIvAd.setTranslationY(destinationY);
        mTwoLevelFloatHeader.setTranslationY(destinationY);
        linkageFirstLevel(dy);
    }

    /**
     * Same border cut as checkDownDeltaY but on signed values, since this range lies at or below
     * zero.
     */
    private int checkUpDeltaY(float translationY, int deltaY, float bottomBorder, float topBorder) {
        float pageMoveY = translationY + deltaY;
        //上拉的操作
        if (deltaY > 0) {
            if (translationY < topBorder && pageMoveY > topBorder) {
                deltaY = (int) (topBorder - translationY);
            }
        } else {
            if (translationY > bottomBorder && pageMoveY < bottomBorder) {
                deltaY = (int) (bottomBorder - translationY);
            }
        }
        return deltaY;
    }

    /**
     * floatTime is in seconds, so "3" gives 3000 ms; an empty or non-numeric value, or no
     * auto-animation support, gives 0.
     */
    private long getStartDelay() {
        long startDelay = 0;
        if (isSupportAutoPolyEyeAnim()) {
            try {
                long t =
                        Long.parseLong(
                                eyeOpenParams.floatTime); // floatTime 单位为秒
                startDelay = t * 1000;
            } catch (NumberFormatException ignore) {

            }
        }
        return startDelay;
    }

    private void dampBack(final View view, float fromY, float toY) {
        PolyEyeTool.dampBack(view, fromY, toY);
    }

    /**
     * Returns from the two level to the shelf in two steps played in order. The first slides the
     * outer view up to 0 while the ad and header rise with it. The second pushes ad and header off
     * the top while the inner view closes the header's gap and the close button fades. isAuto
     * starts the layers from offset 0; otherwise they start from −sMainTabBarHeight.
     */
    private void animateShowFirstLevel(boolean isAuto, float topBorder, float fromY) {
        mFirstAnimatorSet = new AnimatorSet();
        isShowSecFloor = isAuto;
        // During an automatic opening not caused by back press, the close button stays hidden and
        // unclickable until the first step ends.
        boolean isAutoAndNoPressBack = (isAuto && !isBackPress());
        setAlpha(mIvClose, isAutoAndNoPressBack ? 0 : 1);
        setClickable(mIvClose, !isAutoAndNoPressBack);

        // Example, auto, mHeight 2000, header 450: both layer ends are 0 and the outer end is
        // 1550; not auto with a 177 px tab bar, they are −177 and 1373.
        mMidTwoLevelHeaderTyEnd = getMaxSlideHeight(isAuto);//一级高层所需偏移量
        mMidTwoLevelAdTyEnd = getMaxSlideHeight(isAuto);//一级低层所需偏移量
        mMidTabsTranslationYEnd =
                mHeight - getTwoLevelFloatHeaderHeight() + getMaxSlideHeight(isAuto);//一级外层所需偏移量

        mFirstUpAnimator = ValueAnimator.ofFloat(0, 1);
        mFirstUpAnimator.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (null != mCallBack) {
                            //动画开始前先设定外层与内层的偏移
                            mCallBack.setOutViewTranslationY(mMidTabsTranslationYEnd);
                            mCallBack.setInnerViewTranslationY(getTwoLevelFloatHeaderHeight());
                        }
                        setAlpha(mBottomView, 0);
                        LOG.E("bk_polyEyeAnim", " animateShowFirstLevel 1."
                                +"\ninnerViewTranslationY: " + mCallBack.getInnerViewTranslationY());
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        LOG.E("bk_polyEyeTouchEvent", " onAnimationEnd ");
                        // Video starts only after the rise ends; the header picture then fades out
                        // over 500 ms, posted through the video container so it runs after the
                        // current callback.
                        if (canPlayVideo()) {
                            playVideo(mTwoLevelFloatHeader.mVideoView);
                            mTwoLevelFloatHeader.mVideoViewContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTwoLevelFloatHeader.mHeaderIv.animate().alphaBy(1).alpha(0)
                                            .setDuration(500).start();
                                }
                            });
                        }
                        if (isAutoAndNoPressBack) {//显示关闭按钮
                            setAlpha(mIvClose, 1);
                            setClickable(mIvClose, true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        mFirstUpAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        //一级高中低每一层的移动百分比
                        float maxSlideDY = -value * (mHeight - getTwoLevelFloatHeaderHeight() + getMaxSlideHeight(isAuto));
                        float slideDY = maxSlideDY;
                        float tabBottomY = mMidTabsTranslationYEnd + slideDY;
                        float newTabY = 0;//保证tabsView的值是在极限值内
                        // The outer view never goes below 0. For drags that are not auto, the
                        // shared slide is pinned at −mMidTabsTranslationYEnd once the outer view
                        // reaches 0, so the layers stop with it.
                        if (tabBottomY > 0) {
                            newTabY = tabBottomY;
                        } else if (!isAuto) {
                            slideDY = -mMidTabsTranslationYEnd;
                        }
                        if (null != mCallBack) {
                            mCallBack.setOutViewTranslationY(newTabY);
                        }
                        float twoLevelFloatHeaderY = mMidTwoLevelHeaderTyEnd + slideDY;
                        translationY(mTwoLevelFloatHeader, twoLevelFloatHeaderY);
                        translationY(mTwoLevelIvAd, twoLevelFloatHeaderY);
                    }
                });
        // Automatic openings not caused by back press hold the first step for 1500 ms; back press
        // and manual release start at once.
        mFirstUpAnimator.setStartDelay(isAuto ? (isBackPress() ? 0 : 1500) : 0);
        LOG.E("bk_polyEyeTouchEvent", " mFirstUpAnimator delay " + (isAuto ? 1500 : 0));
        mFirstUpAnimator.setDuration(250);

        //最后的动画起点起到最内层的作用
        mFirstUpLastAnimator = ValueAnimator.ofFloat(0, 1);
        mFirstUpLastAnimator.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // At start, ad and header jump to −mHeight + headerHeight, just above the
                        // header strip, and the inner view is set to the header height, so the
                        // update can move all three by −headerHeight together.
                        mMidInnerTranslationYBy = getTwoLevelFloatHeaderHeight();//内层binding obj所需偏移量
                        mMidTwoLevelHeaderTyEnd = -mHeight + getTwoLevelFloatHeaderHeight();//一级高层所需偏移量
                        mMidTwoLevelAdTyEnd = -mHeight + getTwoLevelFloatHeaderHeight();//一级低层所需偏移量

                        translationY(mTwoLevelFloatHeader, mMidTwoLevelHeaderTyEnd);
                        translationY(mTwoLevelIvAd, mMidTwoLevelAdTyEnd);
                        mCallBack.setInnerViewTranslationY(mMidInnerTranslationYBy);
                        mCloseAlphaBy = mIvClose.getAlpha();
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
        mFirstUpLastAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        float maxSlideDY = -(getTwoLevelFloatHeaderHeight());
                        // At progress 1 ad and header reach −mHeight, fully above the view, and
                        // the inner view reaches 0; close alpha falls linearly from mCloseAlphaBy
                        // to 0.
                        float slideDY = maxSlideDY * value;
                        float twoLevelFloatHeaderY = mMidTwoLevelHeaderTyEnd + slideDY;
                        translationY(mTwoLevelFloatHeader, twoLevelFloatHeaderY);
                        translationY(mTwoLevelIvAd, mMidTwoLevelAdTyEnd + slideDY);
                        mCallBack.setInnerViewTranslationY(mMidInnerTranslationYBy + slideDY);

                        float alpha = mCloseAlphaBy - value * mCloseAlphaBy;
                        setAlpha(mIvClose, alpha);
                    }
                });

        mFirstUpLastAnimator.setDuration(30);
        // During an automatic opening the second step waits floatTime seconds, so the floor strip
        // stays on screen that long; back press and manual release skip the wait.
        mFirstUpLastAnimator.setStartDelay(isAuto ? (isBackPress() ? 0 : getStartDelay()) : 0);//拉到二级时不延时

        // AnimatorSet.setDuration is passed to every child animation, so both steps run 280 ms
        // each instead of the 250 and 30 set above.
        mFirstAnimatorSet.setDuration(280);
        mFirstAnimatorSet.addListener(
                new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // BACK_TO_FIRST_LEVEL makes animIsRuning report busy for the whole set.
                        setCurState(BACK_TO_FIRST_LEVEL);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The state becomes IDLE before resetAlpha because resetAlpha picks
                        // visibility from mCurState; IDLE hides the close button and ad image and
                        // makes TwoLevelLoading opaque.
                        setCurState(IDLE);
                        if (isShowSecFloor) {
                            isShowSecFloor = false;
                        }
                        resetAnimateParams();
                        resetAlpha();
                        if (mTwoLevelFloatHeader != null) {
                            if (canPlayVideo()) {
                                releaseVideo(mTwoLevelFloatHeader.mVideoView);
                            }
                            resetTwoLevelHeaders();
                        }
                        // Only after an automatic opening: the lower picture switches to downPic
                        // with this as updater, and the floor exposure is reported.
                        if (isAutoAndNoPressBack) {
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
        // playSequentially runs the rise first and then the last step; the set's end listener
        // above runs once both have ended.
        mFirstAnimatorSet.playSequentially(mFirstUpAnimator,mFirstUpLastAnimator);
        mFirstAnimatorSet.start();
    }

    /**
     * Opens the two level after a pull-down released past the trigger. A short step fades
     * TwoLevelLoading out and the ad in, moving ad and header by md plus one tab bar height. A
     * second step then slides ad, header and outer view down by mHeight − mTwoLevelLoadHeight −
     * sMainTabBarHeight. bottomBorder is the inner view's offset at release, so md is the distance
     * the pull still lacked.
     */
    private void animateShowTwoLevel(float topBorder, float bottomBorder) {
        float md = topBorder - bottomBorder;
        setAlpha(mTwoLevelFloatHeader, 0);

        mSecAnimatorSet = new AnimatorSet();
        mSecMidAnimator = ValueAnimator.ofFloat(0, 1);
        // Captured before resetTranslationY overwrites the inner view, so it can be put back as
        // soon as the first step starts.
        final float innerViewTranslationY = mCallBack.getInnerViewTranslationY();
        mSecMidAnimator.addListener(
                new Animator.AnimatorListener() {
                    //在一级层和二级层切换时，初始化一下透明度和位置信息
                    @Override
                    public void onAnimationStart(Animator animation) {
                        resetTranslationY();

                        //保持与重置前的内层偏移一致
                        mCallBack.setInnerViewTranslationY(innerViewTranslationY);
                        mMidTabsTranslationYBy = mCallBack.getOutViewTranslationY();
                        // Start points for the update: the outer offset as it is, and ad and
                        // header offsets with the inner offset added.
                        mMidTwoLevelHeaderTyBy = mTwoLevelFloatHeader.getTranslationY() + innerViewTranslationY;
                        mMidTwoLevelAdTyBy = mTwoLevelIvAd.getTranslationY() + innerViewTranslationY;
                        LOG.E("bk_polyEyeAnim", " animateShowTwoLevel "
                                +"\ninnerViewTranslationY: " + innerViewTranslationY
                                +"\nouterViewTranslationY: " + mMidTabsTranslationYBy
                                +"\nTwoLevelFloatHeaderTranslationY: " + mMidTwoLevelHeaderTyBy
                                +"\nTwoLevelIvAdTranslationY: " + mMidTwoLevelAdTyBy);
                        // The full-ad exposure is reported once per opening, when the first step
                        // begins.
                        showAdEvent();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //二级内层所需偏移量
                        mMidTabsTranslationYEnd = mCallBack.getOutViewTranslationY();

                        // End values are read back from the views so the down step continues from
                        // exactly where this step stopped.
                        mMidTwoLevelHeaderTyEnd = mTwoLevelFloatHeader.getTranslationY();
                        mMidTwoLevelAdTyEnd = mTwoLevelIvAd.getTranslationY();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        mSecMidAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The status bar cover is set to color 0 on every frame of this step.
                        mCallBack.changeStatusBarCoverColor(0);
                        float value = (float) animation.getAnimatedValue();

                        setAlpha(mTwoLevelLoad, 1 - value);
                        setAlpha(mTwoLevelIvAd, value);
                        // At progress 1 the outer view has moved one tab bar height further, and
                        // ad and header have moved md plus that height.
                        float added = sMainTabBarHeight * value;
                        mCallBack.setOutViewTranslationY(mMidTabsTranslationYBy + added);

                        //二级上下滑动偏移
                        float twoLevelFloatHeaderY = mMidTwoLevelHeaderTyBy + md * value;
                        translationY(mTwoLevelFloatHeader, twoLevelFloatHeaderY + added);
                        translationY(mTwoLevelIvAd, mMidTwoLevelAdTyBy + md * value + added);
                    }
                });
        mSecMidAnimator.setDuration(30);

        mSecDownAnimator = ValueAnimator.ofFloat(0, 1);
        mSecDownAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        //二级内层所需偏移量
                        float maxSlideDY = mHeight - mTwoLevelLoadHeight - sMainTabBarHeight;
                        float slideDY = maxSlideDY * value;
                        translationY(mTwoLevelFloatHeader, mMidTwoLevelHeaderTyEnd + slideDY);
                        translationY(mTwoLevelIvAd, mMidTwoLevelAdTyEnd + slideDY);
                        mCallBack.setOutViewTranslationY(mMidTabsTranslationYEnd + slideDY);
                    }
                });
        mSecDownAnimator.setDuration(250);

        // As in the first-level set, this set-wide 280 ms applies to both steps.
        mSecAnimatorSet.setDuration(280);
        mSecAnimatorSet.addListener(
                new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        setCurState(RELEASE_TO_TWO_LEVEL);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // TWO_LEVEL is set before resetAlpha so the close button and ad stay
                        // visible and TwoLevelLoading becomes transparent.
                        setCurState(TWO_LEVEL);
                        resetAnimateParams();
                        resetAlpha();
                        // The time of this show is stored under the key that intervalValid reads
                        // back.
                        SPHelperTemp.getInstance().setLong("cy_pp_last_show_ad_pos_bookShelfPolyEye", System.currentTimeMillis());
                        // The inner view rests at the loading height plus the tab bar height while
                        // the two level is open.
                        mCallBack.setInnerViewTranslationY(mMaxScrollY + sMainTabBarHeight);
                        setAlpha(mBottomView, 1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        // play(down).after(mid) runs the mid step first; its end listener fills the End values
        // that the down step reads.
        mSecAnimatorSet.play(mSecDownAnimator).after(mSecMidAnimator);
        mSecAnimatorSet.start();
    }

    /**
     * Pull-down range of the inner view: from the callback's bottom border up to that border plus
     * the loading height.
     */
    private float getTwoLevelLoadingTopBorder() {
        return getTwoLevelLoadingBottomBorder() + mMaxScrollY;
    }

    private float getTwoLevelLoadingBottomBorder() {
        return mCallBack.getInnerViewBottomBorder();
    }

    //获得logo的y值
    private float getTwoLevelLoadTranslationY() {
        return mCallBack.getInnerViewTranslationY();
    }

    private void setTwoLevelLoadTranslationY(float ty) {
        mCallBack.setInnerViewTranslationY(ty);
    }

    /**
     * 0 for automatic openings, −sMainTabBarHeight for drags, which leaves the ad one tab bar
     * height higher.
     */
    private float getMaxSlideHeight(boolean isAuto) {
        return isAuto ? 0 : -sMainTabBarHeight;
    }

    /**
     * Relative moves: each call adds dy to the current offset, so successive drag steps
     * accumulate.
     */
    private void linkageFirstLevel(float dy) {
        mCallBack.setOutViewTranslationY(mCallBack.getOutViewTranslationY() + dy);
    }

    private void linkageTwoLevel(float dy) {
        mTwoLevelIvAd.setTranslationY((mTwoLevelIvAd.getTranslationY() + dy));
        mTwoLevelFloatHeader.setTranslationY(mTwoLevelFloatHeader.getTranslationY() + dy);
    }

    /**
     * Routes a drag step by state: any state other than TWO_LEVEL is handled as a pull-down on the
     * shelf.
     */
    public void handleMove(int yOffset) {
        if (!isShowTwoLevelAd()) {
            handlePullDown(yOffset);
        } else {
            handlePushUp(yOffset);
        }
    }

    /**
     * Collects the borders of the current gesture and passes them to doUp. Type 0 is a pull-down
     * on the shelf and type 1 a push-up on the two level; doUp matches them against
     * PolyEyesFrameLayout's inner and outer view constants. The trigger border lies half an arrow
     * distance inside the top border.
     */
    public void handleUp() {
        LOG.E("bk_polyEyeTouchEvent", " handleUp " + mCurState);
        float topBorder, bottomBorder, triggerBorder, translationY, dampTarget ,dampBackToY;//dampTarget带回弹的极限值
        int type;
        if (!isShowTwoLevelAd()) {//一级下拉
            type = 0;
            topBorder = getTwoLevelLoadingTopBorder();
            bottomBorder = getTwoLevelLoadingBottomBorder();
            triggerBorder = topBorder - TwoLevelLoading.sArrowSlidingDistance * 1.0f / 2;
            translationY = getTwoLevelLoadTranslationY();
            // After a short pull-down, ad and header go back to −mHeight while the callback
            // returns its view to the bottom border.
            dampTarget = -mHeight;
            dampBackToY = bottomBorder;
        } else {//二级界面上拉
            type = 1;
            topBorder = getMaxSlideHeight(false);
            bottomBorder = 0;
            triggerBorder = topBorder + TwoLevelLoading.sArrowSlidingDistance * 1.0f / 2;
            translationY = mTwoLevelIvAd.getTranslationY();
            // After a short push-up, ad and header go back to 0 and the callback returns its view
            // to mHeight − mMaxScrollY.
            dampTarget = bottomBorder;
            dampBackToY = mHeight - mMaxScrollY;//二级最大下拉高度 = 二级高度 - 菊花的高度
        }

        doUp(type, topBorder, bottomBorder, triggerBorder,translationY, dampTarget, dampBackToY);
    }

    /**
     * Release decision: a position between the bottom and trigger borders damps back to the
     * current level; past the trigger, up to the top border, it plays the transition; anything
     * else leaves the layers where they are. needDampBack is tested first, so a position both
     * tests accept damps back.
     */
    private void doUp(int type, float topBorder, float bottomBorder, float triggerBorder,
                      float translationY, float dampTarget, float dampBackToY) {
        LOG.E("bk_polyEyeTouchEvent"," handleLoadUp: "
                +"\n======================================"
                +"\n translationY: " + translationY
                +"\n bottomBorder: " + bottomBorder
                +"\n arrowRotateTop: " + triggerBorder
                +"\n topBorder: " + topBorder
                +"\n needDampBack: " + needDampBack(type, bottomBorder, triggerBorder,translationY)
                +"\n autoTransAnim: " + autoTransAnim(type, topBorder, triggerBorder,translationY)
                +"\n======================================");
        //dampBack 有限移动一小段距离
        if (needDampBack(type, bottomBorder, triggerBorder,translationY)) {
            // PULL_TO_REFRESH keeps animIsRuning true until the callback's damp-back finishes and
            // the runnable restores IDLE or TWO_LEVEL.
            setCurState(PULL_TO_REFRESH);
            mCallBack.dampBack(type, translationY, dampBackToY, new Runnable() {
                @Override
                public void run() {
                    if (isInnerView(type)) {
                        setCurState(IDLE);
                    } else if (isOutView(type)) {
                        setCurState(TWO_LEVEL);
                    }
                }
            });

            dampBack(mTwoLevelFloatHeader, mTwoLevelFloatHeader.getTranslationY(), dampTarget);
            dampBack(mTwoLevelIvAd, mTwoLevelIvAd.getTranslationY(), dampTarget);
        } else if (autoTransAnim(type, topBorder, triggerBorder,translationY)) {
            if (isInnerView(type)) {//载具view的动画显示 无延时
                animateShowTwoLevel(topBorder, translationY);
            } else if (isOutView(type)) {//一级view的动画显示
                animateShowFirstLevel(false, topBorder, translationY);
            }
        }
    }

    /**
     * Needs canPlay, which bindData sets only for a resolved URL other than the remote one, and
     * one of the two marks that bind a video URL.
     */
    private boolean canPlayVideo() {
        return eyeOpenParams != null && eyeOpenParams.canPlay && ("5-4".equals(eyeOpenParams.mark) || "5-5".equals(eyeOpenParams.mark));
    }



    /**
     * @return true 显示2级广告
     */
    public boolean isShowTwoLevelAd() {
        return mCurState == TWO_LEVEL;
    }

    /**
     * Inclusive hit test against the close button's layout box in this view's coordinates;
     * translation and alpha of the button are not considered.
     */
    public boolean isClickCloseArea(int pointX, int pointY) {
        boolean result = false;
        if (mIvClose != null) {
            LOG.E("bk_polyEyeTouchEvent", "\n isClickCloseArea: "
                    + "\n======================================"
                    + "\n pointX: " + pointX
                    + "\n pointY: " + pointY
                    + "\n top: " + mIvClose.getTop()
                    + "\n bottom: " + mIvClose.getBottom()
                    + "\n left: " + mIvClose.getLeft()
                    + "\n right: " + mIvClose.getRight()
                    + "\n======================================");
            result = pointX >= mIvClose.getLeft() && pointX <= mIvClose.getRight()
                    && pointY >= mIvClose.getTop() && pointY <= mIvClose.getBottom();
        }
        return result;

    }



    /**
     * Measured height, so it is 0 until the header has been measured; all first-level animation
     * offsets depend on it.
     */
    private int getTwoLevelFloatHeaderHeight() {
        return mTwoLevelFloatHeader.getMeasuredHeight();
    }

    /**
     * Places every layer for the first frame from measured sizes, so it must run after measuring
     * and before the first dispatchDraw, which clears isFirst and makes later calls return at
     * once. With auto animation, ad and header cover the screen at 0 while the shelf is pushed
     * down; otherwise they wait at −mHeight, off the top, and the shelf sits at 0.
     */
    public void initTranslationY(int rootViewHeight) {
        if (!isFirst) {
            return;
        }
        mMaxScrollY = mTwoLevelLoad.getMeasuredHeight();
        mTwoLevelLoadHeight = mMaxScrollY;

        mHeight = rootViewHeight;
        if (isSupportAutoPolyEyeAnim() && PolyEyeTool.isFirstEnterBookShelf() && !isAccountChange()) {
            //外层binding obj初始偏移为二级布局平移高度
            originOutViewTranslationY = mHeight - mTwoLevelLoadHeight;
            //内层binding obj初始所需偏移量 = mTwoLevelLoad的高度
            originInnerViewTranslationY = mMaxScrollY;
            originTwoLevelIvAdTranslationY = 0;
            originTwoLevelFloatTranslationY = 0;

            //第一帧的展示
            mOpenScreenRF.set(0, 0, mTwoLevelLoad.getMeasuredWidth(), mHeight);
            mSecFloorRF.set(0, mHeight - mTwoLevelFloatHeader.getMeasuredHeight(), mTwoLevelLoad.getMeasuredWidth(), mHeight);
        } else {
            originTwoLevelIvAdTranslationY = -mHeight;
            originTwoLevelFloatTranslationY = -mHeight;
            originOutViewTranslationY = 0;
            originInnerViewTranslationY = 0;
            // Without auto animation the header picture and video are hidden and the lower image
            // gets downPic right away.
            resetTwoLevelHeaders();
            initTwoLevelPic();
        }
        setViewVisibility(mIvClose, View.INVISIBLE);
        LOG.E("bk_polyEye", " initTranslationY "
                +"\n======================================"
                +"\n RootView_measuredHeight: " + rootViewHeight
                +"\n 3.TwoLevelFloatHeader_measuredHeight: " + mTwoLevelFloatHeader.getMeasuredHeight()
                +"\n 2.TwoLevelLoad_measuredHeight: " + mTwoLevelLoad.getMeasuredHeight()
                +"\n 1.TwoLevelIvAd_measuredHeight " + mTwoLevelIvAd.getMeasuredHeight()
                +"\n isSupportAutoPolyEyeAnim " + isSupportAutoPolyEyeAnim()
                +"\n originTwoLevelIvAdTranslationY " + originTwoLevelIvAdTranslationY
                +"\n originTwoLevelFloatTranslationY " + originTwoLevelFloatTranslationY
                +"\n originOutViewTranslationY " + originOutViewTranslationY
                +"\n originInnerViewTranslationY " + originInnerViewTranslationY
                +"\n mCallBack " + mCallBack
                +"\n======================================");
        mTwoLevelIvAd.setTranslationY(originTwoLevelIvAdTranslationY);
        mTwoLevelFloatHeader.setTranslationY(originTwoLevelFloatTranslationY);
        if (null != mCallBack) {
            mCallBack.setOutViewTranslationY(originOutViewTranslationY);
            mCallBack.setInnerViewTranslationY(originInnerViewTranslationY);
        }
    }


    private void translationY(View view, float bY) {
        PolyEyeTool.translationY(view, bY);
    }

    private void setAlpha(View view, float alpha) {
        PolyEyeTool.setAlpha(view, alpha);
    }

    private void setClickable(View view, boolean clickable) {
        PolyEyeTool.setClickable(view, clickable);
    }

    /**
     * Inner view: true for a translation above the trigger and at most the top border. Outer view:
     * compares absolute values. With a 177 px tab bar and an arrow distance of 100 the trigger is
     * −127; a release at −150 (150 ≤ 177) returns true, while −100 is taken by needDampBack first.
     */
    private boolean autoTransAnim(int what, float lowLimit, float triggerLimit, float animStart) {
        boolean result = false;

        if (isInnerView(what)) {
            if (animStart > triggerLimit && animStart <= lowLimit) {
                result = true;
            }
        } else if (isOutView(what)) {
            if (Math.abs(animStart) >= triggerLimit && Math.abs(animStart) <= Math.abs(lowLimit)) {
                result = true;
            }
        }
        return result;
    }

    private boolean isOutView(int what) {
        return what == PolyEyesFrameLayout.OUTER_VIEW_MAIN_TABS_VIEW;
    }

    private boolean isInnerView(int what) {
        return what == PolyEyesFrameLayout.INNER_VIEW_BK_SHELF_VIEW;
    }

    /**
     * Inner view: true between the bottom border and the trigger, both included. Outer view: true
     * when the absolute translation lies between the first limit and the absolute trigger, up to
     * 127 px in the example above.
     */
    private boolean needDampBack(int what, float dampIfSmallThanLimit, float dampIfLargerThanLimit,
                                 float animStart) {
        boolean result = false;
        if (isInnerView(what)) {
            if (animStart >= dampIfSmallThanLimit && animStart <= dampIfLargerThanLimit) {
                result = true;
            }
        } else if (isOutView(what)) {
            if (Math.abs(animStart) >= dampIfSmallThanLimit
                    && Math.abs(animStart) <= Math.abs(dampIfLargerThanLimit)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Busy during any transient state or while either animator set is running.
     */
    public boolean animIsRuning() {

        return (mCurState == PULL_TO_REFRESH
                || mCurState == BACK_TO_FIRST_LEVEL
                || mCurState == RELEASE_TO_TWO_LEVEL
                || isSecAnimatorSetRunning()
                || isFirstAnimatorSetRunning());
    }

    /**
     * Runs once from the first draw: only on the first shelf entry, and an account change just
     * resets the account status with no animation.
     */
    public void autoToFirstLevelFromTwoLevel() {
        if (!PolyEyeTool.isFirstEnterBookShelf()) {
            return;
        }
        if (isAccountChange()) {
            resetAccountStatus();
        } else {
            autoTwoLevelToFirstLevel();
        }
    }

    /**
     * Starts the return to the shelf when auto animation is supported or a back press asked for
     * it. Ad and header are made visible and TwoLevelLoading transparent first, so they show
     * during the rise.
     */
    public void autoTwoLevelToFirstLevel() {
        if (isSupportAutoPolyEyeAnim() || isBackPress()) {//自动展示一级界面 动画
            float topBorder = getMaxSlideHeight(true);
            float animateStartY = mTwoLevelIvAd.getTranslationY();

            //初始状态
            mTwoLevelIvAd.setVisibility(View.VISIBLE);
            mTwoLevelFloatHeader.setVisibility(View.VISIBLE);
            mTwoLevelLoad.setAlpha(0);

            animateShowFirstLevel(true, topBorder, animateStartY);
        }
    }


    /**
     * Auto animation needs params with both floor and opening picture bytes, no ad already entered
     * and no screen timeout.
     */
    private boolean isSupportAutoPolyEyeAnim() {
        return eyeOpenParams != null
                && !eyeOpenParams.isAreadyEnterAd
                && eyeOpenParams.secFloorPic != null
                && eyeOpenParams.openScreenPic != null
                && !eyeOpenParams.screenTimeOut;
    }

    public boolean isBackPress() {
        return mBackPress;
    }

    public void setBackPress(boolean backPress) {
        mBackPress = backPress;
    }

    /**
     * Decodes picture bytes, picks the lower picture by launch type, fills the ad image and header
     * picture for the known marks, and starts a resolved local video when allowed. Null params or
     * an empty mark return before anything changes. canPlayVideo reads the eyeOpenParams field, so
     * that field must already hold this object, as updatePolyEyesData ensures.
     */
    public void bindData(EyeOpenParams eyeOpenParams) {
        if (eyeOpenParams == null) {
            return;
        }
        mMark = eyeOpenParams.mark;
        if (TextUtils.isEmpty(mMark)) {
            return;
        }

        byte[] secFloorPic = eyeOpenParams.secFloorPic;
        byte[] openPic = eyeOpenParams.openScreenPic;
        byte[] downPic = eyeOpenParams.downPic;

        // Decoded bitmaps are stored back into the params for drawFirstFrame; decodeByteArray
        // returns null for data it cannot decode.
        if (secFloorPic != null) {
            eyeOpenParams.secFloorBp = BitmapFactory.decodeByteArray(secFloorPic, 0, secFloorPic.length);
        }
        if (openPic != null) {
            eyeOpenParams.openScreenBp = BitmapFactory.decodeByteArray(openPic, 0, openPic.length);
        }
        String downUrl = eyeOpenParams.downUrl;
        String openUrl = eyeOpenParams.openScreenPicUrl;
        String secFloorUrl = eyeOpenParams.secFloorPicUrl;
        String videoUrl = eyeOpenParams.secFloorVideoUrl;
        String cacheVideoMatrial = eyeOpenParams.localVideoCache;
        String fromLogo = eyeOpenParams.fromLogo;
        mFrom = eyeOpenParams.from;

        boolean isHotLaunch = eyeOpenParams.hotLaunch;

        // A hot launch shows downPic or downUrl and registers this as updater, so updateSecFloor
        // can store newer bytes; otherwise the opening picture is reused with no updater.
        byte[] downBytes = isHotLaunch ? downPic : openPic;
        String downPicUrl = isHotLaunch ? downUrl : openUrl;
        IUpdateTwoLevelAdPicBytes iUpdatePolyEyesPicBytes = isHotLaunch ? this : null;

        // All four marks fill the same two images; 5-4 and 5-5 also keep the video URL and local
        // cache path. Any other mark leaves both images as they were.
        if (mMark.equals("5-3")) {
            setImageView(mTwoLevelIvAd, downBytes, downPicUrl, iUpdatePolyEyesPicBytes); //下层的 开屏画面

            //上层显示
            setImageView(mTwoLevelFloatHeader.mHeaderIv, secFloorPic, secFloorUrl);

        } else if (mMark.equals("5-4")) {
            setImageView(mTwoLevelIvAd, downBytes, downPicUrl, iUpdatePolyEyesPicBytes); //下层的 开屏画面

            //上层显示
            setImageView(mTwoLevelFloatHeader.mHeaderIv, secFloorPic, secFloorUrl);
            setVideoUrl(videoUrl);
            setVideoLocalUrl(cacheVideoMatrial);
        } else if (mMark.equals("5-5")) {
            setImageView(mTwoLevelIvAd, downBytes, downPicUrl, iUpdatePolyEyesPicBytes); //下层的 开屏画面

            //上层显示
            setImageView(mTwoLevelFloatHeader.mHeaderIv, secFloorPic, secFloorUrl);
            setVideoUrl(videoUrl);
            setVideoLocalUrl(cacheVideoMatrial);
        } else if (mMark.equals("5-6")) {
            setImageView(mTwoLevelIvAd, downBytes, downPicUrl, iUpdatePolyEyesPicBytes); //下层的 开屏画面

            //上层显示
            setImageView(mTwoLevelFloatHeader.mHeaderIv, secFloorPic, secFloorUrl);
        }
        setViewVisibility(mTwoLevelFloatHeader.mHeaderIv, View.VISIBLE);
        setViewVisibility(mTwoLevelFloatHeader.mVideoViewContainer, View.VISIBLE);

        // canPlay is true only when the resolved URL is non-empty and differs from the remote URL,
        // so the remote address itself never counts as playable.
        String playUrl = PolyEyeTool.getCachedVideoUrl(getVideoLocalUrl(), getVideoUrl());
        eyeOpenParams.playUrl = playUrl;
        eyeOpenParams.canPlay = !TextUtils.isEmpty(playUrl) && !playUrl.equals(getVideoUrl());
        if (canPlayVideo()) {
            initVideo(mTwoLevelFloatHeader.mVideoView, eyeOpenParams.playUrl);
        }
    }

    private boolean isFirstAnimatorSetRunning() {
        return mFirstAnimatorSet != null && mFirstAnimatorSet.isRunning();
    }

    private boolean isSecAnimatorSetRunning() {
        return mSecAnimatorSet != null && mSecAnimatorSet.isRunning();
    }

    private boolean isCloseClickable() {
        return mIvClose != null && mIvClose.isClickable();
    }

    /**
     * Three outcomes. A tap on a clickable close button stops the video, hides the header picture
     * and video container and ends the first-level set. A call without a tap in TWO_LEVEL, with
     * the button clickable or a reset requested, marks a back press and animates back without
     * delays. Anything else snaps the layers to their rest offsets.
     */
    public void handleCloseBtn(boolean isClickCloseArea, boolean isNeedResetTranslationY) {
        LOG.E("bk_polyEyeTouchEvent", "\n handleCloseBtn: "
                +"\n======================================"
                +"\n isCloseClickable: " + isCloseClickable()
                +"\n mCurState: " + mCurState
                +"\n isFirstAnimatorSetRunning: " + isFirstAnimatorSetRunning()
                +"\n======================================");
        if (isClickCloseArea) {
            if (isCloseClickable()) {
                if (mTwoLevelFloatHeader != null) {
                    if (canPlayVideo() && PolyEyeTool.videoIsPlaying(mTwoLevelFloatHeader.mVideoView)) {
                        releaseVideo(mTwoLevelFloatHeader.mVideoView);
                    }
                    setViewVisibility(mTwoLevelFloatHeader.mHeaderIv, View.INVISIBLE);
                    setViewVisibility(mTwoLevelFloatHeader.mVideoViewContainer, View.INVISIBLE);
                }
                if (mFirstAnimatorSet != null) {
                    // If the set is running, end() jumps both steps to their final values and
                    // fires the set's end listener, which restores IDLE.
                    mFirstAnimatorSet.end();
                }
            }
        } else if ((isCloseClickable() || isNeedResetTranslationY) && mCurState == TWO_LEVEL) {
            setBackPress(true);
            autoTwoLevelToFirstLevel();
        } else {
            resetTranslationY();
        }
    }

    /**
     * True when the point falls on the header or on the ad image, as judged by PolyEyeTool.
     */
    public boolean isTouchPointInTwoLevel(int x, int y) {
        return (isTouchPointInView(mTwoLevelFloatHeader, x, y) || isTouchPointInView(mTwoLevelIvAd, x, y));
    }

    private boolean isTouchPointInView(View view, int x, int y) {
        return PolyEyeTool.isTouchPointInView(view, x, y);
    }

    /**
     * isShowSecFloor decides whether the click counts for the floor or for the full ad.
     */
    public void handleClickEvent(int x, int y) {
        if (isShowSecFloor) {
            clickSecFloorEvent();
        } else {
            clickAdEvent();
        }
    }

    /**
     * The four event helpers each pair a PolyEyeTool event code with the matching report, using
     * the UUID, source and mark from the last bind.
     */
    private void clickAdEvent() {
        PolyEyeTool.handleEvent(getUUID(), 3);
        PolyEyeTool.reportPolyEyesFullBIClick(getFrom(), getMark());
    }

    private void showAdEvent() {
        PolyEyeTool.handleEvent(getUUID(), 1);
        PolyEyeTool.reportPolyEyesFullBIExpose(getFrom(), getMark());
    }

    private void clickSecFloorEvent() {
        PolyEyeTool.handleEvent(getUUID(), 2);
        PolyEyeTool.reportPolyEyesFloorBIClick(getFrom(), getMark());
    }

    private void showSecFloorEvent() {
        PolyEyeTool.handleEvent(getUUID(), 0);
        PolyEyeTool.reportPolyEyesFloorBIExpose(getFrom(), getMark());
    }

    /**
     * Puts downPic, or downUrl, into the ad image with this as updater; does nothing without
     * params.
     */
    private void initTwoLevelPic() {
        if (null != eyeOpenParams) {
            setImageView(mTwoLevelIvAd, eyeOpenParams.downPic, eyeOpenParams.downUrl, this);
        }
    }

    /**
     * A null view or empty URL leaves the video untouched.
     */
    private void initVideo(IVideoView videoView, String localPlayUrl) {
        if (videoView == null || TextUtils.isEmpty(localPlayUrl)) {
            return;
        }

        if (!TextUtils.isEmpty(localPlayUrl)) {
            videoView.start(localPlayUrl);
        }
    }

    /**
     * The container is also made transparent, so any later reveal starts from alpha 0.
     */
    private void resetTwoLevelHeaders() {
        setViewVisibility(mTwoLevelFloatHeader.mHeaderIv, View.INVISIBLE);
        setViewVisibility(mTwoLevelFloatHeader.mVideoViewContainer, View.INVISIBLE);
        setAlpha(mTwoLevelFloatHeader.mVideoViewContainer, 0);
    }


    /**
     * Snaps every layer to the rest offsets of the current level. In TWO_LEVEL ad and header sit
     * at 0, the outer view at mHeight − mTwoLevelLoadHeight and the inner at mMaxScrollY; in IDLE
     * ad and header wait at −mHeight and both shelf views at 0. In a transient state the stored
     * origin offsets are reused unchanged, with close button and ad visible.
     */
    private void resetTranslationY() {
        boolean isShowTwoLevelAd = isShowTwoLevelAd();
        boolean isShowFirstLevel = isShowFirstLevel();

        //状态栏的颜色
        int statusColor = 0;
        //关闭按钮+二级开屏图show/hide
        int show = View.VISIBLE;
        float alpha = 0;
        if (isShowTwoLevelAd) {
            statusColor = 0;
            show = View.VISIBLE;
            alpha = 0;

            //需显示二级的偏移量
            originTwoLevelIvAdTranslationY = 0;
            originTwoLevelFloatTranslationY = 0;
            originOutViewTranslationY = mHeight - mTwoLevelLoadHeight;
            originInnerViewTranslationY = mMaxScrollY;
        } else if (isShowFirstLevel) {
            statusColor = a_2.a();
            show = View.INVISIBLE;
            alpha = 1f;

            //二级界面和关闭按钮不可见
            originTwoLevelIvAdTranslationY = -mHeight;
            originTwoLevelFloatTranslationY = -mHeight;
            originOutViewTranslationY = 0;
            originInnerViewTranslationY = 0;
        }

        setViewVisibility(mIvClose, show);
        setClickable(mIvClose, show == View.VISIBLE);//clickable要与close的可见性一致
        // Alpha is forced to 1 because the first-level fade can leave the close button fully
        // transparent.
        if (show == View.VISIBLE) {
            setAlpha(mIvClose, 1);
        }
        mTwoLevelIvAd.setVisibility(show);
        mCallBack.changeStatusBarCoverColor(statusColor);
        mTwoLevelLoad.setAlpha(alpha);
        mTwoLevelIvAd.setTranslationY(originTwoLevelIvAdTranslationY);
        mTwoLevelFloatHeader.setTranslationY(originTwoLevelFloatTranslationY);

        if (null != mCallBack) {
            mCallBack.setOutViewTranslationY(originOutViewTranslationY);
            mCallBack.setInnerViewTranslationY(originInnerViewTranslationY);
        }
    }

    /**
     * Zeroed after each set so no offset carries into the next animation.
     */
    private void resetAnimateParams() {
        mMidTabsTranslationYBy = 0;//外层binding obj所需偏移量
        mMidTwoLevelHeaderTyBy = 0;//二级高层所需偏移量
        mMidTwoLevelAdTyBy = 0;//二级低层所需偏移量
        mMidTabsTranslationYEnd = 0;//外层binding obj所需偏移量
        mMidTwoLevelHeaderTyEnd = 0;//二级高层所需偏移量
        mMidTwoLevelAdTyEnd = 0;//二级低层所需偏移量
        mMidInnerTranslationYBy = 0;//内层binding obj所需偏移量
    }

    /**
     * Same visibility and alpha rules as resetTranslationY without moving anything: only IDLE
     * hides the close button and ad and makes TwoLevelLoading opaque; every other state does the
     * opposite.
     */
    private void resetAlpha() {
        boolean isShowTwoLevelAd = isShowTwoLevelAd();
        boolean isShowFirstLevel = isShowFirstLevel();

        int show = View.VISIBLE;
        //状态栏的颜色
        int statusColor = 0;
        float alpha = 0;
        if (!isShowTwoLevelAd && isShowFirstLevel) {
            statusColor = a_2.a();
            show = View.INVISIBLE;
            alpha = 1f;
        }

        setViewVisibility(mIvClose, show);
        setClickable(mIvClose, show == View.VISIBLE);//clickable要与close的可见性一致
        if (show == View.VISIBLE) {
            setAlpha(mIvClose, 1);
        }
        mTwoLevelIvAd.setVisibility(show);
        mCallBack.changeStatusBarCoverColor(statusColor);
        mTwoLevelLoad.setAlpha(alpha);
    }

    /**
     * @return true 一级界面显示
     */
    private boolean isShowFirstLevel() {
        return mCurState == IDLE;
    }

    /**
     * Changing the state moves no view by itself; the reset methods and handleMove read it
     * afterwards.
     */
    public void setCurState(int state) {
        mCurState = state;
    }


    private void setVideoUrl(String downUrl) {
        mVideoUrl = downUrl;
    }

    private void setVideoLocalUrl(String cacheVMUrl) {
        mVideoLocalUrl = cacheVMUrl;
    }


    private String getVideoUrl() {
        return mVideoUrl;
    }

    private String getVideoLocalUrl() {
        return mVideoLocalUrl;
    }

    public void setImageView(ImageView imageView, byte[] b, String url) {
        PolyEyeTool.setImageView(imageView, b, url, null);
    }

    public void setImageView(ImageView imageView, byte[] b, String url, IUpdateTwoLevelAdPicBytes
            iUpdatePicBytes) {
        PolyEyeTool.setImageView(imageView, b, url, iUpdatePicBytes);
    }

    public void setViewVisibility(View pic, int visibility) {
            PolyEyeTool.setViewVisibility(pic, visibility);
    }

    public void playVideo(IVideoView videoView) {
        PolyEyeTool.playVideo(videoView);
    }

    public void pauseVideo(IVideoView videoView) {
        PolyEyeTool.pauseVideo(videoView);
    }

    public void releaseVideo(IVideoView videoView) {
        PolyEyeTool.releaseVideo(videoView);
    }

    public String getFrom() {
        return mFrom;
    }

    public String getMark() {
        return mMark;
    }

    /**
     * Null when no params are bound, so the event helpers then pass a null UUID.
     */
    public String getUUID() {
        return eyeOpenParams == null ? null : eyeOpenParams.uuid;
    }

    /**
     * Rebuilds eyeOpenParams from the launch Bundle. Without a bundle, or with polyEyeSupport
     * false, the params become null and nothing is bound. String keys default to empty strings
     * except polyEyeUUID and polyInterval, which may be null; the field is assigned before
     * bindData because bindData's video check reads it.
     */
    public void updatePolyEyesData(Bundle bundle) {
        EyeOpenParams eyeOpenParams = null;
        LOG.E("bk_polyEye", " updatePolyEyesData   1."
                + ": \n======================================"
                +"\n bundle: " + (bundle != null)
                +"\n======================================");

        if (bundle != null) {
            boolean isSupportPolyEye = bundle.getBoolean("polyEyeSupport");
            LOG.E("bk_polyEye", " updatePolyEyesData   2."
                    + ": \n======================================"
                    +"\n isSupportPolyEye: " + isSupportPolyEye
                    +"\n hotLaunch: " + bundle.getBoolean("launchMode")
                    +"\n======================================");

            if (isSupportPolyEye) {
                eyeOpenParams = new EyeOpenParams();
                eyeOpenParams.openScreenPicUrl = bundle.getString("openScreenPicUrl", "");
                eyeOpenParams.openScreenPic = bundle.getByteArray("openPic");
                eyeOpenParams.secFloorPicUrl = bundle.getString("secFloorPicUrl", "");
                eyeOpenParams.secFloorVideoUrl = bundle.getString("secFloorVideoUrl", "");
                eyeOpenParams.downUrl = bundle.getString("downUrl", "");
                eyeOpenParams.mark = bundle.getString("mark", "");
                eyeOpenParams.secFloorPic = bundle.getByteArray("secFloorPic");
                eyeOpenParams.downPic = bundle.getByteArray("downPic");
                eyeOpenParams.floatTime = bundle.getString("floatTime", "");
                eyeOpenParams.from = bundle.getString("from", "");
                eyeOpenParams.localVideoCache = bundle.getString("cacheVideoMatrial", "");
                eyeOpenParams.uuid = bundle.getString("polyEyeUUID", null);
                // launchMode true counts as a hot launch, which makes bindData show downPic as the
                // lower picture.
                eyeOpenParams.hotLaunch = bundle.getBoolean("launchMode");
                eyeOpenParams.secFloorInterval = bundle.getString("polyInterval");
                eyeOpenParams.isAreadyEnterAd = bundle.getBoolean("polyEnterAd", false);
                eyeOpenParams.screenTimeOut = bundle.getBoolean("polyScreenTimeOut", false);
                LOG.E("bk_polyEye", " 聚眼开屏相关素材 "
                        + "\n======================================"
                        + "\n isAreadyEnterAd: " + eyeOpenParams.isAreadyEnterAd
                        + "\n openScreenPicUrl: " + eyeOpenParams.openScreenPicUrl
                        + "\n secFloorPicUrl: " + eyeOpenParams.secFloorPicUrl
                        + "\n secFloorVideoUrl: " + eyeOpenParams.secFloorVideoUrl
                        + "\n downUrl: " + eyeOpenParams.downUrl
                        + "\n mark: " + eyeOpenParams.mark
                        + "\n openScreenPic: " + (eyeOpenParams.openScreenPic != null)
                        + "\n secFloorPic: " + (eyeOpenParams.secFloorPic != null)
                        + "\n downPic: " + (eyeOpenParams.downPic != null)
                        + "\n floatTime: " + eyeOpenParams.floatTime
                        + "\n from: " + eyeOpenParams.from
                        + "\n fromLogo: " + eyeOpenParams.fromLogo
                        + "\n localVideoCache: " + eyeOpenParams.localVideoCache
                        + "\n hotLaunch: " + eyeOpenParams.hotLaunch
                        + "\n uuid: " + eyeOpenParams.uuid
                        + "\n secFloorInterval: " + eyeOpenParams.secFloorInterval
                        + "\n isAreadyEnterAd: " + eyeOpenParams.isAreadyEnterAd
                        + "\n screenTimeOut: " + eyeOpenParams.screenTimeOut
                        + "\n======================================");
                this.eyeOpenParams = eyeOpenParams;
                bindData(eyeOpenParams);
            } else {
                this.eyeOpenParams = null;
            }
        } else {
            this.eyeOpenParams = null;
        }
    }


    /**
     * True when downPic bytes are present, either from the bundle or stored later by
     * updateSecFloor.
     */
    public boolean secFloorPicAready() {
        return eyeOpenParams != null && eyeOpenParams.downPic != null;
    }

    /**
     * True when at least secFloorInterval seconds have passed since the last two-level show stored
     * by animateShowTwoLevel; "600" needs 600000 ms. A null or non-numeric interval leaves dis at
     * 0 and so returns true; without params it returns false. Math.abs makes a stored time later
     * than now count by its distance as well.
     */
    public boolean intervalValid() {
        if (eyeOpenParams != null) {
            String inter = eyeOpenParams.secFloorInterval;
            long dis = 0;
            try {
                dis = Long.parseLong(inter) * 1000;//second to millis
            } catch (NumberFormatException e) {
            }
            long lastUpateTime = SPHelperTemp.getInstance().getLong("cy_pp_last_show_ad_pos_bookShelfPolyEye", 0);
            return Math.abs(System.currentTimeMillis() - lastUpateTime) >= dis;
        }
        return false;
    }

    @Override
    public void updateSecFloor(byte[] bytes) {
        if (eyeOpenParams != null)
            eyeOpenParams.downPic = bytes;
    }
}
