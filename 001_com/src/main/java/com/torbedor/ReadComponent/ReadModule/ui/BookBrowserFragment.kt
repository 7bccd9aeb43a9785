package com.torbedor.ReadComponent.ReadModule.ui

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

/**
 * 电子书浏览组件
 *
 */
class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageStateListener, JNIChapterGraphKeywordCallback, ChapterStateListener {

    companion object {
        @JvmField
        var sharedFlag = false
    }

    @JvmField
    var isPaused = false
    @JvmField
    var autoFlipEnabled = false
    @JvmField
    var adCallbackHelper: CloudProgressInfo? = null
    @JvmField
    var positionExtra: String? = null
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
    @JvmField
    var deferredTask: DelayedRefreshTask? = null
    @JvmField
    var needRefreshPage = false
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
    @JvmField
    var mSurfaceReady = false
    @JvmField
    var commonWindow: CommonWindow? = null
    @JvmField
    var mMenuShowing = false
    @JvmField
    var bookActivity: Activity_BookBrowser_TXT? = null
    @JvmField
    var downEvent: MotionEvent? = null
    @JvmField
    var upEvent: MotionEvent? = null
    @JvmField
    var ttsShelfChecked = false
    @JvmField
    var readWidget: IReadWidget? = null
    @JvmField
    var pageRect: RectF? = null
    @JvmField
    var guideUI: GuideUI? = null
    @JvmField
    val bookPresenter = BookBrowserPresenter(this)
    @JvmField
    var chapterIndex2 = -1
    @JvmField
    var chapterIndex3 = -1
    @JvmField
    val bookOpenState = ReadDataHolder()
    @JvmField
    var firstLoad = true
    @JvmField
    var chapterIndexReady = true
    @JvmField
    var mPageCount = 0

    inner class DelayedRefreshTask : Runnable {
        override fun run() {
            setInFullScreen(true)
        }
    }

    fun onKeywordText(tempSb: StringBuilder) {
        mPresenter.onChapterKeywords(tempSb.toString())
    }

    fun onFontEntryClick(view: View?) {
        mControl.dissmiss(900000004)
        // The font plugin opens 300 ms after the menu is dismissed.
        getHandler().postDelayed({ openFontPlugin() }, 300L)
    }

    fun onWebWindowEvent(view: WindowWebView?, type: Int, data: Any?) {
        if (type == 2) {
            // The result is posted to the UI thread because this callback may arrive on another
            // thread. Only event type 2 is handled.
            activity!!.runOnUiThread { showWindowResult(data) }
        }
    }

    fun openFontPlugin() {
        Plugin.startFont(activity, null, 18)
    }

    fun showWindowResult(data: Any?) {
        val window = commonWindow
        if (window != null) {
            // The data is cast to String. A non-String value throws here, while a null value fails
            // the non-null cast.
            window.showResult(true, data as String)
        }
    }

    fun refreshPageAfterThemeChange() {
        getLayoutCore().onRefreshPage(true)
        // The refresh flag is cleared only after the page is redrawn.
        needRefreshPage = false
        val bar: ReadMenu_Bar? = getReadMenuBar()
        if (bar != null) {
            bar.setReadTheme()
        }
    }

    fun openBookComments() {
        val map = ArrayMap<String, String>()
        map["pos"] = BID.MenuPosition.bookview_top_menu.ordinal.toString()
        map["bid"] = getBookController()!!.getBookItem().mBookID.toString()
        // The chapter index is reported 1-based, so the first chapter is reported as 1.
        map["cid"] = (getLayoutCore().getChapIndexCur() + 1).toString()
        BEvent.event("bkmu14", map)
        val chapterId = curChapterId
        val url = URL.URL_BOOK_BBS + getBookController()!!.getBookItem().mBookID + "&cid=" + chapterId + "&pk=client_readMenu"
        WebNavigator.openUrl(activity, url, false, false)
    }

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

    fun onSuperVipDialogResult(i1: Int, i2: Int, which: Int, result: Any?) {
        // Result 11 buys the book and reports a "buy" click. Result 12 reports a "cancel" click.
        // Any other result records nothing.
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
            // The two ints are combined with a bitwise AND, not a logical one. For example, 6 and
            // 3 passes 2 to buyBook.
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

    fun onTtsRewardCheck(runnable: Runnable?, bundle: Bundle?, args: Array<Any?>?) {
        if (bundle != null) {
            // When the reward flag is set, TTS starts only after the reward video reports success.
            // Otherwise TTS starts immediately. A null bundle does neither.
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

    fun onRewardVideoResult(runnable: Runnable?, bundle: Bundle?, args: Array<Any?>?) {
        // A missing success flag counts as failure, so TTS is not started.
        if (bundle != null && bundle.getBoolean("reward_video_success", false)) {
            startTts(runnable)
        }
    }

    fun initReading() {
        initReadConfig()
        initReadView()
    }

    fun showVipContinueBuyWindow(expireTime: Long, i1: Int, i2: Int) {
        val buy = WindowVipContinueBuy()
        // The expiry time is in seconds and is converted to milliseconds for Date. For example,
        // 1000 becomes 1000000 ms.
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

    private fun scheduleLongPress() {
        if (getHandler() == null) {
            return
        }
        if (deferredTask == null) {
            deferredTask = DelayedRefreshTask()
        }
        val handler = getHandler()
        val task = deferredTask
        // This runs after the system long-press timeout. The same task instance is reused, so
        // posting twice before it runs queues it twice.
        handler.postDelayed(task!!, ViewConfiguration.getLongPressTimeout().toLong())
    }

    fun runPendingAction() {
        handlePendingAction()
    }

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
        // Initialisation runs only while no controller exists. If a controller is already set, the
        // arguments are not read again and nothing is overwritten.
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
            setBookController(BookController.create(bookPath))
            if (getBookController() != null) {
                getBookController()!!.setOpenFlag(bookOpenFlag)
                // The book id is taken from the book item only when the arguments supplied none,
                // which is an empty string by default. Only in that case is the opening reported
                // to the record manager.
                if (getBookController()!!.getBookItem() != null && TextUtils.isEmpty(getBookId())) {
                    setBookId(getBookController()!!.getBookItem().mBookID.toString())
                    BookRecordManager.getInstance().onBookOpened(getBookController()!!.getBookItem().mBookID)
                }
            }
            // The jump only happens when all four conditions hold: a controller exists, the
            // chapter index is zero or more, the ignore flag is off, and the activity's one-shot
            // jump flag is set. The default argument of -1 skips the jump.
            if (getBookController() != null && chapterArg >= 0 && !ignoreChapter && Activity_BookBrowser_TXT.needJumpChapter) {
                val isExtraPosition: Boolean
                // When a position extra is present and the requested chapter is 0, the chapter
                // index is replaced by 100000 and the position is created with the extra flag set.
                // Any other chapter index is passed through with the flag cleared.
                if (positionExtra != null && chapterArg == 0) {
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
            // This flag is cleared on every first initialisation, whether or not a jump was
            // applied. A later fragment creation therefore does not reuse the same jump request.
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

    fun lockLandscape() {
        // Orientation 0 is landscape; -1 in restoreOrientation releases the lock to unspecified.
        bookActivity!!.setRequestedOrientation(0)
    }

    fun onSurfaceSizeChanged(width: Int, height: Int) {
        bookPresenter.updateLayoutState(false, false)
        // Work is done only when the size actually changes and both sides are positive. A repeated
        // callback with the same size, or with a zero size, triggers no reload. The presenter's
        // layout state is still updated on every call.
        if ((chapterIndex2 != width || chapterIndex3 != height) && width > 0 && height > 0) {
            mPresenter.resetLayout()
            bookPresenter.setPositionExtra(positionExtra)
            // The new size is stored before the reload, so a reentrant call with the same size
            // returns early.
            chapterIndex2 = width
            chapterIndex3 = height
            mPresenter.reloadBook()
            onViewSizeChanged()
            getLayoutCore().onSurfaceChange(width, height)
            mSurfaceReady = true
        }
    }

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

    fun showCommonWindow() {
        CommonWindowHub.getInstance().show(4, commonWindow)
    }

    fun closeNavigationBarDelayed() {
        SystemBarUtil.closeNavigationBar(activity)
    }

    fun closeReader() {
        finish()
    }

    fun reloadChapterPatch() {
        if (activity != null) {
            getLayoutCore().reloadChapterPatchItem(false)
        }
    }

    fun reloadFeeAndRun(runnable: Runnable?) {
        if (activity != null) {
            // Any exception from reloading the fee or the page is swallowed. In that case the
            // runnable is not run.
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
        // The incoming value is rewritten into a 1-based chapter number for the handler message.
        // With -2, the index array is null and the message carries the current chapter + 1. With
        // -1, the array holds the current 0-based index and the message carries that index + 1.
        // With n, the array holds n - 1 and the message carries n, so 5 reloads index 4.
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
        if (getHandler() != null) {
            val message = Message()
            message.what = 920038
            message.arg1 = arg1
            getHandler().sendMessage(message)
        }
    }

    private fun isTtsAddShelfPending(): Boolean {
        // Once this flag is set, the stored preference is no longer consulted.
        if (ttsShelfChecked) {
            return false
        }
        try {
            val string = SPHelperTemp.getInstance().getString("sp_tts_isaddshelf", null)
            if (TextUtils.isEmpty(string) || getBookController() == null) {
                return false
            }
            if (string != null) {
                // The stored value is expected to look like "<bookId>-<boolean>". It counts as
                // pending only when the id matches the current book and the second part does not
                // parse as true. A value with no "-" throws on parts[1]; the exception is caught,
                // logged, and the method returns false.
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

    val curChapterId: Int
        get() {
            // The id is returned 1-based. If the current catalog item is not a ChapterItem,
            // including when it is null, the result is -1.
            val item = getLayoutCore().getCatalogItemCur()
            return if (item is ChapterItem) {
                item.getId() + 1
            } else {
                -1
            }
        }

    val isFirstLoad: Boolean
        get() = firstLoad

    val isAdsDisabled: Boolean
        get() = !AdConfig.getInstance().isAdEnabled()

    val isSpecialBookType: Boolean
        get() {
            val controller = getBookController()
            var result = false
            if (controller != null) {
                if (getBookController()!!.getBookItem() != null) {
                    // Only book type 24 counts as special. A missing controller or book item gives
                    // false.
                    if (getBookController()!!.getBookItem().mType == 24) {
                        result = true
                    }
                }
            }
            return result
        }

    fun checkRefreshBottomPanel() {
        // The panel is refreshed only when the free-ad view is visible, the book key is not empty,
        // and the panel reports that it needs a refresh.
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

    override fun activeAdImageRect(rect: RectF?) {
        LOG.E("activeAdImageRect: ", "activeAdImageRect")
        // The rectangle is copied, so later changes to the caller's RectF do not move the stored
        // area.
        pageRect = if (rect != null) RectF(rect) else null
    }

    val curChapterName: String
        get() {
            val item = getLayoutCore().getCatalogItemCur()
            // A catalog item that is not a chapter yields an empty name.
            return if (item is ChapterItem) {
                item.getName()
            } else {
                ""
            }
        }
}
