package com.torbedor.iReader.read.ui;

import adapter.BookmarkListAdapter;
import adapter.ChapterCataloguePanel;
import adapter.ChapterListAdapter;
import adapter.NoteAdapter;
import adapter.OnPairActionListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.core.ebk3.BulkDownloadListener;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CatalogCache;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import java.util.List;
import java.util.Map;
import app.readorder.OrderDispatcher;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
{
    public String bookPath2;
    public String bookId = "";
    public BaseBook book;
    public LayoutCore layoutCore;
    public BookView bookView;
    public ConfigChanger configChanger;
    private Activity_BookBrowser_TXT txtActivity;

    private Time mTime = new Time();
    private String guideTag;
    private GuideUI mGuideUI;
    private BookSyncData mCloudBookInfo;

    private ReadDuration taskManager;


    private AbsWindow mWindow;

    private boolean brightnessChanged = false;

    private ChapterCataloguePanel mBookInfoProvider;

    private AdController adController2;

    private View mRender;


    public boolean mFlagB;

    private boolean mFlagO;

    private IdeaManager ideaManager;

    private TtsController ttsController;

    public static boolean sFlagA;

    public static boolean sFlagC;

    private float fontScale;

    private ChapSerialBookManager mChapSerialBook;

    private boolean mNeedRefresh;

    private boolean immersive;
    private boolean isPaused;

    private CatalogCache mCatalogCache = new CatalogCache();

    /**
     * Reading-area key handler: volume keys are passed through to the system while a window or a
     * highlight view is up, and every other key goes to the layout core.
     */
    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Returning false lets the system take the volume key instead of the reader consuming
            // it for paging.
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }

            int touchAction = Util.getJNIKeyEventCode(event);
            int actionType = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(touchAction, actionType);

        }
    }


    /**
     * Cancelling the open progress records fail code 2 and closes the reading activity.
     */
    class CancelListener2 implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            setOpenFailCode(2);
            getActivity().finish();
        }

    }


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
            public void onOpened(int arg0) {
            }

            @Override
            public void onClosed(int arg0) {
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
            public void onAction(Object arg0, Object arg1, int arg2) {
                mControl.dissmiss(900000001);
                checkUserFee(false);
                if (arg1 instanceof ChapterListAdapter) {
                    ChapterItem item = (ChapterItem) arg0;
                    layoutCore.onGotoChap(item.getId());
                    FeeManager.getInstance().setExtraInfo("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> p1 = new ArrayMap<>();
                    // Chapter ids are zero-based but reported one-based, e.g. id 0 is sent as cid
                    // "1".
                    p1.put("cid", String.valueOf(item.getId() + 1));
                    BEvent.event("bkmu0901", p1);
                } else if (arg1 instanceof BookmarkListAdapter) {
                    BookMark bookMark = (BookMark) arg0;
                    layoutCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList"); // 书籍书签列表点击
                    refreshAudioLayout(false);
                } else if (arg1 instanceof NoteAdapter) {
                    if (arg0 instanceof BookHighLight) {
                        // A highlight jumps to its start position, while an idea jumps to its end
                        // position.
                        layoutCore.onGotoPosition(((BookHighLight) arg0).positionS);
                    } else {
                        layoutCore.onGotoPosition(((PercentIdeaBean) arg0).positionE);
                    }
                    BEvent.event("notesList");
                }
            }

            @Override
            public void onChange(Object arg0, Object arg1, int arg2) {
                if (arg1 instanceof ChapterListAdapter) {
                } else if (arg1 instanceof BookmarkListAdapter) {
                    mBookInfoProvider.showMarkMenu(getActivity(), arg0);
                } else if (arg1 instanceof NoteAdapter) {
                    mBookInfoProvider.showNoteMenu(getActivity(), arg0, arg2);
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

    class CallbackKeys {

        static final String CALLBACK_KEY = "callback";

        static final String DATA_KEY = "data";

        static final String BEFORE_CLOSE_KEY = "before_close";

        static final String LOCATION_KEY = "location";

    }

}
