package com.torbedor.iReader.bookshelf.ui;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import app.callback.StatusBarHost;
import app.callback.StringCallback;
import app.ui.anim.AnimationHelper;
import app.evnelix.RecVoiceDrawable;
import java.util.ArrayList;
import java.util.LinkedList;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {
    private static final String TAG = "BookShelfFragment";
    /**
     * Computed once at class load from the application context: 8 dp in pixels.
     */
    private static final int SHELF_MARGIN = Util.dipToPixel2(APP.getAppContext(), 8);
    private RelativeLayout folderOnlyTopBar;
    private ZYToolbar toolbar;
    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout folderShelfLayout;
    private TextView titleText;
    private DigestLayout digestLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf gridShelf;
    private ImageView mShelfImage;
    private FolderViewPager folderPager;
    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialogHelper;
    private TitleBar titleBar;
    private GuideUI guideUi;
    private EditText mSearchEdit;
    private android.view.MenuItem editMenuItem;
    private android.view.MenuItem addItem;
    private android.view.MenuItem sortMenuItem;
    private TextView folderNameText;
    private TextView selectAllText;
    private TextView countText;
    private TextView folderSelectedTitleText;
    private View editBar;
    private View dragMask;
    private View mEditBarView;
    protected WindowControl windowControl;
    private int currentPosition;
    private String commonFolderClass;
    private StatusBarHost digestHolder;
    private View cloudSlideBar;
    private View mBottomView;
    private View mFooterView;
    private TextView headerTitleText;
    private ArrayList<String> folderClassNames;
    private String currentFolderId;
    private boolean isAnimating, isFolderOnlyPending;
    private int editBarHeight;
    protected ZYDialog deleteDialog;
    private RecVoiceDrawable loadCallback2;
    protected ZYDialog secondaryDialog;
    FolderPagerAdapter folderPagerAdapter;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout dragLayout;
    private LinearLayout bottomBar2;
    private RelativeLayout mEditLayout;
    private long animDuration = 250;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private boolean animating2 = false;
    private boolean animating = false;
    private StringCallback folderNotifyListener = new StringCallback() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onResult(String result) {
            loadFolderItems(result);
        }
    };
    private FolderGridAdapter.OnItemSelectListener folderAdapterListener = new FolderGridAdapter.OnItemSelectListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onSelectionChanged(int position, boolean checked) {
            updateBookImageState(position, checked);
        }
    };

    /**
     * Detaches the bottom overlay from the toolbar. The pending hide runnable is removed so it
     * cannot run against the detached view. animating is reset so the next show is not blocked.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadCallback2 != null) {
            loadCallback2.stop();
        }
        if (mBottomView != null && mBottomView.getParent() != null && toolbar != null) {
            if (mFooterView != null) {
                mFooterView.clearAnimation();
            }
            if (hideOverlayRunnable != null) {
                getHandler().removeCallbacks(hideOverlayRunnable);
            }
            animating = false;
            toolbar.removeView(mBottomView);
            mBottomView = null;
        }
        PriceRemindCache.getInstance().saveAllAsync();
        // The calendar flag is set and exposure reported only while the shelf tab is selected and
        // the current digest is non-default with data type 1.
        if (digestLayout != null && MainTabConfig.isShelfSelected()) {
            DigestData currentDigest = SignController.getInstance().getCurrentDigest();
            if (currentDigest != null && !currentDigest.isDefault && currentDigest.mDataType == 1) {
                SPHelper.getInstance().setBoolean("calendar_show", true);
                SignController.getInstance().reportCalendarExpose();
            }
        }
    }

    /**
     * Hides the open-book view and stops icon and similar animations so none keep running while
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
        if (digestLayout != null) {
            digestLayout.stopIconAnimation();
        }
        cancelSimilarAnimations();
    }

    /**
     * The host must be an ActivityBase; any other activity fails the cast. digestHolder stays null
     * for hosts that are not StatusBarHost.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StatusBarHost) {
            digestHolder = (StatusBarHost) activity;
        }
        windowControl = ((ActivityBase) activity).getWindowControl();
    }

    @SuppressLint("InflateParams")
    private void initFolderOnlyView() {
        // Inflated once; later calls reuse the same layout and listeners.
        if (folderShelfLayout != null) return;
        folderShelfLayout = (BookShelfFrameLayout) ((LayoutInflater) APP.getAppContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookshelf_folder_only, null, false);
        mEditLayout = (RelativeLayout) folderShelfLayout.findViewById(R.id.bookshelf_folder_only_ll);
        mEditBarView = folderShelfLayout.findViewById(R.id.move_to_folder_view_bg);
        titleText = (TextView) folderShelfLayout.findViewById(R.id.title_selected_books);
        // The title takes the edit bar's height. Under a transparent status bar its top padding
        // becomes the status bar height so the text sits below it.
        titleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight));
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            titleText.setPadding(titleText.getPaddingLeft(),
                    Util.getStatusBarHeight(),
                    titleText.getPaddingRight(),
                    titleText.getPaddingBottom());
        }
        folderShelfLayout.setmIClickShadowAreaListener(mOverlayClickListener);
        folderOnlyTopBar = (RelativeLayout) mEditLayout.findViewById(R.id.folder_only_top_bar);
        folderOnlyTopBar.setOnClickListener(mToolbarClickListener);
    }

    private void updateFolderOnlyMargin() {
        if (mEditLayout != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEditLayout.getLayoutParams();
            // Top margin is 60 dp in multi-window mode and 120 dp otherwise, recomputed each time
            // because the mode can change while the view is kept.
            lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            mEditLayout.setLayoutParams(lp);
        }
    }

    /**
     * Refreshes every selection-count display. Select-all is on when the selected count equals the
     * total count from cloud sync; with both at 0 it is also on.
     */
    public void showGiftIfNeeded() {
        if (bottomLayout == null) return;
        final int selectBookSize = BookShelfCache.getInstance().getBookCount();
        final int size = CloudBookshelfSync.getInstance().getTotalBookCount();
        final boolean selectAll = selectBookSize == size;
        setSelectAllState(selectAll);
        openRecBook(selectBookSize);
        updateFolderSelectedTitle(selectBookSize);
        bottomLayout.setDeleteCount(selectBookSize);
        if (countText != null) {
            if (selectBookSize > 0) {
                countText.setText(getResources().getString(R.string.fold_selected_num, selectBookSize));
            } else {
                countText.setText(getResources().getString(R.string.selected_book));
            }
        }
        // Bottom-bar actions are enabled only while at least one book is selected.
        bottomLayout.setChildViewEnable(bottomLayout, selectBookSize > 0 ? true : false);
        bottomLayout.setMoreLayoutEnable();
    }

    /**
     * Hides the name editor and applies any pending rename before reloading. Select-all is shown
     * only in the two edit modes.
     */
    private void refreshEditMode() {
        hideTitleEdit();
        renameFolder();
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            selectAllText.setVisibility(View.VISIBLE);
        }
        reloadShelf();
    }

    private void handleBookItemClick(final BookItem2 item) {
        BookShelfCache.getInstance().removeBook(item);
    }

    private void selectBook(final BookItem2 item) {
        BookShelfCache.getInstance().addBook(item);
    }

    /**
     * The first call builds the folder layout and its search listeners. Later calls only refresh
     * the margin before rebuilding the pager.
     */
    private void showFolderFromImage(final BookImageView image) {
        if (image == null) return;
        if (folderLayout == null) {
            initFolderLayout();
            initSearchListeners();
        } else {
            updateFolderLayoutMargin();
        }
        initFolderPager(image.getFolderName());
        showFolderLayoutAnimated();
    }

    /**
     * Each pager page has its own grid, so listeners and edit mode are re-applied to the current
     * page on every page change. currentFolderId follows the page.
     */
    private void refreshFolderAdapter() {
        final ViewGridFolder folder = getCurrentFolder();
        if (folder != null) {
            currentFolderId = folder.getClassName();
            folder.setiNotifyListener(folderNotifyListener);
            folder.setIDismissFolderLitener(mDragListener);
            folder.setmILongClickListener(mGestureListener);
            folder.setOnBookItemClickListener(mItemClickListener);
            final FolderGridAdapter adapter = (FolderGridAdapter) folder.getAdapter();
            adapter.setOnItemSelectListener(folderAdapterListener);
            if (BookShelfCache.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
                folder.setEditMode(true);
                adapter.notifyDataSetChanged();
            } else {
                folder.setEditMode(false);
            }
        }
        updateSelectAllText();
    }

    /**
     * Normal mode hides the folder's selected-count title. Edit modes show it, and a count of 0 or
     * less falls back to the plain label.
     */
    private void openRecBook(int count) {
        if (folderSelectedTitleText != null) {
            if (shelfMode == ShelfMode.Normal) {
                folderSelectedTitleText.setVisibility(View.GONE);
            } else {
                folderSelectedTitleText.setVisibility(View.VISIBLE);
                if (count <= 0) folderSelectedTitleText.setText(getResources().getString(R.string.selected_book));
                else folderSelectedTitleText.setText(getResources().getString(R.string.fold_selected_num, count));
            }
        }
        updateSelectAllText();
    }

    /**
     * Only updated while the move-to-folder layout is visible.
     */
    private void updateFolderSelectedTitle(int count) {
        if (folderShelfLayout != null && folderShelfLayout.getVisibility() == View.VISIBLE) {
            if (titleText != null) {
                if (count <= 0) titleText.setText(getResources().getString(R.string.selected_book));
                else titleText.setText(getResources().getString(R.string.fold_selected_num, count));
            }
        }
    }

    /**
     * Rebuilds the folder pager for the given class; null means the first class. With null, get(0)
     * throws if the class list is empty.
     */
    public void initFolderPager(String currentPage) {
        dragMask = folderLayout.findViewById(R.id.view_bg);
        gridShelf.setIGridFolderDismissListener();
        // Clears the main grid's selection before reset.
        gridShelf.selectedPosition = -1;
        gridShelf.reset();
        int item = 0;
        folderClassNames = DBAdapter.getInstance().queryShelfItemAllClass();
        if (currentPage == null) {
            currentFolderId = folderClassNames.get(item);
        } else {
            item = folderClassNames.indexOf(currentPage);
            currentFolderId = currentPage;
        }
        folderNameText.setText(currentFolderId);
        folderPager = (FolderViewPager) folderLayout.findViewById(R.id.folder_view_pager);
        folderPager.setBookShelfFragment(BookShelfFragment.this);
        if (folderPagerAdapter == null) {
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), folderClassNames);
        } else {
            folderPagerAdapter.updateFolderNames(folderClassNames);
        }
        folderPager.setAdapter(folderPagerAdapter);
        // The page listener is attached after setCurrentItem, so the initial selection never
        // reaches it. Page 0 is wired here explicitly; other pages are wired when the show
        // animation ends.
        if (item == 0) {
            refreshFolderAdapter();
        }
        folderPager.setCurrentItem(item);
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                folderNameText.setText(folderClassNames.get(i));
                refreshFolderAdapter();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * A time-sorted shelf may reorder folders, so an open folder view is rebuilt from the first
     * class.
     */
    private void refreshTimeSortFolder() {
        if (BookSHUtil.isTimeSort() && folderLayout != null && folderLayout.getVisibility() == View.VISIBLE) {
            initFolderPager((String) null);
        }
    }

    /**
     * Applies the typed folder name. Empty, unchanged or taken names leave everything as it is
     * (taken names also show a toast).
     */
    private void renameFolder() {
        String folderName = mSearchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(folderName) || folderName.equals(currentFolderId)) {
            return;
        }
        if (isFolderNameTaken(folderName)) {
            return;
        }
        int location = folderClassNames.indexOf(currentFolderId);
        // indexOf returns -1 if currentFolderId is absent, and set(-1, ...) would throw.
        folderClassNames.set(location, folderName);
        folderNameText.setText(folderName);
        // Both DB updates match on the old id, so currentFolderId is only reassigned after them.
        DBAdapter.getInstance().updateShelfClassByClass(currentFolderId, folderName);
        DBAdapter.getInstance().updateClass(currentFolderId, folderName);
        currentFolderId = folderName;
        ViewGridFolder folder = getCurrentFolder();
        folder.setmClassName(folderName);
        loadFolderItems(currentFolderId);
    }

    /**
     * Shows a toast and returns true for shelf-type names, the "without category" label, or an
     * exact match of an existing class.
     */
    private boolean isFolderNameTaken(String folderName) {
        String shelf = getResources().getString(R.string.bookshelf__general__without_category);
        if (DBAdapter.isFolderTypeBookShelf(folderName) || folderName.equals(shelf)) {
            APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
            return true;
        } else {
            LinkedList<String> list = DBAdapter.getInstance().queryAllClassfy();
            for (int i = 0; i < list.size(); i++) {
                if (folderName.equals(list.get(i))) {
                    APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The main grid is only scrolled when time-sorted; the current folder page is always scrolled
     * if present.
     */
    private void scrollShelfToTopDelayed(long delay) {
        getHandler().postDelayed(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (BookSHUtil.isTimeSort()) {
                    gridShelf.smoothScrollToPosition(0);
                }
                ViewGridFolder folder = getCurrentFolder();
                if (folder != null) {
                    folder.smoothScrollToPosition(0);
                }
            }
        }, delay);
    }

    /**
     * Lists the folders the selection can be moved into. With no common class every folder is
     * offered. With a shelf-type class three fixed classes are left out. Otherwise the folder the
     * books are already in is left out.
     */
    private void showMoveToFolderDialog(int type) {
        initFolderOnlyView();
        updateFolderOnlyMargin();
        Cursor cursor = null;
        String className = getCommonFolderClass();
        if (TextUtils.isEmpty(className)) {
            cursor = DBAdapter.getInstance()
                    .execRawQuery("select * from shelfitem where shelfItemType == 2 order by shelfItemOrder");
        } else {
            if (DBAdapter.isFolderTypeBookShelf(className)) {
                cursor = DBAdapter.getInstance()
                        .execRawQuery("select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder");
            } else {
                // quotes in the folder name are doubled so the SQL literal stays intact
                cursor = DBAdapter.getInstance().execRawQuery("select * from shelfitem where shelfItemType == 2 and shelfItemClass != '"
                        + className.replace("'", "''") + "' order by shelfItemOrder");
            }
        }
        // With no cursor the layout stays inflated but is not attached or animated.
        if (cursor == null) return;
        ViewGridMoveToFolder folder = (ViewGridMoveToFolder) mEditLayout.findViewById(R.id.floder_only_grid_view);
        // True when there is no common class or it is not shelf-type. It reaches
        // showFolderOnlyAnimated as isCreate and suppresses the automatic new-folder dialog.
        boolean trick = TextUtils.isEmpty(className) || !DBAdapter.isFolderTypeBookShelf(className) ? true : false;
        folder.setAdapter(new BookFolderAdapter(APP.getAppContext(), folder, cursor, trick));
        // Attached only once. Inserting at the bottom bar's index places the layout before it, so
        // the bottom bar keeps drawing on top.
        if (folderShelfLayout.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                    .MATCH_PARENT, Gravity.BOTTOM);
            ViewGroup vg = getDigestContainer();
            // Without a container the layout is not attached and no animation runs.
            if (vg == null) return;
            if (bottomLayout != null && bottomLayout.isShown() && vg.indexOfChild(bottomLayout) >= 0) {
                vg.addView(folderShelfLayout, vg.indexOfChild(bottomLayout), params);
            } else {
                vg.addView(folderShelfLayout, params);
            }
        }
        folder.setOnItemClickListener(mItemOpenListener);
        showFolderOnlyAnimated(trick, cursor.getCount());
    }

    /**
     * The cache is cleared at once, but the view is detached on a later pass of the application
     * handler. The null check inside run covers a second release before then.
     */
    private void releaseOpenBookView() {
        animating2 = false;
        if (openBookView != null) {
            openBookView.clearCache();
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (openBookView != null) {
                    BookSHUtil.removeFromParent(openBookView);
                    openBookView = null;
                }
            }
        });
    }

    /**
     * Returns the one folder class shared by every selected book, or null if the selection is
     * empty or mixes classes. All shelf-type classes count as one group, so a mix of different
     * shelf-type classes still returns the first item's class.
     */
    private String getCommonFolderClass() {
        String folderName = null;
        for (BookItem2 item : BookShelfCache.getInstance().getBooks().values()) {
            if (folderName == null) {
                folderName = item.version;
                continue;
            }
            // A shelf-type first class only matches other shelf-type classes. A normal class must
            // match exactly (case-sensitive equals).
            if (DBAdapter.isFolderTypeBookShelf(folderName)) {
                if (!DBAdapter.isFolderTypeBookShelf(item.version)) {
                    return null;
                }
            } else if (DBAdapter.isFolderTypeBookShelf(item.version)) {
                return null;
            } else {
                if (!folderName.equals(item.version)) {
                    return null;
                }
            }
        }
        return folderName;
    }

    private void showFolderOnlyAnimated(final boolean isCreate, final int counte) {
        ensureBlurImageView();
        // Cleared before the slide starts, so only a set made during this animation can cancel the
        // dialog.
        isFolderOnlyPending = false;
        folderShelfLayout.setVisibility(View.VISIBLE);
        mEditBarView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        showBlurBackground(true);
        AnimationHelper.startAlpha(mEditBarView, 0f, 1f, animDuration, false, null);
        AnimationHelper.startAlpha(mShelfImage, 0f, 1f, animDuration, false, null);
        // The Y start of 1f relative to self begins the panel one full own height below its place,
        // then slides it up over animDuration (250 ms by default).
        AnimationHelper.startRelativeTranslate(mEditLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, animDuration, new Animation.AnimationListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        updateFolderSelectedTitle(BookShelfCache.getInstance().getBookCount());
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // With no target folders and isCreate false, the new-folder dialog opens
                        // once the slide ends. It is skipped if another animation is running or
                        // the pending flag was set during the slide.
                        if (counte == 0 && !isCreate) {
                            if(isAnimating||isFolderOnlyPending){
                                return;
                            }
                            showNewFolderDialog(getActivity());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
    }

    /**
     * Returns without building if the fragment is detached or has no container, leaving
     * folderLayout null.
     */
    @SuppressLint("InflateParams")
    private void initFolderLayout() {
        if (getActivity() == null) return;
        ViewGroup vg = getDigestContainer();
        if (vg == null) return;
        folderLayout = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.bookshelf_folder_layout, null);
        folderLayout.setClipToPadding(false);
        selectAllText = (TextView) folderLayout.findViewById(R.id.tv_folder_select_all);
        selectAllText.setOnClickListener(mToolbarClickListener);
        selectAllText.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));
        folderNameText = (TextView) folderLayout.findViewById(R.id.tv_folder_name);
        folderNameText.setOnClickListener(mToolbarClickListener);
        mSearchEdit = (EditText) folderLayout.findViewById(R.id.etv_folder_name);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        bottomBar2 = (LinearLayout) folderLayout.findViewById(R.id.ll_folder_name);
        editBar = folderLayout.findViewById(R.id.iv_folder_name);
        folderLayout.setmIClickShadowAreaListener(mOverlayClickListener);
        folderSelectedTitleText = (TextView) folderLayout.findViewById(R.id.title_selected_books);
        folderSelectedTitleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight));
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            folderSelectedTitleText.setPadding(folderSelectedTitleText.getPaddingLeft(),
                    Util.getStatusBarHeight(),
                    folderSelectedTitleText.getPaddingRight(),
                    folderSelectedTitleText.getPaddingBottom());
        }
        dragLayout = (LinearLayout) folderLayout.findViewById(R.id.bookshelf_folder_ll);
        updateFolderLayoutMargin();
        // Inserted before the bottom bar so the bar stays drawn above the folder layout.
        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE && vg.indexOfChild(bottomLayout) >= 0) {
            vg.addView(folderLayout, vg.indexOfChild(bottomLayout));
        } else {
            vg.addView(folderLayout);
        }
        openRecBook(BookShelfCache.getInstance().getBookCount());
    }

    /**
     * Replaces the layout params each time, bottom-aligned with the same 60 dp or 120 dp top
     * margin rule as the move-to-folder panel.
     */
    private void updateFolderLayoutMargin() {
        if (dragLayout != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            dragLayout.setLayoutParams(lp);
        }
    }

    private void showFolderLayoutAnimated() {
        ensureBlurImageView();
        folderLayout.setVisibility(View.VISIBLE);
        dragMask.setVisibility(View.VISIBLE);
        captureBlurBackground();
        showBlurBackground(true);
        AnimationHelper.startAlpha(dragMask, 0f, 1f, animDuration, false, null);
        AnimationHelper.startAlpha(mShelfImage, 0f, 1f, animDuration, false, null);
        AnimationHelper.startRelativeTranslate(dragLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, animDuration, new Animation.AnimationListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        updateSelectAllText();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Page views are looked up by an id equal to their pager position.
                        ViewGridFolder currentFolder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
                        if (currentFolder != null) {
                            currentFolder.setBookShelfFragment(BookShelfFragment.this);
                            currentFolder.setiNotifyListener(folderNotifyListener);
                            currentFolder.setIDismissFolderLitener(mDragListener);
                            currentFolder.setmILongClickListener(mGestureListener);
                            currentFolder.setOnBookItemClickListener(mItemClickListener);
                            // Only Edit_Normal enables edit mode; Eidt_Drag and Normal both turn
                            // it off.
                            currentFolder.setEditMode(BookShelfCache.getInstance().getShelfMode() == ShelfMode.Edit_Normal);
                            ((FolderGridAdapter)currentFolder.getAdapter()).setOnItemSelectListener(folderAdapterListener);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        updateSelectAllText();
    }

    interface AnimationCallback {
        void onStart2();

        void onEnd();
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag;

        ShelfMode() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Refreshes the shelf on player events. Only state 3 passes true; errors and cancels always
     * pass false.
     */
    private class VoicePlayerListener extends PlayerEventAdapter {
        public VoicePlayerListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onPlayerStateChanged(ChapterBean chapterBean, String voicePath, int state) {
            super.onPlayerStateChanged(chapterBean, voicePath, state);
            // Events without a chapter carry no book id and are ignored.
            if (chapterBean == null) {
                return;
            }
            refreshAfterBookChange(chapterBean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int errorCode, int errorType, Exception ex) {
            super.onMediaError(errorCode, errorType, ex);
            refreshAfterBookChange(errorCode, false);
        }

        @Override
        public void cancel(int from, int cancel) {
            super.cancel(from, cancel);
            refreshAfterBookChange(from, false);
        }
    }
}
