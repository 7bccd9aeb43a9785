/*
 * AbsWindow is the base for full-screen overlay windows built on RelativeLayout: the subclass
 * supplies contains() and the enter and close animations, and this class handles touch, the back
 * key, theme and padding. A down press outside contains(), or the back key, calls close(). close()
 * detaches from ThemeManager and then either runs the close animation, whose listener reports
 * onClose when it ends, or reports onClose at once. onOpen() attaches to ThemeManager, notifies
 * ListenerWindow and then animates. Views inflated through mInflater are registered with
 * themeFactory so onThemeChanged can recolor them.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeLayoutInflaterFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * 预置窗口定义 凡是窗口的title支持背景点击的关闭.
 */
public abstract class AbsWindow extends RelativeLayout implements IAddThemeView, OnThemeChangedListener {
    /**
     * Each window has its own clone of the context's inflater with themeFactory installed, so
     * views inflated through it get theme handling.
     */
    public LayoutInflater mInflater;
    private ThemeLayoutInflaterFactory themeFactory;
    private ListenerWindow listenerWindow;
    private ListenerWindowStatus listenerWindowStatus;
    private BaseGestureDetector gestureDetector;
    /**
     * Decides whether close() goes through onCloseAnimation() or reports onClose to the listener
     * directly.
     */
    private boolean animationEnabled;
    /**
     * When false, the touch listener returns false, so touches are not consumed and an outside tap
     * does not close the window.
     */
    private boolean focusEnabled;
    /**
     * 定义是否将背景色延伸至沉侵状态栏 下面是全局适配 所有预置window进行适配
     */
    public boolean isImmersive = false;
    public boolean noPaddingTop = false;
    public boolean noPaddingBottom = false;
    public boolean mIsScreenPortrait = true;// 是否竖屏 默认是竖屏
    /**
     * The delayed runnable in adjustPadding reads these fields when it runs, not when it was
     * posted.
     */
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Starts at 0, so the first adjustPadding call is never throttled.
     */
    private long lastAdjustTime = 0;

    private class BaseGestureDetector extends GestureDetector {
        public BaseGestureDetector(GestureDetector.OnGestureListener mOnGestureListener) {
            super(mOnGestureListener);
        }

        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }

    private class BaseSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (e == null) {
                close();
                return true;
            }
            // contains() receives coordinates relative to this view, because MotionEvent.getX/getY
            // are view-local.
            if (!contains(e.getX(), e.getY())) {
                close();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    public AbsWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {

        focusEnabled = true;

        // Cloning leaves the context's shared inflater untouched. The clone's existing factory is
        // passed to ThemeLayoutInflaterFactory before being replaced.
        mInflater = LayoutInflater.from(context).cloneInContext(context);
        themeFactory = new ThemeLayoutInflaterFactory(mInflater, mInflater.getFactory());
        mInflater.setFactory(themeFactory);

        animationEnabled = true;
        gestureDetector = new BaseGestureDetector(new BaseSimpleOnGestureListener());
        // With focus enabled, every touch that reaches this view is consumed, so it never falls
        // through to views underneath.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (focusEnabled) {
                    gestureDetector.onTouchEvent(event);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * @param id
     *            窗口ID：为了方便关闭窗口，在OPEN窗口时设定窗口ID，关闭时传入
     */
    public void build(int id) {
        // The id set here is the one passed to every ListenerWindow callback through getId().
        this.setId(id);
        adjustPadding();
    }

    /**
     * 重新计算全屏window的padding
     */
    public void adjustPadding() {
        // 500ms内重复调用直接忽略
        if (System.currentTimeMillis() - lastAdjustTime < 500) {
            return;
        }
        lastAdjustTime = System.currentTimeMillis();
        if (isImmersive && DeviceInfor.hasNavigationBar(getContext()) && APP.getCurrActivity() != null && !noPaddingBottom) {
            // Portrait, sensor portrait and unspecified orientations count as portrait and reserve
            // the navigation bar at the bottom. Any other orientation reserves it on the right and
            // clears the bottom.
            if (APP.getCurrActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || APP.getCurrActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || APP.getCurrActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                paddingRight = 0;
                // 竖屏且decorView中没有navigationBar背景时，底部留出导航栏高度
                if (APP.getCurrActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground) == null) {
                    paddingBottom = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                }
            } else {
                paddingBottom = 0;
                paddingRight = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            }
        } else {
            // Reached when the window is not immersive, the device reports no navigation bar,
            // there is no current activity, or noPaddingBottom is set.
            paddingTop = 0;
            paddingRight = 0;
            paddingBottom = 0;

        }
        // 延时100ms设置padding
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left padding is always set to 0, overwriting any left padding set on this view.
                setPadding(0, paddingTop, paddingRight, paddingBottom);
            }
        }, 100);

    }

    /**
     * 更新沉浸模式并重新计算padding
     */
    public void resetByMultiWindow(boolean isImmersive) {
        this.isImmersive = isImmersive;
        adjustPadding();

    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    // 此方法必须重构
    protected abstract boolean contains(float x, float y);

    /**
     * android back键关闭窗口
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so it does not also reach the activity.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            close();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * 在动画模式下才是动画效果，反之立即执行。
     * 
     * @see #disableAnimation
     */
    public void close() {
        // Detaching happens before the animation, so theme changes stop reaching this window while
        // it animates out.
        ThemeManager.getInstance().detach(this);
        if (animationEnabled) {
            onCloseAnimation();
        } else {
            if (AbsWindow.this.listenerWindow != null) {
                AbsWindow.this.listenerWindow.onClose(getId(), this);
            }
        }

    }

    /**
     * Unlike close(), this neither detaches from ThemeManager nor checks animationEnabled.
     */
    public void closeWithoutAnimation() {
        if (AbsWindow.this.listenerWindow != null) {
            AbsWindow.this.listenerWindow.onClose(getId(), AbsWindow.this);
        }

    }

    /**
     * Unlike onOpen(), this neither attaches to ThemeManager nor runs the enter animation.
     */
    public void openWithoutAnimation() {
        if (AbsWindow.this.listenerWindow != null) {
            AbsWindow.this.listenerWindow.onOpen(getId(), this);
        }

    }

    public void setListenerWindow(ListenerWindow listener) {
        this.listenerWindow = listener;
    }

    public void enableAnimation() {
        this.animationEnabled = true;
    }

    public void disableAnimation() {
        this.animationEnabled = false;
    }

    public boolean isEnableAnimation() {
        return animationEnabled;
    }

    /**
     * 打开窗口
     */
    public void onOpen() {
        // The listener hears onOpen before the enter animation starts, not after it ends.
        ThemeManager.getInstance().attach(this);
        if (AbsWindow.this.listenerWindow != null) {
            AbsWindow.this.listenerWindow.onOpen(getId(), AbsWindow.this);
        }

        if (animationEnabled) {
            onEnterAnimation();
        }
    }

    public abstract void onEnterAnimation();

    public abstract void onCloseAnimation();

    /**
     * 获取底部按钮行
     */
    public View getBottomView() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * View添加接口，方便子类使用；
     */
    public void addRoot(View view) {
        addView(view);
    }

    /**
     * View添加接口，方便子类使用；
     */
    public void addRoot(View view, LinearLayout.LayoutParams params) {
        addView(view, params);
    }

    /**
     * 关闭动画
     */
    protected void onCloseAnimation(View window, Animation closeAnim) {
        // With a null window nothing animates, and because mAnimationListener is never reached,
        // onClose is never reported.
        if (window == null) {
            return;
        }

        // Hooking mAnimationListener here is how the animated close path ends up calling
        // ListenerWindow.onClose.
        closeAnim.setAnimationListener(mAnimationListener);
        window.startAnimation(closeAnim);
    }

    /**
     * 打开动画
     */
    protected void onOpenAnimation(View window, Animation openAnim) {
        if (window == null) {
            return;
        }

        // No listener is attached, so the end of the open animation triggers no callback.
        window.startAnimation(openAnim);
    }

    public void setBackground(int resid) {
        this.setBackgroundResource(resid);
    }

    public void enableFocus() {
        focusEnabled = true;
    }

    public void disableFocus() {
        focusEnabled = false;
    }

    public void setListenerWindowStatus(ListenerWindowStatus listenerWindowStatus) {
        this.listenerWindowStatus = listenerWindowStatus;
    }

    public ListenerWindowStatus getListenerWindowStatus() {
        return listenerWindowStatus;
    }

    /**
     * 默认白天模式的皮肤Id
     */
    @Override
    public void addThemeView(View view, String key, int defResId) {
        // Records the view's theme attribute under key, with defResId as the day-mode resource, so
        // applyTheme can switch it later.
        themeFactory.addThemeAttr(getContext(), view, key, defResId);
    }

    @Override
    public void addThemeView(OnThemeChangedListener onTC) {
        themeFactory.registerListener(onTC);
    }

    @Override
    public void onThemeChanged(boolean dark) {
        // dark selects the night resources for every view and listener registered with
        // themeFactory.
        themeFactory.applyTheme(dark);
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){

    }
    /**
     * Only onAnimationEnd acts: it reports the close once the close animation finishes.
     */
    protected Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (listenerWindow != null) {
                listenerWindow.onClose(AbsWindow.this.getId(), AbsWindow.this);
            }
        }
    };
}
