/*
 * Coordinates the reading screen for BookBrowserFragment. It builds seven presenter/view pairs
 * (mark, engine, tool, JNI view, book menu, idea and fee), implements all of their interfaces by
 * forwarding each call to the matching object, and passes every lifecycle callback to the
 * presenters in presenterList. It also runs the reader's extra overlays: a corner message driven
 * by an ad bean and a read-task list, a coin countdown attached after a one-minute free-mode
 * timer, a sliding hot animation on chapters flagged by ChapterIdLoader, and a cool-content alert
 * after rapid page turns. Chapter fee state lives in the shared readOrderMap, which
 * getChapterFeeStatus, isBalanceEnough, loadPreReadContent and reloadChapterFee read and fill.
 * Network loaders are created on first use and report through listeners that write presenter
 * fields, usually posting UI work to the application handler; onCreate registers the account
 * callback and broadcast receiver that onDestroy removes.
 */
package com.torbedor.ReadComponent.ReadModule.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import asset.ChapterAssets
import asset.ReadMenuHolder
import audio.ChapterListLoader
import bean.AdResult
import bean.CommonBean
import bean.ReadTaskBean
import bean.TouFangResult
import book.BookController
import cache.ReadCache
import chapter.ChapterIdLoader
import coin.CoinSwitch
import com.vellelor.iReaderFree.R
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.torbedor.ReadComponent.CommonLayer.Download.serializedEpub.bean.ReadOrder
import com.torbedor.iReader.DB.SPHelperTemp
import com.torbedor.iReader.JNI.controler.MainView
import com.torbedor.iReader.JNI.controler.PageView
import com.torbedor.iReader.JNI.runtime.BookHighLight
import com.torbedor.iReader.JNI.runtime.HighLighter
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIAdItem
import com.torbedor.iReader.JNI.ui.JNIAdItemCallback
import com.torbedor.iReader.JNI.ui.JNIHtmlItem
import com.torbedor.iReader.JNI.ui.JNIMessageStrs
import com.torbedor.iReader.Platform.Collection.behavior.BEvent
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.account.IAccountChangeCallback
import com.torbedor.iReader.app.APP
import com.torbedor.iReader.app.Device
import com.torbedor.iReader.app.IreaderApplication
import com.torbedor.iReader.app.SystemBarUtil
import com.torbedor.iReader.app.URL
import com.torbedor.iReader.coolcontent.CoolContentAlertView
import com.torbedor.iReader.free.FreeControl
import com.torbedor.iReader.idea.ActionManager
import com.torbedor.iReader.idea.ActionObservable
import com.torbedor.iReader.module.idriver.BackCallable
import com.torbedor.iReader.module.idriver.Callback
import com.torbedor.iReader.module.idriver.ad.AdIdSpec
import com.torbedor.iReader.module.idriver.ad.IAdPosManager
import com.torbedor.iReader.module.idriver.ad.IAdView
import com.torbedor.iReader.module.idriver.ad.IPluginView
import com.torbedor.iReader.module.proxy.AdProxy
import com.torbedor.iReader.module.proxy.BookBrowserProxy
import com.torbedor.iReader.module.proxy.ProxyFactory
import com.torbedor.iReader.online.ui.ActivityFee
import com.torbedor.iReader.plugin.PluginManager
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.read.Book.BookItem
import com.torbedor.iReader.read.Config.ConfigChanger
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.read.Core.Class.TwoPointF
import com.torbedor.iReader.read.Search.Searcher
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout
import com.torbedor.iReader.ui.window.AbsWindow
import com.torbedor.iReader.ui.window.ListenerMenuBar
import com.torbedor.iReader.ui.window.ReadMenu_Bar
import com.torbedor.iReader.ui.window.WindowBase
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme
import com.torbedor.iReader.ui.window.WindowPayCloseBackConfirm
import com.torbedor.iReader.ui.window.WindowReadFlipMode
import com.torbedor.iReader.ui.window.WindowReadFontList
import com.torbedor.iReader.ui.window.WindowReadHighlight
import com.torbedor.iReader.ui.window.WindowReadTask
import com.torbedor.iReader.voice.entity.ChapterBean
import core.EnginePresenter
import core.EnginePresenterImpl
import core.EngineView
import core.EngineViewImpl
import core.JniViewPresenter
import core.JniViewPresenterImpl
import core.JniViewView
import core.MarkPresenter
import core.MarkPresenterImpl
import core.MarkView
import fee.FeePresenter
import fee.FeePresenterImpl
import fee.FeeView
import fee.FeeViewImpl
import free.LimitFreeManager
import helper.ReadDialogHelper
import idea.IdeaPresenter
import idea.IdeaPresenterImpl
import idea.IdeaView
import idea.IdeaViewImpl
import ideadata.IdeaItem
import ideaui.IdeaDialog
import ideaui.IdeaPanel
import jniview.JniViewViewImpl
import lifecycle.BookBrowserContract
import lifecycle.LifecyclePresenter
import lifecycle.LifecycleView
import loader.CommonLoader
import loader.FeeLoader
import loader.PendantBean
import loader.PendantLoader
import loader.ReadTaskLoader
import loader.TouFangLoader
import loader.VipInfo
import loader.VipLoader
import mark.MarkViewImpl
import menu.BookMenuPresenter
import menu.BookMenuPresenterImpl
import menu.BookMenuView
import menu.BookMenuViewImpl
import net.NetChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pay.PayState
import popup.PopupManager
import preload.PreloadSwitch
import purchase.PurchaseHelper
import reader.ReadManager
import readtime.ReadTimeManager
import refresh.RefreshNotifier
import report.PayCloseReport
import sign.UrlSigner
import stat.StatItem
import stat.StatManager
import storage.KeyValueStore
import summary.Summary
import tool.ToolPresenter
import tool.ToolPresenterImpl
import tool.ToolView
import tool.ToolViewImpl
import toufang.TouFangManager
import tts.TtsHelper
import tts.TtsMarkHelper
import java.util.Timer
import java.util.TimerTask

/**
 * Each default argument builds a view over the presenter declared just before it, and any of them
 * can be injected instead. The class then implements every one of the fourteen interfaces itself
 * and routes each member to one of these objects or to the fragment.
 */
class BookBrowserPresenter(
    private val bookBrowserFragment: BookBrowserFragment,
    private val markPresenter: MarkPresenter = MarkPresenterImpl(bookBrowserFragment),
    private val markView: MarkView = MarkViewImpl(bookBrowserFragment, markPresenter),
    private val enginePresenter: EnginePresenter = EnginePresenterImpl(bookBrowserFragment),
    private val engineView: EngineView = EngineViewImpl(bookBrowserFragment, enginePresenter),
    private val toolPresenter: ToolPresenter = ToolPresenterImpl(bookBrowserFragment),
    private val toolView: ToolView = ToolViewImpl(bookBrowserFragment, toolPresenter),
    private val jniViewPresenter: JniViewPresenter = JniViewPresenterImpl(bookBrowserFragment),
    private val jniViewView: JniViewView = JniViewViewImpl(bookBrowserFragment, jniViewPresenter),
    private val bookMenuPresenter: BookMenuPresenter = BookMenuPresenterImpl(bookBrowserFragment),
    private val bookMenuView: BookMenuView = BookMenuViewImpl(bookBrowserFragment, bookMenuPresenter),
    private val ideaPresenter: IdeaPresenter = IdeaPresenterImpl(bookBrowserFragment),
    private val ideaView: IdeaView = IdeaViewImpl(bookBrowserFragment, ideaPresenter),
    private val feePresenter: FeePresenter = FeePresenterImpl(bookBrowserFragment),
    private val feeView: FeeView = FeeViewImpl(bookBrowserFragment, feePresenter)
) : FragmentPresenter<BookBrowserFragment>(bookBrowserFragment), MarkPresenter, MarkView, EnginePresenter, EngineView,
    ToolPresenter, ToolView, JniViewPresenter, JniViewView, BookMenuPresenter, BookMenuView, IdeaPresenter, IdeaView,
    FeePresenter, FeeView, BookBrowserContract {

    // Targets for the lifecycle fan-out, filled once in init. It holds the seven presenters and
    // none of the views, and every lifecycle override below walks it in insertion order.
    val presenterList: MutableList<LifecyclePresenter> = ArrayList()
    // 1-based chapter ids whose hot animation has already played. onCreate clears it, so each
    // chapter animates at most once between creates.
    private val shownHotChapters: MutableList<Int> = ArrayList()
    // Latest read-task list from ReadTaskLoader. loadReadTasks replaces its contents in place, and
    // WindowReadTask receives this same list object.
    private val readTasks: MutableList<ReadTaskBean.ReadTask> = ArrayList()
    // Stat text used when a logged-out user taps the read-task corner, in place of the task text.
    private val defaultTitle: String = "登录阅读，领奖励"
    // Corner message text. It may contain the <b><tt> markup produced by buildReadTaskText, and
    // getPlainText strips that markup for stats.
    private var fontTitle: String = ""
    // Lets buildMessageBundle trigger one extra refreshReadTasks for a local book the first time
    // progress is positive.
    private var isFirstFlag: Boolean = true
    // Last value passed to updateCoinViewVisible. It starts true, so a countdown view created
    // before any call receives paran_is_hide_view = false.
    private var isPaused: Boolean = true
    // One-minute delay before timerTask replaces the corner message with the coin countdown in
    // free mode.
    private val delayMillis: Long = 60000L
    // A java.util.Timer runs its task on its own background thread and cannot schedule again after
    // cancel, so timerTask can fire at most once per presenter.
    private val timer: Timer = Timer()
    // Runs off the main thread, so its UI work goes through clearFloatMessage and
    // postAddCoinCountDownView, which both move to the UI thread. Setting isTaskReceivedFlag first
    // makes showFloatMessageView clear the message instead of showing it from then on, and lets
    // addCoinCountDownView attach the view.
    private val timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            isTaskReceivedFlag = true
            if (messageView != null) {
                clearFloatMessage()
            }
            postAddCoinCountDownView(bookId, getView().getBookName())
            timer.cancel()
        }
    }
    // Reply channel handed to the message view through proxy.transact. Every bundle it returns is
    // handled by onMessageViewReply.
    private val callback: Callback = Callback { bundle, _ -> onMessageViewReply(bookBrowserFragment, bundle) }
    // Registered in onCreate and removed in onDestroy. After a user switch it drops the corner
    // message, the cached ad bean and the coin view; both callbacks return false.
    private val accountCallback: IAccountChangeCallback = object : IAccountChangeCallback {
        override fun onBeforeAccountChange(oldUserName: String, newUserName: String): Boolean {
            return false
        }

        override fun onAfterAccountChange(oldUserName: String, newUserName: String): Boolean {
            clearFloatMessage()
            clearAdBean()
            removeCoinCountDownView()
            return false
        }
    }
    // Receives the broadcast set up in registerActionReceiver and turns it into a delayed or
    // immediate TouFangManager refresh for the current book, but only while the view is attached.
    private val receiver: ActionObservable.ActionReceiver = object : ActionObservable.ActionReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                when (intent.action) {
                    "action_tou_fang_refresh_api" -> {
                        if (isViewAttached()) {
                            scheduleTaskRefresh(getView().getBookId())
                        }
                    }
                }
            }
        }
    }

    private var vipLoaderListenerUnused: Unit = Unit
    // VipLoader created on the first uncached loadVipInfo call and reused afterwards; feeListener
    // is its listener.
    private var assetLoader: VipLoader? = null
    private var feeListener: VipLoader.VipListener? = null
    // Cached VIP result. Once it is set, loadVipInfo applies it without a new request.
    private var vipInfo: VipInfo? = null
    private var touFangLoader: TouFangLoader? = null
    private var readTaskLoader: ReadTaskLoader? = null
    private var touFangListener: TouFangLoader.Listener? = null
    private var adBeanListener: ReadTaskLoader.AdListener? = null
    // Set from the last TouFangLoader result and cleared on failure. isPendantReady also requires
    // its url, id and name to be non-empty.
    var pendantInfo: TouFangResult.PendantInfo? = null
        private set
    private var touFangExtra: TouFangResult.TouFangExtra? = null
    private var adBean: AdResult.AdBean? = null
    // One of three status strings set by buildReadTaskText, or null before the first build; it is
    // sent to the message view as "status".
    private var readStatus: String? = null
    private var readTaskWindow: WindowReadTask? = null
    // Minutes read today, refreshed from ReadTimeManager in buildReadTaskText. Together with
    // taskQuota it gives the progress percentage in buildMessageBundle.
    private var todayReadTime: Int = 0
    // Set when WindowReadTask reports a received reward. Combined with the all-received status, it
    // makes showFloatMessageView request a new ad bean instead of showing the task text.
    private var taskRewardReceived: Boolean = false
    private var commonLoader: CommonLoader? = null
    private var pendantLoader: PendantLoader? = null
    private var pendantListener: PendantLoader.Listener? = null
    // True unless PendantLoader reports status 1; it stays false until a load succeeds.
    var pendantEnabled: Boolean = false
    private var commonListener: CommonLoader.Listener? = null
    private var commonBean: CommonBean? = null
    private var feeLoader: FeeLoader? = null
    // Corner message view returned by BookBrowserProxy. It counts as shown only while it has a
    // parent, which is what attachMessageView, clearFloatMessage and refreshMessageView test.
    private var messageView: View? = null
    var showFloatMessage: Boolean = false
    // Gate for showMessageViewIfNeeded: the bundle reaches the plugin only while this is true, and
    // it is reset after each push. loadAdBean, onResume, showFloatMessageView for read tasks, and
    // a received reward set it.
    private var performAnim: Boolean = false
    // Set when an ad bean arrives or the corner is tapped with a fee URL. loadReadTasks and
    // loadAdBean consume it to show the message once, and onResume uses it to reload tou fang, ad
    // and pendant data.
    private var taskReceived: Boolean = false
    // Set by loadPendantStatus and loadTouFangInfo. It serves as the book id for read tasks, stats
    // and the readOrderMap keys built in this class.
    private var bookId: String? = null
    // Ten-minute TouFangLoader refresh that reposts itself through loadTouFangInfo; onDestroy
    // removes it.
    private var refreshRunnable: Runnable? = null
    private var coolContentAlert: CoolContentAlertView? = null
    // Number of consecutive page turns less than 500 ms apart. A slower turn or landing on a
    // flagged chapter resets it.
    private var continuousTurnCount: Int = 0
    // Time of the previous counted turn; onResume sets it to the current time.
    private var lastPageTurnTime: Long = 0L
    private var hotAnimView: SVGAImageView? = null
    // Plugin view attached to the right-top layout. It counts as present only while it is a View
    // with a parent.
    private var coinCountDownView: IPluginView? = null
    // Proxy kept from addCoinCountDownView so updateCoinViewVisible can send visibility commands
    // later; it stays null until then.
    private var bookBrowserProxy: BookBrowserProxy? = null
    // 1-based chapter ids flagged by ChapterIdLoader. showHotAnimation, checkFastTurn and
    // findChapterDistance read it.
    var chapterIds: List<Int>? = null
    var pendantBean: PendantBean? = null
    // Set once timerTask fires. From then on the corner message stays cleared and the coin
    // countdown may be attached.
    private var isTaskReceivedFlag: Boolean = false
    // Guards timer.schedule, because scheduling the same TimerTask twice throws
    // IllegalStateException.
    private var timerScheduled: Boolean = false
    // Time the cool-content alert last popped. Another pop needs a full coinResetWindowMillis;
    // onCreate resets it.
    private var lastCoinPopTime: Long = 0L
    // Minutes required by the first unfinished read task, set in buildReadTaskText. While it is
    // zero, progress is 0.
    var taskQuota: Int = 0
    var hotAnimation: TranslateAnimation? = null
    // Remembers that updateCoinCountDown sent state 3, so that the next resume sends state 2
    // exactly once.
    private var isLoadingFlag: Boolean = false
    // Free-chapter set parsed in onAssetResponse; hasAssetResult tells whether any response has
    // been parsed yet.
    var assetResult: ChapterAssets.FreeAssets? = null
    // Makes showTouFangDialog show its dialog at most once per presenter.
    var touFangReady: Boolean = false

    // The order of additions here is the order in which every lifecycle callback reaches the
    // sub-presenters.
    init {
        presenterList.add(toolPresenter)
        presenterList.add(ideaPresenter)
        presenterList.add(markPresenter)
        presenterList.add(jniViewPresenter)
        presenterList.add(bookMenuPresenter)
        presenterList.add(enginePresenter)
        presenterList.add(feePresenter)
    }

    companion object {
        const val DATA_SEPARATOR: String = "@@"
        const val LOG_TAG: String = "BookPresenter"
        const val FEE_RELOAD_KEY: String = "fee_reload"
        const val CHAPTER_ORDER_KEY: String = "chapter_order"
        const val AD_BUTTON_HREF_KEY: String = "ad_button_href"
        const val RECHARGE_OPTIONS_HREF_KEY: String = "recharge_options_href"
        const val BATCH_ORDER_KEY: String = "batch_order"
        const val FEE_PREVIEW_LOAD_ERROR_KEY: String = "fee_preview_load_error"
        const val API_COMMAND_KEY: String = "api_command"
        const val API_RECHARGE_KEY: String = "api_recharge"
        const val API_POP_KEY: String = "api_pop"
        const val HALF_H5_KEY: String = "half_h5"
        const val FULL_H5_KEY: String = "full_h5"
        const val HALF_H5_PAID_PACKAGE_KEY: String = "half_h5_PaidPackage"
        const val HALF_H5_MICROPAYMENT_KEY: String = "half_h5_micropayment"
        const val VIDEO_AD_KEY: String = "video_ad"
        const val AUTO_BUY_CHECK_ON: String = "auto_buy_check_on"
        const val AUTO_BUY_CHECK_OFF: String = "auto_buy_check_off"
        const val CHAP_FOOTER_VIDEO_URL: String = "chap_footer_video://"
        const val CHAP_FOOTER_COIN_VIDEO_URL: String = "chap_footer_coin_video://"
        const val CLOSE_COIN_VIDEO_URL: String = "close_coin_video://"
        const val PAY_STATE_CODE: Int = -1
        const val ADDED_CODE_FLAG: Int = -2
        const val refreshIntervalMillisDefault: Int = 20
        const val taskQuotaDefault: Int = 10
        const val continuousTurnLimit: Int = 3
        const val dipNinetyThree: Int = 93
        const val dipForty: Int = 40
        /**
         * One hour, the minimum gap between two cool-content alerts in checkFastTurn.
         */
        const val coinResetWindowMillis: Long = 3600000L

        var sessionFlag: Boolean = false
        var readerFlag: Boolean = false
        var pageFlag: Boolean = false

        /**
         * Lives in the companion, so every presenter instance in the process shares it. Keys are
         * the book id and a chapter number concatenated as strings; for example, book "100" with
         * chapter 12 gives "10012". getChapterFeeStatus uses the index as given, while
         * reloadChapterFee and isBalanceEnough add 1 first.
         */
        val readOrderMap: HashMap<String, ReadOrder> = HashMap()

        val lowerTimeKey: Int = 65
        val upperTimeKey: Int = 68
        val refreshMillis: Long = 1000L
    }

    // Attaches the plugin's message view at position 0 of the right-top layout unless it is
    // already attached. It then either hides the layout while the tool menu can be closed, or
    // reports an exposure for the current ad bean.
    private fun attachMessageView(activity: Activity, proxy: BookBrowserProxy) {
        val view = messageView
        if (view != null) {
            if (view.parent != null) {
                return
            }
        }
        // A new view is requested from the proxy on every attach; a detached earlier view is not
        // reused.
        val newMessageView = proxy.getMessageView(activity, getView().getHandler())
        val rightTopLayout = ensureRightTopLayout()
        if (rightTopLayout != null) {
            val params = LinearLayout.LayoutParams(-2, -2)
            if (newMessageView != null) {
                (newMessageView.parent as ViewGroup?)?.removeView(newMessageView)
                // Android refuses to add a child that already has a parent, so the line above
                // detaches it from any previous parent first.
                rightTopLayout.addView(newMessageView, 0, params)
                messageView = newMessageView
            }
        }

        // 如果弹出了工具栏就隐藏这个框，不然看起来太乱了
        if (getView().mControl != null && getView().mControl.canCloseMenu()) {
            hideRightTopLayout()
        } else {
            // Without an ad bean there is nothing to report, so the exposure stat is skipped.
            if (adBean == null) {
                return
            }
            val text = getPlainText()
            // The exposure stat carries the markup-free text and, when a book is open, cid as the
            // 1-based chapter number.
            StatManager.reportExpose(
                "readcorner",
                getReadBookId(),
                arrayListOf(StatItem(text, null, adBean!!.id, adBean!!.type))
            ) { json ->
                val book = getBook()
                if (book != null) {
                    json.put("cid", book.chapterIndex() + 1)
                }
            }
        }
    }

    private fun unregisterActionReceiver() {
        ActionManager.unregisterBroadcastReceiver(receiver)
    }

    // Returns the right-top container from the fragment view, building it on the first call.
    // Returns null when the fragment or its view is missing.
    private fun ensureRightTopLayout(): ViewGroup? {
        val fragment = getView()
        var items: Array<JNIAdItem>? = null
        if (fragment != null && fragment.view != null) {
            // An existing container is returned unchanged; the margin listener and visibility
            // checks below run only when it is first created.
            var group: ViewGroup? = fragment.view!!.findViewById(R.id.id_read_page_right_top_layout)
            if (group == null) {
                val layout = LinearLayout(fragment.view!!.context)
                group = layout
                layout.id = R.id.id_read_page_right_top_layout
                layout.orientation = 0
                layout.gravity = 16
                val params = FrameLayout.LayoutParams(-2, -2)
                params.gravity = 8388661
                (fragment.view as ViewGroup).addView(group, params)
                (fragment.view as ViewGroup).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    // keeps the layout below the status bar while the system bar is shown
                    if (ConfigMgr.getInstance().readConfig.mEnableShowSysBar && !FreeControl.getInstance().isCurrentFreeMode()) {
                        // When the fragment's visible rect starts at y 0 the container sits under
                        // the status bar, so it is pushed down by the status bar height; otherwise
                        // its top margin is 0.
                        val rect = Rect()
                        (fragment.view as ViewGroup).getGlobalVisibleRect(rect)
                        val layoutParams = layout.layoutParams as FrameLayout.LayoutParams
                        if (rect.top == 0) {
                            layoutParams.topMargin = Util.getStatusBarHeight()
                        } else {
                            layoutParams.topMargin = 0
                        }
                        layout.layoutParams = layoutParams
                    }
                }
                // Page ad items are read only once the layout core is ready. Before that, items
                // stays null and the container is shown.
                if (getView() != null && getView().isCoreReady()) {
                    items = getView().getLayoutCore().curtPageAdList
                }
                var visible = true
                if (items != null) {
                    for (item in items) {
                        // A between-page ad of this AdIdSpec type on the current page hides both
                        // the container and the award container.
                        if (item.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value
                            && AdIdSpec.getAdType(item.adId) == 67108864
                        ) {
                            group.visibility = View.GONE
                            visible = false
                            break
                        }
                    }
                }
                if (getView() != null && getView().view != null) {
                    // The award container is looked up by resource name in the whole root view, so
                    // it can sit outside this fragment's layout. It gets the same visibility as
                    // the container.
                    val identifier = getView().context!!.resources
                        .getIdentifier("id_award_container_layout", "id", getView().context!!.packageName)
                    val awardView = getView().view!!.rootView.findViewById<View>(identifier)
                    if (awardView != null) {
                        awardView.visibility = if (visible) View.VISIBLE else View.GONE
                    }
                }
                group.visibility = if (visible) View.VISIBLE else View.GONE
            }
            return group
        }
        return null
    }

    // Packs everything the plugin message view renders: texts, ad fields, read progress, status
    // and the current render colours. For example, todayReadTime 15 with taskQuota 30 gives
    // progress 50, while 30 of 30 gives 100, which is sent as 99.
    private fun buildMessageBundle(adBean: AdResult.AdBean, text: String): Bundle {
        val bundle = Bundle()
        bundle.putBoolean("isCartoon", false)
        bundle.putBoolean("performAnim", performAnim)
        bundle.putString("text", text)
        bundle.putString("url", adBean.url)
        bundle.putString("type", adBean.type)
        bundle.putString("action", adBean.action)
        bundle.putString("bookName", getView().getBookName())
        var progress: Int
        if (taskQuota > 0) {
            progress = (todayReadTime.toFloat() / taskQuota * 100).toInt()
            LOG.D("readerlog", "todayReadTime:$todayReadTime currentReadTaskQuota:$taskQuota progress:$progress")
        } else {
            progress = 0
        }
        // For local books, the first positive progress also refreshes the task list once;
        // isFirstFlag blocks repeats.
        if (Util.isLocalBookByBookId(bookId) && progress > 0 && isFirstFlag) {
            isFirstFlag = false
            refreshReadTasks()
        }
        // Progress is capped at 99. Reaching the quota also calls refreshReadTasks, which opens
        // the task H5 and reloads tasks a second later.
        if (progress >= 100) {
            progress = 99
            refreshReadTasks()
        }
        bundle.putInt("progress", progress)
        bundle.putString("bookId", bookId)
        bundle.putString("status", readStatus)
        bundle.putString("adItemId", adBean.id + "")
        // Colours are read from the live read config on each build, so a theme change appears on
        // the next refreshMessageView.
        val config = ConfigMgr.getInstance().readConfig.buildRenderConfig()
        bundle.putInt("textColor", config.fontColor)
        bundle.putInt("textBgColor", config.bgColor)
        return bundle
    }

    // compares the balance shown in the fee preview with the chapter price
    private fun isBalanceEnough(): Boolean {
        // Without a view the balance counts as not enough. A missing order, missing fee info, or
        // empty amount or price falls through to the final true.
        if (mView == null) {
            return false
        }
        val key = bookId + (getCurrentChapterIndex() + 1)
        val order = readOrderMap[key]
        if (order?.mFeePreInfo != null) {
            val feePreInfo = order.mFeePreInfo
            val amount = feePreInfo.mAmount
            val price = feePreInfo.mPrice
            if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(price)) {
                // Whitespace is removed first, so "12 阅饼 5 代金券" becomes "12阅饼5代金券" before the
                // labels are located.
                val plainAmount = Regex("\\s").replace(amount, "")
                val cakeIndex = plainAmount.indexOf("阅饼")
                val voucherIndex = plainAmount.indexOf("代金券")
                // Stays at Double.MAX_VALUE when neither label is found past index 0, so the
                // amount then exceeds any parsable price. A label at index 0 is handled like an
                // absent one.
                var total: Double? = Double.MAX_VALUE
                if (cakeIndex > 0 || voucherIndex > 0) {
                    // With a single label, it is stripped and the rest parsed, so "30阅饼" gives
                    // 30.0. A failed parse leaves total null, and the method then returns true.
                    if (cakeIndex > 0 && voucherIndex < 0) {
                        total = plainAmount.replace("阅饼", "").toDoubleOrNull()
                    } else if (cakeIndex < 0 && voucherIndex > 0) {
                        total = plainAmount.replace("代金券", "").toDoubleOrNull()
                    } else {
                        // With both labels, the total is the number before the first label plus
                        // the number between the two; offsets 2 and 3 skip the two- and
                        // three-character labels. Example: in "12阅饼5代金券" the labels sit at 2 and
                        // 5, so first is "12", second is substring(4, 5) = "5", and total is 17.0.
                        val first: Double?
                        val second: Double?
                        if (cakeIndex > voucherIndex) {
                            first = plainAmount.substring(0, voucherIndex).toDoubleOrNull()
                            second = plainAmount.substring(voucherIndex + 3, cakeIndex).toDoubleOrNull()
                        } else {
                            first = plainAmount.substring(0, cakeIndex).toDoubleOrNull()
                            second = plainAmount.substring(cakeIndex + 2, voucherIndex).toDoubleOrNull()
                        }
                        total = first!! + second!!
                    }
                }
                // The price is parsed after removing its label. The comparison is strict: total
                // 17.0 against price "15阅饼" is enough, but a balance equal to the price is not.
                val priceValue = price.replace("阅饼", "").toDoubleOrNull()
                if (total != null && priceValue != null) {
                    return total > priceValue
                }
            }
        }
        return true
    }

    // Handles bundles sent back by the message view. A clearData flag drops the ad bean. Otherwise
    // a non-empty feeUrl is treated as a tap and routed by the kind of ad bean: read task,
    // full-screen H5, or the fee activity.
    private fun onMessageViewReply(bookBrowserFragment: BookBrowserFragment, bundle: Bundle?) {
        if (bundle != null) {
            if (bundle.getBoolean("clearData")) {
                clearAdBean()
            } else {
                if (!isViewAttached()) {
                    return
                }
                // Without a feeUrl the reply is ignored, apart from the clearData case above.
                val feeUrl = bundle.getString("feeUrl", "")
                if (!TextUtils.isEmpty(feeUrl) && isViewAttached()) {
                    // Marks the tap so that the next onResume reloads tou fang, ad and pendant
                    // data, and the next task load shows the message again.
                    taskReceived = true
                    if (adBean != null) {
                        if (adBean!!.isReadTask()) {
                            // Logged-out users go through login first. After login the ad bean is
                            // reloaded instead of opening the window, and the click is logged with
                            // defaultTitle.
                            if (!PluginRely.isLoginSuccess()) {
                                PluginRely.doAfterLogin(bookBrowserFragment.activity) { loadAdBean(getReadBookId()) }
                                StatManager.reportClick(
                                    "readcorner",
                                    getReadBookId(),
                                    arrayListOf(StatItem(defaultTitle, null, adBean!!.id, adBean!!.type))
                                ) { json ->
                                    val book = getBook()
                                    if (book != null) {
                                        json.put("cid", book.chapterIndex() + 1)
                                    }
                                }
                                return
                            }
                            val text = getPlainText()
                            StatManager.reportClick(
                                "readcorner",
                                getReadBookId(),
                                arrayListOf(StatItem(text, null, adBean!!.id, adBean!!.type))
                            ) { json ->
                                val book = getBook()
                                if (book != null) {
                                    json.put("cid", book.chapterIndex() + 1)
                                }
                            }
                            // The task window is built once and reused; later taps only swap in
                            // the current readTasks list.
                            val window = readTaskWindow
                            if (window == null) {
                                readTaskWindow = WindowReadTask(bookBrowserFragment, bookId, readTasks)
                                readTaskWindow!!.setOnMoreListener {
                                    // Local books open a fixed channel page on the PHP base URL;
                                    // other books open the ad bean's own URL in a new activity.
                                    val url = if (Util.isLocalBookByBookId(bookId)) {
                                        PluginRely.URL_BASE_PHP + "/zybook4/app/iphone.php?ca=Channel.Index&key=ch_feature"
                                    } else {
                                        adBean!!.url
                                    }
                                    val moreBundle = Bundle()
                                    moreBundle.putBoolean("newActivity", true)
                                    PluginRely.startActivityOrFragment(bookBrowserFragment.activity, url, moreBundle)
                                }
                                // A received reward sets taskRewardReceived and performAnim, then
                                // reloads tasks, so the reloaded text is pushed to the message
                                // view again.
                                readTaskWindow!!.setOnReceiveListener { received ->
                                    if (received) {
                                        taskRewardReceived = true
                                        performAnim = true
                                        loadReadTasks(bookId)
                                    }
                                }
                            } else {
                                window.setListBeans(readTasks)
                            }
                            readTaskWindow!!.showWindow(bookBrowserFragment.activity)
                            readTaskWindow!!.reportExposeEvent(bookId)
                        } else {
                            // full_h5 opens feeUrl as a new page. Any other action starts
                            // ActivityFee for a result with request code 4096, which comes back
                            // through onActivityResult to the sub-presenters.
                            if ("full_h5" == adBean!!.action) {
                                val pageBundle = Bundle()
                                pageBundle.putBoolean("newActivity", true)
                                pageBundle.putBoolean("hideRightIcon", true)
                                PluginRely.startActivityOrFragment(getView().activity, feeUrl, pageBundle)
                                StatManager.reportClick(
                                    "readcorner",
                                    getReadBookId(),
                                    arrayListOf(StatItem(fontTitle, null, adBean!!.id, adBean!!.type))
                                ) { json ->
                                    val book = getBook()
                                    if (book != null) {
                                        json.put("cid", book.chapterIndex() + 1)
                                    }
                                }
                            } else {
                                val activity = mView.activity
                                val intent = Intent(activity, ActivityFee::class.java)
                                intent.putExtra("feeUrl", feeUrl)
                                intent.putExtra("start_from", 1)
                                mView.startActivityForResult(intent, 4096)
                                Util.overridePendingTransition(mView.activity, R.anim.slide_in_bottom_500, 0)
                                StatManager.reportClick(
                                    "readcorner",
                                    getReadBookId(),
                                    arrayListOf(StatItem(fontTitle, null, adBean!!.id, adBean!!.type))
                                ) { json ->
                                    val book = getBook()
                                    if (book != null) {
                                        json.put("cid", book.chapterIndex() + 1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Pushes the bundle and the reply callback to the plugin only while performAnim is set, then
    // clears it. A repeat call with no new trigger does nothing.
    private fun showMessageViewIfNeeded(adBean: AdResult.AdBean, proxy: BookBrowserProxy) {
        if (performAnim) {
            val bundle = buildMessageBundle(adBean, fontTitle)
            proxy.showMessageView(bundle)
            proxy.transact(bundle, callback)
            performAnim = false
        }
    }

    // Called from onCreate and paired with unregisterActionReceiver in onDestroy.
    private fun registerActionReceiver() {
        val filter = IntentFilter()
        filter.addAction("action_tou_fang_refresh_api")
        ActionManager.registerBroadcastReceiver(receiver, filter)
    }

    // Maps cached preview text to a fee status: empty text gives 1, the fee_preview_load_error
    // marker gives 2, and any other text gives 3.
    private fun getChapterFeeStatusByText(text: String, chapterId: Int): Int {
        val chapterFeeStatus: Int
        if (!TextUtils.isEmpty(text)) {
            if (TextUtils.equals(text, "fee_preview_load_error")) {
                LOG.D("tws", "getChapterFeeStatus -- 3 -- status = 2 chapterId = $chapterId")
                chapterFeeStatus = 2
            } else {
                LOG.D("tws", "getChapterFeeStatus -- 4 -- status = 3 chapterId = $chapterId")
                chapterFeeStatus = 3
            }
        } else {
            LOG.D("tws", "getChapterFeeStatus -- 5 -- status = 1 chapterId = $chapterId")
            chapterFeeStatus = 1
        }
        return chapterFeeStatus
    }

    // Renamed for the JVM so it does not clash with the setChapterIds accessor generated for the
    // public chapterIds property. loadCoolChapterIds calls it from its listener.
    @JvmName("setChapterIds1")
    private fun setChapterIds(chapterIds: List<Int>?) {
        this.chapterIds = chapterIds
    }

    // Decides whether the corner message may show and shows it. It needs an ad bean, an attached
    // view, and the one-minute timer not yet fired; otherwise the message is cleared.
    private fun showFloatMessageView() {
        LOG.D("readerlog", "showFloatMessageView")
        if (adBean != null && isViewAttached() && !isTaskReceivedFlag) {
            val activity = getView().activity
            // The web plugin is installed before the proxy is requested. A null activity or proxy
            // returns without showing and without clearing.
            PluginManager.installAssetPlugin("pluginweb_bookbrowser")
            val proxy = ProxyFactory.createProxy(BookBrowserProxy::class.java)
            if (activity == null) {
                return
            }
            if (proxy == null) {
                return
            }
            fontTitle = adBean!!.text
            // For read tasks the title is rebuilt from the task list and performAnim is forced, so
            // an empty task list shows nothing.
            if (adBean!!.isReadTask()) {
                if (readTasks.size == 0) {
                    return
                }
                performAnim = true
                fontTitle = buildReadTaskText(readTasks)
                // When every task reward has been collected and TouFangManager is enabled, a new
                // ad bean is requested instead of showing the all-received text.
                if (taskRewardReceived && readStatus == "status_read_task_all_received"
                    && TouFangManager.getInstance().isEnabled()
                ) {
                    loadAdBean(bookId)
                    return
                }
            }
            attachMessageView(activity, proxy)
            showMessageViewIfNeeded(adBean!!, proxy)
            // In free mode the first successful show starts the one-minute timer that later
            // replaces this message with the coin countdown.
            if (PluginRely.isCurrentFreeMode() && !timerScheduled) {
                timer.schedule(timerTask, delayMillis)
                timerScheduled = true
            }
        } else {
            clearFloatMessage()
        }
    }

    // Creates the SVGA hot view once and adds it hidden at the right top, with a 50 dp top margin
    // when the top info bar is on and 30 dp when it is off. It runs on every onResume, and the id
    // lookup stops duplicates.
    private fun initHotView() {
        val fragment: Fragment? = getView()
        if (fragment != null && fragment.view != null) {
            hotAnimView = fragment.view!!.findViewById(R.id.id_read_page_top_hot_view)
            if (hotAnimView == null) {
                val context = fragment.context!!
                hotAnimView = SVGAImageView(context)
                hotAnimView!!.loops = 0
                hotAnimView!!.id = R.id.id_read_page_top_hot_view
                hotAnimView!!.setBackgroundColor(Color.parseColor("#00000000"))
                // The SVGA file is parsed asynchronously. On completion the drawable starts
                // playing even while the view is GONE; a parse error leaves the view without an
                // image.
                SVGAParser(context).parse("anim_coolcontent_chapterheader.svga", object : SVGAParser.ParseCompletion {
                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        val drawable = SVGADrawable(videoItem)
                        hotAnimView!!.setImageDrawable(drawable)
                        hotAnimView!!.startAnimation()
                    }

                    override fun onError() {}
                })
                hotAnimView!!.visibility = View.GONE
                val params = FrameLayout.LayoutParams(Util.dipToPixel2(dipNinetyThree), Util.dipToPixel2(dipForty))
                params.gravity = 8388661
                if (ConfigMgr.getInstance().readConfig.mEnableShowTopInfobar) {
                    params.topMargin = Util.dipToPixel2(50)
                } else {
                    params.topMargin = Util.dipToPixel2(30)
                }
                (fragment.view as ViewGroup).addView(hotAnimView, params)
            }
        }
    }

    // Creates the cool-content alert once at the top centre. Night mode is re-applied on every
    // call, with theme_bg_yejian7 as the only theme treated as night.
    private fun initCoolContentView() {
        val fragment: Fragment? = getView()
        if (fragment != null && fragment.view != null) {
            coolContentAlert = fragment.view!!.findViewById(R.id.id_read_page_top_center_layout)
            if (coolContentAlert == null) {
                coolContentAlert = CoolContentAlertView(fragment.context)
                coolContentAlert!!.id = R.id.id_read_page_top_center_layout
                coolContentAlert!!.visibility = View.GONE
                val params = FrameLayout.LayoutParams(-1, Util.dipToPixel2(66))
                params.gravity = 49
                params.leftMargin = Util.dipToPixel2(25)
                params.rightMargin = Util.dipToPixel2(25)
                params.topMargin = Util.dipToPixel2(42)
                (fragment.view as ViewGroup).addView(coolContentAlert, params)
            }
            setCoolContentNightMode("theme_bg_yejian7" == ConfigMgr.getInstance().readConfig.mUseTheme)
        }
    }

    // Adds the plugin's coin countdown to the right-top layout. It requires free mode, the top
    // info bar, and either non-listen mode or CoinSwitch enabled, and it skips when the view is
    // already attached or a popup is showing.
    fun addCoinCountDownView(bookId: String?, bookName: String?) {
        if (getView() != null && PluginRely.isCurrentFreeMode()
            && ConfigMgr.getInstance().readConfig.mEnableShowTopInfobar
            && (!getView().isListenMode() || CoinSwitch.isEnabled())
        ) {
            if (coinCountDownView is View) {
                if ((coinCountDownView as View).parent != null) {
                    return
                }
            }
            if (PopupManager.getInstance().isShowing()) {
                return
            }
            val group = ensureRightTopLayout() ?: return
            if (!isViewAttached()) {
                return
            }
            // The proxy is stored in bookBrowserProxy so that updateCoinViewVisible can reach the
            // same plugin later.
            bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy::class.java)
            if (bookBrowserProxy == null) {
                return
            }
            val bundle = Bundle()
            bundle.putString("param_book_id", bookId)
            bundle.putString("param_book_name", bookName)
            val countDownView = bookBrowserProxy!!.getCoinCountDownView(getView().context, getView().getHandler(),
                bundle, object : BackCallable {
                    // Commands from the countdown view. command_onopenhalftaskh5 opens the task
                    // H5; command_isplaying returns param_boolean telling whether TTS is playing
                    // this book; anything else returns null.
                    override fun onReply(bundle: Bundle?, vararg obj: Any): Bundle? {
                        if (bundle != null) {
                            val command = bundle.getString("transact_command")
                            if (TextUtils.equals(command, "command_onopenhalftaskh5")) {
                                openReadTaskH5(false, false)
                            } else if (TextUtils.equals(command, "command_isplaying")) {
                                val playing = getView() != null && TtsHelper.isPlaying(getView().getListenBookId())
                                val reply = Bundle()
                                reply.putBoolean("param_boolean", playing)
                                return reply
                            }
                        }
                        return null
                    }

                    override fun onReplyObject(reply: Bundle, vararg obj: Any): Any? {
                        return null
                    }
                })
            val hideBundle = Bundle()
            // Sends the current pause state right away. The view and the proxy are requested even
            // when the check below keeps the view detached.
            hideBundle.putBoolean("paran_is_hide_view", !isPaused)
            hideBundle.putString("transact_command", "paran_is_hide_view")
            bookBrowserProxy!!.transact(hideBundle, null)
            // The view is attached only after timerTask has fired. The 39 dp right margin applies
            // only when the proxy already gave it LinearLayout params.
            if (isTaskReceivedFlag && countDownView is View) {
                val view = countDownView as View
                val layoutParams = view.layoutParams
                if (layoutParams is LinearLayout.LayoutParams) {
                    layoutParams.rightMargin = Util.dipToPixel2(39)
                    group.addView(view, layoutParams)
                } else {
                    group.addView(view)
                }
                coinCountDownView = countDownView
                // State 5 is sent only after attaching, because notifyCoinView ignores a detached
                // view.
                notifyCoinView(5, bookId)
            }
        }
    }

    // Falls back to "0" when detached, so loadChapterAssets still sends a bid.
    fun getCurrentBookId(): String {
        return if (!isViewAttached()) "0" else getView().getBookId()
    }

    fun showRightTopLayout() {
        val fragment: Fragment? = getView()
        if (fragment != null && fragment.view != null) {
            val group = fragment.view!!.findViewById<ViewGroup>(R.id.id_read_page_right_top_layout)
            if (group != null) {
                group.visibility = View.VISIBLE
            }
        }
    }

    override fun onReaderShow() {
        for (presenter in presenterList) {
            presenter.onReaderShow()
        }
    }

    fun setCoolContentNightMode(isNightMode: Boolean) {
        coolContentAlert?.setNightMode(isNightMode)
    }

    // Uses INVISIBLE rather than GONE, so the container keeps its space; the creation path in
    // ensureRightTopLayout uses GONE.
    fun hideRightTopLayout() {
        val fragment: Fragment? = getView()
        if (fragment != null && fragment.view != null) {
            val group = fragment.view!!.findViewById<ViewGroup>(R.id.id_read_page_right_top_layout)
            if (group != null) {
                group.visibility = View.INVISIBLE
            }
        }
    }

    override fun onReaderHide() {
        for (presenter in presenterList) {
            presenter.onReaderHide()
        }
    }

    // Plays the hot animation once per flagged chapter, and only on the chapter's first page. The
    // view slides from 93 dp to minus the screen width over 6 s, then onAnimationEnd hides it; any
    // other page or chapter stops it.
    fun showHotAnimation(chapterIndex: Int, pageIndex: Int) {
        if (hotAnimView == null) {
            return
        }
        if (chapterIds != null && !chapterIds!!.isEmpty()) {
            if (!isCoolContentEnabled()) {
                stopHotAnimation()
                return
            }
            // chapterIds holds 1-based ids, so index 4 matches id 5.
            val chapterId = chapterIndex + 1
            if (chapterIds!!.contains(chapterId) && pageIndex == 0 && !shownHotChapters.contains(chapterId)) {
                // A running animation is cancelled with its listener detached first, so its
                // onAnimationEnd cannot hide the new run.
                if (hotAnimation != null) {
                    hotAnimation!!.setAnimationListener(null)
                    hotAnimation!!.cancel()
                    stopHotAnimation()
                }
                val fromX = Util.dipToPixel2(dipNinetyThree).toFloat()
                val toX = -PluginRely.getDisplayWidth().toFloat()
                hotAnimation = TranslateAnimation(fromX, toX, 0.0f, 0.0f)
                hotAnimation!!.setInterpolator(LinearInterpolator())
                hotAnimation!!.setDuration(6000L)
                // fillAfter keeps the view at its end position until stopHotAnimation clears the
                // animation.
                hotAnimation!!.setFillAfter(true)
                hotAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        stopHotAnimation()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationStart(animation: Animation) {}
                })
                hotAnimView!!.setAnimation(hotAnimation)
                hotAnimView!!.startAnimation()
                hotAnimView!!.visibility = View.VISIBLE
                hotAnimation!!.start()
                // The chapter is recorded after starting, so returning to its first page does
                // nothing until the next onCreate.
                shownHotChapters.add(chapterId)
            } else {
                stopHotAnimation()
            }
            return
        }
        stopHotAnimation()
    }

    // A pendant counts as ready only when its url, id and name are all non-empty.
    fun isPendantReady(): Boolean {
        return pendantInfo != null &&
                !TextUtils.isEmpty(pendantInfo!!.url) &&
                !TextUtils.isEmpty(pendantInfo!!.id) &&
                !TextUtils.isEmpty(pendantInfo!!.name)
    }

    // pops the cool content alert after several quick page turns
    fun checkFastTurn(chapterIndex: Int) {
        // Example: with chapterIds [5, 12], turns 300 ms apart raise the count 1, 2, 3, 4. The
        // fourth quick gap passes continuousTurnLimit 3, and on chapter index 6 the alert shows 5,
        // the distance to id 12. Landing on a flagged chapter resets the count.
        if (chapterIds != null && chapterIds!!.size != 0) {
            if (!isCoolContentEnabled()) {
                return
            }
            if (chapterIds!!.contains(chapterIndex + 1)) {
                continuousTurnCount = 0
                return
            }
            val now = System.currentTimeMillis()
            if (now - lastPageTurnTime < 500L) {
                continuousTurnCount++
            } else {
                continuousTurnCount = 0
            }
            lastPageTurnTime = now
            if (continuousTurnCount > continuousTurnLimit && coolContentAlert != null) {
                // lastCoinPopTime changes only when an alert actually pops, so a zero distance (no
                // later flagged chapter) does not start the one-hour wait.
                if (lastCoinPopTime > 0L && now - lastCoinPopTime < coinResetWindowMillis) {
                    return
                }
                val distance = findChapterDistance(chapterIndex)
                if (distance == 0) {
                    return
                }
                lastCoinPopTime = now
                coolContentAlert!!.setChapterDistance(distance)
                coolContentAlert!!.showAlert()
            }
        }
    }

    // True only when the current page contains fee HTML and getChapterFeeStatus gives 3 for the
    // current chapter.
    fun isCurrentFeeChapterNeedPay(): Boolean {
        return isViewAttached() && getView().getLayoutCore().isContainFeeHtmlCur() && getCurrentFeeStatus() == 3
    }

    // Entry point for callers off the main thread, such as timerTask; the add runs on the UI
    // thread.
    fun postAddCoinCountDownView(bookId: String?, bookName: String?) {
        IreaderApplication.getInstance().runOnUiThread { addCoinCountDownView(bookId, bookName) }
    }

    // Loads the audio book's chapter list, cache first and then network. With play set, it starts
    // the first chapter and installs the list as the playlist; otherwise it replaces the playlist
    // only when the player is already on this book.
    fun loadAudioChapters(audioBean: PendantBean, play: Boolean) {
        val bookId = audioBean.bookId.toInt()
        ChapterListLoader.load(26, bookId, -1, 0, object : PluginRely.OnChapterLoadListener {
            override fun onError(ex: Exception) {
                PluginRely.showToast("加载失败，请稍后再试")
            }

            override fun onFinish(i1: Int, i2: Int, result: String, list: List<*>?) {
                if (isViewAttached() && list != null && !list.isEmpty()) {
                    val first = list[0]!!
                    if (play && first is ChapterBean) {
                        PluginRely.play(first.mBookId, first.mBookName, first.mChapterId, first.mChapterName, first.mType)
                        PluginRely.setPlaylist(list, audioBean.playIndex)
                    } else {
                        val curPlayTaskerClub = PluginRely.getCurPlayTaskerClub()
                        if (curPlayTaskerClub != null && curPlayTaskerClub.getInt("mBookId") == bookId) {
                            PluginRely.setPlaylist(list, audioBean.playIndex)
                        }
                    }
                }
            }
        }, NetChannel.CacheMode.CACHE_THEN_NET.getValue())
    }

    // Re-checks the conditions 500 ms later on the application handler. Auto scroll, vertical
    // layout, screen direction 1 or a hidden top info bar clear the message, while a showing popup
    // or a detached view leaves it as it is.
    fun showFloatMessageDelayed() {
        IreaderApplication.getInstance().getHandler().postDelayed({
            if (!isViewAttached()) {
                return@postDelayed
            }
            if (PopupManager.getInstance().isShowing()) {
                return@postDelayed
            }
            if (ConfigMgr.getInstance().readConfig.mEnableAutoScroll) {
                clearFloatMessage()
                return@postDelayed
            }
            if (ConfigMgr.getInstance().readConfig.mIsVLayout) {
                clearFloatMessage()
                return@postDelayed
            }
            if (ConfigMgr.getInstance().readConfig.mScreenDirection == 1) {
                clearFloatMessage()
                return@postDelayed
            }
            if (ConfigMgr.getInstance().readConfig.mEnableShowTopInfobar) {
                showFloatMessageView()
            } else {
                clearFloatMessage()
            }
        }, 500L)
    }

    // One FeeLoader is reused; each call gets a new FeeCallback bound to this presenter and the
    // flag.
    fun loadFeeInfo(chapterId: String?, z: Boolean) {
        if (feeLoader == null) {
            feeLoader = FeeLoader()
        }
        feeLoader!!.load(chapterId, FeeLoader.FeeCallback(this, z))
    }

    // Fetches a chapter's preview text when the order has a preview URL. On event 5 with a String
    // body, the parsed text is stored in readOrderMap under book id plus the order's chapter id
    // and the fee view is refreshed. Event 0, or event 5 without a String, sends message 90072
    // with the book and chapter ids; other events are ignored.
    fun loadPreReadContent(bookId: String, order: ReadOrder?) {
        if (order?.downloadInfo != null && !TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
            val chapterPreReadUrl = order.downloadInfo.chapterPreReadUrl
            val channel = NetChannel()
            channel.setOnHttpEventListener { _, eventType, data ->
                if (eventType != 0) {
                    if (eventType == 5) {
                        if (data != null && data is String) {
                            order.mPreReadValue = parsePreReadContent(data, false)
                            val key = bookId + order.downloadInfo.chapterId
                            readOrderMap.remove(key)
                            readOrderMap[key] = order
                            val view = mView
                            if (view != null) {
                                view.refreshChapterFee(order.downloadInfo.chapterId)
                            }
                        } else {
                            APP.sendMessage(90072, bookId.toInt(), order.downloadInfo.chapterId)
                        }
                    }
                } else {
                    APP.sendMessage(90072, bookId.toInt(), order.downloadInfo.chapterId)
                }
            }
            channel.getUrlString(chapterPreReadUrl)
        }
    }

    // Posts to the UI thread so that timerTask and loader callbacks can call it from any thread.
    // Only the view is detached; messageView still holds it.
    fun clearFloatMessage() {
        LOG.D("readerlog", "clearFloatMessage")
        IreaderApplication.getInstance().runOnUiThread {
            if (messageView != null) {
                if (messageView!!.parent != null) {
                    (messageView!!.parent as ViewGroup).removeView(messageView)
                }
            }
        }
    }

    // touFangReady lets the dialog show once per presenter. The fragment's activity base supplies
    // the alert dialog controller.
    fun showTouFangDialog() {
        if (!isViewAttached()) {
            return
        }
        val fragment = getView()
        if (!isViewAttached()) {
            return
        }
        if (!touFangReady) {
            touFangReady = true
            val bookIdString = fragment.getBookId()
            val bookNameString = fragment.getBookName()
            ReadDialogHelper.showTouFangDialog(
                fragment,
                bookIdString,
                bookNameString,
                fragment.getActivityBase()!!.alertDialogController
            )
        }
    }

    fun clearAdBean() {
        if (adBean != null) {
            adBean = null
        }
    }

    // Detaches on the UI thread but keeps coinCountDownView. Because the view then has no parent,
    // a later addCoinCountDownView passes its parent check and attaches a new one.
    fun removeCoinCountDownView() {
        IreaderApplication.getInstance().runOnUiThread {
            if (coinCountDownView is View) {
                if ((coinCountDownView as View).parent != null) {
                    if ((coinCountDownView as View).parent is ViewGroup) {
                        ((coinCountDownView as View).parent as ViewGroup).removeView(coinCountDownView as View)
                    }
                }
            }
        }
    }

    // Stops SVGA playback, clears the view animation, and hides the view. It serves both as the
    // animation end handler and as the fallback throughout showHotAnimation.
    fun stopHotAnimation() {
        if (hotAnimView != null) {
            hotAnimView!!.stopAnimation()
            hotAnimView!!.clearAnimation()
            hotAnimView!!.visibility = View.GONE
            hotAnimView!!.postInvalidate()
        }
    }

    // Called from onDestroy. After removal, initHotView on a later resume no longer finds the id
    // and builds a new view.
    fun removeHotView() {
        stopHotAnimation()
        if (hotAnimView != null) {
            (hotAnimView!!.parent as ViewGroup).removeView(hotAnimView)
        }
    }

    fun cancelHotAnimation() {
        if (hotAnimation != null) {
            hotAnimation!!.cancel()
            hotAnimation = null
        }
        stopHotAnimation()
    }

    // Click stat for the listen-book block; the clicked resource id also serves as the block id.
    fun reportEarClubClick(
        page_key: String?, page_name: String?, cli_res_id: String?,
        cli_res_name: String?, cli_res_type: String?
    ) {
        val event = EventMapData()
        event.page_type = "reading"
        event.page_key = page_key
        event.page_name = page_name
        event.cli_res_type = cli_res_type
        event.cli_res_id = cli_res_id
        event.cli_res_name = cli_res_name
        event.block_type = "earclub"
        event.block_id = cli_res_id
        event.block_name = "听书"
        Util.clickEvent(event)
    }

    // Forwards a state code to the coin view only while it is attached.
    fun notifyCoinView(state: Int, obj: Any?) {
        if (coinCountDownView is View) {
            if ((coinCountDownView as View).parent != null) {
                ReadDialogHelper.dispatchCoinState(coinCountDownView, state)
                return
            }
        }
    }

    fun reportTtsDownloadClick() {
        val event = EventMapData()
        event.page_type = "reading"
        event.page_key = bookId
        event.page_name = getView().getBookName()
        event.cli_res_type = "down"
        event.cli_res_name = "下载有声书"
        event.block_type = "window"
        event.block_name = "tts弹窗"
        Util.clickEvent(event)
    }

    // Acts only while the coin view is attached. On pause (resume false), if Device.getNetType()
    // returns -1 while ReadDialogHelper reports counting, it sends state 3 and remembers it; the
    // next resume sends state 2 once and clears the flag.
    fun updateCoinCountDown(resume: Boolean) {
        if (coinCountDownView is View) {
            if ((coinCountDownView as View).parent != null) {
                if (resume) {
                    if (isLoadingFlag) {
                        isLoadingFlag = false
                        notifyCoinView(2, null)
                    }
                } else if (Device.getNetType() == -1 && ReadDialogHelper.isCoinCounting()) {
                    isLoadingFlag = true
                    notifyCoinView(3, null)
                }
                return
            }
        }
    }

    fun releaseResources() {
        ReadCache.clear()
    }

    // Rebuilds the bundle for a message view that is already attached. Unlike
    // showMessageViewIfNeeded, it ignores performAnim and sends no reply callback.
    fun refreshMessageView() {
        val view = messageView
        if (view != null) {
            if (view.parent != null) {
                val proxy = ProxyFactory.createProxy(BookBrowserProxy::class.java) ?: return
                if (adBean == null) {
                    return
                }
                val title: String
                if (adBean!!.isReadTask() && !readTasks.isEmpty()) {
                    title = buildReadTaskText(readTasks)
                } else {
                    title = adBean!!.text
                }
                proxy.showMessageView(buildMessageBundle(adBean!!, title))
                return
            }
        }
    }

    // The bk event is always sent. Books with source 2 also send a bookshelf click whose
    // activity_type is filled when LimitFreeManager lists the book as limited-free.
    fun reportBookClick(bookItem: BookItem, chapterIndex: Int, bookType: String) {
        val bookId = bookItem.mBookID.toString()
        val map = ArrayMap<String, String>()
        map["bid"] = bookId
        map["cid"] = chapterIndex.toString()
        map["src"] = bookItem.mBookSrc.toString()
        map["bookname"] = bookItem.mName
        map["tg"] = bookType
        BEvent.event("bk", map)
        if (bookItem.mBookSrc == 2) {
            val event = EventMapData()
            event.page_type = "bookshelf"
            event.page_name = "书架页"
            event.cli_res_type = "bk"
            event.cli_res_id = bookId
            event.cli_res_name = bookItem.mName
            val ext = ArrayMap<String, String>()
            ext["book_type"] = "1"
            ext["activity_type"] = if (LimitFreeManager.getInstance().isLimitFree(bookId)) "限免" else ""
            event.ext = ext
            Util.clickEvent(event)
        }
    }

    // "asset" lists free chapters as single ids or ranges such as "3-7"
    @Throws(JSONException::class)
    fun parseFreeAssets(bodyObj: JSONObject): ChapterAssets.FreeAssets {
        // When isFree is true only the flag is set. Otherwise indexes 0 through freeCount
        // inclusive are added, followed by the listed ids: freeCount 2 with asset "[5, 8-10]"
        // yields 0, 1, 2, 5, 8, 9 and 10.
        val assets = ChapterAssets.FreeAssets()
        assets.isFree = bodyObj.optBoolean("isFree")
        if (!assets.isFree) {
            val assetStr = bodyObj.optString("asset")
            val freeCount = bodyObj.optInt("freeCount")
            var i = 0
            while (i <= freeCount && freeCount > 0) {
                assets.addChapter(i)
                i++
            }
            if (!TextUtils.isEmpty(assetStr)) {
                val parts = assetStr.replace("[", "").replace("]", "").split(",").toTypedArray()
                for (part in parts) {
                    val item = part.trim { it <= ' ' }
                    if (!TextUtils.isEmpty(item)) {
                        if (item.contains("-")) {
                            val range = item.split("-").toTypedArray()
                            // A part with more than one dash is skipped. A non-numeric part throws
                            // NumberFormatException, which onAssetResponse catches.
                            if (range.size == 2) {
                                val start = range[0].toInt()
                                val end = range[1].toInt()
                                for (chapter in start..end) {
                                    assets.addChapter(chapter)
                                }
                            }
                            continue
                        }
                        assets.addChapter(item.toInt())
                    }
                }
            }
        }
        return assets
    }

    fun finishView() {
        if (isViewAttached()) {
            getView().finish()
        }
    }

    // Parses on the caller's thread, stores the result, and posts onAssetLoaded to the main
    // thread. A non-zero code, a missing body or a parse failure leaves assetResult unchanged.
    fun onAssetResponse(response: String?) {
        try {
            val json = JSONObject(response)
            if (json.optInt("code") == 0) {
                val body = json.optJSONObject("body")
                if (body != null) {
                    val assets = parseFreeAssets(body)
                    assetResult = assets
                    IreaderApplication.getInstance().getHandler().post {
                        if (isViewAttached()) {
                            getView().onAssetLoaded(assets)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LOG.e(e)
        }
    }

    // Signs timestamp, bid and usr with UrlSigner before building the query. A cached body is
    // parsed at once in isCacheAvailable, which always returns false, and a network reply with
    // event 5 is parsed as well, so onAssetLoaded can run twice.
    fun loadChapterAssets() {
        val map: MutableMap<String, String> = HashMap()
        map["timestamp"] = "" + System.currentTimeMillis()
        map["bid"] = getCurrentBookId()
        val userName = Account.getInstance().userName
        map["usr"] = userName
        UrlSigner.sign(map)
        val urledParamStr = Util.getUrledParamStr(map)
        PluginRely.getUrlString(true, PluginRely.appendURLParam(URL.URL_CHAP_ASSET + urledParamStr),
            object : PluginRely.IPluginHttpListener {
                override fun <T> onHttpEvent(eventType: Int, data: Any?, vararg objects: Any) {
                    if (eventType == 5 && data != null && data is String && !TextUtils.isEmpty(data)) {
                        onAssetResponse(data)
                    }
                }
            }, object : PluginRely.IPluginHttpCacheListener {
                override fun <T> isCacheAvailable(cache: String?, vararg args: Any): Boolean {
                    if (cache != null && !TextUtils.isEmpty(cache)) {
                        onAssetResponse(cache)
                    }
                    return false
                }
            })
    }

    // The first call creates the VipLoader with a listener that caches the result and applies it
    // on the UI thread; a failure applies null, which resets the banner. Once vipInfo is cached it
    // is applied directly with no request.
    fun loadVipInfo() {
        val info = vipInfo
        if (info == null) {
            if (assetLoader == null) {
                feeListener = object : VipLoader.VipListener {
                    override fun onLoaded(vip: VipInfo) {
                        vipInfo = vip
                        IreaderApplication.getInstance().runOnUiThread { applyVipInfo(vipInfo) }
                    }

                    override fun onLoadFail() {
                        IreaderApplication.getInstance().runOnUiThread { applyVipInfo(null) }
                    }
                }
                assetLoader = VipLoader(feeListener)
            }
            assetLoader!!.load(bookId, getCurChapterIndexString())
        } else {
            applyVipInfo(info)
        }
    }

    // Only tou fang books are refreshed. When TouFangManager's count is 0 the refresh waits 5 s;
    // otherwise it runs immediately.
    fun scheduleTaskRefresh(bookId: String?) {
        if (TouFangManager.getInstance().isTouFangBook(bookId)) {
            if (TouFangManager.getInstance().getCount() == 0) {
                IreaderApplication.getInstance().getHandler().postDelayed({
                    TouFangManager.getInstance().notifyRefresh(bookId)
                }, 5000L)
            } else {
                TouFangManager.getInstance().notifyRefresh(bookId)
            }
        }
    }

    // Returns 4 when nothing is due or the core is not ready, 1 when no cached order decides, 2 on
    // a load error, and 3 when preview text exists. For the current chapter, no fee HTML gives 4,
    // a cached order decides by its text, and PayState's load error gives 2. For another chapter,
    // an order with price 0, action "order", feeType -1, or feeType 2 on a paid book not being
    // downloaded gives 4.
    fun getChapterFeeStatus(chapterIndex: Int): Int {
        var status = 4
        if (isViewAttached() && getView().isCoreReady()) {
            val order = readOrderMap[bookId + chapterIndex]
            val currentIndex = getCurrentChapterIndex()
            if (chapterIndex == currentIndex) {
                if (!getView().getLayoutCore().isContainFeeHtmlCur()) {
                    return 4
                }
                if (order != null) {
                    return getChapterFeeStatusByText(order.mPreReadValue, chapterIndex)
                }
                if (PayState.isLoadError()) {
                    LOG.D("tws", "getChapterFeeStatus -- 1 -- status = 2 chapterId = $chapterIndex")
                    return 2
                }
            } else if (order != null) {
                val chargingInfo = order.chargingInfo
                if (chargingInfo != null && (chargingInfo.price == 0.0f
                            || order.action.equals("order", ignoreCase = true)
                            || order.chargingInfo.feeType == -1
                            || (!order.action.equals("download", ignoreCase = true)
                            && order.chargingInfo.feeType == 2
                            && PurchaseHelper.isPaidBook(order.downloadInfo.bookId)))
                ) {
                    LOG.D("tws", "getChapterFeeStatus -- 6 -- status = 4 chapterId = $chapterIndex")
                    return status
                }
                return getChapterFeeStatusByText(order.mPreReadValue, chapterIndex)
            }
            status = 1
        }
        return status
    }

    // Does nothing until loadAdBean has created readTaskLoader. Success replaces the list, updates
    // the task window, and shows the message if taskReceived is pending; failure clears the
    // message.
    fun loadReadTasks(bookId: String?) {
        readTaskLoader?.loadReadTasks(bookId, object : ReadTaskLoader.ReadTaskListener {
            override fun onLoaded(readTaskBean: ReadTaskBean?) {
                readTasks.clear()
                if (readTaskBean != null) {
                    readTasks.addAll(readTaskBean.list)
                }
                postUpdateReadTasks()
                if (taskReceived) {
                    showFloatMessageDelayed()
                    taskReceived = false
                }
            }

            override fun onLoadFail() {
                clearFloatMessage()
            }
        })
    }

    // Pushes the current list into an open task window on the application handler; it does nothing
    // before the window exists.
    fun postUpdateReadTasks() {
        IreaderApplication.getInstance().getHandler().post {
            readTaskWindow?.setListBeans(readTasks)
        }
    }

    @JvmName("getChapterIds1")
    fun getChapterIds(): List<Int>? {
        return chapterIds
    }

    // Also records bookId for the rest of the presenter. The loader and its listener are created
    // once and reused.
    fun loadPendantStatus(bookId: String?) {
        this.bookId = bookId
        if (pendantLoader == null) {
            pendantListener = object : PendantLoader.Listener {
                override fun onLoaded(status: Int) {
                    pendantEnabled = status != 1
                }

                override fun onLoadFail() {}
            }
            pendantLoader = PendantLoader(pendantListener)
        }
        pendantLoader!!.load(this.bookId)
    }

    fun getCurrentFeeStatus(): Int {
        return getChapterFeeStatus(getCurrentChapterIndex())
    }

    // Clears a cached preview for the chapter (1-based key) and refreshes its fee view. It then
    // refetches the preview when the order's feeUnit is non-zero; otherwise, including when there
    // is no order, it reloads the chapter through enginePresenter.
    fun reloadChapterFee(bookId: String, chapterIndex: Int) {
        if (mView == null) {
            return
        }
        val chapterId = chapterIndex + 1
        val order = readOrderMap[bookId + chapterId]
        if (order != null && !TextUtils.isEmpty(order.mPreReadValue)) {
            order.mPreReadValue = null
            mView.refreshChapterFee(chapterId)
        }
        if (order?.downloadInfo != null && order.downloadInfo.feeUnit != 0) {
            loadPreReadContent(bookId, order)
        } else {
            reloadChapter(chapterIndex)
        }
    }

    // Needs an attached view; unlike getCurrentChapterIndex, it has no fallback for a detached
    // view.
    fun getCurChapterIndexString(): String? {
        return getView().getCurChapterIndex().toString()
    }

    // Calls openReadTaskH5(false, true), then reloads tasks one second later on the application
    // handler.
    fun refreshReadTasks() {
        openReadTaskH5(false, true)
        IreaderApplication.getInstance().getHandler().postDelayed({ loadReadTasks(bookId) }, 1000L)
    }

    // Returns -1 when detached, so callers that add 1 then use chapter number 0.
    fun getCurrentChapterIndex(): Int {
        return if (isViewAttached()) getView().getCurChapterIndex() else -1
    }

    // Resets three per-book relation counters in KeyValueStore; each key is its prefix followed
    // directly by bookId.
    fun clearBookRelation() {
        KeyValueStore.getInstance().putInt("bookRelation_tts" + bookId, 0)
        KeyValueStore.getInstance().putInt("bookRelation_player" + bookId, 0)
        KeyValueStore.getInstance().putInt("bookRelation_AI" + bookId, 0)
    }

    // Open errors with one of the listed codes keep the reader open. A progress dialog is shown if
    // no loading text is set, and closing it closes ReadManager and finishes; 601 and 603 also
    // increase the retry count, and 613 marks a DRM error. Any other case reports error 9 with the
    // code (or -1) and finishes.
    fun handleBookOpenError() {
        if (!isViewAttached()) {
            return
        }
        val readView = getView()
        if (!isViewAttached()) {
            return
        }
        if (readView.hasOpenError()) {
            val openError = readView.getLayoutCore().openError
            if (openError != null && openError.code == 601 || openError!!.code == 603 || openError.code == 607
                || openError.code == 608 || openError.code == 609 || openError.code == 610 || openError.code == 613
            ) {
                if (openError.code == 601 || openError.code == 603) {
                    readView.setOpenRetryCount(readView.getOpenRetryCount() + 1)
                }
                if (TextUtils.isEmpty(readView.getLoadingText())) {
                    readView.showProgressDialog(
                        readView.resources.getString(R.string.opening_tip),
                        { _ ->
                            if (!readView.isClosing()) {
                                readView.setClosing(true)
                                ReadManager.getInstance().close()
                                readView.finish()
                            }
                        },
                        null
                    )
                }
                if (openError.code == 613) {
                    readView.setDrmError(true)
                }
                return
            }
        }
        readView.reportOpenError(
            9, null,
            "on onJNIEventBookOpenSuccess -- getOpenError=" +
                    (if (readView.isCoreReady() && readView.getLayoutCore().openError != null) readView.getLayoutCore().openError.code else -1) + "::"
        )
        readView.finish()
    }

    // The ids are stored on the loader's callback and shown on the main thread, with attachment
    // re-checked after the post.
    fun loadCoolChapterIds(bookId: String?) {
        val loader = ChapterIdLoader(bookId)
        loader.setListener { ids ->
            setChapterIds(ids)
            if (isViewAttached()) {
                IreaderApplication.getInstance().getHandler().post {
                    if (isViewAttached()) {
                        getView().showCoolChapters(ids)
                    }
                }
            }
        }
        loader.load()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (presenter in presenterList) {
            presenter.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Sub-presenters are created first, then the account callback and the broadcast receiver are
    // registered. lastCoinPopTime and shownHotChapters are reset, so a re-created screen can pop
    // the alert and play animations again.
    override fun onCreate(saved: Bundle?) {
        for (presenter in presenterList) {
            presenter.onCreate(saved)
        }
        Account.getInstance().addAccountChangeCallback(accountCallback)
        lastCoinPopTime = 0L
        shownHotChapters.clear()
        registerActionReceiver()
    }

    // Stops what other methods start: the timer, the corner message, the hot view, the ten-minute
    // refresh runnable and the coin view. It also unregisters the account callback and receiver,
    // and releases TouFangManager before reporting the book close.
    override fun onDestroy() {
        for (presenter in presenterList) {
            presenter.onDestroy()
        }
        timer.cancel()
        clearFloatMessage()
        removeHotView()
        if (refreshRunnable != null) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(refreshRunnable!!)
            refreshRunnable = null
        }
        if (coinCountDownView is View) {
            if ((coinCountDownView as View).parent != null) {
                ((coinCountDownView as View).parent as ViewGroup).removeView(coinCountDownView as View)
            }
        }
        notifyCoinView(7, null)
        Account.getInstance().removeAccountChangeCallback(accountCallback)
        pageFlag = false
        unregisterActionReceiver()
        TouFangManager.getInstance().release()
        val readView = getView()
        if (readView != null) {
            TouFangManager.getInstance().onBookClose(readView.getBookIdInt())
        }
    }

    override fun onDestroyView() {
        for (presenter in presenterList) {
            presenter.onDestroyView()
        }
    }

    // The coin view is paused even when detached; onResume resumes it only while it is attached.
    override fun onPause() {
        for (presenter in presenterList) {
            presenter.onPause()
        }
        coinCountDownView?.onPause()
    }

    override fun onResume() {
        for (presenter in presenterList) {
            presenter.onResume()
        }
        val readView = getView()
        if (readView != null) {
            if (coinCountDownView is View) {
                if ((coinCountDownView as View).parent != null) {
                    // With the top info bar turned off, the countdown view is detached between
                    // states 4 and 7; otherwise it receives state 2.
                    if (!ConfigMgr.getInstance().readConfig.mEnableShowTopInfobar) {
                        notifyCoinView(4, null)
                        ((coinCountDownView as View).parent as ViewGroup).removeView(coinCountDownView as View)
                        notifyCoinView(7, null)
                    } else {
                        notifyCoinView(2, null)
                    }
                    coinCountDownView?.onResume()
                }
            }
            // When preloading is on and the current chapter reports status 1, the previous chapter
            // index is reloaded through the book presenter.
            if (PreloadSwitch.isEnabled() && getCurrentFeeStatus() == 1) {
                readView.getBookPresenter().reloadChapter(getCurrentChapterIndex() - 1)
            }
            if (!ConfigMgr.getInstance().readConfig.mEnableShowTopInfobar) {
                clearFloatMessage()
            } else {
                // showFloatMessage forces a fresh push to the message view 500 ms later.
                if (showFloatMessage) {
                    performAnim = true
                    showFloatMessageDelayed()
                }
                // A tap or ad load recorded in taskReceived triggers a reload of tou fang, ad bean
                // and pendant data for the stored bookId.
                if (taskReceived && !TextUtils.isEmpty(bookId)) {
                    loadTouFangInfo(bookId)
                    loadAdBean(bookId)
                    loadPendantStatus(bookId)
                }
            }
        }
        // These run even without a readView; both helpers check the fragment view themselves.
        initHotView()
        initCoolContentView()
        lastPageTurnTime = System.currentTimeMillis()
    }

    override fun onStart() {
        for (presenter in presenterList) {
            presenter.onStart()
        }
    }

    override fun onStop() {
        for (presenter in presenterList) {
            presenter.onStop()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        for (presenter in presenterList) {
            presenter.onViewCreated(view, savedInstanceState)
        }
    }

    // Summarises the task list into the corner text and sets readStatus. Status 2 counts as
    // received, status 1 as receivable, and anything else as unfinished, with the first unfinished
    // task setting taskQuota. Type 9047 rewards add their amount and type 742 rewards add their
    // days to the matching counters.
    fun buildReadTaskText(readTaskList: List<ReadTaskBean.ReadTask>): String {
        var receivableVoucher = 0
        var receivableVip = 0
        var receivedVoucher = 0
        var receivedVip = 0
        var firstUnfinishedIndex = -1
        // A null entry makes the whole method return an empty string, because return inside the
        // inline forEachIndexed leaves the function.
        readTaskList.forEachIndexed { index, task ->
            if (task == null) {
                return ""
            }
            val status = task.status
            if (status != 2) {
                if (status == 1) {
                    val reward = task.reward
                    if (reward != null) {
                        if (reward.type == 9047) {
                            receivableVoucher += reward.amount.toInt()
                        } else if (reward.type == 742) {
                            receivableVip += reward.days
                        }
                    }
                } else if (firstUnfinishedIndex < 0) {
                    taskQuota = task.minutes
                    firstUnfinishedIndex = index
                }
            } else {
                val reward = task.reward
                if (reward != null) {
                    if (reward.type == 9047) {
                        receivedVoucher += reward.amount.toInt()
                    } else if (reward.type == 742) {
                        receivedVip += reward.days
                    }
                }
            }
        }
        todayReadTime = ReadTimeManager.getInstance().getTodayReadTime()
        // With nothing receivable, the text describes the next unfinished task or, failing that,
        // today's received totals.
        if (receivableVoucher <= 0 && receivableVip <= 0) {
            if (firstUnfinishedIndex >= 0) {
                readStatus = "status_read_task_not_complete"
                val task = readTaskList[firstUnfinishedIndex]
                var prefix = "再读"
                val defaultPrefix = if (task.finishedCount > 0) "再读" else "读"
                if (task.reward != null) {
                    // Example: a 30-minute task with 10 minutes read today leaves 20, giving
                    // prefix + "20分钟得…"; a remainder below 1 is shown as 1. The prefix is "再读"
                    // after earlier finishes and "读" otherwise, except that a local book with time
                    // already read keeps "再读".
                    val remain = task.minutes - todayReadTime
                    if (!Util.isLocalBookByBookId(getReadBookId()) || remain >= task.minutes) {
                        prefix = defaultPrefix
                    }
                    var minutes = 1
                    if (remain >= 1) {
                        minutes = remain
                    }
                    val type = task.reward.type
                    if (type == 9047) {
                        return prefix + minutes + "分钟得<b><tt>" + task.reward.amount + "</tt></b>代金券"
                    }
                    if (type == 742) {
                        return prefix + minutes + "分钟得<b><tt>" + task.reward.days + "</tt></b>天会员"
                    }
                }
                // A task without a reward, or with another reward type, yields empty text while
                // readStatus is already set to not complete.
                return ""
            }
            if (receivedVoucher > 0 || receivedVip > 0) {
                readStatus = "status_read_task_all_received"
                if (receivedVoucher > 0 && receivedVip > 0) {
                    return "今日共获取<b><tt>" + receivedVoucher + "</tt></b>代金券+<b><tt>" + receivedVip + "</tt></b>天会员"
                }
                if (receivedVoucher > 0) {
                    return "今日共获取<b><tt>" + receivedVoucher + "</tt></b>代金券"
                }
                if (receivedVip > 0) {
                    return "今日共获取<b><tt>" + receivedVip + "</tt></b>天会员"
                }
            }
            return ""
        }
        // Anything receivable takes priority over unfinished tasks, and the text lists only the
        // receivable totals.
        readStatus = "status_read_task_has_complete"
        if (receivableVoucher > 0 && receivableVip > 0) {
            return "<b><tt>" + receivableVoucher + "</tt></b>代金券+<b><tt>" + receivableVip + "</tt></b>天会员可领"
        }
        if (receivableVoucher > 0) {
            return "<b><tt>" + receivableVoucher + "</tt></b>代金券可领"
        }
        return "<b><tt>" + receivableVip + "</tt></b>天会员可领"
    }

    // Returns the gap from the current 1-based chapter to the first id above it, in list order, or
    // 0 when there is none; the list is not sorted here.
    fun findChapterDistance(chapterIndex: Int): Int {
        val chapterId = chapterIndex + 1
        if (chapterIds != null) {
            if (chapterIds!!.size > 0) {
                for (id in chapterIds!!) {
                    if (id > chapterId) {
                        return id - chapterId
                    }
                }
            }
        }
        return 0
    }

    // The listener and loader are built on the first call and keep that call's bookId for
    // loadReadTasks; later calls only issue loadAd. A null result keeps any earlier adBean.
    fun loadAdBean(bookId: String?) {
        if (readTaskLoader == null) {
            adBeanListener = object : ReadTaskLoader.AdListener {
                override fun onLoaded(adResult: AdResult?) {
                    performAnim = true
                    if (adResult != null) {
                        adBean = adResult.adBean
                    }
                    if (adBean == null) {
                        return
                    }
                    // taskReceived drives the show: read-task beans leave it to loadReadTasks,
                    // while other beans show after 500 ms and clear the flag.
                    taskReceived = true
                    if (adBean!!.isReadTask()) {
                        loadReadTasks(bookId)
                        return
                    }
                    if (taskReceived) {
                        showFloatMessageDelayed()
                        taskReceived = false
                    }
                }

                override fun onLoadFail() {
                    clearFloatMessage()
                }
            }
            readTaskLoader = ReadTaskLoader(adBeanListener)
        }
        readTaskLoader?.loadAd(bookId)
    }

    // Stores the state for views created later, and forwards paran_is_hide_view = !isPaused when a
    // proxy already exists.
    fun updateCoinViewVisible(isPaused: Boolean) {
        this.isPaused = isPaused
        if (bookBrowserProxy != null) {
            val bundle = Bundle()
            bundle.putBoolean("paran_is_hide_view", !isPaused)
            bundle.putString("transact_command", "paran_is_hide_view")
            bookBrowserProxy!!.transact(bundle, null)
        }
    }

    // Removes only the exact <b><tt> and </tt></b> pairs that buildReadTaskText inserts.
    fun getPlainText(): String {
        return fontTitle.replace("<b><tt>", "").replace("</tt></b>", "")
    }

    fun reportListenExpose(page_key: String?, page_name: String?, id: String?) {
        val event = EventMapData()
        event.page_type = "reading"
        event.page_key = page_key
        event.page_name = page_name
        event.cli_res_type = "expose"
        val block = ExposeBlock()
        block.id = id
        block.name = "听书"
        block.type = "listen_book"
        block.pos = ""
        event.blocks = ArrayList()
        event.blocks.add(block)
        Util.showEvent(event)
    }

    // Records bookId, loads tou fang data, and re-arms a ten-minute refresh. The runnable calls
    // this method again, which removes any pending copy before reposting, so at most one refresh
    // is queued.
    fun loadTouFangInfo(bookId: String?) {
        this.bookId = bookId
        if (touFangLoader == null) {
            touFangListener = object : TouFangLoader.Listener {
                override fun onLoaded(
                    feeNotice: TouFangResult.FeeNotice?, banner: TouFangResult.BookBanner?,
                    pendant: TouFangResult.PendantInfo?, pendants: List<TouFangResult.Pendant>?,
                    extra: TouFangResult.TouFangExtra?
                ) {
                    LOG.E(LOG_TAG, "mPendants = " + pendants)
                    showFeeNotice(feeNotice)
                    pendantInfo = pendant
                    touFangExtra = extra
                    // Fields are set before the TYPE_BOOK change is broadcast, so listeners read
                    // the new pendant and extra.
                    RefreshNotifier.notifyChanged(RefreshNotifier.Type.TYPE_BOOK)
                }

                override fun onLoadFail() {
                    pendantInfo = null
                    taskReceived = false
                }
            }
            touFangLoader = TouFangLoader(touFangListener)
        }
        touFangLoader!!.load(this.bookId)
        if (refreshRunnable == null) {
            refreshRunnable = Runnable {
                LOG.E(LOG_TAG, "定时请求")
                if (isViewAttached() && touFangLoader != null && !TextUtils.isEmpty(this.bookId)) {
                    loadTouFangInfo(this.bookId)
                }
            }
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(refreshRunnable!!)
        }
        IreaderApplication.getInstance().getHandler().postDelayed(refreshRunnable!!, 600000L)
    }

    // Shows the back-press pay window at most once per 24 h per account and book. It returns false
    // for resource type 1, inside that window, without an image URL, or when neither case holds:
    // unpaid with the current fee chapter due and the balance not enough, or paid but not
    // continued.
    fun showPayCloseConfirm(
        paid: Boolean?, continued: Boolean?, linkUrl: String?, imageUrl: String?,
        reportTag: String?
    ): Boolean {
        if (getView() != null && getView().mControl != null) {
            if (getBook() != null && getBook()!!.getBookItem().mResourceType == 1) {
                return false
            }
            val lastShowTime = SPHelperTemp.getInstance()
                .getLong(Account.getInstance().userName + "_isShowPayClose_" + getReadBookId(), 0L)
            if (System.currentTimeMillis() - lastShowTime < 86400000L) {
                return false
            }
            val unpaidCase = paid == false && isCurrentFeeChapterNeedPay()
                    && getView().isFeeChapter(getCurrentChapterIndex()) && !isBalanceEnough()
            val paidCase = paid == true && continued == false
            if (!TextUtils.isEmpty(imageUrl) && (unpaidCase || paidCase)) {
                val confirm = WindowPayCloseBackConfirm(getView().context)
                getView().mControl.show(900000001, confirm)
                confirm.setImageResource(imageUrl)
                PayCloseReport.reportShow(bookId, getCurChapterIndexString(), reportTag)
                // Stored as soon as the window is shown, before any click, so closing it still
                // starts the 24 h wait.
                SPHelperTemp.getInstance()
                    .setLong(
                        Account.getInstance().userName + "_isShowPayClose_" + getReadBookId(),
                        System.currentTimeMillis()
                    )
                confirm.setOnPayCloseViewClickListener(object : WindowPayCloseBackConfirm.OnPayCloseViewClickListener {
                    override fun onExitClick() {
                        // inQuickClick filters rapid repeat taps on both buttons.
                        if (PluginRely.inQuickClick()) {
                            return
                        }
                        PayCloseReport.reportClick(bookId, getCurChapterIndexString(), reportTag, "关闭", "button")
                        confirm.close()
                    }

                    override fun onPicClick() {
                        if (PluginRely.inQuickClick()) {
                            return
                        }
                        if (TextUtils.isEmpty(linkUrl)) {
                            return
                        }
                        PayCloseReport.reportClick(bookId, getCurChapterIndexString(), reportTag, "none", "picture")
                        PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), linkUrl, null)
                        confirm.close()
                    }
                })
                // The navigation bar is closed through a post on the fragment handler after the
                // window is shown.
                getView().getHandler().post { SystemBarUtil.closeNavigationBar(getView().activity) }
                return true
            }
        }
        return false
    }

    fun hasAssetResult(): Boolean {
        return assetResult != null
    }

    // Priority order: fee info with showType 1 shows the fee banner; otherwise vipInfo showType 1
    // shows the VIP banner; anything else, including null, resets the banner to 0.
    fun applyVipInfo(vipInfo: VipInfo?) {
        if (getView() == null) {
            return
        }
        if (vipInfo == null) {
            getView().resetVipBanner(0)
            return
        }
        val feeInfo = vipInfo.feeInfo
        if (feeInfo != null && feeInfo.showType == 1) {
            getView().showVipFeeBanner(vipInfo.feeInfo.title, vipInfo.feeInfo.content)
            return
        }
        if (vipInfo.showType == 1) {
            getView().showVipBanner(vipInfo.icon, vipInfo.title, vipInfo.content)
        } else {
            getView().resetVipBanner(0)
        }
    }

    // A cached bean is delivered at once. Otherwise the inner listener, created with the loader on
    // the first uncached call, caches the bean and forwards it to the listener given in that first
    // call.
    fun loadCommonBean(bookId: String?, commonListener: CommonLoader.Listener) {
        val bean = commonBean
        if (bean == null) {
            if (commonLoader == null) {
                this.commonListener = object : CommonLoader.Listener {
                    override fun onLoaded(commonBean: CommonBean) {
                        this@BookBrowserPresenter.commonBean = commonBean
                        commonListener.onLoaded(this@BookBrowserPresenter.commonBean)
                    }

                    override fun onLoadFail() {
                        commonListener.onLoadFail()
                    }
                }
                commonLoader = CommonLoader(this.commonListener)
            }
            commonLoader!!.load(bookId)
        } else {
            commonListener.onLoaded(bean)
        }
    }

    // From here on, the overrides implement the seven contract pairs by forwarding to the matching
    // sub-object with the arguments unchanged; none of them adds logic of its own.
    override fun hideMenuWindows() {
        bookMenuView.hideMenuWindows()
    }

    override fun clearMarkSelection() {
        markView.clearMarkSelection()
    }

    override fun onIdeaBookLoaded(book: BookController?) {
        ideaPresenter.onIdeaBookLoaded(book)
    }

    // Engine messages go straight to enginePresenter, and its handled flag is returned unchanged.
    override fun handleEngineMessage(msg: Message): Boolean {
        return enginePresenter.handleEngineMessage(msg)
    }

    override fun onViewTouch(v: View, event: MotionEvent, param: Int): Boolean {
        return toolView.onViewTouch(v, event, param)
    }

    override fun addSummary(summary: Summary) {
        bookMenuPresenter.addSummary(summary)
    }

    override fun showToolBar() {
        toolPresenter.showToolBar()
    }

    override fun getFeeChapterIndex(): Int {
        return feePresenter.getFeeChapterIndex()
    }

    override fun loadBookMarks() {
        markPresenter.loadBookMarks()
    }

    override fun showMenu() {
        toolView.showMenu()
    }

    override fun loadPageAds() {
        jniViewPresenter.loadPageAds()
    }

    override fun hideMenu() {
        toolView.hideMenu()
    }

    override fun refreshMenuView() {
        bookMenuView.refreshMenuView()
    }

    override fun getChapterAdPosManager(): IAdPosManager? {
        return jniViewPresenter.getChapterAdPosManager()
    }

    override fun setMarkTime(time: Long) {
        markPresenter.setMarkTime(time)
    }

    override fun showFontWindow() {
        bookMenuPresenter.showFontWindow()
    }

    override fun hideMenuView() {
        bookMenuView.hideMenuView()
    }

    override fun getSelectedText(): String? {
        return markView.getSelectedText()
    }

    override fun setMenuState(state: Int) {
        toolView.setMenuState(state)
    }

    override fun hideAdViews() {
        jniViewView.hideAdViews()
    }

    override fun showThemeWindow() {
        bookMenuPresenter.showThemeWindow()
    }

    override fun openBook() {
        enginePresenter.openBook()
    }

    override fun showAudioLayout(audioBean: PendantBean?) {
        jniViewView.showAudioLayout(audioBean)
    }

    override fun hideToolBar() {
        toolPresenter.hideToolBar()
    }

    override fun setFontSize(size: Int) {
        bookMenuPresenter.setFontSize(size)
    }

    // getLayoutCore, getBrowserPresenter, getReadBookId, getBook and isCoreReady go to the
    // fragment rather than to a sub-presenter.
    override fun getLayoutCore(): LayoutCore {
        return bookBrowserFragment.getLayoutCore()
    }

    override fun deleteSummary(summary: Summary) {
        bookMenuPresenter.deleteSummary(summary)
    }

    override fun refreshPageAds() {
        jniViewPresenter.refreshPageAds()
    }

    override fun showMarkMenu() {
        markView.showMarkMenu()
    }

    override fun getMenuViews(): ArrayList<View> {
        return bookMenuView.getMenuViews()
    }

    override fun getBrowserPresenter(): BookBrowserPresenter {
        return bookBrowserFragment.getBrowserPresenter()
    }

    override fun setReadTheme(theme: String?) {
        bookMenuPresenter.setReadTheme(theme)
    }

    override fun onHighlightColorChanged(win: WindowReadHighlight, color: Int) {
        markPresenter.onHighlightColorChanged(win, color)
    }

    override fun showBrightnessWindow() {
        bookMenuPresenter.showBrightnessWindow()
    }

    override fun clearHighlight() {
        markPresenter.clearHighlight()
    }

    override fun showFlipModeWindow() {
        bookMenuPresenter.showFlipModeWindow()
    }

    override fun showSummary(summary: Summary) {
        bookMenuView.showSummary(summary)
    }

    override fun showGuide() {
        toolView.showGuide()
    }

    override fun isNightMode(): Boolean {
        return bookMenuPresenter.isNightMode()
    }

    override fun onSelectPoints(twoPointF: TwoPointF, z: Boolean, z1: Boolean) {
        markView.onSelectPoints(twoPointF, z, z1)
    }

    override fun getMenuHolder(): ReadMenuHolder? {
        return bookMenuView.getMenuHolder()
    }

    override fun onMarkResult(code: Int, intent: Intent?) {
        markView.onMarkResult(code, intent)
    }

    override fun releasePageAds() {
        jniViewPresenter.releasePageAds()
    }

    override fun setSelectMode(z: Boolean) {
        markView.setSelectMode(z)
    }

    override fun hideGuide() {
        toolView.hideGuide()
    }

    override fun sendIdea(content: String, summary: String, z: Boolean) {
        ideaPresenter.sendIdea(content, summary, z)
    }

    override fun hideMarkMenu() {
        markView.hideMarkMenu()
    }

    override fun onFlipModeClick(v: View, win: WindowReadFlipMode) {
        bookMenuPresenter.onFlipModeClick(v, win)
    }

    override fun showMoreSettings() {
        bookMenuPresenter.showMoreSettings()
    }

    override fun isMenuShowing(): Boolean {
        return toolView.isMenuShowing()
    }

    override fun toggleBookMark(z: Boolean, z1: Boolean) {
        markPresenter.toggleBookMark(z, z1)
    }

    // The idea dialog is held by markPresenter, not ideaPresenter; setIdeaDialog uses the same
    // owner.
    override fun getIdeaDialog(): IdeaDialog? {
        return markPresenter.getIdeaDialog()
    }

    override fun showMarkPopup(x: Int, y: Int, scale: Float) {
        markView.showMarkPopup(x, y, scale)
    }

    override fun showAutoScrollWindow() {
        bookMenuPresenter.showAutoScrollWindow()
    }

    override fun onMarkShare(z: Boolean, s1: String?, chapterId: String, s2: String?) {
        markPresenter.onMarkShare(z, s1, chapterId, s2)
    }

    override fun getFeeUrl(): String? {
        return feePresenter.getFeeUrl()
    }

    // Sharing and copying highlights go to toolPresenter, while deleting and clearing them go to
    // markPresenter.
    override fun shareHighlight(light: BookHighLight?) {
        toolPresenter.shareHighlight(light)
    }

    override fun deleteHighlight(light: BookHighLight?) {
        markPresenter.deleteHighlight(light)
    }

    override fun setEyeProtect(z: Boolean) {
        bookMenuPresenter.setEyeProtect(z)
    }

    override fun dispatchMenuTouch(event: MotionEvent): Boolean? {
        return toolView.dispatchMenuTouch(event)
    }

    override fun attachMainView(mainView: MainView) {
        toolPresenter.attachMainView(mainView)
    }

    override fun getPageAdItems(i1: Int, i2: Int, i3: Int, i4: Int, z: Boolean, z1: Boolean): Array<JNIAdItem>? {
        return jniViewPresenter.getPageAdItems(i1, i2, i3, i4, z, z1)
    }

    override fun onHighlightNote(win: WindowReadHighlight, note: String?) {
        markPresenter.onHighlightNote(win, note)
    }

    override fun getTtsMarkHelper(): TtsMarkHelper {
        return markPresenter.getTtsMarkHelper()
    }

    override fun setAdEnable(z: Boolean) {
        jniViewPresenter.setAdEnable(z)
    }

    override fun getIdeaKey(i1: Int, f1: Float, i2: Int, f2: Float): String {
        return ideaPresenter.getIdeaKey(i1, f1, i2, f2)
    }

    // Empty: this class binds nothing itself, and the sub-views get their presenters through the
    // constructor defaults.
    override fun bindView(view: LifecycleView) {
    }

    override fun refreshIdeas() {
        ideaPresenter.refreshIdeas()
    }

    override fun showLayoutWindow() {
        bookMenuPresenter.showLayoutWindow()
    }

    override fun getReadBookId(): String? {
        return bookBrowserFragment.getReadBookId()
    }

    override fun getReadMenuBar(): ReadMenu_Bar? {
        return bookMenuView.getReadMenuBar()
    }

    override fun refreshMarkView() {
        markView.refreshMarkView()
    }

    override fun getConfigChanger(): ConfigChanger? {
        return bookMenuPresenter.getConfigChanger()
    }

    override fun onFeeResult(s1: String?, s2: String?) {
        feePresenter.onFeeResult(s1, s2)
    }

    override fun clearMarkView() {
        markView.clearMarkView()
    }

    override fun getIdeaWindow(): AbsWindow? {
        return ideaView.getIdeaWindow()
    }

    override fun getMarkId(): Long {
        return markPresenter.getMarkId()
    }

    override fun showCatalog() {
        bookMenuPresenter.showCatalog()
    }

    override fun resetMenuView() {
        bookMenuView.resetMenuView()
    }

    override fun showMessageTip(msg: JNIMessageStrs, rect: Rect?) {
        toolView.showMessageTip(msg, rect)
    }

    override fun refreshToolBar() {
        toolPresenter.refreshToolBar()
    }

    // Gate used by showHotAnimation and checkFastTurn before they touch the hot view or the alert.
    override fun isCoolContentEnabled(): Boolean {
        return jniViewPresenter.isCoolContentEnabled()
    }

    override fun showCopyTip() {
        markView.showCopyTip()
    }

    override fun onKeyDownEvent(keyCode: Int, event: KeyEvent): Boolean {
        return toolView.onKeyDownEvent(keyCode, event)
    }

    override fun switchNightMode(z: Boolean): Boolean {
        return bookMenuPresenter.switchNightMode(z)
    }

    override fun handleFeeLink(linkUrl: String, param: Int): Boolean {
        return feePresenter.handleFeeLink(linkUrl, param)
    }

    override fun showSearchWindow() {
        bookMenuPresenter.showSearchWindow()
    }

    override fun setFullScreen(z: Boolean, z1: Boolean) {
        toolView.setFullScreen(z, z1)
    }

    override fun copyHighlight(light: BookHighLight?) {
        toolPresenter.copyHighlight(light)
    }

    override fun updateMarkColor(color: Int, z: Boolean) {
        markView.updateMarkColor(color, z)
    }

    override fun showFeePage(
        jsonObject: JSONObject, array: JSONArray?, extra: JSONObject?,
        integer: Int?, s1: String?, param: Int, integer1: Int?,
        extra1: JSONObject?
    ) {
        feeView.showFeePage(jsonObject, array, extra, integer, s1, param, integer1, extra1)
    }

    override fun createAdView(mAdProxy: AdProxy, pos: String, group: ViewGroup?): IAdView? {
        return jniViewView.createAdView(mAdProxy, pos, group)
    }

    override fun onAdShown() {
        jniViewPresenter.onAdShown()
    }

    override fun showBrightnessTip() {
        toolView.showBrightnessTip()
    }

    override fun onAdClosed() {
        jniViewPresenter.onAdClosed()
    }

    override fun refreshMarks() {
        markPresenter.refreshMarks()
    }

    override fun setBackgroundTheme(theme: String?) {
        bookMenuPresenter.setBackgroundTheme(theme)
    }

    override fun setLineSpace(space: Int) {
        bookMenuPresenter.setLineSpace(space)
    }

    override fun onKeyUpEvent(keyCode: Int, event: KeyEvent): Boolean {
        return toolView.onKeyUpEvent(keyCode, event)
    }

    override fun onPageScroll(chapterIndex: Int, pageIndex: Int, z: Boolean, x: Float, y: Float) {
        toolPresenter.onPageScroll(chapterIndex, pageIndex, z, x, y)
    }

    override fun getIdeaData(): IdeaPresenterImpl.IdeaData? {
        return ideaPresenter.getIdeaData()
    }

    override fun setCustomThemeWindow(theme: WindowCustomBackgroundTheme?) {
        bookMenuView.setCustomThemeWindow(theme)
    }

    override fun showListenMenu() {
        bookMenuPresenter.showListenMenu()
    }

    override fun showBatchFee(array: JSONArray?, integer: Int?, s1: String?, param: Int, integer1: Int?) {
        feeView.showBatchFee(array, integer, s1, param, integer1)
    }

    override fun getPageAdPosManager(): IAdPosManager? {
        return jniViewPresenter.getPageAdPosManager()
    }

    override fun showTtsMenu() {
        bookMenuPresenter.showTtsMenu()
    }

    override fun getChapterFeeUrl(s1: String?, order: ReadOrder?, z: Boolean, z1: Boolean, param: Int): String? {
        // Chapter fee URLs are built by toolPresenter, while getFeeUrl and handleFeeLink go to
        // feePresenter.
        return toolPresenter.getChapterFeeUrl(s1, order, z, z1, param)
    }

    override fun getPageAdView(): IAdView? {
        return jniViewView.getPageAdView()
    }

    override fun isBookOpened(): Boolean {
        return enginePresenter.isBookOpened()
    }

    // Used by loadPreReadContent to turn the preview response into the text stored in
    // ReadOrder.mPreReadValue.
    override fun parsePreReadContent(data: String, z: Boolean): String? {
        return toolPresenter.parsePreReadContent(data, z)
    }

    override fun closeMenu(z: Boolean, runnable: Runnable?) {
        toolView.closeMenu(z, runnable)
    }

    override fun openCatalog() {
        toolPresenter.openCatalog()
    }

    override fun getFontListWindow(): WindowReadFontList? {
        return bookMenuView.getFontListWindow()
    }

    override fun openSettings() {
        toolPresenter.openSettings()
    }

    override fun removeAdViews() {
        jniViewView.removeAdViews()
    }

    override fun openIdea(idearBundle: Bundle) {
        ideaPresenter.openIdea(idearBundle)
    }

    override fun openSearch() {
        toolPresenter.openSearch()
    }

    override fun createIdeaData(fragment: BookBrowserFragment?): IdeaPresenterImpl.IdeaData {
        return ideaPresenter.createIdeaData(fragment)
    }

    override fun refreshAdViews() {
        jniViewView.refreshAdViews()
    }

    override fun showSummaryWindow() {
        bookMenuPresenter.showSummaryWindow()
    }

    override fun setToolBarVisible(z: Boolean) {
        toolView.setToolBarVisible(z)
    }

    override fun dismissMarkWindow() {
        markView.dismissMarkWindow()
    }

    override fun showDownloadMenu() {
        bookMenuPresenter.showDownloadMenu()
    }

    override fun showShareMenu() {
        bookMenuPresenter.showShareMenu()
    }

    override fun setFontListWindow(list: WindowReadFontList?) {
        bookMenuView.setFontListWindow(list)
    }

    override fun refreshMenu() {
        toolView.refreshMenu()
    }

    override fun onAdClick(id: String?) {
        jniViewPresenter.onAdClick(id)
    }

    override fun getAdItemCallback(): JNIAdItemCallback {
        return jniViewPresenter.getAdItemCallback()
    }

    override fun getBook(): BookController? {
        return bookBrowserFragment.getBook()
    }

    override fun showToolTip(resId: Int) {
        toolView.showToolTip(resId)
    }

    override fun loadIdeaList(
        view: ListView?, textView: TextView?, z: Boolean, i1: Int, i2: Int, i3: Int,
        uuids: String, z1: Boolean, footView: View
    ) {
        ideaPresenter.loadIdeaList(view, textView, z, i1, i2, i3, uuids, z1, footView)
    }

    override fun showReadSettings() {
        bookMenuPresenter.showReadSettings()
    }

    override fun showClickTip(str: String, rect: Rect?, listener: View.OnClickListener?) {
        toolView.showClickTip(str, rect, listener)
    }

    override fun openListen() {
        toolPresenter.openListen()
    }

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        return toolView.handleTouchEvent(event)
    }

    override fun isGuideShowing(): Boolean {
        return toolView.isGuideShowing()
    }

    override fun showTextTip(text: String?) {
        toolView.showTextTip(text)
    }

    override fun onKeyLongPressEvent(keyCode: Int, event: KeyEvent): Boolean {
        return toolView.onKeyLongPressEvent(keyCode, event)
    }

    override fun isMenuReady(): Boolean {
        return bookMenuPresenter.isMenuReady()
    }

    override fun setScreenOn(z: Boolean) {
        bookMenuPresenter.setScreenOn(z)
    }

    override fun onAdChapterChanged(chapterIndex: Int) {
        jniViewPresenter.onAdChapterChanged(chapterIndex)
    }

    override fun showMenuView() {
        bookMenuView.showMenuView()
    }

    override fun setBrightness(value: Float, z: Boolean, s1: String?) {
        bookMenuPresenter.setBrightness(value, z, s1)
    }

    override fun showPageMessage(msg: JNIMessageStrs) {
        toolView.showPageMessage(msg)
    }

    override fun onMarkViewShown() {
        markView.onMarkViewShown()
    }

    override fun getCurrentWindow(): WindowBase? {
        return bookMenuView.getCurrentWindow()
    }

    override fun onChapterFeeChanged(chapterIndex: Int) {
        feePresenter.onChapterFeeChanged(chapterIndex)
    }

    override fun getIdeaPanel(): IdeaPanel? {
        return ideaPresenter.getIdeaPanel()
    }

    override fun showAdTip(text: String?) {
        jniViewView.showAdTip(text)
    }

    override fun showIdeaIcon(z: Boolean, i1: Int, i2: Int, i3: Int, i4: Int) {
        ideaView.showIdeaIcon(z, i1, i2, i3, i4)
    }

    override fun isAdViewShowing(): Boolean {
        return jniViewView.isAdViewShowing()
    }

    override fun setIdeaListView(view: ListView?, footer: View?) {
        ideaView.setIdeaListView(view, footer)
    }

    override fun showTranslateMenu() {
        bookMenuPresenter.showTranslateMenu()
    }

    override fun isIdeaEnabled(): Boolean {
        return ideaPresenter.isIdeaEnabled()
    }

    override fun showOrderWindow(z: Boolean, order: ReadOrder?, i1: Int, i2: Int) {
        feeView.showOrderWindow(z, order, i1, i2)
    }

    override fun setToolNightMode(z: Boolean) {
        toolView.setToolNightMode(z)
    }

    override fun preloadAds() {
        jniViewPresenter.preloadAds()
    }

    override fun showProgressMenu() {
        bookMenuPresenter.showProgressMenu()
    }

    override fun setVerticalLayout(z: Boolean) {
        bookMenuPresenter.setVerticalLayout(z)
    }

    override fun reportMarkPosition(position: String) {
        markPresenter.reportMarkPosition(position)
    }

    override fun openTts() {
        toolPresenter.openTts()
    }

    override fun hideMessageTip() {
        toolView.hideMessageTip()
    }

    override fun setCurrentWindow(base: WindowBase?) {
        bookMenuView.setCurrentWindow(base)
    }

    override fun jumpToChapter(chapterIndex: Int) {
        enginePresenter.jumpToChapter(chapterIndex)
    }

    override fun refreshStatusBar() {
        toolView.refreshStatusBar()
    }

    override fun isAdShowing(): Boolean {
        return jniViewPresenter.isAdShowing()
    }

    override fun getBannerAdView(): IAdView? {
        return jniViewPresenter.getBannerAdView()
    }

    override fun changeFont(fontFamily: String, type: Int) {
        bookMenuPresenter.changeFont(fontFamily, type)
    }

    override fun openShare() {
        toolPresenter.openShare()
    }

    override fun showRedPoint(redPointImage: View) {
        bookMenuPresenter.showRedPoint(redPointImage)
    }

    override fun switchScreenDirection(z: Boolean): Boolean {
        return bookMenuPresenter.switchScreenDirection(z)
    }

    override fun dismissMenu() {
        bookMenuView.dismissMenu()
    }

    override fun reportAdExpose(id: String?) {
        jniViewPresenter.reportAdExpose(id)
    }

    override fun showProgressTip(z: Boolean, progress: Int, max: Int) {
        toolView.showProgressTip(z, progress, max)
    }

    override fun showMarkList() {
        markPresenter.showMarkList()
    }

    override fun isToolBarShown(): Boolean {
        return toolPresenter.isToolBarShown()
    }

    override fun setMarkViewStyle(style: Int) {
        markView.setMarkViewStyle(style)
    }

    override fun setMarkEnable(z: Boolean) {
        markView.setMarkEnable(z)
    }

    override fun showCustomBackground() {
        bookMenuPresenter.showCustomBackground()
    }

    override fun getCustomThemeWindow(): WindowCustomBackgroundTheme? {
        return bookMenuView.getCustomThemeWindow()
    }

    override fun showRectTip(rect: Rect, i1: Int, i2: Int, i3: Int, z: Boolean) {
        toolView.showRectTip(rect, i1, i2, i3, z)
    }

    override fun getBottomAdPosManager(): IAdPosManager? {
        return jniViewPresenter.getBottomAdPosManager()
    }

    override fun updateMenuTheme() {
        bookMenuView.updateMenuTheme()
    }

    override fun getHighLighter(): HighLighter? {
        return markView.getHighLighter()
    }

    override fun showAutoBuyMenu() {
        bookMenuPresenter.showAutoBuyMenu()
    }

    override fun setAutoBuy(z: Boolean) {
        feePresenter.setAutoBuy(z)
    }

    override fun showLinkTip(str: String, rect: Rect?) {
        toolView.showLinkTip(str, rect)
    }

    // Called by the TouFangLoader listener with each loaded result, before the pendant fields are
    // updated.
    override fun showFeeNotice(feeNotice: TouFangResult.FeeNotice?) {
        feeView.showFeeNotice(feeNotice)
    }

    override fun hasPageAd(): Boolean {
        return jniViewPresenter.hasPageAd()
    }

    override fun refreshIdeaList(mListView: ListView, z: Boolean) {
        ideaView.refreshIdeaList(mListView, z)
    }

    override fun onDrawPageAdItem(pageView: PageView, jniAdItem: JNIAdItem?) {
        jniViewView.onDrawPageAdItem(pageView, jniAdItem)
    }

    override fun onPageEventChange(
        eventTypeOrdinal: Int, chapterIndex: Int, catalogIndex: Int, pageIndex: Int,
        pageCount: Int
    ) {
        jniViewPresenter.onPageEventChange(eventTypeOrdinal, chapterIndex, catalogIndex, pageIndex, pageCount)
    }

    override fun getAudioLayout(): BookBrowserAudioLayout? {
        return jniViewView.getAudioLayout()
    }

    override fun getSearcher(): Searcher? {
        return bookMenuView.getSearcher()
    }

    override fun setMarkMode(z: Boolean) {
        markPresenter.setMarkMode(z)
    }

    override fun resetSelection() {
        markView.resetSelection()
    }

    override fun setIndent(indent: Int) {
        bookMenuPresenter.setIndent(indent)
    }

    override fun releaseMenu() {
        bookMenuView.releaseMenu()
    }

    override fun publishIdea(idea: String) {
        toolPresenter.publishIdea(idea)
    }

    override fun setFlipMode(mode: Int) {
        bookMenuPresenter.setFlipMode(mode)
    }

    override fun isCoreReady(): Boolean {
        return bookBrowserFragment.isCoreReady()
    }

    override fun getCurrentHighlight(): BookHighLight? {
        return markPresenter.getCurrentHighlight()
    }

    override fun showChapterMessage(msg: JNIMessageStrs, rect: Rect?, z: Boolean) {
        toolView.showChapterMessage(msg, rect, z)
    }

    override fun getIdeaCount(z: Boolean, i1: Int, i2: Int, i3: Int): Pair<Int, ArrayList<IdeaItem>> {
        return ideaPresenter.getIdeaCount(z, i1, i2, i3)
    }

    override fun getFeeHtmlItem(bookId: String, i1: Int, i2: Int): JNIHtmlItem? {
        return feePresenter.getFeeHtmlItem(bookId, i1, i2)
    }

    override fun getBottomViews(): ArrayList<View> {
        return bookMenuView.getBottomViews()
    }

    override fun saveMarks() {
        markPresenter.saveMarks()
    }

    override fun getAdProxy(): AdProxy? {
        return jniViewPresenter.getAdProxy()
    }

    override fun showBookDetail() {
        bookMenuPresenter.showBookDetail()
    }

    override fun showChapterList() {
        bookMenuPresenter.showChapterList()
    }

    override fun onListenMenuClick(menuBar: ListenerMenuBar, param: Int) {
        bookMenuPresenter.onListenMenuClick(menuBar, param)
    }

    override fun stopVideo() {
        toolView.stopVideo()
    }

    override fun openDownload() {
        toolPresenter.openDownload()
    }

    override fun hideAllTips() {
        toolView.hideAllTips()
    }

    override fun setIdeaDialog(ideaDialog: IdeaDialog) {
        markPresenter.setIdeaDialog(ideaDialog)
    }

    override fun showShareWindow() {
        markView.showShareWindow()
    }

    override fun publishIdeaContent(content: String, z: Boolean, s1: String?, z1: Boolean, z2: Boolean) {
        ideaPresenter.publishIdeaContent(content, z, s1, z1, z2)
    }

    override fun showFeedback() {
        bookMenuPresenter.showFeedback()
    }

    override fun setShowMarkTip(z: Boolean) {
        markPresenter.setShowMarkTip(z)
    }

    override fun showIdeaView(view: View?) {
        ideaView.showIdeaView(view)
    }

    override fun hideShareWindow() {
        markView.hideShareWindow()
    }

    override fun setMarkVisible(z: Boolean) {
        markView.setMarkVisible(z)
    }

    override fun showRotateWindow() {
        bookMenuPresenter.showRotateWindow()
    }

    override fun showIdeaBubble(rect: Rect?, z: Boolean, i1: Int, i2: Int, i3: Int) {
        ideaView.showIdeaBubble(rect, z, i1, i2, i3)
    }

    override fun showListenTip() {
        toolView.showListenTip()
    }

    override fun isTipShowing(): Boolean {
        return toolView.isTipShowing()
    }

    override fun isEngineReady(): Boolean {
        return enginePresenter.isEngineReady()
    }

    // Used by reloadChapterFee and, through the fragment's book presenter, by onResume.
    override fun reloadChapter(chapterIndex: Int) {
        enginePresenter.reloadChapter(chapterIndex)
    }

    override fun showMenuWindow(windowBase: WindowBase) {
        bookMenuPresenter.showMenuWindow(windowBase)
    }

    override fun updateMarkView() {
        markView.updateMarkView()
    }

    override fun setBookPath(path: String?) {
        enginePresenter.setBookPath(path)
    }

    override fun getBookPath(): String? {
        return enginePresenter.getBookPath()
    }

    override fun invalidateMarks() {
        markView.invalidateMarks()
    }

    override fun onBookLoaded(absBook: BookController) {
        toolPresenter.onBookLoaded(absBook)
    }

    override fun onAdActivityResult(code: Int, intent: Intent?) {
        jniViewPresenter.onAdActivityResult(code, intent)
    }

    override fun setReadMenuBar(bar: ReadMenu_Bar?) {
        bookMenuView.setReadMenuBar(bar)
    }

    override fun getHighlightText(win: WindowReadHighlight): String? {
        return markPresenter.getHighlightText(win)
    }

    override fun onGenericTouch(event: MotionEvent): Boolean {
        return toolView.onGenericTouch(event)
    }

    override fun setProgress(progress: Float) {
        bookMenuPresenter.setProgress(progress)
    }

    override fun hideHighlightWindow() {
        markPresenter.hideHighlightWindow()
    }

    // Called by refreshReadTasks and by the coin countdown's half-task command.
    override fun openReadTaskH5(z: Boolean, z1: Boolean) {
        toolPresenter.openReadTaskH5(z, z1)
    }

    override fun setPageMargin(margin: Int) {
        bookMenuPresenter.setPageMargin(margin)
    }

    override fun isAutoScrolling(): Boolean {
        return toolView.isAutoScrolling()
    }
}
