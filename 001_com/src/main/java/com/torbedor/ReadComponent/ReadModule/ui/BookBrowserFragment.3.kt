package com.torbedor.ReadComponent.ReadModule.ui

import a6.ReadMenuListener
import c5.ChapterCacheManager
import c5.DownloadTaskManager
import ca.CloudProgressInfo
import com.vellelor.iReaderFree.R
import com.torbedor.iReader.JNI.core
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.IreaderApplication
import com.torbedor.iReader.app.SystemBarUtil
import com.torbedor.iReader.app.ui.SystemBarTintManager
import com.torbedor.iReader.coolcontent.ChapterFooterView
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.guide.GuideUtil
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.task.ReadDuration
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener
import com.torbedor.iReader.ui.window.ReadMenu_Bar
import d5.PackPurchaseUtil
import e5.PackDownloadManager
import f5.BookController
import android.content.BroadcastReceiver
import android.graphics.RectF
import android.support.v4.util.ArrayMap
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import g6.ChapterStateListener
import g6.PageStateListener
import h6.ReadDataHolder
import i6.PlayerStateHolder
import q5.ProgressHolder
import uc.ChapterCheckHelper
import vb.PageTouchHandler
import yd.StringUtil

class BookBrowserFragment : BaseFragment<BookBrowserPresenter?>(),
    GlobalObserver.EpubFontSwitchObserver,
    JNIEventCallback,
    JNITokenLoader,
    PageStateListener,
    JNIChapterGraphKeywordCallback,
    ChapterStateListener {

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
    var changed: Boolean = false
    @JvmField
    var bookFilePath: String? = null
    @JvmField
    var chapterFooter: ChapterFooterView? = null
    @JvmField
    var pageLoaded: Boolean = false
    @JvmField
    var paused: Boolean = false
    @JvmField
    var destroyed: Boolean = false
    @JvmField
    var flagR: Boolean = false
    @JvmField
    var scrollSpeed: Float = 0f
    @JvmField
    var startX: Float = 0f
    @JvmField
    var focused: Boolean = false
    @JvmField
    var firstPageFlag: Boolean = false
    @JvmField
    var menuOpened: Boolean = false
    @JvmField
    var refreshRunnable: DelayedRefreshTask? = null
    @JvmField
    var bookId: String? = null
    lateinit var layoutCore: LayoutCore
    @JvmField
    var firstRefresh: Boolean = false
    @JvmField
    var bookItem: BookController? = null
    @JvmField
    var isBookOpened: Boolean = false
    lateinit var bookPresenter: BookBrowserPresenter
    @JvmField
    var flagF: Boolean = false
    @JvmField
    var autoScroll: Boolean = false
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
    var downEvent: MotionEvent? = null
    @JvmField
    var upEvent: MotionEvent? = null
    @JvmField
    var lastUpEvent: MotionEvent? = null
    @JvmField
    var readMenuHelper: ReadMenuListener? = null
    @JvmField
    var retryCount: Int = 0
    @JvmField
    var keyListener: View.OnKeyListener? = null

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
    var rootLayout: FrameLayout? = null

    /**
     * 引导页
     */
    @JvmField
    var guideUI: GuideUI? = null
    @JvmField
    var bottomProgressBar: ProgressHolder? = null
    @JvmField
    val readPresenter = BookBrowserPresenter(this)
    @JvmField
    var chapterIndex = -1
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
     * Posted to switch the reader back into full screen.
     */
    inner class DelayedRefreshTask : Runnable {
        override fun run() {
            setInFullScreen(true)
        }
    }

    /**
     * Cancels the chapter download whose key arrives as data, then stops auto scroll and tells the
     * core the download did not finish.
     */
    inner class ChapterDownloadCancelListener : APP.OnCancelListener {
        override fun onCancel(data: Any?) {
            // The data must be a String download key, or the cast throws.
            DownloadTaskManager.getQueue().cancel(data as String)
            getCore().onStopAutoScroll()
            getCore().notifyDownLoadChapFinish(false)
        }
    }

    fun onBookIdChanged(bookId: String) {
        // mPresenter may be null before it is attached; the id change is dropped in that case.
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
        // With no book item, the fragment's hash code is used as the cache key, and "0" is used as
        // the pack book id.
        val bookItem = if (getBook() == null) null else getBook()!!.getBookItem()
        val bookPath = if (bookItem == null) hashCode().toString() else bookItem.mFile
        val bookId = PackPurchaseUtil.getPackDownloadPurchased(if (bookItem == null) "0" else "" + bookItem.mBookID)
        // Special book types download as whole packs keyed by purchased pack id, while other books
        // cache chapters keyed by file path.
        val hasCachePack = if (isSpecialBookType()) PackDownloadManager.getInstance().isDownloading(bookId) else ChapterCacheManager.getInstance().isDownloading(bookPath)
        // Returns true when a confirm dialog was shown, so the caller should not exit yet;
        // exitReading runs only from the dialog.
        if (hasCachePack) {
            APP.showDialog(
                getString(R.string.exit_reading),
                APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download,
                IDefaultFooterListener { event, data ->
                    when (event) {
                        // Event 1 and any unlisted event leave the download running and keep the
                        // reader open.
                        1 -> return@IDefaultFooterListener
                        // Event 12 cancels the running download before exiting, so no cache task
                        // outlives the reader.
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

    fun setBookFile(yikaFile: String?) {
        bookId = yikaFile
    }

    fun setLastTimeMs(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun postRefreshTask(code: Int, extra: Int, time: Long) {
        // Runs on the application's posting thread rather than the caller's.
        IreaderApplication.getInstance().post { showVipContinueBuy(time, this, code, extra) }
    }

    /**
     * 更新笔记入口
     */
    fun updateIdeaEntrance(mReadMenuBar: ReadMenu_Bar) {
        var supportWriteIdea = getCore().isCurtPageSupportWriteIdea()
        mReadMenuBar.setIdeaEntranceVisibility(if (supportWriteIdea) View.VISIBLE else View.INVISIBLE)
        // The guide is offered only on pages that allow ideas and for books with a positive book
        // id.
        if (supportWriteIdea && getBook() != null && getBook()!!.getBookItem() != null && getBook()!!.getBookItem().mBookID > 0) {
            // Posted so the check runs after layout; support is read again because the page may
            // have changed by then.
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
        if (!isEngineReady() || rewardVideoHelper == null) return
        if (paused) return
        if (isSpecialBookType() && !pageLoaded) return
        paused = true
        // The paused flag is set before the remaining checks, so the sync prompt is evaluated at
        // most once even when a later check returns early.
        if (getCore().isTempChapterPosition(rewardVideoHelper!!.mPosition)) {
            return
        }
        if (StringUtil.isEmpty(rewardVideoHelper!!.mPosition) || StringUtil.isEmpty(getCore().getPosition())) {
            return
        }
        if (getCore().isPositionInCurPage(rewardVideoHelper!!.mPosition)) {
            return
        }
        // Only prompts when the local position is strictly behind the cloud position; equal or
        // ahead returns without a dialog.
        if (core.comparePosition(getCore().getPosition(), rewardVideoHelper!!.mPosition) >= 0) {
            return
        }
        if (PlayerStateHolder.isPlaying(getBookFilePath()) || isFinishing()) {
            return
        }
        // Skips the prompt while another window owned by mControl is showing, so the sync dialog
        // never stacks over it.
        if (mControl == null || !mControl!!.hasShowWindow()) {
            if (rewardVideoHelper != null) {
                val templateResult = getString(if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) R.string.cloud_load_book_sys_night else R.string.cloud_load_book_sys)
                val today = if (Util.compareToday(rewardVideoHelper!!.mLastUpdateDate, System.currentTimeMillis())) {
                    getString(R.string.today)
                } else {
                    Util.getyyyy_MM_dd(rewardVideoHelper!!.mLastUpdateDate)
                }
                // Repeats the empty-position check from above; the dialog text needs a chapter
                // name resolved from this position.
                if (StringUtil.isEmpty(rewardVideoHelper!!.mPosition)) {
                    return
                }
                val chapName = getCore().getChapterNameByPosition(rewardVideoHelper!!.mPosition)
                val chaptName = if (StringUtil.isEmpty(chapName)) APP.getString(R.string.chap_name_none) else chapName

                // The template takes four arguments in order: day (today or yyyy-MM-dd), HH:mm
                // time, device name (with a placeholder when empty) and chapter name.
                val msg = String.format(templateResult, today, Util.getHH_mm(rewardVideoHelper!!.mLastUpdateDate), if (StringUtil.isEmpty(rewardVideoHelper!!.mDeviceName)) getString(R.string.device_none) else rewardVideoHelper!!.mDeviceName, chaptName)

                // The message is passed through Html.fromHtml, so the string templates may carry
                // markup such as night-mode colours.
                val mSpanned = Html.fromHtml(msg)
                activity!!.getAlertDialogController().setListenerResult(object : IDefaultFooterListener {
                    override fun onEvent(event: Int, data: Any?) {
                        // Event 1 returns before any cleanup, so the listener stays attached and
                        // the window is not dismissed.
                        if (1 == event) {
                            return
                        }
                        // Event 11 jumps to the delegate's position and marks progress as synced;
                        // it does so only when the engine is ready and a delegate exists.
                        if (11 == event) {
                            if (isEngineReady() && getReaderDelegate() != null) {
                                getCore().onGotoPosition(getReaderDelegate()!!.mPosition)
                                getBrowserPresenter().markProgressSynced(true)
                            }
                        }

                        // Every event except 1 reports the dialog as dismissed, closes window
                        // 900000003 and clears the listener.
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
        // Records a new size at most three times per fragment, and only when a book path is set
        // and the size actually changed; retryCount counts these changes.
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

    fun refreshSystemBar() {
        // Leaves window flags alone while the menu is open, so the menu's own bar state is kept.
        if (mControl.hasShowMenu()) {
            return
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // 2048 and 1024 are the window force-not-fullscreen and fullscreen flags; each branch
            // clears one and sets the other so they never both apply.
            getActivity().getWindow().clearFlags(2048)
            getActivity().getWindow().setFlags(1024, 1024)
            tintManager = SystemBarUtil.getReadColorSystemBar(getActivity())
        } else {
            getActivity().getWindow().clearFlags(1024)
            getActivity().getWindow().setFlags(2048, 2048)
            SystemBarUtil.setSystemBarNoFull(getActivity())
        }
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

    fun checkChapterBeforeRun(runnable: Runnable?) {
        val checkHelper = ChapterCheckHelper.getInstance()
        val bookKey = getBookKey()
        val book = getBook()
        // Throws if getBook() is null. When a check is needed, the runnable goes to the check
        // dialog instead of running at once.
        if (checkHelper.needCheck(bookKey, book!!.getChapter(getCore().getChapIndexCur()), getBookFilePath(), getCore())) {
            showChapterCheckDialog(runnable)
        } else if (runnable != null) {
            runnable.run()
        }
        // Resource release is always scheduled one second later, whichever branch ran.
        getHandler().postDelayed({ releaseResources() }, 1000L)
    }

    fun getPreChapIndex(): Int {
        return preChapIndex
    }

    fun getLastHeight(): Int {
        return lastHeight
    }

}
