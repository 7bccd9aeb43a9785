package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.CloudNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchHelper;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookshelfAddBookWindow;
import com.torbedor.iReader.ui.view.widget.BSCircleTagTextView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import callback.IBottomClickListener;
import permission.PermissionUtils;
import java.util.ArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {

    public static boolean enabled = true;

    private static final String TAG = "BookShelfFragment";
    private static final Object LOCK = new Object();
    /**
     * Computed once when the class loads, so the application context returned by
     * APP.getAppContext() must already exist before this fragment class is first touched.
     */
    private static final int DEFAULT_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);

    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout folderShelfLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf gridShelf;//包裹GridView
    private ImageView mShelfImage;
    private FolderViewPager folderPager;
    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialogHelper;
    private TitleBar titleBar;
    private GuideUI guideUi;
    private EditText mSearchEdit;
    private android.view.MenuItem optionsMenuItem;
    private TextView folderTitleText;
    private View editBar;
    protected WindowControl windowControl;
    private long mLastClickTime;
    private View coverView;
    private BookImageView currentBookView;
    private BookShelfMenuHelper mMenuHelper;
    private BookshelfAddBookWindow addBookWindow;
    private View topMaskView;
    private View bottomMaskView;
    private TextView tipTextView;
    private View headerView;
    private ShelfViewHelper shelfViewHelper;
    private ArrayList<String> bookPathList;
    private ShelfBookInfo dragBookItem;
    private boolean isAnimating;
    protected ZYDialog deleteDialog;
    protected ZYDialog secondaryDialog;
    private FrameLayout contentLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomBar2;
    private RelativeLayout mEditLayout;
    private boolean editAnimating = false;
    private ArrayList<MenuItem> mSortMenuItems = null;

    interface AnimationCallback {
        void onEnd();

        void onStart2();
    }

    private class VoicePlayerListener extends PlayerEventAdapter {

        public VoicePlayerListener() {
        }

        @Override
        public void onPlayerStateChanged(final ChapterBean chapterBean, String text, int state) {
            super.onPlayerStateChanged(chapterBean, text, state);
            if (chapterBean == null) {
                return;
            }
            // state 3 means the player is playing
            refreshAfterBookChange(chapterBean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int what, int arg1, Exception ex) {
            super.onMediaError(what, arg1, ex);
            refreshAfterBookChange(what, false);

        }

        @Override
        public void cancel(int from, int toBook) {
            super.cancel(from, toBook);
            refreshAfterBookChange(from, false);
        }
    }

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private ViewGridFolder getCurrentFolder() {
        if (folderPager != null) {
            // Folder pages are looked up by a view id equal to their page index, so each page must
            // carry its position as its id. The fragment is rebound on every lookup.
            ViewGridFolder folder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
            if (folder != null) {
                folder.setBookShelfFragment(this);
            }
            return folder;
        }
        return null;
    }

    private FolderGridAdapter getCurrentAdapter() {
        ViewGridFolder folder = getCurrentFolder();
        if (folder != null) {
            return (FolderGridAdapter) folder.getAdapter();
        }
        return null;
    }

    public void scrollToBottom() {
        gridShelf.scrollToItem(gridShelf.getChildCount() - 1, 0);
    }

    public int getHeadScrollY() {
        return shelfHeadParent.getHeaderHeight();
    }

    /**
     * Has a side effect: when the header is fully pulled out (scrollY equals -headerHeight) it
     * starts scrolling back and reports false. Only scrollY 0 reports true; a partial pull also
     * reports false.
     */
    public boolean isHeadAtTop() {
        if (shelfHeadParent.getScrollY() == -ViewShelfHeadParent.headerHeight) {
            shelfHeadParent.smoothScrollTo(0);
            return false;
        } else if (shelfHeadParent.getScrollY() == 0) {
            return true;
        }

        return false;
    }

    public boolean isHeadPulling() {
        int nowScroll = shelfHeadParent.getScrollY();
        // Negative scroll means the header is showing; the fully expanded position is excluded, so
        // only a pull still in progress counts.
        return nowScroll < 0 && nowScroll != -ViewShelfHeadParent.headerHeight;
    }

    private void finishAnimation(final boolean notifiSwitch, final boolean isFromFolder) {
        if (openBookView == null) return;
        // Without a recorded start point there is nothing to animate back to, so the view is
        // released at once and the notification prompt is not shown.
        if (!openBookView.isFirstPointSetted()) {
            releaseOpenBookView();
        } else {
            openBookView.endAnim(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The notification prompt is shown only after the closing animation ends and
                    // the open-book view is released.
                    releaseOpenBookView();
                    if (notifiSwitch) {
                        NotificationSwitchHelper.showDialogIfNeeded(getActivity(), isFromFolder);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            }, dragBookItem);
        }
    }

    private void showSortDialog() {
        if (mSortMenuItems == null)
            mSortMenuItems = IMenu.initBookShelSortfMenu();
        if (secondaryDialog == null) {
            View v = View.inflate(getActivity(), R.layout.bookshelf_menu_sort, null);

            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                v.setBackgroundResource(R.drawable.pop_list_shadow_neight);
            } else {
                v.setBackgroundResource(R.drawable.pop_list_shadow);
            }

            BSCircleTagTextView tvTime =
                    (BSCircleTagTextView) v.findViewById(R.id.bookshelf_sort_by_time);
            BSCircleTagTextView tvName =
                    (BSCircleTagTextView) v.findViewById(R.id.bookshelf_sort_by_name);
            BSCircleTagTextView tvCategory =
                    (BSCircleTagTextView) v.findViewById(R.id.bookshelf_sort_by_folder);
            BSCircleTagTextView tvLocal =
                    (BSCircleTagTextView) v.findViewById(R.id.bookshelf_sort_by_local);


            tvTime.setTag(3);
            tvName.setTag(1);
            tvCategory.setTag(2);
            tvLocal.setTag(4);

            int sortType = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            int color = ThemeManager.getInstance().getColor(R.color.color_A6222222);
            color = Util.getNightColor(color);
            tvTime.setTextColor(color);
            tvName.setTextColor(color);
            tvCategory.setTextColor(color);
            tvLocal.setTextColor(color);

            tvTime.setSortMode(sortType);
            tvName.setSortMode(sortType);
            tvCategory.setSortMode(sortType);
            tvLocal.setSortMode(sortType);


            tvTime.setOnClickListener(sortClickListener);
            tvName.setOnClickListener(sortClickListener);
            tvCategory.setOnClickListener(sortClickListener);
            tvLocal.setOnClickListener(sortClickListener);


            secondaryDialog = ZYDialog.newDialog(getActivity())
                    .setGravity(Gravity.CENTER)
                    .setWindowWidth(PluginRely.getDisplayWidth() - Util.dipToPixel(getResources(), 20) * 2)
                    .setRootView(v)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            // Key code 82 is KEYCODE_MENU and action 1 is ACTION_UP, so pressing
                            // the menu key again closes the sort dialog and consumes the key.
                            if (secondaryDialog != null && event.getKeyCode() == 82 && 1 == event.getAction()) {
                                secondaryDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
            // Clearing the field on dismiss means every call to showSortDialog builds a fresh
            // view, so the highlighted sort mode is read again from ConfigMgr each time.
            secondaryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    secondaryDialog = null;
                }
            });
        }
        secondaryDialog.show();
    }

    private void applySortMode(MenuItem item) {
        // While editAnimating is true, further sort requests are dropped, so one choice shows one
        // progress dialog and triggers one reload.
        if (editAnimating)
            return;
        editAnimating = true;

        progressDialogHelper.showDialog(APP.getString(R.string.barcode_processing),
                false, null);
        ArrayMap<String, String> datamap = new ArrayMap<>();

        // Menu ids and stored sort modes match only for 1 and 2: id 3 reloads and stores mode 4,
        // and id 4 reloads and stores mode 3. The reported "tg" value follows a third numbering
        // (id 1 sends "2", id 4 sends "1").
        switch (item.mId) {
            case 1:
                datamap.put("tg", "2");
                // The reload runs with the explicit mode before the mode is persisted, so it does
                // not depend on reading the stored value.
                reloadSortedShelf(1);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
                break;
            case 2:
                datamap.put("tg", "3");
                reloadSortedShelf(2);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(2);
                break;
            case 3:
                datamap.put("tg", "4");
                reloadSortedShelf(4);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(4);
                break;
            case 4:
                datamap.put("tg", "1");
                reloadSortedShelf(3);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
                break;
            default:
                break;
        }
        // Sent for every call; an id outside 1 to 4 changes nothing and sends an empty map.
        BEvent.event("mu04", datamap);
    }

    @Override
    public boolean onMenuOpened() {
        // The menu key is consumed without showing the add menu while a folder, the edit bar or
        // the guide is on screen.
        if (folderShelfLayout != null && folderShelfLayout.isShown()) {
            return true;
        }
        if (folderLayout != null && folderLayout.isShown()) {
            return true;
        }
        if (bottomLayout != null && bottomLayout.isShown()) {
            return true;
        }
        if (guideUi != null && guideUi.isShowing()) {
            return true;
        }
        // A fully expanded header is scrolled back before the add menu opens over the shelf.
        if (shelfHeadParent.getScrollY() == -ViewShelfHeadParent.headerHeight) {
            shelfHeadParent.smoothScrollTo(0);
        }
        // Makes the menu key a toggle: if the add menu is showing it is closed, otherwise it is
        // opened.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            dismissMenuAndRun(null);
        } else {
            showAddMenu();
        }
        return true;
    }

    @SuppressLint("RtlHardcoded")
    private void showAddMenu() {
        mMenuHelper = new BookShelfMenuHelper(getActivity());

        mMenuHelper.setIBottomClickListener(new IBottomClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                // View tags in the add menu must be Integers; a missing or different tag fails on
                // this cast. Unknown tags just close the menu.
                int tag = (int) v.getTag();
                Runnable actionTask = null;
                switch (tag) {
                    case 7://书城
                        actionTask = new Runnable() {
                            @Override
                            public void run() {
                                BEvent.event("bkRec");
                                String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK) + "&pk=bkRec";
                                OnlineNavigator.startWebPage(getActivity(), url,
                                        false);
                            }
                        };
                        break;
                    case 8://WIFI传书
                        actionTask = new Runnable() {
                            @Override
                            public void run() {
                                // Without storage permission nothing is reported or opened; the
                                // permission request is left to PermissionUtils.
                                if (PermissionUtils.requestStoragePermission(getActivity())) {
                                    BookEventReporter.clickBookshelfEvent("button", "", "WLAN传书", "add", "添加", "");
                                    openWifiSend();
                                }
                            }
                        };
                        break;
                    case 9://本机
                        actionTask = new Runnable() {
                            @Override
                            public void run() {
                                if (PermissionUtils.requestStoragePermission(getActivity())) {
                                    BookEventReporter.clickBookshelfEvent("button", "", "本机导入", "add", "添加", "");
                                    openLocalBooks();
                                }
                            }
                        };
                        break;
                    case 10://我的书籍
                        actionTask = new Runnable() {
                            @Override
                            public void run() {
                                BookEventReporter.clickBookshelfEvent("button", "", "我的书籍", "add", "添加", "");
                                CloudNavigator.openCloudFragment(getActivity());
                            }
                        };
                        break;
                    default:
                        break;
                }
                // The menu is dismissed before the chosen action runs, so navigation starts from a
                // closed menu.
                dismissMenuAndRun(actionTask);
            }
        });

        if (deleteDialog == null) {
            deleteDialog = ZYDialog.newDialog(getActivity())
                    .setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.Animation_bookshelfAddAnim)
                    .setGravity(Gravity.RIGHT | Gravity.TOP)
                    .setTransparent(true)
                    .setDimAmount(0.0f)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setRootView(mMenuHelper.getRootView())
                    .setOffsetX(Util.dipToPixel2(getActivity(), 3))
                    .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            // Same menu-key-up check as the sort dialog: a second press of the
                            // menu key closes the add menu instead of reopening it.
                            if (deleteDialog != null && event.getKeyCode() == 82 && 1 == event.getAction()) {
                                deleteDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
            // Both references are dropped on dismiss; onMenuOpened relies on deleteDialog being
            // null to tell that the add menu is closed.
            deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mMenuHelper = null;
                    deleteDialog = null;
                }
            });

        }
        deleteDialog.show();
    }

    private void dismissMenuAndRun(Runnable actionTask) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (actionTask != null)
            actionTask.run();
    }

    private void openLocalBooks() {
        getCoverFragmentManager().startFragment(new LocalBookFragment());
    }

    private void openWifiSend() {
        Intent intent = new Intent(getActivity(), WifiSendActivity.class);
        startActivity(intent);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }


    private void initSearchListeners() {

        editBar.setOnClickListener(editBarClickListener);

        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus while the rename bar is shown commits the folder name before
                // reloading, so the reload shows the new name.
                if (!hasFocus && bottomBar2 != null && bottomBar2.isShown()) {
                    UiUtil.hideVirtualKeyboard(getActivity(), mSearchEdit);
                    renameFolder();
                    reloadShelf();
                }
                if (folderLayout != null)
                    folderLayout.setEditState(hasFocus);
            }
        });

        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these actions leaves edit mode; the listener returns true for every
                // action, so the default IME handling never runs.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    refreshEditMode();
                }
                return true;
            }
        });
    }

    public void refreshShelf() {
        gridShelf.loadThemeDrawables();
        shelfHeadParent.onPageShown();
        if (ThemeManager.getInstance().getBoolean(R.bool.has_shelf_decoration)) {
            // Adds the decoration only when there is none attached, so repeated theme refreshes do
            // not stack copies.
            if (headerView == null || headerView.getParent() == null) {
                headerView = new View(getContext());
                headerView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_shelf_header_decoration));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_width),
                        ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                lp.gravity = Gravity.LEFT;
                lp.leftMargin = Util.dipToPixel(getResources(), 100);

                // With a transparent status bar the content starts under it, so the decoration is
                // pushed down by the status bar height.
                if (((ActivityBase) getActivity()).isTransparentStatusBarAble())
                    lp.topMargin = Util.getStatusBarHeight();
                contentLayout.addView(headerView, lp);
                if (gridShelf != null) {
                    // Pixel offset the grid has scrolled past its top. Example: first child top
                    // -50, first visible row 2, contentHeight 300, top padding 20 gives 50 + 600 +
                    // 20 = 670, so the decoration moves up 670 px with the shelf.
                    int scroll = -(gridShelf.getChildAt(0) == null ? 0 : gridShelf.getChildAt(0).getTop()) + gridShelf.getFirstVisiblePosition() * BookImageView.contentHeight + gridShelf.getTopPaddingValue();
                    // Clamped so the decoration never moves below its resting position when the
                    // grid is over-scrolled downward.
                    if (scroll < 0)
                        scroll = 0;
                    headerView.setTranslationY(-scroll);
                }
            }
        } else {
            // Themes without decoration remove a previously attached one and drop the reference so
            // a later theme can add it again.
            if (headerView != null && headerView.getParent() != null) {
                contentLayout.removeView(headerView);
                headerView = null;
            }
        }
        if (shelfHeadParent.getHeadLayout() != null) {
            shelfHeadParent.getHeadLayout().onThemeChanged();
        }
    }

    private boolean isDoubleClick() {
        long currentClickTime = System.currentTimeMillis();
        // True only for a second click 1 to 499 ms after the previous one, for example clicks at
        // 1000 and 1400 ms. The time is stored on every call, so a third click at 2000 ms is 600
        // ms after 1400 and returns false. A clock that moved backwards gives a negative gap and
        // also returns false.
        boolean b = ((currentClickTime - mLastClickTime) > 0) && ((currentClickTime - mLastClickTime) < 500);
        mLastClickTime = currentClickTime;
        return b;
    }

    private void onBookClicked(int eventType, final BookImageView imageView) {
        // Clicks are handled only in Edit_Normal mode; books with bookType 13 are also ignored.
        if (BookShelfCache.getInstance().getShelfMode() != ShelfMode.Edit_Normal) {
            return;
        }
        final BookItem2 bookItem2 = imageView.getBookItem(0);
        if (bookItem2 == null || bookItem2.bookType == 13) {
            return;
        }

        if (imageView.isFolder) {
            if (Util.inQuickClick()) {
                return;
            } else {
                showFolderFromImage(imageView);
            }
        } else {
            if (imageView.isFolder) {
                toggleSelectAll2();
            } else {//文件点击情况
                final BookImageView.ImageStatus imagestatus = imageView.getImageStatus();
                // A selected book becomes unselected (reported with tg 0), and a book in Edit
                // status becomes selected (tg 1).
                if (imagestatus == BookImageView.ImageStatus.Selected) {//选中状态
                    ArrayMap<String, String> datamap = new ArrayMap<>();
                    if (bookItem2.downloadState == 1) {
                        datamap.put("bid", String.valueOf(bookItem2.downloadProgress));
                    } else {
                        datamap.put("bid", String.valueOf(bookItem2.bookId));
                    }
                    datamap.put("tg", String.valueOf(0));
                    BEvent.event("mu020101", datamap);
                    imageView.setmImageStatus(BookImageView.ImageStatus.Edit);
                    imageView.startScaleAnimation(0, 1, 0, 1, 255, 255, null);
                    handleBookItemClick(imageView.getBookItem(0));
                } else if (imagestatus == BookImageView.ImageStatus.Edit) {
                    ArrayMap<String, String> datamap = new ArrayMap<>();
                    if (bookItem2.downloadState == 1) {
                        datamap.put("bid", String.valueOf(bookItem2.downloadProgress));
                    } else {
                        datamap.put("bid", String.valueOf(bookItem2.bookId));
                    }
                    datamap.put("tg", String.valueOf(1));
                    BEvent.event("mu020101", datamap);
                    imageView.setmImageStatus(BookImageView.ImageStatus.Selected);
                    imageView.startScaleAnimation(0, 1, 0, 1, 255, 255, null);
                    selectBook(imageView.getBookItem(0));
                }
            }

            showGiftIfNeeded();

            if (eventType == 1) {
                BookImageView fo = gridShelf.findBookByClassName(imageView.getFolderName());
                if (fo != null) {
                    // The status has already been toggled above, so Edit here means the book was
                    // just deselected and the folder's selected count goes down.
                    if (imageView.getImageStatus() == BookImageView.ImageStatus.Edit) {
                        fo.decreaseSelectedCount();
                    } else {
                        fo.increaseSelectedCount();
                    }
                    fo.invalidate();
                }

                updateSelectAllText();
            }


            // eventType 1 updates the containing folder count and the select-all text; eventType 0
            // only recomputes the select-all state.
            if (eventType == 0) {
                refreshSelectAllState();
            }

        }
    }


    public void reloadShelf() {
        requestRecBooks(false);
    }

    public void requestRecBooks(boolean isTO) {
        // Any Throwable from refreshing is caught and logged, so a failed shelf refresh does not
        // propagate to the caller.
        try {
            refreshSelectAllState();
            refreshShelf(isTO);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void updateShelf() {
        refreshShelf(false);
    }
}
