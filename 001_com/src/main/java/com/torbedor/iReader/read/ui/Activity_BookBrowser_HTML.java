/*
 * Displays a parsed book's HTML pages in a WebView reader screen; onCreate opens the book from the
 * "FilePath" intent extra and finishes with a toast when no ParserBook results. onResume starts
 * parsing through the activity handler, and handleMessage answers codes 400 to 403 by showing a
 * progress dialog, loading the first page with its saved scroll and zoom, or closing on failure;
 * the gesture detector and key listener only exist after a 401 load. loadPage stores a scroll
 * target in shared fields that ChromeClient applies once WebView progress reaches 100. A center
 * tap opens WindowMenu_Bar under window id 900000000, and its listeners open the chapter panel,
 * settings screens, and the zoom and brightness windows, which use id 900000001. Reading position
 * is written back to the book on pause, focus loss and finish; brightness, rest reminders,
 * per-minute reading records and duration stats are set up in onResume and paused or removed in
 * onPause and onStop.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.CheckChangeListener;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadingRecordUploader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.MenuHost;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChmBook;
import com.torbedor.iReader.read.Book.ParserBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.PageLoadResult;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowHTMLZoom;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import chm.ChmListItem;
import adapter.BaseListAdapter;
import adapter.BookmarkListAdapter;
import adapter.ChapterCataloguePanel;
import adapter.ChapterListAdapter;
import adapter.ChapterTreeAdapter;
import adapter.OnPairActionListener;

import java.util.ArrayList;

public class Activity_BookBrowser_HTML extends ActivityBase implements MenuHost {
    /**
     * Stays null when BaseBook.createBook returns anything other than a ParserBook, which makes
     * onCreate finish before any view setup.
     */
    private ParserBook book;
    /**
     * Read by saveProgressAndResult; while false it calls setResult(4) on finish.
     */
    private boolean resultSet;

    /**
     * The WebView subclass found in initWebView; loadPage, the zoom window, and the bookmark and
     * chapter actions all work on it.
     */
    private BookView_Web bookView;
    /**
     * Null until handleMessage gets 401, so dispatchTouchEvent skips gesture handling while the
     * book is still parsing.
     */
    private GestureDetector gestureDetector;
    private View.OnKeyListener keyListener;
    /**
     * Same object as contentLayout; it runs the night animation and supplies the chapter panel's
     * width and height.
     */
    private NightShadowFrameLayout nightOverlay;
    private ConfigChanger configChanger;
    private ReadDuration statTracker;

    private WebSettings webSettings;
    private ChromeClient chromeClient;
    private WebClient webClient;
    private LinearLayout bottomBar;

    /**
     * Target scroll progress saved by loadPage and consumed by ChromeClient.syncScrollPosition
     * once the page finishes loading.
     */
    private float scrollX;
    private float scrollY;
    /**
     * True from loadPage until syncScrollPosition applies the target with a stable content height,
     * so later progress reports of the same load do not scroll again.
     */
    private boolean scrollPending;
    /**
     * System brightness as a 0 to 1 fraction, read once per onResume; a reading of 128 gives about
     * 0.502.
     */
    private float systemBrightness;
    /**
     * Filled from Settings.System.SCREEN_OFF_TIMEOUT in startRestTimer.
     */
    private int originalScreenTimeout;
    private Bundle savedState;
    private ScrollAnchor pendingMenuHost;

    /**
     * Non-null only while the menu bar built by showMenu is open; its onClosed clears it, and
     * getBottomView and GestureListener.onDown check it.
     */
    private WindowMenu_Bar menuBar;
    /**
     * Set while the brightness window is open and cleared in its onClosed, so getBottomView only
     * reports windows that are showing.
     */
    private AbsWindow brightWindow;
    private AbsWindow zoomWindow;
    /**
     * Reused across calls to showChapterList until its onClosed sets it back to null.
     */
    private ChapterCataloguePanel chapterWindow;
    /**
     * Obtained in applySystemBarMode when the system bar is hidden; showMenu and the menu's
     * onClosed toggle it under the same config flag.
     */
    private SystemBarTintManager systemBarTint;
    private GuideUI guideView;
    private NightShadowFrameLayout contentLayout;
    /**
     * Registered in onResume and unregistered in onPause, so per-minute records are only taken
     * while the screen is in front.
     */
    private BroadcastReceiver timeTickReceiver;
    private View emptyView;

    public Activity_BookBrowser_HTML() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, because Android requires window features
        // to be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_html);
        // Only builds the book when none exists yet; an empty or missing "FilePath" starts
        // finish(), and createBook then runs with that value.
        if (book == null) {
            String filePath = getIntent().getStringExtra("FilePath");
            if (filePath == null || "".equals(filePath)) {
                finish();
            }

            BaseBook opened = BaseBook.createBook(filePath);
            if (opened instanceof ParserBook) {
                book = (ParserBook) opened;
            }
        }

        // Goes through the overridden setRequestedOrientation, so the stored screen-direction
        // setting can turn this landscape request into portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 屏幕常亮
        restScreenOn();

        // Covers both a missing path and a file that did not open as a ParserBook; returning here
        // skips the WebView setup that would otherwise use the null book.
        if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            finish();
            return;
        }

        configChanger = new ConfigChanger();
        initWebView();
        resultSet = false;
        // Resets the chapter-list window's shared tab and scroll globals so the panel starts on
        // tab 1 at the top for each newly opened book.
        WindowUIChapList.gTabIndex = 1;
        WindowUIChapList.gMarkLastIndex  = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex  = 0;
        WindowUIChapList.gNotesLastOffset = 0;

        // The tracker is given its book id and source in onResume, started there, paused in
        // onPause and stopped in onStop.
        statTracker = ReadDuration.create().setReadType("read").setBookType("chm");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Top padding equals the status bar height so page content starts below it;
        // onConfigurationChanged applies the same padding again.
        contentLayout.setPadding(0, DisplayUtil.getStatusBarHeight(), 0, 0);
        webSettings.setMinimumLogicalFontSize(16);

        // Reread on each resume so auto brightness follows changes made while the reader was in
        // the background.
        systemBrightness = readSystemBrightness() / 255.0f;

        // A book not parsed yet (isChmBook() is true once parsed) is parsed here and reports back
        // through this activity's handler.
        if (!book.isChmBook())
            book.startParse(getHandler());

        // Both zoom settings follow the same config flag; the zoom window's checkbox changes that
        // flag and reapplies these two calls.
        webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
        webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);

        startRestTimer();
        applyBrightness();
        applySystemBarMode();
        registerTimeReceiver();
        refreshEyeProtect();
        // Paired with closeBook in onPause, so every resume and pause marks the book as opened and
        // closed once.
        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
        hideNavBarIfIdle();

        statTracker.setBookId(String.valueOf(getBookId())).setSrc(getBookSource());
        statTracker.start();
    }

    /**
     * Closes the navigation bar only when neither the menu bar (id 900000000) nor a zoom or
     * brightness window (id 900000001) is showing, so an open window keeps its navigation bar.
     */
    public void hideNavBarIfIdle() {
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000)) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    private void refreshEyeProtect() {
        // The instanceof test also rejects null and any other window type that mControl reports as
        // the menu.
        AbsWindow menuBar = mControl.getMenuWindows();
        if (menuBar != null && menuBar instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) menuBar).refreshEyeProtectImage();
        }
    }

    @Override
    protected void onPause() {
        // Saves the current horizontal and vertical scroll progress into the book before the
        // screen leaves the foreground.
        book.setSelectionRange(bookView,
                bookView.getHorizontalScrollProgress(),
                bookView.getVerticalScrollProgress());

        cancelRestTimer();
        unregisterTimeReceiver();
        super.onPause();

        ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), false);
        statTracker.pause();
    }

    /** 阅读页自己画夜间 (主题色或自己的遮罩), 不再加整窗遮罩 */
    @Override
    protected boolean isSupportNight() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        statTracker.stop(false);
    }

    @Override
    public void finish() {
        // Saves progress and the result before super.finish, so every path that closes the reader
        // (menu, back key, failed open, cancelled dialog) stores the position.
        saveProgressAndResult();
        super.finish();
    }

    private void startRestTimer() {
        // Removes any pending reminder first so repeated resumes never queue more than one message
        // 451.
        getHandler().removeMessages(451);
        long restTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (restTime > 0) {
            // The setting is in minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms; 0 or less
            // schedules nothing.
            getHandler().sendEmptyMessageDelayed(451, restTime * 60 * 1000);
        }

        // If the timeout setting cannot be read, the exception is logged and restScreenOn is
        // skipped.
        try {
            originalScreenTimeout = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);

            // 屏幕常亮
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }
    }

    private void cancelRestTimer() {
        getHandler().removeMessages(451);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        switch (msg.what) {
            case 920008:
                hideNavBarIfIdle();
                handled = true;
                break;

            // Opens the rest reminder screen with the book name and id when they exist, then
            // schedules the next reminder with the same minutes-to-milliseconds conversion as
            // startRestTimer.
            case 451:
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);

                if (book != null && book.getBookItem() != null) {
                    intent.putExtra("bname", book.getBookItem().mName);
                    intent.putExtra("bid", book.getBookItem().mBookID);
                }

                startActivity(intent);

                getHandler().removeMessages(451);
                long restTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (restTime > 0) {
                    getHandler().sendEmptyMessageDelayed(451, restTime * 60 * 1000);
                }

                handled = true;
                break;

            // Shows a progress dialog while parsing; cancelling it goes through CancelListener,
            // which finishes the activity.
            case 400:
                showProgressDialog(getResources().getString(R.string.opening_tip), new CancelListener(), null);
                hideNavBarIfIdle();
                handled = true;
                break;

            // The message object carries a PageLoadResult with the start position and scroll
            // offsets; the book's saved zoom is passed as the initial scale.
            case 401:
                hideProgressDialog();
                PageLoadResult result = (PageLoadResult) msg.obj;
                if (result != null) {
                    loadPage(result.position, result.offsetX, result.offsetY, book.getBookItem().mReadZoom);
                }

                // Gesture and key handling are created here, so touches and keys before the book
                // loads reach only the default handlers.
                initGestureDetector();
                initKeyListener();
                handled = true;
                break;

            // Codes 402 and 403 differ only in the toast text; both close the reader.
            case 402:
                hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail);
                finish();
                handled = true;
                break;

            case 403:
                hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail_nosupport);
                finish();
                handled = true;
                break;
        }

        return handled || super.handleMessage(msg);
    }

    private void initWebView() {
        bookView = (BookView_Web) findViewById(R.id.bookview);
        contentLayout = (NightShadowFrameLayout) findViewById(R.id.brower_html_id);
        // The night overlay and the padded content layout are the same view.
        nightOverlay = contentLayout;

        bookView.setLongClickable(true);
        webClient = new WebClient();
        chromeClient = new ChromeClient();

        webSettings = bookView.getSettings();
        bookView.setWebViewClient(webClient);
        bookView.setWebChromeClient(chromeClient);

        // JavaScript is on for page scripts but may not open windows by itself; the cache is
        // disabled and cleared so each page is read fresh.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        bookView.clearCache(true);
        bookView.setHapticFeedbackEnabled(false);
    }

    private void initKeyListener() {
        // EmptyKeyListener always returns false, so onKeyDown and onKeyUp fall through to their
        // default handling.
        keyListener = new EmptyKeyListener();
    }

    private void initGestureDetector() {
        gestureDetector = new TouchDetector(this, new GestureListener());
    }

    /**
     * Stores the scroll target for ChromeClient, sets the zoom only when initialScale is positive,
     * and applies the book's charset before loading; callers pass -1 to keep the current zoom.
     */
    private void loadPage(String url, float scrollX, float scrollY, int initialScale) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollPending = true;

        BookItem bookItem = book.getBookItem();

        if (initialScale > 0)
            bookView.setZoom(initialScale);

        if (bookItem.mCharset != null)
            webSettings.setDefaultTextEncodingName(bookItem.mCharset);

        bookView.loadUrl(url);
    }

    private void showMenu() {
        LOG.I("LOG", "-------onMenuOpened---------");

        // A tap while the guide is showing only dismisses the guide.
        if (guideView != null && guideView.isShowing()) {
            guideView.dismiss();
            return;
        }

        // A second call while the menu can be closed acts as a toggle and closes it.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }

        if (!mControl.canOpenMenu())
            return;

        final WindowMenu_Bar readMenuBar = new WindowMenu_Bar(this);
        menuBar = readMenuBar;
        menuBar.isImmersive = isEnableImmersive();

        // With the system bar hidden in settings, the status bar is shown and fullscreen is forced
        // off while the menu is open; the menu's onClosed reverses both.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
        }

        readMenuBar.setMenus(IMenu.initReadHTMLMenu());
        readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            public void onMenuBar(int windowIndex, int menuId, int x, int y) {
                // menuId values come from the menu bar's own buttons; unknown ids do nothing.
                switch (menuId) {
                    case 1:
                        BEvent.event("bkmu01");
                        mControl.dissmiss(windowIndex);
                        // The 200 ms delay lets the dismissed menu close before the activity
                        // finishes.
                        getHandler().postDelayed(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            public void run() {
                                finish();
                            }
                        }, 200L);
                        break;

                    case 11:
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                        break;

                    case 3:
                        // When isChapterValid is true the failure toast shows without adding
                        // anything; otherwise the failure toast shows only when
                        // addBookmarkWithTitle returns false.
                        if (book.isChapterValid(bookView))
                            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                        else if (!addBookmarkWithTitle())
                            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));

                        // 统计任务
                        TaskMgr.getInstance().addFeatureTask(7);
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                        break;

                    case 4: {
                        // The mark menu is shown 130 dp tall, placed using the y coordinate
                        // reported by the menu bar.
                        int height  = Util.dipToPixel(APP.getAppContext(), 130);
                        new MarkMenuWindow(book).show(Activity_BookBrowser_HTML.this, mControl, this, false, false, false, false, y, height, book.isChapterValid(bookView), false, false, false);
                        break;
                    }

                    case 19: {
                        // The new night state is the opposite of the stored general config; the
                        // overlay animation and the config change both use it.
                        boolean isSelect = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                        nightOverlay.startNightAnim(isSelect);
                        configChanger.enableNightMode(isSelect, false);
                        break;
                    }
                    case 16: {
                        addBookmark();
                        // 统计任务
                        TaskMgr.getInstance().addFeatureTask(7);
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                        break;
                    }
                    case 7:
                        mControl.dissmiss(windowIndex);
                        APP.startActivity(new Intent(Activity_BookBrowser_HTML.this, ActivitySettingProtectEyes.class));
                        Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    case 5:
                        // Flips the stored protect-eyes flag and redraws the menu icon to match.
                        Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                        readMenuBar.refreshEyeProtectImage();
                        break;
                }
            }
        });

        readMenuBar.setIWindowMenu(new IWindowMenu() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onLongClickItem(MenuItem item, View v) {
            }

            @Override
            public void onClickItem(MenuItem item, View v) {
                if (item == null)
                    return;

                // These ids come from IMenu.initReadHTMLMenu items, separate from the menuId
                // values handled above.
                switch (item.mId) {
                    case 3:
                        showBrightnessWindow();
                        break;

                    case 11:
                        // Keeps the current zoom for the previous page: a scale of 1.25 becomes an
                        // initial scale of 125 before goBack.
                        bookView.setInitialScale((int) (bookView.getScale() * 100));
                        bookView.goBack();
                        break;

                    case 9:
                        toggleScreenDirection();
                        break;

                    case 7:
                        // Opens the reader settings screen 300 ms later with "setting_type" set to
                        // "chm".
                        getHandler().postDelayed(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            public void run() {
                                Intent intent = new Intent(Activity_BookBrowser_HTML.this, ActivityReaderSetting.class);
                                intent.putExtra("setting_type", "chm");
                                startActivity(intent);
                                Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                            }
                        }, 300L);
                        break;

                    case 10:
                        ChmBook chmBook = (ChmBook) book;
                        // Loads the book's home page at the top, leaving the zoom unchanged (-1).
                        loadPage(chmBook.getChapterTitle(chmBook.getHomeUrl()), 0, 0, -1);
                        break;

                    case 13:
                        showZoomWindow();
                        break;

                    case 12:
                        gotoNextChapter();
                        break;

                    case 5: {
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                        // The chapter panel opens 200 ms after the navigation bar is closed.
                        getHandler().postDelayed(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            public void run() {
                                showChapterList();
                            }
                        }, 200L);
                        break;
                    }
                }
            }
        });

        readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            public void onOpened(int windowId) {
            }

            public void onClosed(int windowId) {
                // Undoes the status-bar and fullscreen changes made when the menu opened, under
                // the same config flag.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                    clearForceNotFullscreen();
                }
                
                // The navigation bar stays open while a zoom or brightness window (id 900000001)
                // is still showing.
                if(!mControl.isShowing(900000001)){
                    SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                }
                
                // Clearing the field stops getBottomView and onDown from using a closed menu.
                menuBar = null;
            }
        });

        // The navigation bar opens at once, while the menu appears after 100 ms in immersive mode
        // or on the next handler turn otherwise.
        SystemBarUtil.openNavigationBar(this);
        getHandler().postDelayed(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                // 延迟操作，再判断一次菜单状态
                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                    return;
                }

                if (!mControl.canOpenMenu())
                    return;

                // Pack-order and TTS entries are hidden after the bar is shown, since this reader
                // does not use them.
                mControl.show(900000000, readMenuBar);
                readMenuBar.GonePackOrder();

                book.getBookItem();
                readMenuBar.goneTTS();
            }
        }, readMenuBar.isImmersive ? 100 : 0);
    }

    private boolean addBookmark() {
        // The result is whatever ChmBook.removeBookMark reports for the current page.
        return ((ChmBook) book).removeBookMark(bookView);
    }

    /**
     * Uses the page title as the bookmark title; if it is null or empty, it uses the current
     * chapter item's name, or "" when there is no chapter item, and returns isPageValid's result
     * for that title.
     */
    private boolean addBookmarkWithTitle() {
        ChmBook b = (ChmBook) book;
        String tt = bookView.getTitle();
        if (tt == null || tt.equals("")) {
            WebView wv = bookView;
            ChmListItem item = (ChmListItem) b.createChapterItem(wv);
            tt = item == null ? "" : item.mName;
        }
        return b.isPageValid(bookView, tt);
    }
    
    private void showChapterList() {

        // A panel left open from an earlier call is reused; its listeners are replaced on every
        // call.
        if (chapterWindow == null) {
            chapterWindow = new ChapterCataloguePanel(this);
        }
        chapterWindow.setWindowStatusListener(new ListenerWindowStatus() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onOpened(int windowName) {
            }

            @Override
            public void onClosed(int windowName) {
                // On close, every expanded item in the book's chapter list is collapsed, so the
                // next panel starts with all directories closed.
                ArrayList<ChapterItem> items = book.getChapters(true);
                int size = items == null ? 0 : items.size();
                ChmListItem item;
                for (int i = 0; i < size; i++) {
                    item = (ChmListItem) items.get(i);
                    if (item.isExpanded())
                        item.setExpanded(false);
                }
                chapterWindow = null;
            }
        });
        chapterWindow.setItemListener(new OnPairActionListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onAction(Object remark, Object adapter, int position) {

                // Tree rows either open a page or toggle a directory; bookmark rows open the
                // bookmarked position at the top with the zoom unchanged.
                ChmBook chmBook = (ChmBook) book;
                if (adapter instanceof ChapterTreeAdapter) {
                    BaseListAdapter adapter_ = (BaseListAdapter) adapter;
                    ChmListItem item = (ChmListItem) remark;
                    if (!item.isDirectory())
                        loadPage(chmBook.getChapterTitle(item.getPath()), 0, 0, -1);
                    else {
                        if (item.isDirectory()) {
                            int levNext = item.mLevel + 1;
                            if (item.isExpanded()) {
                                ChmListItem tmp;
                                ArrayList<ChmListItem> itms = new ArrayList<>();
                                // Collapsing removes the rows shown after this directory, stopping
                                // at the next row with the same or a shallower level. For example,
                                // with a level-1 directory at position 4, level-2 rows at 5 to 7
                                // and a level-1 row at 8, rows 5 to 7 are removed.
                                for (int j = position + 1; j < adapter_.getCount(); j++) {
                                    tmp = (ChmListItem) adapter_.getItem(j);
                                    if (tmp.mLevel <= item.mLevel)
                                        break;
                                    itms.add(tmp);
                                }
                                adapter_.getItems().removeAll(itms);
                            } else {
                                ChmListItem tmp;
                                // Expanding inserts only direct children (level + 1) from the
                                // book's full list, skipping deeper rows and stopping at a same or
                                // shallower level. For example, a level-1 directory followed by
                                // rows at levels 2, 3, 2, 1 inserts the two level-2 rows at
                                // position + 1 and position + 2.
                                int pos = book.getChapters(true).indexOf(item) + 1, i = 0;
                                for (int j = pos; j < book.getChapters(true).size(); j++) {
                                    tmp = (ChmListItem) book.getChapters(true).get(j);
                                    if (tmp.mLevel == levNext) {
                                        ++i;
                                        tmp.setExpanded(false);
                                        adapter_.getItems().add(position + i, tmp);
                                    } else if (tmp.mLevel <= item.mLevel)
                                        break;
                                }
                            }
                            // The flag flips after the row list changes, so collapsed rows are
                            // judged against the old state.
                            item.setExpanded(!item.isExpanded());
                            adapter_.notifyDataSetChanged();
                        }
                    }
                } else if (adapter instanceof BookmarkListAdapter) {
                    BookMark mark = (BookMark) remark;
                    loadPage(chmBook.getChapterTitle(mark.mPositon), 0, 0, -1);
                }
            }

            @Override
            public void onChange(Object remark, Object adapter, int position) {
                if (adapter instanceof ChapterListAdapter) {
                } else if (adapter instanceof BookmarkListAdapter) {
                    // A change event on a bookmark row opens the mark menu for it; chapter rows
                    // ignore it.
                    chapterWindow.showMarkMenu(Activity_BookBrowser_HTML.this, remark);
                }
            }
        });
        ChmBook b = (ChmBook) book;
        ChmListItem chmListItem = (ChmListItem) b.createChapterItem(bookView);
        // The panel opens on the chapter for the current page and is sized to the overlay, or 0 by
        // 0 without one.
        chapterWindow.showMarkAndChapList(mControl, book, chmListItem, nightOverlay != null ? nightOverlay.getWidth() : 0, nightOverlay != null ? nightOverlay.getHeight() : 0);
    }       
    
    /**
     * Loads the chapter after the current one in the book's flat chapter list. If the current item
     * is not in the list, indexOf returns -1 and index 0 loads the first entry; with 5 entries and
     * the current one at 4, index 5 is out of range and nothing loads.
     */
    private void gotoNextChapter() {
        ChmBook chmBook = (ChmBook) book;
        ChmListItem chmItem = (ChmListItem) chmBook.createChapterItem(bookView);

        ArrayList<ChapterItem> chapterItems = book.getChapters(true);
        if (chapterItems == null)
            return;

        int loc;
        int index;
        int count = chapterItems.size();
        index = chapterItems.indexOf(chmItem) + 1;
        loc = index >= count ? -1 : index;
        
        if (loc < 0)
            return;

        ChmListItem item = (ChmListItem) chapterItems.get(loc);
        ChmBook b = (ChmBook) book;
        loadPage(b.getChapterTitle(item.getPath()), 0, 0, -1);
    }

    private void toggleScreenDirection() {
        // Orientation changes are refused in multi-window mode with a toast.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }

        // The config change runs first because the setRequestedOrientation override then reads the
        // updated mScreenDirection; the landscape value passed here is replaced when that setting
        // is 0 or 1.
        configChanger.screenDirectionTo(getRequestedOrientation());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void showZoomWindow() {
        final WindowHTMLZoom zoomWindow = new WindowHTMLZoom(this);
        this.zoomWindow = zoomWindow;
        zoomWindow.isImmersive = isEnableImmersive();
        zoomWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            public void onOpened(int windowId) {
            }

            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                Activity_BookBrowser_HTML.this.zoomWindow = null;
            }
        });
        zoomWindow.setZoomClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                // Each zoom button's tag holds its step: 1 zooms in, -1 zooms out, and any other
                // value does nothing.
                int state = (Integer) v.getTag();
                switch (state) {
                    case 1:
                        bookView.zoomIn();
                        break;
                    case -1:
                        bookView.zoomOut();
                        break;
                }
            }
        });
        zoomWindow.setListenerCheck(new CheckChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onCheck(View view, boolean ischeck) {
                // Saves the two-finger zoom flag and applies it to both WebView zoom settings at
                // once, the same way onResume does.
                configChanger.enableChmZoom(ischeck);
                webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                
                Util.setContentDesc(view, "zoom_two_finger_disable/" + (ischeck ? "on" : "off"));

            }
        });

        // Shares id 900000001 with the brightness window, so hideNavBarIfIdle and the menu's
        // onClosed treat both alike.
        mControl.show(900000001, zoomWindow);
    }

    private void showBrightnessWindow() {

        final WindowReadBright bright = new WindowReadBright(this);

        brightWindow = bright;
        bright.isImmersive = isEnableImmersive();
        bright.setListenerWindowStatus(new ListenerWindowStatus() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onOpened(int windowName) {
            }

            @Override
            public void onClosed(int windowName) {
               
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                brightWindow = null;
            }
        });

        // Day and night keep separate brightness and auto flags; the stored 0 to 1 brightness is
        // scaled by 100 for the slider, so 0.6 becomes 60, and onChangeBright divides by 100
        // again.
        bright.init(100, 10, (int) ((ConfigMgr.getInstance().getReadConfig().isNightMode() ? ConfigMgr.getInstance().getReadConfig().mBrightnessForNight : ConfigMgr.getInstance().getReadConfig().mBrightness) * 100), 1, ConfigMgr.getInstance().getReadConfig().isNightMode() ? ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight : ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
        // Night follows whether the theme name starts with "theme_bg_yejian"; outside night mode
        // the current theme is also recorded as the read style.
        boolean night = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(night);
        if(!ConfigMgr.getInstance().getReadConfig().isNightMode()){
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        bright.setListenerBright(new ListenerBright() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onSwitchSys(boolean isSystem) {

                // Saves the auto flag, then applies either the system brightness read in onResume
                // or the stored manual value.
                configChanger.enableAutoBrightness(isSystem);

                if(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                    applyAutoBrightness();
                } else {
                    applyBrightness();
                }
            }

            @Override
            public void onChangeBright(float curValue) {

                // Moving the slider switches auto brightness off: a value of 45 is stored as 0.45,
                // and if auto was on it is set to false and the switch is updated before the
                // manual value is applied.
                bright.setEnableSysBright(false);
                configChanger.brightnessTo(curValue/100);
                if(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness){
                    configChanger.enableAutoBrightness(!ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                    bright.onChangeSysSwitchPDF(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                applyBrightness();
            }

            @Override
            public void onSwitchNight(boolean isNigth) {

            }
        });

        mControl.show(900000001, bright);
        // Night controls are hidden and the system-light switch is shown after the window is
        // placed.
        bright.goneNight();
        bright.showPDFSystemLight();
    }

    /**
     * Sets the window brightness from the system fraction when auto is on, otherwise from the
     * stored value; values below 0.03, such as 0.0, become 0.03. Only this window changes, not the
     * system setting.
     */
    private void applyBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        float brightness;
        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
            brightness = systemBrightness;
        } else {
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }

        if (brightness < 0.03f)
            brightness = 0.03f;

        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    /**
     * Returns the raw 0 to 255 system value, or 0 if reading fails; after the /255 in onResume, 0
     * ends up as the 0.03 floor once applied.
     */
    private int readSystemBrightness() {
        int defValue = 0;

        ContentResolver resolver = getContentResolver();
        try {
            defValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            LOG.e(e);
        }

        return defValue;
    }

    /**
     * Unlike applyBrightness, this clamps the systemBrightness field itself, so the stored
     * fraction stays at or above 0.03.
     */
    private void applyAutoBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();

        if (systemBrightness < 0.03f)
            systemBrightness = 0.03f;

        params.screenBrightness = systemBrightness;
        window.setAttributes(params);
    }

    private void clearForceNotFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the guide is showing, back dismisses it and the volume keys are consumed; other
        // keys go on as usual.
        if (guideView != null && guideView.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideView.dismiss();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }

        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled)
                return handled;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled)
                return handled;
        }

        // The menu key opens or closes the menu on key up, after the key listener has had a chance
        // to consume it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every new touch calls restScreenOn, as key presses do in dispatchKeyEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            restScreenOn();

        // Any touch while the guide is showing only dismisses it and never reaches the page.
        if (guideView != null && guideView.isShowing()) {
            guideView.dismiss();
            return true;
        }

        if (gestureDetector != null) {
            boolean handled = gestureDetector.onTouchEvent(ev);
            if (handled)
                return handled;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN)
            restScreenOn();

        // In immersive mode, back with the menu open closes the menu and then the whole reader 100
        // ms later.
        if (mControl.isShowing(900000000) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    finish();
                }
            }, 100);

            return true;
        }

        // Windows managed by mControl get the key first; the default dispatch only runs when they
        // do not consume it.
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // A stored direction of 0 forces portrait and 1 forces landscape; any other value keeps
        // the caller's request.
        int screenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;

        switch (screenDirection) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        super.setRequestedOrientation(requestedOrientation);
    }

    private void saveProgressAndResult() {
        if (book != null) {
            // book.onClose runs after the last progress is saved; it is skipped when the book
            // never opened.
            book.setSelectionRange(bookView, bookView.getHorizontalScrollProgress(), bookView.getVerticalScrollProgress());
            book.onClose();
        }

        if (!resultSet) {
            setResult(4);
            resultSet = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns 0 when there is no book or book item; the stats tracker in onResume stores it as a
     * string.
     */
    private int getBookId() {
        if (book != null) {
            BookItem bookItem = book.getBookItem();
            if (bookItem != null) {
                return bookItem.mBookID;
            }
        }

        return 0;
    }

    /**
     * Returns -1 when there is no book or book item.
     */
    private int getBookSource() {
        if (book != null) {
            BookItem bookItem = book.getBookItem();
            if (bookItem != null) {
                return bookItem.mBookSrc;
            }
        }

        return -1;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean value) {
        super.onCustomMultiWindowChanged(value);
        refreshMultiWindowLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus, for example to a dialog or another window, saves the scroll progress;
        // gaining focus re-lays out open windows for multi-window mode.
        if (book != null && bookView != null && !hasFocus) {
            book.setSelectionRange(bookView, bookView.getHorizontalScrollProgress(), bookView.getVerticalScrollProgress());
        }

        if (!hasFocus) {
            return;
        }

        refreshMultiWindowLayout();
    }

    private void refreshMultiWindowLayout() {
        // Only re-lays out when mControl has a window showing.
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isEnableImmersive());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The chapter panel is told about configuration changes only in multi-window mode.
        if (APP.isInMultiWindowMode && chapterWindow != null) {
            chapterWindow.onConfigChanged(newConfig);
        }

        if (mControl != null && contentLayout != null) {
            contentLayout.setPadding(0, DisplayUtil.getStatusBarHeight(), 0, 0);
        }
    }

    private void registerTimeReceiver() {
        timeTickReceiver = new BroadcastReceiver() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // The system sends ACTION_TIME_TICK once a minute, so each tick records one unit
                // of reading time for the current book.
                if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                    if (book != null) {
                        BookItem bookItem = book.getBookItem();
                        if (bookItem != null) {
                            ReadingRecordUploader.getInstance().recordReadTime(
                                    bookItem.mName, bookItem.mFile, bookItem.mBookID, 1);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, intentFilter);
    }

    /**
     * Unregistering twice or without a prior registration throws; the exception is logged and the
     * field keeps its value.
     */
    private void unregisterTimeReceiver() {
        try {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    /**
     * Returns false for every key, so installing it in handleMessage changes nothing about key
     * handling.
     */
    protected class EmptyKeyListener implements View.OnKeyListener {
        protected EmptyKeyListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    }

    /**
     * Cancelling the opening dialog closes the reader, which also saves progress through finish.
     */
    protected class CancelListener implements APP.ProgressCancelListener {
        protected CancelListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onCancel(Object paramObject) {
            finish();
        }
    }

    /**
     * Passes every event to GestureDetector unchanged; dispatchTouchEvent only uses it once
     * handleMessage has created it.
     */
    protected class TouchDetector extends GestureDetector {
        public TouchDetector(Context context, OnGestureListener onGestureListener) {
            super(context, onGestureListener);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }

    protected class ScrollAnchor {
        String url;
        float scrollX;
        float scrollY;

        protected ScrollAnchor() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    protected class ChromeClient extends WebChromeClient {
        boolean isLoading = false;

        public ChromeClient() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only a finished load (progress 100 or more) triggers the scroll restore; partial
            // progress is ignored.
            if (newProgress >= 100) {
                isLoading = false;
                syncScrollPosition();
            }
        }

        /**
         * Restores the scroll target saved by loadPage once loading has finished. With no laid-out
         * content (height 0) it does nothing and keeps the target. If the content height changes
         * during the scroll, the target is also kept, so a later call can apply it again. Only
         * after a stable scroll is the target reset to 0, and later progress reports of the same
         * load leave the scroll alone.
         */
        private void syncScrollPosition() {
            // Copies the target before scrolling so the reset below only happens after the scroll
            // used these values.
            float x = scrollX;
            float y = scrollY;

            int contentHeight = bookView.getContentHeight();
            if(contentHeight <= 0)
                return;

            if (scrollPending)
                bookView.scrollToProgress(x, y);

            if (contentHeight != bookView.getContentHeight())
                return;

            scrollX = 0;
            scrollY = 0;
            scrollPending = false;
        }
    }

    protected class WebClient extends WebViewClient {
        protected WebClient() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Stops an unfinished load before starting the new one, and returning true means the
            // WebView does not also load the URL itself.
            if (view.getProgress() < 100)
                view.stopLoading();

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // Stores the new scale as a whole percentage, 1.5 becoming 150, the same unit loadPage
            // passes to setZoom.
            bookView.setZoom((int) (newScale * 100));
        }
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        protected GestureListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Taps inside the open menu bar are left alone so the menu handles them.
            if (menuBar != null && menuBar.isShown() && menuBar.contains(e.getX(), e.getY()))
                return false;

            // The view is split into a nine-cell grid, and only the center cell reacts.
            GestureArea.Area area = GestureArea.getArea(GestureArea.AreaType.Nine, bookView.getWidth(), bookView.getHeight(), (int) e.getX(), (int) e.getY());
            switch (area) {
                case Nine_Five: {
                    // A center tap with no hit result, or on anything other than a link, toggles
                    // the menu; links are left for the WebView to follow.
                    WebView.HitTestResult hitResult = bookView.getHitTestResult();
                    if (hitResult == null) {
                        showMenu();
                        break;
                    }

                    switch (hitResult.getType()) {
                        case WebView.HitTestResult.ANCHOR_TYPE:
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            break;
                        default:
                            showMenu();
                            return false;
                    }
                    break;
                }

                default:
                    break;
            }
            // onDown returns false on every path, so it never claims the touch event for itself.
            return false;
        }
    }

    /**
     * 关闭Menu 回调
     */
    @Override
    public void onMenuDismissed() {
        // Hides the navigation bar once the menu closes, unless another tracked window is still
        // showing.
        hideNavBarIfIdle();
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Collects the bottom views of whichever of the menu, zoom and brightness windows are
        // open, and returns null instead of an empty list.
        ArrayList<View> list = new ArrayList<>(2);
        if (menuBar != null && menuBar.getBottomView() != null) {
            list.add(menuBar.getBottomView());
        }
        if (zoomWindow != null && zoomWindow.getBottomView() != null) {
            list.add(zoomWindow.getBottomView());
        }
        if (brightWindow != null && brightWindow.getBottomView() != null) {
            list.add(brightWindow.getBottomView());
        }

        return list.size() == 0 ? null : list;
    }

    @Override
    protected void onGlobalLayoutChanged(View visibleView) {
        super.onGlobalLayoutChanged(visibleView);

        if (menuBar != null) {
            // Keeps the protect-eyes control placed correctly after layout changes while the menu
            // is open.
            menuBar.fixProtectEyePosition();
        }
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    private void applySystemBarMode() {
        // Nothing changes while a menu is showing, since showMenu and the menu's onClosed handle
        // the bars then.
        final boolean show = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar;
        if (mControl.hasShowMenu()) {
            return;
        }

        if (!show) {
            // 需要沉浸式状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 全屏时由 SystemBarTintManager 补上状态栏着色
            systemBarTint = SystemBarUtil.getSystemBar(this, false);
        } else {
            // 正常状态栏模式
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(this);
        }
    }
}
