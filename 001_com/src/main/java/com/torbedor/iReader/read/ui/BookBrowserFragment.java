package com.torbedor.iReader.read.ui;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.ChapRecManager;
import com.torbedor.iReader.chapserialbook.SerialBookManager;
import com.torbedor.iReader.cloud3.vo.CloudBookmark;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.read.Book.Book;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.CatalogCache;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsManager;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fetcher.ReadBottomAdBean;
import com.torbedor.iReader.ui.fetcher.TripleTextBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.ReOrderListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WebProgressListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowAnimationListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowCloseListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.voice.entity.Relation;
import app.idea.cache.PercentIdeaDao;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import reader.ReaderSession;
import relation.RelationFetcher;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter>
        implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    /**
     * Keys of the JSON object handled by jsInvokeCallback.
     */
    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";
    }

    public interface IdeaListCallback {
        void onRetry();

        void onDataLoaded(ListView listview, ArrayList<BaseIdea> list);
    }

    /**
     * Matches one or more JavaScript identifiers joined by dots, such as "app.onClose" or "$cb".
     * Any name containing brackets, spaces, quotes or semicolons fails the match.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Returns the name unchanged only when the whole string matches JS_FUNCTION_NAME, and
     * otherwise returns "". Callers treat "" as no function, so a rejected name skips the
     * JavaScript call instead of building one from the raw text.
     */
    private static String toJsFunctionName(String name) {
        if (StringUtil.isEmpty(name) || !JS_FUNCTION_NAME.matcher(name).matches()) {
            return "";
        }
        return name;
    }

    /**
     * Turns data into one JavaScript argument literal. A parsed JSON string is quoted again, while
     * objects, arrays, numbers, booleans and null keep their JSON text. For example {"a":1} stays
     * {"a":1} and hello becomes "hello".
     */
    private static String toJsArgument(String data) {
        try {
            Object value = new JSONTokener(data).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number
                    || value instanceof Boolean || value == JSONObject.NULL) {
                return value.toString();
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
        // Reached when parsing fails or the value has another type. The whole input is then quoted
        // as one JSON string, so the raw text is never passed through as it is.
        return JSONObject.quote(data);
    }

    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public String bookId;
    public BookRecCard chapterRecord;
    public String bookPath = "";
    public MotionEvent lastMotionEvent = null;
    public Book book;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public boolean mIsVisible;
    private Bitmap mCoverBitmap;
    /**
     * Static, so this flag is shared by every instance.
     */
    public static boolean sIsReading;
    public static boolean sIsOpening;
    private static long lastStartTime = -1;
    private int mDownX = -1;
    private int currentChapter = -1;
    private Time mTime = new Time();
    private float mBrightness;
    private boolean brightnessChanged = false;
    private float fontScale;
    private String adId;
    private boolean isFinishedFlag;
    private MotionEvent downEvent = null;
    private MotionEvent upEvent = null;
    private boolean mIsFirstShow = true;
    private boolean mIsHidden = false;
    private ArrayMap<String, String> mExtraParams = new ArrayMap<>();
    private boolean isListLoading = false;
    private int fontSizeLevel = 1;
    private int chapterIndex = -1;
    private int lastPageIndex = -1;
    private boolean isFirstLayout = true;
    private boolean mIsAutoPaging = false;
    private CatalogCache mCatalogCache = new CatalogCache();
    /**
     * Four margin values, all zero until set.
     */
    private int[] pageMargins = {0, 0, 0, 0};
    /**
     * 6 dp converted to pixels once, when the fragment is constructed.
     */
    private int dividerPadding = Util.dipToPixel2(6);
    private boolean isDictReady = false;
    private boolean isDictAvailable = true;
    private int previousPageIndex = -1;
    private boolean mIsDictPluginInstalled = false;
    private String pageKey;
    private boolean mIsOpened;
    private boolean mIsPaused;
    private int mScreenMode;
    private boolean mIsTouching;
    private boolean mIsLongPress;
    private Rect mTouchRect;
    private BookHighLight bookHighLight;
    private long mLastClickTime;
    private boolean mIsFullScreen;
    private boolean mIsShowMenu;
    private String mBookName;
    private String mChapterName;
    private String mFilePath;
    private boolean mHasBookmark;
    private boolean mIsLocked;
    private boolean mIsTtsRunning;
    private boolean mIsLandscape;
    private boolean mIsSearching;
    private HighLighter highLighter;
    private Searcher searcher;
    private TtsManager ttsManager;
    private ReadViewController readViewController;
    private ReadTouchHandler touchHandler;
    private boolean mIsTimerRunning;
    private CountDownTimer countDownTimer;
    private View.OnKeyListener onKeyListener;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private BroadcastReceiver broadcastReceiver;
    private GestureDetector gestureDetector;
    private ReadGestureListener gestureListener;
    private ReadPopupHelper popupHelper;
    private ReadAnimationHelper animationHelper;
    private ViewHighLight viewHighLight;
    private FrameLayout rootLayout;
    private ReaderSession readerSession;
    private LayoutInflater inflater;
    private String mLastChapterId;
    private String mLastPosition;
    private WindowBase menuWindow;
    private WindowCustomBackgroundTheme customBackgroundWindow;
    private AbsWindow settingWindow;
    private ReadDialogHelper dialogHelper;
    private CloudBookmark cloudBookmark;
    private GalleryManager galleryManager;
    private int mPageCount;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow menuBarWindow;
    private boolean mIsMenuShowing;
    private int mMenuHeight;
    private IdeaManager ideaManager;
    private boolean mIsIdeaLoaded;
    private IdeaDialog ideaDialog;
    private ConfigChangeObserver configChangeObserver;
    private boolean mIsSwitchingChapter = false;
    private boolean mIsChapterLoaded = false;
    private int mTargetChapterIndex = -1;
    private boolean mIsPluginReady;
    private int mPluginState;
    private boolean mIsVoiceStarted;
    private boolean mIsVoicePaused;
    private boolean mIsRestart;
    private boolean mIsFromVoice;
    private boolean mIsOnlineBook;
    private boolean mIsSerialBook;
    private PluginInstaller pluginInstaller;
    private PluginLoader pluginLoader;
    private boolean mIsPluginLoading;
    private boolean mIsAnimating;
    private int mAnimationType;
    private Activity_BookBrowser_TXT browserActivity;
    private View contentView;
    private boolean mIsWidgetShown;
    private IReadWidget readWidget;
    private AbsWindow tipWindow;
    private AbsWindow searchWindow;
    private AbsWindow ttsWindow;
    private ReadTask readTimeTask;
    private ReadTask readDurationTask;
    private BookBrowserAudioLayout audioLayout;
    private ValueAnimator valueAnimator;
    private boolean mIsAudioShown;
    private boolean mIsAudioExpanded;
    private IAdView insertPageAdView;
    private IAdView chapterEndAdView;
    private IAdView chapterStartAdView;
    private IAdView bottomAdView;
    private IAdView coverAdView;
    private IAdView rewardAdView;
    private IAdView bannerAdView;
    private IAdView floatAdView;
    private InsertPageAdContainerFrameLayout insertPageAdContainer;
    private AdFrameLayout adFrameLayout;
    private ReadBottomAdView readBottomAdView;
    private LinearLayout bottomAdLayout;
    private SerialBookManager serialBookManager;
    private KnowledgeFloatView knowledgeFloatView;
    private ChapRecManager chapRecManager;
    private Dialog mDialog;
    private boolean mIsWebWindowShown;
    private CommonWindow commonWindow;
    private WindowWebView mWebWindow;
    private boolean mIsAdLoaded;
    private boolean mIsAdShowing = false;
    private ReadBottomAdBean readBottomAdBean;
    private BroadcastReceiver freeAdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the free-ad action is handled. Null intents, null actions and other actions are
            // ignored.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.torbedor.iReader.free.FreeAdBroadCast")) {
                    String from = intent.getStringExtra("com.torbedor.iReader.free.AdBroadCast.from");
                    // The reload runs in free mode, or in any mode when the broadcast came from an
                    // ad word link.
                    if (FreeControl.getInstance().isCurrentFreeMode() || "FROM_AD_WORD_LINK".equals(from)) {
                        // The reload is delayed by 200 ms on the application handler. The fragment
                        // may be detached by then, which is why getActivity is checked. Exceptions
                        // during the reload are swallowed.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    try {
                                        layoutCore.reloadChapterPatchItem(false);
                                        refreshReadView();
                                        closeChapterStartAd();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }, 200);
                    }
                }
            }
        }
    };
    private boolean nightMode;
    /**
     * pageRefreshPending is cleared only after onRefreshPage has run.
     */
    private Runnable refreshPage = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            pageRefreshPending = false;
        }
    };
    boolean pageRefreshPending = false;
    private Runnable openAlbum = new Runnable() {
        @Override
        public void run() {
            // The status bar fix is applied before the image picker starts.
            fixStatusBarForApi18();
            Intent intent = new Intent(getActivity(),
                    ActivityLocalImage.class);
            intent.putExtra("BookPath", "");
            // The picker result comes back with request code 9.
            startActivityForResult(intent,
                    9);
            Util.overridePendingTransition(getActivity(),
                    R.anim.push_left_in, R.anim.push_left_out);
        }
    };
    private ReOrderListener jsBridgeCallback = new ReOrderListener() {

        @Override
        public void onCallback(String jsonStr) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // An empty or missing url ends first-layout handling and cancels the pending auto
                // scroll. Any other url keeps guideTag and marks an auto scroll as pending.
                guideTag = jsonObj.optString("url", "");
                if (TextUtils.isEmpty(guideTag)) {
                    isFirstLayout = false;
                    mAutoScrollPending = false;
                } else {
                    mAutoScrollPending = true;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    };
    private WindowAnimationListener bookCityCallback = new WindowAnimationListener() {

        @Override
        public void onStateChange(int type) {
            if (commonWindow == null) {
                return;
            }

            // Type 1 shows the window with a title bar and masks the area above the web window's
            // top. Types 2 and 3 start the show animation with a half-transparent or a transparent
            // background. Type 4 closes the window, and other values are ignored.
            switch (type) {
                case 1:
                    commonWindow.setVisibility(View.VISIBLE);
                    commonWindow.setShowTitleBar(true);
                    commonWindow.setMaskArea(mWebWindow.getTop());
                    break;
                case 2:
                    if (commonWindow.startShowAnimation()) {
                        commonWindow
                                .setBackgroundColor(APP.getResources().getColor(
                                        R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (commonWindow != null && commonWindow.startShowAnimation()) {
                        commonWindow.setBackgroundColor(APP.getResources().getColor(
                                R.color.transparent));
                    }
                    break;
                case 4:
                    // Closing is posted instead of run inline, so it happens after this state
                    // callback returns.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            closeCommonWindow();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    private WindowCloseListener jsInvokeCallback = new WindowCloseListener() {

        @Override
        public void onClose(final String jsonStr) {
            if (APP.getCurrActivity() == null)
                return;
            // The window calls below run on the UI thread. The null check is repeated there
            // because the window may have closed between posting and running.
            APP.getCurrActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (commonWindow == null || mWebWindow == null)
                        return;

                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        String callback = toJsFunctionName(jsonObj.optString(CallbackKeys.CALLBACK_KEY,
                                null));
                        String dataStr = jsonObj.optString(CallbackKeys.DATA_KEY, "");
                        String beforeCloseStr = toJsFunctionName(jsonObj.optString(
                                CallbackKeys.BEFORE_CLOSE_KEY, ""));
                        String location = jsonObj.optString(CallbackKeys.LOCATION_KEY, "");
                        // A location starting with "javascript:", ignoring case and leading or
                        // trailing spaces, is dropped. Only a non-script target is loaded as the
                        // location.
                        if (!StringUtil.isEmpty(location)
                                && location.trim().toLowerCase(Locale.US).startsWith("javascript:")) {
                            location = "";
                        }
                        // The before-close function is called while the window is still
                        // registered, ahead of removeWindow below. It gets the data argument only
                        // when dataStr is non-empty.
                        if (!StringUtil.isEmpty(beforeCloseStr)
                                && !StringUtil.isEmpty(dataStr)) {
                            String js = "javascript:" + beforeCloseStr + "(" + toJsArgument(dataStr)
                                    + ")";
                            mWebWindow.loadUrl(js);
                        } else if (!StringUtil.isEmpty(beforeCloseStr)) {
                            String js = "javascript:" + beforeCloseStr + "()";
                            mWebWindow.loadUrl(js);
                        }
                        BookCityWindowManager.getInstance().removeWindow(4, commonWindow);
                        // Location takes precedence over callback, so when a location is set the
                        // callback is never called.
                        if (!StringUtil.isEmpty(location)) {
                            mWebWindow.loadUrl(location);
                        } else if (!StringUtil.isEmpty(callback)
                                && !StringUtil.isEmpty(dataStr)) {
                            String js = "javascript:" + callback + "(" + toJsArgument(dataStr) + ")";
                            mWebWindow.loadUrl(js);
                        } else if (!StringUtil.isEmpty(callback)) {
                            String js = "javascript:" + callback + "()";
                            mWebWindow.loadUrl(js);
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            });
        }

    };
    private WebProgressListener webTitleCallback = new WebProgressListener() {

        @Override
        public void onWebEvent(WindowWebView view, int type, Object value) {
            // Type 2 carries the page title in value, which is cast to String.
            if (type == 2) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (commonWindow != null)
                            commonWindow.setShowTitle(true, (String) value);
                    }
                });
            }
        }
    };
    private boolean immersive;
    private GuideUI mGuideUI;
    private String guideTag;
    private SystemBarTintManager mSystemBarTint;
    private boolean mNeedRestoreView;
    private boolean mAutoScrollPending;
    private VIPBookToastView vipToastView;
    private boolean chapterStartAdShown;
    private AdProxy adProxy;
    private boolean batchOrderPending;
    private boolean mNeedRefresh;
    private Relation relation;
    private RelationFetcher.RelationCallback mRelationListener = new RelationFetcher.RelationCallback() {
        @Override
        public void onResult(Relation data) {
            // The relation is only stored and mNeedRefresh set. No redraw happens here.
            relation = data;
            mNeedRefresh = true;
        }
    };
    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent == null ? null : intent.getExtras();
            // A null intent or one without extras is ignored.
            if (bundle == null) {
                return;
            }
            int bookId = bundle.getInt("bookid");
            // Broadcasts for other books are left alone. A missing "bookid" extra reads as 0.
            if (bookId == book.getBookItem().mBookID) {
                actionReceiver.abortBroadcastImp();
                final String uniqueCheck = bundle.getString("uniquechek");
                // When "type" is true the idea is looked up as a highlight through DBAdapter. When
                // it is false, it is looked up as a percent idea by its unique check.
                final boolean isHighlight = bundle.getBoolean("type");
                // The lookup and addIdea run later on the fragment handler, after which a page
                // refresh is scheduled.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LocalIdeaBean bean = isHighlight ? DBAdapter.getInstance().queryHighLightByUnique(bookId, uniqueCheck)
                                : PercentIdeaDao.getInstance().findByUniqueCheck(uniqueCheck);
                        book.addIdea(bean);
                        scheduleRefreshPage();
                    }
                });

            }
        }
    };
    private ArrayMap<String, String> mAdHtmlKeys = new ArrayMap<>();
    private ArrayMap<String, RectF> mAdRectMap = new ArrayMap<>();
    private RectF mActiveAdRect;
    private TripleTextBean mCoverInfo;
    private ZYDialog mConfirmDialog;

    /**
     * The presenter is created in the constructor, so it exists before any lifecycle callback
     * runs.
     */
    public BookBrowserFragment() {
        setPresenter(new ReadFeePresenter(this));
    }


    /**
     * Holds the fragment weakly so a pending chapter-id query does not keep a closed fragment
     * alive. The callback does nothing once the fragment or its layoutCore is gone.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment frg) {
            fragmentRef = new WeakReference<>(frg);
        }

        @Override
        public void onChapterIdsLoaded(boolean success, ArrayList<Integer> list) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            // The config is reapplied only when the chapter being read is among the returned ids.
            if (list.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection. The Field is cached in a
     * static shared by every instance.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached. A failed lookup leaves it null, so the next call
         * tries again.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null)
                return true;

            try {
                final Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Reflection errors are logged
         * and leave params unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField == null)
                return;

            try {
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Cancelling the opening progress records fail code 2 and closes the reading activity.
     */
    class OpenCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object obj) {
            setOpenFailCode(2);
            getActivity().finish();
        }
    }
}
