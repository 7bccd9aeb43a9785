package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.ui.ReadingRecordUploader;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsUiListener;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import adapter.ChapterCataloguePanel;
import knowledge.KnowledgeManager;
import java.lang.reflect.Field;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    private View.OnKeyListener mKeyListener;
    public boolean mEnabled;
    public static boolean sAvailable;
    public static boolean sEnabled;
    private Time mTime = new Time();
    private MotionEvent downEvent = null;
    public MotionEvent lastMotionEvent = null;
    private boolean mReady;
    private MotionEvent upEvent = null;
    private GestureDetector mGestureDetector;
    private BroadcastReceiver mTimeBatteryReceiver;
    private AnnotationHelper adHelper;
    private boolean mNeedRefresh;
    public ConfigChanger configChanger;
    private ViewHighLight mHighLightView;
    private boolean mIsAutoPaging = false;
    public BookView bookView;
    private ImageViewer adController;
    private FrameLayout contentFrame;
    private LayoutInflater layoutInflater;
    private String pageKey;
    public LayoutCore layoutCore;
    private Searcher searcher;
    private GalleryManager mGalleryManager;
    private BookPresenter chapterPopup;
    private ChapterCataloguePanel mBookInfoProvider;
    private Dict2Plugin dictPlugin;
    public BaseBook book;
    private String adId;
    public String bookId = "";
    private TtsController ttsController;
    private ReadDuration taskManager;
    private ReadDuration mAuxTask;
    private IReadWidget readWidget;
    private boolean drmTimeStampValid;
    private boolean isPaused;
    private boolean isDestroyed;

    class CallbackKeys {

        static final String CALLBACK_KEY = "callback";

        static final String DATA_KEY = "data";

        static final String BEFORE_CLOSE_KEY = "before_close";

        static final String LOCATION_KEY = "location";

        CallbackKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }


    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * The field is looked up by reflection once and cached; false means the lookup failed and
         * setButtonBrightness will do nothing.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class cls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = cls.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * This is a no-op until initButtonBrightnessField has succeeded; reflection errors are
         * only logged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams sLp, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(sLp, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    class ReaderKeyListener implements android.view.View.OnKeyListener {

        ReaderKeyListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // With a window or highlight view open, volume keys are not sent to layoutCore;
            // returning false leaves them to the system.
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            int jniCode = Util.getJNIKeyEventCode(event);
            int jniAction = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniCode, jniAction);
        }
    }

    private void setupTouchListener() {
        mGestureDetector = new GestureHandler(new ReaderGestureListener());
        if (book != null && bookView != null) {
            bookView.setLongClickable(true);
            bookView.setOnTouchListener(new android.view.View.OnTouchListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                public boolean onTouch(View v, MotionEvent event) {
                    ttsController.updateActivityTime();// 更新TTS休息时间
                    // Masking with 0xFF drops the pointer-index bits, so ACTION_POINTER_DOWN and
                    // ACTION_POINTER_UP match whichever finger caused them; 0 is ACTION_DOWN.
                    int action = event.getAction() & 0xFF;
                    if (action == 0 && readWidget != null) {
                        readWidget.closeMenu();
                    }
                    int pointerCount = event.getPointerCount();
                    if (pointerCount > 1) {
                        if (adController != null && (adController.isZooming() || adController.isShowing())) {
                            // The stored down copy is replayed only once, then recycled and
                            // cleared, so later moves go straight through.
                            if (downEvent != null) {
                                adController.handleTouch(v, downEvent);
                                downEvent.recycle();
                                downEvent = null;
                            }
                            boolean res = adController.handleTouch(v, event);
                            // The viewer's touch stays enabled only while the gesture runs; it is
                            // turned off on up, cancel, pointer up or down.
                            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN
                                    || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                adController.setTouchEnabled(false);
                            }
                            return res;
                        }
                        if (mGalleryManager != null && mGalleryManager.getCurrentImageView() != null) {
                            if (lastMotionEvent != null) {
                                mGalleryManager.getCurrentImageView().onTouchEvent(lastMotionEvent);
                                lastMotionEvent.recycle();
                                lastMotionEvent = null;
                            }
                            return mGalleryManager.getCurrentImageView().onTouchEvent(event);
                        } else if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2) {

                            int x0 = (int) event.getX(0);
                            int y0 = (int) event.getY(0);
                            int x1 = (int) event.getX(1);
                            int y1 = (int) event.getY(1);
                            if (layoutCore.onTwoFingerPress(x0, y0, x1, y1)) {
                                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                    // Sending ACTION_CANCEL to the gesture detector when the
                                    // second finger lands stops the first finger's pending tap or
                                    // long press from firing.
                                    event.setAction(MotionEvent.ACTION_CANCEL); // 在双指按下时，把最后一个down事件取消掉
                                    mGestureDetector.onTouchEvent(event);
                                }
                                // These copies come from MotionEvent.obtain and must be recycled;
                                // the next multi-finger event replays them to the image viewer or
                                // gallery view before the live event, so that view sees the
                                // gesture start.
                                downEvent = MotionEvent.obtain(event);
                                downEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                lastMotionEvent = MotionEvent.obtain(event);
                                lastMotionEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                return true;
                            }
                        }
                    }
                    if (pointerCount == 1) {
                        if (mGalleryManager != null) {
                            // A single finger goes to the gallery when it touches inside the
                            // gallery rect, or when auto-paging is already running and this is not
                            // a new down.
                            if ((event.getAction() == MotionEvent.ACTION_DOWN || !mIsAutoPaging) && !mGalleryManager.isTouchInRect(event)) {
                                mIsAutoPaging = false;
                            } else {
                                // upEvent holds a copy of the last single-finger ACTION_DOWN;
                                // replaying it first lets the gallery see the start of a gesture
                                // that began outside its rect.
                                if (upEvent != null) {
                                    mGalleryManager.handleTouchEvent(upEvent);
                                    upEvent.recycle();
                                    upEvent = null;
                                }
                                boolean handled = mGalleryManager.handleTouchEvent(event);
                                if (handled) {
                                    // Auto-paging stays on until the gesture ends, so moves that
                                    // leave the rect keep going to the gallery.
                                    mIsAutoPaging = event.getAction() != MotionEvent.ACTION_CANCEL
                                            && event.getAction() != MotionEvent.ACTION_UP
                                            && event.getAction() != MotionEvent.ACTION_OUTSIDE;
                                    return handled;
                                }
                            }
                        } else {
                            mIsAutoPaging = false;
                        }
                        if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                            upEvent = MotionEvent.obtain(event);
                            upEvent.setAction(MotionEvent.ACTION_DOWN);
                        }
                    }
                    // While a page ad shows, returning false leaves the event unconsumed instead
                    // of feeding the gesture detector.
                    return isPageAdShowing() ? false : mGestureDetector.onTouchEvent(event);
                }
            });
        }
    }


    private void setupKeyListener() {
        mKeyListener = new ReaderKeyListener();
    }

    private void registerTimeReceiver() {
        // The null check stops a second registration; unregisterTimeReceiver clears the field so
        // the next call builds a new receiver.
        if (mTimeBatteryReceiver == null) {
            mTimeBatteryReceiver = new BroadcastReceiver() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // TIME_TICK arrives once a minute; the 24-hour format gives e.g. "09:05".
                    // Without a layoutCore the static core setter is used.
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        mTime.setToNow();
                        if (layoutCore == null) {
                            core.setInformationTimeStatic(mTime.format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(mTime.format("%H:%M"));
                        }

                        //账号上传分钟数据
                        if (book != null) {
                            BookItem mBookItem = book.getBookItem();
                            if (mBookItem != null) {
                                // Each tick records one minute of reading for the current book.
                                ReadingRecordUploader.getInstance().recordReadTime(mBookItem.mName, mBookItem.mFile, mBookItem.mBookID, 1);
                            }
                        }

                        if (mBookInfoProvider != null) {
                            mBookInfoProvider.syncIfIdle();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // The ratio is level over scale, e.g. 45/100 gives 0.45; the float cast
                        // keeps it from becoming 0 by integer division. Missing extras give 0/100,
                        // i.e. 0. A scale of 0 yields Infinity or NaN, not an exception.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        if (layoutCore == null) {
                            core.setInformationPowerStatic((float) level / scale);
                        } else {
                            layoutCore.setInformationPowerParam((float) level / scale);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                // BATTERY_CHANGED is sticky, so the current battery state is delivered right after
                // registering. A failure is only logged and the field stays set, so later calls do
                // not retry.
                getActivity().registerReceiver(mTimeBatteryReceiver, filter);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }


    private void unregisterTimeReceiver() {
        try {
            // The finally clears the field even when unregistering throws, e.g. for a receiver
            // that was never registered.
            getActivity().unregisterReceiver(mTimeBatteryReceiver);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            mTimeBatteryReceiver = null;
        }
    }

    private void setupTtsListener() {
        ttsController.setUiListener(new TtsUiListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onStatusChanged(TTSStatus err) {
                switch (err) {
                    case Play:
                        // The auxiliary duration task uses pageKey when set, otherwise the book
                        // id.
                        String bookId = TextUtils.isEmpty(pageKey) ? String.valueOf(book.getBookItem().mBookID) : pageKey;
                        String chapterId = String.valueOf(getCurrentChapterId());
                        mAuxTask.setBookId(bookId).addChapter(chapterId);
                        mAuxTask.start();
                        break;
                    case Pause:
                    case Stop:
                        // Pause and Stop both pause the auxiliary task; other statuses change
                        // nothing.
                        mAuxTask.pause();
                        break;
                }
            }

            @Override
            public void onShowWindow() {
                if (!mControl.isShowing(900000004)) {
                    showTtsWindow(1);
                }
            }

            @Override
            public void onDismissWindow() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onTtsExited() {
                scheduleRestReminder();
                String bookIdStr = String.valueOf(book.getBookItem().mBookID);
                String chapterId = String.valueOf(book.getCurrentChapterIndex());
                // On exit the auxiliary task stops and the main duration task resumes, so only one
                // of the two counts at a time. The bookId field, not bookIdStr, is passed as the
                // book type.
                mAuxTask.stop(false);
                taskManager.setBookId(bookIdStr).setBookType(bookId).addChapter(chapterId);
                taskManager.start();
            }

            @Override
            public void onTtsStarted() {
                cancelRestReminder();
                if (mNeedRefresh && !mControl.isShowing(900000004)) {
                    showTtsWindow(0);
                }
                String bookIdStr = String.valueOf(book.getBookItem().mBookID);
                String chapterId = String.valueOf(book.getCurrentChapterIndex());
                // The main duration task pauses while TTS runs and the auxiliary task counts
                // instead.
                taskManager.pause();
                mAuxTask.setBookId(bookIdStr).setBookType(bookId);
                mAuxTask.start();
            }

            @Override
            public void onModeChanged(int mode) {
                configChanger.ttsModeTo(mode);
                if (mControl.isShowing(900000004)) {
                    AbsWindow wnd = mControl.getWindow(900000004);
                    if (wnd != null && wnd instanceof WindowReadTTS) {
                        ((WindowReadTTS) wnd).setTTSCheckText(mode, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onTimeoutChanged(int time) {
                if (mControl.isShowing(900000004)) {
                    AbsWindow wnd = mControl.getWindow(900000004);
                    if (wnd != null && wnd instanceof WindowReadTTS) {
                        ((WindowReadTTS) wnd).setTTSTimeout(time);
                    }
                }
            }
        });
    }

    private void setupSearchListener() {
        searcher.setListener(new Searcher.OnSearchListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            // This is null when no window with that id exists or it is not a WindowReadSearch;
            // every callback skips work on null.
            private WindowReadSearch getSearchWnd() {
                AbsWindow wnd = mControl.getWindow(800000000);
                if (wnd != null && wnd instanceof com.torbedor.iReader.ui.window.WindowReadSearch) {
                    return (WindowReadSearch) wnd;
                }
                return null;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch wnd = getSearchWnd();
                if (wnd != null) wnd.onSearchStart();
            }

            @Override
            public void onSearchComplete(boolean next, boolean isTop) {
                WindowReadSearch wnd = getSearchWnd();
                if (wnd != null) {
                    // next true reports the end of a next/previous search with isTop; false
                    // reports a finished search.
                    if (next) {
                        wnd.onSearchEnd(isTop);
                    } else {
                        wnd.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch wnd = getSearchWnd();
                if (wnd != null) wnd.onSearchChange();
            }
        });
    }

    private void disableTouchAndKey() {
        if (bookView != null) {
            // The replacement handlers return false, so touches and keys are no longer handled
            // here. The key listener is replaced only when bookView exists.
            bookView.setOnTouchListener(new View.OnTouchListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            mKeyListener = new View.OnKeyListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isUseSystemFont) {
        if (layoutCore != null) {
            if (book instanceof SerializedEpubBook && book.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(isUseSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(isUseSystemFont);
            }
        }

        // 埋点 data
        EventMapData data = new EventMapData();
        data.page_type = "font";
        data.cli_res_type = "font_change";
        ArrayMap<String, String> extraMap = new ArrayMap<>();
        // The event logs "open" when the system font is turned on and "close" when it is turned
        // off.
        extraMap.put("type", isUseSystemFont ? "open" : "close");
        data.ext = extraMap;
        Util.clickEvent(data);
    }

    @Override
    public List<String> loadChapterGraphKeyword(int chapterIndex) {
        if (!KnowledgeManager.getInstance().isEntityEnabled()) {
            return null;
        } else {
            if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0 && chapterIndex >= 0) {
                return KnowledgeManager.getInstance().getEntities("" + book.getBookItem().mBookID, chapterIndex, book.getTotalPages());
            }
            return null;
        }
    }
}
