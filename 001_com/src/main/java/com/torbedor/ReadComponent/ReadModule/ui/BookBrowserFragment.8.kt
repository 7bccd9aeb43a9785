package com.torbedor.ReadComponent.ReadModule.ui

import android.content.Intent
import android.content.res.Configuration
import android.graphics.RectF
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import com.torbedor.iReader.DB.SPHelperTemp
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIAdItem
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNIHtmlItem
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.idea.ActionManager
import com.torbedor.iReader.idea.ActionObservable
import com.torbedor.iReader.module.idriver.ad.AdUtil
import com.torbedor.iReader.module.idriver.business.IReadWidget
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.task.ReadDuration
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView
import com.torbedor.iReader.ui.window.AbsWindow
import com.torbedor.iReader.ui.window.ReadMenu_Bar
import com.torbedor.iReader.ui.window.WindowMenu_Bar
import ag.ReaderState
import d6.StatManager
import ea.BookUtils
import f5.BookController
import f5.SerialEpubBook
import g6.ChapterStateListener
import g6.PageStateListener
import j5.ChapterSource.ChapterListener
import m7.GoldSentenceData
import p2.PayManager
import pe.ChapterKeyProvider
import pe.KeyHandler
import pe.WindowStack
import q5.ProgressHolder
import vb.PageTouchHandler
import xb.AccountManager
import za.TipManager

class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(),
    GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageStateListener,
    JNIChapterGraphKeywordCallback, ChapterStateListener {

    @JvmField
    var autoFlipEnabled = false

    @JvmField
    var chapterLoadPending = false

    @JvmField
    var recordEnabled = false

    @JvmField
    var isPaused = false

    @JvmField
    var pageArguments: Bundle? = null

    @JvmField
    var pendingRedraw = false

    @JvmField
    var pendingFlag = false

    @JvmField
    var secondaryMode = false

    @JvmField
    var pageTurnEnabled = false

    @JvmField
    var scrollSpeed = 0.0f

    @JvmField
    var mPageCount = 0

    @JvmField
    var fullscreen = false

    @JvmField
    var layoutCore: LayoutCore? = null

    @JvmField
    var autoScroll = false

    @JvmField
    var created = false

    @JvmField
    var coverFlag = false

    @JvmField
    var commonWindow: CommonWindow? = null

    @JvmField
    var readingActive = false

    @JvmField
    var webWindow: WindowWebView? = null

    @JvmField
    var browserActivity: Activity_BookBrowser_TXT? = null

    @JvmField
    var addShelfHandled = false

    @JvmField
    var readWidget: IReadWidget? = null

    @JvmField
    var pageIndex = 0

    @JvmField
    var keyListener: View.OnKeyListener? = null

    @JvmField
    var readDuration: ReadDuration? = null

    @JvmField
    var isLoading = false

    @JvmField
    var autoScrollFlag = false

    @JvmField
    var bookView: BookView? = null

    @JvmField
    var guideUI: GuideUI? = null

    @JvmField
    var bottomBar2: ProgressHolder? = null

    @JvmField
    val bookPresenter = BookBrowserPresenter(this)

    @JvmField
    var chapterIndex2 = -1

    @JvmField
    var chapterIndex3 = -1

    @JvmField
    var bookType = ""

    @JvmField
    var chapterIndexReady = true

    @JvmField
    var margins: IntArray = intArrayOf(0, 0, 0, 0)

    @JvmField
    val dipSixPixels: Int = Util.dipToPixel2(6)

    @JvmField
    var autoCheck: Boolean = isAdsDisabled()

    lateinit var catalogPositions: List<Int>

    lateinit var gestureHandler: PageTouchHandler

    @JvmField
    var pageStart: Int = 0

    @JvmField
    var lastLayoutIndex: Int = 0

    @JvmField
    val chapterKeyProvider = ChapterKeyProvider(this)

    @JvmField
    val keyHandler = KeyHandler(this)

    lateinit var actionReceiver: ActionObservable.ActionReceiver

    @JvmField
    var chapterPos = 0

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
        // Only the page-end ad slot is answered here; every other slot position gets no item from
        // this fragment.
        if (JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_PAGE_END.value != pos) {
            return null
        }
        // Outside simple read mode no page-end item is produced at all.
        if (!isSimpleReadMode()) {
            return null
        }
        // The item is built only for the very first page: chapter 0, page 0, with no catalog entry
        // (-1). Any other page returns null.
        if (catalogIndex == -1 && pageIndex == 0 && chapterIndex == 0) {
            val item = JNIAdItem()
            item.adType = pos
            // The first-page item leaves self-page forbidding off, so the engine may place it on
            // its own page.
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


    /**
     * Video and text selection are stopped before the layout is recomputed for the new window
     * size, then the widget and any visible dialog are told of the change.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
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

    /**
     * Progress is saved first, before auto-scroll is suspended and highlighting is cleared, so the
     * stored position is the one the reader last saw.
     */
    override fun onPause() {
        super.onPause()
        saveReadingProgress()
        isPaused = true
        bookPresenter.stopVideo()
        if (isEngineReady()) {
            getLayoutCore().onSuspendAutoScroll()
            getLayoutCore().exitHighlight()
        }
        mControl?.dissmiss(900000003)
        // Scroll state is reset to zero so a stale scroll offset is not carried over when the book
        // is resumed.
        if (getBook() != null) {
            getBook()!!.updateScrollState(0f, 0f)
        }
        unregisterTimeReceiver()
        // readDuration must be set before the fragment is paused; the non-null assertion throws
        // otherwise.
        readDuration!!.pause()
        val dialog = bookPresenter.getActiveDialog()
        if (dialog != null && dialog.isShowing) {
            bookPresenter.getActiveDialog()!!.onPauseDialog()
        }
        TipManager.getInstance().flush()
        readDuration!!.event(false)
        bookPresenter.onPauseBook()
        mPresenter?.updatePendantState(3, null)
        // The pause time is stored so a later launch can tell when the book was last closed.
        SPHelperTemp.getInstance().setLong("state_recover_close_book_time", System.currentTimeMillis())
        bookPresenter.setRecordingEnabled(false)
        readingActive = false
    }

    override fun onResume() {
        super.onResume()
        LOG.D("BookFragment", "onResume")
        if (!isFinishing) {
            // A gesture still active from before the pause is released so it cannot keep acting
            // after the return.
            if (gestureHandler.isActive) {
                gestureHandler.release()
            }
            StatManager.getInstance().onResume()
            bookPresenter.onResumeBook()
            // Page info is built from the arguments only once; later resumes reuse the same
            // bundle. The page key falls back to "none" when no book item is loaded.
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
            // When external storage is gone the fragment closes itself, and nothing after this
            // point runs on this resume.
            if (closeIfSdcardUnavailable()) {
                return
            }
            // The add-to-shelf action runs only when the menu window is showing, but the pending
            // state is marked handled either way, so it is never retried on a later resume.
            if (isTtsAddShelfPending()) {
                if (!(mControl == null || readMenuBar == null || !mControl!!.isShowing(900000000))) {
                    chapterIndexReady = false
                    readMenuBar!!.performAddShelf()
                }
                addShelfHandled = true
            }

            // A logged-in account that is no longer authorized closes the book and the screen,
            // then clears the session. The early return skips the rest of the resume work.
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

            // Auto-scroll resumes only if the engine exists and the menu window is not showing, so
            // an open menu keeps the page still.
            if (isEngineReady() && mControl != null && !mControl!!.isShowing(900000001)) {
                getLayoutCore().onResumeAutoScroll()
            }

            // A custom book id, when set, replaces the numeric book id when reading time is
            // recorded.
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
            // Reloading chapter patches is skipped while TTS or an ad is on screen. Any exception
            // from the reload is swallowed so resume can finish.
            if (!isTtsOrAdShowing()) {
                try {
                    getLayoutCore().reloadChapterPatchItem(false)
                    reloadChapterPatch()
                } catch (e: Exception) {
                }
            }
            if (bottomBar2 != null && isEngineReady()) {
                val chapterReady = bottomBar2!!.isReady()
                val tempChapterCur = getLayoutCore().isTempChapterCur()
                // The progress bar is refreshed with refresh disabled only when it is ready and
                // the current chapter is temporary.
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
            // Hiding the navigation bar is posted instead of run at once, and only if the window
            // is not showing and the activity and handler still exist.
            if (mControl != null && !mControl!!.isShowing(900000013) && activity != null && handler != null) {
                handler!!.post { hideNavigationBarDelayed(this) }
            }
        }
    }

    override fun onStart() {
        LOG.D("BookFragment", "onStart")
        super.onStart()
        // Any failure while building the book view or starting the book finishes the activity
        // instead of leaving a half-built reader.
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

    /**
     * Key handling goes in a fixed order: reader state 3 refuses every key, then the presenter,
     * web back-navigation, closing the common window, the presenter fallback, and finally the key
     * listener. The first handler that claims the key ends the chain.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val state = ReaderState.getInstance()
        val kid = state.kid
        if (kid == 3) {
            return false
        }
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
        // The search key opens the menu only when no other window is shown, and it still falls
        // through to the default handling.
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (!(mControl != null && mControl!!.hasShowWindow())) {
                mPresenter.showMenu()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val browserPresenter = bookPresenter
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

    /**
     * The fee page is built only for the current chapter unless autoCheck is set. It is also
     * skipped for non-special book types, while TTS or ads show, for serial books, unpatchable
     * chapters, blocked books, active subscribed VIPs, and effect mode 3.
     */
    override fun onLoadFeeHtml(chapterIndex: Int): JNIHtmlItem? {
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
        // This cast throws if a non-serial book is not a SerialEpubBook, so the isSerial check
        // above does not guard it.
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

    /**
     * Every branch passes the same switch value to the engine; the click event is reported even
     * when the engine is not ready.
     */
    override fun onEpubFontSwitchRefresh(isSwitchOn: Boolean) {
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
        // A missing book or book item reads as id 0 here, "0" in getBookIdText, null for the file
        // path and an empty name.
        return if (getBook() == null || getBook()!!.bookItem == null) 0 else getBook()!!.bookItem.mBookID
    }

    fun getChapterKeyProvider(): ChapterKeyProvider {
        return chapterKeyProvider
    }

    fun getBookIdText(): String {
        return if (getBook() == null || getBook()!!.bookItem == null) "0" else getBook()!!.bookItem.mBookID.toString()
    }

    fun getStartPage(): Int {
        return mPageCount
    }

    override fun isEngineReady(): Boolean {
        return layoutCore != null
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

    fun getBookFilePath(): String? {
        return if (getBook() == null || getBook()!!.bookItem == null) null else getBook()!!.bookItem.mFile
    }

    fun getChapterIndex(): Int {
        return chapterIndex2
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

    fun isLastCatalog(): Boolean {
        // This is true once the current chapter id reaches the catalog count. For example, with 10
        // catalog entries, id 10 is past the last one.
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

    fun isAtBookStart(): Boolean {
        // This is the book start only if there is no earlier chapter or page and the engine
        // reports no previous page, so a cover or patch page before page 0 still counts as not at
        // start.
        return getLayoutCore().getChapIndexCur() <= 0 && getLayoutCore().getPageIndexCur() <= 0 && !getLayoutCore().hasPrevPage()
    }

    fun setPendingCatalog(index: Int) {
        lastLayoutIndex = index
    }

    fun setPendingPage(index: Int) {
        chapterIndex3 = index
    }

    fun postChapterUpdate(chapterIndex: Int) {
        // Serial books and a missing book get no fee-page reload. Otherwise the reload is posted
        // so it runs after the current callback returns.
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

    /**
     * Launches from landscape ask the started screen to skip the exit animation.
     */
    override fun startActivity(intent: Intent) {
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
        // Reading time is marked inactive once another screen is started for a result.
        readDuration!!.event(false)
    }
}
