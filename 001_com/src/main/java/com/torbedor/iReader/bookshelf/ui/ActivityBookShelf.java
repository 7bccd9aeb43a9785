/*
 * Hosts the bookshelf screen, shows the exit prompts and starts the app's launch-time work.
 * onCreate builds a full-screen root layout, mounts the main tab fragment and handles the exit
 * flag, the guide, the first internal book and the permission prompt. Push, reporting and update
 * work is deferred to a task group that runs when the window gains focus. Back presses go first to
 * the cover fragments, then resolveDialogPriority sets exitDialogMode, which picks either the
 * ad-free exit dialog or the reward-video dialog. exitTapCount, isDialogShowing and
 * isDialogDismissed tie those dialogs to the two-press exit, and the per-user reward flags kept in
 * SPHelperTemp limit how often the video dialog appears.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.callback.StatusBarHost;
import app.statusbar.StatusBarStyler;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.ChannelTaskManager;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.LoginSessionStore;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.ActivityHelper;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfOpener;
import com.torbedor.iReader.bookshelf.manager.RemoteConfigHandler;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.StartupReporter;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.core.download.DownloadAttStore;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.free.FreeInfo;
import com.torbedor.iReader.free.FreeRequester;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.NotificationQueue;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MultiPushAgent;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.nocket.core.NocketPushAgent;
import com.torbedor.nocket.core.SocketClient;

import permission.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityBookShelf extends ActivityBase implements StatusBarHost {
    /**
     * SPHelperTemp key prefixes: each is joined with the account user name, so the reward dialog's
     * last-show time and flags are stored per user.
     */
    public static final String LAST_SHOW_TIMESTAMP_KEY = "last_show_timestamp_format";
    public static final String SHOW_REWARD_VIDEO_KEY = "show_reward_video";
    public static final String CLOSE_BY_USER_KEY = "close_by_user";
    public static final int REQUEST_NONE = 1;
    /**
     * Compared with exitDialogMode in preloadRewardBackground, where the value 2 means the
     * reward-video dialog.
     */
    public static final int REQUEST_SECOND = 2;
    /**
     * Base of the GET request built in sendDeviceInfoRequest; the signed query string is appended
     * straight after the trailing '?'.
     */
    private static final String rewardVideoUrl =
            URL.URL_BASE_PHP + "/zybk/api/extension/toutiao?";
    /**
     * Points at the newest bookshelf instance. onCreate finishes any other live instance it still
     * points to, and onDestroy clears it only when it points to the activity being destroyed.
     */
    private static WeakReference<ActivityBase> activityRef;
    /**
     * Set to true once onCreate of any instance runs.
     */
    public static boolean isBookShelfCreated = false;
    private MainTabFragment mainTabFragment;
    private NightAnimateMainTabFrameLayout rootLayout;
    /**
     * Back-press counter for the two-press exit, reset by resetTapCountTask one second after the
     * first press and by onPause.
     */
    private int exitTapCount;
    private boolean hasPushStarted = false;
    private View statusBarView;
    private boolean hasShownGuide;
    private int exitDialogMode = 0;//0：弹窗默认状态  1: 免广弹窗  2：激励视频
    /**
     * True while an exit or reward dialog is on screen; onBackPressed then skips the tap counter,
     * so the press that opens a dialog does not count toward exit.
     */
    private boolean isDialogShowing = false;
    /**
     * Set by either dialog's dismiss listener and never cleared here, so each activity instance
     * shows at most one exit dialog and later back presses use only the toast-and-second-press
     * flow.
     */
    private boolean isDialogDismissed = false;
    /**
     * Set once the reward background has been queued for preloading, so later focus tasks do not
     * load it again.
     */
    private boolean isPreloadDone = false;
    /**
     * Set when message 120000 fires before the background image arrives; the image callbacks then
     * skip the dialog, because the default one is already showing.
     */
    private boolean isBgImageTimedOut = false;

    /**
     * Filled by shouldShowRewardVideo from the ad proxy bundle and read when the reward dialog is
     * built and when its buttons are clicked.
     */
    private String rewardBgUrl;
    private String rewardButtonText;
    private String rewardJumpUrl;

    @Override
    public Handler getHandler() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // finish means the message is fully handled here; only 910029 returns without passing to
        // super.
        boolean finish = true;
        switch (msg.what) {
            case 910029:
                boolean switchSuccess = (boolean) msg.obj;
                getNightShadowView().startNightAnim(switchSuccess);
                break;
            case 120000:
                // Message 120000 is the 1000 ms timeout posted by alertRewardVideoDialog: the
                // dialog is shown with the default image, and the flag stops the late image
                // callback from showing a second dialog.
                LOG.D("backPress", "背景图片加载超时，显示默认");
                showRewardDialog(null);
                isBgImageTimedOut = true;
                finish = false;
                break;
            default:
                finish = false;
                break;
        }
        if (finish) return finish;
        return super.handleMessage(msg);

    }

    @Override
    protected void onCreate(Bundle bundle) {
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(bundle);
        // Coming back from ActivityWeb, the window is made opaque again before any layout work.
        if (getIntent().getBooleanExtra("fromActivityWeb", false))
            convertActivityFromTranslucent();
        isBookShelfCreated = true;
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        rootLayout = new NightAnimateMainTabFrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");
        setContentView(rootLayout);
        LOG.time("ActivityBookshelf setContentView");
        // The welcome screen is closed only after the root layout has drawn, 20 ms later, so the
        // user does not see an empty frame.
        rootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener() {
            @Override
            public void onDrawComplete() {
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeWelcomeActivity();
                    }
                }, 20);
            }
        });
        APP.isStartBookShelf = true;
        Intent intent = getIntent();
        BEvent.event("open", Account.getInstance().getAuthParams() + "&" + Device.getDeviceParams());
        // An exit intent finishes the activity, and the process is killed on the next handler turn
        // so finish is processed first. onCreate returns early, so no view, receiver or static
        // reference is set up.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.killProcessWhenExit();
                }
            });
            return;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            SPHelper sp = SPHelper.getInstance();
            LOG.time("ActivityBookshelf sp_version");
            hasShownGuide = GuideUtil.hasShowGuide();
            // A jump intent on a guide-less first launch only records the current version, without
            // the guide. Otherwise a first launch runs initGuideView, and later launches fetch
            // channel data directly.
            if (!hasShownGuide && ShelfIntentHandler.isJumpIntent(intent)) {
                sp.setString("iReader_version", Device.APP_UPDATE_VERSION);
                com.torbedor.iReader.app.LoginSessionStore.save(2, Device.APP_UPDATE_VERSION);
            } else if (!hasShownGuide) {
                com.torbedor.iReader.app.SplashJumper.setStartSource(6);
                initGuideView();
            } else {
                ChannelManager.getInstance().fetchChannelData(null);
            }
            // When default-open is on, the first internal book opens only on the very first
            // launch; the SPHelperTemp flag is cleared afterwards.
            if (InternalBookManager.getInstance().isDefaultOpen()) {// 默认开启书籍
                if (SPHelperTemp.getInstance().getBoolean("sp_key_is_first_load_internal_book", true)) {
                    loadFirstInternalBook();
                    SPHelperTemp.getInstance().setBoolean("sp_key_is_first_load_internal_book", false);
                }
            }

            initView();
            addStatusBarView();

            // Finishes an earlier live bookshelf so only one instance stays on the back stack.
            if (activityRef != null && activityRef.get() != null && activityRef.get() != this)
                activityRef.get().finish();
            activityRef = new WeakReference<>(this);
            NocketBroadcastReceiver.processSavedBooks();
            registerHomeKeyReceiver();
        }
        LOG.time("ActivityBookshelf onCreate end");
        ActivityWeb.onShelfCreated();
        DisplayUtil.fitWindow(getWindow(), rootLayout);

        // Missing permissions are not requested on the first launch, which only records the day of
        // the year. Later they are requested at most once per calendar day, after 1 s, and only
        // when no rationale would be shown. Example: stored 40, today 40 gives no request; today
        // 41 requests and stores 41. Only the day of the year is compared, so the same date in
        // another year counts as the same day.
        String[] tempDenied = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
        if (tempDenied != null && tempDenied.length > 0) { // 弹出权限申请框
            int tDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int tempTime = SPHelper.getInstance().getInt("custom_permission_day_time", -1);
            if (tempTime == -1) {
                SPHelper.getInstance().setInt("custom_permission_day_time", tDay);//第一次启动就记住时间，第二次开始再申请权限
            } else if (tempTime != tDay && !PermissionUtils.shouldShowRationale(this, PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS)) {
                SPHelper.getInstance().setInt("custom_permission_day_time", tDay);//和上次的时间不是同一天就申请权限
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkNessaryPermisson();
                    }
                }, 1 * 1000);
            }
        }
    }

    private void registerHomeKeyReceiver() {
        // Receiver errors are logged instead of thrown, so launch carries on.
        try {
            IntentFilter intent = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, intent);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private void unregisterHomeKeyReceiver() {
        // On the exit path onCreate returns before registering, so unregisterReceiver throws
        // IllegalArgumentException there; the catch keeps onDestroy running.
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();

    @Override
    public void onThemeChanged(boolean initiative) {
        super.onThemeChanged(initiative);
        updateStatusBarBackground(MainTabConfig.currentTab);
    }

    public void addStatusBarView() {
        // Any earlier status bar view is removed before a new one is added, so repeated calls keep
        // a single view. Its height is the system status bar height.
        if (isTransparentStatusBarAble()) {
            if (statusBarView != null)
                rootLayout.removeView(statusBarView);
            statusBarView = new TextView(this);
            statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Util.getStatusBarHeight()));
            updateStatusBarBackground(MainTabConfig.currentTab);
            rootLayout.addView(statusBarView);
        }
    }

    public void updateStatusBarBackground(int currentTab) {
        // Does nothing until addStatusBarView has created the view, which happens only when a
        // transparent status bar is possible.
        if (statusBarView == null) {
            return;
        }
        // Tab 0 under the default or wood theme gets the bookshelf drawable. Of the other cases,
        // tab 0 and tab 3 get the theme's status bar background, and every other tab gets none.
        if ((ThemeManager.getInstance().isDefaultTheme() || ThemeManager.getInstance()
                .getBoolean(R.bool.is_wood)) && currentTab == 0) {
            statusBarView.setBackgroundDrawable(ThemeManager.getInstance()
                    .getDrawable(R.drawable.theme_statusbar_background_bookshelf));
        } else {
            if (isStatusBarBackgroundNeeded(currentTab)) {
                statusBarView.setBackgroundDrawable(null);
            } else {
                statusBarView.setBackgroundDrawable(ThemeUtil.getStatusBarBackground());
            }
        }
    }

    private boolean isStatusBarBackgroundNeeded(int currentTab) {
        // Mode 1 and every other mode give the same result: true for any tab except 0 and 3.
        switch (PluginRely.getCurrentMode()) {
            case 1:
                return currentTab != 0 && currentTab != 3;
        }
        return currentTab != 0 && currentTab != 3;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only on a fresh start, not on recreation. A clipboard jump is tried only after the
        // guide has been shown, and the launch intent is handled only if the clipboard jump did
        // not consume it.
        if (savedInstanceState == null) {
            boolean consumed = false;
            if (hasShownGuide) {
                consumed = ShelfIntentHandler.handleClipboardJump(this);
            }
            if (!consumed) {
                ShelfIntentHandler.handleIntent(this, getIntent());
            }
            SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
        }
    }

    /**
     * 上报信息提供
     */
    private void reportUserChannelStatus() {
        // Reports task "9" once per app version, using a separate stored version key.
        SPHelper sp = SPHelper.getInstance();
        String oldVersion = sp.getString("iReader_version_task_use", "");
        boolean isOldVersion = oldVersion.equals(Device.APP_UPDATE_VERSION);
        if (!isOldVersion) {
            ChannelTaskManager.getInstance().reportTask(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        // onCreate stores iReader_version as the current version before initView calls this
        // method, whenever the guide or jump path ran, so isOldVersion is then true.
        String oldgudie = sp.getString("iReader_version", "");
        isOldVersion = oldgudie.equals(Device.APP_UPDATE_VERSION);
        SPHelperTemp spt = SPHelperTemp.getInstance();
        int saveData = spt.getInt("oldUsrAndFirstShow", 0);
        // The low two bits of oldUsrAndFirstShow mark the user as old. Both bits set means the
        // channel starts with "N" and the method returns at once.
        int oldUsrFlag = saveData & 0b0011;

        if (oldUsrFlag == 0b0011) {
            MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            MsgChannelManager.getInstance().enableAlarmChannel();
            return;
        }
        // After a version change, a valid account records bit 0 (value 1) and starts the channel
        // with "Y"; without an account it starts with "N".
        if (!isOldVersion) {
            if (Account.getInstance().isAccountValid()) {
                spt.setInt("oldUsrAndFirstShow", 1);
                MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "Y");
            } else {
                MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            }
        } else {
            // Same version: bit 0 set gives "Y" only while the "10oduf" channel value is empty. A
            // stored value with bit 0 clear, such as 2, calls no init here, and 0 gives "N".
            if (saveData != 0) {
                if (oldUsrFlag == 0b0011) {
                    MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
                } else if ((saveData & 1) == 1) {
                    if (!TextUtils.isEmpty(ChannelTaskManager.getInstance().getChannelValue("10oduf"))) {
                        MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
                    } else {
                        MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "Y");
                    }
                }
            } else {
                MsgChannelManager.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            }
        }
        // The alarm channel is enabled on every path, whether or not init ran above.
        MsgChannelManager.getInstance().enableAlarmChannel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Ad trigger failures are logged so they cannot stop onResume.
            AdLaunchHelper.triggerTasks(getApplicationContext());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // The eye-protection filter service restarts on each resume while the read config has it
        // switched on.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            ScreenFilterService.startFilterService(this);
        }
        alertSdcard();
        if (SPHelper.getInstance().getBoolean("sp_screen_lock_when_voice_playing", false)) {//语音播放时展示锁屏界面；
            Util.checkMIUIScreenPermission(this, getString(R.string.tip_open_lock_screen_permission));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The tasks are queued under a group id and run only when onWindowFocusChanged sees focus,
        // so this work waits until the window is visible.
        ActivityHelper.getInstance().addTask(
                "group_id_activitybookshelf_onwindowfocuschanged", new Runnable() {
                    @Override
                    public void run() {
                        // Push registration, the launch report and the global dialogs' fetch happen at most once per
                        // activity instance.
                        if (!hasPushStarted) {
                            MultiPushAgent.getInstance().onResume(ActivityBookShelf.this);
                            MultiPushAgent.getInstance().setAlias(ActivityBookShelf.this, Device.pushAlias);
                            hasPushStarted = true;
                            StartupReporter.scheduleLaunchStats(URL.URL_SYS_INIT);
                            GlobalDialogMgr.getInstance().fetchDialogData();
                        }

                        // Uploads the alias only when the nocket start-app push has not succeeded,
                        // the nocket switch is on (it defaults to on), and both the socket device
                        // id and the user name are non-empty.
                        if (APP.mIsNocketStartAppPushSuccess == false && SPHelperTemp.getInstance().getBoolean("nocket_switch", true) == true && !TextUtils.isEmpty(SocketClient.getInstance().getDeviceIdString()) && !TextUtils.isEmpty(Account.getInstance().getUserName())) {
                            //未调用startapp上传aid   userName赋值
                            PushManager.getInstance().uploadAlias(NocketPushAgent.getInstance().getAid(), SocketClient.getInstance().getDeviceIdString(), 11, Account.getInstance().getUserName());
                        }

                        NotificationQueue.getInstance().releasePush(APP.getAppContext());
                        StartupReporter.requestInitData(URL.URL_SYS_INIT);
                        SoftUpdateManager.autoCheckUpdate();

                        //预加载广告背景
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                preloadRewardBackground();
                            }
                        }, 5000);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the counter and dropping the pending reset means a back press after returning
        // starts the two-press exit again.
        convertActivityFromTranslucent();
        exitTapCount = 0;
        getHandler().removeCallbacks(resetTapCountTask);
    }

    @Override
    protected void onDestroy() {
        unregisterHomeKeyReceiver();
        NoticeBarController.getInstance().clearNotification();
        super.onDestroy();
        // Clears the static reference only if it still points here, so a newer instance's
        // reference survives an older instance's destroy.
        if (activityRef != null && activityRef.get() == this)
            activityRef = null;
    }

    private void initView() {
        LOG.time("ActivityBookshelf initView");
        mainTabFragment = new MainTabFragment();
        // The main tab fragment is the base cover fragment in rootLayout. The shelf cache is
        // emptied and set to Normal mode for this instance.
        getCoverFragmentManager().startFragment(mainTabFragment, rootLayout, true);
        BookShelfCache.getInstance().clearBooks();
        BookShelfCache.getInstance().setShelfMode(BookShelfFragment.ShelfMode.Normal);
        // 记录启动次数，最多记到2
        SPHelper spHelper = SPHelper.getInstance();
        // Launch count capped at 2: 0 becomes 1, 1 becomes 2, and 2 or more stays unchanged.
        int value = spHelper.getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (value == 1) {
            spHelper.setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        } else if (value == 0) {
            spHelper.setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        }
        reportUserChannelStatus();
        PushManager2.getInstance().init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, and mHasNewIntent marks that a
        // new one arrived.
        setIntent(intent);
        mHasNewIntent = true;
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.getBoolean("isOnline", false)) {
                getCoverFragmentManager().startFragment(WebFragment.createWithArgs(bundle));
            }
            // Unlike onCreate, the exit branch does not return, so the rest of the method still
            // runs on the finishing activity.
            if (bundle.getBoolean("isExit")) {
                finish();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }
        StatusBarStyler.applyStatusBarStyle(this, true);
        closeWelcomeActivity();
        APP.setCurrActivity(this);

        ShelfIntentHandler.handleIntent(this, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // A navPosition of 0 or more first clears the cover fragments. Position 1 opens tab 1
            // with the intent's extras; other positions are range-checked in selectMainTab.
            int navPosition = bundle.getInt("navPosition", -1);
            if (navPosition > -1) {
                getCoverFragmentManager().clearTop();
                if (navPosition == 1)
                    openMainTabWithBundle(bundle);
                else
                    selectMainTab(navPosition);
            }

        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // mControl can consume key events before normal dispatch.
        if (mControl != null && mControl.dispathKey(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Posted one second after the first exit press; if it runs first, the next press counts as a
     * first press again.
     */
    private Runnable resetTapCountTask = new Runnable() {
        @Override
        public void run() {
            exitTapCount = 0;
        }
    };

    /**
     * Example: the first press makes the count 1, shows the toast unless a dialog is showing, and
     * schedules the reset 1000 ms later. A second press within that second makes the count 2,
     * cancels the reset and exits. Dialog handlers add 1 before calling here, so a count of 0
     * jumps straight to the exit branch.
     */
    private void handleExitPress() {
        exitTapCount++;
        if (exitTapCount == 1) {
            // 点击2次"退出阅读"，只提示1次
            if (!isDialogShowing) {
                APP.showToast(R.string.app_exist);
            }
            getHandler().postDelayed(resetTapCountTask, 1000L);
        } else {
            getHandler().removeCallbacks(resetTapCountTask);
            // 点击2次"退出阅读"，退出APP
            APP.onAppExit();
            com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager.getInstance().setShowCallback(null);
            com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager.getInstance().setCloseCallback(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 16 comes back from a screen after which the clipboard jump is tried again.
        if (requestCode == 16) {
            ShelfIntentHandler.handleClipboardJump(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean initGuideView() {
        // No valid account means a new user. Both branches store the current version. The old-user
        // branch then reads back the version it just wrote and fetches channel data.
        boolean showGuide = !Account.getInstance().isAccountValid();
        SPHelper sp = SPHelper.getInstance();
        if (showGuide) {
            sp.setString("iReader_version", Device.APP_UPDATE_VERSION);
            LoginSessionStore.save(2, Device.APP_UPDATE_VERSION);

            GuideUtil.saveNewUserProp();
        } else {
            sp.setString("iReader_version", Device.APP_UPDATE_VERSION);
            LoginSessionStore.save(2, Device.APP_UPDATE_VERSION);
            String localVersionName = sp.getString("iReader_version", "");

            GuideUtil.saveOldUserProp(localVersionName);
            ChannelManager.getInstance().fetchChannelData(null);
        }
        LOG.I("TAG", "initGuidView result:" + showGuide);
        return showGuide;
    }

    private void loadFirstInternalBook() {
        // Uses the last id in the internal book list, or -1 when the list is null or empty. A
        // stored chapter index above 0 force-loads that chapter; otherwise the book opens through
        // the shelf.
        List<Integer> bookList = InternalBookManager.getInstance().getBookIds();
        int bookId = -1;
        if (bookList != null && bookList.size() > 0)
            bookId = bookList.get(bookList.size() - 1);
        BookItem item = DBAdapter.getInstance().queryBook("", bookId + "");
        if (item != null) {
            InternalBookManager.getInstance().setCurrentBook(item);
            InternalBookManager.getInstance().reportLoadEvent();
        }
        int chapId = InternalBookManager.getInstance().getChapterIndex();
        if (chapId > 0)
            BookBrowserLauncher.openBookItemForceLoad(item, chapId);
        else
            BookBrowserLauncher.openBookItemWithShelf(item, false);
    }

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public void onBackPressed() {
        // Download records are written on every back press, before deciding anything.
        DownloadAttStore.getInstance().writeRecords();
        // Cover fragments get the back press first. Only when none consumes it is the exit dialog
        // mode resolved.
        if (getCoverFragmentManager() == null || !getCoverFragmentManager().onBackPress()) {
            resolveDialogPriority();
            switch (exitDialogMode) {
                case 1:
                    showExitDialog();
                    break;
                case 2:
                    showRewardVideoDialog(rewardBgUrl);
                    break;
            }
            // The press that opens a dialog sets isDialogShowing, so it does not count toward
            // exit. With no dialog, or after a dialog was dismissed, the press goes to the
            // two-press counter.
            if (!isDialogShowing) {
                handleExitPress();
            }
        }
    }


    private void preloadRewardBackground() {
        // Runs only once the mode resolves to the reward video. The flag is set only then, so an
        // earlier call that found another mode leaves room for a later preload. The image only
        // warms the loader's cache; both callbacks just log.
        if (isPreloadDone) {//避免重复多次加载
            return;
        }
        resolveDialogPriority();
        if (exitDialogMode == REQUEST_SECOND) {
            isPreloadDone = true;
            if (!StringUtil.isEmpty(rewardBgUrl)) {
                LOG.D("backPress", "预加载配置的背景图片 " + rewardBgUrl);
                ZyImageLoader.getInstance().get(rewardBgUrl, new ZyImageLoaderListener() {
                    @Override
                    public void onResponse(Bitmap bmp, String url, boolean isFromNet) {
                        LOG.D("backPress", "预加载配置的背景图片成功");
                    }

                    @Override
                    public void onError(Exception e, String url, Drawable failImg) {
                        LOG.D("backPress", "预加载配置的背景图片失败");
                    }
                }, 0, 0);
            }

        }
    }

    /**
     * Reports that the reward-video guide dialog was shown. showRewardDialog calls it each time
     * that dialog is built.
     */
    private void exposeExitDialogEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频引导弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "expose");
        BEvent.showEvent(par, true, null);
    }

    private void exposeSecondDialogEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频二次弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "expose");
        BEvent.showEvent(par, true, null);
    }

    /**
     * Click reports for the guide dialog differ only in cli_res_type: draw, quit or close.
     */
    private void clickExitDialogDrawEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频引导弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "draw");
        BEvent.clickEvent(par, true, null);
    }

    private void clickExitDialogQuitEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频引导弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "quit");
        BEvent.clickEvent(par, true, null);
    }

    private void clickExitDialogCloseEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频引导弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "close");
        BEvent.clickEvent(par, true, null);
    }

    /**
     * Click reports for the second reward dialog, which differ only in cli_res_type.
     */
    private void clickSecondDialogBookstoreEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频二次弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "bookstore");
        BEvent.clickEvent(par, true, null);
    }

    private void clickSecondDialogQuitEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频二次弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "quit");
        BEvent.clickEvent(par, true, null);
    }

    private void clickSecondDialogCloseEvent() {
        ArrayMap<String, String> par = new ArrayMap<>();
        par.put("page_type", "window");
        par.put("page_name", "激励视频二次弹窗");
        par.put("page_key", "");
        par.put("cli_res_type", "close");
        BEvent.clickEvent(par, true, null);
    }

    private void resolveDialogPriority() {
        // Resets the mode first so an old choice cannot carry over. In free-control mode 0 the
        // ad-free dialog wins over the reward video; in mode 2 only the reward video can be
        // chosen; any other mode leaves 0, meaning no dialog.
        resetDialogPriority();
        switch (FreeControl.getInstance().getCurrentMode()) {
            case 0:
                boolean needShowFree = FreeControl.getInstance().needShowExitDialog();
                // Always called in mode 0, even when the ad-free dialog wins, so the reward fields
                // are refreshed anyway.
                boolean needShowReward = shouldShowRewardVideo();//激励视频显示策略
                if (needShowFree) {
                    exitDialogMode = 1;
                } else if (needShowReward) {
                    exitDialogMode = 2;
                }
                break;
            case 2:
                if (shouldShowRewardVideo()) {
                    LOG.D("backPress", "resolveDialogPriority -> show");
                    exitDialogMode = 2;
                }
                break;
        }
    }

    private boolean shouldShowRewardVideo() {
        // Returns false when there is no ad proxy or no exit-window bundle. Otherwise it copies
        // the picture, jump URL and button text into the reward fields as a side effect, then
        // requires both the location check and the frequency check with threshold 1.
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            Bundle bundle = adProxy.getPopExitWindowParams();
            if (bundle != null) {
                ExitWindowParams ebookParams = new ExitWindowParams();
                ebookParams.picUrl = bundle.getString("picUrl");
                ebookParams.jumpUrl = bundle.getString("jumpUrl");
                ebookParams.buttonText = bundle.getString("buttonText");
                ebookParams.locations = bundle.getStringArray("locations");
                String[] locations = ebookParams.locations;
                rewardBgUrl = ebookParams.picUrl;
                rewardButtonText = ebookParams.buttonText;
                rewardJumpUrl = ebookParams.jumpUrl;

                if (locations != null) {
                    LOG.D("backPress", "checkShowLocationAllowed " + locations.toString());
                } else {
                    LOG.D("backPress", "locations is null");
                }

                boolean isLocationAllowed = checkShowLocationAllowed(locations);
                boolean isFrequencyAllowed = checkShowFrequencyAllowed(1);
                if (!isFrequencyAllowed) {
                    LOG.D("backPress", "checkShowFrequencyAllowed 今天已经弹完了！");
                }
                LOG.D("backPress", "location allowed= " + isLocationAllowed + ", frequencyAllowed= " + isFrequencyAllowed);
                return isLocationAllowed && isFrequencyAllowed;
            } else {
                LOG.D("backPress", "bundle is null");
                return false;
            }
        } else {
            return false;
        }
    }

    private void resetDialogPriority() {
        exitDialogMode = 0;
    }

    private boolean checkShowLocationAllowed(String[] allowedLocations) {
        // Null or empty locations allow nothing, and free mode never allows the reward dialog.
        // "all" allows every tab.
        if (allowedLocations == null || allowedLocations.length == 0) {
            return false;
        }

        boolean isFreeMode = FreeControl.getInstance().isCurrentFreeMode();
        if (isFreeMode) {
            //免广模式不需要弹退出窗
            return false;
        }

        //下面处理非免广模式
        if (containsAllLocation(allowedLocations)) {//all匹配
            LOG.D("backPress", "checkAllShowLocationAllowedInner true");
            return true;
        }
        String current = null;
        boolean isAllowed = false;
        // Tabs 0 to 4 map to location names; any other tab index is rejected. Example:
        // {"bookStore"} allows tab 1 but not tab 0.
        switch (MainTabConfig.currentTab) {//分模块匹配
            case 0:
                current = "bookShelf";
                isAllowed = containsLocation(allowedLocations, current);
                break;
            case 1:
                current = "bookStore";
                isAllowed = containsLocation(allowedLocations, current);
                break;
            case 2:
                current = "vip";
                isAllowed = containsLocation(allowedLocations, current);
                break;
            case 3:
                current = "mine";
                isAllowed = containsLocation(allowedLocations, current);
                break;
            case 4:
                current = "voice";
                isAllowed = containsLocation(allowedLocations, current);
                break;
        }

        return isAllowed;
    }

    private boolean containsLocation(String[] locations, String current) {
        // Case-sensitive exact match; empty entries are skipped.
        if (locations == null || locations.length == 0 || StringUtil.isEmpty(current)) {
            return false;
        }
        for (String allowed : locations) {
            if (StringUtil.isEmpty(allowed)) {
                continue;
            }
            if (current.equals(allowed)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsAllLocation(String[] locations) {
        if (locations == null || locations.length == 0) {
            return false;
        }
        for (String allowed : locations) {
            if (StringUtil.isEmpty(allowed)) {
                continue;
            }
            if ("all".equals(allowed)) {
                return true;
            }
        }
        return false;
    }


    private void resetDailyShowFlags() {
        // Both flags are stored under the current user name, so only that user's daily block is
        // cleared.
        String user_name = Account.getInstance().getUserName();
        SPHelperTemp.getInstance().setBoolean(ActivityBookShelf.CLOSE_BY_USER_KEY + user_name, false);
        SPHelperTemp.getInstance().setBoolean(ActivityBookShelf.SHOW_REWARD_VIDEO_KEY + user_name, false);
    }

    private long getTodayTimeStamp() {
        // A zero time is only logged; callers still use it.
        long time = Util.getServerTimeOrPhoneTime();
        if (time == 0) {
            LOG.D("backPress", "getTodayTimeStamp timestamp -> 0");
        }
        return time;
    }

    private boolean checkShowFrequencyAllowed(int requestMode) {
        long currentTimeMillis = getTodayTimeStamp();
        String userName = Account.getInstance().getUserName();
        long tLong = SPHelperTemp.getInstance().getLong(LAST_SHOW_TIMESTAMP_KEY + userName, 0);
        boolean isRewardVideoShow = SPHelperTemp.getInstance().getBoolean(SHOW_REWARD_VIDEO_KEY + userName, false);
        boolean isClosedByUser = SPHelperTemp.getInstance().getBoolean(CLOSE_BY_USER_KEY + userName, false);

        // Either part of the condition holds only when interval is below requestMode. In that case
        // the dialog is blocked if this user has already opened the video or closed the dialog.
        // Otherwise both flags are reset and the dialog is allowed. The timestamp is written only
        // when the video is opened from the dialog.
        long interval = Util.dateDiff(currentTimeMillis, tLong);
        if (tLong != 0 && interval < requestMode || interval < requestMode) {
            if (interval < requestMode) {
                if (isRewardVideoShow || isClosedByUser) {
                    return false;
                }
            }
            return true;
        } else {
            resetDailyShowFlags();
            return true;
        }

    }

    private void showExitDialog() {
        // At most one exit dialog per activity instance: it is skipped while one is showing or
        // after one was dismissed. Its show time is saved through FreeControl before it appears.
        if (isDialogShowing || isDialogDismissed) {
            return;
        }
        isDialogShowing = true;
        FreeControl.getInstance().saveExitDialogShowTime();

        ZYDialog dialog = BookshelfDialogs.showExitDialog(ActivityBookShelf.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDialogShowing = false;
                // The ad-free button requests mode 1. On success the switch animation opens 200 ms
                // later and the mode changes 5000 ms after that; a failure does nothing.
                if (v.getId() == R.id.open_free_bt) {
                    FreeControl.getInstance().requestSetFree(1, new FreeRequester.SetFreeCallback() {
                        @Override
                        public void onSuccess(final FreeInfo info) {
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SwitchFreeModeAnimFragment.open();

                                    //5秒后切换模式
                                    getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FreeControl.getInstance().changeMode(info);
                                        }
                                    }, 5000);
                                }
                            }, 200);
                        }

                        @Override
                        public void onFail(String error) {
                        }
                    });
                } else {
                    // Adding 1 before handleExitPress makes any other button exit at once.
                    exitTapCount++;
                    handleExitPress();
                }
            }

        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isDialogShowing = false;
                isDialogDismissed = true;
            }
        });
    }


    private void showRewardVideoDialog(String bgUrl) {
        // Same one-dialog-per-instance rule as showExitDialog; the showing flag is set before the
        // image may be loaded.
        if (isDialogShowing || isDialogDismissed) {
            return;
        }
        LOG.D("backPress", "showRewardVideoDialog " + bgUrl);
        isDialogShowing = true;
        alertRewardVideoDialog(bgUrl);
    }

    private void alertRewardVideoDialog(String url) {
        if (StringUtil.isEmpty(url)) {//使用默认图片
            LOG.D("backPress", "alertRewardVideoDialog 使用默认的背景图片");
            showRewardDialog(null);
        } else {
            // A 1000 ms timeout message races the image load. Example: an image arriving after 1.2
            // s finds the default dialog already shown and the flag set, so no second dialog
            // appears. If getHandler returns null there is no timeout and the flag is not reset.
            Handler handler = getHandler();
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 120000;
                handler.sendMessageDelayed(msg, 1000);
                isBgImageTimedOut = false;
            }
            ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
                @Override
                public void onResponse(Bitmap bmp, String url, boolean isFromNet) {
                    if (handler != null) {
                        handler.removeMessages(120000);
                    }
                    if (!isBgImageTimedOut) {
                        LOG.D("backPress", "alertRewardVideoDialog 显示配置的背景图片");
                        showRewardDialog(bmp);
                    }
                }

                @Override
                public void onError(Exception e, String url, Drawable failImg) {
                    if (handler != null) {
                        handler.removeMessages(120000);
                    }
                    if (!isBgImageTimedOut) {
                        LOG.D("backPress", "alertRewardVideoDialog 使用默认的背景图片");
                        showRewardDialog(null);
                    }
                }
            }, 0, 0);
        }
    }

    private void handleRewardVideoClick(View v) {
        switch (v.getId()) {
            // The exit button adds 1 before handleExitPress, so a single click exits.
            case R.id.exit_video_bt://退出按钮
                exitTapCount++;
                handleExitPress();
                clickExitDialogQuitEvent();
                break;
            case R.id.iv_video_default_bg://图片
            case R.id.open_video_bt://去赚取按钮
                // The image and the earn button both open the jump URL when one is set. Both also
                // record the time and set the shown and closed flags for this user, which blocks
                // the dialog until checkShowFrequencyAllowed lets it through again.
                if (!StringUtil.isEmpty(rewardJumpUrl)) {
                    PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), rewardJumpUrl, null);
                }
                long currentTimeMillis = getTodayTimeStamp();
                String userName = Account.getInstance().getUserName();
                SPHelperTemp.getInstance().setLong(LAST_SHOW_TIMESTAMP_KEY + userName, currentTimeMillis);
                SPHelperTemp.getInstance().setBoolean(SHOW_REWARD_VIDEO_KEY + userName, true);
                SPHelperTemp.getInstance().setBoolean(CLOSE_BY_USER_KEY + userName, true);
                clickExitDialogCloseEvent();
                break;
            default:
                exitTapCount++;
                handleExitPress();
                break;
        }
    }

    private void showRewardDialog(Bitmap bmp) {
        // Each click first clears the showing flag, then routes by view id.
        ZYDialog dialog = BookshelfDialogs.showExitVideoDialog(ActivityBookShelf.this, bmp, rewardButtonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDialogShowing = false;
                handleRewardVideoClick(v);
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isDialogShowing = false;
                isDialogDismissed = true;
            }
        });
        // Cancelling adds 1 before handleExitPress; the press that opened the dialog was not
        // counted, so cancelling exits the app.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitTapCount++;
                handleExitPress();
            }
        });

        exposeExitDialogEvent();
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        StatusBarStyler.applyStatusBarStyle(this, true);
        // Errors while redrawing the night shadow view, including the cast, are caught and
        // ignored.
        try {
            View nightShadowView = (View) getNightShadowView();
            if (nightShadowView != null) {
                nightShadowView.invalidate();
            }
        } catch (Throwable e) {

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The fragment's foreground state follows window focus. Gaining focus runs the task group
        // queued in onPostResume.
        if (mainTabFragment != null) {
            mainTabFragment.setForeground(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ActivityHelper.getInstance().runTasks(
                    "group_id_activitybookshelf_onwindowfocuschanged");
        }
    }

    @Override
    public ViewGroup getContainer() {
        return rootLayout;
    }

    @Override
    public void startActivity(Intent intent) {
        // Both launch paths make the window opaque before starting another activity.
        convertActivityFromTranslucent();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        convertActivityFromTranslucent();
        super.startActivityForResult(intent, requestCode);
    }

    private void convertActivityFromTranslucent() {
        Util.convertActivityFromTranslucent(this);
    }

    /** Asks again for the storage and phone permissions that are still denied. */
    private void checkNessaryPermisson() {
        PermissionUtils.requestPermissions(this, PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS), 0, 0);
    }

    public void selectMainTab(int whichTab) {
        // Ignores indexes outside the configured tabs, and calls made before the main fragment
        // exists.
        if (whichTab >= 0 && whichTab < MainTabConfig.getShelfTabs().size() && mainTabFragment != null)
            mainTabFragment.selectTab(whichTab);
    }

    public void openMainTabWithBundle(Bundle bundle) {
        // Tab 1 opens with args only when at least two tabs exist.
        if (MainTabConfig.getShelfTabs().size() > 1 && mainTabFragment != null)
            mainTabFragment.selectTabWithArgs(1, bundle);
    }

    /**
     * Holds the exit-window settings read from the ad proxy bundle in shouldShowRewardVideo.
     */
    public static class ExitWindowParams {
        public String picUrl;
        public String[] locations;//展示地点
        public String jumpUrl;
        public String buttonText;
    }

    public static class ShelfExtraParams {
        public String[] tags;
        public String title;
        public String url;
        public int width;
        public int height;
    }

    /**
     * Builds a signed query from two DeviceInfor values and sends a GET to rewardVideoUrl. A
     * String result with request mode 5 is parsed for body.bookId and encStr, and the book opens
     * only when bookId is above 0 and encStr is non-empty. A missing body makes optJSONObject
     * return null, and the resulting exception is caught and printed.
     */
    private void sendDeviceInfoRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("aId", DeviceInfor.getAndroidId());
        params.put("mId", DeviceInfor.getOriginIMEI());
        BaseAccountLogin.signParams(params);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int requestMode, Object param) {
                if (requestMode == 5 && param != null && param instanceof String) {
                    try {
                        JSONObject json = new JSONObject((String) param);
                        final JSONObject body = json.optJSONObject("body");
                        int bookId = body.optInt("bookId");
                        String encStr = body.optString("encStr");
                        if (bookId > 0 && !TextUtils.isEmpty(encStr))
                            BookshelfOpener.openBookByCommand(bookId, encStr, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        final String finalUrl = URL.appendURLParam(rewardVideoUrl + Util.getUrledParamStr(params));
        httpChannel.get2(finalUrl);
    }


    @Override
    protected boolean isEnableGuesture() {
        return false;
    }
}
