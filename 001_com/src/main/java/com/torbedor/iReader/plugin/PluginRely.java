/*
 * Gives plugin code one class of static methods for the host app's services, each mostly
 * forwarding to a host manager or singleton and turning host types into plain ones such as Bundle,
 * String maps and int codes. Audio playback, sleep-timer and club-fee events reach plugins through
 * three static listener collections, which shared adapters fan out to. The adapters are attached
 * to the sleep timer when the class loads, and to the player or fee helper on each add call. HTTP
 * helpers wrap an HttpChannel whose events go straight to the plugin listener and return a
 * container the caller uses to cancel. Shelf, download, sharing, image and free-mode helpers open
 * pages, dialogs or services through the current activity or the application context, and several
 * return early when there is no current activity.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import guard.ShelfGuard;
import app.fee.AudioRequestState;
import app.fee.ClubFeeHelper;
import com.alibaba.fastjson.JSON;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.ServerPrefs;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WeixinSchemeHandler;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareConfig;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.UserPrefConfig;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.SimilarityBook;
import com.torbedor.iReader.bookshelf.manager.BookFlagManager;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.search.BookSearchManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.ShelfIntentHandler;
import com.torbedor.iReader.business.rewardVideo.TTAdSdkHelper;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.DownloadEventListener;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.free.FreeInfo;
import com.torbedor.iReader.free.FreeModeTracker;
import com.torbedor.iReader.free.FreeRequester;
import com.torbedor.iReader.globalDialog.PhoneTimeTipHelper;
import com.torbedor.iReader.local.filelocal.FileLocalManager;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.setting.ui.SettingNavigator;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.ReadOnHelper;
import com.torbedor.iReader.ui.fetcher.RelatedTingFetcher;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import com.torbedor.iReader.voice.media.SleepTimer;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.httpCache.HttpCacheManager;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;
import com.torbedor.net.HttpEventListener;

import app.readorder.ReadOrderManager;
import sync.logupload.TopicNames;
import app.fee.callback.FeeActionListener;
import lorneza.FreeChargeManager;
import app.ui.returngift.ReturnGiftManager;
import permission.PermissionUtils;
import app.relation.PlayEntryUtils;
import com.torbedor.iReader.tools.QRCodeUtil;
import app.presenter.PresenterManager;
import app.statusbar.StatusBarStyler;
import app.voice.cache.VoiceDataLoader;
import app.webbridge.BookStatusNotifier;
import app.webbridge.BridgeFlags;
import app.webbridge.WebActionDispatcher;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注意!!!!!!!这个类轻易不要修改命名
 */

public class PluginRely {
    /**
     * 1: 优先使用缓存
     */
    final public static int GET_URL_USE_CACHE = 1;
    /**
     * 2: 立即请求
     */
    final public static int GET_URL_REQUEST = 2;
    /**
     * 4: 缓存过期也请求
     */
    final public static int GET_URL_CACHE_INVALID_REQUEST = 4;
    /**
     * 8: 请求完成之后保存缓存
     */
    final public static int GET_URL_SAVE_CACHE = 8;
    /**
     * URL roots and endpoints re-exported from the host URL class, taking URL's values when this
     * class initializes; the two non-final URL fields below can be reassigned by callers, the
     * finals cannot.
     */
    public static final String URL_BASE_PHP = URL.URL_BASE_PHP;
    public static final String URL_BASE_CPS = URL.URL_BASE_CPS;
    public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;
    /**
     * UC接口根地址
     */
    @VersionCode(730)
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    /**
     * 阅读豆恢复用
     */
    @VersionCode(730)
    public static String URL_RESTORE = URL.URL_RESTORE;
    /**
     * 请求失败
     */
    public static final int HTTP_EVENT_ON_ERROR = 0;
    /**
     * 请求成功
     */
    public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
    @VersionCode(663)
    public static final String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
    /**
     * 网络状态
     */
    public static final int NET_TYPE_CMNET = 1;
    /**
     * Network-type codes. The numbers are not grouped by carrier or generation (WAP variants sit
     * at 0, 2, 4, 6 and 9, WIFI at 3), so tests should match exact values rather than ranges.
     */
    public static final int NET_TYPE_UNIWAP = 2;
    public static final int NET_TYPE_CMWAP = 0;
    public static final int NET_TYPE_3G_CMNET = 5;
    public static final int NET_TYPE_3G_CMWAP = 4;
    public static final int NET_TYPE_4G_CMNET = 7;
    public static final int NET_TYPE_4G_CMWAP = 6;
    public static final int NET_TYPE_UNINET = 8;
    public static final int NET_TYPE_WIFI = 3;
    public static final int NET_TYPE_CTWAP = 9;
    public static final int NET_TYPE_CTNET = 10;
    public static final int NET_TYPE_CTLTE = 11;
    public static final int NET_TYPE_INVALID = -1;
    /**
     * 网络状态 互联网状态获取无效
     */
    public static final int HTTP_NET_TYPE_INVALID = -1;
    @VersionCode(620)
    public static final String URL_BOOK_ONLINE_DETAIL = URL.URL_BOOK_ONLINE_DETAIL;

    public static final int CODE_REQUEST_START_FEE_INTENT = 0x1000;
    @VersionCode(720)
    public static final String URL_BOOK_DETAIL = URL.URL_BOOK_DETAIL;

    /**
     * Audio book type 26; BOOKTYPE_VOICE2 is 27. add2Bookshelf, both order overloads and
     * loadChapterList act only on these two types and ignore every other type.
     */
    @VersionCode(710)
    public static final int BOOKTYPE_VOICE = 26;

    @VersionCode(640)
    public static final int BOOKTYPE_VOICE2 = BOOKTYPE_VOICE + 1;
    public static final String ID_SCAN_SD05 = "sd05";

    /**
     * 刷新书本列表
     */
    @VersionCode(650)
    public static boolean mRefreshBookDetail = false;
    // 登录页跳转
    public static final int CODE_LOGIN_ACTIVITY = 0x7000;
    /**
     * 添加书籍到书架成功
     */
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;
    /**
     * 添加书籍到书架失败
     */
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;

    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
    // 触发从顶部收起动画
    public static final int MSG_CLOSETOP = 910027;

    /**
     * Play-state value that getCurrentPlayBookClub compares with VoicePlayer's state to decide
     * whether anything is playing.
     */
    @VersionCode(640)
    public static final int PLAYING = 3;

    /**
     * TYPE_ALBUM is 27, the same value as BOOKTYPE_VOICE2, so the album defaults used by play,
     * resumeBookClub, getAudioCount and getDownloadStatus name a voice type.
     */
    @VersionCode(680)
    public static final int TYPE_ALBUM = 27;
    /**
     * 分享页面到书架跳转来源：0：默认 1：书架跳转 2：书城跳转 3：本地书 4：书单 5：作者
     */
    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;

    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";

    /**
     * Service selectors for startService: 1 picks SubscribeService and 2 (1 << 1) picks
     * VoiceService. They are distinct bits, but startService switches on the exact value, so a
     * combined value of 3 starts neither service.
     */
    @VersionCode(720)
    public static final int SERVICE_FLAG_SUBSCRIBE = 0x1;
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 0x1 << 1;

    /**
     * Fixed versions that getAppVersion and getAPIVersion hand to plugins; they are constants in
     * this class and are not read from the installed package.
     */
    final static int appVersion = 206;
    @VersionCode(742)
    final static int apiVersion = 7260300;

    @VersionCode(640)
    private static Set<OnDownloadStateChangedListener> downloadStateListeners = new LinkedHashSet<PluginRely.OnDownloadStateChangedListener>();
    /**
     * Plugin listeners for audio playback. An ArrayList keeps duplicates, so the same listener
     * added twice is called twice per event and removePlayStateCallback takes out one occurrence
     * at a time.
     */
    private static java.util.ArrayList<OnPlayStateChangedListener> playStateListeners = new ArrayList<PluginRely.OnPlayStateChangedListener>();
    @VersionCode(640)
    private static PlayerEventAdapter playStateCallback = new PlayerEventAdapter() {

        @Override
        public void onPlayerStateChanged(ChapterBean currPlayTasker, String msg, int state) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                // msg is not forwarded; plugins get only the chapter Bundle and the state code.
                callback.onPlayerStateChanged(currPlayTasker.bean2Bundle(), state);
            }
        }

        // Overload without @Override, in the two-argument shape the plugin interface uses; it
        // relays exactly like the three-argument version above.
        public void onPlayerStateChanged(ChapterBean currPlayTasker, int state) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.onPlayerStateChanged(currPlayTasker.bean2Bundle(), state);
            }
        }

        @Override
        public void onMediaParepared(ChapterBean currPlayTasker,
                                     int totalTime) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.onMediaParepared(currPlayTasker.bean2Bundle(), totalTime);
            }
        }

        @Override
        public void onMediaError(int what, int extra, Exception e) {
            // Errors carry no chapter, so the raw what and extra codes and the exception pass
            // through unchanged.
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.onMediaError(what, extra, e);
            }
        }

        @Override
        public void cancel(int bookId, int chapterId) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.cancel(bookId, chapterId);
            }
        }

        @Override
        public void onBufferingProgressChanged(ChapterBean currPlayTasker, int progress) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.onBufferingProgressChanged(currPlayTasker.bean2Bundle(), progress);
            }
        }

        @Override
        public void onPlayPositionChanged(ChapterBean currPlayTasker, int currPlayprogress) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.onPlayPositionChanged(currPlayTasker.bean2Bundle(), currPlayprogress);
            }
        }

        @Override
        public void loadFeeTasker(ChapterBean feeTasker) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.loadFeeTasker(feeTasker.bean2Bundle());
            }
        }

        @Override
        public void loadPlayTasker(int bookId, int chapterId) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.loadPlayTasker(bookId, chapterId);
            }
        }

        @Override
        public void loadPlayTaskerFinish(ChapterBean currPlayTasker, String hammerTasker) {
            // hammerTasker is dropped; listeners get only the chapter Bundle, the same as from the
            // one-argument overload below.
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.loadPlayTaskerFinish(currPlayTasker.bean2Bundle());
            }
        }

        public void loadPlayTaskerFinish(ChapterBean currPlayTasker) {
            Iterator<OnPlayStateChangedListener> iterator = playStateListeners.iterator();
            while (iterator.hasNext()) {
                OnPlayStateChangedListener callback = iterator.next();
                callback.loadPlayTaskerFinish(currPlayTasker.bean2Bundle());
            }
        }
    };

    static {
        // Registers one listener with the SleepTimer when the class loads. Each tick and the
        // finish event go to every plugin alarm callback. alarmClockCallbacks is declared further
        // down, but it is read only when a callback runs, not at registration.
        SleepTimer.getInstance().addListener(new SleepTimer.ClockTimerListener() {

            @Override
            public void clockTimer(long remainTime) {
                Iterator<ProxyAlarmClockCallback> iterator = alarmClockCallbacks.iterator();
                while (iterator.hasNext()) {
                    ProxyAlarmClockCallback callback = iterator.next();
                    callback.clockTimer(remainTime);
                }
            }

            @Override
            public void clockTimerFinish() {
                Iterator<ProxyAlarmClockCallback> iterator = alarmClockCallbacks.iterator();
                while (iterator.hasNext()) {
                    ProxyAlarmClockCallback callback = iterator.next();
                    callback.clockTimerFinish();
                }
            }

        });
    }

    /**
     * Plugin sleep-timer callbacks, filled by addClockTimerCallback. Duplicates are kept, and each
     * entry gets every tick.
     */
    @VersionCode(640)
    private static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks = new ArrayList<PluginRely.ProxyAlarmClockCallback>();
    /**
     * Plugin fee callbacks. A HashSet, so adding the same callback twice keeps one entry, and the
     * order of calls is not the order of adding.
     */
    @VersionCode(640)
    private static Set<ProxyVoiceActionCallback> voiceActionCallbacks = new HashSet<PluginRely.ProxyVoiceActionCallback>();
    /**
     * Shared fee listener that addClubFeeCallback gives to ClubFeeHelper. It turns each
     * AudioRequestState into a Bundle with AudioRequestState.toBundle, once per callback, and fans
     * it out to voiceActionCallbacks.
     */
    @VersionCode(640)
    public static FeeActionListener<AudioRequestState> mClubFeeCallback = new FeeActionListener<AudioRequestState>() {
        @Override
        public void onActionCancel(AudioRequestState resp) {
            Iterator<ProxyVoiceActionCallback> iterator = voiceActionCallbacks.iterator();
            while (iterator.hasNext()) {
                ProxyVoiceActionCallback callback = iterator.next();
                callback.onActionCancel(AudioRequestState.toBundle(resp));
            }
        }

        @Override
        public void onActionSuccess(AudioRequestState resp) {
            Iterator<ProxyVoiceActionCallback> iterator = voiceActionCallbacks.iterator();
            while (iterator.hasNext()) {
                ProxyVoiceActionCallback callback = iterator.next();
                callback.onActionSuccess(AudioRequestState.toBundle(resp));
            }
        }

        @Override
        public void onActionFailed(AudioRequestState resp) {
            Iterator<ProxyVoiceActionCallback> iterator = voiceActionCallbacks.iterator();
            while (iterator.hasNext()) {
                ProxyVoiceActionCallback callback = iterator.next();
                callback.onActionFailed(AudioRequestState.toBundle(resp));
            }
        }
    };

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    public static void showToast(int resId) {
        APP.showToast(resId);
    }

    public static void showToast(String msg) {
        APP.showToast(msg);
    }

    public static void showProgressDialog(String msg) {
        APP.showProgressDialog(msg);
    }

    @VersionCode(650)
    public static void showProgressDialog(String msg, final IPluginOnDialogEventListener listener) {
        // Without a listener the plain dialog is shown. With one, cancelling the dialog passes the
        // cancel argument on to the plugin listener.
        if (listener == null) {
            showProgressDialog(msg);
        } else {
            APP.showProgressDialog(msg, new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object arg0) {
                    listener.onCancel(arg0);
                }
            });
        }
    }

    public static void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    /**
     * Resets the fee manager's file id first, then resumes the pending auto order on the object
     * that the reset returns; the two calls run in that order as one chain.
     */
    public static void startCurrDownloadTask() {
        FeeManager.resetFileId().resumePendingAutoOrder();
    }

    public static String getP3() {
        return Device.getP3();
    }

    public static int getNetType() {
        return Device.getNetType();
    }

    public static int getNetTypeImmediately() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    public static String getUserSSID() {
        return Account.getInstance().getSessionId();
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    public static String getSPHelpServerString(String key, String def) {
        return ServerPrefs.getInstance().getString(key, def);
    }

    public static String getBookItemFile(int bookId) {
        // Returns the stored file path for the book id, or an empty string, never null, when the
        // database has no such book.
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        if (item == null) {
            return "";
        } else {
            return item.mFile;
        }
    }

    public static void tryFixAccount() {
        BaseAccountLogin.checkLoginState();
    }

    /**
     * 在fragment中使用返回
     *
     * @param fragment
     */
    public static void onBackPress(BaseFragment fragment) {
        // A null fragment is ignored. Otherwise the fragment finishes itself; the activity is not
        // finished here.
        if (fragment != null) {
            fragment.finish();
        }
    }

    /**
     * 是否支持底色黑白调整
     *
     * @return
     */
    public static boolean supportSetStatusBarMode() {
        return StatusBarStyler.hasNativeLightMode();
    }

    /**
     * 获取沉浸式条颜色
     *
     * @return
     */
    public static int getStatusBarColor() {
        return StatusBarStyler.getStatusBarColor();
    }

    /**
     * 获取沉浸式条转换颜色
     *
     * @return
     */
    public static int getStatusBarColor(int color) {
        return StatusBarStyler.getNightAdjustedColor(color);
    }

    /**
     * 获取沉浸式条高度
     *
     * @return
     */
    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    public static Boolean isLoginSuccess() {
        // Both checks must pass: logged in and holding a session. The result is a boxed Boolean,
        // but never null here.
        return Account.getInstance().isLoggedIn() && Account.getInstance().hasSession();
    }

    public static void login(Activity activity) {
        LoginLauncher.launchLogin(activity);
    }

    public static void login(Activity activity, Runnable task) {
        LoginLauncher.launchLoginThen(activity, task);
    }

    public static void doAfterLogin(Activity activity, Runnable task) {
        LoginLauncher.requireLogin(activity, task);
    }

    public static void event(String mid, HashMap<String, String> paramArray) {
        BEvent.event(mid, paramArray);
    }

    public static void event(String mid) {
        BEvent.event(mid);
    }

    @VersionCode(710)
    public static void eventUc(ArrayMap<String, String> dataMap) {
        BEvent.eventUc(dataMap);
    }

    public static void invokeJavascriptActionDoCommend(String command) {
        // A new JavascriptAction is made for every call, and the command string is handed to
        // do_command as is.
        JavascriptAction jsc = new JavascriptAction();
        jsc.do_command(command);
    }

    public static String getDownloadFullIconPathHashCode(String url) {
        return FileDownloadConfig.getDownloadFullIconPathHashCode(url);
    }

    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    /**
     * 书单是否被添加<br>
     * true 添加 false未添加
     */
    public static Boolean isBooklistAdded(String id) {
        return PluginUtil.isBooklistAdded(id);
    }

    public static void setBookDetailWindowAnim(Window window) {
        PluginUtil.setBookDetailWindowAnim(window);
    }

    public static void enableGesture(boolean enable) {
        // Sets left and right swipe to the same value together; setEnableScrollToLeft and
        // setEnableScrollToRight change one side only.
        APP.setEnableScrollToLeft(enable);
        APP.setEnableScrollToRight(enable);
    }

    public static void setGuestureEnable(BaseFragment fragment, boolean enable) {
        // A null fragment returns early. Otherwise the flag is applied in two places: on the
        // hosting activity, which is cast to ActivityBase and so must be one, and on the
        // fragment's cover manager.
        if (fragment == null) {
            return;
        }
        ((ActivityBase) fragment.getActivity()).setGuestureEnable(enable);
        fragment.getCoverFragmentManager().setGuestEnable(enable);
    }

    public static boolean inQuickClick() {
        return Util.inQuickClick();
    }

    public static boolean inQuickClick(long threshold) {
        return Util.inQuickClick(threshold);
    }

    public static boolean getEnableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @VersionCode(610)
    public static View[] getNightShadowView(Activity act) {
        // Scans only the direct children of the decor view and puts the first NightShadowView it
        // meets in slot 0. Slot 1 is always null. A null activity or no match gives two nulls, so
        // callers can index both slots without a length check.
        if (act != null) {
            ViewGroup root = (ViewGroup) act.getWindow().getDecorView();
            final int count = root.getChildCount();
            for (int i = 0; i < count; i++) {
                final View v = root.getChildAt(i);
                if (v instanceof NightShadowView) {
                    return new View[]{v, null};
                }
            }
        }
        return new View[]{null, null};
    }

    public static void openHardwareAccelerated(View v) {
        Util.OpenHardwareAccelerated(v);
    }

    public static void replaceWebFragment(BaseFragment fragment, String url) {
        // A null fragment returns. Otherwise the given fragment is swapped for a new web fragment
        // in its own cover manager.
        if (fragment == null) {
            return;
        }
        fragment.getCoverFragmentManager().replaceFragment(fragment, WebFragment.createWithUrl(url));
    }

    public static void startFragment(BaseFragment preFragment, BaseFragment newFragment) {
        // Both fragments must be non-null; the new one is pushed onto the cover manager of the
        // previous one.
        if (preFragment == null || newFragment == null) {
            return;
        }
        preFragment.getCoverFragmentManager().startFragment(newFragment);
    }

    public static void startFragmentForResult(BaseFragment preFragment, BaseFragment newFragment,
                                              int requestCode) {
        if (preFragment == null || newFragment == null) {
            return;
        }
        preFragment.getCoverFragmentManager().startFragmentForResult(newFragment, requestCode);
    }

    public static void startWebFragment(BaseFragment fragment, String url) {
        // Goes through the page router with the fragment's activity and a null bundle, rather than
        // pushing a WebFragment directly, so the router decides how url opens.
        if (fragment == null) {
            return;
        }
        startActivityOrFragment(fragment.getActivity(), url, null);
    }

    public static void startBookListDetailFragment(BaseFragment fragment, String id) {
        if (fragment == null) {
            return;
        }
        // Pushes a book-list detail page built from id onto the fragment's own cover stack.
        fragment.getCoverFragmentManager().startFragment(BookListDetailFragment.newInstance(id));
    }

    /**
     * 开启弹窗
     *
     * @param listener
     * @param view
     * @param bookName
     * @param context
     * @param args
     */
    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, View view, String bookName,
                                       Context context, final Object... args) {
        // The footer event code is forwarded, but the dialog's own message object is swapped for
        // the caller's args, so the plugin gets back exactly what it passed in. With a null
        // listener the dialog still shows and its events are dropped.
        AlertDialogController dController = new AlertDialogController();
        dController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                if (listener != null) {
                    listener.onEvent(event, args);
                }
            }
        });
        dController.showDialog(context, view, bookName);
    }

    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, String title, String msg,
                                       Context context, final Object... args) {
        // Same forwarding as the view overload above, for a plain title-and-message dialog.
        AlertDialogController dController = new AlertDialogController();
        dController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                if (listener != null) {
                    listener.onEvent(event, args);
                }
            }
        });
        dController.showDialog(context, title, msg);
    }

    /**
     * @param detailObj
     * @return Object[0]:String : 路径 Object[1]:boolean : 是否暂停 Object[2]:int : 进度
     */
    public static Object[] getDownloadInfo(Serializable detailObj) {
        // Returns {path, stopped, percent} for a DOWNLOAD_INFO and null for anything else,
        // including null. A task counts as stopped when its status is -1, STATUS_FINISH or
        // STATUS_STOP; any other status gives false.
        if (DOWNLOAD_INFO.class.isInstance(detailObj)) {
            DOWNLOAD_INFO info = (DOWNLOAD_INFO) detailObj;
            boolean isStoped = false;
            if (info.downloadStatus == -1 || info.downloadStatus == Download.STATUS_FINISH || info.downloadStatus == Download.STATUS_STOP) {
                isStoped = true;
            } else {
                isStoped = false;
            }
            return new Object[]{info.filePathName, isStoped, info.mPercentage};

        }
        return null;
    }

    /**
     * 添加到书单
     *
     * @param context
     * @param bookId
     * @param FiledId
     * @param listener
     */
    @VersionCode(610)
    public static void showAdd2BookListDialog(Context context, String bookId, String[] FiledId,
                                              final IPluginAddBook2BookListListener listener) {
        // An empty book id shows nothing and never calls the listener. Otherwise the host dialog
        // opens with its boolean flag false, and its success and error results reach the listener
        // when one is given.
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        APP.showAdd2BookListDialog(context, false, bookId, FiledId, new com.torbedor.iReader.online.ui.booklist.BookListActionListener() {

            @Override
            public void onSuccess(int draftBookFrom) {
                if (listener != null) {
                    listener.onSuccess(draftBookFrom);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * 获得topFragment
     *
     * @param fragment
     * @return
     */
    public static BaseFragment getTopFragment(BaseFragment fragment) {
        // Null in, null out. Otherwise it returns the top of the fragment's own cover stack, which
        // may be a different fragment.
        if (fragment == null) {
            return null;
        }
        return fragment.getCoverFragmentManager().getTopFragment();
    }

    /**
     * @param fragment
     * @return 返回某个fragment处于堆栈中的第几层
     */
    public static int indexOfFragment(BaseFragment fragment) {
        // Returns -1 for a null fragment; otherwise the cover manager's own index for it.
        if (fragment == null) {
            return -1;
        }
        return fragment.getCoverFragmentManager().indexOfFragment(fragment);
    }

    /**
     * 获得缓存图片
     *
     * @param requestUrl
     * @return
     */
    public static Bitmap getCachedBitmap(String requestUrl) {
        return VolleyLoader.getInstance().getCachedBitmap(requestUrl);
    }

    public static Bitmap getCachedBitmap(String requestUrl, int maxWidth, int maxHeight) {
        return VolleyLoader.getInstance().getCachedBitmap(requestUrl, maxWidth, maxHeight);
    }

    /**
     * 获取图片
     *
     * @param listener
     * @param url
     * @param cookieKey
     * @param optionalParams
     */
    public static void volleyGet(final IPluginVolleyLoaderListener listener, String url, final String cookieKey,
                                 final Object... optionalParams) {
        // Delegates with maxWidth and maxHeight both 0, passing the cookie key and the optional
        // params through unchanged.
        volleyGetWh(listener, url, cookieKey, 0, 0, optionalParams);
    }

    /**
     * 分享网页
     */
    public static void share(String title, String content, String imageUrl, String url) {
        // Builds a book-list share JSON from the four values with the literal "exp" in the two
        // remaining fields, sets the config's WxFriendSpecial flag, and shares through the current
        // activity.
        JSONObject shareJson = BookListUtils.createBookListJson(title, content, url, imageUrl, "exp", "exp");
        ShareConfig shareConfig = new ShareConfig();
        shareConfig.setIsWxFriendSpecial(true);
        Share.getInstance().shareWeb(APP.getCurrActivity(), shareJson, shareConfig);
    }

    /**
     * 打开书籍想法列表
     */
    public static void jumpIdea(ArrayMap<String, String> noteBookMap) {
        // Rebuilds a NoteBook from string values. mUnique is always copied; every other key is
        // copied only when present. A present but non-numeric value for a numeric key makes
        // parseInt, parseLong or parseFloat throw NumberFormatException out of this method.
        // Boolean.parseBoolean never throws and yields false for anything but "true".
        NoteBook noteBook = new NoteBook();
        noteBook.mUnique = noteBookMap.get("mUnique");
        if (noteBookMap.get("mBookName") != null) {
            noteBook.mBookName = noteBookMap.get("mBookName");
        }
        if (noteBookMap.get("mNotenums") != null) {
            noteBook.mNotenums = Integer.parseInt(noteBookMap.get("mNotenums"));
        }
        if (noteBookMap.get("mMarknums") != null) {
            noteBook.mMarknums = Integer.parseInt(noteBookMap.get("mMarknums"));
        }
        if (noteBookMap.get("mScaleNotenums") != null) {
            noteBook.mScaleNotenums = Integer.parseInt(noteBookMap.get("mScaleNotenums"));
        }
        if (noteBookMap.get("mTotalNoteNum") != null) {
            noteBook.mTotalNoteNum = Integer.parseInt(noteBookMap.get("mTotalNoteNum"));
        }
        if (noteBookMap.get("mLastUpdateTime") != null) {
            noteBook.mLastUpdateTime = Long.parseLong(noteBookMap.get("mLastUpdateTime"));
        }
        if (noteBookMap.get("mBookType") != null) {
            noteBook.mBookType = Integer.parseInt(noteBookMap.get("mBookType"));
        }
        if (noteBookMap.get("mReadpostion") != null) {
            noteBook.mReadpostion = noteBookMap.get("mReadpostion");
        }
        if (noteBookMap.get("mReadpercent") != null) {
            noteBook.mReadpercent = Float.parseFloat(noteBookMap.get("mReadpercent"));
        }
        if (noteBookMap.get("mEdit") != null) {
            noteBook.mEdit = Boolean.parseBoolean(noteBookMap.get("mEdit"));
        }
        // The NoteBook travels as a Serializable under "NoteBook". The page opens for result with
        // request code 5 as an activity (windowModel false), followed by a slide-left transition
        // on the current activity.
        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", noteBook);
        startActivityOrFragmentForResult(APP.getCurrActivity(),
                PageRouter.pageUrl("BookNoteListFragment"), bundle, 5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startActivityOrFragment(Activity activity, String url, Bundle bundle) {
        PageRouter.startPage(activity, url, bundle);
    }

    public static Bitmap getBlurBitmap(Bitmap bitmap, int radius, int scale) {
        return ImageBlur.blur(bitmap, radius, scale);
    }

    /**
     * 获取图片
     *
     * @param listener
     * @param url
     * @param cookieKey
     * @param maxWidth
     * @param maxHeight
     * @param optionalParams
     */
    public static void volleyGetWh(final IPluginVolleyLoaderListener listener, String url, String cookieKey,
                                   int maxWidth, int maxHeight, final Object... optionalParams) {
        // A null listener returns without loading. Both callbacks compare the key of the response
        // with the cookie key asked for, so a response for another key never reaches this
        // listener. A null or already recycled bitmap is never handed to onSuccess.
        if (listener == null) {
            return;
        }
        final String checkCookieKey = cookieKey;
        VolleyLoader.getInstance().get(url, cookieKey, new ImageListener() {

            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (error != null && error.mCacheKey.equals(checkCookieKey)) {
                    listener.onFail(optionalParams);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.mBitmap != null && !response.mBitmap.isRecycled()) {
                    if (response.mCacheKey.equals(checkCookieKey)) {
                        listener.onSuccess(response.mBitmap, optionalParams);
                    }
                }
            }
        }, maxWidth, maxHeight);
    }

    /**
     * 获取图片(支持修改图片颜色配置)
     */
    @VersionCode(660)
    public static void volleyGetWh(final ImageListener listener, String url, String cookieKey,
                                   int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        // A null listener does nothing. Otherwise the loader gets the listener directly, together
        // with the requested bitmap config.
        if (listener == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, cookieKey, listener, maxWidth, maxHeight, decodeConfig);
    }

    /**
     * 获取图片
     */
    public static void volleyGetWh(final ImageListener listener, String url, String cookieKey, int maxWidth,
                                   int maxHeight) {
        // Uses ARGB_8888 as the decode config.
        volleyGetWh(listener, url, cookieKey, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * 获取图片
     */
    @VersionCode(620)
    public static void volleyGetWh(final ImageListener listener, String url, String cookieKey) {
        // Sets both size limits to 0.
        volleyGetWh(listener, url, cookieKey, 0, 0);
    }

    /**
     * 获取非网络图片
     *
     * @param view
     * @param resId
     * @return
     */
    public static Bitmap volleyGet(Context view, int resId) {
        return VolleyLoader.getInstance().get(view, resId);
    }

    /**
     * @param view
     */
    public static void setPauseOnScrollListener(AbsListView view) {
        // Installs the host pause-on-scroll behavior with no extra scroll listener chained.
        APP.setPauseOnScrollListener(view, null);
    }

    public static void setPauseOnScrollListener(AbsListView view, AbsListView.OnScrollListener listener) {
        APP.setPauseOnScrollListener(view, listener);
    }

    /**
     * 判断书籍是否在下载
     *
     * @param bookId
     * @param msg
     * @return
     */
    public static boolean isBookItemDownloading(String bookId, String msg) {
        // The serialized-EPUB downloads are checked first; DownloadManager is asked only when they
        // have no task for the id. A stopped task is restarted as a side effect. When a task exists,
        // msg is toasted and true is returned. An empty bookId, or no task in either, returns
        // false.
        if (StringUtil.isEmpty(bookId)) {
            return false;
        }
        if (ReadOrderManager.getInstance().getEpubCacheHelper().hasTask(bookId)) {
            if (ReadOrderManager.getInstance().getEpubCacheHelper().isTaskPaused(bookId)) {
                ReadOrderManager.getInstance().getEpubCacheHelper().startTask(bookId);
            }
        } else {
            if (!DownloadManager.getInstance().hasTask(bookId)) {
                return false;
            }
            if (DownloadManager.getInstance().isTaskStopped(bookId)) {
                DownloadManager.getInstance().restartTask(bookId);
            }
        }
        APP.showToast(msg);
        return true;
    }

    /**
     * 根据页面层级设置返回书架的图标
     *
     * @param contentIconView 返回书架的图标View
     * @param context
     * @param fragment
     */
    public static void setTitleIconToBookShelf(ImageView contentIconView, Context context, final BaseFragment fragment) {
        // The home icon shows when the cover stack holds more than one fragment, or exactly one
        // fragment in an activity other than the shelf. Example: size 1 inside ActivityBookShelf
        // gives GONE, and size 1 in any other activity gives VISIBLE. fragment must be non-null;
        // it is used without a check.
        final int size = fragment.getCoverFragmentManager().getFragmentCount();
        if (size > 1 || (size == 1 && !(fragment.getActivity() instanceof ActivityBookShelf))) {
            contentIconView.setVisibility(View.VISIBLE);
            contentIconView.setImageResource(R.drawable.online_home_selector);
            contentIconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Inside the shelf activity the stack is cleared back to its top; in any other
                    // activity the whole activity finishes.
                    if (fragment.getActivity() instanceof ActivityBookShelf) {
                        // 在书架下，直接归位到top
                        fragment.getCoverFragmentManager().clearTop();
                    } else {
                        fragment.getActivity().finish();
                    }
                }
            });
        } else {
            contentIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Handle that plugins use to cancel a request without seeing HttpChannel. The constructor is
     * private, so only this class creates one.
     */
    public static class HttpChannelContainer {

        private HttpChannel channel;

        private HttpChannelContainer(HttpChannel channel) {
            this.channel = channel;
        }

        /**
         * Cancels once and drops the channel reference, so later calls do nothing.
         */
        public void cancel() {
            if (channel != null) {
                channel.cancel();
                channel = null;
            }
        }
    }

    /**
     * Receives each HttpChannel event type, such as HTTP_EVENT_ON_ERROR (0) or
     * HTTP_EVENT_ON_FINISH_STRING (5), the event payload, and extra params chosen by the request
     * helper that made the call.
     */
    public interface IPluginHttpListener {
        <T> void onHttpEvent(int type, Object obj, Object... optionalParams);
    }

    /**
     * Lets a plugin decide whether a cached response for url may be used. Each request helper asks
     * it only under its own conditions.
     */
    public interface IPluginHttpCacheListener {
        <T> boolean isCacheAvailable(String url, Object... params);
    }

    /**
     * Result of a bitmap load by volleyGet or volleyGetWh. Both methods receive the optional
     * params the caller passed in.
     */
    public interface IPluginVolleyLoaderListener {

        public abstract void onFail(Object... params);

        public abstract void onSuccess(Bitmap bitmap, Object... params);

    }

    public static HttpChannelContainer getUrlString(boolean isPost, String url, final IPluginHttpListener listener,
                                                    final IPluginHttpCacheListener cacheListener, final Object... params) {
        // A null listener sends nothing and returns null. Every channel event goes to the listener
        // with the caller's params. The cache hook answers false for non-POST requests or when no
        // cache listener was given, so the plugin is asked only for POST. isPost picks load mode
        // 11 when true and 10 when false. Common parameters are appended without a signature just
        // before loading.
        if (listener == null) {
            return null;
        }
        String requestUrl = url;

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.prepare();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int msgType, Object msg) {
                listener.onHttpEvent(msgType, msg, params);
            }
        });
        httpChannel.setCacheAvailabilityListener(new CacheAvailabilityListener() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cacheListener == null || !isPost) {
                    return false;
                }
                return cacheListener.isCacheAvailable(url, params);
            }
        });

        int post = isPost ? 11 : 10;
        httpChannel.loadWithCache(URL.appendURLParamNoSign(requestUrl), post, 1);

        // The container is the only reference the caller gets to the channel, so cancel must go
        // through it.
        return new HttpChannelContainer(httpChannel);
    }

    /**
     * 网络请求  如果需要增减url请通过URL.appendURLParamNoSign添加公参<br>
     * 例如:URL.appendURLParamNoSign(url)<br>
     *
     * @param method
     * @param url
     * @param listener
     * @param cacheListener
     * @param params
     * @return
     */
    @VersionCode(620)
    public static HttpChannelContainer getUrlString(int method, String url, final IPluginHttpListener listener,
                                                    final IPluginHttpCacheListener cacheListener, final Object... params) {
        // Differs from the boolean overload in four ways. The URL gets its common parameters
        // before logging and loading. method is passed to the channel as given. The cache hook
        // asks the plugin for any method when a cache listener exists. Each event carries the
        // final request URL as its only extra param instead of the caller's params.
        if (listener == null) {
            return null;
        }
        final String requestUrl = URL.appendURLParamNoSign(url);

        LOG.I("REQUEST_URL", requestUrl);

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.prepare();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int msgType, Object msg) {
                listener.onHttpEvent(msgType, msg, requestUrl);
            }
        });

        httpChannel.setCacheAvailabilityListener(new CacheAvailabilityListener() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cacheListener == null) {
                    return false;
                }
                return cacheListener.isCacheAvailable(url, params);
            }
        });
        httpChannel.loadWithCache(requestUrl, method, 1);
        return new HttpChannelContainer(httpChannel);
    }

    /**
     * @return
     */
    @VersionCode(620)
    public static String getChannelId() {
        return Device.channelId;
    }

    /**
     * @return
     */
    @VersionCode(620)
    public static String getBookstoreConfigPath() {
        // The plugin directory for pluginwebdiff_config with "BookstoreConfig" appended; no
        // separator is added here.
        return PluginUtil.getPlugDir("pluginwebdiff_config") + "BookstoreConfig";
    }

    @VersionCode(620)
    public static String getPluginId() {
        // Returns the same value as getChannelId.
        return Device.channelId;
    }

    /**
     * @param mid
     * @param dataMap
     * @param async
     * @param config
     */
    @VersionCode(620)
    public static void event(String mid, ArrayMap<String, String> dataMap, boolean async, EventConfig config) {
        // Passes a null first argument and false to BEvent, followed by mid, the map, the async
        // flag and the config.
        BEvent.event(null, false, mid, dataMap, async, config);
    }

    @VersionCode(640)
    public static void clickEvent(ArrayMap<String, String> dataMap, boolean async, EventConfig config) {
        BEvent.clickEvent(dataMap, async, config);
    }

    @VersionCode(730)
    public static void clickEvent(EventMapData eventData) {
        Util.clickEvent(eventData);
    }

    @VersionCode(730)
    public static void showEvent(EventMapData eventData) {
        Util.showEvent(eventData);
    }

    @VersionCode(640)
    public static void showEvent(ArrayMap<String, String> dataMap, boolean async, EventConfig config) {
        BEvent.showEvent(dataMap, async, config);
    }

    @VersionCode(7190000)
    public static void showEventNoRealtime(String dataMap) {
        // Builds a config that logs to a hidden file in the external cache dir with scene 6 and
        // topic USER_SHOWN, then sends the string payload under that topic.
        EventConfig config = new EventConfig.Builder().setLogPath(
                getAppContext().getExternalCacheDir() + File.separator + ".mob_analysis_no_realtime_shown")
                .setScene(6).setTopic(TopicNames.USER_SHOWN).build();
        event(TopicNames.USER_SHOWN, dataMap, config);
    }

    @VersionCode(7190000)
    public static void clickEventNoRealtime(String dataMap) {
        // Same as showEventNoRealtime, with its own log file, scene 7 and topic USER_CLICK_NRT.
        EventConfig config = new EventConfig.Builder().setLogPath(
                getAppContext().getExternalCacheDir() + File.separator + ".mob_analysis_no_realtime_click")
                .setScene(7).setTopic(TopicNames.USER_CLICK_NRT).build();
        event(TopicNames.USER_CLICK_NRT, dataMap, config);
    }

    /**
     * 获取事件上报时间间隔, 未配置时为5分钟
     */
    @VersionCode(620)
    public static long getCustomEventDelay(int type) {
        // Only type 2 reads the stored uploadBookstoreDelay. Every other type, and a stored value
        // of 0 or below, falls back to 5 * 60 * 1000 = 300000 ms. Example: type 2 with 120000
        // stored returns 120000; type 1 returns 300000.
        long delay = 0;
        if (type == 2) {
            delay = SPHelper.getInstance().getLong("uploadBookstoreDelay", 0);
        }
        if (delay <= 0) {
            delay = 5 * 60 * 1000;
        }
        return delay;
    }

    /**
     * 事件上报
     */
    @VersionCode(620)
    public static void event(String mid, String dataMap, EventConfig config) {
        BEvent.event(mid, dataMap, config);
    }

    @VersionCode(660)
    public static int getSharedStatus() {
        return Share.getInstance().getSharedStatus();
    }

    @VersionCode(660)
    public static void setSharedStatus(int code) {
        Share.getInstance().setSharedStatus(code);
    }

    /**
     * 获取二进制数据
     *
     * @param isPost
     * @param url
     * @param listener
     * @param cacheListener
     * @param params
     * @return
     */
    public static HttpChannelContainer getUrlByteArray(boolean isPost, String url, final IPluginHttpListener listener,
                                                       final IPluginHttpCacheListener cacheListener, final Object... params) {
        // Same wiring as getUrlString(boolean, ...): null listener returns null, cache is asked
        // only for POST, and events carry the caller's params. The difference is that the channel
        // fetches raw bytes through getUrlByteArray, using mode 11 or 10.
        if (listener == null) {
            return null;
        }
        String requestUrl = url;

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.prepare();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int msgType, Object msg) {
                listener.onHttpEvent(msgType, msg, params);
            }
        });
        httpChannel.setCacheAvailabilityListener(new CacheAvailabilityListener() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cacheListener == null || !isPost) {
                    return false;
                }
                return cacheListener.isCacheAvailable(url, params);
            }
        });

        int post = isPost ? 11 : 10;
        httpChannel.getUrlByteArray(URL.appendURLParamNoSign(requestUrl), post, 1);

        return new HttpChannelContainer(httpChannel);
    }

    /**
     * 获取今天阅读时长
     */
    public static long getTodayReadingTime() {

        return Util.getTodayReadingTime();
    }

    /**
     * 获取历史阅读时长
     */
    public static long getLocalAllReadingTime() {
        return Util.getLocalAllReadingTime();
    }

    public static HttpChannelContainer postUrlString(boolean isPost, String url,
                                                     final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, String xml,
                                                     final Object... params) throws UnsupportedEncodingException {
        // Posts xml as UTF-8 bytes, so xml must not be null; the checked
        // UnsupportedEncodingException comes from getBytes. isPost picks mode 11 when true and 2
        // when false. The cache is asked only when isPost is true, and events carry the caller's
        // params.
        if (listener == null) {
            return null;
        }
        String requestUrl = url;

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.prepare();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int msgType, Object msg) {
                listener.onHttpEvent(msgType, msg, params);
            }
        });
        httpChannel.setCacheAvailabilityListener(new CacheAvailabilityListener() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cacheListener == null || !isPost) {
                    return false;
                }
                return cacheListener.isCacheAvailable(url, params);
            }
        });

        int post = isPost ? 11 : 2;
        httpChannel.postWithCache(URL.appendURLParamNoSign(requestUrl), xml.getBytes("UTF-8"), post, 1);

        return new HttpChannelContainer(httpChannel);
    }

    /**
     * @return
     */
    public static boolean isPackageInstalled(String packageName) {
        return ApkInstaller.isInstalled(APP.getAppContext(), packageName);
    }

    public static boolean installPackage(String path) {
        // Returns true once the install call returns; it reports nothing about whether the install
        // succeeded.
        ApkInstaller.install(APP.getAppContext(), path);
        return true;
    }

    public static void sendMessage(int what, String obj) {
        APP.sendMessage(what, obj);
    }

    /**
     * 请求UI线程
     */
    public static void startHttpGet(String url, boolean reload, final IHttpEvent listener) {
        // Any response that is not of type Strings is reported as error code 0 with message
        // "error". A Strings response hands its object to onHttpEventSuccess. listener must be
        // non-null. The request caches into the app cache dir; reload is passed through, and the
        // next flag is fixed to true.
        UIHttpCacheEventListener listener2 = new UIHttpCacheEventListener() {

            @Override
            public void onUIHttpEvent(final String url1, final String fileName, final HttpCacheResponseType type, final Object obj,
                                      UIHttpCacheEventListener.From from) {
                if (type != HttpCacheResponseType.Strings) {
                    listener.onHttpEventError(0, "error");
                    return;
                }
                listener.onHttpEventSuccess(obj);

            }

        };

        HttpCacheManager.getInstance().submit(url, PATH.getCacheDir(), reload, true, HttpCacheResponseType.Strings, listener2);
    }

    @Deprecated
    public static void startHttpPost(String url, final IHttpEvent listener) {

    }

    public static String getPlugDir(String path) {
        return PluginUtil.getPlugDir(path);
    }

    public static String getPlugDir() {
        // An empty subpath gives the plugin root dir.
        return PluginUtil.getPlugDir("");
    }


    public static String[] getUserPrefs() {
        return UserPrefConfig.USER_PREFS;
    }


    public static String getPlugLibsDir(String libName) {
        return PATH.getInsidePluginPath();
    }


    /**
     * 搜书
     *
     * @param key
     * @return
     */
    public static LocalSearchBookInfo[] searchLocalBook(String key) {
        // Runs the search first and then reads the sorted results for the same key, so the two
        // calls must stay in this order. Returns null when nothing matches. A null item leaves a
        // null slot at the same index, so callers must check each entry.
        BookSearchManager.getInstance().search(key);
        ArrayList<BookItem2> bookinfos = BookSearchManager.getInstance().sortResults(
                key);
        if (bookinfos != null && bookinfos.size() > 0) {
            LocalSearchBookInfo[] searchinfo = new LocalSearchBookInfo[bookinfos.size()];
            for (int i = 0; i < bookinfos.size(); i++) {
                BookItem2 bookinfo = bookinfos.get(i);
                if (bookinfo != null) {
                    LocalSearchBookInfo info = new LocalSearchBookInfo();
                    info.mID = bookinfo.fileSize;
                    info.mBookName = bookinfo.bookName;
                    info.mBookPath = bookinfo.uuid;
                    info.mCoverPath = bookinfo.localPath;
                    info.mType = bookinfo.bookType;
                    // A downloaded cartoon, judged by totalSize, is reported with type 28 instead
                    // of its own book type. openLocalBook treats type 28 as the downloaded flag
                    // when it asks ShelfGuard.
                    if (CartoonUtils.isDownloadedState(bookinfo.totalSize)) {
                        info.mType = 28;
                    }
                    info.mBookId = bookinfo.bookId;
                    info.mBookAuth = bookinfo.author;
                    // Shelf progress 1, 2 and 3 keep their value; 0 and any unknown value both
                    // become 4. Example: progress 0 gives 4, and progress 7 gives 4.
                    switch (bookinfo.shelfState.progress) {
                        case 0:
                            info.mDownloadStatus = 4;
                            break;
                        case 1:
                            info.mDownloadStatus = 1;
                            break;
                        case 2:
                            info.mDownloadStatus = 2;
                            break;
                        case 3:
                            info.mDownloadStatus = 3;
                            break;
                        default:
                            info.mDownloadStatus = 4;
                            break;
                    }
                    info.mDownloadPercent = bookinfo.shelfState.ratio;
                    searchinfo[i] = info;
                }
            }
            return searchinfo;
        }
        return null;
    }

    /**
     * @param info
     * @return
     */
    public static Drawable getLocalBookCover(LocalSearchBookInfo info) {
        // Builds a shelf cover from the search info with BookStatus 0 and compact mode off. The
        // last constructor flag is true only when mBookId is 0.
        BookCoverDrawable cover = new BookCoverDrawable(APP.getAppContext(), info.mBookName, info.mBookPath, BitmapUtil2.getCoverByType(info.mType),
                new BookStatus(0), false, false, (byte) 3, info.mType, info.mBookId == 0);
        cover.setCompact(false);
        return cover;
    }

    public static void startCaptureActivity(Fragment context) {
        ShelfIntentHandler.startCaptureFromFragment(context);
    }

    public static void startCaptureActivity(Activity context) {
        ShelfIntentHandler.startCaptureActivity(context);
    }


    /**
     * @param coverImgPath 封面在本地的缓存路径，为空时根据gifCoverPath生成
     * @param gifCoverPath 封面下载地址
     */
    public static Drawable getCoverDrawable(Context context, int defaultCoverId,
                                            String key, String coverImgPath, String gifCoverPath) {
        // When coverImgPath is empty, the cache path is the cover dir plus the MD5 of gifCoverPath
        // plus ".jpg", so one download URL always maps to one file. The size of the default cover
        // sets the size the cached bitmap is decoded at and the download is requested at.
        String md5 = null;
        String coverPath = coverImgPath;

        if (TextUtils.isEmpty(coverImgPath)) {
            md5 = MD5.getMD5(gifCoverPath);
            coverPath = PATH.getCoverDir() + md5 + ".jpg";
        }
        Bitmap defaultCover = VolleyLoader.getInstance().get(context, defaultCoverId, "pluginweb_search");
        final int w = defaultCover.getWidth();
        final int h = defaultCover.getHeight();

        final Bitmap coverImg = VolleyLoader.getInstance().getCachedBitmap(coverPath, w, h);
        final DrawableCover cover = new DrawableCover(context, null, defaultCover, coverImg, -1);
        // If the cached bitmap is missing or invalid, the drawable is returned with the default
        // cover and filled in later. The download uses coverPath as its key, and a response is
        // accepted only when its key equals that path. Errors leave the default in place.
        if (BitmapUtil2.isInvalid(coverImg)) {
            // 本地缓存没有就加载
            final String cookieKey = coverPath;
            VolleyLoader.getInstance().get(gifCoverPath, coverPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.mBitmap;
                    if (!BitmapUtil2.isInvalid(bitmap) && response.mCacheKey.equals(cookieKey)) {
                        cover.setCover(bitmap);
                    }
                }

            }, w, h);
        }
        return cover;

    }


    // listview自动切换动画的书架封面
    public static Drawable getCoverDrawable(Context context, int defaultCoverId,
                                            String key, String coverImgPath, String gifCoverPath, Drawable oldDrawable, View view) {
        // Variant for list rows. It reuses the row's previous DrawableCover when there is one and
        // resets its default bitmap instead of making a new drawable.
        String md5 = null;
        String coverPath = coverImgPath;

        if (TextUtils.isEmpty(coverImgPath)) {
            md5 = MD5.getMD5(gifCoverPath);
            coverPath = PATH.getCoverDir() + md5 + ".jpg";
        }
        Bitmap defaultCover = VolleyLoader.getInstance().get(context, defaultCoverId, "pluginweb_search");
        final Bitmap coverImg = VolleyLoader.getInstance().getCachedBitmap(coverPath);
        final DrawableCover cover;
        if (oldDrawable != null && (oldDrawable instanceof DrawableCover)) {
            cover = (DrawableCover) oldDrawable;

            cover.resetDefaultBitmap(defaultCover);
        } else {
            cover = new DrawableCover(context, null, defaultCover, null, -1);
        }
        // mCoverPath is set before the async load so that the callback compares against the path
        // the drawable holds when the response arrives. If the row was rebound to another book
        // meanwhile, the late response's key differs and it is dropped.
        cover.mCoverPath = coverPath;
        if (BitmapUtil2.isInvalid(coverImg)) {
            // With no cached image the cover animation is reset and the downloaded bitmap is
            // applied with animation. A cached bitmap is applied directly, without animation.
            cover.resetAnim(view);
            // 本地缓存没有就加载
            final DrawableCover coverRef = cover;
            VolleyLoader.getInstance().get(gifCoverPath, cover.mCoverPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.mBitmap;
                    if (!BitmapUtil2.isInvalid(bitmap) && response.mCacheKey.equals(coverRef.mCoverPath)) {
                        coverRef.setCoverAnim(bitmap, view);
                    }
                }

            });
        } else {
            cover.setCover(coverImg);
        }
        return cover;

    }

    public static void openWebView2Url(String url, int index, String rightStr) {
        OnlineNavigator.startOnlineUrlWithRightStr(appendURLParam(url), rightStr);
    }

    public static void openWebView2UrlInNewWeb(String url, final int index, final String rightStr) {
        String url2 = appendURLParam(url);
        final String finalUrl = url2;
        // Returns quietly when there is no current activity. The launch runs on the UI thread:
        // book status is cleared, then ActivityWeb starts for result with code 4099, carrying url,
        // naviIndex and rightStr, followed by a slide-left transition.
        final Activity activity = APP.getCurrActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                APP.clearBookStatus();
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", finalUrl);
                intent.putExtra("naviIndex", index);
                intent.putExtra("rightStr", rightStr);
                activity.startActivityForResult(intent, 4099);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Opens a shelf book: the shelf's open guard first, then the reader by file path with the
     * launcher's flags (as the synced shelf books open).
     */
    public static void openBook(BookItem2 item, Activity activity, boolean openFromSourceId, boolean fromBook, boolean isJumpToBook) {
        // item.uuid is passed as the path and 0 as the second argument. Nothing opens when
        // checkBlocked returns true.
        if (!ShelfGuard.checkBlocked(activity, item.bookId, item.uuid, item.bookType, CartoonUtils.isDownloadedState(item.totalSize))) {
            BookBrowserLauncher.openBookBrowser(item.uuid, 0, openFromSourceId, fromBook, isJumpToBook);
        }
    }

    /**
     * 打开阅读器
     */
    public static void openLocalBook(LocalSearchBookInfo bookinfo, final ClearInvalidBookListener listener) {
        // Null info returns. When the path is empty the book is looked up again by id, and if it
        // no longer exists nothing opens.
        if (bookinfo == null)
            return;
        LocalSearchBookInfo info = bookinfo;
        if (TextUtils.isEmpty(info.mBookPath)) {
            info = PluginRely.getLocalBook(bookinfo.mBookId, "");
            if (info == null) {
                return;
            }
        }
        // When ShelfGuard blocks the open, an online book (id > 0) has its path cleared.
        // This writes into the object passed in, unless it was replaced by getLocalBook above.
        if (ShelfGuard.checkBlocked(APP.getCurrActivity(), info.mBookId, info.mBookPath, info.mType, info.mType == 28)) {
            if (info.mBookId > 0)
                info.mBookPath = null;
            return;
        }

        Class<?> classToLoad = null;

        // The type decides the viewer. CHM and HTML use the HTML browser. PDF resolves the PDF
        // plugin's activity by class name. Office hands off to OfficeManager and returns. Anything
        // else uses the TXT browser.
        if (FileItem.isCHM(info.mType) || FileItem.isHTML(info.mType)) {
            classToLoad = Activity_BookBrowser_HTML.class;
        } else if (FileItem.isPDF(info.mType)) {
            // Without the PDF plugin installed, the dialog offering the plugin is shown instead of
            // opening the file.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                FileLocalManager.getInstance().showPdfPluginDialog(APP.getCurrActivity());
                return;
            }
            // PDF组件需要更新
            if (SlideManager.getInstance().isPdfUpdate()) {
                // When a PDF update is pending the user is asked first. Footer code 1,
                // EVENT_CANCEL, does nothing. Code 11, BUTTON_YES, starts the PDF plugin flow. Any
                // other code opens the book with the installed plugin. finalInfo exists because
                // the callback runs after this method has returned.
                String msg = APP.getString(R.string.tip_confirm_update_pdf);
                final LocalSearchBookInfo finalInfo = info;
                APP.showDialog(APP.getString(R.string.update_tip), msg, R.array.alert_btn_d, new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int which, Object msg) {
                        if (which == 1) {
                            return;
                        } else if (which == 11) {

                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else {
                            try {
                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                Class<?> cls = IreaderApplication.getInstance().getClassLoader()
                                        .loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                FileLocalManager.getInstance().openFile(APP.getCurrActivity(), finalInfo.mType,
                                        finalInfo.mBookPath, (Class<? extends Activity>) cls);
                            } catch (Throwable e) {
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                }, null);
                return;
            }
            // Loads the newest diff plugin and resolves the activity class through the application
            // class loader. Any failure is logged and nothing opens.
            try {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                classToLoad = IreaderApplication.getInstance().getClassLoader()
                        .loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
                return;
            }
        } else if (FileItem.isOffice(info.mType)) {
            // Office files never reach the generic open below: either the plugin dialog shows or
            // OfficeManager opens the path with mode 4.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                ShelfIntentHandler.showOfficePluginDialog();
            } else {
                OfficeManager.openFile(info.mBookPath, 4);
            }
            return;
        } else {
            classToLoad = Activity_BookBrowser_TXT.class;
        }

        // The soft keyboard is hidden before opening so it does not stay over the reader. A
        // failure here is only logged, and the open still goes ahead.
        if (APP.getCurrActivity() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) APP.getCurrActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(APP.getCurrActivity().getWindow().getDecorView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        // classToLoad is set on every path that reaches this line: HTML and TXT set it directly,
        // and PDF either sets it or has already returned.
        FileLocalManager.getInstance().openFile(APP.getCurrActivity(), info.mType, info.mBookPath, (Class<? extends Activity>) classToLoad);
    }

    /**
     * 下载ebk3书籍
     *
     * @param bookId
     * @param bookName
     * @param type
     * @param coverPath
     * @param useShowTitle   是否使用书城标题
     * @param titleShowParam 需要显示的标题参数
     */
    public static void downloadEbk3(int bookId, String bookName, int type, String coverPath,
                                    boolean useShowTitle, HashMap<String, Object> titleShowParam) {
        DownloadManager.getInstance().startBookDownloadSimple(bookId, bookName, type, coverPath, useShowTitle,
                titleShowParam);
    }

    /**
     * 获取书籍信息
     *
     * @param bookId  如果本地有书，此为必传，不能为0
     * @param bookKey 书籍目录下的文件名，本地没有书时使用
     * @return LocalSearchBookInfo 返回null，表示图书已经不存在
     */
    public static LocalSearchBookInfo getLocalBook(int bookId, String bookKey) {
        // With a database record, the info is filled from it, and a downloaded cartoon is reported
        // at status 4 at once. Otherwise an active download task supplies percent and status. With
        // no task the file must exist, which gives status 4, or null is returned.
        LocalSearchBookInfo info = new LocalSearchBookInfo();
        BookItem localBook = DBAdapter.getInstance().queryBookID(bookId);
        if (localBook != null) {
            info.mBookName = localBook.mName;
            info.mBookPath = localBook.mFile;
            info.mCoverPath = localBook.mCoverPath;
            info.mID = localBook.mID;
            info.mType = localBook.mType;
            info.mBookId = localBook.mBookID;
            if (CartoonUtils.isDownloadedState(localBook.mDownTotalSize)) {
                info.mDownloadStatus = 4; // 卡通已下载
                return info;
            }
            DOWNLOAD_INFO downInfo = DownloadManager.getInstance().getTaskInfo(localBook.mFile);
            if (downInfo != null) {
                info.mDownloadPercent = (float) downInfo.mPercentage;
                info.mDownloadStatus = downInfo.downloadStatus;
            } else { // 没有下载的信息 判断本地文件是否存在
                if (!FILE.isExist(localBook.mFile)) { // 文件不存在
                    return null;
                }
                info.mDownloadStatus = 4;
            }
        } else {
            // Without a record, bookKey is resolved under the book dir, and an empty key or a
            // missing file returns null. Example: key "a.epub" becomes the book dir plus "a.epub".
            // If that file exists the info holds only that path and status 4, with every other
            // field at its default.
            if (!TextUtils.isEmpty(bookKey)) {
                bookKey = PATH.getBookDir() + bookKey;
                if (FILE.isExist(bookKey)) {
                    info.mBookPath = bookKey;
                    info.mDownloadStatus = 4;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return info;
    }

    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    public static int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }


    /**
     * 设置书籍下载监听
     *
     * @param listener
     */
    public static void setBookDownloadStatusChangedListener(DownloadEventListener listener) {
        DownloadReceiver.getInstance().setListener(listener);
    }

    public static void event(String mid, int value) {
        BEvent.event(mid, value);
    }

    public static void event(String mid, String dataMap) {
        BEvent.event(mid, dataMap);
    }

    public static void event(String mid, HashMap<String, String> paramArray, boolean mobEvent) {
        // mid is not used in this overload. true sends a click event and false a show event, both
        // async with a null config.
        if (mobEvent) {
            BEvent.clickEvent(paramArray, true, null);
        } else {
            BEvent.showEvent(paramArray, true, null);
        }
    }

    /**
     * 老版本统计
     */
    @VersionCode(650)
    public static void oldEvent(String eventId, HashMap<String, String> args, boolean async) {
        BEvent.event(eventId, args, async);
    }

    /**
     * 转存jsonObject
     *
     * @param mid
     * @param paramArray
     */
    @Deprecated
    @VersionCode(640)
    public static void netEvent(String mid, ArrayMap<String, Object> paramArray) {
        BEvent.eventObject(mid, paramArray);
    }

    /**
     * 转存jsonObject
     *
     * @param paramArray
     * @param realtime
     */
    @VersionCode(720)
    public static void netEvent(HashMap<String, Object> paramArray, boolean realtime) {
        // realtime true goes to the USER_CLICK topic and false to USER_SHOWN_RT.
        if (realtime) {
            BEvent.eventObjectNew(TopicNames.USER_CLICK, paramArray);
        } else {
            BEvent.eventObjectNew(TopicNames.USER_SHOWN_RT, paramArray);
        }
    }


    /**
     * 登录
     *
     * @param fragment
     */
    public static void login(Fragment fragment, int requestCode) {
        // Needs a current activity, or nothing happens. The intent marks the launcher as SEARCH. A
        // non-null fragment receives the result itself; otherwise the current activity does.
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.SEARCH);
        if (fragment == null) {
            APP.getCurrActivity().startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * 模糊查询本地书籍
     *
     * @param wherekey
     * @return 书籍搜索结果
     */
    public static ArrayList<BookExtraInfo> getLocalBookInfo(String wherekey, String wherekey2, String wherekey3) {
        return DBAdapter.getInstance().getBookExtraInfos(wherekey, wherekey2, wherekey3);
    }

    public static String getLocalBookSortInfosByFuzzyKey(String key) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(key);
    }

    /**
     * Returns the same value as getP3.
     */
    public static String getHostVersion() {
        return Device.getP3();
    }

    /**
     * @param text
     * @param clazz
     * @param <T>
     * @return
     * @throws JSONCodeException
     */
    @Deprecated
    public static final <T> T parseObject(String text, Class<T> clazz)
            throws JSONCodeException, JSONException {
        // Parses with fastjson directly; jsonToObject and jsonToArray below go through the host
        // JsonUtil instead.
        return JSON.parseObject(text, clazz);
    }

    /**
     * @param text
     * @param clazz
     * @param <T>
     * @return
     * @throws JSONCodeException
     */
    @Deprecated
    public static final <T> List<T> parseArray(String text, Class<T> clazz)
            throws JSONCodeException, JSONException {
        return JSON.parseArray(text, clazz);
    }

    public static final <T> T jsonToObject(String text, Class<T> clazz)
            throws JSONCodeException, JSONException {
        return JsonUtil.fromJson(text, clazz);
    }

    public static final <T> List<T> jsonToArray(String text, Class<T> clazz)
            throws JSONCodeException, JSONException {
        return JsonUtil.fromJsonArray(text, clazz);
    }

    /**
     * 获得封面文件夹路径
     */
    public static String getCoverDir() {
        return PATH.getCoverDir();
    }

    /**
     * 获得缓存目录路径
     */
    public static String getCacheDir() {
        return PATH.getCacheDir();
    }

    /**
     * 获取apk版本
     *
     * @return
     */
    public static int getAppVersion() {
        return appVersion;
    }

    /**
     * 获取api版本
     *
     * @return
     */
    @VersionCode(742)
    public static int getAPIVersion() {
        return apiVersion;
    }

    /**
     * 获取字符串md5
     */
    public static String getMD5(String md5Str) {
        return MD5.getMD5(md5Str);
    }

    public static String getMD5(byte[] md5Byte) {
        return MD5.getMD5(md5Byte);
    }

    public static float getNightPercentDim() {
        // Fixed dim level for night mode, not read from any config.
        return 0.6F;
    }

    /**
     * 获取当前主题背景
     *
     * @return
     */
    @VersionCode(630)
    public static Drawable getThemeBackground() {
        return ThemeUtil.getThemeBackground();
    }

    /**
     * 获取状态栏颜色
     *
     * @return
     */
    @VersionCode(630)
    public static int getStatusBarCoverColor() {
        // Same as getStatusBarColor().
        return getStatusBarColor();
    }


    /**
     * 获取状态栏底色Drawable
     *
     * @return
     */
    @VersionCode(630)
    public static Drawable getStatusBarBackground() {
        return ThemeUtil.getStatusBarBackground();
    }

    /**
     * 根据激活皮肤获取Drawable
     *
     * @return
     */
    @VersionCode(630)
    public static Drawable getDrawable(int resId) {
        return ThemeManager.getInstance().getDrawable(resId);
    }

    /**
     * 根据激活皮肤获取颜色值
     */
    @VersionCode(630)
    public static int getColor(int resId) {
        return ThemeManager.getInstance().getColor(resId);
    }

    /**
     * 根据激活皮肤获取尺寸
     */
    public static int getDimen(int resId) {
        return ThemeManager.getInstance().getDimensionPixelSize(resId);

    }

    public static boolean isDebug() {
        return false;
    }

    @VersionCode(640)
    public static boolean isExistInBookshelf(int bookType, int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId, bookType);
    }

    /**
     * @param bookId 书籍bookId
     */
    @VersionCode(650)
    public static boolean isExistInBookshelf(String bookId) {
        // Looks up by the string book id; true when the database returns any record.
        BookItem book = DBAdapter.getInstance().queryBook(bookId);
        return book != null;
    }

    /***
     *
     * @param bookId
     * @param chapterId
     * @return
     */
    @VersionCode(650)
    public static boolean isExistInBookshelf(String bookId, String chapterId) {
        BookItem book = DBAdapter.getInstance().queryBook(bookId, chapterId);
        return book != null;
    }

    @VersionCode(640)
    public static boolean add2Bookshelf(HashMap<String, String> paramArray) {
        // Only the two voice types are added, through VoiceDataLoader, and return true. A null
        // map, a missing or non-numeric "type", or any other type returns false; a parse failure
        // is caught and logged.
        try {
            if (paramArray == null) {
                return false;
            }
            int bookType = Integer.parseInt(paramArray.get("type"));
            switch (bookType) {
                case BOOKTYPE_VOICE:
                case BOOKTYPE_VOICE2:
                    VoiceDataLoader.addBookToShelf(bookType, paramArray);
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    @VersionCode(640)
    public static void order(int bookType, final int bookId, final int chapterId, boolean isDownload,
                             OnOrderListener listener) {
        // Wraps one chapter in a list and orders it from the "detail" url with isFree false.
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(chapterId);
        order(bookType, bookId, "detail", list, false, isDownload, listener);
    }

    @VersionCode(710)
    public static void feeAsync(int bookType, final int bookId, ArrayList<Integer> chapterList, String url,
                                int category, boolean isAutoOrder, int extraData, final FeeActionListener<AudioRequestState> feeListener) {
        ClubFeeHelper.getInstance().enqueueTask(bookType, bookId, chapterList, url, category, isAutoOrder, extraData,
                feeListener);
    }

    @VersionCode(710)
    public static void order(int bookType, final int bookId, String url, ArrayList<Integer> indices, boolean isFree,
                             boolean isDownload, final OnOrderListener listener) {
        // Only voice types enqueue a fee task. Any other type returns without ever calling the
        // listener.
        switch (bookType) {
            case BOOKTYPE_VOICE:
            case BOOKTYPE_VOICE2:
                // Routes fee results by listener kind. An OnBatchOrderListener receives the full
                // response as a Bundle, and a plain OnOrderListener receives the first chapter id.
                // A null listener matches neither check and gets nothing.
                FeeActionListener<AudioRequestState> feeListener = new FeeActionListener<AudioRequestState>() {

                    @Override
                    public void onActionCancel(AudioRequestState resp) {
                        if (listener instanceof OnBatchOrderListener) {
                            ((OnBatchOrderListener) listener).onFail(bookId, AudioRequestState.toBundle(resp));
                        } else if (listener instanceof OnOrderListener) {
                            listener.onFail(bookId, resp.getFirstChapterId());
                        }
                    }

                    @Override
                    public void onActionSuccess(AudioRequestState resp) {
                        if (listener instanceof OnBatchOrderListener) {
                            ((OnBatchOrderListener) listener).onSuccess(bookId, AudioRequestState.toBundle(resp));
                        } else if (listener instanceof OnOrderListener) {
                            listener.onSuccess(bookId, resp.getFirstChapterId());
                        }
                    }

                    @Override
                    public void onActionFailed(AudioRequestState resp) {

                        // A failure whose message contains the Chinese word for network also shows
                        // a check-your-connection toast before the listener is told.
                        if (resp != null && resp.error != null) {
                            String str = resp.error.getLocalizedMessage();
                            if (str != null && str.contains("网络")) {
                                PluginRely.showToast("请检查网络连接是否正常");
                            }
                        }

                        if (listener instanceof OnBatchOrderListener) {
                            ((OnBatchOrderListener) listener).onFail(bookId, AudioRequestState.toBundle(resp));
                        } else if (listener instanceof OnOrderListener) {
                            listener.onFail(bookId, resp.getFirstChapterId());
                        }
                    }
                };
                ArrayList<Integer> chapterList = indices;
                String url2 = url;
                // Category and extra data are both 0, and isFree is passed as the auto-order flag.
                int category = 0;
                boolean isAutoOrder = isFree;
                int extraData = 0;
                ClubFeeHelper.getInstance().enqueueTask(bookType, bookId, chapterList, url2, category, isAutoOrder,
                        extraData, feeListener);
                break;
        }
    }

    @VersionCode(710)
    public static void setSpeed(float speed) {
        // A speed change is sent to VoiceService as an intent with the "speed" extra, not set on
        // the player directly. getSpeed reads the player, so right after this call it may still
        // return the old rate until the service handles the intent.
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("speed", speed);
        intent.setAction("com.torbedor.ireader.voice.speed");
        context.startService(intent);
    }

    @VersionCode(710)
    public static float getSpeed() {
        return VoicePlayer.getInstance().getPlaybackRate();
    }

    @VersionCode(710)
    public static void loadChapterList(int bookType, final int bookId, int albumId, int userType, final OnChapterLoadListener listener,
                                       int offset) {
        // Only voice types load chapters; other types return without calling the listener.
        switch (bookType) {
            case BOOKTYPE_VOICE:
            case BOOKTYPE_VOICE2:
                VoiceDataLoader.loadChapterList(bookType, bookId, albumId, userType, listener, offset);
                break;

            default:
                break;
        }
    }

    @VersionCode(710)
    public static void setPlaylist(List chapterList, String url) {
        // The service is started with the set-playlist action first, then the list is handed to
        // the player. A failure to start the service is logged, and the list is still set.
        try {
            Context context = IreaderApplication.getInstance();
            Intent intent = new Intent(context, VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.setplaylist");
            context.startService(intent);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        VoicePlayer.getInstance().setChapterList(chapterList, url);
    }

    @VersionCode(710)
    public static int getProgramCounts(int bookType, int bookId) {
        return VoiceDataLoader.getCachedChapterCount(bookType, bookId);
    }

    @VersionCode(720)
    public static void setPlayerPauseDelay(int delay) {
        VoicePlayer.getInstance().setPlayerValue(delay);
    }

    @VersionCode(710)
    public static void seekBy(int bookId, int chapterId, int bookType, int progress) {
        // progress goes in seekBy and percent is set to -1. The ChapterBean is sent as the "task"
        // extra with the seekby action.
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = chapterId;
        task.mType = bookType;
        task.seekBy = progress;
        task.percent = -1;
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", task);
        intent.setAction("com.torbedor.ireader.voice.seekby");
        context.startService(intent);
    }

    @VersionCode(640)
    public static void pauseBookClub() {
        ClubFeeHelper.getInstance().clearResumeState();
    }

    @VersionCode(640)
    public static void resumeBookClub(int bookId) {
        // Defaults to no chapter (-1), album type 27 and preview on.
        resumeBookClub(bookId, -1, TYPE_ALBUM, true);
    }

    @VersionCode(720)
    public static void resumeBookClub(int bookId, int chapterId, int bookType, boolean preview) {
        ClubFeeHelper.getInstance().restoreResume(bookId, chapterId, bookType, preview);
    }

    @VersionCode(640)
    public static void addPlayStateCallback(OnPlayStateChangedListener callback) {
        // The shared adapter is handed to the player on every call, before the plugin listener
        // joins the list. Removal takes out only the plugin listener; the adapter stays with the
        // player.
        VoicePlayer.getInstance().addListener(playStateCallback);
        playStateListeners.add(callback);
    }

    @VersionCode(640)
    public static void removePlayStateCallback(OnPlayStateChangedListener callback) {
        playStateListeners.remove(callback);
    }

    @VersionCode(640)
    public static void addDownloadStateCallback(OnDownloadStateChangedListener listener) {
        // Download observers go straight to the batch downloader, which owns the registration.
        BatchDownloaderManager.instance().addDownloadObserver(listener);
    }

    @VersionCode(640)
    public static void removeDownloadStateCallback(OnDownloadStateChangedListener listener) {
        BatchDownloaderManager.instance().removeDownloadObserver(listener);
    }

    @VersionCode(640)
    public static int[] getCurrentPlayBookClub() {
        // Not playing returns {0, 0}. Playing with a live player returns {bookId, chapterId,
        // type}. Playing without a player returns {0, 0, 0}. Callers should check the length
        // before reading index 2.
        VoicePlayer writeLock = VoicePlayer.getInstance();
        int playState = writeLock.getPlayState();
        if (playState != PluginRely.PLAYING) {
            return new int[]{0, 0};
        }
        if (writeLock.player != null) {
            return new int[]{writeLock.currentChapter.mBookId, writeLock.currentChapter.mChapterId, writeLock.currentChapter.mType};
        }
        return new int[]{0, 0, 0};
    }

    @VersionCode(640)
    public static Bundle getCurPlayTaskerClub() {
        Bundle info = null;
        ChapterBean tasker = VoicePlayer.getInstance().getCurrentChapter();
        if (tasker != null) {
            info = tasker.bean2Bundle();
        }
        return info;
    }

    @VersionCode(640)
    public static int getPlayStateClub() {
        return VoicePlayer.getInstance().getPlayState();
    }

    @VersionCode(640)
    public static void showProgressDialog(Activity activity, String msg) {
        // An ActivityBase hosts its own dialog. Any other activity, including null, falls back to
        // the app-wide dialog.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).showProgressDialog(msg);
        } else {
            APP.showProgressDialog(msg);
        }
    }

    @VersionCode(640)
    public static void hideProgressDialog(Activity activity) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }
    }

    @VersionCode(640)
    public static void addClockTimerCallback(ProxyAlarmClockCallback callback) {
        alarmClockCallbacks.add(callback);
    }

    @VersionCode(640)
    public static void removeClockTimerCallback(ProxyAlarmClockCallback callback) {
        alarmClockCallbacks.remove(callback);
    }

    @VersionCode(710)
    public static void play(int bookId, String bookName, int chapterId, String chapterName, int bookType) {
        // A quick repeat click is dropped silently. The chapter is sent to VoiceService as the
        // "task" extra with percent -1 and showDialog false.
        if (Util.inQuickClick()) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mBookName = bookName;
        task.mChapterId = chapterId;
        task.mChapterName = chapterName;
        task.mType = bookType;
        task.percent = -1;
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", task);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");
        context.startService(intent);
    }

    @VersionCode(710)
    public static void play(int bookId, int chapterId, boolean checkOnline, float percent, int bookType, boolean feeStore) {
        // Same path as the other play, with checkNet, the start percent and the free-play flag
        // taken from the arguments.
        if (Util.inQuickClick()) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = chapterId;
        task.checkNet = checkOnline;
        task.percent = percent;
        task.mType = bookType;
        task.playFree = feeStore;
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", task);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");
        context.startService(intent);
    }

    @VersionCode(640)
    public static void play(int bookId, int chapterId, boolean checkOnline, float percent) {
        // Album type with free play off; playFree below makes the same call.
        play(bookId, chapterId, checkOnline, percent, TYPE_ALBUM, false);
    }

    @VersionCode(660)
    public static void playFree(int bookId, int chapterId, boolean checkOnline, float percent) {
        play(bookId, chapterId, checkOnline, percent, TYPE_ALBUM, false);
    }

    @VersionCode(640)
    public static void pause() {
        // Pause and stop are intents to VoiceService, handled asynchronously by the service.
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.pause");
        context.startService(intent);
    }

    @VersionCode(640)
    public static void stop() {
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stop");
        context.startService(intent);
    }

    @VersionCode(640)
    public static void cancelNotificationClub() {
        NoticeBarController.getInstance().clearNotification();
    }

    @VersionCode(640)
    public static int getPlayState(int bookId) {
        return VoicePlayer.getInstance().getPlayStateOfBook(bookId);
    }

    @VersionCode(710)
    public static int getPlayState(int bookId, int chapterId) {
        return VoicePlayer.getInstance().getPlayStateOfChapter(bookId, chapterId);
    }

    @VersionCode(640)
    public static boolean isAlarmContinue() {
        return SleepTimer.getInstance().hasRemainingTime();
    }

    @VersionCode(640)
    public static long getClockingTime() {
        return SleepTimer.getInstance().getRemainingTime();
    }

    @VersionCode(640)
    public static void setClockingTime(long remainTime) {
        SleepTimer.getInstance().setRemainingTime(remainTime);
    }

    @VersionCode(640)
    public static void startAlarmClock(long mRemainTime) {
        SleepTimer.getInstance().start(mRemainTime);
    }

    @VersionCode(640)
    public static void cancelAlarmClock() {
        SleepTimer.getInstance().reset();
    }

    @VersionCode(640)
    public static void setStartClockStatus(boolean enable) {
        // Sets the timer's enabled field directly; nothing is started or stopped here.
        SleepTimer writeLock = SleepTimer.getInstance();
        writeLock.enabled = enable;
    }

    @VersionCode(640)
    public static Bundle getLastPlayTasker(int bookId) {
        Bundle info = null;
        // Null when the player has no saved chapter for the book.
        ChapterBean tasker = VoicePlayer.getInstance().loadBookChapter(bookId);
        if (tasker != null) {
            info = tasker.bean2Bundle();
        }
        return info;
    }

    @VersionCode(640)
    public static float getDownloadPercent(int bookId, int chapterId) {
        return BatchDownloaderManager.instance().getDownloadPercent(bookId, chapterId);
    }

    @VersionCode(640)
    public static DownloadStatus getDownloadStatus(int bookId, int chapterId) {
        return getDownloadStatus(bookId, chapterId, TYPE_ALBUM);
    }

    @VersionCode(710)
    public static DownloadStatus getDownloadStatus(int bookId, int chapterId, int bookType) {
        return BatchDownloaderManager.instance().getDownloadStatus(bookId, chapterId, bookType);
    }

    @VersionCode(640)
    public static String queryBookID(int bookId) {
        // Returns the record as JSON, or null when the id is unknown.
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book != null) {
            return book.toJson();
        }
        return null;
    }

    @VersionCode(640)
    public static void updateBook2First(String json) {
        try {
            // Parses a BookItem from JSON, keeps mClass from the stored record with the same id
            // and type, and writes the item back. It moves the book to the front only when the
            // shelf sorts by time. Any parse or database error is logged and the update is
            // skipped.
            BookItem book = JsonUtil.fromJson(json, BookItem.class);
            BookItem originalBook = DBAdapter.getInstance().queryBookID(book.mBookID, book.mType);
            if (originalBook != null) {
                book.mClass = originalBook.mClass;
            }
            DBAdapter.getInstance().updateBook(book);
            if (BookSHUtil.isTimeSort()) { // 时间排序的话移动到首位
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 在主线程中执行Runnable<br>
     */
    @VersionCode(650)
    public static void runOnUiThread(Runnable run) {
        IreaderApplication.getInstance().runOnUiThread(run);
    }

    /**
     * Runs the task on the app's worker thread pool.
     */
    public static void submitTaskOnWorkThread(Runnable task) {
        ThreadPool.submit(task);
    }

    @VersionCode(650)
    public static void setEnableScrollToLeft(boolean enable) {
        APP.setEnableScrollToLeft(enable);
    }

    @VersionCode(650)
    public static void setEnableScrollToRight(boolean enable) {
        APP.setEnableScrollToRight(enable);
    }

    /**
     * 添加用户签名参数
     */
    @VersionCode(650)
    public static void addUserSignParam(Map<String, String> params) {
        BaseAccountLogin.signParamsWithAccount(params);
    }

    /**
     * 启动书城搜索页面
     */
    @VersionCode(650)
    public static void launchSearchPlugin(Context appContext) {
        PluginFactory.launchSearchPlugin(appContext, 6);

    }

    /**
     * 启动书城搜索页面 并进行搜索
     */
    @VersionCode(650)
    public static void launchSearchPlugin(Context appContext, String key, int type) {
        PluginFactory.launchSearchPlugin(appContext, key, type);

    }

    /**
     * 启动页面
     *
     * @param url
     * @param bran        Bundle 跳转更多参数
     * @param requestCode 请求code
     * @param windowModel true 以框架形式展现 false以activity形式展现
     */
    @VersionCode(650)
    public static boolean startActivityOrFragmentForResult(Activity activity, String url, Bundle bran, int requestCode, boolean windowModel) {
        return PageRouter.startPage(activity, url, bran, requestCode, windowModel);
    }

    @VersionCode(640)
    public static void addClubFeeCallback(ProxyVoiceActionCallback callback) {
        // The shared fee adapter is added to ClubFeeHelper on every call, before the plugin
        // callback joins the set. Removal drops only the plugin callback.
        ClubFeeHelper.getInstance().addListener(mClubFeeCallback);
        voiceActionCallbacks.add(callback);
    }

    @VersionCode(640)
    public static void removeClubFeeCallback(ProxyVoiceActionCallback callback) {
        voiceActionCallbacks.remove(callback);
    }

    @VersionCode(640)
    public static void showDialog(String title, String msg, IDefaultFooterListener callback, Object params) {
        APP.showDialog(title, msg, callback, params);

    }

    @VersionCode(640)
    public static int getAudioCount(int bookId) {
        // Counts cached chapters for album type 27.
        return VoiceDataLoader.getCachedChapterCount(TYPE_ALBUM, bookId);
    }

    @VersionCode(640)
    public static void deleteDownloadClub(int bookId, int chapterId) {
    }


    @VersionCode(640)
    public static void stopDownloadClub(int bookId, int chapterId) {
    }

    @VersionCode(640)
    public static void startDownloadWithCheckNetworkClub(int bookId, int chapterId) {
    }

    @VersionCode(640)
    public static void feeAsync(int bookType, int bookId, int chapterId, final ProxyVoiceActionCallback callback) {
    }

    @VersionCode(650)
    public static void uploadIcon(final ActivityBase activityBase) {
        // Compresses the image at the camera URI into a cache file, then uploads it through the
        // activity with the final flag true.
        UploadIconHelper.startUploadTask(activityBase,
                UploadIconHelper.compressToCacheFile(UploadIconHelper.getCameraImageUri().toString()), true);
    }


    /**
     * 是否是不支持沉浸式的机器，需要覆盖一个状态栏底色
     *
     * @return
     */
    @VersionCode(660)
    public static boolean needDrawStatusBarCover() {
        return StatusBarStyler.isLimitedMode();
    }

    @VersionCode(660)
    public static void deleteAlbum(int bookId) {
        // Uses the album file manager; the two-argument form below picks the manager by book type.
        DownloadTaskMigrator.getInstance().getFileManager(TYPE_ALBUM).deleteAlbum(String.valueOf(bookId));
    }

    @VersionCode(710)
    public static void deleteAlbum(int bookId, int bookType) {
        DownloadTaskMigrator.getInstance().getFileManager(bookType).deleteAlbum(String.valueOf(bookId));
    }

    /**
     * @param title       话题名称
     * @param id          id
     * @param summary     摘要
     * @param picUrl      图片地址
     * @param imgCachePth 图片缓存的路径
     * @param shareIndex  分享渠道
     */
    @VersionCode(660)
    public static void shareBookPic(String title, String id, String summary, String picUrl, String imgCachePth,
                                    int shareIndex) {
        ShareUtil.shareBookCommentPic(title, id, summary, picUrl, "", imgCachePth, shareIndex);
    }

    /**
     * 新分享UI
     *
     * @param act
     * @param cornerText
     * @param shareUrl
     * @param listener
     */
    @VersionCode(660)
    public static void shareBook(Context act, String cornerText, String shareUrl, OnShareSuccessListener listener) {
        // The id comes from shareUrl alone, because null is passed as the explicit id.
        String bookId = getBookId(null, shareUrl);
        Share.getInstance().shareBook(act, bookId, cornerText, listener);
    }


    /**
     * 新分享UI
     *
     * @param cornerText
     * @param shareUrl
     * @param listener
     */
    @VersionCode(660)
    public static void shareBook(String cornerText, String shareUrl, OnShareSuccessListener listener) {
        // Needs a current activity; otherwise nothing is shared and the listener is never called.
        Activity act = APP.getCurrActivity();
        if (act == null) return;
        shareBook(act, cornerText, shareUrl, listener);
    }

    public static String getBookId(String bookId, String shareUrl) {
        // An explicit bookId wins. Otherwise, for a URL starting with "http", the query is tried
        // for bid, then bookId, then bookid, and the first non-empty one wins. Example: a query
        // with bookId=12 and no bid yields "12". A non-http string returns the given bookId
        // unchanged, which here may be null.
        if (TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(shareUrl) && shareUrl.startsWith("http")) {
            Uri uri = Uri.parse(shareUrl);
            if (uri != null) {
                bookId = uri.getQueryParameter("bid");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = uri.getQueryParameter("bookId");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = uri.getQueryParameter("bookid");
            }
        }
        return bookId;
    }

    /**
     * @param activity
     * @param digest   书摘对象
     * @param view     截图
     */
    @VersionCode(700)
    public static void shareDigestCard(Activity activity, final DigestData digest, View view) {
        // A null activity or digest shows nothing. Both outcomes log a click event for the
        // digest-card window: a share logs "share" with the channel type from ShareUtil, and a
        // cancel logs "cancel_share" without extras.
        if (activity == null || digest == null) {
            return;
        }
        UIShare uiShare = new UIShare(activity);
        MessageReq mReq = ShareUtil.getDigstShareData(digest, view);
        uiShare.setShareData(view, mReq);

        uiShare.setOnShareListener(new UIShare.ShareListener() {

            @Override
            public void onShare(int ret) {
                EventMapData eventData = new EventMapData();
                eventData.page_type = "digest_card";
                eventData.page_key = digest.mID;
                eventData.cli_res_type = "share";
                eventData.block_type = "window";
                eventData.block_name = "分享弹窗";
                ArrayMap<String, String> dataMap = new ArrayMap<>();
                String share_type = ShareUtil.getShareType(ret);
                dataMap.put("share_type", share_type);
                eventData.ext = dataMap;
                Util.clickEvent(eventData);
            }

            @Override
            public void onCancel() {
                EventMapData eventData = new EventMapData();
                eventData.page_type = "digest_card";
                eventData.page_key = digest.mID;
                eventData.cli_res_type = "cancel_share";
                eventData.block_type = "window";
                eventData.block_name = "分享弹窗";
                Util.clickEvent(eventData);
            }
        });
        uiShare.show();
    }

    @VersionCode(660)
    public static String getShareClubUrl(String id) {
        return URL.appendURLParam(URL.URL_SHARE_CLUB_DETAIL + id);
    }

    /**
     * 获取自动购买标识
     *
     * @param bookId
     * @return 1：自动购买；0：非自动购买
     */
    @VersionCode(670)
    public static int getAutoOrderSign(int bookId) {
        // Maps the boolean to 1 or 0; an auto-order book gives 1.
        return FeeManager.isAutoOrderBook(bookId) ? 1 : 0;
    }

    /**
     * 是否有投票
     */
    @VersionCode(670)
    public static boolean hasVoteAction() {
        // Reads a shared flag set elsewhere; it stays set until resetVoteAction clears it.
        return BridgeFlags.enabled;
    }

    /**
     * 重置投票标志位
     */
    @VersionCode(670)
    public static void resetVoteAction() {
        BridgeFlags.enabled = false;
    }

    @VersionCode(680)
    public static boolean isExistInBookshelf(int bookId) {
        boolean ret = DBAdapter.getInstance().queryBookIDIsExist(bookId);
        return ret;
    }

    @VersionCode(680)
    public static void addToBookShelf(final int bookId) {
        // Clears the pending shared book id, then asks the server for the book's download command.
        // An error broadcasts a failed result for the book. On success, status 937264 shows
        // book_out_of_stock and stops. Otherwise the command is flagged shelf-only and handed to
        // the web dispatcher. A JSON failure broadcasts the failure, and a null body does nothing.
        WeixinSchemeHandler.shareBookId = 0;
        HttpChannel httpChannel = new HttpChannel();
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask arg0, int arg1, Object arg2) {
                switch (arg1) {
                    case HTTP_EVENT_ON_ERROR: {
                        BookStatusNotifier.sendDownloadResult(bookId, false);
                    }
                    break;
                    case HTTP_EVENT_ON_FINISH_STRING: {
                        if (arg2 != null) {
                            try {
                                String result = (String) arg2;
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.optInt("status") == 937264) {
                                    APP.showToast(R.string.book_out_of_stock);
                                    return;
                                }
                                JSONObject cmd = jsonObject.getJSONObject("command");
                                cmd.put("jsonClientAddToBookshelfOnly", true);
                                WebActionDispatcher.webHandler.handleDownloadWithCloudOption(cmd, false, false, false);

                            } catch (Exception e) {
                                BookStatusNotifier.sendDownloadResult(bookId, false);
                            }
                        }
                    }
                    break;
                }
            }
        });
        httpChannel.get2(URL.appendURLParam(url));
    }

    @VersionCode(7140000)
    public static void addToBookShelf(final int bookId, final boolean hideToast) {
        // Same flow as the one-argument form, but without the status check. With hideToast,
        // NoToast is set to 1 in Data.DownloadInfo when that object exists. A command without Data
        // throws and is reported as a failure.
        WeixinSchemeHandler.shareBookId = 0;
        HttpChannel httpChannel = new HttpChannel();
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask arg0, int arg1, Object arg2) {
                switch (arg1) {
                    case HTTP_EVENT_ON_ERROR: {
                        BookStatusNotifier.sendDownloadResult(bookId, false);
                    }
                    break;
                    case HTTP_EVENT_ON_FINISH_STRING: {
                        if (arg2 != null) {
                            try {
                                String result = (String) arg2;
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject cmd = jsonObject.getJSONObject("command");
                                if (hideToast) {
                                    JSONObject data = cmd.getJSONObject("Data");
                                    if (data != null) {
                                        JSONObject downloadInfo = data.optJSONObject("DownloadInfo");
                                        if (downloadInfo != null) {
                                            downloadInfo.put("NoToast", 1);
                                        }
                                    }
                                }
                                cmd.put("jsonClientAddToBookshelfOnly", true);
                                WebActionDispatcher.webHandler.handleDownloadWithCloudOption(cmd, false, false, false);
                            } catch (Exception e) {
                                BookStatusNotifier.sendDownloadResult(bookId, false);
                            }
                        }
                    }
                    break;
                }
            }
        });
        httpChannel.get2(URL.appendURLParam(url));
    }

    @VersionCode(680)
    public static void addToBookShelf(final int bookId, String command) {
        WeixinSchemeHandler.shareBookId = 0;
        try {
            // An empty command falls back to fetching the command by id.
            if (StringUtil.isEmpty(command)) {
                addToBookShelf(bookId);
                return;
            }

            JSONObject jsonObject = new JSONObject(command);
            JSONObject data = jsonObject.getJSONObject("Data");
            JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
            boolean autoAddToBookshelf = false;
            //标记为不显示确认下载页，直接下载
            boolean noToast = BookStatusNotifier.isNoToast(downloadInfo);
            JSONObject bookCatalogItem = data.optJSONObject("bookCatalog");
            // Types 2 and 5 go back through the id path when there is no bookCatalog or its
            // bookType is 1. Every other case passes the given command on, flagged shelf-only.
            int type = downloadInfo.getInt("Type");
            switch (type) {
                case 2:
                case 5:
                    autoAddToBookshelf = (bookCatalogItem == null || bookCatalogItem.optInt("bookType") == 1);
                    break;
            }
            if (autoAddToBookshelf) {
                // The id is the command's FileId unless a real bookId was given, where -1 means
                // use FileId. Example: bookId -1 with FileId 500 fetches 500; bookId 42 fetches
                // 42.
                int orientId = downloadInfo.optInt("FileId");
                if (-1 != bookId) {
                    orientId = bookId;
                }
                if (noToast) {
                    addToBookShelf(orientId, true);
                } else {
                    addToBookShelf(orientId);
                }

            } else {
                jsonObject.put("jsonClientAddToBookshelfOnly", true);
                WebActionDispatcher.webHandler.handleDownloadWithCloudOption(jsonObject, false, false, false);
            }
        } catch (JSONException e) {
            // Malformed JSON falls back to fetching by the given id, which is used even when it is
            // -1.
            LOG.E("log", e.getMessage());
            addToBookShelf(bookId);
        }
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry(int bookId, int bookType) {
        PlayEntryUtils.updatePlaying(bookId, bookType);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry() {
        PlayEntryUtils.refresh();
    }

    @VersionCode(680)
    public static void addViewAudioPlayEntry(PlayTrendsView playview) {
        PlayEntryUtils.addView(playview);
    }

    @VersionCode(680)
    public static void removeViewAudioPlayEntry(PlayTrendsView playview) {
        PlayEntryUtils.removeView(playview);
    }

    @VersionCode(710)
    public static void launchVoiceDownloadPage(BaseFragment frag, int bookId) {
        // A null host returns. Otherwise it opens a SelectionsFragment for the book with a fixed
        // title and hasCompleted false.
        if (frag == null) {
            return;
        }
        Bundle bundle = new Bundle();
        SelectionsFragment<Integer> fragment = new SelectionsFragment<Integer>();
        bundle.putInt("id", bookId);
        bundle.putString("title", "测试");
        bundle.putBoolean("hasCompleted", false);
        frag.getCoverFragmentManager().startFragment(fragment, bundle);
    }

    /**
     * 听书刷新书本详情
     *
     * @param bookId
     * @param albumId
     * @param chapterLevel 章节级数
     */
    @VersionCode(710)
    public static void loadBookInfo(int bookId, int albumId, int chapterLevel, final OnLoadBookInfoListener listener) {
        VoiceDataLoader.loadAlbumInfo(bookId, albumId, chapterLevel, listener);
    }

    /**
     * 当前章节是否已下载
     */
    @VersionCode(710)
    public static boolean checkIsDownloaded(int bookId, int albumId, int bookType) {
        // Any error is logged and counted as not downloaded.
        try {
            return DownloadTaskMigrator.getInstance().getFileManager(bookType).isAudioDownloaded(bookId, albumId);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    /**
     * 返回已下载的章节id
     */
    @VersionCode(710)
    public static List<Integer> checkListDownloaded(int bookId, List<Integer> chapters, int bookType) {
        return DownloadTaskMigrator.getInstance().getFileManager(bookType).filterDownloaded(bookId, chapters);
    }

    /**
     * 加入音频下载队列
     */
    @VersionCode(710)
    public static void startDownload(int bookId, String bookName, int chapterId, String chapterTitle, int bookType) {
        BatchDownloaderManager.instance().startDownloadWithCheckNetwork(bookId, bookName, chapterId, chapterTitle,
                bookType);
    }

    /**
     * 检查账号是否绑定手机号
     */
    @VersionCode(710)
    public static boolean checkAccountBindPhone() {
        Account aAccount = Account.getInstance();
        return aAccount.needsRealNameCheck();
    }

    /**
     * 校验章节是否已在下载队列中
     */
    @VersionCode(710)
    public static boolean checkTaskExist(int bookId, int chapterId, int bookType) {
        return BatchDownloaderManager.instance().isTaskExist(bookId, chapterId, bookType);
    }

    /**
     * 获取当前APP是否分屏
     */
    @VersionCode(710)
    public static boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    /**
     * 添加签名参数
     */
    @VersionCode(720)
    public static void addSignParam(Map<String, String> params) {
        BaseAccountLogin.signParams(params);
    }

    /**
     * 获取Plugin的Fragment
     *
     * @param classPath
     * @return
     */
    @VersionCode(720)
    public static BaseFragment getPluginFragment(String classPath, Bundle b) {
        return PageRouter.createPluginFragment(classPath, b);
    }

    @VersionCode(720)
    public static void shareSubscribeDetail(Activity act, JSONObject sharedJo) {
        if (act == null || sharedJo == null) {
            return;
        }
        // Builds the share message from the JSON and shows the share panel without a preview view.
        UIShare uiShare = new UIShare(act);
        MessageReq mReq = ShareUtil.getSubscribeShareData(sharedJo);
        uiShare.setShareData(mReq);
        uiShare.show();
    }

    @VersionCode(720)
    public static void startService(int serviceFlag, Context ctx, Bundle params, String action) {
        // A null ctx falls back to the current activity, and with none the call returns. Only
        // flags 1 and 2 start a service; any other value does nothing. params are added as extras
        // when given. Every exception is swallowed, so a failed start is silent.
        try {
            Context context = ctx;
            if (context == null) {
                context = APP.getCurrActivity();
                if (context == null) {
                    return;
                }
            }
            switch (serviceFlag) {
                case SERVICE_FLAG_SUBSCRIBE:
                    Intent intent = new Intent(context, SubscribeService.class);
                    intent.setAction(action);
                    if (params != null) {
                        intent.putExtras(params);
                    }
                    context.startService(intent);
                    break;

                case SERVICE_FLAG_VOICE:
                    intent = new Intent(context, VoiceService.class);
                    intent.setAction(action);
                    if (params != null) {
                        intent.putExtras(params);
                    }
                    context.startService(intent);
                    break;
            }
        } catch (Throwable e) {
        }
    }


    @VersionCode(720)
    public static void updateAudioPlayEntry(boolean isPlaying, Bundle chapterTaskerInfo) {
        PlayEntryUtils.setCustomBundle(isPlaying, chapterTaskerInfo);
    }

    @VersionCode(720)
    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    @VersionCode(730)
    public static void onScrollStateChanged(View listview, int scrollState) {
        // Scroll state 0 is the platform's idle state and sends 920011; any other state sends
        // 920012.
        if (scrollState == 0) {
            APP.sendEmptyMessage(920011);
        } else {
            APP.sendEmptyMessage(920012);
        }
    }

    /**
     * 无通知，静默状态
     *
     * @return
     */
    @VersionCode(730)
    public static boolean isSilentTime() {
        return !PushUtils.isNotSilentTime();
    }

    @VersionCode(730)
    public static boolean isTransparentStatusBarAble(Activity act) {
        // Only an ActivityBase can answer; other activities and null give false.
        boolean transparentStatusBarAble = false;
        if (act instanceof ActivityBase) {
            transparentStatusBarAble = ((ActivityBase) act).isTransparentStatusBarAble();
        }
        return transparentStatusBarAble;
    }

    @VersionCode(730)
    public static String getPackageName() {
        return APP.getPackageName();
    }

    @VersionCode(730)
    public static void startSetting(Activity act) {
        SettingNavigator.startMySetting(act);
        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * @return
     */
    @VersionCode(730)
    public static String getUserType() {
        return Account.getInstance().getUserType();
    }

    @VersionCode(730)
    public static void showDialog(String title, String text, int callbackTextsID, IDefaultFooterListener callback, Object params) {
        APP.showDialog(title, text, callbackTextsID, callback, params);
    }

    @VersionCode(730)
    public static void setSPBoolean(String key, boolean value) {
        SPHelperTemp spHelper = SPHelperTemp.getInstance();
        spHelper.setBoolean(key, value);
    }

    @VersionCode(730)
    public static void setSPString(String key, String str) {
        SPHelperTemp spHelper = SPHelperTemp.getInstance();
        spHelper.setString(key, str);
    }

    @VersionCode(730)
    public static boolean getSPBoolean(String key, boolean def) {
        SPHelperTemp spHelper = SPHelperTemp.getInstance();
        return spHelper.getBoolean(key, def);
    }

    @VersionCode(730)
    public static String getSPString(String key, String def) {
        SPHelperTemp spHelper = SPHelperTemp.getInstance();
        return spHelper.getString(key, def);
    }

    @VersionCode(730)
    public static Spanned fromHtml(String source, int flag) {
        return ZyEditorHelper.fromHtml(source, flag);
    }

    public static Spanned fromHtml(String source, int flag, int imageColor) {
        return ZyEditorHelper.fromHtml(source, flag, imageColor);

    }

    @VersionCode(730)
    public static String fromHtmlOnlyHandleEmot(String source) {
        // 只处理表情标签
        return ZyEditorHelper.fromHtml(source, 3).toString();
    }

    /**
     * 针对EmotTextView的设置
     * 应在EmotView设置文字后调用
     *
     * @param text
     * @param view
     */
    @VersionCode(730)
    public static void initEmotDrawableCallback(CharSequence text, View view) {
        ZyEditorHelper.initEmotDrawableCallback(text, view);
    }

    @VersionCode(730)
    public static String getClipTextFromSpanned(CharSequence text) {
        return ZyEditorHelper.getClipTextFromSpanned(text);
    }

    @VersionCode(730)
    public static void overridePendingTransition() {
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @VersionCode(730)
    public static void startActivity(Context context, String name) {
        try {
            // Starts an activity by class name within the context's own package. Any failure, such
            // as an unknown name, is logged and ignored.
            Intent intent = new Intent();
            intent.setClassName(context, name);
            context.startActivity(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(740)
    public static void setBottomInWindowAnim(Window window) {
        PluginUtil.setBottomInWindowAnim(window);
    }

    public static void showAdd2BookListDialog(String bookId, String[] filedIds, IPluginAddBook2BookListListener listener) {

    }

    @VersionCode(742)
    public static boolean getEnableScrollToLeft() {
        return APP.getEnableScrollToLeft();
    }

    @VersionCode(742)
    public static boolean getEnableScrollToRigh() {
        return APP.getEnableScrollToRigh();
    }

    /**
     * 添加限免信息
     *
     * @param bookId  书籍ID
     * @param endTime 限免结束时间
     */
    @VersionCode(742)
    public static void addLimitFree(String bookId, long endTime) {
        BookFlagManager.getInstance().putFreeEndTime(bookId, endTime);
    }

    /**
     * 获取服务器时间 否则 手机时间
     *
     * @return
     */
    @VersionCode(742)
    public static long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * 获取 运行目录 区分(包)环境
     */
    @VersionCode(750)
    public static String getWorkDir() {
        return PATH.getWorkDir();
    }

    /**
     * 检查是否有弹窗正在显示
     */
    @VersionCode(750)
    public static boolean isShowingBookshelfWindow() {
        return PresenterManager.getInstance().isBusy();
    }

    /**
     * 检查弹窗是否有等待的
     */
    @VersionCode(750)
    public static boolean hasBookshelfWindowShow() {
        return PresenterManager.getInstance().hasPending();
    }

    /**
     * 检查是否有时间弹窗正在显示
     */
    @VersionCode(750)
    public static boolean isShowingPhoneTimeDialog() {
        return PhoneTimeTipHelper.isShowing;
    }

    /**
     * 根据key 获取渠道APPKEY
     */
    @VersionCode(750)
    public static String platformKey(String key) {
        return ThirdAuthManager.getAppKey(APP.getAppContext(), key);
    }

    @VersionCode(750)
    public static boolean isInBookShelf() {
        return MainTabConfig.isShelfSelected();
    }

    @VersionCode(750)
    public static String getPlatformOppoAPPCode() {
        // Fixed app code passed to the token lookup below.
        return "20";
    }

    @VersionCode(750)
    public static String getOppoToken() {
        // Looks up an optional account SDK class by reflection and calls its static getToken with
        // the app context and the fixed code. If the class or method is missing, or the call
        // throws, the empty string is returned.
        String token = "";
        try {
            Class accountAgent = Class.forName("com.oppo.usercenter.sdk.AccountAgent");
            Method method = accountAgent.getDeclaredMethod("getToken", Context.class, String.class);
            token = (String) method.invoke(null, getAppContext(), getPlatformOppoAPPCode());
        } catch (Throwable e) {
            // SDK不存在时返回空串
        }

        return token;
    }

    @VersionCode(750)
    public static BaseFragment getFragment(String classPath, Bundle b) {
        return PageRouter.createFragment(classPath, b);
    }

    @VersionCode(760)
    public static void overridePendingTransition(int enterId, int exitid) {
        Util.overridePendingTransition(APP.getCurrActivity(), enterId, exitid);
    }


    @VersionCode(770)
    public static Bitmap generateQRImage(String content, int w, int h) {
        // Black code on the default background of the next overload.
        return generateQRImage(content, w, h, Color.BLACK);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String content, int w, int h, int qrColor) {
        return generateQRImage(content, w, h, qrColor, null);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String str, int widthPix, int heightPix, int qrColor, Bitmap logoBitmap) {
        // Saves to the cache dir under the content's hashCode, or under the current time in ms for
        // empty content, with a white background. Equal strings map to one file, so a later call
        // overwrites it.
        String savePath = PATH.getCacheDir() + (TextUtils.isEmpty(str) ? System.currentTimeMillis() : str.hashCode());
        return generateQRImage(str, widthPix, heightPix, Color.WHITE, qrColor, logoBitmap, savePath);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String str, int widthPix, int heightPix, int bgColor, int qrColor, Bitmap logoBitmap, String savePath) {
        boolean result;
        // Null when the code cannot be made or saved. On success the bitmap is decoded back from
        // the saved file rather than returned directly.
        Bitmap qr = QRCodeUtil.createQRCodeBitmap(str, widthPix, heightPix, bgColor, qrColor, logoBitmap, null, null);
        result = qr != null && BitmapUtil2.saveBitmap(qr, savePath);
        Bitmap resultBmp = null;
        if (result) {
            resultBmp = BitmapFactory.decodeFile(savePath);
        }
        return resultBmp;
    }

    @VersionCode(770)
    public static void shareBook(Context act, String cornerText, String shareUrl, String bookDesc, String coverUrl,
                                 OnShareSuccessListener listener) {
        Share.getInstance().shareBook(act, cornerText, shareUrl, bookDesc, coverUrl, listener);
    }

    @VersionCode(770)
    public static void share(Activity act, View shareView, MessageReq msg, OnShareSuccessListener listener) {
        UIShare uiShare = new UIShare(act);
        uiShare.setShareData(shareView, msg, listener);
        uiShare.show();
    }

    @VersionCode(78000)
    public static UIShare share(Activity act, View shareView, MessageReq msg, OnShareSuccessListener listener, UIShare.ShareListener shareListener) {
        // Same as the four-argument share, plus a share and cancel listener, and it returns the
        // panel so the caller can keep it.
        UIShare uiShare = new UIShare(act);
        uiShare.setShareData(shareView, msg, listener);
        uiShare.setOnShareListener(shareListener);
        uiShare.show();
        return uiShare;
    }

    /**
     * 跳转到主页面的某个tab
     *
     * @param tabIndex
     * @see MainTabConfig
     */
    @VersionCode(770)
    public static void jumpToMainPage(Activity act, int tabIndex) {
        // Indexes outside 0 to tabCount - 1 are ignored. Example: with a tabCount of 4, both 4 and
        // -1 do nothing.
        if (tabIndex < 0 || tabIndex >= MainTabConfig.tabCount) {
            return;
        }
        final Intent intent = new Intent(act, ActivityBookShelf.class);
        intent.putExtra("navPosition", tabIndex);
        act.startActivity(intent);
    }

    /**
     * 跳转到书城的独立Tab
     *
     * @param tabKey
     */
    @VersionCode(7120000)
    public static void jumpToBookStore(Activity act, String tabKey) {
        // Opens the shelf activity at nav position 1 with a key naming the store tab.
        final Intent intent = new Intent(act, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("navBookStoreTabKey", tabKey);
        act.startActivity(intent);
    }

    /**
     * 跳转到书城的Tab
     *
     * @param selectedPosition 选中Tab index
     */
    @VersionCode(7120000)
    public static void jumpToBookStore(Activity act, boolean needUpdateChanneId, int selectedPosition) {
        // Same entry at position 1, with a flag to refresh the channel and the tab index to
        // select.
        final Intent intent = new Intent(act, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("bookStoreNeedUpdateChannel", needUpdateChanneId);
        intent.putExtra("bookStoreSelectedPosition", selectedPosition);
        act.startActivity(intent);
    }

    /**
     * 加载图片(支持修改图片颜色配置)
     */
    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView targetView, String url, int w, int h, Bitmap.Config conf) {
        // Null target views are ignored; this and the other loadImage and downloadImage overloads
        // pass their arguments straight to ZyImageLoader.
        if (targetView == null) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, w, h, conf);
    }

    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView targetView, String url, int w, int h, int defResId,
                                 Drawable defaultDrawable,
                                 Bitmap.Config config) {
        if (targetView == null) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, w, h, defResId, defaultDrawable, config);
    }


    @VersionCode(79000)
    public static void loadImage(ImageView targetView, String url, int w, int h, int defResId,
                                 Drawable defaultDrawable,
                                 Bitmap.Config config) {
        if (targetView == null) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, w, h, defResId, defaultDrawable, config);
    }

    @VersionCode(79000)
    public static void loadImage(ImageView targetView, String url, int w, int h, Bitmap.Config conf) {
        if (targetView == null) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, w, h, conf);
    }

    /**
     * 加载图片(支持修改图片颜色配置)
     */
    @VersionCode(79000)
    public static void loadImage(String url, final ZyImageLoaderListener listener, int w, int h, Bitmap.Config conf) {
        ZyImageLoader.getInstance().get(url, listener, w, h, conf);
    }

    @VersionCode(79000)
    public static void downloadImage(String url, String saveFile, int w, int h, Bitmap.Config conf) {
        ZyImageLoader.getInstance().downloadImage(url, saveFile, w, h, conf);
    }

    @VersionCode(79000)
    public static void downloadImage(String url, String saveFile, final ZyImageLoaderListener listener, int w, int h, Bitmap.Config conf) {
        ZyImageLoader.getInstance().downloadImage(url, saveFile, listener, w, h, conf);
    }

    @VersionCode(7150000)
    public static void downloadImage(String url, String saveFile, final ZyImageLoaderListener listener,
                                     int w, int h, Bitmap.Config conf, boolean encrypt) {
        ZyImageLoader.getInstance().downloadImage(url, saveFile, listener, w, h, conf, encrypt);
    }

    @VersionCode(7100000)
    public static void addShelfLongClickListener(IPluginShelfLongClickListener listener) {
        BookShelfFragment.addLongClickListener(listener);
    }

    @VersionCode(7100000)
    public static void clearOnlineSearchKeys() {
        // Clears the shared search keys so that the next online search starts without them.
        if (APP.mSearchKeys != null) {
            APP.mSearchKeys = null;
        }
    }

    @VersionCode(680)
    public static void loadBookStoreWindow(BaseFragment fragment, String url) {

    }

    @VersionCode(7150000)
    public static void saveRewardVideoParams(int ad_from, String secret, String userId, int rewardAmount,
                                             int maxDayWatchTimes, int rewardWatchTimes,
                                             int awardLintMaxNum, int hourNum,
                                             int freeDuration) {

    }

    @VersionCode(7150001)
    public static void saveRewardVideoParams(int ad_from, String secret, String userId, int rewardAmount,
                                             int maxDayWatchTimes, int rewardWatchTimes,
                                             int awardLintMaxNum, int hourNum,
                                             int freeDuration, int rewardVideoType) {

    }

    public static void showRemindDialog(IPluginCompoundChangeListener listener, String msg, View view, Context context,
                                        Object... params) {

    }

    @VersionCode(7120000)
    public static void showPopupView() {
        Util.showPopupView();
    }

    @VersionCode(7120000)
    public static void dismissPopupView() {
        Util.dismissPopupView();
    }

    @VersionCode(7120000)
    public static int getCurPopupViewCount() {
        return Util.getCurPopupViewCount();
    }

    @VersionCode(7120000)
    public static void fetchSameAudioInfo(String chapterTaskerWrapper) {
        RelatedTingFetcher.getInstance().fetchRelated(chapterTaskerWrapper, null);
    }

    @VersionCode(7131000)
    public static int getCurrentMode() {
        return FreeControl.getInstance().getCurrentMode();
    }

    @VersionCode(7131000)
    public static String getFreeModeMineUrl() {
        // Empty string when no free data is loaded.
        if (FreeControl.getInstance().getFreeData() != null) {
            return FreeControl.getInstance().getFreeData().getMineUrl();
        }
        return "";
    }

    @VersionCode(7131000)
    public static void registerReceiverLocalBroadCast(BroadcastReceiver receiver, IntentFilter filter) {
        // Local broadcasts stay inside this process and use the app context, so registration is
        // not tied to any activity. Receivers must be removed through
        // unregisterReceiverLocalBroadCast.
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
    }

    @VersionCode(7131000)
    public static void unregisterReceiverLocalBroadCast(BroadcastReceiver reciver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(reciver);
    }

    @VersionCode(7131000)
    public static boolean sendLocalBroadCast(Intent intent) {
        return LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    @VersionCode(7100300)
    public static void sendLocalBroadCastSync(Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcastSync(intent);
    }

    @VersionCode(7100300)
    public static void switchFreeMode() {
        // Asks the server for the free-mode state; a load failure does nothing. On success, one of
        // two dialogs is posted to the main thread and shown on the current activity.
        FreeControl.getInstance().requestGetFree(new FreeRequester.GetFreeCallback() {
            @Override
            public void onLoadFail() {

            }

            @Override
            public void onLoadSuccess(final FreeInfo freeInfo) {
                if (freeInfo != null) {

                    // When the free-ad mode is shown, the user is offered a switch back to paid
                    // mode. The day count in the prompt is the interval divided by 3600 and then
                    // 24, rounded up.
                    if (freeInfo.isFreeAdShown()) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                int day = (int) Math.ceil(freeInfo.getInterval() / 3600 / 24);
                                String confirmContent = String.format(APP.getString(R.string.free_restore_fee_prompt),
                                        day);
                                // The current activity is cast to ActivityBase to reuse its dialog
                                // controller, so it must be one.
                                AlertDialogController dController = ((ActivityBase) PluginRely.getCurrActivity())
                                        .getAlertDialogController();
                                dController.setListenerResult(new IDefaultFooterListener() {

                                    @Override
                                    public void onEvent(int which, Object obj) {
                                        // Button 11 confirms: the tracker logs it and setFree is
                                        // requested with 2. On success, after 500 ms, the mode
                                        // changes only if the returned mode value is 2 or 0. Any
                                        // other button logs a cancel.
                                        if (which == 11) {
                                            FreeModeTracker.clickFreeToPaidConfirm();
                                            // 确认恢复收费
                                            FreeControl.getInstance().requestSetFree(2,
                                                    new FreeRequester.SetFreeCallback() {
                                                        @Override
                                                        public void onFail(String msg) {
                                                            APP.showToast(msg);
                                                        }

                                                        @Override
                                                        public void onSuccess(final FreeInfo info) {
                                                            IreaderApplication.getInstance().getHandler()
                                                                    .postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (info != null && (info.getModeValue() == 2 || info.getModeValue() == 0)) {
                                                                                FreeControl.getInstance().changeMode(info);

                                                                            }
                                                                        }
                                                                    }, 500);

                                                        }
                                                    });
                                        } else {
                                            FreeModeTracker.clickFreeToPaidCancel();
                                        }

                                    }
                                });
                                dController.showDialog(PluginRely.getCurrActivity(), confirmContent, "",
                                        APP.getString(R.string.btn_cancel), "",
                                        APP.getString(R.string.free_btn_restore), true, true);
                            }
                        });
                    } else {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Otherwise a wait notice shows the remaining seconds as days,
                                // computed as remaining / 3600 / 24 in float and rounded up.
                                // Example: 90000 s is about 1.04 days and shows 2.
                                int day = (int) Math.ceil(freeInfo.remaining / (float) 3600 / 24);
                                AlertDialogController dController = ((ActivityBase) PluginRely.getCurrActivity())
                                        .getAlertDialogController();
                                dController.showDialog(PluginRely.getCurrActivity(), String.format(
                                        APP.getString(R.string.free_wait_prompt), day), "", "", "",
                                        APP.getString(R.string.dialog_i_know), true, true);
                            }
                        });

                    }
                }
            }
        });
    }

    @VersionCode(7140000)
    public static boolean isFreeAd() {
        return FreeControl.getInstance().isFreeAd();
    }

    @VersionCode(7140000)
    public static String getFreeAdUrl() {
        return FreeControl.getInstance().getFreeAdUrl();
    }

    @VersionCode(7140000)
    public static String getFreeAdDialogUrl() {
        return FreeControl.getInstance().getFreeAdDialogUrl();
    }

    @VersionCode(7140000)
    public static TTAdManager getTtAdManager() {
        return TTAdSdkHelper.getAdManager();
    }

    @VersionCode(7140000)
    public static void removeAD() {
        FreeControl.getInstance().jump2Order();
    }


    @VersionCode(7140000)
    public static int playNext() {
        return VoicePlayer.getInstance().playNextChapter();
    }

    @VersionCode(7140000)
    public static int playPre() {
        return VoicePlayer.getInstance().playPreviousChapter();
    }

    @VersionCode(7140000)
    public static List<ChapterBean> getPlayList() {
        return VoicePlayer.getInstance().getChapterList();
    }

    @VersionCode(7150000)
    public static void clearRewardVideoParams(int ad_from) {
    }

    @Deprecated
    @VersionCode(7150000)
    public static boolean showAdInWarmLaunch() {
        return false;
    }

    @VersionCode(7150000)
    public static boolean shouldShowADInUserPayMode(String bookId, int chapterPosition) {
        return FreeChargeManager.getInstance().isChapterFree(bookId, chapterPosition);
    }

    @VersionCode(7190000)
    public static boolean shouldShowAD(String bookid) {
        return FreeChargeManager.getInstance().hasBookChargeBegin(bookid);
    }

    @VersionCode(7150000)
    public static boolean isRewardTimeValid() {
        // Without an ad proxy there is no reward time and no chapter-end video.
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            return adProxy.isRewardTimeValid();
        }
        return false;
    }

    @VersionCode(7150000)
    public static boolean hasChapterEndRewardVideo() {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            return adProxy.hasChapterEndRewardVideo();
        }
        return false;
    }

    @VersionCode(7160000)
    public static Map<String, String> getSyncRefreshData(String key) {
        // Null when the shared map is not set up or has no entry for key.
        if (ActivityBase.mSyncRefreshData == null) {
            return null;
        }
        return ActivityBase.mSyncRefreshData.get(key);
    }

    @VersionCode(7160000)
    public static void putSyncRefreshData(String taskName, Map<String, String> data) {
        // No-op when the shared map is missing. A new task name stores data as its entry. An
        // existing one merges data into the stored map, overwriting equal keys.
        if (ActivityBase.mSyncRefreshData == null) {
            return;
        }
        if (!ActivityBase.mSyncRefreshData.containsKey(taskName)) {
            ActivityBase.mSyncRefreshData.put(taskName, data);
        } else {
            ActivityBase.mSyncRefreshData.get(taskName).putAll(data);
        }
    }

    @VersionCode(7160000)
    public static void putSyncRefreshData(String taskName, String key, String value) {
        // Same rule for one pair: a new task gets a fresh HashMap holding it, and an existing task
        // has the key set in its map.
        if (ActivityBase.mSyncRefreshData == null) {
            return;
        }
        if (!ActivityBase.mSyncRefreshData.containsKey(taskName)) {
            Map<String, String> data = new HashMap<>();
            data.put(key, value);
            ActivityBase.mSyncRefreshData.put(taskName, data);
        } else {
            ActivityBase.mSyncRefreshData.get(taskName).put(key, value);
        }
    }

    @VersionCode(7160000)
    public static void order(int bookType, final int bookId, String url, ArrayList<Integer> indices, boolean autoOrder,
                             int batchAutoOrderSign, boolean isDownload, final OnOrderListener listener) {
        // Same listener routing as the seven-argument order. autoOrder is the auto flag, the batch
        // sign goes in the extra-data slot, and the ten-argument enqueueTask also takes 0 and
        // false.
        switch (bookType) {
            case BOOKTYPE_VOICE:
            case BOOKTYPE_VOICE2:
                FeeActionListener<AudioRequestState> feeListener = new FeeActionListener<AudioRequestState>() {

                    @Override
                    public void onActionCancel(AudioRequestState resp) {
                        if (listener instanceof OnBatchOrderListener) {
                            ((OnBatchOrderListener) listener).onFail(bookId, AudioRequestState.toBundle(resp));
                        } else if (listener instanceof OnOrderListener) {
                            listener.onFail(bookId, resp.getFirstChapterId());
                        }
                    }

                    @Override
                    public void onActionSuccess(AudioRequestState resp) {
                        if (listener instanceof OnBatchOrderListener) {
                            ((OnBatchOrderListener) listener).onSuccess(bookId, AudioRequestState.toBundle(resp));
                        } else if (listener instanceof OnOrderListener) {
                            listener.onSuccess(bookId, resp.getFirstChapterId());
                        }
                    }

                    @Override
                    public void onActionFailed(AudioRequestState resp) {

                        if (resp != null && resp.error != null) {
                            String str = resp.error.getLocalizedMessage();
                            if (str != null && str.contains("网络")) {
                                PluginRely.showToast("请检查网络连接是否正常");
                            }
                        }
                        if (listener instanceof OnBatchOrderListener) {
                            ((OnBatchOrderListener) listener).onFail(bookId, AudioRequestState.toBundle(resp));
                        } else if (listener instanceof OnOrderListener) {
                            listener.onFail(bookId, resp.getFirstChapterId());
                        }
                    }
                };
                ArrayList<Integer> chapterList = indices;
                String url2 = url;
                int category = 0;
                boolean isAutoOrder = autoOrder;
                // batchAutoOrderSign is carried in the priority slot of enqueueTask.
                int extraData = batchAutoOrderSign;
                ClubFeeHelper.getInstance().enqueueTask(bookType, bookId, chapterList, url2, category, isAutoOrder,
                        extraData, 0, feeListener, false);
                break;
        }
    }

    @VersionCode(7160000)
    public static long getLocalAllListenTime() {
        return Util.getLocalAllListenTime();
    }

    @VersionCode(7160000)
    public static long getUnsavedListenTime() {
        // getUnsavedListenTime reads the player's tracked time and saveListenTime resets the
        // tracker, so callers read first and then reset.
        return VoicePlayer.getInstance().getTrackedTime();
    }

    @VersionCode(7160000)
    public static void saveListenTime() {
        VoicePlayer.getInstance().resetTracker();
    }

    @VersionCode(7160000)
    public static void saveFreeAd(int width, String viewUrl, int curTime) {
        FreeControl.getInstance().saveFreeAd(width, viewUrl, curTime);
    }

    @VersionCode(7170000)
    public static long getCoreTimeStamp() {
        return core.getTimeStamp();
    }

    @VersionCode(7170000)
    public static int getDiffShapeScreenTopPadding() {
        return DisplayUtil.getNotchTopPadding();
    }

    @VersionCode(7200000)
    public static int getDiffShapeScreenLeftPadding() {
        return DisplayUtil.getNotchLeftPadding();
    }

    @VersionCode(7170000)
    public static boolean isDiffScreen() {
        return DisplayUtil.isNotchScreen();
    }

    @VersionCode(7170000)
    public static void setDisplayCutoutShortEdges(Window window) {
        DisplayUtil.setDisplayCutoutShortEdges(window);
    }

    @VersionCode(7170000)
    public static boolean isCurrentFreeMode() {
        return FreeControl.getInstance().isCurrentFreeMode();
    }

    @VersionCode(7170000)
    public static String getQuitFreeModeQuestionnaireUrl() {
        return FreeControl.getInstance().getQuestionnaireUrl();
    }

    @VersionCode(7180000)
    public static RenderConfig getRenderConfig() {
        return ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    @VersionCode(7190000)
    public static BaseFragment getWebFragment(Bundle b) {
        return WebFragment.createWithArgs(b);
    }

    @VersionCode(7190000)
    public static BaseFragment getWebFragment(String url) {
        return WebFragment.createWithUrl(url);
    }

    @VersionCode(7220000)
    public static boolean hasAccountFirstLoad() {
        return Account.getInstance().isAccountValid();
    }

    @VersionCode(7220000)
    public static boolean getSelectBookActivityExit() {
        return APP.isSelectBookActivityTop;
    }

    @VersionCode(7240000)
    public static List<SimilarityBook> getShelfTotalBooks() {
        // Uses a limit of 100 books.
        return getShelfTotalBooks(100);
    }

    @VersionCode(7240000)
    public static List<SimilarityBook> getShelfTotalBooks(int count) {
        return CloudBookshelfSync.getInstance().getSimilarBooks(count);
    }

    @VersionCode(7240000)
    public static List<SimilarityBook> getShelfSelectBooks() {
        return CloudBookshelfSync.getInstance().getAllSimilarBooks();
    }

    @VersionCode(7240000)
    public static List<SimilarityBook> getSelectOneSimilarityBooks(int tuid, int bookId) {
        return CloudBookshelfSync.getInstance().getSimilarBooksAround(tuid, bookId);
    }

    @VersionCode(7240000)
    public static Map<String, Float> queryAllBooks() {
        // Keeps only books read past 0%, keyed by book id as a string. A missing or empty result
        // gives null, while books all at 0% give an empty map. Example: id 7 at 0.3 and id 9 at 0
        // give {"7": 0.3}. Two records with the same book id keep the later one.
        List<BookItem> bookItems = DBAdapter.getInstance().queryALLBook();
        if (bookItems == null || bookItems.isEmpty()) {
            return null;
        }
        Map<String, Float> data = new HashMap<>();
        for (BookItem item : bookItems) {
            if (item.mReadPercent > 0.0f) {//只记录阅读百分比大于0的书籍
                data.put(String.valueOf(item.mBookID), item.mReadPercent);
            }
        }
        return data;
    }

    @VersionCode(7240000)
    public static Map<String, Float> queryBooksPercent(List<Integer> localBooksId) {
        // Same filtering, applied only to the given ids.
        List<BookItem> bookItems = DBAdapter.getInstance().queryBooksPercent(localBooksId);
        if (bookItems == null || bookItems.isEmpty()) {
            return null;
        }
        Map<String, Float> data = new HashMap<>();
        for (BookItem item : bookItems) {
            if (item.mReadPercent > 0.0f) {//只记录阅读百分比大于0的书籍
                data.put(String.valueOf(item.mBookID), item.mReadPercent);
            }
        }
        return data;
    }

    @VersionCode(7241000)
    public static boolean checkSDCardPermission() {
        // Needs a current activity; the result is whatever the storage permission request returns.
        if (APP.getCurrActivity() == null) {
            return false;
        }
        return PermissionUtils.requestStoragePermission(APP.getCurrActivity());
    }

    @VersionCode(7241000)
    public static boolean checkPermission(String permissionName) {
        return PermissionUtils.hasPermission(permissionName);
    }

    @VersionCode(7241000)
    public static String getSDCardDir() {
        return StorageUtil.getSdCardDir();
    }

    @VersionCode(7250000)
    public static boolean isOldReturn() {
        return ReturnGiftManager.getInstance().isOldUser();
    }

    @VersionCode(7250000)
    public static String getOldUserReturnUrl() {
        return ReturnGiftManager.getInstance().getReturnUrl();
    }


    @VersionCode(7250000)
    public static String getOldUserReturnActId() {
        return ReturnGiftManager.getInstance().getActId();
    }


    @VersionCode(7250000)
    public static boolean checkPermissionIfNotRequest(String permissionName, String alertMsg, Runnable runnable) {
        return PermissionUtils.requestPermission(permissionName, alertMsg, runnable);
    }

    @VersionCode(7260000)
    public static void saveLastReadBook(int bookId, int chapterId, int chapterPercentOffset, int textPos, String
            chapterName, float readPercent) {
        ReadOnHelper.saveLastReadBook(bookId, chapterId, chapterPercentOffset, textPos, chapterName, readPercent);
    }

    /**
     * Flag kept for plugins through the setter and getter below.
     */
    @VersionCode(726000)
    private static boolean interceptVolume = false;

    @VersionCode(7260000)
    public static void setIsInterceptVolume(boolean isInterceptVolume) {
        interceptVolume = isInterceptVolume;
    }

    @VersionCode(7260000)
    public static boolean getIsInterceptVolume() {
        return interceptVolume;
    }


    public interface IPluginCompoundChangeListener {
        public void onCompoundChangeListener(View v, CharSequence s, int flag, Object action, Object... params);
    }

    /**
     * Footer callback type for showAlertDialog. Its constants EVENT_CANCEL (1) and BUTTON_YES (11)
     * match the literals openLocalBook and switchFreeMode test.
     */
    @VersionCode(610)
    public interface IPluginDefaultFooterListener {
        public int EVENT_CANCEL = 0x1;
        public int BUTTON_YES = 0xb;
        public int BUTTON_CANCEL = 0xc;

        public void onEvent(int msgid, Object params);
    }

    /**
     * Result of showAdd2BookListDialog; onSuccess receives the draftBookFrom value from the host
     * dialog.
     */
    public interface IPluginAddBook2BookListListener {
        public void onSuccess(int bookID);

        public void onError();
    }

    /**
     * 字典
     */
    @VersionCode(660)
    public interface IDict {
        /**
         * @param cp
         * @param dictPathOnSdcard 字典路径
         */
        void initDict(Context cp, String dictPathOnSdcard);

        void translateWord(String word, TranslateWordListener callback);

        String translateSupportBy();

        String generateBaikeSearchUrl(String word);
    }

    @VersionCode(650)
    public interface IPluginOnDialogEventListener {
        public void onCancel(Object params);
    }

    /**
     * 音频部分：监听状态变更
     */
    @VersionCode(640)
    public interface OnPlayStateChangedListener {

        /**
         * Chapter state arrives as a Bundle made by ChapterBean.bean2Bundle, so plugins need no
         * host classes. Error and cancel events give raw values instead.
         */
        void onPlayerStateChanged(Bundle currPlayTasker2Bundle, int state);

        void onMediaParepared(Bundle currPlayTasker2Bundle, int totalTime);

        void onMediaError(int what, int extra, Exception e);

        void cancel(int bookId, int chapterId);

        void onBufferingProgressChanged(Bundle currPlayTasker2Bundle, int percent);

        void onPlayPositionChanged(Bundle currPlayTasker2Bundle, int currPlayprogress);

        void loadPlayTasker(int bookId, int chapterId);

        void loadPlayTaskerFinish(Bundle currPlayTasker2Bundle);

        void loadFeeTasker(Bundle feeTasker2Bundle);

    }

    /**
     * 闹钟
     */
    @VersionCode(640)
    public interface ProxyAlarmClockCallback {
        void clockTimer(long remainTime);

        void clockTimerFinish();
    }


    @VersionCode(710)
    public interface OnLoadBookInfoListener {
        /**
         *
         * @param msg
         * @param albumTitle
         * @param albumId
         */
        public void onFinish(int msg, int albumTitle, String albumId);

        /**
         * @param e 加载错误
         */
        public void onError(Exception e);
    }

    /**
     * 音频购买后操作
     */
    @VersionCode(640)
    public interface ProxyVoiceActionCallback {
        /**
         * Receives Bundles made by AudioRequestState.toBundle in mClubFeeCallback.
         */
        void onActionFailed(Bundle resp);

        void onActionCancel(Bundle resp);

        void onActionSuccess(Bundle resp);
    }

    /**
     * 音频下载状态变更
     */
    @VersionCode(640)
    public interface OnDownloadStateChangedListener {
        /**
         * Registered with BatchDownloaderManager through addDownloadStateCallback.
         */
        void onStart(int bookId, int chapterId);

        void onError(int bookId, int chapterId, Exception e);

        void onCompleted(int bookId, int chapterId);

        void onCancelFee(int bookId, int chapterId);

        void onWait(int bookId, int chapterId);

        void onStop(int bookId, int chapterId);

        void onLoadTasker(int bookId, int chapterId);

        void onProgressChanged(int bookId, int chapterId, int currProgress);

    }

    @VersionCode(710)
    public interface OnChapterLoadListener {
        void onFinish(int totalcount, int allChapter, String albumTitle, List chapterTasker);

        void onError(Exception e);
    }

    /**
     * For a plain listener, order passes resp.getFirstChapterId() as the second argument.
     */
    @VersionCode(640)
    public interface OnOrderListener {
        // 提交购买成功
        public void onSuccess(int bookId, int chapterCounts);

        // 提交购买失败
        public void onFail(int bookId, int chapterCounts);

    }

    /**
     * Batch variant: order tests for this type first and then calls the Bundle overloads instead
     * of the int ones.
     */
    @VersionCode(710)
    public interface OnBatchOrderListener extends OnOrderListener {

        // 与{@code OnOrderListener}保持一致
        public void onSuccess(int bookId, Bundle respBundle);

        // 与{@code OnOrderListener}保持一致
        public void onFail(int bookId, Bundle respBundle);

    }

    @VersionCode(7100000)
    public interface IPluginShelfLongClickListener {
        public void onLongClickStart(int x);

        public void onLongClick(int len);
    }

}
