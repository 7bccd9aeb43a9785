/*
 * Runs the launch screen: it picks an ad splash view or a plain one, shows any agreement or
 * network-warning dialog, asks for storage and phone permissions, then initializes the app on a
 * background thread and jumps to the next screen. Readiness is tracked with two bit masks.
 * requiredFlags collects the steps that must finish, and loadedFlags the ones that have. Message
 * 15 on the main-thread handler jumps only when every required bit is loaded, the activity is not
 * stopped and no ad was clicked. Each step that finishes (ad load, init thread, Alipay login,
 * dialog) sets its bit and sends 15 again, so the last one to finish triggers the jump. Resources,
 * theme, class loader, inflater and service calls are redirected to the application object through
 * reflection.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.PlatformLoginTask;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SplashJumper;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityHelper;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.manager.UriSchemeHandler;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.ui.CloudGuidePresenter;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.service.PluginServiceProxy;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.AppLifecycleTracker;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ToastManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.nocket.service.NocketService;
import app.reader.helper.NightModeTip;
import permission.PermissionUtils;
import app.statusbar.StatusBarStyler;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Set;

public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {

    public static final String needStartBookShelf = "needStartBookShelf";
    /**
     * One bit per startup step. A step blocks the jump only if its bit is in requiredFlags, and it
     * stops blocking once the same bit is also in loadedFlags.
     */
    private static final int FLAG_LOGIN_DONE = 1 << 0;
    private static final int FLAG_AD_READY = 1 << 1;
    private static final int FLAG_INIT_DONE = 1 << 2;
    private static final int FLAG_AGREEMENT_DONE = 1 << 3;
    /**
     * Static, so other classes can read it without an instance; onResume clears it and onPause
     * sets it.
     */
    public static boolean paused = false;
    /**
     * Bits of the steps already finished. They are only ever OR-ed in and never cleared, so a
     * finished step stays finished for the life of the activity.
     */
    private int loadedFlags = 0;
    /**
     * Bits that must be loaded before the jump. FLAG_INIT_DONE is always added in onCreate.
     * FLAG_AGREEMENT_DONE is added when a dialog is due, FLAG_AD_READY when the splash ad is
     * enabled, and FLAG_LOGIN_DONE when an Alipay login follows.
     */
    private int requiredFlags = 0;
    /**
     * True when the launch URI is a direct link; the jump then dispatches that URI instead of
     * starting the target intent. onDestroy resets it.
     */
    private boolean schemeLaunch = false;
    /**
     * A Handler built without a Looper binds to the creating thread's looper, here the main thread
     * on which activities are constructed. Every message is routed to dispatchMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity.this.dispatchMessage(msg);
        }
    };
    /**
     * Starts as the intent the activity was opened with. The init thread replaces it with an
     * ActivityBookShelf intent that carries the original data and extras, and the jump uses it
     * unless the splash view supplies its own intent.
     */
    private Intent launchIntent;
    /**
     * Set between onStop and the next onStart. While it is set, message 15 does nothing, so
     * nothing is launched from a hidden screen.
     */
    private boolean stopped;
    /**
     * Several 15 messages can arrive after all flags are loaded, for example one from the ad and
     * one from onStart. This keeps the jump to a single run.
     */
    private boolean jumpedToMain;
    /**
     * Assigned in onCreate before setContentView, which casts it to View. Every choice made there
     * is therefore also a View.
     */
    private ISplashView splashView;
    private AlertDialogController dialogController;
    /**
     * Decides in initAndEnterApp whether the ad must finish loading before the jump.
     */
    private boolean splashEnabled;
    /**
     * Success, failure and cancel all end in onAlipayLoginDone. FLAG_LOGIN_DONE is therefore set
     * even when login fails, and the jump is not held waiting for it.
     */
    private AccountBindCallback alipayListener = new AccountBindCallback() {
        @Override
        public void onAlipayStart() {
            APP.showToast(APP.getString(R.string.use_alipay));
        }

        @Override
        public void onAlipayResult(boolean success, int errorCode) {
            String msg = success ? APP.getString(R.string.alipay_login_success) : APP.getString(R.string.alipay_login_failed);
            APP.showToast(msg);
            onAlipayLoginDone();
        }

        @Override
        public void onAlipayCancel() {
            onAlipayLoginDone();
        }

        // The login answers on the request's thread, so the flag is set on the main thread, as
        // the other flags are.
        private void onAlipayLoginDone() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadedFlags |= FLAG_LOGIN_DONE;
                    handler.sendEmptyMessage(15);
                }
            });
        }
    };
    /**
     * initAndEnterApp runs whatever canProcess is, so startup goes on after the permission request
     * in every case.
     */
    private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {
        @Override
        public void onResult(boolean canProcess) {
            initAndEnterApp();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");
        // The theme is set before super.onCreate so the window is created with it from the start.
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            int flags = getIntent().getFlags();
            // A launcher tap that only brings an existing task to the front finishes this screen
            // at once, so the running task shows without a second splash. The rest of onCreate,
            // including the observer registration, is skipped.
            if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                if (isLauncherIntent(getIntent())) {
                    finish();
                    return;
                }
            }
        }
        bindCurrentActivity();
        schemeLaunch = checkSchemeLaunch();
        launchIntent = getIntent();
        SPHelper spHelper = SPHelper.getInstance();
        // An empty stored version means no version has been saved yet. The answer is kept under
        // HAS_STARTED_APP for other code to read.
        boolean alreadyHasStartApp = !TextUtils.isEmpty(spHelper.getString("iReader_version", ""));
        spHelper.setBoolean("HAS_STARTED_APP", alreadyHasStartApp);
        boolean launchFromHome = isLauncherIntent(launchIntent);
        // Equal only when the stored version matches the current update version, so a first run or
        // a changed version turns the splash off.
        boolean versionUnchanged = spHelper.getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION) ? true : false;
        splashEnabled = launchFromHome && versionUnchanged;
        LOG.I("LOG", "enableSplash:" + splashEnabled);
        boolean adEnableByNet = AdLaunchHelper.isColdLaunchAdEnable();
        // Example: launched from home with a matching version but with cold-launch ads off by
        // network gives true && false, so splashEnabled is false and the dummy view is used.
        splashEnabled = splashEnabled && adEnableByNet;
        LOG.d("ad2 welcome init enableSplash: " + splashEnabled);
        PluginManager.installAdPlugin("pluginwebdiff_ad");
        // The ad proxy view is tried only when third-party ads are enabled and the current time is
        // inside their window. Otherwise the skip reason is reported, and WelcomeAdView is used
        // below.
        if (!schemeLaunch && splashEnabled) {
            boolean shouldShowAd = APP.enableThirdAdNotConsideringTime();
            boolean inLitmitedTime = APP.isInThirdTime();
            if (shouldShowAd && inLitmitedTime) {
                AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                if (adProxy != null) {
                    splashView = adProxy.getSplashView(this, handler);
                }
                if (splashView != null) {
                    // 第三方SDK的开屏广告超时时间，默认1秒
                    splashView.setAdTimeout(SPHelper.getInstance().getInt("thirdAdTimeOut", 1000));
                } else {
                    String errorCode = "11";
                    AdLaunchHelper.reportAdFailure(errorCode, errorCode + "-开屏广告View初始化失败");
                }
            } else {
                AdLaunchHelper.reportSkipReason(shouldShowAd, inLitmitedTime);
            }
            // A null proxy view, or one that is not a View, could not be passed to setContentView,
            // so WelcomeAdView takes its place.
            if (splashView == null || !(splashView instanceof View)) {
                splashView = new WelcomeAdView(this, handler);
            }
        } else {
            // A scheme launch is always reported. The other two reasons, not launched from home
            // and version changed, are reported only while network settings allow cold-launch ads.
            splashView = new WelcomeAdViewDummy(this);
            if (schemeLaunch) {
                String errorCode = "7";
                AdLaunchHelper.reportAdFailure(errorCode, errorCode + "-scheme协议触发导致冷启动");
            } else if (adEnableByNet) {
                if (!launchFromHome) {
                    String errorCode = "14";
                    AdLaunchHelper.reportAdFailure(errorCode, errorCode + "-应用启动并非从桌面启动");
                } else if (!versionUnchanged) {
                    String errorCode = "8";
                    AdLaunchHelper.reportAdFailure(errorCode, errorCode + "-新用户第一次启动、或覆盖升级安装");
                }
            }
        }
        LOG.d("ad2 welcome oncreate mWelcomeAdView: " + splashView);
        splashView.startNightAnim();
        setContentView((View) splashView);
        // Window and decor backgrounds are made fully transparent, so only the splash view draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(0));
        stopped = false;
        StatusBarStyler.applyStatusBarStyle(this, true);
        GlobalObserver.getInstance().registerNightChangeObserver(this);
        // The agreement step is required for a logged-out user or one who once disagreed, and only
        // when isNetWarnEnabled returns false. A logged-in user who never disagreed has the
        // warning turned off and gets no dialog.
        if (!Account.getInstance().isLoggedIn() || SPHelperTemp.getInstance().getBoolean("net_warn_disagree_key", false)) {
            if (!NetWarnDialogs.isNetWarnEnabled())
                requiredFlags |= FLAG_AGREEMENT_DONE;
        } else {
            NetWarnDialogs.disableNetWarn();
        }
        // Always required. It is loaded only by the runnable that the init thread posts.
        requiredFlags |= FLAG_INIT_DONE;
        DisplayUtil.applyWindowLayout(getWindow(), (View) splashView);
    }

    /**
     * Returns false when the bookshelf already exists, when getNetType reports -1, or when
     * anything throws. Otherwise UriSchemeHandler decides from the launch URI.
     */
    private boolean checkSchemeLaunch() {
        try {
            if (ActivityBookShelf.isBookShelfCreated) {
                return false;
            }
            if (Device.getNetType() == -1) {
                return false;
            }
            Uri data = getIntent().getData();
            return UriSchemeHandler.isDirectLink(data);
        } catch (Exception e) {
            LOG.E("WelcomeActivity", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Exceptions are only logged, so a bad URI does not stop the jump that calls this.
     */
    private void handleSchemeData() {
        try {
            Uri data = getIntent().getData();
            UriSchemeHandler.dispatch(data, schemeLaunch);
        } catch (Exception e) {
            LOG.E("WelcomeActivity", Log.getStackTraceString(e));
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // splash view 已attach到窗口上，已经能够显示了。
        requestStartupDialogs();
        AppLifecycleTracker.getInstance().onAttached();
    }

    /**
     * Returns the same handler as the public field.
     */
    public Handler getHandler2() {
        return handler;
    }

    protected void onStart() {
        super.onStart();
        bindCurrentActivity();
        if (stopped) {
            stopped = false;
            // The flow resumes here only when no storage or phone permission is still denied.
            String[] permissions = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
            if (permissions == null || permissions.length == 0) {
                // onStop removed any pending 15, so the jump is sent again here. Once the agreement
                // step is done it goes straight to the jump, otherwise the dialog/permission
                // sequence runs again.
                if ((loadedFlags & FLAG_AGREEMENT_DONE) == (requiredFlags & FLAG_AGREEMENT_DONE)) {
                    handler.sendEmptyMessage(15);
                } else {
                    requestStartupDialogs();
                }
            } else if (permissions.length > 0 && (requiredFlags & FLAG_AGREEMENT_DONE) == FLAG_AGREEMENT_DONE) {

            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    protected void onRestart() {
        super.onRestart();
        bindCurrentActivity();
    }

    protected void onResume() {
        super.onResume();
        paused = false;
        bindCurrentActivity();
        LOG.E("splash", "welcome onResume");
        // Returning from an ad that was entered opens the bookshelf directly when it has not been
        // created yet, with fromActivityWeb set.
        if (splashView.isEnterAd() && !ActivityBookShelf.isBookShelfCreated) {
            final Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    protected void onPostResume() {
        super.onPostResume();
        NightModeTip.reset();
    }

    protected void onPause() {
        LOG.E("splash", "welcome onPause");
        paused = true;
        // Bar heights are measured while the window is still attached. initBarHeights does it only
        // once per process.
        initBarHeights();
        super.onPause();
    }

    protected void onStop() {  
        super.onStop();
        stopped = true;
        // Drops any pending jump, so the app is not launched from a hidden screen. onStart sends
        // it again.
        handler.removeMessages(15);
    }

    protected void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();
        // Undoes the registration made in onCreate, so the observer list does not keep this
        // destroyed activity.
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        schemeLaunch = false;
        AppLifecycleTracker.getInstance().onDetached();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SystemBarUtil.setDefaultNavigationBarColor(getWindow().getNavigationBarColor());
            }
        }
    }

    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // 22 marks the ad step loaded and retries the jump.
            case 22: {
                loadedFlags |= FLAG_AD_READY;
                handler.sendEmptyMessage(15);
                break;
            }
            case 24: {
                // When loadAd returns false no ad is coming, so the ad step counts as done.
                if (!splashView.loadAd()) {
                    // 广告未加载，直接进入主程序。
                    loadedFlags |= FLAG_AD_READY;
                    handler.sendEmptyMessage(15);
                }
                break;
            }
            case 15: {
                if (splashView.isClickedAdv()) {
                    // 开屏广告点击过，就保留开屏广告的Activity上，不进入主程序
                    handler.removeMessages(15);
                    return;
                }
                // Example: requiredFlags = INIT|AD (4|2 = 6) and loadedFlags = INIT (4) gives 4 &
                // 6 = 4, not 6, so it waits. After message 22, loadedFlags is 6 and the check
                // passes.
                if ((loadedFlags & requiredFlags) != requiredFlags) {
                    return;
                }
                if (stopped) {
                    return;
                }
                // The ad listener is cancelled on every attempt that passes the flag and stopped
                // checks, before the jumpedToMain guard.
                splashView.cancelAdlistener();

                if (jumpedToMain) {
                    return;
                }
                jumpedToMain = true;
                Intent intent = splashView.getIntent();
                // An intent from the splash view takes precedence. Without one, the prepared
                // launchIntent is used and the transition animation is turned off.
                Intent target = intent == null ? launchIntent : intent;
                if (schemeLaunch) {
                    SplashJumper.jumpTo(1);
                    handleSchemeData();
                } else {
                    SplashJumper.jumpTo(this, target);
                }
                if (intent == null) {
                    overridePendingTransition(0, 0);
                }
                // The finish runs 1 s later on the application handler. Clearing
                // APP.welcomeActivity afterwards makes any later run of this runnable do nothing,
                // until bindCurrentActivity sets it again.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    public void run() {
                        if (APP.welcomeActivity != null) {
                            finish();
                            APP.welcomeActivity = null;
                        }
                    }
                }, 1000);
                break;
            }
            case 2: {
                // 2 shows msg.obj as a toast, so obj must be a String or the cast fails.
                ToastManager.show((String) msg.obj);
                break;
            }
            case 110: {
                Activity_BookBrowser_TXT.needRefresh = true;
                // 110 opens the book browser with values read from the message Bundle. Missing
                // keys fall back to the Bundle defaults: null, 0 or false.
                BookBrowserLauncher.openBookBrowserFull(msg.getData().getString("BookPathName"), msg.getData().getInt("BookId"), msg.getData().getInt("ChapID"),
                        msg.getData().getBoolean("OnlineRead"), false, msg.getData().getBoolean("FromWeb"), msg.getData().getBoolean("startShelef"));
                APP.clearBookStatus();
                break;
            }
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back is consumed and never passed on, so the splash cannot be left with the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
             return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void bindCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    /**
     * True only for action MAIN with category LAUNCHER. A null intent gives an empty action and so
     * false.
     */
    private boolean isLauncherIntent(Intent launchIntent) {
        String action = launchIntent == null ? "" : launchIntent.getAction();
        Set<String> categories = launchIntent == null ? null : launchIntent.getCategories();
        return !StringUtil.isEmpty(action) && action.equals("android.intent.action.MAIN") && categories != null && categories.contains("android.intent.category.LAUNCHER");
    }

    private void clearCurrentActivity() {
        // The current activity is cleared only if it is still this one, so a newer activity
        // registered since is kept.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    private void initBarHeights() {
        try {
            // MENU_HEAD_HEI still being 0 means nothing has measured the bars yet. Failures are
            // logged and leave both values as they were.
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * The first branch runs while the agreement is required but not yet loaded. Each answer sets
     * its bit and calls this method again, which then falls into the permission branch.
     */
    private void requestStartupDialogs() {
        if ((requiredFlags & FLAG_AGREEMENT_DONE) == FLAG_AGREEMENT_DONE && (loadedFlags & FLAG_AGREEMENT_DONE) != FLAG_AGREEMENT_DONE) {
            // need show agreement dialog.
            if (dialogController == null || !dialogController.isShowing()) {
                // State 0 shows the user agreement and state 1 the network warning. With any other
                // state no dialog appears and the agreement step stays pending.
                if (NetWarnDialogs.netWarnState == 0) {
                    dialogController = NetWarnDialogs.showUserAgreementDialog(this, "提示", "", "再想想", "我已阅读并同意", new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int event, Object arg) {
                            // Both answers load the agreement step. Only the other answer stores
                            // net_warn_disagree_key, which makes the step required again on the
                            // next launch (see onCreate).
                            if (event == 11) {
                                NetWarnDialogs.disableNetWarn();
                                NetWarnDialogs.netWarnDisabled = true;
                                loadedFlags |= FLAG_AGREEMENT_DONE;
                                requestStartupDialogs();
                            } else {
                                SPHelperTemp.getInstance().setBoolean("net_warn_disagree_key", true);
                                NetWarnDialogs.netWarnDisabled = true;
                                loadedFlags |= FLAG_AGREEMENT_DONE;
                                requestStartupDialogs();
                            }
                        }
                    });
                } else if (NetWarnDialogs.netWarnState == 1) {
                    dialogController = NetWarnDialogs.showNetWarnDialog(this, APP.getString(R.string.tanks_tip), APP.getString(R.string.do_not_prompt), APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int event, Object arg) {
                            // arg carries the do-not-prompt checkbox. A null arg counts as
                            // unchecked.
                            boolean checked = arg == null ? false : (boolean) ((Boolean) arg);
                            if (event == 11) {
                                // The warning is turned off permanently only when the box was
                                // ticked. Otherwise it is passed for this run only.
                                if (checked) {
                                    NetWarnDialogs.disableNetWarn();
                                }
                                NetWarnDialogs.netWarnDisabled = true;
                                loadedFlags |= FLAG_AGREEMENT_DONE;
                                requestStartupDialogs();
                            } else {
                                // Declining the network warning closes the splash, so the app does
                                // not start.
                                finish();
                            }
                        }
                    });
                }
            }
        } else {
            final String[] permissions = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
            // The request is posted 100 ms later. When a rationale is due, the day of the year is
            // stored before asking; otherwise a tip is shown first and the request runs from its
            // callback.
            if (permissions != null && permissions.length > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionUtils.shouldShowRationale(WelcomeActivity.this, PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS)) {
                            int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                            SPHelper.getInstance().setInt("custom_permission_day_time", day);
                            PermissionUtils.requestPermissions(permissions, 0, permissionCallback);
                        } else {
                            PermissionUtils.showPermissionTip(permissions, new Runnable() {
                                @Override
                                public void run() {
                                    PermissionUtils.requestPermissions(permissions, 0, permissionCallback);
                                }
                            });
                        }
                    }
                }, 100);
            } else {
                // With no permission denied, initialization starts at once.
                initAndEnterApp();
            }
        }
    }

    private void initAndEnterApp() {
        // Device and account setup runs on the calling thread, before the background thread below
        // starts.
        Device.init();
        DeviceInfor.setURL(APP.getAppContext());
        Account.getInstance().refreshLoginState(APP.getAppContext(), null);
        if (splashEnabled) {
            APP.initAdManager();
            // With the splash ad on, the jump waits for FLAG_AD_READY, unless loadAd reports that
            // no ad will load.
            requiredFlags |= FLAG_AD_READY;
            // 有Splash广告，广告未加载，无需等待，直接读完书架数据，执行主程序
            if (!splashView.loadAd()) {
                loadedFlags |= FLAG_AD_READY;
            }
        } else {
            // 没有开屏广告时，获取开屏广告的请求放到书架onWindowFocusChanged()中
            ActivityHelper.getInstance().addTask("group_id_activitybookshelf_onwindowfocuschanged", new Runnable() {
                @Override
                public void run() {
                    APP.initAdManager();
                }
            });
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri data;
                String sAlipayUserId = "";
                String sAlipayAuthCode = "";
                Bundle bundle = null;
                if (launchIntent != null) {
                    data = launchIntent.getData();
                    bundle = launchIntent.getExtras();
                    sAlipayUserId = launchIntent.getStringExtra("alipay_user_id");
                    sAlipayAuthCode = launchIntent.getStringExtra("auth_code");
                } else {
                    data = null;
                }
                // The new intent copies the original data and extras. CLEAR_TOP with SINGLE_TOP
                // reuses an existing bookshelf instead of stacking a new one.
                launchIntent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);
                if (data != null) {
                    launchIntent.setData(data);
                }
                if (bundle != null) {
                    launchIntent.putExtras(bundle);
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                APP.initAPPOnWelcome();
                // An Alipay login runs only when both the user id and the auth code are present.
                final boolean alipayLoginTask = !StringUtil.isEmpty(sAlipayUserId) && !StringUtil.isEmpty(sAlipayAuthCode);
                final Message msg = Message.obtain();
                msg.what = 15;
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        if (alipayLoginTask) {
                            requiredFlags |= FLAG_LOGIN_DONE;
                        }
                        loadedFlags |= FLAG_INIT_DONE;
                        handler.sendMessageAtFrontOfQueue(msg);
                    }
                });
                LOG.time("welcome start Bookshelf");
                // Lowest priority, so the remaining setup on this thread gives way to UI work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                // Posted at the front of the queue so the jump is checked before other pending
                // messages. The flags are updated on the main thread, and FLAG_LOGIN_DONE is
                // already required there when an Alipay login follows.
                try {
                    Thread.yield();
                } catch (Throwable e) {
                }
                // The service is started unless nocket_switch has been stored as false; it
                // defaults to true.
                if (SPHelperTemp.getInstance().getBoolean("nocket_switch", true)) {
                    Intent intent = new Intent(getApplicationContext(), NocketService.class);
                    intent.putExtra("do_command", 1);
                    intent.putExtra("username", Account.getInstance().getUserName());
                    intent.putExtra("nocket_switch", true);
                    try {
                        startService(intent);
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                }

                if (bundle != null && bundle.containsKey("pushId")) {
                    // The pushId extra is read as a String and parsed to the int id of the
                    // notification to cancel.
                    int pushId = Integer.parseInt(bundle.getString("pushId"));
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(pushId);
                }
                // Exactly one of these two runs: the Alipay login, or the general login state
                // check.
                if (alipayLoginTask) {
                    loginWithAlipay(sAlipayUserId, sAlipayAuthCode);
                }
                if (!alipayLoginTask) {
                    BaseAccountLogin.checkLoginState();
                }
                // Each font is installed once per install. Its key is stored after the call
                // whatever installFont returns.
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false)) {
                    installFont("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_FZYH", true);
                }
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_NotoSerif", false)) {
                    installFont("Noto Serif.ttf", "Noto Serif", "Noto Serif.ftf", 1);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_NotoSerif", true);
                }
                APP.initOnThread();
                cleanDownloadRecords();
                ApkAutoDownloadHelper.startAutoDownloadTasks();
                ApkAutoDownloadHelper.scheduleAutoDownload();
                Util.isMIUI();
                Util.isFlyme();
                CloudGuidePresenter.setNewUserTag(!Account.getInstance().isAccountValid());
                APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
            }
        }).start();
    }

    protected void cleanDownloadRecords() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * The same empty check as in the caller, so a direct call with missing values does nothing.
     */
    private void loginWithAlipay(String alipayUserID, String auth_code) {
        if (StringUtil.isEmpty(alipayUserID) || StringUtil.isEmpty(auth_code)) {
            return;
        }
        PlatformLoginTask alipayLoginTask = new PlatformLoginTask();
        // The listener is set before the request starts, so that no answer comes before it.
        alipayLoginTask.setListener(alipayListener);
        alipayLoginTask.loginPlatform("alipay", 1, alipayUserID, auth_code, "0");
    }

    /**
     * Example: ("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0) copies the asset to cacheDir/FZYouH and
     * renames it to fontDir/FZYouH.ttf. The final path is only written by the rename, and nothing
     * happens if it already exists.
     */
    private boolean installFont(String assetsName, String fileName, String fontFileName, int fontType) {
        String sTo = PATH.getFontDir() + fontFileName;
        String sTemp = PATH.getCacheDir() + fileName;
        if (!FILE.isExist(sTo)) {
            try {
                FILE.delete(sTemp);
                int ret = FILE.copy(getResources().getAssets().open(assetsName), sTemp);
                // A copy result of -1 ends the install before the rename, so nothing is
                // registered.
                if (ret == -1) {
                    return false;
                }
                FILE.rename(sTemp, sTo);
                String name = new FontNameReader().readFontName(sTo);
                // The font is registered under the name read from the file, and only when
                // FontManager does not already have it.
                if (!FontManager.getInstance().hasFont(name)) {
                    TypefaceManager.getInstance().addNewFont(sTo);
                    FontManager.getInstance().addFont(name, sTo, fontType);
                }
            } catch (Exception e) {
                // Any exception reports failure. The temp file is deleted again before the next
                // copy attempt.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onNightChanged() {
        // Replays the splash night animation when night mode changes, as onCreate does at start.
        splashView.startNightAnim();
    }

    /**
     * Cached lookup of the base context's mClassLoader field. classLoaderResolved keeps a null
     * result from being searched again.
     */
    private Field classLoaderField = null;
    private boolean classLoaderResolved = false;
    /**
     * The application Resources last pushed into the contexts. getTheme compares against it to
     * spot a change.
     */
    public Resources appResources = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Before super attaches the base context, its outer context is pointed at this and both
        // contexts get the application's Resources, so resource lookups made during attach already
        // use them.
        Util.setField(newBase, "mOuterContext", this);
        Util.setFieldAllClass(newBase, "mResources",
                IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass(this, "mResources",
                IreaderApplication.getInstance().getResources());
        appResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    @Override
    public Resources getResources() {
        // Always returns the application's Resources. When super returns a different object, it is
        // pushed into both contexts again so later lookups agree.
        Resources resources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != resources) {
            Util.setFieldAllClass(getBaseContext(), "mResources",
                    resources);
            Util.setFieldAllClass(this, "mResources",
                    resources);
        }
        return resources;
    }

    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources resources = IreaderApplication.getInstance().getResources();
            // When the application Resources changed, the cached themes are nulled in both
            // contexts so super.getTheme rebuilds them from the new resources.
            if (resources != null && appResources != resources) {
                appResources = resources;
                Util.setFieldAllClass(getBaseContext(), "mResources",
                        resources);

                Util.setFieldAllClass(getBaseContext(), "mTheme",
                        null);

                Util.setFieldAllClass(this, "mResources",
                        resources);

                Util.setField(this, "mTheme", null);

            }
            return super.getTheme();
        }
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            // The inflater's mContext is set to this, so views it inflates get this activity as
            // their context.
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            inflater.cloneInContext(this);
            Util.setField(inflater, "mContext", this);
            return inflater;
        }
        return super.getSystemService(name);
    }

    @Override
    public ClassLoader getClassLoader() {
        // The field is looked up once, because reflection is costly and the base context class
        // does not change.
        if (!classLoaderResolved) {
            classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            classLoaderResolved = true;
        }
        if (classLoaderField != null) {
            try {
                Object classLoader = classLoaderField.get(getBaseContext());


                // The base context's loader is replaced with the application's when it differs.
                // Reflection errors are ignored, and the application loader is returned in every
                // case.
                if (classLoader != null && classLoader != IreaderApplication.getInstance().getClassLoader()) {
                    classLoaderField.set(getBaseContext(),
                            IreaderApplication.getInstance()
                                    .getClassLoader());
                }
            } catch (Throwable ignored) {
            }
        }
        return IreaderApplication.getInstance().getClassLoader();
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application instance itself instead of whatever the base context would give.
        return IreaderApplication.getInstance();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A broadcast with action startActivity carries the launch extras and whether a component
        // was set. It goes out before the real launch.
        Intent in = new Intent();
        in.putExtras(intent);
        in.putExtra("hasComponent", intent.getComponent() != null);
        in.setAction("startActivity");
        ActionManager.sendBroadcast(in);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public ComponentName startService(Intent service) {
        // Start, stop and bind all pass the intent through PluginServiceProxy.wrap first, so all
        // three handle the same service intent.
        return super.startService(PluginServiceProxy.wrap(this, service));
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(PluginServiceProxy.wrap(this, name));
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(PluginServiceProxy.wrap(this, service), conn, flags);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
