package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.ZipPluginInstaller;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
    GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    class CallbackKeys {
        static final String CALLBACK_KEY     = "callback";
        static final String DATA_KEY         = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY     = "location";
    }

    public com.torbedor.iReader.read.Book.BaseBook  book;
    public BookView bookView;
    public LayoutCore           layoutCore;

    public ConfigChanger        configChanger;
    public String               bookPath;
    private String              bookPath2;
    public boolean              mFlagB;
    private boolean             mNeedRefresh;
    private Time                mTime         = new Time();
    private JNIDividePageCallback    dividePageCallback;
    private JNINavigationCallback    navigationCallback;
    public static boolean       sFlagA;
    public static boolean       sFlagC;
    private boolean             flagK;
    private boolean             immersive;
    private CountDownTimer mCountDownTimer;

    private View rootView;
    private String guideTag;
    private GuideUI mGuideUI;

    private TtsController ttsController;

    private AdFrameLayout adContainer;
    private FrameLayout contentFrame;

    private boolean isPaused;
    private String ideaSummary;

    private Searcher searcher;
    private HighLighter highLighter;
    private int currentChapterId;
    private KnowledgeFloatView knowledgeFloatView;

    private boolean mFlagO;
    private MotionEvent downEvent = null ;
    private MotionEvent upEvent = null ;
    private Activity_BookBrowser_TXT txtActivity;

    /**
     * 通过反射设置窗口的按钮亮度
     */
    static class ButtonBrightnessHelper {
        /**
         * The field is looked up once and cached for every later call.
         */
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached, and false when the class or field cannot be
         * found. A failed lookup is retried on the next call.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            } else {
                try {
                    Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                    // getField only finds public fields, so a missing or non-public field ends up
                    // in the NoSuchFieldException branch.
                    buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    LOG.e(e);
                } catch (NoSuchFieldException e) {
                    LOG.e(e);
                }
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            // This does nothing until initButtonBrightnessField has succeeded.
            if (buttonBrightnessField == null) return;
            try {
                // Reflection failures are logged and swallowed, which leaves the params unchanged.
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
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
                String str = (String) view.getTag();
                if ("TTS".equals(str)) {
                    startTts();
                } else if ("AUTO".equals(str)) {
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
                            // The knowledge float view and its inner view are disabled before
                            // auto-scroll begins.
                            if (knowledgeFloatView != null) {
                                knowledgeFloatView.setEnabled(false);
                                knowledgeFloatView.innerView.setEnabled(false);
                            }
                            layoutCore.onTryStartAutoScroll();
                        }
                    });
                } else if ("SCREEN".equals(str)) {
                    font.closeWithoutAnimation();
                    toggleScreenDirection();
                } else if ("PROTECT_EYES".equals(str)) {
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
                } else if ("FULL_SCREEN_FLIP".equals(str)) {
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
                } else if ("SETTING".equals(str)) {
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
            public void onChange(View seek, float progress) {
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
                    String str = book.getLocationTag();
                    if (str != null) {
                        book.gotoPosition(str);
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
}
