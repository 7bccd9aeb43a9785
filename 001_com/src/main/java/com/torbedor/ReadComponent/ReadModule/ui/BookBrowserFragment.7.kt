package com.torbedor.ReadComponent.ReadModule.ui

import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import book.Book_TEXT
import booktype.BookTypeUtil
import cache.ReadCache
import callback.CallbackRegistry
import cloud.CloudProgressInfo
import com.vellelor.iReaderFree.R
import com.torbedor.iReader.DB.SPHelperTemp
import com.torbedor.iReader.JNI.controler.PageView
import com.torbedor.iReader.JNI.core
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIAdItem
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.Platform.Collection.behavior.BEvent
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.DeviceInfor
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.IreaderApplication
import com.torbedor.iReader.fileDownload.FileDownloadManager
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.idea.ActionManager
import com.torbedor.iReader.idea.ActionObservable
import com.torbedor.iReader.module.idriver.ad.AdUtil
import com.torbedor.iReader.module.idriver.ad.IAdView
import com.torbedor.iReader.module.idriver.business.IReadWidget
import com.torbedor.iReader.module.proxy.AdProxy
import com.torbedor.iReader.module.proxy.BookBrowserProxy
import com.torbedor.iReader.module.proxy.ProxyFactory
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.task.ReadDuration
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow
import com.torbedor.iReader.ui.window.WindowReadFont
import com.torbedor.iReader.ui.window.WindowReadMenu
import com.torbedor.iReader.ui.window.WindowUIChapList
import event.EventDispatcher
import helper.ReadHelper
import listener.ChapterStateListener
import listener.PageStateListener
import listener.ReadListenerManager
import menu.ReadMenuListener
import player.PlayerStateHolder
import player.ReadIntentKeys
import progress.ProgressHolder
import record.BookOpenRecorder
import report.AdEventReporter
import statistics.StatisticsUtil
import track.ReadTracker
import util.StringUtil
import java.util.concurrent.CountDownLatch

// Fragment that shows a book in the reader.
@Suppress("SENSELESS_COMPARISON")
class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), GlobalObserver.EpubFontSwitchObserver,
    JNIEventCallback, JNITokenLoader, PageStateListener, JNIChapterGraphKeywordCallback, ChapterStateListener {

    @JvmField
    var autoScroll: Boolean = false
    @JvmField
    var coverShown: Boolean = false
    @JvmField
    var cloudProgress: CloudProgressInfo? = null
    @JvmField
    var adBookOpened: Boolean = false
    @JvmField
    var adView: IAdView? = null
    @JvmField
    var toast: Toast? = null
    @JvmField
    var pageCount: Int = 0
    @JvmField
    var readHelper: ReadHelper? = null
    @JvmField
    var bookPath: String? = null
    @JvmField
    var pageArguments: Bundle? = null
    @JvmField
    var destroyed: Boolean = false
    @JvmField
    var screenChanged: Boolean = false
    @JvmField
    var loadLatch: CountDownLatch? = null
    @JvmField
    var touchSlop: Int = 0
    @JvmField
    var changed: Boolean = false
    lateinit var mLayoutCore: LayoutCore
    @JvmField
    var hasDrawn: Boolean = false
    @JvmField
    var loadPending: Boolean = false
    @JvmField
    var guideShown: Boolean = false
    @JvmField
    var durationStarted: Boolean = false
    @JvmField
    var commonWindow: CommonWindow? = null
    @JvmField
    var menuShowing: Boolean = false
    @JvmField
    var chapterPos: Int = 0
    @JvmField
    var adId: String? = null
    @JvmField
    var hostActivity: Activity_BookBrowser_TXT? = null
    @JvmField
    var downEvent: MotionEvent? = null
    @JvmField
    var rootLayout: FrameLayout? = null
    @JvmField
    var moveEvent: MotionEvent? = null
    @JvmField
    var pendingRefresh: Boolean = false
    @JvmField
    var upEvent: MotionEvent? = null
    @JvmField
    var readMenuListener: ReadMenuListener? = null
    @JvmField
    var readWidget: IReadWidget? = null
    @JvmField
    var readDuration: ReadDuration? = null
    @JvmField
    var bookView: BookView? = null
    @JvmField
    var mainContainer: LinearLayout? = null
    @JvmField
    var touchRect: RectF? = null
    @JvmField
    var bookContainer: FrameLayout? = null
    @JvmField
    var guideUI: GuideUI? = null
    @JvmField
    var progressHolder: ProgressHolder? = null
    @JvmField
    val bookPresenter: BookBrowserPresenter = BookBrowserPresenter(this)
    @JvmField
    var lastChapterIndex: Int = -1
    @JvmField
    var lastPageIndex: Int = -1
    @JvmField
    var firstLoad: Boolean = true
    @JvmField
    var bookType: String = ""
    @JvmField
    var chapterIndex: Int = -1
    @JvmField
    var chapterIndexReady: Boolean = true
    @JvmField
    val actionReceiver: ActionObservable.ActionReceiver
    @JvmField
    var touchCount: Int = 0
    @JvmField
    val pageRects: ArrayMap<String, RectF>

    inner class DelayedRefreshTask : Runnable {
        override fun run() {
            // When run, this task switches the reader into full screen.
            setInFullScreen(true)
        }
    }

    /**
     * 点击取消后的监听
     */
    inner class CancelFinishListener : APP.OnCancelListener {
        override fun onCancel(data: Any?) {
            // Cancelling reports failure code 2 and closes the host activity.
            notifyOpenFailureCode(2)
            activity.finish()
        }
    }

    /**
     * The presenter sees every result before the request-code switch, and the system bars and the
     * chapter update always run afterwards, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            9 -> {
                mPresenter.refreshReadConfig()
                applyTheme()
                if (getBackgroundTheme() != null) {
                    getBackgroundTheme()!!.resetCurrentTheme()
                    // the read menu window
                    (mControl.getWindow(900000000) as WindowReadMenu).changeThemeSelected(
                        getBackgroundTheme()!!.customSummary
                    )
                }
                applyBookLayout()
            }

            8451 -> {
                getLayoutCore().onStopAutoScroll()
                // A result code of -1 equals Activity.RESULT_OK, so the refresh runs only when the
                // launched screen reports success.
                if (-1 == resultCode) {
                    scheduleRefresh()
                }
            }

            12289 -> bookPresenter.onChapterBuyResult(resultCode, data)

            12291 -> {
                PluginRely.hideProgressDialog(activity)
                PluginRely.pauseBookClub()
            }

            // The extra is read twice. The null check guards the first read, and the jump uses the
            // second.
            12294 -> if (data?.getStringExtra(ReadIntentKeys.EXTRA_POSITION) != null) {
                getLayoutCore().onGotoPosition(data.getStringExtra(ReadIntentKeys.EXTRA_POSITION))
            }

            28672 -> if (resultCode == -1) {
                val autoDialog: Dialog? = bookPresenter.getAddBookDialog()
                // The dialog must be non-null and showing, and it must ask for the shelf toast,
                // before the book is added. Otherwise the shelf is left alone, but the refresh
                // below still runs.
                if (autoDialog != null && autoDialog.isShowing && bookPresenter.getAddBookDialog().showToastAddBook) {
                    bookPresenter.getAddBookDialog().addToShelf()
                }
                scheduleRefresh()
            }

            31745 -> bookPresenter.onSyncProgressResult(resultCode, data)

            // All three request codes reload the config and relayout the page. Only request code
            // 17 also compares stored settings against the flags written before that screen
            // opened.
            17, 18, 25 -> {
                mPresenter.refreshReadConfig()
                getLayoutCore().applyConfigChange()
                refreshPageStyle()
                applyTheme()
                bookView!!.requestLayout()
                applyBookLayout()
                if (17 == requestCode) {
                    val py: SharedPreferences = APP.getAppContext()
                        .getSharedPreferences("ReadSetting", APP.getPreferenceMode())
                    val flag = py.getInt("ScreenDirection", 0)
                    val hvflag = py.getBoolean("KEY_HVLAYOUT", false)
                    val state = SPHelperTemp.getInstance()
                        .getInt("ScreenDirectionChangeOnActivityResult", 0)
                    // The saved direction is compared with the value written before that screen
                    // was launched. The presenter refresh is delayed by one second so the
                    // orientation change can settle first.
                    if (flag != state) {
                        handler.postDelayed({ refreshPresenter(this) }, 1000L)
                    }
                    val chinese = SPHelperTemp.getInstance()
                        .getBoolean("FanTiChangeOnActivityResult", false)
                    // The language change is passed on only when the flag stored before the screen
                    // opened differs from the current config language.
                    if (chinese != ConfigMgr.getInstance().getReadConfig().mLanguage) {
                        val fanti = ConfigMgr.getInstance().getReadConfig().mLanguage
                        mPresenter.onLanguageChanged(fanti)
                    }
                    val hvLayout = SPHelperTemp.getInstance()
                        .getBoolean("isVLayoutChangeOnActivityResult", false)
                    // The new hvflag value is passed on only when it differs from the value stored
                    // before the screen opened.
                    if (hvflag != hvLayout) {
                        mPresenter.onLayoutDirectionChanged(hvflag)
                    }
                }
            }
        }
        // This check uses the result code, not the request code, so it can fire after any request.
        // It reads the book with !!, so a null book throws here.
        if (resultCode == 8449) {
            val args = DeviceInfor.getBaseParams(activity)
            args["p1"] = Account.getInstance().getUserId()
            args["user"] = Account.getInstance().getUserName()
            args["type"] = "1"
            args["adid"] = adId
            // For example, book ID 123 at position index 4 gives the posid "123_pos_4".
            args["posid"] = getBook()!!.bookItem.mBookID.toString() + "_pos_" + getBook()!!.getPositionIndex()
            AdEventReporter.getInstance().report(activity, 4, args)
        }
        updateSystemBar()
        postChapterUpdate(-2)
    }

    override fun onBackPress(): Boolean {
        if (getBook() != null) {
            // The leave-page event is sent only while a book is loaded. The fragment finishes
            // either way.
            BEvent.postLeaveReadPage(
                pageArguments, getBook()!!.bookItem, getCurChapterName(), getCurChapterId(),
                getLayoutCore().getPositionPercent()
            )
        }
        finish()
        // Returning true marks the back press as handled by this fragment.
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The multi-window state is updated before the theme and layout are recomputed. Entering
        // multi-window also stops any playing video.
        if (!hostActivity!!.isInMultiWindow()) {
            bookPresenter.onExitMultiWindow()
        } else {
            bookPresenter.onEnterMultiWindow()
            bookPresenter.stopVideo()
        }
        applyTheme()
        // These tasks are staggered at 100, 200 and 500 ms, after the synchronous layout refresh
        // below. Reordering the delays changes which layout pass each task sees.
        handler.sendEmptyMessageDelayed(910038, 100L)
        handler.postDelayed({ resetPageLayout(this) }, 500L)
        bookPresenter.updateScreenState(0)
        bookPresenter.refreshLayout(true, true)
        readWidget?.onConfigurationChanged(newConfig)
        IreaderApplication.getInstance().getHandler().postDelayed({ refreshHandlerTask(this) }, 200L)
        if (APP.isInMultiWindowMode && mPresenter.getReadWidgetController() != null) {
            mPresenter.getReadWidgetController()!!.onConfigurationChanged(newConfig)
        }
        postChapterUpdate(-1)
        mPresenter?.onScreenChanged()
        // The superclass is called last, after all reader state has been updated for the new
        // configuration.
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The per-open state is reset here because the same instance may create its view again.
        destroyed = false
        hostActivity = activity as Activity_BookBrowser_TXT
        loadPending = false
        screenChanged = false
        chapterPos = 0
        readHelper = ReadHelper()
        ReadTracker.getInstance().reset()
        val path = arguments.getString(Activity_BookBrowser_TXT.EXTRA_BOOK_PATH)
        bookPath = path
        // A null or empty path skips the whole setup and goes to the failure path at the end of
        // this method.
        if (path != null && "" != path) {
            initFromArguments()
            mPresenter?.setBookKey(getBookKey())
            hostActivity!!.requestedOrientation = 0
            rootLayout = View.inflate(activity, R.layout.browser_txt, null) as FrameLayout
            mainContainer = rootLayout!!.findViewById<LinearLayout>(R.id.ll_main_container)
            bookContainer = rootLayout!!.findViewById<FrameLayout>(R.id.brower_txt_id)
            bookPresenter.initPresenters()
            // This flag is cleared before the early exits below, so it is false even when the open
            // fails.
            ConfigMgr.getInstance().mBakDBBookOpening = false
            // The SD-card check runs before the book is read, and either failure returns null with
            // no view. Only the missing-book case shows a toast and reports code 4.
            if (closeIfSdcardUnavailable()) {
                finish()
                return null
            }
            if (getBook() == null) {
                APP.showToast(R.string.tip_openbook_fail)
                notifyOpenFailureCode(4)
                finish()
                return null
            }
            FileDownloadManager.getInstance().removeRecommedDb(bookPath, getBook()!!.bookItem.mType, getBookId())
            val position = getBook()!!.getReadPosition()
            // With no saved position the book opens at chapter 0. Otherwise the chapter index is
            // taken from the position string.
            val chapIndex = if (StringUtil.isEmpty(position)) 0 else core.getPositionChapIndex(position)
            bookType = BookTypeUtil.getBookTypeString(getBook()!!.bookItem.mType)
            mPresenter?.initBookInfo(getBook()!!.bookItem, chapIndex, bookType)
            bookPresenter.setHasNewChapter(getBook()!!.bookItem.mNewChapCount > 0)
            hasDrawn = false
            // This applies only to Meizu devices below API 23.
            if (Build.VERSION.SDK_INT < 23 && !TextUtils.isEmpty(Build.BRAND)
                && "Meizu".equals(Build.BRAND, ignoreCase = true)
            ) {
                bookContainer?.systemUiVisibility = 2
            }
            readMenuListener = ReadMenuListener()
            readMenuListener?.setBook(getBook())
            BookOpenRecorder.getInstance().onBookOpened(getBook()!!.bookItem.mID)
            // These chapter-list and font-window indexes are static, so they are reset here to
            // keep one book's selection out of the next.
            WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX
            WindowUIChapList.gMarkLastIndex = 0
            WindowUIChapList.gMarkLastOffset = 0
            WindowUIChapList.gNotesLastIndex = 0
            WindowUIChapList.gNotesLastOffset = 0
            WindowReadFont.gLastItemIndex = 0
            GlobalObserver.getInstance().registerEpubFontSwitchObserver(this)
            bookPresenter.attachBook(getBook())
            val filter = IntentFilter("action_delete_idea")
            filter.addAction("action_plugin_install")
            // This receiver is unregistered in onDestroy, inside a try block.
            ActionManager.registerBroadcastReceiver(actionReceiver, filter)
            readDuration = ReadDuration.create().setReadType("read")
            durationStarted = false
            val adProxy = ProxyFactory.createProxy(AdProxy::class.java)
            // The reward-video interval is set to 1 while reading, and onDestroy sets it to 2.
            adProxy?.updateShowRewardVideoInterval(1)
            registerFreeAdReceiver()
            initReadViews()
            // The scaled touch slop is read once per view creation from the current context.
            touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            val bookIdText = getBookIdText()
            bookPresenter.setBookId(bookIdText)
            bookPresenter.initBookData()
            // An empty ID or "0" skips the ad open, and adBookOpened stays false.
            if (!TextUtils.isEmpty(bookIdText) && "0" != bookIdText) {
                adBookOpened = true
                AdUtil.openBook(bookIdText, isLandscapeMode(), object : com.torbedor.iReader.module.idriver.Callback {
                    override fun onReply(bundle: Bundle?, vararg obj: Any) {
                        // A null bundle from the callback is ignored.
                        if (bundle == null) {
                            return
                        }
                        // The presenter is fetched again inside the callback, and it is notified
                        // only while its view is still attached. The reply may arrive after the
                        // fragment has been torn down.
                        if ("checkUserAndBookStatus_Success" == bundle.getString("transact_command")
                            && presenterOf(this@BookBrowserFragment) != null
                        ) {
                            val presenter = presenterOf(this@BookBrowserFragment)
                            if ((presenter!! as BookBrowserPresenter).isViewAttached()) {
                                (presenterOf(this@BookBrowserFragment) as BookBrowserPresenter).onUserAndBookChecked()
                            }
                        }
                    }
                })
            }
            // Loading starts only after every listener, receiver and view above is set up.
            bookPresenter.startLoad()
            return rootLayout
        }
        // This failure path runs only when the book path is null or empty.
        Activity_BookBrowser_TXT.isOpening = false
        notifyOpenFailureCode(5)
        activity.finish()
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroyed is set right after the superclass call, before any release, so later checks
        // see the fragment as gone.
        destroyed = true
        if (getBook() != null && getBook()!!.bookItem != null && getBook()!!.bookItem.mFile != null) {
            PlayerStateHolder.clearState(getBook()!!.bookItem.mFile)
        }
        StatisticsUtil.release()
        ProxyFactory.removeProxy(BookBrowserProxy::class.java)
        CallbackRegistry.getInstance().clear()
        EventDispatcher.getInstance().setListener(null)
        ReadListenerManager.getInstance().clear()
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this)
        unregisterLocalReceiver()
        bookPresenter.releaseResources()
        // The layout core is closed only if the engine is ready, because it may never have loaded.
        if (isEngineReady()) {
            getLayoutCore().close()
        }
        mControl?.clear()
        bookPresenter.clearCallbacks()
        // The brightness is handed back to the system. hostActivity is set in onCreateView, and
        // the !! throws if that never ran.
        hostActivity!!.setBrightnessToSystem()
        // An exception from unregistering is swallowed so the remaining cleanup still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(actionReceiver)
        } catch (e: Exception) {
        }
        ReadCache.getInstance().clear()
        progressHolder?.release()
        adView?.onDestroy()
        if (getBook() is Book_TEXT) {
            if ((getBook() as Book_TEXT).getPageAdManager() != null) {
                (getBook() as Book_TEXT).getPageAdManager().getAdView()?.onDestroy()
            }
        }
        // The interval set to 1 at open is restored to 2 here.
        val adProxy1 = ProxyFactory.createProxy(AdProxy::class.java)
        adProxy1?.updateShowRewardVideoInterval(2)

        bookPresenter.releaseAd()
        // The page-ad view is destroyed first. The ad manager and the page ad are then released
        // only for text books that still have a manager.
        if (getBook() != null && getBook() is Book_TEXT) {
            if ((getBook() as Book_TEXT).getPageAdManager() != null) {
                (getBook() as Book_TEXT).getPageAdManager().destroy()
                (getBook() as Book_TEXT).releasePageAd()
            }
        }
    }

    override fun onDrawPageAdItem(pageView: PageView, jniAdItem: JNIAdItem?) {
        bookPresenter.onDrawPageAdItem(pageView, jniAdItem)
    }

    companion object {
        @JvmField
        var sHasFocus: Boolean = false
    }
}
