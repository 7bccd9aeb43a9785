package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.anim.AnimationHelper;
import app.callback.PositionCallback;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import loader.LoadCallback;

/**
 * Hosts the bookshelf grid and its edit UI: the bottom menu, the title bar panel, the folder panel
 * and drag layer, and the voice-playback markers on covers. shelfMode moves between Normal,
 * Edit_Normal and Eidt_Drag through switchShelfMode.
 */
public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {


    public static boolean enabled = true;


    private RelativeLayout mEditLayout;

    /**
     * Evaluated once when the class loads, so APP.getAppContext() must already return a context by
     * then.
     */
    private static final int SHELF_MARGIN = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int bigPaddingPx = Util.dipToPixel2(APP.getAppContext(), 52);
    /**
     * 250 ms is used for the folder and drag panels, and 150 ms (animDuration2) for the toolbars.
     */
    private long animDuration = 250L;
    private long animDuration2 = 150L;

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag,;
    }

    /**
     * Change this through applyShelfMode so BookShelfCache sees the same mode.
     */
    public ShelfMode shelfMode = ShelfMode.Normal;
    private boolean isAnimating;
    private boolean dragAnimating;
    // 是否全选
    private boolean allSelected = false;

    private FrameLayout contentLayout;

    private FrameLayout backgroundLayout;
    protected ZYDialog deleteDialog;
    protected ZYDialog secondaryDialog;
    private TextView titleText;
    private BookShelfFrameLayout folderLayout;

    private BookShelfFrameLayout folderShelfLayout;
    private FolderViewPager folderPager;
    FolderPagerAdapter folderPagerAdapter;
    private View mEditBarView;
    private ViewGridBookShelf gridShelf;
    private View headerView;
    private BookShelfAdapter shelfAdapter;
    private LoadCallback loadCallback;
    private LinearLayout dragLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomBar;
    private LinearLayout bottomBar2;
    private PlayTrendsView playTrendsView;
    protected WindowControl windowControl;
    private String commonFolderClass;

    private TextView selectAllText;
    private TextView folderNameText;
    private TextView folderSelectedTitleText;
    private TextView countText;
    private EditText mSearchEdit;
    private View maskView;
    private View dragMask;
    private View folderMaskView;
    private BookImageView currentBookView;
    private LinearLayout dragBar;
    private PositionCallback mDrawListener;
    private ArrayList<MenuItem> mSortMenuItems = null;
    private android.view.MenuItem menuItem;
    private TitleBar titleBar;

    public boolean isFolderMenuShowing() {
        ViewGridFolder gridFolder = getCurrentFolder();
        return gridFolder != null && gridFolder.menuView != null && gridFolder.menuView.isShown();
    }

    interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    private boolean bottomAnimating = false;
    private boolean editAnimating = false;

    /**
     * With hide true, both bars only go INVISIBLE and can be shown again. With false, they are
     * detached, and the bottom bar's end also runs resetEditState.
     */
    private void hideToolbars(AnimationCallback callback, final boolean hide) {
        hideMenuPanel(callback, hide);
        hideBottomBar(callback, hide);
    }

    /**
     * Slides the bar up by its own height. It only reads bottomAnimating, which hideBottomBar
     * sets, so it does nothing while the bottom bar is mid-animation. The callback is not used
     * here.
     */
    private void hideMenuPanel(final AnimationCallback callback, final boolean hide) {
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
            if (bottomAnimating) {
                return;
            }
            AnimationHelper.startRelativeTranslate(bottomBar, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, animDuration2, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The visibility change or removal is posted so it runs after the animation
                    // callback returns, not inside it.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (hide) {
                                bottomBar.setVisibility(View.INVISIBLE);
                            } else {
                                // The references are nulled so the bar, its sort items and the
                                // title bar are built again on the next show.
                                BookSHUtil.removeFromParent(bottomBar);
                                mSortMenuItems = null;
                                bottomBar = null;
                                titleBar = null;
                            }
                        }
                    });
                }
            });
            // Fades the background back in only when it is attached directly to contentLayout.
            if (backgroundLayout != null && backgroundLayout.getParent() == contentLayout) {
                AnimationHelper.startAlpha(backgroundLayout, 0.0f, 1.0f, animDuration2, true, null);
            }
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }
        } else {
           // There is no bar to animate, so the shelf is only reloaded.
           reloadShelf();
        }
    }

    /**
     * If the bar is absent or not shown, the callback is never invoked. It is otherwise invoked
     * only through resetEditState when hide is false.
     */
    private void hideBottomBar(final AnimationCallback callback, final boolean hide) {
        if (bottomLayout == null || !bottomLayout.isShown()) {
            reloadShelf();
            return;
        }
        if (bottomAnimating) {
            return;
        }
        // Slides the bar down by its own height, out of view.
        AnimationHelper.startRelativeTranslate(bottomLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, animDuration2, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomAnimating = false;
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (hide) {
                            bottomLayout.setVisibility(View.INVISIBLE);
                        } else {
                            resetEditState(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the folder-name editor, prefilled with the current folder name. The bar scales
     * horizontally from 0 to full width over 200 ms. It does nothing while a folder menu is open.
     */
    private void showSearchEdit() {
        if (isFolderMenuShowing()) {
            return;
        }
        // 初始化编辑框中的内容
        String nickName = folderNameText.getText().toString();
        mSearchEdit.setText(nickName);
        selectAllText.setVisibility(View.GONE);
        folderNameText.setVisibility(View.INVISIBLE);
        bottomBar2.setVisibility(View.VISIBLE);
        AnimationHelper.startScale(bottomBar2, 0, 1, 1, 1, 200, true, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSearchEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        // 添加拦截事件
                        dragLayout.setOnClickListener(mToolbarClickListener);
                        mSearchEdit.setFocusableInTouchMode(true);
                        mSearchEdit.requestFocus();
                        String text;
                        if (mSearchEdit.getText() == null) {
                            text = "";
                        } else {
                            text = mSearchEdit.getText().toString();
                        }
                        // Trims an existing name to the same 10-character bound applied just
                        // below. A 13-character name keeps its first 10 characters.
                        if (text.length() > 10) {
                            mSearchEdit.setText(text.substring(0, 10));
                        }
                        // A failure here is only logged. The highlight colour and keyboard request
                        // below still run.
                        try {
                            Util.limitInputLength(mSearchEdit, 10);
                            mSearchEdit.setSelection(mSearchEdit.getText().length());
                            mSearchEdit.selectAll();
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                        mSearchEdit.setHighlightColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
                        // The keyboard is requested one message later, after focus has been taken.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.requestVirtualKeyboard(getActivity(), mSearchEdit);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns without calling the callback when the folder panel is not shown. The callback's
     * onEnd fires only after the panel has been detached.
     */
    private void hideFolderPanel(final boolean hide, final AnimationCallback callback) {
        if (folderShelfLayout == null || !folderShelfLayout.isShown()) {
            return;
        }
        // 隐藏中间编辑文本
        mEditBarView.setVisibility(View.INVISIBLE);
        AnimationHelper.startAlpha(mEditBarView, 1.0f, 0.0f, animDuration, false, null);
        AnimationHelper.startRelativeTranslate(mEditLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, animDuration, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
                showBlurBackground(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        folderShelfLayout.setVisibility(View.INVISIBLE);
                        BookSHUtil.removeFromParent(folderShelfLayout);
                        if (callback != null) {
                            callback.onEnd();
                        }
                    }
                });
            }
        });
    }

    private void removeToolbarLayout() {
        if (dragBar != null) {
            BookSHUtil.removeFromParent(dragBar);
            dragBar = null;
        }
    }

    private void removeFolderPanel() {
        if (folderLayout != null) {
            BookSHUtil.removeFromParent(folderLayout);
            folderLayout = null;
        }
    }

    /**
     * Always uses the animated path, which also detaches the folder panel at the end.
     */
    private void moveBookToShelf(BookItem2 folderItem, BookDragView dragView) {
        moveBookToShelfAnimated(folderItem, dragView, true);
    }

    /**
     * Closes the open folder by sliding dragLayout down. A null folderItem or dragView is allowed:
     * then no book is moved and no folder is deleted. It returns at once unless folderLayout is
     * visible.
     */
    private void moveBookToShelfAnimated(final BookItem2 folderItem, final BookDragView dragView, final boolean animated) {
        if (folderLayout == null || folderLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        hideTitleEdit();
        dragMask.setVisibility(View.INVISIBLE);
        moveToFolderView(folderItem, dragView);
        AnimationHelper.startAlpha(dragMask, 1.0f, 0.0f, animDuration, false, null);
        AnimationHelper.startRelativeTranslate(dragLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, animDuration, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                dragAnimating = true;
                BookShelfCache.getInstance().setShelfMode(shelfMode);
                showBlurBackground(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                folderLayout.setVisibility(View.INVISIBLE);
                dragAnimating = false;
                deleteEmptyFolder(folderItem);
                updateShelf();
                showSimilarFloat();
                // With animated false, folderLayout is left attached but INVISIBLE.
                if (animated) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeFolderPanel();
                        }
                    });
                }
            }
        });
    }

    /**
     * Undoes showSearchEdit by dropping the tap interception and the text watcher. The keyboard is
     * hidden only after the collapse animation.
     */
    private void hideTitleEdit() {
        if (bottomBar2 == null || bottomBar2.getVisibility() != View.VISIBLE) {
            return;
        }
        dragLayout.setOnClickListener(null);
        mSearchEdit.removeTextChangedListener(mSearchWatcher);
        folderNameText.setVisibility(View.VISIBLE);
        bottomBar2.setVisibility(View.INVISIBLE);
        AnimationHelper.startScale(bottomBar2, 1, 0, 1, 1, 200, false, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSearchEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.hideVirtualKeyboard(getActivity(), mSearchEdit);
                    }
                });
            }
        });
    }

    /**
     * Normal always goes through exitEditMode. For Eidt_Drag, Edit_Normal only switches the mode,
     * and Normal starts a drag on touchedView. Requesting Eidt_Drag while already in it only
     * refreshes the header.
     */
    public void switchShelfMode(ShelfMode targetMode, final BookImageView touchedView, final AnimationCallback callback) {
        Util.resetLastClickTime();
        if (targetMode == ShelfMode.Normal) {
            exitEditMode(callback);
        } else if (targetMode == ShelfMode.Eidt_Drag) {
            if (shelfMode == ShelfMode.Edit_Normal) {
                enterDragMode();
            } else if (shelfMode == ShelfMode.Normal) {
                startDragging(touchedView);
            }
            refreshHeaderState();
        } else if (targetMode == ShelfMode.Edit_Normal) {
            enterEditMode(touchedView);
            // The adapter is notified only when both loadCallback and shelfAdapter exist.
            if (loadCallback != null && shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
            refreshHeaderState();
        }
        Util.resetLastClickTime();
    }

    private void enterDragMode() {
        applyShelfMode(ShelfMode.Eidt_Drag);
    }

    // 退出时回到普通模式
    private void exitEditMode(AnimationCallback callback) {
        hideFolderPanel(true, callback);
        moveBookToShelf(null, null);
        reloadShelf();
        if (CloudBookshelfSync.getInstance().getShelfItemCount() == 0) {
            hideToolbars(null, false);
        }
    }

    /**
     * A null touchedView leaves the mode unchanged.
     */
    private void startDragging(BookImageView touchedView) {
        if (touchedView == null) {
            return;
        }
        applyShelfMode(ShelfMode.Eidt_Drag);
        addSelectedBooks(touchedView);
        enterEditState();
    }

    /**
     * Leaving Normal requires a touched view to seed the selection. Every other path still puts
     * the grid, and the visible folder page, into edit mode.
     */
    private void enterEditMode(BookImageView touchedView) {
        if (shelfMode == ShelfMode.Normal) {
            if (touchedView == null) {
                return;
            }
            applyShelfMode(ShelfMode.Edit_Normal);
            addSelectedBooks(touchedView);
            enterEditState();
        } else if (shelfMode == ShelfMode.Eidt_Drag) {
            applyShelfMode(ShelfMode.Edit_Normal);
        }
        gridShelf.setEditMode(true);
        // The page lookup relies on the current page's view id being equal to its pager position.
        if (folderPager != null && folderPager.getVisibility() == View.VISIBLE && folderPager.findViewById(folderPager.getCurrentItem()) != null) {
            ViewGridFolder currentFolder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
            currentFolder.setEditMode(true);
        }
    }

    /**
     * Both edit modes show the select-all label. Without a folder adapter, the label is shown with
     * its previous text.
     */
    private void updateSelectAllText() {
        if (selectAllText == null) {
            return;
        }
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            selectAllText.setVisibility(View.VISIBLE);
            FolderGridAdapter gridAdapter = getCurrentAdapter();
            if (gridAdapter != null) {
                if (gridAdapter.isAllSelected()) {
                    selectAllText.setText(R.string.public_cancel_select_all);
                } else {
                    selectAllText.setText(R.string.public_select_all);
                }
            }
        } else {
            selectAllText.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes only when a folder page is currently shown.
     */
    private void refreshFolderSelection() {
        ViewGridFolder currentFolder = getCurrentFolder();
        if (currentFolder == null || currentFolder == null) {
            return;
        }
        if (!currentFolder.isShown()) {
            return;
        }
        updateSelectAllText();
        loadFolderItems(currentFolder.getClassName());
    }

    /**
     * Registered in enterEditState and removed in resetEditState. While registered, every count
     * change re-checks the gift display.
     */
    private BookShelfCache.ShelfCountListener mSettingListener = new BookShelfCache.ShelfCountListener() {
        @Override
        public void onCountChanged(int count) {
            showGiftIfNeeded();
        }
    };

    /**
     * Child indexes are relative to the first visible position. With first 12 and last 23,
     * children 0 to 11 are checked. Each grid stops at its first match. An empty or null id does
     * nothing.
     */
    private void markBooksByName(String bookId, boolean state) {
        if (bookId == null || bookId.equals("")) {
            return;
        }
        if (gridShelf != null && gridShelf.isShown()) {
            int firstPos = gridShelf.getFirstVisiblePosition();
            int lastPos = gridShelf.getLastVisiblePosition();
            for (int i = 0; i <= lastPos - firstPos; i++) {
                BookImageView bookImageView = findBookImageView(gridShelf.getChildAt(i));
                if (markBookView(bookImageView, bookId, state)) {
                    break;
                }
            }
        }
        if (folderLayout != null && folderLayout.isShown()) {
            ViewGridFolder currentFolder = getCurrentFolder();
            if (currentFolder == null) {
                // This only skips the folder pass, because the main grid has already been handled.
                return;
            }
            int firstPos = currentFolder.getFirstVisiblePosition();
            int lastPos = currentFolder.getLastVisiblePosition();
            for (int i = 0; i <= lastPos - firstPos; i++) {
                BookImageView bookImageView = findBookImageView(currentFolder.getChildAt(i));
                if (markBookView(bookImageView, bookId, state)) {
                    break;
                }
            }
        }
    }

    private boolean markBookView(BookImageView bookImageView, String bookId, boolean state) {
        if (bookImageView == null) {
            return false;
        }
        if (!bookImageView.isFolder) {
            return markBookItem(bookImageView, bookId, state, 0);
        } else {
            // A folder cell draws at most four covers, so a folder holding 7 books has only its
            // first 4 checked.
            int folderCount = bookImageView.getItemCount() > 4 ? 4 : bookImageView.getItemCount();
            for (int i = 0; i < folderCount; i++) {
                if (markBookItem(bookImageView, bookId, state, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the uuid matches, even if no cover is found. This ends the caller's
     * scan. Reading progress and ratio are reloaded from the database on a match.
     */
    private boolean markBookItem(BookImageView bookImageView, String bookId, boolean state, int index) {
        BookItem2 bookItem = bookImageView.getBookItem(index);
        if (bookItem == null || TextUtils.isEmpty(bookItem.uuid) || !bookItem.uuid.equals(bookId)) {
            return false;
        }
        BookStatus initState = DBAdapter.getInstance().initState(bookItem.uuid);
        bookItem.shelfState.ratio = initState.ratio;
        bookItem.shelfState.progress = initState.progress;
        BookCoverDrawable cover = bookImageView.getCoverAt(index);
        if (cover == null) {
            // 取不到时使用第10个封面
            cover = bookImageView.getCoverAt(10);
        }
        // A false state leaves the playing flag as it was.
        if (cover != null && state) {
            cover.setPlaying(true);
        }
        bookImageView.postInvalidate();
        return true;
    }

    private class VoicePlayerListener extends PlayerEventAdapter {
        public VoicePlayerListener() {
        }

        @Override
        public void onPlayerStateChanged(ChapterBean chapterBean, String playing, int previousState) {
            super.onPlayerStateChanged(chapterBean, playing, previousState);
            if (chapterBean == null) {
                return;
            }
            // The flag passed down comes from previousState being 3, not from the playing
            // argument.
            markBooksByName(chapterBean.mBookId, previousState == 3);
        }

        @Override
        public void onMediaError(int type, int code, Exception e) {
            super.onMediaError(type, code, e);
            refreshAfterBookChange(type, false);
        }

        @Override
        public void cancel(int bookType, int itemType) {
            super.cancel(bookType, itemType);
            refreshAfterBookChange(bookType, false);
        }
    }

    public boolean isFolderOpen() {
        return (folderLayout != null) && folderLayout.isShown();
    }

    // 标题是否在编辑状态
    public boolean isTitleEditing() {
        // hideTitleEdit sets the bar INVISIBLE before its collapse animation, so this already
        // reads false while the bar is collapsing.
        return (bottomBar2 != null) && (bottomBar2.getVisibility() == View.VISIBLE);
    }

    /**
     * The main grid's menu is checked first, then the current folder's.
     */
    public boolean isMenuShowing() {
        if (gridShelf != null && gridShelf.menuView != null && gridShelf.menuView.isShown()) {
            return true;
        }
        ViewGridFolder currentFolder = getCurrentFolder();
        if (currentFolder != null && currentFolder.menuView != null) {
            return currentFolder.menuView.isShown();
        }
        return false;
    }

    public void setShelfListener(PositionCallback listener) {
        mDrawListener = listener;
    }

    /**
     * This is the one place that keeps the field and BookShelfCache in step.
     */
    private void applyShelfMode(ShelfMode mode) {
        shelfMode = mode;
        BookShelfCache.getInstance().setShelfMode(shelfMode);
    }

    /**
     * A null item means nothing was dropped into a folder. The pre-draw listener removes itself,
     * so it runs once, on the first draw after the reload.
     */
    private void deleteEmptyFolder(BookItem2 bookItem) {
        if (bookItem == null) {
            return;
        }
        DBAdapter.getInstance().deleteFolderIfIsEmpty(bookItem.folderClass);
        reloadShelf();
        final ViewTreeObserver observer = gridShelf.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                gridShelf.folderMode = false;
                if (mDrawListener != null) {
                    mDrawListener.onPosition(2);
                }
                return true;
            }
        });
    }

    /**
     * Both arguments are required. Otherwise the database and grid are left untouched.
     */
    private void moveToFolderView(BookItem2 folderItem, BookDragView curDragView) {
        if (folderItem == null || curDragView == null) {
            return;
        }
        DBAdapter.getInstance().updateShelftype(folderItem.id, 4);
        gridShelf.setFolderInfo(folderItem, curDragView);
        curDragView.inGridShelf = true;
    }

    /**
     * A folder adds every book returned for its folderName. A null list counts as empty, and null
     * entries are skipped. A single book adds only item 0.
     */
    private void addSelectedBooks(BookImageView touchedView) {
        if (touchedView == null) {
            return;
        }
        if (touchedView.isFolder) {
            CopyOnWriteArrayList<BookItem2> bookItems = CloudBookshelfSync.getInstance().getFolderBooks(touchedView.folderName);
            int bookCount = bookItems == null ? 0 : bookItems.size();
            for (int i = 0; i < bookCount; i++) {
                BookItem2 bookItem = bookItems.get(i);
                if (bookItem != null) {
                    BookShelfCache.getInstance().addBook(bookItem);
                }
            }
        } else {
            BookItem2 bookItem = touchedView.getBookItem(0);
            if (bookItem != null) {
                BookShelfCache.getInstance().addBook(bookItem);
            }
        }
    }

    /**
     * The count listener is removed before clearBooks, so clearing the selection cannot re-trigger
     * the gift check. onEnd fires after the shelf has been reloaded in Normal mode.
     */
    private void resetEditState(AnimationCallback callback) {
        allSelected = false;
        setSelectAllState(allSelected);
        BookShelfCache.getInstance().removeListener(mSettingListener);
        if (bottomLayout != null) {
            BookSHUtil.removeFromParent(bottomLayout);
            bottomLayout = null;
        }
        removeFolderPanel();
        applyShelfMode(ShelfMode.Normal);
        gridShelf.setEditMode(false);
        BookShelfCache.getInstance().clearBooks();
        reloadShelf();
        if (callback != null) {
            callback.onEnd();
        }
        refreshHeaderState();
    }

    /**
     * The listener is added before showBottomBar, which also runs the gift check once on first
     * inflation.
     */
    private void enterEditState() {
        BookShelfCache.getInstance().addListener(mSettingListener);
        showBottomBar();
        showEditBar();
        refreshFolderSelection();
        reloadShelf();
    }

    /**
     * The menu is inflated once with the application context and reused afterwards. It slides up
     * from its own height. If there is no container, bottomLayout stays set but unattached. Later
     * calls then only re-show it when it is INVISIBLE.
     */
    private void showBottomBar() {
        if (bottomLayout == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.bookshelf_bottom_linearlayout, null, false);
            bottomLayout = (BottomRelativeLayout) v.findViewById(R.id.bottom_ll);
            bottomLayout.setIBottomClickListener(menuListener);
            FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_menu_height), Gravity.BOTTOM);
            ViewGroup digestContainer = getDigestContainer();
            if (digestContainer == null) {
                return;
            }
            digestContainer.addView(v, menuParams);
            showGiftIfNeeded();
            AnimationHelper.startRelativeTranslate(bottomLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, animDuration2, null);
        } else {
            if (bottomLayout.getVisibility() == View.INVISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                AnimationHelper.startRelativeTranslate(bottomLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, animDuration2, null);
            }
        }
    }
}
