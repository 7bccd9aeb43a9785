package com.torbedor.iReader.read.ui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import app.readorder.DrmTokenTask;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import app.report.openbook.OpenBookUploader;
import app.report.openbook.ReportFileChecker;
import knowledge.KnowledgeManager;
import observer.Observable2;
import observer.Observer2;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
{
    public static boolean sIsActive;
    public static final String DICT_FOLDER = "dict";
    public static final String DICT_FILE = "dict.utf8.xdb";

    private ArrayMap<String, String> mExtraParams = new ArrayMap<String, String>();

    private boolean mNeedRefresh;

    private boolean isIdeaListShown;

    private ConfigChangeObserver ideaChangeListener;

    private AbsWindow absWindow;

    public String bookPath2;
    public BaseBook book;

    /** 章节ID **/
    private int chapterIndex = -1;
    private int lastPageIndex = -1;
    private TtsController ttsController;

    private JNINavigationCallback navigationCallback;
    private JNIDividePageCallback dividePageCallback;

    private String pageKey;
    public LayoutCore layoutCore;

    private boolean isFirstLayout = true;

    /** DRM TIME STAMP **/
    private boolean drmTimeStampValid;
    private boolean drmTokenLoaded;
    private int drmChapterId;
    private String drmErrorRemark;

    /**
     * 畫線操作
     */
    private ViewHighLight mHighLightView;
    private BookHighLight highLight;
    private HighLighter highLighter;

    private Rect clipRect;
    private GalleryManager mGalleryManager;

    public BookView bookView;
    public ConfigChanger configChanger;

    private boolean mFlagO;
    private boolean isPaused;
    private boolean isPaused2;
    public boolean mFlagB;
    public MotionEvent lastMotionEvent = null;
    private IReadWidget readWidget;

    private ReadDuration taskManager;

    private boolean isBookOpening;

    private boolean isChapterLoadCancelled;

    private IdeaManager ideaManager;

    private ReadMenu_Bar mMenu_Bar;

    private ReadDuration mAuxTask;

    private boolean ideaWindowBottomMode;
    private int currentTheme;

    private static class ConfigChangeObserver implements IdeaManager.IdeaRefreshListener
    {
        /**
         * Weak reference, so a listener still held by IdeaManager does not keep a closed fragment
         * alive.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onRefresh(boolean success, ArrayList<Integer> chapters)
        {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null)
            {
                // Refreshes the layout only when the refreshed chapters include the current one.
                // chapterIndex is one-based.
                if (chapters.contains(fragmentRef.get().chapterIndex))
                {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshScreenStatus();
                }
            }
        }
    }

    class JsParams
    {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection where the platform has it.
     */
    static class ButtonBrightnessHelper
    {
        private static Field buttonBrightnessField;

        /**
         * Caches the field after the first successful lookup. Returns false, with only a log
         * entry, where the platform lacks it.
         */
        static boolean init()
        {
            if (buttonBrightnessField != null)
            {
                return true;
            }
            try
            {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            }
            catch (ClassNotFoundException e)
            {
                LOG.e(e);
            }
            catch (NoSuchFieldException e)
            {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until init() has succeeded. Errors from the write are logged, not thrown.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness)
        {
            if (buttonBrightnessField == null)
            {
                return;
            }
            try
            {
                buttonBrightnessField.setFloat(params, brightness);
            }
            catch (IllegalArgumentException e)
            {
                LOG.e(e);
            }
            catch (IllegalAccessException e)
            {
                LOG.e(e);
            }
        }
    }

    class CancelListener implements APP.ProgressCancelListener
    {
        @Override
        public void onCancel(Object pdialog)
        {
            // The fail code is set before the activity finishes.
            BookBrowserFragment.this.setOpenFailCode(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    /**
     * Asks for the DRM token of one chapter (special book types) or of the whole book (other
     * types), then reopens, jumps or signals the handler. The first network check ends the call
     * without a request. A token that was already fetched and is asked for again counts as a
     * failure, not as a new request.
     */
    private final void onJNIEventDRMTokenInner(final int bookId, final int chapterId, boolean flag)
    {
        boolean opening = this.isBookOpening;
        boolean tokenFailed = false;
        if (opening)
        {
            // Cleared before the dialog shows, so a cancel during an earlier load does not silence
            // failure reports for this one.
            isChapterLoadCancelled = false;
            showProgressDialog(getResources().getString(com.vellelor.xincao.likan.R.string.opening_tip),
                    new OrderDispatcher.DialogCancelListener()
                    {
                        @Override
                        public void onCancel(Object pdialog)
                        {
                            BookBrowserFragment.this.isChapterLoadCancelled = true;
                            super.onCancel(pdialog);
                        }
                    }, null);
        }
        // The book item takes the core's book id before any early return, so failure reports and
        // later requests use it.
        book.getBookItem().mBookID = bookId;
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
        {
            hideProgressDialog();
            setOpenFailCode(6);
            getHandler().sendEmptyMessage(405);
            return;
        }
        // a token already fetched for this chapter (or book) failed again
        if (isSpecialBookType())
        {
            // drmChapterId is only set after a successful token for this chapter. Asking again for
            // the same chapter means the token did not unlock it.
            if (drmChapterId == chapterId)
            {
                tokenFailed = true;
            }
        }
        else
        {
            // For other types one token covers the whole book, so any repeat request after a
            // success is a failure.
            tokenFailed = drmTokenLoaded;
        }
        if (tokenFailed)
        {
            hideProgressDialog();
            setOpenFailCode(8);
            getHandler().sendEmptyMessage(405);
            // Reports go out only for reportable paths. While the book is opening they go through
            // OpenBookUploader, and later ones go through ReportManager.
            if (ReportFileChecker.isReportable(bookPath2))
            {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("book_id", String.valueOf(bookId));
                map.put("bookPath", bookPath2);
                ZLError lastError;
                // Special types report the last runtime error plus the open error and
                // drmErrorRemark. Other types report only the open error.
                if (isSpecialBookType())
                {
                    lastError = layoutCore.getLastError();
                    map.put("serialized_epub_mark", String.valueOf(1));
                    map.put("chapter_id", String.valueOf(chapterId));
                }
                else
                {
                    lastError = layoutCore.getOpenError();
                }
                if (lastError != null)
                {
                    map.put("scene_reason_code", String.valueOf(lastError.code));
                    String errorText = lastError.toString();
                    map.put("error_msg",
                            isSpecialBookType()
                                    ? new StringBuilder().append("getLastError=").append(errorText).append(" ; getOpenError=")
                                    .append(layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()).append(" ; ")
                                    .append(drmErrorRemark).toString() : errorText);
                }
                map.put("scene_reason", String.valueOf(3));
                map.put("isOpenBook", this.isBookOpening ? "0" : "1");
                if (this.isBookOpening)
                {
                    OpenBookUploader.getInstance().upload(map);
                }
                else
                {
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
            }
            return;
        }
        OpenBookUploader.getInstance().appendLog("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);
        DrmTokenTask tokenTask = new DrmTokenTask(bookId, chapterId, flag);
        ReadOrderManager.getInstance().submit(tokenTask, new Observer2()
        {
            @Override
            public void update(Observable2 observable, boolean success, Object result)
            {
                // Runs for both outcomes, so the progress dialog never stays up after the task
                // ends.
                BookBrowserFragment.this.hideProgressDialog();
                if (success)
                {
                    try
                    {
                        if (BookBrowserFragment.this.isSpecialBookType())
                        {
                            // Recording the chapter here arms the repeat-request check above for
                            // this chapter.
                            BookBrowserFragment.this.drmChapterId = chapterId;
                            if (BookBrowserFragment.this.isBookOpening)
                            {
                                BookBrowserFragment.this.drmErrorRemark = "onJNIEventDRMTokenInner,chapterId=" + chapterId;
                                // The remark goes into the error text if this chapter's token is
                                // requested again.
                                BookBrowserFragment.this.reopenChapter(bookId, chapterId, true);
                            }
                            else
                            {
                                BookBrowserFragment.this.jumpToChapter(chapterId);
                            }
                        }
                        else
                        {
                            BookBrowserFragment.this.drmTokenLoaded = true;
                            BookBrowserFragment.this.getHandler().sendEmptyMessage(410);
                        }
                        return;
                    }
                    catch (Exception e)
                    {
                        LOG.e(e);
                        BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
                        return;
                    }
                }
                // A failed result that is not a DrmResultInfo only closes the dialog. No message
                // is sent and nothing is reported.
                if (result instanceof DrmResultInfo)
                {
                    DrmResultInfo info = (DrmResultInfo) result;
                    if (20708 == info.code)
                    {
                        // This code shows a dialog only. It does not send the failure message and
                        // is never reported.
                        BookBrowserFragment.this.showDrmErrorDialog(info);
                    }
                    else
                    {
                        BookBrowserFragment.this.showDrmError(info.code, info.msg);
                        BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
                        // Nothing is reported when the user cancelled the load, or for the codes
                        // listed here.
                        if (!BookBrowserFragment.this.isChapterLoadCancelled && ReportFileChecker.isReportable(BookBrowserFragment.this.bookPath2)
                                && info.code != -9527 && info.code != 20706 && info.code != 20707 && info.code != 20704)
                        {
                            ArrayMap<String, String> reportMap = new ArrayMap<>();
                            reportMap.put("book_id", BookBrowserFragment.this.getBookIdString());
                            if (BookBrowserFragment.this.isSpecialBookType())
                            {
                                reportMap.put("serialized_epub_mark", String.valueOf(1));
                                reportMap.put("chapter_id", String.valueOf(chapterId));
                            }
                            reportMap.put("bookPath", BookBrowserFragment.this.bookPath2);
                            reportMap.put("scene_reason_code", String.valueOf(info.code));
                            reportMap.put("error_msg", info.msg);
                            reportMap.put("scene_reason", String.valueOf(2));
                            reportMap.put("isOpenBook", BookBrowserFragment.this.isBookOpening ? "0" : "1");
                            if (BookBrowserFragment.this.isBookOpening)
                            {
                                OpenBookUploader.getInstance().upload(reportMap);
                            }
                            else
                            {
                                ReportManager.report(ReportField.OPEN_BOOK, reportMap);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Hands the DRM time to the core, falling back to the phone's clock; returns true when the core accepted a time.
     */
    private boolean setDrmTime(String timeStamp, String remark)
    {
        String errorInfo = "";
        int result;
        if (!StringUtil.isEmpty(timeStamp))
        {
            result = core.setMemTime(timeStamp);
            if (result != 0)
            {
                errorInfo = "setMemTime=" + result + ",timeStamp=" + timeStamp;
            }
        }
        else
        {
            result = -1;
        }
        if (result != 0)
        {
            // The core takes seconds, e.g. 12345678 ms gives 12345 s.
            long curTime = System.currentTimeMillis() / 1000L;
            result = core.setPhoneCurtTime(curTime);
            if (result != 0)
            {
                // errorInfo keeps both failures when the server time and the phone time are both
                // refused.
                errorInfo = errorInfo + " ; setPhoneCurtTime=" + result + ",curTime=" + curTime;
            }
        }
        if (result == 0)
        {
            if (isSpecialBookType())
            {
                // For special types the open continues here only when it is not already under way.
                if (!isBookOpening)
                {
                    continueOpenBook();
                }
            }
            else
            {
                getHandler().sendEmptyMessage(410);
            }
        }
        else
        {
            setOpenFailCode(7);
            getHandler().sendEmptyMessage(406);
            // The report carries both failure texts, the stored service time and the caller's
            // remark.
            String errorMsg = errorInfo + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "")
                    + " ; " + remark;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", getBookIdString());
            map.put("bookPath", bookPath2);
            map.put("error_msg", errorMsg);
            map.put("scene_reason", String.valueOf(8));
            map.put("isOpenBook", isBookOpening ? "0" : "1");
            if (isBookOpening)
            {
                OpenBookUploader.getInstance().upload(map);
            }
            else
            {
                ReportManager.report(ReportField.OPEN_BOOK, map);
            }
        }
        // True even when only the phone clock was accepted.
        return result == 0;
    }

    /**
     * Fetches a server time for the DRM core. Both callbacks move back to the UI thread before
     * they touch the core or the fragment.
     */
    private final void downloadDrmTimeStamp()
    {
        LOG.E("LOG", "down DRM TimeStamp");
        // Without network the phone clock is tried straight away, with no request.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
        {
            setDrmTime(null, "NET_TYPE_INVALID=true");
            return;
        }
        // Set once a time was accepted. Needing a time again after that fails the open at once
        // rather than requesting again.
        if (drmTimeStampValid)
        {
            setOpenFailCode(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper helper = new DRMHelper();
        helper.setTimeStampListener(new DrmTimeStampListener()
        {
            @Override
            public void onError(final String error)
            {
                IreaderApplication.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An empty error text does nothing: no fallback time is set and no failure
                        // is signalled.
                        if (!TextUtils.isEmpty(error))
                        {
                            BookBrowserFragment.this.setDrmTime(null,
                                    new StringBuilder().append("onError=")
                                            .append(error.length() > 500 ? error.substring(0, 500) : error).toString());
                        }
                    }
                });
            }

            @Override
            public void onComplete(final String timeStamp)
            {
                IreaderApplication.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stores whether the core accepted a time. This is true even when the
                        // server time was refused and the phone clock was taken instead.
                        BookBrowserFragment.this.drmTimeStampValid = BookBrowserFragment.this.setDrmTime(timeStamp, "onComplete");
                    }
                });
            }
        });
        helper.requestTimeStamp();
    }

    /**
     * The menu needs both the stored highlight for keyId and a clip rect. Without a rect the
     * highlight is loaded but no menu shows.
     */
    private final void onJNIEventHighLightClick(int keyId)
    {
        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
        if (highLight == null)
        {
            return;
        }
        if (clipRect != null)
        {
            TwoPointF points = new TwoPointF();
            points.mPoint1 = new PointF(clipRect.left, clipRect.top);
            points.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
            showHighLightMenu(points, true, true);
        }
    }

    /**
     * With the knowledge feature off, a keyword click only leaves the highlight. An empty keyword
     * text is ignored.
     */
    private final void onGraphKeywordClick(int index)
    {
        if (layoutCore != null && book != null && !TextUtils.isEmpty(pageKey))
        {
            if (!KnowledgeManager.getInstance().isEnabled())
            {
                if (layoutCore != null)
                {
                    layoutCore.exitHighlight();
                }
                return;
            }
            String graphKeywordContent = layoutCore.getGraphKeywordContent(index);
            if (TextUtils.isEmpty(graphKeywordContent))
            {
                return;
            }
            showKeywordDetail(false, pageKey, "" + book.getCurrentChapterIndex(), graphKeywordContent);
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_name = book.getBookItem() != null ? book.getBookItem().mName : "";
            data.page_key = pageKey;
            data.cli_res_type = "bt";
            data.cli_res_name = graphKeywordContent;
            data.cli_res_pos = layoutCore.getChapterNameCur();
            data.block_type = "kws";
            data.block_name = "实体词区";
            data.station_uid = "S156522787854147";
            Util.clickEvent(data);
        }
    }

    private final void onHighLightRectClick(int first, int second, int third, Rect rect)
    {
        // third is passed before second.
        showHighLightRectMenu(rect, true, first, third, second);
    }

    private final void showHighLightView()
    {
        // Cleared so the menu that follows acts on the new selection, not on a previously clicked
        // highlight.
        highLight = null;
        mHighLightView = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true,
                bookView.getMeasuredWidth(), bookView.getMeasuredHeight());
        ViewGroup parent = (ViewGroup) bookView.getParent();
        // -1, -1 makes the overlay fill the parent. Without a parent the view is built but never
        // added.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1);
        if (parent != null)
        {
            parent.addView(mHighLightView, params);
            mHighLightView.invalidate();
        }
    }

    private final void removeHighLightView()
    {
        if (mHighLightView != null)
        {
            ViewGroup parent = (ViewGroup) mHighLightView.getParent();
            if (parent != null)
            {
                parent.removeView(mHighLightView);
            }
            mControl.dissmiss(900000003);
        }
        // Cleared even when nothing was shown, so a later remove is harmless.
        mHighLightView = null;
    }

    private final void onVisibilityChange(boolean visible)
    {
        LOG.E("LOG", "setVisibility:" + visible);
    }

    /** 滚动模式下长按提示，最多显示三次 **/
    private final void showScrollLongPressTip()
    {
        // Count is stored only while shown. A stored 2 shows the tip and stores 3. A stored 3
        // gives 4, so nothing is shown or stored from then on.
        int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0) + 1;
        if (count <= 3)
        {
            APP.showToast(com.vellelor.xincao.likan.R.string.tip_no_longpress_on_scroll);
            SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
    }

    private final void onDividePageEnd()
    {
        // Runs after pagination. Missing fonts are checked only for books that ask for it, and the
        // prompt runs even when the list is null.
        layoutCore.onRefreshInfobar();
        if (book.needCheckFonts())
        {
            String[] unSupportFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupportFonts);
            if (unSupportFonts != null)
            {
                for (int i = 0; i < unSupportFonts.length; i++)
                {
                    LOG.E("LOG", "unsp font:" + unSupportFonts[i]);
                }
            }
            showLostFontsPrompt(unSupportFonts);
        }
        if (dividePageCallback != null)
        {
            dividePageCallback.onEnd();
        }
    }

    private final void onDividePageStart()
    {
        if (dividePageCallback != null)
        {
            dividePageCallback.onStart();
        }
    }

    private final void onDividePageChange(int progress)
    {
        if (dividePageCallback != null)
        {
            dividePageCallback.onChange(progress);
        }
    }

    private final void onJNIEventNavigationSuccess(boolean reachEnd)
    {
        LOG.D("READING_onJNIEventNavigationSuccess", "reachEnd: " + reachEnd);
        // Sticky: once the end was reached the flag stays set, and later navigations do not clear
        // it.
        isPaused2 |= reachEnd;

        if (navigationCallback != null)
        {
            navigationCallback.onNavigationSuccess();
        }
        if (ttsController.isPlayerReady())
        {
            ttsController.updateNotification();
        }
        if (mGalleryManager != null)
        {
            mGalleryManager.close();
        }

        if (book instanceof ChapterPatchBook)
        {
            ((ChapterPatchBook) book).refreshChapterAdv();
        }

        // The core index is zero-based and chapterIndex is one-based. Ideas and the widget refresh
        // only when the chapter changes.
        if (chapterIndex != layoutCore.getChapIndexCur() + 1)
        {
            chapterIndex = layoutCore.getChapIndexCur() + 1;
            ideaManager.refreshIdeas(chapterIndex, ideaChangeListener);

            if (readWidget != null)
            {
                readWidget.refresh(getChapterId());
            }

        }

        int chapterIdx = book.getCurrentChapterIndex();
        // lastPageIndex holds the last chapter index, not a page. It starts at -1, so the first
        // navigation always counts as a change.
        if (lastPageIndex != chapterIdx)
        {
            // drmChapterId is one-based. Leaving its chapter clears it, so coming back asks for a
            // token again instead of counting as a repeat failure.
            if (drmChapterId > -1 && drmChapterId != chapterIdx + 1)
            {
                drmChapterId = -1;
            }
            lastPageIndex = chapterIdx;
            openDriftBottle(lastPageIndex);
        }

        // Reading time goes to mAuxTask while speech plays and to taskManager otherwise.
        if (ttsController != null && ttsController.isPlaying())
        {
            mAuxTask.addChapter(String.valueOf(getCurrentChapterId()));
        }
        else
        {
            taskManager.addChapter(String.valueOf(getCurrentChapterId()));
        }

        // A fee page that is on screen logs a show event each time a navigation lands on it.
        if (layoutCore.isHtmlFeePageCur())
        {
            Map<String, String> map = new ArrayMap<String, String>();
            map.put("page_type", "reading");// 固定值
            map.put("page_name", book.getBookItem().mName + "");
            map.put("page_key", book.getBookItem().mBookID + "");
            map.put("cli_res_type", "show");// 固定值
            map.put("block_type", "inset_page");// 固定值
            map.put("block_name", "章节插页");// 固定值
            BEvent.showEvent(map, true, null);
        }

    }
}
