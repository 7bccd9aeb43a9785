/*
 * Runs the reading screen for one book. onCreateView reads the book path argument and builds the
 * root layout, the presenters and the BookController. onStart creates the LayoutCore engine and
 * its main view inside the book view through initBookView, and openBookSession opens the book and
 * starts statistics and progress tracking. The engine calls back through the JNI interfaces this
 * class implements: page ads, fee HTML, keywords, page events and key and touch results, and most
 * answers are delegated to bookPresenter or mPresenter. Many flags are shared between lifecycle
 * methods, gesture code and delayed handler tasks, so a task posted in one method is often cleared
 * or read in another. isEngineReady guards engine calls made before layoutCore exists, and leaving
 * goes through finish, which may stop at a dialog instead of closing.
 */
package com.torbedor.ReadComponent.ReadModule.ui

import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT
import android.graphics.RectF
import android.os.Bundle
import android.os.Message
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import ca.CloudProgressInfo
import com.vellelor.iReaderFree.R
import com.torbedor.iReader.DB.SPHelperTemp
import com.torbedor.iReader.Entrance.Plugin
import com.torbedor.iReader.JNI.core
import com.torbedor.iReader.JNI.parser.ChapterItem
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.Platform.Collection.behavior.BEvent
import com.torbedor.iReader.Platform.Collection.behavior.BID
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.SystemBarUtil
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.app.ui.ActivityBase
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.module.idriver.ad.AdUtil
import com.torbedor.iReader.module.idriver.business.IReadWidget
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController
import com.torbedor.iReader.ui.window.ReadMenu_Bar
import com.torbedor.iReader.ui.window.WindowVipContinueBuy
import f5.BookController
import g6.ChapterStateListener
import g6.PageStateListener
import h6.ReadDataHolder
import me.BottomPanel
import m7.WebNavigator
import p2.AdConfig
import pe.CommonWindowHub
import s7.StatisticsUtil
import s8.BookRecordManager
import ub.ChapterLoader
import uc.ChapterCheckHelper
import java.text.SimpleDateFormat
import java.util.Date
import android.content.BroadcastReceiver
import android.content.Context
import android.content.res.Configuration
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.PATH
import com.torbedor.iReader.app.ui.IMenu
import com.torbedor.iReader.app.ui.SystemBarTintManager
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment
import com.torbedor.iReader.free.FreeControl
import com.torbedor.iReader.guide.GuideUtil
import com.torbedor.iReader.idea.ActionObservable
import com.torbedor.iReader.module.idriver.ad.IAdView
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.ui.view.VIPBookToastView
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener
import com.torbedor.iReader.ui.window.WindowReadType
import ea.BookCheckUtil
import f5.Book_SerialEPUB
import g8.ScreenUtil
import h6.ColorUtil
import i6.PlayerStateHolder
import java.io.File
import java.io.FileFilter
import java.util.concurrent.CountDownLatch
import l7.SPHelper
import p2.ReadModeManager
import q5.ProgressHolder
import r5.PopupState
import s5.BookFileInfo
import s8.DeviceUtil
import xa.CatalogItem
import yd.StatusBarHelper
import yd.StringUtil
import a6.ReadMenuListener
import c5.ChapterCacheManager
import c5.DownloadTaskManager
import com.torbedor.iReader.app.IreaderApplication
import com.torbedor.iReader.coolcontent.ChapterFooterView
import com.torbedor.iReader.task.ReadDuration
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView
import d5.PackPurchaseUtil
import e5.PackDownloadManager
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.GestureDetector
import vb.PageTouchHandler
import android.os.SystemClock
import android.text.format.Time
import com.torbedor.iReader.DB.DBAdapter
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback
import com.torbedor.iReader.JNI.ui.JNINavigationCallback
import com.torbedor.iReader.app.Device
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.FILE
import recover.RecoverState
import java.lang.ref.WeakReference
import layout.LayoutHelper
import stat.StatManager
import bookengine.BookText
import bookengine.BookStatusController
import chapter.ChapterRepository
import highlight.HighlightState
import readstate.ReadStateManager
import pending.PendingBookManager
import openreport.OpenReporter
import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.torbedor.ReadComponent.CommonLayer.JniEngine.Book.BookMark
import com.torbedor.iReader.JNI.UICore
import com.torbedor.iReader.JNI.controler.MainView
import com.torbedor.iReader.chapFooterAd.ChapFooterCPSAdData
import com.torbedor.iReader.chapFooterAd.ChapterFooterTextLinkView
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme
import dg.ChapterFooterModel
import f5.TextBook
import gd.FreeModeChecker
import ie.CommonBeanRequest
import je.VipToastData
import x9.BookMarkChecksum
import x9.BookMarkSyncManager
import java.util.ArrayList
import android.view.KeyEvent
import com.torbedor.iReader.online.ui.ActivityFee
import com.torbedor.iReader.ui.window.AbsWindow
import com.torbedor.iReader.ui.window.WindowControl
import com.torbedor.iReader.ui.window.WindowReadMenu
import chapter.ChapterDownloadHelper
import router.FragmentRouter
import webwindow.ChapterKeyProvider
import webwindow.CommonWindowCallback
import webwindow.ReaderManager
import webwindow.WebViewCallback
import pay.PayConfigHolder
import graph.GraphConfig
import gift.StatHelper
import task.TaskScheduler
import android.app.Dialog
import android.content.SharedPreferences
import book.Book_TEXT
import booktype.BookTypeUtil
import cache.ReadCache
import callback.CallbackRegistry
import com.torbedor.iReader.JNI.controler.PageView
import com.torbedor.iReader.JNI.ui.JNIAdItem
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.app.DeviceInfor
import com.torbedor.iReader.fileDownload.FileDownloadManager
import com.torbedor.iReader.idea.ActionManager
import com.torbedor.iReader.module.proxy.AdProxy
import com.torbedor.iReader.module.proxy.BookBrowserProxy
import com.torbedor.iReader.module.proxy.ProxyFactory
import com.torbedor.iReader.ui.window.WindowReadFont
import com.torbedor.iReader.ui.window.WindowUIChapList
import event.EventDispatcher
import helper.ReadHelper
import listener.ReadListenerManager
import player.ReadIntentKeys
import record.BookOpenRecorder
import report.AdEventReporter
import track.ReadTracker
import com.torbedor.iReader.JNI.ui.JNIHtmlItem
import com.torbedor.iReader.ui.window.WindowMenu_Bar
import ag.ReaderState
import ea.BookUtils
import f5.SerialEpubBook
import j5.ChapterSource.ChapterListener
import m7.GoldSentenceData
import p2.PayManager
import pe.KeyHandler
import pe.WindowStack
import xb.AccountManager
import za.TipManager
import android.view.WindowManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.torbedor.iReader.tools.BASE64
import page.PageLayoutHelper
import page.PageExtension
import readmenu.ReadMenuController
import session.ReaderSession
import java.lang.reflect.Field

/**
 * 电子书浏览组件
 *
 */
class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageStateListener, JNIChapterGraphKeywordCallback, ChapterStateListener {


    companion object {

        @JvmField
        var sharedFlag = false
    
        @JvmField
        var lastReadTime = -1L
        const val DICT_DIR_NAME = "dict"
        const val DICT_FILE_NAME = "dict.utf8.xdb"
    
        @JvmField
        var sHasFocus: Boolean = false
    
        var isHasFocus: Boolean = false

        /**
         * Trims each string and converts it to an Int. An entry that does not parse becomes -1
         * instead of failing the whole array, so ["3", " 7 ", "x"] gives [3, 7, -1]. A null or
         * empty input returns null, not an empty array, so callers must check for null.
         */
        fun parseIntArray(ss: Array<String>?): IntArray? {
            if (ss == null || ss.size == 0) {
                return null
            }
            val out = IntArray(ss.size)
            for (i in ss.indices) {
                try {
                    out[i] = ss[i].trim().toInt()
                } catch (e: NumberFormatException) {
                    out[i] = -1
                }
            }
            return out
        }

        /**
         * Sends one click statistic for the update notice on the reading page. The book id is the
         * page key and the book name is the page name. The ext map holds type "open" when isShow
         * is true and "close" otherwise.
         */
        fun reportUpdateNoticeEvent(bookId: String?, bookName: String?, isShow: Boolean) {
            val event: EventMapData = EventMapData()
            event.page_type = "reading"
            event.page_name = bookName
            event.page_key = bookId
            event.cli_res_type = "update_notice"
            val ext = ArrayMap<String?, String?>()
            ext.put("type", if (isShow) "open" else "close")
            event.ext = ext
            Util.clickEvent(event)
        }
    
}

    /**
     * Set true in onPause and false in onResume; isPausedState returns it.
     */
    @JvmField
    var isPaused = false
    /**
     * Written by setAutoFlipEnabled and returned by isLandscapeMode. onCreateView passes that
     * value to AdUtil.openBook.
     */
    @JvmField
    var autoFlipEnabled = false
    @JvmField
    var adCallbackHelper: CloudProgressInfo? = null
    @JvmField
    var positionExtra: String? = null
    /**
     * Chapter offset from KEY_CHAPTER_POS, read in initBookFromArguments with a default of 0.
     * onCreateView also resets it to 0 at the start of a new view.
     */
    @JvmField
    var chapterPos = 0
    @JvmField
    var bottomPanel: BottomPanel? = null
    @JvmField
    var launchExtra: String? = null
    @JvmField
    var bookPath: String? = null
    @JvmField
    var forceShowStatus = false
    /**
     * False from the start of onCreateView and true once onDestroy has run super.onDestroy.
     */
    @JvmField
    var destroyed = false
    @JvmField
    var autoScroll = false
    @JvmField
    var chapterIndex = 0
    @JvmField
    var created = false
    @JvmField
    var firstPageFlag = false
    /**
     * Created lazily by scheduleLongPress and reused for every later post, so each fragment has at
     * most one instance of it.
     */
    @JvmField
    var deferredTask: DelayedRefreshTask? = null
    /**
     * Cleared by refreshPageAfterThemeChange after the engine has redrawn the page.
     */
    @JvmField
    var needRefreshPage = false
    /**
     * Written by setSkipRefresh and returned by hasPendingJump.
     */
    @JvmField
    var mSkipRefresh = false
    @JvmField
    var bookId: String? = null
    @JvmField
    var book: BookController? = null
    @JvmField
    var activePageSlider: ChapterLoader<*, *, *>? = null
    @JvmField
    var bookOpenFlag = false
    @JvmField
    var pendingLayout = false
    /**
     * Set true by onSurfaceSizeChanged once a positive new size has reached the engine.
     * setSurfaceReady can also write it.
     */
    @JvmField
    var mSurfaceReady = false
    @JvmField
    var commonWindow: CommonWindow? = null
    @JvmField
    var mMenuShowing = false
    @JvmField
    var bookActivity: Activity_BookBrowser_TXT? = null
    /**
     * downEvent and upEvent are MotionEvent.obtain copies made when the engine accepts a
     * two-finger press. Both are given action 5 (ACTION_POINTER_DOWN).
     */
    @JvmField
    var downEvent: MotionEvent? = null
    @JvmField
    var upEvent: MotionEvent? = null
    /**
     * When true, isTtsAddShelfPending returns false at once without reading preferences.
     */
    @JvmField
    var ttsShelfChecked = false
    @JvmField
    var readWidget: IReadWidget? = null
    /**
     * Holds a copy of the rectangle passed to activeAdImageRect, or null. setPageRect stores the
     * caller's object itself.
     */
    @JvmField
    var pageRect: RectF? = null
    @JvmField
    var guideUI: GuideUI? = null
    /**
     * Created together with this fragment. Most lifecycle, touch, ad and dialog work below is
     * handed to it.
     */
    @JvmField
    val bookPresenter = BookBrowserPresenter(this)
    /**
     * Last surface width applied by onSurfaceSizeChanged. It starts at -1, so the first positive
     * width is always treated as a change.
     */
    @JvmField
    var chapterIndex2 = -1
    /**
     * Last surface height, which follows the same rule as chapterIndex2. setPendingPage also
     * writes it.
     */
    @JvmField
    var chapterIndex3 = -1
    /**
     * openFail records the failure code and message here.
     */
    @JvmField
    val bookOpenState = ReadDataHolder()
    /**
     * Returned by isFirstLoad and written by setVisible.
     */
    @JvmField
    var firstLoad = true
    /**
     * Returned by isInitialized. onResume sets it false just before calling performAddShelf on the
     * read menu bar for the TTS add-to-shelf flow.
     */
    @JvmField
    var chapterIndexReady = true
    /**
     * dispatchTouchEvent compares the finger's travel from the down point against this value, in
     * pixels. getStartPage also returns it.
     */
    @JvmField
    var mPageCount = 0

    /**
     * Posted by scheduleLongPress after the long-press timeout. It clears refreshPending, so
     * postRefresh can post again, and sets firstPageFlag through setInFullScreen.
     */
    inner class DelayedRefreshTask : Runnable {
        override fun run() {
            refreshPending = false
            setInFullScreen(true)
        }
    }

    /**
     * Passes the collected keyword text to the presenter as a String.
     */
    fun onKeywordText(tempSb: StringBuilder) {
        mPresenter.onChapterKeywords(tempSb.toString())
    }

    /**
     * Dismisses window 900000004 first. The font plugin is then opened from a handler post 300 ms
     * later, not in the same call.
     */
    fun onFontEntryClick(view: View?) {
        mControl.dissmiss(900000004)
        getHandler().postDelayed({ openFontPlugin() }, 300L)
    }

    /**
     * Only event type 2 is handled. runOnUiThread moves the result to the UI thread when the
     * callback arrives on another thread. activity must be non-null here.
     */
    fun onWebWindowEvent(view: WindowWebView?, type: Int, data: Any?) {
        if (type == 2) {
            activity!!.runOnUiThread { showWindowResult(data) }
        }
    }

    fun openFontPlugin() {
        Plugin.startFont(activity, null, 18)
    }

    /**
     * data must be a String, because it is cast before being shown in the common window. Nothing
     * happens when no common window has been created.
     */
    fun showWindowResult(data: Any?) {
        val window = commonWindow
        if (window != null) {
            window.showResult(true, data as String)
        }
    }

    /**
     * Redraws the current page through the engine, clears needRefreshPage and applies the read
     * theme to the menu bar when one exists.
     */
    fun refreshPageAfterThemeChange() {
        getLayoutCore().onRefreshPage(true)
        needRefreshPage = false
        val bar: ReadMenu_Bar? = getReadMenuBar()
        if (bar != null) {
            bar.setReadTheme()
        }
    }

    /**
     * Reports event bkmu14 with the top-menu position, the book id and the 1-based chapter. It
     * then opens the book's forum URL in a web page. For example, book 42 and current chapter id 7
     * give URL_BOOK_BBS + "42&cid=7&pk=client_readMenu".
     */
    fun openBookComments() {
        val map = ArrayMap<String, String>()
        map["pos"] = BID.MenuPosition.bookview_top_menu.ordinal.toString()
        map["bid"] = getBookController()!!.getBookItem().mBookID.toString()
        map["cid"] = (getLayoutCore().getChapIndexCur() + 1).toString()
        BEvent.event("bkmu14", map)
        val chapterId = curChapterId
        val url = URL.URL_BOOK_BBS + getBookController()!!.getBookItem().mBookID + "&cid=" + chapterId + "&pk=client_readMenu"
        WebNavigator.openUrl(activity, url, false, false)
    }

    /**
     * Inflates the super VIP purchase alert and sends its button result, with both values, to
     * onSuperVipDialogResult. It also reports an expose event with the same block name that the
     * click events use.
     */
    fun showSuperVipBuyDialog(i1: Int, i2: Int) {
        val alertDialogController: AlertDialogController = (activity as ActivityBase).getAlertDialogController()
        val inflater = LayoutInflater.from(activity)
        val group = inflater.inflate(R.layout.alert_vip_buy, null) as ViewGroup
        Util.applyAlertDialogCenterMargin(group)
        val tipView = group.findViewById<View>(R.id.alert_vip_buy) as TextView
        alertDialogController.setListenerResult { which, data -> onSuperVipDialogResult(i1, i2, which, data) }
        tipView.setText(getString(R.string.super_vip_buy_tip))
        alertDialogController.showDialog(activity, group,
                getString(R.string.super_vip_buy_title),
                getString(R.string.cancel),
                getString(R.string.vip_buy_yes), true)
        val data = EventMapData()
        data.page_type = "reading"
        data.page_name = getPageName()
        data.page_key = getPageKey()
        data.cli_res_type = "expose"
        data.block_type = "window"
        data.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97"
        Util.showEvent(data)
    }

    fun refreshPresenter() {
        bookPresenter.refresh()
    }

    /**
     * Button code 11 starts the purchase and reports "buy". Code 12 only reports "cancel". Any
     * other code does nothing.
     */
    fun onSuperVipDialogResult(i1: Int, i2: Int, which: Int, result: Any?) {
        if (which != 11) {
            if (which == 12) {
                val data = EventMapData()
                data.page_type = "reading"
                data.page_name = getPageName()
                data.page_key = getPageKey()
                data.cli_res_type = "cancel"
                data.block_type = "window"
                data.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97"
                Util.clickEvent(data)
            }
        } else {
            buyBook(i1 and i2)
            val data = EventMapData()
            data.page_type = "reading"
            data.page_name = getPageName()
            data.page_key = getPageKey()
            data.cli_res_type = "buy"
            data.block_type = "window"
            data.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97"
            Util.clickEvent(data)
        }
    }

    /**
     * A null bundle does nothing. When COMMAND_tts_reward_show is set, it reports the
     * TTS_UNLOCK_VIDEO ad event and shows the reward video dialog, and TTS starts only from that
     * dialog's success callback. Otherwise TTS starts at once.
     */
    fun onTtsRewardCheck(runnable: Runnable?, bundle: Bundle?, args: Array<Any?>?) {
        if (bundle != null) {
            if (bundle.getBoolean("COMMAND_tts_reward_show")) {
                if (mPresenter != null) {
                    bookPresenter.reportAdEvent("1", "TTS_UNLOCK_VIDEO")
                }
                AdUtil.showTtsBookRewardVideoDialog { resultBundle, resultArgs -> onRewardVideoResult(runnable, resultBundle, resultArgs) }
            } else {
                startTts(runnable)
            }
        }
    }

    /**
     * TTS starts only when the result bundle has reward_video_success set to true. A missing key
     * counts as false.
     */
    fun onRewardVideoResult(runnable: Runnable?, bundle: Bundle?, args: Array<Any?>?) {
        if (bundle != null && bundle.getBoolean("reward_video_success", false)) {
            startTts(runnable)
        }
    }

    /**
     * The read configuration must be set up before the read view is created.
     */
    fun initReading() {
        initReadConfig()
        initReadView()
    }

    /**
     * expireTime is treated as seconds and multiplied by 1000 before it is formatted as yyyy.MM.dd
     * in the default time zone. Submit and dismiss go to onVipBuySubmit and onVipBuyDismiss, and
     * showing the window reports an expose event.
     */
    fun showVipContinueBuyWindow(expireTime: Long, i1: Int, i2: Int) {
        val buy = WindowVipContinueBuy()
        val date = Date(expireTime * 1000)
        buy.setVipBuyTips(SimpleDateFormat("yyyy.MM.dd").format(date))
        buy.setOnSubmitListener { onVipBuySubmit(i1, i2) }
        buy.setOnDismissListener { onVipBuyDismiss() }
        buy.showWindow(activity)
        val data = EventMapData()
        data.page_type = "reading"
        data.page_name = getPageName()
        data.page_key = getPageKey()
        data.cli_res_type = "expose"
        data.block_type = "window"
        data.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97"
        Util.showEvent(data)
    }

    /**
     * Does nothing when there is no handler. Each call posts the same deferredTask after the
     * system long-press timeout. dispatchTouchEvent calls this on every touch down.
     */
    private fun scheduleLongPress() {
        if (getHandler() == null) {
            return
        }
        if (deferredTask == null) {
            deferredTask = DelayedRefreshTask()
        }
        val handler = getHandler()
        val task = deferredTask
        handler.postDelayed(task!!, ViewConfiguration.getLongPressTimeout().toLong())
    }

    fun runPendingAction() {
        handlePendingAction()
    }

    /**
     * Buys with the two values passed along from showVipContinueBuyWindow and reports a "buy"
     * click for the VIP window.
     */
    fun onVipBuySubmit(i1: Int, i2: Int) {
        buyBook(i1 and i2)
        val data = EventMapData()
        data.page_type = "reading"
        data.page_name = getPageName()
        data.page_key = getPageKey()
        data.cli_res_type = "buy"
        data.block_type = "window"
        data.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97"
        Util.clickEvent(data)
    }

    /**
     * Reports a "cancel" click when the VIP window closes without a purchase.
     */
    fun onVipBuyDismiss() {
        val data = EventMapData()
        data.page_type = "reading"
        data.page_name = getPageName()
        data.page_key = getPageKey()
        data.cli_res_type = "cancel"
        data.block_type = "window"
        data.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97"
        Util.clickEvent(data)
    }

    /**
     * 从 fragment 参数中读取书籍信息并创建书籍
     */
    private fun initBookFromArguments() {
        // Runs only while no BookController exists, so a second call after a book was created
        // changes nothing.
        if (getBookController() == null) {
            val args = arguments!!
            bookPath = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_PATH)
            setBookId(args.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, ""))
            var chapterArg = args.getInt(Activity_BookBrowser_TXT.KEY_CHAPTER_INDEX, -1)
            val ignoreChapter = args.getBoolean(Activity_BookBrowser_TXT.KEY_IGNORE_CHAPTER, false)
            val hideOnShelf = args.getBoolean(Activity_BookBrowser_TXT.KEY_SHELF_HIDE, false)
            bookOpenFlag = args.getBoolean(Activity_BookBrowser_TXT.KEY_OPEN_FLAG, false)
            chapterPos = args.getInt(Activity_BookBrowser_TXT.KEY_CHAPTER_POS, 0)
            launchExtra = args.getString(Activity_BookBrowser_TXT.KEY_LAUNCH_EXTRA, null)
            positionExtra = args.getString(Activity_BookBrowser_TXT.KEY_POSITION_EXTRA, "")
            // BookController.create may return null. That is why each later step checks
            // getBookController again instead of assuming a book.
            setBookController(BookController.create(bookPath))
            if (getBookController() != null) {
                getBookController()!!.setOpenFlag(bookOpenFlag)
                // The id from the book item is used only when no id came with the arguments.
                // Opening the book is then recorded for that id.
                if (getBookController()!!.getBookItem() != null && TextUtils.isEmpty(getBookId())) {
                    setBookId(getBookController()!!.getBookItem().mBookID.toString())
                    BookRecordManager.getInstance().onBookOpened(getBookController()!!.getBookItem().mBookID)
                }
            }
            // A chapter jump is applied only when all of these hold: the chapter is not negative,
            // the arguments do not say to ignore it, and the activity-wide needJumpChapter flag is
            // set. The flag is cleared below in every case.
            if (getBookController() != null && chapterArg >= 0 && !ignoreChapter && Activity_BookBrowser_TXT.needJumpChapter) {
                val isExtraPosition: Boolean
                // Chapter 0 with a non-empty position extra is replaced by 100000 and flagged. For
                // example, KEY_CHAPTER_INDEX 0 plus a positionExtra gives createPosition(100000,
                // 0, true), while chapter 4 gives createPosition(4, 0, false).
                if (!TextUtils.isEmpty(positionExtra) && chapterArg == 0) {
                    chapterArg = 100000
                    isExtraPosition = true
                } else {
                    isExtraPosition = false
                }
                val position = core.createPosition(chapterArg, 0, isExtraPosition)
                if (position != null) {
                    getBookController()!!.setStartPosition(position)
                }
            }
            if (getBookController() != null) {
                if (getBookController()!!.getBookItem() != null && hideOnShelf) {
                    getBookController()!!.getBookItem().mShelfHide = true
                }
            }
            // Cleared so that a later open does not repeat a jump meant for this launch.
            Activity_BookBrowser_TXT.needJumpChapter = false
            if (getBookController() != null) {
                if (getBookController()!!.getBookItem() != null) {
                    StatisticsUtil.currentBookType = getBookController()!!.getBookItem().mType
                }
            }
        }
    }

    fun clearChapterCheck() {
        ChapterCheckHelper.getInstance().release()
    }

    /**
     * Orientation value 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
     */
    fun lockLandscape() {
        bookActivity!!.setRequestedOrientation(0)
    }

    /**
     * updateLayoutState runs on every size callback. The reload runs only when the size differs
     * from the last applied one and both sides are positive. For example, 0x0 during layout is
     * ignored, the first 1080x1920 resets and reloads, and a repeated 1080x1920 does nothing.
     */
    fun onSurfaceSizeChanged(width: Int, height: Int) {
        bookPresenter.updateLayoutState(false, false)
        if ((chapterIndex2 != width || chapterIndex3 != height) && width > 0 && height > 0) {
            // The layout is reset and the book reloaded through the presenter before the engine is
            // told about the new surface size.
            mPresenter.resetLayout()
            bookPresenter.setPositionExtra(positionExtra)
            chapterIndex2 = width
            chapterIndex3 = height
            mPresenter.reloadBook()
            onViewSizeChanged()
            getLayoutCore().onSurfaceChange(width, height)
            mSurfaceReady = true
        }
    }

    /**
     * Value -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, which undoes lockLandscape. The
     * alert dialog view is then requested again.
     */
    fun restoreOrientation() {
        bookActivity!!.setRequestedOrientation(-1)
        val base: ActivityBase = bookActivity!!
        base.getAlertDialogController().requestView()
    }

    fun markPresenterVisible() {
        bookPresenter.onVisibleChanged(true)
    }

    fun closeNavigationBar() {
        SystemBarUtil.closeNavigationBar(activity)
    }

    /**
     * Id 4 is the slot that openCommonWindow registers the window under and that onKeyDown
     * dismisses.
     */
    fun showCommonWindow() {
        CommonWindowHub.getInstance().show(4, commonWindow)
    }

    fun closeNavigationBarDelayed() {
        SystemBarUtil.closeNavigationBar(activity)
    }

    fun closeReader() {
        finish()
    }

    /**
     * Skipped once the fragment is detached and activity is null.
     */
    fun reloadChapterPatch() {
        if (activity != null) {
            getLayoutCore().reloadChapterPatchItem(false)
        }
    }

    /**
     * Any exception from the fee reload or the page reload is swallowed. In that case the runnable
     * is not run either.
     */
    fun reloadFeeAndRun(runnable: Runnable?) {
        if (activity != null) {
            try {
                bookPresenter.reloadFee()
                reloadCurrentPage()
                if (runnable != null) {
                    runWhenReady(runnable)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * -2 重新加载全部付费页，-1 重新加载当前章节，其他值为指定章节(从 1 开始)
     */
    fun reloadFeeChapter(chapterArg: Int) {
        // arg1 ends as the 1-based chapter that is sent in message 920038. For example, 5 reloads
        // index 4 and sends 5, and -1 with current index 3 reloads [3] and sends 4. -2 passes
        // null, which reloads every fee page, and sends the current index + 1.
        var arg1 = chapterArg
        val indexes: IntArray?
        if (arg1 != -2) {
            if (arg1 != -1) {
                indexes = intArrayOf(arg1 - 1)
            } else {
                indexes = IntArray(1)
                indexes[0] = getBookController()!!.getCurrentChapterIndex()
                arg1 = getBookController()!!.getCurrentChapterIndex() + 1
            }
        } else {
            indexes = null
            arg1 = getBookController()!!.getCurrentChapterIndex() + 1
        }
        getLayoutCore().reloadFeeHtml(indexes)
        // The reload itself has already run, so only the notification message depends on a
        // handler.
        if (getHandler() != null) {
            val message = Message()
            message.what = 920038
            message.arg1 = arg1
            getHandler().sendMessage(message)
        }
    }

    /**
     * The preference value has the form "bookId-boolean". For the current book this returns the
     * negation, so "123-false" with book 123 gives true and "123-true" gives false. A different
     * book, an empty value, no book or a parse exception all give false.
     */
    private fun isTtsAddShelfPending(): Boolean {
        if (ttsShelfChecked) {
            return false
        }
        try {
            val string = SPHelperTemp.getInstance().getString("sp_tts_isaddshelf", null)
            if (TextUtils.isEmpty(string) || getBookController() == null) {
                return false
            }
            if (string != null) {
                val parts = string.split("-").toTypedArray()
                if (getBookController()!!.getBookItem().mBookID.toString() == parts[0]) {
                    return !parts[1].toBoolean()
                }
            }
        } catch (e: Exception) {
            LOG.e(e)
        }
        return false
    }

    /**
     * Gives the current catalog item's id plus 1, or -1 when the current item is not a
     * ChapterItem.
     */
    val curChapterId: Int
        get() {
            val item = getLayoutCore().getCatalogItemCur()
            return if (item is ChapterItem) {
                item.getId() + 1
            } else {
                -1
            }
        }

    val isFirstLoad: Boolean
        get() = firstLoad

    /**
     * True when the ad configuration reports ads as disabled.
     */
    val isAdsDisabled: Boolean
        get() = !AdConfig.getInstance().isAdEnabled()

    /**
     * True only for a book whose item type is 24. Other code uses this to choose the serial-book
     * paths, such as pack downloads and fee HTML.
     */
    val isSpecialBookType: Boolean
        get() {
            val controller = getBookController()
            var result = false
            if (controller != null) {
                if (getBookController()!!.getBookItem() != null) {
                    if (getBookController()!!.getBookItem().mType == 24) {
                        result = true
                    }
                }
            }
            return result
        }

    /**
     * Refreshes the bottom panel only in free-ad mode with a book key, and only when the panel
     * exists and reports that it needs a refresh.
     */
    fun checkRefreshBottomPanel() {
        if (isFreeAdVisible() && !isEmptyBookKey()) {
            val panel = bottomPanel
            if (panel != null) {
                if (panel.needsRefresh()) {
                    refreshBottomPanel()
                }
            }
        }
    }

    fun setBookOpenFlag(flag: Boolean) {
        bookOpenFlag = flag
    }

    fun setFirstPageFlag(z: Boolean) {
        firstPageFlag = z
    }

    /**
     * RectF(rect) makes a copy, so later changes to the caller's rectangle do not move the stored
     * one.
     */
    override fun activeAdImageRect(rect: RectF?) {
        LOG.E("activeAdImageRect: ", "activeAdImageRect")
        pageRect = if (rect != null) RectF(rect) else null
    }

    /**
     * Gives the current catalog item's name, or "" when that item is not a ChapterItem.
     */
    val curChapterName: String
        get() {
            val item = getLayoutCore().getCatalogItemCur()
            return if (item is ChapterItem) {
                item.getName()
            } else {
                ""
            }
        }

    @JvmField
    var curBookPath: String? = null
    /**
     * getFontFileMap returns this map itself, so callers change this same map.
     */
    @JvmField
    val fontFileMap = ArrayMap<String, String>()
    @JvmField
    var mBookId: String? = null
    /**
     * openBookSession sets it to the engine's current chapter index plus 1, which makes it
     * 1-based. It stays -1 until then.
     */
    @JvmField
    var currentChapterIndex = -1
    @JvmField
    var lastChapterIndex = 0
    @JvmField
    var changed = false
    @JvmField
    var canScroll = false
    @JvmField
    var tts = false

    val mPageRectMap: ArrayMap<String, RectF>
    var catalogPositions: List<Int>
    var curBookType2: String
    /**
     * setDiffScreenPadding replaces this array with the caller's array rather than copying its
     * values.
     */
    @JvmField
    var screenPadding = intArrayOf(0, 0, 0, 0)

    @JvmField
    var canSelect = false
    @JvmField
    var bottomBar: LinearLayout? = null
    @JvmField
    var hasJumped = false
    @JvmField
    var browserActivity: Activity_BookBrowser_TXT? = null
    /**
     * Set when the delete dialog is first shown. After that, showDeleteContentDialog returns at
     * once for the rest of this fragment's life.
     */
    @JvmField
    var deleteDialogShown = false
    @JvmField
    var adId: String? = null
    @JvmField
    var adShowing = false
    @JvmField
    var dragging = false
    @JvmField
    var lastEventTime: Long = 0
    /**
     * Held through getChapterLatch and setChapterLatch. Nothing in this class counts it down.
     */
    @JvmField
    var chapterLatch: CountDownLatch? = null
    override lateinit var mCore: LayoutCore
    override lateinit var bookBrowserPresenter: BookBrowserPresenter
    @JvmField
    var bookPath2: String? = null
    @JvmField
    var activeDialog: ChapterLoader<*, *, *>? = null
    @JvmField
    var receiver: BroadcastReceiver? = null
    @JvmField
    var secondaryMode = false
    @JvmField
    var rootLayout: FrameLayout? = null
    @JvmField
    var bottomBar2: ProgressHolder? = null
    @JvmField
    var textSelected = false
    /**
     * checkCloudProgressDialog uses this as a once flag. It is set there after the first checks
     * pass, so the later steps run at most once until setPaused clears it.
     */
    @JvmField
    var paused = false
    @JvmField
    var windowPending = false
    /**
     * True from a touch down until the matching up or cancel in dispatchTouchEvent.
     */
    @JvmField
    var menuOpened = false
    val actionReceiver: ActionObservable.ActionReceiver
    @JvmField
    val guideShown: Boolean
    /**
     * Starts as isAdsDisabled, read at construction. When false, canShowBookEffect and
     * onLoadFeeHtml answer only for the current chapter.
     */
    @JvmField
    var autoCheck = isAdsDisabled
    @JvmField
    var systemBarTint: SystemBarTintManager? = null
    /**
     * onKeyDown and onKeyUp consult this after the presenter, so a key it consumes never reaches
     * the base class.
     */
    @JvmField
    var keyListener: View.OnKeyListener? = null
    @JvmField
    var toast: Toast? = null
    @JvmField
    var vipToast: VIPBookToastView? = null
    @JvmField
    var adView: IAdView? = null
    @JvmField
    var adView2: IAdView? = null

    fun hasPendingJump(): Boolean {
        return mSkipRefresh
    }

    fun getBottomPanel(): BottomPanel? {
        return bottomPanel
    }

    /**
     * Gives the book's current chapter index, or 0 when no book is set.
     */
    val currentPage: Int
        get() = if (getBook() != null) getBook()!!.getCurrentChapterIndex() else 0

    fun isInitialized(): Boolean {
        return chapterIndexReady
    }

    /**
     * Free mode gives VIDEO_CHAPTEREND_FREE. Outside free mode, a book in the free channel keeps
     * VIDEO_CHAPTEREND. For other books, an empty key gives "", key "0" gives
     * LOCALBOOK_CHAPTEREND, and any other key keeps VIDEO_CHAPTEREND.
     */
    val chapterEndType: String
        get() {
            var str = "VIDEO_CHAPTEREND"
            if (FreeControl.getInstance().isCurrentFreeMode()) {
                str = "VIDEO_CHAPTEREND_FREE"
            } else if (!isFreeChannelBook()) {
                if (!StringUtil.isEmpty(getBookKey())) {
                    if ("0" == getBookKey()) {
                        str = "LOCALBOOK_CHAPTEREND"
                    }
                } else {
                    str = ""
                }
            }
            return str
        }

    fun getBookType(): String {
        return curBookType2
    }

    /**
     * Acts only while a window is showing, and first lets the window control adapt to orientation
     * and multi-window state. When the settings hide the system bar and a menu bar exists, the bar
     * is turned back on. The menu bar padding is then MENU_HEAD_HEI outside multi-window mode, or
     * the status bar height (or 0) inside it.
     */
    fun refreshMultiWindowMode() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isScreenLandscape())
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode)
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
                && getReadMenuBar() != null
            ) {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true)
                browserActivity!!.showSystemStatusBar()
                if (!APP.isInMultiWindowMode) {
                    getReadMenuBar()!!.setBarPadding(IMenu.MENU_HEAD_HEI)
                } else {
                    applyStatusBarPadding(getReadMenuBar())
                }
            }
        }
    }

    fun setSplitScreen(splitMode: Boolean) {
        this.secondaryMode = splitMode
    }

    fun setAutoFlipEnabled(enabled: Boolean) {
        this.autoFlipEnabled = enabled
    }

    /**
     * Lets a catalog list report when it has loaded its items and when it has closed.
     */
    interface CatalogCallback {
        fun onCatalogLoaded(listView: ListView?, catalogs: ArrayList<CatalogItem>?)

        fun onCatalogClosed()
    }

    fun isLandscapeMode(): Boolean {
        return autoFlipEnabled
    }

    /**
     * Writes firstPageFlag. DelayedRefreshTask and FullScreenTask call this with true, and a touch
     * down clears the flag.
     */
    fun setInFullScreen(fullScreen: Boolean) {
        this.firstPageFlag = fullScreen
    }

    fun setSurfaceReady(ready: Boolean) {
        this.mSurfaceReady = ready
    }

    fun isScrollable(): Boolean {
        return canScroll
    }

    /**
     * Builds the map key for a pair of values; for example (3, 7) gives "3#7".
     */
    fun getRectKey(first: Int, second: Int): String {
        return "$first#$second"
    }

    fun setDragging(isDragging: Boolean) {
        this.dragging = isDragging
    }

    /**
     * Recolors the status bar first. When the settings hide the system bar, the bar is enabled
     * outside multi-window mode. Inside multi-window mode it is enabled only when StatusBarHelper
     * does not ask to hide it.
     */
    fun refreshSystemBar() {
        if (systemBarTint != null) {
            systemBarTint!!.setStatusBarTintColor(ColorUtil.getStatusBarColor())
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            val enable = !APP.isInMultiWindowMode || !StatusBarHelper.shouldHideStatusBar()
            SystemBarUtil.setSystemBarEnabled(systemBarTint, enable)
            browserActivity!!.showSystemStatusBar()
        }
    }

    fun setAdShowing(showing: Boolean) {
        this.adShowing = showing
    }

    fun isAdShowing(): Boolean {
        return adShowing
    }

    val isNightMode: Boolean
        get() = this.menuOpened

    fun isSelecting(): Boolean {
        return this.textSelected
    }

    fun setSelecting(selecting: Boolean) {
        this.textSelected = selecting
    }

    /**
     * True only when the window control exists and none of windows 900000001, 900000000, 800000000
     * or 900000004 is showing, and no PopupState popup is open.
     */
    fun isNoOverlayShowing(): Boolean {
        return mControl != null && !mControl.isShowing(900000001)
                && !mControl.isShowing(900000000) && !mControl.isShowing(800000000)
                && !mControl.isShowing(900000004) && !PopupState.isShowing()
    }

    /**
     * Window 900000000 is the one that dispatchKeyEvent and onActivityResult cast to
     * WindowReadMenu.
     */
    fun isSettingsShowing(): Boolean {
        return mControl != null && mControl.isShowing(900000000)
    }

    /**
     * Each check can only veto. A true result needs a type-24 book that is unlocked and contains
     * the chapter, with no TTS or ad showing. The book must also be unrestricted, outside an
     * active read mode, and use an effect mode other than 3. The cast to Book_SerialEPUB relies on
     * type-24 books being that class.
     */
    fun canShowBookEffect(chapter: Int): Boolean {
        if (!autoCheck) {
            if (getBook()!!.getCurrentChapterIndex() != chapter) {
                return false
            }
        }
        if (!isSpecialBookType) {
            return false
        }
        if (isTtsOrAdShowing()) {
            return false
        }
        if (getBook()!!.isLocked()) {
            return false
        }
        if (!(getBook() as Book_SerialEPUB?)!!.hasChapter(chapter)) {
            return false
        }
        if (BookCheckUtil.isRestrictedBook(getBook()!!.getBookItem().mBookID)) {
            return false
        }
        if (ReadModeManager.getInstance().isEnabled() && ReadModeManager.getInstance().isActive()) {
            return false
        }
        return ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
    }

    /**
     * Saves the extra read information before the offset is set to zero, so the old offset is
     * stored first.
     */
    fun resetReadPosition() {
        if (getBook() != null) {
            saveReadMoreInfo()
            getBook()!!.setOffset(0.0f, 0.0f)
        }
    }

    /**
     * Uses a light status bar only when the theme is not theme_bg_yejian7 and the settings hide
     * the system bar. Every other combination clears light mode.
     */
    fun updateStatusBarLightMode() {
        if ("theme_bg_yejian7" != ConfigMgr.getInstance().getReadConfig().mUseTheme
            && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
        ) {
            coverFragmentManager.setStatusLightMode(this, true)
        } else {
            coverFragmentManager.setStatusLightMode(this, false)
        }
    }

    /**
     * The horizontal-screen entry shows the disabled icon while free ads are visible. In that
     * case, or when the screen is portrait, the label offers the horizontal layout.
     */
    fun setupScreenMenu(win: WindowReadType) {
        val landscape = browserActivity!!.isScreenPortrait || isFreeAdVisible()
        win.setAdjustScreenStatus(
            landscape,
            if (isFreeAdVisible()) R.drawable.menu_screen_icon_h_disable else R.drawable.menu_screen_icon_h,
            APP.getString(if (landscape) R.string.dialog_menu_read_screen_H else R.string.dialog_menu_read_screen_V)
        )
        win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode)
    }

    /**
     * All four conditions must hold: a tablet, not in multi-window mode, landscape orientation,
     * and the bookshelf in tablet mode.
     */
    val isTabletLandscape: Boolean
        get() = DeviceUtil.isTablet() && !APP.isInMultiWindowMode && (ScreenUtil.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) && BookShelfFragment.isTabletMode

    fun setVisible(isVisible: Boolean) {
        this.firstLoad = isVisible
    }

    fun setPaused(isPaused: Boolean) {
        this.paused = isPaused
    }

    fun hasJumped(): Boolean {
        return hasJumped
    }

    fun getLastEventTime(): Long {
        return lastEventTime
    }

    fun setLastEventTime(time: Long) {
        this.lastEventTime = time
    }

    fun getScreenDirection(): Int {
        return ConfigMgr.getInstance().getReadConfig().mScreenDirection
    }

    /**
     * False when no guide has been created.
     */
    fun isGuideShowing(): Boolean {
        if (guideUI != null) {
            if (guideUI!!.isShowing) {
                return true
            }
        }
        return false
    }

    fun setPageRect(rect: RectF?) {
        this.pageRect = rect
    }

    fun setSkipRefresh(skip: Boolean) {
        this.mSkipRefresh = skip
    }

    fun getChapterLatch(): CountDownLatch? {
        return chapterLatch
    }

    fun setChapterLatch(latch: CountDownLatch?) {
        this.chapterLatch = latch
    }

    fun setInitialized(ready: Boolean) {
        this.chapterIndexReady = ready
    }

    fun getBookPath2(): String? {
        return bookPath2
    }

    fun getBottomBar(): LinearLayout? {
        return bottomBar
    }

    /**
     * Describes both files of a rename for error reporting; paths are only added before the rename.
     */
    fun buildRenameErrorMsg(resFilePath: String, newResPath: String, beforeRename: Boolean): String {
        // With beforeRename true, the result reads "Rename Before, fileZero=<path>, isHidden=…,
        // exists=…, canRead=…, canWrite=…", then a separator and the same fields for fileNew. With
        // false, both paths are left out, but the four flags of each file are still read from
        // disk.
        val errorMsg = StringBuilder()
        errorMsg.append(if (beforeRename) "Rename Before, " else "Rename After, ")
        val file = File(resFilePath)
        errorMsg.append("fileZero=")
        if (beforeRename) {
            errorMsg.append(resFilePath)
        }
        errorMsg.append(", isHidden=")
        errorMsg.append(file.isHidden)
        errorMsg.append(", exists=")
        errorMsg.append(file.exists())
        errorMsg.append(", canRead=")
        errorMsg.append(file.canRead())
        errorMsg.append(", canWrite=")
        errorMsg.append(file.canWrite())
        val newFile = File(newResPath)
        errorMsg.append(" \uff1b fileNew=")
        if (beforeRename) {
            errorMsg.append(newResPath)
        }
        return errorMsg.append(", isHidden=").append(newFile.isHidden).append(", exists=").append(newFile.exists())
            .append(", canRead=").append(newFile.canRead()).append(", canWrite=").append(newFile.canWrite()).toString()
    }

    /**
     * A token expiry of -1 for the current chapter counts as expired. Before the engine exists
     * this is false.
     */
    fun isTokenExpired(): Boolean {
        return isEngineReady() && mCore.getTokenExpireTime(mCore.getChapIndexCur()) == -1L
    }

    /**
     * Requires free mode with ads. It also needs either a book key, or a valid chapter check
     * record for the book file, so a local book can qualify through its record.
     */
    fun isFreeAdVisible(): Boolean {
        return FreeControl.getInstance().isFreeModeAndShowAd() && (!isEmptyBookKey() || ChapterCheckHelper.isValid(
            PlayerStateHolder.parse(
                getBookFilePath()
            )
        ))
    }

    /**
     * Same test as isTokenExpired, but for the given chapter index instead of the current one.
     */
    fun isTokenExpiredAt(chapIndex: Int): Boolean {
        return isEngineReady() && mCore.getTokenExpireTime(chapIndex) == -1L
    }

    fun getKeyListener(): View.OnKeyListener? {
        return keyListener
    }

    fun setKeyListener(listener: View.OnKeyListener?) {
        this.keyListener = listener
    }

    fun getReceiver(): BroadcastReceiver? {
        return receiver
    }

    fun setVipToast(view: VIPBookToastView?) {
        this.vipToast = view
    }

    /**
     * 兼容状态栏的View(paddingTop)
     */
    fun applyStatusBarPadding(readMenuBar: ReadMenu_Bar?) {
        // A null bar is ignored. When the status bar should be hidden, it is disabled and the
        // padding is 0. Otherwise the padding equals the status bar height.
        if (readMenuBar == null) {
            return
        }
        if (StatusBarHelper.shouldHideStatusBar()) {
            SystemBarUtil.setSystemBarEnabled(systemBarTint, false)
            readMenuBar.setBarPadding(0)
        } else {
            val statusBarHeight: Int = getStatusBarHeight(activity)
            readMenuBar.setBarPadding(statusBarHeight)
        }
    }

    /**
     * Reads the platform dimen status_bar_height by name and returns 0 when the resource is not
     * found.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Asks once per book whether downloaded serial EPUB content should be deleted.
     */
    fun showDeleteContentDialog() {
        if (deleteDialogShown) {
            return
        }
        // The dialog is shown only while the per-book preference key is true. Confirming, or
        // cancelling with the checkbox ticked, removes the key, so the question is not asked again
        // for that book.
        if (!SPHelper.getInstance().getBoolean("chapter_content_delete_dialog" + getBookId2(), false)) {
            return
        }
        if (activity != null && activity is ActivityBase && getBook() is Book_SerialEPUB) {
            // Only an unlocked serial EPUB book gets the dialog. deleteDialogShown is set before
            // showing it, so a second call in this fragment returns early.
            if (!(getBook() as Book_SerialEPUB).isLocked()) {
                deleteDialogShown = true
                val alertDialogController: AlertDialogController = (activity as ActivityBase).alertDialogController
                val group = View.inflate(activity, R.layout.delete_content_check, null) as ViewGroup
                Util.applyAlertDialogCenterMargin(group)
                (group.findViewById<View>(R.id.delete_content_show) as TextView).setText(R.string.read_chap_error_delete_content)
                val checkBox = group.findViewById<View>(R.id.delete_source_checkbox) as CheckBox
                checkBox.setOnClickListener { view -> onUnshowCheckedClick(checkBox, this, view) }
                group.findViewById<View>(R.id.checkbox_container)
                    .setOnClickListener { view -> onUnshowToggleClick(checkBox, this, view) }
                alertDialogController.setListenerResult(object : IDefaultFooterListener {
                    override fun onEvent(eventType: Int, params: Any?) {
                        // Event 1 is ignored. Event 11 is the confirm button. Every other event is
                        // handled as cancel.
                        if (eventType == 1) {
                            return
                        }
                        if (eventType == 11) {
                            // The reader is asked to finish before the book's downloaded files are
                            // removed, and then only the plain files directly in the book
                            // directory are deleted.
                            finish()
                            val file = File(PATH.getSerializedEpubBookDir(getBookId2()))
                            if (file.isDirectory) {
                                val files: Array<File> = file.listFiles(object : FileFilter {
                                    override fun accept(pathname: File): Boolean {
                                        return pathname.isFile
                                    }
                                })
                                for (child in files) {
                                    child.delete()
                                    if (file.isFile && file.exists()) {
                                        file.delete()
                                    }
                                }
                            }
                            SPHelper.getInstance().remove("chapter_content_delete_dialog" + getBookId2())
                            reportDialogClick("confirm")
                        } else {
                            if (checkBox.isChecked) {
                                SPHelper.getInstance().remove("chapter_content_delete_dialog" + getBookId2())
                            }
                            reportDialogClick("cancel")
                        }
                    }
                })
                alertDialogController.showDialogSingle(
                    activity, group,
                    APP.getString(R.string.ask_tital),
                    APP.getString(R.string.btn_cancel), "",
                    APP.getString(R.string.btn_ok), false, true
                )
            }
        }
    }

    fun getActiveDialog(): ChapterLoader<*, *, *>? {
        return activeDialog
    }

    fun getDownEvent(): MotionEvent? {
        return downEvent
    }

    fun getUpEvent(): MotionEvent? {
        return upEvent
    }

    fun showGuide() {
        if (!GuideUtil.needShowGuide("guideOld19", 1001)) {
            return
        }
        if (guideUI == null) {
            guideUI = GuideUI()
        }
        guideUI!!.postShow(activity, rootLayout, "guideOld19")
    }

    fun getBrowserActivity(): Activity_BookBrowser_TXT? {
        return browserActivity
    }

    /**
     * Searches the configured layouts in map order and returns the first one whose file path
     * equals the argument, or null.
     */
    fun findLayoutByFile(file: String): BookFileInfo? {
        for (entry in ConfigMgr.getInstance().getLayouts().entries) {
            val value = entry.value
            if (file == value.filePath) {
                return value
            }
        }
        return null
    }

    fun setDiffScreenPadding(diffScreenPaddingArray: IntArray) {
        screenPadding = diffScreenPaddingArray
    }

    val bannerAd: IAdView?
        get() = adView

    /**
     * Cancelling reports open failure code 2 and then finishes the host activity when there is
     * one.
     */
    inner class CancelFinishListener : APP.OnCancelListener {
        override fun onCancel(obj: Any?) {
            notifyOpenFailureCode(2)
            activity?.finish()
        }
    }


    /**
     * 云端阅读进度信息
     */
    @JvmField
    var rewardVideoHelper: CloudProgressInfo? = null

    /**
     * 调用SystemBarTintManager类控制导航栏和状态栏的颜色
     */
    @JvmField
    var tintManager: SystemBarTintManager? = null
    @JvmField
    var bookFilePath: String? = null
    @JvmField
    var chapterFooter: ChapterFooterView? = null
    @JvmField
    var pageLoaded: Boolean = false
    @JvmField
    var flagR: Boolean = false
    @JvmField
    var scrollSpeed: Float = 0f
    @JvmField
    var startX: Float = 0f
    @JvmField
    var focused: Boolean = false
    @JvmField
    var refreshRunnable: DelayedRefreshTask? = null
    /**
     * Created once by initBookView. isEngineReady reports whether this lateinit has been assigned,
     * and other code checks that before touching it.
     */
    lateinit var layoutCore: LayoutCore
    @JvmField
    var firstRefresh: Boolean = false
    @JvmField
    var bookItem: BookController? = null
    @JvmField
    var isBookOpened: Boolean = false
    @JvmField
    var flagF: Boolean = false
    @JvmField
    var guideUiCreated: Boolean = false
    @JvmField
    var flagL: Boolean = false
    @JvmField
    var flagM: Boolean = false
    @JvmField
    var orientation: Int = 0

    /**
     * 电子书Activity引用
     */
    @JvmField
    var activity: Activity_BookBrowser_TXT? = null
    @JvmField
    var lastUpEvent: MotionEvent? = null
    @JvmField
    var readMenuHelper: ReadMenuListener? = null
    /**
     * Counts size changes accepted by updateLastSize, which stops accepting after 3.
     */
    @JvmField
    var retryCount: Int = 0
    /**
     * 阅读时长
     */
    @JvmField
    var readDuration: ReadDuration? = null
    @JvmField
    var gestureDetector: GestureDetector? = null

    /**
     * 渲染图书控件
     */
    @JvmField
    var bookView: BookView? = null
    @JvmField
    var bottomProgressBar: ProgressHolder? = null
    @JvmField
    val readPresenter = BookBrowserPresenter(this)
    @JvmField
    val readDataHolder = ReadDataHolder()
    @JvmField
    var bookType = ""
    @JvmField
    var preChapIndex = -1
    @JvmField
    var textList = intArrayOf(0, 0, 0, 0)
    @JvmField
    var timeMs: Long = 0
    lateinit var extraInfo: String
    lateinit var bookReceiver: BroadcastReceiver
    lateinit var pageTouchHandler: PageTouchHandler
    @JvmField
    var savedPosition: Int = 0
    @JvmField
    var savedOffset: Int = 0
    @JvmField
    var lastWidth: Int = 0
    @JvmField
    var lastHeight: Int = 0
    lateinit var rectMap: ArrayMap<String, RectF>

    /**
     * data must be the String key of the download task. After cancelling, auto scroll stops and
     * the engine is told that the chapter download did not finish.
     */
    inner class ChapterDownloadCancelListener : APP.OnCancelListener {
        override fun onCancel(data: Any?) {
            DownloadTaskManager.getQueue().cancel(data as String)
            getCore().onStopAutoScroll()
            getCore().notifyDownLoadChapFinish(false)
        }
    }

    /**
     * Does nothing until a presenter is attached.
     */
    fun onBookIdChanged(bookId: String) {
        if (mPresenter == null) {
            return
        }
        mPresenter!!.onBookIdChanged(bookId)
    }

    fun getReadyFlag(): Boolean = isBookOpened

    fun getPageIndex(): Int = orientation

    /**
     * 退出阅读时若仍在缓存章节，弹框确认
     */
    fun showCacheDownloadDialogIfNeeded(): Boolean {
        // Returns true after showing the exit dialog while a download is still running, and the
        // caller then stops its own exit. Type-24 books check the pack download keyed by the
        // purchased pack id. Other books check the chapter cache keyed by file path, or by this
        // fragment's hash code when there is no book item.
        val bookItem = if (getBook() == null) null else getBook()!!.getBookItem()
        val bookPath = if (bookItem == null) hashCode().toString() else bookItem.mFile
        val bookId = PackPurchaseUtil.getPackDownloadPurchased(if (bookItem == null) "0" else "" + bookItem.mBookID)
        val hasCachePack = if (isSpecialBookType()) PackDownloadManager.getInstance().isDownloading(bookId) else ChapterCacheManager.getInstance().isDownloading(bookPath)
        if (hasCachePack) {
            APP.showDialog(
                getString(R.string.exit_reading),
                APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download,
                IDefaultFooterListener { event, data ->
                    when (event) {
                        1 -> return@IDefaultFooterListener
                        // Button 12 cancels the same download that was checked and then leaves the
                        // reader. Button 1 and all other buttons keep reading.
                        12 -> {
                            if (isSpecialBookType()) {
                                PackDownloadManager.getInstance().cancel(bookId)
                            } else {
                                ChapterCacheManager.getInstance().cancel(bookPath)
                            }
                            exitReading()
                        }
                        else -> return@IDefaultFooterListener
                    }
                }, null
            )
            return true
        }
        return false
    }

    /**
     * Despite the parameter name, this stores the value as bookId.
     */
    fun setBookFile(yikaFile: String?) {
        bookId = yikaFile
    }

    fun setLastTimeMs(timeMs: Long) {
        this.timeMs = timeMs
    }

    /**
     * Shows the VIP continue-buy prompt from the application's main post instead of the calling
     * thread.
     */
    fun postRefreshTask(code: Int, extra: Int, time: Long) {
        IreaderApplication.getInstance().post { showVipContinueBuy(time, this, code, extra) }
    }

    /**
     * 更新笔记入口
     */
    fun updateIdeaEntrance(mReadMenuBar: ReadMenu_Bar) {
        // The entrance is INVISIBLE, not GONE, when the current page cannot take an idea, so the
        // bar layout keeps its space.
        var supportWriteIdea = getCore().isCurtPageSupportWriteIdea()
        mReadMenuBar.setIdeaEntranceVisibility(if (supportWriteIdea) View.VISIBLE else View.INVISIBLE)
        // The guide is posted only for a book with a positive id. The posted code checks page
        // support again when it runs, since it runs later than this first check.
        if (supportWriteIdea && getBook() != null && getBook()!!.getBookItem() != null && getBook()!!.getBookItem().mBookID > 0) {
            rootLayout!!.post(object : Runnable {
                override fun run() {
                    var curtPageSupportWriteIdea = getCore().isCurtPageSupportWriteIdea()
                    if (!curtPageSupportWriteIdea) {
                        return
                    }
                    if (!GuideUtil.needShowGuide(
                            "guide_idea_menu_bottom",
                            1001
                        )
                    ) {
                        return
                    }
                    if (getGuideUI() == null) {
                        setGuideUI(GuideUI())
                    }
                    getGuideUI()!!.postShow(
                        getActivity(),
                        getContentContainer(),
                        "guide_idea_menu_bottom"
                    )
                }
            })
        }
    }

    fun getChapterFooter(): ChapterFooterView? {
        return chapterFooter
    }

    fun getDataHolder(): ReadDataHolder {
        return readDataHolder
    }

    fun setCachedText(text: String) {
        bookType = text
    }

    fun setLoaded2(loaded: Boolean) {
        firstRefresh = loaded
    }

    fun getRefreshRunnable(): DelayedRefreshTask? {
        return refreshRunnable
    }

    fun getRetryCount(): Int {
        return retryCount
    }

    /**
     * 检查云盘同步弹框情况
     */
    fun checkCloudProgressDialog() {
        // The checks run in this order. paused is set only after the engine, cloud info and, for
        // type-24 books, page-loaded checks pass, so the steps after that run at most once until
        // paused is reset.
        if (!isEngineReady() || rewardVideoHelper == null) return
        if (paused) return
        if (isSpecialBookType() && !pageLoaded) return
        paused = true
        // A temporary chapter position, an empty cloud or local position, or a cloud position
        // already on the current page ends the check without a prompt.
        if (getCore().isTempChapterPosition(rewardVideoHelper!!.mPosition)) {
            return
        }
        if (StringUtil.isEmpty(rewardVideoHelper!!.mPosition) || StringUtil.isEmpty(getCore().getPosition())) {
            return
        }
        if (getCore().isPositionInCurPage(rewardVideoHelper!!.mPosition)) {
            return
        }
        // A comparison result of 0 or more between the local and cloud positions ends the check,
        // so the prompt appears only when the result is negative.
        if (core.comparePosition(getCore().getPosition(), rewardVideoHelper!!.mPosition) >= 0) {
            return
        }
        if (PlayerStateHolder.isPlaying(getBookFilePath()) || isFinishing()) {
            return
        }
        // The prompt waits until no other window is showing. An active player or a finishing
        // activity also stops it.
        if (mControl == null || !mControl!!.hasShowWindow()) {
            if (rewardVideoHelper != null) {
                // The template takes four values: the day ("today" or a yyyy_MM_dd date), the
                // HH:mm time, the device name or a placeholder, and the chapter name at the cloud
                // position or a placeholder. The night template is used when night mode is on.
                val templateResult = getString(if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) R.string.cloud_load_book_sys_night else R.string.cloud_load_book_sys)
                val today = if (Util.compareToday(rewardVideoHelper!!.mLastUpdateDate, System.currentTimeMillis())) {
                    getString(R.string.today)
                } else {
                    Util.getyyyy_MM_dd(rewardVideoHelper!!.mLastUpdateDate)
                }
                if (StringUtil.isEmpty(rewardVideoHelper!!.mPosition)) {
                    return
                }
                val chapName = getCore().getChapterNameByPosition(rewardVideoHelper!!.mPosition)
                val chaptName = if (StringUtil.isEmpty(chapName)) APP.getString(R.string.chap_name_none) else chapName

                val msg = String.format(templateResult, today, Util.getHH_mm(rewardVideoHelper!!.mLastUpdateDate), if (StringUtil.isEmpty(rewardVideoHelper!!.mDeviceName)) getString(R.string.device_none) else rewardVideoHelper!!.mDeviceName, chaptName)

                val mSpanned = Html.fromHtml(msg)
                activity!!.getAlertDialogController().setListenerResult(object : IDefaultFooterListener {
                    override fun onEvent(event: Int, data: Any?) {
                        // Event 1 is ignored. Event 11 jumps to the delegate's position and marks
                        // the progress as synced. Event 11 and every other event then tell the
                        // presenter that the dialog closed, dismiss window 900000003 and clear the
                        // listener.
                        if (1 == event) {
                            return
                        }
                        if (11 == event) {
                            if (isEngineReady() && getReaderDelegate() != null) {
                                getCore().onGotoPosition(getReaderDelegate()!!.mPosition)
                                getBrowserPresenter().markProgressSynced(true)
                            }
                        }

                        getBrowserPresenter().onSyncDialogDismissed(true, true)
                        if (mControl != null) {
                            mControl!!.dissmiss(900000003)
                        }
                        setListener(null)
                    }
                })
                val mContent = DefaultView.getDefaultContent("", SpannableStringBuilder(mSpanned))
                activity!!.getAlertDialogController().showDialog(getActivity(), mContent, APP.getString(R.string.syc_read_progress), false, false)
            }
        }
    }

    fun setBookView(view: BookView?) {
        bookView = view
    }

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    fun updateLastSize(width: Int, height: Int) {
        // Records a new size only when a book file path is set, fewer than 3 sizes have been
        // recorded, and the size differs from the stored one. For example, a fourth distinct size
        // is not recorded.
        if (!TextUtils.isEmpty(bookFilePath) && retryCount < 3 && (width != lastWidth || lastHeight != height)) {
            lastWidth = width
            lastHeight = height
            retryCount++
        }
    }

    fun isFlagF(): Boolean {
        return flagF
    }

    fun getLastWidth(): Int {
        return lastWidth
    }

    fun handleView(view: View?) {
        readPresenter.handleView(view)
    }

    fun setReadMenuHelper(listener: ReadMenuListener?) {
        readMenuHelper = listener
    }

    fun setPageIndex(index: Int) {
        orientation = index
    }

    /**
     * Either shows the chapter check dialog, which receives the runnable, or runs the runnable
     * now. In both cases releaseResources is posted 1 s later. The book must be non-null here.
     */
    fun checkChapterBeforeRun(runnable: Runnable?) {
        val checkHelper = ChapterCheckHelper.getInstance()
        val bookKey = getBookKey()
        val book = getBook()
        if (checkHelper.needCheck(bookKey, book!!.getChapter(getCore().getChapIndexCur()), getBookFilePath(), getCore())) {
            showChapterCheckDialog(runnable)
        } else if (runnable != null) {
            runnable.run()
        }
        getHandler().postDelayed({ releaseResources() }, 1000L)
    }

    fun getPreChapIndex(): Int {
        return preChapIndex
    }

    fun getLastHeight(): Int {
        return lastHeight
    }


    /**
     * Key names used in Bundles passed between the reader and its windows.
     */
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
    var bookHash: String? = null
    var fullscreen: Boolean = false
    var readTimingEnabled: Boolean = false
    var bookOpened: Boolean = false
    var firstLayout: Boolean = false
    var bookData: BookController? = null
    var curPageReady: Boolean = false
    lateinit var browserPresenter: BookBrowserPresenter
    var wordCountTask: ChapterLoader<*, *, *>? = null
    var chapterSwitching: Boolean = false
    var menuVisible: Boolean = false
    var openStatReported: Boolean = false
    var bookContainer: FrameLayout? = null
    var pageTurning: Boolean = false
    var dividePageCallback: JNIDividePageCallback? = null
    var navigationCallback: JNINavigationCallback? = null
    var progressHolder: ProgressHolder? = null
    var lastPage = -1
    val time = Time()
    var firstResume: Boolean = true
    var margins = intArrayOf(0, 0, 0, 0)
    var lastTimeMs = 0L
    val chapterRepository: ChapterRepository
    val layoutHelper: LayoutHelper
    var initHeight: Int = 0
    var currentOffset: Int = 0

    /**
     * taskId must be the String id of a download task. After cancelling, auto scroll stops and the
     * engine is told that the chapter download did not finish.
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
     * Holds the fragment through a WeakReference, so the engine's callback does not keep it alive.
     * Once the fragment is collected, lookups return null.
     */
    class ChapterKeywordCallback(fragment: BookBrowserFragment) : JNIChapterGraphKeywordCallback {
        val fragmentRef = WeakReference(fragment)

        override fun loadChapterGraphKeyword(chapterId: Int): List<String>? {
            return fragmentRef.get()?.loadChapterGraphKeyword(chapterId)
        }
    }

    fun openBookSession() {
        // The host activity is told about the loaded book before the session flags and the start
        // time are reset.
        if (book != null) {
            browserActivity!!.onBookLoaded()
        }
        firstLayout = false
        curPageReady = false
        lastTimeMs = SystemClock.uptimeMillis()

        // For type-24 serial books, the completion state goes to the engine and is copied into the
        // book item when the presenter allows it. Other books mark the catalog complete only when
        // the item already has over status 1.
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

        // The ad item callback must be set before openBook, because opening the book can start the
        // engine's page layout.
        mCore.setAdItemCallback(bookPresenter.getAdItemCallback())
        bookPresenter.setBookPath(bookPath3)
        if (bookPresenter.shouldManageDetailPage()) {
            bookPresenter.getAdItemCallback().onManageDetailPage()
        }

        // A pending highlight start is set first and a pending jump position second. When both are
        // set, the jump position is the one left in effect.
        if (HighlightState.highlightPending && !TextUtils.isEmpty(HighlightState.highlightStart)
            && !TextUtils.isEmpty(HighlightState.highlightEnd)) {
            book!!.setUnderlineStartPos(HighlightState.highlightStart)
        }
        if (HighlightState.jumpPending && !TextUtils.isEmpty(HighlightState.jumpPosition)) {
            book!!.setUnderlineStartPos(HighlightState.jumpPosition)
        }

        // If opening fails, the presenter handles the failure and none of the later setup,
        // statistics or requests run.
        if (book!!.openBook()) {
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

        // The open duration is reported once, and the start time is reset to 0 so a later session
        // does not report it again.
        if (book != null && book!!.bookItem != null && StatisticsUtil.openStartTime > 0L) {
            OpenReporter.reportOpenDuration(
                book!!.bookItem.mBookID.toString(), book!!.bookItem.mType.toString(),
                System.currentTimeMillis() - StatisticsUtil.openStartTime,
                StatisticsUtil.openFrom, false
            )
            StatisticsUtil.openStartTime = 0L
        }
        // Stored 1-based, for example engine chapter 0 becomes 1.
        currentChapterIndex = mCore.getChapIndexCur() + 1
        applyReadConfig()
        initBookUi()
        bookOpened = true
        ReadStateManager.getInstance().setBookOpened(true)

        bookView?.setReady(true)

        // Reading time is tied to the book id and hash, and starts with the current chapter.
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
        // A positive new-chapter count is passed to the engine as its network maximum chapter
        // index.
        if (book != null && book!!.bookItem != null && book!!.bookItem.mNewChapCount > 0) {
            mCore.setNetMaxChapterIndex(book!!.bookItem.mNewChapCount)
        }
        bookPresenter.onBookOpened()
        showDeleteContentDialog()
        showVipToast(getBookIdText())
        switchBook(getBookIdText())
        updatePresenterBookId(getBookIdText())
        // Cloud progress is loaded only outside lite mode and for a book with a non-zero id. The
        // holder is created once and kept in progressHolder.
        if (!FreeControl.getInstance().isCurrentLiteMode() && book != null && book!!.bookItem != null
            && book!!.bookItem.mBookID != 0) {
            if (progressHolder == null) {
                progressHolder = ProgressHolder()
            }
            progressHolder!!.setRenderConfig(mPresenter.getConfigChanger()!!.getRenderConfig())
            progressHolder!!.bind(this, book, mCore, book!!.bookItem.mBookID)
            progressHolder!!.load(book!!.bookItem.mBookID)
        }

        // Direction 1 locks landscape 200 ms later. Any other value sets chapterLoadPending and
        // unlocks the orientation after the same delay.
        if (screenDirection == 1) {
            bookContainer!!.postDelayed({ lockLandscape(this) }, 200L)
        } else {
            chapterLoadPending = true
            bookContainer!!.postDelayed({ unlockOrientation(this) }, 200L)
        }
        bookPresenter.onReadingStarted()
        if (mPresenter != null) {
            // A failure in initReadInfo is logged, so the detail and chapter requests below still
            // run.
            try {
                mPresenter!!.initReadInfo(getBookKey(), getBookName())
            } catch (th: Throwable) {
                LOG.e(th)
            }
            mPresenter!!.requestBookDetail(getBookIdText(), false)
            mPresenter!!.requestChapterInfo(getBookIdText())
        }
        // A reward video prompt is shown in free mode for a book without a key when there is no
        // network and the book file has a valid play record.
        if (PluginRely.isCurrentFreeMode() && isEmptyBookKey() && Device.getNetType() == -1
            && ChapterCheckHelper.isValid(PlayerStateHolder.getRecord(getBookFilePath()))) {
            AdUtil.showLocalBookRewardVideoWithNetDialog()
        }
        // Unless the recover state is 2, it is set to 13, and the book row id and the current time
        // are saved for a later restore.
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

        // Open statistics are sent once per fragment. openStatReported is set after both branches.
        if (!openStatReported) {
            // Only local books (book id 0) get counted. The count runs off the main thread through
            // wordCountTask, and other books report empty fields.
            if (mCore != null && book != null && book!!.bookItem != null && getBookId() == 0) {
                var wordCount = 0
                var chapterCount = 0
                StatManager.reportOpen(getBookId(), getBookName())
                // Counts chapters and words of a local book off the main thread, then stores and reports them
                wordCountTask = object : ChapterLoader<Any?, Any?, Int>() {
                    // Cached chapter and word counts on the item skip the scan. Otherwise the
                    // words of every catalog entry are summed. Page turning or a detached
                    // presenter stops the scan with 0, and the latch is counted down before
                    // returning.
                    override fun doInBackground(vararg objects: Any?): Int {
                        var result = 0
                        if (mPresenter != null && mPresenter.isViewAttached() && mCore != null && book != null) {
                            if (book!!.bookItem != null) {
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
                                            if (isPageTurnEnabled || mPresenter == null
                                                || !mPresenter.isViewAttached() || mCore == null) {
                                                if (latch != null) {
                                                    latch?.countDown()
                                                }
                                                return 0
                                            }
                                            if (latch == null) {
                                                latch = CountDownLatch(1)
                                            }
                                            // A failure on one chapter is logged and skipped, so
                                            // the total leaves that chapter out.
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

                    // Runs on the main thread after the scan. It writes the counts back to the
                    // book item and the database and reports the book details. Empty values become
                    // "none", so a result of 0 words is reported as "none".
                    override fun onPostExecute(wordCountResult: Int) {
                        super.onPostExecute(wordCountResult)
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
                                val word = if (wordCountResult > 0) wordCountResult.toString() else "none"
                                val log = if (chapterCount > 0) chapterCount.toString() else "none"
                                // A missing source is reported with a fixed label.
                                val source: String =
                                    if (book!!.bookItem!!.mFrom == null) "三方导入" else book!!.bookItem!!.mFrom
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
                // Books that are not counted report their open and an info record with empty
                // strings for all detail fields.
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
            openStatReported = true
        }
    }

  var taskId: String? = null
  var chapterId: String? = null
  var sourceTag: String? = null
  var fromPage: String? = null
  var skipRefresh: Boolean = false
  var pendingResume: Boolean = false
  var fullScreenTask: FullScreenTask? = null
  var bookmarksChecked: Boolean = false
  var bookName: String? = null
  var pageResumed: Boolean = false
  @JvmField
  var bookController: BookController? = null
  var hasStarted: Boolean = false
  var chapterLoader: ChapterLoader<*, *, *>? = null
  var pageReady: Boolean = false
  var lastDownEvent: MotionEvent? = null
  var pageIndex: Int = 0
  var isTouFangReady: Boolean = false
  var bottomBarHolder: ProgressHolder? = null
  var viewWidth: Int = -1
  var viewHeight: Int = -1
  /**
   * Read once at construction from the ad configuration.
   */
  var initialAdsDisabled: Boolean = isAdsDisabled()
  val postLayoutRunnable: Runnable
  /**
   * Sets firstPageFlag through setInFullScreen. removeFullScreenTask takes it off the handler.
   */
  inner class FullScreenTask : Runnable {
    override fun run() {
      setInFullScreen(true)
    }
  }

  /**
   * Skipped in free mode or without a presenter and handler. On success the toast waits 500 ms and
   * checks that the view still exists. It then shows the text only when both the text and the
   * detail are non-empty. A failed load shows nothing.
   */
  fun showVipToast(bookId: String) {
    if (FreeModeChecker.getInstance().isFreeMode()) return
    if (this.mPresenter != null && this.handler != null) {
      mPresenter!!.loadCommonBean(
        bookId, object : CommonBeanRequest.Callback {
          override fun onLoadSuccess(data: VipToastData?) {
            handler.postDelayed({
              if (!isViewDestroyed()) {
                IreaderApplication.getInstance().runOnUiThread {
                  if (data != null) {
                    val toastInfo = data.toastInfo
                    if (toastInfo != null && !TextUtils.isEmpty(toastInfo.text) &&
                      !TextUtils.isEmpty(data.toastInfo.detail)
                    ) {
                      getVipToastView()!!.show(data.toastInfo.text)
                    }
                  }
                }
              }
            }, 500L)
          }

          override fun onLoadFail() {}
        })
    }
  }

  fun initBookView() {
    // The book view is looked up on every call, but the engine is built only while layoutCore is
    // unset. A later onStart reuses the engine and only reapplies the font and the size listener.
    bookView = bookContainer!!.findViewById<View>(com.vellelor.iReaderFree.R.id.bookview) as BookView
    if (isEngineReady().not()) {
      layoutCore = LayoutCore(LayoutCoreCallback())
      // The event and token callbacks are set before the main view is created. The view is then
      // added to the book view before the presenter initializes the core.
      layoutCore.setEventCallback(this)
      layoutCore.setTokenLoader(this)
      val contentView: MainView = layoutCore.createMainView(context)
      bookPresenter.setMainView(contentView)
      bookView!!.addView(contentView)
      mPresenter.initCore()
      initEngineConfig()
      bookPresenter.onCoreReady()
    }
    updateFineBookFont()
    bookView!!.setOnSizeChangedListener { width, height -> onSurfaceSizeChanged(width, height) }
  }

  /** Syncs the unique keys of the given bookmarks; book types 3 and 4 are skipped. */
  fun saveBookmarks(marks: ArrayList<BookMark>?) {
    // Book types 3 and 4 are skipped (see above). Each mark's key comes from the file key and the
    // mark position. An empty file key stops without syncing, and a null list syncs an empty list.
    if (getBook()!!.bookItem.mType != 3 &&
      getBook()!!.bookItem.mType != 4
    ) {
      val unique: String = BookMarkChecksum.getFileUnique(getBook()!!.bookItem)
      if (StringUtil.isEmpty(unique)) return
      val list3: ArrayList<String> = ArrayList()
      val size: Int = (marks?.size ?: 0)
      for (i in 0 until size) {
        val mark: BookMark = marks!!.get(i)
        val markUnique: String = BookMarkChecksum.getMark_Uni(unique, mark.mPositon)
        list3.add(markUnique)
      }
      BookMarkSyncManager.getInstance().syncMarks(1, unique, list3)
    }
  }

  fun scheduleRefresh() {
    // One-shot: the flag is cleared before resumeReading is posted to the front of the queue, so
    // repeated calls post it once. With a null handler the flag is still cleared.
    if (pendingResume) {
      pendingResume = false
      handler?.postAtFrontOfQueue { resumeReading(this) }
    }
  }

  /** 注销时间广播接收者 */
  fun unregisterTimeReceiver() {
    // receiver is set to null in finally even when unregistering throws, so the next
    // registerTimeReceiver builds a new one.
    try {
      activity.unregisterReceiver(receiver)
    } catch (th: Throwable) {
      LOG.e(th)
    } finally {
      receiver = null
    }
  }

  fun getBackgroundTheme(): WindowCustomBackgroundTheme? {
    return this.mPresenter.getBackgroundTheme()
  }

  /** 注册时间变化接收者 */
  fun registerTimeReceiver() {
    // Registers only when no receiver exists, which pairs each onResume with the unregister in
    // onPause.
    if (receiver == null) {
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          val action: String? = intent?.action
          // TIME_TICK arrives once a minute. The "%H:%M" time goes to the engine when it exists,
          // or to the static UICore field before that.
          if (Intent.ACTION_TIME_TICK == action) {
            getCurrentTime().setToNow()
            if (isEngineReady().not()) {
              UICore.setInformationTimeStatic(getCurrentTime().format("%H:%M"))
            } else {
              layoutCore
                .setInformationTimeParam(getCurrentTime().format("%H:%M"))
            }
            mPresenter.getInfoBarController()?.refreshTime()
          } else if (Intent.ACTION_BATTERY_CHANGED == action) {
            val intExtra: Int = intent!!.getIntExtra("level", 0)
            val intExtra2: Int = intent.getIntExtra("scale", 100)
            if (isEngineReady().not()) {
              UICore.setInformationPowerStatic(intExtra
                .toFloat() / intExtra2)
            } else {
              layoutCore.setInformationPowerParam(intExtra.toFloat() /
                intExtra2)
            }
          } else if ("showPayCloseDialog" == action) {
            val booleanExtra: Boolean = intent!!.getBooleanExtra(
              "isBalanceEnough", true
            )
            val stringExtra: String? = intent.getStringExtra("closeDialogOrderUrl")
            val stringExtra2: String? = intent.getStringExtra("closeDialogPicUrl")
            val stringExtra3: String? = intent.getStringExtra("closeDialogWindowId")
            mPresenter.showPayCloseWindow(
              true, booleanExtra, stringExtra, stringExtra2, stringExtra3
            )
          }
        }
      }
      val intentFilter: IntentFilter = IntentFilter()
      intentFilter.addAction(Intent.ACTION_TIME_TICK)
      intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
      intentFilter.addAction("showPayCloseDialog")
      try {
        // On API 33 and above the receiver is registered as not exported, so only this app's
        // broadcasts reach it. A failed registration is logged and receiver stays set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
          activity.registerReceiver(receiver, intentFilter)
        }
      } catch (e: Throwable) {
        LOG.e(e)
      }
    }
  }

  fun applyBookLayout() {
    // The book is first attached to the engine. An unopened book is opened now, while an already
    // opened one only gets its touch handler and page views set up again.
    if (getBook() != null) {
      getBook()!!.attachCore(layoutCore)
      if (!getBook()!!.isBookOpened()) {
        getBook()!!.openBook()
      } else {
        initTouchHandler()
        initPageViews()
      }
    }
    // A text book's chapter cache is bound to the same engine as the book.
    if (getBook() is TextBook) {
      if ((getBook() as TextBook).getChapterCache() != null) {
        (getBook() as TextBook).getChapterCache().bindCore(layoutCore)
      }
    }
  }

  fun unregisterLocalReceiver() {
    PluginRely.unregisterReceiverLocalBroadCast(bookReceiver)
  }

  /**
   * Does nothing while a menu is showing. With auto scroll on, it only clears the float message.
   * Otherwise it marks the presenter ready and either schedules the top info and coin countdown or
   * clears the float message.
   */
  fun handleMenuToggle() {
    val control = this.mControl
    if (control == null || !control.hasShowMenu()) {
      LOG.D(
        "reader_dev",
        "mControl not  hasShowMenu..."
      )
      if (ConfigMgr.getInstance().readConfig.mEnableAutoScroll) {
        mPresenter!!.clearFloatMessage()
        return
      }
      mPresenter!!
        .setTouFangReady(true)
      if (ConfigMgr.getInstance()
          .readConfig.mEnableShowTopInfobar && canShowFloatMessage()
      ) {
        LOG.D("reader_dev", "checkFloatMessage ...")
        mPresenter!!.scheduleShowTopInfo()
        mPresenter!!.postCoinCountDown(
          getBookKey(), getBookTitle()
        )
      } else {
        mPresenter!!.clearFloatMessage()
      }
    }
  }

  /** Reuses the detached footer of the same chapter, otherwise creates a new one. */
  fun getChapterFooterView(footerData: ChapterFooterModel.FooterData?, chapterIndex: Int): ChapterFooterView? {
    // Returns null once the fragment has no view.
    if (this.view == null) {
      return null
    }
    // The old footer is reused only when it is detached from any parent and belongs to the same
    // chapter. Any other case creates a new footer and replaces the stored one.
    if (chapterFooter != null && chapterFooter!!.parent == null && chapterFooter!!.getChapterIndex() == chapterIndex) {
      bindChapterFooter(chapterFooter!!, footerData, chapterIndex)
      return chapterFooter
    }
    chapterFooter = ChapterFooterView(this.context)
    bindChapterFooter(chapterFooter!!, footerData, chapterIndex)
    return chapterFooter
  }

  /**
   * The footer gets its data first and then the presenter's current footer state for the chapter.
   */
  fun bindChapterFooter(chapterFooterView: ChapterFooterView, footerData: ChapterFooterModel.FooterData?, chapterIndex: Int) {
    chapterFooterView.setData(footerData)
    chapterFooterView.update(mPresenter!!.getChapterFooterState(), chapterIndex)
  }

  override fun getBook(): BookController? {
    return this.bookController
  }

  /** 初始化触摸 */
  fun initTouchHandler() {
    // The gesture detector is created on every call, even when there is no book or view to attach
    // the touch listener to.
    this.gestureDetector = TouchGestureDetector(PageGestureListener())
    if (getBook() != null && this.bookView != null) {
      this.bookView?.setLongClickable(true)
      this.bookView
        ?.setOnTouchListener(object : View.OnTouchListener {
          @SuppressLint("ClickableViewAccessibility")
          override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Masking with 255 (ACTION_MASK) removes the pointer index. A touch down first closes
            // the read widget's menu.
            val action: Int = event.action and 255
            if (action == 0 && readWidget != null) {
              readWidget!!.closeMenu()
            }
            val pointerCount: Int = event.pointerCount
            var handled = false
            // For multi-touch, the presenter's interception goes first, then scaling. The engine's
            // two-finger press is tried only on a second finger going down.
            if (pointerCount > 1) {
              if (browserPresenter.isMultiTouchIntercepted()) {
                return browserPresenter.handleMultiTouch(v, event, action)
              }
              if (browserPresenter.isScaling()) {
                return browserPresenter.handleScale(event)
              }
              if (action == 5 && pointerCount == 2 && layoutCore
                  .onTwoFingerPress(
                    event.getX(0).toInt(), event
                      .getY(0).toInt(), event
                      .getX(1).toInt(), event
                      .getY(1).toInt()
                    )
              ) {
                // The detector is sent the event as a cancel, so it drops the single-finger
                // gesture in progress. Copies marked as pointer-down are then kept as downEvent
                // and upEvent.
                if (action == 5) {
                  event.action = 3
                  gestureDetector!!.onTouchEvent(event)
                }
                setDownEvent(MotionEvent.obtain(event))
                getDownEvent()?.action = 5
                setUpEvent(MotionEvent.obtain(event))
                getUpEvent()?.action = 5
                return true
              }
            }
            if (pointerCount == 1) {
              // A touch on an ad that the presenter handles keeps adShowing true until up, cancel
              // or outside. A touch off the ad clears adShowing.
              if (browserPresenter.isTouchOnAd(event)) {
                val adHandled = browserPresenter.handleAdTouch(event)
                if (adHandled == true) {
                  setAdShowing(
                    event.action != 3 && event.action != 1 && event.action != 4
                  )
                  return adHandled
                }
              } else {
                setAdShowing(false)
              }
              if (action == 0 && pointerCount == 1) {
                lastDownEvent = MotionEvent.obtain(event)
                lastDownEvent?.action = 0
              }
            }
            // While the presenter blocks touches, the detector is skipped and the event is
            // reported as not handled.
            if (!browserPresenter.isTouchBlocked()) {
              handled = gestureDetector!!.onTouchEvent(event)
            }
            return handled
          }
        })
    }
  }

  fun switchBook(bookId: String) {
    // Skipped in free mode or without a presenter. The task state is reset before the new book's
    // task refresh and data are requested.
    if (FreeModeChecker.getInstance().isFreeMode()) return
    if (this.mPresenter == null) return
    bookPresenter.resetTaskState()
    mPresenter!!.scheduleTaskRefresh(bookId)
    mPresenter!!.requestReadTaskData(bookId)
  }

  fun bindChapterAd(
    chapterFooterTextLinkView: ChapterFooterTextLinkView?,
    chapFooterCPSAdData: ChapFooterCPSAdData?,
    chapterIndex: Int
  ) {
    if (chapterFooterTextLinkView == null) return
    // The chapter index is stored as a view tag. The link is shown and bound only when the ad text
    // has content, and hidden with GONE otherwise.
    chapterFooterTextLinkView.setTag(
      com.vellelor.iReaderFree.R.id.id_chapter_index,
      chapterIndex
    )
    if (chapFooterCPSAdData != null && chapFooterCPSAdData.chapterAdText != null &&
      !TextUtils.isEmpty(chapFooterCPSAdData.chapterAdText.content)
    ) {
      val chapAd: ChapFooterCPSAdData.ChapFooterAdText = chapFooterCPSAdData.chapterAdText
      chapterFooterTextLinkView.setVisibility(View.VISIBLE)
      val chapterName = getChapterName(chapterIndex)
      chapterFooterTextLinkView.bind(
        activity, chapAd, getCurrentBookId(),
        Integer.toString(chapterIndex), chapterName
      )
      return
    }
    chapterFooterTextLinkView.setVisibility(View.GONE)
  }

  /** 更新定制背景设置 */
  fun updateFullscreenBackground() {
    // Tall portrait screens (height/width of at least 1.89) keep the background fullscreen
    if (bookActivity!!.isScreenPortrait() && !(this.viewHeight * 1.0f / this.viewWidth >= 1.89f)) {
      // For example, 1080 wide by 2340 high gives 2.17 and keeps the fullscreen background. 1080
      // by 1920 gives 1.78 and turns it off in portrait, and landscape always keeps it on.
      layoutCore.setForceFullscreenBgContainLayout(false)
    } else {
      layoutCore.setForceFullscreenBgContainLayout(true)
    }
  }

    private var isDraggingOrNothing: Boolean = false
    lateinit var engine: LayoutCore
    private val chapterKeyProvider: ChapterKeyProvider
    private val keyHandler: WebViewCallback
    private var pageArguments: Bundle? = null
    private var skipExitPrompt: Boolean = false
    private var flagEnabled: Boolean = false
    private var forceFinish: Boolean = false
    private var backPressed: Boolean = false
    private var touchStartY: Float = 0f
    private var webWindow: WindowWebView? = null
    private var footerAdLink: ChapterFooterTextLinkView? = null
    private var orientationState: Int = 0
    private var pendingState: Int = 0
    private var lastLayoutIndex: Int = 0
    /**
     * Sends keys to the engine after converting them to its codes. Volume keys return false while
     * a window is shown or the book is playing.
     */
    inner class BookKeyListener : View.OnKeyListener {
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            val mControl: WindowControl? = mControl
            val mControl2 = mControl != null && mControl.hasShowWindow()
            // Volume keys are left to the system while a window is shown or the book is being played
            if ((mControl2 || PlayerStateHolder.isPlaying(getBookFilePath())) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                return false
            }
            val jniKeyEventCode = Util.getJNIKeyEventCode(event)
            val jniKeyEventAction = Util.getJNIKeyEventAction(event)
            return requireLayoutCore().onKey(jniKeyEventCode, jniKeyEventAction)
        }
    }

    @JvmOverloads
    fun openFeeActivity(feeIndex: Int, downChapter: Boolean = false) {
        var chapPathName: String
        var chapId: Int
        // Without a network it shows a toast and opens nothing.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error)
            return
        }
        val intent = Intent(getActivity(), ActivityFee::class.java)
        intent.putExtra("start_from", 1)
        val bookId: Int = requireLayoutCore().bookProperty.bookId
        val url: String
        if (!isSpecialBookType()) {
            // For non-serial books the search starts at the current position's chapter + 1. It
            // stops at the chapter count when no missing chapter is found first.
            chapId = core.getPositionChapIndex(requireLayoutCore().position) + 1
            val chapDir: String = PATH.getChapDir()
            if (!File(chapDir).exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail))
                return
            }
            // Move on to the first chapter that is missing and not yet downloaded
            while (getBook()!!.getChapterCount() > chapId) {
                chapPathName = PATH.getChapPathName(bookId, chapId)
                LOG.I("LOG", "bookID:$bookId chapID:$chapId")
                if (!requireLayoutCore().isMissingChap(chapId) || File(chapPathName).exists()) {
                    chapId++
                } else {
                    break
                }
            }
            url = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (chapId + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + feeIndex
        } else {
            // Serial books use the current chapter + 1. downChapter chooses the client_downchapter
            // page key instead of client_bkOrder.
            chapId = getBook()!!.getCurrentChapterIndex() + 1
            this.isDraggingOrNothing = true
            val str = URL.URL_PACKORDER
            url = if (downChapter) {
                str + "&bid=" + bookId + "&cid=" + chapId + "&pk=client_downchapter&pca=ReadMenu&vBuy=" + feeIndex
            } else {
                str + "&bid=" + bookId + "&cid=" + chapId + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + feeIndex
            }
        }
        ReaderManager.getInstance().setChapterKeyProvider(chapterKeyProvider)
        intent.putExtra("feeUrl", url)
        // The fee page is started for result 4096 with a slide-in animation, and a "buy" click is
        // reported.
        startActivityForResult(intent, 4096)
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0)
        val map: MutableMap<String, String> = ArrayMap()
        map["page_type"] = "reading"
        map["page_key"] = getPageKey()
        map["cli_res_type"] = "buy"
        BEvent.clickEvent(map, true, null)
    }

    fun setFlagEnabled(enabled: Boolean) {
        this.flagEnabled = enabled
    }

    fun setAutoCheck(autoCheck: Boolean) {
        this.autoCheck = autoCheck
    }

    fun updateStatState() {
        // While statistics are running, the progress and a report are sent for the pending catalog
        // index. Otherwise statistics are set to start automatically.
        if (StatManager.instance.isRunning()) {
            val statCallback = StatManager.instance
            statCallback.updateProgress(getBook()!!.getBookItem().mBookID, this.lastLayoutIndex)
            val statCallback2 = StatManager.instance
            statCallback2.report("None", getBook()!!.getBookItem().mBookID, this.lastLayoutIndex)
        } else {
            StatManager.instance.setAutoStart(true)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindTouchListeners() {
        if (bookView != null) {
            val touchView = bookView
            touchView!!.setOnTouchListener { view, event -> this.ignoreTouch(view, event) }
            this.keyListener = View.OnKeyListener { view, keyCode, keyEvent -> this.ignoreKey(view, keyCode, keyEvent) }
        }
    }

    fun getTouchStartY(): Float {
        return this.touchStartY
    }

    fun getReadWidget(): IReadWidget? {
        return this.readWidget
    }

    fun setKeyListener() {
        this.keyListener = BookKeyListener()
    }

    /**
     * Stores the engine in engine. layoutCore, which isEngineReady checks, is not changed.
     */
    open fun setLayoutCore(layoutCore: LayoutCore) {
        this.engine = layoutCore
    }

    fun setBookPath2(bookPath: String?) {
        this.bookPath2 = bookPath
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Without a book, keys skip all reader handling.
        if (getBook() == null) {
            return super.dispatchKeyEvent(event)
        }
        // Every key down keeps the screen awake again through the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity!!.restScreenOn()
        }
        // Back while the read menu shows its bottom layout dismisses the menu and finishes 100 ms
        // later, and the key is consumed. Back with the menu in any other state falls through.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.backPressed = true
            val mControl: WindowControl? = mControl
            if (mControl != null && mControl.isShowing(900000000) && isReadMenuAllowed()) {
                val window: AbsWindow? = mControl.getWindow(900000000)
                if (window == null) {
                    throw NullPointerException("null cannot be cast to non-null type com.torbedor.iReader.ui.window.WindowReadMenu")
                }
                if ((window as WindowReadMenu).isBottomLayoutVisible()) {
                    mControl.dissmiss(900000000)
                    getHandler().postDelayed(Runnable {
                        this.finishFromHandler(this)
                    }, 100)
                    return true
                }
            }
        }
        // While the guide shows, Back dismisses it and every other key is consumed without effect.
        val z: GuideUI? = this.guideUI
        if (z != null) {
            if (z.isShowing()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    val z2: GuideUI? = this.guideUI
                    z2!!.dismiss()
                    return true
                }
                val z3: GuideUI? = this.guideUI
                if (z3 != null) {
                    if (z3.isShowing()) {
                        return true
                    }
                }
            }
        }
        val mControl2: WindowControl? = mControl
        if (mControl2 != null && mControl2.dispathKey(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Action 0 is down, 1 up, 2 move and 3 cancel.
        when (ev.getAction()) {
            // A down records the point, clears focused and firstPageFlag, and starts the
            // long-press-timed task.
            0 -> {
                this.menuOpened = true
                this.scrollSpeed = ev.getY()
                this.touchStartY = ev.getX()
                activity!!.restScreenOn()
                this.focused = false
                this.firstPageFlag = false
                this.scheduleLongPress()
            }
            1 -> {
                this.menuOpened = false
                this.scheduleRefresh()
                this.cancelScheduledRefresh()
            }
            // A move farther than mPageCount pixels from the down point cancels the pending task
            // and sets focused.
            2 -> {
                val f1 = ev.getX() - this.touchStartY
                val f2 = ev.getY() - this.scrollSpeed
                if (Math.sqrt((f1 * f1 + f2 * f2).toDouble()) > this.mPageCount) {
                    this.cancelScheduledRefresh()
                    this.focused = true
                }
            }
            3 -> {
                this.menuOpened = false
                this.scheduleRefresh()
                this.cancelScheduledRefresh()
            }
        }
        // On up, a pending message 8000 is removed and handled as a tap-up by the presenter.
        if (ev.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler()!!.hasMessages(8000)) {
            getHandler()!!.removeMessages(8000)
            bookPresenter.handleTapUp(true, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getPageArguments(): Bundle? {
        return this.pageArguments
    }

    /**
     * Without a book item the bundle stays empty and no gift statistic is sent. The page opens
     * with request code 8457 whenever there is an activity.
     */
    fun openGiftPage() {
        val bundle = Bundle()
        if (getBook() != null && getBook()!!.getBookItem() != null) {
            bundle.putString("id", getBook()!!.getBookItem().mBookID.toString())
            bundle.putInt("chapterId", getBook()!!.getCurrentChapterIndex())
            bundle.putInt("fromType", 2)
            bundle.putString("name", getBook()!!.getBookItem().mName)
            val s = getBook()!!.getBookItem().mBookID.toString()
            StatHelper.reportGift(s, getBook()!!.getBookItem().mName)
        }
        if (getActivity() != null) {
            FragmentRouter.startFragment(true, getActivity(), FragmentRouter.getPluginPath("pluginwebdiff_bookstore2") + "/SendGiftFragment", bundle, 8457, true)
        }
    }

    fun getBookReceiver(): BroadcastReceiver {
        return this.bookReceiver
    }

    /**
     * The keyword mode comes from GraphConfig. The callback holds this fragment weakly.
     */
    fun initGraphKeyword() {
        requireLayoutCore().setOpenGraphKeywordMode(GraphConfig.getInstance().isKeywordModeOn())
        requireLayoutCore().setChapterGraphKeywordCallback(ChapterKeywordCallback(this))
    }

    fun setPendantVisible(visible: Boolean) {
        val presenter: BookBrowserPresenter? = mPresenter
        if (presenter != null) {
            presenter.setPendantVisible(visible)
        }
    }

    fun setCurrentChapterIndex(currentChapterIndex: Int) {
        this.currentChapterIndex = currentChapterIndex
    }

    fun setReadWidget(readWidget: IReadWidget?) {
        this.readWidget = readWidget
    }

    fun getChapterIndex(): Int {
        return this.chapterIndex
    }

    fun getFontFileMap(): ArrayMap<String, String> {
        return this.fontFileMap
    }

    fun obtainFooterAdLink(show: ChapFooterCPSAdData?, index: Int): ChapterFooterTextLinkView? {
        // Returns null once the view is gone. A stored link that still has a parent is replaced
        // with a new one, because a view cannot be added to two parents.
        if (getView() == null) {
            return null
        } else if (footerAdLink != null) {
            if (footerAdLink!!.getParent() == null) {
                bindChapterAd(this.footerAdLink, show, index)
                return footerAdLink
            } else {
                val obj = ChapterFooterTextLinkView(getContext())
                this.footerAdLink = obj
                bindChapterAd(obj, show, index)
                return footerAdLink
            }
        } else {
            val obj2 = ChapterFooterTextLinkView(getContext())
            this.footerAdLink = obj2
            bindChapterAd(obj2, show, index)
            return footerAdLink
        }
    }

    fun setDeleteDialogShown(deleteDialogShown: Boolean) {
        this.deleteDialogShown = deleteDialogShown
    }

    fun setBookContainer(bookContainer: FrameLayout?) {
        this.bookContainer = bookContainer
    }

    override fun finish() {
        // Without a book, only the activity is finished.
        if (getBook() == null && getActivity() != null) {
            getActivity().finish()
            return
        }
        try {
            // Runs only when the engine does not exist, the engine reports the book open, or
            // forceFinish is set. Otherwise finish does nothing.
            if (!isEngineReady() || requireLayoutCore().isBookOpened() || forceFinish) {
                // An exit dialog or a running cache download stops the exit here; the dialog's own
                // buttons then decide what happens.
                if (this.mPresenter.showExitDialog(false, true, "", "", "")) {
                    return
                }
                if (showCacheDownloadDialogIfNeeded()) {
                    return
                }
                if (this.toast != null) {
                    this.toast!!.cancel()
                    this.toast = null
                }
                TaskScheduler.getInstance().cancelAll()
                // A temporary book means auto scroll is set and the book reports itself temporary.
                val temporaryBook = this.autoScroll && getBook() != null && getBook()!!.isTemporaryBook()
                val book = if (getBook() == null) null else getBook()!!.getBookItem()
                val cacheKey = if (book == null) hashCode().toString() else book.mFile
                val cached = ChapterCacheManager.getInstance().contains(cacheKey)
                // For a temporary book not on the shelf, a running download is stopped. If nothing
                // is cached, its database record is deleted, or the add-to-shelf dialog is shown
                // and the exit stops.
                if (temporaryBook && !this.mPresenter.isInBookshelf()) {
                    if (ChapterDownloadHelper.getInstance().isRunning()) {
                        ChapterDownloadHelper.getInstance().setRunning(false)
                    } else if (!cached) {
                        val item = if (book == null) null else DBAdapter.getInstance().queryBookIDWithoutPath(book.mBookID, book.mFile)
                        if (item != null) {
                            DBAdapter.getInstance().deleteBook(item.mID)
                        } else if (!ConfigMgr.getInstance().mBakDBBookOpening && !this.skipExitPrompt && !bookPresenter.isReturnPending() && (TextUtils.isEmpty(this.bookPath) || this.pageIndex >= 3)) {
                            bookPresenter.showAddShelfDialog()
                            return
                        }
                    }
                } else if (PayConfigHolder.getInstance().isEnabled() && !ConfigMgr.getInstance().mBakDBBookOpening && !bookPresenter.isReturnPending() && (TextUtils.isEmpty(this.bookPath) || this.pageIndex >= 3)) {
                    bookPresenter.showAddShelfDialog()
                    return
                }
                if (BookBrowserPresenter.companion.getCache() != null) {
                    BookBrowserPresenter.companion.getCache()!!.clear()
                }
                // With a pending return, or a path and fewer than 3 on pageIndex, the chapter
                // footer is handled and resources released instead of finishReading.
                if (bookPresenter.isReturnPending() || !TextUtils.isEmpty(this.bookPath) && this.pageIndex < 3) {
                    if (shouldHandleChapterFooter()) {
                        bookPresenter.handleChapterFooter()
                    }
                    releaseResources()
                    return
                }
                bookPresenter.finishReading()
            }
        } catch (e: Exception) {
            LOG.E("TouFang.Manager", "exception " + e.message + ", " + e.cause)
            APP.clearBookStatus()
            getActivity().finish()
        }
    }

    fun reportResType(resType: String) {
        if (getBook() != null && getBook()!!.getBookItem() != null) {
            val map: MutableMap<String, String> = ArrayMap()
            map["page_type"] = "reading"
            map["page_name"] = getBook()!!.getBookItem().mName
            map["page_key"] = getBook()!!.getBookItem().mBookID.toString()
            map["cli_res_type"] = resType
            BEvent.clickEvent(map, true, null)
        }
    }

    fun getGestureDetector(): GestureDetector? {
        return this.gestureDetector
    }

    fun getBookContainer(): FrameLayout? {
        return this.bookContainer
    }

    /**
     * Creates a hidden toast view 226 by 40 dp, centered horizontally (gravity 1), and adds it to
     * the book container.
     */
    fun createVipToast() {
        this.vipToast = VIPBookToastView(getActivity())
        val params = FrameLayout.LayoutParams(Util.dipToPixel(getActivity(), 226), Util.dipToPixel(getActivity(), 40))
        params.gravity = 1
        vipToast!!.setLayoutParams(params)
        vipToast!!.setVisibility(View.GONE)
        bookContainer!!.addView(vipToast)
    }

    fun stopAutoScrollIfNeeded() {
        if (requireLayoutCore().mIsAutoScrolling) {
            requireLayoutCore().onStopAutoScroll()
        }
    }

    fun setBookPath(bookPath: String?) {
        this.bookPath = bookPath
    }

    fun setProgressHolder(progressHolder: ProgressHolder?) {
        this.progressHolder = progressHolder
    }

    fun hideNavBarIfNeeded() {
        if (isNoOverlayShowing()) {
            SystemBarUtil.closeNavigationBar(getActivity())
        }
    }

    fun getGuideUI(): GuideUI? {
        return this.guideUI
    }

    fun getProgressHolder(): ProgressHolder? {
        return this.progressHolder
    }

    fun shouldHandleChapterFooter(): Boolean {
        return !this.skipExitPrompt && isChapterFooterNeeded()
    }

    fun setCurPageReady(curPageReady: Boolean) {
        this.curPageReady = curPageReady
    }

    fun setToast(toast: Toast?) {
        this.toast = toast
    }

    /**
     * The presenter handles each message first. The base class sees only messages the presenter
     * declines.
     */
    override fun handleMessage(msg: Message): Boolean {
        return if (mPresenter!!.handleMessage(msg)) true else super.handleMessage(msg)
    }

    /**
     * Each call builds a new window with show type 3, hidden until shown. It is added to the
     * activity and registered under id 4 with the reader manager.
     */
    fun openCommonWindow(url: String?) {
        commonWindow = CommonWindow(getActivity())
        commonWindow!!.setShowType(3)
        commonWindow!!.setCallback(this.navigationCallback)
        commonWindow!!.setOnShowListener {
            this.notifyCommonWindowShown(this)
        }
        val webView = commonWindow!!.getWebView()
        this.webWindow = webView
        this.webWindow?.setCallback(this.keyHandler)
        webWindow?.loadUrl(url!!)
        ReaderManager.getInstance().setLayoutHelper(this.layoutHelper)
        val params = FrameLayout.LayoutParams(-1, -1)
        commonWindow!!.setVisibility(View.GONE)
        getActivity().addContentView(commonWindow, params)
        ReaderManager.getInstance().addWindow(4, commonWindow)
    }

    fun isPausedState(): Boolean {
        return this.isPaused
    }

    fun getSkipExitPrompt(): Boolean {
        return this.skipExitPrompt
    }

    fun getCurPageReady(): Boolean {
        return this.curPageReady
    }

    @JvmField
    var coverShown: Boolean = false
    @JvmField
    var cloudProgress: CloudProgressInfo? = null
    @JvmField
    var adBookOpened: Boolean = false
    @JvmField
    var pageCount: Int = 0
    @JvmField
    var readHelper: ReadHelper? = null
    @JvmField
    var screenChanged: Boolean = false
    @JvmField
    var loadLatch: CountDownLatch? = null
    @JvmField
    var touchSlop: Int = 0
    lateinit var mLayoutCore: LayoutCore
    @JvmField
    var hasDrawn: Boolean = false
    @JvmField
    var loadPending: Boolean = false
    @JvmField
    var durationStarted: Boolean = false
    @JvmField
    var menuShowing: Boolean = false
    @JvmField
    var hostActivity: Activity_BookBrowser_TXT? = null
    @JvmField
    var moveEvent: MotionEvent? = null
    @JvmField
    var pendingRefresh: Boolean = false
    @JvmField
    var readMenuListener: ReadMenuListener? = null
    @JvmField
    var mainContainer: LinearLayout? = null
    @JvmField
    var touchRect: RectF? = null
    @JvmField
    var lastPageIndex: Int = -1
    @JvmField
    var touchCount: Int = 0
    @JvmField
    val pageRects: ArrayMap<String, RectF>

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter receives every result before the request-code branches below.
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request 9 refreshes the config and theme and marks the custom theme in the read
            // menu. The book is then laid out again.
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

            // Request 8451 stops auto scroll, and reading resumes only for RESULT_OK (-1).
            8451 -> {
                getLayoutCore().onStopAutoScroll()
                if (-1 == resultCode) {
                    scheduleRefresh()
                }
            }

            12289 -> bookPresenter.onChapterBuyResult(resultCode, data)

            12291 -> {
                PluginRely.hideProgressDialog(activity)
                PluginRely.pauseBookClub()
            }

            // Request 12294 jumps to the returned position when one is present.
            12294 -> if (data?.getStringExtra(ReadIntentKeys.EXTRA_POSITION) != null) {
                getLayoutCore().onGotoPosition(data.getStringExtra(ReadIntentKeys.EXTRA_POSITION))
            }

            // For request 28672 with RESULT_OK, a showing add-book dialog adds the book to the
            // shelf, and reading then resumes.
            28672 -> if (resultCode == -1) {
                val autoDialog: Dialog? = bookPresenter.getAddBookDialog()
                if (autoDialog != null && autoDialog.isShowing && bookPresenter.getAddBookDialog().showToastAddBook) {
                    bookPresenter.getAddBookDialog().addToShelf()
                }
                scheduleRefresh()
            }

            31745 -> bookPresenter.onSyncProgressResult(resultCode, data)

            // Requests 17, 18 and 25 reapply the read configuration, page style, theme and layout.
            17, 18, 25 -> {
                mPresenter.refreshReadConfig()
                getLayoutCore().applyConfigChange()
                refreshPageStyle()
                applyTheme()
                bookView!!.requestLayout()
                applyBookLayout()
                // For request 17 only, the saved direction, language and layout-direction values
                // are compared with the current settings. Each one that differs is applied.
                if (17 == requestCode) {
                    val py: SharedPreferences = APP.getAppContext()
                        .getSharedPreferences("ReadSetting", APP.getPreferenceMode())
                    val flag = py.getInt("ScreenDirection", 0)
                    val hvflag = py.getBoolean("KEY_HVLAYOUT", false)
                    val state = SPHelperTemp.getInstance()
                        .getInt("ScreenDirectionChangeOnActivityResult", 0)
                    if (flag != state) {
                        handler.postDelayed({ refreshPresenter() }, 1000L)
                    }
                    val chinese = SPHelperTemp.getInstance()
                        .getBoolean("FanTiChangeOnActivityResult", false)
                    if (chinese != ConfigMgr.getInstance().getReadConfig().mLanguage) {
                        val fanti = ConfigMgr.getInstance().getReadConfig().mLanguage
                        mPresenter.onLanguageChanged(fanti)
                    }
                    val hvLayout = SPHelperTemp.getInstance()
                        .getBoolean("isVLayoutChangeOnActivityResult", false)
                    if (hvflag != hvLayout) {
                        mPresenter.onLayoutDirectionChanged(hvflag)
                    }
                }
            }
        }
        // Result code 8449 reports an ad event, whatever the request code. The position id joins
        // the book id, "_pos_" and the position index.
        if (resultCode == 8449) {
            val args = DeviceInfor.getBaseParams(activity)
            args["p1"] = Account.getInstance().getUserId()
            args["user"] = Account.getInstance().getUserName()
            args["type"] = "1"
            args["adid"] = adId
            args["posid"] = getBook()!!.bookItem.mBookID.toString() + "_pos_" + getBook()!!.getPositionIndex()
            AdEventReporter.getInstance().report(activity, 4, args)
        }
        // The system bar update and a chapter update with -2 run after every result.
        updateSystemBar()
        postChapterUpdate(-2)
    }

    override fun onBackPress(): Boolean {
        // The leave-page event is reported before finish, because finish may close the book.
        if (getBook() != null) {
            BEvent.postLeaveReadPage(
                pageArguments, getBook()!!.bookItem, getCurChapterName(), getCurChapterId(),
                getLayoutCore().getPositionPercent()
            )
        }
        finish()
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Entering multi-window mode also stops video. Layout work follows through delayed posts:
        // message 910038 after 100 ms, a layout reset after 500 ms, and a handler task after 200
        // ms.
        if (!hostActivity!!.isInMultiWindow()) {
            bookPresenter.onExitMultiWindow()
        } else {
            bookPresenter.onEnterMultiWindow()
            bookPresenter.stopVideo()
        }
        applyTheme()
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
        // super.onConfigurationChanged is called last, after the reader has reacted.
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resets per-view state before reading arguments, because the fragment can be reused.
        destroyed = false
        hostActivity = activity as Activity_BookBrowser_TXT
        loadPending = false
        screenChanged = false
        chapterPos = 0
        readHelper = ReadHelper()
        ReadTracker.getInstance().reset()
        val path = arguments.getString(Activity_BookBrowser_TXT.EXTRA_BOOK_PATH)
        bookPath = path
        // An empty or missing path clears the opening flag, reports failure code 5 and finishes.
        // No view is returned.
        if (path != null && "" != path) {
            initFromArguments()
            mPresenter?.setBookKey(getBookKey())
            hostActivity!!.requestedOrientation = 0
            rootLayout = View.inflate(activity, R.layout.browser_txt, null) as FrameLayout
            mainContainer = rootLayout!!.findViewById<LinearLayout>(R.id.ll_main_container)
            bookContainer = rootLayout!!.findViewById<FrameLayout>(R.id.brower_txt_id)
            bookPresenter.initPresenters()
            ConfigMgr.getInstance().mBakDBBookOpening = false
            // A missing sdcard or a null book stops creation. A null book reports failure code 4.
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
            // The chapter index comes from the saved read position, or 0 when none exists.
            val chapIndex = if (StringUtil.isEmpty(position)) 0 else core.getPositionChapIndex(position)
            bookType = BookTypeUtil.getBookTypeString(getBook()!!.bookItem.mType)
            mPresenter?.initBookInfo(getBook()!!.bookItem, chapIndex, bookType)
            bookPresenter.setHasNewChapter(getBook()!!.bookItem.mNewChapCount > 0)
            hasDrawn = false
            // On one phone brand below API 23, the container sets system UI flag 2
            // (SYSTEM_UI_FLAG_HIDE_NAVIGATION).
            if (Build.VERSION.SDK_INT < 23 && !TextUtils.isEmpty(Build.BRAND)
                && "Meizu".equals(Build.BRAND, ignoreCase = true)
            ) {
                bookContainer?.systemUiVisibility = 2
            }
            readMenuListener = ReadMenuListener()
            readMenuListener?.setBook(getBook())
            BookOpenRecorder.getInstance().onBookOpened(getBook()!!.bookItem.mID)
            // The chapter list and font window indexes are static. They are reset here so a new
            // book starts on the chapter tab at the top.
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
            ActionManager.registerBroadcastReceiver(actionReceiver, filter)
            readDuration = ReadDuration.create().setReadType("read")
            durationStarted = false
            // The ad proxy's reward video interval is set to 1 here. onDestroy sets it to 2.
            val adProxy = ProxyFactory.createProxy(AdProxy::class.java)
            adProxy?.updateShowRewardVideoInterval(1)
            registerFreeAdReceiver()
            initReadViews()
            touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            val bookIdText = getBookIdText()
            bookPresenter.setBookId(bookIdText)
            bookPresenter.initBookData()
            // Opening is reported to AdUtil only for a real book id. A
            // checkUserAndBookStatus_Success reply reaches the presenter only while its view is
            // attached.
            if (!TextUtils.isEmpty(bookIdText) && "0" != bookIdText) {
                adBookOpened = true
                AdUtil.openBook(bookIdText, isLandscapeMode(), object : com.torbedor.iReader.module.idriver.Callback {
                    override fun onReply(bundle: Bundle?, vararg obj: Any) {
                        if (bundle == null) {
                            return
                        }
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
            bookPresenter.startLoad()
            return rootLayout
        }
        Activity_BookBrowser_TXT.isOpening = false
        notifyOpenFailureCode(5)
        activity.finish()
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroyed is set after super.onDestroy, and the engine is closed only if it was created.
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
        if (isEngineReady()) {
            getLayoutCore().close()
        }
        mControl?.clear()
        bookPresenter.clearCallbacks()
        hostActivity!!.setBrightnessToSystem()
        try {
            ActionManager.unregisterBroadcastReceiver(actionReceiver)
        } catch (e: Exception) {
        }
        ReadCache.getInstance().clear()
        progressHolder?.release()
        adView?.onDestroy()
        // Page ad views of a text book are destroyed here. The page ad manager is destroyed and
        // released after the presenter's ads.
        if (getBook() is Book_TEXT) {
            if ((getBook() as Book_TEXT).getPageAdManager() != null) {
                (getBook() as Book_TEXT).getPageAdManager().getAdView()?.onDestroy()
            }
        }
        val adProxy1 = ProxyFactory.createProxy(AdProxy::class.java)
        adProxy1?.updateShowRewardVideoInterval(2)

        bookPresenter.releaseAd()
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

    @JvmField
    var recordEnabled = false

    @JvmField
    var pendingRedraw = false

    @JvmField
    var pendingFlag = false

    @JvmField
    var pageTurnEnabled = false

    @JvmField
    var readingActive = false

    @JvmField
    var addShelfHandled = false

    @JvmField
    var isLoading = false

    @JvmField
    var autoScrollFlag = false

    @JvmField
    val dipSixPixels: Int = Util.dipToPixel2(6)

    lateinit var gestureHandler: PageTouchHandler

    @JvmField
    var pageStart: Int = 0

    @JvmField
    var pagePos = 0

    val readMenuBar: ReadMenu_Bar?
        get() = mPresenter.getMenuBar()

    val patchViews: ArrayList<View>?
        get() = if (!mPresenter.getPatchViewList().isEmpty()) mPresenter.getPatchViewList() else null

    override fun onPageEventChange(
        eventTypeOrdinal: Int,
        chapterIndex: Int,
        catalogIndex: Int,
        pageIndex: Int,
        pageCount: Int
    ): Unit {
        bookPresenter.onPageEventChange(eventTypeOrdinal, chapterIndex, catalogIndex, pageIndex, pageCount)
    }

    fun getTextScale(): Float {
        return scrollSpeed
    }

    override fun onLoadInformationIdeaCountEvent(
        minChapIndex: Int,
        minPercent: Float,
        maxChapIndex: Int,
        maxPercent: Float
    ): String {
        return this.bookPresenter.getIdeaCountEvent(minChapIndex, minPercent, maxChapIndex, maxPercent)
    }

    override fun onLoadPageAdItem(
        chapterIndex: Int,
        catalogIndex: Int,
        pageIndex: Int,
        pageCount: Int,
        pageRect: RectF,
        layoutRect: RectF,
        pos: Int,
        insertedAd: Boolean
    ): JNIAdItem? {
        // Only the page-end ad position is answered, and only in simple read mode.
        if (JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_PAGE_END.value != pos) {
            return null
        }
        if (!isSimpleReadMode()) {
            return null
        }
        // The single case served is the first page of the book (chapter 0, catalog -1, page 0),
        // with an item that may appear on its own page.
        if (catalogIndex == -1 && pageIndex == 0 && chapterIndex == 0) {
            val item = JNIAdItem()
            item.adType = pos
            item.adForbidSelfPage = false
            return item
        }
        return null
    }

    override fun onLoadPagePatchAdItem(
        chapterIndex: Int,
        catalogIndex: Int,
        pageIndex: Int,
        pageCount: Int,
        isChapterLastPage: Boolean,
        isNextFlip: Boolean
    ): Array<JNIAdItem>? {
        return this.bookPresenter.getPagePatchAdItems(
            chapterIndex,
            catalogIndex,
            pageIndex,
            pageCount,
            isChapterLastPage,
            isNextFlip
        )
    }


    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        // Leaving or entering multi-window mode stops video and clears the selection before layout
        // is refreshed. An open dialog is told about the change.
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        this.bookPresenter.stopVideo()
        this.bookPresenter.clearSelection()
        refreshMultiWindowMode()
        if (this.readWidget != null) {
            this.readWidget!!.onCustomMultiWindowChanged(isInMultiWindowMode)
        }
        val dialog = this.bookPresenter.getActiveDialog()
        if (dialog != null && dialog.isShowing) {
            this.bookPresenter.getActiveDialog()!!.onMultiWindowChanged(isInMultiWindowMode)
        }
    }

    override fun onPause() {
        super.onPause()
        // Progress is saved first, before auto scroll is suspended and the highlight is left.
        saveReadingProgress()
        isPaused = true
        bookPresenter.stopVideo()
        if (isEngineReady()) {
            getLayoutCore().onSuspendAutoScroll()
            getLayoutCore().exitHighlight()
        }
        // Window 900000003, the same one the cloud progress dialog dismisses, is closed. The time
        // receiver is unregistered, which pairs with registerTimeReceiver in onResume.
        mControl?.dissmiss(900000003)
        if (getBook() != null) {
            getBook()!!.updateScrollState(0f, 0f)
        }
        unregisterTimeReceiver()
        readDuration!!.pause()
        val dialog = bookPresenter.getActiveDialog()
        if (dialog != null && dialog.isShowing) {
            bookPresenter.getActiveDialog()!!.onPauseDialog()
        }
        TipManager.getInstance().flush()
        readDuration!!.event(false)
        bookPresenter.onPauseBook()
        mPresenter?.updatePendantState(3, null)
        // The close time is stored for state recovery. Recording is turned off and readingActive
        // is cleared.
        SPHelperTemp.getInstance().setLong("state_recover_close_book_time", System.currentTimeMillis())
        bookPresenter.setRecordingEnabled(false)
        readingActive = false
    }

    override fun onResume() {
        super.onResume()
        LOG.D("BookFragment", "onResume")
        // Nothing runs while the activity is finishing.
        if (!isFinishing) {
            if (gestureHandler.isActive) {
                gestureHandler.release()
            }
            StatManager.getInstance().onResume()
            bookPresenter.onResumeBook()
            // The page info bundle is built once from the arguments and reused on later resumes.
            if (pageArguments == null) {
                pageArguments = arguments
                if (pageArguments != null) {
                    pageArguments!!.putString("page", "阅读器")
                    pageArguments!!.putString("page_type", "reading")
                    pageArguments!!.putString("page_key", if (getBook() != null && getBook()!!.bookItem != null) getBook()!!.bookItem.mBookID.toString() else "none")
                }
            }

            PluginRely.setPageInfo(pageArguments)

            isPaused = false

            updateAutoOrder()

            bookPresenter.checkPendingFlags()
            // A missing sdcard stops the resume here.
            if (closeIfSdcardUnavailable()) {
                return
            }
            // For a pending TTS add-to-shelf, the shelf action runs only when the read menu
            // (window 900000000) is showing. addShelfHandled is set either way.
            if (isTtsAddShelfPending()) {
                if (!(mControl == null || readMenuBar == null || !mControl!!.isShowing(900000000))) {
                    chapterIndexReady = false
                    readMenuBar!!.performAddShelf()
                }
                addShelfHandled = true
            }

            // A logged-in account without authorization closes the book, finishes and clears the
            // session, and the rest of the resume is skipped.
            AccountManager.getInstance().also { manager ->
                if (manager.isLoggedIn()) {
                    autoScroll = false
                    if (!AccountManager.getInstance().isAuthorized()) {
                        BookController.closeBook(getBook()!!.bookItem)
                        finish()
                        AccountManager.getInstance().clearSession()
                        return
                    }
                }
            }
            refreshEyeProtect()
            updateSystemBar()

            bookPresenter.onLayoutChanged()

            bookPresenter.refreshTitle()
            registerTimeReceiver()
            bookView!!.isEnabled = true
            hideSystemBars()
            browserActivity!!.setBrightnessToConfig()
            bookPresenter.restoreReadState()

            bookPresenter.setScreenOn(true)

            // Auto scroll resumes only when window 900000001 is not showing.
            if (isEngineReady() && mControl != null && !mControl!!.isShowing(900000001)) {
                getLayoutCore().onResumeAutoScroll()
            }

            // Read time is tied to the custom id when one is set, and to the numeric book id
            // otherwise.
            val bookIdText: String = if (TextUtils.isEmpty(getCustomBookId())) {
                getBook()!!.bookItem.mBookID.toString()
            } else {
                getCustomBookId()!!
            }
            val duration = readDuration!!.setBookId(bookIdText).setBookType(bookType)
            duration.setBookSrc(getBook()!!.bookItem.mBookSrc)
            readDuration!!.start()
            val dialog = bookPresenter.getActiveDialog()
            if (dialog != null && dialog.isShowing) {
                bookPresenter.getActiveDialog()!!.onResumeDialog()
            }
            if (readMenuBar != null && readMenuBar!!.isShown) {
                readMenuBar!!.refreshChapUI()
            }
            TipManager.getInstance().flush()
            // Patch items are reloaded only while no TTS or ad is showing. Failures are ignored.
            if (!isTtsOrAdShowing()) {
                try {
                    getLayoutCore().reloadChapterPatchItem(false)
                    reloadChapterPatch()
                } catch (e: Exception) {
                }
            }
            // A ready bottom bar on a temporary chapter has refreshing turned off and is refreshed
            // once.
            if (bottomBar2 != null && isEngineReady()) {
                val chapterReady = bottomBar2!!.isReady()
                val tempChapterCur = getLayoutCore().isTempChapterCur()
                if (chapterReady && tempChapterCur) {
                    bottomBar2!!.setRefreshEnabled(false)
                    bottomBar2!!.refresh()
                }
            }
            bookPresenter.onBookReady()
            bookPresenter.setRecordingEnabled(true)
            if (fullscreen && !isSettingsShowing()) {
                bookPresenter.showPendingFee()
            }
            bookPresenter.releaseTimer()
            gestureHandler.reset()
            // The navigation bar is hidden on a later post, unless window 900000013 is showing.
            if (mControl != null && !mControl!!.isShowing(900000013) && activity != null && handler != null) {
                handler!!.post { hideNavigationBarDelayed(this) }
            }
        }
    }

    override fun onStart() {
        LOG.D("BookFragment", "onStart")
        super.onStart()
        // Any failure while creating the engine finishes the activity instead of leaving a reader
        // without an engine.
        try {
            initBookView()
            bookPresenter.onStartBook()
        } catch (throwable: Throwable) {
            activity!!.finish()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val state = ReaderState.getInstance()
        val kid = state.kid
        // A kid value of 3 refuses every key.
        if (kid == 3) {
            return false
        }
        // The order is: presenter, web window back navigation, common window dismissal, presenter
        // fallback, the key listener, then the base class. The first one that handles the key
        // stops the chain.
        val browserPresenter = bookPresenter
        val pendingCatalog = browserPresenter.handleKeyDown(keyCode, event)
        if (pendingCatalog) {
            return true
        }
        if (webWindow != null && webWindow!!.canGoBack()) {
            webWindow!!.goBack()
            return true
        }
        if (commonWindow != null && commonWindow!!.isShown) {
            WindowStack.getInstance().dismiss(4, commonWindow)
            return true
        }
        val browserPresenter2 = bookPresenter
        val pendingFlags = browserPresenter2.handleKeyDownFallback(keyCode, event)
        if (pendingFlags) {
            return true
        }
        if (keyListener != null && keyListener!!.onKey(null, keyCode, event)) {
            return true
        }
        // The search key opens the menu when no window is showing, and still falls through to the
        // base class.
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (!(mControl != null && mControl!!.hasShowWindow())) {
                mPresenter.showMenu()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val browserPresenter = bookPresenter
        // The presenter goes first, then the key listener, then the base class.
        val handled = browserPresenter.handleKeyUp(keyCode, event)
        if (handled) {
            return true
        }
        return if (keyListener != null && keyListener!!.onKey(null, keyCode, event)) {
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    override fun onLoadFeeHtml(chapterIndex: Int): JNIHtmlItem? {
        // Every check can veto. Fee HTML is built only for a type-24 book that is not serial and
        // whose chapter can be patched. The book must not be blocked, the user must not be both
        // VIP-active and subscribed, and effect mode must not be 3.
        if (!autoCheck && getBook()!!.getCurrentChapter() != chapterIndex) {
            return null
        }
        if (!isSpecialBookType()) {
            return null
        }
        if (isTtsOrAdShowing()) {
            return null
        }
        if (getBook()!!.isSerial()) {
            return null
        }
        // The cast to SerialEpubBook relies on the type-24 check above.
        val bookController = getBook() as SerialEpubBook
        if (!bookController.isChapterPatchable(chapterIndex)) {
            return null
        }
        if (BookUtils.isBlockedBook(getBook()!!.bookItem.mBookID)) {
            return null
        }
        if (PayManager.getInstance().isVipActive && PayManager.getInstance().isSubscribed) {
            return null
        }
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null
        }
        val browserPresenter = bookPresenter
        val bookIdText = getBook()!!.bookItem.mBookID.toString()
        return browserPresenter.buildFeeHtml(bookIdText, chapterIndex, getBook()!!.getCurrentChapter())
    }

    override fun onEpubFontSwitchRefresh(isSwitchOn: Boolean) {
        // The switch state reaches the engine only after it exists. A font_change click is
        // reported in every case.
        if (isEngineReady()) {
            val book: BookController? = getBook()
            if (book is SerialEpubBook) {
                if (book.isSystemFontEnabled()) {
                    getLayoutCore().setIsMainTextUseSystemFont(isSwitchOn)
                } else {
                    getLayoutCore().setIsMainTextUseSystemFont(isSwitchOn)
                }
            } else {
                getLayoutCore().setIsMainTextUseSystemFont(isSwitchOn)
            }
        }
        val mapData = EventMapData()
        mapData.page_type = "font"
        mapData.cli_res_type = "font_change"
        val map = ArrayMap<String, String>()
        map["type"] = if (isSwitchOn) "open" else "close"
        mapData.ext = map
        Util.clickEvent(mapData)
    }

    fun getBookId2(): Int {
        // Gives 0 when there is no book or book item.
        return if (getBook() == null || getBook()!!.bookItem == null) 0 else getBook()!!.bookItem.mBookID
    }

    fun getChapterKeyProvider(): ChapterKeyProvider {
        return chapterKeyProvider
    }

    /**
     * Gives "0" when there is no book or book item, and other code treats "0" as having no id.
     */
    fun getBookIdText(): String {
        return if (getBook() == null || getBook()!!.bookItem == null) "0" else getBook()!!.bookItem.mBookID.toString()
    }

    fun getStartPage(): Int {
        return mPageCount
    }

    override fun isEngineReady(): Boolean {
        return this::layoutCore.isInitialized
    }

    fun setGuideUI(guideUI: GuideUI?) {
        this.guideUI = guideUI
    }

    fun getWebWindow(): WindowWebView? {
        return webWindow
    }

    fun setWebWindow(webWindow: WindowWebView?) {
        this.webWindow = webWindow
    }

    fun setCommonWindow(commonWindow: CommonWindow?) {
        this.commonWindow = commonWindow
    }

    fun getCommonWindow(): CommonWindow? {
        return commonWindow
    }

    fun getEventReceiver(): KeyHandler {
        return keyHandler
    }

    fun getBrowserPresenter(): BookBrowserPresenter {
        return bookPresenter
    }

    fun setSessionTask(touchHandler: PageTouchHandler) {
        this.gestureHandler = touchHandler
    }

    /**
     * Gives null when there is no book or book item.
     */
    fun getBookFilePath(): String? {
        return if (getBook() == null || getBook()!!.bookItem == null) null else getBook()!!.bookItem.mFile
    }

    fun getBookName2(): String {
        return if (getBook() == null || getBook()!!.bookItem == null) "" else getBook()!!.bookItem.mName
    }

    fun isExitFlag(): Boolean {
        return autoScrollFlag
    }

    fun isFreeChannelBook(): Boolean {
        return AdUtil.isFreeChannelBook(getBookKey())
    }

    fun setChapterListener(listener: ChapterListener?) {
        mPresenter.getChapterPresenter()?.setChapterListener(listener)
    }

    /**
     * True once the 1-based current chapter id reaches the catalog count; for example, chapter id
     * 12 of 12 entries gives true.
     */
    fun isLastCatalog(): Boolean {
        return getLayoutCore().getCatalogCount() <= getCurChapterId()
    }

    fun setChapterIds(chapterIds: List<Int>) {
        catalogPositions = chapterIds
        mPresenter.getChapterPresenter()?.setChapterIds(chapterIds)
    }

    fun setCoverFlag(coverFlag: Boolean) {
        this.coverFlag = coverFlag
    }

    fun refreshEyeProtect() {
        val menuWindows: AbsWindow? = mControl.getMenuWindows()
        if (menuWindows != null && menuWindows is WindowMenu_Bar) {
            menuWindows.refreshEyeProtectImage()
        }
    }

    fun setPendingRedraw(pendingRedraw: Boolean) {
        this.pendingRedraw = pendingRedraw
    }

    fun sendGoldSentenceRefresh() {
        val intent = Intent("ACTION_REFRESH_GOLD_SENTENCE_CARD")
        intent.putExtra("bookId", GoldSentenceData.bookId)
        intent.putExtra("chapterId", GoldSentenceData.chapterId)
        intent.putExtra("chapterStart", GoldSentenceData.chapterStart)
        intent.putExtra("chapterEnd", GoldSentenceData.chapterEnd)
        ActionManager.sendBroadcast(intent)
    }

    fun isRecordEnabled(): Boolean {
        return recordEnabled
    }

    fun setPendingIndex(index: Int) {
        pageStart = index
    }

    fun isPluginReady(): Boolean {
        return PayManager.getInstance().isVipActive
    }

    /**
     * True only on the first page of the first chapter with no earlier page.
     */
    fun isAtBookStart(): Boolean {
        return getLayoutCore().getChapIndexCur() <= 0 && getLayoutCore().getPageIndexCur() <= 0 && !getLayoutCore().hasPrevPage()
    }

    fun setPendingCatalog(index: Int) {
        lastLayoutIndex = index
    }

    fun setPendingPage(index: Int) {
        chapterIndex3 = index
    }

    fun postChapterUpdate(chapterIndex: Int) {
        // Serial books and a missing book are skipped. The fee HTML reload is posted, not run in
        // place.
        if (getBook() == null || getBook()!!.isSerial()) {
            return
        }
        handler.post(Runnable { reloadFeeHtmlForArg(chapterIndex, this) })
    }

    fun setPreloadEnabled(enabled: Boolean) {
        chapterLoadPending = enabled
    }

    fun isPageTurnEnabled(): Boolean {
        return pageTurnEnabled
    }

    fun setPendingFlag(pendingFlag: Boolean) {
        this.pendingFlag = pendingFlag
    }

    fun setIdleFlag(created: Boolean) {
        this.created = created
    }

    fun isSecondaryMode(): Boolean {
        return secondaryMode
    }

    fun isPatchPageCurrent(): Boolean {
        return isEngineReady() && getLayoutCore().isPatchPageCur
    }

    override fun startActivity(intent: Intent) {
        // Landscape launches ask the started screen to skip its exit animation.
        intent.putExtra(
            "disable_exit_anim",
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        )
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        intent.putExtra(
            "disable_exit_anim",
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        )
        super.startActivityForResult(intent, requestCode)
        // Starting for a result also sends a read duration event, as onPause does.
        readDuration!!.event(false)
    }

    var tintEnabled: Boolean = false

    var readerSession: ReaderSession? = null

    var layoutDirty: Boolean = false

    var adLoaded: Boolean = false

    var adClosed: Boolean = false

    var catalogLoaded: Boolean = false

    var refreshPending: Boolean = false

    var bookKey: String? = null

    var chapterChanged: Boolean = false

    var coreCreated: Boolean = false

    var mBook: BookController? = null

    lateinit var bookPresenter2: BookBrowserPresenter

    var deleteDialog: ChapterLoader<*, *, *>? = null

    var cancelOnFail: Boolean = false

    var firstPageShown: Boolean = false

    var pausedByUser: Boolean = false

    var openFailed: Boolean = false

    var fragmentDestroyed: Boolean = false

    var autoScrolling: Boolean = false

    var hasBottomAd: Boolean = false

    var vipToastView: VIPBookToastView? = null

    var pageMargins: IntArray = intArrayOf(0, 0, 0, 0)

    var fontScale: Int = 0

    lateinit var menuController: ReadMenuController
        private set

    lateinit var pageLayoutHelper: PageLayoutHelper
        private set

    lateinit var pageExtension: PageExtension
        private set

    var scrollOffset: Int = 0

    val extraParams: ArrayMap<String, String> = ArrayMap()

    fun hasNoBookId(): Boolean {
        return "0" == getEffectiveBookId()
    }

    // Runs refreshRunnable once after a short delay; further calls are ignored while it is pending.
    fun postRefresh() {
        // refreshPending is cleared only by DelayedRefreshTask.run. Until that runs, every call
        // here is dropped.
        if (refreshPending) {
            return
        }
        refreshPending = true
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 200L)
    }

    /**
     * Both shorter overloads end in openFail(code, message, detailMsg) with null and "" as
     * defaults.
     */
    fun openFail(code: Int) {
        openFail(code, null)
    }

    fun getChapterNameAt(index: Int): String {
        var name = ""
        // Accepts indexes from 0 up to the catalog count inclusive. Anything else, or a catalog
        // item that is not a ChapterItem, gives "".
        if (index >= 0 && index <= currentLayoutCore().catalogCount) {
            val catalogItem = currentLayoutCore().getCatalogItemByPositon(index)
            if (catalogItem != null && catalogItem is ChapterItem) {
                name = catalogItem.name
            }
        }
        return name
    }

    /**
     * Removing the runnable first means repeated calls leave a single post, 200 ms after the last
     * call.
     */
    fun repostDelayed(runnable: Runnable) {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 200L)
    }

    fun openFail(code: Int, message: String?) {
        openFail(code, message, "")
    }

    fun isBookFinished(): Boolean {
        // True unless all of these hold: a book with an item, not local, over status other than 1,
        // and a non-zero id.
        var finished = true
        if (getBook() != null) {
            if (getBook()!!.bookItem != null) {
                if (!getBook()!!.isLocal()) {
                    if (getBook()!!.bookItem.mBookOverStatus != 1) {
                        if (getBook()!!.bookItem.mBookID != 0) {
                            finished = false
                        }
                    }
                }
            }
        }
        return finished
    }

    /**
     * The receiver listens through local broadcasts for the free-ad, connectivity and no-ad gift
     * actions. unregisterLocalReceiver removes it.
     */
    fun registerBookReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.torbedor.iReader.free.FreeAdBroadCast")
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        filter.addAction("action_no_ad_gift")
        PluginRely.registerReceiverLocalBroadCast(bookReceiver, filter)
    }

    fun openFail(code: Int, message: String?, detailMsg: String) {
        // The result code is 0 when cancelOnFail is set and 4 otherwise. The failure code and
        // message go to the result intent and to bookOpenState before the error is shown.
        val resultCode = if (cancelOnFail) 0 else 4
        val intent = Intent()
        intent.putExtra("OpenFailCode", code)
        intent.putExtra("OpenFailMessage", message)
        setResult(resultCode, intent)
        bookOpenState.failCode = code
        bookOpenState.failMessage = message
        openFailed = true
        showOpenError(detailMsg)
    }

    // Strips the "JsonParam:" prefix and decodes the Base64 payload into a JSON object.
    fun parseJsonParam(base64String: String): JSONObject? {
        // Every "JsonParam:" occurrence is removed and surrounding whitespace trimmed. An empty
        // remainder or a failed decode gives null, and the decoded bytes are read as UTF-8.
        val param = base64String.replace("JsonParam:", "").trim { it <= ' ' }
        if (!TextUtils.isEmpty(param)) {
            val bytes = BASE64.decode(param)
            if (bytes != null) {
                val protocolContentStr = String(bytes, Charsets.UTF_8)
                val jsonObject: JSONObject = JSON.parseObject(protocolContentStr)
                return jsonObject
            }
        }
        return null
    }

    fun isChapterChecked(): Boolean {
        return ChapterCheckHelper.getInstance().check(getBookFilePath(), currentLayoutCore())
    }

    fun removeFullScreenTask() {
        // Does nothing without a handler or before a full-screen task was created.
        if (handler == null) {
            return
        }
        val task = fullScreenTask
        if (task != null) {
            handler.removeCallbacks(task)
        }
    }

    override fun setPresenter(browserPresenter: BookBrowserPresenter) {
        // Stores the presenter in the base class first and then passes it to setPresenter2.
        super.setPresenter(browserPresenter)
        setPresenter2(browserPresenter)
    }

    fun getEffectiveBookId(): String? {
        val bookIdText = getBookIdText()
        // Book id "0" is replaced by the default book type.
        return if ("0" == bookIdText) getDefaultBookType() else bookIdText
    }

    fun finishIfSdcardMissing(): Boolean {
        val internalBook: Boolean
        // Books stored internally never trigger the sdcard check. Other books finish when
        // Util.toastSdcard reports a problem.
        if (getBook() != null) {
            internalBook = PATH.isInternalBook(getBook()!!.bookItem.mFile)
        } else {
            internalBook = false
        }
        if (!internalBook && Util.toastSdcard()) {
            finish()
            return true
        }
        return false
    }

    fun reportChapAdShowEvent(adId: String) {
        // Sends an ad show event only when a book item exists, and logs before and after sending
        // it.
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + getBook() + " adId: " + adId)
        if (getBook() != null) {
            if (getBook()!!.bookItem != null) {
                val bookId = "" + getBook()!!.bookItem.mBookID
                val bookName: String = getBook()!!.bookItem.mName
                val map: MutableMap<String, String> = ArrayMap()
                map["page_type"] = "reading"
                map["page_name"] = bookName
                map["page_key"] = bookId
                map["cli_res_type"] = "show"
                map["block_type"] = "ad"
                map["block_id"] = adId
                BEvent.showEvent(map, true, null)
                LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId)
            }
        }
    }

    fun isReaderFragment(): Boolean {
        return true
    }

    /**
     * Gesture handling in the base class is turned off.
     */
    override fun enableGesture(): Boolean {
        return false
    }

    override fun onLoadPageAdHtml(
        chapterIndex: Int,
        pageIndex: Int,
        pageRect: RectF,
        adRect: RectF,
        pos: Int,
        insertedAd: Boolean
    ): JNIHtmlItem? {
        // Page ad HTML is never supplied by this fragment.
        return null
    }

    override fun onLoadPagePatchHtml(
        chapterIndex: Int,
        pageIndex: Int,
        isChapterLastPage: Boolean,
        isNextFlip: Boolean
    ): JNIHtmlItem? {
        return null
    }

    override fun onNightChanged() {}

    /**
     * Lets the engine see each event before and after GestureDetector. A visible guide is
     * dismissed and the touch consumed instead.
     */
    inner class TouchGestureDetector(listener: GestureDetector.OnGestureListener?) :
        GestureDetector(activity, listener) {

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            if (event == null) {
                return false
            }
            if (guideUI != null) {
                if (guideUI!!.isShowing()) {
                    guideUI!!.dismiss()
                    return true
                }
            }
            val action = Util.getJNIMotionEventAction(event)
            val x = event.x.toInt()
            val y = event.y.toInt()
            // The translated coordinates add the book view's translation on each axis, so the
            // engine gets both raw and translated points.
            val translatedX = (x + getTranslation(getBookView(), true)).toInt()
            val translatedY = (y + getTranslation(getBookView(), false)).toInt()
            var handled = currentLayoutCore().onTouchEventBeforeGST(x, y, translatedX, translatedY, action)
            if (handled) {
                return true
            }
            try {
                handled = super.onTouchEvent(event)
            } catch (e: Exception) {
                LOG.e(e)
            }
            if (handled) {
                return true
            }
            // The engine's after-step runs only when neither the engine's before-step nor
            // GestureDetector handled the event.
            currentLayoutCore().onTouchEventAfterGST(x, y, translatedX, translatedY, action)
            return false
        }
    }

    inner class PageGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * The engine gets the fling first, and errors are logged as not handled. The default
         * listener sees only unhandled flings, and null events return false.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            var handled = false
            if (e1 != null && e2 != null) {
                try {
                    handled = currentLayoutCore()
                        .onFliping(e1.x.toInt(), e1.y.toInt(), e2.x.toInt(), e2.y.toInt(), velocityX, velocityY)
                } catch (e: Throwable) {
                    LOG.e(e)
                }
                if (handled) {
                    return true
                }
                return super.onFling(e1, e2, velocityX, velocityY)
            }
            return false
        }

        override fun onLongPress(e: MotionEvent?) {
            if (e == null) {
                return
            }
            // The default long press runs only when the engine does not take the press.
            if (!currentLayoutCore().onLongPress(e.x.toInt(), e.y.toInt())) {
                super.onLongPress(e)
            }
        }

        /**
         * The engine gets the scroll first, and errors are logged as not handled. The default
         * listener sees only unhandled scrolls.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            var handled = false
            if (e1 != null && e2 != null) {
                try {
                    handled = currentLayoutCore()
                        .onScroll(e1.x.toInt(), e1.y.toInt(), e2.x.toInt(), e2.y.toInt(), distanceX, distanceY)
                } catch (e: Throwable) {
                    LOG.e(e)
                }
                if (handled) {
                    return true
                }
                return super.onScroll(e1, e2, distanceX, distanceY)
            }
            return false
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (e == null) {
                return false
            }
            // The engine gets the tap first, and the default listener sees only taps it declines.
            if (currentLayoutCore().onSingleTap(e.x.toInt(), e.y.toInt())) {
                return true
            }
            return super.onSingleTapUp(e)
        }
    }

    /**
     * Sends keys to the engine after converting them to its codes.
     */
    inner class PageKeyListener : View.OnKeyListener {
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            val control = mControl
            val hasShowWindow = control != null && control.hasShowWindow()
            // Volume keys (24, 25) are left alone while a window is shown or the player is active for this book.
            if (!hasShowWindow && !PlayerStateHolder.isActive(getBookFilePath())
                || keyCode != 24 && keyCode != 25
            ) {
                val jniKeyEventCode = Util.getJNIKeyEventCode(event)
                val jniKeyEventAction = Util.getJNIKeyEventAction(event)
                return currentLayoutCore().onKey(jniKeyEventCode, jniKeyEventAction)
            }
            return false
        }
    }

    /**
     * Reports open failure code 2 through openFail and then finishes the activity.
     */
    inner class OpenCancelListener : APP.CancelListener {
        override fun onCancel(data: Any?) {
            openFail(2)
            activity!!.finish()
        }
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection, after the field has
     * been looked up once.
     */
    object ButtonBrightnessHelper {
        var brightnessField: Field? = null

        // The field is looked up by reflection on WindowManager.LayoutParams.
        fun initBrightnessField(): Boolean {
            // After the first success the cached field is reused. A failed lookup is logged and
            // returns false, so later calls try again.
            if (brightnessField != null) {
                return true
            }
            try {
                val cls = Class.forName("android.view.WindowManager\$LayoutParams")
                brightnessField = cls.getField("buttonBrightness")
                return true
            } catch (e: ClassNotFoundException) {
                LOG.e(e)
            } catch (e2: NoSuchFieldException) {
                LOG.e(e2)
            }
            return false
        }

        fun setButtonBrightness(layoutParams: WindowManager.LayoutParams?, brightness: Float) {
            // Does nothing until initBrightnessField has succeeded. Errors while setting the value
            // are logged and ignored.
            if (brightnessField == null) {
                return
            }
            try {
                brightnessField!!.setFloat(layoutParams, brightness)
            } catch (e: IllegalArgumentException) {
                LOG.e(e)
            } catch (e2: IllegalAccessException) {
                LOG.e(e2)
            }
        }
    }

}
