package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CatalogCache;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.ReadBottomAdBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import adapter.ChapterCataloguePanel;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import app.readorder.SerializedEpubDownloadTask;
import app.report.openbook.OpenBookUploader;
import app.report.openbook.ReportFileChecker;
import observer.Observable2;
import observer.Observer2;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean sFlagA;
    public static boolean sFlagC;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    private boolean mIsStarted;
    private String mBookName;
    private String mChapterName;
    private String pageKey;
    private boolean mIsFullScreen;
    private HighLighter highLighter;
    private TtsController ttsController;
    private ReadDownloadHelper mDownloadHelper;
    private UrlJumpHelper mUrlJumpHelper;
    private CountDownTimer mCountDownTimer;
    private JNINavigationCallback navigationCallback;
    private int mMenuState;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow absWindow;
    private boolean mHighlightShown;
    private int mTipCount;
    private IdeaManager ideaManager;
    private Relation relation;
    private ViewHighLight mHighLightView;
    private ChapterCataloguePanel mBookInfoProvider;
    private WindowCustomBackgroundTheme customBackgroundWindow;
    private AdController adController2;
    // 阅读引导层
    private GuideUI mGuideUI;
    private String mReFeeUrl;
    private BookSyncData mBookSyncData;
    private GalleryManager mGalleryManager;
    private boolean mHasWindowFocus;
    public boolean needReload;
    private IAdView mAdView;
    private IAdView mChapEndAdView;
    private ReadBottomAdView mReadBottomAdView;
    private ChapSerialBookManager mChapSerialBook;
    private boolean isBookOpening;
    private boolean mIsOpenFatal;
    private DictPlugin mDictPlugin;
    private float mBrightness;
    private int lastMode;
    private View rootView;
    private IReadWidget readWidget;// 阅读小工具容器
    private AbsWindow mMenuWindow;
    private ReadDuration mReadDuration;
    private IAdView mPatchAdView;
    private boolean batchOrderPending;
    private ReadBottomAdBean mReadBottomAdBean;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BaseBook book;
    public String bookPath2;
    public BookRecCard bookRecCard;
    private boolean mIsFirstResume;
    private boolean mIsPaused;
    private int currentChapterId;
    private float mLastY;
    private boolean mIsScrolling;
    private boolean mIsTouching;
    private Rect clipRect;
    private long mLastClickTime;
    /**
     * -1 means not yet measured. Layout code falls back to display metrics while this is 0 or
     * below.
     */
    private int mViewWidth = -1;
    private int mViewHeight = -1;
    public MotionEvent lastTouchEvent = null;
    private CatalogCache mCatalogCache = new CatalogCache();
    private boolean isFirstLayout = true;
    private boolean mIsAutoPaging = false;
    public String bookId = "";
    private ArrayMap<String, String> mExtraParams = new ArrayMap<>();
    private boolean mIsMultiWindow = false;
    private int mCurChapIndex = -1;
    private int mLastChapIndex = -1;
    private boolean isColorPanelOpen = false;
    private boolean isSearchActive = false;
    /**
     * -1 means no pending chapter. Order requests need a value of 1 or more.
     */
    private int mPendingChapter = -1;
    private int lastPageIndex2 = -1;
    boolean hasPendingRefresh = false;

    /**
     * The fragment is held weakly so a pending idea load does not keep a closed reader alive.
     * Layout is re-applied only when the loaded chapters include the one on screen.
     */
    private static class IdeaLoadCallback implements IdeaManager.OnIdeaLoadListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaLoadCallback(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaLoaded(boolean success, ArrayList<Integer> chapters) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                if (chapters.contains(fragmentRef.get().mCurChapIndex)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefreshPage();
                }
            }
        }
    }

    class ParamKey {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";

        ParamKey() {
        }
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness through reflection. The Field is cached
     * in a static, so lookup happens once per process after it succeeds.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        ButtonBrightnessHelper() {
        }

        /**
         * Returns true once the field is found. It returns false and logs when the class or field
         * is absent, and a later call retries the lookup.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null)
                return true;
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Reflection errors are logged
         * and the brightness is left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null)
                return;
            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Cancel handler for a chapter download dialog. The argument must be the String key returned
     * by ChapDownloadManager.download. After cancelling, the core is told the chapter failed so it
     * stops auto-scroll and stops waiting for the chapter.
     */
    class CancelListener implements APP.ProgressCancelListener {
        CancelListener() {
        }

        @Override
        public void onCancel(Object obj) {
            String key = (String) obj;
            ChapDownloadManager.getInstance().cancel(key);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }

    }

    /**
     * Cancel handler that gives up on the book entirely: it closes the book with reason 2 and
     * finishes the hosting activity.
     */
    class CancelListener2 implements APP.ProgressCancelListener {
        CancelListener2() {
        }

        @Override
        public void onCancel(Object obj) {
            closeBook(2);
            getActivity().finish();
        }

    }

    @Override
    public boolean handleMessage(Message m) {
        boolean handled = true;
        switch (m.what) {
            case 111:
                try {
                    if (isSpecialBookType()) {
                        // For special types the chapter counts as arrived only when the given path
                        // names an existing file. Otherwise the reader closes after opening, and
                        // during opening the core is told it failed.
                        String obj = (String) m.obj;
                        if (!StringUtil.isEmpty(obj) && FILE.isExist(obj))
                            layoutCore.notifyDownLoadChapFinish(true);
                        else {
                            if (!isBookOpening) {
                                reportOpenBookFail(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                                finish();
                            } else {
                                layoutCore.onStopAutoScroll();
                                layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    } else {
                        int chapId = PATH.getChapIDByChapPathName((String) m.obj);
                        // Only the chapter this fragment asked for is appended. Finish events for
                        // other chapters are ignored. Resetting currentChapterId to -1 before
                        // appending means a second finish event for the same chapter is ignored as
                        // well.
                        if (chapId != currentChapterId) {
                            break;
                        }
                        currentChapterId = -1;
                        String chapPathName = PATH.getChapPathName(book.getBookItem().mBookID,
                                chapId);
                        LOG.E("LOG", "append chap:" + chapPathName);
                        ZLError error = new ZLError();
                        boolean success = layoutCore.appendChap(chapPathName, book
                                .getBookItem().mType, error);
                        layoutCore.notifyDownLoadChapFinish(success);
                        if (ReportFileChecker.isReportableFile(bookPath2)) {
                            // Failures with error code 205 are not reported. Only files accepted
                            // by ReportFileChecker are reported at all.
                            if (!success && error.code != 205) {
                                ArrayMap<String, String> extres = new ArrayMap<String, String>();
                                extres.put("book_id", getBookIdString());
                                extres.put("bookPath", bookPath2);
                                // The ".error" sibling is reported instead of the chapter path
                                // when it exists.
                                String reportPath = FILE.isExist(chapPathName + ".error") ? (chapPathName + ".error") : chapPathName;
                                extres.put("chapPath", reportPath);
                                extres.put("scene_reason_code", String.valueOf(error.code));
                                extres.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                                extres.put("scene_reason", String.valueOf(4));
                                ReportManager.report(ReportField.OPEN_BOOK, extres);
                            }
                        }
                    }
                    // The fee page is reloaded with -1 on both branches. The catch block keeps a
                    // failure here from skipping hideProgressDialog below.
                    reloadChapterFeeHtml(-1);
                } catch (Exception e) {
                    LOG.e(e);
                }

                hideProgressDialog();
                break;
            case 112:
                // A failure for the chapter being waited on shows a toast and clears the wait.
                // Failures for other chapters post 118, which this handler does nothing with.
                // Either way the core is told the download failed so it stops waiting.
                if (PATH.getChapIDByChapPathName((String) m.obj) == currentChapterId) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    currentChapterId = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            case 113:
                showChapterList(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            case 117:
            case 118:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO) m.getData().getSerializable("downloadInfo");
                if (lastPageIndex2 > 0) {
                    // The expected file name ends with pageKey + "/c-" + index + ".zycp". With
                    // lastPageIndex2 = 3 the suffix is "/c-3.zycp". An index of 0 or below
                    // (default -1) skips the check.
                    String str = pageKey + "/c-" + lastPageIndex2 + ".zycp";
                    if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.filePathName)
                            && downloadInfo.filePathName.endsWith(str) && downloadInfo.fileTotalSize > 150000) {
                        if (downloadInfo.downloadStatus == 1
                                || downloadInfo.downloadStatus == 4) {
                            // Progress is shown in whole percent with integer division:
                            // fileCurrSize / (fileTotalSize / 100). For example, 50000 of 200000
                            // bytes gives 50000 / 2000 = 25%. The size check above means the
                            // divisor is always at least 1500, so it is never zero.
                            APP.showProgressDialog("正在读取图书 " + (downloadInfo.fileCurrSize / (downloadInfo.fileTotalSize / 100)) + "% ");
                        }
                    }
                }
                if (mDownloadHelper != null)
                    mDownloadHelper.update(downloadInfo.filePathName);
                break;
            }
            case 122:
                if (mDownloadHelper != null)
                    mDownloadHelper.refresh();
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) m.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (mDownloadHelper != null)
                    mDownloadHelper.update((String) m.obj);
                break;
            case 361:
                ChapDownloadManager.getInstance().download(m.arg1, m.arg2, 1);
                break;
            case 362: {
                // With no network the handler returns at once, and no download or progress dialog
                // is started.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int mBookID = book.getBookItem().mBookID;
                int chapId = (Integer) m.obj;
                PATH.getChapPathName(mBookID, chapId);
                currentChapterId = chapId;
                ChapDownloadManager.getInstance().prepare(mBookID, 1);
                // Any running download of the same chapter path is cancelled before a new one
                // starts, so only one download for that chapter is active.
                ChapDownloadManager.getInstance().cancel(PATH.getChapPathName(mBookID, chapId));
                String key = ChapDownloadManager.getInstance().download(mBookID, chapId, 0);
                // The download key goes to the dialog as the cancel argument. CancelListener casts
                // it back to String to cancel exactly this download.
                showProgressDialog(
                        APP.getString(R.string.tip_book_chap_loading), new CancelListener(), key);
                break;
            }
            case 363:
                break;
            case 405:
                hideProgressDialog();
                if (isSpecialBookType()) {
                    // For special book types the fragment stays open while the book is still
                    // opening, so the open can go on. Otherwise the reader is closed.
                    if (isBookOpening) {
                        break;
                    }
                }
                finish();
                break;
            case 406:
                hideProgressDialog();
                if (isSpecialBookType()) {
                    if (isBookOpening) {
                        break;
                    }
                }
                finish();
                break;
            case 410:
                book.openBookAsync();
                break;
            case 411:
                if (layoutCore.getLashAdTypeCur() == -1) {
                    layoutCore.reloadChapterPatchItem(false);
                    scheduleRefreshPage();
                }
                break;
            case 450:
                break;
            case 451: {// 阅读时间提醒
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    intent.putExtra("bname", book.getBookItem().mName);
                    intent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(intent);
                getHandler().removeMessages(451);
                long millis = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (millis > 0L) {
                    // mRestMindTime is in minutes and is turned into milliseconds: 30 becomes 30 ×
                    // 60000 = 1800000 ms. Pending reminders are removed first, so at most one is
                    // queued. A value of 0 or less stops the repeat.
                    getHandler().sendEmptyMessageDelayed(451, (millis * 60000L));
                }
                break;
            }
            case 2000:
                // Without selection points the handler returns at once, and no menu is shown.
                if (m.obj == null) {
                    return true;
                }
                showSelectionMenu((TwoPointF) m.obj, false, false);
                break;
            case 2001: {
                // Only line selection mode adds a highlight. Every mode clears the selection.
                if (m.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    // When no color is saved, the default -36352 is used. Failures while adding
                    // are logged and the selection is still cleared.
                    try {
                        book.addHighlight((String) null, color);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                clearSelection();
            }
            break;
            case 7007:
                // Points are passed on only when obj is a TwoPointF.
                if (mHighLightView != null && m.obj != null && m.obj instanceof TwoPointF) {
                    mHighLightView.setPoints((TwoPointF) m.obj, m.arg1);
                }
                break;
            case 7008:
                if (mHighLightView != null) {
                    mHighLightView.invalidate();
                }
                break;
            case 7009:
                logVisibility(m.arg1 == 1);
                break;
            case 8000:
                addHighLightView();
                break;
            case 8001:
                removeHighLightView();
                break;
            case 10101:
                onStateChanged((String) m.obj, false, true);
                break;
            case 10102:
                onStateChanged((String) m.obj, true, false);
                break;
            case 90001:
                showChapterReturnTip();
                break;
            case 90002:
                showCloudAlertDialog();
                break;
            case 90003:
                showReadMenu(false);
                break;
            case 90004:
                try {
                    refreshScreenStatus();
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90005:
                showReadMenu(true);
                break;
            case 90006:
                showReadSetting();
                break;
            case 90007:
                showChapterWindow(false);
                break;
            case 90008:
                showChapterWindow(true);
                break;
            case 90009:
                if (!isBookOpening && lastMode > 2) {
                    reportOpenBookFail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                onTurnChapterByTurn(m.arg1, m.arg2);
                break;
            case 90010:
                onTurnChapterByScroll(m.arg1, m.arg2);
                break;
            case 90012:
            case 90013:
                onMenuClick(m.arg1);
                break;
            case 90014:
                stopAutoScroll();
                break;
            case 90016:
                if (!isSpecialBookType()) {
                    showDictBubble(m.arg1);
                }
                break;
            case 90017:
                enableForceScreenOn();
                break;
            case 90018:
                stopAutoRead();
                break;
            case 90019:
                adjustScrollSpeed(-1);
                break;
            case 90020:
                adjustScrollSpeed(1);
                break;
            case 90022:
                hideReadMenu();
                break;
            case 90023:
                // arg2 == -5 marks a graph keyword hit. Every other value is treated as a
                // highlight.
                if (m.arg2 == -5)
                    onGraphKeywordClick(m.arg1);
                else
                    onHighLightClick(m.arg1);
                break;
            case 90024:
                // The core gives 0-based chapter indexes and this call takes them one higher.
                // Index 4 becomes 5. Without message ints the current chapter index is used.
                onLineTypeChange(m.arg1, m.arg2, (m.obj != null ? ((JNIMessageInts) m.obj).x : layoutCore.getChapIndexCur()) + 1, clipRect);
                break;
            case 90025:
                showSummaryTip((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90026:
                onJNIMessage((JNIMessageStrs) m.obj);
                break;
            case 90028:
                showNoteTip((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90029:
                showChapterToast((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90030:
                showImageAd((JNIMessageStrs) m.obj, m.arg1, clipRect, false);
                break;
            case 90031:
                showImageAd((JNIMessageStrs) m.obj, m.arg1, clipRect, true);
                break;
            case 90032:
                onLayoutMessage((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90034:
                onPageDivideChange(m.arg1);
                break;
            case 90035:
                onPageDivideEnd();
                break;
            case 90036: {
                JNIMessageInts ints = (JNIMessageInts) m.obj;
                setClipRect(m.arg1, m.arg2, ints.x, ints.y);
                break;
            }
            case 90037:
                try {
                    dismissReadPopup();
                    if (!canShowAudio()) {
                        hideAudioLayout();
                    }
                    onReadNavigationSuccess(m.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        // The reset button is enabled when the current position differs from the
                        // saved location tag.
                        readMenuBar.setResetButtonStatus(!book.getPosition().equals(book.getLocationTag()));
                    }
                    if (readWidget != null) {
                        readWidget.onPaging();
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90038:
                showLongPressTip();
                break;
            case 90039:
            case 90040:
                break;
            case 90041:
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                // Before the TTS window is dismissed, its timeout is reset to 0, but only when the
                // window under that id is a WindowReadTTS.
                if (mControl.isShowing(900000004)) {
                    AbsWindow absWindow = mControl.getWindow(900000004);
                    if (absWindow != null && absWindow instanceof WindowReadTTS) {
                        ((WindowReadTTS) absWindow).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.prevChapter();
                break;
            case 90044:
                ttsController.nextChapter();
                break;
            case 90045:
                ttsController.setNotifyState(false);
                ttsController.resume();
                ttsController.setNotifyState(true);
                break;
            case 90046:
                ttsController.pause();
                break;
            case 90047:
                ttsController.cancel(true);
                break;
            case 90048:
                showNotePopup((JNIMessageStrs) m.obj, m.arg1, m.arg2);
                break;
            case 90049:
                if (mGuideUI != null && mGuideUI.isShowing())
                    mGuideUI.dismiss();
                // This toggles the window: it is dismissed if showing and opened otherwise. Any
                // guide layer is closed first.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000004);
                } else {
                    showTtsWindow(0);
                }
                break;
            case 90050:
                turnToUrlByGraphCallback(m.arg1, m.arg2);
                break;
            case 90052:
                if (mGalleryManager != null) {
                    mGalleryManager.show(clipRect, 2, m.arg2, m.arg1, true);
                }
                break;
            case 90053:
                if (mGalleryManager != null) {
                    mGalleryManager.show(clipRect, 1, m.arg2, m.arg1, false);
                }
                break;
            case 90054:
                if (mGalleryManager != null) {
                    mGalleryManager.show(clipRect, 2, m.arg2, m.arg1, false);
                }
                break;
            case 90055:
                onAdClicked((JNIMessageStrs) m.obj, m.arg1, m.arg2);
                break;
            case 90056:
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + m.arg1 + ",chapter=" + (isSpecialBookType() ? (m.arg2 + 1) : -9527));
                // Special book types pass the next chapter (arg2 + 1). Other types pass the fixed
                // value -9527. The log line above uses the same expression, so it shows exactly
                // what was passed.
                turnChapterByTurn(m.arg1, isSpecialBookType() ? (m.arg2 + 1) : -9527);
                break;
            case 90057:
                hideProgressDialog();
                requestDrmTimeStamp();
                break;
            case 90058:
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + m.arg1 + ",chapter=" + (isSpecialBookType() ? (m.arg2 + 1) : -9527));
                // Same chapter rule as the token request above: arg2 + 1 for special types, -9527
                // otherwise.
                turnChapterByScroll(m.arg1, isSpecialBookType() ? (m.arg2 + 1) : -9527);
                break;
            case 90059:
                dismissReadPopup();
                // The chapter-start ad reacts only on API 14 and up, and never on a fee page or a
                // temporary chapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && adController2 != null && !layoutCore.isHtmlFeePageCur() && !layoutCore.isTempChapterCur()) {
                    if (mGalleryManager != null)
                        mGalleryManager.hide();
                    adController2.onChapStartAdClick(m.arg1, m.arg2, mBrightness);
                }
                break;
            case 90060:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && adController2 != null) {
                    adController2.onAdDownloaded(m.arg1);
                }
                break;
            case 90062: {
                JNIMessageStrs objTemp = (JNIMessageStrs) m.obj;
                // Each key and value from the core is kept in mExtraParams. A repeated key
                // replaces the earlier value.
                if (objTemp != null) {
                    mExtraParams.put(objTemp.str1, objTemp.str2);
                }
                break;
            }
            case 90064:
                showHighlightTip((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90065:
                showTextPopup((JNIMessageStrs) m.obj, m.arg1, m.arg2);
                break;
            case 90066: {
                ConfigMgr instance = ConfigMgr.getInstance();
                instance.load();
                RenderConfig config = instance.getReadConfig().buildRenderConfig();
                // The idea button is centred horizontally in the measured view. With width 1080
                // and a button width of 120, left = (1080 - 120) / 2 = 480 and right = 600.
                // mViewWidth and mViewHeight stay -1 until measured, and then the display size is
                // used.
                float left = (mViewWidth <= 0
                        ? DeviceInfor.DisplayWidth(getActivity())
                        : mViewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                // Without a measured height, the bottom is the display height, minus the status
                // bar when the system bar is shown.
                float bottom = mViewHeight <= 0
                        ? DeviceInfor.DisplayHeight(getActivity())
                        - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0)
                        : mViewHeight;
                // The rectangle covers exactly the info bar strip at the bottom of the page.
                float top = bottom - config.getInfoBarHeight();
                showIdeaView(new Rect((int) left, (int) top, (int) right, (int) bottom), false,
                        layoutCore.getChapIndexCur() + 1, 0, 0);
                break;
            }
            case 90067: {
                final int bookId = m.arg1, typeId = m.arg2;
                final String urlPathName = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
                final String publicResPathName = PATH.getSerializedEpubResPathName(bookId, 0);
                try {
                    SerializedEpubDownloadTask resPublicTask = new SerializedEpubDownloadTask(bookId, urlPathName, publicResPathName);
                    ReadOrderManager.getInstance().start(resPublicTask, new Observer2() {
                        @Override
                        public void update(Observable2 task, boolean taskFinish, Object data) {
                            APP.hideProgressDialog();
                            boolean downloadOK;
                            String res_pathname_latest = "", rename_log = "";
                            if (taskFinish) {
                                // 已有公共资源且新文件不存在时直接刷新
                                if (!BookBrowserFragment.this.isBookOpening && !FILE.isExist(publicResPathName)
                                        && SerializedEpubHelper.hasPubRes(bookId)) {
                                    BookBrowserFragment.this.refreshScreenStatus();
                                    return;
                                }
                                // The version is read from the downloaded file, which is then
                                // moved to the path for that version. An existing target also
                                // counts as success, so a failed rename over a file already in
                                // place is not treated as an error.
                                int versionCur = core.getSerialEpubPubResVersion(publicResPathName);
                                res_pathname_latest = PATH.getSerializedEpubResPathName(bookId, versionCur);
                                rename_log = BookBrowserFragment.this.buildRenameLog(publicResPathName, res_pathname_latest, true);
                                downloadOK = FILE.rename(publicResPathName, res_pathname_latest) || FILE.isExist(res_pathname_latest);
                                if (downloadOK) {
                                    // Once the book is open, only the screen is refreshed. During
                                    // opening, the core is told the resource arrived so the open
                                    // goes on.
                                    if (!BookBrowserFragment.this.isBookOpening) {
                                        BookBrowserFragment.this.refreshScreenStatus();
                                    } else {
                                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                    }
                                }
                            } else {
                                downloadOK = false;
                            }
                            // Failure after opening is reported with the task state and finishes
                            // the reader. During opening, the core is only told the download
                            // failed.
                            if (!downloadOK) {
                                if (!BookBrowserFragment.this.isBookOpening) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=").append(taskFinish);
                                    if (!taskFinish) {
                                        builder.append(" ; data=").append(data == null ? "null" : data.toString());
                                    } else {
                                        builder.append(" ； ").append(Util.testWriteFile())
                                                .append(" ； ").append(rename_log)
                                                .append(" ； ").append(BookBrowserFragment.this.buildRenameLog(publicResPathName, res_pathname_latest, false));
                                    }
                                    BookBrowserFragment.this.reportOpenBookFail(9, null, builder.append("::").toString());
                                    BookBrowserFragment.this.finish();
                                } else {
                                    BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                    // The core jumps only when TTS stopped in a different chapter.
                    if (book.getCurChapIndex() != m.arg1)
                        layoutCore.onGotoChap(m.arg1);
                }
                break;
            case 90070:
                hideReadMenu();
                // A page turn happens only when the book's current chapter differs from arg1.
                if (book.getCurChapIndex() != m.arg1)
                    layoutCore.onNextPage(0, 0);
                break;
            case 90071:
                if (m.obj != null && book != null && !book.isClosed()) {
                    ReadOrder info = (ReadOrder) m.obj;
                    if (info != null && info.downloadInfo != null && info.downloadInfo.bookId == book.getBookItem().mBookID) {
                        // The cache key is the book id and chapter id joined as text: book 123,
                        // chapter 45 gives "12345".
                        String cacheKey = String.valueOf(info.downloadInfo.bookId) + info.downloadInfo.chapterId;
                        ReadOrder downloadInfoTemp = ReadFeePresenter.orderCache.get(cacheKey);
                        if (downloadInfoTemp != null) {
                            ReadFeePresenter.orderCache.remove(downloadInfoTemp);
                            // An earlier preview is carried over unless it is empty or the
                            // load-error marker. This keeps a failed fetch from replacing the text
                            // of a new order.
                            if (!TextUtils.isEmpty(downloadInfoTemp.mPreReadValue) && !"fee_preview_load_error".equals(downloadInfoTemp.mPreReadValue)) {
                                info.mPreReadValue = downloadInfoTemp.mPreReadValue;
                            }
                            if (info.mFeePreInfo != null && downloadInfoTemp.mFeePreInfo != null) {
                                info.mFeePreInfo.mAutoBuySwitch = downloadInfoTemp.mFeePreInfo.mAutoBuySwitch;
                            }
                        }
                        ReadFeePresenter.orderCache.put(String.valueOf(info.downloadInfo.bookId) + info.downloadInfo.chapterId, info);
                        // Only chapters with a price above zero change the fee page. When the mode
                        // is still 0, the page is reloaded with -2 before the mode is set from the
                        // order's fee unit.
                        if (info.downloadInfo != null && info.chargingInfo != null && info.chargingInfo.price > 0.0F) {
                            if (mPresenter.mode == 0) {
                                reloadChapterFeeHtml(-2);
                            }
                            mPresenter.mode = info.downloadInfo.feeUnit;
                            // With no preview text, the fee page is drawn at once if the chapter
                            // has no preview URL. Otherwise the preview is requested and the page
                            // waits for it.
                            if (TextUtils.isEmpty(info.mPreReadValue)) {//无试读
                                if (TextUtils.isEmpty(info.downloadInfo.chapterPreReadUrl)) {//无试读
                                    mPresenter.mShowPreview = false;
                                    reloadChapterFeeHtml(info.downloadInfo.chapterId);
                                } else {
                                    mPresenter.mShowPreview = true;
                                    mPresenter.requestPreRead(String.valueOf(info.downloadInfo.bookId), info);//显示试读
                                }
                            } else {
                                // With preview text already present, the fee page is redrawn only
                                // when the shown content would change. That means no cached
                                // buttons, a changed amount or price, a different button count, a
                                // change in either of the first two button names, an ad added or
                                // removed, or a changed ad name. Any exception during the
                                // comparison forces a redraw.
                                boolean reload = false;
                                try {
                                    if (downloadInfoTemp == null || downloadInfoTemp.mFeePreInfo == null || downloadInfoTemp.mFeePreInfo.mFeeButtons == null) {
                                        reload = true;
                                    } else if (info.mFeePreInfo != null && info.mFeePreInfo.mFeeButtons != null) {
                                        if (!TextUtils.isEmpty(info.mFeePreInfo.mAmount) && !info.mFeePreInfo.mAmount.equals(downloadInfoTemp.mFeePreInfo.mAmount)) {
                                            reload = true;
                                        }
                                        if (!TextUtils.isEmpty(info.mFeePreInfo.mPrice) && !info.mFeePreInfo.mPrice.equals(downloadInfoTemp.mFeePreInfo.mPrice)) {
                                            reload = true;
                                        }
                                        if (info.mFeePreInfo.mFeeButtons.length != downloadInfoTemp.mFeePreInfo.mFeeButtons.length) {
                                            reload = true;
                                        } else {
                                            if (info.mFeePreInfo.mFeeButtons.length >= 1) {
                                                if (!info.mFeePreInfo.mFeeButtons[0].mName.equals(downloadInfoTemp.mFeePreInfo.mFeeButtons[0].mName)) {
                                                    reload = true;
                                                }
                                            }
                                            if (info.mFeePreInfo.mFeeButtons.length >= 2) {
                                                if (!info.mFeePreInfo.mFeeButtons[1].mName.equals(downloadInfoTemp.mFeePreInfo.mFeeButtons[1].mName)) {
                                                    reload = true;
                                                }
                                            }
                                        }
                                        if (info.mFeePreInfo.mAdInfo != null && downloadInfoTemp.mFeePreInfo.mAdInfo == null || (info.mFeePreInfo.mAdInfo == null && downloadInfoTemp.mFeePreInfo.mAdInfo != null)) {
                                            reload = true;
                                        }
                                        if (info.mFeePreInfo.mAdInfo != null && downloadInfoTemp.mFeePreInfo.mAdInfo != null) {
                                            if (!TextUtils.isEmpty(info.mFeePreInfo.mAdInfo.mName) && !info.mFeePreInfo.mAdInfo.mName.equals(downloadInfoTemp.mFeePreInfo.mAdInfo.mName)) {
                                                reload = true;
                                            } else if (!TextUtils.isEmpty(downloadInfoTemp.mFeePreInfo.mAdInfo.mName) && !downloadInfoTemp.mFeePreInfo.mAdInfo.mName.equals(info.mFeePreInfo.mAdInfo.mName)) {
                                                reload = true;
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    reload = true;
                                }
                                if (reload) {
                                    reloadChapterFeeHtml(info.downloadInfo.chapterId);
                                }
                            }
                        }
                    }
                }
                break;
            case 90072:
                if (book != null && !book.isClosed()) {
                    int requestBookId = m.arg1;
                    // Results for a book other than the open one are ignored.
                    if (requestBookId != book.getBookItem().mBookID)
                        break;
                    int chapId2 = m.arg2;
                    String cacheKey = String.valueOf(requestBookId) + chapId2;
                    ReadOrder downloadInfo = ReadFeePresenter.orderCache.get(cacheKey);
                    if (downloadInfo == null) {
                        downloadInfo = new ReadOrder();
                        // The marker records that the preview fetch failed, so the fee page is
                        // drawn without a preview and is not left waiting. An existing preview
                        // value is never overwritten.
                        downloadInfo.mPreReadValue = "fee_preview_load_error";
                        ReadFeePresenter.orderCache.put(cacheKey, downloadInfo);
                        reloadChapterFeeHtml(chapId2);
                    } else if (TextUtils.isEmpty(downloadInfo.mPreReadValue)) {
                        downloadInfo.mPreReadValue = "fee_preview_load_error";
                        reloadChapterFeeHtml(chapId2);
                    }
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 90073:
                if (mChapSerialBook != null)
                    mChapSerialBook.autoPay();
                break;
            case 920001:
                // While a batch order is pending, the core is not notified and no progress dialog
                // is shown (see 920003). The flag is cleared after the fee page reload.
                if (!batchOrderPending && m.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadChapterFeeHtml(-1);
                batchOrderPending = false;
                break;
            case 920002:
                if (mIsOpenFatal) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                if (!batchOrderPending) {
                    APP.showProgressDialog(AccountStrings.ORDER_PROCESSING_TIP, new OrderDispatcher.LoadingCancelListener());
                }
                break;
            case 920004:
                break;
            case 920005:
                // After opening, a fee task failure reports and closes the reader. During opening,
                // the core only stops auto-scroll and marks the chapter failed.
                if (!isBookOpening) {
                    String errString = m.obj == null ? "" : String.valueOf(m.obj);
                    // The error text is cut to its first 3000 characters before reporting.
                    if (errString.length() > 3000) {
                        errString = errString.substring(0, 3000);
                    }
                    reportOpenBookFail(9, null, "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::" + errString);
                    finish();
                } else {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920006:
                // With a serial book manager and a rec card, the manager refreshes. With only a
                // rec card, the chapter patch item is reloaded and the page redrawn.
                if (mChapSerialBook != null && bookRecCard != null) {
                    mChapSerialBook.refresh();
                } else if (mChapSerialBook == null && bookRecCard != null && layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                    scheduleRefreshPage();
                }
                break;
            case 920017:
                onFeeStateChanged();
                break;
            case 920018:
                handleUIMessage(m);
                break;
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                // A page load error during an active search resets the search state and the
                // pending chapter. The reader closes unless a special book is still opening.
                // Returning true skips the bottom-ad check.
                if (isSearchActive) {
                    isSearchActive = false;
                    mPendingChapter = -1;
                    if (!isSpecialBookType() || !isBookOpening) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                book.getBookItem().mBookOverStatus = (Integer) m.obj;
                // An obj value of 1 sets the catalog status to true. Any other value clears it.
                layoutCore.setCatalogStatus(((Integer) m.obj).intValue() == 1);
                break;
            case 141:
                if (needRefreshCatalog()) {
                    loadSerialCatalog();
                    // The catalog is flagged as updated only when obj is Boolean true.
                    if (m.obj != null && m.obj instanceof Boolean && (Boolean) m.obj) {
                        layoutCore.setCatalogUpdated();
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                currentChapterId = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(false);
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookmarks());
                }
                break;
            case 413: {
                // Nothing starts while the activity is finishing.
                if (isFinishing()) {
                    return true;
                }
                if (book != null && book.getBookItem() != null) {
                    isSearchActive = true;
                    isColorPanelOpen = true;
                    final int mBookID = book.getBookItem().mBookID;
                    if (isSpecialBookType()) {
                        // Special types need a pending chapter of 1 or more. The default -1 or 0
                        // stops here.
                        if (mPendingChapter < 1) {
                            return true;
                        }
                        APP.showProgressDialog(APP.getString(R.string.loading_order), new OrderDispatcher.LoadingCancelListener() {
                            @Override
                            public void onCancel(Object o) {
                                super.onCancel(o);
                                // Cancelling the order dialog closes the reader only after opening
                                // has finished.
                                if (!BookBrowserFragment.this.isBookOpening) {
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                        OpenBookUploader.getInstance().appendLog("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + mBookID + ",chapter=" + mPendingChapter);
                        OrderDispatcher.getInstance().requestChapFee(mBookID, mPendingChapter, new Observer2() {
                            @Override
                            public void update(Observable2 task, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                if (!BookBrowserFragment.this.isBookOpening) {
                                    BookBrowserFragment.this.refreshScreenStatus();
                                }
                            }
                        }, false);
                        break;
                    }
                    // Other book types open their order page through the URL jump helper.
                    String goto_orderurl = "iReaderEpub://book?bookid=" + mBookID;
                    mUrlJumpHelper.jump(getActivity(), book, goto_orderurl);
                    break;
                }
                // With no book item nothing is requested, and returning true skips the bottom-ad
                // check.
                return true;
            }
            case 600: {
                BookCityWindowManager.getInstance().dismiss(mBookCityWindow);
                // If TTS is idle and the fragment is stopped or the page view is disabled, the
                // order is cancelled. Otherwise the fee screen opens with request code 4096. The
                // page view and the download view are disabled until it returns.
                if (!ttsController.isPlaying() && (isStoped() || !bookView.isEnabled())) {
                    FeeManager.getInstance().cancelOrder();
                } else {
                    if (ttsController.isPlaying()) {
                        // Notification is turned off around resume and then back on. The 90045
                        // case uses the same pattern.
                        ttsController.setNotifyState(false);
                        ttsController.resume();
                        ttsController.setNotifyState(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    startActivityForResult(intent, 4096);
                    bookView.setEnabled(false);
                    if (mDownloadHelper != null && mDownloadHelper.view != null) {
                        mDownloadHelper.view.setEnabled(false);
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            }
            case 607:
                if (m.obj instanceof Integer) {
                    // An Integer obj marks a reload only when it equals the current chapter
                    // number. Any other obj, including null, always marks one.
                    if (((Integer) m.obj).intValue() == getChapterNumCur()) {
                        this.needReload = true;
                    }
                    break;
                }
                this.needReload = true;
                break;
            case 627: {
                // The re-fee screen needs both a stored URL and a network connection. Otherwise
                // the message is dropped and the handler returns at once.
                if (TextUtils.isEmpty(mReFeeUrl)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                // The re-fee screen opens only when the fragment is running and the page view is
                // enabled. Otherwise the pending order is cancelled.
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", mReFeeUrl);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().cancelOrder();
                }
                APP.hideProgressDialog();
                break;
            }
            case 1000:
                break;
            case 1141:
                if (isBookOpening) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                // A fatal open error refreshes the screen. During a normal open, a serialized EPUB
                // first loads its catalog and sets its finished status.
                if (mIsOpenFatal) {
                    hideProgressDialog();
                    refreshScreenStatus();
                } else if (isBookOpening) {
                    // Only serialized EPUB books reload the catalog here.
                    if (isSerializedEpub()) {
                        loadSerialCatalog();
                        // The book item and the core get the same finished flag: 1 when the book
                        // is over, 0 otherwise.
                        int overStatus = ((SerializedEpubBook) book).isBookOver() ? 1 : 0;
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = overStatus;
                        }
                        layoutCore.setCatalogStatus(overStatus != 0);
                        layoutCore.setCatalogUpdated();
                    }
                    showCloudProgressDialog();
                }
                if (mBookInfoProvider != null) {
                    // Sizes are 0 when the root view is not yet attached.
                    mBookInfoProvider.update(mControl, book, layoutCore, configChanger.getRenderConfig(), rootView != null ? rootView.getWidth() : 0, rootView != null ? rootView.getHeight() : 0);
                }
                break;
            case 2003:
                mControl.dissmiss(900000003);
                break;
            case 2006: {
                if (isFinishing()) {
                    return true;
                }
                // Highlights are cleared in the core before they are reloaded from the book, so
                // old items do not stay next to the reloaded ones.
                if (layoutCore == null) {
                    return true;
                }
                layoutCore.clearHighlightItems();
                book.loadHighlights();
                layoutCore.refreshGraphKeywordHighLight();
                // The highlight menu is dismissed only once the book is open in the core.
                if (mControl != null && layoutCore.isBookOpened()) {
                    dismissHighlightMenu(true);
                }
                if (ideaManager != null) ideaManager.reload();
                showCloudProgressDialog();
            }
            break;
            case 10110:
                if (layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                    scheduleRefreshPage();
                }
                break;
            case 90100:
                refreshReadLayout();
                refreshBottomLayout(true);
                break;
            case 91073:
                try {
                    // A bad or non-Integer obj is ignored, and no reload happens.
                    if (m.obj != null && book != null && !book.isClosed()) {
                        reloadChapterFeeHtml(((Integer) m.obj).intValue());
                    }
                } catch (Exception e) {
                }
                break;
            case 910034:
                SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                // The flag is always stored, but the guide is dismissed only when guide 19 is the
                // one on screen.
                if (mGuideUI != null && mGuideUI.getGuideSN() == 19) {
                    mGuideUI.dismiss();
                }
                break;
            case 920008:
                refreshChapFee();
                break;
            default:
                handled = false;
                break;
        }
        // This runs after every case that ends with break, including unhandled codes. Cases that
        // return true early (no network, missing obj, finishing) skip it, so the bottom ad is only
        // re-shown on normal completion.
        if (mReadBottomAdView != null && mReadBottomAdView.getVisibility() != View.VISIBLE) {
            showReadBottomAd(mReadBottomAdBean);
        }
        // Codes not matched here go to the base fragment. Handled codes never reach it, even if
        // the base class also knows them.
        return handled || super.handleMessage(m);
    }

}
