package com.torbedor.ReadComponent.ReadModule.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.vellelor.iReaderFree.R
import com.torbedor.iReader.DB.DBAdapter
import com.torbedor.iReader.JNI.core
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.Platform.Collection.behavior.BEvent
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.Device
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.PATH
import com.torbedor.iReader.app.SystemBarUtil
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.chapFooterAd.ChapFooterCPSAdData
import com.torbedor.iReader.chapFooterAd.ChapterFooterTextLinkView
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.module.idriver.business.IReadWidget
import com.torbedor.iReader.online.ui.ActivityFee
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.VIPBookToastView
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView
import com.torbedor.iReader.ui.window.AbsWindow
import com.torbedor.iReader.ui.window.WindowControl
import com.torbedor.iReader.ui.window.WindowReadMenu
import readstate.ChapterStateListener
import readstate.PageStateListener
import player.PlayerStateHolder
import stat.StatManager
import book.BookController
import loader.ChapterLoader
import chapter.ChapterCacheManager
import chapter.ChapterDownloadHelper
import router.FragmentRouter
import webwindow.LayoutHelper
import webwindow.ChapterKeyProvider
import webwindow.CommonWindowCallback
import webwindow.ReaderManager
import webwindow.WebViewCallback
import progress.ProgressHolder
import pay.PayConfigHolder
import graph.GraphConfig
import gift.StatHelper
import task.TaskScheduler
import java.io.File
import java.lang.ref.WeakReference

class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), GlobalObserver.EpubFontSwitchObserver,
    JNIEventCallback, JNITokenLoader, PageStateListener, JNIChapterGraphKeywordCallback,
    ChapterStateListener {

    private var isDraggingOrNothing: Boolean = false
    private val bookReceiver: BroadcastReceiver
    lateinit var engine: LayoutCore
    private var activity: Activity_BookBrowser_TXT? = null
    private val chapterKeyProvider: ChapterKeyProvider
    private val navigationCallback: CommonWindowCallback
    private val keyHandler: WebViewCallback
    private val layoutHelper: LayoutHelper
    private val bookPresenter = BookBrowserPresenter(this)
    private var bookContainer: FrameLayout? = null
    private var bookView: BookView? = null
    private var bookOpened: Boolean = false
    private var bookPath: String? = null
    private var bookPath2: String? = null
    private var progressHolder: ProgressHolder? = null
    private var pageArguments: Bundle? = null
    private var curPageReady: Boolean = false
    private var pageIndex: Int = 0
    private var isPaused: Boolean = false
    private var skipExitPrompt: Boolean = false
    private var flagEnabled: Boolean = false
    private var forceFinish: Boolean = false
    private var autoScroll: Boolean = false
    /**
     * The initial value is taken from isAdsDisabled() when the fragment is constructed.
     */
    private var autoCheck: Boolean = isAdsDisabled()
    private var backPressed: Boolean = false
    private var deleteDialogShown: Boolean = false
    private var readWidget: IReadWidget? = null
    private var toast: Toast? = null
    private var chapterIndex: Int = 0
    /**
     * -1 means no chapter index has been set yet.
     */
    private var currentChapterIndex: Int = -1
    private var menuOpened: Boolean = false
    private var scrollSpeed: Float = 0f
    private var mSurfaceReady: Boolean = false
    private var lastEventTime: Long = 0
    private var firstPageFlag: Boolean = false
    private var focused: Boolean = false
    private var touchStartY: Float = 0f
    private var keyListener: View.OnKeyListener? = null
    private val fontFileMap: ArrayMap<String, String> = ArrayMap()
    private var guideShown: Boolean = false
    private var mPageCount: Int = 0
    private var commonWindow: CommonWindow? = null
    private var webWindow: WindowWebView? = null
    private var guideUI: GuideUI? = null
    private var gestureDetector: GestureDetector? = null
    private var vipToast: VIPBookToastView? = null
    private var created: Boolean = false
    private var footerAdLink: ChapterFooterTextLinkView? = null
    private var orientationState: Int = 0
    private var pendingState: Int = 0
    private var lastLayoutIndex: Int = 0
    private var chapterLoader: ChapterLoader<*, *, *>? = null

    /**
     * Volume keys not handled by the rule below are translated into engine key codes and actions,
     * and the engine's result decides whether the key is consumed.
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

    class ChapterKeywordCallback(fragment: BookBrowserFragment) : JNIChapterGraphKeywordCallback {
        fun getFragmentRef(): WeakReference<BookBrowserFragment> {
            return fragmentRef
        }
        private val fragmentRef: WeakReference<BookBrowserFragment> = WeakReference(fragment)

        /**
         * Once the fragment has been collected, the weak reference yields null and so does the
         * keyword lookup. The engine callback therefore does not keep the fragment alive.
         */
        override fun loadChapterGraphKeyword(chapterIndex: Int): List<String>? {
            val fragment = fragmentRef.get()
            return if (fragment == null) null else fragment.loadChapterGraphKeyword(chapterIndex)
        }
    }

    @JvmOverloads
    fun openFeeActivity(feeIndex: Int, downChapter: Boolean = false) {
        var chapPathName: String
        var chapId: Int
        // A net type of -1 stops the method before any intent or URL is built, so nothing is
        // launched and no click event is reported.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error)
            return
        }
        val intent = Intent(getActivity(), ActivityFee::class.java)
        intent.putExtra("start_from", 1)
        val bookId: Int = requireLayoutCore().bookProperty.bookId
        val url: String
        if (!isSpecialBookType()) {
            chapId = core.getPositionChapIndex(requireLayoutCore().position) + 1
            val chapDir: String = PATH.getChapDir()
            // Without the chapter directory the file checks below cannot succeed, so the purchase
            // flow is dropped with a toast.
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
            // Worked example: if the read position is in chapter 4, chapId starts at 5. If chapter
            // 5 is missing, the loop stops there and the order URL carries cid=6. If no chapter is
            // missing, chapId ends equal to the chapter count.
            url = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (chapId + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + feeIndex
        } else {
            // This branch does not search for missing chapters. It orders from the chapter after
            // the current one, and downChapter only switches the pk value.
            chapId = getBook()!!.getCurrentChapterIndex() + 1
            this.isDraggingOrNothing = true
            val str = URL.URL_PACKORDER
            url = if (downChapter) {
                str + "&bid=" + bookId + "&cid=" + chapId + "&pk=client_downchapter&pca=ReadMenu&vBuy=" + feeIndex
            } else {
                str + "&bid=" + bookId + "&cid=" + chapId + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + feeIndex
            }
        }
        // The key provider is registered before the fee activity starts, so it is in place while
        // that screen runs.
        ReaderManager.getInstance().setChapterKeyProvider(chapterKeyProvider)
        intent.putExtra("feeUrl", url)
        // The fee screen's result comes back through the fragment's activity-result path under
        // request code 4096.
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
        // While the stat manager runs, progress is updated and then reported with the last layout
        // index. Otherwise it is only flagged to start automatically.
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

    open fun setLayoutCore(layoutCore: LayoutCore) {
        this.engine = layoutCore
    }

    fun setBookPath2(bookPath: String?) {
        this.bookPath2 = bookPath
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (getBook() == null) {
            return super.dispatchKeyEvent(event)
        }
        // Any key press keeps the screen awake, whether or not the key is consumed later.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity!!.restScreenOn()
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.backPressed = true
            val mControl: WindowControl? = mControl
            // Back is intercepted only when window 900000000 is showing, the read menu is allowed
            // and its bottom layout is visible. The window is dismissed first, and the finish is
            // posted 100 ms later instead of running inside this key dispatch.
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
        // While the guide is showing, Back dismisses it and every other key is consumed, so no key
        // reaches the window control or the default dispatch.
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
        // Open windows get the key before the default fragment handling and only after the
        // read-menu and guide checks above.
        val mControl2: WindowControl? = mControl
        if (mControl2 != null && mControl2.dispathKey(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Actions 0 to 3 are MotionEvent down, up, move and cancel. Note that scrollSpeed stores
        // the down Y and touchStartY stores the down X.
        when (ev.getAction()) {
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
            2 -> {
                // Worked example: a move of 3 px in X and 4 px in Y has distance 5. If that
                // exceeds mPageCount, the scheduled refresh is cancelled and focused is set.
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
        // A pending message 8000 at finger-up is removed and handled right away as a tap. The
        // pending check keeps it from firing a second time later.
        if (ev.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler()!!.hasMessages(8000)) {
            getHandler()!!.removeMessages(8000)
            bookPresenter.handleTapUp(true, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getPageArguments(): Bundle? {
        return this.pageArguments
    }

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
        // Without a fragment view no context is available for the link view, so callers get null.
        if (getView() == null) {
            return null
        } else if (footerAdLink != null) {
            // A view can have only one parent. The cached link view is reused only while it is
            // detached; otherwise a fresh one replaces it in the field.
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
        // With no book loaded there is nothing to save, so the host activity is finished directly.
        if (getBook() == null && getActivity() != null) {
            getActivity().finish()
            return
        }
        try {
            // The dialogs below are tried in order: exit dialog, cache download dialog, then
            // add-to-shelf. The first one shown returns and leaves the fragment open.
            if (!isEngineReady() || requireLayoutCore().isBookOpened() || forceFinish) {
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
                val temporaryBook = this.autoScroll && getBook() != null && getBook()!!.isTemporaryBook()
                val book = if (getBook() == null) null else getBook()!!.getBookItem()
                // Without a book item, the fragment's hash code serves as the cache key, so the
                // cache lookup still has a key to use.
                val cacheKey = if (book == null) hashCode().toString() else book.mFile
                val cached = ChapterCacheManager.getInstance().contains(cacheKey)
                // A temporary book not on the shelf either stops a running chapter download,
                // deletes its database record, or offers to add it to the shelf. The offer is made
                // only if the book was opened without a path or reached page 3 or beyond.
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
                // When a return is pending, or the book has a path and fewer than 3 pages were
                // read, resources are released here and finishReading is skipped.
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

    fun createVipToast() {
        this.vipToast = VIPBookToastView(getActivity())
        // The toast is 226 by 40 dp, and gravity 1 is horizontal centering. It is added hidden and
        // must be shown explicitly.
        val params = FrameLayout.LayoutParams(Util.dipToPixel(getActivity(), 226), Util.dipToPixel(getActivity(), 40))
        params.gravity = 1
        vipToast!!.setLayoutParams(params)
        vipToast!!.setVisibility(View.GONE)
        // bookContainer must already be set, or this call throws.
        bookContainer!!.addView(vipToast)
    }

    fun stopAutoScrollIfNeeded() {
        // Stopping is skipped unless the engine reports auto-scrolling in progress.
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
        // The navigation bar is hidden only when no overlay is on screen.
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
        // skipExitPrompt suppresses the chapter-footer step on exit, even when one is needed.
        return !this.skipExitPrompt && isChapterFooterNeeded()
    }

    fun setCurPageReady(curPageReady: Boolean) {
        this.curPageReady = curPageReady
    }

    fun setToast(toast: Toast?) {
        this.toast = toast
    }

    override fun handleMessage(msg: Message): Boolean {
        // The presenter sees each message first, and the base handler gets only the messages it
        // declines.
        return if (mPresenter!!.handleMessage(msg)) true else super.handleMessage(msg)
    }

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
        // url must be non-null here; a null value throws before the window is added to the
        // activity.
        webWindow?.loadUrl(url!!)
        ReaderManager.getInstance().setLayoutHelper(this.layoutHelper)
        // -1 is MATCH_PARENT for both dimensions. The window is added hidden and registered with
        // ReaderManager under id 4.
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
}
