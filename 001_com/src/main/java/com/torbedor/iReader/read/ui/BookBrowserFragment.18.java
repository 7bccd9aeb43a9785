package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fetcher.BookInitFetcher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import app.readorder.OrderDispatcher;
import app.report.openbook.OpenBookUploader;
import app.report.openbook.ReportFileChecker;
import observer.Observable2;
import observer.Observer2;
import vip.VipTipsInfo;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public static boolean sGlobalFlag;
    public static final String DICT = "dict";

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BaseBook book;
    public String bookPath2;
    public MotionEvent lastMotionEvent = null;

    private boolean mNeedRefresh = true;
    private ReadDuration taskManager;
    private FrameLayout contentFrame;
    private KnowledgeFloatView knowledgeFloatView;
    private AnnotationHelper adHelper;
    private IAdView mTopAdView;
    private boolean isFinishedFlag;
    private boolean mPendingFlag;
    private boolean mFlagO;
    private boolean isDestroyed;
    private int currentChapterIndex;
    private ReadMenu_Bar readMenuBar;
    private BookPresenter chapterPopup;
    private VIPBookToastView vipToastView;
    private DictPlugin dictPlugin;
    private Activity_BookBrowser_TXT txtActivity;
    private View rootView;
    private IReadWidget readWidget;
    private Rect clipRect;
    private Time mTime = new Time();

    public String getChapterEndTag() {
        // Free mode wins over the book ID. Book ID "0" gives the local-book tag, any other
        // non-empty ID gives the regular tag, and an empty ID gives "".
        if(FreeControl.getInstance().isCurrentFreeMode()) {
            return "VIDEO_CHAPTEREND_FREE";
        }
        if(!StringUtil.isEmpty(getBookId2())) {
            return !"0".equals(getBookId2()) ? "VIDEO_CHAPTEREND" : "LOCALBOOK_CHAPTEREND";
        }
        return "";
    }

    public static boolean sFlagC = false;

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String LOCATION_KEY = "location";
        static final String BEFORE_CLOSE_KEY = "before_close";
    }

    /** 想法变化时，若当前章节在变化列表中则重新应用排版配置 */
    private static class IdeaChangeCallback implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeCallback(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaChanged(boolean changed, ArrayList<Integer> chapters) {
            // The weak reference lets the fragment be collected while the idea listener is still
            // registered. Layout is reapplied only if the changed chapters include lastPageIndex,
            // and chapters must not be null.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                if (chapters.contains(fragmentRef.get().lastPageIndex)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefreshPage();
                }
            }
        }
    }


    private final void showNoteTip(final JNIMessageStrs tipInfo, Rect highlightRect) {
        adHelper = new AnnotationHelper(getActivity(), contentFrame, book);
        adHelper.setListener(new AnnotationHelper.Listener() {

            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                // The helper clears its own reference when dismissed, so a non-null adHelper means
                // a note tip is showing.
                adHelper = null;
            }
        });
        adHelper.show(tipInfo.str1);
    }

    private final void showChapterToast(final JNIMessageStrs tipInfo, Rect highlightRect) {
        // Any open read popup is dismissed first so only one chapter popup is on screen.
        dismissReadPopup();
        chapterPopup = new BookPresenter(getActivity(), book, contentFrame, highlightRect);
        chapterPopup.setListener(new PresenterListener() {

            @Override
            public void onDismiss() {
                // The popup clears its own reference on dismiss. The reading pendant hidden while
                // it is shown is restored here.
                chapterPopup = null;
                if (readWidget != null) {
                    readWidget.showReadingPendantView();
                }
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {
            }
        });
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        chapterPopup.show(tipInfo.str1);
    }

    private final void showSummaryTip(JNIMessageStrs tipInfo, Rect highlightRect) {
        // A null tip is ignored here, while the other tip methods read str1 without a null check.
        if (tipInfo == null) {
            return;
        }
        showTaggingView(tipInfo.str1, highlightRect, null);
    }


    private final void showHighlightTip(JNIMessageStrs tipInfo, Rect highlightRect) {
        showTaggingBubble(tipInfo.str1, highlightRect);
    }


    private void showFeeDialog(String biEvent) {
        if (mPresenter != null) {
            mPresenter.loadFeeInfo(biEvent);
        }
    }

    private void loadBookRecommend(String mBookId) {
        if(mPresenter!= null && getHandler()!= null) {
            mPresenter.loadDiscountInfo(mBookId, new BookInitFetcher.BookInitCallback() {
                @Override
                public void onSuccess(final VipTipsInfo info) {
                    // The toast is shown 500 ms after the discount info arrives. It is skipped if
                    // the fragment was destroyed in between, and shown only when both title and
                    // description are non-empty.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isDestroyed) {
                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(info!= null && info.vipTips!= null  && !TextUtils.isEmpty(info.vipTips.title) && !TextUtils.isEmpty(info.vipTips.desc)) {
                                            vipToastView.showToast(info.vipTips.title,info.vipTips.desc);
                                        }
                                    }
                                });
                            }
                        }
                    },500);
                }

                @Override
                public void onFail() {
                    // A failed discount request is only logged; no toast is shown.
                    Log.v("DevLog", "网络异常");
                }
            });
        }
    }

    private void initVipToastView() {
        vipToastView = new VIPBookToastView(getActivity());
        // The toast is 226 by 40 dp, centred horizontally, and starts hidden. rootView must be a
        // ViewGroup for the add to succeed.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Util.dipToPixel(getActivity(), 226), Util.dipToPixel(getActivity(),40));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        vipToastView.setLayoutParams(params);
        vipToastView.setVisibility(View.GONE);
        ((ViewGroup) rootView).addView(vipToastView);
    }

    /**
     * 当前请求下载的章节序号
     */
    private int currentChapterId;

    private float fontScale;
    private int fontSizeLevel = 1;

    private boolean isChapterLoadCancelled = false;   //epub拉取章节点击取消标志

    private final void turnChapterByTurn(int chapterID, int chapterIndex) {
        loadChapterWithDrm(chapterID, chapterIndex, false);
    }

    private final void turnChapterByScroll(int chapterID, int chapterIndex) {
        loadChapterWithDrm(chapterID, chapterIndex, true);
    }

    private final void onTurnChapterByTurn(int chapterID, int chapterIndex) {
        if (isSpecialBookType()) {
            onTurnSerializedEpubChapter(chapterID, chapterIndex);
        } else {
            String cpath = PATH.getChapPathName(chapterID, chapterIndex);
            if (FILE.isExist(cpath)) {
                ZLError error = new ZLError();
                boolean result = layoutCore.appendChap(cpath, book.getBookItem().mType, error);

                // The engine is notified of the append result whether it succeeded or not; it
                // relies on this to resume.
                layoutCore.notifyDownLoadChapFinish(result);

                // 章节追加失败时上报日志
                if (ReportFileChecker.isReportableFile(bookPath2) && !result && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();

                    map.put("book_id", getBookIdString());
                    map.put("bookPath", bookPath2);
                    map.put("chapPath", FILE.isExist(cpath + ".error") ? (cpath + ".error") : cpath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));

                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }

                return;
            }

            // This stores the chapter index, not the chapter ID, as the pending download.
            currentChapterId = chapterIndex;
            // Any queued task for the same path is dropped before a new download is requested for
            // it.
            ChapDownloadManager.getInstance().removeTask(cpath);
            ChapDownloadManager.getInstance().downloadChapter(chapterID, chapterIndex, 0);

            // CancelListener casts its data to String and removes that task. The path passed here
            // must therefore be the download path.
            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelListener(), cpath);
        }
    }

    private final void onTurnChapterByScroll(int chapterID, int chapterIndex) {
        LOG.E("LOG", "CHapID:" + chapterIndex);

        if (isSpecialBookType()) {
            onTurnSerializedEpubChapter(chapterID, chapterIndex);
        } else {
            String cpath = PATH.getChapPathName(chapterID, chapterIndex);
            if (FILE.isExist(cpath)) {
                ZLError error = new ZLError();
                boolean result = layoutCore.appendChap(cpath, book.getBookItem().mType, error);

                layoutCore.notifyDownLoadChapFinish(result);

                // 章节追加失败时上报日志
                if (ReportFileChecker.isReportableFile(bookPath2) && !result && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();

                    map.put("book_id", getBookIdString());
                    map.put("bookPath", bookPath2);
                    map.put("chapPath", FILE.isExist(cpath + ".error") ? (cpath + ".error") : cpath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));

                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }

                return;
            }
            // With no network (type -1), scrolling fails at once: auto scroll stops and the engine
            // is told the chapter failed. The by-turn variant makes no such check.
            if(Device.getNetType() == -1){
                APP.showToast(R.string.chapter_accept_fail);
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
                return;
            }
            currentChapterId = chapterIndex;
            // The download mode is set to 1 only for scroll and TTS chapter turns, before the
            // download is queued.
            ChapDownloadManager.getInstance().setDownloadMode(chapterID, 1);
            ChapDownloadManager.getInstance().removeTask(cpath);
            String path = ChapDownloadManager.getInstance().downloadChapter(chapterID, chapterIndex, 0);

            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelListener(), path);
        }
    }

    private final void onTurnChapterByTts(int chapterID, int chapterIndex) {

        LOG.E("LOG", "CHapID:" + chapterIndex);

        if (isSpecialBookType()) {
            onTurnSerializedEpubChapter(chapterID, chapterIndex);
        } else {
            String cpath = PATH.getChapPathName(chapterID, chapterIndex);
            if (FILE.isExist(cpath)) {
                ZLError error = new ZLError();
                boolean result = layoutCore.appendChap(cpath, book.getBookItem().mType, error);

                layoutCore.notifyDownLoadChapFinish(result);

                // 章节追加失败时上报日志
                if (ReportFileChecker.isReportableFile(bookPath2) && !result && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();

                    map.put("book_id", getBookIdString());
                    map.put("bookPath", bookPath2);
                    map.put("chapPath", FILE.isExist(cpath + ".error") ? (cpath + ".error") : cpath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));

                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }

                return;
            }
            // With no network, TTS reading is paused and no download is started.
            if(Device.getNetType() == -1){
                APP.showToast(R.string.chapter_accept_fail);
                ttsController.pause();
                return;
            }


            currentChapterId = chapterIndex;
            ChapDownloadManager.getInstance().setDownloadMode(chapterID, 1);
            ChapDownloadManager.getInstance().removeTask(cpath);
            String path = ChapDownloadManager.getInstance().downloadChapter(chapterID, chapterIndex, 0);

            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelListener(), path);
        }
    }

    private boolean isBookOpening;
    private String drmErrorRemark;

    private int lastPageIndex = -1;
    private int mPendingChapterIndex = -1;
    private int lastPageIndex2 = -1;

    /**
     * 连载epub书籍的章节拉取逻辑。
     */
    private void onTurnSerializedEpubChapter(int dChapID, int dChapIndex) {
        final int chapID = dChapID;
        // The serialized EPUB flow works one index above the one the engine passes: an engine
        // index of 4 looks up, requests and reloads chapter 5. Every use below relies on this
        // shifted value.
        final int chapIndex = dChapIndex + 1;

        if (FILE.isExist(PATH.getSerializedEpubChapPathName(chapID, chapIndex))) {
            // With isBookOpening false, only the screen status is refreshed. Otherwise the chapter
            // goes to onChapterDownloadFinished and its fee page is reloaded.
            if (!isBookOpening) {
                refreshScreenStatus();
            } else {
                drmErrorRemark = "onSerializedEpubJNITurnChap.isExist";
                onChapterDownloadFinished(chapID, chapIndex, false);
                reloadChapterFeeHtml(chapIndex);
            }
        } else {        //章节不存在时拉取该章
            OpenBookUploader.getInstance().clearLog();
            OpenBookUploader.getInstance().appendLog("chapFee,onSerializedEpubJNITurnChap,bookId=" + chapID + ",chapter=" + chapIndex);

            // lastPageIndex2 holds the chapter whose fee request is pending. It goes back to -1
            // when the request reports back or the user cancels.
            lastPageIndex2 = chapIndex;
            OrderDispatcher.getInstance().requestChapFee(chapID, chapIndex, new Observer2() {
                @Override
                public void update(Observable2 observable, boolean taskFinish, Object data) {
                    lastPageIndex2 = -1;
                    APP.hideProgressDialog();
                    // A finished task only counts as success if the chapter file now exists. A
                    // task that finishes without producing the file takes the failure path.
                    boolean result = taskFinish;
                    if (taskFinish) {
                        boolean isExist = FILE.isExist(PATH.getSerializedEpubChapPathName(chapID, chapIndex));
                        if (isExist) {
                            if (!isBookOpening) {
                                refreshScreenStatus();
                            } else {
                                drmErrorRemark = "onSerializedEpubJNITurnChap.chapFee";
                                onChapterDownloadFinished(chapID, chapIndex, false);
                                reloadChapterFeeHtml(chapIndex);
                            }
                        }

                        result = isExist;
                    }

                    if (!result) {
                        // On failure with isBookOpening false, an open failure (code 9) is
                        // recorded unless the user cancelled, and the fragment finishes either
                        // way. With it true, the engine is told the chapter failed so it stops
                        // waiting and auto scrolling.
                        if (!isBookOpening) {
                            if (!isChapterLoadCancelled) {
                                String msg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;

                                if (!taskFinish) {
                                    msg += ", data=" + (data == null ? "null" : data.toString());
                                }

                                setOpenFailResultWithMessage(9, null, msg + "::");
                            }

                            BookBrowserFragment.this.finish();
                        } else {
                            APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                        // The chapter list in an open menu is refreshed only after a failure.
                        if (readMenuBar != null && readMenuBar.isShown()) {
                            readMenuBar.refreshChapUI();
                        }
                    }
                }
            }, false);

            showProgressDialog(AccountStrings.LOADING_TIP, new OrderDispatcher.CancelListener() {
                @Override
                public void onCancel(Object data) {
                    // The flag is set before anything else so the failure branch in the fee
                    // callback, which checks it, records no open failure after a user cancel.
                    isChapterLoadCancelled = true;
                    super.onCancel(data);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                    lastPageIndex2 = -1;
                }
            }, null);
        }
    }

    class CancelListener implements APP.AppCancelCallback {
        @Override
        public void onCancel(Object data) {
            // data must be the String path given to showProgressDialog. A cancel removes that
            // download and releases the engine from waiting on it.
            ChapDownloadManager.getInstance().removeTask((String) data);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class CancelListener2 implements APP.AppCancelCallback {

        @Override
        public void onCancel(Object data) {
            // Cancelling here records open-fail code 2 and closes the whole activity, not just the
            // dialog.
            setOpenFailCode(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    public final void openDriftBottle(int chapterIndex) {
        book.onLayoutRefresh(chapterIndex);
    }

    public boolean mFlagB;
    private void setClipRect(int left, int top, int right, int bottom) {
        // One Rect is created on first use and then reused for every later clip.
        if (clipRect == null)
            clipRect = new Rect();
        clipRect.left = left;
        this.clipRect.top = top;
        this.clipRect.right = right;
        this.clipRect.bottom = bottom;
    }

    /** 高亮显示 */
    private BookHighLight highLight;

    private final void enableForceScreenOn() {
        txtActivity.mForceScreenOn = true;
        if (getHandler() != null) {
            // A pending screen-off runnable is removed before the screen is forced on, so it
            // cannot turn the screen off mid-read.
            getHandler().removeCallbacks(txtActivity.mOffScreenRunnable);
        }
        txtActivity.setScreenOn();
        hideAudioLayout();
    }

    /** 停止自动滚屏 */
    private final void stopAutoRead() {
        if (knowledgeFloatView != null) {
            knowledgeFloatView.setEnabled(true);
            knowledgeFloatView.e.setEnabled(true);
        }
        layoutCore.mIsAutoScrolling = false;
        txtActivity.mForceScreenOn = false;
        txtActivity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        txtActivity.offScreenOn();
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(0));
            // The logged value is 101 minus the scroll speed: speed 1 logs 100 and speed 100 logs
            // 1. Logging errors are swallowed so they never stop auto read from ending.
            map.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", map);
        } catch (Exception e) {
        }
        // The navigation bar is closed 300 ms later rather than immediately.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300);
        refreshAudioLayout(true);
    }

    /** 结束自动翻页 */
    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    private TtsController ttsController;

    private final void notifyTtsChapter(JNIMessageStrs JNIChapterInfo, int type, int chapLength) {
        ttsController.loadContent(JNIChapterInfo, type, chapLength);

    }

    /** 更新书籍ID后在后台同步书籍信息 */
    private final void updateBookId(int mBookID) {
        // An ID of 0 keeps the existing book ID. The sync still runs on a pool thread and is
        // skipped if the book is gone or the fragment is finishing.
        if (mBookID != 0) {
            book.getBookItem().mBookID = mBookID;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (book != null && !isFinishing()) {
                    book.syncBookInfo(false);
                }
            }
        });
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The reflected field is looked up once and cached. A false return means the field is
         * absent, and setButtonBrightness then does nothing.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = cls.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null)
                return;

            try {
                // Reflection errors are logged and the brightness is left unchanged.
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    private boolean isPaused;

    public String bookId = "";

}
