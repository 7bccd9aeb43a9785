/*
 * Reading screen that hosts a BookBrowserFragment under a placeholder loading page and decides,
 * from the launch intent, whether the book can open at once or must wait for its pack to download.
 * initReader copies the intent extras into fragmentArgs; if the file exists the fragment starts
 * right away, otherwise the screen waits on a ReadOrderManager task found by a chapter tag, and
 * downloadCallback or handleMessage starts the fragment when the pack arrives. reopenBook goes
 * through downloadBookAndOpen, which fetches a fresh download command from the server and then
 * waits the same way through startBookDownload. The fragment calls onBookOpened to take the
 * placeholder away. Several overrides forward menu, layout, focus and refresh events to the top
 * fragment only when it is a BookBrowserFragment.
 */
package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.BackgroundService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.voice.media.VoicePlayer;

import app.readorder.ReadOrderManager;
import app.webbridge.WebActionDispatcher;
import app.readorder.SerializedEpubTask;

import observer.Observable2;
import observer.Observer2;

import java.io.File;
import java.util.ArrayList;

import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import com.torbedor.iReader.cartoon.ui.MenuHost;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

public class Activity_BookBrowser_TXT extends ActivityBase implements MenuHost {
    public static String KEY_FILE_PATH = "FilePath";
    public static String KEY_CHAP_INDEX = "ChapIndex";
    public static String KEY_GOTO_CHAPTER = "gotoChapter";
    public static String KEY_ONLINE_READ = "OnlineRead";
    public static String KEY_SHELF_HIDE = "ShelfHide";
    public static String KEY_FROM_WEB = "FromWeb";
    public static String KEY_BOOK_ID = "BookId";
    public static String KEY_ENTER_TWS = "enterTws";

    public static String KEY_AUDIO_ID = "audioId";
    public static String KEY_AUDIO_CHAPTER_ID = "audioChapterId";
    public static String KEY_AUDIO_RELATION_BOOK_ID = "audioRelationBookId";
    public static String KEY_AUDIO_TYPE = "audioType";
    public static String KEY_READ_POSITION = "readPosition";
    public static String KEY_EXT_JSON = "extJson";
    public static  boolean sOpenFlag=false;
    public static  boolean sLoadFlag=false;
    /**
     * Download progress is shown only for a preRes.zip whose total size is above this value; it
     * also keeps the divisor in handleMessage at 1500 or more.
     */
    public static final int MAX_PRE_RES_SIZE = 150000;
    // Keys and flags that the launchers and the reading fragment use under these names.
    public static String KEY_CHAPTER_INDEX = KEY_CHAP_INDEX;
    public static String KEY_POSITION = KEY_READ_POSITION;
    public static String KEY_PAGE_INDEX = "pageIndex";
    public static String KEY_FLAG_FIRST = "openFromSourceId";
    public static String KEY_FLAG_SECOND = "fromBook";
    public static String KEY_FLAG_THIRD = "isJumpToBook";
    public static String KEY_MARK_OPEN = "markOpen";
    public static String KEY_IS_EXITING = "isExiting";
    public static String KEY_CURRENT_INDEX = "currentIndex";
    public static boolean sReaderOpened;
    public static boolean sOpenByMessage;
    public static boolean needRefresh;
    public static boolean openFromBookItem;
    public static boolean fontFamilyChanged;

    /**
     * Created in initReader and started in contentContainer only once the book file is available.
     */
    public BookBrowserFragment bookFragment;

    public ViewGroup rootView;
    public FrameLayout contentContainer;
    public View preLayout;
    public View loadingContainer;
    public MaterialProgressBar progressBar;
    public TextView errorText;
    public TextView downloadRateText;
    /**
     * -1 when the intent has no book id; downloadBookAndOpen replaces it with the FileId the
     * server returns.
     */
    public int bookId;
    /**
     * The pack task the screen is waiting on; set to null once the pack is accepted or the
     * fragment is started from handleMessage.
     */
    public SerializedEpubTask downloadTask;
    /**
     * When set, a matching message in handleMessage starts the fragment and then deletes the file
     * at this path.
     */
    public String pendingFilePath;
    /**
     * Built once in initReader and handed to the fragment just before it starts; reopenBook and
     * downloadBookAndOpen rewrite its path and book id first.
     */
    public Bundle fragmentArgs;
    public boolean downloading;// 是否正在下载书籍包
    public boolean preLayoutRemoved;// 已移除完成加载占位页
    // Reader state that the fragment and the app's message handlers read or set.
    public boolean mPendingFinish;
    public boolean mForceScreenOn;
    public boolean openingOtherBook;
    public boolean mJumpToOtherBook;
    public boolean mCanOpenBook = true;
    public boolean mIsActive;
    public boolean isReady;

    /**
     * Observer registered on the pack task. The UI work is posted to mHandler and is dropped if
     * the activity is already finishing when it runs.
     */
    public final Observer2 downloadCallback = new Observer2() {
        @Override
        public void update(final Observable2 task, final boolean accepted, Object obj) {
            APP.hideProgressDialog();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    downloading = false;
                    if (accepted) {
                        downloadTask = null;
                        // The arguments are set before startFragment so the fragment sees the
                        // downloaded path from the start.
                        bookFragment.setArguments(fragmentArgs);
                        if (progressBar != null) {
                            progressBar.stopProgressAnimFillAfter();
                        }
                        getCoverFragmentManager().startFragment(bookFragment, contentContainer);
                    } else {
                        // errorText is looked up only in initReader's waiting branch, so after a
                        // reopen it can be null and the views are left as they are.
                        if (loadingContainer != null && errorText != null) {
                            loadingContainer.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                        }
                        APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    }

                    // The fragment is told the result in both cases, after the screen has been
                    // switched.
                    if (bookFragment != null) {
                        bookFragment.onPackDownloaded(accepted);
                    }
                }
            });
        }
    };

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    /** 阅读页自己画夜间 (主题色或自己的遮罩), 不再加整窗遮罩 */
    @Override
    protected boolean isSupportNight() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    public boolean isReaderActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All window changes are made before super.onCreate and initReader, which then looks up
        // the decor view's content.
        DisplayUtil.setDisplayCutoutShortEdges(getWindow());
        restScreenOn();
        // Button brightness is set to 0 only when the helper's field lookup succeeds.
        if (BookBrowserFragment.ButtonBrightnessHelper.initButtonBrightnessField()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            BookBrowserFragment.ButtonBrightnessHelper.setButtonBrightness(lp, 0);
            getWindow().setAttributes(lp);
        }
        // The window goes fullscreen only when the reading settings hide the system bar.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setGuestureEnable(false);
        super.onCreate(savedInstanceState);
        APP.initFont();
        initReader();
        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the pack was still downloading, the task is paused and dropped; a book that never
        // reached the database also loses its partial directory, while a book already on the shelf
        // keeps its files.
        if (downloading) {
            if (downloadTask != null) {
                downloadTask.setPaused();
                ReadOrderManager.getInstance().removeTask(downloadTask);
            }

            if (!DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
                FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(bookId)));
            }
        }
        dealWithRefreshReadTime();
    }

    private void initReader() {
        rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        contentContainer = new FrameLayout(this);
        bookFragment = new BookBrowserFragment();
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Intent i = getIntent();
        bookId = i.getIntExtra(KEY_BOOK_ID, -1);
        String filePath = i.getStringExtra(KEY_FILE_PATH);
        int chapIndex = i.getIntExtra(KEY_CHAP_INDEX, -1);
        boolean onLineRead = i.getBooleanExtra(KEY_ONLINE_READ, false);
        boolean shelfHide = i.getBooleanExtra(KEY_SHELF_HIDE, false);
        boolean fromWeb = i.getBooleanExtra(KEY_FROM_WEB, false);
        int chapId = i.getIntExtra(KEY_GOTO_CHAPTER, 0);//跳转到某一章
        boolean enterTws = i.getBooleanExtra(KEY_ENTER_TWS, false);
        //听书使用的额外字段
        int audioId = i.getIntExtra(KEY_AUDIO_ID, -1);
        int audioChapId = i.getIntExtra(KEY_AUDIO_CHAPTER_ID, -1);
        String audioRelationBookId = i.getStringExtra(KEY_AUDIO_RELATION_BOOK_ID);
        int audioType = i.getIntExtra(KEY_AUDIO_TYPE, -1);
        String extJson = i.getStringExtra(KEY_EXT_JSON);

        //记住阅读进度传递过来的字段
        String readPosition = i.getStringExtra(KEY_READ_POSITION);

        fragmentArgs = new Bundle();
        fragmentArgs.putString(KEY_FILE_PATH, filePath);
        fragmentArgs.putInt(KEY_CHAP_INDEX, chapIndex);
        fragmentArgs.putInt(KEY_GOTO_CHAPTER, chapId);
        fragmentArgs.putBoolean(KEY_ONLINE_READ, onLineRead);
        fragmentArgs.putBoolean(KEY_SHELF_HIDE, shelfHide);
        fragmentArgs.putBoolean(KEY_FROM_WEB, fromWeb);
        fragmentArgs.putBoolean(KEY_ENTER_TWS, enterTws);
        fragmentArgs.putInt(KEY_AUDIO_ID, audioId);
        fragmentArgs.putInt(KEY_AUDIO_CHAPTER_ID, audioChapId);
        fragmentArgs.putString(KEY_AUDIO_RELATION_BOOK_ID, audioRelationBookId);
        fragmentArgs.putInt(KEY_AUDIO_TYPE, audioType);
        fragmentArgs.putString(KEY_EXT_JSON, extJson);
        fragmentArgs.putString("page_type", "reading");
        fragmentArgs.putString("page", "阅读器");
        fragmentArgs.putString(KEY_READ_POSITION, readPosition);
        if (bookId != -1) {
            fragmentArgs.putString(KEY_BOOK_ID, String.valueOf(bookId));
            fragmentArgs.putString("page_key", String.valueOf(bookId));
        } else {
            fragmentArgs.putString("page_key", "none");
        }
        fragmentArgs.putString("page_key", String.valueOf(bookId));
        // The chapter in the tag is counted from 1: chapIndex 0 for book 42 gives
        // ChapDownloadTask_42_1, and a missing index (-1) gives ChapDownloadTask_42_0.
        String tag = "ChapDownloadTask_" + bookId + "_" + (chapIndex + 1);

        // The placeholder is added after the content container, so it draws on top until
        // removePreLayout takes it away.
        preLayout = View.inflate(this, R.layout.read_pre_layout, null);
        loadingContainer = preLayout.findViewById(R.id.loading_container);
        rootView.addView(contentContainer);
        rootView.addView(preLayout);
        // A file that exists opens at once: the spinner is hidden and any download task for that
        // chapter is cancelled.
        if (FILE.isExist(filePath)) {
            loadingContainer.setVisibility(View.GONE);
            ReadOrderManager.getInstance().cancelTask(tag);
            bookFragment.setArguments(fragmentArgs);
            getCoverFragmentManager().startFragment(bookFragment, contentContainer);
        } else {
            // Without the file, the screen waits only for a positive book id with a task already
            // under the tag; every other case closes the screen.
            if (bookId > 0) {
                progressBar = (MaterialProgressBar) preLayout.findViewById(R.id.loading_progress);
                progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
                errorText = (TextView) preLayout.findViewById(R.id.load_error);
                downloadRateText = (TextView) preLayout.findViewById(R.id.download_rate);
                ConfigChanger configChanger = new ConfigChanger();
                if (configChanger.getRenderConfig().isUseBgImgPath()) {
                    Bitmap bg = VolleyLoader.getInstance().get(this, configChanger.getRenderConfig().getBgImgPath());
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bg);
                    // Background images are tiled unless the theme name starts with "theme_pager".
                    if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_pager")) {
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        bitmapDrawable.setDither(true);
                    }
                    preLayout.setBackgroundDrawable(bitmapDrawable);
                } else {
                    preLayout.setBackgroundColor(configChanger.getRenderConfig().getBgColor());
                }
                int color = configChanger.getRenderConfig().getFontColor();
                // The font colour keeps its RGB but gets alpha 0x7f, about half opacity.
                color = Color.argb(0x7f, Color.red(color), Color.green(color), Color.blue(color));
                errorText.setTextColor(color);
                downloadRateText.setTextColor(color);
                this.downloadTask = ReadOrderManager.getInstance().getTask(tag);
                if (this.downloadTask != null) {
                    // Tapping the error text shows the spinner again and starts a clone of the
                    // task with the same callback; any exception during the retry is ignored.
                    errorText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (loadingContainer != null && errorText != null) {
                                    loadingContainer.setVisibility(View.VISIBLE);
                                    errorText.setVisibility(View.GONE);
                                }
                                downloading = true;
                                downloadTask = downloadTask.cloneTask();
                                ReadOrderManager.getInstance().start(downloadTask, downloadCallback);
                            } catch (Exception e) {

                            }
                        }
                    });
                    // Registers on the running task rather than starting it; downloadCallback runs
                    // when the task reports its result.
                    downloading = true;
                    downloadTask.registerObserver(downloadCallback);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }

    }


    /**
     * Called by the fragment once the book is open: the loading page goes and the reader counts
     * as ready for fee pages and for opening another book.
     */
    public void onBookOpened() {
        // mCanOpenBook is set back to true here, so a book that was waiting can be followed by
        // another.
        isReady = true;
        mCanOpenBook = true;
        removePreLayout();
    }

    /**
     * Hands the server's download command on, then waits on the book's pack task under the tag,
     * as initReader does for a task that is already running; without such a task the screen ends.
     */
    private void startBookDownload(String tag, JSONObject command) {
        WebActionDispatcher.webHandler.handleDownload(command, false, false);
        downloadTask = ReadOrderManager.getInstance().getTask(tag);
        if (downloadTask == null) {
            finish();
            return;
        }
        downloading = true;
        downloadTask.registerObserver(downloadCallback);
    }

    public void notifyFragmentEvent() {
        // Takes the placeholder away as onBookOpened does, without marking the reader as ready.
        removePreLayout();
    }

    /**
     * Runs before the reader hands over to a settings screen (as the fragment does before the image
     * picker and the reader settings): the hidden status bar is shown again on API 18.
     */
    public void e() {
        bookFragment.fixStatusBarForApi18();
    }

    /**
     * Opens the book again from the server copy, as a book whose files were lost is reopened.
     */
    public void reopenBook(int bookId, String filePath) {
        // isReady stays false until onBookOpened runs for the reopened book.
        isReady = false;
        fragmentArgs.putString(KEY_FILE_PATH, filePath);
        // The tag names chapter 1 (index 0), in the same form initReader builds.
        downloadBookAndOpen(bookId, "ChapDownloadTask_" + bookId + "_1");
    }

    @Override
    public void onResume() {
        super.onResume();
        // mIsActive is true only between onResume and onPause.
        mIsActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;
    }

    public BookBrowserFragment getBookBrowserFragment() {
        return bookFragment;
    }

    public void showLoadingIfNotDownloaded() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the post runs, so a removePreLayout call within those 100
                // ms keeps the spinner hidden.
                if (!preLayoutRemoved) {
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    public void removePreLayout() {
        // The flag is set at once so the delayed check in showLoadingIfNotDownloaded sees it,
        // while the view itself goes 100 ms later.
        preLayoutRemoved = true;
        mHandler.postDelayed(() -> {
            if (preLayout != null) {
                preLayout.setVisibility(View.GONE);
                rootView.removeView(preLayout);
            }
        }, 100);
    }

    public void downloadBookAndOpen(int bookId, final String tag) {
        HttpChannel netChannel = new HttpChannel();
        // Event 0 shows a network error and closes the screen, event 5 carries the response text
        // and other events are ignored; a null response under event 5 is skipped.
        netChannel.setListener((channel, event, obj) -> {
            switch (event) {
                case 0:
                    APP.showToast(APP.getString(R.string.online_net_error_tip));
                    finish();
                    break;
                case 5:
                    if (obj == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        JSONObject command = json.getJSONObject("command");
                        JSONObject data = command.getJSONObject("Data");
                        JSONObject downloadInfo = data.optJSONObject("DownloadInfo");
                        // A missing DownloadInfo throws inside the try and ends like a network
                        // error; a missing FileId makes optInt give 0.
                        Activity_BookBrowser_TXT.this.bookId = downloadInfo.optInt("FileId");
                        String filename = downloadInfo.optString("FileName");
                        filename = PATH.getRealSerializedepubBookName(filename);
                        // The book file path is the book's serialized-epub directory for the new
                        // id followed by the adjusted file name.
                        String serializedFileName = PATH.getSerializedEpubBookDir(Activity_BookBrowser_TXT.this.bookId) + filename;
                        JSONObject catalogObj = data.optJSONObject("bookCatalog");
                        // 在线重新下载书籍，打开书籍时不需要toast
                        if(catalogObj != null){
                            // Marks the catalog so that opening the downloaded book shows no
                            // toast.
                            catalogObj.put("notToast",true);
                        }
                        // The JSON is read in the listener, but the argument and view changes are
                        // posted to the handler.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                fragmentArgs.putString(KEY_FILE_PATH, serializedFileName);
                                if (Activity_BookBrowser_TXT.this.bookId != -1) {
                                    fragmentArgs.putString(KEY_BOOK_ID, String.valueOf(Activity_BookBrowser_TXT.this.bookId));
                                }
                                // The placeholder is restyled only while it is still attached,
                                // that is, before removePreLayout has taken it away.
                                if (preLayout != null && preLayout.getParent() != null) {
                                    progressBar = (MaterialProgressBar) preLayout.findViewById(R.id.loading_progress);
                                    progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
                                    downloadRateText = (TextView) preLayout.findViewById(R.id.download_rate);
                                    ConfigChanger configChanger = new ConfigChanger();
                                    if (configChanger.getRenderConfig().isUseBgImgPath()) {
                                        Bitmap bg = VolleyLoader.getInstance().get(Activity_BookBrowser_TXT.this, configChanger.getRenderConfig().getBgImgPath());
                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bg);
                                        if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_pager")) {
                                            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                            bitmapDrawable.setDither(true);
                                        }
                                        preLayout.setBackgroundDrawable(bitmapDrawable);
                                    } else {
                                        preLayout.setBackgroundColor(configChanger.getRenderConfig().getBgColor());
                                    }
                                    int color = configChanger.getRenderConfig().getFontColor();
                                    color = Color.argb(0x7f, Color.red(color), Color.green(color), Color.blue(color));
                                    downloadRateText.setTextColor(color);
                                }
                                // The task is looked up 200 ms after the placeholder has been
                                // restyled.
                                getHandler().postDelayed(() -> startBookDownload(tag, command), 200);
                            }
                        });
                    } catch (Exception e) {
                        APP.showToast(APP.getString(R.string.online_net_error_tip));
                        finish();
                    }
                    break;
                default:
                    break;
            }
        });
        // The request URL is the book download address plus the bookId argument, with the app's
        // common parameters appended.
        netChannel.get2(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + bookId));
    }

    /**
     * Skips the reading-setting override below and applies the orientation as given.
     */
    public void applyRequestedOrientation(int orientation) {
        super.setRequestedOrientation(orientation);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        int orientation = requestedOrientation;
        // 按阅读设置的屏幕方向决定横竖屏，其他值沿用请求的方向
        switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
            case 0:
            case 6:
                if (DisplayUtil.needSafeInset) {
                    bookFragment.setPageMargins(DisplayUtil.getScreenPadding());
                }
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
            case 7:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                if (DisplayUtil.needSafeInset) {
                    bookFragment.setPageMargins(DisplayUtil.getScreenPadding());
                }
                break;
            default:
                break;
        }
        try {
            // An exception from the platform call is ignored.
            super.setRequestedOrientation(orientation);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        }catch (IllegalStateException e){
            // An IllegalStateException from the back handling is logged instead of ending the app.
            LOG.e(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A reading notification is posted only when the activity stops without finishing, is
        // still the app's current activity and has the reader fragment on top.
        if (!isFinishing() && APP.getCurrActivity() != null && APP.getCurrActivity() == this) {
                BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
                if (baseFragment == bookFragment) {
                    int bookId = bookFragment.getBookIdInt();
                    // Book ids of 0 or less get no notification.
                    if (bookId > 0) {
                        String title = bookFragment.getBookName();
                        // The chapter shown is counted from 1, one more than the current chapter index.
                        String subtitle = String.format("阅读至 第%s章", bookFragment.layoutCore.getChapIndexCur() + 1);
                        String cover = CloudBookshelfSync.getCoverUrl(24, bookId);
                        // Skipped while read-aloud or an audio book is playing.
                        if (!bookFragment.getTtsManager().isPlaying() && !VoicePlayer.getInstance().player.isPlaying()) {
                            BackgroundService.showReadNotification(this, 0, bookId, title, subtitle, cover);
                        }
                    }
                }
        }
    }

    @Override
    public void onGlobalLayoutChanged(View globalLayout) {
        if (getCoverFragmentManager()!= null) {
            BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
            if (baseFragment instanceof BookBrowserFragment) {
                BookBrowserFragment partFragment = (BookBrowserFragment) baseFragment;
                partFragment.adjustBottomView(globalLayout);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 121:
                Bundle data = msg.getData();
                DOWNLOAD_INFO task = (DOWNLOAD_INFO) data.getSerializable("downloadInfo");
                // Progress is shown only for this book's preRes.zip above MAX_PRE_RES_SIZE, and
                // only while the download status is 1 or 4.
                if (task != null && !TextUtils.isEmpty(task.filePathName) && task.filePathName.endsWith(bookId + "/preRes.zip") && task.fileTotalSize > MAX_PRE_RES_SIZE) {
                    if (task.downloadStatus == 1 || task.downloadStatus == 4) {
                        // Integer maths: with a total of 200000 and a current size of 50000,
                        // total/100 is 2000 and the rate is 25.
                        int rate = task.fileCurrSize / (task.fileTotalSize / 100);
                        updateDownloadRate(rate);
                    }
                }
                result = true;
                break;
            case 123:
                String path = (String) msg.obj;
                // The fragment starts only when a file is pending and the finished path lies in
                // this book's serialized-epub directory.
                if (!TextUtils.isEmpty(pendingFilePath) && !TextUtils.isEmpty(path) && path.startsWith(PATH.getSerializedEpubBookDir(bookId))) {
                    downloadTask = null;
                    bookFragment.setArguments(fragmentArgs);
                    if (progressBar != null) {
                        progressBar.stopProgressAnimFillAfter();
                    }
                    getCoverFragmentManager().startFragment(bookFragment, contentContainer);
                    FILE.delete(pendingFilePath);
                    pendingFilePath = null;
                }
                result = true;
                break;
            default:
                break;
        }

        // The two message kinds handled here return true even when their checks fail; all other
        // messages go to the base class.
        return result || super.handleMessage(msg);
    }

    private void updateDownloadRate(int rate) {
        if (downloadRateText != null) {
            downloadRateText.setVisibility(View.VISIBLE);
            // The rate is shown as a whole percent, such as "25%".
            downloadRateText.setText(rate + "%");
        }
    }

    @Override
    public void refreshReader() {
        if (getCoverFragmentManager() != null) {
            BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
            if (baseFragment instanceof BookBrowserFragment) {
                BookBrowserFragment partFragment = (BookBrowserFragment) baseFragment;
                // Only a reader fragment on top is refreshed; other top fragments are left alone.
                partFragment.refreshReadView();
            }
        }
    }

    @Override
    public ArrayList<View> getTopView() {
        // Returns null when there is no fragment manager or the top fragment is not the reader.
        if (getCoverFragmentManager() != null) {
            BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
            if (baseFragment instanceof BookBrowserFragment) {
                BookBrowserFragment partFragment = (BookBrowserFragment) baseFragment;
                return partFragment.getTopViews();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<View> getBottomView() {
        if (getCoverFragmentManager() != null) {
            BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
            if (baseFragment instanceof BookBrowserFragment) {
                BookBrowserFragment partFragment = (BookBrowserFragment) baseFragment;
                return partFragment.getBottomViews();
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied to every finish, including those from failed downloads and
        // missing tasks.
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LOG.E("Activity_BookBrowser_TX", "hasFocus:" + hasFocus);
        BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
        if (baseFragment instanceof BookBrowserFragment) {
            // When the window loses focus, the reader fragment on top resets its position.
            if(!hasFocus) {
                BookBrowserFragment partFragment = (BookBrowserFragment) baseFragment;
                partFragment.resetPosition();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu为保存菜单项的容器，调用add方法传入菜单项标题
        menu.add("menu");
        // The one item lets the menu be opened; onMenuOpened then shows the reader's own menu
        // instead.
        return super.onCreateOptionsMenu(menu);
    }

    // 菜单开关
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (getCoverFragmentManager() != null) {
            BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
            if (baseFragment instanceof BookBrowserFragment) {
                BookBrowserFragment currentFragment = (BookBrowserFragment) baseFragment;
                currentFragment.showReadMenu();
            }
        }
        // Returning false keeps the system menu closed after the reader's menu has been shown.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down calls restScreenOn, as onCreate does, before the event is
                // dispatched as usual.
                restScreenOn();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
