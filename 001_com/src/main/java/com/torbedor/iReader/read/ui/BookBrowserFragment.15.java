package com.torbedor.iReader.read.ui;

import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.read.Config.LayoutSettings;
import com.torbedor.iReader.read.Config.SortableItem;
import com.torbedor.iReader.read.Config.StyleSettings;
import com.torbedor.iReader.read.Config.UserThemeSettings;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    /**
     * Receives chapter ids from IdeaManager and reapplies the layout configuration when the
     * current chapter is among them.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onChapterIdsLoaded(boolean success, ArrayList<Integer> chapterIds) {
            // The fragment is held weakly, so this observer does not keep it alive; once it is
            // collected or has no layoutCore, the callback does nothing.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // Only a chapter list that contains this fragment's current chapterIndex triggers
                // a relayout and page refresh; the success flag is not consulted.
                if (chapterIds.contains(fragmentRef.get().chapterIndex)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefreshPage();
                }
            }
        }
    }

    /**
     * String keys for callback data, grouped in one place.
     */
    class CallbackKeys {
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String LOCATION_KEY = "location";

        CallbackKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public BookView bookView;
    public BaseBook book;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    /**
     * Starts as an empty string rather than null.
     */
    public String bookId = "";
    public String bookPath2;
    private long highlightKeyId;
    private boolean mInternalFlag;
    private CountDownTimer mCountDownTimer;
    private ImageViewer adController;
    private Activity_BookBrowser_TXT txtActivity;
    private ReadBottomAdView mBottomAdView2;
    private BookPresenter chapterPopup;
    private boolean isFirstLayout = true;
    private boolean nightMode;
    public boolean mPublicFlag;
    private boolean mNeedRefresh;
    private boolean immersive;
    /**
     * -1 until a touch position is recorded.
     */
    private int mDownX = -1;
    /**
     * -1 until a chapter is known.
     */
    private int currentChapter = -1;
    private boolean isPaused;
    public MotionEvent lastMotionEvent = null;
    private GalleryManager mGalleryManager;
    private boolean mAutoScrollPending;
    private SystemBarTintManager mSystemBarTint;
    private WindowCustomBackgroundTheme customBackgroundWindow;
    private AbsWindow absWindow2;
    public static boolean sGlobalFlag;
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
                            getHandler().removeCallbacks(openAlbumRunnable);
                            getHandler().postDelayed(openAlbumRunnable, 200);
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
}
