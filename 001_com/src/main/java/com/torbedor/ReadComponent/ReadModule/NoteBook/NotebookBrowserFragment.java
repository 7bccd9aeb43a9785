/*
 * Hosts a notebook reader in which a RecyclerView shows the presenter's NotePage list, one item
 * per page. Pages either snap horizontally or scroll vertically. Every page move goes through
 * NotebookPresenter, and the fragment then reads the current page back from it to refresh the
 * bottom info label and any open menu's progress bar. Pop-up windows (main menu, chapter list,
 * brightness, settings) are shown and dismissed through mControl under numeric window ids, and the
 * brightness and settings windows share id 900000001. onResume registers the clock/battery
 * receiver, arms the rest reminder and starts read-duration tracking; onPause saves progress and
 * undoes each of those steps.
 */
package com.torbedor.ReadComponent.ReadModule.NoteBook;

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

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.NotebookGestureDetectorFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowNotebook;
import com.torbedor.iReader.ui.window.WindowNotebookSetting;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowUINotebookChapList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import device.DeviceInfoHelper;

import presenter.NotebookPresenter;

import pageturn.PageTurnType;

import adapter.NotebookAdapter;

/**
 * The host activity must be an ActivityBookBrowserNotebook, because onCreate casts getActivity()
 * to that type and many paths call brightness, status-bar and screen-on methods on it.
 */
public class NotebookBrowserFragment
        extends BaseFragment<NotebookPresenter> {
    /**
     * Set once in onCreate and used for brightness, system status bar and screen-on calls
     * throughout the fragment.
     */
    public ActivityBookBrowserNotebook activity;
    public View                        contentView;
    public CartoonInfoView             infoView;
    /**
     * Non-null exactly while the receiver is registered, so registerTimeReceiver and
     * unregisterTimeReceiver both use it as the registration flag.
     */
    public BroadcastReceiver           timeReceiver;
    public ConfigChanger               configChanger;
    /**
     * Flipped by toggleNightMode and recomputed from the theme name each time the main menu is
     * opened.
     */
    public boolean                     nightMode;
    /**
     * Holds a PageTurnType value; it is changed only through setPageTurnType2, which also persists
     * it and reconfigures the list.
     */
    public int                         pageTurnType;

    /**
     * Assigned in applySystemBarMode only when system bars are configured hidden; toggleMenu and
     * the menu's close listener switch it on and off.
     */
    public SystemBarTintManager          systemBarTint;
    public NightShadowFrameLayout        nightShadowLayout;
    public NotebookGestureDetectorFrameLayout gestureLayout;
    public RecyclerView                  contentList;
    public NotebookAdapter               adapter;
    public LinearLayoutManager           layoutManager;
    public PagerSnapHelper               snapHelper;
    /**
     * Non-null only while the main menu exists; its close listener resets it to null, and the
     * listeners read it through getNotebookWindow so they always see the current value.
     */
    public WindowNotebook                notebookWindow;
    /**
     * Reset to null by the chapter window's close listener.
     */
    public WindowUINotebookChapList      chapterWindow;
    /**
     * Reset to null by the brightness window's close listener.
     */
    public WindowReadBrightNew           brightnessWindow;
    /**
     * Its close listener does not clear this field, so getBottomViews can still return the
     * settings window's bottom view after it has closed.
     */
    public WindowNotebookSetting         settingWindow;
    public ReadDuration                  readDuration;

    /**
     * Read fresh on every call so that a changed immersive setting applies to the next window
     * opened.
     */
    private boolean isImmersiveMode() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }
    /**
     * Stores the book path under KEY_BOOK_PATH in the arguments and attaches a NotebookPresenter
     * bound to the new fragment before returning it.
     */
    public static NotebookBrowserFragment newInstance(String path) {
        Bundle arg = new Bundle();
        arg.putString(ActivityBookBrowserNotebook.KEY_BOOK_PATH, path);

        NotebookBrowserFragment fragment = new NotebookBrowserFragment();
        fragment.setArguments(arg);
        fragment.setPresenter(new NotebookPresenter(fragment));
        return fragment;
    }
    /**
     * Maps command codes that arrive with message 910021 to page turns or the menu toggle; any
     * other code, including the 0 used for a null payload, does nothing.
     */
    private void dispatchMenuCommand(int command) {
        switch (command) {
            case 910022:
                mPresenter.prevPage();
                break;
            case 910024:
                mPresenter.nextPage();
                break;
            case 910023:
                toggleMenu();
                break;
        }
    }
    /**
     * Flips the night flag, applies it through ConfigChanger, updates the menu's night check and
     * starts the shadow animation.
     */
    private void toggleNightMode() {
        nightMode = !nightMode;

        configChanger.enableNightMode(nightMode, false);

        if (notebookWindow != null) {
            notebookWindow.refreshWhenNightChanged();
        }
        if (notebookWindow != null) {
            notebookWindow.setNightCheck(nightMode);
        }
        nightShadowLayout.startNightAnim(nightMode);

        // Brightness is reapplied because day and night keep separate brightness settings, as
        // showBrightnessWindow reads them.
        activity.setBrightnessToConfig();

        Map<String, String> clickArgs = new ArrayMap<>();
        clickArgs.put("bar", "mutil");
        clickArgs.put("page_type", "reading");
        clickArgs.put("cli_res_type", "switch_day_and_night");
        // The mode is read from the config after the change, so the event reports the mode just
        // switched to.
        clickArgs.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        clickArgs.put("book_type", "cartoon");
        BEvent.clickEvent(clickArgs, true, null);
    }

    /**
     * Reached through handler message 910026 and delegates to refreshInfoView.
     */
    private void updateInfoView() {
        refreshInfoView();
    }
    /**
     * Closes the main menu (id 900000000) when it can be closed; otherwise, if it can be opened,
     * builds a new WindowNotebook, wires all its listeners and posts the show call.
     */
    private void toggleMenu() {
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else if (mControl.canOpenMenu()) {
            // The navigation bar is opened before the window is built; the close listener and
            // closeNavBarIfIdle hide it again.
            SystemBarUtil.openNavigationBar(getActivity());
            notebookWindow = new WindowNotebook(getActivity(), "");
            // When system bars are normally hidden they are revealed for the menu's lifetime, and
            // the window is padded by the menu head height; onClosed reverses this.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                activity.showSystemStatusBar();
                notebookWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            }
            notebookWindow.isImmersive = isImmersiveMode();
            notebookWindow.setNeedAdjustPadding(false);
            notebookWindow.setCol(4);
            notebookWindow.setMenus(IMenu.initNotebookMenu());
            // The night flag is recomputed from whether the theme name starts with
            // theme_bg_yejian, so the menu's night check reflects the stored theme.
            nightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
            notebookWindow.setNightCheck(nightMode);
            // The progress bar is set up from the presenter's page count and current page.
            notebookWindow.initProgressParam(mPresenter.getPageCount(), 1,
                    mPresenter.getCurrentPage());
            // Records the current page as the reset target; the Reset button returns to it and the
            // reset button is enabled only while the page differs from it.
            mPresenter.markResetPage();
            notebookWindow.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {}

                @Override
                public void onClosed(int id) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                        activity.hideSystemStatusBar();
                    }
                    // The navigation bar is left open while window 900000001 is showing, since the
                    // brightness and setting windows take that id after being opened from this
                    // menu; it is also skipped when the activity is gone or finishing.
                    if (!mControl.isShowing(900000001)) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            SystemBarUtil.closeNavigationBar(getActivity());
                        }
                    }
                    // Cleared so getBottomViews, the scroll listener and the progress updates stop
                    // addressing a closed window.
                    notebookWindow = null;
                }
            });
            notebookWindow.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(int mode, int dir, int offsetX, int offsetY) {
                    // For direction 1 the menu is dismissed first and the activity finishes 100 ms
                    // later; this path calls finishActivity, which neither saves progress nor sets
                    // a result, whereas finish() does both.
                    if (dir == 1) {
                        mControl.dissmiss(mode);
                        getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishActivity();
                                    }
                                },
                                100L);
                    }
                }
            });
            notebookWindow.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onClickItem(MenuItem item, View v) {
                    if (item == null) {
                        return;
                    }
                    // Item 14 toggles night mode, 20 opens the chapter list, 21 the settings
                    // window and 3 the brightness window; the last three dismiss the menu first.
                    switch (item.mId) {
                        case 14:
                            toggleNightFor(NotebookBrowserFragment.this);
                            break;
                        case 20:
                            if (mControl != null) {
                                mControl.dissmiss(getNotebookWindow(NotebookBrowserFragment.this).getId());
                            }
                            // The chapter list opens 200 ms after the dismiss call, while the
                            // settings and brightness windows open at once.
                            getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showChapterListFor(NotebookBrowserFragment.this);
                                        }
                                    },
                                    200L);
                            break;
                        case 21:
                            if (mControl != null) {
                                mControl.dissmiss(getNotebookWindow(NotebookBrowserFragment.this).getId());
                            }
                            showSettingFor(NotebookBrowserFragment.this);
                            break;

                        case 3:
                            if (mControl != null) {
                                mControl.dissmiss(getNotebookWindow(NotebookBrowserFragment.this).getId());
                            }
                            showBrightnessWindowFor(NotebookBrowserFragment.this);
                            break;
                    }
                }

                @Override
                public void onLongClickItem(MenuItem item, View v) {}
            });
            notebookWindow.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag decides the action and is compared ignoring case; after each
                            // page move, the progress bar is set from the presenter's current
                            // page.
                            String tag = (String) v.getTag();
                            if (tag.equalsIgnoreCase("Pre")) {
                                ((NotebookPresenter) getPrevPresenter(
                                        NotebookBrowserFragment.this)).prevPage();
                                // Reading the page back from the presenter keeps the bar correct
                                // even when prevPage did not move, for example on the first page.
                                getNotebookWindow(NotebookBrowserFragment.this)
                                        .setProgress(((NotebookPresenter) getPrevProgressPresenter(
                                                NotebookBrowserFragment.this)).getCurrentPage());
                            }
                            else if (tag.equalsIgnoreCase("Next")) {
                                ((NotebookPresenter) getNextPresenter(
                                        NotebookBrowserFragment.this)).nextPage();
                                getNotebookWindow(NotebookBrowserFragment.this)
                                        .setProgress(((NotebookPresenter) getNextProgressPresenter(
                                                NotebookBrowserFragment.this)).getCurrentPage());
                            }
                            else if (tag.equalsIgnoreCase("Reset")) {
                                ((NotebookPresenter)getResetTargetPresenter(
                                        NotebookBrowserFragment.this)).gotoPage(
                                        ((NotebookPresenter) getResetSourcePresenter(
                                                NotebookBrowserFragment.this)).getResetPage());
                                getNotebookWindow(NotebookBrowserFragment.this)
                                        .setProgress(((NotebookPresenter) getResetProgressPresenter(
                                                NotebookBrowserFragment.this)).getResetPage());
                                getNotebookWindow(NotebookBrowserFragment.this)
                                        .setResetButtonStatus(false);
                            }
                        }
                    }
            );
            notebookWindow.setListenerSeek(
                    new ListenerSeek() {
                        @Override
                        public void onSeek(View v, int progress, int max) {
                            ((NotebookPresenter) getSeekTargetPresenter(
                                    NotebookBrowserFragment.this)).gotoPage(progress);
                            getNotebookWindow(
                                    NotebookBrowserFragment.this)
                                    .setResetButtonStatus(
                                            ((NotebookPresenter) getSeekCheckPresenter(
                                                    NotebookBrowserFragment.this)).getResetPage() !=
                                                    progress);
                        }
                        @Override
                        public void adjust(View v,
                                           int step,
                                           int page) {
                            // While adjusting, only the remind view and the page percent text are
                            // updated; no page is changed until onSeek.
                            getNotebookWindow(
                                    NotebookBrowserFragment.this)
                                    .setRemindVisible(0);
                            getNotebookWindow(
                                    NotebookBrowserFragment.this)
                                    .setPagePercent(step,
                                            page);
                        }
                    }
            );
            // The show is posted, delayed 100 ms in immersive mode and 0 ms otherwise, and
            // canCloseMenu/canOpenMenu are checked again because the menu state may change before
            // the runnable runs.
            getHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (mControl.canCloseMenu()) {
                                mControl.dissmiss(900000000);
                            } else if (mControl.canOpenMenu()) {
                                mControl.show(900000000, notebookWindow);
                            }
                        }
                    },
                    notebookWindow.isImmersive ? 100L : 0L
            );
        }
    }
    /**
     * Builds the chapter list window from the presenter's pages, marks the current page as
     * selected and shows it under id 900000008 unless it is already showing.
     */
    private void showChapterList() {
        // The window takes the content view's size, falling back to 0 by 0 if no content view
        // exists yet.
        chapterWindow = new WindowUINotebookChapList(getActivity(),
                contentView != null ? contentView.getWidth() : 0,
                contentView != null ? contentView.getHeight() : 0);
        chapterWindow.setBookName(mPresenter.getBookName());
        List<NotePage> titleList = mPresenter.getPages();
        chapterWindow.setData(titleList);
        NotePage note = mPresenter.getCurrentNotePage();
        chapterWindow.setSelectedChapter(note);
        // Both colours pass through Util.getNightColor before being handed to the window.
        int color = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
        int color1 = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
        chapterWindow.initColor(color, color1);
        chapterWindow.setListenerWindowStatus(
                new ListenerWindowStatus() {
                    @Override
                    public void onOpened(int id) {}

                    @Override
                    public void onClosed(int id) {
                        chapterWindow = null;
                    }
                }
        );
        chapterWindow.setListenerItemClick(
                new WindowUINotebookChapList.ListenerItemClick() {
                    @Override
                    public void onItemClick(NotePage item,
                                            int position) {
                        ((NotebookPresenter) getChapterClickPresenter(NotebookBrowserFragment.this)).gotoPage(item.mPageNum);
                        // After jumping to the tapped page's mPageNum, the chapter window
                        // dismisses itself by its own id.
                        mControl.dissmiss(900000008);
                    }
                }
        );
        if (!mControl.isShowing(900000008)) {
            mControl.show(900000008, chapterWindow);
        }
    }
    /**
     * Shows the brightness window under id 900000001, seeded from the active mode's brightness
     * settings, and routes slider and auto-switch changes back into the config.
     */
    private void showBrightnessWindow() {
        brightnessWindow = new WindowReadBrightNew(getActivity());
        brightnessWindow.isImmersive = isImmersiveMode();
        brightnessWindow.setListenerWindowStatus(
                new ListenerWindowStatus() {
                    @Override
                    public void onOpened(int id) {}
                    @Override
                    public void onClosed(int id) {
                        SystemBarUtil.closeNavigationBar(getActivity());
                        brightnessWindow = null;
                    }
                }
        );
        boolean auto;
        float brightness;
        // Night and day modes each keep their own auto flag and brightness, so the window is
        // seeded from whichever pair is active.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            auto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            auto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        // Config brightness is a fraction and the window works in whole numbers; for example, 0.45
        // becomes 45 here, and onChangeBright divides 45 by 100 to store 0.45 again.
        brightness *= 100.0F;
        brightnessWindow.init(100, 10, (int) brightness, 1, auto, true);

        WindowReadBrightNew brightnessWindow = this.brightnessWindow;

        /**检查是否需要开启夜间模式**/
        boolean night = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        // The general config's night state is synced from the theme name before the window is
        // shown, and outside night mode the current theme is also recorded through
        // changeReadStyleRec.
        ConfigMgr.getInstance().getGeneralConfig().changeNight(night);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        brightnessWindow.setListenerBright(
                new ListenerBright() {

                    @Override
                    public void onSwitchNight(boolean b) {}

                    @Override
                    public void onChangeBright(float value) {
                        // A manual slider change is stored for the active mode and turns off that
                        // mode's auto brightness; the activity then reapplies the configured
                        // brightness.
                        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                            getConfigChanger(NotebookBrowserFragment.this).neightBrightnessTo(value / 100.0F);
                            getConfigChanger(NotebookBrowserFragment.this).enableNeightAutoBrightness(false);
                        } else {
                            getConfigChanger(NotebookBrowserFragment.this).brightnessTo(value / 100.0F);
                            getConfigChanger(NotebookBrowserFragment.this).enableAutoBrightness(false);
                        }
                        ArrayMap<String, String> eventValue = new ArrayMap<>();
                        eventValue.put("val", String.valueOf(value));
                        BEvent.event("bkmu0702", eventValue);
                        getActivityHost(NotebookBrowserFragment.this).setBrightnessToConfig();
                    }

                    @Override
                    public void onSwitchSys(boolean b) {
                        // Turning auto on hands brightness to the system setting, and turning it
                        // off reapplies the configured value; both cases log bkmu0703 with tg 1 or
                        // 0.
                        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                            getConfigChanger(NotebookBrowserFragment.this).enableNeightAutoBrightness(b);
                        } else {
                            getConfigChanger(NotebookBrowserFragment.this).enableAutoBrightness(b);
                        }
                        if (b) {
                            getActivityHost(NotebookBrowserFragment.this).setBrightnessToSystem();
                            ArrayMap<String, String> eventValue = new ArrayMap<>();
                            eventValue.put("tg", "1");
                            BEvent.event("bkmu0703", eventValue);
                        } else {
                            getActivityHost(NotebookBrowserFragment.this).setBrightnessToConfig();
                            ArrayMap<String, String> eventValue = new ArrayMap<>();
                            eventValue.put("tg", "0");
                            BEvent.event("bkmu0703", eventValue);
                        }
                    }
                }
        );
        // Shares id 900000001 with the settings window, and closeNavBarIfIdle and the menu's close
        // listener both check that id.
        mControl.show(900000001, this.brightnessWindow);
    }
    /**
     * Shows the settings window under id 900000001 and lets it switch between left-right and
     * up-down page turning.
     */
    private void showSettingWindow() {
        settingWindow = new WindowNotebookSetting(getActivity());
        settingWindow.isImmersive = isImmersiveMode();

        settingWindow.setOnMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only the LEFT_RIGHT and UP_DOWN tags change the mode; the window is then told
                // the fragment's current type, so its selection matches even when nothing changed.
                String flag = (String)v.getTag();
                if ("LEFT_RIGHT".equals(flag)) {
                    setPageTurnType2(PageTurnType.LEFT_RIGHT);
                } else if ("UP_DOWN".equals(flag)) {
                    setPageTurnType2(PageTurnType.UP_DOWN);
                }
                getSettingWindow(NotebookBrowserFragment.this).setPageTurnType(getPageTurnType(NotebookBrowserFragment.this));
            }
        });
        settingWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {}

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        mControl.show(900000001, settingWindow);
        // The initial selection is set after the window has been handed to mControl.show.
        settingWindow.setPageTurnType(pageTurnType);
    }
    /**
     * Guards against calls made before onCreateView has assigned infoView.
     */
    private void refreshInfoView() {
        if (infoView != null) {
            infoView.setInfoState(DeviceInfoHelper.getInfoState());
        }
    }
    /**
     * Saves progress, sets result code 4 on both the fragment and its activity, then finishes with
     * the read-out exit animation; finish() routes here.
     */
    private void exitReader() {
        mPresenter.saveProgress();
        Intent intent = new Intent();
        setResult(4, intent);
        getActivity().setResult(4, intent);
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0,
                R.anim.anim_book_read_out);
    }

    /**
     * Acts only when the type differs from the current one: it persists the new type, switches the
     * layout orientation and attaches or detaches the snap helper.
     */
    public void setPageTurnType2(int type) {
        if (pageTurnType != type) {
            pageTurnType = type;
            PageTurnType.save(type);
            // Up-down mode scrolls freely on a vertical list without snapping; any other type uses
            // a horizontal list where PagerSnapHelper settles on one page at a time.
            if (pageTurnType == PageTurnType.UP_DOWN) {
                snapHelper.attachToRecyclerView(null);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            } else {
                snapHelper.attachToRecyclerView(contentList);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }
            // The adapter may not exist yet if setNotes has not run; when it does exist, rebinding
            // lets items lay out for the new orientation.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unregisters the clock/battery receiver and clears the field so a later registerTimeReceiver
     * registers again; exceptions from unregistering are logged and swallowed.
     */
    private void unregisterTimeReceiver() {
        try {
            if (timeReceiver == null) {
                return;
            }
            getActivity().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Any pending reminder is removed first, so repeated resumes never stack reminders; a value of
     * 30 minutes posts message 451 after 30 × 60000 = 1,800,000 ms, and a value of 0 or less
     * schedules nothing.
     */
    private void scheduleRestReminder() {
        getHandler().removeMessages(451);
        long moment = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (moment > 0L) {
            getHandler()
                    .sendEmptyMessageDelayed(451, moment * 60000L);
        }
    }

    /**
     * Called from onPause so no reminder fires while the fragment is not in the foreground.
     */
    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    private void applySystemBarMode() {
        if (mControl.hasShowMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // FLAG_FORCE_NOT_FULLSCREEN and FLAG_FULLSCREEN are
            // swapped so only one is ever set. Skipped while a menu is up so the bars the menu
            // opened are not hidden under it.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Kept so toggleMenu and the menu's close listener can turn the tinted system bar on
            // and off.
            systemBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    /**
     * Registers a receiver for the minute tick and battery changes, skipping the work if one is
     * already registered; the progress label is refreshed only when a new registration happens.
     */
    private void registerTimeReceiver() {
        if (timeReceiver != null) {
            return;
        }

        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                String action = intent.getAction();
                // The system sends TIME_TICK once a minute, which keeps the info view's clock
                // current.
                if ("android.intent.action.TIME_TICK".equals(action)) {
                    getInfoView(NotebookBrowserFragment.this).updateTime();
                } else if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
                    // BATTERY_CHANGED is a sticky broadcast, so the current level arrives as soon
                    // as the receiver registers; missing extras default to level 0 out of scale
                    // 100.
                    int current = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    getInfoView(NotebookBrowserFragment.this).setBattery(current, scale);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_TICK");
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        getActivity().registerReceiver(timeReceiver, filter);
        updateProgressText();
    }

    /**
     * Tags the read-duration tracker with the book's source and fixed read type, book id and book
     * type; the tags are skipped when the presenter has no book item, but the progress label is
     * refreshed either way.
     */
    public void updateBookInfo() {
        BookItem info = mPresenter.getBookItem();
        if (info != null) {
            readDuration.setReadType("read").setBookId("0").setSrc(info.mBookSrc)
                    .setBookType("hwn");
        }
        updateProgressText();
    }
    public void saveProgress() {
        mPresenter.saveProgress();
    }
    /**
     * Clamps the index into the page range before scrolling; with 5 pages, 7 becomes 4 and -2
     * becomes 0, and with 0 pages the second clamp yields -1.
     */
    public void scrollToPage(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= mPresenter.getPageCount()) {
            index = mPresenter.getPageCount() - 1;
        }
        contentList.scrollToPosition(index);
        // The label refresh is posted to the handler rather than run inline, so it runs after the
        // scroll request has been made.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateProgressText();
            }
        });
    }

    /**
     * Creates and attaches the adapter on the first call only; later calls reuse it and just
     * replace its data.
     */
    public void setNotes(List<NotePage> notes) {
        if (adapter == null) {
            adapter = new NotebookAdapter(getContext(), mPresenter);
            contentList.setAdapter(adapter);
        }
        adapter.setData(notes);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shown by the edge-gesture listener when the user pushes past the first page.
     */
    public void showFirstPageTip() {
        APP.showToast(R.string.notebook_tip_already_first_page);
    }

    /**
     * Shown by the edge-gesture listener when the user pushes past the last page, just before the
     * presenter is told via onReachLastPage.
     */
    public void showLastPageTip() {
        APP.showToast(R.string.notebook_tip_already_last_page);
    }
    /**
     * Uses the same clamping as scrollToPage but refreshes the label immediately; the scroll
     * listener refreshes it again on each scroll state change.
     */
    public void smoothScrollToPage(int i) {
        if (i < 0) {
            i = 0;
        }
        if (i >= mPresenter.getPageCount()) {
            i = mPresenter.getPageCount() - 1;
        }
        this.contentList.smoothScrollToPosition(i);
        updateProgressText();
    }

    /**
     * Builds the page label from the presenter's current page and page count, for example page 3
     * of 10, and writes it to the info view.
     */
    public void updateProgressText() {
        String progress = "第" + mPresenter.getCurrentPage() + "页" + "/共" + mPresenter.getPageCount() + "页";
        infoView.setPageInfo(progress);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press or touch resets the screen-on timer once per
        // gesture rather than on every move.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Routes finishing through exitReader so that progress is saved and result code 4 is set.
     */
    @Override
    public void finish() {
        exitReader();
    }

    /**
     * Messages not handled here go to the base class, whose return value is passed through;
     * handled ones return true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;

        switch (msg.what) {
            case 910021 :
                // A missing payload becomes command 0, which dispatchMenuCommand ignores.
                int command = msg.obj == null ? 0 :
                        (Integer) msg.obj;
                dispatchMenuCommand(command);
                break;
            case 910026 :
                updateInfoView();
                break;
            case 451 :
                // Opens the rest reminder screen and then re-arms message 451 with the same
                // interval, so the reminder repeats every interval until onPause cancels it; 20
                // minutes gives 1,200,000 ms.
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_RestMinder.class);
                startActivity(intent);
                getHandler().removeMessages(451);
                long moment = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (moment > 0L) {
                    getHandler().sendEmptyMessageDelayed(451, moment * 60000L);
                }
                break;
            default :
                result = super.handleMessage(msg);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a configuration change the navigation bar is hidden again unless one of the tracked
     * windows is open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        closeNavBarIfIdle();
    }

    /**
     * Hides the navigation bar only when none of windows 900000001, 900000000, 800000000 or
     * 900000004 is showing.
     */
    public void closeNavBarIfIdle() {
        boolean visible = mControl.isShowing(900000001) ||
                mControl.isShowing(900000000) ||
                mControl.isShowing(800000000) ||
                mControl.isShowing(900000004);
        if (!visible) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails if the fragment is hosted by any activity other than
        // ActivityBookBrowserNotebook.
        activity = (ActivityBookBrowserNotebook)getActivity();
        configChanger = new ConfigChanger();
        activity.restScreenOn();
        // The tracker is created here but only started in onResume and tagged in updateBookInfo.
        readDuration = ReadDuration.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Looks up the root shadow layout, the gesture layout, the bottom info view and the
        // content list, then sets up the edge-gesture listener, the layout manager and the scroll
        // listener.
        contentView = inflater.inflate(R.layout.browser_notebook, container);
        nightShadowLayout = (NightShadowFrameLayout) contentView.findViewById(R.id.notebook_root_view);
        gestureLayout = (NotebookGestureDetectorFrameLayout) contentView.findViewById(R.id.gesture_detector);
        infoView = (CartoonInfoView) contentView.findViewById(R.id
                .cartoon_bottom_info_layout);
        contentList = (RecyclerView) contentView.findViewById(R.id.notebook_content);
        snapHelper = new PagerSnapHelper();
        gestureLayout.setOnEdgeGestureListener(new NotebookGestureDetectorFrameLayout.OnEdgeGestureListener() {
            @Override
            public void onEdgeGesture(int dir) {
                // Util.inQuickClick filters out rapid repeats, so a burst of edge gestures shows
                // at most one tip.
                if (Util.inQuickClick()) {
                    return;
                }
                if (getPageTurnType(NotebookBrowserFragment.this) == PageTurnType.LEFT_RIGHT) {
                    if (dir == NotebookGestureDetectorFrameLayout.LEFT_EDGE) {
                        if (((NotebookPresenter) getFlipPresenter(NotebookBrowserFragment.this)).isFirstPage(((NotebookPresenter) getPagePresenter(NotebookBrowserFragment.this)).getCurrentNotePage())) {
                            // At the first page, the tip appears only when item 0 is the last
                            // visible item, so it is not shown while a neighbouring page is still
                            // partly on screen.
                            if (getLastVisiblePosition() == 0) {
                                showFirstPageTip();
                            }
                        }
                    } else if (dir == NotebookGestureDetectorFrameLayout.RIGHT_EDGE) {
                        // Pushing past the last page shows the tip and notifies the presenter
                        // through onReachLastPage.
                        if (((NotebookPresenter) getLeftEdgePresenter(NotebookBrowserFragment.this)).isLastPage(((NotebookPresenter) getNextPagePresenter(NotebookBrowserFragment.this)).getCurrentNotePage())) {
                            showLastPageTip();
                            ((NotebookPresenter) getLeftNextPresenter(NotebookBrowserFragment.this)).onReachLastPage();
                        }
                    }
                } else if (getPageTurnType(NotebookBrowserFragment.this) == PageTurnType.UP_DOWN) {
                    // In vertical mode the top and bottom edges play the same roles, without the
                    // visible-position check.
                    if (dir == NotebookGestureDetectorFrameLayout.TOP_EDGE) {
                        if (((NotebookPresenter) getRightEdgePresenter(NotebookBrowserFragment.this)).isFirstPage(((NotebookPresenter) getRightPrevPresenter(NotebookBrowserFragment.this)).getCurrentNotePage())) {
                            showFirstPageTip();
                        }
                    } else if (dir == NotebookGestureDetectorFrameLayout.BOTTOM_EDGE) {
                        if (((NotebookPresenter) getRightCheckPresenter(NotebookBrowserFragment.this)).isLastPage(((NotebookPresenter) getLeftCheckPresenter(NotebookBrowserFragment.this)).getCurrentNotePage())) {
                            showLastPageTip();
                            ((NotebookPresenter) getChapterPresenter(NotebookBrowserFragment.this)).onReachLastPage();
                        }
                    }
                }
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        // The list starts horizontal; setPageTurnType2 at the end of this method switches it if
        // the stored type differs.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        contentList.setLayoutManager(layoutManager);
        contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The label is refreshed on every scroll state change, not only when scrolling
                // stops.
                updateProgressText();
                // Once scrolling settles, an open menu gets the new page, percent and reset-button
                // state from the presenter.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && getNotebookWindow(NotebookBrowserFragment.this) != null) {
                    getNotebookWindow(NotebookBrowserFragment.this).setProgress(((NotebookPresenter) getProgressPresenter(NotebookBrowserFragment.this)).getCurrentPage());
                    getNotebookWindow(NotebookBrowserFragment.this).setPagePercent(((NotebookPresenter) getPercentPresenter(NotebookBrowserFragment.this)).getCurrentPage(), ((NotebookPresenter) getSeekPresenter(NotebookBrowserFragment.this)).getPageCount());
                    getNotebookWindow(NotebookBrowserFragment.this).setResetButtonStatus(((NotebookPresenter) getResetPresenter(NotebookBrowserFragment.this)).getResetPage() != ((NotebookPresenter) getScrollPresenter(NotebookBrowserFragment.this)).getCurrentPage());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });
        // The stored type is applied only if it differs from the field's initial value, because
        // setPageTurnType2 does nothing when the values match.
        setPageTurnType2(PageTurnType.load());
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys turn pages only when no window is open,
        // volume-key paging is enabled and there is at least one page; otherwise the key falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey) {
                // Paging also needs a loaded page list with at least one page; otherwise the key
                // goes to the default handling.
                if (mPresenter.getPages() != null) {
                    if (mPresenter.getPageCount() > 0) {
                        mPresenter.nextPage();
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey) {
                if (mPresenter.getPages() != null) {
                    if (mPresenter.getPageCount() > 0) {
                        mPresenter.prevPage();
                        return true;
                    }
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
     * Saves progress and releases everything onResume set up: the rest reminder, the clock/battery
     * receiver and read-duration tracking.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPresenter.saveProgress();
        cancelRestReminder();
        unregisterTimeReceiver();
        readDuration.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system bar mode is applied first, then the receiver and reminder are set up,
        // brightness is reapplied and the navigation bar is closed if no window needs it.
        applySystemBarMode();
        registerTimeReceiver();
        scheduleRestReminder();
        activity.setBrightnessToConfig();
        closeNavBarIfIdle();
        refreshInfoView();
        readDuration.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops read-duration tracking when the fragment is no longer visible; onResume starts it
        // again.
        readDuration.stop(false);
    }

    /**
     * Finishes with the exit animation but, unlike exitReader, without saving progress or setting
     * a result.
     */
    public void finishActivity() {
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0,
                R.anim.anim_book_read_out);
    }

    /**
     * Collects the bottom views of whichever menu, brightness and settings windows are still
     * referenced, and returns null rather than an empty list when there are none.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<>();
        if (notebookWindow != null && notebookWindow.getBottomView() != null) {
            views.add(notebookWindow.getBottomView());
        }
        if (brightnessWindow != null && brightnessWindow.getBottomView() != null) {
            views.add(brightnessWindow.getBottomView());
        }
        if (settingWindow != null && settingWindow.getBottomView() != null) {
            views.add(settingWindow.getBottomView());
        }
        return views.size() > 0 ? views : null;
    }

    /**
     * 获取首个完全可见的item的下标，没有时取首个可见的item
     */
    public int getFirstVisiblePosition() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // If nothing is laid out, the second lookup also returns NO_POSITION.
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.findFirstVisibleItemPosition();
        }
        return position;
    }
    /**
     * Used by the edge-gesture listener; it falls back to the last partly visible item and returns
     * NO_POSITION when nothing is laid out.
     */
    public int getLastVisiblePosition() {
        int position = layoutManager.findLastCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.findLastVisibleItemPosition();
        }
        return position;
    }

    /**
     * These static accessors read the fragment's current field values at call time, so the
     * anonymous listeners always see the latest window, presenter or setting.
     */
    private static int getPageTurnType(NotebookBrowserFragment fragment) { return fragment.pageTurnType; }

    /**
     * Each presenter accessor returns the same mPresenter, and callers cast it to
     * NotebookPresenter.
     */
    private static FragmentPresenter getPagePresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getPrevPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getPrevProgressPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getNextPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getNextProgressPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getResetSourcePresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getResetTargetPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getResetProgressPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getProgressPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getPercentPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getSeekPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getResetPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getNextPagePresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getSeekTargetPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getSeekCheckPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getChapterClickPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getChapterPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }

    /**
     * These forward to private members of the given fragment so that menu and handler callbacks
     * can reach them.
     */
    private static void showChapterListFor(NotebookBrowserFragment fragment) { fragment.showChapterList(); }
    private static void showBrightnessWindowFor(NotebookBrowserFragment fragment) { fragment.showBrightnessWindow(); }
    private static void toggleNightFor(NotebookBrowserFragment fragment) { fragment.toggleNightMode(); }
    private static void showSettingFor(NotebookBrowserFragment fragment) { fragment.showSettingWindow(); }
    private static FragmentPresenter getFlipPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getLeftEdgePresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getLeftNextPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getRightEdgePresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getRightPrevPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getRightCheckPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getLeftCheckPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }
    private static FragmentPresenter getScrollPresenter(NotebookBrowserFragment fragment) { return fragment.mPresenter; }

    /**
     * Returns null once the main menu has closed, so callers that can run after closing must check
     * for null.
     */
    private static WindowNotebook getNotebookWindow(NotebookBrowserFragment fragment) { return fragment.notebookWindow; }
    private static WindowNotebookSetting getSettingWindow(NotebookBrowserFragment fragment) { return fragment.settingWindow; }

    private static CartoonInfoView getInfoView(NotebookBrowserFragment fragment) { return fragment.infoView; }
    private static ConfigChanger getConfigChanger(NotebookBrowserFragment fragment) { return fragment.configChanger; }
    private static ActivityBookBrowserNotebook getActivityHost(NotebookBrowserFragment fragment) { return fragment.activity; }

}
