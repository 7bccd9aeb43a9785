/*
 * Base class for screens hosted either by a CoverFragmentManager or directly by an Activity. Each
 * lifecycle callback is passed on in a fixed order to an optional presenter, a
 * HandlerMessageHelper and an ILifeCycle hook that is created by reflection when a plugin is
 * loaded. Messages reach handleMessage and go first to the presenter, then to a weakly held parent
 * callback. The isNeedStartBookshelf argument read in onCreate turns off the ILifeCycle hook and
 * the GlobalDialogMgr checks for the fragment's whole life. While the manager reports the fragment
 * as covered, onResume and onPause return early. Listeners registered through addDetachListener
 * are released on detach.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.globalDialog.PhoneTimeTipHelper;
import com.torbedor.iReader.online.dialog.RechargeDialog;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.easynet.interfaces.IDetachListener;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.base.ThemeFragment;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarBuilder;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;

import app.relation.PlayEntryUtils;
import app.ui.returngift.ReturnGiftManager;
import url.TextCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * P is the presenter type; mPresenter may stay null, so every call forwarded to it is guarded by a
 * null check.
 */
public class BaseFragment<P extends FragmentPresenter> extends ThemeFragment implements Handler.Callback, GlobalObserver.NightChangeObserver, IToolbar, BaseView<P> {
    /**
     * Zero is also the starting value of both mResultCode and mRequestCode.
     */
    public static final int RESULT_CANCELED = 0;
    protected WindowControl mControl;

    /**
     * Stays RESULT_CANCELED (0) unless setResult or setResultCode changes it; read back through
     * getResultCode.
     */
    int mResultCode = RESULT_CANCELED;
    int mRequestCode = RESULT_CANCELED;
    Intent mResultData = null;
    /**
     * Created in onAttach when absent and replaced in onActivityCreated. onResume, onPause,
     * onStop, onDestroy and onActivityResult call it without a null check, so it must exist before
     * any of those callbacks run.
     */
    protected HandlerMessageHelper mHelper = null;
    protected P mPresenter;
    protected ListDialogHelper mListDialogHelper;//dialog 辅助类
    /**
     * True only when the arguments carry isNeedStartBookshelf=true. While set, the ILifeCycle hook
     * is neither created nor called and every GlobalDialogMgr check is skipped.
     */
    private boolean isNeedStartBookshelf;//自动启动书架业务逻辑
    protected ZYToolbar mToolbar;
    /**
     * Overwritten in onAttach from the host activity and passed to the toolbar builder in
     * initToolbar.
     */
    private boolean mIsImmersive = true;
    /**
     * Stays null unless onViewCreated finds the plugin loaded and instantiates its class.
     */
    private ILifeCycle mLifeCycle; //业务单独和fragment生命周期关联接口
    /**
     * When null, the fragment runs under a plain Activity: startActivityForResult falls back to
     * super, the helper uses getActivity(), and finish and finishWithoutAnimation do nothing.
     */
    private CoverFragmentManager mFragmentManager; //fragment管理类
    /**
     * Fallback answer of isFinishing when the activity is neither finishing nor destroyed.
     */
    private boolean mIsFinishing = false;//fragment不可见，当前正在finish
    private boolean mIsAnimating = false;//正在播放动画
    public  FloatViewGroup mFloatView;//悬浮元素
    public  ZyEditorView   mEditorView;//评论编辑器行为控制
    /**
     * Held weakly, so this reference does not keep the callback reachable; once it is cleared,
     * handleMessage skips this step.
     */
    private WeakReference<Handler.Callback> mParentCallbak;
    @VersionCode(730)public int mFloatOffset = 0;
    private boolean mNeedShowFeeBackDialog = false;//是否需要显示收费反馈 dialog
    private String mFeeBackDialogExtData;
    /**
     * Set only by a successful fetch in showFeeBackDialog and never reset, so
     * isNeedShowFeeBackDialog turns false for good after that.
     */
    private boolean mHasShowFeeBackDialog = false;//是否已经显示过购买反馈 dialog
    private RechargeDialog mFeeBackDialogManager;
    /**
     * Guarded by its own monitor in add, remove and onDetach.
     */
    private final List<IDetachListener> mDetachListeners = new ArrayList<>();//随fragment分离而释放的请求

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the first chance at the message; a true return stops dispatch before
        // the parent sees it.
        if (mPresenter != null) {
            if (mPresenter.handleMessage(msg)) {
                return true;
            }
        }
        // Next comes the parent, which is either the attaching activity when it implements
        // Handler.Callback or the callback set through setParentCallbak.
        if (mParentCallbak != null && mParentCallbak.get() != null && mParentCallbak.get().handleMessage(msg)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null until onAttach creates mHelper. finish relies on this to do nothing before
     * attach.
     */
    public Handler getHandler() {
        if (mHelper != null) {
            return mHelper.getHandler();
        }
        return null;
    }

    /**
     * Clears any earlier data, so an Intent from a previous setResult(int, Intent) is not carried
     * into this result.
     */
    public final void setResult(int result) {
        // The code and the data change together under the fragment's monitor.
        synchronized (this) {
            mResultCode = result;
            mResultData = null;
        }
    }

    public final void setResult(int result, Intent data) {
        synchronized (this) {
            mResultCode = result;
            mResultData = data;
        }
    }

    public Intent getResultData() {
        return mResultData;
    }

    public int getResultCode() {
        return mResultCode;
    }

    /**
     * Changes only the code and leaves any earlier result Intent in place.
     */
    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setCoverFragmentManager(CoverFragmentManager manager) {
        this.mFragmentManager = manager;
    }

    protected HandlerMessageHelper onCreateHandlerMessager() {
        // The context is the manager's context cast to Activity when a manager is hosting the
        // fragment, otherwise getActivity(); the fragment itself is passed for both of the other
        // arguments.
        return new HandlerMessageHelper(mFragmentManager == null ? getActivity() : (Activity) mFragmentManager.getContext(), this, this);
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public void startActivityForResult(Intent it, int req) {
        // Hosted fragments start the activity through the manager. Any exception, such as no
        // activity matching the Intent, is only logged, so the call returns quietly.
        try {
            if (mFragmentManager != null) {
                mFragmentManager.startActivityForResult(this, it, req);
            } else {
                super.startActivityForResult(it, req);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public boolean isStoped() {
        // The host activity must be an ActivityBase or the cast throws; the same holds for the
        // progress-dialog helpers below.
        return ((ActivityBase) getActivity()).isStoped();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires mHelper; the helper gets the result after the superclass has handled it.
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    public void showProgressDialog(String msg) {
        ((ActivityBase) getActivity()).showProgressDialog(msg);
    }

    public void showProgressDialog(String msg, APP.ProgressDialogListener listener, Object obj) {
        ((ActivityBase) getActivity()).showProgressDialog(msg, listener, obj);
    }

    public void hideProgressDialog() {
        ((ActivityBase) getActivity()).hideProgressDialog();
    }

    public boolean isShowDialog() {
        return ((ActivityBase) getActivity()).isShowDialog();
    }

    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    public P getPresenter() {
        return mPresenter;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    public void onAttach(Activity context) {
        super.onAttach(context);
        // The parent callback is captured before the presenter and helper are set up, so it is
        // already in place when the first message arrives.
        if (context instanceof Handler.Callback) {
            mParentCallbak = new WeakReference<>((Handler.Callback) context);
        }
        if (mPresenter != null) {
            mPresenter.onAttach(context);
        }
        if (mHelper == null) {
            mHelper = onCreateHandlerMessager();
        }
        // The host must be an ActivityBase. The value read here is what initToolbar later passes
        // to the builder.
        mIsImmersive = ((ActivityBase) context).isTransparentStatusBarAble();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
        //自动打开书架逻辑
        Bundle bundle = getArguments();
        // A missing bundle or key leaves the flag false, because getBoolean defaults to false.
        if (bundle != null && bundle.getBoolean("isNeedStartBookshelf")) {
            isNeedStartBookshelf = true;
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isUseToolbar()) {
            // The toolbar is built from the root view returned by onCreateView.
            initToolbar(getView());
        }
        // Night-mode changes are registered only when the root is a NightShadowFrameLayout;
        // onDestroy unregisters in every case.
        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
            GlobalObserver.getInstance().registerNightChangeObserver(this);
        }
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
        // The hook is created at most once per instance, so a recreated view keeps the existing
        // mLifeCycle.
        if (!isNeedStartBookshelf && mLifeCycle == null) {
            if (PluginManager.isLoaded("pluginwebdiff_common")) {
                try {
                    // The class cache in FragmentRecord is consulted first. On a miss the class is
                    // loaded from the application class loader and cached. Any failure, including
                    // a class that is not an ILifeCycle, is logged and leaves mLifeCycle null.
                    Class<?> mClass = FragmentRecord.findClass("com.torbedor.common.plugin.CommonPlugin");
                    if (mClass == null) {
                        mClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.common.plugin.CommonPlugin");
                        FragmentRecord.putClass("com.torbedor.common.plugin.CommonPlugin", mClass);
                    }
                    Object instance = mClass.newInstance();
                    mLifeCycle = (ILifeCycle) instance;
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        if (!isNeedStartBookshelf && mLifeCycle != null) {
            mLifeCycle.onCreate(this);
        }
        if (!isNeedStartBookshelf) {
            // This check passes true; the matching call in onResume passes false.
            GlobalDialogMgr.getInstance().checkToShowFloat(this, getClass().getSimpleName(), getKey(), true);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the helper created in onAttach unconditionally, now that the activity exists.
        mHelper = onCreateHandlerMessager();
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pure pass-through; subclasses override it to supply their view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
        if (!isNeedStartBookshelf && mLifeCycle != null) {
            mLifeCycle.onStart(this);
        }
    }

    public void onResume() {
        super.onResume();
        // A page hidden under a full-screen page stays paused when its screen comes back; it
        // resumes once the page over it closes (CoverFragmentManager).
        if (mFragmentManager != null && mFragmentManager.isCovered(this)) {
            return;
        }
        // Steps after the cover check run in this order: login check, helper, time tip, presenter,
        // then window control.
        BaseAccountLogin.checkLoginState();
        mHelper.onResume();
        PhoneTimeTipHelper.show(this);
        if (mPresenter != null) {
            mPresenter.onResume();
        }
        // The WindowControl is created lazily on the first uncovered resume. Before that,
        // getWindowControl returns null and the menu handling in dispatchKeyEvent and onKeyUp does
        // nothing.
        setWindowControl();
        BaseAccountLogin.checkLoginState();

        // The same call that onAnimation(false) makes, so a page always resumes with the animation
        // state off.
        PlayEntryUtils.toggleAnim(false);
        if (!isNeedStartBookshelf) {
            GlobalDialogMgr.getInstance().checkToShowFloat(this, getClass().getSimpleName(), getKey(), false);
        }
        if (mEditorView != null) {
            mEditorView.onResume();
        }
        if (!isNeedStartBookshelf && mLifeCycle != null) {
            mLifeCycle.onResume(this);
        }
        if (!isNeedStartBookshelf) {
            // The dialog check runs after the hook's onResume; the return-gift request below runs
            // even when the bookshelf flag is set.
            GlobalDialogMgr.getInstance().checkToShowDialog(getClass().getSimpleName(), getKey());
        }
        ReturnGiftManager.getInstance().requestReturnInfo();
    }

    public void onPause() {
        super.onPause();
        // Paused already when the full-screen page over it opened.
        if (mFragmentManager != null && mFragmentManager.isCovered(this)) {
            return;
        }
        // Scrolling is stopped on the float view before the other components pause.
        if (mFloatView != null) {
            mFloatView.setScrolling(false);
        }
        mHelper.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
        if (mEditorView != null) {
            mEditorView.onPause();
        }
        if (!isNeedStartBookshelf && mLifeCycle != null) {
            mLifeCycle.onPause(this);
        }
    }

    public void onStop() {
        super.onStop();
        // Unlike onResume and onPause, there is no cover check here, so a covered fragment still
        // stops its helper, presenter and hook.
        mHelper.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
        if (!isNeedStartBookshelf && mLifeCycle != null) {
            mLifeCycle.onStop(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
        // Dismisses and drops the fee-back dialog together with the view; a later
        // showFeeBackDialog builds a new one.
        dissFeeBackDialog();
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters unconditionally, even when onViewCreated never registered the fragment.
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        mHelper.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
            // destroyUI is called after the presenter's onDestroy.
            mPresenter.destroyUI();
        }
        if (!isNeedStartBookshelf && mLifeCycle != null) {
            mLifeCycle.onDestory(this);
        }
        APP.watch(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
        // Requests bound to this fragment are released with it; a copy is walked because release()
        // may remove its listener.
        List<IDetachListener> listeners;
        synchronized (mDetachListeners) {
            listeners = new ArrayList<>(mDetachListeners);
            mDetachListeners.clear();
        }
        for (IDetachListener listener : listeners) {
            listener.release();
        }
    }

    /**
     * Duplicates are ignored through contains, which uses equals. A listener added after onDetach
     * stays in the list until the next detach.
     */
    public void addDetachListener(IDetachListener listener) {
        synchronized (mDetachListeners) {
            if (!mDetachListeners.contains(listener)) {
                mDetachListeners.add(listener);
            }
        }
    }

    public void removeDetachListener(IDetachListener listener) {
        synchronized (mDetachListeners) {
            mDetachListeners.remove(listener);
        }
    }

    public void finish() {
        // The fragment finishes only when it is hosted by a manager and its helper has a handler;
        // otherwise the call does nothing. The work is handed to the application's runOnUiThread,
        // and the manager is read again inside run.
        if (getCoverFragmentManager() != null && getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragmentWithAnimation(BaseFragment.this);
                }
            });
        }
    }

    /**
     * Same as finish but without the handler check, and it finishes without animation.
     */
    public void finishWithoutAnimation() {
        if (getCoverFragmentManager() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragment(BaseFragment.this);
                }
            });
        }
    }

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    public View findViewById(int id) {
        return getView() != null ? getView().findViewById(id) : null;
    }

    public void setParentCallbak(Handler.Callback callbak) {
        mParentCallbak = new WeakReference<>(callbak);
    }


    /**
     * Created once and kept across later resumes.
     */
    protected void setWindowControl() {
        if (mControl == null) {
            mControl = new WindowControl(this);
        }
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    /**
     * Forwards the key only while the menu is showing, and returns false in every case.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mControl != null && mControl.hasShowMenu()) {
            mControl.dispathKey(event);
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only while the plugin layer asks for volume interception; for
        // example, KEYCODE_VOLUME_DOWN with interception on returns true.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (PluginRely.getIsInterceptVolume()) {
                return true;
            }
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // MENU is consumed only when a window control exists, its menu is not already showing, and
        // onMenuOpened returns true.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mControl != null && !mControl.hasShowMenu()) {
                if (onMenuOpened()) {
                    return true;
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (PluginRely.getIsInterceptVolume()) {
                return true;
            }
        }
        return false;
    }

    public boolean onBackPress() {
        return false;
    }

    /**
     * 菜单栏打开方式
     */
    public boolean onMenuOpened() {
        return false;
    }

    /**
     * 菜单栏点击事件
     */
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    public void onSmoothScrollToTop() {

    }

    /**
     * The default null is the key passed to GlobalDialogMgr and returned by getFragmentKey.
     */
    protected String getKey() {
        return null;
    }

    /**
     * fragment 动画
     */
    protected int onCreateAnimation(boolean isEnter) {
        return 0;
    }

    /**
     * fragment 是否激活手势 滑动
     */
    protected boolean enableGesture() {
        // Gestures are on only when both the enter and the exit animation are 0; a subclass that
        // returns a nonzero id for either one turns them off.
        if (onCreateAnimation(true) == 0 && onCreateAnimation(false) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 当前fragment的key值
     */
    @VersionCode(720)
    public String getFragmentKey() {
        return getKey();
    }

    /**
     * frag的inputmode
     */
    public int getInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    protected void setIsFinishing(boolean finishing) {
        mIsFinishing = finishing;
    }

    /**
     * 判定该Activity是否在结束过程中
     */
    public boolean isFinishing() {
        // A finishing activity, or a destroyed one on API 17 and later, wins over the fragment's
        // own flag. Any exception is ignored and the result falls back to mIsFinishing.
        try {
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                    return true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (getActivity().isDestroyed()) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {

        }

        return mIsFinishing;
    }

    /**
     * Final so that every change of the flag reaches onAnimation.
     */
    protected final void setIsAnimating(boolean animating) {
        mIsAnimating = animating;
        onAnimation(mIsAnimating);
    }

    protected void onAnimation(boolean isAnimation) {
        // The default forwards to PlayEntryUtils; an override replaces that call.
        PlayEntryUtils.toggleAnim(isAnimation);
    }

    /**
     * 当前帧动画是否正在播放
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    @Override
    public void onNightChanged() {
        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
            NightShadowFrameLayout layout = (NightShadowFrameLayout) getView();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * fragment是可不回收，一般用于固定fragment，比如首页，会出现不回收的情况
     */
    public boolean canRecyle() {
        return true;
    }

    public boolean isFullScreen() {
        return true;
    }

    public boolean isShowing() {

        try {
            // True only while the view exists and it and all its ancestors are visible, as isShown
            // reports. An exception is logged and gives false.
            return getView() != null && getView().isShown();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            return false;
        }
    }

    /**
     * 是否是网页Fragment
     */
    public boolean hasWebView() {
        return false;
    }

    /**
     * 滑动到最右屏
     */
    @VersionCode(770)
    public boolean enableScrollRight() {
        return true;
    }

    /**
     * 获取Fragment位置信息
     */
    public int[] getLocation() {
        return null;
    }

    public void replaceFragment(final BaseFragment source, final BaseFragment pushFrag) {

    }

    @Override
    public void onThemeChanged(boolean isNightTheme) {
        super.onThemeChanged(isNightTheme);
        // The status bar mode is updated only for fragments hosted by a manager.
        if (mFragmentManager != null) {
            mFragmentManager.setStatusBarMode(ThemeUtil.needAddStatusCover());
        }
    }

    public boolean getIsImmersive() {
        return mIsImmersive;
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (mEditorView != null) {
            mEditorView.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    public boolean isTranslucentStatus() {
        return false;
    }

    protected boolean isUseToolbar() {
        return true;
    }

    @Override
    public void assembleToolbar() {

    }

    protected void initToolbar(View view) {
        ToolbarBuilder toolbarBuilder = new ToolbarBuilder();
        mToolbar = toolbarBuilder.build(this, view);
        // When the builder finds no toolbar in the view, the rest of the setup is skipped and
        // mToolbar stays null.
        if (mToolbar == null) {
            return;
        }
        // The subclass assembles the toolbar before immersion is applied and the toolbar is
        // registered as a theme view.
        assembleToolbar();
        toolbarBuilder.setImmersive(getIsImmersive());
        addThemeView(mToolbar);
    }

    @Override
    public void onNavigationClick(View root) {
        // Subject to the same conditions as finish, so an unhosted fragment ignores the click.
        finish();
    }

    public boolean needsetFitsSystemWindows() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list dialog is dismissed only when the app is in multi-window mode.
        if (APP.isInMultiWindowMode) {
            tryDismissDialog();
        }
        if (mEditorView != null) {
            mEditorView.onConfigurationChanged(newConfig);
        }
    }

    protected void tryDismissDialog() {
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    /**
     * 设置fragment是否需要显示购买反馈 dialog
     */
    public void setNeedShowFeeBackDialog(boolean needShowFeeBackDialog, String extData) {
        // The extra data is stored together with the flag and read later by showFeeBackDialog.
        mNeedShowFeeBackDialog = needShowFeeBackDialog;
        mFeeBackDialogExtData = extData;
    }

    /**
     * 是否需要显示购买反馈 dialog
     */
    public boolean isNeedShowFeeBackDialog() {
        // True once a dialog has been requested and no fetch has succeeded yet.
        return mNeedShowFeeBackDialog && !mHasShowFeeBackDialog;
    }

    /**
     * 显示购买反馈 dialog
     */
    public void showFeeBackDialog() {
        // The dialog is built lazily and reused until dissFeeBackDialog drops it. Its action
        // listener finishes the fragment.
        if (mFeeBackDialogManager == null) {
            mFeeBackDialogManager = new RechargeDialog(getActivity());
            mFeeBackDialogManager.setOnActionListener(new RechargeDialog.OnActionListener() {
                @Override
                public void onAction(String url) {
                    finish();
                }
            });
        }
        // The extra data is applied again on every call. A successful fetch marks the dialog as
        // shown, while an error finishes the fragment.
        mFeeBackDialogManager.setExtraParams(mFeeBackDialogExtData);
        mFeeBackDialogManager.fetchRechargeInfo(new TextCallback() {
            @Override
            public void onResult(String result) {
                mHasShowFeeBackDialog = true;
            }

            @Override
            public void onError(String msg) {
                finish();
            }
        });
    }

    /**
     * 消失购买反馈 dialog
     */
    public void dissFeeBackDialog() {
        if (mFeeBackDialogManager != null) {
            mFeeBackDialogManager.dismissDialog();
        }
        // Cleared even when no dialog existed, so the next show creates a fresh one.
        mFeeBackDialogManager = null;
    }

    /**
     * 获取购买页 页面返回 url
     */
    public String getPayResultUrl() {
        // Null while no dialog exists, for example after onDestroyView.
        if (mFeeBackDialogManager != null) {
            return mFeeBackDialogManager.getGoUrl();
        }
        return null;
    }

}
