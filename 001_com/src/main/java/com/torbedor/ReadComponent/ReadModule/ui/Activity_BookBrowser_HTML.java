/*
 * Displays an HTML-format book in a WebView and drives the reader chrome around it: the menu bar,
 * chapter and bookmark list, brightness and zoom windows, rest reminder, reading-time tracking and
 * a stats report. onCreate opens the file named by the "FilePath" extra into a BaseHtmlController
 * and configures the WebView. onResume asks the controller to open the book with this activity's
 * handler, and handleMessage reacts to its messages by showing progress, loading the first page or
 * finishing. Every page load goes through loadChapter, which stores scroll fractions that
 * ChapterWebChromeClient reapplies once the page reports full progress. The read position is saved
 * on pause, on focus loss and on finish, and only finish also persists it.
 */
package com.torbedor.ReadComponent.ReadModule.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.ReadComponent.CommonLayer.JniEngine.Book.BookMark;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.modules.Injection;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowHTMLZoom;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import autobuy.AutoBuyManager;

import book.BaseHtmlController;
import book.BookController;
import book.HtmlBookController;

import catalog.BookMarkAdapter;
import catalog.ChapterListAdapter;
import catalog.ChapterListTab;
import catalog.ChapterListWindow;
import catalog.ItemClickListener;
import catalog.NoteTab;

import chapter.ChapterNode;

import font.FontSettings;

import java.util.ArrayList;

import listener.OnCheckListener;

import loader.ChapterLoadRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import popmenu.TextPopupMenu;

import readhost.ReadHostCallbacks;

import router.FragmentRouter;

import stats.StatsReporter;

import statusbar.StatusBarHelper;

import theme.ThemeManager;

import touch.TouchZones;

public class Activity_BookBrowser_HTML extends ActivityBase implements ReadHostCallbacks {
    /**
     * Opened in onCreate and only ever an HTML controller; most menu handlers cast it to
     * HtmlBookController for position, URL and mark calls.
     */
    public BaseHtmlController book;
    public String filePath;
    public BookView_Web bookView;
    public NightShadowFrameLayout pageFrame;
    public NightShadowFrameLayout nightShadowFrame;
    /**
     * WebView clients created once in initViews; the chrome client restores scroll after each load
     * and the view client keeps every link navigation inside bookView.
     */
    public BookWebViewClient webViewClient;
    public ChapterWebChromeClient chromeClient;
    public WebSettings webSettings;
    /**
     * Stays null until handleMessage gets message 401, so touches before the first page loads go
     * straight to super.dispatchTouchEvent.
     */
    public GestureDetector gestureDetector;
    /**
     * Also null until message 401; after that it is an EmptyKeyListener, which consumes nothing.
     */
    public View.OnKeyListener keyListener;
    public ConfigChanger configChanger;
    /**
     * Assigned only by applyStatusBarMode when the system bar is hidden, which is the only case
     * where toggleMenu and its close listener use it.
     */
    public SystemBarTintManager systemBarTint;
    /**
     * Chapter and bookmark list window; reused while open and set back to null by its close
     * listener.
     */
    public ChapterListWindow bottleWindow;
    /**
     * Checked and reset by saveProgress when finish sets result code 4.
     */
    public boolean resultSet;
    public ReadDuration readDuration;
    public DriftBottleConn driftBottleConn;
    public Bundle bottleBundle;
    /**
     * Non-null only while the menu bar built by toggleMenu is open; its close listener clears it.
     */
    public WindowMenu_Bar menuBar;
    public GuideUI guideUi;
    /**
     * Read from the system setting "screen_off_timeout" in initRestMinder; it stays 0 if the
     * setting is missing.
     */
    public int screenOffTimeout;
    public LinearLayout contentLayout;
    /**
     * These two hold the brightness and zoom windows while shown under window id 900000001; their
     * close listeners set them back to null.
     */
    public AbsWindow brightWindow;
    public AbsWindow zoomWindow;
    public Bundle extras;
    /**
     * System brightness scaled to 0..1 by dividing the 0..255 setting by 255 in onResume; for
     * example 128 gives about 0.502.
     */
    public float systemBrightness;
    /**
     * Page-tracking bundle filled in onResume and passed to PluginRely and to the leave-page
     * events.
     */
    public Bundle pageInfo;
    /**
     * Horizontal and vertical scroll fractions stored by loadChapter and reapplied after load;
     * restoreScrollPosition zeroes them after a stable pass.
     */
    public float savedScrollX;
    public float savedScrollY;
    public View anchorView;
    public PendingLoad pendingLoad;
    /**
     * True from loadChapter until restoreScrollPosition sees a stable content height; while false,
     * later progress reports do not scroll the page.
     */
    private boolean scrollRestorePending;

    /**
     * Clears any queued reminder (message 451) before scheduling a new one, so repeated onResume
     * calls never stack reminders. mRestMindTime is in minutes: 45 becomes a delay of 2,700,000
     * ms, and 0 or less schedules nothing.
     */
    private void initRestMinder() {
        getHandler().removeMessages(451);
        long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (restMindTime > 0L) {
            getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000L);
        }

        try {
            // Settings.System.getInt without a default throws SettingNotFoundException when the
            // key is absent; in that case restScreenOn is skipped and only the error is logged.
            this.screenOffTimeout = Settings.System.getInt(this.getContentResolver(), "screen_off_timeout");
            this.restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }

    }

    /**
     * Shows the menu bar, or closes it when already open. A showing guide is dismissed instead.
     * The bar is built fresh on each open with three listeners: menu-bar actions, item clicks and
     * the close callback. Showing it is posted after 100 ms in immersive mode and immediately
     * otherwise, and the runnable checks again whether it can close or open, since the window
     * state may change during the delay.
     */
    private void toggleMenu() {
        LOG.I("LOG", "-------onMenuOpened---------");
        if (this.guideUi != null && this.guideUi.isShowing()) {
            this.guideUi.dismiss();
        } else {
            // Window id 900000000 is the one this menu bar is shown and dismissed under here.
            if (this.mControl.canCloseMenu()) {
                this.mControl.dissmiss(900000000);
                return;
            }

            if (!this.mControl.canOpenMenu()) {
                return;
            }

            final WindowMenu_Bar menuBar = new WindowMenu_Bar(this);
            this.menuBar = menuBar;
            menuBar.isImmersive = this.isEnableImmersive();
            // With the system bar hidden in reading, opening the menu shows it temporarily.
            // FLAG_FORCE_NOT_FULLSCREEN lets the layout leave room for it, and onClosed undoes this.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                SystemBarUtil.setSystemBarEnabled(this.systemBarTint, true);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // Outside multi-window the bar gets the fixed IMenu.MENU_HEAD_HEI padding; in
                // multi-window applyMenuBarPadding picks it from the window width.
                if (!APP.isInMultiWindowMode) {
                    menuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                } else {
                    this.applyMenuBarPadding(menuBar);
                }
            }
            menuBar.setMenus(IMenu.initReadHTMLMenu());
            menuBar.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(int windowIndex, int menuId, int x, int y) {
                    // Menu-bar actions by id. Id 1 posts a leave-page event, dismisses the menu
                    // and finishes 200 ms later, leaving time for the dismissal. Id 3 adds a
                    // bookmark or shows a failure toast. Id 19 flips night mode with an animation.
                    // Ids not listed do nothing.
                    switch (menuId) {
                        case 1:
                            BEvent.event("bkmu01");
                            BEvent.postLeaveReadPage(Activity_BookBrowser_HTML.this.pageInfo, Activity_BookBrowser_HTML.this.book.getBookItem(), "none", -1, -1.0F);
                            Activity_BookBrowser_HTML.this.mControl.dissmiss(windowIndex);
                            Activity_BookBrowser_HTML.this.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity_BookBrowser_HTML.this.finish();
                                }
                            }, 200L);
                            break;
                        case 3:
                            // The same failure toast is shown whether the controller blocks a mark
                            // at this position or addBookmark returns false.
                            if (Activity_BookBrowser_HTML.this.book.isMarkBlocked(Activity_BookBrowser_HTML.this.bookView)) {
                                APP.showToast(Activity_BookBrowser_HTML.this.getResources().getString(R.string.toast_read_add_mark_fail));
                            } else if (!Activity_BookBrowser_HTML.this.addBookmark()) {
                                APP.showToast(Activity_BookBrowser_HTML.this.getResources().getString(R.string.toast_read_add_mark_fail));
                            }

                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                        case 4:
                            int popupHeight = Util.dipToPixel(APP.getAppContext(), 130);
                            // The popup is shown at the tapped y with a fixed height of 130 dp
                            // converted to pixels.
                            TextPopupMenu popupMenu = new TextPopupMenu(Activity_BookBrowser_HTML.this.book);
                            Activity_BookBrowser_HTML activity = Activity_BookBrowser_HTML.this;
                            popupMenu.show(activity, activity.mControl, this, false, false, false, false, y, popupHeight, Activity_BookBrowser_HTML.this.book.isMarkBlocked(Activity_BookBrowser_HTML.this.bookView), false, false);
                            break;
                        case 5:
                            // Writes the inverted eye-protection flag and then redraws the menu's
                            // eye-protection icon so it matches.
                            Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                            menuBar.refreshEyeProtectImage();
                            break;
                        case 7:
                            Activity_BookBrowser_HTML.this.mControl.dissmiss(windowIndex);
                            APP.startActivity(new Intent(Activity_BookBrowser_HTML.this, ActivitySettingProtectEyes.class));
                            Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                            break;
                        case 11:
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                        case 16:
                            Activity_BookBrowser_HTML.this.isCurrentPositionMarked();
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                        case 19:
                            // Reads the current night flag from the general config and inverts it,
                            // so the animation and the config change use the same new value.
                            boolean enableNight = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                            Activity_BookBrowser_HTML.this.nightShadowFrame.startNightAnim(enableNight);
                            Activity_BookBrowser_HTML.this.configChanger.enableNightMode(enableNight, false);
                            break;
                        case 44:
                            // The drift-bottle list opens only through Util.checkLoginOrExecute,
                            // which is given the route to open as a runnable.
                            Util.checkLoginOrExecute(Activity_BookBrowser_HTML.this, new Runnable() {
                                @Override
                                public void run() {
                                    FragmentRouter.open(Activity_BookBrowser_HTML.this, "plugin://pluginwebdiff_social/DriftBottleListFragment", null, -1, true);
                                }
                            });
                    }
                }
            });
            menuBar.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onClickItem(MenuItem menuItem, View view) {
                    // A null item is ignored; otherwise the item's mId picks the action, and ids
                    // not listed do nothing.
                    if (menuItem == null) {
                        return;
                    }

                    switch (menuItem.mId) {
                        case 3:
                            Activity_BookBrowser_HTML.this.showBrightWindowView();
                            break;
                        case 5:
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            // Closes the navigation bar first and opens the chapter list 200 ms
                            // later.
                            Activity_BookBrowser_HTML.this.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity_BookBrowser_HTML.this.showBottleList();
                                }
                            }, 200L);
                            break;
                        case 7:
                            // The settings screen opens after 300 ms with type "chm", and with the
                            // book id and name added only when a book item exists.
                            Activity_BookBrowser_HTML.this.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Activity_BookBrowser_HTML.this, ActivityReaderSetting.class);
                                    intent.putExtra("setting_type", "chm");
                                    if (Activity_BookBrowser_HTML.this.book != null && Activity_BookBrowser_HTML.this.book.getBookItem() != null) {
                                        intent.putExtra("setting_book_id", Activity_BookBrowser_HTML.this.book.getBookItem().mBookID + "");
                                        intent.putExtra("setting_book_name", Activity_BookBrowser_HTML.this.book.getBookItem().mName);
                                    }

                                    Activity_BookBrowser_HTML.this.startActivity(intent);
                                    Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                                }
                            }, 300L);
                            break;
                        case 9:
                            Activity_BookBrowser_HTML.this.toggleScreenDirection();
                            break;
                        case 10:
                            HtmlBookController controller = (HtmlBookController) Activity_BookBrowser_HTML.this.book;
                            // Reloads the current position's URL from the top (fractions 0) with
                            // zoom -1, which loadChapter treats as keeping the current scale.
                            Activity_BookBrowser_HTML.this.loadChapter(controller.getUrlForPosition(controller.getCurrentPosition()), 0.0F, 0.0F, -1);
                            break;
                        case 11:
                            // Stores the current scale as a percentage before going back, so the
                            // previous page opens at the same zoom; a scale of 1.25 gives 125.
                            Activity_BookBrowser_HTML.this.bookView.setInitialScale((int) (Activity_BookBrowser_HTML.this.bookView.getScale() * 100.0F));
                            Activity_BookBrowser_HTML.this.bookView.goBack();
                            break;
                        case 12:
                            Activity_BookBrowser_HTML.this.openNextChapter();
                            break;
                        case 13:
                            Activity_BookBrowser_HTML.this.showZoomWindow();
                    }

                }

                @Override
                public void onLongClickItem(MenuItem menuItem, View view) {
                }
            });
            menuBar.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onClosed(int windowIndex) {
                    // Reverses what opening the menu did when the system bar is hidden in reading:
                    // the bar tint is disabled and FLAG_FORCE_NOT_FULLSCREEN is cleared.
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(Activity_BookBrowser_HTML.this.systemBarTint, false);
                        Activity_BookBrowser_HTML.this.clearFullscreenFlag();
                    }

                    // The navigation bar stays open while a zoom or brightness window (id
                    // 900000001) is still showing.
                    if (!Activity_BookBrowser_HTML.this.mControl.isShowing(900000001)) {
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                    }

                    Activity_BookBrowser_HTML.this.menuBar = null;
                }

                @Override
                public void onOpened(int windowId) {
                }
            });
            SystemBarUtil.openNavigationBar(this);
            this.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Activity_BookBrowser_HTML.this.mControl.canCloseMenu()) {
                        Activity_BookBrowser_HTML.this.mControl.dissmiss(900000000);
                    } else if (Activity_BookBrowser_HTML.this.mControl.canOpenMenu()) {
                        Activity_BookBrowser_HTML.this.mControl.show(900000000, menuBar);
                        menuBar.GonePackOrder();
                        Activity_BookBrowser_HTML.this.book.getBookItem();
                        menuBar.goneTTS();
                    }
                }
            }, menuBar.isImmersive ? 100L : 0L);
        }
    }

    /**
     * Titles the mark with the WebView page title; when that is null or empty it uses the current
     * chapter node's name, and an empty string when there is no node.
     */
    private boolean addBookmark() {
        HtmlBookController controller = (HtmlBookController) this.book;
        String title = this.bookView.getTitle();
        if (title == null || title.equals("")) {
            ChapterNode node = (ChapterNode) controller.getCurrentNode(this.bookView);
            if (node == null) {
                title = "";
            } else {
                title = node.mName;
            }
        }

        return controller.addMark(this.bookView, title);
    }

    private boolean isCurrentPositionMarked() {
        return ((HtmlBookController) this.book).isMarked(this.bookView);
    }

    /**
     * Uses the system brightness when auto brightness is on, else the configured value, with a
     * floor of 0.03. A configured 0.01 becomes 0.03, so the window never goes fully dark.
     */
    private void applyConfigBrightness() {
        Window window = this.getWindow();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        float brightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? this.systemBrightness : ConfigMgr.getInstance().getReadConfig().mBrightness;
        if (brightness < 0.03F) {
            brightness = 0.03F;
        }

        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    /**
     * Same 0.03 floor as applyConfigBrightness, but written back into systemBrightness itself.
     */
    private void applySystemBrightness() {
        Window window = this.getWindow();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        if (this.systemBrightness < 0.03F) {
            this.systemBrightness = 0.03F;
        }

        params.screenBrightness = this.systemBrightness;
        window.setAttributes(params);
    }

    /**
     * Returns the raw 0..255 system value, or 0 when it can't be read; callers divide by 255.
     */
    private int readSystemBrightness() {
        int brightness = 0;

        try {
            brightness = Settings.System.getInt(this.getContentResolver(), "screen_brightness");
        } catch (Exception e) {
            LOG.e(e);
        }

        return brightness;
    }

    /**
     * Blocked with a toast in multi-window mode. Otherwise the current orientation is written to
     * the config and setRequestedOrientation is called, whose override maps it from the config's
     * mScreenDirection.
     */
    private void toggleScreenDirection() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
        } else {
            this.configChanger.screenDirectionTo(this.getRequestedOrientation());
            this.setRequestedOrientation(0);
        }
    }

    /**
     * The zoom window is shown under id 900000001, and its close listener closes the navigation
     * bar and clears zoomWindow.
     */
    private void showZoomWindow() {
        WindowHTMLZoom window = new WindowHTMLZoom(this);
        this.zoomWindow = window;
        window.isImmersive = this.isEnableImmersive();
        window.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                Activity_BookBrowser_HTML.this.zoomWindow = null;
            }

            @Override
            public void onOpened(int windowId) {
            }
        });
        window.setZoomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each zoom button carries an Integer tag: -1 zooms out, 1 zooms in, and any other
                // tag does nothing.
                switch (((Integer) view.getTag()).intValue()) {
                    case -1:
                        Activity_BookBrowser_HTML.this.bookView.zoomOut();
                        break;
                    case 1:
                        Activity_BookBrowser_HTML.this.bookView.zoomIn();
                }

            }
        });
        window.setListenerCheck(new OnCheckListener() {
            @Override
            public void onCheck(View view, boolean isChecked) {
                // The config is written first and both WebView zoom settings are then read back
                // from it, so the page and the saved setting agree.
                Activity_BookBrowser_HTML.this.configChanger.enableChmZoom(isChecked);
                Activity_BookBrowser_HTML.this.webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                Activity_BookBrowser_HTML.this.webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                Util.setContentDesc(view, "zoom_two_finger_disable/" + (isChecked ? "on" : "off"));
            }
        });
        this.mControl.show(900000001, window);
    }

    /**
     * The slider starts from the night or day brightness pair, depending on the read config's
     * night mode. The config's brightness, for example 0.45, is passed to init as 45. Slider
     * changes come back as percentages and are divided by 100 before being stored.
     */
    private void showBrightWindowView() {
        final WindowReadBright window = new WindowReadBright(this);
        this.brightWindow = window;
        window.isImmersive = this.isEnableImmersive();
        window.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                Activity_BookBrowser_HTML.this.brightWindow = null;
            }

            @Override
            public void onOpened(int windowId) {
            }
        });
        boolean enableAutoBrightness;
        float brightness;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }

        window.init(100, 10, (int) (brightness * 100.0F), 1, enableAutoBrightness);
        // The general config's night flag is set from whether the theme name starts with the given
        // prefix; the theme is recorded as the read style only outside night mode.
        boolean isNightTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNightTheme);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        window.setListenerBright(new ListenerBright() {
            @Override
            public void onChangeBright(float brightness) {
                // Moving the slider turns auto brightness off in the config and in the window
                // switch, so the manual value takes effect at once through applyConfigBrightness.
                window.setEnableSysBright(false);
                Activity_BookBrowser_HTML.this.configChanger.brightnessTo(brightness / 100.0F);
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                    Activity_BookBrowser_HTML.this.configChanger.enableAutoBrightness(!ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                    window.onChangeSysSwitchPDF(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }

                Activity_BookBrowser_HTML.this.applyConfigBrightness();
            }

            @Override
            public void onSwitchNight(boolean isNightMode) {
            }

            @Override
            public void onSwitchSys(boolean sysSwitch) {
                // Toggling the switch writes the config and then applies either the system or the
                // configured brightness to match it.
                Activity_BookBrowser_HTML.this.configChanger.enableAutoBrightness(sysSwitch);
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                    Activity_BookBrowser_HTML.this.applySystemBrightness();
                } else {
                    Activity_BookBrowser_HTML.this.applyConfigBrightness();
                }

            }
        });
        this.mControl.show(900000001, window);
        window.goneNight();
        window.showPDFSystemLight();
    }

    /**
     * Loads the chapter after the current node in the flattened chapter list, or does nothing when
     * the list is null or the current node is last. If the node isn't in the list, indexOf returns
     * -1, so index 0 (the first chapter) loads.
     */
    private void openNextChapter() {
        HtmlBookController controller = (HtmlBookController) this.book;
        ChapterNode node = (ChapterNode) controller.getCurrentNode(this.bookView);
        ArrayList<ChapterItem> list = this.book.getChapters(true);
        if (list == null) return;
        int size = list.size();
        int nextIndex = list.indexOf(node) + 1;
        int index;
        if (nextIndex >= size) {
            index = -1;
        } else {
            index = nextIndex;
        }

        if (index < 0) {
            return;
        }

        node = (ChapterNode) list.get(index);
        this.loadChapter(controller.getUrlForPosition(node.getChapterKey()), 0.0F, 0.0F, -1);
    }

    /**
     * Single entry point for programmatic page loads. It stores the scroll fractions and sets the
     * pending flag before loadUrl, so ChapterWebChromeClient can restore them when progress
     * reaches 100. A zoom of 0 or less leaves the scale unchanged, and the book's charset, when
     * set, becomes the WebView's default text encoding.
     */
    private void loadChapter(String url, float scrollX, float scrollY, int initialZoom) {
        this.savedScrollX = scrollX;
        this.savedScrollY = scrollY;
        this.scrollRestorePending = true;
        BookItem item = this.book.getBookItem();
        if (initialZoom > 0) {
            this.bookView.setPendingInitialScale(initialZoom);
        }

        String charset = item.mCharset;
        if (charset != null) {
            this.webSettings.setDefaultTextEncodingName(charset);
        }

        this.bookView.loadUrl(url);
    }

    /**
     * Builds the list window only when none exists, then gives it new listeners and shows it at
     * the current chapter node, sized to nightShadowFrame (0 by 0 when that frame is null).
     */
    private void showBottleList() {
        if (this.bottleWindow == null) {
            this.bottleWindow = new ChapterListWindow(this);
        }

        this.bottleWindow.setWindowStatusListener(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windowId) {
                // On close, every chapter's expanded flag is cleared, so the next open starts
                // fully collapsed.
                ArrayList chapters = Activity_BookBrowser_HTML.this.book.getChapters(true);
                int count = chapters == null ? 0 : chapters.size();

                int i;
                ChapterNode node;
                for (i = 0; i < count; ++i) {
                    node = (ChapterNode) chapters.get(i);
                    if (node.isExpanded()) {
                        node.setExpanded(false);
                    }
                }

                Activity_BookBrowser_HTML.this.bottleWindow = null;
            }

            @Override
            public void onOpened(int windowId) {
            }
        });
        this.bottleWindow.setItemListener(new ItemClickListener() {
            @Override
            public void onItemClick(Object item, Object adapter, int position) {
                HtmlBookController controller = (HtmlBookController) Activity_BookBrowser_HTML.this.book;
                if (adapter instanceof ChapterListTab) {
                    ChapterListAdapter listAdapter = (ChapterListAdapter) adapter;
                    ChapterNode node = (ChapterNode) item;
                    // A leaf chapter is opened at its top; a node with children expands or
                    // collapses in place instead.
                    if (!node.hasChildren()) {
                        Activity_BookBrowser_HTML.this.loadChapter(controller.getUrlForPosition(node.getChapterKey()), 0.0F, 0.0F, -1);
                        return;
                    }

                    if (node.hasChildren()) {
                        ArrayList children;
                        ChapterNode child;
                        int index;
                        // Example: the node sits at row 3 with level 1, and the chapters after it
                        // are A(2), A1(3), B(2), C(1). Expanding inserts A at row 4 and B at row
                        // 5, skips the deeper A1 and stops at C. Collapsing later removes every
                        // row after row 3 until one at level 1 or shallower.
                        int childLevel = node.mLevel + 1;
                        if (node.isExpanded()) {
                            // Collapse: drop the rows shown below this node up to its next sibling
                            children = new ArrayList();

                            for (index = position + 1; index < listAdapter.getCount(); ++index) {
                                child = (ChapterNode) listAdapter.getItem(index);
                                // A row at the same or a shallower level ends the subtree.
                                if (child.mLevel <= node.mLevel) {
                                    break;
                                }

                                children.add(child);
                            }

                            listAdapter.getList().removeAll(children);
                        } else {
                            // Expand: insert the direct children after this node
                            int chapterIndex = Activity_BookBrowser_HTML.this.book.getChapters(true).indexOf(node) + 1;

                            ChapterNode chapter;
                            // index counts the children inserted so far, so each one lands just
                            // after the previous at position + index.
                            for (index = 0; chapterIndex < Activity_BookBrowser_HTML.this.book.getChapters(true).size(); ++chapterIndex) {
                                chapter = (ChapterNode) Activity_BookBrowser_HTML.this.book.getChapters(true).get(chapterIndex);
                                int level = chapter.mLevel;
                                if (level == childLevel) {
                                    ++index;
                                    child = chapter;
                                    // Inserted children always start collapsed, whatever their
                                    // earlier state.
                                    child.setExpanded(false);
                                    listAdapter.getList().add(index + position, child);
                                } else if (level <= node.mLevel) {
                                    break;
                                }
                            }
                        }

                        // The flag is flipped only after the rows change, because the branch above
                        // is chosen by its old value.
                        node.setExpanded(!node.isExpanded());
                        listAdapter.notifyDataSetChanged();
                    }
                } else if (adapter instanceof BookMarkAdapter) {
                    // A bookmark opens its stored position at the top of the page, not at a saved
                    // scroll fraction.
                    BookMark mark = (BookMark) item;
                    Activity_BookBrowser_HTML.this.loadChapter(controller.getUrlForPosition(mark.mPositon), 0.0F, 0.0F, -1);
                }
            }

            @Override
            public void onItemLongClick(Object item, Object adapter, int position) {
                // The bookmark menu is shown only for long presses on a BookMarkAdapter that is
                // not a NoteTab.
                if (!(adapter instanceof NoteTab) && adapter instanceof BookMarkAdapter) {
                    Activity_BookBrowser_HTML.this.bottleWindow.showBookMarkMenu(Activity_BookBrowser_HTML.this, item);
                }

            }
        });
        ChapterNode currentNode = (ChapterNode) ((HtmlBookController) this.book).getCurrentNode(this.bookView);
        ChapterListWindow listWindow = this.bottleWindow;
        WindowControl control = this.mControl;
        FrameLayout frameLayout = this.nightShadowFrame;
        int height = 0;
        int width;
        if (frameLayout != null) {
            width = frameLayout.getWidth();
        } else {
            width = 0;
        }

        frameLayout = this.nightShadowFrame;
        if (frameLayout != null) {
            height = frameLayout.getHeight();
        }

        listWindow.showAt(control, this.book, currentNode, width, height, true);
    }

    /**
     * Wires up the WebView and its clients. The content frame's inset listener stores the right,
     * left and bottom system insets in static Config_Read fields, or 0 when insets are null. Cache
     * mode 2 (WebSettings.LOAD_NO_CACHE) together with clearCache makes each page come from the
     * book rather than from a stale cache.
     */
    private void initViews() {
        this.bookView = (BookView_Web) findViewById(R.id.bookview);
        NightShadowFrameLayout layout = (NightShadowFrameLayout) findViewById(R.id.brower_html_id);
        this.pageFrame = layout;
        // The inset listener is only installed on API 20 and later, where
        // View.OnApplyWindowInsetsListener exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            layout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    if (insets != null) {
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }

                    return insets;
                }
            });
        this.bookView.setLongClickable(true);
        this.webViewClient = new BookWebViewClient();
        this.chromeClient = new ChapterWebChromeClient();
        this.webSettings = this.bookView.getSettings();
        this.bookView.setWebViewClient(this.webViewClient);
        this.bookView.setWebChromeClient(this.chromeClient);
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        this.webSettings.setCacheMode(2);
        this.webSettings.setLoadsImagesAutomatically(true);
        this.webSettings.setSavePassword(false);
        this.bookView.clearCache(true);
        this.bookView.setHapticFeedbackEnabled(false);

    }

    private void initGestureDetector() {
        this.gestureDetector = new ReadGestureDetector(this, new ReadGestureListener());
    }

    private void initKeyListener() {
        this.keyListener = new EmptyKeyListener();
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isMultiwindow) {
        super.onCustomMultiWindowChanged(isMultiwindow);
        this.onWindowModeChanged();
    }

    /**
     * Acts only while some reader window is open. It resets that window for the new mode and, with
     * the system bar hidden, fixes the open menu bar's top padding: a fixed height full-screen, a
     * width-based choice in multi-window.
     */
    private void onWindowModeChanged() {
        if (this.mControl != null && this.mControl.hasShowWindow()) {
            this.mControl.resetByMultiWindow(this.isEnableImmersive());
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                WindowMenu_Bar bar = this.menuBar;
                if (bar != null) {
                    if (!APP.isInMultiWindowMode) {
                        SystemBarUtil.setSystemBarEnabled(this.systemBarTint, true);
                        this.showSystemStatusBar();
                        this.menuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                    } else {
                        this.applyMenuBarPadding(bar);
                    }
                }
            }
        }
    }

    /**
     * When the decor view is as wide as the display, the bar is padded by the status bar height;
     * otherwise the tint is disabled and the padding is 0. Nothing happens without a bar or a
     * window.
     */
    private void applyMenuBarPadding(WindowMenu_Bar windowMenu_Bar) {
        if (windowMenu_Bar == null) {
            return;
        }

        if (this.getWindow() == null) {
            return;
        }

        if (this.getWindow().getDecorView().getWidth() >= DeviceInfor.DisplayWidth()) {
            windowMenu_Bar.setBarPadding(this.getStatusBarHeight(this));
        } else {
            SystemBarUtil.setSystemBarEnabled(this.systemBarTint, false);
            windowMenu_Bar.setBarPadding(0);
        }
    }

    /**
     * Left unchanged while a menu is open, because the menu manages the bar flags itself.
     */
    private void applyStatusBarMode() {
        if (this.mControl.hasShowMenu()) {
            return;
        }

        // The two branches set opposite flag pairs: hidden mode sets FLAG_FULLSCREEN and clears
        // FLAG_FORCE_NOT_FULLSCREEN, shown mode does the reverse.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.systemBarTint = SystemBarUtil.getSystemBar(this, false);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(this);
        }

    }

    private void clearFullscreenFlag() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Called from finish. It saves the scroll fractions and also persists the controller, which
     * onPause and onWindowFocusChanged do not do.
     */
    private void saveProgress() {
        BaseHtmlController controller = this.book;
        if (controller != null) {
            controller.saveReadPosition(this.bookView, this.bookView.getHorizontalScrollFraction(), this.bookView.getVerticalScrollFraction());
            this.book.persist();
        }

        if (!this.resultSet) {
            this.setResult(4);
            this.resultSet = false;
        }

    }

    /**
     * Returns 0 when there is no book or book item.
     */
    private int getBookId() {
        BookItem item = null;
        if (this.book != null) {
            item = this.book.getBookItem();
        }

        int bookId;
        if (item != null) {
            bookId = item.mBookID;
        } else {
            bookId = 0;
        }

        return bookId;
    }

    /**
     * Returns -1 when there is no book or book item.
     */
    private int getBookSrc() {
        BookItem item = null;
        if (this.book != null) {
            item = this.book.getBookItem();
        }

        if (item != null) {
            return item.mBookSrc;
        }

        return -1;
    }

    /**
     * Maps exactly five theme names to fixed labels through a hash switch that is confirmed with
     * equals, so a hash match with a different name still gives -1. Any other theme name is looked
     * up in ThemeManager and returned as that theme's colour string.
     */
    public String getBackgroundColorName() {
        String theme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
        String colorName;
        byte index;
        switch (theme.hashCode()) {
            case -948886667:
                if (theme.equals("theme_bg_huyan")) {
                    index = 3;
                    break;
                } else {
                    index = -1;
                    break;
                }

            case -157250099:
                if (theme.equals("theme_pager")) {
                    index = 1;
                    break;
                } else {
                    index = -1;
                    break;
                }

            case 17700118:
                if (theme.equals("theme_bg1")) {
                    index = 2;
                    break;
                } else {
                    index = -1;
                    break;
                }

            case 17700119:
                if (theme.equals("theme_bg2")) {
                    index = 0;
                    break;
                } else {
                    index = -1;
                    break;
                }

            case 17700120:
                if (theme.equals("theme_bg3")) {
                    index = 4;
                    break;
                } else {
                    index = -1;
                    break;
                }

            default:
                index = -1;
        }

        switch (index) {
            case 0:
                theme = "背景色白";
                break;
            case 1:
                theme = "背景色羊皮纸";
                break;
            case 2:
                theme = "背景色淡黄";
                break;
            case 3:
                theme = "背景色艾绿";
                break;
            case 4:
                theme = "背景色棕灰";
                break;
            default:
                colorName = Util.colorToString(ThemeManager.getTheme(theme).color);
                theme = colorName;
        }

        return theme;
    }

    /**
     * Builds one stats event with background, font, auto-buy flag and a one-element bookInfo
     * array. File details are added only when mBookID is 0. Empty strings and counts of 0 or less
     * are reported as "none". Any exception while building is caught and only printed, so the
     * report never interrupts onResume.
     */
    private void reportReadContent(BookItem item) {
        try {
            JSONObject json = new JSONObject();
            json.put("back_colour", this.getBackgroundColorName());
            json.put("font", FontSettings.getInstance().fontName);
            if (AutoBuyManager.isAutoBuy(item.mBookID)) {
                json.put("is_autobuy", "是");
            } else {
                json.put("is_autobuy", "否");
            }
            json.put("position", "none");
            JSONArray books = new JSONArray();
            JSONObject bookInfo = new JSONObject();
            bookInfo.put("book_id", item.mBookID);
            if (item.mBookID == 0) {
                bookInfo.put("book_name", TextUtils.isEmpty(item.mName) ? "none" : item.mName);
                bookInfo.put("author", TextUtils.isEmpty(item.mAuthor) ? "none" : item.mAuthor);
                String value;
                if (TextUtils.isEmpty(item.mISBN)) {
                    value = "none";
                } else {
                    value = item.mISBN;
                }

                bookInfo.put("isbn", value);
                bookInfo.put("file_size", FILE.getFileSizeForLong(item.mFile));
                bookInfo.put("file_type", FILE.getExt(item.mFile));
                Object count;
                if (item.mWordCount > 0) {
                    count = item.mWordCount;
                } else {
                    count = "none";
                }

                bookInfo.put("word_cnt", count);
                if (item.mChapterCount > 0) {
                    count = item.mChapterCount;
                } else {
                    count = "none";
                }

                bookInfo.put("chapter_cnt", count);
                if (!TextUtils.isEmpty(item.mFrom)) {
                    value = item.mFrom;
                } else {
                    value = "none";
                }

                bookInfo.put("import_source", value);
            }

            books.put(bookInfo);
            json.put("bookInfo", books);
            StatsReporter.report("get_read_content", json);
            LOG.I("LZD", "布点名 get_read_content:" + json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // While the guide is showing, back only dismisses it and the volume keys are swallowed;
        // other keys fall through.
        if (this.guideUi != null && this.guideUi.isShowing()) {
            // While the guide is showing, back only dismisses it, and the volume keys
            // are swallowed.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.guideUi.dismiss();
                return true;
            }

            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }

        // onKey is given a null view; EmptyKeyListener always returns false, so handling continues
        // to super.
        if (this.keyListener != null && this.keyListener.onKey(null, keyCode, keyEvent)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (this.keyListener != null && this.keyListener.onKey(null, keyCode, keyEvent)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.toggleMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, keyEvent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each key press calls restScreenOn.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.restScreenOn();
        }

        // In immersive mode, back while the menu bar is open dismisses it and finishes the
        // activity 100 ms later; otherwise the window control sees the key before the activity
        // does.
        if (this.mControl.isShowing(900000000) && this.isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.mControl.dissmiss(900000000);
            this.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity_BookBrowser_HTML.this.finish();
                }
            }, 100L);
            return true;
        } else {
            return !this.mControl.dispathKey(event) && !super.dispatchKeyEvent(event) ? false : true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch down calls restScreenOn; any touch while the guide is showing only dismisses
        // it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.restScreenOn();
        }

        if (this.guideUi != null && this.guideUi.isShowing()) {
            this.guideUi.dismiss();
            return true;
        } else if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * This activity's handler is passed to book.openBook in onResume. Message 400 shows a progress
     * dialog whose cancel finishes the activity. Message 401 hides it, loads the request at the
     * book's saved zoom and only then installs the gesture and key handlers. Messages 402 and 403
     * toast and finish. Message 451 opens the rest reminder and queues the next one.
     */
    @Override
    public boolean handleMessage(Message msg) {
        byte handled = 0;
        switch (msg.what) {
            case 400:
                this.showProgressDialog(this.getResources().getString(R.string.opening_tip), new FinishOnCancel(), null);
                this.closeNavigationBarIfIdle();
                handled = 1;
                break;
            case 401:
                this.hideProgressDialog();
                ChapterLoadRequest request = (ChapterLoadRequest) msg.obj;
                if (request != null) {
                    // A null request still hides the dialog and installs the input handlers, but
                    // loads no page.
                    this.loadChapter(request.url, request.scrollX, request.scrollY, this.book.getBookItem().mReadZoom);
                }

                this.initGestureDetector();
                this.initKeyListener();
                handled = 1;
                break;
            case 402:
                this.hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail);
                this.finish();
                handled = 1;
                break;
            case 403:
                this.hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail_nosupport);
                this.finish();
                handled = 1;
                break;
            case 451:
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);
                if (this.book != null && this.book.getBookItem() != null) {
                    intent.putExtra("bname", this.book.getBookItem().mName);
                    intent.putExtra("bid", this.book.getBookItem().mBookID);
                }

                this.startActivity(intent);
                // Reschedules itself with the same minute-to-millisecond rule as initRestMinder,
                // so reminders repeat while the activity stays resumed.
                this.getHandler().removeMessages(451);
                long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (restMindTime > 0L) {
                    this.getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000L);
                }

                handled = 1;
                break;
            case 920008:
                this.closeNavigationBarIfIdle();
                handled = 1;
        }

        return handled == 1 ? true : super.handleMessage(msg);
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public void onNavigationRefresh() {
        this.closeNavigationBarIfIdle();
    }

    /**
     * Closes the navigation bar only when neither the menu bar (900000000) nor a zoom or
     * brightness window (900000001) is showing.
     */
    public void closeNavigationBarIfIdle() {
        if (!this.mControl.isShowing(900000001) && !this.mControl.isShowing(900000000)) {
            SystemBarUtil.closeNavigationBar(this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BEvent.postLeaveReadPage(this.pageInfo, this.book.getBookItem(), "none", -1, -1.0F);
    }

    /**
     * requestWindowFeature(1) is Window.FEATURE_NO_TITLE and has to precede setContentView. The
     * book is opened from the "FilePath" extra, and only a BaseHtmlController is kept; anything
     * else leaves book null, and the activity toasts and finishes. The chapter-list window's
     * static tab and scroll memory is reset for the new book.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.browser_html);
        String cachePath = "";
        if (this.book == null) {
            cachePath = this.getIntent().getStringExtra("FilePath");
            if (cachePath == null || "".equals(cachePath)) {
                this.finish();
            }

            this.filePath = cachePath;
            BookController opened = BookController.openFile(cachePath);

            if (opened instanceof BaseHtmlController) {
                this.book = (BaseHtmlController) opened;
            }
        }

        // The argument is overridden by the configured screen direction whenever that is 0 or 1.
        this.setRequestedOrientation(0);
        this.restScreenOn();
        if (this.book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            this.finish();
        } else {
            this.configChanger = new ConfigChanger();
            this.initViews();
            this.resultSet = false;
            WindowUIChapList.gTabIndex = 1;
            WindowUIChapList.gMarkLastIndex = 0;
            WindowUIChapList.gMarkLastOffset = 0;
            WindowUIChapList.gNotesLastIndex = 0;
            WindowUIChapList.gNotesLastOffset = 0;
            this.readDuration = ReadDuration.create().setReadType("read").setBookType("chm");
            this.readDuration.setBookHash(String.valueOf(this.getBookId()), cachePath);
            this.driftBottleConn = Injection.provideDriftBottle();
            this.bottleBundle = new Bundle();
            this.pageInfo = new Bundle();
        }

    }

    /**
     * Saves the position without persisting it, cancels the pending rest reminder and pauses the
     * reading timer; onResume schedules the reminder again.
     */
    @Override
    public void onPause() {
        this.book.saveReadPosition(this.bookView, this.bookView.getHorizontalScrollFraction(), this.bookView.getVerticalScrollFraction());
        this.cancelRestTimer();
        super.onPause();
        this.readDuration.pause();
    }

    /**
     * Runs on every return to the page. It refreshes page info (page_key is "none" when the book
     * id is -1), pads the frame under the status bar, sets a minimum font size of 16 and re-reads
     * system brightness. It starts opening the book only if the controller is not yet open, then
     * reapplies zoom, reminder, brightness and bar settings before restarting the timer and
     * sending the stats report.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.pageInfo.putString("page_type", "reading");
        this.pageInfo.putString("page", "阅读器");
        long bookId = this.book.getBookItem().mBookID;
        if (bookId != -1L) {
            this.pageInfo.putString("page_key", String.valueOf(bookId));
        } else {
            this.pageInfo.putString("page_key", "none");
        }

        PluginRely.setPageInfo(this.pageInfo);
        this.pageFrame.setPadding(0, StatusBarHelper.getStatusBarHeight(), 0, 0);
        this.webSettings.setMinimumLogicalFontSize(16);
        this.systemBrightness = this.readSystemBrightness() / 255.0F;
        if (!this.book.isOpen()) {
            this.book.openBook(this.getHandler());
        }

        this.webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
        this.webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
        this.initRestMinder();
        this.applyConfigBrightness();
        this.applyStatusBarMode();
        this.refreshMenuEyeProtect();
        this.closeNavigationBarIfIdle();
        this.readDuration.setBookId(String.valueOf(this.getBookId())).setSrc(this.getBookSrc());
        this.readDuration.start();
        if (this.book != null) {
            this.reportReadContent(this.book.getBookItem());
        }

    }

    /**
     * Updates the eye-protection icon only when the open menu window is a WindowMenu_Bar, for
     * example after returning from the eye-protection settings screen.
     */
    private void refreshMenuEyeProtect() {
        AbsWindow menuWindow = this.mControl.getMenuWindows();
        if (menuWindow != null && menuWindow instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) menuWindow).refreshEyeProtectImage();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        this.readDuration.stop(false);
    }

    private void cancelRestTimer() {
        this.getHandler().removeMessages(451);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus saves the position; gaining it reapplies the window-mode layout.
        if (this.book != null && this.bookView != null && !hasFocus) {
            this.book.saveReadPosition(this.bookView, this.bookView.getHorizontalScrollFraction(), this.bookView.getVerticalScrollFraction());
        }

        if (!hasFocus) {
            return;
        }

        this.onWindowModeChanged();
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Collects the bottom views of whichever of the menu, zoom and brightness windows are open,
     * and returns null instead of an empty list.
     */
    @Override
    public ArrayList<View> getBottomView() {
        ArrayList list = new ArrayList(2);
        if (this.menuBar != null && this.menuBar.getBottomView() != null) {
            list.add(this.menuBar.getBottomView());
        }

        if (this.zoomWindow != null && this.zoomWindow.getBottomView() != null) {
            list.add(this.zoomWindow.getBottomView());
        }

        if (this.brightWindow != null && this.brightWindow.getBottomView() != null) {
            list.add(this.brightWindow.getBottomView());
        }

        return list.size() == 0 ? null : list;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The status-bar padding is reapplied after each configuration change; the chapter list
        // only receives the new configuration in multi-window mode.
        super.onConfigurationChanged(newConfig);
        if (APP.isInMultiWindowMode && this.bottleWindow != null) {
            this.bottleWindow.onConfigChanged(newConfig);
        }

        if (this.mControl != null && this.pageFrame != null) {
            this.pageFrame.setPadding(0, StatusBarHelper.getStatusBarHeight(), 0, 0);
        }

    }

    @Override
    public void onGlobalLayoutChanged(View layoutView) {
        super.onGlobalLayoutChanged(layoutView);
        WindowMenu_Bar bar = this.menuBar;
        if (bar != null) {
            bar.fixProtectEyePosition();
        }

    }

    /**
     * Reads the platform's "status_bar_height" dimension, or 0 when the resource id is not found.
     */
    public int getStatusBarHeight(Context context) {
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    /**
     * Config value 0 forces 1 (SCREEN_ORIENTATION_PORTRAIT) and 1 forces 0
     * (SCREEN_ORIENTATION_LANDSCAPE); any other value keeps the caller's argument, so onCreate's 0
     * stays landscape.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        int screenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
        switch (screenDirection) {
            case 0:
                requestedOrientation = 1;
                break;
            case 1:
                requestedOrientation = 0;
                break;
            default:
                break;
        }

        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Every exit path that ends in finish saves and persists the position first.
     */
    @Override
    public void finish() {
        this.saveProgress();
        super.finish();
    }

    /**
     * Returns false for every key, so key handling in the activity always continues to its
     * default.
     */
    public class EmptyKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            return false;
        }
    }

    public class ChapterWebChromeClient extends WebChromeClient {
        /**
         * Cleared when progress reaches 100.
         */
        public boolean pageLoading;

        public ChapterWebChromeClient() {
            this.pageLoading = false;
        }

        /**
         * Reapplies the saved scroll fractions once the page has height. If the content height
         * changes during the scroll, layout is still settling. The saved fractions are then kept
         * so the next progress callback can retry. They are zeroed only after a stable pass, and
         * later progress reports for the same load leave the scroll alone.
         */
        private void restoreScrollPosition() {
            float scrollX = Activity_BookBrowser_HTML.this.savedScrollX;
            float scrollY = Activity_BookBrowser_HTML.this.savedScrollY;
            int contentHeight = Activity_BookBrowser_HTML.this.bookView.getContentHeight();
            if (contentHeight <= 0) {
                return;
            } else {
                if (Activity_BookBrowser_HTML.this.scrollRestorePending) {
                    Activity_BookBrowser_HTML.this.bookView.scrollToFraction(scrollX, scrollY);
                }
                // The height is read again after the scroll because the scroll can trigger more
                // layout.
                if (contentHeight != Activity_BookBrowser_HTML.this.bookView.getContentHeight()) {
                    // Layout still changing; the saved position is kept for the next callback
                    return;
                } else {
                    Activity_BookBrowser_HTML.this.savedScrollX = 0.0F;
                    Activity_BookBrowser_HTML.this.savedScrollY = 0.0F;
                    Activity_BookBrowser_HTML.this.scrollRestorePending = false;
                    // After a stable restore, the drift-bottle connection loads its page with the
                    // book name and the WebView's current title.
                    if (Activity_BookBrowser_HTML.this.driftBottleConn != null && Activity_BookBrowser_HTML.this.book.getBookItem() != null) {
                        Activity_BookBrowser_HTML.this.bottleBundle.putString("BOOK_NAME", Activity_BookBrowser_HTML.this.book.getBookItem().mName);
                        Activity_BookBrowser_HTML.this.bottleBundle.putString("CHAPTER_NAME", Activity_BookBrowser_HTML.this.bookView.getTitle());
                        Activity_BookBrowser_HTML.this.bottleBundle.putBoolean("CREATE_BOTTLE_PERMISSION", false);
                        Activity_BookBrowser_HTML.this.driftBottleConn.loadPage(null, String.valueOf(Activity_BookBrowser_HTML.this.book.getBookItem().mID), 1, 1, false, Activity_BookBrowser_HTML.this.bottleBundle);
                    }

                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Only a full load triggers restoration; partial progress reports are ignored.
            if (progress >= 100) {
                this.pageLoading = false;
                this.restoreScrollPosition();
            }

        }
    }

    public class BookWebViewClient extends WebViewClient {
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // Keeps the user's pinch zoom as the scale for the next load, as a percentage: 1.5
            // becomes 150.
            Activity_BookBrowser_HTML.this.bookView.setPendingInitialScale((int) (newScale * 100.0F));
        }

        /**
         * Stops any unfinished load and loads the link in this same view, returning true so the
         * WebView doesn't handle it a second time. Links bypass loadChapter, so they restore no
         * saved scroll.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (view.getProgress() < 100) {
                view.stopLoading();
            }

            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Holds a URL with horizontal and vertical scroll fractions, the same three values loadChapter
     * takes.
     */
    public class PendingLoad {
        public String url;
        public float scrollX;
        public float scrollY;
    }

    public class ReadGestureDetector extends GestureDetector {
        public ReadGestureDetector(Context context, GestureDetector.OnGestureListener onGestureListener) {
            super(context, onGestureListener);
        }

        /**
         * Only delegates to GestureDetector; all tap logic is in ReadGestureListener.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            return super.onTouchEvent(event);
        }
    }

    /**
     * onDown always returns false, so the down event still reaches the WebView and the page keeps
     * scrolling and following links.
     */
    public class ReadGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Touches inside an open menu bar are left to the bar.
            if (Activity_BookBrowser_HTML.this.menuBar != null && Activity_BookBrowser_HTML.this.menuBar.isShown() && Activity_BookBrowser_HTML.this.menuBar.contains(event.getX(), event.getY())) {
                return false;
            }

            // The view is split with the Nine layout, and only the Nine_Five zone opens the menu.
            TouchZones.TouchZone zone = TouchZones.locate(TouchZones.ZoneLayout.Nine, Activity_BookBrowser_HTML.this.bookView.getWidth(), Activity_BookBrowser_HTML.this.bookView.getHeight(), (int) event.getX(), (int) event.getY());
            switch (zone) {
                case Nine_Five:
                    WebView.HitTestResult hitTestResult = Activity_BookBrowser_HTML.this.bookView.getHitTestResult();
                    // With no hit-test result the tap counts as plain text and toggles the menu.
                    if (hitTestResult == null) {
                        Activity_BookBrowser_HTML.this.toggleMenu();
                        break;
                    }
                    int type = hitTestResult.getType();
                    // Taps on links are left to the page
                    if (type != 1 && type != 6 && type != 7 && type != 8) {
                        Activity_BookBrowser_HTML.this.toggleMenu();
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Used as the progress dialog's cancel listener, so cancelling while the book opens closes the
     * reader.
     */
    public class FinishOnCancel implements APP.OnCancelListener {
        @Override
        public void onCancel(Object data) {
            Activity_BookBrowser_HTML.this.finish();
        }
    }

}
