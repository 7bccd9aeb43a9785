package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import adapter.ChapterCataloguePanel;
import knowledge.KnowledgeManager;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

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
        implements JNIChapterGraphKeywordCallback, JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        BookBrowserCallback {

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

    /**
     * When true, the next onDrawFrame reapplies the read config and resizes at the last surface
     * size.
     */
    public static boolean sFlagC = false;
    public static boolean sFlagA = false;

    /**
     * -1 until the first GL size change. While it is ≤ 0, display metrics are used instead.
     */
    private int surfaceWidth = -1;
    private View rootView;

    /** JNI 渲染引擎核心接口 */
    public LayoutCore layoutCore;
    /** 配置变更器 */
    public ConfigChanger configChanger;
    /** 书籍渲染视图 */
    public BookView bookView;
    /** 当前打开的书籍 */
    public BaseBook book;
    public String bookPath2;
    private String bookPath;

    // ---- 广播接收器 ----
    private BroadcastReceiver mTimeBatteryReceiver;
    /** 笔记/划线管理器 */
    private IdeaManager ideaManager;
    private boolean hasNewChapters = false;
    /** Surface 尺寸变化已处理 */
    private boolean isFinishedFlag = false;
    private Activity_BookBrowser_TXT txtActivity;
    /** 插入页广告容器 */
    private InsertPageAdContainerFrameLayout insertPageAdContainer;
    private boolean chapterStartAdShown;
    private boolean nightMode;
    /** 是否竖排 */
    private boolean isVerticalLayout;

    private int surfaceHeight = -1;
    public MotionEvent lastMotionEvent = null;
    public String bookId = "";

    private HighLighter highLighter;
    private Searcher searcher;
    private TtsController ttsController;

    private boolean mNeedRefresh;
    private boolean hasOpenFailed = false;
    private boolean flagK = false;

    private View.OnKeyListener mOnKeyListener;
    private JNIDividePageCallback mDividePageCallback;
    private JNINavigationCallback mNavigationCallback;
    private GestureDetector mGestureDetector;
    private ChapterCataloguePanel mCataloguePanel;

    public BookRecCard chapterRecord;
    private ChapSerialBookManager mChapSerialBook;
    private IAdView footerAdView;
    private int[] pageMargins = {0, 0, 0, 0};
    private int dividerPadding = Util.dipToPixel2(6);
    private CountDownTimer mCountDownTimer;
    public boolean mFlagB;
    private boolean isExiting = false;
    private boolean isPaused;
    /** 章节起始广告 View */
    private IAdView chapterStartAdView;
    private IAdView bottomAdView;
    /** 第二个章节起始广告 View */
    private IAdView chapterStartAdViewSecond;
    private ReadBottomAdView mBottomAdView2;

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
            if (!isMenuShowing() && (!tokenExpireTime || pageMinPercentInChapter != 0) && chapterStartAdView != null) {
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
                        chapterTitle = getBookName2();
                    }
                    AdUtil.loadChapterStartAd(chapterStartAdView, getBookIdString(), getBookName2(),chapterTitle);

                    if (mControl.canCloseMenu())
                        mControl.dissmiss(900000000);

                }
            }

            // 第二广告位
            if (chapterStartAdViewSecond != null) {
                if (AdUtil.isLoadAdChapterStart(chapterStartAdViewSecond, chapIndex, pageMinPercentInChapter, layoutCore.hasPrevChap(), isNewPage, getBookIdString(), isChapterLoaded, isReadingBlocked(), tokenExpireTime)) {
                    AdUtil.loadChapterStartAd(chapterStartAdViewSecond, getBookIdString(), getBookName2(), null);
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

    boolean flagN = false;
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
        layoutCore.setConfigLineSpaceInnerPer(cfgRead.mRead_Style.g * 0.5f);
        layoutCore.setConfigLineSpacePer(cfgRead.mRead_Style.g);
        layoutCore.setConfigSectSpaceInnerPer(cfgRead.mRead_Style.h);
        layoutCore.setConfigSectSpacePer(cfgRead.mRead_Style.h);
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
        bookView.setSurfaceListener(new BookView.SurfaceListener() {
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

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * The reflected field is cached after the first successful lookup. If the class or field
         * lookup fails, the error is logged, false is returned and the field stays null.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        //通过反射设置按钮灯的亮度
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    class CancelListener2 implements APP.ProgressCancelListener {

        CancelListener2() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onCancel(Object obj) {
            // Cancelling the open progress records fail code 2 before closing the host activity.
            setOpenFailCode(2);
            getActivity().finish();
        }

    }

}
