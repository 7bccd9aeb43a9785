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
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginClassLoader;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.CatalogCache;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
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
import adapter.BookmarkListAdapter;
import adapter.ChapterCataloguePanel;
import adapter.ChapterListAdapter;
import adapter.NoteAdapter;
import adapter.OnPairActionListener;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.dorsalor.ChapterAdvLoader;
import app.gift.GiftEventReporter;
import app.gift.GiftResponse;
import app.idea.cache.IdeaNumTable;
import app.idea.cache.ServerIdeaTable;
import app.reader.helper.ReadConfigHelper;
import app.reader.helper.ThemeColorHelper;
import app.readorder.ChapPackDownloadTask;
import app.readorder.DrmTokenTask;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import app.readorder.SerializedEpubDownloadTask;
import app.relation.RelationManager;
import app.report.openbook.OpenBookUploader;
import app.report.openbook.ReportFileChecker;
import app.talrerio.VoteHelper;
import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;
import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.RecBookPrefs;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareResultListener;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadingRecordUploader;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.ChapterRecHighLevel;
import com.torbedor.iReader.chaprec.RecommendCardManager;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.cloud3.vo.NoteBookCallback;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.core.ebk3.BulkDownloadListener;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3ResourceManager;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaCacheManager;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaLoaderBase;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.knowledge.ui.ActivityKnowledge;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookChecker;
import com.torbedor.iReader.online.OnlineBookManager2;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.ZipPluginInstaller;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.plugin.modules.Injection;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;
import com.torbedor.iReader.read.Book.AbstractBookReader;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.read.Config.LayoutSettings;
import com.torbedor.iReader.read.Config.SortableItem;
import com.torbedor.iReader.read.Config.StyleSettings;
import com.torbedor.iReader.read.Config.UserThemeSettings;
import com.torbedor.iReader.read.Core.Class.CoreSession;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsUiListener;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ImageUtil;
import com.torbedor.iReader.tools.ListHeightUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ReadOnHelper;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.VipUtil;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.StyleChangeListener;
import com.torbedor.iReader.ui.extension.view.listener.TTSControlListener;
import com.torbedor.iReader.ui.fetcher.AudioBookBean;
import com.torbedor.iReader.ui.fetcher.BookInitFetcher;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import knowledge.KnowledgeManager;
import lorneza.FreeChargeManager;
import mine.MineUrls;
import observer.Observable2;
import observer.Observer2;
import vip.VipTipsInfo;

/**
 * 阅读器主阅读页 Fragment
 *
 * 由 {@link Activity_BookBrowser_TXT} 承载，集成 JNI 渲染引擎、搜索、笔记、听书等阅读功能。
 *
 * 主要回调接口：
 * - {@link JNIChapterGraphKeywordCallback} — 章节图谱关键词事件
 * - {@link JNIEventCallback} — JNI 通用事件
 * - {@link JNITokenLoader} — Token 加载器
 * - {@link GlobalObserver.EpubFontSwitchObserver} — EPUB 字体切换
 */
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
    private TtsController ttsManager;
    private BookView readViewController;
    private GestureHandler touchHandler;
    private boolean mIsTimerRunning;
    private CountDownTimer countDownTimer;
    private View.OnKeyListener onKeyListener;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private BroadcastReceiver broadcastReceiver;
    private GestureDetector gestureDetector;
    private ReaderGestureListener gestureListener;
    private BookPresenter popupHelper;
    private ValueAnimator animationHelper;
    private ViewHighLight viewHighLight;
    private FrameLayout rootLayout;
    private CoreSession readerSession;
    private LayoutInflater inflater;
    private String mLastChapterId;
    private String mLastPosition;
    private WindowBase menuWindow;
    private WindowCustomBackgroundTheme customBackgroundWindow;
    private AbsWindow settingWindow;
    private AlertDialogController dialogHelper;
    private BookSyncData cloudBookmark;
    private GalleryManager galleryManager;
    private int mPageCount;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow menuBarWindow;
    private boolean mIsMenuShowing;
    private int mMenuHeight;
    private IdeaManager ideaManager;
    private boolean mIsIdeaLoaded;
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
    private ZipPluginInstaller pluginInstaller;
    private PluginClassLoader pluginLoader;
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
    private ChapSerialBookManager serialBookManager;
    private KnowledgeFloatView knowledgeFloatView;
    private RecommendCardManager chapRecManager;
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
                            removeCommonWindow();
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
    public static boolean sFlagA;
    public static boolean sFlagC;
    boolean flagN = false;
    public boolean mFlagB;
    private boolean flagJ;
    private boolean flagK;
    private HighLighter mHighLighter;
    private boolean isDictVisible;
    public BaseBook mBook;
    public String bookPath2;
    private int currentChapterIndex;
    private Searcher mSearcher;
    private ChapterLinkHandler linkHandler;
    private boolean hasNewChapters;
    private Activity_BookBrowser_TXT txtActivity;
    private boolean isPaused;
    private ConfigChangeObserver ideaChangeListener;
    private int drmChapterId;
    private boolean mFlagO;
    private float mFloatParam;
    private boolean flagBd;
    private boolean isBookOpened;
    private ReadDuration taskManager;
    private ReadDuration mAuxTask;
    private boolean isDownloading;
    private IAdView mTopAdView;
    private IAdView mBottomAdView;
    private IAdView readTextAdView;
    private IAdView bottomAdView2;
    private IAdView footerAdView;
    private AdFrameLayout adContainer;
    private LinearLayout adContainer2;
    private ReadBottomAdView mBottomAdView2;
    private boolean isPageAdPending;
    private boolean isExiting;
    private LayoutInflater layoutInflater;
    private RecommendCardManager chapRecommend;
    private boolean isLoadingRecommend;
    private int lastMode;

    private void loadRecommendation() {
        // Skips only books with mBookID 0 when the free mode is not 1. Store books always get
        // recommendations.
        if (!((FreeControl.getInstance().getCurrentMode() != 1) && (mBook.getBookItem().mBookID) == 0)) {
            if (chapterRecord == null) {
                chapterRecord = new BookRecCard();
            }
            String key;
            String name;
            // Books with mBookID 0 are keyed by name and all others by id. The same prefix strings
            // choose the request type and parameter below.
            if (mBook.getBookItem().mBookID == 0) {
                key = "book_name_";
                name = mBook.getBookItem().mName;
            } else {
                key = "book_id_";
                name = String.valueOf(mBook.getBookItem().mBookID);
            }
            final String prefixCopy = key;
            final String nameCopy = name;
            // The prefix plus name is hashed here and again in requestRecommendation. Both must
            // produce the same key, because it names both the stored time and the cache file.
            key = MD5.md5(key + name);
            final String cacheKey = key;
            long lastRequestTime = RecBookPrefs.getInstance().getLong(key, 0L);
            int appVersion = PluginRely.getAPIVersion();
            int preAppVersion = RecBookPrefs.getInstance().getInt("iReader_version", 0);
            // Fetches again when there is no stored time, when more than 86,400,000 ms (one day)
            // have passed, or when the plugin API version is newer than the stored one. The stored
            // time is a day start, so the age counts from that midnight, not from the request.
            if (lastRequestTime == 0 || (System.currentTimeMillis() - lastRequestTime) > 1 * 24 * 3600 * 1000 || appVersion > preAppVersion) {
                requestRecommendation(prefixCopy, nameCopy);
            } else {
                // Reads the cache file off the main thread. An empty or missing file falls back to
                // a network request. A parse failure only clears recommendBean and does not
                // refetch.
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        String filJson = FILE.read(BookRecCard.getBookDir(cacheKey));
                        if (TextUtils.isEmpty(filJson)) {
                            requestRecommendation(prefixCopy, nameCopy);
                        } else {
                            try {
                                // recommendBean is set before showRecommendBooks and
                                // sendRecommendMessage run, so both see the new data.
                                chapterRecord.recommendBean = JSON.parseObject(filJson, ChapterRec.LocalBookRecommendBean.class);
                                showRecommendBooks(chapterRecord.recommendBean);
                                chapterRecord.sendRecommendMessage(layoutCore.getChapIndexCur());
                            } catch (Exception e) {
                                chapterRecord.recommendBean = null;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only prefetches cover images. A null bean or null book list does nothing. It may run on a
     * worker thread.
     */
    private void showRecommendBooks(final ChapterRec.LocalBookRecommendBean recommendBean) {
        if (recommendBean == null) return;

        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recommendBean.getBooks();
        if (books != null) {
            for (int i = 0; i < books.size(); i++) {
                BookRecCard.downloadFile(books.get(i).getUrlCover(), BookRecCard.getImagePathForUrl(books.get(i).getUrlCover()));
            }
        }
    }

    /**
     * 请求推荐书数据
     *
     * @param keyPrefix key前缀
     * @param name      书名或书籍ID
     */
    private void requestRecommendation(final String keyPrefix, final String name) {
        try {
            final String key = MD5.md5(keyPrefix + name);
            final String moudlePath = URL.URL_REC_BOOK;
            Map<String, String> bookChapRec = new ArrayMap<String, String>();
            bookChapRec.put("usr", Account.getInstance().getUserName());
            bookChapRec.put("p2", Device.getP2());
            if ("book_name_".equals(keyPrefix)) {
                bookChapRec.put("type", "local");
            } else {
                bookChapRec.put("type", "store");
            }
            // signParams receives the map before bookTitle or bookId is added. Moving those puts
            // above this call changes what it sees.
            BaseAccountLogin.signParams(bookChapRec);
            if ("book_name_".equals(keyPrefix)) {
                bookChapRec.put("bookTitle", name);
            } else {
                bookChapRec.put("bookId", name);
            }
            PluginRely.postUrlString(false, PluginRely.appendURLParam(moudlePath),
                    new PluginRely.IPluginHttpListener() {
                        @Override
                        public <T> void onHttpEvent(int cmdId, Object resultObj, Object... objs) {
                            switch (cmdId) {
                                // Only cmdId 5 is handled; every other event is ignored.
                                case 5:
                                    if (resultObj == null) {
                                        return;
                                    }

                                    try {
                                        String jsonStr = (String) resultObj;
                                        JSONObject root = new JSONObject(jsonStr);
                                        String code = root.getString("code");
                                        // getString throws when "code" is missing. The catch below
                                        // logs it and nothing is cached.
                                        if (!"0".equals(code)) {//code码不是成功
                                            return;
                                        }
                                        JSONObject body = root.optJSONObject("body");
                                        if (body == null) {//body不是有效的json对象
                                            return;
                                        }
                                        JSONObject localBookRecommend = body.optJSONObject("localBookRecommend");
                                        if (localBookRecommend == null) {
                                            return;
                                        }
                                        ChapterRec chapRecom = JSON.parseObject(body.toString(), ChapterRec.class);
                                        // bookId is put into both the raw JSON written to the
                                        // cache file and the parsed bean, so a later cache read
                                        // gets the same id.
                                        localBookRecommend.put("bookId", mBook.getBookItem().mBookID);
                                        chapRecom.getLocalBookRecommend().bookId = mBook.getBookItem().mBookID;
                                        // Floors the current time to a multiple of 86,400,000 ms
                                        // (midnight UTC), then subtracts the raw zone offset. In
                                        // UTC+8 (offset 28,800,000 ms) this gives local midnight.
                                        // Daylight saving is not in the raw offset, so it is
                                        // ignored.
                                        long currentDayMillis = System.currentTimeMillis() / (24 * 3600 * 1000) * (24 * 3600 * 1000);
                                        long dayMillis = currentDayMillis - TimeZone.getDefault().getRawOffset();
                                        // The time and version are stored only after a response
                                        // parses with code "0" and a localBookRecommend body. Any
                                        // failure leaves them unset, so the next open requests
                                        // again.
                                        RecBookPrefs.getInstance().putLong(key, dayMillis);
                                        if (PluginRely.getAPIVersion() > RecBookPrefs.getInstance().getInt("iReader_version", 0))
                                            RecBookPrefs.getInstance().putInt("iReader_version", PluginRely.getAPIVersion());
                                        // 下载推荐书封面
                                        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = chapRecom.getLocalBookRecommend().getBooks();
                                        if (books != null) {
                                            for (int i = 0; i < books.size(); i++) {
                                                BookRecCard.downloadFile(books.get(i).getUrlCover(), BookRecCard.getImagePathForUrl(books.get(i).getUrlCover()));
                                            }
                                        }
                                        // Only the localBookRecommend object is cached.
                                        // loadRecommendation parses it back directly as
                                        // LocalBookRecommendBean.
                                        BookRecCard.writeBytesToFile(localBookRecommend.toString().getBytes(), BookRecCard.getBookDir(key));
                                        chapterRecord.recommendBean = chapRecom.getLocalBookRecommend();
                                        chapterRecord.sendRecommendMessage(layoutCore.getChapIndexCur());
                                    } catch (Exception e) {
                                        LOG.E("rec_book", e.toString());
                                    }
                                    break;
                            }
                        }
                    }, null, Util.getUrledParamStr(bookChapRec, ""), "");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e.toString());
        }
    }

    /**
     * Registers freeAdReceiver for the free-ad broadcast. unregisterFreeAdReceiver must be
     * paired with it.
     */
    private void registerFreeAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeAdBroadCast");
        PluginRely.registerReceiverLocalBroadCast(freeAdReceiver, filter);
    }

    private void unregisterFreeAdReceiver() {
        PluginRely.unregisterReceiverLocalBroadCast(freeAdReceiver);
    }

    private FrameLayout contentFrame;
    private View rootView;

    private void closeChapterStartAd() {
        // Closing is posted 200 ms later on rootView, so rootView must already be inflated.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdUtil.tryToCloseChapterStartAD(chapterStartAdView);
            }
        }, 200L);
    }

    /**
     * Asks the ad module for the view of one ad position and adds it to the container. Returns
     * null when the module has no view for it.
     */
    private IAdView addAdView(AdProxy proxy, String positionId, ViewGroup container) {
        IAdView adView = proxy.getAdView(positionId, getActivity());
        if (adView instanceof View && container != null) {
            container.addView((View) adView);
        }
        return adView;
    }

    private void initAds() {
        isPageAdPending = false;
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        if (adProxy != null) {
            // Only adContainer is emptied before re-adding, so calling this again does not stack
            // its ad views. adContainer2 and insertPageAdContainer are not cleared.
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }
            AdUtil.initDefaultADView(adProxy);
            bottomAdView = addAdView(adProxy, "READ_END", adContainer2);
            bottomAdView2 = addAdView(adProxy, "PAGES", adContainer);
            mTopAdView = addAdView(adProxy, "READ_CPT_TEXT", adContainer);
            mBottomAdView = addAdView(adProxy, "INSERTCONTENT_TOP", adContainer);
            bannerAdView = addAdView(adProxy, "INSERTCONTENT_BOTTOM", adContainer);
            footerAdView = addAdView(adProxy, "READ_CPT_END", adContainer);
            chapterStartAdView = addAdView(adProxy, "READ_CPT_TOP", insertPageAdContainer);
            readTextAdView = addAdView(adProxy, "READ_TEXT", adContainer);
            // Set after the chapter-start ad view has been added to insertPageAdContainer.
            insertPageAdContainer.setClickRandom(AdUtil.getPageClickRandom(adProxy));//设置页内点击随机因子
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drmChapterId = -1;
        txtActivity = (Activity_BookBrowser_TXT) getActivity();
        isExiting = false;
        mFlagB = false;
        isLoadingRecommend = false;
        lastMode = 0;
        OpenBookUploader.getInstance().clearLog();
        chapRecommend = new RecommendCardManager();
        // Arguments are read only while mBook is null. A fragment that already has a book keeps it
        // and skips this block.
        if (mBook == null) {
            Bundle b = getArguments();
            bookPath2 = b.getString(Activity_BookBrowser_TXT.KEY_FILE_PATH);
            pageKey = b.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, "");
            int chapterIndex = b.getInt(Activity_BookBrowser_TXT.KEY_CHAPTER_INDEX, -1);
            boolean isMarkOpen = b.getBoolean(Activity_BookBrowser_TXT.KEY_MARK_OPEN, false);
            boolean isBookNeedHide = b.getBoolean(Activity_BookBrowser_TXT.KEY_SHELF_HIDE, false);
            isExiting = b.getBoolean(Activity_BookBrowser_TXT.KEY_IS_EXITING, false);
            currentChapterIndex = b.getInt(Activity_BookBrowser_TXT.KEY_CURRENT_INDEX, 0);
            // A null or empty path clears sReaderOpened, records fail code 5, finishes the
            // activity and returns no view.
            if (bookPath2 == null || "".equals(bookPath2)) {
                Activity_BookBrowser_TXT.sReaderOpened = false;
                setOpenFailCode(5);
                getActivity().finish();
                return null;
            }
            book = mBook = BaseBook.createBook(bookPath2);
            if (mBook != null) {
                mBook.setDirty(isExiting);
                if (mBook.getBookItem() != null && TextUtils.isEmpty(pageKey)){
                    pageKey = String.valueOf(mBook.getBookItem().mBookID);
                    PriceRemindCache.getInstance().setRefreshInterval(mBook.getBookItem().mBookID);
                }
            }
            // A chapter index overrides the saved position only when it is not a bookmark open and
            // sReaderOpened was set. If the core returns no position, the saved one is kept.
            if (mBook != null && chapterIndex >= 0 && !isMarkOpen && Activity_BookBrowser_TXT.sReaderOpened) {
                String pt = core.createPosition(chapterIndex, 0, false);
                if (pt != null) {
                    mBook.setLastReadPosition(pt);
                }
            }
            if (mBook != null && isBookNeedHide) {
                mBook.getBookItem().mShelfHide = true;
            }
            // Cleared on every path through this block, so a chapter jump applies to one open
            // only.
            Activity_BookBrowser_TXT.sReaderOpened = false;
        }

        txtActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = View.inflate(getActivity(), R.layout.browser_txt, null);
        adContainer2 = (LinearLayout) rootView.findViewById(R.id.ll_main_container);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.brower_txt_id);
        insertPageAdContainer = (InsertPageAdContainerFrameLayout) rootView.findViewById(R.id.book_container);
        adContainer = (AdFrameLayout) rootView.findViewById(R.id.ad_container);
        mBottomAdView2 = (ReadBottomAdView) rootView.findViewById(R.id.book_bottom_ad);
        knowledgeFloatView = (KnowledgeFloatView) rootView.findViewById(R.id.float_knowledge);
        knowledgeFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops repeated taps that arrive too quickly, so the knowledge page opens once.
                if (Util.inQuickClick()) {
                    return;
                }
                openKnowledgeActivity(true, pageKey, "", "");
            }
        });
        knowledgeFloatView.touchArea.setOnClickListener((v) -> {
            checkUserFee(false);
        });
        insertPageAdContainer.setFragment(this);
        adContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;
        CoreSession.getInstance().setKey("");
        // The sdcard check runs before the null-book check, so when both fail, no open-fail code
        // is set.
        if (checkSdcardAndExit()) {
            finish();
            return null;
        }
        if (mBook == null) {
            APP.showToast(R.string.tip_openbook_fail);
            setOpenFailCode(4);
            finish();
            return null;
        }
        FileDownloadManager.getInstance().removeRecommedDb(bookPath2, mBook.getBookItem().mType, getBookIdInt());
        int position = 0;
        String location = mBook.getLastReadPosition();
        if (!StringUtil.isEmpty(location)) {
            // With no saved position the tracked position stays at chapter 0.
            position = core.getPositionChapIndex(location);
        }
        // bookId receives the file type name, not the numeric book id.
        bookId = ReadConfigHelper.getFileTypeName(mBook.getBookItem().mType);
        mPresenter.trackBookshelfClick(mBook.getBookItem(), position, bookId);
        hasNewChapters = (mBook.getBookItem().mNewChapCount) > 0;
        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFlagO = false;
        linkHandler = new ChapterLinkHandler();
        linkHandler.setBook(mBook);
        ttsController = new TtsController(APP.getAppContext(), layoutCore, mBook);
        setupTtsListener();
        OnlineBookManager2.getInstance().onBookOpened(mBook.getBookItem().mID);
        // Hides the navigation bar only on Meizu devices with API 14 to 22.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !TextUtils.isEmpty(Build.BRAND) && "Meizu".equalsIgnoreCase(Build.BRAND)) {
            contentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Chapter list and font window positions are static, so each opened book resets them to
        // the first tab and item.
        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);// 监听Epub字体切换
        ideaChangeListener = new ConfigChangeObserver(this);
        ideaManager = new IdeaManager(mBook.getBookItem());
        // The book holds only a weak reference. The ideaManager field is what keeps the manager
        // alive.
        mBook.setIdeaCallbackRef(new WeakReference<IdeaManager>(ideaManager));
        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);
        flagJ = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        flagK = flagJ;
        taskManager = ReadDuration.create().setReadType("read");
        mAuxTask = ReadDuration.create().setReadType("TTS");
        isDownloading = false;
        isBookOpened = false;
        createAudioLayout();
        flagBd = false;
        // Must follow the findViewById calls above, because initAds adds views into those
        // containers.
        initAds();
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            adProxy.updateShowRewardVideoInterval(1);
        }
        registerFreeAdReceiver();
        initVipToastView();

        // The savings prompt check goes straight to the presenter with true. The float view's sub
        // button passes false.
        if (canShowSavePrompt()) {
            mPresenter.checkUserFee(true);
        }
        // The bottom ad loads only for a positive book id or a pageKey that is non-empty and not
        // "0". pageKey falls back to mBookID, so a book with id 0 gets none.
        if (mPresenter!= null && (getBookIdInt() > 0 || (!TextUtils.isEmpty(pageKey) && !"0".equals(pageKey)))) {
            mPresenter.loadBottomAd();
        }
        return rootView;
    }

    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window or highlight view is shown, volume keys are not consumed and go to
            // default handling. All other keys go to the layout core.
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            int ke = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(ke, action);
        }
    }

    private static class ReadHolder extends IdeaItemHolder {

        public TextView mTipView;
    }
    public static boolean sTtsActive;
    public static boolean sTtsPackReady;
    private boolean autoCreateCatalog;
    private boolean isIdeaListShown;
    private boolean isAuthorNote = true;
    private GestureDetector mGestureDetector;
    boolean checking_overlay = false;
    private BackPressHandler mBackPressHandler;
    public BaseBook book;
    private AnnotationHelper adHelper;
    private ChapSerialBookManager mChapSerialBook;
    private boolean isColorPanelOpen = false;
    private ViewHighLight mHighLightView;

    private boolean isCloudReadPending;
    private boolean isSyncDialogShown;
    private IdeaEditDialog ideaDialog;
    private boolean mInited;
    private CountDownTimer mRestTimer;
    public boolean mOrderChanged;
    private IAdView mAdView;
    private boolean mAdAdded;
    private String drmErrorRemark;
    private ReadDuration mListenDuration;
    private ValueAnimator mAnimator;
    private int mScrollOffset;
    private float mScale;
    private boolean isSelecting;
    private boolean isReadEnd;
    private Rect mContentRect;
    private int mPendingChapter = -1;
    private boolean mNeedPatchReload = false;

    class CancelListener2 implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness by reflection, where the field exists.
     */
    static class ButtonBrightness {
        private static Field sField;

        /**
         * A found Field is cached for later calls. After a failed lookup sField stays null, so
         * each call tries the lookup again.
         */
        static boolean isSupported() {
            if (sField != null) {
                return true;
            }
            try {
                sField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        static void set(WindowManager.LayoutParams params, float brightness) {
            // Does nothing unless isSupported() has already found the field.
            if (sField == null) {
                return;
            }
            try {
                sField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    private IAdView createAdView(AdProxy proxy, String position, ViewGroup container) {
        // Returns null when the ad switch is off for this position or the proxy gives no view. In
        // both cases nothing is added to the layout.
        if (!AdUtil.isSwitchAd(proxy, position)) {
            return null;
        }
        IAdView adView = proxy.getAdView(position, getActivity(), getHandler());
        if (adView != null) {
            adView.initAdManager();
            // This position is added full size to the
            // container's parent, not to the container.
            if ("READ_CPT_TOP".equals(position)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                View view = (View) adView;
                view.setId(com.vellelor.xincao.likan.R.id.id_ad_type_chapter_start);
                ((ViewGroup) container.getParent()).addView(view, params);
            } else if ("READ_TEXT".equals(position)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                View view = (View) adView;
                view.setId(com.vellelor.xincao.likan.R.id.id_ad_type_word_link);
                ((ViewGroup) container.getRootView()).addView(view, params);
            } else if ("READ_END".equals(position)) {
                // This position is added with default params. It changes neither the container's
                // visibility nor mAdAdded.
                View view = (View) adView;
                view.setId(com.vellelor.xincao.likan.R.id.id_ad_type_read_bottom);
                container.addView(view);
            } else {
                // Every other position goes inside the container at full width and wrapped height.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                if ("PAGES".equals(position)) {
                    ((View) adView).setId(com.vellelor.xincao.likan.R.id.id_ad_type_page);
                } else if (!"READ_CPT_TEXT".equals(position) && !"INSERTCONTENT_TOP".equals(position)
                        && !"INSERTCONTENT_BOTTOM".equals(position)) {
                    // Positions not named in these checks keep the view's default ID.
                    if ("READ_CPT_END".equals(position)) {
                        ((View) adView).setId(com.vellelor.xincao.likan.R.id.id_ad_type_chapter_end);
                    }
                } else {
                    ((View) adView).setId(com.vellelor.xincao.likan.R.id.id_ad_type_paragraph);
                }
                container.addView((View) adView, params);
                // Only this branch shows the container and sets mAdAdded.
                container.setVisibility(View.VISIBLE);
                mAdAdded = true;
            }
        }
        return adView;
    }

    /**
     * True only after a position in the last branch of createAdView has been attached.
     */
    public boolean isAdAdded() {
        return mAdAdded;
    }

    public IAdView getAdView() {
        return mAdView;
    }

    /**
     * Refreshes the cached circle data of the book at most every 12 hours.
     */
    private void fetchCircleRecentCount() {
        long lastUpdateTime = SPHelper.getInstance().getLong("circle_update_time" + book.getBookItem().mBookID, 0L);
        long now = System.currentTimeMillis();
        // 43200000 ms is 12 hours (12 × 60 × 60 × 1000). The request is skipped until that much
        // time has passed since the stored time, which starts at 0 for a new book.
        if (now - lastUpdateTime > 43200000L) {
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
                    // Only event type 5 with a non-null body is handled. The time is saved before
                    // the body is parsed, so a body that fails to parse still blocks another
                    // request for 12 hours.
                    if (eventType != 0 && eventType == 5 && data != null) {
                        // Saves the time taken before the request was sent, not the time the reply
                        // arrived.
                        SPHelper.getInstance().setLong("circle_update_time" + book.getBookItem().mBookID, now);
                        String response = (String) data;
                        try {
                            JSONObject object = new JSONObject(response);
                            int recentCount = object.optInt("recentCount");
                            SPHelper.getInstance()
                                    .setInt("circle_recent_count" + book.getBookItem().mBookID, recentCount);
                            // Only an Ebk3Book updates the chapter-end text. That key has no book
                            // ID in it, so the last fetched book's value replaces any earlier one.
                            if (book != null && book instanceof Ebk3Book) {
                                JSONArray array = object.optJSONArray("chapterDiscussion");
                                if (array != null && array.length() > 0) {
                                    // Only the first discussion entry is used. An empty or missing
                                    // array clears the stored text to null.
                                    JSONObject first = (JSONObject) array.get(0);
                                    if (first != null) {
                                        String text = first.optString("text");
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", text);
                                    } else {
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                    }
                                } else {
                                    SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            });
            channel.getUrlString(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable while building the views ends the activity, so the reader never shows a
        // half-built view.
        try {
            initBookView();
            initHighLighter();
            openBook();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        isIdeaListShown = false;
        syncAutoOrderState();
        initDictPlugin();

        // Runs before anything reads book. When it returns true, the rest of the resume work is
        // skipped.
        if (checkSdcardAndExit()) {
            return;
        }
        if (OnlineBookChecker.getInstance().needsOnlineCheck()) {
            isExiting = false;
            // The book is deleted and the fragment finished before the online state is refreshed.
            if (!OnlineBookChecker.getInstance().isOnlineAvailable()) {
                BaseBook.deleteBook2(book.getBookItem());
                finish();
                OnlineBookChecker.getInstance().refreshOnlineState();
                return;
            }
        }
        if (FeeManager.getInstance().isAutoOrderPending()) {
            mOrderChanged = true;
            if (FeeManager.getInstance().isAutoOrderActive() && book.getBookItem() != null) {
                book.getBookItem().mAutoOrder = 1;
            }
            boolean isOK = FeeManager.getInstance().isCurrentReady();
            String file = FeeManager.getInstance().getCurrentTitle();
            // With the color panel open, the current fee file is deleted and the chapter is turned
            // again, not closed.
            if (isColorPanelOpen) {
                FeeManager.getInstance().deleteCurrentFile();
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
                turnChapterByTurn(book.getBookItem().mBookID, -9527);
            } else {
                // The book is marked downloaded only for a resource type other than 1, or when its
                // file matches the fee title.
                if (isOK && (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(file))) {
                    book.getBookItem().mDownStatus = 3;
                    book.getBookItem().mDownUrl = FeeManager.getInstance().getCurrentExtra();
                }
                FeeManager.getInstance().resumePendingAutoOrder();
            }

            // When the fee result is ready, the reader closes, unless it is a type 1 resource with
            // a different file or the color panel was open.
            if (isOK) {
                if (book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(file)) {
                    if (mBackPressHandler != null) mBackPressHandler.refresh();
                } else if(!isColorPanelOpen) {
                    finish();
                    return;
                }
            }
            // Cleared on every pass through this branch, so the color-panel path runs once per
            // pending order.
            isColorPanelOpen = false;
        } else if (DownloadManager.getInstance().isSyncing()) {
            isExiting = false;
            // The flag is cleared before finishing so the next resume does not finish again.
            DownloadManager.getInstance().setSyncing(false);
            finish();
            return;
        }

        if (OrderDispatcher.getInstance().getEnabled()) {
            mOrderChanged = true;
            // The flag is used up here, so mOrderChanged is set once for each time it was enabled.
            OrderDispatcher.getInstance().setEnabled(false);
        }


        refreshEyeProtectImage();
        updateSystemBar();

        registerTimeReceiver();

        restoreScreenTimeout();
        bookView.setEnabled(true);
        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
        hideNavigationBar();
        txtActivity.setBrightnessToConfig();

        if (mBackPressHandler != null) mBackPressHandler.refresh();
        if (mBackPressHandler != null && mBackPressHandler.tipView != null) {
            mBackPressHandler.tipView.setEnabled(true);
        }

        // Auto scroll resumes only while that menu window is not showing.
        if (layoutCore != null && mControl != null
                && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }
        // The ad state is updated only while the book view is shifted vertically and no 910038
        // message is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && adController2 != null && !getHandler().hasMessages(910038) && bookView != null && bookView.getTranslationY() != 0.0F) {
            adController2.updateState(1);
        }
        // Reading time is tracked only while TTS is not ready. It is paused in onPause and stopped
        // in onStop.
        if (ttsController == null || !ttsController.isPlayerReady()) {
            // An empty pageKey falls back to the book ID.
            String id = TextUtils.isEmpty(pageKey) ? String.valueOf(book.getBookItem().mBookID) : pageKey;
            taskManager.setBookId(id).setBookType(bookId).setSrc(book.getBookItem().mBookSrc);
            taskManager.start();
        }


        // The restore runs once, and the pending chapter goes back to -1 after it.
        if (mNeedRestoreView) {
            resumeDrm();
            mNeedRestoreView = false;
            mPendingChapter = -1;
        }
        loadUpdateNotifyState();
        if (ideaDialog != null && ideaDialog.isShowing()) ideaDialog.onResume();
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
        // The static flag is cleared first so the drift bottle opens once. The chapter index is
        // read when the Runnable runs, 1 s later.
        if (ReadFeePresenter.sFeeDialogShown) {
            ReadFeePresenter.sFeeDialogShown = false;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDriftBottle(book.getCurrentChapterIndex());
                }
            }, 1000L);
        }
        KnowledgeManager.getInstance().saveCachedBeans();
        if (mChapSerialBook != null && layoutCore != null) {
            boolean isSuspended = mChapSerialBook.isSuspended();
            boolean isTempChapterCur = layoutCore.isTempChapterCur();
            // The serial book resumes only when it is suspended and a temporary chapter is
            // current.
            if (isSuspended && isTempChapterCur) {
                mChapSerialBook.setSuspended(false);
                mChapSerialBook.reloadChapter();
            }
        }

        if (mNeedPatchReload && layoutCore != null) {
            // The flag is cleared before posting, so one resume posts only one reload.
            mNeedPatchReload = false;
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because layoutCore can be cleared during the 200 ms delay.
                    if (layoutCore != null) {
                        layoutCore.reloadChapterPatchItem(false);
                        scheduleRefreshPage();
                    }
                }
            }, 200L);
        }
    }

    private void startEpubOrderTask(final boolean orderTask, final int chapter) {
        // Runs only for a special book type with a pending order. reset() uses up that pending
        // state.
        if (!isSpecialBookType() || !OrderDispatcher.getInstance().getPending()) {
            return;
        }
        mOrderChanged = true;
        OrderDispatcher.getInstance().reset();
        APP.showProgressDialog(getActivity(), AccountStrings.PROGRESS_MESSAGE, new OrderDispatcher.CancelListener());
        ReadOrderManager.getInstance().startFrontTaskAsync(new Observer2() {
            @Override
            public void update(Observable2 observable, boolean type, Object object) {
                // The progress dialog is hidden on both success and failure.
                APP.hideProgressDialog();
                if (type) {
                    // Once the book has opened, success only refreshes the screen. While it is
                    // still opening, the chapter is either loaded with DRM or reported as failed.
                    if (!isBookOpening) {
                        refreshReadView();
                    } else {
                        if (orderTask && book != null && book.getBookItem() != null) {
                            OpenBookUploader.getInstance().clearLog();
                            OpenBookUploader.getInstance()
                                    .appendLog("chapFee,tryStartSerializedEpubOrderTask,bookId="
                                            + book.getBookItem().mBookID + ",chapter=" + chapter);
                            onJNIEventDRMTokenInner(book.getBookItem().mBookID, chapter, true);
                        } else {
                            drmErrorRemark = "tryStartSerializedEpubOrderTask";
                            onChapterDownloadFinished(getBookIdInt(), chapter, false);
                            hideProgressDialog();
                        }
                    }
                } else {
                    // On failure auto scroll stops and the chapter load is reported as failed.
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
            }
        });
    }

    private void refreshEyeProtectImage() {
        AbsWindow window = mControl.getMenuWindows();
        if (window != null && window instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on pause and cleared in onResume.
        isIdeaListShown = true;
        dismissReadPopup();
        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
            layoutCore.exitHighlight();
        }

        if (mControl != null) {
            mControl.dissmiss(900000003);
        }
        if (book != null) {
            // The read offset is reset to 0, 0 whenever the reader is paused.
            book.setReadOffset(0.0F, 0.0F);
        }
        unregisterTimeReceiver();

        stopRestReminder();
        if (ExperienceOpenBookManager.getInstance().isBookOpened()) {
            // Closes only a book the manager reports as open. It passes whether the end was
            // reached.
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isReadEnd);
        }
        if (ttsController != null && ttsController.isStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }
        taskManager.pause();

        if (ideaDialog != null && ideaDialog.isShowing()) ideaDialog.onPause();
        if (mAnimator != null && mAnimator.isRunning()) mAnimator.cancel();
        KnowledgeManager.getInstance().saveCachedBeans();
    }

    @Override
    public void onStop() {
        super.onStop();
        taskManager.stop(false);
        // A pending finish is carried out only while the confirm dialog is showing. The book is
        // then counted as added to the shelf.
        if (txtActivity != null && txtActivity.mPendingFinish
                && mConfirmDialog != null && mConfirmDialog.isShowing()) {
            txtActivity.mPendingFinish = false;
            addedToShelf = true;
            finish();
        }
    }

    // Brings the book's auto-order flag in line with the stored setting.
    private void syncAutoOrderState() {
        // The flag is left unchanged for a null book or item, or when no auto-order setting is
        // stored for the book.
        if(book!=null){
            BookItem bookItem = book.getBookItem();
            if (bookItem != null
                    && ReadUiManager.getInstance().hasAutoOrderSetting(bookItem.mBookID)) {
                // The flag uses 1 for on and 0 for off.
                int autoOrderState = ReadUiManager. getInstance().isAutoOrderOn(bookItem.mBookID) ? 1:0;
                if(autoOrderState != bookItem.mAutoOrder){
                    bookItem.mAutoOrder = autoOrderState;
                    // The read offset is reset only when the flag actually changes.
                    book.setReadOffset(0.0F, 0.0F);
                }
            }
        }
    }

	public static boolean sGlobalFlag;
	public static boolean sConfigChanged;
	private ReadConfigHelper mReadHelper;
	private CountDownTimer mCountDownTimer;
	private View.OnKeyListener mKeyListener;
	private boolean mChapterChanged;
	private boolean mMenuVisible;
	private LayoutInflater mInflater;
	private GalleryManager mGalleryManager;
	public boolean mKeepTempBook;
	private AdFrameLayout mAdFrameLayout;
	private LinearLayout mBottomLayout;
	private boolean isBookOpening;
	private boolean mTouchMoved;
	private boolean addedToShelf;
	private AbsWindow mCurrentWindow;
	private ReadDuration mReadDuration;
	private AdProxy mAdProxy;
	private IAdView chapterStartAdViewSecond;
	private boolean mLoaded;
	private int mOrientation;
	private float mLastX;
	private boolean mStarted;
	private boolean mStopped;
	private int mLastChapter = -1;
	private ArrayMap<String, String> mStatParams = new ArrayMap<>();
	private boolean isSearchActive = false;
	private int mPendingPosition = -1;
	boolean mInitialized = false;

	// Keys of the data passed back by web window callbacks
	class WebCallbackKeys {
		static final String KEY_CALLBACK = "callback";
		static final String KEY_DATA = "data";
		static final String KEY_BEFORE_CLOSE = "before_close";
		static final String KEY_LOCATION = "location";

		WebCallbackKeys() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		KnowledgeManager.getInstance().clear();
		BookCityWindowManager.getInstance().setReOrderListener((ReOrderListener) null);
		ReadUiManager.getInstance().release();
		GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
		unregisterFreeAdReceiver();
		if (highLighter != null) {
			highLighter.recycle();
		}
		if (ttsController != null) {
			ttsController.stop(BID.TTSStopBy.notRecord, true);
		}
		// The layout core is closed before the read state is saved below.
		if (layoutCore != null) {
			layoutCore.close();
		}
		if (mControl != null) {
			// 释放Control
			mControl.clear();
		}

		dismissAdView();
		txtActivity.setBrightnessToSystem();// 设置屏幕亮度为系统默认

		if (ttsController != null) {
			ttsController.unregisterMediaReceiver();
			ttsController.clearNotification();
			ttsController.setUiListener((TtsUiListener) null);
		}
		if (ideaManager != null) {
			ideaManager.release(chapterIndex);
		}
		ideaManager = null;
		ideaChangeListener = null;
		// 保存阅读进度
		if (book != null) {
			book.setIdeaCallbackRef((WeakReference) null);
			// Progress is saved as 0 when the book has no book item.
			float present = 0.0f;
			if (book.getBookItem() != null) {
				present = book.getBookItem().mReadPercent;
			}
			ReadOnHelper.saveReadState(getBookIdInt(), -1, getChapterId(), 0, getBookName(), present, bookPath2);
		}
		// An exception from unregistering is swallowed so the remaining teardown still runs.
		try {
			ActionManager.unregisterBroadcastReceiver(actionReceiver);
		} catch (Exception exception) {
		}
		FeeManager.getInstance().clearExtraInfo();
		if (bottomAdView2 != null)
			bottomAdView2.onDestroy();
		if (mTopAdView != null)
			mTopAdView.onDestroy();
		if (bannerAdView != null)
			bannerAdView.onDestroy();
		if (mBottomAdView != null)
			mBottomAdView.onDestroy();
		if (chapterStartAdView != null)
			chapterStartAdView.onDestroy();
		if (footerAdView != null)
			footerAdView.onDestroy();
		if (bottomAdView != null)
			bottomAdView.onDestroy();
		if (chapterStartAdViewSecond != null)
			chapterStartAdViewSecond.onDestroy();
		if (mChapSerialBook != null)
			mChapSerialBook.release();
		AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
		if (adProxy != null)
			adProxy.updateShowRewardVideoInterval(2);
		dismissExitDialog();
		if (chapRecommend != null) {
			chapRecommend.clear();
			chapRecommend = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 有按键动作屏幕亮屏
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			txtActivity.restScreenOn();
		}
		// Back in immersive mode while this window is showing dismisses it first, then exits 100
		// ms later; the key is consumed either way.
		if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000)
				&& isImmersive3() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mControl.dissmiss(900000000);
			getHandler().postDelayed(new Runnable() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void run() {
					handleBackExit();
				}
			}, 100);
			return true;
		}
		// While the guide is showing, back only dismisses it, and other keys are consumed here as
		// well, so they never reach the controls.
		if (mGuideUI != null && mGuideUI.isShowing()) {
			// 当教程展现时 先处理返回键关闭教程
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				mGuideUI.dismiss();
				return true;
			} else if (ttsController.isPlayerReady() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (mGuideUI != null && mGuideUI.isShowing())) {
				return true;
			}
		}
		// The control gets the key before default dispatch and can consume it.
		if (mControl.dispathKey(event)) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While VoicePlayer reports play state 3, key downs are not handled here at all.
		if (VoicePlayer.getInstance().getPlayState() == 3) {
			return false;
		}

		// 画廊handler
		if (mGalleryManager != null && mGalleryManager.onKeyEvent(keyCode, event)) {
			return true;
		}
		if (adController != null && adController.onKeyEvent(keyCode, event)) {
			return true;
		}
		if (chapterPopup != null && chapterPopup.onKeyEvent(keyCode, event)) {
			return true;
		}
		if (adHelper != null && adHelper.isEnabled() && adHelper.onKeyEvent(keyCode, event)) {
			return true;
		}
		// web窗体回退
		if (mWebWindow != null && mWebWindow.canGoBack()) {
			mWebWindow.goBack();
			return true;
		}
		// alert窗体处理
		if (commonWindow != null && commonWindow.isShown()) {
			BookCityWindowManager.getInstance().removeWindow(4, commonWindow);
			return true;
		}
		// 处理退出
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mBackPressHandler != null
				&& mBackPressHandler.canHandle()){
			mBackPressHandler.handle();
			return true;
		}
		// 章节完本广告窗口
		if (chapterStartAdView != null && ((View) chapterStartAdView).onKeyDown(keyCode, event)) {
			return true;
		}
		if (mKeyListener != null) {
			// The key listener receives both down and up events; a consumed down also schedules
			// the audio check.
			boolean onKey = mKeyListener.onKey(null, keyCode, event);
			if (onKey) {
				postCheckShowAudio();
				return onKey;
			}
		}
		// 弹出搜索
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			// The search window opens only when no other window is shown; the key still reaches
			// the default handling.
			if (!mControl.hasShowWindow())
				showSearchWindow();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (chapterPopup != null && chapterPopup.onKeyUp(keyCode, event)) {
			return true;
		}
		// 章节完本广告窗口
		if (chapterStartAdView != null && ((View) chapterStartAdView).onKeyUp(keyCode, event)) {
			return true;
		}
		if (mKeyListener != null) {
			boolean onKey = mKeyListener.onKey(null, keyCode, event);
			if (onKey) {
				return onKey;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The down position is kept on every touch, and each touch keeps the screen on.
			mBrightness = ev.getY();
			txtActivity.restScreenOn();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (mControl == null || !mControl.hasShowMenu()) {
				postCheckShowAudio();
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Selection is cleared on release only if message 8000 was still pending.
			if (getHandler() != null && getHandler().hasMessages(8000)) {
				getHandler().removeMessages(8000);
				clearSelection();
			}
		}
		// The highlight view receives every event while highlighting, in addition to normal
		// dispatch.
		if (mHighLightView != null && mHighLightView.isActive()) {
			mHighLightView.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Unless a case returns early, every result also falls through to the 8449 check,
		// updateSystemBar and reloadChapterFeeHtml(-2) below.
		switch (requestCode) {
			case 9:
				applyReadConfig();
				disableTouchAndKey();
				// The static flag stays set after this fragment is gone.
				sConfigChanged = true;
				bookView.requestRender();
				if (customBackgroundWindow != null) {
					customBackgroundWindow.resetCurrentTheme();
					WindowReadFont w = (WindowReadFont) mControl.getWindow(900000001);
					if (w != null) {
						w.changeThemeSelected(customBackgroundWindow.getCustomSummary());
					}
				}
				break;
			case 17:
			case 18:
				applyReadConfig();
				hideNavigationBar();
				disableTouchAndKey();
				sConfigChanged = true;
				bookView.requestRender();
				bookView.requestLayout();
				break;
			case 4096:
				// A result of 0 is Activity.RESULT_CANCELED: auto scroll and TTS stop, and the
				// reader closes unless a book is still opening.
				if (resultCode == 0) {
					layoutCore.onStopAutoScroll();
					if (mAutoScrollPending && isFirstLayout) {
						getHandler().sendEmptyMessage(627);
						mAutoScrollPending = false;
					}
					ttsController.stop(BID.TTSStopBy.fee, true);
					if (mControl.isShowing(900000004))
						mControl.dissmiss(900000004);
					if (isSearchActive) {
						isSearchActive = false;
						mPendingChapter = -1;
						if (!isSpecialBookType() || (!isBookOpening))
							finish();
						// Returning here skips the shared reset below and the system bar and fee
						// refresh after the switch.
						return;
					}
					if (!isBookOpening)
						finish();
				} else if (resultCode == Activity.RESULT_OK) {
					boolean wholeBook = false;
					if (data != null)
						wholeBook = data.getBooleanExtra("downloadWholeBook", false);
					if (wholeBook)
						downloadChapterPack();
					if (isSearchActive && !isSpecialBookType())
						PluginRely.mRefreshBookDetail = true;
					startEpubOrderTask(isSearchActive, mPendingChapter);
					// The wholeBook flag is reused to carry "from_login"; chapters are bought only
					// when that extra is true.
					if (data != null)
						wholeBook = data.getBooleanExtra("from_login", false);
					if (wholeBook)
						buyChapters(0);
					if (mBookInfoProvider != null)
						OrderDispatcher.getInstance().attachTaskListener(getBookIdString(), getReadInfo());
				}
				// Search state and the pending chapter are cleared after every other result, and
				// the next layout is treated as the first again.
				isSearchActive = false;
				mPendingChapter = -1;
				isFirstLayout = true;
				break;
			case 8451:
				layoutCore.onStopAutoScroll();
				if (isSearchActive) {
					// -1 is Activity.RESULT_OK; any other result ends the search and may close the
					// reader.
					if (-1 == resultCode) {
						getHandler().sendEmptyMessage(413);
					} else {
						isSearchActive = false;
						mPendingChapter = -1;
						if (!isSpecialBookType() || (!isBookOpening))
							finish();
					}
					return;
				}
				break;
			case 8457:
				if (Activity.RESULT_OK == resultCode) {
					if (data != null) {
						String gift = data.getStringExtra("gift");
						if (gift != null) {
							try {
								// Missing JSON keys become 0 or an empty string through
								// optInt/optString. A malformed payload is ignored, and no gift is
								// shown.
								JSONObject json = new JSONObject(gift);
								GiftResponse.ReceivedGift mReceivedGift = new GiftResponse.ReceivedGift();
								mReceivedGift.giftId = json.optInt("gift_id");
								mReceivedGift.image = json.optString("image");
								mReceivedGift.userName = json.optString("user_name");
								mReceivedGift.userNick = json.optString("user_nick");
								mReceivedGift.commentStyle = json.optInt("comment_style");
								mReceivedGift.defaultComment = json.optString("default_comment");
								mReceivedGift.giftName = json.optString("gift_name");
								mReceivedGift.arc = json.optInt("arc");
								applyGift(mReceivedGift);
							} catch (Exception e) {
							}
						}
					}
				}
				break;
			case 12289:
				if (KnowledgeManager.getInstance().isKnowledgeEnabled()) {
					KnowledgeManager.getInstance().showLeadDialog(getActivity());
				}
				if (layoutCore != null) {
					layoutCore.exitHighlight();
				}
				// Both result code 12290 and a non-null intent are needed before jumping.
				if (resultCode == 12290 && knowledgeFloatView != null) {
					if (data != null) {
						setKnowledgeFloatVisible(true);
						if (layoutCore != null) {
							knowledgeFloatView.setTag(layoutCore.getPosition());
						}
						// Falls back to the current chapter when the extra is absent.
						final int jumpChapter = data.getIntExtra("intent_key_knowledge_jump_chap",
								getCurrentChapterId());
						if (layoutCore != null && getHandler() != null) {
							getHandler().postDelayed(new Runnable() {
								{
									if (Boolean.FALSE) {
										System.out.println(Predicate.class);
									}
								}

								@Override
								public void run() {
									// layoutCore is checked again because it may be gone when the
									// 200 ms delay runs. The chapter is passed minus one: an extra
									// of 5 calls onGotoChap(4).
									if (layoutCore != null)
										layoutCore.onGotoChap(jumpChapter - 1);
								}
							}, 200);
						}

					}
				}
				break;
			case PluginRely.CODE_LOGIN_ACTIVITY:
				if (resultCode == Activity.RESULT_OK && ideaDialog != null) {
					if (ideaDialog.isShowing()) {
						if (ideaDialog.submitted) {
							ideaDialog.submit2();
						}
					}
				}
				break;
			case 36866:
				if (Activity.RESULT_OK == resultCode) {
					loadBottomAd();
				}
				break;
			case 37683:
				if (chapterRecord == null || chapterRecord.recommendBean == null || chapterRecord.recommendBean.getChapterInterval() <= 0
						|| chapterRecord.recommendBean.getBooks() == null || chapterRecord.recommendBean.getBooks().size() == 0)
					return;
				// The static index is read once and immediately reset to -1, so each
				// recommendation result is acted on at most once; a negative index means there is
				// nothing to update.
				int position = BookRecCard.INVALID_INDEX;
				BookRecCard.INVALID_INDEX = -1;
				if (position >= 0) {
					ChapterRec.LocalBookRecommendBean.BooksBean bookBean = BookRecCard.getBookByChapter(position, chapterRecord.recommendBean);
					if (bookBean != null) {
						boolean isInDB = false;
						// A book with a relation id counts as on the shelf if either its own id or
						// the related id is in the database.
						if(bookBean.getRelationBookId()>0){
							if (DBAdapter.getInstance().queryBookIDIsExist(bookBean.getId())
									|| DBAdapter.getInstance().queryBookIDIsExist(bookBean.getRelationBookId())) {
								isInDB = true;
							}
						}else{
							isInDB = DBAdapter.getInstance().queryBookIDIsExist(bookBean.getId());
						}

						// Skips the chapter reload and page refresh when the stored shelf flag
						// already matches the database.
						if (bookBean.isAddShelf() == isInDB)
							return;
						bookBean.setAddShelf(isInDB);
						if (layoutCore != null) {
							layoutCore.reloadChapterPatchItem(false);
							scheduleRefreshPage();
						}
					}
				}
				break;
			default:
				break;
		}

		// This checks the result code for every request code, not just one case. The position id
		// joins book id and chapter index: book 123 at chapter 4 gives "123_pos_4".
		if (resultCode == 8449) {
			ArrayMap<String, String> parameters = DeviceInfor.getBaseParams(getActivity());
			parameters.put("p1", Account.getInstance().getUserId());
			parameters.put("user", Account.getInstance().getUserName());
			int adType = 1;
			parameters.put("type", String.valueOf(adType));
			parameters.put("adid", adId);
			parameters.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
			AdManager.getInstance().reportLog(getActivity(), 4, parameters);
		}

		updateSystemBar();

		reloadChapterFeeHtml(-2);
	}

	public boolean isAddedToShelf() {
		return addedToShelf;
	}

	/**
	 * True only for a new book opened on exit that is not kept, not in the database, whose
	 * download is unfinished, not paused for batch download, and not opened from the backup
	 * database.
	 */
	public boolean isUnsavedTempBook() {
		BookItem bookItem = null;
		if (book != null && book.getBookItem() != null)
			bookItem = DBAdapter.getInstance().queryBookIDWithoutPath(this.book.getBookItem().mBookID, book.getBookItem().mFile);

		boolean isPathTempBook = isExiting && book != null && book.isNewBook();
		if (isPathTempBook && !mKeepTempBook && bookItem == null) {
			String path = null;
			if (book != null) {
				bookItem = book.getBookItem();
			}
			if (bookItem == null) {
				// Without a book item, the fragment's hash code stands in as the download key, the
				// same key finish() uses.
				path = String.valueOf(this.hashCode());
			} else {
				path = bookItem.mFile;
			}
			boolean finished = EbkDownloadManager.getInstance().isFinished(path);
			boolean paused = Ebk3ResourceManager.getInstance().isPaused();
			// 未完成下载的书，并且不属于断点退出批量下载
			if (paused){
				return false;
			}else if (!finished && !ConfigMgr.getInstance().mBakDBBookOpening) {
				return true;
			}
		}
		return false;
	}

	public void setKnowledgeFloatVisible(boolean visible) {
		if (knowledgeFloatView != null)
			knowledgeFloatView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The reader's own jumps (seek, page and chapter buttons, contents, search hit, knowledge page)
	 * and the float view's close area pass false: the knowledge float view's way back is dropped
	 * from sight. Its tag, the position to go back to, stays for openKnowledgeActivity.
	 */
	private void checkUserFee(boolean visible) {
		setKnowledgeFloatVisible(visible);
	}

	@Override
	public void finish() {
		try {
			if (ttsController != null) {
                ttsController.unregisterMediaReceiver();
            }
			// The exit logic runs only if no core exists, the book is open or the finished flag is
			// set; otherwise only the media receiver is dropped.
			if (layoutCore == null || layoutCore.isBookOpened() || isFinishedFlag) {

                if (confirmExitIfCached()) {
                    return;
                }

				OnlineBookManager2.getInstance().release();
				boolean isPathTempBook = isExiting && book != null && book.isNewBook();

				BookItem bookItem = null;
				if (book != null) {
					bookItem = book.getBookItem();
				}
				String path = bookItem == null ? String.valueOf(this.hashCode()) : bookItem.mFile;
				boolean finished = EbkDownloadManager.getInstance().isFinished(path);
				// A paused batch download only has its paused flag cleared, and the book is left
				// in place.
				if (isPathTempBook && !mKeepTempBook) {
					boolean paused = Ebk3ResourceManager.getInstance().isPaused();
					// 未完成下载的书，并且不属于断点退出批量下载
					if (paused){
						Ebk3ResourceManager.getInstance().setPaused(false);
					}else if (!finished) {
						BookItem item = null;
						if (bookItem != null) {
							item = DBAdapter.getInstance().queryBookIDWithoutPath(bookItem.mBookID, bookItem.mFile);
						}
						if (item != null) {
							// An unfinished temporary book that reached the database is deleted on
							// exit.
							DBAdapter.getInstance().deleteBook(item.mID);
						} else if (!ConfigMgr.getInstance().mBakDBBookOpening && !addedToShelf) {
							// 未加入书架时先询问
							showAddShelfDialog();
							return;
						}
					}
				}
				if(ReadFeePresenter.orderCache!=null){
					ReadFeePresenter.orderCache.clear();
				}
				exitReader();
			}
		} catch (Exception e) {
			APP.clearBookStatus();
			getActivity().finish();
		}
	}

    private AdController adController2;
    private boolean hasOpenFailed = false;

    private TtsController ttsController;

    private boolean isChapterLoadCancelled = false;

    boolean mStateChanged = false;

    /**
     * Closes the book and finishes the activity. Any exception in the main block is only logged,
     * and the cleanup after the try still runs.
     */
    public void exitReader() {


        APP.clearBookStatus();
        try {

            ArrayMap<String, String> map = new ArrayMap<>();
            String bookIdText = String.valueOf(book.getBookItem().mBookID);
            // For resource type 1, "bid" carries mResourceId and "cid" carries mBookID. Otherwise
            // "bid" is mBookID and "cid" is the chapter index at the current layout position.
            if (book.getBookItem().mResourceType == 1) {
                map.put("bid", String.valueOf(book.getBookItem().mResourceId));
                map.put("cid", bookIdText);
            } else {
                map.put("bid", bookIdText);
                map.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
            }
            BEvent.event("bk01", map);

            if (ExperienceOpenBookManager.getInstance().isBookOpened()) {
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isPaused2);
            }
            mFlagB = false;
            isExiting = false;


            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            // This stays true unless a book is still opening. While it is true, the similarity
            // float is never requested.
            boolean hasNextChapter = true;
            if (book != null) {
                if (isBookOpening) {
                    hasNextChapter = book.hasNextChapter();
                }
                // The read offset is reset and any pending open is cancelled before the
                // highlighter is recycled and the layout core is closed.
                book.setReadOffset(0, 0);
                layoutCore.cancelOpen();
                // Chapter ads are stopped and then started again, in that order.
                if (book instanceof ChapterPatchBook) {
                    ((ChapterPatchBook) book).stopChapterAdv();
                    ((ChapterPatchBook) book).startChapterAdv();
                }

            }
            if (highLighter != null) {
                highLighter.recycle();
            }
            if (layoutCore != null) {
                layoutCore.close();
            }
            // This is the normal exit, taken when neither mFlagO nor a failed open is set. It
            // always returns result 4.
            if (!mFlagO && !hasOpenFailed) {
                Intent intent = new Intent();
                intent.putExtra("isOverStatus", isInvalidBook());
                if (getBookIdInt() > 0 && isInvalidBook()) {
                    intent.putExtra("isShowSimilarityFloat", !hasNextChapter);
                    intent.putExtra("bookId", getBookIdInt());
                    intent.putExtra("bookName", getBookName());
                }
                // The same result is set on the fragment and on the hosting activity.
                setResult(4, intent);
                getActivity().setResult(4, intent);
                mFlagO = false;
            } else if (getBookIdInt() > 0 && !hasNextChapter && isInvalidBook()) {
                Intent intent = new Intent();
                intent.putExtra("isShowSimilarityFloat", true);
                intent.putExtra("bookId", getBookIdInt());
                intent.putExtra("bookName", getBookName());
                setResult(20, intent);
                getActivity().setResult(20, intent);
            }


            BookItem bookItem = book.getBookItem();
            // Brand and model are joined with no separator. For example, brand "X" and model "Y1"
            // give "XY1".
            CloudSyncManager.getInstance().backupBook(bookItem.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);

            EbkDownloadManager.getInstance().cancelDownload(bookItem.mFile);


            if (mBackPressHandler != null) {
                mBackPressHandler.dismiss();
            }


            if (APP.mBookShelfHandler != null) {
                ShelfBookInfo b = new ShelfBookInfo();
                b.count = bookItem.mResourceType;
                b.url = bookItem.mFile;
                b.title = bookItem.mCoverPath;
                b.index = bookItem.mType;
                b.path = bookItem.mName;
                b.type = bookItem.mBookID;
                b.isHidden = DBAdapter.isFolderTypeBookShelf(bookItem.mClass);

                // The shelf handler receives the book item's fields in the pairing assigned above,
                // under message code 1111115.
                Message m = Message.obtain();
                m.what = 1111115;
                m.obj = b;

                APP.mBookShelfHandler.sendMessage(m);
            }
            if (readWidget != null) {
                readWidget.finish();
            }
        } catch (Exception e) {
            LOG.I("LOG", "===iReader Browser exitReader sava book===");
        }


        // These run even when the block above threw.
        VoteHelper.uploadPendingVotes();
        SerializedEpubHelper.cancelChapPackTasks(getBookIdInt());
        DrmTokenTask.clearLocks();

        getActivity().finish();
        // Passing 0 means no enter animation; only the read-out animation plays.
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private void setOpenFailCode(int err) {
        setOpenFailResult(err, null);
    }

    private void setOpenFailResult(int err, String message) {
        setOpenFailResultWithMessage(err, message, "");
    }

    /**
     * The result code is 0 when mFlagO is set and 4 otherwise. The code and message are kept in
     * mCatalogCache, and hasOpenFailed makes exit skip its normal result.
     */
    private void setOpenFailResultWithMessage(int err, String message, String pathForReport) {
        int resultCode = 4;
        if (mFlagO) {
            resultCode = 0;
        }
        Intent intentErr = new Intent();
        intentErr.putExtra("OpenFailCode", err);
        intentErr.putExtra("OpenFailMessage", message);
        setResult(resultCode, intentErr);
        mCatalogCache.failCode = err;
        mCatalogCache.failMessage = message;
        hasOpenFailed = true;
        openReadBook(pathForReport);
    }

    private void openReadBook(String errorPath) {
        // A fail code of 0 means nothing was recorded, so nothing is shown or reported.
        if (mCatalogCache == null || mCatalogCache.failCode == 0) {
            return;
        }
        String message = mCatalogCache.failMessage;
        // 仅这两类失败按网络状态提示并上报
        boolean needReport = false;
        // Codes 1 and 9 take their message from the network state and may be reported. Most other
        // codes replace the caller's message with a fixed string.
        switch (mCatalogCache.failCode) {
            case 1:
            case 9:
                needReport = true;
                break;
            case 2:
            case 3:
                message = getString(R.string.tip_openbook_fail);
                break;
            case 4:
                message = getString(R.string.tip_openbook_fail_nosupport);
                break;
            case 6:
                message = getString(R.string.tip_openbook_fail_drm_net_invalid);
                break;
            case 20707:
                message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                break;
            case 7:
                message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                break;
            case 8:
                message = getString(R.string.tip_openbook_fail_drm_invalid);
                break;
            case 10:
                message = getString(R.string.tip_net_error);
                break;
            // For 20704, a non-empty caller message is kept.
            case 20704:
                if (TextUtils.isEmpty(message))
                    message = getString(R.string.tip_openbook_fail_drm_expired);
                break;
            // For 20706, the caller's message is kept as given. If it is null or empty, no toast
            // is shown.
            case 20706:
                break;
            default:

                // A special book type that is still opening gets the chapter-accept message.
                if (isSpecialBookType()) {
                    if (isBookOpening) {
                        message = getString(R.string.chapter_accept_fail);
                    } else {
                        message = getString(R.string.tip_openbook_fail);
                    }
                } else {
                    message = getString(R.string.tip_openbook_fail);
                }
                break;

        }

        if (needReport) {
            // When getNetType() returns -1, the refresh error tip is shown instead of the generic
            // failure tip.
            if (Device.getNetType() == -1) {
                message = getString(R.string.refresh_tip_error);
            } else {
                message = getString(R.string.tip_openbook_fail);
            }
            // Reporting is skipped when chapter loading was cancelled or the file is not
            // reportable.
            if (!isChapterLoadCancelled && ReportFileChecker.isReportableFile(bookPath2)) {
                ZLError error;
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", getBookIdString());
                params.put("bookPath", bookPath2);
                if (isSpecialBookType()) {
                    error = layoutCore.getLastError();
                    params.put("serialized_epub_mark", String.valueOf(1));

                    // The chapter index is reported 1-based, so index 0 is sent as "1".
                    params.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
                } else {
                    error = layoutCore.getOpenError();
                }
                if (error != null) {
                    if (error.code > 0) {
                        // Error 408 flags the book item for re-download and sends no report.
                        if (error.code == 408) {// 文件丢失需重新下载
                            APP.setReDownloadBookItem(book.getBookItem());
                        } else {
                            params.put("scene_reason_code", String.valueOf(error.code));
                            String errorcodeMsg = error.toString();

                            if (isSpecialBookType()) {
                                // Special types report both the last error and the open error.
                                errorcodeMsg = "getLastError=" + errorcodeMsg + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
                            }
                            params.put("error_msg", (errorPath == null ? "" : errorPath) + errorcodeMsg);
                            // Fail code 1 maps to reason "6" and fail code 9 to "7".
                            params.put("scene_reason", mCatalogCache.failCode == 1 ? "6" : "7");
                            params.put("isOpenBook", isBookOpening ? "0" : "1");

                            // Failures during opening go to the open-book uploader. Later ones go
                            // through ReportManager.
                            if (isBookOpening) {
                                OpenBookUploader.getInstance().upload(params);
                            } else {
                                ReportManager.report(ReportField.OPEN_BOOK, params);
                            }
                        }
                    }
                }
            }
        }

        // This event is logged for every non-zero fail code, reported or not.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("reason", String.valueOf(mCatalogCache.failCode));
        params.put("bookid", pageKey);
        params.put("bookname", bookPath2);
        BEvent.event("open_error", params);

        if (!TextUtils.isEmpty(message)) {
            APP.showToast(message);
        }
    }

    /**
     * 添加到书架弹窗
     */
    private void showAddShelfDialog() {
        String addShelfMessage = APP.getString(R.string.wether_add_shelf);
        if (readWidget != null && readWidget.isHaveReadingPendant()) {
            addShelfMessage = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), addShelfMessage, new IDefaultFooterListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onEvent(int eventType, Object data) {
                // Event 1 acts only for a special book type that has finished opening; otherwise
                // it is ignored.
                if (eventType == 1) {
                    if (!isSpecialBookType() || isBookOpening) {
                        return;
                    }
                }
                BookItem bookItem = null;
                switch (eventType) {
                    // Events 1, 12 and 13 delete the book and its idea records before exiting. The
                    // exit page is shown only in portrait and when a save prompt is allowed.
                    case 1:
                    case 12:
                    case 13:
                        if (book != null) {
                            bookItem = book.getBookItem();
                        }

                        // bookItem is null when book is null.
                        BaseBook.deleteBook2(bookItem);
                        if (bookItem != null) {
                            ServerIdeaTable.getInstance().deleteByBook(bookItem.mBookID);
                            IdeaNumTable.getInstance().deleteByBook(bookItem.mBookID);
                        }

                        if (txtActivity != null && txtActivity.isScreenPortrait() && canShowSavePrompt()) {
                            loadExitPage();
                        } else {
                            exitReader();
                        }
                        break;
                    // Event 11 keeps the book, logs the click and exits directly.
                    case 11: {

                        //加入书架

                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        params.put("cli_res_type", "confirm");
                        params.put("block_type", "window");
                        params.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(params, true, null);

                        exitReader();
                        break;
                    }
                }
            }
        }, null);
        // The ad controller is paused 200 ms after the dialog is requested.
        getHandler().postDelayed(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (adController2 != null) {
                    adController2.pause();
                }
            }
        }, 200);
    }
    private boolean mIsStarted;
    private ReadDownloadHelper mDownloadHelper;
    private ChapterLinkHandler mUrlJumpHelper;
    private int mMenuState;
    private AbsWindow absWindow;
    private boolean mHighlightShown;
    private int mTipCount;
    private ChapterCataloguePanel mBookInfoProvider;
    private String mReFeeUrl;
    private BookSyncData mBookSyncData;
    private boolean mHasWindowFocus;
    public boolean needReload;
    private IAdView mChapEndAdView;
    private ReadBottomAdView mReadBottomAdView;
    private boolean mIsOpenFatal;// 阅读小工具容器
    private AbsWindow mMenuWindow;
    private IAdView mPatchAdView;
    private ReadBottomAdBean mReadBottomAdBean;
    private boolean mIsFirstResume;
    private int currentChapterId;
    private float mLastY;
    private boolean mIsScrolling;
    private Rect clipRect;
    /**
     * -1 means not yet measured. Layout code falls back to display metrics while this is 0 or
     * below.
     */
    private int mViewWidth = -1;
    private int mViewHeight = -1;
    public MotionEvent lastTouchEvent = null;
    private boolean mIsMultiWindow = false;
    private int mCurChapIndex = -1;
    private int mLastChapIndex = -1;
    private int lastPageIndex2 = -1;
    boolean hasPendingRefresh = false;


    class ParamKey {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";

        ParamKey() {
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        boolean handled = true;
        switch (m.what) {
            case 111:
                try {
                    if (isSpecialBookType()) {
                        // For special types the chapter counts as arrived only when the given path
                        // names an existing file. Otherwise the reader closes after opening, and
                        // during opening the core is told it failed.
                        String chapPath = (String) m.obj;
                        if (!StringUtil.isEmpty(chapPath) && FILE.isExist(chapPath))
                            layoutCore.notifyDownLoadChapFinish(true);
                        else {
                            if (!isBookOpening) {
                                setOpenFailResultWithMessage(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                                finish();
                            } else {
                                layoutCore.onStopAutoScroll();
                                layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    } else {
                        int chapId = PATH.getChapIDByChapPathName((String) m.obj);
                        // Only the chapter this fragment asked for is appended. Finish events for
                        // other chapters are ignored. Resetting currentChapterId to -1 before
                        // appending means a second finish event for the same chapter is ignored as
                        // well.
                        if (chapId != currentChapterId) {
                            break;
                        }
                        currentChapterId = -1;
                        String chapPathName = PATH.getChapPathName(book.getBookItem().mBookID,
                                chapId);
                        LOG.E("LOG", "append chap:" + chapPathName);
                        ZLError error = new ZLError();
                        boolean success = layoutCore.appendChap(chapPathName, book
                                .getBookItem().mType, error);
                        layoutCore.notifyDownLoadChapFinish(success);
                        if (ReportFileChecker.isReportableFile(bookPath2)) {
                            // Failures with error code 205 are not reported. Only files accepted
                            // by ReportFileChecker are reported at all.
                            if (!success && error.code != 205) {
                                ArrayMap<String, String> extres = new ArrayMap<String, String>();
                                extres.put("book_id", getBookIdString());
                                extres.put("bookPath", bookPath2);
                                // The ".error" sibling is reported instead of the chapter path
                                // when it exists.
                                String reportPath = FILE.isExist(chapPathName + ".error") ? (chapPathName + ".error") : chapPathName;
                                extres.put("chapPath", reportPath);
                                extres.put("scene_reason_code", String.valueOf(error.code));
                                extres.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                                extres.put("scene_reason", String.valueOf(4));
                                ReportManager.report(ReportField.OPEN_BOOK, extres);
                            }
                        }
                    }
                    // The fee page is reloaded with -1 on both branches. The catch block keeps a
                    // failure here from skipping hideProgressDialog below.
                    reloadChapterFeeHtml(-1);
                } catch (Exception e) {
                    LOG.e(e);
                }

                hideProgressDialog();
                break;
            case 112:
                // A failure for the chapter being waited on shows a toast and clears the wait.
                // Failures for other chapters post 118, which this handler does nothing with.
                // Either way the core is told the download failed so it stops waiting.
                if (PATH.getChapIDByChapPathName((String) m.obj) == currentChapterId) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    currentChapterId = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            case 113:
                showChapterList(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            case 117:
            case 118:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO) m.getData().getSerializable("downloadInfo");
                if (lastPageIndex2 > 0) {
                    // The expected file name ends with pageKey + "/c-" + index + ".zycp". With
                    // lastPageIndex2 = 3 the suffix is "/c-3.zycp". An index of 0 or below
                    // (default -1) skips the check.
                    String chapFileSuffix = pageKey + "/c-" + lastPageIndex2 + ".zycp";
                    if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.filePathName)
                            && downloadInfo.filePathName.endsWith(chapFileSuffix) && downloadInfo.fileTotalSize > 150000) {
                        if (downloadInfo.downloadStatus == 1
                                || downloadInfo.downloadStatus == 4) {
                            // Progress is shown in whole percent with integer division:
                            // fileCurrSize / (fileTotalSize / 100). For example, 50000 of 200000
                            // bytes gives 50000 / 2000 = 25%. The size check above means the
                            // divisor is always at least 1500, so it is never zero.
                            APP.showProgressDialog("正在读取图书 " + (downloadInfo.fileCurrSize / (downloadInfo.fileTotalSize / 100)) + "% ");
                        }
                    }
                }
                if (mDownloadHelper != null)
                    mDownloadHelper.update(downloadInfo.filePathName);
                break;
            }
            case 122:
                if (mDownloadHelper != null)
                    mDownloadHelper.refresh();
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) m.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (mDownloadHelper != null)
                    mDownloadHelper.update((String) m.obj);
                break;
            case 361:
                ChapDownloadManager.getInstance().requestChapDownload(m.arg1, m.arg2, 1);
                break;
            case 362: {
                // With no network the handler returns at once, and no download or progress dialog
                // is started.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int mBookID = book.getBookItem().mBookID;
                int chapId = (Integer) m.obj;
                PATH.getChapPathName(mBookID, chapId);
                currentChapterId = chapId;
                ChapDownloadManager.getInstance().removeWaitingTasks(mBookID, 1);
                // Any running download of the same chapter path is cancelled before a new one
                // starts, so only one download for that chapter is active.
                ChapDownloadManager.getInstance().removeWaitingTask(PATH.getChapPathName(mBookID, chapId));
                String key = ChapDownloadManager.getInstance().requestChapDownload(mBookID, chapId, 0);
                // The download key goes to the dialog as the cancel argument. CancelListener casts
                // it back to String to cancel exactly this download.
                showProgressDialog(
                        APP.getString(R.string.tip_book_chap_loading), new CancelListener(), key);
                break;
            }
            case 363:
                break;
            case 405:
                hideProgressDialog();
                if (isSpecialBookType()) {
                    // For special book types the fragment stays open while the book is still
                    // opening, so the open can go on. Otherwise the reader is closed.
                    if (isBookOpening) {
                        break;
                    }
                }
                finish();
                break;
            case 406:
                hideProgressDialog();
                if (isSpecialBookType()) {
                    if (isBookOpening) {
                        break;
                    }
                }
                finish();
                break;
            case 410:
                book.openBookAsync();
                break;
            case 411:
                if (layoutCore.getLashAdTypeCur() == -1) {
                    layoutCore.reloadChapterPatchItem(false);
                    scheduleRefreshPage();
                }
                break;
            case 450:
                break;
            case 451: {// 阅读时间提醒
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    intent.putExtra("bname", book.getBookItem().mName);
                    intent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(intent);
                getHandler().removeMessages(451);
                long millis = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (millis > 0L) {
                    // mRestMindTime is in minutes and is turned into milliseconds: 30 becomes 30 ×
                    // 60000 = 1800000 ms. Pending reminders are removed first, so at most one is
                    // queued. A value of 0 or less stops the repeat.
                    getHandler().sendEmptyMessageDelayed(451, (millis * 60000L));
                }
                break;
            }
            case 2000:
                // Without selection points the handler returns at once, and no menu is shown.
                if (m.obj == null) {
                    return true;
                }
                showHighlightMenu((TwoPointF) m.obj, false, false);
                break;
            case 2001: {
                // Only line selection mode adds a highlight. Every mode clears the selection.
                if (m.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    // When no color is saved, the default -36352 is used. Failures while adding
                    // are logged and the selection is still cleared.
                    try {
                        book.getChapterOffset((String) null, color);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                clearSelection();
            }
            break;
            case 7007:
                // Points are passed on only when obj is a TwoPointF.
                if (mHighLightView != null && m.obj != null && m.obj instanceof TwoPointF) {
                    mHighLightView.setPoints((TwoPointF) m.obj, m.arg1);
                }
                break;
            case 7008:
                if (mHighLightView != null) {
                    mHighLightView.invalidate();
                }
                break;
            case 7009:
                onVisibilityChange(m.arg1 == 1);
                break;
            case 8000:
                showHighLightView();
                break;
            case 8001:
                removeHighLightView();
                break;
            case 10101:
                onStateChanged((String) m.obj, false, true);
                break;
            case 10102:
                onStateChanged((String) m.obj, true, false);
                break;
            case core.MSG_BOOK_OPENED:
                signalBookOpen();
                break;
            case 90001:
                showFirstPageTip();
                break;
            case 90002:
                showCloudProgressDialog();
                break;
            case 90003:
                showReadMenu();
                break;
            case 90004:
                try {
                    refreshReadView();
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90005:
                showReadMenu();
                break;
            case 90006:
                openReaderSetting();
                break;
            case 90007:
                showChapterList(false);
                break;
            case 90008:
                showChapterList(true);
                break;
            case 90009:
                if (!isBookOpening && lastMode > 2) {
                    setOpenFailResultWithMessage(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                onTurnChapterByTurn(m.arg1, m.arg2);
                break;
            case 90010:
                onTurnChapterByScroll(m.arg1, m.arg2);
                break;
            case 90012:
            case 90013:
                onMenuClick(m.arg1);
                break;
            case 90014:
                stopAutoScroll();
                break;
            case 90016:
                if (!isSpecialBookType()) {
                    showDictBubble(m.arg1);
                }
                break;
            case 90017:
                enableForceScreenOn();
                break;
            case 90018:
                stopAutoRead();
                break;
            case 90019:
                adjustScrollSpeed(-1);
                break;
            case 90020:
                adjustScrollSpeed(1);
                break;
            case 90022:
                hideMenu(900000000);
                break;
            case 90023:
                // arg2 == -5 marks a graph keyword hit. Every other value is treated as a
                // highlight.
                if (m.arg2 == -5)
                    onGraphKeywordClick(m.arg1);
                else
                    onJNIEventHighLightClick(m.arg1);
                break;
            case 90024:
                // The core gives 0-based chapter indexes and this call takes them one higher.
                // Index 4 becomes 5. Without message ints the current chapter index is used.
                onHighLightRectClick(m.arg1, m.arg2, (m.obj != null ? ((JNIMessageInts) m.obj).x : layoutCore.getChapIndexCur()) + 1, clipRect);
                break;
            case 90025:
                showSummaryTip((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90026:
                onJNIMessage((JNIMessageStrs) m.obj);
                break;
            case 90028:
                showNoteTip((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90029:
                showChapterToast((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90030:
                showImageAd((JNIMessageStrs) m.obj, m.arg1, clipRect, false);
                break;
            case 90031:
                showImageAd((JNIMessageStrs) m.obj, m.arg1, clipRect, true);
                break;
            case 90032:
                onLayoutMessage((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90034:
                onDividePageChange(m.arg1);
                break;
            case 90035:
                onDividePageEnd();
                break;
            case 90036: {
                JNIMessageInts ints = (JNIMessageInts) m.obj;
                setClipRect(m.arg1, m.arg2, ints.x, ints.y);
                break;
            }
            case 90037:
                try {
                    dismissReadPopup();
                    if (!canShowAudio()) {
                        hideAudioLayout();
                    }
                    onJNIEventNavigationSuccess(m.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        // The reset button is enabled when the current position differs from the
                        // saved location tag.
                        readMenuBar.setResetButtonStatus(!book.getPosition().equals(book.getLocationTag()));
                    }
                    if (readWidget != null) {
                        readWidget.onPaging();
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90038:
                showScrollLongPressTip();
                break;
            case 90039:
            case 90040:
                break;
            case 90041:
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                // Before the TTS window is dismissed, its timeout is reset to 0, but only when the
                // window under that id is a WindowReadTTS.
                if (mControl.isShowing(900000004)) {
                    AbsWindow absWindow = mControl.getWindow(900000004);
                    if (absWindow != null && absWindow instanceof WindowReadTTS) {
                        ((WindowReadTTS) absWindow).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.prevChapter();
                break;
            case 90044:
                ttsController.nextChapter();
                break;
            case 90045:
                ttsController.setNotifyState(false);
                ttsController.resume();
                ttsController.setNotifyState(true);
                break;
            case 90046:
                ttsController.pause();
                break;
            case 90047:
                ttsController.cancel(true);
                break;
            case 90048:
                notifyTtsChapter((JNIMessageStrs) m.obj, m.arg1, m.arg2);
                break;
            case 90049:
                if (mGuideUI != null && mGuideUI.isShowing())
                    mGuideUI.dismiss();
                // This toggles the window: it is dismissed if showing and opened otherwise. Any
                // guide layer is closed first.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000004);
                } else {
                    showTtsWindow(0);
                }
                break;
            case 90050:
                onGraphKeywordClick(m.arg1);
                break;
            case 90052:
                if (mGalleryManager != null) {
                    mGalleryManager.open(clipRect, 2, m.arg2, m.arg1, true);
                }
                break;
            case 90053:
                if (mGalleryManager != null) {
                    mGalleryManager.open(clipRect, 1, m.arg2, m.arg1, false);
                }
                break;
            case 90054:
                if (mGalleryManager != null) {
                    mGalleryManager.open(clipRect, 2, m.arg2, m.arg1, false);
                }
                break;
            case 90055:
                onAdClicked((JNIMessageStrs) m.obj, m.arg1, m.arg2);
                break;
            case 90056:
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + m.arg1 + ",chapter=" + (isSpecialBookType() ? (m.arg2 + 1) : -9527));
                // Special book types pass the next chapter (arg2 + 1). Other types pass the fixed
                // value -9527. The log line above uses the same expression, so it shows exactly
                // what was passed.
                turnChapterByTurn(m.arg1, isSpecialBookType() ? (m.arg2 + 1) : -9527);
                break;
            case 90057:
                hideProgressDialog();
                downloadDrmTimeStamp();
                break;
            case 90058:
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + m.arg1 + ",chapter=" + (isSpecialBookType() ? (m.arg2 + 1) : -9527));
                // Same chapter rule as the token request above: arg2 + 1 for special types, -9527
                // otherwise.
                turnChapterByScroll(m.arg1, isSpecialBookType() ? (m.arg2 + 1) : -9527);
                break;
            case 90059:
                dismissReadPopup();
                // The chapter-start ad reacts only on API 14 and up, and never on a fee page or a
                // temporary chapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && adController2 != null && !layoutCore.isHtmlFeePageCur() && !layoutCore.isTempChapterCur()) {
                    if (mGalleryManager != null)
                        mGalleryManager.close();
                    adController2.onChapStartAdClick(m.arg1, m.arg2, mBrightness);
                }
                break;
            case 90060:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && adController2 != null) {
                    adController2.onAdDownloaded(m.arg1);
                }
                break;
            case 90062: {
                JNIMessageStrs objTemp = (JNIMessageStrs) m.obj;
                // Each key and value from the core is kept in mExtraParams. A repeated key
                // replaces the earlier value.
                if (objTemp != null) {
                    mExtraParams.put(objTemp.str1, objTemp.str2);
                }
                break;
            }
            case 90064:
                showHighlightTip((JNIMessageStrs) m.obj, clipRect);
                break;
            case 90065:
                onChapterAdCallback((JNIMessageStrs) m.obj, m.arg1, m.arg2);
                break;
            case 90066: {
                ConfigMgr instance = ConfigMgr.getInstance();
                instance.load();
                RenderConfig config = instance.getReadConfig().buildRenderConfig();
                // The idea button is centred horizontally in the measured view. With width 1080
                // and a button width of 120, left = (1080 - 120) / 2 = 480 and right = 600.
                // mViewWidth and mViewHeight stay -1 until measured, and then the display size is
                // used.
                float left = (mViewWidth <= 0
                        ? DeviceInfor.DisplayWidth(getActivity())
                        : mViewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                // Without a measured height, the bottom is the display height, minus the status
                // bar when the system bar is shown.
                float bottom = mViewHeight <= 0
                        ? DeviceInfor.DisplayHeight(getActivity())
                        - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0)
                        : mViewHeight;
                // The rectangle covers exactly the info bar strip at the bottom of the page.
                float top = bottom - config.getInfoBarHeight();
                showIdeaPopup(new Rect((int) left, (int) top, (int) right, (int) bottom), false,
                        layoutCore.getChapIndexCur() + 1, 0, 0);
                break;
            }
            case 90067: {
                final int bookId = m.arg1, typeId = m.arg2;
                final String urlPathName = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
                final String publicResPathName = PATH.getSerializedEpubResPathName(bookId, 0);
                try {
                    SerializedEpubDownloadTask resPublicTask = new SerializedEpubDownloadTask(bookId, urlPathName, publicResPathName);
                    ReadOrderManager.getInstance().start(resPublicTask, new Observer2() {
                        @Override
                        public void update(Observable2 task, boolean taskFinish, Object data) {
                            APP.hideProgressDialog();
                            boolean downloadOK;
                            String res_pathname_latest = "", rename_log = "";
                            if (taskFinish) {
                                // 已有公共资源且新文件不存在时直接刷新
                                if (!BookBrowserFragment.this.isBookOpening && !FILE.isExist(publicResPathName)
                                        && SerializedEpubHelper.hasPubRes(bookId)) {
                                    BookBrowserFragment.this.refreshReadView();
                                    return;
                                }
                                // The version is read from the downloaded file, which is then
                                // moved to the path for that version. An existing target also
                                // counts as success, so a failed rename over a file already in
                                // place is not treated as an error.
                                int versionCur = core.getSerialEpubPubResVersion(publicResPathName);
                                res_pathname_latest = PATH.getSerializedEpubResPathName(bookId, versionCur);
                                rename_log = BookBrowserFragment.this.buildRenameLog(publicResPathName, res_pathname_latest, true);
                                downloadOK = FILE.rename(publicResPathName, res_pathname_latest) || FILE.isExist(res_pathname_latest);
                                if (downloadOK) {
                                    // Once the book is open, only the screen is refreshed. During
                                    // opening, the core is told the resource arrived so the open
                                    // goes on.
                                    if (!BookBrowserFragment.this.isBookOpening) {
                                        BookBrowserFragment.this.refreshReadView();
                                    } else {
                                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                    }
                                }
                            } else {
                                downloadOK = false;
                            }
                            // Failure after opening is reported with the task state and finishes
                            // the reader. During opening, the core is only told the download
                            // failed.
                            if (!downloadOK) {
                                if (!BookBrowserFragment.this.isBookOpening) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=").append(taskFinish);
                                    if (!taskFinish) {
                                        builder.append(" ; data=").append(data == null ? "null" : data.toString());
                                    } else {
                                        builder.append(" ； ").append(Util.testWriteFile())
                                                .append(" ； ").append(rename_log)
                                                .append(" ； ").append(BookBrowserFragment.this.buildRenameLog(publicResPathName, res_pathname_latest, false));
                                    }
                                    BookBrowserFragment.this.setOpenFailResultWithMessage(9, null, builder.append("::").toString());
                                    BookBrowserFragment.this.finish();
                                } else {
                                    BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                    // The core jumps only when TTS stopped in a different chapter.
                    if (book.getCurrentChapterIndex() != m.arg1)
                        layoutCore.onGotoChap(m.arg1);
                }
                break;
            case 90070:
                hideMenu(900000000);
                // A page turn happens only when the book's current chapter differs from arg1.
                if (book.getCurrentChapterIndex() != m.arg1)
                    layoutCore.onNextPage(0, 0);
                break;
            case 90071:
                if (m.obj != null && book != null && !book.isClosed()) {
                    ReadOrder info = (ReadOrder) m.obj;
                    if (info != null && info.downloadInfo != null && info.downloadInfo.bookId == book.getBookItem().mBookID) {
                        // The cache key is the book id and chapter id joined as text: book 123,
                        // chapter 45 gives "12345".
                        String cacheKey = String.valueOf(info.downloadInfo.bookId) + info.downloadInfo.chapterId;
                        ReadOrder downloadInfoTemp = ReadFeePresenter.orderCache.get(cacheKey);
                        if (downloadInfoTemp != null) {
                            ReadFeePresenter.orderCache.remove(downloadInfoTemp);
                            // An earlier preview is carried over unless it is empty or the
                            // load-error marker. This keeps a failed fetch from replacing the text
                            // of a new order.
                            if (!TextUtils.isEmpty(downloadInfoTemp.mPreReadValue) && !"fee_preview_load_error".equals(downloadInfoTemp.mPreReadValue)) {
                                info.mPreReadValue = downloadInfoTemp.mPreReadValue;
                            }
                            if (info.mFeePreInfo != null && downloadInfoTemp.mFeePreInfo != null) {
                                info.mFeePreInfo.mAutoBuySwitch = downloadInfoTemp.mFeePreInfo.mAutoBuySwitch;
                            }
                        }
                        ReadFeePresenter.orderCache.put(String.valueOf(info.downloadInfo.bookId) + info.downloadInfo.chapterId, info);
                        // Only chapters with a price above zero change the fee page. When the mode
                        // is still 0, the page is reloaded with -2 before the mode is set from the
                        // order's fee unit.
                        if (info.downloadInfo != null && info.chargingInfo != null && info.chargingInfo.price > 0.0F) {
                            if (mPresenter.mode == 0) {
                                reloadChapterFeeHtml(-2);
                            }
                            mPresenter.mode = info.downloadInfo.feeUnit;
                            // With no preview text, the fee page is drawn at once if the chapter
                            // has no preview URL. Otherwise the preview is requested and the page
                            // waits for it.
                            if (TextUtils.isEmpty(info.mPreReadValue)) {//无试读
                                if (TextUtils.isEmpty(info.downloadInfo.chapterPreReadUrl)) {//无试读
                                    mPresenter.mShowPreview = false;
                                    reloadChapterFeeHtml(info.downloadInfo.chapterId);
                                } else {
                                    mPresenter.mShowPreview = true;
                                    mPresenter.fetchChapterPreRead(String.valueOf(info.downloadInfo.bookId), info);//显示试读
                                }
                            } else {
                                // With preview text already present, the fee page is redrawn only
                                // when the shown content would change. That means no cached
                                // buttons, a changed amount or price, a different button count, a
                                // change in either of the first two button names, an ad added or
                                // removed, or a changed ad name. Any exception during the
                                // comparison forces a redraw.
                                boolean reload = false;
                                try {
                                    if (downloadInfoTemp == null || downloadInfoTemp.mFeePreInfo == null || downloadInfoTemp.mFeePreInfo.mFeeButtons == null) {
                                        reload = true;
                                    } else if (info.mFeePreInfo != null && info.mFeePreInfo.mFeeButtons != null) {
                                        if (!TextUtils.isEmpty(info.mFeePreInfo.mAmount) && !info.mFeePreInfo.mAmount.equals(downloadInfoTemp.mFeePreInfo.mAmount)) {
                                            reload = true;
                                        }
                                        if (!TextUtils.isEmpty(info.mFeePreInfo.mPrice) && !info.mFeePreInfo.mPrice.equals(downloadInfoTemp.mFeePreInfo.mPrice)) {
                                            reload = true;
                                        }
                                        if (info.mFeePreInfo.mFeeButtons.length != downloadInfoTemp.mFeePreInfo.mFeeButtons.length) {
                                            reload = true;
                                        } else {
                                            if (info.mFeePreInfo.mFeeButtons.length >= 1) {
                                                if (!info.mFeePreInfo.mFeeButtons[0].mName.equals(downloadInfoTemp.mFeePreInfo.mFeeButtons[0].mName)) {
                                                    reload = true;
                                                }
                                            }
                                            if (info.mFeePreInfo.mFeeButtons.length >= 2) {
                                                if (!info.mFeePreInfo.mFeeButtons[1].mName.equals(downloadInfoTemp.mFeePreInfo.mFeeButtons[1].mName)) {
                                                    reload = true;
                                                }
                                            }
                                        }
                                        if (info.mFeePreInfo.mAdInfo != null && downloadInfoTemp.mFeePreInfo.mAdInfo == null || (info.mFeePreInfo.mAdInfo == null && downloadInfoTemp.mFeePreInfo.mAdInfo != null)) {
                                            reload = true;
                                        }
                                        if (info.mFeePreInfo.mAdInfo != null && downloadInfoTemp.mFeePreInfo.mAdInfo != null) {
                                            if (!TextUtils.isEmpty(info.mFeePreInfo.mAdInfo.mName) && !info.mFeePreInfo.mAdInfo.mName.equals(downloadInfoTemp.mFeePreInfo.mAdInfo.mName)) {
                                                reload = true;
                                            } else if (!TextUtils.isEmpty(downloadInfoTemp.mFeePreInfo.mAdInfo.mName) && !downloadInfoTemp.mFeePreInfo.mAdInfo.mName.equals(info.mFeePreInfo.mAdInfo.mName)) {
                                                reload = true;
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    reload = true;
                                }
                                if (reload) {
                                    reloadChapterFeeHtml(info.downloadInfo.chapterId);
                                }
                            }
                        }
                    }
                }
                break;
            case 90072:
                if (book != null && !book.isClosed()) {
                    int requestBookId = m.arg1;
                    // Results for a book other than the open one are ignored.
                    if (requestBookId != book.getBookItem().mBookID)
                        break;
                    int chapId2 = m.arg2;
                    String cacheKey = String.valueOf(requestBookId) + chapId2;
                    ReadOrder downloadInfo = ReadFeePresenter.orderCache.get(cacheKey);
                    if (downloadInfo == null) {
                        downloadInfo = new ReadOrder();
                        // The marker records that the preview fetch failed, so the fee page is
                        // drawn without a preview and is not left waiting. An existing preview
                        // value is never overwritten.
                        downloadInfo.mPreReadValue = "fee_preview_load_error";
                        ReadFeePresenter.orderCache.put(cacheKey, downloadInfo);
                        reloadChapterFeeHtml(chapId2);
                    } else if (TextUtils.isEmpty(downloadInfo.mPreReadValue)) {
                        downloadInfo.mPreReadValue = "fee_preview_load_error";
                        reloadChapterFeeHtml(chapId2);
                    }
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 90073:
                if (mChapSerialBook != null)
                    mChapSerialBook.reportShow();
                break;
            case 920001:
                // While a batch order is pending, the core is not notified and no progress dialog
                // is shown (see 920003). The flag is cleared after the fee page reload.
                if (!batchOrderPending && m.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadChapterFeeHtml(-1);
                batchOrderPending = false;
                break;
            case 920002:
                if (mIsOpenFatal) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                if (!batchOrderPending) {
                    APP.showProgressDialog(AccountStrings.ORDER_PROCESSING_TIP, new OrderDispatcher.CancelListener());
                }
                break;
            case 920004:
                break;
            case 920005:
                // After opening, a fee task failure reports and closes the reader. During opening,
                // the core only stops auto-scroll and marks the chapter failed.
                if (!isBookOpening) {
                    String errString = m.obj == null ? "" : String.valueOf(m.obj);
                    // The error text is cut to its first 3000 characters before reporting.
                    if (errString.length() > 3000) {
                        errString = errString.substring(0, 3000);
                    }
                    setOpenFailResultWithMessage(9, null, "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::" + errString);
                    finish();
                } else {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920006:
                // With a serial book manager and a rec card, the manager refreshes. With only a
                // rec card, the chapter patch item is reloaded and the page redrawn.
                if (mChapSerialBook != null && chapterRecord != null) {
                    mChapSerialBook.scheduleRefresh();
                } else if (mChapSerialBook == null && chapterRecord != null && layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                    scheduleRefreshPage();
                }
                break;
            case 920017:
                showDeleteContentDialog();
                break;
            case 920018:
                onChapPackFeeResult(m);
                break;
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                // A page load error during an active search resets the search state and the
                // pending chapter. The reader closes unless a special book is still opening.
                // Returning true skips the bottom-ad check.
                if (isSearchActive) {
                    isSearchActive = false;
                    mPendingChapter = -1;
                    if (!isSpecialBookType() || !isBookOpening) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                book.getBookItem().mBookOverStatus = (Integer) m.obj;
                // An obj value of 1 sets the catalog status to true. Any other value clears it.
                layoutCore.setCatalogStatus(((Integer) m.obj).intValue() == 1);
                break;
            case 141:
                if (needRefreshCatalog()) {
                    loadSerialCatalog();
                    // The catalog is flagged as updated only when obj is Boolean true.
                    if (m.obj != null && m.obj instanceof Boolean && (Boolean) m.obj) {
                        layoutCore.setCatalogUpdated();
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                currentChapterId = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(false);
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookmarks());
                }
                break;
            case 413: {
                // Nothing starts while the activity is finishing.
                if (isFinishing()) {
                    return true;
                }
                if (book != null && book.getBookItem() != null) {
                    isSearchActive = true;
                    isColorPanelOpen = true;
                    final int mBookID = book.getBookItem().mBookID;
                    if (isSpecialBookType()) {
                        // Special types need a pending chapter of 1 or more. The default -1 or 0
                        // stops here.
                        if (mPendingChapter < 1) {
                            return true;
                        }
                        APP.showProgressDialog(APP.getString(R.string.loading_order), new OrderDispatcher.CancelListener() {
                            @Override
                            public void onCancel(Object o) {
                                super.onCancel(o);
                                // Cancelling the order dialog closes the reader only after opening
                                // has finished.
                                if (!BookBrowserFragment.this.isBookOpening) {
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                        OpenBookUploader.getInstance().appendLog("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + mBookID + ",chapter=" + mPendingChapter);
                        OrderDispatcher.getInstance().requestChapFee(mBookID, mPendingChapter, new Observer2() {
                            @Override
                            public void update(Observable2 task, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                if (!BookBrowserFragment.this.isBookOpening) {
                                    BookBrowserFragment.this.refreshReadView();
                                }
                            }
                        }, false);
                        break;
                    }
                    // Other book types open their order page through the URL jump helper.
                    String goto_orderurl = "iReaderEpub://book?bookid=" + mBookID;
                    linkHandler.handleUrl(getActivity(), book, goto_orderurl);
                    break;
                }
                // With no book item nothing is requested, and returning true skips the bottom-ad
                // check.
                return true;
            }
            case 600: {
                BookCityWindowManager.getInstance().dismiss(commonWindow);
                // If TTS is idle and the fragment is stopped or the page view is disabled, the
                // order is cancelled. Otherwise the fee screen opens with request code 4096. The
                // page view and the download view are disabled until it returns.
                if (!ttsController.isPlaying() && (isStoped() || !bookView.isEnabled())) {
                    FeeManager.getInstance().cancel();
                } else {
                    if (ttsController.isPlaying()) {
                        // Notification is turned off around resume and then back on. The 90045
                        // case uses the same pattern.
                        ttsController.setNotifyState(false);
                        ttsController.resume();
                        ttsController.setNotifyState(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    startActivityForResult(intent, 4096);
                    bookView.setEnabled(false);
                    if (mDownloadHelper != null && mDownloadHelper.view != null) {
                        mDownloadHelper.view.setEnabled(false);
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            }
            case 607:
                if (m.obj instanceof Integer) {
                    // An Integer obj (the book id of the finished order) marks a reload only when
                    // it is this book's id. Any other obj, including null, always marks one.
                    if (((Integer) m.obj).intValue() == getBookIdInt()) {
                        this.needReload = true;
                    }
                    break;
                }
                this.needReload = true;
                break;
            case 627: {
                // The re-fee screen needs both a stored URL and a network connection. Otherwise
                // the message is dropped and the handler returns at once.
                if (TextUtils.isEmpty(mReFeeUrl)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                // The re-fee screen opens only when the fragment is running and the page view is
                // enabled. Otherwise the pending order is cancelled.
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", mReFeeUrl);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().cancel();
                }
                APP.hideProgressDialog();
                break;
            }
            case 1000:
                break;
            case 1141:
                if (isBookOpening) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                // A fatal open error refreshes the screen. During a normal open, a serialized EPUB
                // first loads its catalog and sets its finished status.
                if (mIsOpenFatal) {
                    hideProgressDialog();
                    refreshReadView();
                } else if (isBookOpening) {
                    // Only serialized EPUB books reload the catalog here.
                    if (isSpecialBookType()) {
                        loadSerialCatalog();
                        // The book item and the core get the same finished flag: 1 when the book
                        // is over, 0 otherwise.
                        int overStatus = ((SerializedEpubBook) book).buildChapEndItem() ? 1 : 0;
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = overStatus;
                        }
                        layoutCore.setCatalogStatus(overStatus != 0);
                        layoutCore.setCatalogUpdated();
                    }
                    showCloudProgressDialog();
                }
                if (mBookInfoProvider != null) {
                    // Sizes are 0 when the root view is not yet attached.
                    mBookInfoProvider.update(mControl, book, layoutCore, configChanger.getRenderConfig(), rootView != null ? rootView.getWidth() : 0, rootView != null ? rootView.getHeight() : 0);
                }
                break;
            case 2003:
                mControl.dissmiss(900000003);
                break;
            case 2006: {
                if (isFinishing()) {
                    return true;
                }
                // Highlights are cleared in the core before they are reloaded from the book, so
                // old items do not stay next to the reloaded ones.
                if (layoutCore == null) {
                    return true;
                }
                layoutCore.clearHighlightItems();
                book.loadHighlights();
                layoutCore.refreshGraphKeywordHighLight();
                // The highlight menu is dismissed only once the book is open in the core.
                if (mControl != null && layoutCore.isBookOpened()) {
                    dismissHighlightMenu(true);
                }
                if (ideaManager != null) ideaManager.refreshIdeas(chapterIndex + 1, ideaChangeListener);
                showCloudProgressDialog();
            }
            break;
            case 10110:
                if (layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                    scheduleRefreshPage();
                }
                break;
            case 90100:
                refreshReadView();
                refreshAudioLayout(true);
                break;
            case 91073:
                try {
                    // A bad or non-Integer obj is ignored, and no reload happens.
                    if (m.obj != null && book != null && !book.isClosed()) {
                        reloadChapterFeeHtml(((Integer) m.obj).intValue());
                    }
                } catch (Exception e) {
                }
                break;
            case 910034:
                SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                // The flag is always stored, but the guide is dismissed only when guide 19 is the
                // one on screen.
                if (mGuideUI != null && mGuideUI.getGuideSN() == 19) {
                    mGuideUI.dismiss();
                }
                break;
            case 920008:
                reloadChapterFeeHtml(-1);
                break;
            default:
                handled = false;
                break;
        }
        // This runs after every case that ends with break, including unhandled codes. Cases that
        // return true early (no network, missing obj, finishing) skip it, so the bottom ad is only
        // re-shown on normal completion.
        if (mBottomAdView2 != null && mBottomAdView2.getVisibility() != View.VISIBLE) {
            showBottomAd(mBottomAdBean);
        }
        // Codes not matched here go to the base fragment. Handled codes never reach it, even if
        // the base class also knows them.
        return handled || super.handleMessage(m);
    }

    /**
     * -1 until the first GL size change. While it is ≤ 0, display metrics are used instead.
     */
    private int surfaceWidth = -1;

    // ---- 广播接收器 ----
    private BroadcastReceiver mTimeBatteryReceiver;
    /** 是否竖排 */
    private boolean isVerticalLayout;

    private int surfaceHeight = -1;

    private View.OnKeyListener mOnKeyListener;
    private JNIDividePageCallback mDividePageCallback;
    private JNINavigationCallback mNavigationCallback;
    private ChapterCataloguePanel mCataloguePanel;

    /**
     * The first slot is skipped while the menu shows. When the free chapter is locked, it is
     * skipped unless the page is past 0% of the chapter. For chapter 0 it shows only once, guarded
     * by chapterStartAdShown. The second slot checks none of these guards except the ad rule
     * itself.
     */
    private void checkToShowChapterStartAd(boolean isNewPage, boolean isChapterLoaded) {
        if(isPageAdAllowed()){
            int chapIndex = book.getCatalogIndex(layoutCore.getChapIndexCur());
            float pageMinPercentInChapter = layoutCore.getPageMinPercentInChapter();
            boolean tokenExpireTime = isFreeChapterLocked();
            LOG.D("READING_checkToShowChapterStartAD", "chapIndexCur: " + chapIndex + ", PageMinPercentInChapter: " + pageMinPercentInChapter + ", tokenExpireTime: " + tokenExpireTime);
            if (!mControl.isShowing(900000000) && (!tokenExpireTime || pageMinPercentInChapter != 0) && chapterStartAdView != null) {
                if (AdUtil.isLoadAdChapterStart(chapterStartAdView, chapIndex, pageMinPercentInChapter, layoutCore.hasPrevChap(), isNewPage, getBookIdString(), isChapterLoaded, isReadingBlocked(), tokenExpireTime)) {
                    if (chapIndex == 0 && chapterStartAdShown) {
                        LOG.D("CSBP", "checkToShowChapterStartAD return ");
                        return;
                    }

                    //传入章节名，为空时用书名
                    String chapterTitle = getCurrentChapterName();
                    // An empty chapter name falls back to the book name. The second slot always
                    // gets a null title.
                    if (TextUtils.isEmpty(chapterTitle)) {
                        chapterTitle = getBookName();
                    }
                    AdUtil.loadChapterStartAd(chapterStartAdView, getBookIdString(), getBookName(),chapterTitle);

                    if (mControl.canCloseMenu())
                        mControl.dissmiss(900000000);

                }
            }

            // 第二广告位
            if (chapterStartAdViewSecond != null) {
                if (AdUtil.isLoadAdChapterStart(chapterStartAdViewSecond, chapIndex, pageMinPercentInChapter, layoutCore.hasPrevChap(), isNewPage, getBookIdString(), isChapterLoaded, isReadingBlocked(), tokenExpireTime)) {
                    AdUtil.loadChapterStartAd(chapterStartAdViewSecond, getBookIdString(), getBookName(), null);
                }
            }
        }
    }

    /**
     * The work is posted to the handler, so the view is restyled after this call returns, using
     * whichever configChanger is current then.
     */
    private void updateBookBackgroundAd() {
        if (configChanger == null) {
            return;
        }
        getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (chapterStartAdView != null) {
                    if (configChanger.getRenderConfig().isUseBgImgPath()){
                        Bitmap bitmap = VolleyLoader.getInstance().get(getActivity(),configChanger.getRenderConfig().getBgImgPath());
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        // The paper.jpg background and theme_pager themes are stretched. Every
                        // other image is tiled in both directions.
                        if("/assets/paper.jpg".equals(configChanger.getRenderConfig().getBgImgPath()) || ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_pager")){
                            //拉伸填充
                        } else {
                            //平铺
                            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            bitmapDrawable.setDither(true);
                        }
                        ((View)chapterStartAdView).setBackgroundDrawable(bitmapDrawable);
                    } else {
                        ((View)chapterStartAdView).setBackgroundColor(configChanger.getRenderConfig().getBgColor());
                    }
                }
                AdUtil.onThemeChangeAd(chapterStartAdView, configChanger.getRenderConfig().getFontColor(), ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
                AdUtil.onThemeChangeAd(bottomAdView, configChanger.getRenderConfig().getFontColor(), ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
            }
        });
    }


    /**
     * Coalesces refresh requests. The first call posts doRefreshPage after 200 ms and sets flagN.
     * Later calls are dropped until the runnable clears flagN, so a burst of calls gives one
     * refresh 200 ms after the first call, not after the last.
     */
    private void scheduleRefreshPage() {
        if (flagN)
            return;
        flagN = true;
        getHandler().removeCallbacks(doRefreshPage);
        getHandler().postDelayed(doRefreshPage, 200);
    }
    private Runnable doRefreshPage = new Runnable() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            flagN = false;
        }
    };

    /**
     * Unlike scheduleRefreshPage, each call cancels the pending post and restarts the 200 ms
     * delay. A steady burst therefore runs the runnable once, 200 ms after the last call.
     */
    private void postDelayedRefresh(Runnable runnable) {
        getHandler().removeCallbacks(runnable);
        getHandler().postDelayed(runnable, 200);
    }

    private void applyReadConfig() {
        ConfigMgr cfgMgr = ConfigMgr.getInstance();
        cfgMgr.load();
        Config_Read cfgRead = cfgMgr.getReadConfig();
        RenderConfig rdConfig = cfgRead.buildRenderConfig();

        // Minimum move distance is 1.5× the system touch slop, truncated. For example, a slop of
        // 16 px gives 24 px.
        int scale = (int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5);
        core.setMinMoveDistance(scale);

        //基本信息
        int effectMode = isFreeAdMode() && cfgRead.mBookEffectMode == 3 ? 1 : cfgRead.mBookEffectMode;
        layoutCore.setConfigEffectMode(effectMode);
        layoutCore.setConfigEnableFlag(cfgRead.getEnableFlag());
        //背景
        layoutCore.setConfigBg(rdConfig.getBgColor(), rdConfig.getBgImgPath(), rdConfig.isUseBgImgPath());
        //color
        layoutCore.setConfigFontColor(rdConfig.getFontColor());
        //行距
        layoutCore.setConfigLineSpaceInnerPer(cfgRead.mRead_Style.lineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(cfgRead.mRead_Style.lineSpace);
        layoutCore.setConfigSectSpaceInnerPer(cfgRead.mRead_Style.sectSpace);
        layoutCore.setConfigSectSpacePer(cfgRead.mRead_Style.sectSpace);
        //字体(家族、颜色、大小、间距)
        layoutCore.setConfigScrollMode(cfgRead.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(cfgRead.mAutoScrollSpeed);
        layoutCore.setConfigFontFamily(cfgRead.mFontFamily);
        // When mFontEnFamily equals this literal, the main font family is reused for Latin text.
        // Otherwise mFontEnFamily is used as is.
        layoutCore.setConfigFontEnFamily("\u8ddf\u968f\u4e2d\u6587".equals(cfgRead.mFontEnFamily) ? cfgRead.mFontFamily : cfgRead.mFontEnFamily);
        layoutCore.setConfigDefFontSize(rdConfig.getDefFontSize());
        layoutCore.setConfigFontSize(rdConfig.getFontSize());
        layoutCore.setConfigInfobarFontSize(rdConfig.getInfobarFontSize());
        layoutCore.setConfigActiveImageBorder(3);
        layoutCore.setConfigMargin(rdConfig.getMarginLeft(), rdConfig.getMarginTop(), rdConfig.getMarginRight(), rdConfig.getMarginBottom());

        // If the activity is not an ActivityBase, this assumes no navigation bar and portrait.
        boolean hasNav = false;
        boolean isPortrait = true;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ActivityBase) {
            hasNav = ((ActivityBase) activity).phoneHasNav();
            isPortrait = APP.isScreenPortrait;
        }
        boolean nullTopinfoAdapd = false;
        if (DisplayUtil.isFullScreen && !cfgRead.mEnableShowTopInfobar && !cfgRead.mEnableShowSysBar && !isReadingBlocked()) { //判断 全面屏、顶部信息栏&状态栏都已关闭、阅读页无阻塞
            // && binds tighter than ||, so this means portrait, or multi-window mode when not in
            // the bottom pane.
            if (isPortrait || APP.isInMultiWindowMode && !APP.isInMultiWindowBottom) { //竖屏 / 分屏
                nullTopinfoAdapd = true;
            }
        }

        boolean nullBottomInfoAdapd = false;
        if (DisplayUtil.isFullScreen && !cfgRead.mEnableShowBottomInfobar && !hasNav && !isReadingBlocked()) {
            if (isPortrait) {
                nullBottomInfoAdapd = true;
            }
        }

        boolean rightFullMargin = false;
        if (DisplayUtil.isFullScreen && !hasNav && !isPortrait) {
            rightFullMargin = true;
        }

        // In landscape full screen, left padding is at least 1.2 × pageMargins[0]. For example,
        // margin 50 and paddingLeft 40 give 60. Right padding uses integer 2/3 of
        // fullScreenPadding, so 90 gives 60 and 100 gives 66.
        layoutCore.setConfigPadding(DisplayUtil.isFullScreen &&!isPortrait ? (int)Math.max(rdConfig.getPaddingLeft(),pageMargins[0]*1.2) : rdConfig.getPaddingLeft(),
                nullTopinfoAdapd ? DisplayUtil.fullScreenPadding : rdConfig.getPaddingTop(),
                rightFullMargin ? Math.max(DisplayUtil.fullScreenPadding * 2 / 3, rdConfig.getPaddingRight()) : rdConfig.getPaddingRight(),
                nullBottomInfoAdapd ? DisplayUtil.fullScreenPadding : rdConfig.getPaddingBottom());
        //中线
        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), cfgRead.mMiddleRidgeWidth));
        // 低内存配置
        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));

        //vivo 全面屏竖屏且无导航栏时，底部信息栏单独加高
        if(DisplayUtil.isFullScreen && Util.isVivoPhone() && isPortrait && !hasNav) {

            // Only here is the bottom info bar made taller than the top, by dividerPadding (6 dp
            // in pixels).
            layoutCore.setConfigInfobarH(rdConfig.getInfoBarHeight() , rdConfig.getInfoBarHeight() + dividerPadding);
        } else {
            layoutCore.setConfigInfobarH(rdConfig.getInfoBarHeight());
        }

        //排版
        if (book != null && book.isBookOpened()) {
            isVerticalLayout = book.isVerticalLayout();
        } else {
            isVerticalLayout = cfgRead.mIsVLayout;
        }
        // Free ad mode always lays out horizontally, but the highlighter still gets
        // isVerticalLayout.
        layoutCore.setConfigIsVerticalLayout(!isFreeAdMode() && isVerticalLayout);

        if (highLighter != null){
            highLighter.setIsVertical(isVerticalLayout);
            highLighter.setCurrentWidth(surfaceWidth, surfaceHeight);
        }


        // A new ConfigChanger is built on every call, so the theme listener below is attached
        // again each time. updateBookBackgroundAd follows the assignment because its runnable
        // reads configChanger when it runs.
        configChanger = new ConfigChanger(layoutCore);
        updateBookBackgroundAd();
        if (configChanger != null && chapterStartAdViewSecond != null) {
            AdUtil.onThemeChangeAd(chapterStartAdViewSecond, 0, false);
        }
        configChanger.setOnThemeChangeListener(new ConfigChanger.ThemeChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onThemeChanged() {
                updateBookBackgroundAd();
                if (mChapSerialBook != null) {
                    mChapSerialBook.refreshIfConfigured();
                }
                // 同步底部广告栏颜色
                if (mBottomAdView2 != null && configChanger != null) {
                    mBottomAdView2.setBgColor(configChanger.getRenderConfig().getBgColor());
                    mBottomAdView2.applyTextColor(configChanger.getRenderConfig().getFontColor());
                }
            }

        });

        // The idea rect is centred horizontally with width txt_idea_bottom_width. The halving is
        // integer division. For example, surface 1081 and width 200 give left 440 and right 640.
        // While surfaceWidth is -1, the display width is used instead.
        float left = (surfaceWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity()) :
                (surfaceWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width))) / 2;

        float right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // bottom is the surface height once known. Otherwise it is the display height minus the
        // status bar when the system bar is shown. The rect is one info bar tall above that.
        float bottom = surfaceHeight > 0 ? surfaceHeight : (DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0));
        float top = bottom - rdConfig.getInfoBarHeight();

        layoutCore.setInformationIdeaRectParam(new RectF(left, top, right, bottom));

        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0);

        LOG.D("mBook", (book != null && book.getBookItem() != null ? book.getBookItem().mBookID + "" : "null") + "|" + getBookId2());
        if (FreeControl.getInstance().isCurrentFreeMode() && !"0".equals(getBookId2())) {
            layoutCore.setEnablePreload(false);
        }
        // Grouping is (free mode and book id not "0") or read-progress-percent set. Either one
        // turns off background dividing and turns on ad mode.
        if ((FreeControl.getInstance().isCurrentFreeMode() && !"0".equals(getBookId2()) ||
                IMenu.isSetReadProgPercent())) {
            layoutCore.setEnableBgDivide(false);
            layoutCore.setEnableAdMode(true);
        }
        // This writes to the shared read config, not a local copy, so the change stays after this
        // fragment.
        if (FreeControl.getInstance().isCurrentFreeMode() && !isBookIdEmpty()) {
            ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage = false;
        }
    }

    private void updateForceFullscreen() {
        // Full-screen background is forced in landscape or when height/width is at least 1.89. For
        // example, 2160/1080 = 2.0 forces it and 1920/1080 ≈ 1.78 does not. Before the first size
        // change both sides are -1, the ratio is 1.0, and portrait does not force it.
        if (!txtActivity.isScreenPortrait() || surfaceHeight * 1.0f / surfaceWidth >= 1.89f) {
            layoutCore.setForceFullscreenBgContainLayout(true);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(false);
        }
    }

    /**
     * 初始化 Book view
     */
    private void initBookView() {
        bookView = (BookView) rootView.findViewById(R.id.bookview);
        // The core is created and configured once. Later calls only refresh the fine-book and font
        // flags. book and ttsController must be non-null here.
        if (layoutCore == null) {
            layoutCore = new LayoutCore(bookView);
            layoutCore.setEventCallback(this);
            layoutCore.setEventHandler(getHandler());
            layoutCore.setTokenLoader(this);
            applyReadConfig();
            initGraphKeywordMode();
        }
        layoutCore.setFineBook(book.isFineBook());
        ttsController.setReader(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            setupSearchListener();
        }
        // Only fine books follow the EPUB font setting. Every other book always uses the system
        // font for the main text.
        if (book.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }
        bookView.setSurfaceCallback(null);
        bookView.setSurfaceListener(new BookView.surfaceListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceDestroyed() {
            }

            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                dismissHighlightMenu(false);
            }
        });
        // The renderer can be set only once per view, so it is not installed again on re-entry.
        if (!bookView.isRendererSet()) {
            bookView.initRenderer(new GLSurfaceView.Renderer() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    layoutCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {

                    // Config and layout are rebuilt only when the size really changes, so repeated
                    // callbacks at the same size cost nothing. applyReadConfig must come first
                    // because it reads the new surfaceWidth and surfaceHeight.
                    if (surfaceWidth != width || surfaceHeight != height) {
                        surfaceWidth = width;
                        surfaceHeight = height;
                        applyReadConfig();
                        updateForceFullscreen();
                        layoutCore.onSurfaceChange(width, height);
                        sFlagC = false;

                        isFinishedFlag = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    // sFlagC asks for the read config to be applied again on the next frame at the
                    // last known surface size. It runs on the GL thread and is cleared here and
                    // after each real size change.
                    if (layoutCore != null && sFlagC) {
                        applyReadConfig();
                        layoutCore.onSurfaceChange(surfaceWidth, surfaceHeight);
                        sFlagC = false;
                    }
                    layoutCore.onSurfaceDrawFrame();
                    // Wakes threads waiting on a finished frame. It must follow the draw.
                    bookView.wakeWaiters();
                }
            });
        }
    }


    private void initGraphKeywordMode() {
        layoutCore.setOpenGraphKeywordMode(KnowledgeManager.getInstance().isEntityEnabled());
        layoutCore.setChapterGraphKeywordCallback(this);
    }

    /**
     * The highlighter is reused if it exists. layoutCore and book must already be set, since both
     * are read here.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(book.getBookmarks());
        highLighter.setInsertAdListener(this);
    }
    public boolean mEnabled;
    public static boolean sAvailable;
    public static boolean sEnabled;
    private boolean mReady;
    private ImageViewer adController;
    private BookPresenter chapterPopup;
    private Dict2Plugin dictPlugin;
    private boolean drmTimeStampValid;
    private boolean isDestroyed;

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
            public void onStatusChange(TTSStatus err) {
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
            public void onPaused() {
                if (!mControl.isShowing(900000004)) {
                    showTtsWindow(1);
                }
            }

            @Override
            public void onPlayStarted() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onStopped() {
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
            public void onPlayerReady() {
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
            public void onTtsModeChange(int mode) {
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
            public void onRemainingTimeChange(int time) {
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

	private boolean flagI;
	private DictPlugin mPluginHelper;
	private boolean isLoading = false;
	private WindowBase fontWindow;
	private AbsWindow absWindow2;
	private String bookFormatName;
	private String ideaSummary;
	private boolean mStateFlag;
	private View attachedView;

	/**
	 * Toggles the reading menu: does nothing until a book is open or while a guide is showing, and
	 * closes the menu if it can be closed.
	 */
	public void showReadMenu() {
		if(layoutCore != null && layoutCore.isBookOpened()){
			if(mGuideUI != null && mGuideUI.isShowing()){
				return;
			}
			// Idea-menu guide check after 200 ms; skipped for book id 0, for pages that do not
			// support ideas, or when GuideUtil says it was already shown.
			contentFrame.postDelayed(new Runnable() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void run() {
					if (book == null || book.getBookItem() == null
							|| book.getBookItem().mBookID == 0) {
						return;
					}
					if(layoutCore.isCurtPageSupportWriteIdea()){
						if(!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001))
							return;
						if (mGuideUI == null) {
							mGuideUI = new GuideUI();
						}
						mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_menu_bottom");
					}
				}
			}, 200);
			// Any read popup is dismissed before the menu state is checked, so the two never
			// overlap.
			dismissReadPopup();
			if (mControl.canCloseMenu()) {
				mControl.dissmiss(900000000);
				return;
			} else if (!mControl.canOpenMenu()) {
				if (!mControl.isShowing(900000004))
					return;
				mControl.dissmiss(900000004);
			}
			SystemBarUtil.openNavigationBar(getActivity());
			// Read once here; it sets both the delay below (100 ms immersive, 0 otherwise) and the
			// new bar's isImmersive.
			final boolean isImmersive = isImmersive3();
			getHandler().postDelayed(new Runnable() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void run() {

					// Same checks repeated inside the delayed task because the menu state can
					// change during the delay.
					if (mControl.canCloseMenu()) {
						mControl.dissmiss(900000000);
						return;
					} else if (!mControl.canOpenMenu()) {
						if (!mControl.isShowing(900000004))
							return;
						mControl.dissmiss(900000004);
					}
					boolean isChapterPatch = book instanceof ChapterPatchBook && ((ChapterPatchBook) book).hasDmRequest();
					// Range and position are carried over from the previous bar so a rebuilt menu
					// keeps its slider; on the first open all three stay 0.
					int width  = 0;
					int height = 0;
					int progress  = 0;
					if (readMenuBar != null) {
						width = readMenuBar.mMaxValue;
						height = readMenuBar.mMinValue;
						progress = readMenuBar.mCurProgress;
					}
					readMenuBar = new ReadMenu_Bar(getActivity() , book.getBookItem().mBookID,
							layoutCore.isCurtPageSupportWriteIdea(), isChapterPatch);
					readMenuBar.setProgress(width,height,progress);
					readMenuBar.isImmersive = isImmersive;
					// The add-to-shelf button shows only until case 18 sets addedToShelf, and only
					// while the book is hidden from the shelf.
					readMenuBar.setAddBkVisible(!addedToShelf && book.getBookItem().mShelfHide);
					String useTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
					// Night state is derived from the theme name prefix, not stored separately.
					nightMode = useTheme.startsWith("theme_bg_yejian");
					readMenuBar.setNightCheck(nightMode);
					readMenuBar.setListenerBright(new ListenerBright() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onSwitchSys(boolean check) {
							// The branch reads the config after enableAutoBrightness has updated
							// it, so the brightness source follows the saved setting; the event
							// sends tg 1 or 0 accordingly.
							configChanger.enableAutoBrightness(check);
							if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
								txtActivity.setBrightnessToSystem();
								ArrayMap<String, String> params = new ArrayMap<String, String>();
								params.put("tg", "1");
								BEvent.event("bkmu0703",params);
							} else {
								txtActivity.setBrightnessToConfig();
								ArrayMap<String, String> params = new ArrayMap<String, String>();
								params.put("tg", "0");
								BEvent.event("bkmu0703",params);
							}
						}

						@Override
						public void onSwitchNight(boolean on) {
							configChanger.enableNightMode(on, book.isFineBook());
							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("tg",on ? "1":"0");
							BEvent.event("bkmu0701",params);
						}

						@Override
						public void onChangeBright(float level) {
						}
					});
					readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener(){
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void menuOpen(int menuId) {
							// Opening any menu clears the isLoading flag.
							if(isLoading){
								isLoading =false;
							}
						}

						@Override
						public void menuClose(int menuId) {

						}
					});
					setupReadMenuBar(readMenuBar);
					LOG.I("LOG", "----- mEnableShowSysBar:" +ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
					// When the system bar is hidden while reading, it is shown for the menu and
					// the bar is padded by the menu head height, or by the status bar height in
					// multi-window mode; onClosed hides it again.
					if(!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar){
						SystemBarUtil.setSystemBarEnabled(mSystemBarTint, true);
						txtActivity.showSystemStatusBar();
						if(!APP.isInMultiWindowMode){
							readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
						}else{
							readMenuBar.setBarPadding(getStatusBarHeight(getActivity()));
						}

					}
					readMenuBar.setMenus(IMenu.initReadMenu());
					// Captured when the menu is built, so the idea dialog quotes the page shown at
					// that moment, not at click time.
					final String pageContent = layoutCore.getPageContent();
					readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onClick(View v) {
							if (layoutCore.isHtmlFeePageCur()) {
								APP.showToast(com.vellelor.xincao.likan.R.string.book_pre_read_idea);
								return;
							}
							Bundle bundle = IdeaEditDialog.createArguments(
									pageContent,
									"",
									ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself,
									!(book == null || book.getBookItem() == null ||
											book.getBookItem().mBookID <= 0));
							saveIdeaState(bundle);
							ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {
								{
									if (Boolean.FALSE) {
										System.out.println(Predicate.class);
									}
								}

								@Override
								public void onSave(String summary, String content, boolean onlyForFriends) {
									// The dialog closes and the text is saved even for an empty
									// summary; an idea is added only when the summary is
									// non-empty.
									mControl.dissmiss(900000002);
									saveIdeaText(summary, content, onlyForFriends);
									if(TextUtils.isEmpty(summary)){
										return;
									}
									addIdea(summary, content, onlyForFriends);
								}
							},bundle);
							ideaDialog.show();
							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("way", "0");
							BEvent.event("bkmu_idea", params);
							if (mControl.canCloseMenu()) {
								mControl.dissmiss(900000000);
							}
						}
					});
					readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onOpened(int id) {

						}

						@Override
						public void onClosed(int id) {
							if(!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar){
								SystemBarUtil.setSystemBarEnabled(mSystemBarTint, false);
								txtActivity.hideSystemStatusBar();
							}
							// The navigation bar is closed only if window 900000001 is not showing
							// and the activity is still alive.
							if (!mControl.isShowing(900000001) && getActivity() != null && !getActivity().isFinishing()) {
								SystemBarUtil.closeNavigationBar(getActivity());
							}
						}
					});
					readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onMenuBar(int which, int id, int c, int x) {
							switch (id) {
								case 1:
									BEvent.event("bkmu01");
									mControl.dissmiss(which);
									// Back-exit runs 100 ms after the dismiss is issued, not in
									// the same pass.
									getHandler().postDelayed(new Runnable() {
										{
											if (Boolean.FALSE) {
												System.out.println(Predicate.class);
											}
										}

										@Override
										public void run() {
											handleBackExit();
										}
									},100);
									break;
								case 2:
									BEvent.event("bkmu02");
									showSearchWindow();
									break;
								case 3:
									// Bookmarks are refused on fee pages, chapter-patch-only pages
									// and temporary chapters.
									if (layoutCore.isHtmlFeePageCur() || layoutCore.isOnlyContainChapterPatchCur() || layoutCore.isTempChapterCur()) {
										APP.showToast(com.vellelor.xincao.likan.R.string.book_pre_read_book_mark);
										return;
									}
									BEvent.event("bkmu03");
									TaskMgr.getInstance().addFeatureTask(7);
									// An existing mark at this spot gets the same failure toast as
									// a failed add.
									if (book.removeBookmarkAt(null, 0, 0)) {
										APP.showToast(getResources().getString(com.vellelor.xincao.likan.R.string.toast_read_add_mark_fail));
									} else {
										if (book.addBookmarkAt(null, 0, 0)) {
											if (highLighter != null) {
												highLighter.setBookMarks(book.getBookmarks());
											}
											// The page is redrawn unless effect mode is 3 in
											// single-page layout.
											if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
												layoutCore.onRefreshPage(false);
											}
										} else {
											APP.showToast(getResources().getString(com.vellelor.xincao.likan.R.string.toast_read_add_mark_fail));
										}
									}
									SystemBarUtil.closeNavigationBar(getActivity());
									break;
								case 4: {
									BEvent.event("func_more");

									// Horizontal offset in dp for the more-menu: 150, or 170 on
									// screens with density 1.5 or lower, converted to pixels
									// before use.
									int xadd = 150;
									if (getResources().getDisplayMetrics().density <= 1.5) {
										xadd = 170;
									}
									int xx = Util.dipToPixel(APP.getAppContext(), xadd);
									new MarkMenuWindow(book).show(getActivity(), mControl, this,
											book != null && !book.isFineBook() && book.getBookItem().mBookOverStatus == 0 && book.getBookItem().mBookID != 0,
											isDictVisible, true, true, x, xx, highLighter.currPageIsHasBookMark(), true,(book.getBookItem().mBookID != 0),book.getBookItem().mBookID != 0);
									break;
								}
								case 6:
									mControl.dissmiss(which);
									mPresenter.loadVipInfo();
									break;
								case 8:
									if(book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0){
										// Resets this book's recent circle count to 0 before
										// opening, only for a positive book id.
										SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
									}
									openBbsFromMenu();
									break;
								case 9:
									mControl.dissmiss(which);
									// Read-aloud is refused in free-ad mode; otherwise it starts
									// only after the chapter check passes.
									if (isFreeAdMode()) {
										APP.showToast(getResources().getString(com.vellelor.xincao.likan.R.string.free_mode_not_support,"语音朗读"));
										return;
									}
									runAfterChapterCheck(new Runnable() {
										{
											if (Boolean.FALSE) {
												System.out.println(Predicate.class);
											}
										}

										@Override
										public void run() {
											if (shouldShowBookRelationTip()) {
												showReadTypeDialog();
											} else {
												startTts();
											}
										}
									});
									try {
										ArrayMap<String, String> params = new ArrayMap<>();
										params.put("page_type", "reading");
										params.put("page_name", book.getBookItem().mName);
										params.put("page_key", pageKey);
										params.put("cli_res_type", "treader");
										params.put("cli_res_name", "真人朗读");
										params.put("block_type", "window");
										params.put("block_name", "tts弹窗");
										BEvent.clickEvent(params, true, null);
									} catch (Throwable e) {
										// statistics failures do not affect reading
									}
									break;
								case 10:
									BEvent.event("check_issues");
									openReportPage();
									break;
								case 11:
									SystemBarUtil.closeNavigationBar(getActivity());
									break;
								case 12: {
									ArrayMap<String, String> map = new ArrayMap<>();
									map.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
									map.put("bid", String.valueOf(book.getBookItem().mBookID));
									map.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
									map.put("type", "book");
									BEvent.event("bkReward", map);
									String url = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
									OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);
									break;
								}
								case 14: {
									SPHelper.getInstance().setIdeaSwitch(false);
									scheduleRefreshPage();
									ArrayMap<String, String > params = new ArrayMap<String, String>();
									params.put("tg","0");
									BEvent.event("bkmu_hide",params);
									break;
								}
								case 15: {
									SPHelper.getInstance().setIdeaSwitch(true);
									// Turning ideas back on reloads them for chapterIndex + 1,
									// e.g. 4 gives 5; with the initial -1 it passes 0.
									ideaManager.refreshIdeas(chapterIndex + 1, ideaChangeListener);
									scheduleRefreshPage();
									ArrayMap<String, String > params = new ArrayMap<String, String>();
									params.put("tg","1");
									BEvent.event("bkmu_hide",params);
									break;
								}
								case 16: {
									BEvent.event("bkmu03");
									TaskMgr.getInstance().addFeatureTask(7);
									ArrayList<BookMark> bms = new ArrayList<BookMark>();
									// Collects every mark whose position lies on the current page;
									// nothing changes when none do.
									for (BookMark bm : highLighter.getBookMarks()) {
										if (layoutCore.isPositionInCurPage(bm.mPositon)) {
											bms.add(bm);
										}
									}
									if (bms.size() > 0) {
										// On a failed delete the highlighter reloads the book's
										// list so its marks match what is stored.
										if (book.addBookmarks(bms)) {
											highLighter.getBookMarks().removeAll(bms);
											syncBookMarks(bms);
										} else {
											highLighter.setBookMarks(book.getBookmarks());
										}

										if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
											layoutCore.onRefreshPage(false);
										}
									}
									SystemBarUtil.closeNavigationBar(getActivity());
									break;
								}
								case 18: {
									addedToShelf = true;
									APP.showToast(APP.getString(com.vellelor.xincao.likan.R.string.toast_add_bookshelf_success));
									ArrayMap<String ,String> map = new ArrayMap<String, String>();
									map.put("page_type","reading");
									map.put("page_key", String.valueOf(book.getBookItem().mBookID));
									map.put("cli_res_type","fn_join_bookshelf");
									PluginRely.clickEvent(map,true,null);
									if(mChapSerialBook != null)
									mChapSerialBook.reloadChapter();
									break;
								}
								case 19:
									// The more sheet's Share: the book being read, as the shelf shares it.
									new ShareResultListener().share(book.getBookItem(), getActivity(), ShareUtil.getPosReading());
									break;
								case 21:
									// Login comes first; without push enabled and with the dict
									// hidden, the fee-dialog path runs instead of the bottom ad.
									if (!PluginRely.isLoginSuccess()) {
										PluginRely.login(getActivity());
										return;
									}
									if (!PushUtils.isPushEnabled() && !isDictVisible) {
										getCheckFeeDialogTimeKey();
										return;
									}
									loadBottomAd();
									break;
								case 22:
									hideMenu(which);
									break;
								case 38:
									mControl.dissmiss(which);
									openSendGiftPage();
									break;
								case 39: {
									mControl.dissmiss(which);
									FreeControl.getInstance().jump2Order();
									ArrayMap map1 = new ArrayMap();
									map1.put("page_type", "reading");
									if (book != null &&  book.getBookItem() != null) {
										map1.put("page_name", book.getBookItem().mName);
										map1.put("page_key", book.getBookItem().mBookID);
									}
									map1.put("cli_res_type", "open_vip");
									BEvent.clickEvent(map1, true, null);
									break;
								}
								case 42:
									KnowledgeManager.getInstance().showTipsDialog(getActivity());
									layoutCore.setOpenGraphKeywordMode(KnowledgeManager.getInstance().isEntityEnabled());
									scheduleRefreshPage();
									break;
								case 43:
									if(!TextUtils.isEmpty(pageKey)){
										Bundle bundle = new Bundle();
										bundle.putString("bookid", String.valueOf(pageKey));
										PageRouter.startPage(getActivity(), "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle, -1, true);
									}
									break;
								default:
									break;
							}
							mPresenter.openDriftBottle(id);
						}
					});
					readMenuBar.setIWindowMenu(new IWindowMenu() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onClickItem(MenuItem item, View view) {
							// A null item is ignored.
							if (item == null) {
								return;
							}
							switch (item.mId) {
							case 1:
								BEvent.event("bkmu12");
								showFontWindow();
								break;
							case 5:
								SystemBarUtil.closeNavigationBar(getActivity());
								// The catalog opens 200 ms after the navigation bar is closed.
								getHandler().postDelayed(new Runnable() {
									{
										if (Boolean.FALSE) {
											System.out.println(Predicate.class);
										}
									}

									@Override
									public void run() {
										BEvent.event("bkmu_catalog");
										showChapterList(false);
									}
								},200);
								break;
							case 6:
								showReadProgress();
								break;
							case 7:
								openReaderSetting();
								break;
							case 3:
								if(book != null && book.getBookItem() != null){
									SettingsEventReporter.clickWithBlock("reading",book.getBookItem().mName, pageKey, "light", "亮度","button_bar","底部按钮栏",null);
								}
								showBrightnessWindow();
								break;
							case 14:
								toggleNightMode();
								break;
							case 9:
								toggleScreenDirection();
								break;
							default:

								break;
							}

						}

						@Override
						public void onLongClickItem(MenuItem item, View view) {

						}

					});
					readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onViewShow(int id, View rootView) {
							switch (id) {
								case 9:
									String downloadPath = FileDownloadConfig
											.getDownloadFullPath("plugin_tts");
									FileDownload fileDownload = FileDownloadManager.getInstance().getTask(
											downloadPath);
									float localVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
									ZipPluginInstaller installer = new ZipPluginInstaller("plugin_tts");
									//  判断是否需要显示更新点
									double netVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
									// The red point shows only when a download task exists, the
									// server version is newer than the local one (0 if never
									// stored), and the installer reports an update.
									if(fileDownload != null && (localVersion < netVersion && installer.hasUpdate(netVersion))){
										rootView.setVisibility(View.VISIBLE);
									}else{
										rootView.setVisibility(View.GONE);
									}
									break;
								case 4:
									DriftBottleConn driftBottleConn = Injection.provideDriftBottle();
									// The red point shows when MarkMenuWindow counts unread items,
									// when the first knowledge tip is due with unread items and
									// knowledge off, or when there are drift bottle messages.
									if (MarkMenuWindow.getRedPointCount(getUnreadCount()) > 0 || (getUnreadCount() > 0
											&& KnowledgeManager.getInstance().isFirstShow() && !KnowledgeManager.getInstance().isKnowledgeEnabled())
											|| driftBottleConn != null && driftBottleConn.getMsgCount() > 0) {
										rootView.setVisibility(View.VISIBLE);
									} else {
										rootView.setVisibility(View.GONE);
									}
									break;
							}
						}
					});
					readMenuBar.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onFirstVisible() {
							// The exposure event is sent once per fragment, since
							// isLoadingRecommend is never reset here.
							if (!isLoadingRecommend) {
								Map<String, String> params = new ArrayMap<String, String>();
								params.put("page_type","reading");
								params.put("page_key", getBookIdString());
								params.put("cli_res_type","expose");
								params.put("block_type", "fn_play");
								BEvent.showEvent(params,true,null);
								isLoadingRecommend = true;
							}
						}

						@Override
						public void onClick() {
							Map<String, String> params = new ArrayMap<String, String>();
							params.put("page_type","reading");
							params.put("page_key", getBookIdString());
							params.put("cli_res_type","fn_play");
							BEvent.clickEvent(params,true,null);
						}
					});
					// The bar is shown first; the magazine flag and pack-order button are set on
					// the bar already shown.
					mControl.show(900000000, readMenuBar);
					readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);
					// Pack-order button only for item types 10 and 24, and never in free mode.
					if ((book.getBookItem().mType == 10)
							|| (book.getBookItem().mType == 24)) {
						if(!FreeControl.getInstance().isCurrentFreeMode()) {
							readMenuBar.VISIBLEPackOrder();
						}
					}
					contentFrame.postDelayed(new Runnable() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void run() {
							if (book == null || book.getBookItem() == null
									|| book.getBookItem().mBookID == 0) {
								return;
							}
							// Gift guide: skipped once "guide_send_gift" is set, for
							// non-chapter-patch books, and while the gift entry is hidden; a null
							// bar does not block it.
							if (SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)){
								return;
							}
							int isChapterPatch = book instanceof ChapterPatchBook && ((ChapterPatchBook) book).hasDmRequest() ?1:0;
							if(isChapterPatch == 0 ){
								return;
							}
							if (readMenuBar != null && !readMenuBar.isGiftShown()){
								return;
							}
								if (mGuideUI == null) {
									mGuideUI = new GuideUI();
								}
								mGuideUI.postShow(getActivity(), contentFrame, "guide_send_gift");
						}
					}, 200);
					// Set on every rebuild, because a new bar is created each time the menu opens.
					if(isFreeAdMode()){
						readMenuBar.showFreeAdButton();
					}else{
						readMenuBar.hideFreeAdButton();
					}
				}
			}, isImmersive ? 100: 0);

		}
	}
    public static boolean sStaticFlag = false;
    public static boolean sStaticState = false;
    private Dialog loadingDialog;
    public boolean mInstanceFlag;


    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when it is absent, and the
     * height is then 0.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows the push-permission dialog and reports its exposure. Event 11 opens settings with
     * request code 36866, and event 12 is reported as cancel.
     */
    public void getCheckFeeDialogTimeKey() {
        AlertDialogController alertDialogController = new AlertDialogController();
        final String msg = getString(R.string.warn_push_permission);
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object obj) {
                switch (eventType) {
                    case 11:
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                            getActivity().startActivityForResult(intent, 36866);
                            PluginRely.overridePendingTransition();

                            // Click events are reported only when the book item is known, since
                            // its name and id fill the payload.
                            if (book != null && book.getBookItem() != null) {
                                ArrayMap<String, String> param = new ArrayMap<>();
                                param.put("page_type", "reading");
                                param.put("page_name", book.getBookItem().mName);
                                param.put("page_key", (String.valueOf(book.getBookItem().mBookID)));
                                param.put("cli_res_type", "set");
                                param.put("block_type", "window");
                                param.put("block_name", "禁用提示弹窗");
                                param.put("block_id", "");
                                param.put("block_pos", "");
                                PluginRely.clickEvent(param, true, null);
                            }
                        }
                        break;
                    case 12:
                        if (book != null && book.getBookItem() != null) {
                            ArrayMap<String, String> param = new ArrayMap<>();
                            param.put("page_type", "reading");
                            param.put("page_name", book.getBookItem().mName);
                            param.put("page_key", (String.valueOf(book.getBookItem().mBookID)));
                            param.put("cli_res_type", "cancel");
                            param.put("block_type", "window");
                            param.put("block_name", "禁用提示弹窗");
                            param.put("block_id", "");
                            param.put("block_pos", "");
                            PluginRely.clickEvent(param, true, null);
                        }
                        break;
                }
            }
        });
        // Exposure is reported after the dialog is shown, under the same book-item check.
        alertDialogController.showDialog(getActivity(), msg, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        if (book != null && book.getBookItem() != null) {
            ArrayMap<String, String> param = new ArrayMap<>();
            param.put("page_type", "reading");
            param.put("page_name", book.getBookItem().mName);
            param.put("page_key", (String.valueOf(book.getBookItem().mBookID)));
            param.put("cli_res_type", "expose");
            param.put("block_type", "window");
            param.put("block_name", "禁用提示弹窗");
            param.put("block_id", "");
            param.put("block_pos", "");
            PluginRely.showEvent(param, true, null);

        }
    }

    /**
     * 切换更新提醒状态
     */
    public void loadBottomAd() {
        // pageKey is sent as the bookId, so nothing is requested without it.
        if (StringUtil.isEmpty(pageKey))
            return;
        // The set parameter asks for the opposite of the current state: 0 when isDictVisible is
        // true, 1 when it is false. The server's reply then decides the new value.
        String urlString = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + pageKey + "&set=" + (isDictVisible ? 0 : 1);
        urlString = PluginRely.appendURLParam(urlString);

        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventId, Object Msg, Object... obj) {
                String result = String.valueOf(Msg);
                switch (eventId) {
                    case 0:
                        // 网络异常
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });

                        break;
                    case 5:
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                // Only code 0 counts as success. The toast reflects isDictVisible
                                // after the body is applied. If the body is missing, the toast
                                // shows the unchanged value.
                                if (code == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    if (body != null) {
                                        // A missing "state" key reads as false.
                                        isDictVisible = body.optBoolean("state");

                                        CartoonBookSession.saveUpdateNotify(pageKey, isDictVisible);
                                        if (book != null && book.getBookItem() != null) {
                                            reportUpdateNotice(pageKey, book.getBookItem().mName, isDictVisible);
                                        }
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(isDictVisible ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, urlString, pluginHttpListener, null);
    }

    /**
     * Only a ChapterPatchBook takes the received gift.
     */
    private void applyGift(GiftResponse.ReceivedGift gift) {
        if (book instanceof ChapterPatchBook) {
            ((ChapterPatchBook) book).setDmCallback(true, gift);
        }
    }

    /**
     * Reports the update-notify switch, with ext type "open" or "close" following the given flag.
     */
    public static void reportUpdateNotice(String bookId, String bookName, boolean isDictVisible) {
        String event_type = "update_notice";
        EventMapData param = new EventMapData();
        param.page_type = "reading";
        param.page_name = bookName;
        param.page_key = bookId;
        param.cli_res_type = event_type;

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", isDictVisible ? "open" : "close");
        param.ext = ext;

        Util.clickEvent(param);
    }


    /**
     * 获取状态
     */
    public void fetchUpdateNotifyState() {
        // A network type of -1 skips the request and uses the locally cached state.
        if (Device.getNetType() == -1) {
            loadUpdateNotifyState();
            return;
        }

        String urlString = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + pageKey;
        urlString = PluginRely.appendURLParam(urlString);

        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventId, Object Msg, Object... obj) {
                String result = String.valueOf(Msg);
                // Only event 5 updates the flag. Errors and unparsable replies leave it unchanged
                // and show nothing.
                switch (eventId) {
                    case 5:
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                if (code == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    if (body != null) {
                                        isDictVisible = body.optBoolean("state");
                                    }
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, urlString, pluginHttpListener, null);
    }

    /**
     * Offline fallback for the update-notify flag, read from the comma-separated "serialNotify"
     * preference. An empty preference or no match sets the flag to false. An empty user name or
     * pageKey returns early and leaves the flag as it was.
     */
    private void loadUpdateNotifyState() {
        String serialNotify = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(serialNotify)) {
            isDictVisible = false;
            return;
        }
        String[] strs = serialNotify.split(",");
        // String.split drops trailing empty strings, so a value such as "," yields a zero-length
        // array and lands here.
        if (strs.length == 0) {
            isDictVisible = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(pageKey))
            return;

        String tempkey = pageKey + userName;
        // The cached list stores hash codes of the book key followed by the user name, not the raw
        // strings. For example, pageKey "100" and user "u" give "100u".hashCode() = 1507492, so an
        // entry "1507492" turns the flag on.
        int tempInt = tempkey.hashCode();
        for (String temp : strs) {
            if (temp.equals(String.valueOf(tempInt))) {
                isDictVisible = true;
                return;
            }
        }
        isDictVisible = false;
    }

    /**
     * Keeps at most one read-type dialog. A showing dialog is left alone, and a created but hidden
     * one is shown again.
     */
    private void showReadTypeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = ZYDialog.newDialog(getActivity())
                    .setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.OnTypeSelectListener() {
                        @Override
                        public void onTypeSelected(int type) {
                            switch (type) {
                                case 1:
                                    startTts();
                                    // Reporting is wrapped so that a failure, such as a missing
                                    // book item, never blocks the selection handling.
                                    try {
                                        ArrayMap<String, String> param = new ArrayMap<>();
                                        param.put("page_type", "reading");
                                        param.put("page_name", book.getBookItem().mName);
                                        param.put("page_key", pageKey);
                                        param.put("cli_res_type", "tts");
                                        param.put("cli_res_name", "语音朗读");
                                        param.put("block_type", "window");
                                        param.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(param, true, null);

                                    } catch (Throwable e) {
                                    }
                                    // Counts how often TTS was picked for this book; choosing the
                                    // other type resets the counter to 0.
                                    int counts = TmpBookPrefs.getInstance().getInt("bookRelation" + pageKey, 0);
                                    TmpBookPrefs.getInstance().putInt("bookRelation" + pageKey, counts + 1);
                                    break;
                                case 2:
                                    // The chapter is passed 1-based. TTS is stopped only when
                                    // RelationManager handled the request.
                                    boolean result = RelationManager.getInstance().handleRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1);
                                    if (result){
                                        ttsController.stop(BID.TTSStopBy.notRecord,true);
                                    }
                                    try {
                                        ArrayMap<String, String> param = new ArrayMap<>();
                                        param.put("page_type", "reading");
                                        param.put("page_name", book.getBookItem().mName);
                                        param.put("page_key", pageKey);
                                        param.put("cli_res_type", "treader");
                                        param.put("cli_res_name", "真人朗读");
                                        param.put("block_type", "window");
                                        param.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(param, true, null);

                                    } catch (Throwable e) {
                                    }
                                    TmpBookPrefs.getInstance().putInt("bookRelation" + pageKey, 0);
                                    break;
                            }
                            // Any selection, including an unhandled type, dismisses the dialog and
                            // drops it, so the next call builds a fresh one.
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }))
                    .setGravity(Gravity.CENTER)
                    .create();
        }
        loadingDialog.show();

        // The exposure event is sent on every call that reaches show, including re-shows of an
        // existing dialog.
        try {
            ArrayMap<String, String> param = new ArrayMap<>();
            param.put("page_type", "reading");
            param.put("page_name", book.getBookItem().mName);
            param.put("page_key", pageKey);
            param.put("cli_res_type", "expose");
            param.put("block_type", "window");
            param.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(param, true, null);

        } catch (Throwable e) {
        }
    }

    /**
     * Records an idea at the current page. chapterId is 1-based, and style holds the creation time
     * in milliseconds.
     */
    private void addIdea(String remark, String summary, boolean isComment) {
        PercentIdeaBean bean = new PercentIdeaBean();
        bean.bookId = book.getBookItem().mID;
        bean.percent = layoutCore.getPageMaxPercentInChapter();
        bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        bean.positionS = layoutCore.getPageMinPosition();
        bean.positionE = layoutCore.getPageMaxPosition();
        bean.style = System.currentTimeMillis();
        // Falls back to a formatted name built from the 1-based current chapter index when the
        // layout has no chapter name.
        bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur())
                ? String.format(APP.getString(R.string.idea_from_chapter), book.getCurrentChapterIndex() + 1)
                : layoutCore.getChapterNameCur();
        bean.remark = remark;
        bean.noteType = isComment ? 1 : 2;
        // The percent prefix plus a random UUID keeps two ideas at the same percent distinct, for
        // example "<percent>_<uuid>".
        bean.unique = bean.percent + "_" + java.util.UUID.randomUUID().toString();
        bean.summary = summary;
        //保存
        ideaManager.saveIdea(bean, false, null);
        PercentIdeaDao.getInstance().insert2(bean);
        ideaManager.addPercentIdea(bean);//保存到idea列表
        // The info bar is refreshed only after the idea is saved, stored and added to the list, so
        // it counts the new one.
        layoutCore.onRefreshInfobar();
        showCircleGuide(isComment);
    }


    /**
     * Queues cloud deletion of the given bookmarks. Items of type 3 or 4 are skipped, and a blank
     * book key aborts.
     */
    private void syncBookMarks(ArrayList<BookMark> deleteBookmarks) {
        boolean isCloudBook = (book.getBookItem().mType == 3) || (book.getBookItem().mType == 4);
        if (!isCloudBook) {
            String key = CloudBookUtil.getBookKey(book.getBookItem());
            if (StringUtil.isBlank(key)) {
                return;
            }
            ArrayList<String> keys = new ArrayList<>();
            // A null list gives zero keys, but queueDeletion is still called with the empty list.
            int bookMarkCount = deleteBookmarks == null ? 0 : deleteBookmarks.size();
            for (int i = 0; i < bookMarkCount; i++) {
                String keyId = CloudBookUtil.joinKey(key, deleteBookmarks.get(i).mPositon);
                keys.add(keyId);
            }
            CloudSyncManager.getInstance().queueDeletion(1, key, keys);
        }
    }


    /**
     * All changes run inside the fade transition so the switch is shown as one step.
     */
    private void toggleNightMode() {
        runWithFadeTransition(new Runnable() {
            @Override
            public void run() {
                nightMode = !nightMode;
                if (highLighter != null) {
                    highLighter.setNightMode(nightMode);
                }
                configChanger.enableNightMode(nightMode, book.isFineBook());
                if (readMenuBar != null) {
                    readMenuBar.refreshWhenNightChanged();
                }
                //更改阅读亮度设定
                txtActivity.setBrightnessToConfig();
                ArrayMap<String, String> itemMap = new ArrayMap<String, String>();
                itemMap.put("tg", nightMode ? "1" : "0");
                BEvent.event("bkmu0701", itemMap);

                Map<String, String> params = new ArrayMap<>();
                params.put("bar", "mutil");
                params.put("page_type", "reading");
                params.put("cli_res_type", "switch_day_and_night");
                // Read from ConfigMgr after enableNightMode, so it reports the new mode.
                params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                params.put("book_type", bookId);
                BEvent.clickEvent(params, true, null);

                // Fee pages, patch items and the page are redrawn last, after the config is
                // updated, so they render in the new mode.
                reloadChapterFeeHtml(-2);
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefreshPage();
            }
        });
    }


    /**
     * When FreeChargeManager reports a one-time ad consumption for this book and the normalized
     * current chapter, the chapter is reloaded before the action runs. Otherwise the action runs
     * at once.
     */
    private void runAfterChapterCheck(final Runnable action) {
        if (FreeChargeManager.getInstance().consumeAdOnce(getBookId2(), book.normalizeChapterIndex(layoutCore
                .getChapIndexCur()))) {
            reloadChapter(action);
        } else {
            action.run();
        }
        // The ad flag is reset one second later on either path.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FreeChargeManager.getInstance().resetAdFlag();
            }
        }, 1000);

    }

    private void setupFontMenu(final WindowReadFont font) {
        final WindowReadType lpAuto = font.getWindowReadType();
        // The immersive state is copied once here and is not updated while the menu stays open.
        lpAuto.isImmersive = isImmersive3();
        lpAuto.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int chapterID) {
            }

            @Override
            public void onClosed(int chapterID) {
                // The navigation bar is closed every time this window closes.
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        lpAuto.setOnReadTypeClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The view tag must hold an Integer. Any other tag makes this cast throw.
                final int tag = (int) ((Integer) (view.getTag()));
                // 两页不能滑动翻页
                boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration configuration = getResources().getConfiguration(); // 获取设置的配置信息
                int ori = configuration == null ? Configuration.ORIENTATION_UNDEFINED : configuration.orientation; // 获取屏幕方向
                // In landscape with two-page reading on, only effect 1 may be chosen. When the
                // configuration is null, the orientation is undefined and this guard is skipped.
                if (tag != 1 && ori == Configuration.ORIENTATION_LANDSCAPE && enableTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                }
                // Tag 3 is the scroll effect, as the branch below shows. Each of these guards
                // rejects only that effect and leaves the current mode untouched.
                if (tag == 3 && book.isVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                    return;
                }
                if (tag == 3 && layoutCore.isHtmlFeePageCur()) {
                    APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                    return;
                }
                if (tag == 3 && book.isFineBook()) {
                    APP.showToast(APP.getString(R.string.book_not_scroll_page));
                    return;
                }
                if (tag == 3 && isFreeAdMode()) {
                    APP.showToast(getResources().getString(R.string.free_mode_not_support, "滑动翻页"));
                    return;
                }

                final Runnable switchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The selector is updated inside the runnable, so a rejected or deferred
                        // switch never changes the highlighted item.
                        lpAuto.setPageItemSelector(view);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("set", String.valueOf(tag));
                        BEvent.event("mu050804", map);
                        configChanger.turnBookEffectTo(tag);
                        // 滑动
                        if (tag == 3) {
                            configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                        } else {
                            // 翻页
                            configChanger.readModeTo(Config_Read.ReadMode.Read);
                        }
                        // The core gets the new effect mode before reloadTurnEffect, and the page
                        // refresh comes after both.
                        layoutCore.setConfigEffectMode(tag);
                        layoutCore.reloadTurnEffect();
                        scheduleRefreshPage();
                        refreshAudioLayout(false);
                    }
                };
                runAfterChapterCheck(switchRunnable);
            }
        });

        lpAuto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String action = (String) view.getTag();
                if ("TTS".equals(action)) {
                    startTts();
                } else if ("AUTO".equals(action)) {
                    if (isFreeAdMode()) {
                        APP.showToast(getResources().getString(R.string.free_mode_not_support, "自动翻页"));
                        return;
                    }
                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }
                    runAfterChapterCheck(new Runnable() {
                        @Override
                        public void run() {
                            font.closeWithoutAnimation();
                            // The menu is already closed at this point, so it stays closed even
                            // when auto-scroll is refused for two-page or vertical layout.
                            if (layoutCore.isTwoPage()) {
                                APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                                return;
                            }
                            if (book.isVerticalLayout()) {
                                APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                                return;
                            }
                            // A failure while reporting the speed is swallowed so auto-scroll
                            // still starts.
                            try {
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                                BEvent.event("auto_flip", map);
                            } catch (Exception e) {
                            }
                            TaskMgr.getInstance().addFeatureTask(11);
                            showAutoScrollTip();
                            // The knowledge float view and its touch area are disabled before
                            // auto-scroll begins.
                            if (knowledgeFloatView != null) {
                                knowledgeFloatView.setEnabled(false);
                                knowledgeFloatView.touchArea.setEnabled(false);
                            }
                            layoutCore.onTryStartAutoScroll();
                        }
                    });
                } else if ("SCREEN".equals(action)) {
                    font.closeWithoutAnimation();
                    toggleScreenDirection();
                } else if ("PROTECT_EYES".equals(action)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // The event records the value the toggle is going to, which is the inverse of
                    // the current setting.
                    map.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // The config is read again after the toggle, so the icon and description
                    // follow whatever value the call left in it.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        lpAuto.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(view, "eye_protect/on");
                    } else {
                        lpAuto.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(view, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(action)) {
                    // bOpenNextFlip is the new state. The icon, description and event are updated
                    // before the config change is applied.
                    boolean bOpenNextFlip = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (bOpenNextFlip) {
                        lpAuto.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(view, "full_screen_paging/on");
                    } else {
                        lpAuto.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(view, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", bOpenNextFlip ? "1" : "0");
                    BEvent.event("mu050813", map);
                    configChanger.enableFullScreenNextPage(bOpenNextFlip);
                } else if ("SETTING".equals(action)) {
                    BEvent.event("moreSetup");
                    font.close();
                    openReaderSetting();
                }
            }
        });

        lpAuto.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String tag = (String) view.getTag();
                if ("PROTECT_EYES".equals(tag)) {
                    // Returning true consumes the long press, so the normal click handler does not
                    // also toggle eye protection.
                    mControl.dissmiss(font.getId());
                    BEvent.event("mu050801");
                    Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    getActivity().startActivity(intent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                            R.anim.push_left_out);
                    return true;
                }

                return false;
            }
        });
    }

    private void setupReadTypeMenu(WindowReadType winType) {
        final WindowReadType readType = winType;
        boolean portrait = txtActivity.isScreenPortrait();
        // In free ad mode the orientation button gets the disabled icon.
        readType.setAdjustScreenStatus(portrait, isFreeAdMode() ? R.drawable.menu_screen_icon_h_disable : R.drawable.menu_screen_icon_h,
                APP.getString(portrait ? R.string.dialog_menu_read_screen_H : R.string.dialog_menu_read_screen_V));
        // Scroll (3) is not allowed in free ad mode, so the selector shows 1 instead of the stored
        // effect there.
        readType.setPageItemSelector(isFreeAdMode() && ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3
                ? 1 : ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    // 语音朗读
    private void startTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }
        // When book is null the outline check is skipped and the plugin checks still run.
        if (book != null && !book.hasOutline()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        // 先判断插件是否安装成功
        String path = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        FileDownload fileDownload = FileDownloadManager.getInstance().getTask(path);
        // The stored value is the newest version already offered. Its default of 0.0 means any
        // newer version is offered the first time.
        float oldNum = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0F);
        ZipPluginInstaller plug = new ZipPluginInstaller("plugin_tts");
        // An installed plugin below version 2.0 always gets the forced-update dialog. The optional
        // update check below is skipped for it.
        if (plug.isInstall(0.0, false)&&plug.getCurrVersion()<2.0) {
            ttsController.showForceUpdateDialog();
        } else {
            double newNum = PluginUtil.getPluginNewestVersion("plugin_tts");
            // The update dialog is offered once per new version, and only when a download task
            // exists. With 2.1 stored and 2.3 newest, 2.3 is saved and the dialog shows. The next
            // time, 2.3 < 2.3 is false, so ensurePlugin runs instead.
            if (fileDownload != null && oldNum < newNum && plug.hasUpdate(newNum)) {
                SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) newNum);
                ttsController.showUpdateDialog();
            } else {
                ttsController.ensurePlugin();
            }
        }
    }

    private void setupReadMenuBar(final ReadMenu_Bar bar) {
        final boolean showByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is 2 for two-page layout and 1 otherwise.
        bar.initWindowReadProgress(layoutCore, showByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured once, when the bar is set up. Every seek and chapter jump below
        // stores this same start position as the location tag, so "Reset" returns to where the
        // menu was opened.
        final String position = layoutCore.getPosition();

        bar.setListenerChangeSeek(new ListenerChangeSeek() {
            @Override
            public void onSeekChange(View seek, float progress) {
                checkUserFee(false);
                book.setLocationTag(position);
                if (showByPage) {
                    book.gotoPage((int) progress);
                } else {
                    // The seek progress is scaled by 10000 into a fraction, so 2500 becomes
                    // gotoPercent(0.25).
                    book.gotoPercent(progress / 10000.0F);
                }
                postCheckShowAudio();
                BEvent.event("bkmu1002");

            }
        });
        bar.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int currPage, int nDuration, boolean left, boolean leftLong) {
                book.setLocationTag(position);
                // Type 10 books and other books treat the flags in a different order. Here
                // leftLong is tested first and goes back a page, while left goes forward a page.
                if (book.getBookItem().mType != 10) {
                    if (leftLong) {
                        book.prevPage(0, 0);
                    } else if (left) {
                        book.nextPage(0, 0);
                    } else if (showByPage) {
                        // This moves by the signed offset from the current page. For example, page
                        // 12 with nDuration -3 goes to page 9.
                        book.gotoPage(currPage + nDuration);
                    } else if (nDuration > 0) {
                        book.nextPage(0, 0);
                    } else if (nDuration < 0) {
                        book.prevPage(0, 0);
                    }
                } else {
                    // For type 10, left is tested before leftLong and moves to the next chapter
                    // instead of the next page.
                    if (left) {
                        // next chapter
                        book.nextChapter();
                    } else if (leftLong) {
                        book.prevPage(0, 0);
                    } else if (showByPage) {
                        book.gotoPage(currPage + nDuration);
                    } else if (nDuration > 0) {
                        book.nextPage(0, 0);
                    } else if (nDuration < 0) {
                        book.prevPage(0, 0);
                    }
                }
            }
        });

        bar.setPreNextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag.equalsIgnoreCase("Reset")) {
                    String locationTag = book.getLocationTag();
                    if (locationTag != null) {
                        book.gotoPosition(locationTag);
                        postCheckShowAudio();
                    }
                    updateIdeaEntrance(bar);
                } else if (tag.equalsIgnoreCase("Pre")) {
                    checkUserFee(false);
                    // In the bkmu1001 event, tg is 0 for the previous chapter and 1 for the next.
                    int tg = 0;
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(tg));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.setLocationTag(position);
                    // Without a previous chapter only a toast is shown, but the location tag has
                    // already been set above.
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();
                        postCheckShowAudio();
                    }
                    updateIdeaEntrance(bar);
                } else if (tag.equalsIgnoreCase("Next")) {
                    checkUserFee(false);
                    int tg = 1;
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(tg));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.setLocationTag(position);
                    FeeManager.getInstance().setExtraInfo("CLI_bkmu1001", "ReadMenu");
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();
                        // The chapter-start ad check runs 200 ms later on the root view's queue,
                        // not right after nextChapter.
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkToShowChapterStartAd(false, false);
                            }
                        }, 200L);
                    }
                    updateIdeaEntrance(bar);
                }
            }
        });
        // A page-division callback exists only when position is shown by page. Otherwise it is
        // cleared to null.
        if (showByPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    bar.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int curPageFix) {
                    bar.onChangeDivideStatus(curPageFix);
                }
            };
        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                // Navigation success sends the bar the same 99 that the end of page division
                // sends.
                bar.onChangeDivideStatus(99);
            }
        };
    }

    private void updateIdeaEntrance(ReadMenu_Bar bar) {
        boolean canShowEntrance = layoutCore.isCurtPageSupportWriteIdea();
        // INVISIBLE hides the idea entrance but keeps its space in the bar layout.
        bar.setIdeaEntranceVisibility(canShowEntrance ? View.VISIBLE : View.INVISIBLE);
        // The guide is only considered for a book with a positive ID on a page that supports
        // writing ideas.
        if (canShowEntrance && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            contentFrame.post(new Runnable() {
                @Override
                public void run() {
                    // The page may change before the posted runnable runs, so support is checked
                    // again here.
                    if (!layoutCore.isCurtPageSupportWriteIdea()) {
                        return;
                    }
                    if (!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001)) {
                        return;
                    }
                    // The guide UI is created lazily on first use and reused afterwards.
                    if (null == mGuideUI) {
                        mGuideUI = new GuideUI();
                    }
                    mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_menu_bottom");
                }
            });
        }
    }
	private boolean isTextSelected;

	private void showFontWindow() {
		// The window is not shown at all if any of the layout, theme or style lists is empty.
		if (ConfigMgr.getInstance().getLayouts().size() == 0
				|| ConfigMgr.getInstance().getThemes().size() == 0
				|| ConfigMgr.getInstance().getStyles().size() == 0){
			return;
		}
		// 0 means a normal layout, 1 a special horizontal layout, and 2 a special vertical layout.
		int layoutType = 0;
		if(book.isSpecialLayout()){
			if(book.isVerticalLayout()){
				layoutType = 2;
			}else{
				layoutType = 1;
			}
		}
        final WindowReadFont readFont = new WindowReadFont(getActivity(), book, layoutCore.getLanguageMode(), layoutType);
		 readFont.setSerialBookManager(mChapSerialBook);
		this.fontWindow = readFont;

		String currentFont = configChanger.getRenderConfig().getFontFamily();
		if (currentFont != null && currentFont.equals("")) {
			
		}
		readFont.isImmersive = isImmersive3();
		
		readFont.setListener(configChanger.getRenderConfig().getFontSize(), new ListenerFont() {

			@Override
			public void tryLoadFont() {
				mControl.dissmiss(900000001);
				// The font page opens 300 ms after the window is dismissed, not at the same time.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						String tag = "more_fonts";
						int rsType = 2;
						BEvent.event(tag, rsType);
						Plugin.startFont(getActivity(), null, 18);
					}
				}, 300);
			}
			
			@Override
			public void onChangeFontSize(int size) {
				configChanger.sizeTo(size);
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				param.put("val", String.valueOf(size));
				BEvent.event("bkmu0501", param);
			}

			@Override
			public void onChangeFont(String font) {
				configChanger.fontFamilyTo(font, 0);
				BEvent.event("bkmu0502", font);// 修改字体埋点 -- 字体名称
			}
			
			@Override
			public boolean changeLanguage(boolean isSimple) {
				// Non-trial books are refused with a toast and false, and the config is left as it
				// was.
				if (book != null && !book.isTrial()) {
					APP.showToast(com.vellelor.xincao.likan.R.string.book_forbiden_fjc);
					return false;
				}
				
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				param.put("bid", String.valueOf(book.getBookItem().mBookID));
				param.put("tg", String.valueOf(isSimple ? 0 : 1));
				BEvent.event("bkmu060302", param);
				
				// Search state is reset after the text is converted, so a later search starts
				// afresh.
				configChanger.changeLauguage(isSimple);
				if(searcher != null)
					searcher.reset();
				return true;
			}

			@Override
			public void gotoSettings() {
				mControl.dissmiss(readFont.getId());
                openReaderSetting();
			}

			@Override
			public boolean changeHVLayout(boolean isCheck) {
				// Only books with layout type 0 may switch between horizontal and vertical. Others
				// get a toast and false.
				if (book != null && book.getLayoutType() != 0) {
					APP.showToast(com.vellelor.xincao.likan.R.string.book_forbiden_layout_type_change);
					return false;
				}
				
				
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				param.put("tg", String.valueOf(isCheck ? 0 : 1));
				BEvent.event("verTyp", param);
				configChanger.changeHVLayout(isCheck);
				// isTextSelected takes the orientation flag and is forwarded to the highlighter as
				// its vertical setting.
				isTextSelected = isCheck;
                if (highLighter != null) {
                    highLighter.setIsVertical(isTextSelected);
                }
                // Only effect mode 3 needs the turn effect reloaded after an orientation change.
                if(ConfigMgr.getInstance().getReadConfig().mBookEffectMode== 3){

                    layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                    layoutCore.reloadTurnEffect();
                    scheduleRefreshPage();
                }
				
				if(searcher != null)
					searcher.reset();
				return true;
			}

		});

		readFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme,
				ConfigMgr.getInstance().getReadConfig().mUseLayout,
				ConfigMgr.getInstance().getReadConfig().mUseStyle);
		readFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr
				.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
		readFont.setListenerStyleItem(new StyleChangeListener() {
			@Override
			public void onItemClick(final SortableItem item, int type) {
				if (item == null)
					return;

				switch (type) {
				case 1:
					// Theme changes are wrapped in the fade transition. Layout changes in case 2
					// are applied directly.
					runWithFadeTransition(new Runnable() {
						@Override
						public void run() {
                            // The user entry, compared ignoring case, opens the custom background
                            // window instead of applying a theme.
                            if (item.thumbPath.equalsIgnoreCase("theme_user")) {
                                showBackgroundThemeWindow();
                                //添加数据埋点
                                EventMapData mapData = new EventMapData();
                                mapData.page_type = "reading";
                                mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                mapData.cli_res_type = "background";
                                mapData.page_key = getBookIdString();
                                Util.clickEvent(mapData);
                            } else {
                                // 如果是夜间模式样式、切换成其他样式，应退出夜间模式
                                // 如果退出夜间模式，应回到夜间模式前的样式
                                configChanger.themeTo(item.thumbPath);
                                // themeTo runs first, so changeReadStyleRec below records the
                                // newly chosen day theme from mUseTheme. The same name prefix
                                // marks a night theme here as in setupBrightnessWindow.
                                if (item.thumbPath.startsWith("theme_bg_yejian")) {
                                    ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumbPath);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                } else {
                                    ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(
                                            ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                }

                                ArrayMap<String, String> param = new ArrayMap<String, String>();
                                param.put("val", item.thumbPath);
                                BEvent.event("bkmu0601", param);
                                reloadChapterFeeHtml(-2);
                                layoutCore.reloadChapterPatchItem(false);
                                scheduleRefreshPage();
                            }
						}
					});
					break;

				case 2:
                    if (item.thumbPath.equalsIgnoreCase("theme_user")) {
                        showCustomDistanceWindow(item);
                        //添加数据埋点
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                        mapData.cli_res_type = "distance";
                        mapData.page_key = getBookIdString();
                        Util.clickEvent(mapData);
                    } else {
                        // Each style maps to a layout, which is applied right after the style.
                        configChanger.styleTo(item.thumbPath);
                        SortableItem layoutItem = readFont.getStyle2Layout(item.thumbPath);
                        configChanger.layoutTo(layoutItem.thumbPath, 0, isPaused, isReadingBlocked());

                        scheduleRefreshPage();

                        ArrayMap<String, String> param = new ArrayMap<String, String>();
                        param.put("val", item.thumbPath);
                        BEvent.event("bkmu0604", param);
                        reloadChapterFeeHtml(-2);
                    }
					break;
				default:
					break;
				}
			}
		});
		
		setupBrightnessWindow(readFont);
		// The read type rows take their listeners when the window is built, so they are set before it is shown.
		setupFontMenu(readFont);

		readFont.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int type) {

			}

			@Override
			public void onClosed(int type) {
				// The flag is cleared before reporting, so one brightness event is sent per window
				// close however many slider moves came before it.
				if (brightnessChanged) {
					brightnessChanged = false;

					Map<String, String> params = new ArrayMap<String, String>();
					params.put("bar", "mutil");
					params.put("page_type", "reading");
					params.put("cli_res_type", "change_brightness");
					params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
					params.put("book_type", bookId);

					BEvent.clickEvent(params, true, null);
				}

				SystemBarUtil.closeNavigationBar(getActivity());
				// If guide number 19 is still showing, it is closed together with the window.
				if (mGuideUI != null && mGuideUI.getGuideSN() == 19) {
					mGuideUI.dismiss();
				}
				// The reference is cleared on close so it never points at a dismissed window.
				fontWindow = null;
			}
		});

		// This ID must match the one passed to dissmiss in tryLoadFont, or that call will not
		// close this window.
		mControl.show(900000001, readFont);

        setupReadTypeMenu(readFont.getWindowReadType());

		showGuide("guideOld19");
	}
	
	// Overlays snapshots of the current page, runs the action, then fades the snapshots out.
	private void runWithFadeTransition(final Runnable action) {
		Bitmap bm1 = layoutCore.getBgBitmap();
		Bitmap bm2 = layoutCore.getFontBitmap();
		// If either snapshot is missing, the action runs at once with no fade, so the change is
		// never skipped.
		if(bm1 == null || bm2== null) {
			if (action != null) {
				action.run();
			}
			return;
		}
		
		final ImageView bgView = new ImageView(getActivity());
		final ImageView fontView = new ImageView(getActivity());
		bgView.setScaleType(ImageView.ScaleType.FIT_XY);
		fontView.setScaleType(ImageView.ScaleType.FIT_XY);
		bgView.setImageBitmap(bm1);
		fontView.setImageBitmap(bm2);
		// The overlays go directly above bookView: the background snapshot at index + 1 and the
		// font snapshot at index + 2, so the text layer draws over the background layer. The font
		// overlay is as tall as its bitmap, not the full frame.
		int index = contentFrame.indexOfChild(bookView);
		contentFrame.addView(bgView, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentFrame.addView(fontView, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bm2.getHeight()));
		// The overlays are added before this delay, so they cover the page while the action
		// changes it underneath. Only then do they fade.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (action != null) {
					action.run();
				}

				ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// Alpha runs from 1 to 0 over 250 ms. For example, an animated value of
						// 0.4 gives alpha 0.6.
						bgView.setAlpha(1 - ((Float)animation.getAnimatedValue()).floatValue());
						fontView.setAlpha(1 - ((Float)animation.getAnimatedValue()).floatValue());
					}
				});
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Removal is posted as a later handler message instead of being done
						// inside the end callback itself.
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								BookSHUtil.removeFromParent(bgView);
								BookSHUtil.removeFromParent(fontView);
							}
						});
					}
				});
				animator.setDuration(250);
				animator.start();
			}
		}, 100);

	}

	private void setupBrightnessWindow(final WindowReadBright brightWindow) {
		brightWindow.isImmersive = isImmersive3();
        brightWindow.setListenerWindowStatus(
                new ListenerWindowStatus() {
                    public void onOpened(int windowType) {
                    }

                    public void onClosed(int windowType) {
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }
                }
        );
        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
		boolean enableAutoLight = false;
		int brightPrecent = 0;
		
		if(isNightMode){
			
			enableAutoLight = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
			// Brightness is stored as a fraction and shown as a whole percent. For example, 0.35
			// becomes 35. The cast truncates, so 0.999 becomes 99.
			brightPrecent = (int)(ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
		} else {
			enableAutoLight = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			brightPrecent = (int)(ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
		}
		brightWindow.init(100, 10, brightPrecent, 1, enableAutoLight);


		String enter = ConfigMgr.getInstance().getReadConfig().mUseTheme;
		// The night flag is derived from the theme name prefix. The style record is updated only
		// in day mode, so it keeps the last day theme.
		ConfigMgr.getInstance().getGeneralConfig().changeNight(enter.startsWith("theme_bg_yejian"));
		// 更改风格列表的值
		if (!ConfigMgr.getInstance().getReadConfig().isNightMode())
			ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(
					ConfigMgr.getInstance().getReadConfig().mUseTheme);

		brightWindow.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean checked) {

                if (ConfigMgr.getInstance().getReadConfig().isNightMode()){
                    configChanger.enableNeightAutoBrightness(checked);
                } else {
                    configChanger.enableAutoBrightness(checked);
                }
                // With auto brightness on, the screen follows the system level. Otherwise it uses
                // the saved config value.
                if (checked) {
                    txtActivity.setBrightnessToSystem();
                    ArrayMap<String, String> param = new ArrayMap<String, String>();
                    param.put("tg", "1");
                    BEvent.event("bkmu0703", param);
                } else {
                    txtActivity.setBrightnessToConfig();
                    ArrayMap<String, String> param = new ArrayMap<String, String>();
                    param.put("tg", "0");
                    BEvent.event("bkmu0703", param);
                }
            }

			@Override
			public void onSwitchNight(boolean checked) {
				configChanger.enableNightMode(checked, book.isFineBook());

                ArrayMap<String, String> param = new ArrayMap<String, String>();
                param.put("tg", checked ? "1" : "0");
                BEvent.event("bkmu0701", param);
			}

			@Override
			public void onChangeBright(float offset) {
				if(ConfigMgr.getInstance().getReadConfig().isNightMode()){
					// The slider percent is turned back into a fraction (35 becomes 0.35).
					// Dragging it always turns off auto brightness for the current mode, and the
					// switch is then redrawn from the saved config.
					configChanger.neightBrightnessTo(offset / 100);
					configChanger.enableNeightAutoBrightness(false);
                    boolean isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
                    brightWindow.onChangeSysSwitch(isAuto);
				}else{
                    configChanger.brightnessTo(offset / 100);
                    configChanger.enableAutoBrightness(false);
                    boolean isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
					brightWindow.onChangeSysSwitch(isAuto);
				}

				brightWindow.setEnableSysBright(false);
				brightnessChanged = true;

                ArrayMap<String, String> param = new ArrayMap<String, String>();
                param.put("val", String.valueOf(offset));
                BEvent.event("bkmu0702", param);

				txtActivity.setBrightnessToConfig();

			}
		});

		brightWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				// tg records the state being switched to: "0" when eye protection is currently on.
				param.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
				param.put("pos", "2");
				BEvent.event("mu05080101", param);

				Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
				// The icon is chosen from the config read after the toggle call.
				if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
					brightWindow.setEyeProctectBg(com.vellelor.xincao.likan.R.drawable.menu_eyes_icon2, "#888bb900");
				} else {
					brightWindow.setEyeProctectBg(com.vellelor.xincao.likan.R.drawable.menu_eyes_icon1, "#666666");
				}
			}
		});

		brightWindow.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mControl.dissmiss(brightWindow.getId());
				APP.startActivity(new Intent(getActivity(), ActivitySettingProtectEyes.class));
				Util.overridePendingTransition(getActivity(), com.vellelor.xincao.likan.R.anim.push_left_in, com.vellelor.xincao.likan.R.anim.push_left_out);
				// Returns true, so the long click is consumed and the tap does not also toggle eye protection.
				return true;
			}
		});
	}

    private AbsWindow leftWindow;

    private AbsWindow autoScrollWindow;


    private void startAutoScroll() {
        // Scrolling is suspended while the window is open. onClosed resumes it only for this
        // window's id.
        layoutCore.onSuspendAutoScroll();
        final WindowAutoScroll autoScroll = new WindowAutoScroll(getActivity().getApplicationContext());
        this.autoScrollWindow = autoScroll;
        // The window works in the reverse direction of the stored speed. A stored speed of 30
        // opens at 71, and moving to position 71 stores 101 - 71 = 30 again.
        int initSpeed = 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        autoScroll.init(100, 1, initSpeed);

        autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeSpeed(int pos, int flag) {
                int value = 101 - pos;
                configChanger.autoScrollSpeedTo(value);
                layoutCore.setConfigScrollSpeed(value);
                // 滚动速度变化埋点
                if ((flag == 1 || flag == -1) && book != null && book.getBookItem() != null) {
                    SettingsEventReporter.clickWithBlock("reading",
                            book.getBookItem().mName,
                            "" + book.getBookItem().mBookID,
                            flag == 1 ? "add" : "reduce",
                            flag == 1 ? "加速" : "减速",
                            "window", "自动翻页弹窗", null);
                }
            }

            @Override
            public void changeScrollStatus(boolean bPausell) {
                layoutCore.onStopAutoScroll();
                autoScroll.close();
                // Reporting failures are swallowed so they cannot interrupt stopping the scroll.
                try {
                    BEvent.event("bkmu0802");
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("val",
                            String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                    BEvent.event("bkmu08", map);
                } catch (Exception e) {
                }
            }
        });

        autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                if (autoScroll.getId() == windowId) {
                    layoutCore.onResumeAutoScroll();
                }
                autoScrollWindow = null;
            }
        });

        final SharedPreferences sharedPreferences = APP.getAppContext()
                .getSharedPreferences("ReadSetting", APP.getPreferenceMode());
        autoScroll.setAutoScrollListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the persisted mode: stored 0 gives effect 1, and anything else gives 0.
                // The change is saved, pushed to the layout core and reloaded before the label is
                // updated and the window dismissed.
                int effect = 1;
                effect = sharedPreferences.getInt("AutoScrollMode", 0) == 0 ? 1 : 0;

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", effect == 0 ? "2" : "1");
                BEvent.event("autoflipMode", map);

                configChanger.autoScrollEffectTo(effect);
                layoutCore.setConfigScrollMode(effect);
                layoutCore.reloadScrollEffect();
                autoScroll.setAotoScrollText(effect);
                mControl.dissmiss(autoScroll.getId());
            }
        });

        // The same window id is used for the read-progress window.
        mControl.show(900000001, autoScroll);
        // The label is taken from the persisted mode after the window is shown.
        int scrollMode = sharedPreferences.getInt("AutoScrollMode", 0);
        autoScroll.setAotoScrollText(scrollMode);
    }

    private void showTtsWindow(int from) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", String.valueOf(from));
        BEvent.event("bkmu1302", map);
        // Playback is paused while the window is open, with the automatic pause UI turned off for
        // this one call. onClosed resumes it only when the closing id matches this window.
        if (ttsController.isStatus(TTSStatus.Play)) {
            ttsController.setAutoShowPauseUi(false);
            ttsController.pause();
            ttsController.setAutoShowPauseUi(true);
        }

        Config_Read config_read = ConfigMgr.getInstance().getReadConfig();
        boolean isLocal = config_read.mTTSMode == 0;

        final WindowReadTTS ttsWindow = new WindowReadTTS(getActivity().getApplicationContext());
        leftWindow = ttsWindow;

        if (mNeedRefresh) {
            ttsWindow.showRelationTing();
        }
        ttsWindow.setListener(new TTSControlListener() {
            @Override
            public boolean onModeChange(int mode, String checkText) {
                // Online mode (1) is refused when there is no network (type -1). It returns false
                // before any config is written.
                if (mode == 1 && Device.getNetType() == -1) {
                    APP.showToast(R.string.tts_tip_auto_switch_local);
                    return false;
                }
                configChanger.ttsModeTo(mode);
                ttsController.setTtsMode(mode);
                return true;
            }

            @Override
            public void onVoiceChange(int index, String checkText, String name) {
                // Index 0 saves the local voice and 1 the online voice. Any other index still
                // passes checkText to the controller but saves nothing.
                if (index == 0) {
                    configChanger.ttsVoiceLocalTo(checkText);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(name);
                } else if (index == 1) {

                    configChanger.ttsVoiceOnlineTo(checkText);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(name);
                }
                ttsController.setVoice(checkText);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", name);
                String id = index == 0 ? "bkmu13020101" : "bkmu130202";
                BEvent.event(id, map);

            }

            @Override
            public void onSpeedChange(int speed) {
                configChanger.ttsSpeedTo(speed);
                ttsController.setSpeed(speed);
            }

            @Override
            public void onReadToTing() {
                // The relation is handled against the chapter after the last one on the page. TTS
                // is stopped without a record only when handling succeeds. The window is dismissed
                // either way.
                if (RelationManager.getInstance().handleRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                }
                mControl.dissmiss(900000004);

                ArrayMap map = new ArrayMap();
                map.put("bid", pageKey + "");
                BEvent.event("read_to_ting", map);
            }

            @Override
            public void onExitTts() {
                ttsController.stop(BID.TTSStopBy.menu,true);
                // The close is posted rather than called directly, so it runs after this listener
                // callback has returned.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ttsWindow.close();
                    }
                });
            }

            @Override
            public void onTimeoutSetting() {
                WindowReadTTSTimeOut window = new WindowReadTTSTimeOut(getActivity());
                window.init(ttsController.getRemainingMinutes());
                window.setListener(new ListenerTTSTimeout() {
                    @Override
                    public void onChangeTTSTimeout(int position) {
                        ttsController.setTimeLimit(position);
                        // Status callbacks are suppressed only around this resume, so applying a
                        // new time limit restarts playback without the usual status reaction. The
                        // flag is cleared straight after.
                        ttsController.setSuppressStatusCallback(true);
                        ttsController.resume();
                        ttsController.setSuppressStatusCallback(false);
                        ttsWindow.setTTSTimeout(position);
                    }
                });
                mControl.show(900000002, window);
            }
        });

        ttsWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                if (ttsWindow.getId() == windowId) {
                    ttsController.resume();
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                leftWindow = null;
            }
        });
        // The window is initialised before it is shown. The voice selection is set after showing,
        // using 0 for local mode (mTTSMode 0) and 1 otherwise.
        ttsWindow.init(config_read.mTTSSpeed, ttsController.getRemainingMinutes(),
                ttsController.getLocalVoiceIds(), ttsController.getLocalVoiceNames(),
                ttsController.getOnlineVoiceIds(), ttsController.getOnlineVoiceNames(),
                ttsController.getSupplier());
        mControl.show(900000004, ttsWindow);
        ttsWindow.setTTSCheckText(isLocal ? 0 : 1, config_read.mTTSVoiceL, config_read.mTTSVoiceO);

        // The exposure report is guarded so a missing book item cannot stop the window from
        // opening.
        try { // 打开朗读弹窗曝光
            ArrayMap<String, String> em = new ArrayMap<>();
            em.put("page_type", "reading");
            em.put("page_name", book.getBookItem().mName);
            em.put("page_key", pageKey);
            em.put("cli_res_type", "expose");
            em.put("block_type", "window");
            em.put("block_name", "tts弹窗");
            BEvent.showEvent(em, true, null);
        } catch (Throwable e) {
        }
    }

    private void showReadProgress() {
        final boolean showByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        final WindowReadProgress mReadProgress = new WindowReadProgress(getActivity().getApplicationContext());
        // Passes 2 for two-page layout and 1 otherwise.
        mReadProgress.init(layoutCore, showByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured once, when the window opens. Every seek stores it as the
        // location tag, so "Reset" returns to where the window was opened, not to the previous
        // seek.
        final String position = layoutCore.getPosition();
        mReadProgress.setListenerChangeSeek(new ListenerChangeSeek() {
            @Override
            public void onSeekChange(View v, float deltaY) {
                checkUserFee(false);
                book.setLocationTag(position);
                if (showByPage) {
                    book.gotoPage((int) deltaY);
                } else {
                    // The seek value is scaled by 10000, so 5000 becomes 0.5.
                    book.gotoPercent(deltaY / 10000);

                }
                BEvent.event("bkmu1002", (int) deltaY);
            }

        });
        mReadProgress.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int curPage, int toPage, boolean isNext, boolean isPrev) {
                checkUserFee(false);

                book.setLocationTag(position);

                // For type 10 books, "next" jumps a whole chapter while "prev" still moves one
                // page.
                if (book.getBookItem().mType != 10) {

                    if (isPrev) {
                        book.prevPage(0, 0);
                    } else if (isNext) {
                        book.nextPage(0, 0);
                    } else {
                        if (showByPage) {
                            // In page mode the target is absolute: current page 12 with toPage 3
                            // goes to page 15. In percent mode only the sign of toPage counts, and
                            // each call moves one page. Zero moves nothing.
                            book.gotoPage(curPage + toPage);
                        } else {
                            if (toPage > 0) {
                                book.nextPage(0, 0);
                            } else if (toPage < 0) {
                                book.prevPage(0, 0);
                            }
                        }
                    }
                } else {

                    if (isNext) {
                        book.nextChapter();
                        return;
                    }
                    if (isPrev) {
                        book.prevPage(0, 0);
                        return;
                    }

                    if (showByPage) {
                        book.gotoPage(curPage + toPage);
                    } else {
                        if (toPage > 0) {
                            book.nextPage(0, 0);
                        } else if (toPage < 0) {
                            book.prevPage(0, 0);
                        }
                    }

                }

            }

        });
        mReadProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkUserFee(false);
                // The view tag is matched case-insensitively against "Reset", "Pre" and "Next".
                // Any other tag only hides the knowledge float view.
                String data = (String) v.getTag();
                if (data.equalsIgnoreCase("Reset")) {
                    // "Reset" does nothing when no location tag has been stored.
                    String LastPostion = book.getLocationTag();
                    if (LastPostion != null) {
                        book.gotoPosition(LastPostion);
                    }
                } else if (data.equalsIgnoreCase("Pre")) {
                    BEvent.event("bkmu1001", String.valueOf(0));
                    book.setLocationTag(position);
                    // A toast is shown instead of navigating when there is no chapter in that
                    // direction.
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();
                    }
                } else if (data.equalsIgnoreCase("Next")) {
                    book.setLocationTag(position);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();
                    }
                }

            }
        });
        // The divide callback is only set in page mode. In percent mode it is cleared so no divide
        // progress reaches this window.
        if (showByPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    mReadProgress.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int totalCount) {
                    mReadProgress.onChangeDivideStatus(totalCount);
                }
            };
        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {

            @Override
            public void onNavigationSuccess() {
                mReadProgress.onChangeDivideStatus(99);
            }
        };
        mControl.show(900000001, mReadProgress);
    }
    private BookSyncData mCloudBookInfo;


    private AbsWindow mWindow;

    private View mRender;


    /**
     * 功能 打开亮度设置界面
     */
    private void showBrightnessWindow() {
        WindowReadBrightNew windowRead = new WindowReadBrightNew(getActivity());
        mWindow = windowRead;
        windowRead.isImmersive = isImmersive3();
        windowRead.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int rootViewId) {
            }

            @Override
            public void onClosed(int rootViewId) {
                SystemBarUtil.closeNavigationBar(getActivity());
                // The brightness click event fires at most once per opening, and only if the
                // slider was moved.
                if (brightnessChanged) {
                    brightnessChanged = false;
                    Map<String, String> map = new ArrayMap<>();
                    map.put("bar", "mutil");
                    map.put("page_type", "reading");
                    map.put("cli_res_type", "change_brightness");
                    map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    map.put("book_type", bookId);
                    BEvent.clickEvent(map, true, null);
                }
                mWindow = null;
            }
        });

        // Day and night modes keep separate brightness and auto settings; the stored value is a
        // 0..1 fraction shown as a percent, e.g. 0.35 becomes 35.
        boolean auto;
        int progress;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            auto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            progress = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            auto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            progress = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }

        windowRead.init(100, 10, progress, 1, auto, true);
        // The general config's night flag follows whether the current theme name starts with this
        // prefix; the read style is recorded only outside night mode.
        boolean isNightTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNightTheme);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        windowRead.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean sys) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    //夜间模式亮度处理
                    configChanger.enableNeightAutoBrightness(sys);
                } else {
                    //日间模式亮度处理
                    configChanger.enableAutoBrightness(sys);
                }
                if (sys) {
                    txtActivity.setBrightnessToSystem();
                    ArrayMap<String, String> p1 = new ArrayMap<>();
                    p1.put("tg", "1");
                    BEvent.event("bkmu0703", p1);
                } else {
                    txtActivity.setBrightnessToConfig();
                    ArrayMap<String, String> p1 = new ArrayMap<>();
                    p1.put("tg", "0");
                    BEvent.event("bkmu0703", p1);
                }
            }

            @Override
            public void onSwitchNight(boolean night) {
                configChanger.enableNightMode(night, book.isFineBook());
                ArrayMap<String, String> p1 = new ArrayMap<>();
                p1.put("tg", night ? "1" : "0");
                BEvent.event("bkmu0701", p1);
            }

            @Override
            public void onChangeBright(float progress) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    //夜间模式亮度处理
                    configChanger.neightBrightnessTo(progress / 100);
                    // Moving the slider always switches off auto brightness for the current mode;
                    // progress is divided by 100 back to a fraction, e.g. 35 becomes 0.35.
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    //日间模式亮度处理
                    configChanger.brightnessTo(progress / 100);
                    configChanger.enableAutoBrightness(false);
                }
                brightnessChanged = true;
                ArrayMap<String, String> p1 = new ArrayMap<>();
                p1.put("val", String.valueOf(progress));
                BEvent.event("bkmu0702", p1);
                txtActivity.setBrightnessToConfig();
            }
        });
        // The same window id is dismissed when a catalogue entry is chosen.
        mControl.show(900000001, windowRead);
    }

    private void toggleScreenDirection() {
        // Rotation is refused in multi-window mode, when leaving portrait in free-ad mode, and
        // when the serial book has inserted chapters.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }
        final int orientation = txtActivity.getRequestedOrientation();
        if (((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)) && isFreeAdMode()) {
            String tip = getResources().getString(R.string.free_mode_not_support, "\u6a2a\u5c4f\u9605\u8bfb");
            APP.showToast(tip);
            return;
        }
        if (mChapSerialBook != null && mChapSerialBook.isChapterInserted()) {
            String tip = getResources().getString(R.string.free_mode_not_support, "\u6a2a\u5c4f\u9605\u8bfb");
            APP.showToast(tip);
            return;
        }
        runAfterChapterCheck(new Runnable() {
            @Override
            public void run() {
                // 判断是否为精排图书
                if (!book.isFineBook()) {
                    // The current orientation is stored before landscape is forced.
                    configChanger.screenDirectionTo(orientation);
                    txtActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ArrayMap<String, String> p1 = new ArrayMap<>();
                    p1.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
                    BEvent.event("bkmu_Screen_Rotation", p1);
                } else {
                    APP.showToast(R.string.tip_read_screendir_limit);
                }
                // The audio layout is refreshed whether or not the rotation happened.
                refreshAudioLayout(true);
            }

        });
    }

    private void openReaderSetting() {
        // 阅读器设置
        BEvent.event("bkmu12");
        bookView.requestRender(); // 刷新阅读界面
        // The page render is requested first; the settings screen opens 300 ms later with request
        // code 17.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                fixStatusBarForApi18();
                Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
                intent.putExtra("setting_type", "default");
                // Counts as a local book only when a book item exists and its id is 0.
                intent.putExtra("setting_local_book", book != null
                        && book.getBookItem() != null && book.getBookItem().mBookID == 0);
                startActivityForResult(intent, 17);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }

        }, 300);
    }

    private void showChapterList(boolean showCatalog) {
        // The panel is built lazily and reused until it closes; listeners are reattached on every
        // call.
        if (mBookInfoProvider == null)
        {
            mBookInfoProvider = new ChapterCataloguePanel(getActivity());
            mBookInfoProvider.setIdeaListener(ideaManager);
        }

        mBookInfoProvider.setWindowStatusListener(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                // Closing drops the panel so the next call builds a new one, and detaches the
                // download listener that matches the book type.
                mBookInfoProvider.onDetach();
                mBookInfoProvider = null;
                if (isSpecialBookType()) {
                    // Falls back to "0" when there is no book item.
                    String bookId="0";
                    if(book != null&&book.getBookItem()!=null)
                    {
                        bookId =book.getBookItem().mBookID+"";
                    }
                    OrderDispatcher.getInstance().attachTaskListener(bookId, null);
                }else {
                    EbkDownloadManager.getInstance().setListener((BulkDownloadListener) null);
                }

            }
        });
        mBookInfoProvider.setItemListener(new OnPairActionListener() {


            @Override
            public void onAction(Object remark, Object adapter, int position) {
                mControl.dissmiss(900000001);
                checkUserFee(false);
                if (adapter instanceof ChapterListAdapter) {
                    ChapterItem item = (ChapterItem) remark;
                    layoutCore.onGotoChap(item.getId());
                    FeeManager.getInstance().setExtraInfo("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> p1 = new ArrayMap<>();
                    // Chapter ids are zero-based but reported one-based, e.g. id 0 is sent as cid
                    // "1".
                    p1.put("cid", String.valueOf(item.getId() + 1));
                    BEvent.event("bkmu0901", p1);
                } else if (adapter instanceof BookmarkListAdapter) {
                    BookMark bookMark = (BookMark) remark;
                    layoutCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList"); // 书籍书签列表点击
                    refreshAudioLayout(false);
                } else if (adapter instanceof NoteAdapter) {
                    if (remark instanceof BookHighLight) {
                        // A highlight jumps to its start position, while an idea jumps to its end
                        // position.
                        layoutCore.onGotoPosition(((BookHighLight) remark).positionS);
                    } else {
                        layoutCore.onGotoPosition(((PercentIdeaBean) remark).positionE);
                    }
                    BEvent.event("notesList");
                }
            }

            @Override
            public void onChange(Object remark, Object adapter, int position) {
                if (adapter instanceof ChapterListAdapter) {
                } else if (adapter instanceof BookmarkListAdapter) {
                    mBookInfoProvider.showMarkMenu(getActivity(), remark);
                } else if (adapter instanceof NoteAdapter) {
                    mBookInfoProvider.showNoteMenu(getActivity(), remark, position);
                }

            }

        });

        // Size 0 x 0 is passed when the render view is not available yet.
        mBookInfoProvider.showChapterList(mControl, book, layoutCore, configChanger.getRenderConfig(), mRender == null ? 0 : mRender.getWidth(), mRender == null ? 0 : mRender.getHeight());
    }


    /**
     * Rebuilds the core's catalogue from the book's chapters; returns false without a layout core
     * or with a null or empty list.
     */
    private boolean loadTxtCatalog()
    {
        if (layoutCore == null)
            return false;

        List<ChapterItem> chapList = book.getChapters(false);
        if (chapList != null)
        {
            int chapCount = chapList.size();
            if (chapCount <= 0)
                return false;

            // The list is cleared and the items are bracketed by start and over calls, so the core
            // never sees a partial mix of old and new entries.
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(book.getPageCount(), book.getFirstPageIndex());
            for (int i = 0; i < chapCount; i++)
            {
                ChapterItem item = chapList.get(i);
                // Only EBK3 chapter items are added; other entries are skipped silently.
                if (item != null && item instanceof EBK3ChapterItem)
                {
                    EBK3ChapterItem ebk3chap = (EBK3ChapterItem) item;
                    layoutCore.addCatalogItem(ebk3chap.mName, ebk3chap.mWordCount, ebk3chap.getChapIndex(),
                            ebk3chap.getEditVersion(), ebk3chap.isDeleted());
                }
            }

            layoutCore.addCatalogOver();
            return true;

        }

        return false;
    }


    /**
     * Same as the TXT catalogue, but only for the special book type and SerialEpub items, with
     * extra per-chapter file, word and size data.
     */
    private boolean loadSerialCatalog()
    {
        if (layoutCore == null)
        {
            return false;
        }

        if (isSpecialBookType())
        {
            List<ChapterItem> chapList = book.getChapters(false);
            if (chapList != null)
            {
                int chapCount = chapList.size();
                if (chapCount <= 0)
                    return false;

                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(book.getPageCount(), book.getFirstPageIndex());
                for (int i = 0; i < chapCount; i++)
                {
                    ChapterItem item = chapList.get(i);
                    if (item != null && item instanceof SerialEpubChapterItem)
                    {
                        SerialEpubChapterItem ebk3chap = (SerialEpubChapterItem) item;
                        layoutCore.addCatalogItem(ebk3chap.mName, ebk3chap.mWordCount, ebk3chap.getChapIndex(),
                                ebk3chap.getEditVersion(), ebk3chap.isDeleted());
                        // A null file list becomes "" so the split below yields one empty entry
                        // instead of throwing.
                        if (ebk3chap.mChapFiles == null) {
                            ebk3chap.mChapFiles = "";
                        }
                        layoutCore.addCatalogData(ebk3chap.getChapIndex(),
                                ebk3chap.mLevel,
                                ebk3chap.mChapFiles.split(";"),
                                TextUtils.isEmpty(ebk3chap.mChapWords) ? null : parseIntArray(ebk3chap.mChapWords.split(";")),
                                TextUtils.isEmpty(ebk3chap.mChapSizes) ? null : parseIntArray(ebk3chap.mChapSizes.split(";")));
                    }
                }

                layoutCore.addCatalogOver();
                // Immersive is set only after the catalogue loaded successfully.
                immersive = true;
                return true;

            }
        }

        return false;
    }

    /**
     * 把字符串数组转为整数数组，无法解析的项记为 -1
     */
    private static int[] parseIntArray(String[] array) {
        if (array == null || array.length == 0) {
            return null;
        }

        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            try {
                result[i] = Integer.parseInt(array[i].trim());
            } catch (NumberFormatException ignore) {
                result[i] = -1;
            }
        }

        return result;
    }
    private long highlightKeyId;
    private boolean mInternalFlag;
    public boolean mPublicFlag;
    public static boolean sSharedFlag;

    /**
     * Opens the custom background window. Item clicks change font colour (type 1) or background
     * (type 2). View clicks open the album (type 3) or restore the user-stored theme (type 4).
     */
    private void showBackgroundThemeWindow() {
        if (GuideUtil.needShowGuide("guideOld19")) {
            Message obtain = Message.obtain();
            obtain.what = 910034;
            APP.sendMessage(obtain);
        }
        customBackgroundWindow = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        customBackgroundWindow.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onItemClick(View view, int type, SortableItem summary) {
                WindowReadFont header = (WindowReadFont) mControl.getWindow(900000001);
                if (header != null) {
                    header.changeThemeSelected(summary);
                }
                // The theme is switched for every item click, before the type-specific colour or
                // background is applied.
                configChanger.themeTo(summary.thumbPath);
                switch (type) {
                    case 1:
                        {
                            // For type 1 the clicked view's tag holds the font colour as an
                            // Integer.
                            int color = (Integer) view.getTag();
                            configChanger.fontColorTo(color);
                            // The bottom ad view is null-checked on every use, because it may not
                            // exist.
                            if (mBottomAdView2 != null) {
                                mBottomAdView2.applyTextColor(color);
                            }
                            ArrayMap<String, String> por = new ArrayMap<String, String>();
                            por.put("ztys", String.valueOf(color));
                            BEvent.event("bkmu060301", por);
                            // Fee HTML and chapter patch items are rebuilt before the refresh, so
                            // the next page draws with the new colours.
                            reloadChapterFeeHtml(-2);
                            layoutCore.reloadChapterPatchItem(false);
                            scheduleRefreshPage();
                            break;
                        }
                    case 2:
                        {
                            // A thumbPath starting with "theme_bg_yejian" turns night mode on and
                            // records it as the read-night theme. Any other path records the
                            // current theme as the style and turns night mode off.
                            if (summary.thumbPath.startsWith("theme_bg_yejian")) {
                                ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.thumbPath);
                                ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                            } else {
                                ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                            }
                            // The tag is either an Integer for a solid colour or a
                            // DayThemeSettings for a background image. With an image, the bottom
                            // ad view still gets that theme's day colour.
                            Object obj = view.getTag();
                            if (obj instanceof Integer) {
                                int bckColor = (Integer) obj;
                                configChanger.bgColorTo(bckColor);
                                if (mBottomAdView2 != null) {
                                    mBottomAdView2.setBgColor(bckColor);
                                }
                            } else {
                                DayThemeSettings summaryA = (DayThemeSettings) view.getTag();
                                configChanger.useBgImg(true);
                                configChanger.bgImgTo(summaryA.dayBgImagePath);
                                if (mBottomAdView2 != null) {
                                    mBottomAdView2.setBgColor(summaryA.dayBgColor);
                                }
                            }
                            reloadChapterFeeHtml(-2);
                            layoutCore.reloadChapterPatchItem(false);
                            scheduleRefreshPage();
                            break;
                        }
                }
            }

            @Override
            public void onViewClick(View view, int type, SortableItem summary) {
                switch (type) {
                    case 3:
                        {
                            BEvent.event("bkmu_bkg");
                            // Any pending open is removed before the new one is posted, so taps
                            // within 200 ms open the album once.
                            getHandler().removeCallbacks(openAlbum);
                            getHandler().postDelayed(openAlbum, 200);
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_name = "书籍阅读页";
                            data.page_key = getBookIdString();
                            data.cli_res_type = "image";
                            data.block_type = "background";
                            data.block_name = "自定义背景";
                            Util.clickEvent(data);
                            break;
                        }
                    case 4:
                        {
                            configChanger.themeTo(summary.thumbPath);
                            if (summary.thumbPath.startsWith("theme_bg_yejian")) {
                                ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.thumbPath);
                                ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                            } else {
                                ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                            }
                            reloadChapterFeeHtml(-2);
                            UserThemeSettings config = ConfigMgr.getInstance().getConfig_UserStore();
                            // Restores the user-stored theme. When it uses a background image, the
                            // bottom ad view's background colour is left as it was.
                            if (config.useBgImage) {
                                configChanger.useBgImg(true);
                                configChanger.bgImgTo(config.bgImagePath);
                            } else {
                                configChanger.bgColorTo(config.bgColor);
                                if (mBottomAdView2 != null) {
                                    mBottomAdView2.setBgColor(config.bgColor);
                                }
                            }
                            configChanger.fontColorTo(config.fontColor);
                            if (mBottomAdView2 != null) {
                                mBottomAdView2.applyTextColor(config.fontColor);
                            }
                            WindowReadFont header = (WindowReadFont) mControl.getWindow(900000001);
                            if (header != null) {
                                header.changeThemeSelected(summary);
                            }
                            APP.showToast("设置成功");
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_name = "书籍阅读页";
                            data.page_key = getBookIdString();
                            data.cli_res_type = "recovery";
                            data.block_type = "background";
                            data.block_name = "自定义背景";
                            Util.clickEvent(data);
                            break;
                        }
                }
            }
        });
        // mDownX and currentChapter are passed as they are and may still be their initial -1.
        customBackgroundWindow.setWindowInfo(APP.isScreenPortrait, isImmersive3(), mDownX, currentChapter);
        mControl.show(900000002, customBackgroundWindow);
    }

    private void adjustScrollSpeed(int delta) {
        ConfigMgr mgr = ConfigMgr.getInstance();
        int speed = mgr.getReadConfig().mAutoScrollSpeed;
        // Clamped to the range 1..100 before it is stored or passed to layoutCore.
        speed += delta;
        if (speed > 100) {
            speed = 100;
        }
        if (speed < 1) {
            speed = 1;
        }
        configChanger.autoScrollSpeedTo(speed);
        layoutCore.setConfigScrollSpeed(speed);
        // The toast shows the value inverted: a stored speed of 1 shows 100, and 100 shows 1.
        APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - speed));
    }

    /**
     * Opens the spacing window. Each seek change applies one spacing or padding value, and reset
     * restores the style's mapped layout.
     */
    private void showCustomDistanceWindow(final SortableItem summary) {
        if (GuideUtil.needShowGuide("guideOld19")) {
            Message obtain = Message.obtain();
            obtain.what = 910034;
            APP.sendMessage(obtain);
        }
        final WindowReadCustomDistance distanceWindow = new WindowReadCustomDistance(getActivity().getApplicationContext());
        // Kept in absWindow2 until onClosed clears it.
        absWindow2 = distanceWindow;
        distanceWindow.isImmersive = isImmersive3();
        distanceWindow.setCustomSummary(summary);
        distanceWindow.setListenerSeek(new ListenerSeek() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void adjust(View seekBar, int progress, int maxProgress) {
                SortableItem itemClick = distanceWindow.getCustomSummary();
                // The style and layout of the custom item are reapplied before each single spacing
                // change, so the change is made on top of that layout.
                if (itemClick != null) {
                    configChanger.styleTo(itemClick.thumbPath);
                    configChanger.layoutTo(itemClick.thumbPath, 0, isPaused, isReadingBlocked());
                }
                if (distanceWindow.mDuanLine_SeekBar == seekBar) {
                    // Seek progress is stored at ten times the spacing value, so a progress of 15
                    // sets 1.5.
                    configChanger.sectSpaceTo(progress / 10.0f);
                } else if (distanceWindow.mLineLine_SeekBar == seekBar) {
                    configChanger.lineSpaceTo(progress / 10.0f);
                } else if (distanceWindow.mUpLine_SeekBar == seekBar) {
                    // Padding progress is stored at one hundred times the value passed to
                    // inToPixel, matching the "* 100.0f" used when the rows are filled.
                    int px = Util.inToPixel(getActivity().getApplicationContext(), progress / 100.0f);
                    configChanger.paddingTopTo(px, isReadingBlocked());
                } else if (distanceWindow.mBottomLine_SeekBar == seekBar) {
                    int px = Util.inToPixel(getActivity().getApplicationContext(), progress / 100.0f);
                    configChanger.paddingBottomTo(px, isReadingBlocked());
                } else if (distanceWindow.mLRLine_SeekBar == seekBar) {
                    int px = Util.inToPixel(getActivity().getApplicationContext(), progress / 100.0f);
                    configChanger.paddingLRTo(px, isReadingBlocked());
                }
                WindowReadFont header = (WindowReadFont) mControl.getWindow(900000001);
                if (header != null) {
                    header.changeStyleSelected(itemClick);
                }
                BEvent.event("bkmu0605");
                reloadChapterFeeHtml(-2);
            }

            @Override
            public void onSeek(View view, int progress, int maxProgress) {

            }
        });
        distanceWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onOpened(int resType) {

            }

            @Override
            public void onClosed(int resType) {
                // absWindow2 refers to the spacing window only while it is open.
                absWindow2 = null;
            }
        });
        distanceWindow.setOnResetListener(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                SortableItem itemClick = distanceWindow.getCustomSummary();
                if (itemClick != null) {
                    configChanger.styleTo(itemClick.thumbPath);
                    WindowReadFont header = (WindowReadFont) mControl.getWindow(900000001);
                    // The layout to restore comes from the header window's style-to-layout mapping
                    // for this item's style.
                    SortableItem reset_layout = header.getStyle2Layout(itemClick.thumbPath);
                    configChanger.layoutTo(reset_layout.thumbPath, 0, isPaused, isReadingBlocked());
                    scheduleRefreshPage();
                }
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookIdString();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);
            }
        });
        // The window is shown before its seek rows are filled from the stored style and layout.
        mControl.show(900000002, distanceWindow);
        StyleSettings style = StyleSettings.loadStyle(ConfigMgr.getInstance().getReadConfig().mUseStyle);
        LayoutSettings layout = LayoutSettings.loadLayout(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);
        float lrDistance = layout.paddingLeft * 100.0f;
        float upDistance = layout.paddingTop * 100.0f;
        float downDistance = layout.paddingBottom * 100.0f;
        // Rounded with rint, so a paddingLeft of 0.35 gives 35.0 and a row value of 35. Halves
        // round to even: 12.5 gives 12.
        int lrDistanceQ = (int) Math.rint(lrDistance);
        int upDistanceQ = (int) Math.rint(upDistance);
        int downDistanceQ = (int) Math.rint(downDistance);
        float lineDistance = style.lineSpace * 10.0f;
        float duanDistance = style.sectSpace * 10.0f;
        // A lineSpace of 1.25 gives 12.5, which rint turns into 12. The seek handler divides by 10
        // again, so the value read back is 1.2.
        int lineDistance2 = (int) Math.rint(lineDistance);
        int duanDistance2 = (int) Math.rint(duanDistance);
        float leftDistanceMin = LayoutSettings.largePadding * 100.0f;
        float upDistanceMin = LayoutSettings.largeMargin * 100.0f;
        float downDistanceMin = LayoutSettings.largeMargin * 100.0f;
        float lineDistanceMin = StyleSettings.fontScale * 10.0f;
        float duanDistanceMin = StyleSettings.lineHeightScale * 10.0f;
        // The minimums are truncated by the cast rather than rounded like the current values
        // above.
        int leftDistanceMin2 = (int) leftDistanceMin;
        int upDistanceMin2 = (int) upDistanceMin;
        int downDistanceMin2 = (int) downDistanceMin;
        int lineDistanceMin2 = (int) lineDistanceMin;
        int duanDistanceMin2 = (int) duanDistanceMin;
        distanceWindow.setLRDistance(leftDistanceMin2, 0, 1, lrDistanceQ);
        distanceWindow.setUpDistance(upDistanceMin2, 0, 1, upDistanceQ);
        distanceWindow.setBottomDistance(downDistanceMin2, 0, 1, downDistanceQ);
        distanceWindow.setLineDistance(lineDistanceMin2, 0, 1, lineDistance2);
        distanceWindow.setDuanDistance(duanDistanceMin2, 0, 1, duanDistance2);
        // The window is marked as initialised only after all five rows have their ranges and
        // current values.
        distanceWindow.setInited(true);
    }

    private final void openBook() {
        // With no book, nothing is opened and no listeners are installed.
        if (book != null) {
            // layoutCore is attached before any open, so the book opens against it.
            this.book.setLayoutCore(layoutCore);
            if (!book.isBookOpened()) {
                this.book.openBookAsync();
            } else {
                // Touch and key listeners are installed here only when the book is already open.
                setupTouchListener();
                setupKeyListener();
            }
        }
    }

    private final void notifyTxtActivity() {
        this.txtActivity.notifyFragmentEvent();
    }

    private final void finishWithOpenFail(boolean altCode) {
        // The fail code is 4 when altCode is set and 1 otherwise, and it is set before finish().
        setOpenFailCode(altCode ? 4 : 1);
        finish();
    }

    private final void signalBookOpen() {
        onBookOpenSuccess(-9527);
    }

    public static final String TAG_DICT = "dict";
    private RelationManager.RelationCallback mRelationListener = new RelationManager.RelationCallback() {
        @Override
        public void onResult(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            mNeedRefresh = true;
        }
    };


    /**
     * Only requests ad info for the current book id.
     */
    private void bindBookStateListener() {
        FreeChargeManager.getInstance().requestAdInfo(getBookId2());
    }

    /**
     * Returns 0 when no book is set.
     */
    private int getChapterId() {
        return book != null ? book.getCurrentChapterIndex() : 0;
    }

    private void onBookOpenSuccess(int size) {

        txtActivity.onBookOpened();

        mIsOpenFatal = false;
        isChapterLoadCancelled = false;
        // For special books the serial catalog loads before the catalog check when the book is
        // fine, and after it otherwise. So loadSerialCatalog runs at most once per call.
        if (isSpecialBookType()) {
            if (book.isFineBook()) {
                if (loadSerialCatalog()) {
                    insertChapPageAd();
                    // mBookOverStatus stores 1 when buildChapEndItem() returns true, else 0.
                    layoutCore.setCatalogStatus(((SerializedEpubBook) book).buildChapEndItem());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book)
                                .buildChapEndItem() ? 1 : 0;
                    }
                }
            }
        } else {
            // For other books, a stored over status of 1 marks the catalog complete. Any other
            // value leaves the catalog status untouched.
            if (book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1) {
                layoutCore.setCatalogStatus(true);
            }
        }

        if (!isSpecialBookType()) {

            if (book.isFineBook()) {
                insertChapPageAd();
            }
        }

        final boolean isBookCatalogLoadFinish = book.isBookLoading();

        // Defaults to true when the key is absent.
        isDictAvailable = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);

        // When isBookLoading() returns false, there are only two outcomes. Special books with one
        // of the listed open errors keep a waiting dialog up. Everything else reports failure code
        // 9 and finishes.
        if (!isBookCatalogLoadFinish) {
            if (isSpecialBookType()) {
                ZLError error = layoutCore.getOpenError();
                // These open errors are recoverable: keep the opening dialog up instead of failing
                if (error != null
                        && (error.code == 601
                        || error.code == 603
                        || error.code == 607
                        || error.code == 608
                        || error.code == 609
                        || error.code == 610
                        || error.code == 613)) {

                    // Only 601 and 603 advance lastMode. The other listed codes just show the
                    // dialog.
                    if (error.code == 601
                            || error.code == 603) {
                        lastMode++;
                    }

                    showProgressDialog(getResources().getString(R.string.opening_tip), new APP.ProgressDialogListener() {

                        @Override
                        public void onCancel(Object object) {
                            // Cancelling closes the screen only while isBookOpening is false. It
                            // becomes true near the end of a successful open, after which
                            // cancelling does nothing here.
                            if (!isBookOpening) {
                                isChapterLoadCancelled = true;
                                ReadOrderManager.getInstance().cancelFrontTask();
                                finish();
                            }
                        }
                    }, null);

                    // 613 sets mIsOpenFatal. Each call to this method resets it to false first.
                    if (error.code == 613) {
                        mIsOpenFatal = true;
                    }
                    // Returns before any reader setup below, so nothing after this point runs for
                    // this call.
                    return;
                }
            }
            // The message carries the open error code, or -1 when there is none.
            setOpenFailResultWithMessage(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + (layoutCore != null && layoutCore.getOpenError() != null ? layoutCore.getOpenError().code : -1) + "::");

            finish();

            return;
        }

        if (isSpecialBookType()) {
            if (!book.isFineBook()) {
                if (loadSerialCatalog()) {
                    insertChapPageAd();
                    layoutCore.setCatalogStatus(((SerializedEpubBook) book).buildChapEndItem());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book)
                                .buildChapEndItem() ? 1 : 0;
                    }
                }
            }
        }

        // These window sizes are static, so every reader instance uses the values set by the most
        // recent open. Special non-fine books use 8 pages each side with step 20. All others use 1
        // and 4.
        if (isSpecialBookType()) {
            if (!book.isFineBook()) {
                IdeaCacheManager.pagesBefore = 8;
                IdeaCacheManager.pagesAfter = 8;

                IdeaLoaderBase.prevRange = 8;
                IdeaLoaderBase.nextRange = 8;
                IdeaLoaderBase.stepSize = 20;
            } else {
                IdeaCacheManager.pagesBefore = 1;
                IdeaCacheManager.pagesAfter = 1;
                IdeaLoaderBase.prevRange = 1;
                IdeaLoaderBase.nextRange = 1;
                IdeaLoaderBase.stepSize = 4;
            }
        } else {
            IdeaCacheManager.pagesBefore = 1;
            IdeaCacheManager.pagesAfter = 1;
            IdeaLoaderBase.prevRange = 1;
            IdeaLoaderBase.nextRange = 1;
            IdeaLoaderBase.stepSize = 4;
        }

        // chapterIndex is 1-based: the core's current index plus one, so core chapter 0 becomes 1.
        // ConfigChangeObserver matches loaded chapter ids against this value, so those ids must
        // use the same numbering.
        this.chapterIndex = this.layoutCore.getChapIndexCur() + 1;

        this.ideaManager.refreshIdeas(this.chapterIndex, this.ideaChangeListener);
        openDriftBottle(book.getCurrentChapterIndex());

        fetchCloudReadRecord();
        setupTouchListener();
        setupKeyListener();

        adController2 = new AdController(txtActivity, bookView, highLighter, layoutCore, book);

        if (book instanceof ChapterPatchBook) {
            ChapterPatchBook moduleBook = (ChapterPatchBook) book;
            moduleBook.initChapterAdv();
            moduleBook.setDmCallback(false, null);
            moduleBook.updateFxTracker();
            moduleBook.setFragment(this);
        }

        if (readWidget == null) {
            readWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), contentFrame);

            if (readWidget != null) {

                readWidget.initDataManager(String.valueOf(book.getBookItem().mBookID), getChapterId());
                readWidget.setBookName(book.getBookItem().mName);
                readWidget.setFileName(bookPath2);
            }
        }

        BookItem bi = book.getBookItem();
        // pageKey is "0" without a book item. The cover is fetched only for a non-zero id whose
        // cover file is missing.
        pageKey = bi == null ? "0" : String.valueOf(bi.mBookID);
        if (bi != null && bi.mBookID != 0 && !FILE.isExist(bi.mCoverPath)) {
            String url = URL.URL_COVER_DOWNLOAD + pageKey;
            url = URL.appendURLParam(url);
            String file = PATH.getCoverPathName(bi.mFile);
            VolleyLoader.getInstance().get(url, file, null);

        }
        // From here on, book.getBookItem() must be non-null.
        if (book.getBookItem().mResourceType == 1) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("bid", String.valueOf(book.getBookItem().mBookID));
            params.put("magazingID", String.valueOf(book.getBookItem().mResourceId));
            params.put("src", String.valueOf(book.getBookItem().mBookSrc));
            params.put("bookname", book.getBookItem().mName);

            BEvent.event("bk_magazine", params);
            mBackPressHandler = new BackPressHandler(txtActivity,

                    layoutCore, book);
            // hasNewChapters is sticky: once true, both lookups are skipped. It is set by a
            // non-zero stored int under the resource id or by a pending download count above 0.
            if (!hasNewChapters) {
                hasNewChapters = SPHelper.getInstance().getInt(String.valueOf(book.getBookItem().mResourceId), 0) != 0;
            }
            if (!hasNewChapters) {
                hasNewChapters = DownloadManager.getInstance().countTasksByResourceId(book.getBookItem().mResourceId) > 0;
            }
            if (hasNewChapters) {
                mBackPressHandler.show();
            }
        }

        // The guide is shown once per "guideNew12" flag. Dismissing it with that tag opens the
        // read menu.
        if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
            if (mGuideUI == null) {
                mGuideUI = new GuideUI();
            }
            mGuideUI.showGuideReaderCenter(getActivity(), "guideNew12");
            isDestroyed = true;
            mGuideUI.setmIDismissListener(new GuideUI.DismissListener() {
                @Override
                public void onDismiss2(String tag) {
                    if ("guideNew12".equals(tag)) {
                        showReadMenu();
                    }
                }

            });
        }

        mGalleryManager = new GalleryManager(txtActivity, layoutCore);
        fetchCircleRecentCount();

        // currentChapterIndex is also 1-based, and 0 means no jump. For example, 5 moves the core
        // to chapter 4 at offset 0.
        if (currentChapterIndex != 0) {
            layoutCore.onGotoPosition(core.createPosition(currentChapterIndex - 1, 0, false));
        }

        if (book.getBookItem().mBookID != 0) {
            RelationManager.getInstance().loadRelation(book.getBookItem().mBookID, 3, 1, mRelationListener);
        }
        isBookOpening = true;
        mAuxTask.setBookId(pageKey);
        taskManager.setBookId(pageKey);
        String chapterId = String.valueOf(getCurrentChapterId());
        // While TTS plays, the chapter is credited to mAuxTask, otherwise to taskManager. Both are
        // keyed by pageKey.
        if (ttsController != null && ttsController.isPlaying()) {
            mAuxTask.addChapter(chapterId);
        } else {
            taskManager.addChapter(chapterId);
        }
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = pageKey;
        data.page_name = book.getBookItem().mName;
        data.cli_res_type = "show";
        ArrayMap<String, String> ext = new ArrayMap<String, String>();
        ext.put("cid", String.valueOf(book.getCurrentChapterIndex()));
        ext.put("tg",String.valueOf(book.getBookItem().mType));
        data.ext = ext;
        Util.showEvent(data);
        if (book != null && book.getBookItem() != null) {
            // Only a positive new-chapter count is forwarded to the core.
            if (book.getBookItem().mNewChapCount > 0) {
                layoutCore.setNetMaxChapterIndex(book.getBookItem().mNewChapCount);
            }
        }

        if (book != null && book.getBookItem() != null && !book.isFineBook()) {
            // Update notifications are fetched only for non-fine books with a real id and an over
            // status of 0.
            if (book.getBookItem().mBookID != 0 && book.getBookItem().mBookOverStatus == 0) {
                fetchUpdateNotifyState();
            }
        }

        showDeleteContentDialog();

        if (chapRecommend != null) {
            chapRecommend.setPageInfo(pageKey, book != null && book.getBookItem() != null ? book.getBookItem().mName : "");
            chapRecommend.loadRecommend(pageKey);
        }

        loadRecommendation();
        bindBookStateListener();
        checkToShowChapterStartAd(false, true);
        refreshAudioLayout(false);
        loadBookRecommend(getBookIdString());
        showFeeDialog(getBookIdString());
        // mChapSerialBook is reused across opens and re-attached with the current render config
        // each time.
        if (book != null && book.getBookItem() != null && book.getBookItem().mBookID != 0) {
            if (mChapSerialBook == null) {
                mChapSerialBook = new ChapSerialBookManager();
            }
            mChapSerialBook.setRenderConfig(configChanger.getRenderConfig());
            mChapSerialBook.attach(this, book, layoutCore, book.getBookItem().mBookID);
            mChapSerialBook.requestRecommend(book.getBookItem().mBookID);
        }

    }

    private void showFirstPageTip() {
        // Stops TTS before telling the user this is the first page.
        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        APP.showToast(R.string.tip_already_first_page);
    }

    private void turnPage(boolean next) {
        // Rapid repeated taps are ignored entirely.
        if (Util.inQuickClick()) {
            return;
        }
        // Captured before the stop call below, so it reflects playback at the moment of the turn.
        boolean isNotTTSPlayings = !ttsController.isStatus(TTSStatus.Play);
        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        if (book.isZyEpubTrail())
            return;
        dismissReadPopup();
        dismissAdView();
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // This counts as a quick fling when the last recommendation opened less than 1000 ms ago.
        // For example, last open at 10000 and now 10600 gives 600, so it is skipped. lastStartTime
        // is static and starts at -1, and it moves only when a recommendation actually opens.
        boolean isQuickFling = System.currentTimeMillis() - lastStartTime > 0 && System.currentTimeMillis() - lastStartTime < 1000;

        if (isNotTTSPlayings && !isQuickFling) {
            // The banner is shown only when paging backwards.
            boolean showBanner = !next;
            openOnlineRecommend(showBanner);
            lastStartTime = System.currentTimeMillis();
        }

    }

    private void onChapterAdCallback(JNIMessageStrs strMsg, int int1, int int2) {

        // Stored even when null or empty.
        adId = strMsg.str1;

        if (!TextUtils.isEmpty(strMsg.str1)) {
            // Tail-page ads arrive as "insertTailPageAD:" followed by the ad id
            if (strMsg.str1.startsWith("insertTailPageAD:")) {
                // For example, "insertTailPageAD:77" yields "77". Tail-page ads return before the
                // impression log below.
                bookPath = strMsg.str1.substring("insertTailPageAD:".length());
                if (linkHandler != null) {
                    linkHandler.setAdId(bookPath);
                }
                reportChapAdShow(bookPath);
                return;
            }

            // Impression log uses type 1, and clicks use type 2. posid has the form
            // "<bookId>_pos_<chapterIndex>", e.g. "100_pos_3".
            ArrayMap<String, String> log = DeviceInfor.getBaseParams(getActivity());
            log.put("p1", Account.getInstance().getUserId());
            log.put("user", Account.getInstance().getUserName());
            log.put("type", String.valueOf(1));
            log.put("adid", strMsg.str1);
            log.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 0, log);
        }

        if (book != null && book.getBookItem() != null) {
            String bookName = book.getBookItem().mName;
            String bookId = String.valueOf(book.getBookItem().mBookID);
        }

    }

    private void onAdClicked(JNIMessageStrs strMsg, int int1, int int2) {

        String adId = strMsg.str1;

        // The chapter tag is set only for ChapterPatchBook and a non-empty id.
        if (book instanceof ChapterPatchBook) {
            if (!TextUtils.isEmpty(adId)) {
                ((ChapterPatchBook) book).setChapterTag(adId);
            }
        }

        if (!TextUtils.isEmpty(adId)) {
            ArrayMap<String, String> log = DeviceInfor.getBaseParams(getActivity());
            log.put("p1", Account.getInstance().getUserId());
            log.put("user", Account.getInstance().getUserName());
            log.put("type", String.valueOf(2));
            log.put("adid", adId);
            log.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 0, log);
        }

        if (book != null && book.getBookItem() != null) {
            String bookName = book.getBookItem().mName;
            String bookId = String.valueOf(book.getBookItem().mBookID);
        }
    }

    private void onMenuClick(int index) {
        showReadMenu();
        BEvent.event("bkmu");
    }

    private void showImageAd(JNIMessageStrs strMsg, int int1, Rect rect, boolean singleTapUp) {

        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }

        // No image viewer is shown on a fee page or while a saved chapter page tag exists.
        if (!TextUtils.isEmpty(getSavedChapterPageTag())) {
            return;
        }

        // A copy, so shifting it leaves the caller's rect unchanged.
        Rect rect1 = new Rect(rect);

        // Before KitKat, with the system bar shown, the rect moves down by the status bar height.
        // For example, a 50 px bar turns top 100 into 150.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            int statusHeight = Util.getStatusBarHeight();
            rect1.top += statusHeight;
            rect1.bottom += statusHeight;
        }
        adController = new ImageViewer(getActivity(), contentFrame, rect1, new PinchImageView.onImageViewStateChangeListener() {

            @Override
            public void onShareHide() {
            }

            @Override
            public void onShareShow() {
            }

            @Override
            public void onImageViewShow() {
            }

            @Override
            public void onImageViewDismiss() {
                // Drops the reference once the viewer is dismissed.
                adController = null;
            }

        });

        adController.show(layoutCore, strMsg.str1, strMsg.str2, singleTapUp, false);

    }
    private float mRatio;

    /**
     * Dispatches a link or command string raised by the layout core. Nothing runs unless
     * linkHandler, book and its book item are all set. A non-empty str1 is first matched against
     * exact command names, and each match returns. Anything left goes through the URL-prefix chain
     * below.
     */
    private final void onJNIMessage(JNIMessageStrs msg) {

        if (linkHandler == null || book == null || book.getBookItem() == null) {
            return;
        }
        if (!TextUtils.isEmpty(msg.str1)) {
            // The chapter the command refers to. It is normally the book's current chapter index,
            // but in effect mode 3 the fragment's own currentChapterId is used instead.
            int bookEffectChapter = book.getCurrentChapterIndex();
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                bookEffectChapter = currentChapterId;
            }

            // A preview reload returns before the presenter is asked, so "fee_reload" never
            // reaches handleCommand.
            if ("fee_reload".equals(msg.str1)) {
                mPresenter.reloadPreview(
                        String.valueOf(book.getBookItem().mBookID),
                        bookEffectChapter);
                return;
            }

            // Commands and the order cache refer to the chapter after the one being read. For
            // example, chapter 4 gives 5.
            int nextChapter = bookEffectChapter + 1;
            // The presenter gets the first chance at every remaining command. If it reports the
            // command handled, nothing below runs.
            if (mPresenter.handleCommand(msg.str1, nextChapter)) {
                return;
            }

            //扉页流量入口
            if ("chapter_order".equals(msg.str1)) {
                //单章
                onTurnChapterByTurn(book.getBookItem().mBookID, bookEffectChapter);
                Map<String,String> mapEventData = new ArrayMap<>();
                mapEventData.put("page_type","reading");
                mapEventData.put("page_name",book.getBookItem().mName + "");
                mapEventData.put("page_key",book.getBookItem().mBookID + "");
                mapEventData.put("cli_res_type","buy_chapter");
                mapEventData.put("cli_res_name", "购买本章");
                mapEventData.put("block_type","inset_page");//插页
                mapEventData.put("block_name","章节插页");
                BEvent.clickEvent(mapEventData,true,null);
                return;
            }else if("batch_order".equals(msg.str1)){
                //整章批量
                buyChapters(0);
                // Cleared right after the batch purchase is started, so a pending batch order does
                // not survive this click.
                batchOrderPending = false;
                Map<String,String> mapEventData = new ArrayMap<>();
                mapEventData.put("page_type","reading");
                mapEventData.put("page_name",book.getBookItem().mName + "");
                mapEventData.put("page_key",book.getBookItem().mBookID + "");
                mapEventData.put("cli_res_type","buy_batch");
                mapEventData.put("cli_res_name", "批量购买");
                mapEventData.put("block_type","inset_page");//插页
                mapEventData.put("block_name","章节插页");
                BEvent.clickEvent(mapEventData,true,null);
                return;
            }else if ("ad_button_href".equals(msg.str1)){
                if(ReadFeePresenter.orderCache != null && ReadFeePresenter.orderCache.size()> 0){
                    // The cache key is the book id and the chapter number joined as text. For
                    // example, book 123 and next chapter 5 give "1235".
                    ReadOrder readOrder = ReadFeePresenter.orderCache.get(book.getBookItem().mBookID + "" + nextChapter);
                    if(readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mAdInfo != null && !TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mUrl)){
                        OnlineNavigator.startOnlineUrlWithRightStr(readOrder.mFeePreInfo.mAdInfo.mUrl, "");
                    }
                }
                return;
            } else if ("chap_footer_video://".endsWith(msg.str1)) {
                Callback callback = new Callback() {
                    @Override
                    public void onReply(Bundle data, Object... args) {
                        // The reply can arrive after the fragment has closed, so the fragment,
                        // activity, book and data are checked again here.
                        if (!isFinishing() && getActivity() != null && book != null && data != null) {
                            if (data.getBoolean("reward_video_success", false) && rootView != null) {
                                // After a successful reward video, rewardChapIndex is reset to
                                // Integer.MIN_VALUE one second later, not at once.
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (book instanceof ChapterPatchBook) {
                                            ((ChapterPatchBook) book).rewardChapIndex = Integer.MIN_VALUE;
                                        }
                                    }

                                }, 1000);
                            }
                            openDriftBottle(book.getCurrentChapterIndex());
                            // The patch reload and redraw are posted to the main handler. Any
                            // exception thrown there is dropped.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        try {
                                            layoutCore.reloadChapterPatchItem(false);
                                            refreshReadView();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                if (adProxy != null) {
                    Bundle data = new Bundle();
                    data.putInt("reward_video_action", 100);
                    data.putString("reward_video_position", getChapterEndTag());
                    data.putString("reward_video_book_id", getBookIdString());
                    data.putString("reward_video_book_name", getBookName());
                    data.putString("reward_video_chapter_index", String.valueOf(bookEffectChapter));
                    adProxy.transact(data, callback);
                }
                return;
            }
        }

        // An empty str1 skips the command block above and reaches this chain. It matches no prefix
        // and ends in openBookUrl.
        if (msg.str1.startsWith("iReaderDorsaLor://")) {
            ArrayMap param = DeviceInfor.getBaseParams(getActivity());
            param.put("p1", Account.getInstance().getUserId());
            param.put("user", Account.getInstance().getUserName());
            param.put("type", String.valueOf(2));
            param.put("adid", adId);
            // The position id has the form "<bookId>_pos_<chapterIndex>", for example "123_pos_7".
            // Report type 2 is used here and type 1 for the video branch at the end.
            param.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 1, param);
            linkHandler.openUrl(getActivity(), msg.str1);
        } else if (msg.str1.startsWith("iReaderGiftSend://1") || msg.str1.startsWith("iReaderGiftSend://2")) {
            linkHandler.openGiftSend(getActivity(), msg.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getCurrentChapterIndex());
        } else if ((msg.str1.startsWith("iReaderSerialBook://") || msg.str1.startsWith("iReaderSerialBookShelf://") || msg.str1.startsWith("iReaderSerialBookMore://")) ) {
            addedToShelf = linkHandler.openSerialBook(getActivity(), mChapSerialBook, msg.str1, book.getBookItem().mBookID, addedToShelf);
            if(mChapSerialBook != null)
                mChapSerialBook.setSuspended(true);
        } else if (msg.str1.startsWith("iReaderDianZhan://")) {
            // Only chapter-patch books react. The patch is reloaded and redrawn after setFxPage so
            // the new state shows on the page.
            if (book instanceof ChapterPatchBook) {
                ((ChapterPatchBook) book).setFxPage(book.getCurrentChapterIndex() + 1);
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefreshPage();
            }
        } else if (msg.str1.startsWith("iReaderComment://")) {
            openChapterComment();
        } else if (msg.str1.startsWith("iReaderAdInsert://")) {
            AdUtil.clickAd(bottomAdView2, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdInsertParagraph://Top")) {
            AdUtil.clickAd(mBottomAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdInsertParagraph://Bottom")) {
            AdUtil.clickAd(bannerAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdInsertParagraph://")) {
            AdUtil.clickAd(mTopAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdFooter://")) {
            AdUtil.clickAd(footerAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdWordLink://")) {
            AdUtil.clickAd(bottomAdView, msg.str1,
                    book.normalizeChapterIndex(layoutCore.getChapIndexCur()),
                    layoutCore.getChapSubPageIndexCur());
        } else if (msg.str1.startsWith("iReaderAddShelf://")) {
            // A network type of -1 is treated as offline. The shelf add is refused with a toast.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.online_net_error_add_shelf);
                return;
            }
            if (chapterRecord != null && chapterRecord.recommendBean != null) {
                // Everything after the scheme is passed as the recommendation parameters.
                String urlParams = msg.str1.substring("iReaderAddShelf://".length());
                ChapterRec.LocalBookRecommendBean.BooksBean bookBean = BookRecCard.parseBookByChapter(urlParams, chapterRecord.recommendBean);
                if (bookBean != null) {
                    PluginRely.addToBookShelf(bookBean.getId());
                    ArrayMap<String, String > map = new ArrayMap<>();
                    map.put("policy", chapterRecord.recommendBean.getRecType());
                    BookEventReporter.clickJoinBookshelf(book.getBookItem().mName, bookBean, map);
                }
            }


        } else if (msg.str1.startsWith("iReaderChapRec://")) {

            if (chapterRecord != null && chapterRecord.recommendBean != null) {
                String param = msg.str1.replace("iReaderChapRec://","");
                String urlParams = BookRecCard.getParamsFromStart(param);
                String type = BookRecCard.getParam(urlParams,"type");

                // -1 opens the page without a result request. Only a detail click sets a request
                // code, and it also records the tapped index in BookRecCard.INVALID_INDEX.
                int startActivityForResult = -1;
                int index = BookRecCard.getChapterIndex(urlParams);
                ChapterRec.LocalBookRecommendBean.BooksBean bookBean = BookRecCard.getBookByChapter(index, chapterRecord.recommendBean);
                // The event is reported only when the index and book resolve. The page at line 293
                // opens either way.
                if (index >= 0 && bookBean != null) {
                    String name = book.getBookItem().mName;
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("policy", chapterRecord.recommendBean.getRecType());
                    if ("type_more".equals(type)) {
                        BookEventReporter.clickSimilarMore(name, bookBean, map);
                    } else if ("type_tag".equals(type)) {

                        int tagNum = BookRecCard.getTagNum(urlParams);

                        // tagNum must fall inside the tag list. The reported position is 1-based,
                        // so tag 0 is sent as "1".
                        if (tagNum >= 0 && bookBean.getTags() != null && tagNum < bookBean.getTags().size()) {
                            BookEventReporter.clickSimilarTag(name, bookBean, bookBean.getTags().get(tagNum),(tagNum + 1) + "", map);
                        }
                    } else if ("type_detial".equals(type)) {
                        BookEventReporter.clickSimilarBook(name, bookBean, map);
                        BookRecCard.INVALID_INDEX = index;
                        startActivityForResult = 37683;
                    } else if ("type_rec_reason".equals(type)) {
                        // For a recommendation reason, the parameter is URL-decoded before the
                        // base URL is taken from it.
                        param = Uri.decode(param);
                        BookEventReporter.clickRecReason(name, bookBean, map);
                    }
                }
                String url = BookRecCard.getBaseUrl(param);
                PageRouter.startPage(true, getActivity(), url, null, startActivityForResult, true);
            }
        }  else if (msg.str1.startsWith("iReaderChapRecRead://") || msg.str1.startsWith("iReaderChapRecImgRead://")) {
            // The two prefixes differ, so a tap on the cover and a tap on the read button are told
            // apart for reporting.
            final boolean isClickImg = msg.str1.startsWith("iReaderChapRecImgRead://");//点击封面图图打开书籍
            final String bookId = isClickImg
                    ? msg.str1.replace("iReaderChapRecImgRead://", "")
                    : msg.str1.replace("iReaderChapRecRead://", "");


            if (mPresenter != null && !TextUtils.isEmpty(bookId)) {
                // The activity is flagged before the other book is opened. mNeedPatchReload marks
                // the chapter patch for reloading afterwards.
                txtActivity.openingOtherBook = true;
                mPresenter.openReadBook(bookId);
                mNeedPatchReload = true;
            } else {
                return;
            }

            // The other book has already been opened at this point. A missing recommendation bean
            // only skips the click report.
            if (chapRecommend == null || chapRecommend.getCurrentBean() == null) {
                return;
            }
            ChapterRecHighLevel.ChapterRecBean chapterRecBean = chapRecommend.getCurrentBean();
            //阅读数据上报
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = getBookName();
            data.cli_res_type = isClickImg ? "bk" : "read";
            data.cli_res_id = chapRecommend.getCurrentBookId();
            data.cli_res_name = chapRecommend.getCurrentBookName();
            data.cli_res_pos = "";
            data.block_type = "similar_book";
            data.block_id = "";
            data.block_pos = "";
            data.block_name = chapterRecBean.type == 2 ? "猜你爱看的书_视频" : "猜你爱看的书_大图";
            data.station_uid = chapterRecBean.type == 2 ? "S157828186946714" : isClickImg ? "S157828230962488" : "S157828246290157";
            Util.clickEvent(data, false);

        } else if (msg.str1.startsWith("iReaderChapRecAdd2BS://")) {
            if (PluginRely.getNetTypeImmediately() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }

            final String bookId = msg.str1.replace("iReaderChapRecAdd2BS://", "");

            if (!TextUtils.isEmpty(bookId)) {

                // bookId must be numeric, because Integer.valueOf throws on any other text.
                if (PluginRely.isExistInBookshelf(Integer.valueOf(bookId))) {
                    APP.showToast(R.string.toast_add_bookshelf_success);
                } else {
                    PluginRely.addToBookShelf(Integer.valueOf(bookId));
                }
                // The patch is reloaded 300 ms later through the main handler. This happens
                // whether the book was already on the shelf or has just been added.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutCore.reloadChapterPatchItem(false);
                        scheduleRefreshPage();
                    }
                }, 300);

            } else {
                return;
            }

            if (chapRecommend == null || chapRecommend.getCurrentBean() == null) {
                return;
            }
            ChapterRecHighLevel.ChapterRecBean chapterRecBean = chapRecommend.getCurrentBean();
            //阅读数据上报
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = getBookName();
            data.cli_res_type = "join_bookshelf" ;
            data.cli_res_id = chapRecommend.getCurrentBookId();
            data.cli_res_name = chapRecommend.getCurrentBookName();
            data.cli_res_pos = "";
            data.block_type = "similar_book";
            data.block_id = "";
            data.block_pos = "";
            data.block_name = chapterRecBean.type == 2 ? "猜你爱看的书_视频" : "猜你爱看的书_大图";
            data.station_uid = chapterRecBean.type == 2 ? "S157828208547997" : "S157828254240788";
            Util.clickEvent(data, false);

        }  else if (msg.str1.startsWith("iReaderChapRecVideo://")) {
            if (PluginRely.getNetTypeImmediately() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }

            if (chapRecommend == null || chapRecommend.getVideoBeans() == null) {
                return;
            }
            final String bookId = msg.str1.replace("iReaderChapRecVideo://", "");
            // The video list is serialized with the tapped book's entry moved to the front.
            String dataJson = JSON.toJSONString(chapRecommend.getBeansWithIdFirst(bookId));
            Bundle bundle = new Bundle();
            bundle.putString("data", dataJson);
            PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/" + "VideoRecListFragment", bundle, -1, true);
            mNeedPatchReload = true;

            //阅读数据上报
            if (chapRecommend == null) {
                return;
            }
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = getBookName();
            data.cli_res_type = "bk" ;
            data.cli_res_id = chapRecommend.getCurrentBookId();
            data.cli_res_name = chapRecommend.getCurrentBookName();
            data.cli_res_pos = "";
            data.block_type = "similar_book";
            data.block_id = "";
            data.block_pos = "";
            data.block_name = "猜你爱看的书_视频";
            data.station_uid = "S157828166038683";
            Util.clickEvent(data, false);
        } else {
            // Any unmatched string is handed to openBookUrl. Ad-video links are also logged, with
            // report type 1.
            linkHandler.openBookUrl(getActivity(), book, msg.str1);

            if (msg.str1.startsWith("iReaderAdVideo://")) {
                ArrayMap param = DeviceInfor.getBaseParams(getActivity());
                param.put("p1", Account.getInstance().getUserId());
                param.put("user", Account.getInstance().getUserName());
                param.put("type", String.valueOf(1));
                param.put("adid", adId);
                param.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
                AdManager.getInstance().reportLog(getActivity(), 1, param);
            }
        }
    }
    public static final String DICT = "dict";
    private boolean mPendingFlag;

    public String getChapterEndTag() {
        // Free mode wins over the book ID. Book ID "0" gives the local-book tag, any other
        // non-empty ID gives the regular tag, and an empty ID gives "".
        if(FreeControl.getInstance().isCurrentFreeMode()) {
            return "VIDEO_CHAPTEREND_FREE";
        }
        if(!StringUtil.isEmpty(getBookId2())) {
            return !"0".equals(getBookId2()) ? "VIDEO_CHAPTEREND" : "LOCALBOOK_CHAPTEREND";
        }
        return "";
    }



    private final void showNoteTip(final JNIMessageStrs tipInfo, Rect highlightRect) {
        adHelper = new AnnotationHelper(getActivity(), contentFrame, book);
        adHelper.setListener(new AnnotationHelper.Listener() {

            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                // The helper clears its own reference when dismissed, so a non-null adHelper means
                // a note tip is showing.
                adHelper = null;
            }
        });
        adHelper.show(tipInfo.str1);
    }

    private final void showChapterToast(final JNIMessageStrs tipInfo, Rect highlightRect) {
        // Any open read popup is dismissed first so only one chapter popup is on screen.
        dismissReadPopup();
        chapterPopup = new BookPresenter(getActivity(), book, contentFrame, highlightRect);
        chapterPopup.setListener(new PresenterListener() {

            @Override
            public void onDismiss() {
                // The popup clears its own reference on dismiss. The reading pendant hidden while
                // it is shown is restored here.
                chapterPopup = null;
                if (readWidget != null) {
                    readWidget.showReadingPendantView();
                }
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {
            }
        });
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        chapterPopup.show(tipInfo.str1);
    }

    private final void showSummaryTip(JNIMessageStrs tipInfo, Rect highlightRect) {
        // A null tip is ignored here, while the other tip methods read str1 without a null check.
        if (tipInfo == null) {
            return;
        }
        showTaggingView(tipInfo.str1, highlightRect, null);
    }


    private final void showHighlightTip(JNIMessageStrs tipInfo, Rect highlightRect) {
        showTaggingBubble(tipInfo.str1, highlightRect);
    }


    private void showFeeDialog(String biEvent) {
        if (mPresenter != null) {
            mPresenter.loadFeeInfo(biEvent);
        }
    }

    private void loadBookRecommend(String mBookId) {
        if(mPresenter!= null && getHandler()!= null) {
            mPresenter.loadDiscountInfo(mBookId, new BookInitFetcher.BookInitCallback() {
                @Override
                public void onSuccess(final VipTipsInfo info) {
                    // The toast is shown 500 ms after the discount info arrives. It is skipped if
                    // the fragment was destroyed in between, and shown only when both title and
                    // description are non-empty.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isDestroyed) {
                                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(info!= null && info.vipTips!= null  && !TextUtils.isEmpty(info.vipTips.type) && !TextUtils.isEmpty(info.vipTips.description)) {
                                            vipToastView.showToast(info.vipTips.description, info.vipTips.type);
                                        }
                                    }
                                });
                            }
                        }
                    },500);
                }

                @Override
                public void onFail() {
                    // A failed discount request is only logged; no toast is shown.
                    Log.v("DevLog", "网络异常");
                }
            });
        }
    }

    private void initVipToastView() {
        vipToastView = new VIPBookToastView(getActivity());
        // The toast is 226 by 40 dp, centred horizontally, and starts hidden. rootView must be a
        // ViewGroup for the add to succeed.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Util.dipToPixel(getActivity(), 226), Util.dipToPixel(getActivity(),40));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        vipToastView.setLayoutParams(params);
        vipToastView.setVisibility(View.GONE);
        ((ViewGroup) rootView).addView(vipToastView);
    }   //epub拉取章节点击取消标志

    private final void turnChapterByTurn(int chapterID, int chapterIndex) {
        onJNIEventDRMTokenInner(chapterID, chapterIndex, false);
    }

    private final void turnChapterByScroll(int chapterID, int chapterIndex) {
        onJNIEventDRMTokenInner(chapterID, chapterIndex, true);
    }

    private final void onTurnChapterByTurn(int chapterID, int chapterIndex) {
        if (isSpecialBookType()) {
            onTurnSerializedEpubChapter(chapterID, chapterIndex);
        } else {
            String cpath = PATH.getChapPathName(chapterID, chapterIndex);
            if (FILE.isExist(cpath)) {
                ZLError error = new ZLError();
                boolean result = layoutCore.appendChap(cpath, book.getBookItem().mType, error);

                // The engine is notified of the append result whether it succeeded or not; it
                // relies on this to resume.
                layoutCore.notifyDownLoadChapFinish(result);

                // 章节追加失败时上报日志
                if (ReportFileChecker.isReportableFile(bookPath2) && !result && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();

                    map.put("book_id", getBookIdString());
                    map.put("bookPath", bookPath2);
                    map.put("chapPath", FILE.isExist(cpath + ".error") ? (cpath + ".error") : cpath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));

                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }

                return;
            }

            // This stores the chapter index, not the chapter ID, as the pending download.
            currentChapterId = chapterIndex;
            // Any queued task for the same path is dropped before a new download is requested for
            // it.
            ChapDownloadManager.getInstance().removeTask(cpath);
            ChapDownloadManager.getInstance().requestChapDownload(chapterID, chapterIndex, 0);

            // CancelListener casts its data to String and removes that task. The path passed here
            // must therefore be the download path.
            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelListener(), cpath);
        }
    }

    private final void onTurnChapterByScroll(int chapterID, int chapterIndex) {
        LOG.E("LOG", "CHapID:" + chapterIndex);

        if (isSpecialBookType()) {
            onTurnSerializedEpubChapter(chapterID, chapterIndex);
        } else {
            String cpath = PATH.getChapPathName(chapterID, chapterIndex);
            if (FILE.isExist(cpath)) {
                ZLError error = new ZLError();
                boolean result = layoutCore.appendChap(cpath, book.getBookItem().mType, error);

                layoutCore.notifyDownLoadChapFinish(result);

                // 章节追加失败时上报日志
                if (ReportFileChecker.isReportableFile(bookPath2) && !result && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();

                    map.put("book_id", getBookIdString());
                    map.put("bookPath", bookPath2);
                    map.put("chapPath", FILE.isExist(cpath + ".error") ? (cpath + ".error") : cpath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));

                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }

                return;
            }
            // With no network (type -1), scrolling fails at once: auto scroll stops and the engine
            // is told the chapter failed. The by-turn variant makes no such check.
            if(Device.getNetType() == -1){
                APP.showToast(R.string.chapter_accept_fail);
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
                return;
            }
            currentChapterId = chapterIndex;
            // The book's waiting cache-mode (1) tasks are dropped before the download is queued.
            ChapDownloadManager.getInstance().removeWaitingTasks(chapterID, 1);
            ChapDownloadManager.getInstance().removeTask(cpath);
            String path = ChapDownloadManager.getInstance().requestChapDownload(chapterID, chapterIndex, 0);

            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelListener(), path);
        }
    }

    private final void onTurnChapterByTts(int chapterID, int chapterIndex) {

        LOG.E("LOG", "CHapID:" + chapterIndex);

        if (isSpecialBookType()) {
            onTurnSerializedEpubChapter(chapterID, chapterIndex);
        } else {
            String cpath = PATH.getChapPathName(chapterID, chapterIndex);
            if (FILE.isExist(cpath)) {
                ZLError error = new ZLError();
                boolean result = layoutCore.appendChap(cpath, book.getBookItem().mType, error);

                layoutCore.notifyDownLoadChapFinish(result);

                // 章节追加失败时上报日志
                if (ReportFileChecker.isReportableFile(bookPath2) && !result && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();

                    map.put("book_id", getBookIdString());
                    map.put("bookPath", bookPath2);
                    map.put("chapPath", FILE.isExist(cpath + ".error") ? (cpath + ".error") : cpath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));

                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }

                return;
            }
            // With no network, TTS reading is paused and no download is started.
            if(Device.getNetType() == -1){
                APP.showToast(R.string.chapter_accept_fail);
                ttsController.pause();
                return;
            }


            currentChapterId = chapterIndex;
            ChapDownloadManager.getInstance().removeWaitingTasks(chapterID, 1);
            ChapDownloadManager.getInstance().removeTask(cpath);
            String path = ChapDownloadManager.getInstance().requestChapDownload(chapterID, chapterIndex, 0);

            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelListener(), path);
        }
    }
    private int mPendingChapterIndex = -1;

    /**
     * 连载epub书籍的章节拉取逻辑。
     */
    private void onTurnSerializedEpubChapter(int dChapID, int dChapIndex) {
        final int chapID = dChapID;
        // The serialized EPUB flow works one index above the one the engine passes: an engine
        // index of 4 looks up, requests and reloads chapter 5. Every use below relies on this
        // shifted value.
        final int chapIndex = dChapIndex + 1;

        if (FILE.isExist(PATH.getSerializedEpubChapPathName(chapID, chapIndex))) {
            // With isBookOpening false, only the screen status is refreshed. Otherwise the chapter
            // goes to onChapterDownloadFinished and its fee page is reloaded.
            if (!isBookOpening) {
                refreshReadView();
            } else {
                drmErrorRemark = "onSerializedEpubJNITurnChap.isExist";
                onChapterDownloadFinished(chapID, chapIndex, false);
                reloadChapterFeeHtml(chapIndex);
            }
        } else {        //章节不存在时拉取该章
            OpenBookUploader.getInstance().clearLog();
            OpenBookUploader.getInstance().appendLog("chapFee,onSerializedEpubJNITurnChap,bookId=" + chapID + ",chapter=" + chapIndex);

            // lastPageIndex2 holds the chapter whose fee request is pending. It goes back to -1
            // when the request reports back or the user cancels.
            lastPageIndex2 = chapIndex;
            OrderDispatcher.getInstance().requestChapFee(chapID, chapIndex, new Observer2() {
                @Override
                public void update(Observable2 observable, boolean taskFinish, Object data) {
                    lastPageIndex2 = -1;
                    APP.hideProgressDialog();
                    // A finished task only counts as success if the chapter file now exists. A
                    // task that finishes without producing the file takes the failure path.
                    boolean result = taskFinish;
                    if (taskFinish) {
                        boolean isExist = FILE.isExist(PATH.getSerializedEpubChapPathName(chapID, chapIndex));
                        if (isExist) {
                            if (!isBookOpening) {
                                refreshReadView();
                            } else {
                                drmErrorRemark = "onSerializedEpubJNITurnChap.chapFee";
                                onChapterDownloadFinished(chapID, chapIndex, false);
                                reloadChapterFeeHtml(chapIndex);
                            }
                        }

                        result = isExist;
                    }

                    if (!result) {
                        // On failure with isBookOpening false, an open failure (code 9) is
                        // recorded unless the user cancelled, and the fragment finishes either
                        // way. With it true, the engine is told the chapter failed so it stops
                        // waiting and auto scrolling.
                        if (!isBookOpening) {
                            if (!isChapterLoadCancelled) {
                                String msg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;

                                if (!taskFinish) {
                                    msg += ", data=" + (data == null ? "null" : data.toString());
                                }

                                setOpenFailResultWithMessage(9, null, msg + "::");
                            }

                            BookBrowserFragment.this.finish();
                        } else {
                            APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                        // The chapter list in an open menu is refreshed only after a failure.
                        if (readMenuBar != null && readMenuBar.isShown()) {
                            readMenuBar.refreshChapUI();
                        }
                    }
                }
            }, false);

            showProgressDialog(AccountStrings.LOADING_TIP, new OrderDispatcher.CancelListener() {
                @Override
                public void onCancel(Object data) {
                    // The flag is set before anything else so the failure branch in the fee
                    // callback, which checks it, records no open failure after a user cancel.
                    isChapterLoadCancelled = true;
                    super.onCancel(data);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                    lastPageIndex2 = -1;
                }
            }, null);
        }
    }

    public final void openDriftBottle(int chapterIndex) {
        book.onLayoutRefresh(chapterIndex);
    }
    private void setClipRect(int left, int top, int right, int bottom) {
        // One Rect is created on first use and then reused for every later clip.
        if (clipRect == null)
            clipRect = new Rect();
        clipRect.left = left;
        this.clipRect.top = top;
        this.clipRect.right = right;
        this.clipRect.bottom = bottom;
    }

    /** 高亮显示 */
    private BookHighLight highLight;

    private final void enableForceScreenOn() {
        txtActivity.mForceScreenOn = true;
        if (getHandler() != null) {
            // A pending screen-off runnable is removed before the screen is forced on, so it
            // cannot turn the screen off mid-read.
            getHandler().removeCallbacks(txtActivity.mOffScreenRunnable);
        }
        txtActivity.setScreenOn();
        hideAudioLayout();
    }

    /** 停止自动滚屏 */
    private final void stopAutoRead() {
        if (knowledgeFloatView != null) {
            knowledgeFloatView.setEnabled(true);
            knowledgeFloatView.touchArea.setEnabled(true);
        }
        layoutCore.mIsAutoScrolling = false;
        txtActivity.mForceScreenOn = false;
        txtActivity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        txtActivity.offScreenOn();
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(0));
            // The logged value is 101 minus the scroll speed: speed 1 logs 100 and speed 100 logs
            // 1. Logging errors are swallowed so they never stop auto read from ending.
            map.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", map);
        } catch (Exception e) {
        }
        // The navigation bar is closed 300 ms later rather than immediately.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300);
        refreshAudioLayout(true);
    }

    /** 结束自动翻页 */
    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    private final void notifyTtsChapter(JNIMessageStrs JNIChapterInfo, int type, int chapLength) {
        ttsController.loadContent(JNIChapterInfo, type, chapLength);

    }

    /** 更新书籍ID后在后台同步书籍信息 */
    private final void updateBookId(int mBookID) {
        // An ID of 0 keeps the existing book ID. The sync still runs on a pool thread and is
        // skipped if the book is gone or the fragment is finishing.
        if (mBookID != 0) {
            book.getBookItem().mBookID = mBookID;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (book != null && !isFinishing()) {
                    book.syncBookInfo(false);
                }
            }
        });
    }
    public static boolean sIsActive;
    public static final String DICT_FOLDER = "dict";
    public static final String DICT_FILE = "dict.utf8.xdb";
    private boolean drmTokenLoaded;
    private boolean isPaused2;

    private ReadMenu_Bar mMenu_Bar;

    private boolean ideaWindowBottomMode;
    private int currentTheme;

    class JsParams
    {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";
    }

    /**
     * Asks for the DRM token of one chapter (special book types) or of the whole book (other
     * types), then reopens, jumps or signals the handler. The first network check ends the call
     * without a request. A token that was already fetched and is asked for again counts as a
     * failure, not as a new request.
     */
    private final void onJNIEventDRMTokenInner(final int bookId, final int chapterId, boolean flag)
    {
        boolean opening = this.isBookOpening;
        boolean tokenFailed = false;
        if (opening)
        {
            // Cleared before the dialog shows, so a cancel during an earlier load does not silence
            // failure reports for this one.
            isChapterLoadCancelled = false;
            showProgressDialog(getResources().getString(com.vellelor.xincao.likan.R.string.opening_tip),
                    new OrderDispatcher.CancelListener()
                    {
                        @Override
                        public void onCancel(Object pdialog)
                        {
                            BookBrowserFragment.this.isChapterLoadCancelled = true;
                            super.onCancel(pdialog);
                        }
                    }, null);
        }
        // The book item takes the core's book id before any early return, so failure reports and
        // later requests use it.
        book.getBookItem().mBookID = bookId;
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
        {
            hideProgressDialog();
            setOpenFailCode(6);
            getHandler().sendEmptyMessage(405);
            return;
        }
        // a token already fetched for this chapter (or book) failed again
        if (isSpecialBookType())
        {
            // drmChapterId is only set after a successful token for this chapter. Asking again for
            // the same chapter means the token did not unlock it.
            if (drmChapterId == chapterId)
            {
                tokenFailed = true;
            }
        }
        else
        {
            // For other types one token covers the whole book, so any repeat request after a
            // success is a failure.
            tokenFailed = drmTokenLoaded;
        }
        if (tokenFailed)
        {
            hideProgressDialog();
            setOpenFailCode(8);
            getHandler().sendEmptyMessage(405);
            // Reports go out only for reportable paths. While the book is opening they go through
            // OpenBookUploader, and later ones go through ReportManager.
            if (ReportFileChecker.isReportableFile(bookPath2))
            {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("book_id", String.valueOf(bookId));
                map.put("bookPath", bookPath2);
                ZLError lastError;
                // Special types report the last runtime error plus the open error and
                // drmErrorRemark. Other types report only the open error.
                if (isSpecialBookType())
                {
                    lastError = layoutCore.getLastError();
                    map.put("serialized_epub_mark", String.valueOf(1));
                    map.put("chapter_id", String.valueOf(chapterId));
                }
                else
                {
                    lastError = layoutCore.getOpenError();
                }
                if (lastError != null)
                {
                    map.put("scene_reason_code", String.valueOf(lastError.code));
                    String errorText = lastError.toString();
                    map.put("error_msg",
                            isSpecialBookType()
                                    ? new StringBuilder().append("getLastError=").append(errorText).append(" ; getOpenError=")
                                    .append(layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()).append(" ; ")
                                    .append(drmErrorRemark).toString() : errorText);
                }
                map.put("scene_reason", String.valueOf(3));
                map.put("isOpenBook", this.isBookOpening ? "0" : "1");
                if (this.isBookOpening)
                {
                    OpenBookUploader.getInstance().upload(map);
                }
                else
                {
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
            }
            return;
        }
        OpenBookUploader.getInstance().appendLog("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);
        DrmTokenTask tokenTask = new DrmTokenTask(bookId, chapterId, flag);
        ReadOrderManager.getInstance().submit(tokenTask, new Observer2()
        {
            @Override
            public void update(Observable2 observable, boolean success, Object result)
            {
                // Runs for both outcomes, so the progress dialog never stays up after the task
                // ends.
                BookBrowserFragment.this.hideProgressDialog();
                if (success)
                {
                    try
                    {
                        if (BookBrowserFragment.this.isSpecialBookType())
                        {
                            // Recording the chapter here arms the repeat-request check above for
                            // this chapter.
                            BookBrowserFragment.this.drmChapterId = chapterId;
                            if (BookBrowserFragment.this.isBookOpening)
                            {
                                BookBrowserFragment.this.drmErrorRemark = "onJNIEventDRMTokenInner,chapterId=" + chapterId;
                                // The remark goes into the error text if this chapter's token is
                                // requested again.
                                BookBrowserFragment.this.reopenChapter(bookId, chapterId, true);
                            }
                            else
                            {
                                BookBrowserFragment.this.jumpToChapter(chapterId);
                            }
                        }
                        else
                        {
                            BookBrowserFragment.this.drmTokenLoaded = true;
                            BookBrowserFragment.this.getHandler().sendEmptyMessage(410);
                        }
                        return;
                    }
                    catch (Exception e)
                    {
                        LOG.e(e);
                        BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
                        return;
                    }
                }
                // A failed result that is not a DrmResultInfo only closes the dialog. No message
                // is sent and nothing is reported.
                if (result instanceof DrmResultInfo)
                {
                    DrmResultInfo info = (DrmResultInfo) result;
                    if (20708 == info.code)
                    {
                        // This code shows a dialog only. It does not send the failure message and
                        // is never reported.
                        BookBrowserFragment.this.showDrmErrorDialog(info);
                    }
                    else
                    {
                        BookBrowserFragment.this.showDrmError(info.code, info.msg);
                        BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
                        // Nothing is reported when the user cancelled the load, or for the codes
                        // listed here.
                        if (!BookBrowserFragment.this.isChapterLoadCancelled && ReportFileChecker.isReportableFile(BookBrowserFragment.this.bookPath2)
                                && info.code != -9527 && info.code != 20706 && info.code != 20707 && info.code != 20704)
                        {
                            ArrayMap<String, String> reportMap = new ArrayMap<>();
                            reportMap.put("book_id", BookBrowserFragment.this.getBookIdString());
                            if (BookBrowserFragment.this.isSpecialBookType())
                            {
                                reportMap.put("serialized_epub_mark", String.valueOf(1));
                                reportMap.put("chapter_id", String.valueOf(chapterId));
                            }
                            reportMap.put("bookPath", BookBrowserFragment.this.bookPath2);
                            reportMap.put("scene_reason_code", String.valueOf(info.code));
                            reportMap.put("error_msg", info.msg);
                            reportMap.put("scene_reason", String.valueOf(2));
                            reportMap.put("isOpenBook", BookBrowserFragment.this.isBookOpening ? "0" : "1");
                            if (BookBrowserFragment.this.isBookOpening)
                            {
                                OpenBookUploader.getInstance().upload(reportMap);
                            }
                            else
                            {
                                ReportManager.report(ReportField.OPEN_BOOK, reportMap);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Hands the DRM time to the core, falling back to the phone's clock; returns true when the core accepted a time.
     */
    private boolean setDrmTime(String timeStamp, String remark)
    {
        String errorInfo = "";
        int result;
        if (!StringUtil.isEmpty(timeStamp))
        {
            result = core.setMemTime(timeStamp);
            if (result != 0)
            {
                errorInfo = "setMemTime=" + result + ",timeStamp=" + timeStamp;
            }
        }
        else
        {
            result = -1;
        }
        if (result != 0)
        {
            // The core takes seconds, e.g. 12345678 ms gives 12345 s.
            long curTime = System.currentTimeMillis() / 1000L;
            result = core.setPhoneCurtTime(curTime);
            if (result != 0)
            {
                // errorInfo keeps both failures when the server time and the phone time are both
                // refused.
                errorInfo = errorInfo + " ; setPhoneCurtTime=" + result + ",curTime=" + curTime;
            }
        }
        if (result == 0)
        {
            if (isSpecialBookType())
            {
                // For special types the open continues here only when it is not already under way.
                if (!isBookOpening)
                {
                    openBook();
                }
            }
            else
            {
                getHandler().sendEmptyMessage(410);
            }
        }
        else
        {
            setOpenFailCode(7);
            getHandler().sendEmptyMessage(406);
            // The report carries both failure texts, the stored service time and the caller's
            // remark.
            String errorMsg = errorInfo + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "")
                    + " ; " + remark;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", getBookIdString());
            map.put("bookPath", bookPath2);
            map.put("error_msg", errorMsg);
            map.put("scene_reason", String.valueOf(8));
            map.put("isOpenBook", isBookOpening ? "0" : "1");
            if (isBookOpening)
            {
                OpenBookUploader.getInstance().upload(map);
            }
            else
            {
                ReportManager.report(ReportField.OPEN_BOOK, map);
            }
        }
        // True even when only the phone clock was accepted.
        return result == 0;
    }

    /**
     * Fetches a server time for the DRM core. Both callbacks move back to the UI thread before
     * they touch the core or the fragment.
     */
    private final void downloadDrmTimeStamp()
    {
        LOG.E("LOG", "down DRM TimeStamp");
        // Without network the phone clock is tried straight away, with no request.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
        {
            setDrmTime(null, "NET_TYPE_INVALID=true");
            return;
        }
        // Set once a time was accepted. Needing a time again after that fails the open at once
        // rather than requesting again.
        if (drmTimeStampValid)
        {
            setOpenFailCode(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper helper = new DRMHelper();
        helper.setListener(new DrmTimeStampListener()
        {
            @Override
            public void onFailure(final String error)
            {
                IreaderApplication.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An empty error text does nothing: no fallback time is set and no failure
                        // is signalled.
                        if (!TextUtils.isEmpty(error))
                        {
                            BookBrowserFragment.this.setDrmTime(null,
                                    new StringBuilder().append("onError=")
                                            .append(error.length() > 500 ? error.substring(0, 500) : error).toString());
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String timeStamp)
            {
                IreaderApplication.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stores whether the core accepted a time. This is true even when the
                        // server time was refused and the phone clock was taken instead.
                        BookBrowserFragment.this.drmTimeStampValid = BookBrowserFragment.this.setDrmTime(timeStamp, "onComplete");
                    }
                });
            }
        });
        helper.fetchTimeStamp();
    }

    /**
     * The menu needs both the stored highlight for keyId and a clip rect. Without a rect the
     * highlight is loaded but no menu shows.
     */
    private final void onJNIEventHighLightClick(int keyId)
    {
        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
        if (highLight == null)
        {
            return;
        }
        if (clipRect != null)
        {
            TwoPointF points = new TwoPointF();
            points.mPoint1 = new PointF(clipRect.left, clipRect.top);
            points.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
            showHighlightMenu(points, true, true);
        }
    }

    /**
     * With the knowledge feature off, a keyword click only leaves the highlight. An empty keyword
     * text is ignored.
     */
    private final void onGraphKeywordClick(int index)
    {
        if (layoutCore != null && book != null && !TextUtils.isEmpty(pageKey))
        {
            if (!KnowledgeManager.getInstance().isKnowledgeEnabled())
            {
                if (layoutCore != null)
                {
                    layoutCore.exitHighlight();
                }
                return;
            }
            String graphKeywordContent = layoutCore.getGraphKeywordContent(index);
            if (TextUtils.isEmpty(graphKeywordContent))
            {
                return;
            }
            openKnowledgeActivity(false, pageKey, "" + book.getCurrentChapterIndex(), graphKeywordContent);
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_name = book.getBookItem() != null ? book.getBookItem().mName : "";
            data.page_key = pageKey;
            data.cli_res_type = "bt";
            data.cli_res_name = graphKeywordContent;
            data.cli_res_pos = layoutCore.getChapterNameCur();
            data.block_type = "kws";
            data.block_name = "实体词区";
            data.station_uid = "S156522787854147";
            Util.clickEvent(data);
        }
    }

    private final void onHighLightRectClick(int first, int second, int third, Rect rect)
    {
        // third is passed before second.
        showIdeaPopup(rect, true, first, third, second);
    }

    private final void showHighLightView()
    {
        // Cleared so the menu that follows acts on the new selection, not on a previously clicked
        // highlight.
        highLight = null;
        mHighLightView = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true,
                bookView.getMeasuredWidth(), bookView.getMeasuredHeight());
        ViewGroup parent = (ViewGroup) bookView.getParent();
        // The overlay fills the parent. Without a parent the view is built but never
        // added.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (parent != null)
        {
            parent.addView(mHighLightView, params);
            mHighLightView.invalidate();
        }
    }

    private final void removeHighLightView()
    {
        if (mHighLightView != null)
        {
            ViewGroup parent = (ViewGroup) mHighLightView.getParent();
            if (parent != null)
            {
                parent.removeView(mHighLightView);
            }
            mControl.dissmiss(900000003);
        }
        // Cleared even when nothing was shown, so a later remove is harmless.
        mHighLightView = null;
    }

    private final void onVisibilityChange(boolean visible)
    {
        LOG.E("LOG", "setVisibility:" + visible);
    }

    /** 滚动模式下长按提示，最多显示三次 **/
    private final void showScrollLongPressTip()
    {
        // Count is stored only while shown. A stored 2 shows the tip and stores 3. A stored 3
        // gives 4, so nothing is shown or stored from then on.
        int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0) + 1;
        if (count <= 3)
        {
            APP.showToast(com.vellelor.xincao.likan.R.string.tip_no_longpress_on_scroll);
            SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
    }

    private final void onDividePageEnd()
    {
        // Runs after pagination. Missing fonts are checked only for books that ask for it, and the
        // prompt runs even when the list is null.
        layoutCore.onRefreshInfobar();
        if (book.needCheckFonts())
        {
            String[] unSupportFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupportFonts);
            if (unSupportFonts != null)
            {
                for (int i = 0; i < unSupportFonts.length; i++)
                {
                    LOG.E("LOG", "unsp font:" + unSupportFonts[i]);
                }
            }
            showLostFontsPrompt(unSupportFonts);
        }
        if (dividePageCallback != null)
        {
            dividePageCallback.onEnd();
        }
    }

    private final void onDividePageStart()
    {
        if (dividePageCallback != null)
        {
            dividePageCallback.onStart();
        }
    }

    private final void onDividePageChange(int progress)
    {
        if (dividePageCallback != null)
        {
            dividePageCallback.onChange(progress);
        }
    }

    private final void onJNIEventNavigationSuccess(boolean reachEnd)
    {
        LOG.D("READING_onJNIEventNavigationSuccess", "reachEnd: " + reachEnd);
        // Sticky: once the end was reached the flag stays set, and later navigations do not clear
        // it.
        isPaused2 |= reachEnd;

        if (navigationCallback != null)
        {
            navigationCallback.onNavigationSuccess();
        }
        if (ttsController.isPlayerReady())
        {
            ttsController.updateNotification();
        }
        if (mGalleryManager != null)
        {
            mGalleryManager.close();
        }

        if (book instanceof ChapterPatchBook)
        {
            ((ChapterPatchBook) book).refreshChapterAdv();
        }

        // The core index is zero-based and chapterIndex is one-based. Ideas and the widget refresh
        // only when the chapter changes.
        if (chapterIndex != layoutCore.getChapIndexCur() + 1)
        {
            chapterIndex = layoutCore.getChapIndexCur() + 1;
            ideaManager.refreshIdeas(chapterIndex, ideaChangeListener);

            if (readWidget != null)
            {
                readWidget.refresh(getChapterId());
            }

        }

        int chapterIdx = book.getCurrentChapterIndex();
        // lastPageIndex holds the last chapter index, not a page. It starts at -1, so the first
        // navigation always counts as a change.
        if (lastPageIndex != chapterIdx)
        {
            // drmChapterId is one-based. Leaving its chapter clears it, so coming back asks for a
            // token again instead of counting as a repeat failure.
            if (drmChapterId > -1 && drmChapterId != chapterIdx + 1)
            {
                drmChapterId = -1;
            }
            lastPageIndex = chapterIdx;
            openDriftBottle(lastPageIndex);
        }

        // Reading time goes to mAuxTask while speech plays and to taskManager otherwise.
        if (ttsController != null && ttsController.isPlaying())
        {
            mAuxTask.addChapter(String.valueOf(getCurrentChapterId()));
        }
        else
        {
            taskManager.addChapter(String.valueOf(getCurrentChapterId()));
        }

        // A fee page that is on screen logs a show event each time a navigation lands on it.
        if (layoutCore.isHtmlFeePageCur())
        {
            Map<String, String> map = new ArrayMap<String, String>();
            map.put("page_type", "reading");// 固定值
            map.put("page_name", book.getBookItem().mName + "");
            map.put("page_key", book.getBookItem().mBookID + "");
            map.put("cli_res_type", "show");// 固定值
            map.put("block_type", "inset_page");// 固定值
            map.put("block_name", "章节插页");// 固定值
            BEvent.showEvent(map, true, null);
        }

    }
    public static boolean sStateFlag;
    public static boolean sModeFlag;
    private Relation mRelation;
    private ConfigChangeObserver configChangeListener;
    public boolean mMenuEnabled;
    private String mPageDomain;
    private boolean needResolveFee;

    class FinishOnCancelListener implements APP.ProgressCancelListener {
        FinishOnCancelListener() {
        }

        @Override
        public void onCancel(Object runnable) {
            // Open-fail code 2 is recorded before finishing, so a cancelled load is reported as a
            // failed open.
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

    private final void showHighlightMenu(TwoPointF bound, boolean flag,
                                         boolean translate) {
        // Sizes are measured in pixels from the view's last layout pass, so this must run after
        // bookView has been measured; before that the width is 0 and the popup falls back to width
        // minus the side margin.
        int width = bookView.getMeasuredWidth();
        int height = bookView.getMeasuredHeight();
        int spaceLR = Util.dipToPixel(getActivity().getApplicationContext(),
                10);
        int heightWin = Util.dipToPixel(getActivity().getApplicationContext(),
                60);
        int spaceTop = Util.dipToPixel(getActivity().getApplicationContext(),
                5);
        float y = (float) (Util.dipToPixel(getActivity().getApplicationContext(),
                5));
        float x = (bound.mPoint1.y + heightWin / 2);
        int widthWin = 0;
        // The popup is 350dp wide unless the view is narrower, then the view width less 10dp, and
        // both cases lose the left screen padding twice. At density 2 with 1080px: 700px; with
        // 600px: 600 - 20 = 580px, minus 2 x padding.
        if (Util.dipToPixel(getActivity().getApplicationContext(), 350) > width) {
            widthWin = width - spaceLR;
        } else {
            widthWin = Util.dipToPixel(getActivity().getApplicationContext(),
                    350);
        }
        widthWin -= ScreenUtil.getScreenPadding()[0] * 2;

        ArrayMap<String, String> pars = new ArrayMap<>();
        // tg records whether the menu was opened for translation.
        pars.put("tg", translate ? "1" : "0");
        BEvent.event("ps_menu", pars);

        String bid = "";
        String bookName = "";
        if (book != null && book.getBookItem() != null){
            bid = String.valueOf(book.getBookItem().mBookID);
            bookName = book.getBookItem().mName;
        }
        final WindowReadHighlight highlightWindow = new WindowReadHighlight(getActivity().getApplicationContext(),
                bound, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0, bid, bookName,
                (int) y, (int) x, widthWin, heightWin, 0);

        highlightWindow.noPaddingTop = true;
        highlightWindow.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        int color;
        if (highLight != null) {
            highlightWindow.setShowRubber(true);
            color = highLight.color;
        } else {
            // With no existing highlight, the eraser still shows when either end of the new
            // selection overlaps a stored highlight. The color then comes from the saved default,
            // which matches case 1.
            if (layoutCore.isHighlightOverlap(0)
                    || layoutCore.isHighlightOverlap(1)) {
                highlightWindow.setShowRubber(true);
            }
            color = SPHelper.getInstance().getInt("HighlightColor",
                    -36352);
        }
        highlightWindow.setPaintColor(color);
        if (flag) {
            highlightWindow.enableFocus();
        } else {
            highlightWindow.disableFocus();
        }
        highlightWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int winId) {
                // The status listener can be told about other windows closing, so only this
                // popup's id runs the cleanup. With flag set it also drops the selection picture
                // and leaves highlight mode in the layout core.
                if (winId == highlightWindow.getId()) {
                    if (flag) {
                        highLighter.clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (mGuideUI != null
                            && mGuideUI.getGuideSN() == 9527) {
                        mGuideUI.dismiss();
                    }
                }
            }
        });
        // Captured once when the menu opens, so case 11 saves the color shown then, even if the
        // stored default changes while the popup is open.
        final int highlightColor = color;
        highlightWindow.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int index) {
                switch (index) {
                    case 5: {
                        BEvent.event("ps_delete");
                        removeHighlight();
                        ArrayMap<String, String> pars = new ArrayMap<>();
                        pars.put("bid", getBookIdString());
                        pars.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_cachuhuaxian", pars);
                        break;
                    }
                    case 0: {
                        addHighlightColor();
                        break;
                    }
                    case 1: {
                        setDefaultHighlightColor(-36352);
                        break;
                    }
                    case 2: {
                        setDefaultHighlightColor(-11093194);
                        break;
                    }
                    case 3: {
                        setDefaultHighlightColor(-12408335);
                        break;
                    }
                    case 4: {
                        setDefaultHighlightColor(-6004769);
                        break;
                    }
                    case 6: {
                        showIdeaEditor();
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("way", "0");
                        BEvent.event("ps_note", map);
                        break;
                    }
                    case 7: {
                        BEvent.event("ps_copy");
                        if (book != null && !book.hasOutline()) {
                            APP.showToast(R.string.book_forbiden_copy);
                            clearSelection();
                            // Returns instead of breaking so that copyHighlightText is skipped for
                            // books that forbid copying; the selection is still cleared.
                            return;
                        }
                        copyHighlightText();
                        break;
                    }
                    case 11: {
                        setHighlightColorAndSave(highlightColor, false);
                        ArrayMap<String, String> pars = new ArrayMap<>();
                        pars.put("bid", getBookIdString());
                        pars.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_huaxian", pars);
                        break;

                    }
                    case 8: {
                        BEvent.event("ps_error_correct");
                        showErrorReportDialog();
                        break;
                    }
                    case 9: {
                        String phrase = "";
                        String remark = "";
                        int noteType = -1;
                        // An existing highlight supplies its saved summary, note type and remark;
                        // a fresh selection only has its text, with noteType -1 and an empty
                        // remark.
                        if (highLight != null) {
                            phrase = highLight.summary;
                            noteType = highLight.mIdea.noteType;
                            remark = highLight.remark;
                        } else {
                            phrase = layoutCore.getHighlightContent(-1, 0);
                        }
                        // When the read config's mLanguage flag is set, the shared phrase goes
                        // through core.convertStrFanJian with mode 1 first.
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            phrase = core.convertStrFanJian(phrase, 1);
                        }

                        shareNote(remark, phrase, noteType);
                        break;
                    }
                    case 10: {
                        // Status 2 or 3 opens the update dialog and 1 the install flow; any other
                        // status does neither. The selection is cleared and the newest plugin
                        // version recorded in every case.
                        if (WindowReadHighlight.mInstallDictStatus == 3
                                || WindowReadHighlight.mInstallDictStatus == 2) {
                            showDictUpdateDialog();
                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {
                            installDictPlugin();
                        }
                        clearSelection();
                        double newest = PluginUtil
                                .getPluginNewestVersion("plugin_dict2");
                        SPHelperTemp.getInstance()
                                .seFloat("plugin_dict2_version",
                                        (float) newest);
                        BEvent.event("dict");
                        break;
                    }
                    case 12:
                        String highlightContent = "";
                        if (highLight != null) {
                            // 用来搜索的内容
                            highlightContent = highLight.summary;
                        } else {
                            highlightContent = layoutCore
                                    .getHighlightContent(-1, 0);
                        }
                        if (!TextUtils.isEmpty(highlightContent)) {
                            // The query sent to the knowledge page is capped at 100 characters,
                            // for example a 250-character selection sends its first 100.
                            if (highlightContent.length() > 100) {
                                highlightContent = highlightContent.substring(0, 100);
                            }
                            BookBrowserFragment.this.openKnowledgeActivity(false, pageKey,
                                    "" + book.getCurrentChapterIndex(), highlightContent);
                            EventMapData mapData = new EventMapData();
                            mapData.page_type = "reading";
                            mapData.page_key = pageKey;
                            mapData.page_name = book.getBookItem() != null ? book.getBookItem().mName : "";
                            mapData.cli_res_type = "search";
                            mapData.cli_res_name = highlightContent;
                            mapData.block_type = "window";
                            mapData.block_name = "划线主题弹窗";
                            mapData.station_uid = "S156522805597359";
                            Util.clickEvent(mapData);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        String content = highLight != null ? highLight.summary
                : layoutCore.getHighlightContent(-1, 0);
        // The empty-content check comes after the listeners are attached but before mControl.show,
        // so a selection with no text never shows the popup; the selection is cleared instead.
        if (StringUtil.isEmpty(content)) {
            clearSelection();
            return;
        }
        final String fContent = content;

        highlightWindow.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) {
                    return;
                }
                String keyword = fContent == null ? "" : fContent;
                // The clicked view's tag must hold a decimal integer: 3, 4 or 5 picks the search
                // URL, and a null tag does nothing.
                int type = Integer.parseInt(v.getTag().toString());
                String manualUrl = null;
                if (type == 5) {
                    // Falls back to the general encyclopedia search when the dictionary plugin or
                    // its data is not loaded.
                    if (dictPlugin == null
                            || dictPlugin.getDictData() == null) {
                        BEvent.event("baike_inquiry");
                        manualUrl = DictWrapper.generateBaikeSearchUrl(keyword);
                    } else {
                        BEvent.event("youdao_inquiry");
                        manualUrl = Dict2Plugin.buildSearchUrl(keyword);
                    }
                } else if (type == 4) {
                    manualUrl = DictWrapper.generateIcibaSearchUrl(keyword);
                } else if (type == 3) {
                    BEvent.event("baike_inquiry");
                    manualUrl = DictWrapper.generateBaikeSearchUrl(keyword);
                }

                OnlineNavigator.startWebPage(getActivity(), manualUrl, false);
                Util.overridePendingTransition(getActivity(),
                        R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(900000003, highlightWindow);

        boolean zs = layoutCore.isStringParticiple(content);
        if (isDictPluginInstalled() || isDict2PluginInstalled()) {
            String newWord = content;
            // Lowercasing is only for the dictionary lookup; if it throws, the original text is
            // used unchanged.
            try {
                newWord = newWord.toLowerCase();
            } catch (Throwable e) {

            }
            boolean turnOff = false;
            if (!SPHelperTemp.getInstance().getBoolean("dictionarySwitch",
                    true)) {
                turnOff = true;
            }
            // Inline dictionary results are turned off when the user switch is off or the loaded
            // plugin's version is below 4; the version check only runs when the switch is still
            // on.
            if (turnOff == false && dictPlugin != null
                    && dictPlugin.getPluginInfo() != null
                    && dictPlugin.getPluginInfo().getVersion().doubleValue() < 4) {
                turnOff = true;
            }
            highlightWindow.setDictText(newWord, dictPlugin != null ? dictPlugin.getDictData() : null, zs,
                    turnOff);
        }
        // Sets the final position and bounds after show, passing the full view size so the window
        // can place itself around the selection.
        highlightWindow.setParams((int) y, (int) x, widthWin, heightWin, bound, width,
                height, 0, spaceTop, spaceLR);
    }

    public void showDictUpdateDialog() {
        APP.showDialog_custom(
                getString(R.string.ask_tital),
                getString(R.string.dict_dlg_has_update_message),
                R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int button, Object obj) {
                        // Button 1 dismisses; 11 opens the dictionary plugin page; other buttons
                        // do nothing.
                        if (button == 1) {
                            return;
                        } else if (button == 11) {
                            Plugin.startPluginDICT(getActivity());
                        }
                    }
                }, true, null);
    }

    /**
     * getTranslationX and getTranslationY need API 11.
     */
    @TargetApi(11)
    private float getViewTranslation(View view, boolean isHorizontalScroll) {
        if (isHorizontalScroll) {
            return view.getTranslationX();
        }
        return view.getTranslationY();
    }

    private void openKnowledgeActivity(boolean isHighLightMenu, String pageKey, String chapterIndex, String content) {
        // Does nothing once the fragment is detached, since every step needs the activity.
        if (getActivity() != null) {
            checkUserFee(false);
            // Jumps back to the position stored in the float view's tag only when the request
            // comes from the highlight menu and that tag is set.
            if (isHighLightMenu && layoutCore != null && knowledgeFloatView != null && knowledgeFloatView.getTag() != null) {
                layoutCore.onGotoPosition((String) knowledgeFloatView.getTag());
            }
            Bundle bundle = new Bundle();
            // Portrait is assumed when no TXT activity reference is held.
            bundle.putBoolean("intent_key_knowledge_is_portrait", txtActivity != null ? txtActivity.isScreenPortrait() : true);
            bundle.putString("intent_key_knowledge_from", "intent_value_knowledge_feed");
            bundle.putString("intent_key_knowledge_bookid", pageKey);
            bundle.putString("intent_key_knowledge_chap", chapterIndex);
            bundle.putString("intent_key_knowledge_query", content);
            bundle.putBoolean("intent_key_knowledge_is_recover", isHighLightMenu);
            Intent intent = new Intent(getActivity(), ActivityKnowledge.class);
            intent.putExtras(bundle);
            // Request code 12289 identifies this launch when the result comes back.
            startActivityForResult(intent, 12289);
            Util.overridePendingTransition(APP.getCurrActivity(),
                    R.anim.push_bottom_in, R.anim.push_bottom_out);
        }
    }

    private void installDictPlugin() {
        String downloadFullPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        // An existing download task for the plugin means it is already being fetched, so the
        // plugin page opens directly instead of the install prompt.
        boolean isDownloading = FileDownloadManager.getInstance().getTask(downloadFullPath) != null;
        if (isDownloading) {
            Plugin.startPluginDICT(getActivity());
        } else {
            APP.showDialog_custom(
                    getString(R.string.dict_dlg_restmind_title),
                    getString(R.string.dict_dlg_notinstall_message),
                    R.array.alert_btn_tip_install_dict,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventType, Object data) {
                            // Button 1 dismisses; only button 11 starts the install.
                            if (eventType == 1) {
                                return;
                            }
                            boolean isInstall = eventType == 11;
                            if (isInstall) {
                                BEvent.event("instal_dict");
                                Plugin.startPluginDICT(getActivity());
                            }
                        }
                    }, true, null);
        }
    }
	
	/**
	 * Shows a tagging bubble whose content loads asynchronously. The view is first added invisibly
	 * so it can lay itself out, then moved into a popup positioned over the region.
	 */
	private final void showTaggingBubble(final String text, final Rect region)
	{
		final int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
		final int paddingV = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		// Width leaves four paddings of margin, e.g. 1080px display, 45px padding gives 900px.
		final int wrapWidth = DeviceInfor.DisplayWidth(getActivity()) - (padding << 2);
		final TaggingViewExtended tagView = new TaggingViewExtended(getActivity(), text, wrapWidth, padding, paddingV);
		tagView.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener()
		{
			{
				if (Boolean.FALSE)
				{
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onLinkClick(String url)
			{
				// 允许点击标注中的链接
				mControl.dissmiss(900000002);
				linkHandler.openLink(getActivity(), book, url);
			}
		});
		tagView.setOnLoadListener(new TaggingViewExtended.OnLoadListener()
		{
			{
				if (Boolean.FALSE)
				{
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onContentSizeChanged(int width, int height)
			{
				((ViewGroup) tagView.getParent()).removeView(tagView);
				tagView.setVisibility(View.VISIBLE);
				// Measured content never exceeds the wrap width used when it was laid out.
				if (width > wrapWidth)
				{
					width = wrapWidth;
				}
				final int bvw = bookView.getMeasuredWidth();
				final int bvh = bookView.getMeasuredHeight();
				TaggingLayout triangleLayout = new TaggingLayout(getActivity());
				int w = 2 * padding + width;
				int h = 2 * paddingV + height + triangleLayout.getTriangleHeight();
				// Centres the popup on the region's midpoint, e.g. region 100..300 and w 400 gives
				// x = 0.
				int x = region.left + (region.right - region.left) / 2 - w / 2;
				// Sits 5px above the region, leaving room for the triangle.
				int y = region.top - h - 5;
				// 三角型大小
				int tw = triangleLayout.getTriangleWidth();
				// Keeps the popup inside the book view horizontally, with padding at the edge it
				// was pushed from.
				if (x < 0)
				{
					x = padding;
				}
				else if (x + w > bvw)
				{
					x = bvw - w - padding;
				}
				// Triangle offset is relative to the popup's left edge, so it still points at the
				// region midpoint after clamping.
				int tx = region.left + (region.right - region.left) / 2 - (tw / 2 + x);
				float pivotY = 1.0f;
				triangleLayout.setTriangle(tx, true);
				// There is no room above, so the popup goes on the side with more space and is
				// clipped to it. The ScrollView then scrolls whatever is cut off.
				if (y < 0)
				{
					int top = region.top - 5;
					int bottom = bvh - region.bottom - 5;
					if (top < bottom)
					{
						y = region.bottom;
						h = (bottom > h) ? h : bottom;
						// Below the region the triangle points up and the window grows from its
						// top edge.
						triangleLayout.setTriangle(tx, false);
						pivotY = 0.0f;
					}
					else
					{
						h = (top > h) ? h : top;
						y = region.top - h;
					}
				}
				ScrollView sv = new ScrollView(getActivity());
				sv.setLayoutParams(new WindowManager.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
				sv.addView(tagView);
				sv.setVerticalScrollBarEnabled(false);
				triangleLayout.addView(sv);
				triangleLayout.setBackgroundColor(Color.TRANSPARENT);
				triangleLayout.setPadding(padding, paddingV, padding, paddingV);
				WindowSite window = new WindowSite(getActivity().getApplicationContext(), x, y, w, h);
				// Pivot X is the region midpoint as a fraction of the popup width, so the window
				// scales from the triangle's tip.
				window.setWindowPivotY(pivotY, (region.left + (region.right - region.left) / 2 - x) * 1.0f / w);
				window.setBodyView(triangleLayout);
				mControl.show(900000002, window);
			}
		});
		if (this != null && getActivity().getWindow() != null)
		{
			getActivity().addContentView(tagView, new LinearLayout.LayoutParams(wrapWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		tagView.setVisibility(View.INVISIBLE);
		tagView.loadHtml();
	}

	/**
	 * Synchronous variant: the text is measured on construction, so positioning needs no load
	 * callback. It uses the same rules and window id as the bubble.
	 */
	private final void showTaggingView(String text, Rect region, View.OnClickListener l)
	{
		final int bvw = bookView.getMeasuredWidth();
		final int bvh = bookView.getMeasuredHeight();
		final int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
		final int paddingV = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		final int wrapWidth = DeviceInfor.DisplayWidth(getActivity()) - (padding << 2);
		TaggingLayout triangleLayout = new TaggingLayout(getActivity());
		TaggingView tagView = new TaggingView(getActivity().getApplicationContext(), text, wrapWidth);
		int w = tagView.mWidth + 2 * padding;
		int h = tagView.mHeight + 2 * paddingV + triangleLayout.getTriangleHeight();
		int x = region.left + (region.right - region.left) / 2 - w / 2;
		int y = region.top - h - 5;
		int tw = triangleLayout.getTriangleWidth();
		if (x < 0)
		{
			x = padding;
		}
		else if (x + w > bvw)
		{
			x = bvw - w - padding;
		}
		int pivotX = region.left + (region.right - region.left) / 2 - x;
		int tx = pivotX - tw / 2;
		float pivotY = 1.0f;
		triangleLayout.setTriangle(tx, true);
		if (y < 0)
		{
			int top = region.top - 5;
			int bottom = bvh - region.bottom - 5;
			if (top < bottom)
			{
				y = region.bottom;
				h = (bottom > h) ? h : bottom;
				triangleLayout.setTriangle(tx, false);
				pivotY = 0.0f;
			}
			else
			{
				h = (top > h) ? h : top;
				y = region.top - h;
			}
		}
		ScrollView sv = new ScrollView(getActivity());
		sv.setLayoutParams(new WindowManager.LayoutParams(wrapWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		sv.addView(tagView);
		sv.setVerticalScrollBarEnabled(false);
		triangleLayout.addView(sv);
		triangleLayout.setBackgroundColor(Color.TRANSPARENT);
		triangleLayout.setPadding(padding, paddingV, padding, paddingV);
		if (l != null)
		{
			tagView.setOnClickListener(l);
		}
		WindowSite window = new WindowSite(getActivity().getApplicationContext(), x, y, w, h);
		window.setWindowPivotY(pivotY, pivotX * 1.0f / w);
		window.setBodyView(triangleLayout);
		mControl.show(900000002, window);
	}
    public static boolean sFlag;

    public boolean mFlag;

    private final void showIdeaPopup(final Rect rect,
                                     final boolean fromHighlight,
                                     final int keyId,
                                     final int chapterIndex,
                                     final int authorId) {

        // The font level is reset to 1 each time the popup opens and on every retry.
        fontSizeLevel = 1;

        // 查询本地数据库,获取高亮想法总数,作为弹框的显示依据
        int ideaCount = 0;
        int page = -1;
        final float startPercent, endPercent;

        ArrayList<BaseIdea> ideaList = null;

        // authorId 1 looks up the highlight row and uses its group id as the position, or -1 when
        // no row exists. authorId -3 uses keyId itself as the position, and only when hasIdeas
        // reports none for it. Any other authorId leaves the count at 0, so no popup opens.
        if (fromHighlight) {
            if (authorId == 1) {
                BookHighLight highlight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                double hLightStartPos = highlight == null ? -1 : highlight.getGroupId();

                ideaCount = ideaManager.countHighlightIdeas(chapterIndex, hLightStartPos, highlight);// 查询该段的想法总数
                ideaList = ideaManager.getHighlightIdeas(chapterIndex, hLightStartPos, highlight);// 查询该段的想法列表
            } else if (authorId == -3 && !ideaManager.hasIdeas(chapterIndex, keyId)) {
                ideaCount = ideaManager.countHighlightIdeas(chapterIndex, (double) keyId, null);// 查询该段的想法总数
                ideaList = ideaManager.getHighlightIdeas(chapterIndex, (double) keyId, null);// 查询该段的想法列表
            }
        } else {
            // Chapter indexes from layoutCore are 0-based and idea pages are 1-based, hence the
            // +1.
            if (ideaManager != null) {
                page = layoutCore.getPageMinChapterIndex() + 1;
                int maxPage = layoutCore.getPageMaxChapterIndex() + 1;
                startPercent = layoutCore.getPageMinPercentInChapter();
                // When the page runs into the next chapter, the range is taken to the end of the
                // starting chapter. A page from 0.8 of chapter index 4 into chapter index 5
                // queries page 5, 0.8 to 1.
                endPercent = maxPage != page ? 1 : layoutCore.getPageMaxPercentInChapter();
                // Without the bottom info bar, and for books that are not fine books, the count
                // stays 0. The popup then returns at the ideaCount check even though the list was
                // fetched.
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isFineBook()) {
                    ideaCount = ideaManager.countPercentIdeas(page, startPercent, endPercent);// 查询本页的想法总数..
                }
                ideaList = ideaManager.getPercentIdeas(page, startPercent, endPercent);// 查询本页的想法列表..
            }
        }

        // No popup at all when there is nothing to count.
        if (ideaCount == 0) {
            return;
        }
        int loadCount = (ideaList == null) ? 0 : ideaList.size();

        // 取得最大高度
        int maxHeight = bookView.getMeasuredHeight();
        // popup四边padding
        int padding_margin_15 = getResources().getDimensionPixelSize(R.dimen.padding_margin_15)
                + DisplayUtil.getDisplayPadding()[0];
        int padding_margin_10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // 内容宽度
        int contentW = bookView.getMeasuredWidth() - padding_margin_15 * 2;

        // listview初始化高度
        int listViewHeight = Util.dipToPixel(getActivity(), 54);
        // bottomviews高度
        int itemHeight = Util.dipToPixel(getActivity(), 50);
        // statusTextView高度
        int statusViewHeight = Util.dipToPixel(getActivity(), 24);

        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        // listview
        IdeaListView ideaListView = new IdeaListView(getActivity());
        View addView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
        ideaListView.setId(R.id.idea_dialog_listView);
        ideaListView.setDividerHeight(0);
        ideaListView.setCacheColorHint(Color.TRANSPARENT);
        ideaListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        ideaListView.setVerticalScrollBarEnabled(false);
        ideaListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ideaListView.addFooterView(addView);

        final IdeaListAdapter adapter = new IdeaListAdapter(ideaList, isNight, fromHighlight);
        ideaListView.setAdapter(adapter);

        if (loadCount > 0) {
            showFooterLoading(ideaListView, addView);
        }

        // 箭头上
        Bitmap bmpIcon_ = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);
        // 箭头下
        Bitmap bmpIcon_on = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);

        // 向上-箭头距离listview间距 顶部
        int arrowMarginTop = (int)((bmpIcon_.getHeight() * 10 / 23) * 1.0f);

        final StringBuilder uniqueIds = new StringBuilder();

        // Only the reader's own ideas are examined. Private ones are taken off ideaCount, so the
        // "all ideas" label counts only what others can see. Public ones are collected by unique
        // id for showIdeaList. Other people's ideas change neither value.
        for (int i = 0; i < loadCount; i++) {
            BaseIdea idea = ideaList.get(i);
            if (!idea.isOrthersIdea()) {
                if (idea.isPrivate())
                    ideaCount--;
                else {
                    uniqueIds.append(idea.getUnique()).append(",");
                }
            }
        }

        int contentLength = uniqueIds.length();
        // Drops the trailing comma, so "a,b," becomes "a,b". When no id was collected the string
        // stays empty.
        if (contentLength > 0) {
            uniqueIds.deleteCharAt(uniqueIds.length() - 1);
        }

        // 当想法数为0的时候，无单条想法
        boolean hasIdea = loadCount > 0;
        if (hasIdea) {
            listViewHeight = ListHeightUtil.measureHeight(ideaListView, adapter, 3, contentW);
        }

        // 向下-箭头距离listview间距 顶部
        int listViewMarginTop = (int)((bmpIcon_.getHeight() * 3 / 23) * 1.0f);
        // 整个弹框高度= listview高度 （向下-箭头距离listview间距 顶部）+同间距后的向下箭头图片高度
        int upHeight = listViewHeight + padding_margin_10 + bmpIcon_on.getHeight() + listViewMarginTop + itemHeight;
        int arrow_on_width = bmpIcon_on.getWidth();

        final TextView statusTextView = new TextView(getActivity());
        statusTextView.setGravity(Gravity.CENTER);
        statusTextView.setTextSize(13.5f);
        int color;
        if (isNight) {
            color = APP.getResources().getColor(R.color.color_dark_text_primary);
        } else {
            color = APP.getResources().getColor(R.color.color_common_text_primary);
        }
        statusTextView.setTextColor(color);

        // 整体view
        RelativeLayout content = new RelativeLayout(getActivity());

        RelativeLayout bgContextView = new RelativeLayout(getActivity());
        bgContextView.setId(R.id.idea_dialog_bg_context_view);

        final ImageView arrowIcon = new ImageView(getActivity());
        arrowIcon.setId(R.id.idea_dialog_arrow_icon);

        final RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());

        View dividerView = new View(getActivity());
        dividerView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
        RelativeLayout.LayoutParams parames_divider =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        bottomClickLayout.addView(dividerView, parames_divider);

        String bottomText;
        final TextView bottomTextView = new TextView(getActivity());
        bottomTextView.setTextSize(14.0f);
        bottomTextView.setSingleLine();
        bottomTextView.setGravity(Gravity.CENTER_VERTICAL);
        bottomText = getResources().getString(R.string.idea_list_bottom_tip);
        bottomTextView.setText(bottomText);
        if (isNight) {
            bottomTextView.setTextColor(APP.getResources().getColor(R.color.bookshelf_idea_night_click_color));
        } else {
            bottomTextView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        }

        RelativeLayout.LayoutParams parames =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        parames.addRule(RelativeLayout.CENTER_VERTICAL);
        parames.leftMargin = Util.dipToPixel(getActivity(), 12);
        parames.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int btnMenuTopIcon_WH = Util.dipToPixel(getContext(), 20);
        Drawable tip = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
        tip.setBounds(0, 0, btnMenuTopIcon_WH, btnMenuTopIcon_WH);
        bottomTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
        bottomTextView.setCompoundDrawables(tip, null, null, null);

        bottomClickLayout.addView(bottomTextView, parames);

        final ArrayList<BaseIdea> finalIdeaList = ideaList;
        bottomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdeaDialog(finalIdeaList, fromHighlight, bottomText, keyId, authorId);
            }
        });

        // 想法
        if (ideaCount > 0 && fromHighlight) {

            final LinearLayout listViewIdeaButton = new LinearLayout(getActivity());
            listViewIdeaButton.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15),
                    0);
            listViewIdeaButton.setId(R.id.idea_dialog_bottom_all_idea);
            listViewIdeaButton.setGravity(Gravity.CENTER);

            final ImageView allIdeaIcon = new ImageView(getActivity());
            allIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
            allIdeaIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
            listViewIdeaButton.addView(allIdeaIcon);

            final TextView allIdeaTextView = new TextView(getActivity());
            allIdeaTextView.setTextSize(14.0f);
            allIdeaTextView.setSingleLine();
            allIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
            allIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
            allIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            // Up to 15 visible ideas show the plain "all ideas" label; above that, the formatted
            // count is shown.
            if (ideaCount <= 15) {
                allIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
            } else {
                String fm = String.format(getResources().getString(R.string.idea_list_bottom_text),
                        Util.getFormatNum(ideaCount));
                allIdeaTextView.setText(fm);
            }

            listViewIdeaButton.addView(allIdeaTextView);

            RelativeLayout.LayoutParams params_report =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, itemHeight);
            params_report.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomClickLayout.addView(listViewIdeaButton, params_report);

            listViewIdeaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores rapid repeated taps so the note list is not opened twice.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    String groupId = "";
                    if (fromHighlight) {
                        if (authorId == 1) {
                            BookHighLight hLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                            if (hLight != null) {
                                // BigDecimal(double) prints group ids without exponent notation.
                                // Double.toString would give "1.0E7" where this gives "10000000".
                                // A fractional id prints as the exact binary value of the double.
                                BigDecimal bd = new BigDecimal(hLight.getGroupId());
                                groupId = String.valueOf(bd);
                            } else {
                                if (finalIdeaList != null && finalIdeaList.size() > 0) {
                                    BaseIdea idea = finalIdeaList.get(0);
                                    BigDecimal bd = new BigDecimal(idea.getGroupId());
                                    groupId = String.valueOf(bd);
                                }
                            }

                        } else if (authorId == -3) {
                            BigDecimal bd = new BigDecimal(keyId);
                            groupId = String.valueOf(bd);
                        }
                    }
                    // The note list opens only when a group id was resolved. The popup is
                    // dismissed and the click reported either way.
                    if (!TextUtils.isEmpty(groupId)) {
                        Intent intent = new Intent(getActivity(), ActivityOnline.class);
                        String address = String.format(URL.URL_IDEA_NOTE_LIST, book.getBookItem().mBookID, chapterIndex,
                                groupId);
                        address = URL.appendURLParam(address);
                        intent.putExtra("url", address);
                        startActivityForResult(intent, 4099);
                        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    }
                    // Same window id as the one passed to mControl.show below.
                    mControl.dissmiss(900000002);

                    ArrayMap<String, String> pageParams = new ArrayMap<>();
                    pageParams.put("page_type", "reading");
                    pageParams.put("page_name", "书籍阅读页");
                    pageParams.put("page_key", String.valueOf(book.getBookItem().mBookID));
                    pageParams.put("cli_res_type", "total_note");
                    pageParams.put("cli_res_name", "全部想法");
                    pageParams.put("block_name", "想法弹窗");
                    pageParams.put("block_type", "window");
                    BEvent.clickEvent(pageParams,true, null);
                }
            });

            View gapView = new View(getActivity());
            gapView.setBackgroundColor(ThemeColorHelper.withAlpha(getResources().getColor(R.color.colorPrimaryDark), 0.15f));
            RelativeLayout.LayoutParams gapViewLayoutParams = new RelativeLayout.LayoutParams(
                    Math.min(2, Util.dipToPixel(getActivity(), 1)), RelativeLayout.LayoutParams.MATCH_PARENT);
            gapViewLayoutParams.topMargin = Util.dipToPixel(getActivity(), 8);
            gapViewLayoutParams.bottomMargin = gapViewLayoutParams.topMargin;
            gapViewLayoutParams.addRule(RelativeLayout.LEFT_OF, listViewIdeaButton.getId());
            bottomClickLayout.addView(gapView, gapViewLayoutParams);
        }

        int downHeight;
        int windowHeight;

        int margin = rect.top - padding_margin_10;
        int margin_ = maxHeight - rect.bottom - padding_margin_10;
        int top = 0;
        float pivotY = 0;
        boolean anchorToDown = false;
        // Opens below the anchor only when there is strictly more room below than above; a tie
        // opens upward. margin is the room above rect, margin_ the room below it, each less
        // padding_margin_10.
        if (margin < margin_) { // 向下
            anchorToDown = true;
            downHeight = listViewHeight + padding_margin_10 + bmpIcon_.getHeight() + arrowMarginTop + itemHeight;
            arrow_on_width = (bmpIcon_.getWidth());
            top = rect.bottom - 0;
            // The popup is never taller than the room below the anchor. The list takes whatever
            // height is left after the arrow, the bottom bar and padding (line 403).
            windowHeight = Math.min(downHeight, margin_);// 总高度比较
            pivotY = 0;
            int resId = isNight ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on;
            arrowIcon.setImageResource(resId);
            RelativeLayout.LayoutParams parames_report =
                    new RelativeLayout.LayoutParams(bmpIcon_.getWidth(), bmpIcon_.getHeight());
            parames_report.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Centres the arrow under the anchor in popup coordinates (popup x starts at
            // padding_margin_15), then keeps it 4dp inside both popup edges. With rect 100..300,
            // arrow 30 and padding 45: 200 - 15 - 45 = 140. If contentW is too small for both
            // limits, the right-hand limit wins.
            int left = rect.left + (rect.right - rect.left) / 2 - arrow_on_width / 2 - padding_margin_15;
            int maxLeft = Math.max(Util.dipToPixel(getActivity(), 4), left);
            int minRight = contentW - arrow_on_width - Util.dipToPixel(getActivity(), 4);
            parames_report.leftMargin = Math.min(maxLeft, minRight);
            parames_report.topMargin = 0;
            bgContextView.addView(arrowIcon, parames_report);
            int listviewHeight = windowHeight - padding_margin_10 - itemHeight - arrowMarginTop - bmpIcon_.getHeight();
            RelativeLayout.LayoutParams parames1 =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listviewHeight);
            parames1.setMargins(0, 0 + bmpIcon_.getHeight() + 0, 0, 0);
            bgContextView.addView(ideaListView, parames1);

            RelativeLayout bottomWrapLayout = new RelativeLayout(getActivity());
            bottomWrapLayout.setId(R.id.idea_dialog_bottom_click_layout_up);
            RelativeLayout.LayoutParams downLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            downLayoutParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            downLayoutParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            downLayoutParams.bottomMargin = arrowMarginTop + 0;
            downLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomWrapLayout.addView(bottomClickLayout, downLayoutParams);

            // 阴影
            RelativeLayout.LayoutParams downShadowParames =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight
                            + getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + 0);
            downShadowParames.topMargin = windowHeight - itemHeight
                    - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - padding_margin_10 + 0;
            downShadowParames.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgContextView.addView(bottomWrapLayout, downShadowParames);

            View upShadowView = new View(getActivity());
            upShadowView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer :
                    R.drawable.idea_day_top_layer);
            RelativeLayout.LayoutParams pmt = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));//上阴影
            pmt.topMargin = 0 + bmpIcon_.getHeight() + 0;
            pmt.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            pmt.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContextView.addView(upShadowView, pmt);

            RelativeLayout.LayoutParams parames_status =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, statusViewHeight);
            // Centres the status text vertically in the list area below the arrow.
            parames_status.topMargin = bmpIcon_.getHeight() / 2
                    + (windowHeight - padding_margin_10 - itemHeight - 0) / 2 - parames_status.height / 2;
            parames_status.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContextView.addView(statusTextView, parames_status);

            int resId2 = isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on;
            bgContextView.setBackgroundResource(resId2);
            RelativeLayout.LayoutParams parames_ =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, windowHeight
                            - padding_margin_10 + 0);//即包含上下阴影的弹框背景（不带箭头）
            parames_.bottomMargin = padding_margin_10;
            content.addView(bgContextView, parames_);// anchor up

            // 如果无想法则修改为统一的圆角底部
            if (!hasIdea) {
                int resId_ = isNight ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg;
                bottomClickLayout.setBackgroundResource(resId_);
            }
        } else {
            // Upward mode is capped by the room above, and the popup's top is then placed that far
            // above rect.top.
            if (margin < upHeight) {
                upHeight = margin;
            }
            windowHeight = upHeight;

            top = rect.top - upHeight;
            final RelativeLayout listviewLayout = new RelativeLayout(getActivity());
            listviewLayout.setId(R.id.idea_dialog_out_list_control);

            int listViewHeight_ = upHeight - padding_margin_10 - itemHeight - bmpIcon_on.getHeight();
            RelativeLayout.LayoutParams listParames =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listViewHeight_ + 0);
            listParames.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            listParames.topMargin = listViewMarginTop + 0;
            listviewLayout.addView(ideaListView, listParames);
            bgContextView.addView(listviewLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    listViewHeight_));

            RelativeLayout bottomWrapLayout = new RelativeLayout(getActivity());
            bottomWrapLayout.setId(R.id.idea_dialog_bottom_click_layout_down);
            RelativeLayout.LayoutParams downLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            downLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            downLayoutParams.bottomMargin = bmpIcon_on.getHeight() - 0;
            downLayoutParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            if (isNight) {
                downLayoutParams.rightMargin = Util.dipToPixel(getActivity(), 3) - 0;
            } else {
                downLayoutParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            }

            bottomWrapLayout.addView(bottomClickLayout, downLayoutParams);

            int resId = isNight ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down;
            arrowIcon.setImageResource(resId);
            RelativeLayout.LayoutParams parames_report =
                    new RelativeLayout.LayoutParams(bmpIcon_on.getWidth(), bmpIcon_on.getHeight());
            parames_report.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int left = rect.left + (rect.right - rect.left) / 2 - arrow_on_width / 2 - padding_margin_15;
            int maxLeft = Math.max(Util.dipToPixel(getActivity(), 4), left);
            int minRight = contentW - arrow_on_width - Util.dipToPixel(getActivity(), 4);
            parames_report.leftMargin = Math.min(maxLeft, minRight);
            bottomWrapLayout.addView(arrowIcon, parames_report);

            RelativeLayout.LayoutParams parames_ =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight
                            + getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                            + bmpIcon_on.getHeight() + 0);
            parames_.topMargin = upHeight - parames_.height - padding_margin_10;
            parames_.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            bgContextView.addView(bottomWrapLayout, parames_);

            View upShadowView = new View(getActivity());
            upShadowView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer :
                    R.drawable.idea_day_top_layer);
            RelativeLayout.LayoutParams pmt = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));//上阴影
            pmt.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
            pmt.topMargin = listViewMarginTop;
            pmt.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            pmt.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContextView.addView(upShadowView, pmt);

            RelativeLayout.LayoutParams parames_status =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, statusViewHeight);
            // Centres the status text vertically in the list area above the bottom bar.
            parames_status.topMargin = listViewHeight_ / 2 - parames_status.height / 2 + 0;
            parames_status.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContextView.addView(statusTextView, parames_status);

            int resId2 = isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down;
            bgContextView.setBackgroundResource(resId2);
            RelativeLayout.LayoutParams parames__ =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, upHeight - padding_margin_10);//即包含上下阴影的弹框背景（不带箭头）
            parames__.topMargin = padding_margin_10;
            content.addView(bgContextView, parames__);// anchor down

            pivotY = 1;
        }

        // Read only after one of the two branches has added arrowIcon with its RelativeLayout
        // params. Moving this above the branches would leave it with no params.
        final RelativeLayout.LayoutParams finalParams = (RelativeLayout.LayoutParams) (arrowIcon.getLayoutParams());
        final int finalParamsArrowWidth = arrow_on_width;
        final int finalContentW = contentW;
        final boolean finalAnchorToDown = anchorToDown;

        statusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSizeLevel = 1;

                // Disabled while retrying so repeated taps do not start parallel loads. The
                // loading text shows only when the list is still empty.
                statusTextView.setEnabled(false);
                if (ideaListView.getAdapter().getCount() > 0) {
                    statusTextView.setText("");
                } else {
                    statusTextView.setText(getResources().getString(R.string.idea_loading_tip));
                }
                showIdeaList(ideaListView, statusTextView, fromHighlight, keyId, chapterIndex, authorId, uniqueIds.toString(), finalAnchorToDown, addView);
            }
        });

        // Starts disabled with the loading text when nothing was preloaded. The first page is
        // requested immediately rather than on tap.
        statusTextView.setEnabled(false);
        if (loadCount == 0) {
            statusTextView.setText(getResources().getString(R.string.idea_loading_tip));// 初始状态
        }

        showIdeaList(ideaListView, statusTextView, fromHighlight, keyId, chapterIndex, authorId, uniqueIds.toString(), anchorToDown, addView);

        AbsWindow window = null;
        if (hasIdea) {
            window = new WindowIdea(getActivity().getApplicationContext(), padding_margin_15, top, contentW, windowHeight);
        } else {
            window = new WindowIdea(getActivity().getApplicationContext(), padding_margin_15, top, contentW, windowHeight, false);
        }
        absWindow = window;
        // true only for the popup opened from the page bottom, not from a highlight.
        ideaWindowBottomMode = !fromHighlight;

        ((WindowIdea)window).noPaddingTop = true;
        // The pivot is the arrow's centre as a fraction of the content width, so the open
        // animation grows from the arrow tip. With leftMargin 140, arrow width 30 and contentW
        // 900, pivotX is 155 / 900 ≈ 0.17. pivotY is 0 when the popup opens downward (top edge)
        // and 1 when it opens upward (bottom edge).
        float pivotX = (finalParams.leftMargin + finalParamsArrowWidth / 2) * 1.0f / finalContentW;
        ((WindowIdea)window).setWindowPivotY(pivotY, pivotX);

        ((WindowIdea)window).setBodyView(content);
        window.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowHashCode) {
            }

            // Closing refreshes the page, clears the idea cache for the mode that was shown, and
            // clears absWindow and ideaWindowBottomMode. Other code then sees no popup open.
            @Override
            public void onClosed(int windowHashCode) {
                scheduleRefreshPage();
                if (ideaManager != null)
                    ideaManager.clearCache(!fromHighlight);

                absWindow = null;
                ideaWindowBottomMode = false;
            }
        });

        mControl.show(900000002, window);

        // Loads the next batch when the last visible row is within 3 of the end. totalItemCount
        // includes the footer. With 20 items, rows 0..16 visible give 17 ≥ 17 and trigger a load.
        // Nothing happens while a load is running, when the footer has been removed, or while its
        // root view is hidden.
        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isListLoading) {
                    return;
                }
                if (firstVisibleItem + visibleItemCount < totalItemCount - 3) { // 未到底部
                    return;
                }
                if (ideaListView.getFooterViewsCount() <= 0) { // 无页脚
                    return;
                }
                if (addView.findViewById(R.id.root_view).getVisibility() != View.VISIBLE) {
                    return;
                }
                showIdeaList(ideaListView, statusTextView, fromHighlight, keyId, chapterIndex, authorId, uniqueIds.toString(), finalAnchorToDown, addView);
            }
        };

        ideaListView.setOnScrollListener(onScrollListener);

        // The same entry event is sent in both cases. note_type and the visit event tell a
        // highlight entry ("number") from a page-bottom entry ("bottom").
        if (fromHighlight) {
            // 弹框展示阅读相关
            ArrayMap<String, String> pageParams = new ArrayMap<>();
            pageParams.put("page_type", "reading");
            pageParams.put("page_name", "书籍阅读页");
            pageParams.put("page_key", String.valueOf(book.getBookItem().mBookID));
            pageParams.put("cli_res_type", "entre_note");
            pageParams.put("cli_res_name", "想法入口");
            pageParams.put("note_type", "number");
            BEvent.clickEvent(pageParams,true, null);
            BEvent.event("visitCtt_d");
        } else {
            // 弹框展示阅读相关
            ArrayMap<String, String> pageParams = new ArrayMap<>();
            pageParams.put("page_type", "reading");
            pageParams.put("page_name", "书籍阅读页");
            pageParams.put("page_key", String.valueOf(book.getBookItem().mBookID));
            pageParams.put("cli_res_type", "entre_note");
            pageParams.put("cli_res_name", "想法入口");
            pageParams.put("note_type", "bottom");
            BEvent.clickEvent(pageParams,true, null);
            BEvent.event("visitCtt_b");
        }
    }

    public static boolean sOpenedFlag;
    public static boolean sPendingFlag;


    private void loadAvatar(final ImageView imageView, final String url) {
        imageView.setImageResource(R.drawable.idea_default_avatar);
        final String fileName = PATH.getUsrHeadPicPath(url);
        imageView.setTag(R.id.bitmap_str_key, fileName);
        // No request is made while the account has no avatar, so the default image stays. It also
        // stays on error.
        if (!StringUtil.isEmpty(Account.getInstance().getAvatar())) {
            VolleyLoader.getInstance().get(url, fileName, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The tag is set to the file name before the request. A late response is
                    // ignored unless its cache key still matches the tag, so a reused ImageView
                    // never shows another user's avatar.
                    if (!BitmapHelper.isInvalid(response.mBitmap) && response.mCacheKey.equals(imageView.getTag(R.id.bitmap_str_key))) {
                        imageView.setImageBitmap(response.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
    }

    private void showIdeaDialog(final ArrayList<BaseIdea> ideas, final boolean isMarkLine, String title, int paraIds, int touchOff) {
        int paraId = -1;
        String selectContent;
        String remarkContent;
        boolean isOnlyForSelf;
        boolean isRemarkEmpty;
        if (isMarkLine) {
            // Same touchOff rule as loadIdeaPage: 1 resolves paraIds as a highlight key id,
            // falling back to the first idea's group. -3 uses it as the paragraph id. Otherwise
            // paraId stays -1.
            if (touchOff == 1) {
                BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(paraIds);
                if (bookHighLight != null) {
                    paraId = (int) bookHighLight.getGroupId();
                } else {
                    if (ideas != null && ideas.size() > 0) {
                        paraId = (int) ideas.get(0).getGroupId();
                    }
                }
            } else if (touchOff == -3) {
                paraId = paraIds;
            }

            layoutCore.highlightParagraph(paraId);
            selectContent = layoutCore.getHighlightContent(-1, 0);
            // The layout core's chapter index is converted by adding one before it is passed to
            // the idea manager, as loadIdeaPage also does.
            remarkContent = ideaManager.getIdeaText(layoutCore.getHighlightParagraphChapterIndex() + 1, (double) paraId);
            isRemarkEmpty = TextUtils.isEmpty(remarkContent);
            isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("way", "1");
            BEvent.event("ps_note", params);
        } else {
            selectContent = layoutCore.getPageContent();
            isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("way", "1");
            BEvent.event("bkmu_idea", params);
            remarkContent = "";
            isRemarkEmpty = true;
        }
        Bundle data = null;
        data = IdeaEditDialog.createArgumentsWithHint(selectContent, title, remarkContent, isOnlyForSelf,
                book != null && book.getBookItem() != null ? book.getBookItem().mBookID > 0 : false);

        saveIdeaState(data);
        // Final copies so the save listener sees the values computed at dialog creation.
        final int groupId = paraId;
        final boolean sendOnlyForSelf = isOnlyForSelf;
        final boolean remarkEmpty = isRemarkEmpty;
        ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {
            @Override
            public void onSave(String msg, String selectContent, boolean isOnlyForSelf) {

                saveIdeaText(msg, selectContent, isOnlyForSelf);

                if (isMarkLine) {
                    long keyId = -1;
                    boolean hasNote = false;
                    int theme = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    if (book instanceof AbstractBookReader) {
                        layoutCore.highlightParagraph(groupId);
                        highLight = ((AbstractBookReader) book).createHighLight(null, theme, false);

                        if (highLight != null && highLight.hasRemark) {
                            hasNote = true;
                        }
                        highlightKeyId = keyId = highLight.id;
                        // A key id of -1 means the highlight was not stored as a new row. The
                        // existing row is found by its unique key, built as bookID + "_" + start
                        // position + end position. Its id and remark are then copied over.
                        if (keyId == -1) {
                            final BookHighLight h = DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, book.getBookItem().mBookID + "_"
                                    + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false));
                            if (h != null) {
                                highLight.id = keyId = h.id;
                                if (highLight != null)
                                    highLight.remark = h.remark;
                                DBAdapter.getInstance().updateHighLight(highLight);
                            }
                        }
                    } else {
                        keyId = highlightKeyId = book.getChapterOffset(msg, theme);
                    }
                    dismissHighlightMenu(true);
                    TaskMgr.getInstance().addFeatureTask(16);
                    // The highlight is re-read from the database so its fields match the stored
                    // row. The note is saved only when a highlight key was obtained.
                    if (keyId != -1) {
                        highLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                        if (hasNote && highLight != null) {
                            highLight.remark = "remark";
                        }
                        saveIdeaNote(msg, isOnlyForSelf, selectContent, sendOnlyForSelf, remarkEmpty);
                    }
                } else {
                    // Outside a marked line, an empty message saves nothing.
                    if (TextUtils.isEmpty(msg))
                        return;
                    addIdea(msg, selectContent, isOnlyForSelf);
                }
            }
        }, data);
        ideaDialog.show();
        mControl.dissmiss(900000002);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
        map.put("cli_res_type", "take_note");
        map.put("cli_res_name", "\u5199\u60f3\u6cd5");
        map.put("block_type", "window");
        map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
        BEvent.clickEvent(map, true, null);
    }

    public void showIdeaList(final ListView ideaListView, final TextView ideaAllBtn, final boolean isMarkLine, final int keyId
            , final int paragraphId, final int touchOff, final String key, final boolean isUp, final View footerView) {
        isListLoading = true;
        final IdeaPageLoader pageLoader = new IdeaPageLoader(ideaListView, ideaAllBtn, getResources(), footerView, isMarkLine);
        loadIdeaPage(isMarkLine, keyId, paragraphId, touchOff, key, pageLoader);
        pageLoader.setCallback(new IdeaListCallback() {
            @Override
            public void onDataLoaded(ListView listView, ArrayList<BaseIdea> ideas) {
                resizeIdeaList(listView, isUp);
            }

            @Override
            public void onRetry() {
                // Each load post-increments fontSizeLevel. Stepping it back here makes the retried
                // request send the same value as the one that failed.
                fontSizeLevel--;
                footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                loadIdeaPage(isMarkLine, keyId, paragraphId, touchOff, key, pageLoader);
            }
        });
    }

    private void loadIdeaPage(boolean isMarkLine, final int keyId, int paragraphId, int touchOff, String key, IdeaPageLoader callback) {
        if (isMarkLine) {
            double htParaId = -1;
            BookHighLight bookHighLight = null;
            // touchOff 1 means keyId is a highlight key id, and the paragraph comes from the
            // stored highlight. touchOff -3 means keyId is already the paragraph id. Any other
            // value leaves htParaId at -1.
            if (touchOff == 1) {
                bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                htParaId = bookHighLight.getGroupId();
            }

            if (touchOff == -3) {
                htParaId = keyId;
            }
            // fontSizeLevel is sent and then advanced by one, so the next call asks for the
            // following value.
            ideaManager.fetchHighlightIdeas(paragraphId, htParaId, bookHighLight, fontSizeLevel++, 15, key, callback);
        } else {
            int chapterMinId = layoutCore.getPageMinChapterIndex() + 1;
            int chapterMaxId = layoutCore.getPageMaxChapterIndex() + 1;
            float pageMinPercentInChapter = layoutCore.getPageMinPercentInChapter();
            float pageMaxPercentInChapter = layoutCore.getPageMaxPercentInChapter();

            // When the page spans two chapters, the query stays in the first chapter and runs from
            // the page start to that chapter's end (1.0). Ideas on the later chapter's part of the
            // page are not fetched.
            if (chapterMaxId != chapterMinId) {
                pageMaxPercentInChapter = (float) 1.0;
            }

            ideaManager.fetchPercentIdeas(chapterMinId, pageMinPercentInChapter, pageMaxPercentInChapter, fontSizeLevel++, 3, key, callback);
        }

        // fontSizeLevel starts at 1, so after the first request it is 2 and no event fires. The
        // load event is logged from the second request on.
        if (fontSizeLevel > 2) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
            params.put("page_key", String.valueOf(book.getBookItem().mBookID));
            params.put("cli_res_type", "load");
            params.put("cli_res_name", "\u52a0\u8f7d");
            params.put("block_type", "window");
            params.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
            BEvent.clickEvent(params, true, null);
        }
    }

    private synchronized void resizeIdeaList(ListView ideaListView, boolean isUp) {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int dialogLrMargin = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
        IdeaListAdapter mAdapter = null;
        // Once headers or footers are added, ListView wraps the real adapter in a
        // HeaderViewListAdapter, so both cases are unwrapped.
        if (ideaListView.getAdapter() instanceof IdeaListAdapter) {
            mAdapter = (IdeaListAdapter) ideaListView.getAdapter();
        } else if (ideaListView.getAdapter() instanceof HeaderViewListAdapter) {
            mAdapter = (IdeaListAdapter) ((HeaderViewListAdapter) ideaListView.getAdapter()).getWrappedAdapter();
        }
        // With no ideas the list keeps the 54dp collapsed height, so offset is 0.
        int defaultHeight = Util.dipToPixel(getActivity(), 54);
        int height = defaultHeight;
        if (mAdapter != null && mAdapter.getCount() != 0)
            height = ListHeightUtil.measureListHeight(ideaListView, mAdapter, 3, bookView.getMeasuredWidth() - (dialogLrMargin << 1));

        // The resize only applies while the idea window is showing. Otherwise the measured height
        // is discarded.
        if (mControl.isShowing(900000002)) {
            AbsWindow window = mControl.getWindow(900000002);
            if (window != null && window instanceof WindowIdea) {

                View view = ((WindowIdea) window).getChildAt(0);
                View ideaDialogBgView = view.findViewById(R.id.idea_dialog_bg_context_view);
                View clickLayout = ideaDialogBgView.findViewById(R.id.idea_dialog_out_list_control);
                // extra height the list needs beyond its collapsed size, limited to the space left in the book view
                int offset = (height - defaultHeight);
                // With isUp the window grows downward and its bottom is kept inside the book view.
                // Otherwise it grows upward by lowering topMargin, so offset is capped at
                // topMargin to keep the top from going negative.
                if (isUp) {
                    int bookViewHeight = bookView.getMeasuredHeight();
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) view.getLayoutParams()).height + offset >= bookViewHeight) {
                        offset = bookViewHeight - (((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) view.getLayoutParams()).height);
                    }
                } else {
                    if (offset > ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin) {
                        offset = ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;
                    }
                }

                // Growing upward moves the top edge up by offset. Growing downward keeps the top
                // where it is.
                int t = !isUp ? ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin - offset : ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight() + offset);
                lp.leftMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
                lp.topMargin = t;
                view.setLayoutParams(lp);
                ideaDialogBgView.setLayoutParams(new RelativeLayout.LayoutParams(ideaDialogBgView.getWidth(), ideaDialogBgView.getHeight() + offset));
                if (!isUp && clickLayout != null) {
                    clickLayout.setLayoutParams(new RelativeLayout.LayoutParams(clickLayout.getWidth(), clickLayout.getHeight() + offset));
                }
                ViewGroup.LayoutParams params = ideaListView.getLayoutParams();
                params.height = ideaListView.getHeight() + offset;

                ideaListView.setLayoutParams(params);

                if (isUp) {
                    View clickLayoutUp = ideaDialogBgView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
                    if (ideaDialogBgView != null && clickLayoutUp != null) {
                        View[] viewsHeight = new View[2];
                        viewsHeight[0] = ideaDialogBgView;
                        viewsHeight[1] = clickLayoutUp;

                        int[] fromHeight = new int[2];
                        fromHeight[0] = ideaDialogBgView.getHeight();
                        fromHeight[1] = 0;

                        int[] toHeight = new int[2];
                        toHeight[0] = ideaDialogBgView.getHeight() + offset;
                        toHeight[1] = 0;

                        int[] fromLocationY = new int[2];
                        fromLocationY[0] = 0;
                        fromLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin;

                        int[] toLocationY = new int[2];
                        toLocationY[0] = 0;
                        toLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin + offset;

                        animateIdeaLayout(viewsHeight, fromHeight, toHeight, fromLocationY, toLocationY, 300);
                    }
                } else {
                    View clickLayoutUp = ideaDialogBgView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
                    if (ideaDialogBgView != null && clickLayoutUp != null && clickLayout != null) {
                        View[] viewsHeight = new View[3];
                        viewsHeight[0] = ideaDialogBgView;
                        viewsHeight[1] = clickLayoutUp;
                        viewsHeight[2] = clickLayout;

                        int[] fromHeight = new int[3];
                        fromHeight[0] = ideaDialogBgView.getHeight();
                        fromHeight[1] = 0;
                        fromHeight[2] = clickLayout.getHeight();

                        int[] toHeight = new int[3];
                        toHeight[0] = ideaDialogBgView.getHeight() + offset;
                        toHeight[1] = 0;
                        toHeight[2] = clickLayout.getHeight() + offset;

                        int[] fromLocationY = new int[3];
                        fromLocationY[0] = ((RelativeLayout.LayoutParams) ideaDialogBgView.getLayoutParams()).topMargin + offset + padding;
                        fromLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin;
                        fromLocationY[2] = 0;

                        int[] toLocationY = new int[3];
                        toLocationY[0] = ((RelativeLayout.LayoutParams) ideaDialogBgView.getLayoutParams()).topMargin + padding;
                        toLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin + offset;
                        toLocationY[2] = 0;

                        animateIdeaLayout(viewsHeight, fromHeight, toHeight, fromLocationY, toLocationY, 300);
                    }
                }
            }
        }
    }

    /**
     * Animates each view in the array from its from-values to its to-values over delayTime
     * milliseconds. All four int arrays must be at least as long as views. Index i of each array
     * describes views[i].
     */
    private void animateIdeaLayout(final View[] views, final int[] fromHeight, final int[] toHeight, final int[] fromLocation, final int[] toLocation, int delayTime) {

        if (views == null)
            return;

        // View.setFrame is hidden, so it is called through reflection to relayout each step at once
        final Method setFrameM = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class, int.class);

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                for (int i = 0; i < views.length; i++) {
                    final View view = views[i];
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // A pair with both ends at 0 marks "leave the top margin alone", so the margin
                    // is not reset to 0.
                    if (!(fromLocation[i] == 0 && toLocation[i] == 0)) {
                        float start = (fromLocation[i]);
                        float end = toLocation[i] - start;
                        float dur = end * value;
                        // Rounds away from the start when growing: a positive step with a fraction
                        // gets one added and is then truncated by the int cast. From 100 to 130 at
                        // value 0.51 the step is 15.3, so the margin becomes 116. A shrinking step
                        // is simply truncated: from 130 to 100 at 0.51 gives 114.7, stored as 114.
                        if (dur > 0 && dur % 1 != 0) {
                            dur += 1;
                        }
                        layoutParams.topMargin = (int) (start + dur);
                    }

                    // Same rule for height: both ends 0 means this view's height is not animated.
                    if (!(fromHeight[i] == 0 && toHeight[i] == 0)) {
                        float start = (fromHeight[i]);
                        float end = toHeight[i] - start;
                        float dur = end * value;
                        if (dur > 0 && dur % 1 != 0) {
                            dur += 1;
                        }
                        layoutParams.height = (int) (start + dur);
                    }
                    try {
                        if (setFrameM != null) {
                            // The frame is derived from the updated margin and height, so the view
                            // moves on every animation frame without waiting for a layout pass. If
                            // the method lookup failed, only the layout params change.
                            setFrameM.invoke(view, view.getLeft(), layoutParams.topMargin, view.getRight(), layoutParams.topMargin + layoutParams.height);
                        }
                    } catch (IllegalAccessException e) {
                        LOG.e(e);
                    } catch (InvocationTargetException e) {
                        LOG.e(e);
                    }
                }
            }

        });
        anim.setDuration(delayTime).start();
    }

    /**
     * Returns the list's own adapter, unwrapping a header wrapper. If the list has neither kind, a
     * new adapter not yet attached to the list is returned.
     */
    private IdeaListAdapter getIdeaAdapter(ListView ideaListView, boolean isMarkIdea) {
        IdeaListAdapter adapter = new IdeaListAdapter(null, false, isMarkIdea);
        if (ideaListView.getAdapter() instanceof IdeaListAdapter) {
            adapter = (IdeaListAdapter) ideaListView.getAdapter();
        } else if (ideaListView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (IdeaListAdapter) ((HeaderViewListAdapter) ideaListView.getAdapter()).getWrappedAdapter();
        }
        return adapter;
    }

    private void showFooterLoading(ListView ideaListView, View ideaFooterView) {
        // Only acts when exactly one footer is attached. If the loading image is not an
        // AnimationDrawable, the footer is removed instead of shown.
        if (ideaListView.getFooterViewsCount() == 1) {

            ideaFooterView.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
            ((TextView) ideaFooterView.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.INVISIBLE);
            ImageView imgView = ((ImageView) ideaFooterView.findViewById(R.id.idea_list_view_foot_loading_img));
            imgView.setVisibility(View.VISIBLE);
            Drawable img = imgView.getDrawable();
            if (img != null && img instanceof AnimationDrawable) {
                ((AnimationDrawable) img).start();
            } else {
                ideaListView.removeFooterView(ideaFooterView);
            }
        }
    }

    private void showFooterError(ListView ideaListView, View ideaFooterView, String errMsg) {
        // Without an attached footer, the error message is not shown.
        if (ideaListView.getFooterViewsCount() > 0) {
            ideaFooterView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView tvFailTip = (TextView) ideaFooterView.findViewById(R.id.idea_list_view_foot_fail_txt);
            tvFailTip.setVisibility(View.VISIBLE);
            tvFailTip.setText(errMsg);
        }
    }
	class ExitCancelListener implements APP.OnDialogCancelListener {
		ExitCancelListener() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onCancel(Object o) {
			// Exit handling runs before finish, while the activity is still alive.
			BookBrowserFragment.this.setOpenFailCode(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

    private void bindFooterRetry(ListView listView, final View footer, final IdeaListCallback callback) {

        // Acts only when the list has a footer. The loading image is hidden and the retry text
        // shown in its place.
        if (listView.getFooterViewsCount() > 0) {
            footer.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView retry = (TextView) footer.findViewById(R.id.idea_list_view_foot_fail_txt);
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View view) {
                    if (null != callback) {
                        callback.onRetry();

                    } else {
                        footer.setVisibility(View.GONE);
                    }
                }

            });
        }
    }

    private void clearSelection() {
        // highLight is dropped first, so later actions treat the next selection as new.
        highLight = null;
        dismissHighlightMenu(true);
    }

    private void dismissHighlightMenu(boolean refresh) {
        // The menu is closed, the highlight picture cleared and the layout core leaves highlight
        // mode before any refresh, so the redraw shows no selection.
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (refresh)
            scheduleRefreshPage();
    }

	private void sendFeedback(final int type, String selection) {
		String bookName = book.getBookItem().mName;
		final StringBuffer sb = new StringBuffer();
		// The body is form style with chap always 0. type is the list position chosen in
		// showErrorReportDialog.
		sb.append("time=" + System.currentTimeMillis()).append("&user=" + Account.getInstance().getUserName()).append("&book=" + bookName).append("&bookid=" + book.getBookItem().mBookID).append("&chap=" + 0).append("&type=" + type).append("&message=" + selection);

		HttpChannel ch = new HttpChannel();
		ch.setListener(new HttpChannelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask httpRequestTask, int what, Object obj) {
				switch (what) {
				case 0:
					APP.showToast(R.string.feedback_false);
					break;
				case 5:
					String result = (String) obj;
					// Any reply containing "ok" in any case counts as success. Event 0 shows the
					// failure toast.
					if (result.toLowerCase().indexOf("ok") >= 0) {
						APP.showToast(R.string.feedback_ok);
					} else {
						APP.showToast(R.string.feedback_false);
					}
					break;
				}
			}
		});
		try {
			// Java always supports UTF-8, so the catch is not expected to run in practice.
			ch.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), sb.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.E("ireader2", "findErrHttpChannel getBytes error");
		}
		// The selection is cleared right after posting, without waiting for the reply.
		clearSelection();
	}

    /**
     * 複製劃線內容
     */
    private void copyHighlightText() {
        String copyText;
		// A stored highlight copies its saved summary. Otherwise the live selection is read from
		// the layout core.
		if (highLight != null) {
            copyText = highLight.summary;
        } else {
            copyText = layoutCore.getHighlightContent(-1, 0);
        }
        
        if(ConfigMgr.getInstance().getReadConfig().mLanguage)
        {
        	copyText = core.convertStrFanJian(copyText, 1);  //简转繁   
        }
        
		// Clipboard failures are only logged, and the selection is cleared in every case.
		try {
			ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(copyText);
			APP.showToast(getResources().getString(R.string.content_copy));
		} catch (Throwable e) {
			LOG.e(e);
		}
		clearSelection();
	}

    private void showIdeaEditor() {
        long key;
        if (highLight == null) {
            int mDefaultHighlightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
            // With no stored highlight, one is created at the selection in the saved default
            // color, and its key is kept in highlightKeyId for saveIdeaNote.
            highlightKeyId = book.getChapterOffset(null, mDefaultHighlightColor);
            key = highlightKeyId;
        }  else { 
        	key = highLight.id;
        } 
        TaskMgr.getInstance().addFeatureTask(16);
        // Reloaded from the database so the editor sees the stored remark and privacy.
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(key);
        // This dismisses the menu without clearing highLight, which the save listener still needs.
        dismissHighlightMenu(true);
        if (highLight == null && highlightKeyId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
        } else { 
        	final String summary = highLight.remark; 
        	String selectText = highLight.summary;
        	if(ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(selectText))
        	{
        		selectText = core.convertStrFanJian(selectText, 1);  //简转繁  
        	}
            final boolean isOldNoteEmpty = TextUtils.isEmpty(summary);
            // A new note, or one with no remark yet, uses the configured default privacy.
            // Otherwise the note keeps its own.
            boolean isPrivate = isOldNoteEmpty || highLight == null ? ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself
                    : highLight.isPrivate();

            final boolean hasBookId = !(book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0);
            Bundle data = IdeaEditDialog.createArguments(selectText, summary, isPrivate, hasBookId);
            saveIdeaState(data);
            // The privacy shown when the editor opens, compared on save to tell whether it
            // changed.
            final boolean wasPrivate = isPrivate;
            ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onSave(String remark, String text, boolean isPrivateIdea) {

                    // The note is saved before saveIdeaText, because saveIdeaText sets
                    // isAuthorNote, which picks the event type just below. An empty remark logs
                    // "shuzhai".
                    saveIdeaNote(remark, isPrivateIdea, summary, wasPrivate, isOldNoteEmpty);
                    saveIdeaText(remark, text, isPrivateIdea);

                    ArrayMap<String, String> argsMap = new ArrayMap<>();
                    argsMap.put("bid", getBookIdString());
                    argsMap.put("cid", String.valueOf(getCurrentChapterId()));
                    argsMap.put("type", isAuthorNote ? "shuzhai" : "xiangfa");
                    argsMap.put("scope", isPrivateIdea ? "private" : "all");
                    BEvent.event("cpl_xiangfa", argsMap);
                }
            }, data);
            ideaDialog.show();
        }
    }

	private void saveIdeaText(String summary, String selectText, boolean isPrivateIdea) {
		bookFormatName = selectText;
		ideaSummary = summary;
		isAuthorNote = TextUtils.isEmpty(ideaSummary);
	}

    private void saveIdeaNote(String newRemark, boolean isPrivateIdea, String oldRemark, boolean wasPrivate, boolean isOldNoteEmpty) {
        // Nothing is saved when both remarks are empty, or when a non-empty remark is unchanged
        // and its privacy is unchanged too.
        if (TextUtils.isEmpty(newRemark) && TextUtils.isEmpty(oldRemark)) {
            return ;
        } else if (!TextUtils.isEmpty(newRemark) && newRemark.equals(oldRemark)) {
            if (wasPrivate == isPrivateIdea) {
                return ;
            }
        }
        boolean isNewNoteEmpty = TextUtils.isEmpty(newRemark);
        if (!TextUtils.isEmpty(newRemark)) {
            BEvent.event("ps_note01");
        }
        // When the editor created the highlight, it is reloaded by the key showIdeaEditor stored
        // in highlightKeyId.
        if (highLight == null) {
            highLight = DBAdapter.getInstance().queryHighLightByKeyID(highlightKeyId);
        }

        if (highLight != null && highLight.mIdea != null) {
            highLight.mIdea.noteType = isPrivateIdea ? 1 : 2;
            // The unique key joins the book key with the start and end positions, the same form
            // removeHighlight queues for cloud deletion, so both must stay in step.
            highLight.unique = CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(book.getBookItem()), highLight.positionS, highLight.positionE);
            // A chapterId of 0 marks an idea without a location yet. Chapter ids are 1-based, so
            // index 4 is stored as 5, and the fallback chapter name uses the same number.
            if (highLight.mIdea.chapterId == 0) {
                highLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                highLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                highLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                highLight.mIdea.notesId = highLight.id;
                highLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter),
                        (book.getCurrentChapterIndex() + 1)) : layoutCore.getChapterNameCur();
                ideaManager.addHighlight(highLight);
            }
        }

		book.updateIdea(highLight, newRemark);
        // a new public remark on a note that had none is only added as a highlight
        if ((!wasPrivate && !TextUtils.isEmpty(newRemark) && !isOldNoteEmpty) || !isPrivateIdea) {
            // Clearing the remark restores the plain highlight only when a remark existed, and
            // resets privacy only if the note was public.
            if (TextUtils.isEmpty(newRemark)) {
                if (!isOldNoteEmpty) {
                    ideaManager.restoreHighlight(highLight);
                    if (!wasPrivate) {
                        ideaManager.updateIdeaPrivacy(highLight, false);
                    }
                }
            } else if (!isPrivateIdea) {
                // keepPrivate is true when the note gains its first remark or was private before.
                // Old "", new "x", public before gives syncIdea(h, false); old "a", new "b",
                // public before gives syncIdea(h, true).
                boolean keepPrivate = isOldNoteEmpty && !isNewNoteEmpty || wasPrivate;
                ideaManager.syncIdea(highLight, !keepPrivate);
            } else {
                ideaManager.syncIdea(highLight, isNewNoteEmpty == isOldNoteEmpty);
                if (!isNewNoteEmpty) {
                    ideaManager.updateIdeaPrivacy(highLight, false);
                }
            }
        } else {
            // Reached only for a private idea, unless the note was public before and both the old
            // and new remarks are non-empty.
            ideaManager.addHighlight(highLight);
        }
        clearSelection();
        scheduleRefreshPage();
        mControl.dissmiss(900000002);
        showCircleGuide(isPrivateIdea);
    }

    /**
     *  显示圈子社交guide
     * @param isPrivateIdea 是否是私密想法
     */
    private void showCircleGuide(boolean isPrivateIdea) {
        //指定的想法才能触发 不然可以不操作
        if (!isPrivateIdea) {
            //指定想法满足次数
            int recentNum = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, recentNum + 1);
            //是否显示了菜单
            if (mControl.hasShowMenu()) {
                if (mGuideUI == null)
                    mGuideUI = new GuideUI();
                mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_circel_communication");
            } else {
                if (!GuideUtil.needShowGuide("guide_idea_circel_communication", 1001)) {
                    return;
                }
                showReadMenu();
                getHandler().postDelayed(new Runnable() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void run() {
                        if (mGuideUI == null)
                            mGuideUI = new GuideUI();
                        mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_circel_communication");
                    }
                }, 300L);
            }
        }
    }
    /**
     * 分享
     */
    private void shareNote(String summary, String selectText, int shareType) {
        clearSelection();
        // A net type of -1 is treated as no network, and sharing stops after the toast.
        int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
        if(netType == -1){
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }
        final BookItem bookItem = book.getBookItem();
        MessageReqNote message = new MessageReqNote(getString(R.string.share_note_remark), summary, selectText, ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        message.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        message.mBookName = bookItem.mName;
        message.mAuthor = StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor;
        message.isHideEdit = false;
        message.mIconPath = PATH.getBookCoverPath(bookItem.mFile);
        message.mBookId = getBookIdString();
        message.mChapterId = String.valueOf(getCurrentChapterId());
        message.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.getBookItem().mBookID);
        message.mNoteType = shareType;
        // Analytics failures are ignored, so sharing goes on even if the JSON cannot be built.
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("pos",ShareUtil.getPosReading());
            BEvent.event("share",mJsonObject.toString());
        }catch (Exception e){

        }

        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("id",String.valueOf(bookItem.mBookID));
            // remark is true when the selected text is non-empty.
            mJsonObject.put("remark",!StringUtil.isEmpty(selectText));
            message.add(mJsonObject.toString());
        }catch (Exception e){

        }

        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = getBookName();
        mapData.page_key = pageKey;
        mapData.cli_res_type = "line_share";
        Util.clickEvent(mapData);

        EventMapData mapData2 = new EventMapData();
        mapData2.page_type = "reading";
        mapData2.page_name = getBookName();
        mapData2.page_key = pageKey;
        mapData2.cli_res_type = "line_theme";
        mapData2.cli_res_id = String.valueOf(0);
        mapData2.cli_res_name = "style-0";
        Util.clickEvent(mapData2);

        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, message, new ShareStatus());
    }

    private void addHighlightColor() {
        if (highLight == null) {
            int mDefaultHighlightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
            // This local shadows the field, so highlightKeyId is left as it was. A negative id
            // means the highlight already exists.
            long highlightKeyId = book.getChapterOffset(null, mDefaultHighlightColor);
            TaskMgr.getInstance().addFeatureTask(16);
            if (highlightKeyId < 0) {
                APP.showToast(R.string.add_bookNote_isExist);
            }else{
                ArrayMap<String,String> argsMap = new ArrayMap<>();
                argsMap.put("color", String.valueOf(mDefaultHighlightColor));
                argsMap.put("tg", "pan");
                BEvent.event("ps_color", argsMap);
            }
            clearSelection();
        }
    }

    private void removeHighlight() {
        if (highLight != null) {
			book.addIdea(highLight);
            if (highLight != null) {
                // Cloud deletion is queued only when the book has a non-blank key. The local
                // delete has already happened either way.
                String key = CloudBookUtil.getBookKey(book.getBookItem());
                if (!StringUtil.isBlank(key)) {
                    String unique = CloudBookUtil.joinKey3(key, highLight.positionS, highLight.positionE);
                    ArrayList<String> uniqs = new ArrayList<String>();
                    uniqs.add(unique);
                    CloudSyncManager.getInstance().queueDeletion(2,key,uniqs);
                }
                highLight = null;
            }
        } else {
            book.release();
        }
        clearSelection();
    }

    public String getBookIdString() {
        // A missing book or book item gives "0", "" or 0 instead of throwing.
        if (book == null || book.getBookItem() == null)
            return "0";
        return String.valueOf(book.getBookItem().mBookID);
    }
    public String getBookName() {
        if (book == null || book.getBookItem() == null)
            return "";
        return book.getBookItem().mName;
    }

    public int getBookIdInt() {
        if (book == null || book.getBookItem() == null)
            return 0;
        return book.getBookItem().mBookID;
    }

    private void setDefaultHighlightColor(int newColor) {
        setHighlightColorAndSave(newColor, true);
    }

    private void applyHighlightColor(int newColor, boolean syncFlag) {
        setHighlightColorAndSave(newColor, syncFlag);
    }

    private void setHighlightColorAndSave(int newColor, boolean syncFlag) {
        // The color is stored as the new default before use, so later highlights get it even when
        // syncFlag is false.
        SPHelper.getInstance().setInt("HighlightColor", newColor);

        if (highLighter != null) {
            highLighter.setSelectColor(newColor);
        }
        // An existing highlight is recolored in place. Without one, a new highlight is made at the
        // selection, and a negative id means it already exists.
        if (highLight != null) {
            book.addHighlight(highLight, newColor);
            layoutCore.editHighlightItem(highLight.id, highLight.getType(), highLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.removeHighlight(highLight);
            clearSelection();
        } else {
            long id = book.getChapterOffset(null, newColor);
            if (id < 0)
                APP.showToast(R.string.add_bookNote_isExist);
            clearSelection();
        }

        // syncFlag only controls the analytics event and the feature task, not saving the color.
        if (syncFlag) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("color", String.valueOf(newColor));
            BEvent.event("ps_color", data);
            TaskMgr.getInstance().addFeatureTask(16);
        }

	}

    private void showErrorReportDialog() {
        Map<Integer, String> map = new ArrayMap<Integer, String>();
        map.put(0, APP.getString(R.string.book_error_font));
        map.put(1, APP.getString(R.string.book_error_content));
        map.put(2, APP.getString(R.string.book_error_chapSort));
        map.put(3, APP.getString(R.string.book_error_ad));
        map.put(4, APP.getString(R.string.book_error_contentTitle));
        map.put(5, APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener itemLis = new OnZYItemClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                // The list position 0 to 5 matches the map keys and is sent as the feedback type.
                mListDialogHelper.updateView(position);
                if (highLight != null) {
                    sendFeedback(position, highLight.summary);
                } else {
                    sendFeedback(position, layoutCore.getHighlightContent(-1, 0));
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), itemLis, new DialogInterface.OnDismissListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing also clears the selection, so closing without a choice leaves no
                // selection behind.
                clearSelection();
                hideNavigationBar();
            }
        }).show();
    }
   
    private boolean checkSdcardAndExit() {
		// A missing book always goes through the storage check. Internal books skip it.
		if ((book != null ? !PATH.isInternalBook(book.getBookItem().mFile) : true)  && Util.toastSdcard()) {
			finish();
			// true tells the caller the screen is finishing and it should stop.
			return true;
		}

		return false;
	}
    public static boolean sChecked;
    private boolean mToggled;
    private ConfigChangeObserver ideaEventHandler;
    private boolean mPending;
    private int mCount;
    public boolean visible;
    public String extraInfo;
    private boolean mResumed;
    boolean mChanged = false;

    private boolean isPageAdShowing() {
        // With no ad controller, no page ad counts as showing.
        return adController != null ? adController.isShowing() : false;
    }
    private boolean isPlayerReady;
    public String mLabel;
    private boolean mFlagT;
    private boolean mFlagBh;
    private ReadBottomAdBean mBottomAdBean;

    /**
     * Nothing changes while the menu is shown. FULLSCREEN and FORCE_NOT_FULLSCREEN are opposites,
     * so one is cleared before the other is set.
     */
    private void updateSystemBar() {
        if (mControl.hasShowMenu())
            return;
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mSystemBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    private boolean isImmersive3() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    private void restoreScreenTimeout() {
        scheduleRestReminder();
        // Reading the system screen-off timeout can fail, so any Throwable is logged and the
        // screen-on restore is skipped.
        try {
            txtActivity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
            txtActivity.restScreenOn();
        } catch (Throwable ex) {
            LOG.e(ex);
        }
    }

    /**
     * -------------倒计时-------------
     */
    private void stopRestReminder() {
        cancelRestReminder();
    }

    /**
     * 如果设置休息提醒时间大于0且书籍不在播放状态，则开始计时
     */
    private void scheduleRestReminder() {
        if (isIdeaListShown) {
            return;
        }
        // Pending reminder messages are removed before rescheduling, so at most one reminder is
        // queued. The rest time is in minutes and is computed as a long, e.g. 30 gives 1,800,000
        // ms.
        getHandler().removeMessages(451);
        long restTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // No reminder is scheduled while the idea list is shown, while playback is ready, or when
        // the rest time is 0 or less.
        if (restTime > 0 && !ttsController.isPlayerReady()) {
            getHandler().sendEmptyMessageDelayed(451, restTime * 60 * 1000);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    /**
     * --------------------弹层子控件处理-----------------
     */
    private void dismissReadPopup() {
        // Dismissing drops the popup reference, so it must be created again. pauseReadPopup only
        // hides it and keeps the instance.
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
        chapterPopup = null;
    }

    private void pauseReadPopup() {
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.hide();
        }
    }

    private void dismissAdView() {
        if (adHelper != null) {
            adHelper.release();
        }
        adHelper = null;
    }



    /**
     * ------------------字体提示----------------------
     */
    private void showLostFontsPrompt(final String[] lostFonts) {
        if (lostFonts == null) {
            return;
        }
        // The font prompt is skipped while any ad or chapter popup exists, so only one prompt
        // shows at a time.
        if (adController != null || chapterPopup != null || adHelper != null) {
            // 有其他的弹窗尝试弹出
            return;
        }
        SPHelperTemp spHelperTemp = SPHelperTemp.getInstance();
        // The stored value is the date of the last prompt, so the prompt appears at most once per
        // day. The date is written only when the window is actually shown.
        int lastTime = spHelperTemp.getInt("showLostFonts", 0);
        if (Util.isToday(lastTime))
            return;
        boolean needShow = false;
        // A prompt is needed only if at least one entry is non-empty. An array of only empty names
        // does nothing.
        for (int i = 0; i < lostFonts.length; i++) {
            if (!TextUtils.isEmpty(lostFonts[i])) {
                needShow = true;
                break;
            }
        }
        if (!needShow)
            return;
        // 弹窗时进行设置,每天最多弹出一次
        if (!mControl.hasShowWindow()) {
            SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
            // 显示
            WindowGravity w = new WindowGravity(getActivity().getApplicationContext());
            View v = LayoutInflater.from(getActivity().getApplicationContext())
                    .inflate(R.layout.read_fonts_download, null);
            w.setBodyView(v);
            w.setBodyGravity(Gravity.BOTTOM);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 销毁当前window, 跳转到字体下载
                    mControl.dissmiss(900000004);
                    // The font page opens 300 ms after the window is dismissed, so the dismissal
                    // happens first.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Plugin.startFont(getActivity(), null, 18);
                        }
                    }, 300);
                }
            });
            w.setButtomBackground(R.drawable.bg_bar_buttom);
            mControl.show(900000004, w);
        }
    }



    private void showSearchWindow() {
        if (searcher == null) {
            return;
        }
        final WindowReadSearch wS = new WindowReadSearch(getActivity(), searcher);
        wS.isImmersive = isImmersive3();
        wS.mIsScreenPortrait = txtActivity != null && APP.isScreenPortrait;
        wS.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
                // Read-duration tracking is paused while the search window is open and resumed on
                // any window close.
                taskManager.pause();
            }

            @Override
            public void onClosed(int id) {
                // The searcher is exited and input hidden only when this search window itself
                // closes.
                if (id == wS.getId()) {
                    try {
                        if (searcher != null) {
                            searcher.exit();
                        }

                        wS.hideInput();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                taskManager.start();
            }
        });

        mControl.show(800000000, wS);
        // Bottom padding equal to the navigation bar height is added only in immersive mode.
        wS.setContentPadding(wS.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
        wS.loadSearchRecord();
        wS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The search window is fully torn down before jumping. Then the knowledge float
                // view is hidden, highlighting and the position change run, and the quick search
                // bar is shown.
                wS.hideInput();
                SystemBarUtil.closeNavigationBar(getActivity());
                if (searcher != null) {
                    searcher.exit();
                }
                mControl.dissmiss(wS.getId());
                SearchItem item = (SearchItem) wS.mSearchBaseAdapter.getItem(position);
                if (item != null) {
                    checkUserFee(false);
                    searcher.setSelectPosition(position);
                    layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
                    book.gotoPosition(item.mSearchPositionS);
                    showQuickSearchWindow();
                }
            }
        });
    }

    private void showQuickSearchWindow() {
        final WindowReadQuick wQ = new WindowReadQuick(getActivity().getApplicationContext());
        wQ.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Leaving the quick bar clears the search highlight and refreshes the page.
                if (wQ.getId() == id) {
                    layoutCore.exitSearchHighlight();
                    scheduleRefreshPage();
                }
            }
        });
        wQ.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view is treated as a request to close the quick bar.
                if (null == v) {
                    wQ.close();
                    return;
                }

                int id = v.getId();
                if (R.id.search_quick == id) {
                    wQ.close();
                    showSearchWindow();
                } else if (R.id.search_next == id && searcher != null) {
                    // The chapter-start ad is closed before paging to the next or previous search
                    // hit.
                    closeChapterStartAd();
                    searcher.gotoNextPage();

                } else if (R.id.search_prev == id && searcher != null) {
                    closeChapterStartAd();
                    searcher.gotoPrevPage();
                }
            }
        });
        mControl.show(900000002, wQ);
        // Hiding the navigation bar is posted so it runs after the quick window is shown.
        getHandler().post(new Runnable() {
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside multi-window the chapter popup is only hidden, so it can be laid out again
        // below. In multi-window the chapter popup, or else the ad, is dismissed.
        if (!txtActivity.isInMultiWindow()) {
            pauseReadPopup();
        } else if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        } else if (adController != null && adController.isShowing()) {
            adController.dismiss();
        }

        // Touch and keys stay disabled while the layout settles and are restored 500 ms later.
        disableTouchAndKey();
        getHandler().sendEmptyMessageDelayed(910038, 100);
        getHandler().postDelayed(new Runnable() {
            public void run() {
                setupTouchListener();
            }
        }, 500);

        if (chapterPopup != null) {
            chapterPopup.updateLayout(0);
        }

        if (mHighLightView != null) {
            clearSelection();
        }
        if (readWidget != null) {
            readWidget.onConfigurationChanged(newConfig);
        }

        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavigationBar();
            }
        }, 200);
        if (APP.isInMultiWindowMode && mBookInfoProvider != null) {
            mBookInfoProvider.onConfigChanged(newConfig);
        }
        reloadChapterFeeHtml(-1);
        // The bottom ad is shown only in portrait and only when ad data exists. Otherwise it is
        // hidden.
        if (mBottomAdBean != null && txtActivity != null && txtActivity.isScreenPortrait()) {
            showBottomAd(mBottomAdBean);
        } else {
            hideBottomAd();
        }
        // The superclass is called last, after all popups and widgets have been adjusted.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // On a multi-window switch both the chapter popup and the ad are dismissed rather than
        // hidden.
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
        if (adController != null && adController.isShowing()) {
            adController.dismiss();
        }
        refreshMultiWindowWindows();
        if (readWidget != null) {
            readWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    private void refreshMultiWindowWindows() {
        // Open windows are reset only when one is currently shown.
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isImmersive3());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    //打开赠送页面
    private void openSendGiftPage() {
        Bundle bundle = new Bundle();
        // Without a book item the gift page still opens, but with an empty bundle and no report
        // event.
        if (book != null && book.getBookItem() != null && book.getBookItem() != null) {
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
            bundle.putInt("chapterId", book.getCurrentChapterIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);
            GiftEventReporter.clickStatusBarGiftEvent(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
        if (getActivity() != null) {
            String url = PageRouter.pluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment";
            PageRouter.startPage(true, getActivity(), url, bundle, 8457, true);
        }
    }

    private void openReportPage() {
        String bookName = getBookName();
        String chapterName = getCurrentChapterName();
        String pageContent = layoutCore.getPageContent();
        Map<String, String> param = new HashMap<>();
        param.put("bid", getBookIdString());
        param.put("bname", bookName);
        param.put("btype", "1");
        param.put("cid", String.valueOf(getCurrentChapterId()));
        param.put("cname", chapterName);
        param.put("content", pageContent);
        Bundle mp = new Bundle();
        mp.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        // Report fields are sent as a sorted parameter string in the post data, including the
        // current page text.
        mp.putString("postData", Util.getSortedParamStr(param));
        mp.putBoolean("newActivity", true);
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = getBookName();
        data.page_key = getBookIdString();
        data.cli_res_type = "report";
        data.cli_res_name = "举报";
        data.block_id = "window";
        data.block_pos = "查看更多弹窗";
        Util.clickEvent(data);
        PageRouter.startPage(true, getActivity(), URL.URL_BOOK_REPORT, mp, -1, true);
    }

    private void openOnlineRecommend(boolean forced) {
        try {
            // Reporting the analytics event is best effort. Any failure, including a missing book
            // item, is swallowed so navigation still happens.
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("bid", "" + book.getBookItem().mBookID);
            arrayMap.put("cid", "" + core.getPositionChapIndex(layoutCore.getPosition()));
            BEvent.event("bkov01", arrayMap);
        } catch (Exception e) {
        }

        try {
            String url = URL.appendURLParam(URL.URL_MORE_BOOK_NEW + "&recType=local&bookName=" +
                    URLEncoder.encode(book.getBookItem().mName, "UTF-8"));
            if (chapterRecord != null && chapterRecord.recommendBean != null) {
                ChapterRec.LocalBookRecommendBean bean = chapterRecord.recommendBean;
                List<ChapterRec.LocalBookRecommendBean.BooksBean> booksBeanList = bean.getBooks();
                if (booksBeanList != null && booksBeanList.size() > 0) {
                    int listSize = booksBeanList.size();
                    int interval = bean.getChapterInterval();
                    int tailPages = book.getTotalPages() - 1;
                    // The tail page index is the last page (total pages minus one). The book id is
                    // added only when that page falls on the last slot of an interval. For
                    // example, 12 pages with an interval of 4 gives tailPages 11 and index 2, and
                    // 11 % 4 == 3, so the book at position 2 % listSize is used.
                    int index = tailPages / interval; // 获取排序在哪里
                    if (tailPages % interval == interval - 1) {
                        url = url + "&bookId=" + booksBeanList.get(index % listSize).getId();
                    }
                }
            }
            // The shared navigation URL is cleared first and refilled only while exiting, so a
            // stale URL from an earlier call never survives. isExiting is then reset so the next
            // call starts clean.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (isExiting) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            isExiting = false;

            // Books with no item or an id of 0 open the plain recommendation URL and return here.
            // This happens before the shared URL is cleared again, so on exit it keeps the value
            // set above.
            if (book == null || book.getBookItem() == null || book.getBookItem().mBookID == 0) {
                OnlineNavigator.startOnlineUrlWithRightStr(url, "");
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
            bundle.putInt("chapterId", book.getCurrentChapterIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);
            // Fine books and books with any non-zero over status are both sent as overStatus 1.
            if (book.isFineBook() || book.getBookItem().mBookOverStatus != 0) {
                bundle.putInt("overStatus", 1);
            } else {
                bundle.putInt("overStatus", 0);
            }
            if (getActivity() != null) {
                // Once the chapter-tail page is opened, the shared navigation URL is cleared even
                // while exiting.
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
                String pageUrl = PageRouter.pluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment";
                PageRouter.startPage(true, getActivity(), pageUrl, bundle, -1, true);
            }
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    public void setBatchOrderPending(boolean pending) {
        this.batchOrderPending = pending;
    }

    /**
     * Told by the activity whether the book's pack, fetched before the reader opened, came. A pack
     * that failed counts as a chapter that could not be had, so leaving reports a failed open.
     */
    public void onPackDownloaded(boolean accepted) {
        if (!accepted) {
            setOpenFailCode(9);
        }
    }

    public void showVipBuyDialog(final boolean isSvip, final int buyType, final int buyMask) {
        // Dialog work is posted to the UI thread, so this method may be called from any thread.
        // The activity must be an ActivityBase.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
                ViewGroup contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(contentView);
                TextView tip = (TextView) contentView.findViewById(R.id.alert_vip_buy);
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object object) {
                        switch (which) {
                            // 12 is the cancel button. A cancel click is logged only for the svip
                            // variant.
                            case 12:
                                if (isSvip) {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = mPresenter.getBookName();
                                    data.page_key = mPresenter.getBookId();
                                    data.cli_res_type = "cancel";
                                    data.block_type = "window";
                                    data.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(data);
                                }
                                break;
                            case 11:
                                // Only the bits of buyType that are also set in buyMask go to the
                                // fee page.
                                buyChapters(buyType & buyMask);

                                if (!isSvip) {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = mPresenter.getBookName();
                                    data.page_key = mPresenter.getBookId();
                                    data.cli_res_type = "buy";
                                    data.block_type = "window";
                                    data.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(data);
                                } else {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = mPresenter.getBookName();
                                    data.page_key = mPresenter.getBookId();
                                    data.cli_res_type = "buy";
                                    data.block_type = "window";
                                    data.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(data);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                tip.setText(getString(isSvip ? R.string.super_vip_buy_tip : R.string.vip_buy_tip));

                controller.showDialog(getActivity(), contentView, getString(isSvip ? R.string.super_vip_buy_title : R.string.vip_buy_title), getString(R.string.cancel), getString(R.string.vip_buy_yes), true);
                // The exposure event is sent after showDialog, once for each display, with the
                // block name matching the vip or svip variant.
                if (!isSvip) {
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_name = mPresenter.getBookName();
                    data.page_key = mPresenter.getBookId();
                    data.cli_res_type = "expose";
                    data.block_type = "window";
                    data.block_name = "vip购买书籍弹窗";
                    Util.showEvent(data);
                } else {
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_name = mPresenter.getBookName();
                    data.page_key = mPresenter.getBookId();
                    data.cli_res_type = "expose";
                    data.block_type = "window";
                    data.block_name = "svip购买书籍弹窗";
                    Util.showEvent(data);
                }
            }
        });
    }

    /**
     * 购买章节
     *
     * @param buyType
     */
    public void buyChapters(int buyType) {
        openFeePage(buyType,false);
    }

    public void openFeePage(int buyType,boolean isDownload) {
        // With no network, only a toast is shown. No page opens and no state changes.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        //找出 没购买章节的cid
        int bookId = layoutCore.getBookProperty().getBookId();

        /**
         * 普通书籍
         */
        String feeUrl = "";
        if (!isSpecialBookType()) {
            // Converts the 0-based local chapter of the current position to the index the scan
            // starts from, so the current chapter itself is never checked.
            int chapIndex = core.getPositionChapIndex(layoutCore.getPosition()) + 1;          //本地的ChapIndex是从0开始的
            String chapPath = PATH.getChapDir();
            File f = new File(chapPath);
            // If the chapter directory is missing, the scan could not tell downloaded chapters
            // from missing ones, so the purchase stops here.
            if (!f.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // Walks forward until the first chapter that the layout reports missing and whose file
            // is also absent from the chapter directory. Missing chapters that already have a
            // file, and chapters that are not missing, are skipped. If nothing qualifies, the loop
            // ends at book.getTotalPages().
            while (book.getTotalPages() > chapIndex) {
                String filePath = PATH.getChapPathName(bookId, chapIndex);
                LOG.I("LOG", "bookID:" + bookId + " chapID:" + chapIndex);
                if (layoutCore.isMissingChap(chapIndex)) {
                    File cidfile = new File(filePath);
                    if (cidfile.exists()) {
                        chapIndex++;
                        continue;
                    }
                    break;
                }
                chapIndex++;
            }
            // cid is one past the scan result. For example, if the current chapter is 4, the scan
            // starts at 5; if 5 and 6 are present and 7 is missing with no file, cid is 8. If no
            // chapter qualifies and the total is 20, cid is 21.
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (chapIndex + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + buyType;
        }
        /**
         * 特殊书籍
         */
        else {
            // Special book types skip the scan and send the chapter after the current one
            // directly. Only this branch marks a batch order as pending.
            int chapIndex = book.getCurrentChapterIndex() + 1;
            batchOrderPending = true;
            String pk = "client_bkOrder";
            // A download request is sent with a different pk so the order page can tell it apart
            // from a plain purchase.
            if (isDownload)
                pk = "client_downchapter";
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + chapIndex + "&pk=" + pk + "&pca=ReadMenu&vBuy=" + buyType;
        }
        // The reorder listener is registered before the fee page starts, so callbacks from that
        // page find it in place. The result comes back under request code 4096.
        BookCityWindowManager.getInstance().setReOrderListener(jsBridgeCallback);
        intent.putExtra("feeUrl", feeUrl);
        this.startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "reading");
        params.put("page_key", pageKey);
        params.put("cli_res_type", "buy");
        BEvent.clickEvent(params, true, null);
    }

    private void fetchCloudReadRecord() {
        CloudSyncManager.getInstance().restoreLayout(layoutCore, book.getBookItem().mID, new NoteBookCallback() {

            @Override
            public void onResult(ArrayList list) {

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (highLighter != null && book != null) {
                            highLighter.setBookMarks(book.getBookmarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });

                // The bookmark refresh above is posted whatever the result is. Only a non-empty
                // list replaces the stored record, reopens the prompt and sends message 2006.
                int count = list == null ? 0 : list.size();
                if (layoutCore == null || book == null)
                    return;
                if (count > 0) {
                    mCloudBookInfo = (BookSyncData) list.get(0);
                    isCloudReadPending = false;
                    if (getHandler() != null)
                        getHandler().sendEmptyMessage(2006);
                }
            }

            @Override
            public void onError(int error) {

            }
        });
    } // 云同步阅读进度提示打开中

    private void showCloudProgressDialog() {
        if (layoutCore == null || mCloudBookInfo == null)
            return;
        if (isCloudReadPending)
            return;// 不显示弹框。
        if (this.isSpecialBookType() && !this.immersive) {
            return;
        }
        // The flag is set before the remaining checks. Any later early return still counts as
        // handled, so one fetched record gives at most one chance at the prompt.
        // fetchCloudReadRecord clears the flag again when a new record arrives.
        isCloudReadPending = true;
        if (layoutCore.isTempChapterPosition(mCloudBookInfo.bookId)) {
            return;
        }
        if (StringUtil.isEmpty(mCloudBookInfo.bookId)
                || StringUtil.isEmpty(layoutCore.getPosition())) {
            return;
        }
        // If the cloud position falls on the page already shown, there is nothing to jump to.
        if (layoutCore.isPositionInCurPage(mCloudBookInfo.bookId)) {
            return;
        }
        // The bookId field holds a reading position here. The prompt goes on only when
        // comparePosition reports the local position as before the cloud one. Equal or later
        // positions return.
        if (core.comparePosition(layoutCore.getPosition(), mCloudBookInfo.bookId) >= 0) {
            return;
        }
        // The prompt is kept back while TTS is playing or the activity is finishing.
        if ((ttsController != null && ttsController.getStatus() == TTSStatus.Play) || isFinishing()) {
            return;
        }
        View contentParentView = (View) contentFrame.getParent();
        View decorView = getActivity().getWindow().getDecorView();
        int decorViewChildCount = 1;
        if (decorView != null) {
            if (decorView instanceof ViewGroup)
                decorViewChildCount = ((ViewGroup) decorView).getChildCount();
        }
        int contentParentViewChildCount = 1;
        if (contentParentView != null) {
            if (contentParentView instanceof ViewGroup)
                contentParentViewChildCount = ((ViewGroup) contentParentView).getChildCount();
        }
        if (contentParentViewChildCount > 1
                || (mControl != null && mControl.hasShowWindow())) {//判断是否显示别的dialog
            return;
        }
        if (mCloudBookInfo == null)
            return;
        int style;
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
            style = R.string.cloud_load_book_sys_night;
        else
            style = R.string.cloud_load_book_sys;

        String dateStr = Util.compareToday(mCloudBookInfo.readTime,
                System.currentTimeMillis()) ? getString(R.string.today) : Util
                .getyyyy_MM_dd(mCloudBookInfo.readTime);

        if (StringUtil.isEmpty(mCloudBookInfo.bookId)) {
            return;
        }

        isSyncDialogShown = true;
        String title = layoutCore.getChapterNameByPosition(mCloudBookInfo.bookId);
        LOG.I("LOG", "rsp.mReadpostion:" + mCloudBookInfo.bookId + " chapName:" + title);
        if (StringUtil.isEmpty(title)) {
            title = APP.getString(R.string.chap_name_none);
        }
        Spanned message = Html.fromHtml(String.format(getString(style),
                dateStr, Util.getHH_mm(mCloudBookInfo.readTime),
                StringUtil.isEmpty(mCloudBookInfo.bookAuthor) ? getString(R.string.device_none) : mCloudBookInfo.bookAuthor,
                title));

        txtActivity.getAlertDialogController().setListenerResult(
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object param1) {
                        // Event 1 returns at once, so the selection, menu and stored record stay
                        // as they are. Event 11 jumps to the cloud position. Every other event, 11
                        // included, falls through to the cleanup below.
                        switch (eventId) {

                            case 1:
                                return;

                            case 11:
                                if (layoutCore != null && mCloudBookInfo != null)
                                    layoutCore.onGotoPosition(mCloudBookInfo.bookId);
                                break;
                            default:
                        }
                        clearSelection();
                        if (mControl != null) {
                            mControl.dissmiss(900000003);
                        }
                        // Clearing the record makes the early check at the top return, so the same
                        // record is not offered again.
                        mCloudBookInfo = null;
                    }
                });
        ViewGroup view = DefaultView.getDefaultContent("", new SpannableStringBuilder(message));
        txtActivity.getAlertDialogController().showDialog(
                getActivity(),
                view,
                APP.getString(R.string.syc_read_progress), false, false);
    }

    private void hideMenu(int menuId) {
        // The menu is dismissed first, and then the back-press handler is notified.
        mControl.dissmiss(menuId);
        if (mBackPressHandler != null)
            mBackPressHandler.handle();
    }

    private void showGuide(String key) {
        // The guide shows only when GuideUtil reports that "guideOld19" still needs showing. The
        // key argument is not used.
        if (!GuideUtil.needShowGuide("guideOld19", 1001))
            return;

        if (mGuideUI == null)
            mGuideUI = new GuideUI();

        mGuideUI.postShow(getActivity(), contentFrame, "guideOld19");
    }

    private boolean confirmExitIfCached() {
        String key;
        BookItem item = null;
        if (book != null) {
            item = book.getBookItem();
        }
        if (item == null) {
            // Without a book item, the fragment's hash code stands in as the download key and "0"
            // as the book id.
            key = String.valueOf(this.hashCode());
        } else {
            key = item.mFile;
        }
        String bookId = item == null ? "0" : "" + item.mBookID;
        final String chapPackKey = SerializedEpubHelper.getChapPackTaskKey1(bookId);
        boolean needAlertDialog;
        // Special book types track their pending work in the read-order task list. Other books use
        // the ebk download manager under the file key.
        if (this.isSpecialBookType()) {
            needAlertDialog = ReadOrderManager.getInstance().hasTask(chapPackKey);
        } else {
            needAlertDialog = EbkDownloadManager.getInstance().isDownloading(key);
        }

        if (needAlertDialog) {

            final String cacheKey = key;
            APP.showDialog(getString(R.string.exit_reading),
                    APP.getString(R.string.chap_download_cache_tip),
                    R.array.chap_cache_download, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventId, Object params) {
                            switch (eventId) {
                                case 1: {

                                }
                                break;
                                // 12 cancels the running task before exiting. 1 leaves reading
                                // open and the download going.
                                case 12: {
                                    if (isSpecialBookType()) {
                                        ReadOrderManager.getInstance().cancelTask(chapPackKey);
                                    } else {
                                        EbkDownloadManager.getInstance().cancelDownload(cacheKey);
                                    }
                                    exitReader();
                                }
                                break;
                                default:
                            }
                        }
                    }, null);
            // true means a confirmation dialog is showing, so the caller should not exit yet.
            return true;
        }
        return false;
    }
    private boolean immersiveSwitch;

    /**
     * 创建并加入承载网页的弹窗，先隐藏，加载完成后由动画回调显示
     */
    public void showCommonWindow(String url) {
        commonWindow = new CommonWindow(getActivity());
        // The window is created hidden. The animation listener shows it once the page has loaded.
        commonWindow.setSize(3);
        commonWindow.setAnimationListener(bookCityCallback);
        commonWindow.setIClickCloseIconListener(new CloseIconListener() {
            @Override
            public void onCloseClick() {
                // The close icon removes the window from slot 4, the same slot it is added to
                // below.
                BookCityWindowManager.getInstance().removeWindow(4, commonWindow);
            }
        });
        mWebWindow = commonWindow.getWebView();
        mWebWindow.setmIWbViewProgListener(webTitleCallback);
        mWebWindow.loadUrl(url);
        BookCityWindowManager.getInstance().setStringListener(jsInvokeCallback);
        // The window covers the whole content area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        commonWindow.setVisibility(View.GONE);
        getActivity().addContentView(commonWindow, params);
        BookCityWindowManager.getInstance().addWindow(4, commonWindow);
    }

    private void removeCommonWindow() {
        if (commonWindow != null) {
            // The window is detached only if it is still attached to a parent. Clearing the string
            // listener stops web-page calls from reaching a removed window.
            ViewGroup parent = (ViewGroup) commonWindow.getParent();
            if (parent != null) {
                parent.removeView(commonWindow);
            }
        }
        commonWindow = null;
        mWebWindow = null;
        BookCityWindowManager.getInstance().setStringListener(null);
    }

    class CancelListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object taskKey) {
            // taskKey is the task key string passed when the progress dialog was shown. Cancelling
            // also stops auto-scroll and tells the layout that the chapter download did not
            // finish.
            ChapDownloadManager.getInstance().removeTask((String) taskKey);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    private void openBbsFromMenu() {
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // 设置上报参数
                ArrayMap<String, String> properties = new ArrayMap<String, String>();
                properties.put("pos",
                        String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                properties.put("bid",
                        String.valueOf(book.getBookItem().mBookID));
                properties.put("cid",
                        String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", properties);

                // May be -1 when no chapter item is current. The reported cid above comes from the
                // chapter index plus one instead.
                int cid = BookBrowserFragment.this.getCurrentChapterId();
                String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID
                        + "&cid=" + cid
                        + "&pk=client_readMenu";
                OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * Returns the 1-based chapter id, or -1 when the current catalog item is not a ChapterItem.
     * instanceof already rejects null.
     */
    public int getCurrentChapterId() {
        Object ci = layoutCore.getCatalogItemCur();
        if (ci != null && ci instanceof ChapterItem) {
            ChapterItem chapterItem = (ChapterItem) ci;
            return (chapterItem.getId() + 1);
        }
        return -1;
    }

    /**
     * Returns an empty string instead of null when there is no current ChapterItem.
     */
    public String getCurrentChapterName() {
        Object ci = layoutCore.getCatalogItemCur();
        if (ci != null && ci instanceof ChapterItem) {
            ChapterItem chapterItem = (ChapterItem) ci;
            return (chapterItem.getName());
        }
        return "";
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int idx1, float s1, int idx2, float s2) {

        int count = 0;
        float s3 = s2;
        try {
            // Compares raw indices; the +1 below turns the 0-based idx1 into the 1-based id the
            // idea manager is called with.
            if (idx1 != idx2) {// 如果是不同章节，则获取到章节尾部
                s3 = 1;
            }
            count = ideaManager.countPercentIdeas(idx1 + 1, s1, s3);
        } catch (Exception e) {
            LOG.e(e);
        }
        return String.valueOf(count);
    }

    //书籍同源推荐
    private boolean shouldShowBookRelationTip() {
        // The tip is shown only while mNeedRefresh is true and the per-pageKey counter is below 3
        // (0, 1 or 2). The counter is not incremented here.
        return mNeedRefresh && TmpBookPrefs.getInstance().getInt("bookRelation" + pageKey, 0) < 3;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The flag is true exactly when the device is in landscape.
        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", isPortrait);
        super.startActivityForResult(intent, requestCode);
        // Only the for-result launch stops the read-duration task.
        taskManager.stop(false);
    }

    @Override
    public void startActivity(Intent intent) {
        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", isPortrait);
        super.startActivity(intent);
    }

    public void showAutoScrollTip() {
        // Throws NumberFormatException if the version string is not numeric.
        int requireShowNum = Integer.parseInt(Device.APP_UPDATE_VERSION);
        // A missing counter defaults to the current version number. The toast shows while the
        // counter is in [version, version+3), which is three times at most: for version 100,
        // counts 100, 101 and 102 show the tip and 103 stops. A stored value below the version
        // never shows it.
        int oldNum = SPHelperTemp.getInstance().getInt("AutoScrollNum", requireShowNum);
        if (oldNum >= requireShowNum) {
            if (oldNum < requireShowNum + 3) {
                ++oldNum;
                SPHelperTemp.getInstance().setInt("AutoScrollNum", oldNum);
                APP.showToast(R.string.tip_auto_scroll);
            }
        }
    }

    public void fixStatusBarForApi18() {
        // Runs only on API 18, and only when the read config hides the system bar.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                txtActivity.showSystemStatusBar();
            }
        }
    }

    private boolean isSpecialBookType() {
        if (book != null && book.getBookItem() != null
                && book.getBookItem().mType == 24) {
            return true;
        }
        return false;
    }

    /**
     * dict2 takes precedence. The older dict plugin is created only when dict2 is not installed,
     * so mPluginHelper stays null in that case, and nothing is initialised when neither is
     * installed.
     */
    private void initDictPlugin() {
        dictPlugin = (Dict2Plugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2PluginInstalled()) {
            dictPlugin.initDict();
        } else {
            mPluginHelper = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (isDictPluginInstalled()) {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }
        }
    }

    /**
     * Installed means the plugin object exists, plugin.meta is present in its directory, and
     * isInstall(0, false) agrees.
     */
    private boolean isDictPluginInstalled() {
        return mPluginHelper != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && mPluginHelper.isInstall(0, false);
    }

    private boolean isDict2PluginInstalled() {
        return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dictPlugin.isInstall(0, false);
    }


    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapterIndex) {
        // When isDictAvailable is false, only the current chapter can get a fee page.
        if (!isDictAvailable && book.getCurrentChapterIndex() != chapterIndex) {
            return null;
        }
        if (!isSpecialBookType()) {
            return null;
        }
        if (book.isFineBook()) {
            return null;
        }
        // The cast assumes that every book of type 24 is a SerializedEpubBook; any other class
        // would throw ClassCastException here.
        if (!((SerializedEpubBook) book).isChapterMissing(chapterIndex)) {
            return null;
        }
        if (FeeManager.isAutoOrderBook(book.getBookItem().mBookID)) {
            return null;
        }
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }
        return mPresenter.loadChapterHtml(String.valueOf(book.getBookItem().mBookID),
                chapterIndex, book.getCurrentChapterIndex());
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip) {
        LOG.D("onLoadPagePatchHtml",
                "chapterIndex: " + chapterIndex + ", pageIndex; " + pageIndex + ", isChapterLastPage; " + isChapterLastPage + ", isNextFlip; " + isNextFlip);
        if (mPresenter != null && isNextFlip) {
            mPresenter.loadDriftBottlePage(this, pageKey, chapterIndex, pageIndex, isChapterLastPage, null);
        }
        if (mChapSerialBook != null) {
            chapterStartAdShown = mChapSerialBook.hasTempChapter(chapterIndex, pageIndex);
        }
        // In free mode a token expiry of -1 for the chapter means no patch page is produced.
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            if (layoutCore.getTokenExpireTime(chapterIndex) == -1) {
                return null;
            }
        }
        // No ads are loaded or inserted while auto-scrolling or when canUseTts reports true.
        if (!layoutCore.mIsAutoScrolling && !FreeChargeManager.getInstance().canUseTts(ttsController, layoutCore)) {
            JNIHtmlItem item = null;
            //广告
            if (mPresenter != null) {
                // Ad calls take the normalized chapter index, while layout-core calls keep the raw
                // one.
                int ndx = book.normalizeChapterIndex(chapterIndex);
                //检测是否要执行广告加载操作
                if (AdUtil.isLoadAdInsert(bottomAdView2, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName(), isReadingBlocked())) {
                    AdUtil.loadAd(bottomAdView2, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName());
                }
                if (AdUtil.isLoadAdInsertParagraphs(mTopAdView, ndx, pageIndex, getBookIdString(), getBookName(), isReadingBlocked())) {
                    AdUtil.loadAd(mTopAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName());
                }
                if (AdUtil.isLoadAdInsertParagraphs(mBottomAdView, ndx, pageIndex, getBookIdString(), getBookName(), isReadingBlocked())) {
                    AdUtil.loadAd(mBottomAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName());
                }
                if (AdUtil.isLoadAdInsertParagraphs(bannerAdView, ndx, pageIndex, getBookIdString(), getBookName(), isReadingBlocked())) {
                    AdUtil.loadAd(bannerAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName());
                }
                //检测并获取插屏广告页
                if (AdUtil.isShowAdInsert(bottomAdView2, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), isReadingBlocked())) {
                    item = AdUtil.getAdInsertHtml(bottomAdView2);
                }

                AdUtil.notifyCurrentIndex(mTopAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString());
                AdUtil.notifyCurrentIndex(mBottomAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString());
                AdUtil.notifyCurrentIndex(bannerAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString());

                //加载章末广告
                if (!isReadingBlocked()) {
                    if (AdUtil.isLoadAdFooter(footerAdView, ndx, pageIndex, getBookIdString(), getBookName(), isReadingBlocked())) {
                        AdUtil.loadAd(footerAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName());
                    }
                }
            }
            // Returning an interstitial page clears the "PAGES" rect so it is re-measured.
            if (item != null) {
                mAdRectMap.remove("PAGES");
            }
            return item;
        }
        return null;
    }

    /**
     * ad_text类的html插入
     * pageRect     整页的范围
     * visibleRect  可见内容的范围
     * pos 2 顶部段落广告，3 底部段落广告，4 章末广告
     */
    @Override
    public JNIHtmlItem onLoadPageAdHtml(int chapterIndex, int pageIndex, RectF pageRect, RectF visibleRect, int pos, boolean updateRect) {
        LOG.D("onLoadPageAdHtml", "chapterIndex: " + chapterIndex + ", pageIndex; " + pageIndex + ", pos; " + pos + ", insertedAd; " + updateRect);
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            if (layoutCore.getTokenExpireTime(chapterIndex) == -1) {
                return null;
            }
        }
        // A fresh load first drops the key stored for this chapter/page, so a page that gets no ad
        // this time keeps no key.
        if (!updateRect) {
            mAdHtmlKeys.remove(getChapterPageKey(chapterIndex, pageIndex));
        }
        if (!layoutCore.mIsAutoScrolling && !FreeChargeManager.getInstance().canUseTts(ttsController, layoutCore)) {
            JNIHtmlItem item = null;
            String key = null;

            // Calls with updateRect set never build an item, so they always return null.
            if (mPresenter != null && !updateRect) {
                if (pos == 2) {
                    int ndx = book.normalizeChapterIndex(chapterIndex);
                    if (AdUtil.isShowAdInsertParagraph(mBottomAdView, ndx, pageIndex, getBookId2(), getBookName(), book.getCurrentChapterIndex(), pos, isReadingBlocked())) {
                        item = AdUtil.getAdInsertHtmlParagraphs(mBottomAdView, ndx, pageIndex);
                        if (item != null) {
                            key = "INSERTCONTENT_TOP";
                        }
                    }
                } else if (pos == 3) {
                    int ndx = book.normalizeChapterIndex(chapterIndex);
                    if (AdUtil.isShowAdInsertParagraph(bannerAdView, ndx, pageIndex, getBookId2(), getBookName(), book.getCurrentChapterIndex(), pos, isReadingBlocked())) {
                        item = AdUtil.getAdInsertHtmlParagraphs(bannerAdView, ndx, pageIndex);
                        if (item != null) {
                            key = "INSERTCONTENT_BOTTOM";
                        }
                    }
                } else if (pos == 4 && !isReadingBlocked()) { // 章末广告
                    int ndx = book.normalizeChapterIndex(chapterIndex);
                    if (AdUtil.isShowAdFooter(footerAdView, ndx, getBookIdString(), isReadingBlocked())) {
                        String html = AdUtil.getAdFooterHtml(footerAdView, ndx);

                        if (!TextUtils.isEmpty(html)) {
                            try {
                                item = new JNIHtmlItem();
                                item.htmlPath = "";
                                // getBytes with a charset name declares
                                // UnsupportedEncodingException. On any failure the item is null
                                // and no key is recorded.
                                item.htmlData = html.getBytes("utf-8");
                            } catch (Exception e) {
                                LOG.E("log", e.getMessage());
                                item = null;
                            }
                        }
                        if (item != null) {
                            key = "READ_CPT_END";
                        }
                    }
                } else {
                    // The paragraph ad needs more than 22% of the page to be free. Page 1000 and
                    // visible 700 give r=0.3, which qualifies; visible 800 gives 0.2, which does
                    // not.
                    float delta = pageRect.height() - visibleRect.height();
                    float r = delta / pageRect.height();
                    if (r > 0.22f) {
                        int ndx = book.normalizeChapterIndex(chapterIndex);
                        if (AdUtil.isShowAdInsertParagraph(mTopAdView, ndx, pageIndex, getBookId2(), getBookName(), book.getCurrentChapterIndex(), pos, isReadingBlocked())) {
                            item = AdUtil.getAdInsertHtmlParagraphs(mTopAdView, ndx, pageIndex);
                            if (item != null) {
                                key = "READ_CPT_TEXT";
                            }
                        }
                    }
                }
            }

            // Records which ad occupies this chapter/page and clears that key's rect so it is
            // measured again.
            if (!updateRect && !TextUtils.isEmpty(key)) {
                mAdHtmlKeys.put(getChapterPageKey(chapterIndex, pageIndex), key);
                mAdRectMap.remove(key);
            }

            return item;
        }
        return null;
    }


    /**
     * 重新加载章节收费页
     */
    public void reloadChapterFeeHtml(final int chapterIdx) {
        if (book.isFineBook()) {
            return;
        }
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                int[] chapterPos = null;
                if (chapterIdx == -1) {
                    chapterPos = new int[]{book.getCurrentChapterIndex()};
                } else if (chapterIdx == -2) {

                } else {
                    chapterPos = new int[]{chapterIdx - 1};
                }

                if (layoutCore.reloadFeeHtml(chapterPos)) {
                    layoutCore.onRefreshPage(true);
                }
                checkToShowChapterStartAd(false, false);
            }
        });
    }

    @Override
    public boolean onBackPress() {
        handleBackExit();
        return true;
    }

    /**
     * The exit page is offered only in portrait, for a book that is not new, and when the stored
     * fee-dialog time falls on a different day; otherwise the screen just finishes.
     */
    private void handleBackExit() {
        if (txtActivity != null && txtActivity.isScreenPortrait()
                && book != null && !book.isNewBook() && canShowSavePrompt()) {
            loadExitPage();
        } else {
            finish();
        }
    }

    private boolean canShowSavePrompt() {
        return mPresenter != null && mPresenter.isDifferentDay(SPHelperTemp.getInstance().getLong(mPresenter.getCheckFeeDialogTimeKey()
                , 0));
    }

    /**
     * Missing secondary or extra cover text triggers a fee check. A live cached bitmap opens the
     * dialog directly; otherwise a progress dialog is shown and loadImageAndShow is called
     * with the cached text.
     */
    private void loadExitPage() {
        if (mCoverInfo == null || TextUtils.isEmpty(mCoverInfo.secondary)
                || TextUtils.isEmpty(mCoverInfo.extra)) {
            APP.showProgressDialog("加载中...");
            mPresenter.checkUserFee(false);
        } else if (mCoverBitmap != null && !mCoverBitmap.isRecycled()) {
            showChapterEndDialog(mCoverInfo.primary, mCoverBitmap, mCoverInfo.extra);
        } else {
            APP.showProgressDialog("加载中...");
            loadImageAndShow(mCoverInfo.primary, mCoverInfo.secondary, mCoverInfo.extra);
        }
    }


    public boolean isReadingBlocked() {
        return book != null && book.isFineBook();
    }

    /**
     * File flags are read at call time, so a before and an after call show how a rename changed
     * them. Paths are written only in the before entry. U+FF1B, a fullwidth semicolon, separates
     * the two files.
     */
    private String buildRenameLog(String pathSrc, String pathDst, boolean before) {
        StringBuilder sb = new StringBuilder();
        sb.append(before ? "Rename Before, " : "Rename After, ");
        File fileZero = new File(pathSrc);

        sb.append("fileZero=");
        if (before) {
            sb.append(pathSrc);
        }
        sb.append(", ");
        sb.append("isHidden=").append(fileZero.isHidden());
        sb.append(", ");
        sb.append("exists=").append(fileZero.exists());
        sb.append(", ");
        sb.append("canRead=").append(fileZero.canRead());
        sb.append(", ");
        sb.append("canWrite=").append(fileZero.canWrite());
        sb.append(" ");
        sb.append("\uFF1B");
        sb.append(" ");
        File fileNew = new File(pathDst);

        sb.append("fileNew=");
        if (before) {
            sb.append(pathDst);
        }
        sb.append(", ");
        sb.append("isHidden=").append(fileNew.isHidden());
        sb.append(", ");
        sb.append("exists=").append(fileNew.exists());
        sb.append(", ");
        sb.append("canRead=").append(fileNew.canRead());
        sb.append(", ");
        sb.append("canWrite=").append(fileNew.canWrite());
        return sb.toString();
    }

    private void onChapterDownloadFinished(final int ndx, int x, boolean success) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    /** The catalogue of a serial book is rebuilt only once the book is open in the core. */
    private boolean needRefreshCatalog() {
        return layoutCore != null && layoutCore.isBookOpened();
    }

    /** The isExiting flag that the opening arguments carry; it is cleared once a book opens. */
    public boolean isExiting() {
        return isExiting;
    }

    /** The book counts as ready once the core has opened it. */
    public boolean isBookReady() {
        return needRefreshCatalog();
    }

    /** Opens the comments of the current chapter, as a chapter page's comment link asks. */
    private void openChapterComment() {
        String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID + "&cid=" + getCurrentChapterId();
        OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);
    }

    /** The chapter's DRM token came while the book was opening: the book is opened again. */
    private void reopenChapter(int bookId, int chapterId, boolean tokenLoaded) {
        drmTokenLoaded = tokenLoaded;
        getHandler().sendEmptyMessage(410);
    }

    /** The chapter's DRM token came while reading: the reader goes to that (1-based) chapter. */
    private void jumpToChapter(int chapterId) {
        layoutCore.onGotoChap(chapterId - 1);
    }

    /** Tells the reader why the chapter's DRM token could not be had. */
    private void showDrmError(int code, String msg) {
        drmErrorRemark = "drmError,code=" + code;
        APP.showToast(TextUtils.isEmpty(msg) ? getString(R.string.chapter_page_load_error) : msg);
    }

    /** The word the core selected for the dictionary gets the highlight menu with its dictionary part. */
    private void showDictBubble(int type) {
        if (clipRect == null) {
            return;
        }
        TwoPointF points = new TwoPointF();
        points.mPoint1 = new PointF(clipRect.left, clipRect.top);
        points.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
        showHighlightMenu(points, false, true);
    }

    /** New posts in this book's circle since it was last opened, as the server last counted them. */
    private int getUnreadCount() {
        if (book == null || book.getBookItem() == null) {
            return 0;
        }
        return SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
    }

    public void hideNavigationBar() {
        // The navigation bar stays open while any of these four windows is showing.
        if (mControl.isShowing(900000001) || mControl.isShowing(900000000)
                || mControl.isShowing(800000000) || mControl.isShowing(900000004)) {
            return;
        } else {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }
    private boolean isReadStarted;
    private boolean singleButtonMode;
    private boolean deleteDialogShowing = false;

    private void showDrmErrorDialog(final DrmResultInfo drmInfo) {
        APP.hideProgressDialog();

        // For auto-order books no dialog is shown. A chapter fee request is sent, and the observer
        // decides what happens next. The early return skips all dialog setup below.
        if (isSpecialBookType() && FeeManager.isAutoOrderBook(drmInfo.bookId)) {
            Observer2 mObserver = new Observer2() {
                @Override
                public void update(Observable2 observable, boolean status, Object data) {
                    APP.hideProgressDialog();
                    if (status) {
                        // If the book is not opening, it is already on screen, so only the status
                        // is refreshed. If it is opening without a book item, the remark is
                        // recorded, the download is reported as failed and the fee page is
                        // reloaded. Otherwise the chapter is loaded again through DRM.
                        if (!isBookOpening) {
                            refreshReadView();
                        } else if (book == null || book.getBookItem() == null) {
                            drmErrorRemark = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            onChapterDownloadFinished(drmInfo.bookId, drmInfo.chapterId, false);
                            reloadChapterFeeHtml(drmInfo.chapterId);
                        } else {
                            onJNIEventDRMTokenInner(book.getBookItem().mBookID, drmInfo.chapterId, true);
                        }
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }

            };

            OpenBookUploader.getInstance().appendLog("chapFee," + "handleDrmErrorNeedBuy,isAutoOrder," + "bookId=" + drmInfo.bookId + ",chapter=" + drmInfo.chapterId);
            OrderDispatcher.getInstance().requestChapFee(drmInfo.bookId, drmInfo.chapterId, mObserver, false);
            return;
        }

        String msg = "";
        // A null or empty server message falls back to the generic DRM failure text.
        if (StringUtil.isEmptyNull(drmInfo.msg)) {
            msg = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        } else {
            msg = drmInfo.msg;
        }

        ActivityBase activity = (ActivityBase) getActivity();

        AlertDialogController alert = activity.getAlertDialogController();
        alert.setListenerResult( new IDefaultFooterListener() {
            @Override
            public void onEvent(int msgWhat, Object obj) {
                // Event 13 depends on mStatus. For statuses other than 1, 3 and 4 it restarts
                // reading in place. Statuses 1, 3 and 4 fall to the VIP branch below.
                if (msgWhat == 13 && 1 != drmInfo.mStatus && 4 != drmInfo.mStatus && 3 != drmInfo.mStatus) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookIdString());
                    map.put("page_name", getBookName());
                    map.put("cli_res_type", "read");
                    map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                    map.put("cli_res_name", "drm\u5f39\u7a97");
                    BEvent.clickEvent(map, true, null);

                    if (isSpecialBookType()) {
                        // A null position leaves the stored last-read position unchanged before
                        // the screen is refreshed.
                        String position = core.createPosition(0, 0, false);
                        if (position != null) {
                            book.setLastReadPosition(position);
                        }
                        refreshReadView();
                    } else if (book.getBookType() == 5) {
                        txtActivity.reopenBook(book.getBookItem().mBookID, bookPath2);
                    }

                } else if (msgWhat == 13) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookIdString());
                    map.put("page_name", getBookName());
                    map.put("cli_res_type", "buy_vip");
                    map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                    map.put("cli_res_name", "drm\u5f39\u7a97");
                    BEvent.clickEvent(map, true, null);


                    // The pending chapter is saved before leaving for the web page so that
                    // resumeDrm can reload it on return.
                    mNeedRestoreView = true;
                    if (isSpecialBookType()) {
                        mPendingChapter = drmInfo.chapterId;
                    }

                    // Status 4 opens the SVIP page. Every other status reaching here opens the VIP
                    // page, each with its own pk parameter.
                    String url = drmInfo.mStatus == 4
                            ? Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.SVIP_URL), "pk=svip&pca=reading")
                            : Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.VIP_URL), "pk=CLI_my_vip&pca=reading");

                    OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);

                } else if (msgWhat == 11 && !singleButtonMode) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookIdString());
                    map.put("page_name", getBookName());
                    map.put("cli_res_type", "buy");
                    map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                    map.put("cli_res_name", "drm\u5f39\u7a97");
                    BEvent.clickEvent(map, true, null);

                    // When Device.getNetType() returns -1, fail code 10 is recorded and purchase
                    // stops. The fragment finishes unless a special-type book is still opening.
                    if (Device.getNetType() == -1) {
                        setOpenFailCode(10);
                        if (!isSpecialBookType() || !isBookOpening) {
                            finish();
                        }
                        return;
                    }
                    isSearchActive = true;
                    if (isSpecialBookType()) {
                        mPendingChapter = drmInfo.chapterId;
                        // Cancelling the order progress closes the reader only once the book has
                        // finished opening.
                        APP.showProgressDialog(APP.getString(R.string.loading_order), new OrderDispatcher.CancelListener() {
                            @Override
                            public void onCancel(Object tag) {
                                super.onCancel(tag);
                                if (!isBookOpening) {
                                    finish();
                                }
                            }
                        }, null);

                        OpenBookUploader.getInstance().appendLog("chapFee," + "handleDrmErrorNeedBuy,showDialog," + "bookId=" + drmInfo.bookId + ",chapter=" + drmInfo.chapterId);
                        OrderDispatcher.getInstance().requestChapFee(drmInfo.bookId, drmInfo.chapterId, null, false);
                    } else {
                        // isColorPanelOpen is set even when there is no book item and the branch
                        // returns early.
                        isColorPanelOpen = true;
                        if (book == null || book.getBookItem() == null) {
                            return;
                        }
                        String url = "iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
                        linkHandler.handleUrl(getActivity(), book, url);
                    }

                } else {
                    if (msgWhat == 11 && singleButtonMode) {
                        Map<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookIdString());
                        map.put("page_name", getBookName());
                        map.put("cli_res_type", "know");
                        map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                        map.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(map, true, null);
                    } else {
                        Map<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookIdString());
                        map.put("page_name", getBookName());
                        map.put("cli_res_type", "cancel");
                        map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                        map.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(map, true, null);
                    }

                    // This is cancel or the single-button acknowledge. The fragment finishes
                    // unless a special-type book is still opening, TTS is stopped with the fee
                    // reason, and the chapter UI is refreshed when the menu is visible.
                    if (!isSpecialBookType() || !isBookOpening) {
                        finish();
                    }
                    if (null != ttsController) {
                        ttsController.stop(BID.TTSStopBy.fee, true);
                    }
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                }

            }
        });

        String btnLeft = getString(R.string.btn_cancel);
        String btnMiddle = getString(R.string.drm_error_dialog_positive);
        String btnRight = "";
        // singleButtonMode is reset on every call and set only for mStatus 3. The footer listener
        // reads the field when the button is clicked, not when it is built, so event 11 is logged
        // as "know" and closes instead of starting a purchase.
        singleButtonMode = false;
        if (1 == drmInfo.mStatus) {
            btnRight = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmInfo.mStatus) {
            btnRight = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmInfo.mStatus) {
            btnLeft = "";
            btnMiddle = getString(R.string.drm_error_dialog_single_btn);
            singleButtonMode = true;
            btnRight = "";
        } else {
            // Only reached for statuses other than 1, 3 and 4. The right button appears only when
            // the book is not opening and is not a magazine, and this requires book and its item
            // to be non-null.
            if (!isBookOpening) {
                if (book.getBookItem().isMagazine()) {
                    btnRight = "";
                } else {
                    btnRight = getString(R.string.drm_error_dialog_free_read);
                }
            } else {
                btnRight = "";
            }
        }

        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", getBookIdString());
        map.put("page_name", getBookName());
        map.put("cli_res_type", "expose");
        map.put("cli_res_id", String.valueOf(drmInfo.msgType));
        map.put("cli_res_name", "drm\u5f39\u7a97");
        // The exposure event is sent once per call, before the dialog is shown.
        BEvent.showEvent(map,true,null);

        alert.showDialog(activity, msg, getString(R.string.ask_tital), btnLeft, btnRight, btnMiddle, true, false);

    }

    private void resumeDrm() {
        // Special-type books still opening reload the pending chapter through DRM, with a fresh
        // log. Already-open ones report success at the pending chapter. All other types post
        // message 410.
        if (isSpecialBookType()) {
            if (!isBookOpening) {
                onBookOpenSuccess(mPendingChapter);
            } else {
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee," + "resumeDrm," + "bookId=" + getBookIdInt() + ",chapter=" + mPendingChapter);
                onJNIEventDRMTokenInner(getBookIdInt(), mPendingChapter, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Returns an empty list rather than null when no top view exists.
     */
    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) views.add(readMenuBar.getTopView());
        return views;
    }

    /**
     * Unlike getTopViews, this returns null instead of an empty list when no window has a bottom
     * view.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) views.add(readMenuBar.getBottomView());
        if (fontWindow != null && fontWindow.getBottomView() != null) views.add(fontWindow.getBottomView());
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) views.add(autoScrollWindow.getBottomView());
        if (leftWindow != null && leftWindow.getBottomView() != null) views.add(leftWindow.getBottomView());
        if (customBackgroundWindow != null && customBackgroundWindow.getBottomView() != null)
            views.add(customBackgroundWindow.getBottomView());
        if (absWindow2 != null && absWindow2.getBottomView() != null) views.add(absWindow2.getBottomView());
        if (mWindow != null && mWindow.getBottomView() != null) views.add(mWindow.getBottomView());
        if (views.size() > 0) {
            return views;
        }
        return null;
    }

    /**
     * The gap between the window bottom and the bottom view's bottom is measured once and kept in
     * currentTheme. Later calls move the view to restore that gap. For example, a window bottom of
     * 1920 and a view bottom of 1800 give a gap of 120. If the window bottom later becomes 1600,
     * the target is 1480 and the view moves by -320. A measured gap of 0 is measured again on each
     * call.
     */
    public void adjustBottomView(View target) {
        if (target != null && target.findViewById(android.R.id.content) != null && absWindow != null && absWindow.getBottomView() != null
                && ideaWindowBottomMode) {
            if (currentTheme == 0) {
                currentTheme = absWindow.getBottom() - absWindow.getBottomView().getBottom();
            }
            int oldHeight = absWindow.getBottomView().getBottom();
            int toBottom = absWindow.getBottom() - currentTheme;
            absWindow.getBottomView().offsetTopAndBottom(toBottom - oldHeight);
        }

    }

    /**
     * Book info is written only when a book item exists, and the bundle is otherwise left
     * untouched.
     */
    private void saveIdeaState(Bundle bundle) {
        if (book != null && book.getBookItem() != null) {
            IdeaEditDialog.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
    }

    /**
     * 章节内容缺失 弹出删除选项
     */
    public void showDeleteContentDialog() {
        if (deleteDialogShowing) return;

        // The dialog appears only when the per-book flag is true. A missing key counts as false.
        boolean show = TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIdInt(), false);
        if (!show) return;

        // Only SerializedEpubBook instances that are not fine books, hosted in an ActivityBase,
        // get this dialog.
        if (getActivity() == null || !(getActivity() instanceof ActivityBase) || !(book instanceof SerializedEpubBook) || book.isFineBook()) {
            return;
        }

        deleteDialogShowing = true;

        AlertDialogController alert = ((ActivityBase) getActivity()).getAlertDialogController();
        ViewGroup deleteCheck = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(deleteCheck);
        ((TextView) deleteCheck.findViewById(R.id.delete_content_show)).setText(R.string.read_chap_error_delete_content);
        final CheckBox deleteSourceCheckBox = (CheckBox) deleteCheck.findViewById(R.id.delete_source_checkbox);
        // Both click paths log "unshow" only when the box goes from unchecked to checked. Here
        // isChecked already holds the new state.
        deleteSourceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteSourceCheckBox.isChecked()) {
                    logCloseEvent("unshow");
                }
            }
        });
        deleteCheck.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box itself, so the old state is tested before flipping
                // it.
                if (!deleteSourceCheckBox.isChecked()) {
                    logCloseEvent("unshow");
                }
                deleteSourceCheckBox.setChecked(!deleteSourceCheckBox.isChecked());
            }
        });
        alert.setListenerResult( new IDefaultFooterListener() {
            @Override
            public void onEvent(int msgWhat, Object obj) {
                // Event 1 is ignored: the preference is kept and nothing is logged.
                if (msgWhat == 1) {
                    return;
                }
                // On confirm, the reader closes, the book's .zycp files are deleted, the flag is
                // cleared so the dialog never returns for this book, and "confirm" is logged.
                if (msgWhat == 11) {
                    finish();
                    File file = new File(PATH.getSerializedEpubBookDir(getBookIdInt()));
                    if (file.isDirectory()) {
                        File[] files = file.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                // Only non-empty names ending in .zycp are selected for deletion.
                                if (!TextUtils.isEmpty(filename) && filename.endsWith(".zycp")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        for (File f : files) {
                            f.delete();
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIdInt());
                    logCloseEvent("confirm");
                } else {
                    // On cancel, the flag is cleared only when the don't-show box is checked.
                    if (deleteSourceCheckBox.isChecked()) {
                        TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIdInt());
                    }
                    logCloseEvent("cancel");
                }

            }
        });
        alert.showDialogSingle(getActivity(), deleteCheck, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false,
                true);
    }

    /**
     * No event is sent when there is no book item to name it.
     */
    private void logCloseEvent(String clickType) {
        if (book == null || book.getBookItem() == null){
            return;
        }
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", book.getBookItem().mName);
        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
        map.put("cli_res_type", clickType);
        BEvent.clickEvent(map, true, null);
    }


    /**
     * The caller's array is stored itself, not copied, so later writes by the caller show through.
     */
    public void setPageMargins(int[] pageMargins) {
        this.pageMargins = pageMargins;
    }

    public void resetPosition() {
        if (book != null) book.setReadOffset(0f, 0f);
    }

    /**
     * Books with no item, fine books, books with mBookOverStatus 1 or with id 0 count as invalid.
     */
    private boolean isInvalidBook() {
        return book == null || book.getBookItem() == null || book.isFineBook() || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0;
    }

    private String fallbackBookId;
    private boolean hasAudioInfo;
    private boolean audioInfoLoaded;
    private boolean audioCheckPosted;

    private boolean mIsChapPageAdvInserted = false;

    private boolean shouldShowAudioLayout2;

    private String mCurrentPageKey;

    class CallbackParams {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";

        CallbackParams() {
        }
    }

    /**
     * The token is fetched on the calling thread and returned at once. drmErrorRemark is only
     * updated later, when the posted runnable runs on the UI thread.
     */
    @Override
    public byte[] loadToken(int i, int i1) {
        final StringBuilder builder = new StringBuilder();
        byte[] result = DrmTokenTask.getDrmToken(i, i1, builder);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drmErrorRemark = builder.toString();
            }
        });
       return result;
    }

    /**
     * Null when no catalogue panel exists, and that null is passed on to the pack download.
     */
    public ChapPackDownloadTask.DownloadProgressListener getReadInfo() {
        if (mBookInfoProvider != null) {
            return mBookInfoProvider.getDownloadListener();
        }
        return null;
    }

    public Observer2 getPageInfo() {
        if (mBookInfoProvider != null) {
            return mBookInfoProvider.getPackAcceptListener();
        }
        return null;
    }

    /**
     * 收到整本章节包的计费信息
     *
     * @param msg
     */
    private void onChapPackFeeResult(Message msg) {
        if (!isSpecialBookType() || msg.obj == null || !(msg.obj instanceof ChapPackFeeInfo)) return;
        ChapPackFeeInfo chapPackFeeInfo = (ChapPackFeeInfo) msg.obj;
        // A start past the end means the order failed. The fee page is reopened only when the
        // catalog is non-empty and startIndex falls inside it.
        if (chapPackFeeInfo.startIndex > chapPackFeeInfo.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int catalogCount = layoutCore.getCatalogCount();
            if (catalogCount > 0 && chapPackFeeInfo.startIndex <= catalogCount) {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                openFeePage(0, true);
                return;
            }
            return;
        }
        // 区间内没有缺失的章节时为 true
        boolean allDownloaded = false;
        // An empty assetInfo, or any parse error swallowed below, leaves allDownloaded false, so
        // the pack download is posted.
        if (!StringUtil.isEmpty(chapPackFeeInfo.assetInfo)) {
            try {
                boolean missing = false;
                String[] packs = chapPackFeeInfo.assetInfo.split(",");
                int size = packs.length;
                for (int i = 0; i < size; i++) {
                    String[] startAndEndIndex = packs[i].split("-");
                    // Entries that do not split into exactly two numbers are ignored rather than
                    // treated as missing.
                    if (startAndEndIndex.length == 2) {
                        int endIndex = Integer.parseInt(startAndEndIndex[1].trim());
                        // Only ranges that reach startIndex matter. The range start is clamped up
                        // to startIndex, so chapters before the request are never checked.
                        if (endIndex >= chapPackFeeInfo.startIndex) {
                            int startIndex = Integer.parseInt(startAndEndIndex[0].trim());
                            if (startIndex <= endIndex) {
                                if (startIndex <= chapPackFeeInfo.startIndex) {
                                    startIndex = chapPackFeeInfo.startIndex;
                                }
                                for (; startIndex <= endIndex; startIndex++) {
                                    // Ranges in assetInfo are 1-based and the book's chapter index
                                    // is 0-based, hence the minus one. With assetInfo "1-3,5-8"
                                    // and startIndex 6, the range 1-3 is skipped and chapters 6 to
                                    // 8 are checked as indexes 5 to 7.
                                    if (((SerializedEpubBook) book).isChapterMissing(startIndex - 1)) {
                                        missing = true;
                                        break;
                                    }
                                }
                            }

                            if (missing) {
                                break;
                            }

                        }
                    }
                }
                allDownloaded = !missing;
            } catch (Exception e) {
            }
        }

        if (!allDownloaded) {
            OrderDispatcher.getInstance().postChapPackDownloadByIdPath(1, "", chapPackFeeInfo,
                    getPageInfo(), getReadInfo());
        } else {
            if (mControl != null && mControl.isShowing(900000008)) {
                mControl.dissmiss(900000008);
            }
            openFeePage(0, true);
        }
    }

    private void downloadChapterPack() {
        if (!isSpecialBookType() || !batchOrderPending || book == null) return;
        String chapPackTaskKey1 = SerializedEpubHelper.getChapPackTaskKey1(getBookIdString());
        // Either task key already queued means a pack download for this book is in flight, so no
        // duplicate is posted.
        if (ReadOrderManager.getInstance().getTask(chapPackTaskKey1) != null) {
            return;
        }
        String chapPackTaskKey2 = SerializedEpubHelper.getChapPackTaskKey2(getBookIdString());
        if (ReadOrderManager.getInstance().getTask(chapPackTaskKey2) != null) {
            return;
        }
        // Scans forward from the current chapter to the first missing one. If none is missing,
        // start ends at getTotalPages().
        int start = book.getCurrentChapterIndex();
        for (; start < book.getTotalPages(); start++) {
            if (((SerializedEpubBook) book).isChapterMissing(start)) {
                break;
            }
        }
        // Converts the 0-based index to the 1-based startIndex of the fee info. Current chapter 4
        // with chapter 6 missing gives startIndex 7.
        start = start + 1;
        ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
        chapPackFeeInfo.bookId = getBookIdInt();
        chapPackFeeInfo.bookName = getBookName();
        chapPackFeeInfo.startIndex = start;
        String url = URL.URL_EBK3_KEY_DOWNLOAD + getBookIdString();
        url = URL.appendURLParam(url);
        OrderDispatcher.getInstance().postChapPackDownloadByIdPath(1, url, chapPackFeeInfo,
                getPageInfo(), getReadInfo());
    }

    private void insertChapPageAd() {
        LOG.D("chapad2", "insertChapPageAdv mIsChapPageAdvInserted: " + mIsChapPageAdvInserted);
        if (mIsChapPageAdvInserted || book == null || book.getBookItem() == null) {
            LOG.D("chapad2", "insertChapPageAdv not valid, so return");
            return;
        }
        // Set before loading, so chapter page ads are loaded at most once per fragment, even if
        // loading later fails.
        mIsChapPageAdvInserted = true;
        ChapterAdvLoader advLoader = new ChapterAdvLoader(layoutCore, book.getBookItem().mBookID);
        advLoader.loadChapterAdv();
    }

    private void reportChapAdShow(String s) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + book + " adId: " + s);
        if (book == null || book.getBookItem() == null) {
            return;
        }
        String bid = "" + book.getBookItem().mBookID;
        String name = book.getBookItem().mName;
        Map<String, String> clickProperties = new ArrayMap<>();
        clickProperties.put("page_type", "reading");
        clickProperties.put("page_name", name);
        clickProperties.put("page_key", bid);
        clickProperties.put("cli_res_type", "show");
        clickProperties.put("block_type", "ad");
        clickProperties.put("block_id", s);
        BEvent.showEvent(clickProperties, true, null);
        LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bid + " bookName: " + name + " adId: " + s);
    }

    /**
     * True only when the book's own id is "0" and fallbackBookId is also "0". A null fallback
     * makes this false.
     */
    public boolean isBookIdEmpty() {
        return "0".equals(getBookId2());
    }

    public String getBookId2() {
        String bookId = getBookIdString();
        // "0" stands for no id here, so fallbackBookId is used instead. It may be null.
        if ("0".equals(bookId)) {
            return fallbackBookId;
        }
        return bookId;
    }

    public void playChapterAudio(final AudioBookBean audio, boolean animate) {
        // Marked loaded even for empty or invalid data, so refreshAudioLayout will not request the
        // audio info again.
        if (!audioInfoLoaded) {
            audioInfoLoaded = true;
        }
        if (audio == null || TextUtils.isEmpty(audio.bookId)
                || Integer.valueOf(audio.bookId) <= 0 || StringUtil.isBlank(audio.bookName)) {
            hideAudioLayout();
            this.hasAudioInfo = false;
            return;
        }
        // When no layout exists yet, hasAudioInfo keeps its previous value.
        if (audioLayout == null) return;
        this.hasAudioInfo = true;
        audioLayout.setData(audio);
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "plugin://pluginwebdiff_bookstore/ClubDetailFragment?id=" + audio.bookId + "&name=" + audio.bookName + "&reqType=26&tryPlay=" + audio.isAutoPlay();
                PageRouter.startPage(getActivity(), url, null, -1, true);
                mPresenter.trackListenBookClick(getBookId2(), getBookName(), audio.bookId, audio.bookName, "bk");
            }
        });

        audioLayout.setOnPlayBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audio.isCurrentlyPlaying()) {
                    audioLayout.pausePlayback();
                    mPresenter.trackListenBookClick(getBookId2(), getBookName(), audio.bookId, audio.bookName, "pause");
                } else {
                    mPresenter.trackListenBookClick(getBookId2(), getBookName(), audio.bookId, audio.bookName, "play");
                    // A net type of -1 is treated as offline. Otherwise a paused session is
                    // resumed, and a fresh play starts only if resuming fails.
                    if (Device.getNetType() == -1) {
                        APP.showToast(R.string.tip_net_error);
                    } else if (!audioLayout.tryPlay(mPresenter)) {
                        mPresenter.playChapterAudio(audio, true);
                    }
                }
            }
        });

        if (canShowAudio()) {
            showAudioLayout(animate);
            mPresenter.trackListenBookExpose(getBookId2(), getBookName(), audio.bookId);
        }
    }

    private void createAudioLayout() {
        audioLayout = new BookBrowserAudioLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.rightMargin = lp.leftMargin = Util.dipToPixel2(20);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Provisional margin; showAudioLayout replaces it with one based on the book view's
        // height.
        lp.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.22F);
        audioLayout.setLayoutParams(lp);
        ((ViewGroup) rootView).addView(audioLayout);
        // Starts INVISIBLE rather than VISIBLE, so the first showAudioLayout call takes the
        // fade-in path.
        audioLayout.setVisibility(View.INVISIBLE);
    }

    private void showAudioLayout(boolean animate) {
        if (null == audioLayout || null == audioLayout.getParent()) {
            createAudioLayout();
        }
        // Places the layout 22% of the book view's height above its bottom, plus any gap below the
        // book view, rounded to nearest. Height 2000 with a 100px gap gives 540.
        int margin = (int) (bookView.getHeight() * 0.22F + rootView.getBottom() - bookView.getBottom() + 0.5F);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
        if (lp.bottomMargin != margin) {
            lp.bottomMargin = margin;
            audioLayout.setLayoutParams(lp);
        }
        if (audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setAlpha(1);
            return;
        }
        if (!animate) {
            audioLayout.setAlpha(1);
            audioLayout.setVisibility(View.VISIBLE);
            return;
        }

        // The animator is built once and reused for every fade-in.
        if (null == mAnimator) {
            mAnimator = ValueAnimator.ofFloat(0, 1);
            mAnimator.setDuration(300);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Leaving the first page mid-fade hides the entry instead of finishing the
                    // fade.
                    if (!isAtBookStart()) {
                        // 已离开书首页时隐藏入口
                        hideAudioLayout();
                        return;
                    }
                    float value = (float) animation.getAnimatedValue();
                    audioLayout.setAlpha(value);
                }
            });

            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    audioLayout.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        // A fade already running is not restarted by repeated calls.
        if (!mAnimator.isRunning()) {
            audioLayout.setAlpha(0);
            audioLayout.setVisibility(View.VISIBLE);
            mAnimator.start();
        }
    }

    private void hideAudioLayout() {
        if (null != mAnimator && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        // The play animation is stopped only for a visible layout. A layout still INVISIBLE from
        // creation is left untouched.
        if (null != audioLayout && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.stopWaveAnimation();
            audioLayout.setVisibility(View.GONE);
        }
    }

    private void refreshAudioLayout(boolean animate) {
        // Audio entries are considered only for books with mResourceType 0 and an attached view.
        if (getView() == null || book == null
                || book.getBookItem() == null || book.getBookItem().mResourceType != 0) {
            return;
        }
        if (canShowAudio()) {
            String bookId = getBookId2();
            // Without a usable id, neither showing, hiding nor loading takes place.
            if ("0".equals(bookId)) return;
            if (audioInfoLoaded) {
                if (hasAudioInfo) {
                    showAudioLayout(animate);
                } else {
                    hideAudioLayout();
                }
            } else {
                mPresenter.loadChapterAudio(bookId, animate);
            }
        } else {
            hideAudioLayout();
        }
    }

    private boolean canShowAudio() {
        return isAtBookStart()
                && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private boolean isAtBookStart() {
        // All three must hold: chapter and page index at most 0, and no earlier page, so a page
        // before chapter 0 does not count.
        return layoutCore.getChapIndexCur() <= 0
                && layoutCore.getPageIndexCur() <= 0
                && !layoutCore.hasPrevPage();
    }

    private boolean isBookReadable() {
        return layoutCore != null
                && layoutCore.isBookOpened()
                && (mGuideUI == null || !mGuideUI.isShowing())
                && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private boolean isGuideShowing() {
        return mGuideUI != null && mGuideUI.isShowing();
    }

    private boolean isPageAdAllowed() {
        return layoutCore != null
                && layoutCore.isBookOpened()
                && !layoutCore.mIsAutoScrolling
                && !layoutCore.isHtmlFeePageCur()
                && !FreeChargeManager.getInstance().isLayoutAllowed(ttsController, layoutCore);
    }

    private boolean isFreeChapterLocked() {
        return FreeControl.getInstance().isCurrentFreeMode()
                && layoutCore.getTokenExpireTime(layoutCore.getChapIndexCur()) == -1;
    }

    private void postCheckShowAudio() {
        LOG.D("READING_postCheckShowAudio", "postCheckShowAudio");
        // audioCheckPosted keeps repeated calls from stacking delayed checks. It is cleared inside
        // the runnable, so at most one check is pending.
        if (!audioCheckPosted && rootView != null && (isBookReadable() || isPageAdAllowed() || chapterEndAdView != null)) {
            audioCheckPosted = true;
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Readability is checked again after the 200 ms delay, since the state may
                    // have changed meanwhile.
                    if (isBookReadable()) {
                        refreshAudioLayout(true);
                    }

                    checkToShowChapterStartAd(false, false);
                    audioCheckPosted = false;

                    if (chapterEndAdView != null) {
                        updateChapterEndAd();
                    }
                }
            }, 200);
        }
    }

    private void updateChapterEndAd() {
        // The chapter end ad counts as shown only on a non-patch page whose last ad type is 4.
        boolean on = !layoutCore.isPatchPageCur() && layoutCore.getLashAdTypeCur() == 4;
        AdUtil.isChapterEndShown(chapterEndAdView,on,book.normalizeChapterIndex(layoutCore.getChapIndexCur()));
    }

    public void refreshReadView() {
        bookView.requestLayout();
        scheduleRefreshPage();
    }

    public void reloadChapter(final Runnable action) {
        // The current chapter's fee page is reloaded, while the patch reload and refresh are
        // posted to the main handler.
        reloadChapterFeeHtml(-1);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment has no activity. Any exception is swallowed, so action
                // may never be posted.
                if (getActivity() == null) return;
                try {
                    layoutCore.reloadChapterPatchItem(false);
                    refreshReadView();
                    postDelayedRefresh(action);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 获取当前页的Tag值；
     */
    public String getChapterPageTag() {
        if (layoutCore != null) {
            if (layoutCore.isPatchPageCur()) {
                return "PAGES";
            }
            // Keys take the form "chapter#subpage", for example "3#2". Patch pages all share the
            // "PAGES" tag and never reach this lookup.
            String key = getChapterPageKey(layoutCore.getChapIndexCur(),layoutCore.getChapSubPageIndexCur());
            String tag = mAdHtmlKeys.get(key);
            if (!TextUtils.isEmpty(tag)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * 保存当前页的Tag值；
     */
    public void saveChapterPageTag() {
        mCurrentPageKey = getChapterPageTag();
    }

    public String getSavedChapterPageTag() {
        return mCurrentPageKey;
    }

    /**
     * 记录广告图片的位置
     * @param rect 广告图片的位置
     */
    @Override
    public void setActiveAdImageRect(RectF rect) {
        LOG.E("activeAdImageRect: ","activeAdImageRect");
        if (rect != null) {
            // Copied so later changes to the caller's RectF do not alter the stored position.
            mActiveAdRect = new RectF(rect);
        } else {
            mActiveAdRect = null;
        }
    }

    @Override
    public void onImageRectChanged(RectF rect) {
        setActiveAdImageRect(rect);
    }

    public String getChapterPageKey(int chapIndex, int subPageIndex) {
        return chapIndex +"#"+ subPageIndex;
    }

    /**
     * 获取广告图片的位置信息，首次取值时把位置记到已保存的页面Tag下
     */
    public RectF takeActiveAdImageRect() {
        // Only the first rect recorded under a saved tag is kept. The pending rect is cleared on
        // every call, so a rect set before the tag was saved is dropped.
        if (mActiveAdRect != null && !TextUtils.isEmpty(mCurrentPageKey) && mAdRectMap.get(mCurrentPageKey) == null) {
            mAdRectMap.put(mCurrentPageKey,mActiveAdRect);
        }
        mActiveAdRect = null;
        // Returns the rect stored for the saved tag, possibly from an earlier call, or null when
        // none was recorded.
        return mAdRectMap.get(mCurrentPageKey);
    }

    public boolean isFreeAdMode() {
        // Requires the resolved id to differ from "0". A null id passes.
        return FreeControl.getInstance().isFreeModeAndShowAd() && !"0".equals(getBookId2());
    }

    public TtsController getTtsManager() {
        return ttsController;
    }

    /** The exit-page cover could not be had: the progress dialog closes and the reader finishes. */
    public void onUserFeeCheckFailed() {
        APP.cancelProgressDialog();
        finish();
    }

    public void loadImageAndShow(final String adId, String imgUrl ,final  String adTitle) {

        ZyImageLoader.getInstance().get(imgUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bmp, String url, boolean isImmediate) {
                // The progress dialog is closed on both paths. A load error, or a null or recycled
                // bitmap, closes the fragment.
                APP.cancelProgressDialog();
                if (bmp != null && !bmp.isRecycled()) {
                    showChapterEndDialog(adId, bmp, adTitle);
                } else {
                    finish();
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable drawable) {
                APP.cancelProgressDialog();
                finish();
            }
        }, 0, 0);
    }

    public void setCoverInfo(TripleTextBean info) {
        // Stored even when null. The bitmap arrives asynchronously, so mCoverBitmap may lag
        // behind, and a failed load keeps the previous one.
        this.mCoverInfo = info;
        if (info != null && !TextUtils.isEmpty(info.secondary)) {
            ZyImageLoader.getInstance().get(info.secondary, new ZyImageLoaderListener() {
                @Override
                public void onResponse(Bitmap bmp, String url, boolean isImmediate) {

                    mCoverBitmap = bmp;
                }

                @Override
                public void onError(Exception e, String url, Drawable drawable) {

                }
            }, 0, 0);
        }
    }

    private boolean mFlagged;

    public boolean mActive;

    public static boolean sMarked;


    public RecommendCardManager getChapterRec() {
        return chapRecommend;
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public void onNightChanged() {

    }


    /**
     * Saves the current time under the presenter's check-fee dialog key before building the
     * dialog. The cover and the read-now button share one listener. One exposure event is sent on
     * each call, after show().
     */
    private void showChapterEndDialog(String blockId, Bitmap bitmap, String target) {
        SPHelperTemp.getInstance().setLong(mPresenter.getCheckFeeDialogTimeKey(), System.currentTimeMillis());

        ReadPageExitDialogLayout layout = new ReadPageExitDialogLayout(getActivity());
        layout.cover.setImageBmp(bitmap);
        View.OnClickListener listener = new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                if (null == mPresenter || TextUtils.isEmpty(target) || txtActivity == null) {
                    return;
                }

                // This flag is set before openReadBook, so it is already true when the target book
                // starts opening.
                txtActivity.mJumpToOtherBook = true;

                mPresenter.openReadBook(target);//打开阅读页

                // The click event tells the cover from the read-now button only by comparing view
                // identity.
                boolean isCover = v == layout.cover;
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                eventMapData.page_key = getBookIdString();
                eventMapData.page_name = getBookName();
                eventMapData.cli_res_type = isCover ? "picture" : "read";
                eventMapData.cli_res_id = "";
                eventMapData.cli_res_name = isCover ? "大图" : "立即阅读";
                eventMapData.cli_res_pos = "";
                eventMapData.block_type = "window";
                eventMapData.block_name = "章节弹书";
                eventMapData.block_id = blockId;
                eventMapData.block_pos = "";
                eventMapData.station_uid = isCover ? "S157363347850433": "S157363458019660";
                Util.clickEvent(eventMapData, false);
            }
        };
        layout.cover.setOnClickListener(listener);
        layout.readNowBtn.setOnClickListener(listener);
        layout.exitBtn.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View view) {
                if (Util.inQuickClick()) {
                    return;
                }
                dismissExitDialog();
                exitReader();

                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                eventMapData.page_key = getBookIdString();
                eventMapData.page_name = getBookName();
                eventMapData.cli_res_type = "quit";
                eventMapData.cli_res_id = "";
                eventMapData.cli_res_name = "立即退出";
                eventMapData.cli_res_pos = "";
                eventMapData.block_type = "window";
                eventMapData.block_name = "章节弹书";
                eventMapData.block_id = blockId;
                eventMapData.block_pos = "";
                eventMapData.station_uid = "S157363475102112";
                Util.clickEvent(eventMapData, false);
            }
        });

        // The dialog is centred and 132dp narrower than the display, which leaves 66dp on each
        // side. At density 3.0 on a 1080px screen, the width is 1080 - 396 = 684px and the radius
        // is 6.67dp, about 20px.
        mConfirmDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.CENTER)
                .setRadius(Util.dipToPixel(getActivity(), 6.67f))
                .setWindowWidth(DeviceInfor.DisplayWidth() - Util.dipToPixel(getActivity(), 132))
                .setTransparent(true)
                .setContent(layout)
                .create();
        mConfirmDialog.show();

        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getBookIdString();
        data.page_name = getBookName();
        data.cli_res_type = "expose";
        data.station_uid = "S157362888395021";
        List<ExposeBlock> blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        block.id = blockId;
        block.name = "章节弹书";
        block.type = "window";
        block.pos = "";
        List<BlockRes> res = new ArrayList<>();
        block.res = res;
        blocks.add(block);
        data.blocks = blocks;
        Util.showEvent(data, false);
    }

    /**
     * Can be called more than once. Clearing mConfirmDialog makes the next showChapterEndDialog
     * build a new dialog. The cover bitmap is recycled at most once and then dropped, so nothing
     * may draw it after this call.
     */
    private void dismissExitDialog() {
        if (mConfirmDialog != null) {
            if (mConfirmDialog.isShowing()) mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }
        if (mCoverBitmap != null) {
            if (mCoverBitmap.isRecycled() == false) {
                mCoverBitmap.recycle();
            }
            mCoverBitmap = null;
        }
    }

    /**
     * mBottomAdBean is assigned before the null check, so passing null also clears the stored ad.
     * Both the layout core's current chapter index and getChapterId() must reach beginChapter. For
     * example, with beginChapter 5 and current chapter 3, nothing is posted. All view work is
     * posted to the application handler.
     */
    public void showBottomAd(final ReadBottomAdBean bottomAd) {
        mBottomAdBean = bottomAd;
        if (mBottomAdBean == null || layoutCore == null) {
            return;
        }
        if (layoutCore.getChapIndexCur() < bottomAd.beginChapter || getChapterId() < bottomAd.beginChapter) {
            return;
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {

                // The banner is shown only in portrait.
                if (txtActivity == null || !txtActivity.isScreenPortrait()) {
                    return;
                }

                if (mPresenter == null) {
                    return;
                }

                // Once the user closes the banner, it stays hidden until isDifferentDay reports a
                // new day. The default of 0 applies when it has never been closed.
                if (!mPresenter.isDifferentDay(SPHelperTemp.getInstance().getLong("sp_read_bottom_ad_close_last_time", 0))) {
                    return;
                }

                if (bottomAd == null || TextUtils.isEmpty(bottomAd.jumpUrl) || mBottomAdView2 == null) {
                    return;
                }

                // A banner that is already visible is not rebound, so its text and listeners stay
                // as first set.
                boolean isShow = mBottomAdView2.getVisibility() == View.VISIBLE;
                if (isShow) {
                    return;
                }

                mBottomAdView2.setVisibility(View.VISIBLE);
                mBottomAdView2.title.setText(bottomAd.title);
                mBottomAdView2.hint.setText(bottomAd.subtitle);

                mBottomAdView2.receiveBtn.setText(bottomAd.button);
                ZyImageLoader.getInstance().get(mBottomAdView2.icon, bottomAd.image, 0, 0, null);

                View.OnClickListener listener = new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        if (Util.inQuickClick() || getActivity() == null || getActivity().isFinishing() || bottomAd == null) {
                            return;
                        }

                        PageRouter.startPage(getActivity(), bottomAd.jumpUrl, null);

                        EventMapData eventMapData = new EventMapData();
                        eventMapData.page_type = "reading";
                        eventMapData.page_key = getBookIdString();
                        eventMapData.page_name = getBookName();
                        eventMapData.cli_res_type = "ad";
                        eventMapData.cli_res_id = bottomAd.adItemId;
                        eventMapData.cli_res_name = bottomAd.title;
                        eventMapData.cli_res_pos = "";
                        eventMapData.block_type = "ad";
                        eventMapData.block_name = bottomAd.title;
                        eventMapData.block_id = bottomAd.adsenseId;
                        eventMapData.block_pos = "";
                        ArrayMap<String, String> extParams = new ArrayMap<>();
                        extParams.put("res_id", "" + getChapterId()); //章节id
                        eventMapData.ext = extParams;
                        eventMapData.station_uid = "S157829382544513";
                        Util.clickEvent(eventMapData, false);
                    }
                };

                mBottomAdView2.receiveBtn.setOnClickListener(listener);
                mBottomAdView2.setOnClickListener(listener);
                mBottomAdView2.closeBtn.setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        if (Util.inQuickClick() || mBottomAdView2 == null) {
                            return;
                        }

                        // The close time is written here, and the daily check above reads it.
                        SPHelperTemp.getInstance().setLong("sp_read_bottom_ad_close_last_time", System.currentTimeMillis());

                        mBottomAdView2.setVisibility(View.GONE);
                        setBottomAdSpace(false);


                        EventMapData eventMapData = new EventMapData();
                        eventMapData.page_type = "reading";
                        eventMapData.page_key = getBookIdString();
                        eventMapData.page_name = getBookName();
                        eventMapData.cli_res_type = "close";
                        eventMapData.cli_res_id = bottomAd.adItemId;
                        eventMapData.cli_res_name = bottomAd.title;
                        eventMapData.cli_res_pos = "";
                        eventMapData.block_type = "ad";
                        eventMapData.block_name = bottomAd.title;
                        eventMapData.block_id = bottomAd.adsenseId;
                        eventMapData.block_pos = "";
                        eventMapData.station_uid = "S15761342360283";
                        Util.clickEvent(eventMapData, false);
                    }
                });

                // Reserves the banner height below the insert-page ad container so the two do not
                // overlap.
                setBottomAdSpace(true);


                // Applies the reader's current background and font colours. Without a render
                // config, the view keeps whatever colours it had.
                if (configChanger != null && configChanger.getRenderConfig() != null) {
                    mBottomAdView2.setBgColor(configChanger.getRenderConfig().getBgColor());
                    mBottomAdView2.applyTextColor(configChanger.getRenderConfig().getFontColor());
                }

                // isShow lives on the bean, so each ad bean sends its exposure event only once,
                // even if the banner is hidden and shown again.
                if (!bottomAd.isShow) {
                    bottomAd.isShow = true;
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_key = getBookIdString();
                    data.page_name = getBookName();
                    data.cli_res_type = "expose";
                    List<ExposeBlock> blocks = new ArrayList<>();
                    data.blocks = blocks;
                    ExposeBlock block = new ExposeBlock();
                    block.id = bottomAd.adsenseId;
                    block.name = bottomAd.title;
                    block.type = "ad";
                    block.pos = "";
                    List<BlockRes> res = new ArrayList<>();
                    BlockRes re = new BlockRes();
                    re.id = bottomAd.adItemId;
                    re.type = "ad";
                    re.name = bottomAd.title;
                    re.pos = "";
                    res.add(re);

                    block.res = res;
                    blocks.add(block);
                    data.station_uid = "S157612264756180";
                    Util.showEvent(data, false);
                }
            }
        });

    }


    /**
     * Hides the banner without writing the close time, so showBottomAd may show it again the same
     * day. It only acts when the banner is visible.
     */
    public void hideBottomAd() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (mBottomAdView2 != null && mBottomAdView2.getVisibility() == View.VISIBLE) {
                    mBottomAdView2.setVisibility(View.GONE);
                    setBottomAdSpace(false);
                }
            }
        });
    }

    /**
     * Switches the container's bottom margin between 0 and read_bottom_ad_height. setLayoutParams
     * is skipped when the margin already has the target value, so repeated calls trigger no
     * relayout. The cast requires the container to sit in a FrameLayout; other params would throw
     * ClassCastException.
     */
    private void setBottomAdSpace(boolean hasSpace) {
        if (insertPageAdContainer == null || mBottomAdView2 == null) {
            return;
        }
        int space = mBottomAdView2.getContext().getResources().getDimensionPixelSize(R.dimen.read_bottom_ad_height);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) insertPageAdContainer.getLayoutParams();
        if (hasSpace) {
            if (lp.bottomMargin == space) {
                return;
            }
            lp.bottomMargin = space;
        } else {
            if (lp.bottomMargin == 0) {
                return;
            }
            lp.bottomMargin = 0;
        }

        insertPageAdContainer.setLayoutParams(lp);
    }

    private final void onLayoutMessage(JNIMessageStrs msgs, Rect rect) {
    }

    private void onStateChanged(String state, boolean isFile, boolean isDiv) {
    }

    public class IdeaListAdapter extends BaseAdapter {
        private ButtonBrightnessHelper brightnessHelper = new ButtonBrightnessHelper();
        private ArrayList<BaseIdea> ideas;
        private boolean mShowAll;
        private boolean mIsReadOnly;

        public IdeaListAdapter(ArrayList<BaseIdea> i, boolean showAll, boolean isReadOnly) {
            this.ideas = i;
            this.mShowAll = showAll;
            this.mIsReadOnly = isReadOnly;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public void setShowHeader(boolean showHeader) {
            this.mShowAll = showHeader;
        }

        /**
         * A null list clears the adapter. With start 1, or when the current list is null or empty,
         * a non-empty new list replaces the old one; an empty new list leaves the old list in
         * place. Otherwise only the items Util.getDifferent returns are appended. Synchronized, so
         * concurrent updates do not interleave the replace or append.
         */
        public synchronized void updateIdeas(ArrayList<BaseIdea> newIdeas, int start) {
            if (newIdeas != null) {
                if (ideas == null || ideas.size() == 0 || start == 1) { // 重置
                    if (newIdeas.size() > 0) {
                        // ArrayList.clone is a shallow copy. Later adds or removes on the caller's
                        // list do not reach the adapter, but the BaseIdea objects are shared.
                        ideas = (ArrayList<BaseIdea>) newIdeas.clone();
                    }

                } else {
                    ArrayList<BaseIdea> temp = (ArrayList<BaseIdea>) newIdeas.clone();
                    ideas.addAll(Util.getDifferent(ideas, temp));
                }
            } else {
                ideas = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (ideas == null) {
                return 0;
            }
            return ideas.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        private AvatarClickListener userClickListener = new AvatarClickListener();

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View convertViewTemp = null;
            final BaseIdea idea = ideas.get(pos);
            IdeaItemHolder holder = null;
            // A new row inflates the layout and stores a holder in its tag through initViews. A
            // recycled row must already carry such a tag, or the cast fails.
            if (convertView == null) {
                holder = new IdeaItemHolder();
                convertViewTemp = View.inflate(getActivity(), R.layout.list_item_idea, null);
                initViews(holder, convertViewTemp);
            } else {
                holder = (IdeaItemHolder) convertView.getTag();
                convertViewTemp = convertView;
            }

            // mShowAll switches the name and content text to the dark palette. Otherwise the
            // common palette is used.
            if (mShowAll) {
                VipUtil.setNameColor(holder.text, idea.userVipStatus, APP.getResources().getColor(
                        R.color.color_dark_text_tertiary));
                holder.buttonText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                VipUtil.setNameColor(holder.text, idea.userVipStatus, APP.getResources().getColor(
                        R.color.color_common_text_tertiary));
                holder.buttonText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }

            holder.closeButton.setVisibility(idea.isPrivate() ? View.VISIBLE : View.INVISIBLE);

            // Like, level and VIP controls appear only for non-private ideas in read-only mode. In
            // every other case they are all hidden below.
            if (!idea.isPrivate() && mIsReadOnly) {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.levelText.setVisibility(idea.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams layoutParamsVIP = (RelativeLayout.LayoutParams) holder.arrowIcon
                        .getLayoutParams();
                if (!TextUtils.isEmpty(idea.userVipStatus)) {
                    // A VIP status of "1" is treated like an empty status: no icon and no right
                    // margin.
                    if (!idea.userVipStatus.equals("1")) {
                        VipUtil.setVipIcon(holder.arrowIcon, idea.userVipStatus);
                        layoutParamsVIP.rightMargin = Util.dipToPixel2(getActivity(), 5);
                    } else {
                        holder.arrowIcon.setImageDrawable(null);
                        layoutParamsVIP.rightMargin = 0;
                    }
                } else {
                    holder.arrowIcon.setImageDrawable(null);
                    layoutParamsVIP.rightMargin = 0;
                }
                holder.levelText.setText("LV" + idea.level);
                // The like controls need both the circle id and the topic id, because those two
                // are the parameters the like request sends.
                if (TextUtils.isEmpty(idea.getCycleId()) || TextUtils.isEmpty(idea.getTopicId())) {
                    holder.leftIcon.setVisibility(View.INVISIBLE);
                    holder.titleText.setVisibility(View.INVISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.authorIcon
                                .getLayoutParams();
                        // With the like icon hidden, the author badge aligns to the parent's right
                        // edge.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.leftIcon.setVisibility(View.VISIBLE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.authorIcon
                                .getLayoutParams();
                        // Passing 0 removes ALIGN_PARENT_RIGHT, which a recycled row may still
                        // carry, so LEFT_OF can place the badge before the like icon.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.addRule(RelativeLayout.LEFT_OF, holder.leftIcon.getId());
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (idea.liked) {
                        holder.leftIcon.setImageResource(R.drawable.up_press);
                        holder.titleText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.leftIcon.setImageResource(R.drawable.up_default);
                        holder.titleText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    }
                    holder.leftIcon.setClickable(true);
                    // Sets a fresh click listener on every bind. A recycled row therefore always
                    // acts on its current idea and position.
                    bindLikeButton(holder.leftIcon, holder.titleText, holder.countAnimText, idea, pos);
                    holder.titleText.setText(Util.getFormatNum(idea.likeNum));
                    holder.levelText.setTag(idea);
                    holder.arrowIcon.setTag(idea);
                    holder.levelText.setOnClickListener(userClickListener);
                    holder.arrowIcon.setOnClickListener(userClickListener);
                }
            } else {
                holder.leftIcon.setVisibility(View.INVISIBLE);
                holder.titleText.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.arrowIcon.setVisibility(View.INVISIBLE);
                holder.levelText.setVisibility(View.INVISIBLE);
            }

            holder.text.setText(idea.getNickName());
            // The formatted remark takes priority over the raw remark when it exists.
            holder.buttonText.setText(idea.getRemarkFormat() != null ? idea.getRemarkFormat() : idea.getRemark());
            // The divider is hidden only under the last row, and only when the list holds fewer
            // than 15 items.
            holder.divider.setVisibility(pos == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);

            bindAvatar(holder, idea);

            holder.text.setTag(idea);
            holder.avatar.setTag(idea);

            holder.text.setOnClickListener(userClickListener);
            holder.avatar.setOnClickListener(userClickListener);

            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openIdea(idea, pos);
                }
            });
            return convertViewTemp;
        }

        private void initViews(IdeaItemHolder holder, View convertView) {
            holder.container = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
            holder.text = (TextView) convertView.findViewById(R.id.tv_user);

            holder.avatar = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
            holder.closeButton = (ImageView) convertView.findViewById(R.id.iv_permission);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_up);
            holder.leftIcon = (ImageView) convertView.findViewById(R.id.iv_up);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
            holder.levelText = (TextView) convertView.findViewById(R.id.tv_level);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.iv_author);
            holder.buttonText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.divider = convertView.findViewById(R.id.divide_line);
            holder.countAnimText = (TextView) convertView.findViewById(R.id.tv_count_anim);
            // Until bindAvatar runs, the avatar shows the default picture wrapped in a
            // DrawableCover.
            Bitmap frameBitmap = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawableCover = new DrawableCover(getActivity(), null, frameBitmap, null, -1);
            holder.avatar.setImageDrawable(drawableCover);
            convertView.setTag(holder);
        }

        private void bindAvatar(IdeaItemHolder holder, BaseIdea idea) {
            String avatarUrl;
            // Ideas from other users carry their own icon and frame. The reader's own idea uses
            // the account avatar and the currently selected frame.
            if (idea.isOrthersIdea()) {
                avatarUrl = idea.getUserIcon();
            } else {
                avatarUrl = Account.getInstance().getAvatar();
            }
            String frameUrl;
            if (idea.isOrthersIdea()) {
                frameUrl = idea.getUserAvatarUrl();
            } else {
                frameUrl = AvatarFrameManager.getInstance().getFrameInfo().avatarIcon;
            }

            holder.avatarPath = PATH.getUsrHeadPicPath(avatarUrl);
            // Resets to the placeholder before any load starts, so a recycled row never keeps the
            // previous user's picture while the new one downloads.
            holder.avatar.setImageResource(R.drawable.idea_default_avatar);
            holder.avatar.setFrame(frameUrl);

            // No download happens for an empty URL, or for the reader's own idea when the account
            // has no session. The row then keeps the placeholder.
            if (StringUtil.isEmpty(avatarUrl) || (!idea.isOrthersIdea() && !Account.getInstance().hasSession()))
                return;
            VolleyLoader.getInstance().get(avatarUrl, holder.avatarPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley arg0) {
                }

                @Override
                public void onResponse(ImageContainer container, boolean flag) {
                    // Rows are recycled, and each bind overwrites holder.avatarPath. A late
                    // response for an earlier idea no longer matches the cache key, so it is
                    // dropped instead of drawing the wrong user. Recycled bitmaps are skipped too.
                    if (!ImageUtil.isRecycle(container.mBitmap)
                            && container.mCacheKey.equals(holder.avatarPath)) {
                        holder.avatar.setImageBitmap(container.mBitmap);
                    }
                }
            });
        }

        private void bindLikeButton(final ImageView iv_like, final TextView tv_like, final TextView tvCountAnim,
                                    final BaseIdea idea, final int pos) {
            iv_like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A network type of -1 stops the click before the button is disabled or the UI
                    // is changed, so nothing needs rolling back.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                        return;
                    }
                    iv_like.setClickable(false);
                    if (idea.liked) {
                        tv_like.setText(Util.getFormatNum(idea.likeNum - 1));
                        iv_like.setImageResource(R.drawable.up_default);
                        tv_like.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    } else {
                        tvCountAnim.setVisibility(View.VISIBLE);
                        tv_like.setText(Util.getFormatNum(idea.likeNum + 1));
                        iv_like.setImageResource(R.drawable.up_press);
                        tv_like.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        // The "+1" label rises 20dp and fades out over 300 ms. For example, at
                        // animated value 0.5 it sits 10dp up at alpha 0.5. It is hidden again when
                        // the animation ends.
                        final int distance = Util.dipToPixel2(APP.getAppContext(), 20);
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        valueAnimator.setDuration(300);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                tvCountAnim.setTranslationY(-distance * (float) animation.getAnimatedValue());
                                tvCountAnim.setAlpha(1 - (float) animation.getAnimatedValue());
                            }
                        });
                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                tvCountAnim.setVisibility(View.INVISIBLE);
                            }
                        });
                        valueAnimator.start();
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("circleId", idea.getCycleId());
                    params.put("topicId", idea.getTopicId());
                    // The circle id and topic id are signed into the request parameters before
                    // they are posted.
                    BaseAccountLogin.signParams(params);
                    HttpChannel channel = new HttpChannel();
                    channel.setListener(new HttpChannelListener() {
                        @Override
                        public void onHttpEvent(final HttpRequestTask task, int msg, Object obj) {
                            // 0 reports a failed request, 5 a finished response
                            if (msg != 0) {
                                if (msg == 5) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        public void run() {
                                            iv_like.setClickable(true);
                                        }
                                    });
                                    if (null != obj) {
                                        final String response = (String) obj;
                                        // The JSON is parsed inside the posted runnable, so idea
                                        // fields and the row's views change on the handler's
                                        // thread and not on the network callback thread.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            public void run() {
                                                try {
                                                    JSONObject json = new JSONObject(response);
                                                    // Only code 0 commits the toggle into the idea. The
                                                    // pre-click value of idea.liked picks the branch,
                                                    // because nothing changed it before this point.
                                                    if (json.optInt("code") == 0) {
                                                        if (idea.liked) {
                                                            idea.liked = false;
                                                            APP.showToast(R.string.detail_vote_cancel_success);
                                                            // This decrements exactly once: the prefix decrement
                                                            // writes the field, and the assignment stores that
                                                            // same value back.
                                                            idea.likeNum = --idea.likeNum;

                                                            ArrayMap<String, String> positionMap = new ArrayMap<>();
                                                            positionMap.put("page_type", "reading");
                                                            positionMap.put("page_name", "书籍阅读页");
                                                            positionMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                                            positionMap.put("cli_res_type", "unlike");
                                                            positionMap.put("cli_res_name", "取消点赞");
                                                            positionMap.put("cli_res_id", idea.getId());
                                                            positionMap.put("cli_res_pos", String.valueOf(pos));
                                                            positionMap.put("block_type", "window");
                                                            positionMap.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(positionMap, true, null);
                                                        } else {
                                                            idea.liked = true;
                                                            APP.showToast(R.string.detail_vote_success);
                                                            idea.likeNum = ++idea.likeNum;

                                                            ArrayMap<String, String> positionMap = new ArrayMap<>();
                                                            positionMap.put("page_type", "reading");
                                                            positionMap.put("page_name", "书籍阅读页");
                                                            positionMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                                            positionMap.put("cli_res_type", "like");
                                                            positionMap.put("cli_res_name", "点赞");
                                                            positionMap.put("cli_res_pos", String.valueOf(pos));
                                                            positionMap.put("cli_res_id", idea.getId());
                                                            positionMap.put("block_type", "window");
                                                            positionMap.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(positionMap, true, null);
                                                        }
                                                    } else {
                                                        tv_like.setText(Util.getFormatNum(idea.likeNum));
                                                        if (idea.liked) {
                                                            iv_like.setImageResource(R.drawable.up_press);
                                                            tv_like.setTextColor(getResources()
                                                                    .getColor(R.color.color_common_text_accent));
                                                            APP.showToast(R.string.detail_vote_cancel_fail);
                                                        } else {
                                                            iv_like.setImageResource(R.drawable.up_default);
                                                            tv_like.setTextColor(getResources().getColor(
                                                                    R.color.color_common_text_secondary));
                                                            APP.showToast(R.string.detail_vote_fail);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    tv_like.setText(Util.getFormatNum(idea.likeNum));
                                                    if (idea.liked) {
                                                        iv_like.setImageResource(R.drawable.up_press);
                                                        tv_like.setTextColor(getResources().getColor(
                                                                R.color.color_common_text_accent));
                                                        APP.showToast(R.string.detail_vote_cancel_fail);
                                                    } else {
                                                        iv_like.setImageResource(R.drawable.up_default);
                                                        tv_like.setTextColor(getResources().getColor(
                                                                R.color.color_common_text_secondary));
                                                        APP.showToast(R.string.detail_vote_fail);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            else {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    public void run() {
                                        iv_like.setClickable(true);
                                    }
                                });
                                if (idea.liked) {
                                    PluginRely.showToast(R.string.detail_vote_cancel_fail);
                                } else {
                                    PluginRely.showToast(R.string.detail_vote_fail);
                                }
                            }
                        }
                    });
                    channel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), params);
                }
            });
        }

        private void openIdea(final BaseIdea idea, int position) {
            if (Util.inQuickClick())
                return;
            if (idea.isPrivate()) {
                final boolean beforePrivate = !idea.isPrivate();
                final boolean wasRemarkEmpty = TextUtils.isEmpty(idea.getRemark());//编辑前是否有想法内容
                Bundle data = IdeaEditDialog.createArguments(idea.getSummary(), idea.getRemark(),
                        true, book != null && book.getBookItem() != null && book.getBookItem()
                                .mBookID > 0);
                saveIdeaState(data);

                ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {

                    @Override
                    public void onSave(String title, String summary, boolean onlyForMe) {
                        // An unchanged non-empty remark with unchanged visibility is a no-op, so
                        // nothing is saved and the page is not refreshed. An empty title always
                        // goes on to save.
                        if (!TextUtils.isEmpty(title) && title.equals(idea.getRemark())
                            && idea.isPrivate() == onlyForMe)
                            return;
                        ((LocalIdeaBean) idea).summary = summary;
                        ((LocalIdeaBean) idea).style = System.currentTimeMillis();
                        boolean isRemarkEmpty = TextUtils.isEmpty(title);//编辑后 是否有想法内容
                        if (idea.isPercent()) {
                            ((PercentIdeaBean) idea).noteType = onlyForMe ? 1 : 2;
                            ((PercentIdeaBean) idea).style = System.currentTimeMillis();
                            ((PercentIdeaBean) idea).remark = title;
                            PercentIdeaDao.getInstance().updateByUniqueCheck(((PercentIdeaBean) idea));
                        } else {
                            ((BookHighLight) idea).mIdea.noteType = onlyForMe ? 1 : 2;
                            book.updateIdea((LocalIdeaBean) idea, title);
                        }
                        // Highlight ideas are removed from the idea manager's highlights before
                        // the save calls below run.
                        if (idea instanceof BookHighLight) {
                            ideaManager.removeHighlight((BookHighLight) idea);

                        }

                        if (!beforePrivate && onlyForMe) {
                            layoutCore.applyConfigChange();
                            scheduleRefreshPage();
                            return;
                        }
                        if (!onlyForMe) {
                            // 仅自己可见 –> 公开
                            boolean isShowSuccessFlag = (wasRemarkEmpty && !isRemarkEmpty) || !beforePrivate;
                            ideaManager.saveIdea((LocalIdeaBean) idea, !isShowSuccessFlag, null);//点击保存时
                            if (idea instanceof PercentIdeaBean && !beforePrivate) {
                                ideaManager.updatePercentIdea((PercentIdeaBean) idea, 1);
                            }

                        } else {
                            ideaManager.saveIdea((LocalIdeaBean) idea, true, null);//点击保存时
                            // 点击保存 从公开 到 仅自己可见
                            if (!isRemarkEmpty) {//原文不为空时
                                ideaManager.syncIdea((LocalIdeaBean) idea, false);
                            }
                            if (idea instanceof PercentIdeaBean) {
                                ideaManager.updatePercentIdea((PercentIdeaBean) idea, 2);
                            }
                        }

                        // The page is refreshed before the edited text is stored through
                        // saveIdeaText.
                        scheduleRefreshPage();

                        saveIdeaText(title, summary, onlyForMe);
                    }
                }, data);
                ideaDialog.show();
                // The menu guide window is dismissed once the edit dialog is up, so the two do not
                // overlap.
                mControl.dissmiss(MENU_GUIDE_WINDOW_ID);
            } else {

                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                if (idea.isOrthersIdea()) { // 别人的想法
                    try {
                        String ideaId = idea.getId();
                        // The detail key is appended to the template before formatting. The
                        // arguments must match the template's placeholders in this order: idea id,
                        // cycle id, book id, encoded unique.
                        String params = String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA" + ideaId, ideaId,
                                idea.getCycleId(),
                                String.valueOf(book.getBookItem().mBookID),
                                URLEncoder.encode(idea.getUnique(), "utf-8"));
                        String url = URL.appendURLParam(params);
                        intent.putExtra("url", url);

                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                } else {
                    try {
                        String bid = String.valueOf(book.getBookItem().mBookID);
                        String params = String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bid, bid,
                                URLEncoder.encode(idea.getUnique(), "utf-8"));
                        String url = URL.appendURLParam(params);
                        intent.putExtra("url", url);

                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                }
                // Request code 4099 identifies the result coming back from this detail page.
                startActivityForResult(intent, 4099);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }

            // 点击想法进入想法详情
            ArrayMap<String, String> ev = new ArrayMap<>();
            ev.put("idear id", idea.getId());
            ev.put("pca", "readingMenu");
            BEvent.event("contEntra_user", ev);

            ArrayMap<String, String> clickEv = new ArrayMap<>();
            clickEv.put("page_type", "reading");
            clickEv.put("page_name", "书籍阅读页");
            clickEv.put("page_key", String.valueOf(book.getBookItem().mBookID));
            clickEv.put("cli_res_type", "note");
            clickEv.put("cli_res_name", "想法");
            clickEv.put("block_type", "window");
            clickEv.put("block_name", "想法弹窗");
            // This is the adapter position of the tapped item.
            clickEv.put("cli_res_pos", String.valueOf(position));//点击想法列表中想法item的位置
            clickEv.put("cli_res_id", idea.getId());
            BEvent.clickEvent(clickEv, true, null);

        }

    /**
     * Item ids are positions, so an id does not follow an idea when updateIdeas changes the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

        /**
         * One listener is shared by all rows. Each avatar view's tag must hold its BaseIdea.
         */
        class AvatarClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                BaseIdea idea = (BaseIdea) v.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("userName", idea.getUserId());
                // For the user's own ideas, the current account's avatar and frame are used, not
                // the values stored on the idea.
                String userIcon = idea.isOrthersIdea() ? idea.getUserIcon() : Account.getInstance().getAvatar();
                bundle.putString("userIcon", userIcon);
                String avatarFrame = idea.isOrthersIdea() ? idea.getUserAvatarUrl() : AvatarFrameManager.getInstance().getFrameInfo().avatarIcon;
                bundle.putString("avatarFrame", avatarFrame);
                PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
    }

    /**
     * Caches one row's child views. It is stored as the row view's tag, so a recycled view skips
     * the findViewById calls. avatarPath records which image this row currently expects.
     */
    private static class IdeaItemHolder {
        public ImageView closeButton;
        public AnimateCircleImageView avatar;
        public TextView text;
        public TextView titleText;
        public TextView levelText;
        public TextView buttonText;
        public ImageView leftIcon;
        public ImageView arrowIcon;
        public ImageView authorIcon;
        public View divider;
        public ViewGroup container;
        public String avatarPath;
        public TextView countAnimText;

        private IdeaItemHolder() {
        }
    }
    /**
     * Window id of the menu guide. openIdea passes it when dismissing that window.
     */
    private static final int MENU_GUIDE_WINDOW_ID = 900000002;

    // 想法列表加载结束或加载失败时为 true
    private boolean mIdeaLoadEnded = false;

    /**
     * Views and resources are held weakly so a pending load does not keep the screen alive. If any
     * of them has been collected, the result is dropped.
     */
    private class IdeaPageLoader implements IdeaManager.IdeaListCallback {
        private WeakReference<ListView> mListViewRef;
        private WeakReference<TextView> mTitleViewRef;
        private WeakReference<Resources> mResourcesRef;
        private WeakReference<View> mFooterViewRef;
        private boolean mIsOwnerView;

        private IdeaListCallback mCallback;

        public void setCallback(IdeaListCallback callback) {
            mCallback = callback;
        }

        public IdeaPageLoader(ListView view, TextView left, Resources resources, View footer, boolean isOwnerView) {
            mListViewRef = new WeakReference<>(view);
            mTitleViewRef = new WeakReference<>(left);
            mResourcesRef = new WeakReference<>(resources);
            mFooterViewRef = new WeakReference<>(footer);
            mIsOwnerView = isOwnerView;
        }

        @Override
        public void onIdeasLoaded(boolean isSuc, ArrayList<BaseIdea> ideas, int page, int pageCount, boolean isFinished) {
            if (mListViewRef == null || mListViewRef.get() == null || mTitleViewRef == null ||
                    mTitleViewRef.get() == null || mResourcesRef == null
                    || mResourcesRef.get() == null)
                return;
            if (isSuc) {
                IdeaListAdapter adapter = getIdeaAdapter(mListViewRef.get(),
                        mIsOwnerView);

                if (adapter != null && ideas != null && ideas.size() > 0) {

                    // onDataLoaded fires only when page 1 lands in an empty adapter, so a fresh
                    // list reports its first data once. Later pages only append. mCallback must be
                    // set before a load can deliver results.
                    boolean isEmptyBefore = (adapter.getCount() == 0);
                    adapter.updateIdeas(ideas, page);
                    if (isEmptyBefore && page == 1) {
                        mCallback.onDataLoaded(mListViewRef.get(), ideas);
                    }
                }
                if (!isFinished && page == 1)
                    showFooterLoading(mListViewRef.get(), mFooterViewRef.get());
                if (isFinished) {
                    mIdeaLoadEnded = true;
                    mListViewRef.get().setOnScrollListener(null);
                    // The end-of-list footer is shown only once the list holds at least 15 items.
                    // Shorter finished lists drop the footer instead.
                    if (adapter.getCount() >= 15) {
                        showFooterError(mListViewRef.get(), mFooterViewRef.get(), APP.getResources().getString(R.string.idea_loading_end));
					} else if (mListViewRef.get().getFooterViewsCount() > 0) {
                        // If removing the footer throws, the footer is hidden instead, so it still
                        // disappears.
                        try {
                            mListViewRef.get().removeFooterView(mFooterViewRef.get());
						} catch (Throwable t) {
                            if (mFooterViewRef.get() != null)
                                mFooterViewRef.get().setVisibility(View.GONE);

						}
                    }
                } else {
                    mIdeaLoadEnded = false;
                }

                // The empty state needs all three conditions: no ideas in this result, the first
                // page, and an empty adapter. Only then is the list hidden and the "all deleted"
                // text shown.
                if ((ideas == null || ideas.size() == 0) && page <= 1 && adapter.getCount() == 0) {
                    mListViewRef.get().setVisibility(View.INVISIBLE);
                    mTitleViewRef.get().setText(mResourcesRef.get().getString(R.string.idea_delete_all));
                } else {
                    mTitleViewRef.get().setText("");
                }
                // After any successful load the title is disabled.
                mTitleViewRef.get().setEnabled(false);
            } else {
                // A failed load also counts as ended. If a footer is attached, it is switched to a
                // retry control bound to the callback.
                mIdeaLoadEnded = true;
                if (mListViewRef.get().getFooterViewsCount() > 0)
                    bindFooterRetry(mListViewRef.get(), mFooterViewRef.get(), mCallback);
                // The error text appears only for a failed first page with nothing shown. The
                // title is enabled only in that case.
                if (page <= 1) {
                    if (mListViewRef.get().getAdapter().getCount() > 0) {
                        mTitleViewRef.get().setEnabled(false);
                        mTitleViewRef.get().setText("");
                    } else {
                        mTitleViewRef.get().setEnabled(true);
                        mTitleViewRef.get().setText(mResourcesRef.get().getString(R.string.idea_loading_error));
                    }
                }
            }
        }
    }

    class GestureHandler extends GestureDetector {

        public GestureHandler(OnGestureListener listener) {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null)
                return false;

            // 显示书页引导图就不分发事件
            if (mGuideUI != null && mGuideUI.isShowing()) {
                mGuideUI.dismiss();
                return true;
            }

            int action = Util.getJNIMotionEventAction(event);
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            int tx = x, ty = y;
            // On SDK 14 and above, tx and ty add bookView's translation. The core gets both the
            // raw and the shifted coordinates; below 14 the two pairs are equal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tx = (int) (x + getViewTranslation(bookView, true));
                ty = (int) (y + getViewTranslation(bookView, false));
            }
            // The core sees the touch before the gesture detector and can consume it. The
            // after-hook runs only when neither the core nor the detector handled the event.
            if (layoutCore.onTouchEventBeforeGST(x, y, tx, ty, action)) {
                return true;
            }
            boolean isOnTouchEventTrue = false;
            // An exception from the detector is logged and counted as not handled, so the core's
            // after-hook still gets the event.
            try {
                isOnTouchEventTrue = super.onTouchEvent(event);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (isOnTouchEventTrue) {
                return true;
            }
            layoutCore.onTouchEventAfterGST(x, y, tx, ty, action);
            return false;
        }
    }

    class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first event can be null here, for example when the down event was not seen. Such
            // gestures are reported as unhandled.
            if (e1 == null || e2 == null) {
                return false;
            }
            // Coordinates are truncated to int. The core gets the first chance; otherwise the
            // default, unhandled, result is returned.
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), distanceX, distanceY)) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), vX, vY)) {
                return true;
            }
            return super.onFling(e1, e2, vX, vY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY())) {
                return true;
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e == null) {
                return;
            }
            if (layoutCore.onLongPress((int) e.getX(), (int) e.getY())) {
                return;
            }
            super.onLongPress(e);
        }
    }

    /* 取消后关闭页面 */
    class FinishCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object key) {
            // The fail code is set before finishing so it is recorded when the activity closes.
            setOpenFailCode(2);
            getActivity().finish();
        }
    }
}
