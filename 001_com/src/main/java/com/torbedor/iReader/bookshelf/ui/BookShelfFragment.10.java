package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.BackupStore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SplashJumper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchHelper;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.rec.adapter.ShelfRecBookPagerAdapter;
import com.torbedor.iReader.bookshelf.search.BookSearchManager;
import com.torbedor.iReader.bookshelf.ui.view.SimilarFloatView;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.dorsalor.ChapterAdvHelper;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.ReadTimeHelper;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowUtil;
import com.torbedor.iReader.ui.view.bookCityWindow.BookshelfAddBookWindow;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import com.torbedor.iReader.voice.media.VoicePlayer;
import app.talrerio.BookCacheCleaner;
import java.util.ArrayList;

/**
 * 书架主界面
 */
public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter>
        implements SignListener {

    /**
     * Request code 4 reads this before any branch can reset it to true. When it is false on entry,
     * the guide is skipped and the flag is set back to true.
     */
    public static boolean enabled = true;
    private static final String TAG = "BookShelfFragment";
    /**
     * Computed once at class load from the application context, so later density changes are not
     * picked up.
     */
    private static final int SHELF_MARGIN = Util.dipToPixel2(APP.getAppContext(), 8);
    private ZYToolbar toolbar;
    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout folderShelfLayout;//文件夹打开后的图书的区域容器
    private DigestLayout digestLayout;//打卡布局
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf gridShelf;
    private ImageView shelfImageView;
    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialogHelper;
    private TitleBar titleBar;
    private GuideUI guideUi;
    private android.view.MenuItem editMenuItem;
    private android.view.MenuItem otherMenuItem;
    private View dragMask;
    protected WindowControl windowControl;
    private int mSelectedCount;
    private int currentPosition;
    private String commonFolderClass;
    private PlayerEventAdapter voicePlayer;
    private ReadTimeLayout readTimeLayout;//阅读时长的布局
    private ViewPager recPager;
    private ShelfRecBookPagerAdapter recPagerAdapter;
    private String mSortKey;//相似书提示对应的书名
    private int mSortIndex;//相似书提示对应的书籍id
    private ObjectAnimator mShowAnimator;//淡入动画
    private ObjectAnimator mHideAnimator;//淡出动画
    private SimilarFloatView mSimilarFloatView;//书架顶部的相似书提示框
    private BookshelfAddBookWindow bookCityDialog;
    private ShelfBookInfo dragBookItem;
    private SignController digestManager;
    private boolean isAnimating;
    private int mRowCount;
    private int editBarHeight;
    protected ZYDialog deleteDialog;
    protected ZYDialog moreDialog;
    private FrameLayout contentLayout;
    private FrameLayout rootLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomBar;//底部bar1
    private LinearLayout bottomBar2;//底部bar2
    private long animDuration = 250L;
    private long shortAnimDuration = 150L;
    public ShelfMode shelfMode = ShelfMode.Normal;//书籍的模式
    private boolean guideShown = false;
    private boolean bottomAnimating = false;
    private boolean animating2 = false;
    private boolean editAnimating = false;
    private boolean folderAnimating = false;
    private int mCheckedCount = 0;
    private ArrayList<MenuItem> mSortMenuItems = null;
    /**
     * Set to 850 just before finishAnimation in request codes 4 and 6.
     */
    private int delayMillis = 0;
    private boolean mIsFirstLoad = true;
    /**
     * showSimilarFloat needs both this and mSimilarFloatReady to be true. The end of the fade-in
     * clears both, so each result shows the tip at most once.
     */
    private boolean mShowSimilarFloat = false;
    private boolean mSimilarFloatReady = false;
    /**
     * Cleared by the progress dialog's dismiss listener.
     */
    private boolean isDialogShowing = false;

    interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    /**
     * The first argument of each callback is used as the book id. Only player state 3 marks the
     * book; any other state, a media error or a cancel clears the mark.
     */
    private class VoicePlayerListener extends PlayerEventAdapter {

        public VoicePlayerListener() {
        }

        @Override
        public void onPlayerStateChanged(
                ChapterBean bookItem,
                String playChapterName,
                int playerState) {
            super.onPlayerStateChanged(bookItem, playChapterName, playerState);
            if (bookItem == null)
                return;
            markBooksByName(bookItem.mBookId, playerState == 3);
        }

        @Override
        public void onMediaError(int eventId, int error, Exception e) {
            super.onMediaError(eventId, error, e);
            markBooksByName(eventId, false);
        }

        @Override
        public void cancel(int name, int cancel) {
            super.cancel(name, cancel);
            markBooksByName(name, false);
        }
    }

    /**
     * 图书模式
     *
     * 1、正常
     * 2、选中
     * 3、拖拽
     *
     **/
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * The window never appears while the guide is showing, in either edit mode, on a day
     * isShowToday rejects, or when the net type is -1.
     */
    private void checkShowBookCityWindow() {
        if (guideUi != null && guideUi.isShowing()) {
            return;
        }
        int status = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        if (!BookCityWindowUtil.isShowToday() || shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            return;
        }
        // When bit 0 of the stored status is set, "10oduf" data is preferred and loaded before
        // showing. Otherwise it falls back to "10" data, which is shown directly.
        if ((status & 1) == 1) {
            if (!TextUtils.isEmpty(BackupStore.getInstance().getData("10oduf")) && Device.getNetType() != -1) {
                showBookCityWindow(0);
            } else if (!TextUtils.isEmpty(BackupStore.getInstance().getData("10")) && Device.getNetType() != -1) {
                showBookCityWindow(1);
            }
        } else if (status == 0 || (status & 3) == 3) {
            if (!TextUtils.isEmpty(BackupStore.getInstance().getData("10")) && Device.getNetType() != -1) {
                showBookCityWindow(1);
            }
        }
    }

    private void hideBookCityWindow() {
        // Does nothing unless a window was created earlier and isShowToday still holds.
        if (bookCityDialog != null && BookCityWindowUtil.isShowToday()) {
            bookCityDialog.resumeIfPending();
        }
    }

    public boolean isBookCityWindowShowing() {
        if (bookCityDialog != null && bookCityDialog.isViewShown()) {
            return true;
        }
        return false;
    }

    /**
     * @param sceneMode 0：先加载再展示，1：直接展示
     */
    private void showBookCityWindow(int sceneMode) {
        // Every call builds a new window and replaces the previous reference. A sceneMode other
        // than 0 or 1 creates the window but never shows it.
        bookCityDialog = new BookshelfAddBookWindow(BookShelfFragment.this);
        bookCityDialog.setListener(bookCityListener);
        switch (sceneMode) {
            case 0:
                bookCityDialog.loadAndShow();
                break;
            case 1:
                bookCityDialog.showIfValid();
                break;
            default:
                break;
        }
    }

    /**
     * This only clears isDialogShowing on dismiss; it never sets it.
     */
    private void showProgressDialog4(String event) {
        progressDialogHelper.showDialog(event, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogShowing = false;
            }
        });
    }

    private void dismissProgressDialog() {
        // Posted through the fragment handler rather than run inline, so it runs after anything
        // already queued there.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                progressDialogHelper.dismissDialog();
            }
        });
    }

    /**
     * Shows the similar-book tip only when a result asked for it, the drag mask is not visible, a
     * book name is present and the ready flag is set.
     */
    private void showSimilarFloat() {
        if (mShowSimilarFloat) {
            if (dragMask != null && dragMask.getVisibility() == View.VISIBLE)
                return;
            if (TextUtils.isEmpty(mSortKey) || !mSimilarFloatReady) {
                return;
            }
            if (mSimilarFloatView == null) {
                mSimilarFloatView = new SimilarFloatView(getActivity());
                mSimilarFloatView.setVisibility(View.GONE);
            }
            if (mSimilarFloatView.getVisibility() == View.VISIBLE) {
                return;
            }
            // A View can have only one parent, so it is detached from any old parent before being
            // added to contentLayout.
            if (mSimilarFloatView.getParent() != null) {
                ViewGroup viewParent = (ViewGroup) mSimilarFloatView.getParent();
                viewParent.removeView(mSimilarFloatView);
            }
            contentLayout.addView(mSimilarFloatView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (mShowAnimator == null) {
                mShowAnimator = ObjectAnimator.ofFloat(mSimilarFloatView, "alpha", 0.0F, 1.0F);
                mShowAnimator.setDuration(500);
            }
            Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (mSimilarFloatView != null) {
                        // The right-hand part of the tip is capped at 113 dp.
                        int maxRightWidth = Util.dipToPixel(mSimilarFloatView.getContext(), 113.0F);
                        mSimilarFloatView.setVisibility(View.VISIBLE);
                        mSimilarFloatView.setMaxRightWidth(maxRightWidth);
                        // Placed 10 dp above the toolbar's bottom edge, so the tip overlaps the
                        // toolbar slightly. This relies on the toolbar already being laid out.
                        mSimilarFloatView.setY(toolbar.getBottom() - Util.dipToPixel(mSimilarFloatView.getContext(), 10));
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mSimilarFloatReady = false;
                    // Clearing both flags means another result must set them again before the tip
                    // can reappear.
                    mShowSimilarFloat = false;
                    if (mShowAnimator != null)
                        mShowAnimator.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

            };
            mShowAnimator.addListener(animListener);

            String bookName = mSortKey;
            // Names longer than 6 characters are cut. For example, an 8-character name shows its
            // first 6 characters followed by "...".
            if (bookName.length() > 6)
                bookName = bookName.substring(0, 6) + "...";

            StringBuilder builder = new StringBuilder();
            builder.append("《")
                    .append(bookName)
                    .append("》")
                    .append("的相似书");
            mSimilarFloatView.setContent(builder.toString());
            // The auto-hide is posted before the fade-in starts and fires 5000 ms later, whether
            // or not the fade-in has finished.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSimilarFloat();
                }
            }, 5 * 1000);
            mShowAnimator.start();
        }
    }

    /**
     * 隐藏
     */
    private void hideSimilarFloat() {
        if (mSimilarFloatView != null && mSimilarFloatView.getVisibility() == View.VISIBLE) {
            // A hide that is already running is left alone, so the fade-out is not restarted.
            if (mHideAnimator != null && mHideAnimator.isRunning()) {
                return;
            }
            if (mHideAnimator == null) {
                mHideAnimator = ObjectAnimator.ofFloat(mSimilarFloatView, "alpha", 1.0F, 0.0F);
                mHideAnimator.setDuration(500);
            }
            Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (mSimilarFloatView != null) {
                        mSimilarFloatView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            };
            mHideAnimator.addListener(animListener);
            mHideAnimator.start();
        }
    }

    /**
     * Cancelling the show animator also fires its onAnimationEnd, which clears the show flags and
     * removes its listeners. The view is then hidden at once instead of fading out.
     */
    private void cancelSimilarAnimations() {
        if (mShowAnimator != null && mShowAnimator.isRunning()) {
            mShowAnimator.cancel();
        }
        if (mSimilarFloatView != null) {
            mSimilarFloatView.setVisibility(View.GONE);
        }
        if (mHideAnimator != null && mHideAnimator.isRunning()) {
            mHideAnimator.cancel();
        }
    }

    /**
     * Any non-null result overwrites the three similar-tip fields, whatever the request code.
     * Missing extras become false, 0 and null. Only request code 24 tries to show the tip.
     * Exceptions are swallowed, so super is still called.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        try {
            if (data != null) {
                mShowSimilarFloat = data.getBooleanExtra("isShowSimilarityFloat", false);
                mSortIndex = data.getIntExtra("bookId", 0);
                mSortKey = data.getStringExtra("bookName");
            }
            if (requestCode == 24) {
                showSimilarFloat();
            }
        } catch (Exception e) {
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Hides the opening-book overlay on every result, before the request code is checked.
            if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
                openBookView.clearAnimation();
                openBookView.setVisibility(View.INVISIBLE);
            }
            // Defaults to true when there is no result data or the extra is missing.
            boolean isOverStatus = true;
            if (data != null) {
                isOverStatus = data.getBooleanExtra("isOverStatus", true);
                mShowSimilarFloat = data.getBooleanExtra("isShowSimilarityFloat", false);
                mSortIndex = data.getIntExtra("bookId", 0);
                mSortKey = data.getStringExtra("bookName");
            }
            switch (requestCode) {
                case 4: {
                    // Captured first because the branches below may set the flag back to true.
                    boolean enableBeforeDelete = BookShelfFragment.enabled;
                    if (this.openBookView != null) {
                        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                                && (dragBookItem == null || !dragBookItem.isHidden)) {
                            animating2 = false;
                            if (data != null) {
                                currentPosition = data.getIntExtra("OpenFailCode", 0);
                            } else {
                                currentPosition = 0;
                                commonFolderClass = null;
                            }
                            NotificationSwitchHelper.showDialogIfNeeded(getActivity(), isOverStatus);
                        } else {
                            if (data != null) {
                                currentPosition = data.getIntExtra("OpenFailCode", 0);
                                commonFolderClass = data.getStringExtra("OpenFailMessage");
                            } else {
                                currentPosition = 0;
                                commonFolderClass = null;
                            }
                            // The delayed close animation runs only when the shelf tab is
                            // selected, the app is not in multi-window mode, the jump state is 2
                            // and the flag was true on entry. Otherwise the overlay is released
                            // and the flag is turned back on.
                            if (MainTabConfig.isShelfSelected()
                                    && !APP.isInMultiWindowMode
                                    && SplashJumper.getJumpState() == 2
                                    && enableBeforeDelete) {
                                animating2 = true;
                                delayMillis = 850;
                                finishAnimation(true, isOverStatus);
                            } else {
                                if (MainTabConfig.isShelfSelected()) {
                                    NotificationSwitchHelper.showDialogIfNeeded(getActivity(), isOverStatus);
                                }
                                releaseOpenBookView();
                                BookShelfFragment.enabled = true;
                            }
                        }
                    } else {
                        NotificationSwitchHelper.showDialogIfNeeded(getActivity(), isOverStatus);
                    }

                    if (enableBeforeDelete) {
                        showGuide();
                    } else {
                        BookShelfFragment.enabled = true;
                    }

                    // Every path through request code 4 ends with these three steps.
                    refreshTimeSortFolder();
                    scheduleSignCheck();
                    showSimilarFloat();
                    break;
                }
                case 6:
                    if (data != null) {
                        currentPosition = data.getIntExtra("OpenFailCode", 0);
                        commonFolderClass = data.getStringExtra("OpenFailMessage");
                    } else {
                        currentPosition = 0;
                        commonFolderClass = null;
                    }
                    refreshTimeSortFolder();
                    // Runs only when animations are disabled, the dragged book is hidden and the
                    // app is not in multi-window mode. The close animation starts before the
                    // dragged book is returned to the shelf.
                    if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation && dragBookItem != null
                            && dragBookItem.isHidden && !APP.isInMultiWindowMode) {
                        animating2 = true;
                        delayMillis = 850;
                        finishAnimation(false, false);
                        moveBookToShelf((BookItem2) null, (BookDragView) null);
                    }
                    scheduleSignCheck();
                    NotificationSwitchHelper.showDialogIfNeeded(getActivity(), isOverStatus);
                    break;
                case 9:
                case 16:
                    break;
                case 19:
                    refreshTimeSortFolder();
                    break;
                case 24:
                    showSimilarFloat();
                    break;
                case 8448:
                    PushManager2.getInstance().onResult(0);
                    break;
                case 8453:
                    // The read-time request is skipped when the network is unavailable.
                    if (!NetworkUtil2.isNetInvalid()) {
                        digestManager.requestReadTime(true);
                    }
                    break;
                case 8464:
                    NotificationSwitchHelper.showDialogIfNeeded(getActivity(), true);
                    break;
                case 28672:
                    // Sign data is reloaded only when the result is RESULT_OK.
                    if (resultCode == Activity.RESULT_OK) {
                        digestManager.reloadSignData();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure while handling the result clears animating2, so it cannot keep blocking
            // the back key.
            animating2 = false;
        } finally {
            // Runs on every path, including after an exception, before super is called.
            SplashJumper.setJumpState(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scheduled only while the shelf head is pulled open. The network is checked when the task
     * runs, 1000 ms later, not when it is scheduled.
     */
    private void scheduleSignCheck() {
        if (isAvailable()) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil2.isNetInvalid()) {
                        ReadTimeHelper.refreshReadTimeLayout(readTimeLayout);
                    } else {
                        digestManager.requestReadTime(true);
                    }
                }
            }, 1000);
        }
    }

    private void recordNewUserShelfLoad() {
        // Fires at most once while the preference is kept, and only when there is no valid
        // account. The flag is written after the event.
        if (!Account.getInstance().isAccountValid()
                && !SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false)) {
            BEvent.event("newuser_bkshelf");
            SPHelper.getInstance().setBoolean("newuser_first_loadshelf", true);
        }
    }

    private void showClearBookDialog(final String bookPath, String extra, final int bookId) {
        // A positive bookId changes the confirm text and also opens the online detail page.
        String okText = APP.getString(bookId > 0 ? com.vellelor.xincao.likan.R.string.dialog_bookshelf_del_redownload
                : com.vellelor.xincao.likan.R.string.btn_ok);
        ShelfDialogHelper.showCheckDialog(getActivity(), APP.getString(com.vellelor.xincao.likan.R.string.clear_book_byBookshelf),
                APP.getString(com.vellelor.xincao.likan.R.string.clear_other_book),
                APP.getString(com.vellelor.xincao.likan.R.string.btn_cancel), okText, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventType, Object checked) {
                        // Event 1 or a missing checkbox value does nothing. Only event 11 deletes
                        // anything.
                        if (eventType == 1 || checked == null) {
                            return;
                        }
                        boolean clearOthers = (Boolean) checked;
                        if (eventType == 11) {
                            if (bookId > 0) {
                                PageRouter.open(BookShelfFragment.this.getActivity(),
                                        URL.URL_BOOK_ONLINE_DETAIL + bookId, null);
                            }
                            if (clearOthers) {
                                clearInvalidBooks();
                            } else {
                                // The folder name is read before the book is deleted, so an
                                // emptied folder can still be removed afterwards.
                                String folder = DBAdapter.getInstance().queryBookListClassById(bookPath);
                                DBAdapter.getInstance().deleteBook(bookPath);
                                BookSearchManager.getInstance().deleteBook(bookPath);
                                if (!TextUtils.isEmpty(folder)) {
                                    DBAdapter.getInstance().deleteFolderIfIsEmpty(folder);
                                }
                                refreshShelf(ShelfMode.Normal, null, null);
                            }
                        }
                    }
                });
    }

    /**
     * 删除书架上本地文件已不存在的书籍
     */
    private void clearInvalidBooks() {
        try {
            Cursor cursor = new ShelfBookQuery().queryAllBooks();
            while (cursor != null && cursor.moveToNext()) {
                int downTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (!CartoonUtils.isDownloading(downTotalSize) && type != 26 && type != 27) {
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    if (!FILE.isExist(path) && !path.equals("Net_Book_Path")
                            && !ChapCacheManager.getInstance().isRunning(path)
                            && !DownloadManager.getInstance().isRunning(path)) {
                        BookSearchManager.getInstance().deleteBook(path);
                        String coverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
                        int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                        DBAdapter.getInstance().deleteBook(path);
                        FILE.delete(path);
                        FILE.delete(coverPath);
                        FILE.delete(PATH.getChapListPathName_New(bookId));
                        FILE.clearChapCache(bookId);
                        ChapterAdvHelper.clear(String.valueOf(bookId));
                        BookCacheCleaner.clear(String.valueOf(bookId));
                        OpenModeManager.getInstance().remove(String.valueOf(bookId));
                        TmpBookPrefs.getInstance().remove(String.valueOf(bookId));
                    }
                }
            }
            // The shelf is refreshed once after the whole scan. If anything throws, the error is
            // logged and this refresh is skipped.
            refreshShelf(ShelfMode.Normal, null, null);
        } catch (Throwable e) {
            if (e != null) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    /**
     * Checks run from top to bottom, and the first open layer or running animation consumes the
     * key. For example, an open folder panel closes before the edit bar. It returns false only
     * when nothing is open or animating.
     */
    @Override
    public boolean onBackPress() {
        if (guideShown) {
            return true;
        }
        if (guideUi != null && guideUi.isShowing()) {
            guideUi.dismiss();
            return true;
        }
        if (bookCityDialog != null && bookCityDialog.handleBackKey()) {
            return true;
        }
        if (isMenuShowing()) {
            return true;
        }
        if (isHeadPulling()) {
            return true;
        }
        if (guideShown) {
            return true;
        }
        if (isAnimating) {
            return true;
        }
        if (folderShelfLayout != null && folderShelfLayout.isShown()) {
            hideFolderPanel(false, null);
            return true;
        }
        if (bottomBar2 != null && bottomBar2.isShown()) {
            this.refreshEditMode();
            return true;
        }

        if (folderLayout != null && folderLayout.isShown()) {
            moveBookToShelf((BookItem2) null, (BookDragView) null);
            return true;
        }

        if ((bottomLayout != null && bottomLayout.isShown()) || (bottomBar != null && bottomBar.isShown())) {
            hideToolbars((AnimationCallback) null, false);
            return true;
        }

        if (deleteDialog != null && deleteDialog.isShowing()) {
            dismissMenuAndRun((Runnable) null);
            return true;
        }
        if (animating2) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        digestManager.stop(getActivity());
        VoicePlayer.getInstance().removeListener(voicePlayer);
        PriceRemindCache.getInstance().clearListeners();
        unregisterFreeModeReceiver();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (shelfHeadParent != null) {
            // Assumes the grid exists whenever the head parent does. It scrolls the grid to the
            // top before the head is reset.
            gridShelf.smoothScrollToPosition(0);
            shelfHeadParent.setGuideMode(true);
            shelfHeadParent.resetToHead();
        }
    }

    @Override
    public void scrollHeadBack() {
        if (shelfHeadParent != null) {
            shelfHeadParent.smoothScrollTo(0);
        }
    }

    @Override
    public void onStateChanged(int state) {
        if (digestLayout != null) {
            digestLayout.updateVisibility(state);
        }
        if (recPager != null && recPagerAdapter != null) {
            // Only the first two pages, 0 and 1, are refreshed when the state changes.
            if (recPager.getCurrentItem() < 2)
                recPagerAdapter.notifyDataSetChanged();
        }
        // Bit value 2 triggers the read-time refresh. For example, state 3 refreshes it and state
        // 1 does not.
        if ((state & 2) == 2) {
            ReadTimeHelper.refreshReadTimeLayout(readTimeLayout);
        }
    }

    /**
     * 书架顶部是否处于下拉展开状态
     */
    @Override
    public boolean isAvailable() {
        // A scrollY of 0 or above counts as closed.
        return shelfHeadParent != null && shelfHeadParent.getScrollY() < 0;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Both folder margins are recalculated whenever the multi-window mode changes.
        updateFolderLayoutMargin();
        updateFolderOnlyMargin();
    }
}
