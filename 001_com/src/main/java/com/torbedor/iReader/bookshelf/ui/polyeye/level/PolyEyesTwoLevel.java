/*
 * Drives a pull-down "two level" panel on the bookshelf: an ad image and a float header sit above
 * a loading strip, and all of them are moved by translationY in step with an inner and an outer
 * view that a PolyEyesCallBack owns. Touch moves reach handleMove, which either pulls down with a
 * 0.6 damping factor or pushes up, depending on whether mCurState is 3. handleUp then passes
 * borders to doUp, which either damps the views back or starts a PolyEyeAnimator transition to the
 * other level. bindData fills the images and an optional video from EyeOpenParams according to the
 * mark, and initTranslationY places the views either open or hidden above. mCurState is shared by
 * all of these (-1 first level, 3 two level shown, 0 while damping back); init and setCallBack
 * must run before touch handling, because the helpers read mLevelView and mCallBack directly.
 */
package com.torbedor.iReader.bookshelf.ui.polyeye.level;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbedor.iReader.bookshelf.ui.polyeye.EyeOpenParams;
import com.torbedor.iReader.bookshelf.ui.polyeye.IUpdateTwoLevelAdPicBytes;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyesCallBack;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyesFrameLayout;
import com.torbedor.iReader.bookshelf.ui.polyeye.TwoLevelCallBack;
import com.torbedor.iReader.bookshelf.ui.polyeye.TwoLevelFloatHeader;
import com.torbedor.iReader.bookshelf.ui.polyeye.TwoLevelLoading;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.animator.PolyEyeAnimator;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.base.BaseTwoLevel;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.view.PolyEyeLevelView;
import com.torbedor.iReader.module.idriver.video.IVideoView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import zd.a_2;

public class PolyEyesTwoLevel extends BaseTwoLevel<PolyEyeLevelView, PolyEyeAnimator>
        implements TwoLevelCallBack, IUpdateTwoLevelAdPicBytes {

    /**
     * Checked by initTranslationY; while it is false that method stops right after the super call
     * and leaves every translation untouched.
     */
    public boolean mIsFirstInit = true;

    /**
     * Set from outside; handleClickEvent uses it to choose between reporting a sec-floor click and
     * an ad click.
     */
    public boolean isShowSecFloor;

    /**
     * Both rectangles are filled only on initTranslationY's auto-animation path: the full content
     * area, and the header strip at the bottom of the level.
     */
    public RectF mOpenScreenRF;
    public RectF mSecFloorRF;

    public Paint mPaint;

    /**
     * Measured height of the loading view, taken in initTranslationY; subtracting it from the
     * level height gives the outer view offset while the two level is shown.
     */
    public int mTwoLevelLoadHeight;

    /**
     * Supplies the inner and outer view translations; handlePullDown, handlePushUp and doUp
     * dereference it without a null check.
     */
    public PolyEyesCallBack mCallBack;

    /**
     * Resting translations for the ad image, the header, the inner view and the outer view;
     * initTranslationY and resetTranslationY write them and then apply them.
     */
    public float originTwoLevelIvAdTranslationY, originTwoLevelFloatTranslationY, originInnerViewTranslationY,
            originOutViewTranslationY;

    /**
     * mVideoUrl is the remote address and mVideoLocalUrl the cache path; bindData sets both only
     * for marks "5-4" and "5-5".
     */
    public String mVideoUrl, mVideoLocalUrl;

    @Override
    public void updatePolyEyesData(Bundle data) {
        super.updatePolyEyesData(data);
    }

    @Override
    public PolyEyeLevelView getLevelView(Context context, ViewGroup parentView) {
        return new PolyEyeLevelView(context, parentView);
    }

    @Override
    public PolyEyeAnimator getTransitionsAnimator() {
        return new PolyEyeAnimator(this);
    }

    @Override
    public void init(PolyEyeLevelView levelView, PolyEyeAnimator transitionsAnimator) {
        super.init(levelView, transitionsAnimator);
        // -1 marks the first level as showing, which is what isShowFirstLevel tests and what
        // resetTranslationY keys on.
        mCurState = -1;
        mOpenScreenRF = new RectF();
        mSecFloorRF = new RectF();
        // The paint is created here alongside the two RectF instances so it exists before any
        // layout or touch handling.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);

    }

    private ImageView getIvClose() {
        return mLevelView.mIvClose;
    }

    public ImageView geIvClose() {
        return mLevelView.mIvClose;
    }

    public ImageView getAdIv() {
        return mLevelView.mTwoLevelIvAd;
    }

    public View getBottomView() {
        return mLevelView.getBottomView();
    }

    public TwoLevelFloatHeader getLevelHeader() {
        return mLevelView.mTwoLevelFloatHeader;
    }

    public TwoLevelLoading getLoadingView() {
        return mLevelView.mTwoLevelLoad;
    }

    private boolean isCloseClickable() {
        return getIvClose() != null && getIvClose().isClickable();
    }

    private PolyEyesCallBack getPolyEyeCallBack() {
        return mCallBack;
    }

    @Override
    public void onLevelDestroy() {
        // Nulling the animator makes animIsRunning return false from then on.
        if (mAnimator != null) {
            mAnimator.destroy();
            mAnimator = null;
        }
    }

    @Override
    public boolean animIsRunning() {
        // With no animator nothing can be running, for example after onLevelDestroy.
        if (mAnimator == null) {
            return false;
        }
        // States 0, 1 and 2 count as busy even when neither animator set is running; state 0 is
        // the damp-back phase that doUp enters.
        return (mCurState == 0 || mCurState == 2 || mCurState == 1)
                || mAnimator.isSecAnimatorSetRunning() || mAnimator.isFirstAnimatorSetRunning();
    }

    @Override
    public void setCallBack(PolyEyesCallBack callBack) {
        mCallBack = callBack;
        // Remains 0 when there is no callback or the host is not immersive, and in that case
        // neither view is adjusted.
        int statusBarHeight = 0;
        if (mCallBack != null && mCallBack.isImmersive()) {
            statusBarHeight = PluginRely.getStatusBarHeight();
        }
        if (statusBarHeight != 0) {
            // The close button's top margin grows by a quarter of the status bar height, e.g. 96
            // px adds 24; it is added to the current margin, not assigned.
            if (geIvClose() != null) {
                ((FrameLayout.LayoutParams) geIvClose().getLayoutParams()).topMargin += statusBarHeight / 4;
            }
            if (getLoadingView() != null) {
                getLoadingView().changeContentViewHeight(statusBarHeight);
            }
        }
    }

    @Override
    public void bindData(EyeOpenParams data) {
        // A null data object is ignored, and an empty mark also stops binding before any bitmap is
        // decoded.
        if (data != null) {
            if (TextUtils.isEmpty(getMark())) {
                return;
            }

            byte[] twoLevelPic = data.secFloorPic;
            byte[] firstLevelTwoLevelPic = data.openScreenPic;
            byte[] playPic = data.downPic;

            // The decoded bitmaps are stored back on data so later readers can use them without
            // decoding the bytes again.
            if (twoLevelPic != null) {
                data.secFloorBp = BitmapFactory.decodeByteArray(twoLevelPic, 0, twoLevelPic.length);
            }
            if (firstLevelTwoLevelPic != null) {
                data.openScreenBp = BitmapFactory.decodeByteArray(firstLevelTwoLevelPic, 0, firstLevelTwoLevelPic.length);
            }

            String twoLevelPicUrl = data.downUrl;
            String openScreenPicUrl = data.openScreenPicUrl;
            String secFloorPicUrl = data.secFloorPicUrl;
            String playUrl = data.secFloorVideoUrl;
            String localVideoCache = data.localVideoCache;
            String fromLogo = data.fromLogo;

            // On a hot launch the ad image shows downPic from downUrl and this class is passed as
            // the byte-update listener; otherwise it shows openScreenPic from openScreenPicUrl
            // with no listener.
            byte[] deData = data.hotLaunch ? playPic : firstLevelTwoLevelPic;
            String drUrl = data.hotLaunch ? twoLevelPicUrl : openScreenPicUrl;
            PolyEyesTwoLevel eyesCallBack = data.hotLaunch ? this : null;
            // All four known marks set the same two images; "5-4" and "5-5" also record the video
            // addresses, and any other mark leaves the images unset.
            if (getMark().equals("5-3")) {
                setImageView(getAdIv(), deData, drUrl, eyesCallBack);
                setImageView(getLevelHeader().mHeaderIv, twoLevelPic, secFloorPicUrl);
            } else if (getMark().equals("5-4")) {
                setImageView(getAdIv(), deData, drUrl, eyesCallBack);
                setImageView(getLevelHeader().mHeaderIv, twoLevelPic, secFloorPicUrl);
                // Only these two marks fill mVideoUrl and mVideoLocalUrl, so for the others the
                // cached-URL lookup below works with whatever values are already stored.
                setVideoUrl(playUrl);
                setVideoLocalUrl(localVideoCache);
            } else if (getMark().equals("5-5")) {
                setImageView(getAdIv(), deData, drUrl, eyesCallBack);
                setImageView(getLevelHeader().mHeaderIv, twoLevelPic, secFloorPicUrl);
                setVideoUrl(playUrl);
                setVideoLocalUrl(localVideoCache);
            } else if (getMark().equals("5-6")) {
                setImageView(getAdIv(), deData, drUrl, eyesCallBack);
                setImageView(getLevelHeader().mHeaderIv, twoLevelPic, secFloorPicUrl);
            }
            // The header image and the video container are made visible for every mark once data
            // is non-null and the mark is non-empty.
            setViewVisibility(getLevelHeader().mHeaderIv, View.VISIBLE);
            setViewVisibility(getLevelHeader().mVideoViewContainer, View.VISIBLE);

            // 视频地址
            String cachedUrl = PolyEyeTool.getCachedVideoUrl(getVideoLocalUrl(), getVideoUrl());
            // canPlay is true only when PolyEyeTool returns a non-empty address that differs from
            // the remote URL, e.g. a local cache path.
            data.playUrl = cachedUrl;
            data.canPlay = !TextUtils.isEmpty(cachedUrl) && !cachedUrl.equals(getVideoUrl());

            // canPlayVideo reads the eyeOpenParams field, not the data argument, and also requires
            // mark "5-4" or "5-5".
            if (canPlayVideo()) {
                initVideo(getLevelHeader().mVideoView, data.playUrl);
            }

        }
    }

    private String getVideoLocalUrl() {
        return mVideoLocalUrl;
    }

    private void setVideoLocalUrl(String videoUrl) {
        mVideoLocalUrl = videoUrl;
    }

    private String getVideoUrl() {
        return mVideoUrl;
    }

    private void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public void setShowSecFloor(boolean showSecFloor) {
        isShowSecFloor = showSecFloor;
    }

    public boolean isShowSecFloor() {
        return isShowSecFloor;
    }

    @Override
    public void autoToFirstLevelFromTwoLevel() {
        mAnimator.translationAnimator();
    }

    @Override
    public void completeDraw() {
        PolyEyeTool.autoToFirstLevelFromTwoLevel(this);
    }

    @Override
    public void handleCloseBtn(boolean isCloseClick, boolean isAnimationCancel) {
        LOG.E("bk_polyEyeTouchEvent", "\n handleCloseBtn: " +
                "\n======================================" +
                "\n isCloseClickable: " + isCloseClickable() +
                "\n mCurState: " + mCurState +
                "\n isFirstAnimatorSetRunning: " + mAnimator.isFirstAnimatorSetRunning() +
                "\n======================================");
        // A tap on the close icon stops the video if it is playing, hides the header media and
        // ends the first animator set.
        if (isCloseClick) {
            if (isCloseClickable()) {
                if (getLevelHeader() != null) {
                    if (canPlayVideo() && PolyEyeTool.videoIsPlaying(getLevelHeader().mVideoView)) {
                        releaseVideo(getLevelHeader().mVideoView);
                    }
                    setViewVisibility(getLevelHeader().mHeaderIv, View.INVISIBLE);
                    setViewVisibility(getLevelHeader().mVideoViewContainer, View.INVISIBLE);

                }
                // end() jumps the first animator set to its final values instead of leaving it
                // mid-flight.
                if (mAnimator.mFirstAnimatorSet != null) {
                    mAnimator.mFirstAnimatorSet.end();
                }
            }
        } else {
            // 二楼状态
            if ((isCloseClickable() || isAnimationCancel) && mCurState == 3) {
                // Reached only in state 3, with the close button clickable or an animation
                // cancelled; the back-press flag is set before the animator starts returning to
                // the first level.
                setBackPress(true);
                mAnimator.autoTwoLevelToFirstLevel();
            } else {
                // In every other case the views snap to the resting translations for the current
                // state.
                resetTranslationY();
            }

        }
    }

    public boolean isShowTwoLevelAd() {
        return mCurState == 3;
    }

    public boolean isShowFirstLevel() {
        return mCurState == -1;
    }

    private void setClickable(View view, boolean clickable) {
        PolyEyeTool.setClickable(view, clickable);
    }

    public void resetTranslationY() {
        // Only states 3 and -1 change the defaults; any other state keeps the close icon visible,
        // alpha 0 on the loading view, colour 0 and the last stored translations.
        boolean gloabShowPanel = isShowTwoLevelAd();
        float adIvAlpha = 0;
        int iVColor = 0;
        int visibility = View.VISIBLE;
        // Two level shown: ad and header sit at 0, the outer view moves down by level height minus
        // loading height (e.g. 1800 - 200 = 1600) and the inner view by mMaxScrollY.
        if (gloabShowPanel) {
            originTwoLevelIvAdTranslationY = 0;
            originTwoLevelFloatTranslationY = 0;
            originOutViewTranslationY = getLevelMeasureHeight() - mTwoLevelLoadHeight;
            originInnerViewTranslationY = mMaxScrollY;
        } else if (isShowFirstLevel()) {
            originTwoLevelIvAdTranslationY = -getLevelMeasureHeight();
            originTwoLevelFloatTranslationY = -getLevelMeasureHeight();
            originOutViewTranslationY = 0;
            originInnerViewTranslationY = 0;
            adIvAlpha = 1;
            visibility = View.INVISIBLE;
            // The colour from a_2.a() is passed to changeStatusBarCoverColor below; it is 0 for
            // the other states.
            iVColor = a_2.a();
        }
        // The close icon is clickable exactly when it is visible, and it is forced back to full
        // alpha when shown.
        setViewVisibility(getIvClose(), visibility);
        setClickable(getIvClose(), visibility == View.VISIBLE);
        if (visibility == View.VISIBLE) {
            setAlpha(getIvClose(), 1);
        }

        getAdIv().setVisibility(visibility);
        // This call is made before the null check on the callback further down.
        getPolyEyeCallBack().changeStatusBarCoverColor(iVColor);
        getLoadingView().setAlpha(adIvAlpha);
        getAdIv().setTranslationY(originTwoLevelIvAdTranslationY);
        getLevelHeader().setTranslationY(originTwoLevelFloatTranslationY);
        if (getPolyEyeCallBack() != null) {
            getPolyEyeCallBack().setOutViewTranslationY(originOutViewTranslationY);
            getPolyEyeCallBack().setInnerViewTranslationY(originInnerViewTranslationY);
        }
    }

    /**
     * Set from the loading view's measured height; it bounds how far the inner view travels, and
     * getTwoLevelLoadingTopBorder adds it to the bottom border.
     */
    public int mMaxScrollY;

    @Override
    public void initTranslationY(int contentViewHeight) {
        super.initTranslationY(contentViewHeight);
        // The super call always runs, but the measurements and translations below are applied only
        // while mIsFirstInit is true.
        if (!mIsFirstInit) {
            return;
        }
        // Both values read the same measured height, so mMaxScrollY equals mTwoLevelLoadHeight at
        // this point.
        mMaxScrollY = getLoadingView().getMeasuredHeight();
        mTwoLevelLoadHeight = getLoadingView().getMeasuredHeight();
        // Starts with the two level already open only when auto animation is supported, the
        // bookshelf is entered for the first time and the account has not changed.
        if (isSupportAutoPolyEyeAnim() && PolyEyeTool.isFirstEnterBookShelf() && !isAccountChange()) { // 多眼视界
            originTwoLevelIvAdTranslationY = 0;
            originTwoLevelFloatTranslationY = 0;
            originOutViewTranslationY = mLevelMeasureHeight - mTwoLevelLoadHeight;
            originInnerViewTranslationY = mMaxScrollY;
            // Open-screen area covers the full content width and height; the sec-floor area is the
            // header's height at the bottom of the level.
            mOpenScreenRF.set(0, 0, getLoadingView().getMeasuredWidth(), contentViewHeight);
            mSecFloorRF.set(0, mLevelMeasureHeight - getLevelHeader().getMeasuredHeight(),
                    getLoadingView().getMeasuredWidth(), mLevelMeasureHeight);
        } else {
            // Otherwise the ad and header wait one level height above, the header media is hidden,
            // and the ad image is loaded from downPic.
            originTwoLevelIvAdTranslationY = -mLevelMeasureHeight;
            originTwoLevelFloatTranslationY = -mLevelMeasureHeight;
            originOutViewTranslationY = 0;
            originInnerViewTranslationY = 0;
            resetTwoLevelHeaders();
            initTwoLevelPic();
        }
        // The close icon starts hidden on both paths.
        setViewVisibility(geIvClose(), View.INVISIBLE);
		LOG.E("bk_polyEye", " initTranslationY \n======================================" +
				"\n RootView_measuredHeight: " + contentViewHeight +
				"\n 3.TwoLevelFloatHeader_measuredHeight: " + getLevelHeader().getMeasuredHeight() +
				"\n 2.TwoLevelLoad_measuredHeight: " + getLoadingView().getMeasuredHeight() +
				"\n 1.TwoLevelIvAd_measuredHeight " + getAdIv().getMeasuredHeight() +
				"\n isSupportAutoPolyEyeAnim " + isSupportAutoPolyEyeAnim() +
				"\n originTwoLevelIvAdTranslationY " + originTwoLevelIvAdTranslationY +
				"\n originTwoLevelFloatTranslationY " +originTwoLevelFloatTranslationY +
				"\n originOutViewTranslationY " + originOutViewTranslationY +
                "\n originInnerViewTranslationY " + originInnerViewTranslationY +
                "\n mCallBack " + mCallBack +
                "\n======================================");
        // The stored values are applied to the views here; the inner and outer views move only
        // when a callback is already set.
        getAdIv().setTranslationY(originTwoLevelIvAdTranslationY);
        getLevelHeader().setTranslationY(originTwoLevelFloatTranslationY);
        if (mCallBack != null) {
            mCallBack.setOutViewTranslationY(originOutViewTranslationY);
            mCallBack.setInnerViewTranslationY(originInnerViewTranslationY);
        }
    }

    private void resetTwoLevelHeaders() {
        setViewVisibility(getLevelHeader().mHeaderIv, View.INVISIBLE);
        setViewVisibility(getLevelHeader().mVideoViewContainer, View.INVISIBLE);
        setAlpha(getLevelHeader().mVideoViewContainer, 0);
    }

    public void resetAccountStatus() {
        PolyEyeTool.resetAccountStatus();
    }

    public boolean isAccountChange() {
        return PolyEyeTool.isChangeAccount();
    }

    public void initTwoLevelPic() {
        // Does nothing until eyeOpenParams is set; this class is passed as the listener for
        // picture byte updates.
        EyeOpenParams data = eyeOpenParams;
        if (data != null) {
            byte[] pic = data.downPic;
            String url = data.downUrl;
            setImageView(getAdIv(), pic, url, this);
        }
    }

    public boolean isSupportAutoPolyEyeAnim() {
        // Needs both sec-floor and open-screen bytes, the ad not already entered and no screen
        // time-out; getStartDelay and initTranslationY both depend on it.
        return eyeOpenParams != null && !eyeOpenParams.isAreadyEnterAd && eyeOpenParams.secFloorPic != null
                && eyeOpenParams.openScreenPic != null && !eyeOpenParams.screenTimeOut;
    }

    public boolean canPlayVideo() {
        // Combines the canPlay result of bindData with the mark check, so a mark other than "5-4"
        // or "5-5" never plays video.
        return eyeOpenParams != null && eyeOpenParams.canPlay
                && ("5-4".equals(eyeOpenParams.mark)
                || "5-5".equals(eyeOpenParams.mark));
    }

    private float getTwoLevelLoadTranslationY() {
        return mCallBack.getInnerViewTranslationY();
    }

    private float getTwoLevelLoadingBottomBorder() {
        return mCallBack.getInnerViewBottomBorder();
    }

    private void setTwoLevelLoadTranslationY(float dampDistance) {
        mCallBack.setInnerViewTranslationY(dampDistance);
    }

    private void linkageFirstLevel(float deltaY) {
        mCallBack.setOutViewTranslationY(mCallBack.getOutViewTranslationY() + deltaY);
    }

    private void linkageTwoLevel(float deltaY) {
        getAdIv().setTranslationY(getAdIv().getTranslationY() + deltaY);
        getLevelHeader().setTranslationY(getLevelHeader().getTranslationY() + deltaY);
    }

    public float getMaxSlideHeight(boolean isSecondFloor) {
        // When pushing up from the second floor the ad may rise to minus the main tab bar height,
        // e.g. -150; the true branch gives 0.
        return isSecondFloor ? 0 : -BaseTwoLevel.sMainTabBarHeight;
    }

    private void clickAdEvent() {
        // Event codes passed to handleEvent: 0 show sec floor, 1 show ad, 2 click sec floor, 3
        // click ad.
        PolyEyeTool.handleEvent(getUUID(), 3);
        PolyEyeTool.reportPolyEyesFullBIClick(getFrom(), getMark());
    }

    private void clickSecFloorEvent() {
        PolyEyeTool.handleEvent(getUUID(), 2);
        PolyEyeTool.reportPolyEyesFloorBIClick(getFrom(), getMark());
    }

    public void showAdEvent() {
        PolyEyeTool.handleEvent(getUUID(), 1);
        PolyEyeTool.reportPolyEyesFullBIExpose(getFrom(), getMark());
    }

    public void showSecFloorEvent() {
        PolyEyeTool.handleEvent(getUUID(), 0);
        PolyEyeTool.reportPolyEyesFloorBIExpose(getFrom(), getMark());
    }

    @Override
    public void handleMove(int distenceY) {
        // Any state other than 3 is treated as a pull-down, including the damp-back state 0.
        if (!isShowTwoLevelAd()) {
            handlePullDown(distenceY);
        } else {
            handlePushUp(distenceY);
        }
    }

    @Override
    public void handleUp() {
        float deltaY = 0;
        float topBorder, bottomBorder, arrowRotateTop, translationY, toY, dampBackY;
        int viewType;
        LOG.E("bk_polyEyeTouchEvent", " handleUp " + mCurState);
        // Pull-down release measures the inner view between its bottom border and the top border,
        // and an animation past the threshold lands the ad at minus the level height.
        if (!isShowTwoLevelAd()) {
            topBorder = getTwoLevelLoadingTopBorder();
            bottomBorder = getTwoLevelLoadingBottomBorder();
            // The rotate threshold lies half the arrow sliding distance below the top border, e.g.
            // top 300 and distance 100 give 250.
            arrowRotateTop = topBorder - TwoLevelLoading.sArrowSlidingDistance * 1.0f / 2;
            translationY = getTwoLevelLoadTranslationY();
            toY = -mLevelMeasureHeight;
            viewType = 0;
            dampBackY = bottomBorder;
        } else {
            // Push-up release measures the ad's translation between 0 and minus the tab bar
            // height, and the outer view damps back to level height minus mMaxScrollY.
            topBorder = getMaxSlideHeight(false);
            bottomBorder = deltaY;
            arrowRotateTop = topBorder + TwoLevelLoading.sArrowSlidingDistance * 1.0f / 2;
            translationY = getAdIv().getTranslationY();
            toY = deltaY;
            viewType = 1;
            dampBackY = mLevelMeasureHeight - mMaxScrollY;
        }
        // doUp receives bottomBorder in its arrowSlideTop parameter.
        doUp(viewType, topBorder, bottomBorder, arrowRotateTop, translationY, toY, dampBackY);
    }

    private float getTwoLevelLoadingTopBorder() {
        return getTwoLevelLoadingBottomBorder() + mMaxScrollY;
    }

    private void rotateArrow(float degrees) {
        getLoadingView().rotateArrow(degrees);
    }

    /**
     * 处理下滑的情况
     */
    private void handlePullDown(int deltaY) {
        // The top border is always mMaxScrollY above the bottom border, so the inner view travels
        // exactly the loading view's height.
        float tempViewTranslationY = getTwoLevelLoadTranslationY();
        float bottomBorder = getTwoLevelLoadingBottomBorder();
        float topBorder = getTwoLevelLoadingTopBorder();

        // Shortens a step that would cross the top, e.g. translation 280, top 300 and delta 50
        // become 20.
        deltaY = checkDownDeltaY(tempViewTranslationY, deltaY, bottomBorder, topBorder);
        // Views move at 60% of the finger distance, e.g. a 20 px step moves them 12 px.
        float dampDistance = deltaY * 0.6f;
        tempViewTranslationY += dampDistance;

        // Arrow points down until within one sliding distance of the top, and flips to 180 degrees
        // in the upper half of that distance only while moving down.
        float arrowDownTop = topBorder - TwoLevelLoading.sArrowSlidingDistance;
        float arrowRotateTop = topBorder - TwoLevelLoading.sArrowSlidingDistance * 1.0f / 2;
        if (tempViewTranslationY <= arrowDownTop) {
            rotateArrow(0);
        }
        if (tempViewTranslationY >= arrowRotateTop
                && tempViewTranslationY <= topBorder
                && deltaY > 0) {
            rotateArrow(180);
        }
		LOG.E("bk_polyEyeTouchEvent", " touch: " +
				"\n======================================" +
				"\n deltaY: " + deltaY +
				"\n topBorder: " + topBorder +
				"\n translationY: " + tempViewTranslationY +
				"\n bottomBorder: " + bottomBorder +
				"\n======================================");
        // Final clamp keeps the inner view between the bottom and top borders, depending on
        // direction.
        if (deltaY < 0) {
            tempViewTranslationY = tempViewTranslationY < bottomBorder ? bottomBorder : tempViewTranslationY;
        } else {
            tempViewTranslationY = tempViewTranslationY > topBorder ? topBorder : tempViewTranslationY;
        }
        setTwoLevelLoadTranslationY(tempViewTranslationY);
        // The ad and header shift by the unclamped damped distance, while the inner view gets the
        // clamped position.
        linkageTwoLevel(dampDistance);
    }

    /**
     * 处理上滑的情况
     */
    private void handlePushUp(int deltaY) {
        // The ad image's translation is the reference; the header is given the same absolute value
        // below.
        float tempViewTranslationY = getAdIv().getTranslationY();
        float topBorder = getMaxSlideHeight(false);
        float bottomBorder = 0;
        // Shortens a step that would cross 0 from below, e.g. -30 with delta 50 becomes 30, giving
        // a damped move of 18 to -12.
        deltaY = checkUpDeltaY(tempViewTranslationY, deltaY, topBorder, bottomBorder);
        float dampDistance = deltaY * 0.6f;
        tempViewTranslationY += dampDistance;
        // Clamps between minus the tab bar height when moving up and 0 when moving down.
        if (deltaY < 0) {
            tempViewTranslationY = tempViewTranslationY < getMaxSlideHeight(false) ? getMaxSlideHeight(false)
                    : tempViewTranslationY;
        } else {
            tempViewTranslationY = tempViewTranslationY > 0 ? bottomBorder : tempViewTranslationY;
        }
        getAdIv().setTranslationY(tempViewTranslationY);
        getLevelHeader().setTranslationY(tempViewTranslationY);
        // The outer view follows by the damped distance, not by the clamped position.
        linkageFirstLevel(dampDistance);
    }

    private int checkUpDeltaY(float translationY, int deltaY, float height, float zero) {
        // height is the lower limit and zero the upper limit; a step that would pass either one is
        // cut to end exactly on it.
        float temp = translationY + deltaY;
        if (deltaY > 0) {
            if (translationY < zero && temp > zero) {
                deltaY = (int) (zero - translationY);
            }
        } else {
            if (translationY > height && temp < height) {
                deltaY = (int) (height - translationY);
            }
        }
        return deltaY;
    }

    private int checkDownDeltaY(float translationY, int deltaY, float height, float zero) {
        float temp = translationY + deltaY;
        if (deltaY > 0) {
            // Same clipping as checkUpDeltaY but on absolute translations; when moving up it cuts
            // only while the translation's absolute value is above the lower limit.
            if (Math.abs(translationY) < zero && temp > zero) {
                deltaY = (int) (zero - Math.abs(translationY));
            }
        } else {
            if (Math.abs(translationY) > height && temp < height) {
                deltaY = (int) (height - Math.abs(translationY));
            }
        }
        return deltaY;
    }

    private void doUp(int viewType, float topBorder, float arrowSlideTop, float arrowRotateTop, float translationY, float toY, float dampBackY) {
		LOG.E("bk_polyEyeTouchEvent", " handleLoadUp: " +
				"\n======================================" +
				"\n translationY: " + translationY +
				"\n bottomBorder: " + arrowSlideTop +
				"\n arrowRotateTop: " + arrowRotateTop +
				"\n topBorder: " + topBorder +
				"\n needDampBack: " + needDampBack(viewType, arrowSlideTop, arrowRotateTop, translationY) +
				"\n autoTransAnim: " + autoTransAnim(viewType, topBorder, arrowRotateTop, translationY) +
                "\n======================================");
        // Releases below the rotate threshold spring back; state 0 keeps animIsRunning true until
        // the callback's Runnable sets -1 or 3.
        if (needDampBack(viewType, arrowSlideTop, arrowRotateTop, translationY)) {// 阻尼效果
            mCurState = 0;
            // The Runnable fixes the final state: the inner view returns to the first level (-1)
            // and the outer view stays on the two level (3).
            mCallBack.dampBack(viewType, translationY, dampBackY, new Runnable() {
                @Override
                public void run() {
                    if (isInnerView(viewType)) {
                        mCurState = -1;
                    } else if (isOutView(viewType)) {
                        mCurState = 3;
                    }
                }
            });
            // Header and ad are damped to toY alongside the callback's views.
            dampBack(getLevelHeader(), getLevelHeader().getTranslationY(), toY);
            dampBack(getAdIv(), getAdIv().getTranslationY(), toY);
        } else if (autoTransAnim(viewType, topBorder, arrowRotateTop, translationY)) {
            // Past the threshold the views animate to the other level instead.
            if (isInnerView(viewType)) {
                animateShowTwoLevel(topBorder, translationY);
            } else if (isOutView(viewType)) {
                animateShowFirstLevel(false, topBorder, translationY);
            }
        }
    }

    private boolean isInnerView(int viewType) {
        return viewType == PolyEyesFrameLayout.INNER_VIEW_BK_SHELF_VIEW;
    }

    private boolean isOutView(int viewType) {
        return viewType == PolyEyesFrameLayout.OUTER_VIEW_MAIN_TABS_VIEW;
    }

    private boolean needDampBack(int viewType, float arrowSlideTop, float arrowRotateTop, float translationY) {
        // Inner view: a release between the bottom border and the rotate threshold, e.g. 200 with
        // threshold 250, damps back.
        if (isInnerView(viewType)) {
            return translationY >= arrowSlideTop && translationY <= arrowRotateTop;
        } else if (isOutView(viewType)) {
            // Outer view compares absolute values, e.g. tab bar 150 and distance 100 give a rotate
            // threshold of -100, so |t| up to 100 damps back.
            return Math.abs(translationY) >= arrowSlideTop && Math.abs(translationY) <= Math.abs(arrowRotateTop);
        }
        return false;
    }

    private boolean autoTransAnim(int viewType, float topBorder, float arrowRotateTop, float translationY) {
        if (isInnerView(viewType)) {
            // Inner view: above the rotate threshold up to the top, e.g. 260 with threshold 250,
            // animates to the two level.
            return translationY > arrowRotateTop && translationY <= topBorder;
        } else if (isOutView(viewType)) {
            // The absolute value is never below the negative threshold, so for the outer view this
            // is limited by |topBorder|; because doUp checks damping first, e.g. -120 animates to
            // the first level.
            return Math.abs(translationY) >= arrowRotateTop && Math.abs(translationY) <= Math.abs(topBorder);
        }
        return false;
    }

    private void dampBack(View target, float from, float to) {
        PolyEyeTool.dampBack(target, from, to);
    }

    private void animateShowFirstLevel(boolean isTop, float startY, float endY) {
        mAnimator.animateShowFirstLevel(isTop, startY, endY);
    }

    private void animateShowTwoLevel(float startY, float endY) {
        mAnimator.animateShowTwoLevel(startY, endY);
    }

    @Override
    public boolean isTouchPointInTwoLevel(int pointX, int pointY) {
        // A touch counts as inside the two level if it hits either the header or the ad image.
        return isTouchPointInView(getLevelHeader(), pointX, pointY)
                || isTouchPointInView(getAdIv(), pointX, pointY);
    }

    private boolean isTouchPointInView(View view, int pointX, int pointY) {
        return PolyEyeTool.isTouchPointInView(view, pointX, pointY);
    }

    @Override
    public boolean isClickCloseArea(int pointX, int pointY) {
        boolean isClickCloseArea = false;
        if (getIvClose() != null) {
			LOG.E("bk_polyEyeTouchEvent", "\n isClickCloseArea: " +
					"\n======================================" +
					"\n pointX: " + pointX +
					"\n pointY: " + pointY +
					"\n top: " + getIvClose().getTop() +
					"\n bottom: " + getIvClose().getBottom() +
					"\n left: " + getIvClose().getLeft() +
					"\n right: " + getIvClose().getRight() +
                    "\n======================================");
            // Inclusive bounds test using the close icon's left, top, right and bottom; the point
            // must be in the same coordinates as these values.
            isClickCloseArea = pointX >= getIvClose().getLeft() && pointX <= getIvClose().getRight()
                    && pointY >= getIvClose().getTop() && pointY <= getIvClose().getBottom();
        }
        return isClickCloseArea;
    }

    @Override
    public void handleClickEvent(int pointX, int pointY) {
        // The touch coordinates are ignored; only the sec-floor flag chooses which click is
        // reported.
        if (isShowSecFloor()) {
            clickSecFloorEvent();
        } else {
            clickAdEvent();
        }
    }

    @Override
    public void updateSecFloor(byte[] data) {

    }

    public long getStartDelay() {
        long delay = 0;
        // floatTime is taken as seconds, e.g. "3" gives 3000 ms; an unparsable value or no auto
        // animation gives 0.
        if (isSupportAutoPolyEyeAnim()) {
            try {
                delay = Long.parseLong(eyeOpenParams.floatTime) * 1000;
            } catch (NumberFormatException e) {
            }
        }
        return delay;
    }

    public boolean secFloorPicAready() {
        // Checks only that the down picture bytes exist, not that they have been decoded.
        return eyeOpenParams != null && eyeOpenParams.downPic != null;
    }

    public int getTwoLevelFloatHeaderHeight() {
        return getLevelHeader().getMeasuredHeight();
    }

    public TwoLevelLoading getTwoLevelLoad(Context context) {
        // Returns null until a level view exists.
        if (mLevelView == null) {
            return null;
        }
        return mLevelView.getTwoLevelLoad(context);
    }

    public void playVideo(IVideoView videoView) {
        PolyEyeTool.playVideo(videoView);
    }

    public void releaseVideo(IVideoView videoView) {
        PolyEyeTool.releaseVideo(videoView);
    }

    private void initVideo(IVideoView videoView, String url) {
        // Starts playback only for a non-null view and a non-empty address.
        if (videoView != null && !TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(url)) {
                videoView.start(url);
            }
        }
    }
}
