/*
 * Base class for the app's screens. onCreate builds the WindowControl and CoverFragmentManager and
 * registers for night-mode changes, and each lifecycle step keeps the shared APP statics (current
 * activity, foreground flag, orientation) in step with this screen. Touch, key, back and
 * activity-result events go first to the top fragment of the CoverFragmentManager, and reach the
 * Activity's own handling only when that fragment does not consume them. setContentView then finds
 * the toolbar, sets the content's top padding and status bar colour, and starts watching layout
 * changes. Progress and alert dialogs are created on first use, and the reading helpers use the
 * shared Handler to time keep-screen-on, while also setting brightness and adding up reading time.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.View.box.listener.NightModeListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;

/**
 * 应用 Activity 的基类: 登记为当前 Activity, 持有消息 Handler (经 HandlerMessageHelper 处理公共消息),
 * 进度框, 对话框, 弹窗控制, 页面栈
 */
public class ActivityBase extends FragmentActivity implements Handler.Callback, GlobalObserver.NightChangeObserver {

    /** 各页面等待同步刷新的数据: 任务名 -> 键值 */
    public static java.util.Map<String, java.util.Map<String, String>> mSyncRefreshData = new java.util.HashMap<>();
    /** 上次显示开屏广告的时间 (热启动广告间隔由它算) */
    public static long mCurrentTime;

    protected ZYToolbar mToolbar;
    protected CoverFragmentManager mFragmentManager;
    protected ListDialogHelper mListDialogHelper;
    /** 阅读页打开书的时间 (算阅读时长) */
    protected long mStartOpenBookTime;
    protected boolean mHasNewIntent;
    /**
     * Declared before mHandler so the helper already exists when it becomes the Handler's
     * callback; the no-argument Handler binds to the looper of the thread that constructs the
     * activity.
     */
    protected HandlerMessageHelper mHelper = new HandlerMessageHelper<Activity>(this, this, this);
    protected Handler mHandler = new Handler(mHelper);
    protected WindowControl mControl;
    private ProgressDialogHelper mProgressDialog;
    private AlertDialogController mAlertDialogController;
    /**
     * Set true in onStop and false in onStart, and reported by isStoped.
     */
    private boolean mStoped;
    private boolean mGuestureEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so subclasses can prepare data before any view or fragment
        // state is restored.
        beforeOnCreate();
        super.onCreate(savedInstanceState);
        // Both managers are built only after super.onCreate; the dispatch methods below check
        // mFragmentManager for null because events can arrive before this line runs.
        mControl = new WindowControl(this);
        mFragmentManager = new CoverFragmentManager(this);
        setCurrAcvitity();
        // Paired with the unregister call in onDestroy, so a destroyed screen is not kept by the
        // observer.
        GlobalObserver.getInstance().registerNightChangeObserver(this);
    }

    /** 支持夜间的屏幕从一开始就带上整窗的夜间遮罩 */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called here for its side effect: it adds the shadow view when none exists, and the
        // returned value is ignored.
        getNightShadowView();
    }

    /** 在 onCreate 之前 (视图建立前) 由子类准备数据 */
    protected void beforeOnCreate() {
    }

    /** 登记为当前 Activity; 锁屏等页面不登记 */
    protected void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    /** 是否可在回到前台时显示开屏广告 */
    protected boolean isSupportStartShowAd() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbar();
        // Both overloads call this, and the guard inside means the padding, colour and listener
        // are applied once even if content is set several times.
        watchGlobalLayout();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
        watchGlobalLayout();
    }

    private boolean mWatchingLayout;

    /** 内容的每次布局变化交给 onGlobalLayoutChanged */
    private void watchGlobalLayout() {
        final View content = findViewById(android.R.id.content);
        // When the content view is missing, the flag stays false, so a later setContentView tries
        // again.
        if (mWatchingLayout || content == null) return;
        content.setPadding(content.getPaddingLeft(), getContentPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
        // setStatusBarColor exists only from Lollipop, which is why getStatusBarBgColor's
        // pre-Lollipop 0 is never applied.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getStatusBarBgColor());
        }
        mWatchingLayout = true;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onGlobalLayoutChanged(content);
            }
        });
    }

    /** 取内容里的工具栏, 由子类装配; 返回键交给 onNavigationClick, 菜单项交给 onToolMenuItemClick */
    protected void initToolbar() {
        // Searches the whole decor view, so a toolbar anywhere in the window is found, not only
        // one at the layout root.
        mToolbar = findChild(getWindow().getDecorView(), ZYToolbar.class);
        // With no toolbar, no listeners are set and assembleToolbar is never called.
        if (mToolbar == null) return;
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        assembleToolbar();
    }

    /** 视图树里第一个 type 类型的视图 */
    private static <T> T findChild(View view, Class<T> type) {
        // Depth-first, pre-order search: the given view itself is checked first, then each child
        // subtree in index order, and the first match wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T child = findChild(group.getChildAt(i), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStoped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on resume because another screen may have taken the current-activity
        // slot while this one was in the background.
        setCurrAcvitity();
        APP.sAppLockPageFront = isAppLockPage();
        APP.sIsFontground = true;
        // Anything other than landscape, including an undefined orientation, counts as portrait;
        // isScreenPortrait uses the same rule.
        APP.isScreenPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onPause() {
        super.onPause();
        APP.sIsFontground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStoped = true;
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before the window goes away; hideProgressDialog does nothing if the
        // progress dialog was never created.
        hideProgressDialog();
        if (mAlertDialogController != null) {
            mAlertDialogController.dismiss();
        }
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        // The slot is cleared only if it still points here, so a newer screen that registered in
        // its onResume is not wiped out.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
        if (mHandler != null) {
            // Passing null removes every pending message and runnable, including a scheduled
            // mOffScreenRunnable.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /** 触摸先交给最上层的覆盖页面 (如阅读页: 长按选字后, 手势的其余部分交给划线层) */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        BaseFragment top = mFragmentManager == null ? null : mFragmentManager.getTopFragment();
        // Short-circuit: when the top fragment returns true, super is never called and the
        // Activity's views do not see the event.
        return top != null && top.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    /** 按键也先交给最上层的覆盖页面 (如阅读页: 看图时的返回键, 音量键翻页, 菜单键), 页面不处理的才由屏幕处理 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        BaseFragment top = mFragmentManager == null ? null : mFragmentManager.getTopFragment();
        // 页面的菜单开着时, 返回键只关菜单: BaseFragment 把键交给菜单, 却总答 false
        boolean menuBack = top != null && top.getWindowControl() != null && top.getWindowControl().hasShowMenu()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        // The fragment's dispatchKeyEvent is still called first, and menuBack was sampled before
        // that call, so the menu's state is read before the fragment closes it. A Back press with
        // the menu open then counts as consumed even though the fragment returned false.
        return top != null && (top.dispatchKeyEvent(event) || menuBack) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment top = mFragmentManager == null ? null : mFragmentManager.getTopFragment();
        return top != null && top.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment top = mFragmentManager == null ? null : mFragmentManager.getTopFragment();
        return top != null && top.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /** 返回键先交给最上层的覆盖页面 */
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs when there is no manager or when the manager reports the press
        // as unhandled.
        if (getCoverFragmentManager() == null || !getCoverFragmentManager().onBackPress()) {
            super.onBackPressed();
        }
    }

    /** 页面经屏幕启动的结果 (如书单编辑 4354) 交给最上层的覆盖页面; 页面自己启动的, 支持库已交给它 (requestCode 高位) */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment top = mFragmentManager == null ? null : mFragmentManager.getTopFragment();
        // An arithmetic shift leaves 0 only when the upper 16 bits are clear; a fragment-tagged
        // code such as 0x00010005 gives 1 and is skipped, and a negative code gives -1 and is
        // skipped as well.
        if (requestCode >> 16 == 0 && top != null) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // The process-wide flag is updated before the subclass hook, so the hook already sees the
        // new value.
        APP.isInMultiWindowMode = isInMultiWindowMode;
        onCustomMultiWindowChanged(isInMultiWindowMode);
    }

    /** 分屏状态变化 */
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
    }

    /** 子类处理自己的消息, 返回 true 表示已处理; 其余由 HandlerMessageHelper 处理 */
    @Override
    public boolean handleMessage(Message msg) {
        // Always returns false after the hook, so the message is never reported as consumed here.
        onHandleMessage(msg);
        return false;
    }

    /** 子类看一眼消息, 不截留: 公共消息仍由 HandlerMessageHelper 处理 */
    protected void onHandleMessage(Message msg) {
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onNightChanged() {
        onThemeChanged(true);
        NightModeListener shadow = getNightShadowView();
        // mEnableNight is read after the change, so the animation runs toward whichever mode is
        // now active.
        if (shadow != null) shadow.startNightAnim(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    /** 主题 (日/夜间) 变化 */
    public void onThemeChanged(boolean initiative) {
        if (mToolbar != null && isThemeToolbar()) {
            mToolbar.onThemeChanged(initiative);
        }
    }

    /** 工具栏是否随主题换色 */
    protected boolean isThemeToolbar() {
        return true;
    }

    /** 是否加夜间遮罩 */
    protected boolean isSupportNight() {
        return true;
    }

    /** 状态栏底色; 默认保持窗口原色 */
    protected int getStatusBarBgColor() {
        // Reading the current window colour makes the setStatusBarColor call in watchGlobalLayout
        // leave the colour unchanged unless a subclass overrides this.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? getWindow().getStatusBarColor() : 0;
    }

    /** 内容顶部留白 (如让出状态栏); 默认不留 */
    public int getContentPaddingTop() {
        return 0;
    }

    // ---------------- 进度框 ----------------

    public ProgressDialogHelper getProgressDialog() {
        // Created on first use; hide and cancel below do nothing until then, and
        // isDialogProgressShown reports false.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogHelper(this);
        }
        return mProgressDialog;
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public void showProgressDialog(String msg, APP.ProgressDialogListener listener, Object tag) {
        // A finishing activity must not show a new window, so the request is dropped silently.
        if (isFinishing()) return;
        ProgressDialogHelper dialog = getProgressDialog();
        // The listener and tag are replaced on every show; passing null clears whatever an earlier
        // caller set.
        dialog.setDialogListener(listener, tag);
        dialog.show(msg);
    }

    /** 给正在显示的进度框换取消监听 */
    public void setDialogListener(APP.ProgressDialogListener listener, Object tag) {
        getProgressDialog().setDialogListener(listener, tag);
    }

    public boolean isDialogProgressShown() {
        return mProgressDialog != null && mProgressDialog.isDialogProgressShown();
    }

    public APP.ProgressDialogListener getDialogProgressListener() {
        return mProgressDialog == null ? null : mProgressDialog.getDialogListener();
    }

    /** 是否有对话框或进度框在显示 */
    public boolean isShowDialog() {
        // Looks only at dialogs this screen has created: neither field is built just to answer the
        // question.
        return isDialogProgressShown() || (mAlertDialogController != null && mAlertDialogController.isShowing());
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.hide();
        }
    }

    public void cancelProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    // ---------------- 对话框 ----------------

    public AlertDialogController getAlertDialogController() {
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    /** 下一个对话框的事件监听与参数 */
    public void setDialogEventListener(IDefaultFooterListener listener, Object param) {
        AlertDialogController controller = getAlertDialogController();
        // The listener and parameter are stored on the shared controller, so they apply to
        // whatever dialog it shows next.
        controller.setListenerResult(listener);
        controller.setParamObj(param);
    }

    // ---------------- 页面 ----------------

    public WindowControl getWindowControl() {
        return mControl;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    /** 夜间遮罩: decor view 下的整窗遮罩 (PluginRely.getNightShadowView 在那里找), 盖住内容和其上的页面; 支持夜间的屏幕没有时加上 */
    public NightModeListener getNightShadowView() {
        android.view.ViewGroup decor = (android.view.ViewGroup) getWindow().getDecorView();
        // Only direct children of the decor view are checked, so the view added below is found
        // again and repeated calls do not stack shadows.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof NightModeListener) return (NightModeListener) decor.getChildAt(i);
        }
        // The search runs first, so a shadow added earlier is still returned after isSupportNight
        // starts returning false.
        if (!isSupportNight()) return null;
        NightShadowView shadow = new NightShadowView(this);
        // Added last under the decor view, so it is drawn above the content and any pages layered
        // on it.
        decor.addView(shadow, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        return shadow;
    }

    protected void tryDismissDialog() {
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    /** 对话框结果回调带回的参数 */
    public void setDialogParam(Object param) {
        getAlertDialogController().setParamObj(param);
    }

    public void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available to the keyboard call.
        Util.hideVirtualKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    /** 书架打开后关掉欢迎页 */
    protected void closeWelcomeActivity() {
        // The check against this keeps the welcome screen from finishing itself if it is the one
        // calling.
        if (APP.welcomeActivity != null && APP.welcomeActivity != this) {
            APP.welcomeActivity.finish();
            APP.welcomeActivity = null;
        }
    }

    /** 外部存储不可用时提示 */
    protected void alertSdcard() {
        if (!StorageUtil.hasSdcard()) {
            APP.showToast(R.string.no_storage);
        }
    }

    /** 阅读沉浸模式: 设置打开且设备支持 */
    protected boolean isEnableImmersive() {
        return ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(this);
    }

    /** 系统的熄屏时长 (毫秒), 阅读页进入时读取 */
    public int mScreenTimeOut;

    /** 常亮时长到了: 交还系统熄屏 */
    public final Runnable mOffScreenRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /** 阅读时保持亮屏: 每次操作后重新计时 */
    public void restScreenOn() {
        setScreenOn();
        // Order matters: the flag is set first, then the pending clear is rescheduled, so each
        // user action restarts the full keep-on period.
        offScreenOn();
    }

    public void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** 按亮屏设置 (分钟, 0 为跟随系统) 排定取消常亮, 系统的熄屏时长随后接上 */
    public void offScreenOn() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        // The system timeout is subtracted because it runs after the flag is cleared. For example,
        // with 5 minutes set and mScreenTimeOut at 30000, keepOn is 300000 − 30000 = 270000 ms,
        // and the screen goes dark 5 minutes after the last action. The 60 * 1000L keeps the
        // multiplication in long arithmetic.
        long keepOn = config.mEnableCustomLightUp ? config.mCustomLightUpTime * 60 * 1000L - mScreenTimeOut : 0;
        mHandler.removeCallbacks(mOffScreenRunnable);
        // A custom time shorter than the system timeout gives a negative value, clamped to 0; when
        // custom light-up is off, keepOn is already 0. In both cases the flag is cleared on the
        // next loop pass.
        mHandler.postDelayed(mOffScreenRunnable, Math.max(0, keepOn));
    }

    /** 离开阅读页时把这次的阅读时长 (秒) 加到今天与累计的阅读时长 */
    protected void dealWithRefreshReadTime() {
        // Runs only once per book opening: the flag is cleared and the start time reset to 0
        // before anything is stored, so a second call adds nothing.
        if (!APP.mNeedRefreshReadTime || mStartOpenBookTime <= 0) return;
        APP.mNeedRefreshReadTime = false;
        // Whole seconds, truncated: a book opened 125500 ms ago adds 125, and one opened for under
        // a second adds nothing.
        int seconds = (int) ((System.currentTimeMillis() - mStartOpenBookTime) / 1000);
        mStartOpenBookTime = 0;
        if (seconds <= 0) return;
        SPHelper sp = SPHelper.getInstance();
        // The key joins a fixed prefix with the current date, so each day's total is stored under
        // its own key, while the overall total uses a single key.
        String todayKey = Util.KEY_TODAY_READ_TIME + Util.getCurrDate();
        sp.setInt(todayKey, sp.getInt(todayKey, 0) + seconds);
        sp.setLong(Util.KEY_ALL_READ_TIME, sp.getLong(Util.KEY_ALL_READ_TIME, 0) + seconds);
    }

    public Activity getActivity() {
        return this;
    }

    private com.torbedor.iReader.Platform.Share.OnShareSuccessListener mOnShareListener;

    /** Told when the share started from this screen succeeds. */
    public void setOnShareListener(com.torbedor.iReader.Platform.Share.OnShareSuccessListener listener) {
        mOnShareListener = listener;
    }

    public com.torbedor.iReader.Platform.Share.OnShareSuccessListener getOnShareListener() {
        return mOnShareListener;
    }

    public boolean isStoped() {
        return mStoped;
    }

    /** 工具栏内容由子类装配 */
    public void assembleToolbar() {
    }

    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    public void onNavigationClick(View v) {
        finish();
    }

    public ArrayList<View> getBottomView() {
        return null;
    }

    /** 阅读页顶部的视图, 子类提供 */
    public ArrayList<View> getTopView() {
        return null;
    }

    /** 阅读设置变化后刷新阅读页, 由阅读页实现 */
    public void refreshReader() {
    }

    /** 导航栏状态变化后更新页面, 由子类实现 */
    public void updateNavigationBar() {
    }

    /** 叠放的页面下是否显示遮罩 */
    public boolean isNeedShowShadow() {
        return false;
    }

    public boolean isReadingPage() {
        return false;
    }

    /** 是否支持滑动返回手势 */
    protected boolean isEnableGuesture() {
        // Starts true and changes only through setGuestureEnable; subclasses may override this to
        // ignore the flag.
        return mGuestureEnable;
    }

    public void setGuestureEnable(boolean enable) {
        mGuestureEnable = enable;
    }

    protected boolean isAppLockPage() {
        return false;
    }

    protected boolean isSupportTranslucentBar() {
        return true;
    }

    public boolean isTransparentStatusBarAble() {
        // Both the screen's own opt-in and the system-level check must allow it.
        return isSupportTranslucentBar() && SystemBarUtil.isTransparentStatusBarAble();
    }

    /** 是否有虚拟导航栏 */
    public boolean phoneHasNav() {
        return com.torbedor.iReader.app.DeviceInfor.hasNavigationBar(this);
    }

    public boolean isInMultiWindow() {
        // isInMultiWindowMode exists only from Android N, so the version check must come first to
        // avoid calling it on older systems.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    /** 按阅读设置调整窗口亮度: 跟随系统时不设 */
    public void setBrightnessToConfig() {
        com.torbedor.iReader.read.Config.Config_Read config = com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig();
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = config.mEnableAutoBrightness ? android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(0.01f, Math.min(1f, config.mBrightness));
        // Changes to the attributes take effect only once they are written back to the window.
        getWindow().setAttributes(lp);
    }

    /** 窗口亮度跟随系统 */
    public void setBrightnessToSystem() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    public void showSystemStatusBar() {
        // Clearing FLAG_FULLSCREEN shows the status bar; hideSystemStatusBar sets the same flag to
        // hide it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** 内容的布局变化 (如软键盘, 分屏), 子类据此摆放菜单 */
    protected void onGlobalLayoutChanged(View globalLayout) {
    }

    public boolean isScreenPortrait() {
        // Read from the live configuration on every call, unlike APP.isScreenPortrait, which is
        // updated only in onResume.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
