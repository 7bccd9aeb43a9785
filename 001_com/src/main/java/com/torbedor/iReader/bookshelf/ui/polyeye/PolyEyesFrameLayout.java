/*
 * Hosts a bookshelf inner view and a main-tabs outer view, and routes touches between the outer
 * view and a pull-down two-level panel (TwoLevel). dispatchTouchEvent follows each gesture.
 * Vertical drags past the touch slop move the panel while pull-down or push-up is allowed, and the
 * outer view receives a cancel. Taps inside the panel become clicks or close actions, and other
 * events go to the outer view. The panel gets this layout through setCallBack, and the callback
 * methods read and set the two views' translations, run damp-back animations and switch the
 * status-bar cover. The translation and status methods use the views without null checks, so
 * setInnerView and setOutViewGroup must be called first.
 */
package com.torbedor.iReader.bookshelf.ui.polyeye;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import y8.h0_2;

import zd.a_2;

public class PolyEyesFrameLayout extends FrameLayout implements PolyEyesCallBack, OnPolyEyeMidAnimateListener, h0_2 {

    /**
     * Type codes for dampBack(int, ...): 0 animates the bookshelf view and 1 animates the
     * main-tabs view.
     */
    public static int INNER_VIEW_BK_SHELF_VIEW = 0;
    public static int OUTER_VIEW_MAIN_TABS_VIEW = 1;
    public FrameLayout mBkSelfView;
    public NightAnimateMainTabFrameLayout mMainTabGroupView;
    public OnSupportPolyEyeListener mOnSupportPolyEyeListener;
    public int mStatusBarCoverColor;
    /**
     * Distance in pixels that the vertical movement from the down point must exceed before the
     * gesture counts as a drag.
     */
    public int mTouchSlop;
    public boolean isTransparentStatusBarAble;
    public ITouchEvent iTouchEvent;
    public boolean isSupportPolyEyes;
    /**
     * Gesture start in view-local coordinates; mLastX and mLastY hold the previous event's
     * position so each move yields a per-event delta.
     */
    public int mDownX;
    public int mDownY;
    public boolean mIsDraging;
    public int mLastX;
    public int mLastY;
    public TwoLevel mTwoLevelVG;
    /**
     * Set when a down lands inside the panel; cleared once a drag starts or the tap is resolved on
     * up.
     */
    public boolean mIsOnClicking;
    /**
     * Stays true until a down is seen, so a move that arrives without a prior down can seed the
     * start and last positions itself.
     */
    public boolean noDownEvent = true;

    public PolyEyesFrameLayout(Context context) {
        this(context, null);
    }

    public PolyEyesFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PolyEyesFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void dampBack(View innerView, float start, float end, Runnable animationEndCallBack) {
        PolyEyeTool.dampBack(innerView, start, end, animationEndCallBack);
    }

    /**
     * All three conditions must hold; a missing ITouchEvent or panel means pulling down is never
     * allowed.
     */
    private boolean canPullDown() {
        if (iTouchEvent == null || mTwoLevelVG == null) {
            return false;
        }

        LOG.D("bk_polyEyeTouchEvent", "\n canPullDown \n canPullDown " + iTouchEvent.canPullDown() + "\n intervalValid "
                + mTwoLevelVG.intervalValid() + "\n secFloorPicAready " + mTwoLevelVG.secFloorPicAready());
        return iTouchEvent.canPullDown() && mTwoLevelVG.intervalValid() && mTwoLevelVG.secFloorPicAready();
    }

    private void dispatchTouchEvent2OutView(MotionEvent ev) {
        if (mMainTabGroupView != null) {
            mMainTabGroupView.dispatchTouchEvent(ev);
        }
    }

    private String getUUID() {
        if (mTwoLevelVG == null)
            return null;

        return mTwoLevelVG.getUUID();
    }

    private void handleClickEvent(int rawX, int rawY) {
        if (mTwoLevelVG == null)
            return;

        // When yd.h0_2.f() is true, the tip_net_error toast is shown and the panel gets no click.
        if (yd.h0_2.f()) {
            PluginRely.showToast(R.string.tip_net_error);
            return;
        }

        mTwoLevelVG.handleClickEvent(rawX, rawY);
        PolyEyeTool.handleClickEvent(getUUID());

        // After 100 ms on the main looper the panel is closed. The null check is repeated because
        // the panel may have been cleared during the delay.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mTwoLevelVG == null)
                    return;
                mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRuning(), true);
            }
        }, 100);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Makes this layout fill its parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTouchSlop = configuration.getScaledTouchSlop();
        mStatusBarCoverColor = a_2.a();
    }

    @Override
    public void changeStatusBarCoverColor(int coverColor) {

        mStatusBarCoverColor = coverColor;
        // Only a fully transparent cover hides the status view; any other color, even partly
        // transparent, shows it.
        setStatusViewVisibility(mStatusBarCoverColor == Color.TRANSPARENT ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void dampBack(int type, float start, float end, Runnable animationEndCallBack) {
        // A type matching neither constant does nothing, and the end callback never runs.
        if (type == INNER_VIEW_BK_SHELF_VIEW) {
            dampBack(mBkSelfView, start, end, animationEndCallBack);
        } else if (type == OUTER_VIEW_MAIN_TABS_VIEW) {
            dampBack(mMainTabGroupView, start, end, animationEndCallBack);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used for hit tests against the panel; view-local getX and
        // getY drive the movement arithmetic.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        // Without an ITouchEvent the layout acts as a plain FrameLayout.
        if(iTouchEvent == null){
            return super.dispatchTouchEvent(event);
        }

        // Returning false consumes nothing, and neither child view is handed the event.
        if (!isSupportPolyEyes || !iTouchEvent.isSupportTwoLevel()) {
            return false;
        }

        // Support is on but no panel exists yet, so every event is swallowed.
        if (mTwoLevelVG == null) {
            return true;
        }

        // While the panel animates, only ACTION_UP is looked at, to close the panel or click it.
        if (!mTwoLevelVG.animIsRuning()) {
            final int currentY = (int) event.getY();
            final int currentX = (int) event.getX();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps ancestors from intercepting the remainder of this gesture.
                    requestDisallowInterceptTouchEvent(true);

                    mLastY = currentY;
                    mLastX = currentX;

                    mDownX = currentX;
                    mDownY = currentY;
                    mIsDraging = false;
                    noDownEvent = false;

                    // A down outside the panel is forwarded so the outer view starts its own
                    // gesture; a down inside is held back as a possible tap.
                    if (!isInTwoLevelTouchEvent(rawX, rawY)) {
                        dispatchTouchEvent2OutView(event);
                    } else {
                        if (isInTwoLevelTouchEvent(rawX, rawY)) {
                            mIsOnClicking = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (noDownEvent) {
                        mLastY = currentY;
                        mLastX = currentX;

                        mDownX = currentX;
                        mDownY = currentY;
                        noDownEvent = false;
                    }

                    int distanceY = (currentY - mDownY);
                    int distanceX = (currentX - mDownX);

                    int deltaX = currentX - mLastX;
                    int deltaY = currentY - mLastY;

                    LOG.E("bk_polyEyeTouchEvent", " move: " + "\n======================================"
                            + "\n mTouchSlop: " + mTouchSlop + "\n currentY: "
                            + currentY + "\n currentX: " + currentX + "\n mLastX: " + mLastX + "\n mLastY: " + mLastY
                            + "\n deltaX: " + deltaX + "\n deltaY: " + deltaY + "\n distanceX: " + distanceX + "\n distanceY: " + distanceY
                            + "\n======================================");

                    // Example: slop 16, mDownY 100 and currentY 120 give a distance of 20. A step
                    // with deltaY 8 against deltaX 3 is mostly vertical, so dragging starts.
                    if (Math.abs(distanceY) > mTouchSlop && (Math.abs(deltaY) > Math.abs(deltaX))) {
                        mIsDraging = true;
                        mIsOnClicking = false;
                    }

                    // Finger moving down. While pulling down and dragging, the panel moves by this
                    // step, and the same event object is turned into ACTION_CANCEL so the outer
                    // view drops its gesture.
                    if (deltaY > 0) {

                        if (canPullDown()) {
                            if (mIsDraging) {
                                mTwoLevelVG.handleMove(deltaY);
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                dispatchTouchEvent2OutView(event);
                            } else {
                                LOG.E("bk_polyEyeTouchEvent", " 发生了横滑 ");
                                dispatchTouchEvent2OutView(event);
                            }
                        } else {
                            dispatchTouchEvent2OutView(event);
                        }

                    } else if (iTouchEvent.canPushUp()) {
                        // Upward steps move the panel only while dragging; when push-up is allowed
                        // but no drag has started, the step reaches neither view.
                        if (mIsDraging)
                            mTwoLevelVG.handleMove(deltaY);
                    } else {
                        dispatchTouchEvent2OutView(event);
                    }

                    // Updated after handling so the next delta covers only one event.
                    mLastX = currentX;
                    mLastY = currentY;

                    break;

                case MotionEvent.ACTION_UP:
                    // A drag that ends while the panel can still move cancels the outer view and
                    // lets the panel settle through handleUp.
                    if (mIsDraging) {

                        if (canPullDown() || iTouchEvent.canPushUp()) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            dispatchTouchEvent2OutView(event);
                            mTwoLevelVG.handleUp();
                        } else {
                            dispatchTouchEvent2OutView(event);
                        }

                    } else if (mIsOnClicking) {
                        // The close area is checked before the panel body, so a tap on it closes
                        // rather than clicks.
                        if (mTwoLevelVG.isClickCloseArea(rawX, rawY)) {
                            mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRuning(), false);
                        } else if (mTwoLevelVG.isTouchPointInTwoLevel(rawX, rawY)) {
                            handleClickEvent(rawX, rawY);
                        }
                        mIsOnClicking = false;
                    } else {
                        dispatchTouchEvent2OutView(event);
                    }

                    break;
                default:
                    // Other actions, such as cancel, are passed on unless a panel tap is pending.
                    if (!mIsOnClicking) {
                        dispatchTouchEvent2OutView(event);
                    }
                    break;
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mTwoLevelVG.isClickCloseArea(rawX, rawY)) {
                    mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRuning(), false);
                } else if (mTwoLevelVG.isTouchPointInTwoLevel(rawX, rawY)) {
                    handleClickEvent(rawX, rawY);
                }
            }
        }

        // Every event reaching this point is consumed.
        return true;
    }

    @Override
    public float getInnerViewBottomBorder() {

        // Always reports a bottom border of 0.
        return 0;
    }

    @Override
    public float getInnerViewTranslationY() {

        return mBkSelfView.getTranslationY();
    }

    @Override
    public float getOutViewTranslationY() {

        return mMainTabGroupView.getTranslationY();
    }

    @Override
    public int getStatusBarCoverColor() {

        return mStatusBarCoverColor;
    }

    @Override
    public boolean isImmersive() {

        return isTransparentStatusBarAble;
    }

    public boolean isInTwoLevelTouchEvent(int rawX, int rawY) {
        if (mTwoLevelVG == null)
            return false;
        return mTwoLevelVG.isTouchPointInTwoLevel(rawX, rawY);
    }

    public boolean isSupportPolyEyes() {
        return isSupportPolyEyes;
    }

    @Override
    public void onUpEvent(MotionEvent ev) {
        if (iTouchEvent != null)
            iTouchEvent.onUpEvent(ev);
    }

    public void setInnerView(FrameLayout innerViewGroup) {
        this.mBkSelfView = innerViewGroup;
    }

    @Override
    public void setInnerViewTranslationY(float value) {

        mBkSelfView.setTranslationY(value);
    }

    public void setOnSupportPolyEye(OnSupportPolyEyeListener mOnSupportPolyEyeListener) {
        this.mOnSupportPolyEyeListener = mOnSupportPolyEyeListener;
    }

    public void setOutViewGroup(NightAnimateMainTabFrameLayout mainTabGroupView) {
        this.mMainTabGroupView = mainTabGroupView;
    }

    @Override
    public void setOutViewTranslationY(float value) {

        // The outer view is moved through PolyEyeTool, while the inner view's translation is set
        // directly.
        PolyEyeTool.translationY(mMainTabGroupView, value);
    }

    @Override
    public void setStatusViewVisibility(int visibility) {

        // Delegates to the outer view's k method; setOutViewGroup must have been called first.
        mMainTabGroupView.k(visibility);
    }

    public void setTransparentStatusBarAble(boolean isImmersive) {
        this.isTransparentStatusBarAble = isImmersive;
    }

    public void setTwoLevelVG(TwoLevel twoLevelVG) {
        this.mTwoLevelVG = twoLevelVG;
        // When PolyEyeTool.isShowPolyEyes() returns 2, the panel is stored but gets no callback,
        // and this layout is not passed to PolyEyeTool.isSupportPolyEyes.
        if (twoLevelVG != null && PolyEyeTool.isShowPolyEyes() != 2) {
            mTwoLevelVG.setCallBack(this);
            PolyEyeTool.isSupportPolyEyes(this);
        }
    }

    public void setiTouchEvent(ITouchEvent iTouchEvent) {
        this.iTouchEvent = iTouchEvent;
    }

    @Override
    public void updatePolyEyesData(boolean supportPolyEyes, Bundle budle) {
        this.isSupportPolyEyes = supportPolyEyes;
        // A result of 2 forces support off and returns before the panel or the listener is told
        // anything.
        if (PolyEyeTool.isShowPolyEyes() == 2) {
            this.isSupportPolyEyes = false;
            return;
        }

        // Called before the bundle is handed to the panel.
        PluginRely.hasShowPolyEyes(1);
        if (mTwoLevelVG != null) {
            mTwoLevelVG.updatePolyEyesData(budle);
        }

        if (mOnSupportPolyEyeListener != null) {
            // The listener receives the requested flag, which by this point matches
            // isSupportPolyEyes.
            mOnSupportPolyEyeListener.supportPolyEye(supportPolyEyes);
        }
    }

    public interface OnSupportPolyEyeListener {

        public void supportPolyEye(boolean isSupport);
    }
}
