/*
 * Base screen for a book list's detail page, shared by the edit and non-edit subclasses. onCreate
 * runs init, which builds the subclass views, inflates the detached "replenish" (supplementary
 * recommendation) footer, binds the no-network click and then either shows the no-network view or
 * asks the subclass to load data. Later pages of the list come from loadMoreListener through
 * bookListPresenter. The fields isLoading, hasMore, pageNo, loadedCount and totalCount form the
 * shared paging state, and reset zeroes them before running init again. When paging ends, the
 * replenish section is attached as the list footer. Every click goes through clickListener into
 * the subclass's onViewClick, and share and openAddBook each check the network and detailBean
 * before they act.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareResultListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 编辑、非编辑共用
 */
public abstract class AbsActivityDetail extends ActivityBase {

    /**
     * Set true when onLoadMore sends a page request and cleared on the UI thread for the outcomes
     * it handles; while it is true, further onLoadMore calls return at once, so two requests for
     * the same pageNo cannot overlap.
     */
    protected boolean isLoading;

    protected int replenishCount;
    /**
     * Expected total of book-list entries; onLoadedCount compares loadedCount against it to decide
     * whether paging is finished, and reset sets it back to 0.
     */
    protected int totalCount;
    /**
     * Next page to request; it advances only inside addReplenishBooks after bookAdapter has taken
     * the new items, so a failed or empty response leaves it unchanged and the same page is asked
     * for again.
     */
    protected int pageNo = 1;// 页码从1开始
    /**
     * Once false, onLoadMore and onLoadedCount both return early; only reset sets it true again.
     */
    protected boolean hasMore = true;
    protected int loadedCount = 0;

    public static final int TYPE_REPLENISH = 1;
    public static final int TYPE_OTHER = 2;
    /**
     * 是否可分享
     */
    protected static final String KEY_CAN_SHARE = "canShare";

    /**
     * 书单中的书籍数量上限
     */
    public static final int MAX_BOOK_COUNT = 300;


    // 书单相关信息
    protected String bookListId;
    /**
     * Loaded detail of the book list; it stays null until loaded, which is why showReplenishBooks,
     * share, openAddBook and onActivityResult all check it before use.
     */
    protected BeanDetail detailBean;
    /**
     * Used without a null check in onLoadMore, so it must be assigned before the list can fire a
     * load-more event.
     */
    protected BookListApi bookListPresenter;

    // 书单内容的 Item
    protected BookDetailAdapter bookAdapter;

    protected ViewCenterDrawableTV errorView;
    /**
     * Lives inside replenishView; it is shown only on the edit screen when there are no replenish
     * books, and hidden when there are some.
     */
    protected ViewCenterDrawableTV emptyView;

    // 无网页面
    protected View noNetView;

    protected View loadingView;
    /**
     * Found by id from the activity's content view, so setupViews must already have set that view
     * when initReplenishViews runs.
     */
    protected ViewLoadMore listView;

    // 补充推荐、展开更多、title 信息
    protected View replenishView;
    /**
     * 补充推荐
     */
    protected TextView leftTitleText;

    protected TextView rightContentText;

    /**
     * 补充推荐推荐书籍
     */
    protected ListLayoutView replenishListView;

    /**
     * Rebuilt on every showReplenishBooks call that finds a non-empty replenish list.
     */
    protected ReplenishBookAdapter replenishAdapter;
    /// 评论
    protected TextView commentCountText;
    protected TextView hotText;

    /**
     * "Load more" row added under the replenish preview only when the replenish total is above 3;
     * its clicks reach onViewClick.
     */
    protected RelativeLayout loadMoreLayout;

    protected TextView titleText;
    protected TextView descriptionText;
    protected TextView authorText, levelText, createTimeText, updateTimeText, favNumText, likeNumText;
    protected TextView bookCountText;
    protected TextView tagsText;

    private LinearLayout titleLayout;

    private TextView likeCountText;


    /**
     * The one listener shared by the no-network view and the load-more footer; it hands each click
     * to onViewClick, so the subclass must tell the views apart itself.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onViewClick(view);
        }
    };

    private View divideLine;

    /**
     * 点击事件
     */
    protected abstract void onViewClick(View view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup and the first load happen here, right after the platform's onCreate.
        init();
    }

    /**
     * Order matters: setupViews sets the content, initReplenishViews then finds listView and
     * assigns noNetView, and only after that can bindListeners attach a click to noNetView without
     * a null dereference; checkNetAndLoad runs last, when all views exist. The method is final, so
     * subclasses cannot change this order, and reset runs the whole sequence again.
     */
    protected final void init() {
        setupViews();
        initReplenishViews();
        bindListeners();

        checkNetAndLoad();
    }

    /**
     * A network type of NET_UNKNOW counts as offline: the no-network view is shown and the onNoNet
     * hook runs instead of loadData.
     */
    protected void checkNetAndLoad() {
        if (DeviceInfor.getNetType(APP.getAppContext()) == DeviceInfor.NET_UNKNOW) {
            noNetView.setVisibility(View.VISIBLE);
            onNoNet();
        } else {
            loadData();
        }
    }

    /**
     * Empty hook that subclasses may override to react to starting offline.
     */
    protected void onNoNet() {


    }

    /**
     * 初始化view
     */
    protected abstract void setupViews();

    /**
     * 绑定监听
     */
    protected void bindListeners() {
        // Taps on the no-network view go through clickListener to onViewClick.
        noNetView.setOnClickListener(clickListener);

    }

    /**
     * 初始化补充推荐的view
     */
    protected void initReplenishViews() {
        listView = (ViewLoadMore) findViewById(R.id.listView_lv);
        // Inflated without a parent, so it is not on screen until showReplenishBooks adds it to
        // listView as a footer.
        replenishView = View.inflate(getApplicationContext(), R.layout.booklist_detail_replenish_part, null);
        rightContentText = (TextView) replenishView.findViewById(R.id.common_right_content_tv);

        titleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);

        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        leftTitleText = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotText = (TextView) replenishView.findViewById(R.id.hot_tv);
        divideLine = replenishView.findViewById(R.id.divide_line);
        emptyView = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);

        leftTitleText.setText(APP.getString(R.string.booklist_detail_repenish));

        noNetView = findViewById(R.id.booklist_channel_no_net);
        // On the edit screen the replenish title loses its padding and the divider line is shown.
        if (this instanceof ActivityDetailEdit) {
            titleLayout.setPadding(0, 0, 0, 0);
            divideLine.setVisibility(View.VISIBLE);
        }

    }


    // section 补充推荐

    /**
     * 补充推荐
     */
    protected void showReplenishBooks() {
        // Called when paging ends (an empty page in onLoadMore, or onLoadedCount reaching
        // totalCount). With replenish books, it builds a fresh adapter from detailBean, adds a
        // "load more" row when the total is above 3, replaces listView's footer with replenishView
        // and marks that footer as present. With none, only the edit screen attaches the footer,
        // with the empty view visible; the other screen shows nothing. Nothing happens while
        // detailBean is null.
        if (detailBean != null) {
            if (detailBean.mReplenishBookList != null && detailBean.mReplenishBookList.size() > 0) {
                replenishAdapter = new ReplenishBookAdapter(this, detailBean.mReplenishBookList, bookListId, detailBean.mBeanUpdate.mName, detailBean.mBeanUpdate.mCanAdd);
                replenishListView.setAdapter(replenishAdapter);
                replenishAdapter.notifyDataSetChanged();
                // For example, a total of 5 adds a footer reading from the count 5, while a total
                // of 3 or fewer adds none.
                if (detailBean.mBeanUpdate.mTotalRepNum > 3) {
                    loadMoreLayout = addLoadMoreFooter(replenishListView, detailBean.mBeanUpdate.mTotalRepNum);
                }
                // The current footer is removed before replenishView is added.
                listView.removeFooter();
                emptyView.setVisibility(View.GONE);
                // 底部
                listView.addFooterView(replenishView);
                listView.setHasAddBooksFootView(true);
            } else {

                if (this instanceof ActivityDetailEdit) {
                    listView.removeFooter();
                    emptyView.setVisibility(View.VISIBLE);
                    // 底部
                    listView.addFooterView(replenishView);

                }
            }
        }
    }

    /**
     * 添加点击查看更多
     */
    protected RelativeLayout addLoadMoreFooter(ViewGroup adapter, int totalReplenishCount) {

        // Inflates the row without a parent and fills its text from the load-more format string
        // with the replenish total via IMenu.file2ShelfHTML. It adds the row to the given
        // container, named adapter, at full width and 45 dp height, and routes its clicks to
        // onViewClick; the caller keeps the returned row.
        RelativeLayout footer = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.booklist_detail_item_load_more, null);

        TextView footerTV = (TextView) footer.findViewById(R.id.click_load_more_tv);
        String string = APP.getString(R.string.booklist_detail_load_more);
        CharSequence load_more = IMenu.file2ShelfHTML(string, totalReplenishCount);
        footerTV.setText(load_more);

        adapter.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(APP.getAppContext(), 45)));
        footer.setOnClickListener(clickListener);

        return footer;
    }


    //加载更多回调
    protected ViewLoadMore.LoadMoreListener loadMoreListener = new ViewLoadMore.LoadMoreListener() {
        @Override
        public void onLoadMore() {

            if (!hasMore) {
                return;
            }

            if (isLoading) {
                return;
            }
            isLoading = true;

            // Requests page pageNo, passing both the bookListId field and the subclass's
            // getBookListId(); the callback may run off the UI thread, so every state change below
            // is posted back with runOnUiThread.
            bookListPresenter.loadBookListDetailPage(bookListId, pageNo, getBookListId(), new ResponseCallback() {

                @Override
                public void onResult(int requestType, Object obj) {

                    // Request type 0 puts the list into its no-network state and clears isLoading
                    // so a later scroll can retry.
                    if (requestType == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setNoNet();
                                isLoading = false;
                            }
                        });
                    }if (requestType == 5) {

                        if (obj == null) {
                            refreshBookAdapter();
                            return;
                        }

                        String result = (String) obj;
                        try {
                            JSONObject jSonObject = new JSONObject(result);
                            JSONArray body = new JSONArray();

                            // The response must have "msg" equal to OK, ignoring case, with the
                            // books in the "body" array; a missing key makes getString or
                            // getJSONArray throw, which the catch below turns into clearing
                            // isLoading.
                            if ("OK".equalsIgnoreCase(jSonObject.getString("msg"))) {
                                body = jSonObject.getJSONArray("body");
                                if (body != null) {
                                    // An empty body array means there are no more pages: hasMore
                                    // goes false and the replenish section is shown.
                                    if (body.length() == 0) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                hasMore = false;
                                                showReplenishBooks();
                                                isLoading = false;
                                            }
                                        });
                                    } else {
                                        // Non-empty pages are appended through addReplenishBooks,
                                        // which also advances pageNo, and are then counted in
                                        // onLoadedCount; a page that parses to nothing only clears
                                        // isLoading.
                                        final ArrayList<BeanDetailBook> books = (ArrayList) BooklistParser.parseBookList(body);
                                        if (books != null && books.size() > 0) {
                                            addReplenishBooks(books);
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    onLoadedCount(books.size());
                                                    isLoading = false;
                                                }
                                            });
                                        } else {
                                            refreshBookAdapter();
                                        }

                                    }
                                } else {
                                    refreshBookAdapter();
                                }
                            } else {
                                refreshBookAdapter();

                            }
                        } catch (Exception e) {
                            refreshBookAdapter();
                        }
                    }
                }
            });
        }


    };

    /**
     * Only clears isLoading on the UI thread; pageNo is left unchanged, so the next onLoadMore
     * asks for the same page again.
     */
    private void refreshBookAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
            }
        });
    }

    /**
     * Adds the page size to loadedCount and ends paging once it reaches totalCount. Example: with
     * totalCount 50 and pages of 20, after 20 and 40 hasMore stays true; after 60 it turns false
     * and showReplenishBooks runs. With totalCount left at 0, the first page ends paging.
     */
    protected void onLoadedCount(int count) {
        if (!hasMore) {
            return;
        }
        loadedCount += count;
        if (loadedCount < totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            showReplenishBooks();
        }
    }

    abstract protected String getBookListId();

    /**
     * 追加书单书籍
     */
    protected void addReplenishBooks(final ArrayList<BeanDetailBook> books) {
        // Posted through the activity's handler so the adapter changes on its thread; if
        // bookAdapter is null, the books are dropped and pageNo does not advance.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (bookAdapter != null) {
                    bookAdapter.addItems(books);
                    bookAdapter.notifyDataSetChanged();
                    pageNo++;
                }
            }
        });
    }


    /**
     * Clears all paging state and then runs init again, which calls setupViews and
     * initReplenishViews once more and reloads through checkNetAndLoad.
     */
    protected void reset() {
        pageNo = 1;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        isLoading = false;
        init();

    }

    /**
     * @return 检测当前已添加本数是否超过上限
     */
    protected boolean checkBookCountLimit() {
        // Returns true and shows a toast when the book list's total is at the 300 limit or above,
        // e.g. 299 gives false and 300 gives true; this needs detailBean to be non-null, which
        // openAddBook checks first.
        if (detailBean.mDetailBookList != null && detailBean.mBeanUpdate.getTotalBookCount() >= MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        } else {
            return false;
        }

    }

    /**
     * 数据加载
     */
    protected abstract void loadData();


    protected void share() {
        // The share event is logged before any check, so every attempt is counted, even one that
        // then stops for being offline.
        ArrayMap<String, String> temp = new ArrayMap<>();
        temp.put("id", bookListId);
        temp.put("pos", "bklist");
        BEvent.event("share", temp);

        if (BookListUtils.showNetErrorIfOffline()) {
            return;
        }

        // Checks run in order: a list whose status is "check", then a list whose mIsPublic is not
        // "public", each show a toast and stop; only after that does the first book decide whether
        // sharing can go ahead.
        if (detailBean != null && "check".equalsIgnoreCase(detailBean.mStatus)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        } else if (detailBean != null && !"public".equalsIgnoreCase(detailBean.mBeanUpdate.mIsPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;

        } else if (detailBean != null && detailBean.mDetailBookList != null && detailBean.mDetailBookList.size() > 0) {
            BeanDetailBook mFirstBook = (BeanDetailBook) detailBean.mDetailBookList.get(0);
            if (mFirstBook != null) {
                // The share link is the share base URL followed by the list id, then "&id=" with
                // the same id and "&act=share", and is passed through URL.appendURLParam before
                // use; the first book's cover becomes the share image.
                String url = URL.URL_BOOKLIST_SHARE
                        + detailBean.mBeanUpdate.mId + "&id=" + detailBean.mBeanUpdate.mId + "&act=share";
                JSONObject json = BookListUtils.createBookListShareJson(
                        APP.getString(R.string.my_booklist_my) + ":" + detailBean.mBeanUpdate.mName,
                        detailBean.mBeanUpdate.mDescription, URL.appendURLParam(url),
                        mFirstBook.mBookCoverUrl);
                Share.getInstance().shareWeb(this, json, new ShareResultListener());

            } else {

                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else if (detailBean == null) {
            APP.showToast(R.string.tip_net_error);
        } else if (detailBean.mDetailBookList == null || detailBean.mDetailBookList.size() == 0) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
        }
    }

    /**
     * 打开添加书籍页
     */
    protected void openAddBook(int tag, int requestCode) {
        // Stops when offline, when detailBean is missing, or when the list is already at
        // MAX_BOOK_COUNT.
        if (BookListUtils.showNetErrorIfOffline()) {
            return;
        }
        if (detailBean == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if (checkBookCountLimit()) {
            return;
        }
        final Intent intent = new Intent(this, ActivityBookListAddBook.class);
        int bookListIDInt = 0;
        try {
            // A bookListId that is null or not numeric is logged and sent as 0, e.g. "abc" becomes
            // 0.
            bookListIDInt = Integer.parseInt(bookListId);
        } catch (Exception e) {
            LOG.e(e);
        }
        intent.putExtra("BOOK_LIST_ID", bookListIDInt);
        intent.putExtra("FROM_SOURCE", tag);
        intent.putExtra("BOOK_LIST_NAME", detailBean.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", detailBean.mBeanUpdate.getTotalBookCount());
        startActivityForResult(intent, requestCode);
        // The slide-in transition is applied to APP.getCurrActivity() rather than to this
        // activity.
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs the slide-right exit with the slide-left entry used in openAddBook.
        Util.overridePendingTransition(this,
                R.anim.push_right_in, R.anim.push_right_out);
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only for request code 4355 with result data and a loaded detail: the comment count is
        // read from the "commentCount" extra, which keeps the old value when the extra is absent,
        // and only the edit screen updates its counter text.
        if (requestCode == 4355 && data != null && detailBean != null) {
            detailBean.mCommentNum = data.getIntExtra("commentCount", detailBean.mCommentNum);
            if (this instanceof ActivityDetailEdit) {
                if (commentCountText != null) {
                    commentCountText.setText(detailBean.mCommentNum + "");
                }
            }
        }
    }


    /**
     * 书单详情
     */
    class BookListJsonKeys {
        /**
         * 书单id
         */
        static final String ID = "id";
        /**
         * 书单名字
         */
        static final String NAME = "name";
        /**
         * 作者头像
         */
        static final String AVATAR = "avatar";
        /**
         * 作者昵称
         */
        static final String USER_NICK = "user_nick";
        /**
         * 作者姓名
         */
        static final String USER_NAME = "user_name";
        /**
         * 书单状态 已审核、待审核
         */
        static final String STATUS = "status";
        /**
         * 用户等级
         */
        static final String USER_LEVEL = "user_level";
        /**
         * 创建时间
         */
        static final String CREATE_TIME = "create_time";
        /**
         * 修改时间
         */
        static final String UPDATE_TIME = "update_time";
        /**
         * 点赞数
         */
        static final String LIKE = "like";
        /**
         * 收藏数
         */
        static final String FAV_NUM = "fav_num";
        /**
         * 就是点赞
         */
        static final String LIKABLE = "likable";
        /**
         * 就是收藏
         */
        static final String FAVORITE_ABLE = "favorite_able";
        /**
         * 书单描述
         */
        static final String DESCRIPTION = "description";
        /**
         * 点评数
         */
        static final String COMMENT_NUM = "comment_num";
        /**
         * 类型
         */
        static final String TYPE = "type";
        /**
         * 总的图书数
         */
        static final String TOTAL = "total";
        /**
         * 标签 数组
         */
        static final String TAGS = "tags";
        /**
         * 书籍数
         */
        static final String COUNT = "count";
        /**
         * 补充推荐的书
         */
        static final String ADDITION_BOOKS = "addition_books";
        /**
         * 补充推荐书的数量
         */
        static final String TOTAL_BOOKS = "total";
        /**
         * 书的具体内容
         */
        static final String BOOKS = "books";
        /**
         * 是否是public书单
         */
        static final String IS_PUBLIC = "is_public";
        /**
         * 是否能添加图书
         */
        static final String CAN_ADD = "can_add";

    }

    /**
     * 书单详情的每本具体书籍
     */
    class BookJsonKeys {
        /**
         * id
         */
        static final String ID = "id";
        /**
         * 名字
         */
        static final String NAME = "name";
        /**
         * 作者
         */
        static final String AUTHOR = "author";
        /**
         * 图书封面
         */
        static final String COVER = "cover";
        /**
         * 书籍说明
         */
        static final String DESCRIPTION = "description";
        /**
         * 是否是isbn 形式搜出来的
         */
        static final String IS_ISBN = "is_isbn";
        /**
         * 是否有版权
         */
        static final String COPYRIGHT = "copyright";
        /**
         * 计费单位
         */
        static final String FEE_UNIT = "fee_unit";
        /**
         * 书籍类型
         */
        static final String BOOK_TYPE = "book_type";
        /**
         * 点赞数
         */
        static final String LIKE = "like";
        /**
         * 就是点赞
         */
        static final String LIKABLE = "likable";
        /**
         * 是否已移除
         */
        static final String IS_REMOVED = "is_removed";
        static final String READABLE = "readable";
        static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";


    }

    /**
     * 点评
     */
    class CommentJsonKeys {
        /**
         * 用户昵称
         */
        static final String NICK_NAME = "nick_name";

        /**
         * 评论id
         */
        static final String CMNT_ID = "cmnt_id";

        /**
         * 名字
         */
        static final String NAME = "name";

        /**
         * 书id
         */
        static final String BOOK_ID = "book_id";

        /**
         * 作者
         */
        static final String AUTHOR = "author";

        /**
         * 喜欢数
         */
        static final String LIKE_NUM = "like_num";
    }

}
