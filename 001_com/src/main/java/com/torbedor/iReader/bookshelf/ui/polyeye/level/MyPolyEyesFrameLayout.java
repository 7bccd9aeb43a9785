/*
 * A full-screen frame layout that stacks a bookshelf view (inner) under a main-tab layout (outer)
 * and routes touches between the outer layout and a two-level panel, MyTwoLevel. Setters wire in
 * the inner view, the outer view, the touch-rule provider and the panel. setTwoLevelVG registers
 * this layout as the panel's callback, and updatePolyEyesData sets the two support flags that
 * dispatchTouchEvent checks first. In full mode the layout tracks down, move and up coordinates
 * itself. It turns vertical drags into handleMove and handleUp calls on the panel, turns taps into
 * close or click handling, and forwards everything else to the outer layout. The panel then moves
 * the two views, runs damped rebounds and sets the status-bar colour through the callback methods
 * below.
 */
package com.torbedor.iReader.bookshelf.ui.polyeye.level;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.bookshelf.ui.polyeye.ITouchEvent;
import com.torbedor.iReader.bookshelf.ui.polyeye.OnPolyEyeMidAnimateListener;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyesCallBack;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import y8.h0_2;

import zd.a_2;

/**
 * Implements the panel callbacks, so the panel can move, animate and recolour the views this
 * layout holds.
 */
public class MyPolyEyesFrameLayout extends FrameLayout implements PolyEyesCallBack, OnPolyEyeMidAnimateListener, h0_2 {

    /**
     * Supplies the canPullDown, canPushUp and isSupportTwoLevel rules and receives onUpEvent;
     * while it is null, dispatchTouchEvent falls back to plain FrameLayout dispatch.
     */
    public ITouchEvent iTouchEvent;

    /**
     * 书架（二楼）
     */
    public static int INNER_VIEW_BK_SHELF_VIEW = 0;
    /**
     * 发现（一楼）
     */
    public static int OUTER_VIEW_MAIN_TABS_VIEW = 1;
    /**
     * The translation and damping callbacks use mBkSelfView and mMainTabGroupView without null
     * checks, so both must be set before the panel calls back.
     */
    public ViewGroup mBkSelfView;
    public NightAnimateMainTabFrameLayout mMainTabGroupView;
    public MyTwoLevel mTwoLevelVG;

    /**
     * 竖直滑动最小距离
     */
    public int mTouchSlop;

    public boolean mIsDraging;                 // 是否发生了滑动
    public boolean mIsOnClicking;              // 是否在执行Click事件
    public int mLastX;                         // 上次touch的X坐标
    public int mLastY;                         // 上次touch的Y坐标
    public int mDownX;                         // down的X坐标
    public int mDownY;                         // down的Y坐标
    public boolean noDownEvent = true;         // 没有down事件可以作为ACTION_MOVE事件的一个判断依据，因为为了防止事件被内部控件拦截，我们在dispatchEvent事件中就要获取到down事件

    public boolean isEnterDetail;              // 是否已经进入了下一层级

    /**
     * Starts from a_2.a() in init and is replaced on each changeStatusBarCoverColor call.
     */
    public int mStatusBarCoverColor;
    public OnSupportPolyEyeListener mOnSupportPolyEyeListener;
    /**
     * Set in updatePolyEyesData; while false and a rule provider is set, dispatchTouchEvent
     * returns false for every event.
     */
    public boolean isSupportPolyEyes;
    /**
     * True only when the data's "style" is exactly "polyEye" and a listener is set; it chooses
     * between the simple forwarding branch and the full drag handling.
     */
    public boolean isSupportPolyEyesOnly;
    public boolean isTransparentStatusBarAble;

    public MyPolyEyesFrameLayout(Context context) {
        this(context, null);
    }

    public MyPolyEyesFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MyPolyEyesFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Makes the layout MATCH_PARENT in both directions, reads the scaled touch slop used as the
     * drag threshold, and sets the starting cover colour.
     */
    private void init(Context context) {
        final ViewConfiguration mConfiguration = ViewConfiguration.get(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTouchSlop = mConfiguration.getScaledTouchSlop();
        mStatusBarCoverColor = a_2.a();
    }

    /**
     * Calls i(null) on the outer layout and drops the reference. If a panel was set, it also
     * unregisters the "bookshelf" two-level listener, but only when the ad proxy can be created.
     */
    public void onDestory() {
        if (mMainTabGroupView != null) {
            mMainTabGroupView.i(null);
            mMainTabGroupView = null;
        }

        if (mTwoLevelVG != null) {
            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
            if (adProxy != null) {
                adProxy.unRegisterPolyEyeTwoLevelListener("bookshelf");
            }
        }
    }

    @Override
    public void onUpEvent(MotionEvent event) {
        // Forwards up events to the rule provider only when one is set.
        if (iTouchEvent != null) {
            iTouchEvent.onUpEvent(event);
        }
    }

    /**
     * 初始化二楼
     *
     * @param mTwoLevelViewGroup
     */
    public void setTwoLevelVG(MyTwoLevel mTwoLevelViewGroup) {
        // The labelled block stores the panel, then returns without a support check when the panel
        // is null or isShowPolyEyes() is 2. Otherwise it registers this layout as the panel's
        // callback and breaks out to run the check.
        mTwoLevel: {
            this.mTwoLevelVG = mTwoLevelViewGroup;
            if (mTwoLevelViewGroup != null && PolyEyeTool.isShowPolyEyes() != 2) {
                this.mTwoLevelVG.setCallBack(this);
                break mTwoLevel;
            }
            return;
        }

        // Asks PolyEyeTool to run its support check with this layout as the callback.
        PolyEyeTool.isSupportPolyEyes(this);
    }

    public void setInnerView(ViewGroup bkSelfView) {
        this.mBkSelfView = bkSelfView;
    }

    public void setOutViewGroup(NightAnimateMainTabFrameLayout theLayout) {
        this.mMainTabGroupView = theLayout;
    }

    public void setiTouchEvent(ITouchEvent event) {
        this.iTouchEvent = event;
    }

    /**
     * 是否下拉
     *
     * @return 是否达到下拉条件
     */
    private boolean canPullDown() {
        // All three conditions must hold: the rule provider allows a pull, the panel's interval is
        // valid, and its picture is ready. Without a provider or a panel the answer is false.
        if (iTouchEvent != null && mTwoLevelVG != null) {
            LOG.D("bk_polyEyeTouchEvent", "\n canPullDown \n canPullDown " + iTouchEvent.canPullDown() + "\n" + " intervalValid " + mTwoLevelVG.intervalValid() + "\n" + " secFloorPicAready " + mTwoLevelVG.secFloorPicAready());
            return iTouchEvent.canPullDown() && mTwoLevelVG.intervalValid() && mTwoLevelVG.secFloorPicAready();
        }
        return false;
    }

    private void dispatchTouchEvent2OutView(MotionEvent ev) {
        // Events are dropped when no outer layout is set, for example after onDestory.
        if (mMainTabGroupView != null) {
            mMainTabGroupView.dispatchTouchEvent(ev);
        }
    }

    private String getUUID() {
        // Null without a panel; the value is passed on to PolyEyeTool.handleClickEvent.
        if (mTwoLevelVG == null) {
            return null;
        }

        return mTwoLevelVG.getUUID();
    }

    /**
     * 是否点击在二层布局中
     *
     * @param x x坐标
     * @param y y坐标
     * @return 坐标是否在二层布局中
     */
    public boolean isInTwoLevelTouchEvent(int x, int y) {
        // Takes raw screen coordinates, matching the getRawX/getRawY values passed from
        // dispatchTouchEvent.
        if (mTwoLevelVG == null) {
            return false;
        }
        return mTwoLevelVG.isTouchPointInTwoLevel(x, y);
    }

    private void handleClickEvent(int x, int y) {
        // Ignored without a panel or while isEnterDetail is set. A quick repeat click is dropped,
        // and when yd.h0_2.f() is true a network-error toast is shown instead.
        if (mTwoLevelVG != null && !isEnterDetail) {
            if (PluginRely.inQuickClick()) {
                return;
            }

            if (yd.h0_2.f()) {
                PluginRely.showToast(R.string.tip_net_error);
                return;
            }

            mTwoLevelVG.handleClickEvent(x, y);

            PolyEyeTool.handleClickEvent(getUUID());

            // Blocks further clicks until the posted runnable runs 100 ms later. That runnable
            // closes the panel through handleCloseBtn with true as its second argument, then
            // clears the flag.
            isEnterDetail = true;

            // 延迟处理
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRunning(), true);
                    isEnterDetail = false;
                }
            }, 100);
        }
    }

    /**
     * 回弹效果
     *
     * @param view        需要设置效果的view
     * @param showHeight  显示高度
     * @param hideHeight  隐藏高度
     * @param endListener 动画结束监听
     */
    private void dampBack(final View view, float showHeight, float hideHeight, final Runnable endListener) {
        // Delegates to PolyEyeTool; the public dampBack(int, ...) overload picks the view.
        PolyEyeTool.dampBack(view, showHeight, hideHeight, endListener);
    }

    @Override
    public void changeStatusBarCoverColor(int color) {
        mStatusBarCoverColor = color;
        // Colour 0 makes the status view INVISIBLE and any other value makes it VISIBLE; for
        // example 0xFF000000 is non-zero, so the view is shown.
        int visibility = (color == 0 ? View.INVISIBLE : View.VISIBLE);
        setStatusViewVisibility(visibility);

    }

    @Override
    public int getStatusBarCoverColor() {
        return mStatusBarCoverColor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (iTouchEvent == null) {
            return super.dispatchTouchEvent(ev);
        } else {
            // Raw screen coordinates are used for hit tests on the panel, while the view-local
            // getX/getY values are used for drag distances.
            final int rawX = (int) ev.getRawX();
            final int rawY = (int) ev.getRawY();

            if (!isSupportPolyEyes || !iTouchEvent.isSupportTwoLevel()) {
                return false;
            }
            // Simple mode, used when there is no panel or the style is not "polyEye". Touches
            // reach the panel only while it sits at the bottom: an up in the close area closes it,
            // an up inside it clicks, and anything else goes to the outer layout.
            if (mTwoLevelVG == null || !isSupportPolyEyesOnly()) {
                if (mTwoLevelVG != null && mTwoLevelVG.isLevelOnBottom()) {
                    if (mTwoLevelVG.isClickCloseArea(rawX, rawY)) {
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRunning(), false);
                        }
                    } else if (mTwoLevelVG.isTouchPointInTwoLevel(rawX, rawY)) {
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            LOG.I("polyEyeClick", "处理点击事件");
                            handleClickEvent(rawX, rawY);
                        }
                    } else {
                        dispatchTouchEvent2OutView(ev);
                    }
                } else {
                    dispatchTouchEvent2OutView(ev);
                }
                // The layout consumes the whole gesture and forwards pieces itself, so it must
                // keep returning true to receive the later moves and the up.
                return true;
            } else {
                // Full drag handling runs only while the panel is not animating; during an
                // animation the final else branch hit-tests instead.
                if (!mTwoLevelVG.animIsRunning()) {
                    int currentX = (int) ev.getX();
                    int currentY = (int) ev.getY();
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stops parent views from intercepting, so this layout keeps receiving
                            // the rest of the gesture.
                            requestDisallowInterceptTouchEvent(true);
                            mLastX = mDownX = currentX;
                            mLastY = mDownY = currentY;
                            mIsDraging = false;
                            noDownEvent = false;

                            // 在二级页面的View下
                            if (isInTwoLevelTouchEvent(rawX, rawY)) {
                                // A down inside the panel is kept from the outer layout and may
                                // become a click on up.
                                mIsOnClicking = true;
                            } else {
                                dispatchTouchEvent2OutView(ev);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // With no prior down, the first move becomes the baseline, so its
                            // distance and delta are both zero.
                            if (noDownEvent) {
                                mLastX = mDownX = currentX;
                                mLastY = mDownY = currentY;
                                noDownEvent = false;
                            }
                            // Distance is measured from the down point and delta from the previous
                            // event. For example, down at y=100, last at 130 and current at 140
                            // give distanceY=40 and deltaY=10.
                            int distanceX = currentX - mDownX;
                            int distanceY = currentY - mDownY;
                            int deltaX = currentX - mLastX;
                            int deltaY = currentY - mLastY;

                            LOG.E("bk_polyEyeTouchEvent", " move: \n======================================\n" + " mTouchSlop: " + mTouchSlop + "\n" + " currentY: " + currentY + "\n" + " currentX: " + currentX + "\n" + " mLastX: " + mLastX + "\n" + " mLastY: " + mLastY + "\n" + " deltaX: " + deltaX + "\n" + " deltaY: " + deltaY + "\n" + " distanceX: " + distanceX + "\n" + " distanceY: " + distanceY + "\n======================================");

                            // 判断是否发生了滑动
                            if (Math.abs(distanceY) > mTouchSlop && Math.abs(deltaY) > Math.abs(deltaX)) {
                                mIsDraging = true;
                                mIsOnClicking = false;
                            }

                            // 正在向下拉
                            if (deltaY > 0) {
                                if (canPullDown()) {
                                    if (mIsDraging) {
                                        mTwoLevelVG.handleMove(deltaY);
                                        // 这里表示已经处理了整个滑动过程了，不必在给内部控件处理了，否则可能发生抖动，改变TwolevelAction为CANCEL
                                        ev.setAction(MotionEvent.ACTION_CANCEL);
                                        dispatchTouchEvent2OutView(ev);
                                    } else {
                                        dispatchTouchEvent2OutView(ev);
                                        LOG.E("bk_polyEyeTouchEvent", " 发生了横滑 ");
                                    }
                                } else {
                                    dispatchTouchEvent2OutView(ev);
                                }
                            } else {
                                if (iTouchEvent.canPushUp()) {
                                    if (mIsDraging) {
                                        mTwoLevelVG.handleMove(deltaY);
                                    }
                                } else {
                                    dispatchTouchEvent2OutView(ev);
                                }
                            }

                            // Updates the previous point after every move, so the next delta is
                            // measured per event.
                            mLastX = currentX;
                            mLastY = currentY;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mIsDraging) {
                                // A drag that ends in a pull or push state sends CANCEL to the
                                // outer layout, so its children drop the gesture. handleUp then
                                // lets the panel settle.
                                if (canPullDown() || iTouchEvent.canPushUp()) {
                                    ev.setAction(MotionEvent.ACTION_CANCEL);
                                    dispatchTouchEvent2OutView(ev);
                                    mTwoLevelVG.handleUp();
                                } else {
                                    dispatchTouchEvent2OutView(ev);
                                }
                            } else if (mIsOnClicking) {
                                // The close area is checked before the panel body, so a tap on the
                                // close button never counts as a panel click.
                                if (mTwoLevelVG.isClickCloseArea(rawX, rawY)) {
                                    mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRunning(), false);
                                } else if (mTwoLevelVG.isTouchPointInTwoLevel(rawX, rawY)) {
                                    handleClickEvent(rawX, rawY);
                                }
                                // Reset here so the next gesture starts without a pending click.
                                mIsOnClicking = false;
                            } else {
                                dispatchTouchEvent2OutView(ev);
                            }
                            break;
                        default:
                            // Other actions, such as cancel, reach the outer layout unless a tap
                            // started inside the panel.
                            if (!mIsOnClicking) {
                                dispatchTouchEvent2OutView(ev);
                            }
                            break;
                    }
                } else {
                    // While the panel animates, up events and any event with the panel at the
                    // bottom are hit-tested for close or click; the rest go to the outer layout.
                    if (ev.getAction() == MotionEvent.ACTION_UP || mTwoLevelVG.isLevelOnBottom()) {
                        if (mTwoLevelVG.isClickCloseArea(rawX, rawY)) {
                            mTwoLevelVG.handleCloseBtn(mTwoLevelVG.animIsRunning(), false);
                        } else if (mTwoLevelVG.isTouchPointInTwoLevel(rawX, rawY)) {
                            handleClickEvent(rawX, rawY);
                        }
                    } else {
                        dispatchTouchEvent2OutView(ev);
                    }
                }
            }
            return true;
        }
    }


    @Override
    public void setInnerViewTranslationY(float y) {
        // Moves the bookshelf view directly, whereas the outer layout is moved through
        // PolyEyeTool.
        mBkSelfView.setTranslationY(y);
    }

    @Override
    public float getInnerViewBottomBorder() {
        // A constant 0 for every caller.
        return 0f;
    }


    @Override
    public void setOutViewTranslationY(float y) {
        PolyEyeTool.translationY(mMainTabGroupView, y);
    }

    @Override
    public float getOutViewTranslationY() {
        return mMainTabGroupView.getTranslationY();
    }

    @Override
    public float getInnerViewTranslationY() {
        return mBkSelfView.getTranslationY();
    }

    @Override
    public void dampBack(int type, float fromVal, float toVal, Runnable callback) {
        // The type chooses the view to rebound: 0 is the bookshelf and 1 is the main tabs. Any
        // other value does nothing, and the callback is not run.
        if (type == INNER_VIEW_BK_SHELF_VIEW) {
            dampBack(mBkSelfView, fromVal, toVal, callback);
        } else if (type == OUTER_VIEW_MAIN_TABS_VIEW) {
            dampBack(mMainTabGroupView, fromVal, toVal, callback);
        }
    }

    public void setOnSupportPolyEye(OnSupportPolyEyeListener onSupportPolyEye) {
        mOnSupportPolyEyeListener = onSupportPolyEye;
    }

    @Override
    public void setStatusViewVisibility(int visibility) {
        // Delegates to the outer layout's k method, so this needs the outer layout set.
        mMainTabGroupView.k(visibility);
    }

    public boolean isSupportPolyEyes() {
        return isSupportPolyEyes;
    }

    public boolean isSupportPolyEyesOnly() {
        return isSupportPolyEyesOnly;
    }

    @Override
    public void updatePolyEyesData(boolean isSupport, Bundle data) {
        // When isShowPolyEyes() returns 2, both flags are forced false and nothing else runs.
        // Otherwise hasShowPolyEyes(1) is recorded and the data goes to the panel.
        isSupportPolyEyes = isSupport;
        int showPolyEyes = PolyEyeTool.isShowPolyEyes();
        if (showPolyEyes == 2) {
            isSupportPolyEyes = false;
            isSupportPolyEyesOnly = false;
            return;
        }
        PluginRely.hasShowPolyEyes(1);

        if (mTwoLevelVG != null) {
            mTwoLevelVG.updatePolyEyesData(data);
        }

        // The only-flag is recomputed just when a listener is set and data is present; otherwise
        // it keeps its previous value. A style of "polyEye" gives true, and an empty or missing
        // style gives false.
        if (mOnSupportPolyEyeListener != null && data != null) {
            String style = data.getString("style", "");
            isSupportPolyEyesOnly = (!TextUtils.isEmpty(style) && style.equals("polyEye"));
            mOnSupportPolyEyeListener.supportPolyEye(isSupportPolyEyesOnly);
        }
    }

    public void setTransparentStatusBarAble(boolean able) {
        this.isTransparentStatusBarAble = able;
    }


    @Override
    public boolean isImmersive() {
        // Reports the flag set through setTransparentStatusBarAble, which starts as false.
        return isTransparentStatusBarAble;
    }

    /**
     * Receives the recomputed isSupportPolyEyesOnly value on each updatePolyEyesData call that has
     * data.
     */
    public interface OnSupportPolyEyeListener {
        void supportPolyEye(boolean isSupport);
    }
}
