/*
 * Runs the text-to-speech player screen. The view tree is built in code: a play controller pinned
 * to the bottom, a title bar with tabs, and a two-page pager holding the player page and the
 * chapter catalog. The screen is bound to a TtsPlayPresenter whose live-data fields drive the UI
 * through the observers set up in onCreateView and initPages. Control clicks pass gating checks
 * before they reach the presenter: a quick-click guard, the TTS switch preference, and the
 * forbidden and available state. Presenter callbacks from other threads arrive through
 * postUiUpdate and postTimingUpdate, which move to the UI thread. A static currentInstance makes
 * each new player finish and release the previous one. The sleep timer callback and the account
 * callback are registered in onViewCreated and removed in finish.
 */
package com.torbedor.ReadComponent.TtsModule.Tts.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cd.TtsDialogHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.ReadComponent.TtsModule.Tts.adapter.TabPagerAdapter;
import com.torbedor.ReadComponent.TtsModule.Tts.bean.HolderBean;
import com.torbedor.ReadComponent.TtsModule.Tts.bean.TTSPlayPage;
import com.torbedor.ReadComponent.TtsModule.Tts.ui.view.BottomDialogView;
import com.torbedor.ReadComponent.TtsModule.Tts.ui.view.PlayControllerLayout;
import com.torbedor.ReadComponent.TtsModule.Tts.ui.view.PlayerSelectTimingView;
import com.torbedor.ReadComponent.TtsModule.Tts.ui.view.SlidingTabStrip;
import com.torbedor.ReadComponent.TtsModule.Tts.ui.view.TTSSpeedSelectView;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowTTSVoice;

import i6.TtsVoiceConfig;
import i6.TtsPlayPresenter;
import i6.PlayerStateHolder;

import j6.PlayPageAdapterData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import r6.LiveDataObserver;
import r6.TtsListenTracker;
import r6.TimeFormatUtil;

import s7.StatisticsUtil;
import s6.TtsTimingTimer;

import v6.TimingCallback;

import d6.TtsLogger;
import gd.FreeModeChecker;
import p6.TtsPageHolder;
import q6.PlayBackgroundDrawable;

/**
 * Fragment that is its own listener for the controller's play buttons, its seek bar and the timing
 * picker, so those views call the methods below directly. The presenter is created in the
 * constructor and must exist before onCreateView runs, because view setup reads its live-data
 * fields at once.
 */
public class TTSPlayerFragment extends BaseFragment<TtsPlayPresenter> implements PlayControllerLayout.PlayControlListener, PlayControllerLayout.SeekListener, PlayerSelectTimingView.TimingListener {

    /**
     * Holds the player page at index 0 and the catalog at index 1, matching PAGE_PLAY and
     * PAGE_CATALOG. It stays null until initPages runs from onCreateView, which is why every
     * page-update method returns early on null.
     */
    public List<TtsPageHolder> pages;

    /**
     * Last label shown on the speed button: "倍速" at the default progress of 50, otherwise the
     * formatted speed with an "X" suffix. While it is null or equal to "倍速", the statistics
     * methods report the configured TTS speed instead.
     */
    public String speed;
    /**
     * Created anew on each showVoiceWindow call. updateVoiceWindow only touches it while window
     * 900000012 is showing.
     */
    public WindowTTSVoice voiceWindow;
    /**
     * The most recently created player. onCreate finishes and releases any other instance held
     * here, and finish clears the field only if it still points to this fragment, so a newer
     * instance is never unset.
     */
    public static BaseFragment currentInstance;
    public RelativeLayout rootLayout;
    /**
     * A countdown that formats to this value is shown as the plain timing label instead of a time.
     */
    public static final String TIME_ZERO = "00:00";

    /**
     * 播放控制区域
     */
    public PlayControllerLayout playController;
    /**
     * 内容区域
     */
    public LinearLayout contentLayout;


    /**
     * 分页控制区域
     */
    public SlidingTabStrip tabStrip;
    /**
     * 分页view pager
     */
    public ZYViewPager viewPager;
    /**
     * 底部弹窗
     */
    public BottomDialogView bottomDialog;
    /**
     * 控制区域高度
     */
    public int controlHeight;
    /**
     * 定时view
     */
    public PlayerSelectTimingView timingView;
    /**
     * 速度选择
     */
    public TTSSpeedSelectView speedSelectView;
    /**
     * 当前展示的页码
     */
    public int currentPage;
    /**
     * 状态
     */
    public int playStatus = 0;

    /**
     * Index of the player page in both the pager and the pages list. It is also used as adapter
     * position 0 in every notifyItemChanged call and as load status 0 in postTimingUpdate.
     */
    public static final int PAGE_PLAY = 0;
    /**
     * Index of the catalog page. initPages adds it second, so it must stay one more than
     * PAGE_PLAY.
     */
    public static final int PAGE_CATALOG = 1;

    /**
     * Stays true until the first onResume completes. While true, reportSpeedStatistics sends
     * nothing, and reportEnterPage sends the extra events only when its flag argument asks for
     * them.
     */
    public boolean firstLaunch = true;

    /**
     * The list handed to the player-page adapter on the first voice update. getVoiceName reads the
     * current voice name from it for statistics.
     */
    public List<HolderBean> holderBeans;
    /**
     * Becomes true once the first voice data has arrived. It allows speed statistics and the
     * play-info event on entering the player page.
     */
    public boolean hasVoiceList;

    /**
     * Created lazily by initData when the chapter list arrives, then released and set to null in
     * onDestroy, so every user checks it for null first.
     */
    public TtsListenTracker listenTracker;
    /**
     * Page name, type and key reported to PluginRely. It is replaced by a copy on each update
     * rather than edited in place.
     */
    public Bundle pageInfo;
    /**
     * Result of the last page-info report made in onResume; entry statistics are sent only when it
     * is true.
     */
    public boolean pageInfoReported;
    /**
     * Set when openOrderPage starts the order activity and cleared when any 4096 result arrives.
     * The handler messages in onActivityResult are sent only while it is false, that is, when the
     * result did not follow openOrderPage.
     */
    public boolean feePending;

    /**
     * Background of contentLayout, created in onCreateView. updateBackground swaps its bitmap and
     * does nothing before the view exists.
     */
    public PlayBackgroundDrawable backgroundDrawable;

    /**
     * Receives sleep-timer events. It is registered in onViewCreated when time remains and in
     * onTimingSelected, and finish clears it.
     */
    public final TimingCallback timingCallback = new TimingCallback() {
        @Override
        public void onFinish() {
            if (playController == null) {
                return;
            }
            // When the countdown ends, the button shows the timing label again instead of a time.
            playController.setTimerText(getResources().getString(R.string.timing));
        }

        @Override
        public void onTick(long j) {
            if (playController == null) {
                return;
            }
            // j is the remaining time in milliseconds; it is shown as mm:ss.
            updateTimingText(j);
        }
    };

    /**
     * Only the after-change hook acts: it passes both user names to onAccountChanged. Both hooks
     * return false.
     */
    public final IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            onAccountChanged(oldUserName, newUserName);
            return false;
        }
    };

    /**
     * The presenter is bound at construction, so mPresenter is non-null from onCreate onward.
     */
    public TTSPlayerFragment() {
        setPresenter(new TtsPlayPresenter(this));
    }

    /**
     * True only while the bottom dialog exists and is visible. onBackPress checks this first so
     * that Back closes the dialog before anything else.
     */
    private boolean isBottomDialogShowing() {
        return bottomDialog != null && bottomDialog.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a new bundle from a copy of the previous one, so a bundle already handed to
     * PluginRely is not changed. It sets the page name and type, uses the book id as the key
     * ("none" before any voice data) and returns PluginRely's result.
     */
    private boolean updatePageInfo(int pageIndex) {
        Bundle bundle = pageInfo != null ? (Bundle) pageInfo.clone() : new Bundle();
        pageInfo = bundle;
        // Any index other than PAGE_CATALOG counts as the player page.
        bundle.putString("page", pageIndex == PAGE_CATALOG ? "TTS目录页" : "TTS播放页");
        pageInfo.putString("page_type", pageIndex == PAGE_CATALOG ? "ttscatalog" : "ttsplay");
        String bookId = "none";
        if (mPresenter != null && mPresenter.voicePlayData != null && mPresenter.voicePlayData.getValue() != null) {
            bookId = mPresenter.voicePlayData.getValue().bookId;
        }
        pageInfo.putString("page_key", bookId);
        return PluginRely.getResultBySetPageInfo(pageInfo);
    }

    /**
     * Turns milliseconds into minutes and seconds with integer division and pads each part to two
     * digits. For example, 125999 ms gives 125 s, which is "02:05". Minutes are not capped at 59,
     * so 3600000 ms shows "60:00". Anything under one second gives "00:00", which shows the timing
     * label instead.
     */
    private void updateTimingText(long timeMs) {
        String hMSTimeByLongMs;
        int totalSeconds = (int) (timeMs / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (minutes > 9) {
            sb.append(minutes);
        } else {
            sb.append("0");
            sb.append(minutes);
        }
        sb.append(":");
        if (seconds > 9) {
            sb.append(seconds);
        } else {
            sb.append("0");
            sb.append(seconds);
        }
        if (TIME_ZERO.equals(sb.toString())) {
            hMSTimeByLongMs = getResources().getString(R.string.timing);
        } else {
            hMSTimeByLongMs = sb.toString();
        }
        playController.setTimerText(hMSTimeByLongMs);
    }

    /**
     * Skipped during the first launch and before the voice list exists. Otherwise it reports the
     * voice name, the speed label and the book's mAutoOrder from the database.
     */
    private void reportSpeedStatistics() {
        if (firstLaunch || !hasVoiceList) {
            return;
        }
        String bookId = "0";
        if (mPresenter != null && mPresenter.voicePlayData != null && mPresenter.voicePlayData.getValue() != null) {
            bookId = mPresenter.voicePlayData.getValue().bookId;
        }
        int parsedId = 0;
        // A book id that cannot be parsed is logged and left as 0. The finally block still runs,
        // so the report goes out with the lookup for id 0, where a missing row gives an auto-order
        // value of 0.
        try {
            parsedId = Integer.parseInt(bookId);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            BookItem query = DBAdapter.getInstance().queryBookID(parsedId);
            // The speed button label is used unless it is null or the default "倍速". In that case
            // the configured mTTSSpeed is formatted with an "X" suffix.
            StatisticsUtil.reportPlayInfo(getVoiceName(holderBeans), (speed == null || speed.equals("倍速")) ? TimeFormatUtil.formatSpeed(ConfigMgr.getInstance().getReadConfig().mTTSSpeed) + "X" : speed, String.valueOf(query == null ? 0 : query.mAutoOrder));
        }
    }

    /**
     * The catalog page always sends its page-enter event, and sends catalog-show only if
     * showSettingEntry is true or this is not the first launch. The player page sends page-enter
     * with voice, speed and auto-order, plus play info under the same conditions or once voice
     * data exists. Page selection passes true; onResume passes false.
     */
    private void reportEnterPage(int pageIndex, boolean showSettingEntry) {
        if (pageIndex == PAGE_CATALOG) {
            StatisticsUtil.reportPageEnter("enter_ttscatalog_page", "1281", "TTS目录页", false);
            if (showSettingEntry || !firstLaunch) {
                StatisticsUtil.reportCatalogShow();
                return;
            }
            return;
        }
        String bookId = "0";
        if (mPresenter != null && mPresenter.voicePlayData != null && mPresenter.voicePlayData.getValue() != null) {
            bookId = mPresenter.voicePlayData.getValue().bookId;
        }
        int parsedId = 0;
        try {
            parsedId = Integer.parseInt(bookId);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            BookItem query = DBAdapter.getInstance().queryBookID(parsedId);
            String speedText = (speed == null || speed.equals("倍速")) ? TimeFormatUtil.formatSpeed(ConfigMgr.getInstance().getReadConfig().mTTSSpeed) + "X" : speed;
            StatisticsUtil.reportPageEnter("enter_ttsplay_page", "1380", "TTS播放页", true, getVoiceName(holderBeans), speedText, String.valueOf(query == null ? 0 : query.mAutoOrder));
            // The voice and speed values computed for page-enter are reused here so both events
            // carry the same data.
            if (showSettingEntry || !firstLaunch || hasVoiceList) {
                StatisticsUtil.reportPlayInfo(getVoiceName(holderBeans), speedText, String.valueOf(query == null ? 0 : query.mAutoOrder));
            }
        }
    }

    /**
     * Creates the tracker at most once until onDestroy sets it to null. It is called on every
     * chapter-list change, so a later list recreates the tracker after a destroy.
     */
    private void initData() {
        if (listenTracker == null) {
            listenTracker = new TtsListenTracker();
        }
    }

    /**
     * 初始化view
     */
    private void initSpeedView() {
        // Built once and reused each time the speed panel opens, so the slider keeps its last
        // position.
        if (null != speedSelectView) {
            return;
        }
        speedSelectView = new TTSSpeedSelectView(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        speedSelectView.setLayoutParams(layoutParams);
        speedSelectView.setPadding(0, Util.dipToPixel(getActivity(), 16), 0, Util.dipToPixel(getActivity(), 31));
        // Dragging only moves the slider. Releasing applies the speed by updating the button
        // label, the slider and the presenter's speed together.
        speedSelectView.setSpeedChangeListener(new TTSSpeedSelectView.OnSpeedChangeListener() {
            @Override
            public void onSpeedChanging(int i) {
                speedSelectView.setSpeedProgress(i);
            }

            @Override
            public void onSpeedSelected(int i) {
                setSpeedText(i);
                speedSelectView.setSpeedProgress(i);
                mPresenter.setSpeed(i);
            }
        });
    }

    /**
     * Built once at the controller's height with this fragment as listener. selectOption(-1) is
     * applied on every open, not only the first.
     */
    private void initTimingView() {
        if (null == timingView) {
            timingView = new PlayerSelectTimingView(getActivity());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controlHeight);
            timingView.setLayoutParams(layoutParams);
            timingView.setTimingListener(this);
        }
        timingView.selectOption(-1);
    }

    /**
     * Safe to call after the views are gone, because it checks for a null controller.
     */
    private void resetLoading() {
        if (null != playController) {
            playController.resetLoading();
        }
    }

    /**
     * Scans the whole list, so the last VoicePlay entry wins. It returns "none" for a null list or
     * when the list has no VoicePlay.
     */
    private String getVoiceName(List<HolderBean> list) {
        String voiceName = "none";
        if (list == null) {
            return "none";
        }
        for (HolderBean holderBean : list) {
            if (holderBean instanceof TTSPlayPage.VoicePlay) {
                voiceName = ((TTSPlayPage.VoicePlay) holderBean).voiceName;
            }
        }
        return voiceName;
    }

    /**
     * 播放控制初始化
     */
    private void initPlayController() {
        // Must run before the content layout and the seek tip are added, since both are positioned
        // ABOVE this view's id. It also sets controlHeight, which the bottom dialogs use for their
        // height.
        playController = new PlayControllerLayout(getActivity());
        playController.setId(R.id.id_play_controller);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_BOTTOM pins the controller to the bottom. Its height of
        // 128dp is reused for the bottom dialogs.
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playController.setLayoutParams(rl);
        playController.setControlListener(this);
        playController.setSeekListener(this);
        rootLayout.addView(playController);
        controlHeight = Util.dipToPixel(getActivity(), 128);
    }

    /**
     * Builds a rounded, semi-transparent text bubble that sits right above the controller. It
     * starts as GONE and is handed to the controller through setSeekTipView.
     */
    private void initSeekTip() {
        TextView seekTip = new TextView(getActivity());
        seekTip.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel(getActivity(), 12), getResources().getColor(R.color.color_A6222222)));
        seekTip.setGravity(Gravity.CENTER);
        seekTip.setTextColor(Color.WHITE);
        seekTip.setIncludeFontPadding(false);
        seekTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        seekTip.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(getActivity(), 23));
        // Depends on initPlayController having set the controller's id and added it to rootLayout.
        layoutParams.addRule(RelativeLayout.ABOVE, playController.getId());
        seekTip.setLayoutParams(layoutParams);
        int dipToPixel = Util.dipToPixel(getActivity(), 8);
        seekTip.setPadding(dipToPixel, 0, dipToPixel, 0);
        rootLayout.addView(seekTip);
        playController.setSeekTipView(seekTip);
    }

    /**
     * The add(index, …) calls only work in this order on the empty list: player page at 0, then
     * catalog at 1.
     */
    private void initPages() {
        pages = new ArrayList<>();
        final PlayPageAdapterData playPageAdapterData = new PlayPageAdapterData(getActivity(), mPresenter);
        final TtsPageHolder playerPage = new TtsPageHolder(getActivity(), "播放中", playPageAdapterData);
        pages.add(PAGE_PLAY, playerPage);
        // The first voice value creates the adapter list, keeps it in holderBeans, marks
        // hasVoiceList and reports speed statistics. Later values clear the list and add only the
        // new voice, which also removes any entries appended by addRecommend. Either way, item 0
        // is then redrawn.
        mPresenter.voicePlayData.observeForever(new LiveDataObserver.Observer<TTSPlayPage.VoicePlay>() {
            @Override
            public void onChanged(@Nullable TTSPlayPage.VoicePlay voicePlay) {
                if (playPageAdapterData.getData() == null) {
                    List<HolderBean> arrayList = new ArrayList<>();
                    arrayList.add(voicePlay);
                    playPageAdapterData.setData(arrayList);
                    holderBeans = arrayList;
                    hasVoiceList = true;
                    reportSpeedStatistics();
                } else {
                    playPageAdapterData.getData().clear();
                    playPageAdapterData.getData().add(voicePlay);
                }
                pages.get(PAGE_PLAY).getRecyclerView().getAdapter().notifyItemChanged(PAGE_PLAY);
            }
        });
        // Inflated with no parent. refreshCatalogPages attaches the chapter-list observer that
        // fills this view before it is wrapped as the catalog page.
        ViewGroup catelogViewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.pop_read_chap_list_pager_ext_tts, null);
        refreshCatalogPages(catelogViewGroup);
        TtsPageHolder cataLogPage = new TtsPageHolder(getActivity(), "目录", catelogViewGroup);
        pages.add(PAGE_CATALOG, cataLogPage);
    }

    /**
     * Stacks the title bar and a centred tab strip in one frame. The close icon calls onBackPress,
     * so closing follows the same dialog-first order as the Back key.
     */
    private void initTitleBar() {
        FrameLayout titleLayout = new FrameLayout(getActivity());
        titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(titleLayout);
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setNavigationIcon(R.drawable.ic_tts_close);
        titleBar.setImmersive(getIsImmersive());
        titleBar.enableDrawStatusCover(true);
        titleBar.setTitle("");
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dimensionPixelSize);
        titleBar.setLayoutParams(titleParams);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        titleLayout.addView(titleBar);
        tabStrip = new SlidingTabStrip(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dimensionPixelSize);
        // The top margin keeps the tabs below the status bar in
        // immersive mode.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = getIsImmersive() ? PluginRely.getStatusBarHeight() : 0;
        tabStrip.setLayoutParams(layoutParams);
        tabStrip.setIndicatorHeight(0);
        tabStrip.setTabTextSize(16);
        tabStrip.setIndicatorBottomMargin(getResources().getDimensionPixelSize(R.dimen.dp_2));
        tabStrip.onThemeChanged(true);
        tabStrip.setEqualTabWidth(false);
        tabStrip.setTabHorizontalPadding(Util.dipToPixel(getActivity(), 10));
        // Scrolls with animation and refreshes the catalog at once on a click, in addition to the
        // refresh in onPageSelected.
        tabStrip.setOnTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position, true);
                if (position == PAGE_CATALOG) {
                    refreshCatalog();
                }
            }
        });

        int padding = Util.dipToPixel(getActivity(), 8);
        tabStrip.setPadding(0, padding, 0, padding);

        titleLayout.addView(tabStrip);
    }

    /**
     * initPages must run first because the adapter is built from the pages list. initTitleBar must
     * have run already, since tabStrip is used here. Height 0 with weight 1 lets the pager fill
     * the space under the title bar.
     */
    private void initViewPager() {
        initPages();
        viewPager = new ZYViewPager(getActivity());
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        pageParams.weight = 1;
        viewPager.setLayoutParams(pageParams);
        contentLayout.addView(viewPager);
        tabStrip.setViewPager(viewPager);
        tabStrip.setPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is ViewPager's dragging state. The catalog is refreshed as soon as the
                // user starts dragging away from any page other than the catalog.
                if (state == 1 && currentPage != PAGE_CATALOG) {
                    refreshCatalog();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentPage is updated here only, and the drag handler above reads it.
                currentPage = position;
                if (position == PAGE_CATALOG) {
                    refreshCatalog();
                }
                updatePageInfo(position);
                // Passing true sends the catalog-show or play-info events regardless of
                // firstLaunch.
                reportEnterPage(position, true);
            }
        });
    }

    /**
     * Ignored until the controller exists.
     */
    public void setDownloadText(String downloadText) {
        if (playController == null) {
            return;
        }
        playController.setDownloadText(downloadText);
    }

    /**
     * Checks run in this order: quick-click or no presenter, forbidden book (toast), TTS switch
     * preference off (default on, shows a dialog), TTS not available (asks the presenter). Only
     * after all of them pass does the speed panel open at controlHeight, and a tap outside closes
     * it.
     */
    @Override
    public void onSpeedClick() {
        if (PluginRely.inQuickClick() || mPresenter == null) {
            return;
        }
        if (mPresenter.isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
            TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
        } else if (!mPresenter.isTtsAvailable()) {
            mPresenter.requestTtsAvailable();
        } else {
            initSpeedView();
            showBottomDialog(speedSelectView, controlHeight, true);
        }
    }

    /**
     * Expects item 0 of the player adapter data to be the VoicePlay that initPages puts there. The
     * "updatePlayerChapter" payload lets the adapter rebind only the chapter part.
     */
    public void setCatalogChapterName(String t) {
        if (pages == null) {
            return;
        }
        ((TTSPlayPage.VoicePlay) ((PlayPageAdapterData) pages.get(PAGE_PLAY).getData()).getData().get(PAGE_PLAY)).chapterName = t;
        pages.get(PAGE_PLAY).getRecyclerView().getAdapter().notifyItemChanged(PAGE_PLAY, "updatePlayerChapter");
    }

    /**
     * Listen-book ids of zero or less are ignored, so the man-read entry is only ever turned on
     * here, never off.
     */
    public void updateManRead(TTSPlayPage.OtherInfo otherInfo) {
        if (otherInfo.listenBookId <= 0) {
            return;
        }
        if (pages == null) {
            return;
        }
        ((TTSPlayPage.VoicePlay) ((PlayPageAdapterData) pages.get(PAGE_PLAY).getData()).getData().get(PAGE_PLAY)).isShowManRead = true;
        ((TTSPlayPage.VoicePlay) ((PlayPageAdapterData) pages.get(PAGE_PLAY).getData()).getData().get(PAGE_PLAY)).manReadId = otherInfo.listenBookId;
        pages.get(PAGE_PLAY).getRecyclerView().getAdapter().notifyItemChanged(PAGE_PLAY, "updatePlayerManRead");
    }

    /**
     * Appends after the voice item and redraws the whole player page, not a single item.
     */
    public void addRecommend(HolderBean recommendBean) {
        if (pages == null) {
            return;
        }
        ((PlayPageAdapterData) pages.get(PAGE_PLAY).getData()).getData().add(recommendBean);
        pages.get(PAGE_PLAY).refresh();
    }

    /**
     * param is passed as the payload for item 0, so the adapter decides which part to rebind.
     */
    public void refreshPlayerItem(String param) {
        if (pages == null) {
            return;
        }
        pages.get(PAGE_PLAY).getRecyclerView().getAdapter().notifyItemChanged(PAGE_PLAY, param);
    }

    /**
     * Does nothing before initPages has run.
     */
    public void refreshCatalog() {
        if (pages == null) {
            return;
        }
        pages.get(PAGE_CATALOG).refresh();
    }

    /**
     * Writes the name and redraws when it differs from the stored one. An empty or null name is
     * always written.
     */
    public void updateVoiceName(String voiceName) {
        if (pages == null) {
            return;
        }
        if (TextUtils.isEmpty(voiceName) || !voiceName.equals(((TTSPlayPage.VoicePlay) ((PlayPageAdapterData) pages.get(PAGE_PLAY).getData()).getData().get(PAGE_PLAY)).voiceName)) {
            ((TTSPlayPage.VoicePlay) ((PlayPageAdapterData) pages.get(PAGE_PLAY).getData()).getData().get(PAGE_PLAY)).voiceName = voiceName;
            pages.get(PAGE_PLAY).getRecyclerView().getAdapter().notifyItemChanged(PAGE_PLAY, "updatePlayerVoice");
        }
    }

    /**
     * Acts only when the tracker, the presenter, its book controller and book item all exist, the
     * user is logged in, and the old name is non-null. The tracker then reloads the current book
     * if the user name actually changed.
     */
    public void onAccountChanged(String oldUserName, String newUserName) {
        if (listenTracker == null || mPresenter == null || mPresenter.bookController == null || mPresenter.bookController.getBookItem() == null || !PluginRely.isLoginSuccess() || oldUserName == null) {
            return;
        }
        if (!oldUserName.equals(newUserName) && listenTracker != null) {
            listenTracker.reloadBook(String.valueOf(mPresenter.bookController.getBookItem().mBookID));
        }
    }

    /**
     * Uses the non-"arrive" variant, so the type-24 branch sends pk=client_bkOrder.
     */
    public void showFeeDialog(int vBuy) {
        openOrderPage(vBuy, false);
    }

    /**
     * Opens the order page for the first missing chapter. With no network (getNetType is -1) it
     * only shows a toast. Request code 4096 is the one onActivityResult handles.
     */
    public void openOrderPage(int vBuy, boolean arrive) {
        String formatUrl;
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if (mPresenter != null && mPresenter.bookController != null && mPresenter.bookController.getBookItem() != null) {
            Intent intent = new Intent(getActivity(), ActivityFee.class);
            intent.putExtra("start_from", 1);
            int bookId = mPresenter.bookController.getBook().getBookId();
            if (mPresenter.bookController.getBookItem().mType != 24) {
                // Starts from the chapter after the one at the current layout position. For
                // example, at chapter index 4 the scan begins at 5. If 5 and 6 exist and 7 is
                // missing both in the core and on disk, the loop stops at 7 and cid becomes 8.
                // With 10 chapters and none missing, it stops at 10 and cid becomes 11.
                int i = core.getPositionChapIndex(mPresenter.layoutCore.getPosition()) + 1;
                String chapDir = PATH.getChapDir();
                File file = new File(chapDir);
                // Without the chapter directory the scan cannot check files, so a toast is shown
                // and no page opens.
                if (!file.exists()) {
                    APP.showToast(APP.getString(R.string.pack_accept_fail));
                    return;
                }
                while (true) {
                    int i2 = i;
                    if (mPresenter.bookController.getChapterCount() <= i2) {
                        break;
                    }
                    String ChapPathName = PATH.getChapPathName(bookId, i2);
                    LOG.I("LOG", "bookID:" + bookId + " chapID:" + i2);
                    if (mPresenter.layoutCore.isMissingChap(i2) && !new File(ChapPathName).exists()) {
                        break;
                    }
                    i = i2 + 1;
                }
                formatUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (i + 1) + "&pk=client_bkOrder&pca=ReadMenu" + "&vBuy=" + vBuy;
            } else {
                // For book type 24 the chapter is the current index plus one, and arrive chooses
                // between the two pk values.
                formatUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (mPresenter.bookController.getCurrentChapterIndex() + 1) + "&pk=" + (arrive ? "client_downchapter" : "client_bkOrder") + "&pca=ReadMenu" + "&vBuy=" + vBuy;
            }
            // Set just before launching, so the result for this launch skips the handler messages
            // in onActivityResult.
            feePending = true;
            intent.putExtra("feeUrl", formatUrl);
            startActivityForResult(intent, 4096);
            Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
        }
    }

    /**
     * Progress 50 is treated as the default speed and shows "倍速". The button label and the speed
     * field are always set to the same text.
     */
    public void setSpeedText(int progress) {
        if (playController == null) {
            return;
        }
        if (progress == 50) {
            playController.setSpeedText("倍速");
            speed = "倍速";
        } else {
            playController.setSpeedText(TimeFormatUtil.formatSpeed(progress) + "X");
            speed = TimeFormatUtil.formatSpeed(progress) + "X";
        }
    }

    /**
     * Starts from the read config, where mode 0 stays 0 and any other value becomes 1. The
     * presenter's voice config replaces all three values only when its mode is not -1 and both of
     * its voices are non-null. It does nothing if the presenter has no voice config.
     */
    public void showVoiceWindow() {
        TtsVoiceConfig voiceConfig = mPresenter.getVoiceConfig();
        if (voiceConfig == null) {
            return;
        }
        int mode = ConfigMgr.getInstance().getReadConfig().mTTSMode == 0 ? 0 : 1;
        String localVoice = ConfigMgr.getInstance().getReadConfig().mTTSVoiceL;
        String onlineVoice = ConfigMgr.getInstance().getReadConfig().mTTSVoiceO;
        if ((voiceConfig.mode != -1)
                && (voiceConfig.localVoice != null
                && (voiceConfig.onlineVoice != null))) {
            mode = voiceConfig.mode;
            localVoice = voiceConfig.localVoice;
            onlineVoice = voiceConfig.onlineVoice;
        }
        voiceWindow = new WindowTTSVoice(getPresenter());
        voiceWindow.init(voiceConfig.getLocalVoiceIds(), voiceConfig.getLocalVoiceNames(), voiceConfig.getOnlineVoiceIds(), voiceConfig.getOnlineVoiceNames(), voiceConfig.getVoiceInfo());

        // A saved voice equal to "##_##_##" is swapped for the first id in that list, but only
        // when the list is not empty.
        if (!Util.isEmpty(voiceConfig.getLocalVoiceIds()) && localVoice.equals("##_##_##")) {
            localVoice = voiceConfig.getLocalVoiceIds()[0];
        }
        if (!Util.isEmpty(voiceConfig.getOnlineVoiceIds()) && onlineVoice.equals("##_##_##")) {
            onlineVoice = voiceConfig.getOnlineVoiceIds()[0];
        }
        voiceWindow.setCheckedTTS(mode, localVoice, onlineVoice);
        voiceWindow.setOnTTSVoiceChangedListener(new WindowTTSVoice.OnTTSVoiceChangedListener() {
            @Override
            public boolean onTTSChangeMode(int checkedType, String name) {
                if (checkedType == 1 && Device.getNetType() == -1) {
                    APP.showToast(R.string.tts_tip_auto_switch_local);
                    return false;
                }
                ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(checkedType);
                voiceConfig.changeMode(checkedType);
                return true;
            }

            @Override
            public void onTTSChangeVoice(int mode, String voiceID, String voiceName, int idx) {
                // The voice id and name are saved for the active mode, and the click is reported
                // with a 1-based position. The voice config, the window's check mark and the
                // player item's voice name are then updated, and an event whose id depends on the
                // mode is sent.
                if (mode == 0) {
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(voiceID);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(voiceName);
                    getPresenter().reportClick("click_ttsplay_content", voiceName, voiceID, String.valueOf(idx + 1), "离线语音", "2391");
                } else if (mode == 1) {
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(voiceID);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(voiceName);
                    getPresenter().reportClick("click_ttsplay_content", voiceName, voiceID, String.valueOf(idx + 1), "在线语音", "2391");
                }
                voiceConfig.changeVoice(voiceID);
                voiceWindow.changeVoiceSuccess(voiceID);
                updateVoiceName(voiceName);

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", voiceName);
                map.put("tts_type", TtsVoiceConfig.getTtsType());
                map.put("pluginVersion", TtsVoiceConfig.getPluginVersion());
                BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", map);
            }
        });

        // 900000012 is the window id that onBackPress and updateVoiceWindow also check. The back
        // icon inside the window closes it by the same id.
        mControl.show(900000012, voiceWindow);
        voiceWindow.mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mControl.dissmiss(900000012);
            }
        });
    }

    /**
     * Has effect only while the voice window is open and non-null, then reapplies the checked
     * voices and the mode.
     */
    public void updateVoiceWindow(int mode, String localVoice, String onlineVoice) {
        if (mControl.isShowing(900000012) && voiceWindow != null) {
            voiceWindow.setCheckedTTS(mode, localVoice, onlineVoice);
            voiceWindow.changeMode();
        }
    }

    /**
     * z2 is passed through unchanged to the drawable.
     */
    public void updateBackground(BitmapDrawable t, boolean z2) {
        if (backgroundDrawable == null) {
            return;
        }
        backgroundDrawable.setBitmap(t, z2);
    }

    /**
     * The dialog is added to rootLayout's parent rather than to rootLayout, so it covers the whole
     * fragment including the controller. It is created once and reused, and nothing happens until
     * rootLayout is attached. i is the height given to the content view.
     */
    public void showBottomDialog(View view, int i, boolean outsideCancelable) {
        if (rootLayout == null) {
            return;
        }
        if (rootLayout.getParent() == null) {
            return;
        }
        final ViewGroup p = (ViewGroup) rootLayout.getParent();
        if (null == bottomDialog) {
            bottomDialog = new BottomDialogView(getActivity());
            p.addView(bottomDialog);
        }
        bottomDialog.setOutsideCancelable(outsideCancelable);
        bottomDialog.setContentView(view, i);
        bottomDialog.setOnDismissListener(new BottomDialogView.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
        bottomDialog.show();
    }

    /**
     * Runs on the UI thread and does nothing once the fragment is finishing. i is used both as the
     * play status and as the progress. i2 is used as the duration and as the value checked against
     * the chapter count: with 10 chapters, 0 gives previous=false and 9 gives next=false.
     */
    public void postUiUpdate(final int i, final int i2) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                setPlayStatus(i);
                updateProgress(i, i2);
                setPreviousNextAlpha(i2 > 0, i2 < mPresenter.bookController.getChapterCount() - 1);
            }
        });
    }

    /**
     * Runs on the UI thread and maps status 2 to load status 1 and any other value to 0. A
     * forbidden book also disables the play button.
     */
    public void postTimingUpdate(final int i, final int i2, final long j) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (playController == null) {
                    return;
                }
                if (i == 2) {
                    playController.bindLoadStatus(1);
                } else {
                    playController.bindLoadStatus(PAGE_PLAY);
                }
                if (mPresenter.isTtsForbidden() && playController.mPlayingView != null) {
                    playController.mPlayingView.setEnabled(false);
                }
            }
        });
    }

    /**
     * The buy entry shows only for non-null info that is not free. onCreateView's observer forces
     * some book types to free before calling this.
     */
    public void updateBuyState(TTSPlayPage.OtherInfo t) {
        if (playController == null) {
            return;
        }
        playController.setBuyVisible(t != null && !t.isFree);
    }

    /**
     * Enables the seek bar only when the book is not forbidden, TTS is available and the TTS
     * switch preference is on (default on).
     */
    public void updateBuyVisibility() {
        playController.setSeekBarEnabled(!mPresenter.isTtsForbidden() && mPresenter.isTtsAvailable() && PluginRely.getSPBoolean("sdk_manager_tts_status", true));
    }

    /**
     * The current status comes from the button's tag and is 0 when the tag is not an Integer.
     * Status 0 or 4 resumes, if the switch is on, and shows status 3 on success. Status 1 or 3
     * pauses, shows 4 and logs the pause together with whether the presenter's own state is 3. Any
     * other tag is ignored.
     */
    @Override
    public void onPlayPauseClick(View view) {
        if (PluginRely.inQuickClick() || mPresenter == null) {
            return;
        }
        int status = 0;
        Object tag = view.getTag();
        if (tag instanceof Integer) {
            if (tag == null) {
                return;
            }
            status = (Integer) tag;
        }
        switch (status) {
            case 0:
            case 4:
                if (PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
                    if (mPresenter.resume()) {
                        setPlayStatus(3);
                        return;
                    }
                    return;
                } else {
                    TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
                    return;
                }
            case 1:
            case 3:
                if (mPresenter.pause()) {
                    setPlayStatus(4);
                    if (mPresenter != null && mPresenter.playStateData != null && mPresenter.playStateData.getValue() != null) {
                        TtsLogger.instance.reportPause("否", mPresenter.playStateData.getValue().intValue() == 3);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Unregisters the account callback and the timer callback before releasing the presenter, so
     * neither calls back into a finished player. The static field is cleared only if it still
     * refers to this instance.
     */
    @Override
    public void finish() {
        Account.getInstance().removeAccountChangeCallback(accountChangeCallback);
        TtsTimingTimer.setCallback(null);
        mPresenter.release();
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.finish();
    }

    /**
     * Has the same gating as the other transport buttons, without the forbidden or availability
     * checks.
     */
    @Override
    public void onNextClick() {
        if (PluginRely.inQuickClick() || mPresenter == null) {
            return;
        }
        if (!PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
            TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
        } else {
            mPresenter.playNext();
        }
    }

    /**
     * Forwards the reset straight to the presenter.
     */
    @Override
    public void onTimingSelectedReset() {
        if (mPresenter == null) {
            return;
        }
        mPresenter.onTimingReset();
    }

    /**
     * Has the same gating order as onSpeedClick, then opens the timing picker at controlHeight.
     */
    @Override
    public void onTimerClick() {
        if (PluginRely.inQuickClick()) {
            return;
        }
        if (mPresenter == null) {
            return;
        }
        if (mPresenter.isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
            TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
        } else if (!mPresenter.isTtsAvailable()) {
            mPresenter.requestTtsAvailable();
        } else {
            initTimingView();
            showBottomDialog(timingView, controlHeight, true);
        }
    }

    /**
     * Returning false marks this fragment as not recyclable by the base class.
     */
    @Override
    public boolean canRecyle() {
        return false;
    }

    /**
     * A timing of -1 or 0 cancels: the label is reset and the timer is started with -1 without
     * setting a callback. Any other value sets the callback and starts the timer with the value
     * cast to int.
     */
    @Override
    public void onTimingSelected(int index, long timing) {

        if (timing == -1 || timing == 0) {
            playController.setTimerText(getResources().getString(R.string.timing));
            TtsTimingTimer.start(-1L);
        } else {
            TtsTimingTimer.setCallback(timingCallback);
            TtsTimingTimer.start((int) timing);
        }
    }

    /**
     * Uses a shorter 200 ms quick-click window than the other buttons, so repeated seeks register
     * faster.
     */
    @Override
    public void onForwardClick() {
        if (PluginRely.inQuickClick(200L) || mPresenter == null) {
            return;
        }
        if (!PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
            TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
        } else {
            mPresenter.seekForward();
        }
    }

    /**
     * In free mode (mode 5 or the free-mode checker) the download button stays hidden. Otherwise
     * it is hidden first and then shown, with download info loaded, only for book types 9, 10 or
     * 24 that have a chapter list.
     */
    public void onRecommend() {
        if (FreeControl.getInstance().getCurrentMode() == 5 || FreeModeChecker.getInstance().isFreeMode()) {
            playController.setDownloadVisibility(View.GONE);
        } else {
            playController.setDownloadVisibility(View.GONE);
            if (mPresenter.bookController != null
                    && mPresenter.bookController.getBookItem() != null
                    && (mPresenter.bookController.getBookItem().mType == 9
                    || mPresenter.bookController.getBookItem().mType == 10
                    || mPresenter.bookController.getBookItem().mType == 24)
                    && mPresenter.bookController.getChapterList(true) != null) {
                playController.setDownloadVisibility(View.VISIBLE);
                mPresenter.loadDownloadInfo();
            }
        }
    }

    @Override
    public void onPreviousClick() {
        if (PluginRely.inQuickClick() || mPresenter == null) {
            return;
        }
        if (!PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
            TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
        } else {
            mPresenter.playPrevious();
        }
    }

    /**
     * Mirrors onForwardClick but seeks backward.
     */
    @Override
    public void onRewindClick() {
        if (PluginRely.inQuickClick(200L) || mPresenter == null) {
            return;
        }
        if (!PluginRely.getSPBoolean("sdk_manager_tts_status", true)) {
            TtsDialogHelper.showTipDialog(APP.getCurrActivity(), "需要开启TTS听书功能", "", "", null);
        } else {
            mPresenter.seekBackward();
        }
    }

    /**
     * Handles only request code 4096 and always hides the progress dialog. Result 0 is Android's
     * RESULT_CANCELED and -1 is RESULT_OK. The presenter message for each is sent only when
     * feePending is false. A successful result also reloads the book in the tracker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 4096) {
            hideProgressDialog();
            if (resultCode == 0) {
                if (!feePending && mPresenter.getHandler() != null) {
                    mPresenter.getHandler().sendEmptyMessage(90072);
                }
            } else if (resultCode == -1) {
                if (!feePending && mPresenter.getHandler() != null) {
                    mPresenter.getHandler().sendEmptyMessage(90071);
                }
                if (mPresenter != null && mPresenter.bookController != null && mPresenter.bookController.getBookItem() != null) {
                    listenTracker.reloadBook(String.valueOf(mPresenter.bookController.getBookItem().mBookID));
                }
            }
            // Cleared after every 4096 result, whatever the result code, so the next launch starts
            // fresh.
            feePending = false;
        }
    }


    /**
     * Closes things in priority order: the bottom dialog, then the voice window, then the
     * presenter's back handling followed by finish. It always returns true, so Back never falls
     * through to the host.
     */
    @Override
    public boolean onBackPress() {
        if (isBottomDialogShowing()) {
            bottomDialog.dismiss();
        } else if (getWindowControl() != null && getWindowControl().isShowing(900000012)) {
            getWindowControl().dissmiss(900000012);
        } else {
            if (mPresenter != null) {
                mPresenter.onBackPressed();
            }
            finish();
        }
        return true;
    }

    /**
     * Keeps only one player alive: an older currentInstance is finished without animation and its
     * TtsPlayPresenter released before this one takes its place.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentInstance != null && currentInstance != this) {
            currentInstance.finishWithoutAnimation();
            if (currentInstance.getPresenter() instanceof TtsPlayPresenter) {
                ((TtsPlayPresenter) currentInstance.getPresenter()).release();
            }
        }
        currentInstance = this;
    }

    /**
     * Every touch on the root first disables PluginRely's gesture handling. The controller is
     * created first so the content layout can sit above it. Then come the background, title bar,
     * pager and seek tip, and finally the observers that tie presenter data to the views.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        rootLayout = new RelativeLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                PluginRely.enableGesture(false);
                return super.dispatchTouchEvent(ev);
            }

        };
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initPlayController();
        contentLayout = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.ABOVE, playController.getId());
        contentLayout.setLayoutParams(rl);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundDrawable = new PlayBackgroundDrawable(contentLayout,
                getResources().getColor(R.color.color_FFCCCCCC));
        contentLayout.setBackgroundDrawable(backgroundDrawable);
        rootLayout.addView(contentLayout);
        initTitleBar();
        initViewPager();
        initSeekTip();
        // Passes each chapter-state value to the tracker when one exists.
        mPresenter.trackerUpdateData.observe(new LiveDataObserver.Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (listenTracker != null) {
                    listenTracker.onChapterStateChanged(integer);
                }
            }
        });
        // Each recommendation is appended to the player page.
        mPresenter.recommendData.observe(new LiveDataObserver.Observer<TTSPlayPage.RecommendBean>() {
            @Override
            public void onChanged(TTSPlayPage.RecommendBean recommendBean) {
                addRecommend(recommendBean);
            }
        });
        // Keeps the speed button label in step with the presenter's speed.
        mPresenter.speedData.observe(new LiveDataObserver.Observer<Integer>() {
            @Override
            public void onChanged(Integer speed) {
                setSpeedText(speed);
            }
        });
        // Enables previous when the index is above 0 and next when it is below the chapter count
        // minus one. With 10 chapters, index 9 leaves next off. The tracker then gets the chapter
        // and whether the player status is 3.
        mPresenter.chapterIndexData.observe(new LiveDataObserver.Observer<Integer>() {
            @Override
            public void onChanged(Integer t) {
                if (t != null) {
                    if (mPresenter.bookController != null) {
                        int h = mPresenter.bookController.getChapterCount();
                        setPreviousNextAlpha(t > 0, t < h - 1);
                    }
                    if (listenTracker != null) {
                        listenTracker.setCurrentChapter(t, true);
                    }
                    if (mPresenter != null && mPresenter.chapterIndexData != null) {
                        if (listenTracker != null) {
                            listenTracker.updatePlayingState(mPresenter.chapterIndexData.getValue().intValue(), getPlayStatus() == 3);
                        }
                    }
                }
            }
        });
        // Null or empty chapter names are ignored, so the last real name stays shown.
        mPresenter.chapterNameData.observe(new LiveDataObserver.Observer<String>() {
            @Override
            public void onChanged(@Nullable String name) {
                if (name == null || name.length() == 0) {
                    return;
                }
                setCatalogChapterName(name);
            }
        });
        // Book types 10 and 5 are marked free on the received object itself before the buy state
        // is set, which hides the buy entry for them.
        mPresenter.otherInfoData.observe(new LiveDataObserver.Observer<TTSPlayPage.OtherInfo>() {
            @Override
            public void onChanged(TTSPlayPage.OtherInfo otherInfo) {
                updateManRead(otherInfo);
                if (mPresenter != null
                        && mPresenter.bookController != null
                        && mPresenter.bookController.getBook() != null
                        && (mPresenter.bookController.getBook().getBookType() == 10 || mPresenter.bookController.getBook().getBookType() == 5)) {
                    otherInfo.isFree = true;
                }
                updateBuyState(otherInfo);
            }
        });
        // Status 3 is treated as playing: the logger gets a play start with the book id from
        // PlayerStateHolder when that chain is present. Every other status logs a stop. The
        // tracker's playing flag is updated after the status is stored.
        mPresenter.playStateData.observe(new LiveDataObserver.Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                if (state == null) {
                    return;
                }
                setPlayStatus(state);
                if (state.intValue() == 3) {
                    if (PlayerStateHolder.getInstance() != null && PlayerStateHolder.getInstance().player != null && PlayerStateHolder.getInstance().player.bookController != null && PlayerStateHolder.getInstance().player.bookController.getBookItem() != null) {
                        TtsLogger.instance.onPlayStart(PlayerStateHolder.getInstance().player.bookController.getBookItem().mBookID);
                    }
                } else {
                    TtsLogger.instance.onPlayStop();
                }
                if (mPresenter != null && mPresenter.chapterIndexData != null && listenTracker != null) {
                    listenTracker.updatePlayingState(mPresenter.chapterIndexData.getValue().intValue(), getPlayStatus() == 3);
                }
            }
        });
        // Clears the "mReadMoreBookInfo" preference on every view creation.
        PluginRely.setSPString("mReadMoreBookInfo", "");
        return rootLayout;
    }

    /**
     * The field is stored even without a controller, so getPlayStatus and the tracker still see
     * the current status.
     */
    public void setPlayStatus(int status) {
        playStatus = status;
        if (playController == null) {
            return;
        }
        playController.bindPlayStatus(status);
    }

    /**
     * Used when no countdown time remains; a zero result shows the timing label.
     */
    public void setTimingText(long left) {
        String hMSTimeByLongMs = Util.timeToMediaString(left);
        if (TIME_ZERO.equals(hMSTimeByLongMs)) {
            hMSTimeByLongMs = getResources().getString(R.string.timing);
        }
        playController.setTimerText(hMSTimeByLongMs);
    }

    /**
     * The timer state is static, so a reopened player resumes a running countdown, re-registers
     * the callback and shows the remaining time. Otherwise the label is set from the remaining
     * value.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long remaining = TtsTimingTimer.remainingTime;
        if (remaining > 0) {
            TtsTimingTimer.resume();
            TtsTimingTimer.setCallback(timingCallback);
            updateTimingText(TtsTimingTimer.remainingTime);
        } else {
            setTimingText(remaining);
        }
        Account.getInstance().addAccountChangeCallback(accountChangeCallback);
    }

    /**
     * The presenter's progress is updated even when the controller is gone.
     */
    public void updateProgress(int progress, int duration) {
        if (playController != null) {
            playController.setDuration(duration);
            playController.updateProgress(progress, duration);
        }
        mPresenter.progress = progress;
    }

    /**
     * Downloads start when the book is forbidden or TTS is available, after switching to the
     * catalog page. Otherwise the presenter is asked to make TTS available.
     */
    @Override
    public void onDownloadClick() {
        if (mPresenter == null) {
            return;
        }
        if (mPresenter.isTtsForbidden() || mPresenter.isTtsAvailable()) {
            if (viewPager != null && viewPager.getCurrentItem() != PAGE_CATALOG) {
                viewPager.setCurrentItem(PAGE_CATALOG);
            }
            mPresenter.startDownload();
        } else {
            mPresenter.requestTtsAvailable();
        }
    }

    /**
     * Passes p to seekTo and stores total as the presenter's progress.
     */
    @Override
    public void onSeekCommitted(float p, int total) {
        mPresenter.seekTo(p);
        mPresenter.progress = total;
    }

    /**
     * Ignored until the controller exists.
     */
    public void setPreviousNextAlpha(boolean hasPrevious, boolean hasNext) {
        if (playController == null) {
            return;
        }
        playController.setPreviousNextAlpha(hasPrevious, hasNext);
    }

    /**
     * Releases the tracker and sets it to null. A later chapter-list change would recreate it
     * through initData.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        resetLoading();
        if (listenTracker != null) {
            listenTracker.release();
            listenTracker = null;
        }
        LOG.D("tts_log", String.format("onDestroy"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.D("tts_log", String.format("onPause"));
    }

    /**
     * Entry statistics are sent only when PluginRely accepts the page info. firstLaunch is cleared
     * afterwards, so the first resume reports as a first launch.
     */
    @Override
    public void onResume() {
        super.onResume();
        int item = viewPager == null ? 0 : viewPager.getCurrentItem();
        pageInfoReported = updatePageInfo(item);
        if (pageInfoReported) {
            reportEnterPage(viewPager.getCurrentItem(), false);
        }
        firstLaunch = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LOG.D("tts_log", String.format("onSaveInstanceState"));

    }

    public int getPlayStatus() {
        return this.playStatus;
    }

    /**
     * Looks up the voice view inside the player page's list. It returns null before the pages
     * exist or when that item is not bound.
     */
    public View getVoiceView() {
        if (pages != null && pages.size() > 0) {
            return pages.get(PAGE_PLAY).getRecyclerView().findViewById(R.id.id_tts_voice);
        }
        return null;
    }

    /**
     * Each chapter-list change makes sure the tracker exists and reinitialises it with the list,
     * the catalog view and the current chapter index. Catalog-show is reported if the catalog is
     * the visible page.
     */
    public void refreshCatalogPages(final ViewGroup view) {

        mPresenter.chapterListData.observeForever(new LiveDataObserver.Observer<ArrayList<ChapterItem>>() {
            @Override
            public void onChanged(@Nullable ArrayList<ChapterItem> chapterItems) {
                initData();
                if (chapterItems != null && mPresenter != null && mPresenter.chapterIndexData != null) {
                    listenTracker.init(mPresenter.bookController, chapterItems, view, mPresenter.chapterIndexData.getValue().intValue(), mPresenter);
                }
                if (viewPager != null && viewPager.getCurrentItem() == PAGE_CATALOG) {
                    StatisticsUtil.reportCatalogShow();
                }
            }
        });
    }
}
