/*
 * Shows a handwritten notebook as pages in a RecyclerView that either snaps one page at a time
 * horizontally or scrolls freely vertically, while a NotebookPresenter holds the pages, the
 * current position and the saved progress. Swipes at the ends, volume keys, the menu's buttons and
 * seek bar, and the chapter list all move pages through the presenter. showNotes, scrollToPage and
 * smoothScrollToPage are the public entry points for loading and moving the list. Handler messages
 * deliver the rest reminder and menu actions, and popup windows are shown through mControl under
 * fixed ids that later decide whether the navigation bar may be hidden. Resume and pause bracket
 * the broadcast receiver, the rest reminder and the reading-duration task, and the position is
 * saved on pause and on finish.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.NotebookGestureDetectorFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NotebookPresenter;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowNotebook;
import com.torbedor.iReader.ui.window.WindowNotebookSetting;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowUINotebookChapList;
import notebook.NotebookAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment expects to be hosted by ActivityBookBrowserNotebook, because onCreate casts
 * getActivity() to that type.
 */
public class NotebookBrowserFragment extends BaseFragment<NotebookPresenter> {
    private View rootView;
    /**
     * Frame that reports swipe directions. It is used only to show first or last page tips, not to
     * scroll the list.
     */
    private NotebookGestureDetectorFrameLayout gestureLayout;
    private RecyclerView contentView;

    /**
     * Attached only in the horizontal mode so that each fling settles on exactly one page. It is
     * detached for the vertical mode.
     */
    private PagerSnapHelper snapHelper;
    private LinearLayoutManager layoutManager;
    private NotebookAdapter adapter;

    private boolean nightMode;
    /**
     * Holds the page turn mode currently applied to the list. It starts at 0 until setPageTurnType
     * stores a different value.
     */
    private int pageTurnType;
    private ConfigChanger configChanger;
    /**
     * Set by applyWindowFlags only in the full-screen branch. toggleMenu uses it to show the
     * system bar while the menu is open.
     */
    private SystemBarTintManager systemBarTint;
    private ActivityBookBrowserNotebook activity;
    /**
     * Reading-duration tracker. It is started in onResume, paused in onPause and stopped in
     * onStop.
     */
    private ReadDuration taskManager;

    private NightShadowFrameLayout nightRootView;
    private CartoonInfoView bottomInfoView;
    /**
     * Non-null only between registerTimeReceiver and unregisterTimeReceiver. The null check is
     * what stops it from being registered twice.
     */
    private BroadcastReceiver timeReceiver;

    /**
     * The main menu window. It stays non-null only while that menu is open, because its onClosed
     * clears it, and the scroll listener and night toggle skip it when it is null.
     */
    private WindowNotebook notebookWindow;
    private WindowUINotebookChapList chapListWindow;
    private WindowNotebookSetting settingWindow;
    private WindowReadBrightNew brightWindow;


    /**
     * Handles three message ids here and passes everything else to the base class. It returns true
     * when either this method or super consumed the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean gone = false;
        switch (msg.what) {
            // Rest reminder: opens Activity_RestMinder, then schedules the next reminder so the
            // reminder repeats. removeMessages first drops any pending copy so only one stays
            // queued.
            case 451:
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_RestMinder.class);
                startActivity(intent);
                getHandler().removeMessages(451);
                long time = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                // mRestMindTime is in minutes. For example, 30 gives 30 * 60 * 1000 = 1,800,000
                // ms. The long type keeps the product from overflowing, and 0 or less turns the
                // repeat off.
                if (time > 0)
                    getHandler().sendEmptyMessageDelayed(451, time * 60 * 1000);
                gone = true;
                break;
            case 910021:
                int action = 0;
                // A message without obj becomes action 0, which dispatchMenuAction ignores.
                if (msg.obj != null) {
                    action = (int) msg.obj;
                }
                dispatchMenuAction(action);
                gone = true;
                break;
            case 910026:
                refreshInfo();
                gone = true;
                break;
            default:
                break;
        }

        if (!gone && !super.handleMessage(msg)) {
            return false;
        }
        return true;
    }

    /**
     * Creates the fragment with the file path in its arguments and its presenter already attached,
     * so mPresenter is ready before any lifecycle callback runs.
     */
    public static NotebookBrowserFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString(ActivityBookBrowserNotebook.EXTRA_FILE_PATH, path);

        NotebookBrowserFragment fragment = new NotebookBrowserFragment();
        fragment.setArguments(args);
        fragment.setPresenter(new NotebookPresenter(fragment));
        return fragment;
    }

    public NotebookBrowserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if another activity hosts this fragment.
        // restScreenOn is called here and on every touch or key down.
        activity = (ActivityBookBrowserNotebook) getActivity();
        configChanger = new ConfigChanger();
        activity.restScreenOn();
        taskManager = ReadDuration.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the night-shadow root, the gesture frame, the bottom info bar and the page
        // list. The later methods use these views directly.
        rootView = inflater.inflate(R.layout.browser_notebook, container);
        nightRootView = rootView.findViewById(R.id.notebook_root_view);
        gestureLayout = rootView.findViewById(R.id.gesture_detector);
        bottomInfoView = rootView.findViewById(R.id.cartoon_bottom_info_layout);
        contentView = rootView.findViewById(R.id.notebook_content);

        snapHelper = new PagerSnapHelper();
        // The orientation starts horizontal. setPageTurnType at the end of this method switches it
        // when the stored mode differs from the field's current value.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        contentView.setLayoutManager(layoutManager);

        // gesture listener
        gestureLayout.setDirectionListener(new NotebookGestureDetectorFrameLayout.DirectionListener() {
            @Override
            public void onDirection(int direction) {
                // Ignores swipes that come too close together, so a quick double swipe does not
                // show the toast twice.
                if (Util.inQuickClick()) {
                    return;
                }
                if (pageTurnType == NotePageBitmapUtils.PAGE_TURN_TYPE_DEFAULT) {
                    // In horizontal mode a right swipe on the first page shows the tip only when
                    // page 0 is really in view. getLastVisiblePosition returns 0 only when nothing
                    // after page 0 is visible.
                    if (direction == NotebookGestureDetectorFrameLayout.directionRight && mPresenter.isFirstPage(mPresenter.getCurrentPage())) {
                        if (getLastVisiblePosition() == 0) {
                            showFirstPageTip();
                        }
                    } else if (direction == NotebookGestureDetectorFrameLayout.directionLeft && mPresenter.isLastPage(mPresenter.getCurrentPage())) {
                        // A left swipe on the last page shows the tip and asks the presenter to
                        // offer more books.
                        showLastPageTip();
                        mPresenter.openMoreBooks();
                    }
                } else if (pageTurnType == NotePageBitmapUtils.TURN_TYPE_ALT) {
                    // In vertical mode a down swipe on the first page and an up swipe on the last
                    // page play the same roles as right and left in horizontal mode.
                    if (direction == NotebookGestureDetectorFrameLayout.directionDown && mPresenter.isFirstPage(mPresenter.getCurrentPage())) {
                        showFirstPageTip();
                    } else if (direction == NotebookGestureDetectorFrameLayout.directionUp && mPresenter.isLastPage(mPresenter.getCurrentPage())) {
                        showLastPageTip();
                        mPresenter.openMoreBooks();
                    }
                }

            }
        });

        contentView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The page label is refreshed on every scroll state change, not only when
                // scrolling stops.
                updatePageIndicator();
                switch (newState) {
                    // Once scrolling settles, the open menu's seek bar, percent text and reset
                    // button are brought up to date. The reset button is enabled only while the
                    // current page differs from the page marked when the menu opened.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (notebookWindow != null) {
                            notebookWindow.setProgress(mPresenter.getCurrentPageNum());
                            notebookWindow.setPagePercent(mPresenter.getCurrentPageNum(), mPresenter.getPageCount());
                            notebookWindow.setResetButtonStatus(mPresenter.getMarkedPageNum() != mPresenter.getCurrentPageNum());
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        // Applies the saved page turn mode. This has to run after the layout manager and list are
        // set up, because setPageTurnType changes both.
        setPageTurnType(NotePageBitmapUtils.getPageTurnType());
        return rootView;
    }

    // 设置阅读时长统计信息
    public void reportReadStat() {
        BookItem bookItem = mPresenter.getBookItem();
        if (bookItem != null) {
            taskManager.setReadType("read")
                    .setBookId("0")
                    .setSrc(bookItem.mBookSrc)
                    .setBookType("hwn");
        }

        updatePageIndicator();
    }

    /**
     * The adapter is created and attached on the first call only. Later calls replace the notes
     * and redraw every item.
     */
    public void showNotes(List<NotePage> notes) {
        if (adapter == null) {
            adapter = new NotebookAdapter(getContext(), mPresenter);
            contentView.setAdapter(adapter);
        }
        adapter.setNotes(notes);
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes the main menu (id 900000000) if it can be closed. Otherwise it builds a new
     * WindowNotebook, wires all its listeners and shows it. Nothing happens if mControl refuses to
     * open a menu.
     */
    private void toggleMenu() {
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else {
            if (!mControl.canOpenMenu()) {
                return;
            }
            SystemBarUtil.openNavigationBar(getActivity());
            String title = "";
            notebookWindow = new WindowNotebook(getActivity(), title);
            // When the system bar is normally hidden, it is shown for as long as the menu is open.
            // The menu header is padded so it sits below the bar. onClosed undoes this.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                activity.showSystemStatusBar();
                notebookWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            }
            notebookWindow.isImmersive = isImmersive2();
            notebookWindow.setNeedAdjustPadding(false);
            // 1行4列
            notebookWindow.setCol(4);
            notebookWindow.setMenus(IMenu.initNotebookMenu());
            // Night mode is read from the theme name prefix, so the menu's night check matches the
            // current theme.
            nightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
            notebookWindow.setNightCheck(nightMode);
            // 设置进度条
            notebookWindow.initProgressParam(mPresenter.getPageCount(), 1, mPresenter.getCurrentPageNum());
            // Records the page where the menu opened. The Reset button and the reset-button state
            // checks compare against it.
            mPresenter.markCurrentPage();

            notebookWindow.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {
                }

                @Override
                public void onClosed(int id) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                        activity.hideSystemStatusBar();
                    }
                    // The navigation bar is closed only if no window with id 900000001 (used for
                    // both brightness and settings) is showing, because those windows replace the
                    // menu and still need the bar.
                    if (!mControl.isShowing(900000001)) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            SystemBarUtil.closeNavigationBar(getActivity());
                        }
                    }
                    // Clearing the field lets the scroll listener, getBottomViews and
                    // toggleNightMode know the menu is gone.
                    notebookWindow = null;
                }
            });
            // 设置返回监听
            notebookWindow.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(int menuId, int back, int x, int y) {
                    // A back press from the menu dismisses it first, then leaves the reader after
                    // 100 ms so the dismissal can start before the activity finishes.
                    if (back == 1) {
                        mControl.dissmiss(menuId);
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitWithAnim();
                            }
                        }, 100);
                    }
                }
            });
            // 设置第二层菜单监听
            notebookWindow.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onClickItem(MenuItem item, View anchor) {
                    if (item == null) {
                        return;
                    }
                    switch (item.mId) {
                        // Brightness closes the main menu and opens its own window in the
                        // 900000001 slot.
                        case 3: {// 亮度
                            if (mControl != null) {
                                mControl.dissmiss(notebookWindow.getId());
                            }
                            showBrightWindow();
                            break;
                        }
                        // Night mode is toggled in place and the menu stays open.
                        case 14: {// 夜间模式
                            toggleNightMode();
                            break;
                        }
                        // Settings closes the main menu and opens the settings window in the
                        // 900000001 slot.
                        case 21: {// 阅读设置
                            if (mControl != null) {
                                mControl.dissmiss(notebookWindow.getId());
                            }
                            showSettingWindow();
                            break;
                        }
                        // The chapter list opens 200 ms after the menu is dismissed, giving the
                        // menu time to go away first.
                        case 20: {// 目录
                            if (mControl != null) {
                                mControl.dissmiss(notebookWindow.getId());
                            }
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showChapterList();
                                }
                            }, 200);
                            break;
                        }
                        default:
                            break;
                    }
                }

                @Override
                public void onLongClickItem(MenuItem item, View anchor) {
                }
            });
            notebookWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button is identified by its view tag. After Pre or Next, the seek bar
                    // follows the presenter's new page number.
                    String tag = (String) v.getTag();
                    if (tag.equalsIgnoreCase("Pre")) {
                        //上一页
                        mPresenter.previousPage();
                        notebookWindow.setProgress(mPresenter.getCurrentPageNum());
                    } else if (tag.equalsIgnoreCase("Next")) {
                        //下一页
                        mPresenter.nextPage();
                        notebookWindow.setProgress(mPresenter.getCurrentPageNum());
                    } else if (tag.equalsIgnoreCase("Reset")) {
                        //重置
                        mPresenter.jumpToPage(mPresenter.getMarkedPageNum());
                        notebookWindow.setProgress(mPresenter.getMarkedPageNum());
                        notebookWindow.setResetButtonStatus(false);
                    }
                }
            });
            notebookWindow.setListenerSeek(new ListenerSeek() {
                @Override
                public void onSeek(View v, int progress, int msg) {
                    mPresenter.jumpToPage(progress);
                    notebookWindow.setResetButtonStatus(mPresenter.getMarkedPageNum() != progress);
                }

                @Override
                public void adjust(View v, int progress, int msg) {
                    notebookWindow.setRemindVisible(View.VISIBLE);
                    notebookWindow.setPagePercent(progress, msg);
                }
            });
            // In immersive mode the menu is shown 100 ms later, otherwise at once. The open and
            // close checks are repeated inside because the menu state can change during the delay.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                    } else {
                        if (!mControl.canOpenMenu()) {
                            return;
                        }
                        mControl.show(900000000, notebookWindow);
                    }
                }
            }, notebookWindow.isImmersive ? 100 : 0);
        }
    }

    /**
     * Opens the page turn settings in the 900000001 slot. Every tap applies its mode at once and
     * then reflects the mode back into the window.
     */
    private void showSettingWindow() {
        settingWindow = new WindowNotebookSetting(getActivity());
        settingWindow.isImmersive = isImmersive2();
        settingWindow.setOnMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                // An unknown tag changes nothing, but the current mode is still pushed back into
                // the window.
                if ("LEFT_RIGHT".equals(tag)) {
                    setPageTurnType(NotePageBitmapUtils.PAGE_TURN_TYPE_DEFAULT);
                } else if ("UP_DOWN".equals(tag)) {
                    setPageTurnType(NotePageBitmapUtils.TURN_TYPE_ALT);
                }
                settingWindow.setPageTurnType(pageTurnType);
            }
        });
        settingWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        mControl.show(900000001, settingWindow);
        // Runs after show so the window displays the mode that is already in use.
        settingWindow.setPageTurnType(pageTurnType);
    }

    /**
     * Opens the brightness window in the 900000001 slot. It reads and writes separate brightness
     * and auto-brightness settings for night and day.
     */
    private void showBrightWindow() {
        brightWindow = new WindowReadBrightNew(getActivity());
        brightWindow.isImmersive = isImmersive2();
        brightWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
                brightWindow = null;
            }
        });
        boolean isFollow;
        int level;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {//夜间、日间下的亮度值需要拿到各自的
            isFollow = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            // Stored brightness is a 0 to 1 fraction and the window works in whole percent, so
            // 0.45 becomes level 45.
            level = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            isFollow = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            level = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        brightWindow.init(100, 10, level, 1, isFollow, true);

        // 夜间模式
        boolean isNightNow = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

        // Brings the general config's night flag in line with the theme before the window is used.
        // When the reader is not in night mode, the current theme is also stored back as the
        // reading style.
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNightNow);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) //没进行夜间切换，则主题替换成切换前的主题
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);

        brightWindow.setListenerBright(new ListenerBright() {
            @Override
            public void onChangeBright(float brightness) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    // Converts the window's 0 to 100 value back to a fraction, so 45 becomes 0.45.
                    // Moving the slider turns off auto brightness for the current mode.
                    configChanger.neightBrightnessTo(brightness / 100);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(brightness / 100);
                    configChanger.enableAutoBrightness(false);
                }
                final ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("val", String.valueOf(brightness));
                BEvent.event("bkmu0702", map);
                // Logs the chosen value and then applies the stored brightness to the window.
                activity.setBrightnessToConfig();
            }

            @Override
            public void onSwitchNight(boolean isNight) {
            }

            @Override
            public void onSwitchSys(boolean isAuto) {
                // Auto brightness is stored for the current mode only. The screen then follows
                // either the system value or the stored value, and the event's "tg" is "1" or "0"
                // to match.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(isAuto);
                } else {
                    configChanger.enableAutoBrightness(isAuto);
                }
                if (isAuto) {
                    activity.setBrightnessToSystem();
                    final ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    activity.setBrightnessToConfig();
                    final ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }
        });
        mControl.show(900000001, brightWindow);
    }

    // 切换夜间模式
    private void toggleNightMode() {
        nightMode = !nightMode;
        configChanger.enableNightMode(nightMode, false);
        if (notebookWindow != null)
            notebookWindow.refreshWhenNightChanged();
        if (notebookWindow != null) {
            notebookWindow.setNightCheck(nightMode);
        }
        nightRootView.startNightAnim(nightMode);
        activity.setBrightnessToConfig();
        Map<String, String> params = new ArrayMap<>();
        params.put("bar", "mutil");
        params.put("page_type", "reading");
        params.put("cli_res_type", "switch_day_and_night");
        // The logged mode is read back from the config after the change, not from the local flag.
        params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        params.put("book_type", "cartoon");
        BEvent.clickEvent(params, true, null);
    }

    /**
     * Builds the chapter list from the presenter's pages, with the current page selected. It is
     * sized to the root view, or 0 by 0 before the root view exists.
     */
    private void showChapterList() {
        chapListWindow = new WindowUINotebookChapList(getActivity(), rootView != null ? rootView.getWidth() : 0, rootView != null ? rootView.getHeight() : 0);
        // 设置书名
        chapListWindow.setBookName(mPresenter.getBookName());
        // 设置章节列表
        List<NotePage> chapItems = mPresenter.getPages();
        chapListWindow.setData(chapItems);
        // 设置当前章
        chapListWindow.setSelectedChapter(mPresenter.getCurrentPage());
        // 初始化颜色
        int bgColor = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
        int textColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
        chapListWindow.initColor(bgColor, textColor);


        chapListWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                chapListWindow = null;
            }
        });
        chapListWindow.setListenerItemClick(new WindowUINotebookChapList.ListenerItemClick() {
            @Override
            public void onItemClick(NotePage page, int index) {
                // Picking an entry jumps to its page number and closes the list (id 900000008).
                mPresenter.jumpToPage(page.mPageNum);
                mControl.dissmiss(900000008);
            }
        });
        // Does not show a second list while one is already on screen.
        if (!mControl.isShowing(900000008)) {
            mControl.show(900000008, chapListWindow);
        }
    }

    /**
     * Collects the bottom views of the menu, brightness and settings windows that are open. It
     * returns null rather than an empty list when none are open.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<>();
        if (notebookWindow != null && notebookWindow.getBottomView() != null) {
            views.add(notebookWindow.getBottomView());
        }
        if (brightWindow != null && brightWindow.getBottomView() != null) {
            views.add(brightWindow.getBottomView());
        }
        if (settingWindow != null && settingWindow.getBottomView() != null) {
            views.add(settingWindow.getBottomView());
        }
        return views.size() <= 0 ? null : views;
    }

    /**
     * Acts only when the mode actually changes. It stores the mode in NotePageBitmapUtils, then
     * either detaches the snap helper and goes vertical or attaches it and goes horizontal, and
     * finally redraws the items.
     */
    public void setPageTurnType(int pageTurnType) {
        if (this.pageTurnType != pageTurnType) {
            this.pageTurnType = pageTurnType;
            NotePageBitmapUtils.setPageTurnType(pageTurnType);
            if (this.pageTurnType == NotePageBitmapUtils.TURN_TYPE_ALT) {
                snapHelper.attachToRecyclerView(null);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            } else {
                snapHelper.attachToRecyclerView(contentView);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Prefers the first fully visible page. If no page is fully visible, such as halfway through a
     * swipe, it falls back to the first partly visible one.
     */
    public int getFirstVisiblePosition() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.findFirstVisibleItemPosition();
        }
        return position;
    }

    /**
     * Same fallback as getFirstVisiblePosition, from the other end.
     */
    public int getLastVisiblePosition() {
        int position = layoutManager.findLastCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.findLastVisibleItemPosition();
        }
        return position;
    }

    /**
     * Clamps the page into range before scrolling. For example, with 10 pages a request for -3
     * becomes 0 and a request for 12 becomes 9.
     */
    public void smoothScrollToPage(int page) {
        if (page < 0) {
            page = 0;
        }
        if (page >= mPresenter.getPageCount()) {
            page = mPresenter.getPageCount() - 1;
        }
        contentView.smoothScrollToPosition(page);
        // Updates the label at once. The scroll listener updates it again while the animation
        // runs.
        updatePageIndicator();
    }

    /**
     * Clamps the same way as smoothScrollToPage but jumps without animation.
     */
    public void scrollToPage(int page) {
        if (page < 0)
            page = 0;
        if (page >= mPresenter.getPageCount())
            page = mPresenter.getPageCount() - 1;
        contentView.scrollToPosition(page);
        // scrollToPosition only takes effect on the next layout pass, so the label update is
        // posted to run after that.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updatePageIndicator();
            }
        });

    }

    private void refreshInfo() {
        refreshCartoonInfo();
    }

    public void updatePageIndicator() {
        // Builds a label reading page N of M in Chinese. For example, page 3 of 10 gives 第3页/共10页.
        String info = "第" + mPresenter.getCurrentPageNum() + "页" + "/共" + mPresenter.getPageCount() + "页";
        bottomInfoView.setChapterText(info);
    }

    private void refreshCartoonInfo() {
        if (bottomInfoView != null) {
            bottomInfoView.setNetworkText(CartoonUtils.getNetTypeLabel());
        }
    }

    public void showFirstPageTip() {
        APP.showToast(R.string.notebook_tip_already_first_page);
    }

    public void showLastPageTip() {
        APP.showToast(R.string.notebook_tip_already_last_page);
    }

    public void saveReadingProgress() {
        mPresenter.saveBookInfo();
    }

    /**
     * Registers for minute ticks and battery changes, which update the bottom info bar's clock and
     * battery. Returns early if already registered.
     */
    private void registerTimeReceiver() {
        if (timeReceiver != null)
            return;

        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    bottomInfoView.updateTime();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Battery level is passed with its scale. A missing extra gives 0 out of 100.
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    bottomInfoView.setBatteryLevel(level, scale);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state arrives right
        // after registration.
        getActivity().registerReceiver(timeReceiver, filter);
        updatePageIndicator();
    }

    /**
     * Called from onPause. Any exception from unregistering is logged and ignored, and in that
     * case the field keeps its old value.
     */
    private void unregisterTimeReceiver() {
        try {
            if (timeReceiver == null)
                return;
            getActivity().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Finishes without setting a result and plays the read-out animation. finish() sets result
     * code 4 instead.
     */
    public void exitWithAnim() {
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume sets up the window flags and receiver, schedules the rest reminder, applies
        // brightness and restarts duration tracking. onPause undoes these steps.
        applyWindowFlags();
        registerTimeReceiver();
        startRestReminder();
        activity.setBrightnessToConfig();
        updateNavigationBar();
        refreshCartoonInfo();
        taskManager.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is saved on every pause, so it survives if the process is killed in the
        // background.
        mPresenter.saveBookInfo();
        cancelRestReminder();
        unregisterTimeReceiver();
        taskManager.pause();
    }


    @Override
    public void onStop() {
        super.onStop();
        // The duration task is stopped on every stop, after having been paused in onPause.
        taskManager.stop(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The fragment's finish saves progress and returns result code 4 to the caller, rather than
     * just closing.
     */
    @Override
    public void finish() {
        finishWithResult();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNavigationBar();
    }

    /**
     * Hides the navigation bar only when none of the four listed window ids is showing. The ids
     * 900000000 and 900000001 are the main menu and the brightness or settings windows shown in
     * this class.
     */
    public void updateNavigationBar() {
        if (!mControl.isShowing(900000001)
                && !mControl.isShowing(900000000)
                && !mControl.isShowing(800000000)
                && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch down restarts the activity's screen-on handling. Key downs do the same below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys turn pages only when no window is shown, the volume-key option is on and
        // pages are loaded. With a window open the key is reported as not consumed, and in the
        // other cases it goes to super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow())
                return false;
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey) {
                if (mPresenter.getPages() != null && mPresenter.getPageCount() > 0) {
                    mPresenter.nextPage();
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow())
                return false;
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey) {
                if (mPresenter.getPages() != null && mPresenter.getPageCount() > 0) {
                    mPresenter.previousPage();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Skipped while a menu is open, so the menu's own system bar state is not overridden.
     * Otherwise it switches the window between full screen and forced non-full screen to match the
     * config.
     */
    private void applyWindowFlags() {
        if (mControl.hasShowMenu())
            return;
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // systemBarTint is refreshed only in full-screen mode, which is the only mode where
            // toggleMenu uses it.
            systemBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }


    /**
     * Saves progress and sets result code 4 on both the fragment and its activity before finishing
     * with the read-out animation.
     */
    private void finishWithResult() {
        mPresenter.saveBookInfo();

        Intent it = new Intent();

        setResult(4, it);
        getActivity().setResult(4, it);
        getActivity().finish();

        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private boolean isImmersive2() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    /**
     * Clears any pending reminder so only one stays queued, then schedules a new one if a rest
     * time in minutes is set.
     */
    private void startRestReminder() {
        getHandler().removeMessages(451);
        long restTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (restTime > 0) {
            getHandler().sendEmptyMessageDelayed(451, restTime * 60 * 1000);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }


    /**
     * 处理按钮事件
     */
    private void dispatchMenuAction(int action) {
        switch (action) {
            case 910022:
                mPresenter.previousPage();
                break;
            case 910024:
                mPresenter.nextPage();
                break;
            case 910023:
                toggleMenu();
                break;
        }
    }
}
