package com.torbedor.iReader.bookshelf.ui;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareResultListener;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.BookListApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import com.torbedor.net.ResponseCallback;
import app.presenter.PresenterManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {

    private TextView titleText;
    private ViewShelfHeadParent shelfHeadParent;

    /**
     * 书架
     */
    private ViewGridBookShelf gridShelf;
    private ProgressDialogHelper progressDialogHelper;

    private GuideUI guideUi;
    /**
     * 书架显示的三个模式 ：普通模式，编辑模式， 编辑拖动模式
     */
    public enum ShelfMode {
        Normal, // 普通模式
        Edit_Normal, // 编辑模式
        Eidt_Drag;// 编辑的拖动模式

    }

    public ShelfMode shelfMode = ShelfMode.Normal;

    public enum OpenMode {
        NONE, Animation
    }

    private android.view.MenuItem menuItem;
    private TextView selectAllText;

    protected WindowControl windowControl;
    private ReadTimeLayout readTimeLayout;
    private GuideUI guideUi2;

    private BookImageView bookImageView;
    private boolean dragAnimating;
    private boolean isAnimating;
    /**
     * 文件夹显示的书籍内容
     */
    FolderPagerAdapter folderPagerAdapter;
    private String currentFolderId;
    private FrameLayout contentLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout dragLayout;
    private LinearLayout bottomBar;
    private BookItem2 selectedItem = null;
    private boolean guideShown = false;
    private boolean bottomAnimating = false;
    // 推入文件夹的循环在置为false后停止
    private boolean isDialogShowing = false;
    private static final Object LOCK = new Object();
    protected ZYDialog deleteDialog;
    /**
     * Converted once at class load, so the app context must already exist by then.
     */
    private static final int itemSpacingSmall = Util.dipToPixel2(APP.getAppContext(), 5);

    private BookDetailView bookDetailDialog = null;
    private Dialog bookDetailDialog2 = null;

    public static boolean enabled = true;
    //阅读语音播放监听
    private class VoicePlayerListener extends PlayerEventAdapter {
        @Override
        public void onPlayerStateChanged(ChapterBean bean, String type, int state) {
            super.onPlayerStateChanged(bean, type, state);
            if (bean == null) {
                return;
            }
            // The second argument is true only when the player state is 3.
            refreshAfterBookChange(bean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int errorType, int what, Exception extra) {
            super.onMediaError(errorType, what, extra);
            refreshAfterBookChange(errorType, false);
        }

        @Override
        public void cancel(int type, int bookId) {
            super.cancel(type, bookId);
            refreshAfterBookChange(type, false);
        }
    }


    /************************************* 点击书籍，判断是网络图书还是本地图书 ***************************************************************/
    private void openBookItem(BookItem2 book) {
        // 在线书籍点击
        if (isNetBook(book)) {
            return;
        }
        if (checkOpenable(book)) {// 本地书籍点开
            // Books of type 12 ask first while a PDF update is pending. Event 1 closes without
            // opening, event 11 starts the PDF plugin, and any other event opens the book as it
            // is.
            if (book != null && book.bookType == 12 && SlideManager.getInstance().isPdfUpdate()) {
                String content = APP.getString(R.string.tip_confirm_update_pdf);
                APP.showDialog(APP.getString(R.string.ask_tital), content, R.array.alert_btn_d, new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int eventType, Object tag) {
                        if (eventType == 1) {
                            return;
                        }
                        if (eventType == 11) {
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else {
                            openWithFixCheck(book, null, OpenMode.NONE);
                        }
                    }
                }, null);
            } else {
                openWithFixCheck(book, null, OpenMode.NONE);
            }

        }
    }

    private void showOkDialog(String msg, String title, IDefaultFooterListener liestener) {
        // The progress dialog is dismissed first so the OK dialog is not stacked on top of it.
        progressDialogHelper.dismissDialog();

        APP.showDialog_OK_new(msg, title, liestener, true);

    }

    private void showProgressDialog5(String msg, DialogInterface.OnDismissListener dismissListener) {
        progressDialogHelper.showDialog(msg, dismissListener);
    }


    /**
     * 是否是在线图书
     */
    private boolean isNetBook(BookItem2 book) {
        // An online placeholder is marked only by this uuid; a null book or null uuid counts as
        // local.
        return book != null && book.uuid != null && book.uuid.equals("Net_Book_Path");
    }

    /**
     * 拖动模式没书籍详情
     */
    private void selectBookForDetail(BookItem2 book) {
        // Book details are never shown in drag mode, so a press during dragging does nothing here.
        if (shelfMode == ShelfMode.Eidt_Drag) {
            return;
        }
        if (book != null && book.uuid != null && !book.uuid.equals("Net_Book_Path")) {
            selectedItem = null;
            selectedItem = book;
            BEvent.event("mu0204");  //图书详情打点

            if (selectedItem != null) {
                showBookDetailDialog();
            }

        }
    }

    /**
     * Runs on a new thread because every selected book costs several database calls. Each book
     * gets an order one below the previous one, starting just below the current first order: a
     * first order of 10 gives 9, 8, 7 and so on. The loop also stops early as soon as
     * isDialogShowing goes false, so only the books handled so far are moved and counted.
     */
    private void pushBooksToFolder(BookImageView folderView, String folderName, Runnable runnable) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                // Pushing into the "all" category takes books out of their folders and puts them
                // back on the top level as "书架" items.
                if (APP.getString(R.string.bksh_all_class).equals(folderName)) { //推入到全部书籍需要特殊处理，需要返回到一级目录
                    ConcurrentHashMap<Long, BookItem2> books = BookShelfCache.getInstance().getBooks();
                    Iterator<Map.Entry<Long, BookItem2>> it = books.entrySet().iterator();
                    int order = DBAdapter.getInstance().queryFirstOrder();
                    order = order - 1;
                    LinkedList<String> oldClassName = new LinkedList<String>();
                    isDialogShowing = true;
                    while (it.hasNext() && isDialogShowing) {
                        Map.Entry<Long, BookItem2> entry = it.next();
                        Long bookId = entry.getKey();
                        BookItem2 book = books.get(bookId);

                        String shelfItemClassById = DBAdapter.getInstance().queryShelfItemClassById(bookId);
                        // Only non-folder class names are collected here, so clearInvalidClass
                        // never sees folder-type classes from this branch.
                        if (!DBAdapter.isFolderTypeBookShelf(shelfItemClassById)) {
                            if (!oldClassName.contains(shelfItemClassById)) {
                                oldClassName.add(shelfItemClassById);
                            }
                        }
                        book.sourcePath = "书架";
                        BookShelfCache.getInstance().addFolder(book);
                        DBAdapter.getInstance().updateBookClass(bookId, "书架");
                        // Top-level items take the order in the fourth argument; the folder branch
                        // below puts it in the third.
                        DBAdapter.getInstance().updateShelfItemAll(bookId, "书架", -1, order, 1);
                        count++;
                        order--;
                    }
                    // The progress dialog is dismissed before the stale classes are cleared and
                    // before the count reaches the view.
                    dismissProgressDialog();
                    DBAdapter.getInstance().clearInvalidClass(oldClassName);
                    final int finalCount = count;
                    // View changes are posted to the handler because this code runs off the main
                    // thread.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            folderView.setPushFolderBookCount(finalCount, runnable);
                        }
                    });
                } else { //推入到某个文件夹直接记录数据库
                    ConcurrentHashMap<Long, BookItem2> books = BookShelfCache.getInstance().getBooks();
                    Iterator<Map.Entry<Long, BookItem2>> it = books.entrySet().iterator();
                    int order = DBAdapter.getInstance().queryFirstInFolderOrder(folderName);
                    order = order - 1;
                    LinkedList<String> oldClassName = new LinkedList<String>();
                    isDialogShowing = true;
                    while (it.hasNext() && isDialogShowing) {
                        Map.Entry<Long, BookItem2> entry = it.next();
                        Long bookId = entry.getKey();
                        BookItem2 book = books.get(bookId);
                        String shelfItemClassById = DBAdapter.getInstance().queryShelfItemClassById(bookId);
                        // Here every old class name is collected, folder-type ones included, so
                        // emptied folders can be cleared.
                        if (!oldClassName.contains(shelfItemClassById)) {
                            oldClassName.add(shelfItemClassById);
                        }
                        BookShelfCache.getInstance().removeFolderById(bookId);
                        DBAdapter.getInstance().updateBookClass(bookId, folderName);
                        DBAdapter.getInstance().updateShelfItemAll(bookId, folderName, order, -1, 3);
                        count++;
                        order--;
                    }
                    dismissProgressDialog();
                    DBAdapter.getInstance().clearInvalidClass(oldClassName);

                    // The target folder is moved to the first position after its books have been
                    // written.
                    DBAdapter.getInstance().pushFolderToFirstOrder(folderName);

                    final int finalCount = count;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            folderView.setPushFolderBookCount(finalCount, runnable);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 全选
     */
    private void toggleSelectAll2() {
        // Which way the toggle goes depends only on the current label text, so the label must
        // always match the selection state.
        if (showGiftCover()) {
            return;
        }

        String showingText = selectAllText.getText().toString();
        CopyOnWriteArrayList<BookItem2> books = CloudBookshelfSync.getInstance().getFolderBooks(currentFolderId);

        ArrayMap<String, String> params = new ArrayMap<>();
        if (getResources().getString(R.string.public_select_all).equals(showingText)) {
            params.put("tg", "1");
            // 全选
            int count = 0;
            if (books != null) {
                // The count is the list size, so null entries are counted even though they are
                // skipped below.
                count = books.size();
                for (int i = 0; i < books.size(); i++) {
                    BookItem2 book = books.get(i);
                    if (book != null) {
                        selectBook(book);
                    }
                }
            }
            BookImageView folderGridView = gridShelf.findBookByClassName(currentFolderId);
            if (folderGridView != null) {
                folderGridView.setFolderSelectedBookCounts(count);
                folderGridView.invalidate();
            }
            selectAllText.setText(R.string.public_cancel_select_all);
        } else {
            params.put("tg", "2");
            // 全不选
            if (books != null) {
                for (int i = 0; i < books.size(); i++) {
                    BookItem2 book = books.get(i);
                    if (book != null) {
                        // Deselecting goes through the normal click handling, which relies on a
                        // click toggling an already selected book off.
                        handleBookItemClick(book);
                    }
                }
            }
            BookImageView folderGridView = gridShelf.findBookByClassName(currentFolderId);
            if (folderGridView != null) {
                folderGridView.setFolderSelectedBookCounts(0);
                folderGridView.invalidate();
            }
            selectAllText.setText(R.string.public_select_all);
        }
        BEvent.event("selectAll", params);

        FolderGridAdapter folderGrdiAdapter = getCurrentAdapter();
        if (folderGrdiAdapter != null) {
            folderGrdiAdapter.notifyDataSetChanged();
        }
    }

    private void refreshHeaderState() {
        // The head is disabled in both edit modes, not only in drag mode.
        if (shelfMode != ShelfMode.Normal) {
            shelfHeadParent.setHeadEnabled(false);

        } else {

            shelfHeadParent.setHeadEnabled(true);

        }
    }

    private void showNewFolderDialog(Activity act) {
        BookshelfDialogs.showNewFolderDialog(act, APP.getString(R.string.add_new_folder_name), footerListener);
    }

    /**
     * 给书本列表添加书籍
     */
    private void addToBookList(ArrayMap<String, String> params) {
        // Works on a copy of the cache. The id array is sized for every book and then trimmed to
        // the ones kept: of 5 books with 3 eligible, len is 3 and partial is true.
        ConcurrentHashMap<Long, BookItem2> books = BookShelfCache.getInstance().copyBooks();
        Iterator<Map.Entry<Long, BookItem2>> it = books.entrySet().iterator();
        // 数组大小为全部的书的个数
        String[] bookid = new String[books.size()];
        int len = 0;
        while (it.hasNext()) {
            BookItem2 book = it.next().getValue();
            // Books without a positive id, and types 26, 27 and 29, are never sent to the book
            // list.
            if (book != null && book.bookId > 0) {
                if (book.bookType == 26 || book.bookType == 27 || book.bookType == 29) {
                    continue;
                }
                bookid[len++] = String.valueOf(book.bookId);
            }
        }
        if (len == 0) {
            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
            return;
        }

        // 有些书不可以添加进书单 ,过滤掉。
        final String[] bidsEnable = Arrays.copyOf(bookid, len);
        params.put("page", "4");
        BEvent.event("bklistPlus_click", params);

        boolean partial = len < books.size();
        // The dialog opens only after login succeeds.
        LoginLauncher.requireLogin(getActivity(), new Runnable() {
            @Override
            public void run() {
                APP.showAdd2BookListDialog(getActivity(), partial, "", bidsEnable, null);
            }
        });

    }

    /**
     * 分享 书籍
     */
    private void shareSelectedBooks(int pos, ArrayMap<String, String> param) {
        // A raw count of 1 shares that single book directly. More than 1 goes by the number of
        // shareable books: none shows a toast, one is shared as a book, and several are first
        // turned into a book list by the server.
        int type = BookShelfCache.getInstance().getRawBookCount();
        if (type == 1) {
            ArrayList<BookItem2> shareBooks = BookShelfCache.getInstance().getShareableBooks();
            int size = shareBooks == null ? 0 : shareBooks.size();
            if (size <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else {
                Long bookId = BookShelfCache.getInstance().getFirstBookId();

                final BookItem book = DBAdapter.getInstance().queryBook(bookId);
                if (book != null) {
                    Share.getInstance().shareBook(getActivity(), String.valueOf(book.mBookID), "", ShareUtil.getBookType(book), ShareUtil.getPosShelf(), new OnShareSuccessListener() {
                        @Override
                        public void onShareSuccesss() {
                            BookEventReporter.clickBookshelfEvent("share_suc", String.valueOf(book.mBookID), book.mName, "", "", "edit");
                        }
                    });
                    // In this branch "num" is filled in, but no event is sent.
                    param.put("num", pos + "_" + size);
                }
            }
        } else if (type > 1) {
            ArrayList<BookItem2> shareBooks = BookShelfCache.getInstance().getShareableBooks();

            int size = shareBooks == null ? 0 : shareBooks.size();
            param.put("num", pos + "_" + size);
            BEvent.event("share02", param);
            if (size <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else if (size == 1) {
                BookItem2 shareBook = shareBooks.get(0);
                if (shareBook == null) {
                    return;
                }
                BookItem book = DBAdapter.getInstance().queryBook(shareBook.id);
                if (book != null) {
                    new ShareResultListener().share(book, getActivity(), ShareUtil.getPosShelf());
                }
            } else {
                new BookListApi().requestShareBookList(shareBooks, new ResponseCallback() {
                    @Override
                    public void onResponse(int state, Object result) {
                        // Only state 5 with a non-null result is parsed. State 0 shows a network
                        // error, and any other state does nothing.
                        if (state != 0) {
                            if (state == 5 && result != null) {
                                String data = (String) result;
                                try {
                                    JSONObject json = new JSONObject(data);
                                    String msg = json.getString("msg");
                                    String code = json.getString("code");
                                    // A code other than "0" shows the server message. A code of
                                    // "0" still needs the message "ok" before anything is shared.
                                    if (!"0".equals(code)) {
                                        APP.showToast("" + msg);
                                        return;
                                    }
                                    if ("ok".equalsIgnoreCase(msg)) {
                                        JSONObject bodyJson = json.getJSONObject("body");
                                        String desc = bodyJson.optString("desc", "");
                                        String name = bodyJson.optString("name");
                                        String bookListId = bodyJson.optString("id");
                                        String bookCover = bodyJson.optString("cover");

                                        StringBuilder sb = new StringBuilder();
                                        // The url is the base followed by the list id,
                                        // "&id=multi_" plus the id again, and "&act=share".
                                        sb.append(URL.URL_BOOKLIST_MANY_BOOK_SHARE).append(bookListId).append("&id=multi_").append(bookListId).append("&act=share");
                                        String url = sb.toString();
                                        // Long descriptions are cut to 60 characters, and the last
                                        // three are turned into dots. A 75-character text becomes
                                        // 57 characters plus "...". A text of exactly 60
                                        // characters also gets its last three characters replaced.
                                        if (desc.length() >= 60) {
                                            desc = desc.substring(0, 60);
                                            sb.delete(0, sb.length());
                                            sb.append(desc);
                                            sb.setCharAt(59, '.');
                                            sb.setCharAt(58, '.');
                                            sb.setCharAt(57, '.');
                                            desc = sb.toString();
                                        }

                                        JSONObject shareJson = BookListUtils.createBookListShareJson(name, APP.getString(R.string.bookshelf_share_recommend) + ":" + desc
                                                , URL.appendURLParam(url), bookCover);
                                        ShareResultListener result1 = new ShareResultListener();
                                        result1.setBookShelfMoreBookHideEdit(false);
                                        Share.getInstance().shareWeb(getActivity(), shareJson, result1);
                                    }
                                } catch (JSONException e) {
                                    LOG.E("log", e.getMessage());
                                    // Any missing field in the response ends here as a send
                                    // failure.
                                    APP.showToast(R.string.send_failed);
                                }

                            }
                        } else {
                            APP.showToast(R.string.tip_net_error);
                        }
                    }
                });
            }
        }
    }

    /**
     * 显示书籍详情
     */
    protected void showBookDetailDialog() {
        // A new view and a new dialog are built on every call, and the old ones are replaced.
        bookDetailDialog = new BookDetailView(getActivity());

        bookDetailDialog2 = ZYDialog.newDialog(getActivity()).setGravity(Gravity.BOTTOM).setContent(bookDetailDialog.getRootView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {

                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        // Menu key releases are consumed while the detail dialog is open.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                            return true;
                        }
                        return false;
                    }
                }).create();
        bookDetailDialog.setPageListener(new BookDetailPagerAdapter.OnDetailClickListener() {

            @Override
            public void onClick() {
                // Tapping a page in the detail view closes the whole dialog.
                bookDetailDialog2.dismiss();
            }
        });
        if (!bookDetailDialog2.isShowing()) {
            bookDetailDialog2.show();
        }

    }

    /**
     * 打开在线页面
     */
    private void openOnlinePage(String url) {
        Intent intent = new Intent(getActivity(), ActivityOnline.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        // The result comes back with request code 4099.
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }


    /**
     * 显示引导
     */

    private void showGuide() {
        // The guide shows only with a laid-out content area, no busy presenter, and the
        // "guideNew2" guide still due.
        if (contentLayout == null) {
            return;
        }
        if (PresenterManager.getInstance().isBusy()) {
            return;
        }

        if (!GuideUtil.needShowGuide("guideNew2", 1001)) {
            return;
        }
        contentLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guideUi == null) {
                    guideUi = new GuideUI();
                }
                // Busy is checked again after the 800 ms delay, since it can change in between.
                if (PresenterManager.getInstance().isBusy()) {
                    return;
                }
                int[] bookLoc = getBookViewLocation(bookImageView);
                //时间排序时引导文件横坐标应该是书籍左边缘
                if (BookSHUtil.isTimeSort() && gridShelf != null && gridShelf.getChildCount() > 0) {
                    // In time sort the x position is taken from the first child. The y position is
                    // the sum of the grid and header offsets and item margins, minus the header
                    // scroll.
                    BookImageView firstView = findBookImageView((View) gridShelf.getChildAt(0));
                    bookLoc[0] = getItemOffsetX(firstView);
                    bookLoc[1] = gridShelf.getTop() + gridShelf.getPaddingTop() + shelfHeadParent.getTop() + BookImageView.topMargin + BookImageView.paddingTop - shelfHeadParent.getScrollY();
                }
                // The status bar height is added only when the activity has no transparent status
                // bar.
                bookLoc[1] += !((ActivityBase) getActivity()).isTransparentStatusBarAble() ? Util.getStatusBarHeight() : 0;
                guideUi.postShow(getActivity(), bookImageView, bookLoc, "guideNew2");
            }
        }, 800);
    }


    interface AnimationCallback {
        void onStart2();

        void onEnd();
    }


}
