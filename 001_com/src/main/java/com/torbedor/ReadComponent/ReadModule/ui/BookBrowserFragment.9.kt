package com.torbedor.ReadComponent.ReadModule.ui

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RectF
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.torbedor.iReader.JNI.parser.ChapterItem
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNIHtmlItem
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.Platform.Collection.behavior.BEvent
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.PATH
import com.torbedor.iReader.app.ui.SystemBarTintManager
import com.torbedor.iReader.chapFooterAd.ChapterFooterTextLinkView
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.module.idriver.ad.IAdView
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.BASE64
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.VIPBookToastView
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow
import listener.ChapterStateListener
import listener.PageStateListener
import readdata.ReadDataHolder
import player.PlayerStateHolder
import book.BookController
import loader.ChapterLoader
import chaptercheck.ChapterCheckHelper
import touch.PageTouchHandler
import download.DownloadTaskManager
import progress.ProgressHolder
import page.PageLayoutHelper
import page.PageExtension
import readmenu.ReadMenuController
import session.ReaderSession
import catalog.CatalogItem
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.ArrayList

class BookBrowserFragment : BaseFragment<BookBrowserPresenter>(), JNIEventCallback,
    JNITokenLoader, PageStateListener, JNIChapterGraphKeywordCallback,
    ChapterStateListener,
    GlobalObserver.EpubFontSwitchObserver {

    var menuShowing: Boolean = false

    var systemBarTint: SystemBarTintManager? = null

    var tintEnabled: Boolean = false

    var guideShown: Boolean = false

    var adView: IAdView? = null

    var readerSession: ReaderSession? = null

    var footerAdLink: ChapterFooterTextLinkView? = null

    var layoutDirty: Boolean = false

    var adLoaded: Boolean = false

    var adClosed: Boolean = false

    var catalogLoaded: Boolean = false

    var fullScreenTask: DelayedRefreshTask? = null

    var refreshPending: Boolean = false

    var bookKey: String? = null

    var chapterChanged: Boolean = false

    lateinit var layoutCore: LayoutCore

    var coreCreated: Boolean = false

    var mBook: BookController? = null

    lateinit var bookPresenter2: BookBrowserPresenter

    var deleteDialog: ChapterLoader<*, *, *>? = null

    var cancelOnFail: Boolean = false

    @JvmField
    var lastEventTime: Long = 0L

    var bookOpened: Boolean = false

    var firstPageShown: Boolean = false

    var pausedByUser: Boolean = false

    var openFailed: Boolean = false

    var commonWindow: CommonWindow? = null

    var fragmentDestroyed: Boolean = false

    var upEvent: MotionEvent? = null

    var autoScrolling: Boolean = false

    var hasBottomAd: Boolean = false

    @JvmField
    var bottomBar: LinearLayout? = null

    var pageRect: RectF? = null

    var vipToastView: VIPBookToastView? = null

    var guideUI: GuideUI? = null

    var bottomBar2: ProgressHolder? = null

    val bookPresenter: BookBrowserPresenter = BookBrowserPresenter(this)

    @JvmField
    val bookOpenState: ReadDataHolder = ReadDataHolder()

    @JvmField
    var bookType: String = ""

    var firstResume: Boolean = true

    var pageMargins: IntArray = intArrayOf(0, 0, 0, 0)

    /**
     * This is evaluated once, when the fragment instance is constructed.
     */
    @JvmField
    var autoCheck: Boolean = isAdsDisabled()

    var catalogPositions: List<Int> = ArrayList()

    lateinit var bookReceiver: BroadcastReceiver
        private set

    lateinit var gestureHandler: PageTouchHandler

    var chapterPos: Int = 0

    var fontScale: Int = 0

    lateinit var refreshRunnable: Runnable
        private set

    lateinit var menuController: ReadMenuController
        private set

    lateinit var pageLayoutHelper: PageLayoutHelper
        private set

    lateinit var pageExtension: PageExtension
        private set

    var scrollOffset: Int = 0

    val extraParams: ArrayMap<String, String> = ArrayMap()

    val pageRects: ArrayMap<String, RectF> = ArrayMap()

    fun hasNoBookId(): Boolean {
        return "0" == getEffectiveBookId()
    }

    // Runs refreshRunnable once after a short delay; further calls are ignored while it is pending.
    fun postRefresh() {
        // While refreshPending is set, calls return early, so a burst of requests yields a single
        // run. Nothing here clears the flag, so refreshRunnable has to reset it or later refreshes
        // never post.
        if (refreshPending) {
            return
        }
        refreshPending = true
        // The remove before postDelayed keeps at most one copy of refreshRunnable queued on the
        // handler.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 200L)
    }

    fun openFail(code: Int) {
        openFail(code, null)
    }

    fun getChapterNameAt(index: Int): String {
        var name = ""
        // The upper bound uses <= catalogCount, so index == catalogCount is passed to
        // getCatalogItemByPositon. A null or non-chapter item there leaves the result as the empty
        // string.
        if (index >= 0 && index <= currentLayoutCore().catalogCount) {
            val catalogItem = currentLayoutCore().getCatalogItemByPositon(index)
            if (catalogItem != null && catalogItem is ChapterItem) {
                name = catalogItem.name
            }
        }
        return name
    }

    /**
     * Each call drops the pending copy of the runnable and restarts the 200 ms wait, so only the
     * last of several quick calls runs.
     */
    fun repostDelayed(runnable: Runnable) {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 200L)
    }

    fun openFail(code: Int, message: String?) {
        openFail(code, message, "")
    }

    /**
     * This defaults to true and turns false only for a non-local book with a bookItem,
     * mBookOverStatus other than 1 and mBookID not 0. A missing book or bookItem also counts as
     * finished.
     */
    fun isBookFinished(): Boolean {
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

    fun registerBookReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.torbedor.iReader.free.FreeAdBroadCast")
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        filter.addAction("action_no_ad_gift")
        PluginRely.registerReceiverLocalBroadCast(bookReceiver, filter)
    }

    fun openFail(code: Int, message: String?, detailMsg: String) {
        // cancelOnFail picks the activity result code: 0 when set, 4 otherwise. The fail code and
        // message travel in the result Intent and are also kept in bookOpenState.
        val resultCode = if (cancelOnFail) 0 else 4
        val intent = Intent()
        intent.putExtra("OpenFailCode", code)
        intent.putExtra("OpenFailMessage", message)
        setResult(resultCode, intent)
        bookOpenState.failCode = code
        bookOpenState.failMessage = message
        // openFailed is set before the error UI is shown, so anything that checks it during
        // showOpenError already sees the failure.
        openFailed = true
        showOpenError(detailMsg)
    }

    // Strips the "JsonParam:" prefix and decodes the Base64 payload into a JSON object.
    fun parseJsonParam(base64String: String): JSONObject? {
        // The prefix is removed wherever it appears, and the trim drops every char <= ' ', which
        // covers spaces and control characters.
        val param = base64String.replace("JsonParam:", "").trim { it <= ' ' }
        if (!TextUtils.isEmpty(param)) {
            // A blank remainder or a null decode returns null. Text that decodes but is not valid
            // JSON is not caught here, so the parser's exception goes to the caller.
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
        // This guards a null handler so the call is harmless before the handler exists or after it
        // is gone.
        if (handler == null) {
            return
        }
        val task = fullScreenTask
        if (task != null) {
            handler.removeCallbacks(task)
        }
    }

    override fun setPresenter(browserPresenter: BookBrowserPresenter) {
        super.setPresenter(browserPresenter)
        setPresenter2(browserPresenter)
    }

    /**
     * A book id text of "0" is replaced by getDefaultBookType(). hasNoBookId() is therefore true
     * only when that replacement also yields "0".
     */
    fun getEffectiveBookId(): String? {
        val bookIdText = getBookIdText()
        return if ("0" == bookIdText) getDefaultBookType() else bookIdText
    }

    /**
     * A book counts as internal only when getBook() is non-null. With no book, the sd card check
     * still runs and can finish the fragment.
     */
    fun finishIfSdcardMissing(): Boolean {
        val internalBook: Boolean
        if (getBook() != null) {
            internalBook = PATH.isInternalBook(getBook()!!.bookItem.mFile)
        } else {
            internalBook = false
        }
        // This returns true after calling finish(), so callers should stop their own work when it
        // does.
        if (!internalBook && Util.toastSdcard()) {
            finish()
            return true
        }
        return false
    }

    fun reportChapAdShowEvent(adId: String) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + getBook() + " adId: " + adId)
        if (getBook() != null) {
            if (getBook()!!.bookItem != null) {
                // The id is concatenated onto "" to turn the numeric mBookID into the string the
                // event map needs.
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

    inner class DelayedRefreshTask : Runnable {
        override fun run() {
            this@BookBrowserFragment.setInFullScreen(true)
        }
    }

    inner class TouchGestureDetector(listener: GestureDetector.OnGestureListener?) :
        GestureDetector(activity, listener) {

        /**
         * Order matters here. A visible guide is dismissed and consumes the touch. Next the layout
         * core gets a first chance. Then the platform detector runs, and any exception it throws
         * is logged and treated as not handled. The core's after-pass runs only when nothing
         * before it handled the event.
         */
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
            // Both raw and translated coordinates go to the core. The translated pair adds the
            // book view's x or y translation.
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
            currentLayoutCore().onTouchEventAfterGST(x, y, translatedX, translatedY, action)
            return false
        }
    }

    inner class PageGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * The core sees flings first. If it throws, the throw is logged and the gesture falls
         * through to the default handling. Null start or end events return false.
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
            if (!currentLayoutCore().onLongPress(e.x.toInt(), e.y.toInt())) {
                super.onLongPress(e)
            }
        }

        /**
         * This uses the same fallback as onFling: the core handles the scroll first, and its
         * failures are logged and treated as unhandled.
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
            if (currentLayoutCore().onSingleTap(e.x.toInt(), e.y.toInt())) {
                return true
            }
            return super.onSingleTapUp(e)
        }
    }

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

    inner class OpenCancelListener : APP.CancelListener {
        override fun onCancel(data: Any?) {
            openFail(2)
            // activity!! throws if the fragment is already detached when the cancel arrives.
            activity!!.finish()
        }
    }

    inner class DownloadCancelListener : APP.CancelListener {
        override fun onCancel(data: Any?) {
            // data must be the String key of the download task. Any other type throws
            // ClassCastException.
            DownloadTaskManager.getInstance().cancel(data as String)
            currentLayoutCore().onStopAutoScroll()
            currentLayoutCore().notifyDownLoadChapFinish(false)
        }
    }

    object ButtonBrightnessHelper {
        var brightnessField: Field? = null

        // The field is looked up by reflection on WindowManager.LayoutParams.
        fun initBrightnessField(): Boolean {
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
            // This does nothing until initBrightnessField() has succeeded. Errors from the write
            // are logged, not thrown.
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

    interface CatalogCallback {
        fun onCatalogLoaded(listView: ListView?, list: ArrayList<CatalogItem?>?)

        fun onCatalogClosed()
    }

    object BundleKeys {
        const val BEFORE_CLOSE_KEY: String = "before_close"

        const val CALLBACK_KEY: String = "callback"

        const val DATA_KEY: String = "data"

        const val LOCATION_KEY: String = "location"
    }

    class ChapterKeywordCallback(fragment: BookBrowserFragment) : JNIChapterGraphKeywordCallback {
        /**
         * The fragment is held through a WeakReference so the native callback does not keep it
         * alive. After collection, loadChapterGraphKeyword returns null.
         */
        val reference: WeakReference<BookBrowserFragment> = WeakReference(fragment)

        override fun loadChapterGraphKeyword(chapterIndex: Int): List<String>? {
            val fragment = reference.get()
            return fragment?.loadChapterGraphKeyword(chapterIndex)
        }
    }

    companion object {
        var lastReadTime: Long = 0L

        var isHasFocus: Boolean = false

        /**
         * Null or empty input gives null. Each entry is trimmed first, and an entry that does not
         * parse becomes -1 at its position. For example, [" 3", "x", "7"] becomes [3, -1, 7].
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

        fun reportUpdateNoticeEvent(bookId: String?, bookName: String?, isShow: Boolean) {
            val event: EventMapData = EventMapData()
            event.page_type = "reading"
            event.page_name = bookName
            event.page_key = bookId
            event.cli_res_type = "update_notice"
            val ext = ArrayMap<String?, String?>()
            // The "type" extra reports "open" when the notice is shown and "close" when it is
            // dismissed.
            ext.put("type", if (isShow) "open" else "close")
            event.ext = ext
            Util.clickEvent(event)
        }
    }
}
