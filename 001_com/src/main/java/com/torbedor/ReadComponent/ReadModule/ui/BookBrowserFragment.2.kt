package com.torbedor.ReadComponent.ReadModule.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import android.support.v4.util.ArrayMap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import ca.CloudProgressInfo
import com.vellelor.iReaderFree.R
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.PATH
import com.torbedor.iReader.app.SystemBarUtil
import com.torbedor.iReader.app.ui.ActivityBase
import com.torbedor.iReader.app.ui.IMenu
import com.torbedor.iReader.app.ui.SystemBarTintManager
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment
import com.torbedor.iReader.free.FreeControl
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.guide.GuideUtil
import com.torbedor.iReader.idea.ActionObservable
import com.torbedor.iReader.module.idriver.ad.IAdView
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.VIPBookToastView
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener
import com.torbedor.iReader.ui.window.ReadMenu_Bar
import com.torbedor.iReader.ui.window.WindowReadType
import ea.BookCheckUtil
import f5.BookController
import f5.Book_SerialEPUB
import g6.ChapterStateListener
import g6.PageStateListener
import g8.ScreenUtil
import h6.ColorUtil
import i6.PlayerStateHolder
import java.io.File
import java.io.FileFilter
import java.util.concurrent.CountDownLatch
import l7.SPHelper
import me.BottomPanel
import p2.ReadModeManager
import q5.ProgressHolder
import r5.PopupState
import s5.BookFileInfo
import s8.DeviceUtil
import ub.ChapterLoader
import uc.ChapterCheckHelper
import xa.CatalogItem
import yd.StatusBarHelper
import yd.StringUtil

class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageStateListener,
    JNIChapterGraphKeywordCallback, ChapterStateListener {

    companion object {
        @JvmField
        var lastReadTime = -1L
        const val DICT_DIR_NAME = "dict"
        const val DICT_FILE_NAME = "dict.utf8.xdb"
    }

    @JvmField
    var curBookPath: String? = null
    @JvmField
    val fontFileMap = ArrayMap<String, String>()
    @JvmField
    var mBookId: String? = null
    @JvmField
    var currentChapterIndex = -1
    @JvmField
    var lastChapterIndex = 0
    @JvmField
    var chapterIndexReady = true
    @JvmField
    var changed = false
    @JvmField
    var canScroll = false
    @JvmField
    var tts = false

    val mPageRectMap: ArrayMap<String, RectF>
    var catalogPositions: List<Int>
    var curBookType2: String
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
    @JvmField
    var forceShowStatus = false
    @JvmField
    val bookPresenter = BookBrowserPresenter(this)

    @JvmField
    var deleteDialogShown = false
    @JvmField
    var adCallbackHelper: CloudProgressInfo? = null
    @JvmField
    var adId: String? = null
    @JvmField
    var adShowing = false
    @JvmField
    var dragging = false
    @JvmField
    var downEvent: MotionEvent? = null
    @JvmField
    var upEvent: MotionEvent? = null
    @JvmField
    var lastEventTime: Long = 0
    @JvmField
    var chapterLatch: CountDownLatch? = null
    override lateinit var mCore: LayoutCore
    override lateinit var bookBrowserPresenter: BookBrowserPresenter
    @JvmField
    var bookPath2: String? = null
    @JvmField
    var pageRect: RectF? = null
    @JvmField
    var guideUI: GuideUI? = null

    @JvmField
    var autoFlipEnabled = false
    @JvmField
    var activeDialog: ChapterLoader<*, *, *>? = null
    @JvmField
    var receiver: BroadcastReceiver? = null
    @JvmField
    var firstPageFlag = false
    @JvmField
    var secondaryMode = false
    @JvmField
    var mSkipRefresh = false
    @JvmField
    var rootLayout: FrameLayout? = null
    @JvmField
    var bottomBar2: ProgressHolder? = null
    @JvmField
    var bottomPanel: BottomPanel? = null
    @JvmField
    var mSurfaceReady = false
    @JvmField
    var textSelected = false
    @JvmField
    var paused = false
    @JvmField
    var windowPending = false
    @JvmField
    var menuOpened = false
    val actionReceiver: ActionObservable.ActionReceiver
    @JvmField
    val guideShown: Boolean
    @JvmField
    var firstLoad = true
    /**
     * Computed once when the fragment is constructed; it does not follow later ad-state changes.
     */
    @JvmField
    var autoCheck = isAdsDisabled()
    @JvmField
    var systemBarTint: SystemBarTintManager? = null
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
     * Returns 0 when no book is loaded, the same as the first chapter.
     */
    val currentPage: Int
        get() = if (getBook() != null) getBook()!!.getCurrentChapterIndex() else 0

    fun isInitialized(): Boolean {
        return chapterIndexReady
    }

    /**
     * The result has four outcomes. Free mode gives the free variant. A non-free-channel book with
     * key "0" gives the local-book type, and one with an empty key gives "". Every other case
     * keeps the default value.
     */
    val chapterEndType: String
        get() {
            var str = "VIDEO_CHAPTEREND"
            if (FreeControl.getInstance().isCurrentFreeMode()) {
                str = "VIDEO_CHAPTEREND_FREE"
            } else if (!isFreeChannelBook()) {
                // Free-channel books outside free mode skip this branch and keep
                // "VIDEO_CHAPTEREND".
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
     * This only acts while an mControl window is shown. When the system bar is configured hidden,
     * it is forced on for the menu. Outside multi-window the fixed menu header height is used as
     * padding; inside multi-window the padding follows the real status bar.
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

    interface CatalogCallback {
        fun onCatalogLoaded(listView: ListView?, catalogs: ArrayList<CatalogItem>?)

        fun onCatalogClosed()
    }

    fun isLandscapeMode(): Boolean {
        return autoFlipEnabled
    }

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
     * The key joins both numbers with '#': getRectKey(3, 12) gives "3#12". Callers have to pass
     * the same pair for a lookup to match.
     */
    fun getRectKey(first: Int, second: Int): String {
        return "$first#$second"
    }

    fun setDragging(isDragging: Boolean) {
        this.dragging = isDragging
    }

    fun refreshSystemBar() {
        if (systemBarTint != null) {
            systemBarTint!!.setStatusBarTintColor(ColorUtil.getStatusBarColor())
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // In multi-window mode the bar is disabled only when StatusBarHelper asks for the
            // status bar to be hidden.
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
     * Returns false when mControl is null. The four ids are the window ids checked through
     * mControl.isShowing; PopupState covers the remaining popups.
     */
    fun isNoOverlayShowing(): Boolean {
        return mControl != null && !mControl.isShowing(900000001)
                && !mControl.isShowing(900000000) && !mControl.isShowing(800000000)
                && !mControl.isShowing(900000004) && !PopupState.isShowing()
    }

    /**
     * Id 900000000 is one of the overlays that isNoOverlayShowing also rules out.
     */
    fun isSettingsShowing(): Boolean {
        return mControl != null && mControl.isShowing(900000000)
    }

    /**
     * When autoCheck is false, the effect is allowed only for the chapter currently displayed.
     * When it is true, any chapter may qualify. Every later check must also pass, and
     * mBookEffectMode 3 always disables it.
     */
    fun canShowBookEffect(chapter: Int): Boolean {
        if (!autoCheck) {
            if (getBook()!!.getCurrentChapterIndex() != chapter) {
                return false
            }
        }
        if (!isSpecialBookType()) {
            return false
        }
        if (isTtsOrAdShowing()) {
            return false
        }
        if (getBook()!!.isLocked()) {
            return false
        }
        // The cast assumes that isSpecialBookType() above guarantees a Book_SerialEPUB; any other
        // book type throws here.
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
     * Saves the read info before the offset is reset to (0, 0), so the position saved is the one
     * before the reset.
     */
    fun resetReadPosition() {
        if (getBook() != null) {
            saveReadMoreInfo()
            getBook()!!.setOffset(0.0f, 0.0f)
        }
    }

    fun updateStatusBarLightMode() {
        // Light status-bar icons are requested only when the theme is not "theme_bg_yejian7" and
        // the system bar is configured hidden; every other combination gets dark mode off.
        if ("theme_bg_yejian7" != ConfigMgr.getInstance().getReadConfig().mUseTheme
            && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
        ) {
            coverFragmentManager.setStatusLightMode(this, true)
        } else {
            coverFragmentManager.setStatusLightMode(this, false)
        }
    }

    fun setupScreenMenu(win: WindowReadType) {
        // The button shows the horizontal-screen state while in portrait, and also whenever the
        // free-mode ad is visible; in that case the disabled icon is used.
        val landscape = browserActivity!!.isScreenPortrait || isFreeAdVisible()
        win.setAdjustScreenStatus(
            landscape,
            if (isFreeAdVisible()) R.drawable.menu_screen_icon_h_disable else R.drawable.menu_screen_icon_h,
            APP.getString(if (landscape) R.string.dialog_menu_read_screen_H else R.string.dialog_menu_read_screen_V)
        )
        win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode)
    }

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
     * A token expiry time of -1 marks the current chapter's token as expired. When the engine is
     * not ready, this always returns false.
     */
    fun isTokenExpired(): Boolean {
        return isEngineReady() && mCore.getTokenExpireTime(mCore.getChapIndexCur()) == -1L
    }

    fun isFreeAdVisible(): Boolean {
        // This needs free mode with ads enabled, plus either a non-empty book key or a local book
        // path that ChapterCheckHelper accepts after parsing.
        return FreeControl.getInstance().isFreeModeAndShowAd() && (!isEmptyBookKey() || ChapterCheckHelper.isValid(
            PlayerStateHolder.parse(
                getBookFilePath()
            )
        ))
    }

    /**
     * Same rule as isTokenExpired, applied to any chapter index.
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
     * Reads the platform "status_bar_height" dimension. Returns 0 when the resource id is not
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
        // This guards against a second prompt within the same fragment instance; the stored flag
        // covers later sessions.
        if (deleteDialogShown) {
            return
        }
        // The per-book flag works inverted: the dialog shows only while
        // "chapter_content_delete_dialog" plus the book id is stored as true. Both confirming and
        // a checked cancel remove the key, which reads back as false and suppresses later prompts.
        if (!SPHelper.getInstance().getBoolean("chapter_content_delete_dialog" + getBookId2(), false)) {
            return
        }
        if (activity != null && activity is ActivityBase && getBook() is Book_SerialEPUB) {
            if (!(getBook() as Book_SerialEPUB).isLocked()) {
                // The flag is set before the dialog is built, so a failure while inflating still
                // blocks a retry in this session.
                deleteDialogShown = true
                val alertDialogController: AlertDialogController = (activity as ActivityBase).alertDialogController
                val group = View.inflate(activity, R.layout.delete_content_check, null) as ViewGroup
                Util.applyAlertDialogCenterMargin(group)
                (group.findViewById<View>(R.id.delete_content_show) as TextView).setText(R.string.read_chap_error_delete_content)
                val checkBox = group.findViewById<View>(R.id.delete_source_checkbox) as CheckBox
                checkBox.setOnClickListener { view -> onUnshowCheckedClick(checkBox, this, view) }
                group.findViewById<View>(R.id.checkbox_container)
                    .setOnClickListener { view -> onUnshowToggleClick(checkBox, this, view) }
                // Event 1 is ignored and leaves the preference in place, so the dialog can be
                // asked again when this book is next opened. Event 11 is the confirm button; any
                // other event counts as cancel.
                alertDialogController.setListenerResult(object : IDefaultFooterListener {
                    override fun onEvent(eventType: Int, params: Any?) {
                        if (eventType == 1) {
                            return
                        }
                        if (eventType == 11) {
                            finish()
                            val file = File(PATH.getSerializedEpubBookDir(getBookId2()))
                            if (file.isDirectory) {
                                // Only plain files directly inside the book directory are deleted;
                                // subdirectories and their contents stay. If listing fails, the
                                // returned array is null and the loop throws.
                                val files: Array<File> = file.listFiles(object : FileFilter {
                                    override fun accept(pathname: File): Boolean {
                                        return pathname.isFile
                                    }
                                })
                                for (child in files) {
                                    child.delete()
                                    // This tests the directory itself, which was just found to be
                                    // a directory, so the directory is not removed here.
                                    if (file.isFile && file.exists()) {
                                        file.delete()
                                    }
                                }
                            }
                            SPHelper.getInstance().remove("chapter_content_delete_dialog" + getBookId2())
                            reportDialogClick("confirm")
                        } else {
                            // On cancel the preference is cleared only when the checkbox is
                            // ticked, which stops future prompts for this book; an unticked cancel
                            // keeps asking.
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
        // The guide is shown only while GuideUtil reports that "guideOld19" still needs showing;
        // the GuideUI instance is created lazily and reused.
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
     * Does a linear scan over all layouts. The first entry whose filePath equals the file is
     * returned, or null when none matches.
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

    /**
     * The caller's array is kept as given, not copied.
     */
    fun setDiffScreenPadding(diffScreenPaddingArray: IntArray) {
        screenPadding = diffScreenPaddingArray
    }

    val bannerAd: IAdView?
        get() = adView

    /**
     * A cancel reports open failure code 2 and then closes the hosting activity.
     */
    inner class CancelFinishListener : APP.OnCancelListener {
        override fun onCancel(obj: Any?) {
            notifyOpenFailureCode(2)
            activity.finish()
        }
    }

}
