/*
 * Static hub that the whole app reaches through. init stores the application context and a
 * main-thread Handler, and every other member relies on them, so it must run first. Activities
 * register through setCurrActivity; messages, toasts, progress boxes and dialogs are then routed
 * to that Activity or its top page, and UI work called from another thread is posted to the main
 * thread by runOnMain. Start-up runs in two steps, initAPPOnWelcome then initOnThread. Exit clears
 * shared state before closing the shelf or killing the process.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.ad.AdSigner;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.ad.AdConfig;
import com.torbedor.iReader.ad.AdManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.SkinTheme;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.widget.ToastManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.Add2BookListDialogHelper;
import com.torbedor.net.ConnectivityChangeReceiver;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用全局: 上下文, 当前 Activity 与其 Handler, 提示/进度框/对话框, 全局状态
 */
public class APP {

    /** 进度框取消的回调, 参数是显示时带的对象 */
    public interface ProgressDialogListener {
        /**
         * Each sub-interface below adds no method; it is the same callback under another name, so
         * any of them can be passed wherever a ProgressDialogListener is taken.
         */
        void onCancel(Object obj);
    }

    public interface ProgressCancelListener extends ProgressDialogListener {
    }

    public interface OnProgressCancelListener extends ProgressDialogListener {
    }

    public interface AppCancelCallback extends ProgressDialogListener {
    }

    public interface OnCancelListener extends ProgressDialogListener {
    }

    public interface OnDialogCancelListener extends ProgressDialogListener {
    }

    /**
     * This is null until init runs, so getResources, getString and the others need init to have
     * been called first.
     */
    private static Context sAppContext;
    /**
     * The field is volatile so a worker thread calling sendMessage or showProgressDialog sees the
     * latest Activity. Readers copy it into a local once and then test and use only that copy.
     */
    private static volatile Activity sCurrActivity;
    /**
     * This is the fallback target for messages when there is no ActivityBase, and the handler
     * runOnMain posts through.
     */
    private static Handler sMainHandler;
    /**
     * It becomes true only at the end of initAPPOnWelcome.
     */
    private static boolean sInited;

    public static Activity welcomeActivity;
    public static SkinTheme mITheme;
    public static BroadcastReceiver receiver;
    public static BroadcastReceiver screenFitlerReceiver;
    public static List<String> mSearchKeys;
    /** 书架页存活时由 BookShelfFragment 设置 */
    public static Handler mBookShelfHandler;

    /**
     * These flags are volatile so a write on one thread is seen on another without locking.
     */
    public static volatile boolean isInMultiWindowMode;
    public static volatile boolean isInMultiWindowBottom;
    public static volatile boolean isScreenPortrait = true;
    public static boolean appIsLock;
    public static boolean isWeixinOpen;
    public static boolean sIsFontground;
    public static boolean mIsSeeVideo;
    public static boolean is2Web;
    public static boolean mIsWifiPlay;
    public static boolean mIsNocketStartAppPushSuccess;
    public static boolean isStartBookShelf;
    public static boolean isSelectBookActivityTop;
    public static boolean mNeedRefreshReadTime;
    public static boolean mCalledOnCreate;

    private static boolean sEnableScrollToLeft = true;
    private static boolean sEnableScrollToRight = true;
    private static boolean sSwitchUser;
    private static boolean sAccountChanged;
    private static String sCurrBookPathName;
    /**
     * canBookOpen lets the same book open again only while this value is 0.
     */
    private static int sCurrBookStatus;
    private static BookItem sReDownloadBookItem;
    /**
     * At most one app-lock runnable is pending at a time; this field holds it so it can be
     * removed.
     */
    private static Runnable sAppLockRunnable;
    /** 前台页面是否应用锁页面 (ActivityBase.isAppLockPage, onResume 时记下; 锁屏页不登记为当前 Activity) */
    public static boolean sAppLockPageFront;

    /** Application.onCreate 时调用 */
    public static void init(Context context) {
        // Keeping the application context stops the static field from holding an Activity; the
        // given context is used only when it has no application context.
        sAppContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // The Handler is bound to the main looper, so whatever it runs lands on the UI thread,
        // whichever thread init is called from.
        sMainHandler = new Handler(Looper.getMainLooper());
        mCalledOnCreate = true;
    }

    public static boolean isInited() {
        return sInited;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static Resources getResources() {
        return sAppContext.getResources();
    }

    public static String getPackageName() {
        return sAppContext.getPackageName();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    /** 资源名为 name 的字符串, 没有时用 def */
    public static String getString(String name, String def) {
        // getIdentifier returns 0 when no string has that name. For example, a missing name "abc"
        // returns def rather than throwing.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? def : getString(id);
    }

    /** Settings files are read again when changed on disk (a restore copies them in), as AdManager's mode gives. */
    public static int getPreferenceMode() {
        return AdManager.getPreferenceMode();
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    public static void getMetrics(DisplayMetrics metrics) {
        metrics.setTo(getResources().getDisplayMetrics());
    }

    public static String getProcessName() {
        return getProcessName(sAppContext);
    }

    public static String getProcessName(Context context) {
        // The method looks for its own pid among the running processes and returns that process
        // name.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) return info.processName;
            }
        }
        // If the list is unavailable or the pid is not in it, the package name is returned, which
        // is also the default name of the main process.
        return context.getPackageName();
    }

    private static app.diagnostics.MonitorQueueHandler sMonitorQueueHandler;

    /** 监控日志队列的处理者 (上传日志前后由上传器通知), 用到时创建 */
    public static synchronized app.diagnostics.MonitorQueueHandler getMonitorQueueHandler() {
        // The handler is created lazily under the class lock, so concurrent first calls still get
        // one shared instance.
        if (sMonitorQueueHandler == null) {
            sMonitorQueueHandler = new app.diagnostics.MonitorQueueHandler();
        }
        return sMonitorQueueHandler;
    }

    // ---------------- 当前 Activity 与消息 ----------------

    public static Activity getCurrActivity() {
        return sCurrActivity;
    }

    public static void setCurrActivity(Activity activity) {
        sCurrActivity = activity;
    }

    /**
     * 当前 Activity 最上层页面的 Handler (页面与其 presenter 先处理, 再交 Activity), 没有页面时用
     * Activity 的, 都没有时用主线程 Handler
     */
    public static Handler getCurrHandler() {
        Activity activity = sCurrActivity;
        // The top page's Handler is considered only when the Activity itself has a Handler. An
        // Activity without one falls straight to the main Handler, even if a page has one.
        if (activity instanceof ActivityBase && ((ActivityBase) activity).getHandler() != null) {
            com.torbedor.iReader.ui.fragment.base.CoverFragmentManager pages = ((ActivityBase) activity).getCoverFragmentManager();
            com.torbedor.iReader.ui.fragment.base.BaseFragment top = pages == null ? null : pages.getTopFragment();
            if (top != null && top.getHandler() != null) {
                return top.getHandler();
            }
            return ((ActivityBase) activity).getHandler();
        }
        return sMainHandler;
    }

    public static boolean sendMessage(Message msg) {
        // The handler is chosen at call time. If the Activity changes later, the message still
        // goes to the handler picked here.
        return getCurrHandler().sendMessage(msg);
    }

    public static boolean sendMessage(int what, Object obj) {
        // Message.obtain takes a message from the pool; the Handler returns it to the pool after
        // dispatch.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        return sendMessage(msg);
    }

    public static boolean sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return sendMessage(msg);
    }

    public static boolean sendMessage(int what, Object obj, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        return sendMessage(msg);
    }

    public static boolean sendMessage(int what, Object obj, Bundle data) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        msg.setData(data);
        return sendMessage(msg);
    }

    public static boolean sendMessageDelay(int what, Object obj, long delay) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        // The delay is in milliseconds; the message is bound to the current handler now, not when
        // it fires.
        return getCurrHandler().sendMessageDelayed(msg, delay);
    }

    public static boolean sendEmptyMessage(int what) {
        return getCurrHandler().sendEmptyMessage(what);
    }

    public static boolean sendEmptyMessage(int what, long delay) {
        return getCurrHandler().sendEmptyMessageDelayed(what, delay);
    }

    public static void removeMessage(int what) {
        getCurrHandler().removeMessages(what);
    }

    public static void startActivity(Intent intent) {
        Activity activity = sCurrActivity;
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // FLAG_ACTIVITY_NEW_TASK is needed when starting from the application context, which
            // has no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sAppContext.startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = sCurrActivity;
        // With no current Activity, the request is dropped, because results can only come back to
        // an Activity.
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static boolean openURLByBrowser(String url) {
        if (TextUtils.isEmpty(url)) return false;
        // If no app handles the URL, startActivity throws; the error is logged and false is
        // returned.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    // ---------------- 提示 ----------------

    public static void showToast(final String msg) {
        // Toasts are always shown on the main thread, so any thread may call this.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ToastManager.show(msg);
            }
        });
    }

    public static void showToast(final android.text.Spanned msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ToastManager.showSpanned(msg);
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /** 延迟显示 */
    public static void showToast(final String msg, long delay) {
        // The delay is always scheduled on the main Handler, so the inner showToast runs its work
        // inline through runOnMain.
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(msg);
            }
        }, delay);
    }

    public static void showToast(int resId, long delay) {
        showToast(getString(resId), delay);
    }

    // ---------------- 进度框 ----------------

    private static ActivityBase currActivityBase() {
        // A finishing Activity counts as none, so no dialog is attached to a window that is
        // closing.
        Activity activity = sCurrActivity;
        return activity instanceof ActivityBase && !activity.isFinishing() ? (ActivityBase) activity : null;
    }

    public static void showProgressDialog(final String msg) {
        showProgressDialog(msg, null, null);
    }

    public static void showProgressDialog(String msg, ProgressDialogListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public static void showProgressDialog(final String msg, final ProgressDialogListener listener, final Object tag) {
        // The Activity is looked up when the runnable runs, not when the call is made. If none is
        // live by then, the box is not shown and the listener is never called.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = currActivityBase();
                if (activity != null) activity.showProgressDialog(msg, listener, tag);
            }
        });
    }

    public static void showProgressDialog(Activity activity, String msg, ProgressDialogListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public static void hideProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = currActivityBase();
                if (activity != null) activity.hideProgressDialog();
            }
        });
    }

    public static void cancelProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = currActivityBase();
                if (activity != null) activity.cancelProgressDialog();
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, keeping its order relative to the caller.
        // From any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    // ---------------- 对话框 ----------------

    private static AlertDialogController dialogController(IDefaultFooterListener listener) {
        // The controller belongs to the Activity and is shared, so each show replaces the listener
        // of the previous dialog.
        ActivityBase activity = currActivityBase();
        if (activity == null) return null;
        AlertDialogController controller = activity.getAlertDialogController();
        controller.setListenerResult(listener);
        return controller;
    }

    public static void showDialog(String msg, IDefaultFooterListener listener, Object data) {
        // The title is empty.
        showDialog("", msg, listener, data);
    }

    public static void showDialog(final String title, final String msg, final IDefaultFooterListener listener, final Object data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AlertDialogController controller = dialogController(listener);
                if (controller == null) return;
                controller.setParamObj(data);
                controller.showDialog(sCurrActivity, msg, title);
            }
        });
    }

    /** 按钮文字取自数组资源 buttonsArrayId */
    public static void showDialog(String title, String msg, int buttonsArrayId, IDefaultFooterListener listener, Object data) {
        showDialog_custom(title, msg, buttonsArrayId, listener, true, data);
    }

    /** 用 ListenerDialogEvent 回调: 按钮时 which 为 1, msg 为是否确定, tag 为 data; 取消对话框时 which 为 0 */
    public static void showDialog(String title, String msg, int buttonsArrayId, final ListenerDialogEvent listener, final Object data) {
        showDialog(title, msg, buttonsArrayId, new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object obj) {
                if (listener != null) {
                    // Event types 11, 12 and 13 count as buttons. For example, 11 gives which 1
                    // and msg true, 12 gives which 1 and msg false, and any other type gives which
                    // 0 and msg false; the last argument is always 0.
                    boolean button = eventType == 11 || eventType == 12 || eventType == 13;
                    listener.onEvent(button ? 1 : 0, eventType == 11, data, 0);
                }
            }
        }, data);
    }

    public static void showDialog_custom(final String title, final String msg, final int buttonsArrayId,
                                         final IDefaultFooterListener listener, final boolean cancelable, final Object data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AlertDialogController controller = dialogController(listener);
                if (controller == null) return;
                controller.setParamObj(data);
                controller.showDialog(sCurrActivity, msg, title, buttonsArrayId, cancelable);
            }
        });
    }

    /** 只有一个确定按钮 */
    public static void showDialog_OK(final String title, final String msg, final IDefaultFooterListener listener, final Object data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AlertDialogController controller = dialogController(listener);
                if (controller == null) return;
                controller.setParamObj(data);
                // Only the OK button has a label; the two others are passed as empty strings, and
                // the dialog is cancelable.
                controller.showDialog(sCurrActivity, msg, title, "", "", getString(R.string.btn_ok), true, false);
            }
        });
    }

    public static void showDialog_OK_new(final String msg, final String title, final IDefaultFooterListener listener,
                                         final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AlertDialogController controller = dialogController(listener);
                if (controller == null) return;
                controller.showDialog(sCurrActivity, msg, title, "", "", getString(R.string.btn_ok), cancelable, false);
            }
        });
    }

    public static void showAdd2BookListDialog(String[] bookIds, com.torbedor.iReader.online.ui.booklist.BookListActionListener listener) {
        // Exactly one id is also sent as bookId, so lists that already hold that book are marked;
        // with several ids, none is marked.
        showAdd2BookListDialog(sCurrActivity, true, bookIds != null && bookIds.length == 1 ? bookIds[0] : null, bookIds, listener);
    }

    /**
     * The user's book lists (the first page, those that hold bookId marked) in a dialog that adds
     * bookIds to the list tapped; a failed fetch shows its message.
     */
    public static void showAdd2BookListDialog(final Context context, final boolean showTips, Object bookId, Object bookIds,
                                              final com.torbedor.iReader.online.ui.booklist.BookListActionListener listener) {
        if (context == null) return;
        // The ids are normalised as follows: a String[] is taken as is, null or "" becomes null,
        // and anything else is wrapped as one element of its string form, so 123 becomes {"123"}.
        final String[] ids = bookIds instanceof String[] ? (String[]) bookIds
                : bookIds == null || "".equals(bookIds) ? null : new String[]{String.valueOf(bookIds)};
        // A null bookId is sent as "".
        app.booklist.BookListService.getInstance().fetchMyBookList(3, 1, 10, bookId == null ? "" : String.valueOf(bookId),
                new app.booklist.BookListService.FetchMyBookListCallback() {
                    @Override
                    public void onFetchMyBookListSuccess(final app.booklist.PagedResult<com.torbedor.iReader.online.ui.booklist.BookListItem[]> result) {
                        // The fetch callback may arrive off the main thread, so the dialog is
                        // built through runOnMain; the error path's showToast posts on its own.
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is true when totalRecord is 11 or more, one more than
                                // the 10 passed in the request.
                                new Add2BookListDialogHelper(context, showTips, result.data, ids, 11 <= result.totalRecord, listener);
                            }
                        });
                    }

                    @Override
                    public void onFetchMyBookListError(int code, String message) {
                        showToast(message);
                    }
                });
    }

    // ---------------- 列表滚动 ----------------

    /** 快速滑动时暂停图片加载 */
    public static void setPauseOnScrollListener(AbsListView view) {
        setPauseOnScrollListener(view, null);
    }

    public static void setPauseOnScrollListener(AbsListView view, final AbsListView.OnScrollListener listener) {
        if (view == null) return;
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                // Image requests pause only while the list is flinging and resume on any other
                // state. The caller's own listener is still called after that.
                if (scrollState == SCROLL_STATE_FLING) {
                    com.bumptech.glide.Glide.with(sAppContext).pauseRequests();
                } else {
                    com.bumptech.glide.Glide.with(sAppContext).resumeRequests();
                }
                if (listener != null) listener.onScrollStateChanged(v, scrollState);
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                if (listener != null) listener.onScroll(v, first, visible, total);
            }
        });
    }

    public static void setEnableScrollToLeft(boolean enable) {
        sEnableScrollToLeft = enable;
    }

    public static boolean getEnableScrollToLeft() {
        return sEnableScrollToLeft;
    }

    public static void setEnableScrollToRight(boolean enable) {
        sEnableScrollToRight = enable;
    }

    /**
     * This reads the flag that setEnableScrollToRight sets; both directions start out enabled.
     */
    public static boolean getEnableScrollToRigh() {
        return sEnableScrollToRight;
    }

    // ---------------- 书籍 ----------------

    /** 是否能打开: 同一本书正在打开时不再打开 */
    public static boolean canBookOpen(String bookPathName) {
        // Opening is refused only for the same book while its status is non-zero. For example,
        // with "a.epub" at status 1, "a.epub" gives false and "b.epub" gives true.
        return sCurrBookPathName == null || !sCurrBookPathName.equals(bookPathName) || sCurrBookStatus == 0;
    }

    public static boolean canBookAppend(String bookPathName) {
        // Appending is allowed only when there is no current book or the path names that book.
        return sCurrBookPathName == null || sCurrBookPathName.equals(bookPathName);
    }

    public static void setCurrBook(String bookPathName, int status) {
        sCurrBookPathName = bookPathName;
        sCurrBookStatus = status;
    }

    public static void clearBookStatus() {
        sCurrBookPathName = null;
        sCurrBookStatus = 0;
    }

    public static void setReDownloadBookItem(BookItem item) {
        sReDownloadBookItem = item;
    }

    /** 向服务器取书籍的附加信息 (出版社, 分类, 作者), 存入 extra 表 */
    public static void getBooksExtraInfo(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) return;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                // Only event 5 with non-null data is parsed; every other event is ignored.
                if (event != 5 || data == null) return;
                try {
                    JSONArray body = new JSONObject(data.toString()).optJSONArray("body");
                    List<BookExtraInfo> infos = new ArrayList<>();
                    // A missing "body" array leaves the loop empty, so nothing is written.
                    for (int i = 0; body != null && i < body.length(); i++) {
                        JSONObject o = body.getJSONObject(i);
                        // Missing fields come back as 0 or "" from optInt and optString, so a
                        // partial entry is still stored.
                        infos.add(new BookExtraInfo(o.optInt("bookId"), o.optString("bookName"), o.optInt("publisherId"),
                                o.optString("publisher"), o.optInt("categoryId"), o.optString("categoryName"), o.optString("author")));
                    }
                    // The table is written in one batch, and only when at least one entry was
                    // parsed.
                    if (!infos.isEmpty()) DBAdapter.getInstance().batchExtraTable(infos);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
        // The ids are appended to the URL exactly as passed.
        channel.get2(URL.appendURLParam(URL.URL_BOOK_EXTRA_INFO + bookIds));
    }

    // ---------------- 账号 ----------------

    public static void setSwitchUser(boolean switchUser) {
        // Switching the user also sets the account-changed flag, and setSwitchUser(false) clears
        // it again.
        sSwitchUser = switchUser;
        accountStatusChange(switchUser);
    }

    public static void accountStatusChange(boolean changed) {
        sAccountChanged = changed;
    }

    public static boolean isChangeAccount() {
        return sAccountChanged;
    }

    // ---------------- 启动 ----------------

    /** 欢迎页初始化: 配置, 皮肤, 内置书 */
    public static void initAPPOnWelcome() {
        // getInstance is called only to make the configuration manager exist before the skin and
        // the books need it.
        ConfigMgr.getInstance();
        // The skin is created once; later calls keep the existing theme.
        if (mITheme == null) {
            mITheme = new SkinTheme(ITheme.DEFAULT_SKIN_NAME, sAppContext);
        }
        // 内置书: 书架 onCreate 前同步配置并放上书架 (它据此决定是否打开第一本), 复制封面模板
        InternalBookManager.getInstance().syncInternalBooks();
        InternalBookManager.getInstance().addBooksToShelf();
        InternalBookManager.getInstance().copyCoverFiles();
        // This is set last, so isInited becomes true only after the built-in books are ready.
        sInited = true;
    }

    /** 后台线程的其余初始化 */
    public static void initOnThread() {
        initFont();
        // 有声下载管理: 迁入旧版本的下载, 恢复未完成的任务
        BatchDownloaderManager.instance().init();
    }

    public static void initFont() {
        // Called only to create the font manager early, on the calling thread.
        FontManager.getInstance();
    }

    /** The application context whose receiver of new ad schedules is registered (once an application). */
    private static Context sAdScheduleContext;

    /**
     * 第三方广告 SDK, 与自研广告: 宿主支持的平台、广告类型、广告位与 app_id (AdConfig), 请求的签名;
     * 载入缓存的排期, 向服务器刷新排期, 下载排期里广告的资源. 刷新回的排期存下后 (AdService 的广播)
     * 即载入并下载其资源, 下次开屏就能展示.
     */
    public static void initAdManager() {
        AdManager.init();
        com.torbedor.ad.AdManager ads = com.torbedor.ad.AdManager.getInstance();
        ads.setAppId(AdConfig.APPID);
        ads.setPlatforms(AdConfig.SUPPORT_AD_PLATFORM);
        ads.setAdTypes(AdConfig.SUPPORT_AD_TYPE);
        ads.setPositions(AdConfig.SUPPORT_AD_PLACEMENT_POSITION);
        ads.setListener(new AdSigner() {
            @Override
            public String sign(String content) {
                // The signature of each ad request is the Security.hash of its content.
                return Security.hash(content);
            }
        });
        if (sAdScheduleContext != sAppContext) {
            sAdScheduleContext = sAppContext;
            sAppContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The stored schedule is reloaded, and its resources are downloaded only if
                    // the load returned true.
                    if (com.torbedor.ad.AdManager.getInstance().loadSchedule(context)) {
                        com.torbedor.ad.AdManager.getInstance().startResourceDownloads(context);
                    }
                }
            }, new IntentFilter("com.torbedor.ad.schedule.updated"));
        }
        // The cached schedule is loaded first so ads can show at once. The server refresh comes
        // next, and the broadcast above handles its result, then the downloads for the cached
        // schedule start.
        ads.loadSchedule(sAppContext);
        ads.updateSchedule(sAppContext);
        ads.startResourceDownloads(sAppContext);
    }

    /** 第三方开屏广告是否打开 (不看时段) */
    public static boolean enableThirdAdNotConsideringTime() {
        return AdManager.sEnableThirdAd;
    }

    /** 当前是否在任务允许的第三方广告时段内 */
    public static boolean isInThirdTime() {
        return AdManager.sIsAllowThirdAdByTask;
    }

    /** Android N 起清单里的网络变化广播不再生效, 要动态注册 */
    public static void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        // The receiver is registered only on API 24 and above; older versions rely on the manifest
        // entry.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            context.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    // ---------------- 应用锁 ----------------

    /** 锁屏后打开应用锁界面 */
    public static void addAppLockScreenRunnable() {
        // Removing the old runnable first keeps at most one pending.
        removeAppLockRunnable();
        sAppLockRunnable = new Runnable() {
            @Override
            public void run() {
                // The conditions are checked when the runnable runs: the app lock must be enabled,
                // an Activity must exist, and the lock page must not already be in front, so the
                // lock screen is never stacked twice.
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && sCurrActivity != null
                        && !sAppLockPageFront) {
                    startActivity(new Intent(sCurrActivity, AppLockActivity.class));
                }
            }
        };
        // This posts rather than runs, so the check happens on a later pass of the main loop even
        // when called from the main thread.
        sMainHandler.post(sAppLockRunnable);
    }

    public static void removeAppLockRunnable() {
        if (sAppLockRunnable != null) {
            sMainHandler.removeCallbacks(sAppLockRunnable);
            sAppLockRunnable = null;
        }
    }

    // ---------------- WebView ----------------

    private static WebView sTimerWebView;

    private static WebView timerWebView() {
        // One hidden WebView is created lazily on first use. WebView timers are process-wide, so
        // pausing through it pauses every WebView in the app.
        if (sTimerWebView == null) sTimerWebView = new WebView(sAppContext);
        return sTimerWebView;
    }

    public static void pauseWebViewTimers() {
        timerWebView().pauseTimers();
    }

    public static void resumeWebViewTimers() {
        timerWebView().resumeTimers();
    }

    /** 已销毁的 Fragment: 记入日志以便查泄漏 */
    public static void watch(Object destroyed) {
        // This only writes a debug log line; the object is not held.
        LOG.D("APP", "destroyed: " + destroyed);
    }

    // ---------------- 退出 ----------------

    /** 退出应用: 书架收到 isExit 后关掉自己和它上面的页面, 再结束进程 (killProcessWhenExit) */
    public static void onAppExit() {
        clearOnExit();
        // The exit runs after the shared state is cleared. CLEAR_TOP with SINGLE_TOP delivers the
        // intent to the existing shelf and closes the pages above it.
        Intent exit = new Intent(sAppContext, ActivityBookShelf.class).putExtra("isExit", true);
        exit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sAppContext.startActivity(exit);
    }

    public static void killProcessWhenExit() {
        clearOnExit();
        // State is cleared first, then the process kills itself, so no code after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void clearOnExit() {
        // The loader, the current book and the Activity references are all reset, so nothing in
        // this class points at a closed screen.
        VolleyLoader.getInstance().onAppExit();
        clearBookStatus();
        sCurrActivity = null;
        welcomeActivity = null;
    }
}
