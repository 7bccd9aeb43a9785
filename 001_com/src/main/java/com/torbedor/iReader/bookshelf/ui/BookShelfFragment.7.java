package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.bookshelf.manager.BookDeleteThread;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import app.ui.anim.AnimationHelper;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {

    private static final String TAG = "BookShelfFragment";
    /**
     * Both sizes are converted to pixels once, from the application context, when the class loads.
     */
    private static final int sMediumGap = Util.dipToPixel2(APP.getAppContext(), 10);
    protected WindowControl windowControl;

    private static final int bigPaddingPx = Util.dipToPixel2(APP.getAppContext(), 52);
    /** 动画 */
    private long animDuration2 = 150L;

    /** 电子书签到 */
    private SignController digestManager;

    public static boolean enabled = true;
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag;

        ShelfMode() {
        }
    }
    public ShelfMode shelfMode = ShelfMode.Normal;

    private ZYToolbar toolbar;
    private ArrayList<String> folderClassNames;
    private ProgressDialogHelper progressDialogHelper;
    private ShelfBookInfo dragBookItem;
    private BookItem2 selectedItem = null;
    private int mSelectedCount = 0;
    private boolean guideShown = false;
    private BookDeleteThread bookshelfLoader;
    private boolean allSelected = false;
    private String currentFolderId;
    private boolean editAnimating = false;
    private int editBarHeight;
    protected ZYDialog deleteDialog;
    protected ZYDialog secondaryDialog;

    private FrameLayout contentLayout;
    private android.view.MenuItem menuItem;
    FolderPagerAdapter folderPagerAdapter;
    private ViewGridBookShelf gridShelf;
    private BookShelfAdapter shelfAdapter;
    private TitleBar titleBar;
    private LinearLayout bottomBar;
    private View cloudSlideBar;
    private TextView countText;
    private View headerView;
    private FrameLayout backgroundLayout;
    private BookImageView bookImageView;

    /**
     * With forceRebuild the data loads synchronously on the calling thread. Otherwise stale data
     * is reloaded on the pool and the grid is refreshed through the handler, while fresh data only
     * needs a redraw.
     */
    private void refreshShelf(boolean forceRebuild) {
        if (gridShelf == null) return;

        if (forceRebuild) {
            CloudBookshelfSync.getInstance().ensureLoaded();
            shelfAdapter.notifyDataSetChanged();
        } else {
            if (CloudBookshelfSync.getInstance().isDataStale()) {
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        CloudBookshelfSync.getInstance().ensureLoaded();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                shelfAdapter.notifyDataSetChanged();
                                // Folder contents are reloaded too, because the data they are read
                                // from has just changed.
                                loadFolderItems(currentFolderId);
                            }
                        });
                    }
                });
            } else if (shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exceptions here are only logged. The sort runs on its own thread, so failures inside it are
     * not caught here.
     */
    private void reloadSortedShelf(final int mode) {
        try {
            refreshSelectAllState();
            sortShelfItems(mode);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }


    /**
     * Rewrites the stored display order of every shelf item and of every book inside a folder on a
     * new thread, then refreshes the grid on the UI thread. Modes 1 and 2 sort by the pinyin key,
     * and mode 2 puts folders (type 2) ahead of books (type 1). Mode 3 sorts by last read time.
     * Mode 4 sorts books with bookid 0 first.
     */
    private void sortShelfItems(final int mode) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = "";
                int startOrder = 1000000;
                switch (mode) {
                    case 1:
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  sortpinyin ";
                        break;
                    case 2:
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by shelfItemType desc  ,  sortpinyin ";
                        break;
                    case 3:
                        // A folder's time is the newest readlasttime among the books of its class,
                        // so a folder ranks as recently as its most recently read book.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin , case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  time desc , sortpinyin";
                        break;
                    case 4:
                        // Books with bookid 0 take orders from 1000000 upward first, and the query
                        // below continues from the returned next free order. Example: three such
                        // books get 1000000 to 1000002, and the rest start at 1000003.
                        startOrder = reorderBooksInShelf();
                        // Leaves out the bookid 0 books numbered above, so no book gets a second
                        // order.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  order by  sortpinyin ";
                        break;
                }

                // Locking the shared adapter and wrapping both passes in one transaction makes
                // shelf and folder orders commit together, with no other writer interleaving.
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();

                    updateShelfOrder(sql, startOrder);

                    updateFolderOrder(mode);

                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }

                // Views may only be touched on the UI thread. editAnimating is cleared only after
                // the new order is shown.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateShelf();

                        progressDialogHelper.dismissDialog();
                        gridShelf.smoothScrollToPosition(0);
                        editAnimating = false;
                    }
                });
            }
        }).start();

    }

    /**
     * Numbers each result row consecutively from startOrder, in query order. A null or empty
     * result writes nothing, but the cursor is still closed.
     */
    private void updateShelfOrder(String sql, int startOrder) {
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {

            int itemIdColumnIndex = -1;
            int itemTypeColumnIndex = -1;
            int itemClassColumnIndex = -1;
            while (cursor.moveToNext()) {
                // Column indices are looked up once, on the first row, and reused for every later
                // row.
                if (itemIdColumnIndex == -1) {
                    itemIdColumnIndex = cursor.getColumnIndex("shelfItemId");
                }
                if (itemTypeColumnIndex == -1) {
                    itemTypeColumnIndex = cursor.getColumnIndex("shelfItemType");
                }
                if (itemClassColumnIndex == -1) {
                    itemClassColumnIndex = cursor.getColumnIndex("shelfItemClass");
                }

                int itemId = cursor.getInt(itemIdColumnIndex);
                int itemType = cursor.getInt(itemTypeColumnIndex);
                String itemClass = cursor.getString(itemClassColumnIndex);

                // Books are addressed by their id and folders by their class name, so a folder row
                // moves as one unit.
                if (itemType == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(itemId, startOrder);
                } else if (itemType == 2) {
                    DBAdapter.getInstance().updateShelfOrderByClass(itemClass, startOrder);
                }

                // Advances for every row, so each item gets a distinct order.
                startOrder++;
            }
        }
        Util.close(cursor);
    }

    /**
     * Numbers the loose books whose bookid is 0 by pinyin key, starting at 1000000, and returns
     * the next unused order. With no such books it returns 1000000.
     */
    protected int reorderBooksInShelf() {
        String sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a  left join booklist b  on shelfItemId == id where bookid == 0 order by ext_txt3";
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        int startOrder = 1000000;
        if (cursor != null && cursor.getCount() > 0) {

            int itemIdColumnIndex = -1;
            while (cursor.moveToNext()) {
                if (itemIdColumnIndex == -1) {
                    itemIdColumnIndex = cursor.getColumnIndex("shelfItemId");
                }
                int itemId = cursor.getInt(itemIdColumnIndex);

                DBAdapter.getInstance().updateShelfOrderById(itemId, startOrder);

                startOrder++;
            }
        }
        Util.close(cursor);
        return startOrder;
    }

    /**
     * Orders the books inside every folder. Each folder restarts at 1000000, so orders are only
     * comparable within one folder.
     */
    private void updateFolderOrder(int mode) {
        // 更新书籍顺序
        String maxSql = "";
        String subSql = "";
        switch (mode) {
            case 1://pinyin
            case 2:
                // Books with the same pinyin key fall back to the most recently read one first.
                maxSql = "select id , name , ext_txt3 from booklist where class == ?  order by ext_txt3 , readlasttime desc ";
                break;
            case 3://readLastTime
                maxSql = "select id , name , readlasttime from booklist where class == ?  order by readlasttime desc  , ext_txt3";
                break;
            case 4:
                // A type 13 book with bookid 0 matches neither this query nor the next, so it
                // keeps its old order.
                maxSql = "select id , name , bookid from booklist where class == ?  and bookid == 0  and type != 13 order by ext_txt3";
                subSql = "select id , name , bookid from booklist where class == ?  and bookid != 0  order by ext_txt3";
                break;
        }
        ArrayList<String> classNames = DBAdapter.getInstance().queryShelfItemAllClass();
        if (classNames != null && !classNames.isEmpty()) {
            for (String s : classNames) {
                int maxInMax = updateFolderItemOrder(maxSql, s, 1000000);
                // In mode 4 the second pass continues from where the first stopped, so bookid 0
                // books come first in each folder.
                if (mode == 4) {
                    updateFolderItemOrder(subSql, s, maxInMax);
                }
            }
        }
    }

    /**
     * Returns the next unused order so that a second pass can continue the same sequence.
     */
    private int updateFolderItemOrder(String sql, String s, int startOrder) {
        Cursor maxCursor = DBAdapter.getInstance().queryShelfFolderBooks(sql,
                new String[]{
                        s
                });
        int idColumnIndex = -1;
        while (maxCursor.moveToNext()) {
            if (idColumnIndex == -1) {
                idColumnIndex = maxCursor.getColumnIndex("id");
            }
            int id = maxCursor.getInt(idColumnIndex);

            DBAdapter.getInstance().updateShelfOrderInFolderById(id, startOrder);
            startOrder++;
        }
        Util.close(maxCursor);
        return startOrder;
    }

    /**
     * Keeps the select-all title in step with the current selection. Only applies in an edit mode.
     */
    private void refreshSelectAllState() {
        if (shelfMode == ShelfMode.Normal || titleBar == null) {
            return;
        }

        int totalVisible = CloudBookshelfSync.getInstance().getTotalBookCount();
        // With no books there is nothing to select, so the select-all title is disabled.
        if (totalVisible == 0) {
            if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(false);
            }
        } else {
            if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(true);
            }
        }

        boolean allChecked = BookShelfCache.getInstance().getBookCountOrZero() == totalVisible;

        // In drag mode, a selection one larger than the visible total also counts as all selected.
        if (shelfMode == ShelfMode.Eidt_Drag && !allChecked) {
            allChecked = (BookShelfCache.getInstance().getBookCountOrZero() == totalVisible + 1);
        }

        // Zero books never show as all selected, even though the cached count then also equals
        // zero.
        if (totalVisible == 0 || !allChecked) {
            setSelectAllState(false);
        } else {
            setSelectAllState(true);
        }
    }


    private void loadFolderItems(String folderId) {
        showFolderItems(folderId, false);
    }

    private void showFolderItems(String folderId, boolean isDeleteBook) {
        FolderGridAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            return;
        }
        CopyOnWriteArrayList<BookItem2> items = CloudBookshelfSync.getInstance().loadFolderBooks(folderId);
        // When a delete empties the folder, the folder is left through moveBookToShelf instead of
        // showing an empty grid.
        if (isDeleteBook && (items == null || items.size() == 0)) {
            moveBookToShelf((BookItem2) null, (BookDragView) null);
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Ignored while the menu is open, the header is being pulled or the guide is showing. Only
     * acts in Edit_Normal.
     */
    private void toggleSelectAll() {
        if (isMenuShowing()) {
            return;
        }
        if (isHeadPulling()) {
            return;
        }
        if (guideShown) {
            return;
        }
        if (shelfMode == ShelfMode.Edit_Normal) {
            CloudBookshelfSync sync = CloudBookshelfSync.getInstance();
            // Recounted from zero on each toggle: one for each marked loose book, plus every book
            // in each folder.
            mSelectedCount = 0;
            for (int i = 0; i < sync.getShelfItemCount(); i++) {
                CloudBookshelfSync.ShelfEntry item = sync.getShelfItem(i);
                if (item != null && item.itemInfo != null && item.book != null
                        && item.itemInfo.isHidden == 1) {
                    mSelectedCount++;
                    // When everything is already selected, clicking each book deselects it;
                    // otherwise each book is selected.
                    if (allSelected) {
                        handleBookItemClick(item.book);
                    } else {
                        selectBook(item.book);
                    }
                } else if (CloudBookshelfSync.isFolderEntry(item)) {
                    CopyOnWriteArrayList<BookItem2> folderBooks2 = CloudBookshelfSync
                            .getInstance().getFolderBooks(item.itemInfo.url);
                    int folderSize = folderBooks2 == null ? 0
                            : folderBooks2.size();
                    for (int j = 0; j < folderSize; j++) {
                        if (allSelected) {
                            // 已经全选, 执行取消全选
                            handleBookItemClick(folderBooks2.get(j));
                        } else {
                            // 还没有全选
                            selectBook(folderBooks2.get(j));
                        }
                    }
                    mSelectedCount += folderSize;
                }
            }

            if (allSelected) {
                BookEventReporter.clickBookshelfEvent("cancel_all", "", "", "", "", "edit");
                ArrayMap<String, String> param = new ArrayMap<String, String>();
                // tg is 0 for cancelling the selection and 1 for selecting all.
                param.put("tg", "0");
                BEvent.event("mu0201", param);
            } else {
                BookEventReporter.clickBookshelfEvent("check_all", "", "", "", "", "edit");
                ArrayMap<String, String> param = new ArrayMap<String, String>();
                param.put("tg", "1");
                BEvent.event("mu0201", param);
            }

            // Flipped only after every book has been visited.
            setSelectAllState(!allSelected);
            shelfAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Leaves either edit mode. Ignored while the menu is showing.
     */
    private void finishEdit() {
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (this.isMenuShowing()) {
                return;
            }
            hideToolbars((AnimationCallback) null, false);
            BookEventReporter.clickBookshelfEvent("finish", "", "", "", "", "edit");
            BEvent.event("edit_finish");
        }
    }

    private void onAddClicked() {
        if (isHeadPulling()) {
            return;
        }
        if (guideShown) {
            return;
        }
        BookEventReporter.clickBookshelfEvent("add", "", "", "", "", "");
        onMenuOpened();
    }

    private void onSearchClicked() {
        // The flag is stored even when the click only ends edit mode.
        SPHelperTemp.getInstance().setBoolean("book_shelf_search", true);
        // In an edit mode the search button ends editing instead of opening search.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (this.isMenuShowing()) {
                return;
            }
            hideToolbars((AnimationCallback) null, false);
            return;
        }
        BookEventReporter.clickBookshelfEvent("search", "", "", "", "", "");
        PluginFactory.launchSearchPlugin(getActivity(), 1);
    }

    private class VoicePlayerListener extends PlayerEventAdapter {

        public VoicePlayerListener() {
        }

        @Override
        public void onPlayerStateChanged(ChapterBean bean, String msg, int state) {
            super.onPlayerStateChanged(bean, msg, state);

            if (bean == null) {
                return;
            }

            // Only player state 3 passes true as the second argument.
            refreshAfterBookChange(bean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int errorCode, int extra, Exception err) {
            super.onMediaError(errorCode, extra, err);
            refreshAfterBookChange(errorCode, false);
        }

        @Override
        public void cancel(int bookIdFrom, int bookIdTo) {
            super.cancel(bookIdFrom, bookIdTo);
            // Refreshes the book that playback was switched away from.
            refreshAfterBookChange(bookIdFrom, false);
        }
    }

    interface AnimationCallback {
        void onStart2();

        void onEnd();
    }

    /**
     * Builds the edit bar once and slides it in. Later calls only show it again if it was hidden.
     * The header is hidden on every call.
     */
    public void showEditBar() {
        if (bottomBar == null) {
            bottomBar = new LinearLayout(APP.getAppContext());
            bottomBar.setOrientation(LinearLayout.VERTICAL);
            titleBar = new TitleBar(APP.getAppContext());
            // With a transparent status bar, the bar grows by the status bar height, and its title
            // is padded down by the same amount so it stays below the status bar.
            if (((ActivityBase)getActivity()).isTransparentStatusBarAble()) {
                editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height) + Util.getStatusBarHeight();
                titleBar.setPadding(titleBar.getPaddingLeft(), Util.getStatusBarHeight(), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }
            // Consumes every touch so that taps on the bar do not fall through to the shelf below.
            bottomBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleBar.setTitlePadding(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitle(R.string.public_select_all);
            titleBar.setTitleSize(16.0f);
            titleBar.setTitleColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
            titleBar.setContentInsetLeft(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitleOnClickListenerWithoutWaterWave(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelectAll();
                }
            });

            TextMenu rightMenu = new TextMenu.TextMenuBuilder().setText(APP.getString(R.string.plugin_finish))
                    .setOffsetLeft(Util.dipToPixel(APP.getAppContext(), 10))
                    .setTextSize(16.0f)
                    .setTextColor(getResources().getColorStateList(R.color.bookshelf_select_all_selector))
                    .setMenuConfig(new Menu.OnMenuItemListener() {
                        @Override
                        public void onMenuItemClick(View v) {
                            finishEdit();
                        }
                    }).build();
            titleBar.addMenu(rightMenu);

            ThemeUtil.setViewBackground(titleBar);
            addThemeView(titleBar.getTitleView(), "textColor", R.color.theme_big_title_color);
            addThemeView(rightMenu.getMenuView(), "textColor", R.color.theme_big_title_color);

            countText = new TextView(APP.getAppContext());
            countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            countText.setSingleLine();
            countText.setTextColor(getResources().getColor(R.color.color_FF4A4A4A));
            countText.setGravity(Gravity.CENTER);
            // The title shows the selected count when it is above zero, otherwise a generic label.
            int count = BookShelfCache.getInstance().getBookCount();
            countText.setText(count > 0 ? getResources().getString(R.string.fold_selected_num, count) : getResources().getString(R.string.selected_book));
            openRecBook(count);

            titleBar.addView(countText, new TitleBar.LayoutParams(Gravity.CENTER));

            bottomBar.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));
            cloudSlideBar = new View(APP.getAppContext());
            cloudSlideBar.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
            bottomBar.addView(cloudSlideBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));

            // Inserted right after the toolbar so that it draws above it.
            int toolbarIndex = contentLayout.indexOfChild(toolbar);
            // The container is 6dp taller than the title bar it holds, leaving room below for the
            // shadow strip.
            contentLayout.addView(bottomBar, toolbarIndex + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    editBarHeight + Util.dipToPixel2(APP.getAppContext(), 6)));
            // Slides down from one full bar height above its place to its final position over
            // animDuration2, which is 150 ms.
            AnimationHelper.startRelativeTranslate(bottomBar, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, animDuration2, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
            // The background fades out only when it is attached to this layout.
            if (backgroundLayout != null && backgroundLayout.getParent() == contentLayout) {
                AnimationHelper.startAlpha(backgroundLayout, 1.0f, 0.0f, animDuration2, true, null);

            }

        } else if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            AnimationHelper.startRelativeTranslate(bottomBar, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, animDuration2, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
            if (backgroundLayout != null && backgroundLayout.getParent() == contentLayout) {
                AnimationHelper.startAlpha(backgroundLayout, 1.0f, 0.0f, animDuration2, true, null);

            }
        }
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

}
