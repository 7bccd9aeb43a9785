package com.torbedor.ReadComponent.ReadModule.ui

import android.content.BroadcastReceiver
import android.os.SystemClock
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.text.format.Time
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.torbedor.iReader.DB.DBAdapter
import com.torbedor.iReader.DB.SPHelperTemp
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNINavigationCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.Device
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.ui.SystemBarTintManager
import com.torbedor.iReader.free.FreeControl
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.module.idriver.ad.AdUtil
import com.torbedor.iReader.module.idriver.business.IReadWidget
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.task.ReadDuration
import com.torbedor.iReader.tools.FILE
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import readlistener.ChapterStateListener
import readlistener.PageStateListener
import recover.RecoverState
import readdata.ReadDataHolder
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import cloud.CloudProgressInfo
import asynctask.ChapterLoader
import check.ChapterCheckHelper
import layout.LayoutHelper
import statistics.StatisticsUtil
import stat.StatManager
import bookengine.BookController
import bookengine.BookText
import bookengine.BookStatusController
import playerstate.PlayerStateHolder
import progress.ProgressHolder
import chapter.ChapterRepository
import downloadtask.DownloadTaskManager
import highlight.HighlightState
import readstate.ReadStateManager
import pending.PendingBookManager
import openreport.OpenReporter

class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), JNITokenLoader,
    JNIEventCallback, JNIChapterGraphKeywordCallback,
    ChapterStateListener, PageStateListener,
    GlobalObserver.EpubFontSwitchObserver {

    object BundleKeys {
        const val DATA_KEY = "data"
        const val BEFORE_CLOSE_KEY = "before_close"
        const val LOCATION_KEY = "location"
        const val CALLBACK_KEY = "callback"
    }

    var dirty: Boolean = false
    var cloudProgressInfo: CloudProgressInfo? = null
    var chapterLoadPending: Boolean = false
    var systemBarTintManager: SystemBarTintManager? = null
    var coverFlag: Boolean = false
    var bookPath3: String? = null
    var firstLoad: Boolean = false
    var toast: Toast? = null
    var bookHash: String? = null
    var isPaused: Boolean = false
    var created: Boolean = false
    var fullscreen: Boolean = false
    var scrollSpeed: Float = 0f
    var readTimingEnabled: Boolean = false
    var bookOpened: Boolean = false
    lateinit var layoutCore: LayoutCore
    var firstLayout: Boolean = false
    var bookData: BookController? = null
    var curPageReady: Boolean = false
    lateinit var browserPresenter: BookBrowserPresenter
    var wordCountTask: ChapterLoader<*, *, *>? = null
    var autoScroll: Boolean = false
    var autoFlipEnabled: Boolean = false
    var chapterSwitching: Boolean = false
    var menuVisible: Boolean = false
    var openStatReported: Boolean = false
    var adId: String? = null
    var browserActivity: Activity_BookBrowser_TXT? = null
    var downEvent: MotionEvent? = null
    var bookContainer: FrameLayout? = null
    var upEvent: MotionEvent? = null
    var pageTurning: Boolean = false
    var readWidget: IReadWidget? = null
    var keyListener: View.OnKeyListener? = null
    var dividePageCallback: JNIDividePageCallback? = null
    var navigationCallback: JNINavigationCallback? = null
    var readDuration: ReadDuration? = null
    var receiver: BroadcastReceiver? = null
    var bookView: BookView? = null
    var bottomBar: LinearLayout? = null
    var rootLayout: FrameLayout? = null
    var guideUI: GuideUI? = null
    var progressHolder: ProgressHolder? = null
    val bookPresenter = BookBrowserPresenter(this)
    var lastPage = -1
    var lastChapterIndex = -1
    val time = Time()
    val bookOpenState = ReadDataHolder()
    var firstResume: Boolean = true
    var currentChapterIndex = -1
    var adShowing: Boolean = true
    var margins = intArrayOf(0, 0, 0, 0)
    var lastTimeMs = 0L
    lateinit var bookPath2: String
    val chapterRepository: ChapterRepository
    val layoutHelper: LayoutHelper
    var initHeight: Int = 0
    var currentOffset: Int = 0

    inner class DelayedRefreshTask : Runnable {
        override fun run() {
            setInFullScreen(true)
        }
    }

    /**
     * Cancelling reports open failure code 2 before the activity is finished.
     */
    inner class CancelFinishListener : APP.CancelCallback {
        override fun onCancel(extra: Any?) {
            notifyOpenFailureCode(2)
            activity.finish()
        }
    }

    /**
     * Cancelling a download stops auto scroll and tells the core the chapter download did not
     * finish, so it does not wait on it.
     */
    inner class DownloadCancelListener : APP.CancelCallback {
        override fun onCancel(taskId: Any?) {
            val manager = DownloadTaskManager.getInstance()
            manager.cancel(taskId as String)
            mCore.onStopAutoScroll()
            mCore.notifyDownLoadChapFinish(false)
        }
    }

    /**
     * Holds the fragment only weakly, so the native callback does not keep a closed fragment
     * alive, and returns null once it has been collected.
     */
    class ChapterKeywordCallback(fragment: BookBrowserFragment) : JNIChapterGraphKeywordCallback {
        val fragmentRef = WeakReference(fragment)

        override fun loadChapterGraphKeyword(chapterId: Int): List<String>? {
            return fragmentRef.get()?.loadChapterGraphKeyword(chapterId)
        }
    }

    /**
     * Opens the loaded book in the core and then wires up presenters, statistics, progress sync
     * and orientation; it returns early, before any of that, if openBook fails.
     */
    fun openBookSession() {
        if (book != null) {
            browserActivity!!.onBookLoaded()
        }
        firstLayout = false
        curPageReady = false
        lastTimeMs = SystemClock.uptimeMillis()

        // For special book types the completed state comes from the status controller and is
        // copied into mBookOverStatus as 1 or 0; other books take it from the stored
        // mBookOverStatus.
        if (isSpecialBookType) {
            if (book!!.isSerialBook() && mPresenter.isCatalogStatusEnabled()) {
                mCore.setCatalogStatus((book as BookStatusController?)!!.isCompleted())
                if (book!!.bookItem != null) {
                    val item = book!!.bookItem
                    item.mBookOverStatus = if ((book as BookStatusController?)!!.isCompleted()) 1 else 0
                }
            }
        } else if (book!!.bookItem != null && book!!.bookItem.mBookOverStatus == 1) {
            mCore.setCatalogStatus(true)
        }

        if (book is BookText) {
            if ((book as BookText).getTextProcessor() != null) {
                (book as BookText).getTextProcessor().attach(this, book)
            }
        }

        mCore.setAdItemCallback(bookPresenter.getAdItemCallback())
        bookPresenter.setBookPath(bookPath3)
        if (bookPresenter.shouldManageDetailPage()) {
            bookPresenter.getAdItemCallback().onManageDetailPage()
        }

        // The underline start has to be set before openBook so the first layout starts at the
        // highlight or jump position; a jump position overrides a highlight start.
        if (HighlightState.highlightPending && !TextUtils.isEmpty(HighlightState.highlightStart)
            && !TextUtils.isEmpty(HighlightState.highlightEnd)) {
            book!!.setUnderlineStartPos(HighlightState.highlightStart)
        }
        if (HighlightState.jumpPending && !TextUtils.isEmpty(HighlightState.jumpPosition)) {
            book!!.setUnderlineStartPos(HighlightState.jumpPosition)
        }

        if (book!!.openBook()) {
            // The pending flags are cleared only after a successful open, so a failed open keeps
            // the request for the next attempt.
            if (HighlightState.highlightPending) {
                mCore.highlightSelectBetween(HighlightState.highlightStart, HighlightState.highlightEnd)
                HighlightState.highlightPending = false
            }
            if (HighlightState.jumpPending) {
                HighlightState.jumpPending = false
            }
        } else {
            bookPresenter.onOpenBookFailed()
            return
        }

        // The open duration is reported once per start mark: resetting openStartTime to 0 stops a
        // repeat report on a later open.
        if (book != null && book!!.bookItem != null && StatisticsUtil.openStartTime > 0L) {
            OpenReporter.reportOpenDuration(
                book!!.bookItem.mBookID.toString(), book!!.bookItem.mType.toString(),
                System.currentTimeMillis() - StatisticsUtil.openStartTime,
                StatisticsUtil.openFrom, false
            )
            StatisticsUtil.openStartTime = 0L
        }
        // getChapIndexCur is zero-based, so the stored index is one-based; chapter 0 becomes 1.
        currentChapterIndex = mCore.getChapIndexCur() + 1
        applyReadConfig()
        initBookUi()
        bookOpened = true
        ReadStateManager.getInstance().setBookOpened(true)

        bookView?.setReady(true)

        // readDuration must have been created before this point, or the non-null assertion throws.
        readDuration!!.setBookId(getReadBookId())
        readDuration!!.setBookHash(getReadBookId(), bookHash)
        readDuration!!.appendChapter(book!!.getChapterIndex().toString())

        val eventMapData = EventMapData().apply {
            page_type = "reading"
            page_key = getReadBookId()
            page_name = book!!.bookItem.mName
            cli_res_type = "show"
            val map = ArrayMap<String, String>()
            map["cid"] = book!!.getChapterId().toString()
            map["tg"] = book!!.bookItem.mType.toString()
            this.ext = map
        }
        Util.showEvent(eventMapData)
        if (book != null && book!!.bookItem != null && book!!.bookItem.mNewChapCount > 0) {
            mCore.setNetMaxChapterIndex(book!!.bookItem.mNewChapCount)
        }
        bookPresenter.onBookOpened()
        showDeleteContentDialog()
        showVipToast(getBookIdText())
        switchBook(getBookIdText())
        updatePresenterBookId(getBookIdText())
        // Cloud progress is loaded only outside lite mode and only for books with a non-zero id.
        if (!FreeControl.getInstance().isCurrentLiteMode() && book != null && book!!.bookItem != null
            && book!!.bookItem.mBookID != 0) {
            if (progressHolder == null) {
                progressHolder = ProgressHolder()
            }
            progressHolder!!.setRenderConfig(mPresenter.getConfigChanger()!!.getRenderConfig())
            progressHolder!!.bind(this, book, mCore, book!!.bookItem.mBookID)
            progressHolder!!.load(book!!.bookItem.mBookID)
        }

        // The orientation change is posted 200 ms later, presumably once the container has laid
        // out; the portrait branch also marks a chapter load as pending.
        if (screenDirection == 1) {
            bookContainer!!.postDelayed({ lockLandscape(this) }, 200L)
        } else {
            chapterLoadPending = true
            bookContainer!!.postDelayed({ unlockOrientation(this) }, 200L)
        }
        bookPresenter.onReadingStarted()
        if (mPresenter != null) {
            // A failure in initReadInfo is logged and ignored so the detail and chapter requests
            // below still go out.
            try {
                mPresenter!!.initReadInfo(getBookKey(), getBookName())
            } catch (th: Throwable) {
                LOG.e(th)
            }
            mPresenter!!.requestBookDetail(getBookIdText(), false)
            mPresenter!!.requestChapterInfo(getBookIdText())
        }
        if (PluginRely.isCurrentFreeMode() && isEmptyBookKey() && Device.getNetType() == -1
            && ChapterCheckHelper.isValid(PlayerStateHolder.getRecord(getBookFilePath()))) {
            AdUtil.showLocalBookRewardVideoWithNetDialog()
        }
        // A recover state of 2 is left alone; any other state is replaced by 13 together with the
        // book's row id and the current time.
        if (RecoverState.getState() != 2) {
            RecoverState.setState(13)
            if (book != null && book!!.bookItem != null) {
                SPHelperTemp.getInstance().setLong("state_recover_key_id", book!!.bookItem.mID)
            }
            SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis())
        }
        if (PendingBookManager.getInstance().hasPending(getBookIdText())) {
            PendingBookManager.getInstance().clearPending(getBookIdText())
        }

        if (!openStatReported) {
            // Only a book whose id is 0 gets the background word count; any other book reports the
            // open and its info at once with empty fields.
            if (mCore != null && book != null && book!!.bookItem != null && getBookId() == 0) {
                var wordCount = 0
                var chapterCount = 0
                StatManager.reportOpen(getBookId(), getBookName())
                // Counts chapters and words of a local book off the main thread, then stores and reports them
                wordCountTask = object : ChapterLoader<Any?, Any?, Int>() {
                    override fun doInBackground(vararg objects: Any?): Int {
                        var result = 0
                        if (mPresenter != null && mPresenter.isViewAttached() && mCore != null && book != null) {
                            if (book!!.bookItem != null) {
                                // Counts already stored on the book item are reused as they are,
                                // which skips the per-chapter walk through mCore on later opens.
                                if (book!!.bookItem!!.mChapterCount > 0 && book!!.bookItem!!.mWordCount > 0) {
                                    chapterCount = book!!.bookItem!!.mChapterCount
                                    wordCount = book!!.bookItem!!.mWordCount
                                    return book!!.bookItem!!.mWordCount
                                }
                                try {
                                    chapterCount = mCore!!.getCatalogCount()
                                    var index = 0
                                    while (index < chapterCount) {
                                        try {
                                            // The walk is abandoned with 0 as soon as page turning
                                            // is enabled or the view or core goes away, so a
                                            // partial sum is never reported; the latch is released
                                            // first so anything waiting on it is not left blocked.
                                            if (isPageTurnEnabled || mPresenter == null
                                                || !mPresenter.isViewAttached() || mCore == null) {
                                                if (latch != null) {
                                                    latch?.countDown()
                                                }
                                                return 0
                                            }
                                            // The latch is created lazily on the first counted
                                            // chapter, so it stays null when the catalog is empty
                                            // and no countDown happens.
                                            if (latch == null) {
                                                latch = CountDownLatch(1)
                                            }
                                            // A chapter that throws is logged and skipped, so the
                                            // total can be lower than the true count while still
                                            // being reported as positive.
                                            wordCount += mCore.getChapterWordCount(index)
                                        } catch (th: Throwable) {
                                            LOG.E("BookBrowserFragment:", th.message)
                                        }
                                        index++
                                    }
                                    if (latch != null) {
                                        latch?.countDown()
                                    }
                                    result = wordCount
                                } catch (th2: Throwable) {
                                    LOG.E("BookBrowserFragment:", th2.message)
                                }
                                return result
                            }
                        }
                        return 0
                    }

                    override fun onPostExecute(wordCountResult: Int) {
                        super.onPostExecute(wordCountResult)
                        // The same attach and null checks as in doInBackground are repeated here
                        // because the fragment can be detached while the count runs.
                        if (mPresenter != null && mPresenter.isViewAttached() && mCore != null && book != null) {
                            if (book!!.bookItem != null) {
                                val name: String = if (TextUtils.isEmpty(book!!.bookItem!!.mName)) {
                                    "none"
                                } else {
                                    book!!.bookItem!!.mName!!.toString()
                                }
                                val auth: String = if (TextUtils.isEmpty(book!!.bookItem!!.mAuthor)) {
                                    "none"
                                } else {
                                    book!!.bookItem!!.mAuthor!!.toString()
                                }
                                val bookInfo = mCore!!.bookInfo
                                val sign: String = if (TextUtils.isEmpty(bookInfo.mIdentifier)) {
                                    "none"
                                } else {
                                    bookInfo.mIdentifier
                                }
                                val size = FILE.getFileSizeForLong(book!!.bookItem!!.mFile).toString()
                                val ext: String = FILE.getExt(book!!.bookItem!!.mFile)
                                // Zero or a failed count is reported as the text "none" rather
                                // than "0"; the same holds for chapterCount and for empty name,
                                // author and identifier.
                                val word = if (wordCountResult > 0) wordCountResult.toString() else "none"
                                val log = if (chapterCount > 0) chapterCount.toString() else "none"
                                val source: String =
                                    if (book!!.bookItem!!.mFrom == null) "三方导入" else book!!.bookItem!!.mFrom
                                // Both counts are written back to the book item and the database,
                                // so the next open takes the early return above instead of
                                // recounting.
                                book!!.bookItem!!.mChapterCount = chapterCount
                                book!!.bookItem!!.mWordCount = wordCountResult
                                DBAdapter.getInstance().queryBook(book!!.bookItem!!.mFile)
                                DBAdapter.getInstance().updateBook(book!!.bookItem)
                                StatManager.reportBookInfo(
                                    getBookId(),
                                    name,
                                    auth,
                                    sign,
                                    size,
                                    ext,
                                    word,
                                    log,
                                    source
                                )
                            }
                        }
                    }
                }
                if (wordCountTask != null) {
                    (wordCountTask as ChapterLoader<Any?, Any?, Int>).execute()
                }
            } else {
                StatManager.reportOpen(getBookId(), getBookName())
                StatManager.reportBookInfo(
                    getBookId(),
                    getBookName(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
                )
            }
            // The flag is set as soon as the task is started, not when it finishes, so reopening
            // during the count never starts a second one.
            openStatReported = true
        }
    }
}
