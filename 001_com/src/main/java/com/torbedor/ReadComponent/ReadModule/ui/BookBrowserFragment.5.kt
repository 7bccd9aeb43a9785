package com.torbedor.ReadComponent.ReadModule.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RectF
import android.os.Build
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.torbedor.ReadComponent.CommonLayer.JniEngine.Book.BookMark
import com.torbedor.iReader.JNI.UICore
import com.torbedor.iReader.JNI.controler.MainView
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback
import com.torbedor.iReader.JNI.runtime.LayoutCore
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback
import com.torbedor.iReader.JNI.ui.JNIEventCallback
import com.torbedor.iReader.JNI.ui.JNITokenLoader
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.IreaderApplication
import com.torbedor.iReader.chapFooterAd.ChapFooterCPSAdData
import com.torbedor.iReader.chapFooterAd.ChapterFooterTextLinkView
import com.torbedor.iReader.coolcontent.ChapterFooterView
import com.torbedor.iReader.guide.GuideUI
import com.torbedor.iReader.module.idriver.business.IReadWidget
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.task.ReadDuration
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme
import ca.CloudProgressInfo
import dg.ChapterFooterModel
import f5.BookController
import f5.TextBook
import g6.ChapterStateListener
import g6.PageStateListener
import gd.FreeModeChecker
import h6.ReadDataHolder
import ie.CommonBeanRequest
import je.VipToastData
import pe.LayoutHelper
import q5.ProgressHolder
import ub.ChapterLoader
import x9.BookMarkChecksum
import x9.BookMarkSyncManager
import yd.StringUtil
import java.util.ArrayList

class BookBrowserFragment :
    BaseFragment<BookBrowserPresenter>(),
    GlobalObserver.EpubFontSwitchObserver,
    JNIEventCallback,
    JNITokenLoader,
    PageStateListener,
    JNIChapterGraphKeywordCallback,
    ChapterStateListener {
  var taskId: String? = null
  var cloudProgressInfo: CloudProgressInfo? = null
  var chapterId: String? = null
  var toast: Toast? = null
  var sourceTag: String? = null
  var chapterFooter: ChapterFooterView? = null
  var fromPage: String? = null
  var skipRefresh: Boolean = false
  var pendingResume: Boolean = false
  var fullScreenTask: FullScreenTask? = null
  var bookmarksChecked: Boolean = false
  var firstLayout: Boolean = false
  var bookName: String? = null
  var pageResumed: Boolean = false
  lateinit var layoutCore: LayoutCore
  var fullscreen: Boolean = false

  @JvmField
  var bookController: BookController? = null
  var hasStarted: Boolean = false
  lateinit var browserPresenter: BookBrowserPresenter
  var chapterLoader: ChapterLoader<*, *, *>? = null
  var created: Boolean = false
  var bookOpened: Boolean = false
  var autoScroll: Boolean = false
  var commonWindow: CommonWindow? = null
  var pageReady: Boolean = false
  var bookId: String? = null
  var bookActivity: Activity_BookBrowser_TXT? = null
  var bookContainer: FrameLayout? = null
  var lastUpEvent: MotionEvent? = null
  var lastDownEvent: MotionEvent? = null
  var readWidget: IReadWidget? = null
  var pageIndex: Int = 0
  var dividePageCallback: JNIDividePageCallback? = null
  var readDuration: ReadDuration? = null
  var receiver: BroadcastReceiver? = null
  var isTouFangReady: Boolean = false
  var gestureDetector: GestureDetector? = null
  var bookView: BookView? = null
  var pageRect: RectF? = null
  var rootLayout: FrameLayout? = null
  var guideUI: GuideUI? = null
  var bottomBarHolder: ProgressHolder? = null
  val bookPresenter: BookBrowserPresenter = BookBrowserPresenter(this)
  var viewWidth: Int = -1
  var viewHeight: Int = -1
  val readDataHolder: ReadDataHolder = ReadDataHolder()
  var firstLoad: Boolean = true
  var margins: IntArray = intArrayOf(0, 0, 0, 0)
  var initialAdsDisabled: Boolean = isAdsDisabled()
  val bookReceiver: BroadcastReceiver
  val postLayoutRunnable: Runnable
  val layoutHelper: LayoutHelper
  var chapterPos: Int = 0
  var lastHeight: Int = 0

  inner class FullScreenTask : Runnable {
    override fun run() {
      setInFullScreen(true)
    }
  }

  fun showVipToast(bookId: String) {
    // No VIP toast shows in free mode.
    if (FreeModeChecker.getInstance().isFreeMode()) return
    if (this.mPresenter != null && this.handler != null) {
      mPresenter!!.loadCommonBean(
        bookId, object : CommonBeanRequest.Callback {
          override fun onLoadSuccess(data: VipToastData?) {
            // The toast waits 500 ms and is dropped if the view has been destroyed by then. It
            // shows only when both its text and its detail are non-empty.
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
    bookView = bookContainer!!.findViewById<View>(com.vellelor.iReaderFree.R.id.bookview) as BookView
    // The engine and its main view are built only once; later calls only refresh the font and the
    // size listener.
    if (isEngineReady().not()) {
      layoutCore = LayoutCore(LayoutCoreCallback())
      layoutCore.setEventCallback(this)
      layoutCore.setTokenLoader(this)
      val contentView: MainView = layoutCore.createMainView(context)
      bookPresenter.setMainView(contentView)
      bookView!!.addView(contentView)
      // Core setup runs only after the main view is attached, and the presenter is told the core
      // is ready only after the engine config is applied.
      mPresenter.initCore()
      initEngineConfig()
      bookPresenter.onCoreReady()
    }
    updateFineBookFont()
    bookView!!.setOnSizeChangedListener { width, height -> onSurfaceSizeChanged(this, width, height) }
  }

  /** Syncs the unique keys of the given bookmarks; book types 3 and 4 are skipped. */
  fun saveBookmarks(marks: ArrayList<BookMark>?) {
    // Book types 3 and 4 never sync their bookmarks.
    if (getBook()!!.bookItem.mType != 3 &&
      getBook()!!.bookItem.mType != 4
    ) {
      val unique: String = BookMarkChecksum.getFileUnique(getBook()!!.bookItem)
      // A book with no unique file key has nothing to key the sync on, so it returns without
      // syncing.
      if (StringUtil.isEmpty(unique)) return
      val list3: ArrayList<String> = ArrayList()
      // A null list counts as empty and still syncs an empty key list under the book's unique key.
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
    if (pendingResume) {
      pendingResume = false
      // Resuming goes to the front of the queue so it runs before other pending messages. The flag
      // is cleared first so one pending resume is posted only once.
      handler?.postAtFrontOfQueue { resumeReading(this) }
    }
  }

  /** 注销时间广播接收者 */
  fun unregisterTimeReceiver() {
    try {
      activity.unregisterReceiver(receiver)
    } catch (th: Throwable) {
      LOG.e(th)
    } finally {
      // The field is cleared even when unregistering throws, so the next register call builds a
      // fresh receiver.
      receiver = null
    }
  }

  fun getBackgroundTheme(): WindowCustomBackgroundTheme? {
    return this.mPresenter.getBackgroundTheme()
  }

  /** 注册时间变化接收者 */
  fun registerTimeReceiver() {
    // An existing receiver is never registered twice.
    if (receiver == null) {
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          val action: String? = intent?.action
          // The clock refreshes once a minute on the time tick. It goes to the static UICore
          // setter before the engine is ready and to the layout core after.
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
            // The battery power is level/scale, for example 45/100 = 0.45. A missing level reads
            // as 0 and a missing scale as 100.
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
        // From Android 13 a runtime receiver must say whether it is exported; this one takes no
        // broadcasts from other apps.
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
    if (getBook() != null) {
      getBook()!!.attachCore(layoutCore)
      // A book that is already open skips opening and only sets up touch and page views again.
      if (!getBook()!!.isBookOpened()) {
        getBook()!!.openBook()
      } else {
        initTouchHandler()
        initPageViews()
      }
    }
    // The chapter cache of a text book is bound to the same layout core the book was attached to.
    if (getBook() is TextBook) {
      if ((getBook() as TextBook).getChapterCache() != null) {
        (getBook() as TextBook).getChapterCache().bindCore(layoutCore)
      }
    }
  }

  fun unregisterLocalReceiver() {
    PluginRely.unregisterReceiverLocalBroadCast(bookReceiver)
  }

  fun handleMenuToggle() {
    val control = this.mControl
    if (control == null || !control.hasShowMenu()) {
      LOG.D(
        "reader_dev",
        "mControl not  hasShowMenu..."
      )
      // During auto scroll, float messages are cleared and nothing else is set up.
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
    // No footer is built without a fragment view.
    if (this.view == null) {
      return null
    }
    // The cached footer is reused only when it is detached from any parent and belongs to the same
    // chapter. Otherwise it is replaced, because one view can have only one parent.
    if (chapterFooter != null && chapterFooter!!.parent == null && chapterFooter!!.getChapterIndex() == chapterIndex) {
      bindChapterFooter(chapterFooter!!, footerData, chapterIndex)
      return chapterFooter
    }
    chapterFooter = ChapterFooterView(this.context)
    bindChapterFooter(chapterFooter!!, footerData, chapterIndex)
    return chapterFooter
  }

  fun refreshPresenter() {
    bookPresenter.refresh()
  }

  fun bindChapterFooter(chapterFooterView: ChapterFooterView, footerData: ChapterFooterModel.FooterData?, chapterIndex: Int) {
    chapterFooterView.setData(footerData)
    chapterFooterView.update(mPresenter!!.getChapterFooterState(), chapterIndex)
  }

  override fun getBook(): BookController? {
    return this.bookController
  }

  /** 初始化触摸 */
  fun initTouchHandler() {
    this.gestureDetector = TouchGestureDetector(PageGestureListener())
    if (getBook() != null && this.bookView != null) {
      this.bookView?.setLongClickable(true)
      this.bookView
        ?.setOnTouchListener(object : View.OnTouchListener {
          @SuppressLint("ClickableViewAccessibility")
          override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Masking with 255 drops the pointer index bits, so a second finger going down reads
            // as ACTION_POINTER_DOWN (5) whatever its index.
            val action: Int = event.action and 255
            if (action == 0 && readWidget != null) {
              readWidget!!.closeMenu()
            }
            val pointerCount: Int = event.pointerCount
            var handled = false
            if (pointerCount > 1) {
              if (browserPresenter.isMultiTouchIntercepted()) {
                return browserPresenter.handleMultiTouch(v, event, action)
              }
              if (browserPresenter.isScaling()) {
                return browserPresenter.handleScale(event)
              }
              // The engine sees a second finger press only on the exact moment it lands, and only
              // when exactly two pointers are down.
              if (action == 5 && pointerCount == 2 && layoutCore
                  .onTwoFingerPress(
                    event.getX(0).toInt(), event
                      .getY(0).toInt(), event
                      .getX(1).toInt(), event
                      .getY(1).toInt()
                    )
              ) {
                // Rewriting the event to ACTION_CANCEL (3) ends any gesture the detector had begun
                // with the first finger, so no tap or fling fires after the two-finger press.
                if (action == 5) {
                  event.action = 3
                  gestureDetector!!.onTouchEvent(event)
                }
                // Both stored events are copies marked as pointer-down, so later code that reads
                // them sees a two-finger press, not a single tap. The copies come from
                // MotionEvent.obtain because the system recycles the original event after
                // dispatch.
                setDownEvent(MotionEvent.obtain(event))
                getDownEvent()?.action = 5
                setUpEvent(MotionEvent.obtain(event))
                getUpEvent()?.action = 5
                return true
              }
            }
            if (pointerCount == 1) {
              if (browserPresenter.isTouchOnAd(event)) {
                val adHandled = browserPresenter.handleAdTouch(event)
                // When the ad does not take the touch, it falls through to the reader's own
                // gesture handling.
                if (adHandled == true) {
                  setAdShowing(
                    event.action != 3 && event.action != 1 && event.action != 4
                  )
                  return adHandled
                }
              } else {
                setAdShowing(false)
              }
              // A copy of the down event is kept because the touch event is recycled once this
              // call returns.
              if (action == 0 && pointerCount == 1) {
                lastDownEvent = MotionEvent.obtain(event)
                lastDownEvent?.action = 0
              }
            }
            // While touch is blocked the detector gets no events, and the touch is reported as not
            // handled.
            if (!browserPresenter.isTouchBlocked()) {
              handled = gestureDetector!!.onTouchEvent(event)
            }
            return handled
          }
        })
    }
  }

  fun switchBook(bookId: String) {
    // Read task data is not requested in free mode.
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
    // The chapter index is kept in the view's tag so the link can be matched to its chapter later.
    chapterFooterTextLinkView.setTag(
      com.vellelor.iReaderFree.R.id.id_chapter_index,
      chapterIndex
    )
    // The link is hidden unless the ad has text with non-empty content.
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
      layoutCore.setForceFullscreenBgContainLayout(false)
    } else {
      layoutCore.setForceFullscreenBgContainLayout(true)
    }
  }
}
