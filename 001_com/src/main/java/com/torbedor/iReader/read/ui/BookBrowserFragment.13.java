package com.torbedor.iReader.read.ui;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.TTSControlListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.voice.entity.Relation;
import app.relation.RelationManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public BaseBook book;

    private Time mTime = new Time();

    private boolean mNeedRefresh;

    private MotionEvent downEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent upEvent = null;

    public LayoutCore layoutCore;

    public ConfigChanger configChanger;

    public BookView bookView;

    public static boolean sFlagA = false;
    public static boolean sFlagC = false;
    public boolean mFlagB = false;
    private boolean mFlagO = false;

    public String bookId = "";


    public static final String DICT_DIR = "dict";

    public static final String DICT_FILE_NAME = "dict.utf8.xdb";


    private String pageKey;

    private AbsWindow leftWindow;

    private AbsWindow absWindow2;

    private WindowCustomBackgroundTheme customBackgroundWindow;

    private AbsWindow autoScrollWindow;

    private float fontScale;

    private String bookPath;

    private boolean isPaused;

    private HighLighter highLighter;

    private Searcher searcher;

    private TtsController ttsController;

    private JNIDividePageCallback dividePageCallback;

    private JNINavigationCallback navigationCallback;

    private Relation relation;

    /**
     * Holds the fragment weakly so a pending chapter-id load does not keep it alive. It does
     * nothing once the fragment or its layoutCore is gone.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean isSuccess, ArrayList<Integer> chapterIds) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // The config is reapplied and the page redrawn only when the loaded ids include the
            // chapter being shown.
            if (chapterIds.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    class CallbackKeys {
        final static String CALLBACK_KEY = "callback";
        final static String DATA_KEY = "data";
        final static String BEFORE_CLOSE_KEY = "before_close";
        final static String LOCATION_KEY = "location";
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * Caches the reflected field after the first successful lookup. Returns false, after
         * logging, when the class or field is absent, and then the lookup is retried on the next
         * call.
         */
        static boolean initButtonBrightnessField() {

            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                Class lpCls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = lpCls.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }

            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has found the field.
         */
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
                // Any other tag only triggers the fee check.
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


}
