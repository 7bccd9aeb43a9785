/*
 * Shows one book list: a header with up to four covers, a blurred backdrop, the author, counters
 * and a description, then a paged list of the list's books, then a footer of books suggested for
 * it. onCreateView builds the views and calls checkNetAndLoad, which fetches the detail JSON
 * through BookListApi. The callback moves to the main thread and is held back while isAnimating()
 * reports true. showDetail then parses the JSON into detailBean, and bindDetailData fills the
 * views. Later pages come through loadMoreListener until loadedCount reaches totalCount or a page
 * is empty, and then updateReplenish shows the footer. Clicks go through handleClick, and many
 * activity results end in reload, which resets paging and fetches everything again.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Entrance.CommentNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareResultListener;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.extension.view.BookShelfMenuView;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.iReader.ui.presenter.BookListDetailPresenter;
import com.torbedor.iReader.ui.view.CustomListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.TitleBarLayout;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.relation.PlayEntryUtils;
import app.statusbar.StatusBarStyler;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * Also acts as the list's header-offset listener: the list reports a dark or light mode as the
 * header scrolls, and the fragment passes it to the cover fragment manager for the status bar.
 */
public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter> implements CustomListView.OnHeadOffsetChangedListener {
    protected static final String EXTRA_CAN_SHARE = "canShare";
    public static final int REQUEST_DETAIL = 1;
    /**
     * isBookListFull blocks at or above this count, so a list whose total is 299 can still open
     * the add-book screen and one at 300 cannot.
     */
    public static final int MAX_BOOK_COUNT = 300;
    /**
     * Static, so it is shared by every instance. onCreate clears it, and onActivityResult sets it
     * for request codes 4354 and 4359; 4359 is the code the owner's add-book button passes to
     * startAddBook.
     */
    public static boolean sDataChanged;
    public static final int REQUEST_REPLENISH = 1;
    public static final int REQUEST_SORT = 2;
    /**
     * Filled from addition_books.total in parseDetail, and written to and read back from the
     * saved-state bundle under "mTotalAddBooks".
     */
    protected int totalAddBooks; // 总的可添加的书数量
    protected BookDetailAdapter detailAdapter;
    private Button editButton; // 书单编辑
    private View dividerLine;
    /**
     * Next page to ask for. It starts at 1, and bindDetailData bumps it to 2 because the detail
     * response already carries the first batch. Each appended page bumps it again inside
     * appendBooks, and reload puts it back to 1.
     */
    protected int pageIndex = 1;
    /**
     * hasMore turns false once loadedCount reaches totalCount or a page comes back empty, and the
     * listener then does nothing. isLoading stops a second page request while one is running. The
     * callback clears it for error codes 0 and 5.
     */
    protected boolean hasMore = true;
    protected boolean isLoading = false;
    protected int loadedCount = 0;
    private View rootView;
    /**
     * Copied from mBeanUpdate.mTotalBookCount in parseDetail and saved across recreation.
     * onPageLoaded compares the running loadedCount with it to decide whether more pages exist.
     */
    protected int totalCount;
    /**
     * Installed on the list by bindDetailData, and only when the list has books. It requests
     * pageIndex for bookListId with the flag from getRequestFlag, and every UI change made from
     * the callback is moved onto the UI thread.
     */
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
            bookListRequest.loadBookListDetailPage(bookListId, pageIndex, getRequestFlag(), new ResponseCallback() {

                @Override
                public void onResult(final int errorCode, Object result) {
                    // Code 0 is shown as a no-network state on the list footer. hasMore is left
                    // true, so the next scroll to the end tries the same page again.
                    if (errorCode == 0) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                listView.setNoNet();
                                isLoading = false;
                            }
                        });
                    } else if (errorCode == 5) {
                        // A null body only releases the loading guard, so the same page can be
                        // asked for again.
                        if (result == null) {
                            resetLoading();
                        } else {
                            String json = (String) result;
                            try {
                                JSONObject object = new JSONObject(json);
                                JSONArray bodyArray = new JSONArray();
                                String msg = object.getString("msg");
                                // The "msg" field is compared case-insensitively. Any other value
                                // just releases the guard, and a missing field throws into the
                                // catch below.
                                if ("OK".equalsIgnoreCase(msg)) {
                                    bodyArray = object.getJSONArray("body");
                                    if (bodyArray != null) {
                                        // An empty page ends paging even if loadedCount is still
                                        // below totalCount. The suggestion footer is shown at that
                                        // point.
                                        if (bodyArray.length() == 0) {
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    hasMore = false;
                                                    updateReplenish();
                                                    isLoading = false;
                                                }
                                            });
                                            return;
                                        }
                                        // appendBooks posts the adapter update to the fragment's
                                        // handler, where pageIndex also advances. onPageLoaded
                                        // then counts the new books on the UI thread. Example:
                                        // totalCount 45 after pages of 20 and 20 gives loadedCount
                                        // 40, so hasMore stays true, and a last page of 5 brings
                                        // it to 45, which ends paging.
                                        final ArrayList<BeanDetailBook> books = (ArrayList) BooklistParser.parseBookList(bodyArray);
                                        if (books != null && books.size() > 0) {
                                            appendBooks(books);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onPageLoaded(books.size());
                                                    isLoading = false;
                                                }
                                            });
                                        } else {
                                            resetLoading();
                                        }
                                    } else {
                                        resetLoading();
                                    }
                                } else {
                                    resetLoading();
                                }
                            } catch (Exception e) {
                                resetLoading();
                            }
                        }
                    }
                }
            });
        }
    };
    protected ListLayoutView replenishListView;
    protected ReplenishBookAdapter replenishAdapter;
    protected TextView replenishRightTv;
    protected View replenishView;
    protected TextView replenishTitleTv;
    private LinearLayout replenishTitleLayout;
    protected ViewCenterDrawableTV replenishEmptyTv;
    protected RelativeLayout loadMoreLayout;
    protected ViewLoadMore listView;
    protected View headView;
    protected TextView collectNumTv;
    protected TextView shareNumTv;
    protected TextView commentNumTv;
    protected TextView likeNumTv;
    protected TextView tagTv;
    protected TextView userNameTv;
    protected TextView userLevelTv;
    protected TextView emptyTv;
    protected TextView emptyHintTv;
    protected TextView introduceTv;
    protected TextView askTv;
    private CircleImageView avatarView;
    private BookShelfMenuView menuView;
    private LinearLayout introduceContainer;
    protected ViewCenterDrawableTV headEmptyTv;
    private LinearLayout addBookLayout;
    private LinearLayout editContainer;
    private View replenishDivideLine;
    protected TextView hotTv;
    protected TextView extraTv;
    private TextView extraTitleTv;
    private View introduceLayout;
    private TextView introduceHideTv;
    private TextView deployTv;
    protected View noNetView;
    protected BookListApi bookListRequest;
    /**
     * Starts at 130 dp, and initViews replaces it with the header view's contentHeight minus 50
     * dp.
     */
    private int headHeight = Util.dipToPixel(APP.getAppContext(), 130);
    protected String bookListId;
    protected BeanDetail detailBean;
    private String detailJson;
    private TitleBarLayout titleBar;
    private PlayTrendsView playTrendsView;
    private ViewHeadDetail headDetailView;
    private ViewReplenishContainer replenishContainer;
    private float density;
    private BallProgressBar loadingProgressBar;
    /**
     * True only while onCreateView runs with a saved bundle. In that window checkNetAndLoad skips
     * the network check, and loadData binds the restored detailBean without a request.
     */
    private boolean mIsRestoring;
    private Drawable mDivider;
    private int mDividerHeight;
    private View statusBarView;
    /**
     * Set once one cover has produced the blurred backdrop, so later covers skip the blur work.
     * resetBlur clears it before each reload from an activity result.
     */
    private boolean blurDone = false;
    private boolean useWindowBackground = true;
    /**
     * Set when a detail response arrives while isAnimating() is true. onAnimation(false) then
     * calls showDetail with the saved cache flag and clears both fields.
     */
    private boolean mPendingRequest = false;
    private boolean mPendingFromCache = false;
    /**
     * The last mode reported by onHeadOffsetChanged. onResume applies it again, because another
     * screen may have changed the status bar while this one was paused.
     */
    private boolean mStatusBarMode = true;
    /**
     * One listener for the header counters, the no-network view, the description row, the title
     * bar and the load-more row. handleClick tells them apart by object identity.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            handleClick(view);
        }
    };

    public BeanDetail getDetailBean() {
        return detailBean;
    }

    @Deprecated
    public static BookListDetailFragment newInstance(String id) {
        BookListDetailFragment fragment = new BookListDetailFragment();
        BookListDetailPresenter presenter = new BookListDetailPresenter(fragment);
        fragment.setPresenter(presenter);
        // 设置参数
        Bundle args = new Bundle();
        args.putString("bookListId", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Setting the presenter here means a fragment the system recreates through the no-argument
     * constructor also has one.
     */
    public BookListDetailFragment() {
        BookListDetailPresenter presenter = new BookListDetailPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pending and restoring flags are cleared before super.onCreate, so any later step in
        // creation starts from a known state.
        mPendingRequest = false;
        mPendingFromCache = false;
        mIsRestoring = false;
        super.onCreate(savedInstanceState);
        sDataChanged = false;
        Bundle bundle = getArguments();
        // With no arguments the hosting activity is finished and setup stops here. bookListId
        // stays null, and density and the divider are never loaded.
        if (bundle == null) {
            getActivity().finish();
            return;
        }
        bookListId = bundle.getString("bookListId");
        useWindowBackground = false;

        // mDivider and mDividerHeight are applied by bindDetailData only when the list has books;
        // the empty case clears the divider instead.
        density = this.getActivity().getResources().getDisplayMetrics().density;
        mDivider = this.getActivity().getResources().getDrawable(R.drawable.booklist_edit_default);
        mDividerHeight = Util.dipToPixel(getActivity(), 10);
    }

    @Override
    public void onAnimation(boolean pending) {
        if (!pending && mPendingRequest) {
            showDetail(mPendingFromCache);
            mPendingRequest = false;
            mPendingFromCache = false;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Tints the window's first child with the theme background when useWindowBackground is
        // true; onCreate sets it false before this runs. Any error is swallowed, so the tint never
        // blocks view creation.
        try {
            if (useWindowBackground) {
                ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView();
                rootView.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.color_common_theme_background));
            }
        } catch (Throwable e) {
        }
        // Inflated with a null parent. The fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.booklist_detail, null);
        // A saved bundle supplies the last detailBean and the two counters written by
        // onSaveInstanceState, and marks the fragment as restoring.
        if (savedInstanceState != null) {
            mIsRestoring = true;
            detailBean = (BeanDetail) savedInstanceState.getSerializable("data");
            totalAddBooks = savedInstanceState.getInt("mTotalAddBooks", totalAddBooks);
            totalCount = savedInstanceState.getInt("mTotalCount", totalCount);
        }
        // initViews must run first because bindListeners and checkNetAndLoad use the views it
        // finds. mIsRestoring is cleared afterwards, so later loads such as reload or retry go to
        // the network.
        initViews();
        bindListeners();
        checkNetAndLoad();
        mIsRestoring = false;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings back the status bar mode tracked by onHeadOffsetChanged, and shows the input
        // panel of the suggestion container again; onPause hides it.
        getCoverFragmentManager().setStatusBarMode(mStatusBarMode);
        if (replenishContainer != null) {
            replenishContainer.showKeyboardPanel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            replenishContainer.hideKeyboardPanel();
        }
    }

    protected void checkNetAndLoad() {
        // 无网络时不进行加载
        if (!mIsRestoring && DeviceInfor.getNetType(getActivity()) == DeviceInfor.NET_UNKNOW) {
            showView(noNetView);
            hideView(loadingProgressBar, false);
        } else {
            loadData(false);
        }
    }

    protected void initViews() {

        // Inflated with the application context and left detached. updateReplenish later adds it
        // as the list footer when it has suggestions, or when the host is ActivityDetailEdit.
        listView = (ViewLoadMore) rootView.findViewById(R.id.listView_lv);

        replenishView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_replenish_part, null);
        replenishRightTv = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
        replenishTitleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        replenishTitleTv = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotTv = (TextView) replenishView.findViewById(R.id.hot_tv);
        replenishDivideLine = replenishView.findViewById(R.id.divide_line);
        replenishEmptyTv = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);
        replenishTitleTv.setText(APP.getString(R.string.booklist_detail_repenish));

        noNetView = rootView.findViewById(R.id.booklist_channel_no_net);

        // Changes depend on the host activity: ActivityDetailEdit removes the title padding and
        // shows a divider, and ActivityOnline shows the hot label.
        if (getActivity() instanceof ActivityDetailEdit) {
            replenishTitleLayout.setPadding(0, 0, 0, 0);
            replenishDivideLine.setVisibility(View.VISIBLE);
        }
        if (getActivity() instanceof ActivityOnline) {
            hotTv.setVisibility(View.VISIBLE);
        }
        // The header with covers, counters and description is added to the list as a header view,
        // so it scrolls with the books.
        headView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_head, null);
        shareNumTv = (TextView) headView.findViewById(R.id.booklist_share_num_tv);
        collectNumTv = (TextView) headView.findViewById(R.id.booklist_collect_num_tv);
        commentNumTv = (TextView) headView.findViewById(R.id.booklist_comment_num_tv);
        likeNumTv = (TextView) headView.findViewById(R.id.booklist_like_num_tv);
        tagTv = (TextView) headView.findViewById(R.id.booklist_tag_tv);
        userNameTv = (TextView) headView.findViewById(R.id.booklist_username_tv);
        userLevelTv = (TextView) headView.findViewById(R.id.booklist_user_level_tv);
        introduceTv = (TextView) headView.findViewById(R.id.booklist_intruduce_tv);
        deployTv = (TextView) headView.findViewById(R.id.booklist_intruduce_deploy);
        askTv = (TextView) headView.findViewById(R.id.ask_booklist_tv);
        dividerLine = headView.findViewById(R.id.self_default_divide_h_line);
        avatarView = (CircleImageView) headView.findViewById(R.id.avatar_iv);
        menuView = (BookShelfMenuView) headView.findViewById(R.id.intuduce_iv);
        menuView.setData(Util.dipToPixel(getActivity(), 75), Util.dipToPixel(getActivity(), 10), VolleyLoader.getInstance().get(getActivity(), R.drawable.booklist_intuduce_iv));
        introduceContainer = (LinearLayout) headView.findViewById(R.id.head_intruduce_ll);
        headDetailView = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
        introduceHideTv = (TextView) headView.findViewById(R.id.booklist_intrudcue_hide_tv);
        headEmptyTv = (ViewCenterDrawableTV) headView.findViewById(R.id.replenish_default_tv);
        listView.addHeaderView(headView);
        introduceLayout = headView.findViewById(R.id.booklist_intruduce_ll);
        // Replaces the 130 dp starting value with the header's content height less 50 dp.
        headHeight = (int) (headDetailView.contentHeight - Util.dipToPixel(getActivity(), 50));

        titleBar = (TitleBarLayout) rootView.findViewById(R.id.detail_title_bar);
        emptyTv = (TextView) rootView.findViewById(R.id.tv_empty);
        titleBar.getToolbar().setNavigationIcon(R.drawable.titlebar_navi_back_icon);

        titleBar.getToolbar().setTitleTextColor(Color.BLACK);
        titleBar.getToolbar().setColorFilter(Color.BLACK);

        titleBar.getToolbar().setImmersive(getIsImmersive());
        // The back arrow finishes the screen through the fragment's finish().
        titleBar.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setShadeVisible(true);
        titleBar.getToolbar().setImmersive(getIsImmersive());

        // Registered with PlayEntryUtils here and removed in onDestroy, so each fragment adds and
        // then takes away its own view.
        playTrendsView = new PlayTrendsView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playTrendsView.setLayoutParams(params);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        titleBar.getToolbar().addMenuView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);

        // 加入书Container
        replenishContainer = (ViewReplenishContainer) rootView.findViewById(R.id.replenish_container_ll);
        replenishContainer.setFragment(this);
        replenishContainer.setVisibility(View.GONE);

        // 加载进度
        loadingProgressBar = (BallProgressBar) rootView.findViewById(R.id.loading_progressBar);
        statusBarView = rootView.findViewById(R.id.status);
        statusBarView.setBackgroundColor(StatusBarStyler.getStatusBarColor());
        // This local shadows the headView field. It is the inner head_fl view that the list uses
        // to track header scrolling.
        final View headView = this.headView.findViewById(R.id.head_fl);
        int statusBarHeight = 0;

        // With a translucent status bar the header grows by the status bar height and its content
        // is shifted down by the same amount. The spacer view is then sized to that height;
        // otherwise the spacer is removed.
        if (isTranslucentStatus()) {
            statusBarHeight = Util.getStatusBarHeight();
            final ViewHeadDetail deltailView = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
            android.view.ViewGroup.LayoutParams p = deltailView.getLayoutParams();
            p.height += statusBarHeight;
            deltailView.shiftTop(statusBarHeight);
            statusBarView.setVisibility(View.VISIBLE);
            statusBarView.getLayoutParams().height = statusBarHeight;
        } else {
            statusBarView.setVisibility(View.GONE);
        }

        // The list receives the toolbar, its shade and the header so it can drive the title fade
        // and report header offsets back through onHeadOffsetChanged.
        listView.setTitleView(titleBar.getToolbar(), titleBar.getShadeView());
        listView.setHeadView(headView);
        listView.setSupportFontStatusColor(StatusBarStyler.hasNativeLightMode());
        listView.setStatusHeight(statusBarHeight > 0 ? 0 : statusBarHeight);
        listView.setOnHeadOffsetChangedListener(this);
    }

    /**
     * Adds count to loadedCount and compares the sum with totalCount. Example: totalCount 25 and a
     * first batch of 20 leave hasMore true, while totalCount 20 with 20 loaded sets it false and
     * shows the suggestion footer at once. Once hasMore is false, further calls return before
     * counting.
     */
    protected void onPageLoaded(int count) {
        if (!hasMore) {
            return;
        }
        // totalCount是上次解析详情时获取的
        count += loadedCount;
        loadedCount = count;
        if (count < totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            updateReplenish();
        }
    }

    /**
     * The work is posted to the fragment's handler. pageIndex advances only when an adapter
     * exists, so a page that arrives before bindDetailData made an adapter is dropped and the same
     * index is asked for again.
     */
    protected void appendBooks(final ArrayList books) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (detailAdapter != null) {
                    detailAdapter.addItems(books);
                    detailAdapter.notifyDataSetChanged();
                    pageIndex++;
                }
            }
        });
    }

    /**
     * Chooses the list footer. With suggestions it builds an adapter for them and puts
     * replenishView in place of the current footer. With none, ActivityDetailEdit still shows
     * replenishView with its empty text, and any other host gets the list's end footer.
     */
    protected void updateReplenish() {
        if (detailBean == null) {
            return;
        }
        if (detailBean.mReplenishBookList != null && detailBean.mReplenishBookList.size() > 0) {
            replenishAdapter = new ReplenishBookAdapter(getActivity(), detailBean.mReplenishBookList, bookListId, detailBean.mBeanUpdate.mName,
                    detailBean.mBeanUpdate.mCanAdd);
            replenishListView.setAdapter(replenishAdapter);
            replenishAdapter.notifyDataSetChanged();
            // The load-more row appears only when the server reports more than three suggestions.
            // Example: mTotalRepNum 7 adds a row whose text is built from 7.
            if (detailBean.mBeanUpdate.mTotalRepNum > 3) {
                loadMoreLayout = addLoadMoreView(replenishListView, detailBean.mBeanUpdate.mTotalRepNum);
            }
            listView.removeFooter();
            replenishEmptyTv.setVisibility(View.GONE);
            listView.addFooterView(replenishView);
            listView.setHasAddBooksFootView(true);
        } else if (getActivity() instanceof ActivityDetailEdit) {
            listView.removeFooter();
            replenishEmptyTv.setVisibility(View.VISIBLE);
            listView.addFooterView(replenishView);
        } else {
            listView.showEndFooter();
        }
    }

    /**
     * Inflates a 45 dp row, sets its text from the load-more string and the count, and adds it to
     * parentView. Its click reaches handleClick as loadMoreLayout and opens the full suggestion
     * list.
     */
    protected RelativeLayout addLoadMoreView(ViewGroup parentView, int numbers) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(IreaderApplication.getInstance()).inflate(R.layout.booklist_detail_item_load_more, null);
        TextView loadMoreTv = (TextView) layout.findViewById(R.id.click_load_more_tv);
        String text = APP.getString(R.string.booklist_detail_load_more);
        CharSequence sequence = IMenu.file2ShelfHTML(text, numbers);
        loadMoreTv.setText(sequence);
        parentView.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 45)));
        layout.setOnClickListener(clickListener);
        return layout;
    }

    /**
     * 分享书单
     */
    protected void shareBookList() {
        String url = null;
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("id", bookListId);
        params.put("pos", "bklist");
        // The share event is logged before any check, so attempts that are then blocked are
        // counted too.
        BEvent.event("share", params);
        if (BookListUtils.showNetErrorIfOffline()) {
            return;
        }
        // 当前书单状态为审核中时不允许进行转发提示
        if (detailBean != null && "check".equalsIgnoreCase(detailBean.mStatus)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }
        // 当前书单禁止分享转发
        if (detailBean != null && !"public".equalsIgnoreCase(detailBean.mBeanUpdate.mIsPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;
        } else if (detailBean != null && detailBean.mDetailBookList != null && detailBean.mDetailBookList.size() > 0) {
            BeanDetailBook book = (BeanDetailBook) detailBean.mDetailBookList.get(0);
            if (book != null) {
                // The first book's cover becomes the share image. The URL puts the list id after
                // the share base and again as the id parameter, adds act=share, and then passes
                // through URL.appendURLParam.
                url = URL.URL_BOOKLIST_SHARE + detailBean.mBeanUpdate.mId + "&id=" + detailBean.mBeanUpdate.mId + "&act=share";
                url = URL.appendURLParam(url);
                JSONObject bookObject = BookListUtils.createBookListShareJson(detailBean.mBeanUpdate.mName, detailBean.mBeanUpdate.mDescription, url,
                        book.mBookCoverUrl);
                Share.getInstance().shareWeb(getActivity(), bookObject, new ShareResultListener());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else if ((detailBean == null || detailBean.mDetailBookList == null) || detailBean.mDetailBookList.size() == 0) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
        }

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches both REQUEST_REPLENISH and REQUEST_DETAIL. Each case either
        // returns or reaches the reload at the end.
        switch (requestCode) {
            // These codes only mark sDataChanged and then reload below.
            case 4354:
            case 4359:
                sDataChanged = true;
                break;
            // Books picked for suggestion are passed to the container. This returns before the
            // reload, so the page is not fetched again.
            case REQUEST_REPLENISH:
                replenishContainer.addBookFromIntent(data);
                return;

            // After login the container's input focus is restored, and the page reloads when
            // online so the like and collect states match the new account.
            case PluginRely.CODE_LOGIN_ACTIVITY: {
                replenishContainer.restoreFocus(resultCode == Activity.RESULT_OK);
                if (DeviceInfor.getNetType(getActivity()) != DeviceInfor.NET_UNKNOW) {
                    resetBlur();
                    reload();
                }
                return;
            }

            // Takes the new public or private value from EXTRA_CAN_SHARE before the reload, so
            // shareBookList sees it even if the reload fails.
            case 4361:
                if (detailBean != null && data != null) {
                    detailBean.mBeanUpdate.mIsPublic = data.getStringExtra(EXTRA_CAN_SHARE);
                }
                if (DeviceInfor.getNetType(getActivity()) != DeviceInfor.NET_UNKNOW) {
                    resetBlur();
                    reload();
                }
                return;

            // Updates the comment counter from "commentCount", with the label format depending on
            // the host activity. There is no break, so this falls through to default and the
            // reload below.
            case 4355:
                if (data != null && detailBean != null) {
                    detailBean.mCommentNum = data.getIntExtra("commentCount", detailBean.mCommentNum);
                    if (getActivity() instanceof ActivityOnline) {
                        if (commentNumTv != null)
                            commentNumTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " " + detailBean.mCommentNum);
                    } else if (getActivity() instanceof ActivityDetailEdit) {
                        if (commentNumTv != null) {
                            commentNumTv.setText("" + detailBean.mCommentNum);
                        }
                    }
                }
            default:
                break;
        }
        // Shared tail for codes that break out of the switch. The blur flag is reset first so the
        // reloaded covers build a new backdrop.
        if (DeviceInfor.getNetType(getActivity()) != DeviceInfor.NET_UNKNOW) {
            resetBlur();
            reload();
        }
    }

    /**
     * Releases the paging guard on the UI thread, where the other callback branches also write it.
     */
    private void resetLoading() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isLoading = false;
            }
        });
    }

    /**
     * 重新加载全部数据
     */
    protected void reload() {
        pageIndex = 1;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        isLoading = false;
        bindListeners();
        loadData(true);
    }

    /**
     * 书单中书数量达到上限时提示
     */
    protected boolean isBookListFull() {
        if (detailBean.mDetailBookList != null && detailBean.mBeanUpdate.getTotalBookCount() >= MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }
        return false;
    }

    /**
     * Stops when offline or when the list is full. The activity is then opened for a result with
     * the list's id, name, book count and the caller's source code.
     */
    protected void startAddBook(int launchSource, int requestCode) {
        if (BookListUtils.showNetErrorIfOffline()) {
            return;
        }
        if (isBookListFull()) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityBookListAddBook.class);
        int id;
        // The id is sent as an int. Example: "123" gives 123, and a value that will not parse,
        // such as "abc", gives 0.
        try {
            id = Integer.parseInt(bookListId);
        } catch (Exception e) {
            id = 0;
        }
        intent.putExtra("BOOK_LIST_ID", id);
        intent.putExtra("FROM_SOURCE", launchSource);
        intent.putExtra("BOOK_LIST_NAME", detailBean.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", detailBean.mBeanUpdate.getTotalBookCount());
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Runs on the UI thread and does nothing if parsing left detailBean null. It fills the header,
     * builds the book adapter and turns paging on. It also runs on restore with the saved bean.
     */
    protected void bindDetailData() {
        getActivity().runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (detailBean == null) {
                    return;
                }
                noNetView.setVisibility(View.GONE);
                updateEditState();

                if (detailBean.mDetailBookList != null) {
                    int size = detailBean.mDetailBookList.size();
                    headDetailView.reset();
                    // One to three books load that many covers and set the matching position. Four
                    // or more load the first four and leave the position as set by reset.
                    if (size == 1) {
                        loadBookCover(0);
                        headDetailView.setPosition(1);
                    } else if (size == 2) {
                        loadBookCover(0);
                        loadBookCover(1);
                        headDetailView.setPosition(2);
                    } else if (size == 3) {
                        loadBookCover(0);
                        loadBookCover(1);
                        loadBookCover(2);
                        headDetailView.setPosition(3);
                    } else if (size >= 4) {
                        loadBookCover(0);
                        loadBookCover(1);
                        loadBookCover(2);
                        loadBookCover(3);
                    }
                }
                // The suggestion input is shown only when mCanAdd is "yes", compared without case.
                if ("yes".equalsIgnoreCase(detailBean.mBeanUpdate.mCanAdd)) {
                    replenishContainer.setReplenishVisibility(View.VISIBLE);
                } else {
                    replenishContainer.setReplenishVisibility(View.GONE);
                }
                replenishContainer.setBookListIdAndName(bookListId, detailBean.mBeanUpdate.mName);
                int mType = detailBean.mType;
                // The detail response counts as page 1, so the next page request asks for page 2.
                pageIndex++;
                // Paging is switched on only when there are books. onPageLoaded counts this first
                // batch, so a list whose batch already equals totalCount shows its footer at once.
                if (detailBean.mDetailBookList != null && detailBean.mDetailBookList.size() > 0) {
                    emptyTv.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setDivider(mDivider);
                    listView.setDividerHeight(mDividerHeight);
                    detailAdapter = new BookDetailAdapter(getCoverFragmentManager(), detailBean.mDetailBookList, getActivity(), false, bookListId);
                    listView.setAdapter(detailAdapter);
                    // 设置分页监听，以激活分页加载
                    listView.setILoadMoreListener(loadMoreListener);
                    onPageLoaded(detailBean.mDetailBookList.size());
                    detailAdapter.setListType(detailBean.mType);
                    detailAdapter.notifyDataSetChanged();
                } else {
                    emptyTv.setVisibility(View.VISIBLE);
                    listView.setAdapter(null);
                    onPageLoaded(0);
                    listView.hideFooter();
                    listView.setDivider(null);
                    dividerLine.setVisibility(View.VISIBLE);
                }

                userNameTv.setText(detailBean.mUserNick);
                userLevelTv.setText(" / LV" + detailBean.mUserLevel);
                tagTv.setText(APP.getString(R.string.booklist_detail_tag) + detailBean.mTag);
                commentNumTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " " + detailBean.mCommentNum);
                titleBar.getToolbar().setTitle(detailBean.mBeanUpdate.mName);
                // A flag other than "true" means the list can no longer be collected or liked, so
                // the pressed icon is shown.
                if (!"true".equalsIgnoreCase(detailBean.mFavAble)) {
                    setTopDrawable(collectNumTv, R.drawable.booklist_collect_press);
                }
                if (!"true".equalsIgnoreCase(detailBean.mLikeAble)) {
                    setTopDrawable(likeNumTv, R.drawable.booklist_like_press);
                }
                collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + detailBean.mFavNum);
                likeNumTv.setText(APP.getString(R.string.booklist_detail_dolike) + " " + detailBean.mLikeNum);
                if (TextUtils.isEmpty(detailBean.mBeanUpdate.mDescription)) {
                    introduceTv.setText(APP.getString(R.string.booklist_detail_default_tag));
                } else {
                    introduceTv.setText(detailBean.mBeanUpdate.mDescription);
                }
                // Shows the expand control and makes the description row clickable only when the
                // text, measured as one line, is wider than the display width less 75 dp.
                if (measureTextWidth(introduceTv) > DeviceInfor.DisplayWidth() - Util.dipToPixel(getActivity(), 75)) {
                    deployTv.setVisibility(View.VISIBLE);
                    deployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                    introduceLayout.setOnClickListener(clickListener);
                } else {
                    deployTv.setVisibility(View.GONE);
                }

                avatarView.setImageResource(R.drawable.profile_default_avatar);
                // The avatar starts as the default image. The cache key is stored as a tag, so a
                // response is used only if the tag still holds its key and the bitmap is valid.
                // Errors leave the default image.
                final String cacheKey = PATH.getUsrHeadPicPath(detailBean.mAvatarUrl);
                avatarView.setTag(R.id.bitmap_str_key, cacheKey);
                VolleyLoader.getInstance().get(detailBean.mAvatarUrl, cacheKey, new ImageListener() {
                    @Override
                    public void onResponse(final ImageContainer mContainer, boolean isImmediate) {
                        if (BitmapUtil2.isInvalid(mContainer.mBitmap)) {
                            return;
                        }
                        if (!mContainer.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                avatarView.setImageBitmap(mContainer.mBitmap);
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                });

            }
        });
    }

    /**
     * Measures the whole text as one line with a fresh Paint that uses only the view's text size.
     * Wrapping, typeface and padding are ignored.
     */
    public static float measureTextWidth(TextView view) {
        Paint paint = new Paint();
        paint.setTextSize(view.getTextSize());

        return paint.measureText(view.getText().toString());
    }

    /**
     * setCompoundDrawables uses the drawable's bounds as they are, so they are set to the
     * intrinsic size first, or the icon would not show.
     */
    protected void setTopDrawable(TextView view, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        view.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * 绑定事件监听
     */
    protected void bindListeners() {
        noNetView.setOnClickListener(clickListener);
        collectNumTv.setOnClickListener(clickListener);
        commentNumTv.setOnClickListener(clickListener);
        likeNumTv.setOnClickListener(clickListener);
        shareNumTv.setOnClickListener(clickListener);
        headDetailView.setOnClickListener(clickListener);
        rootView.findViewById(R.id.head_intruduce_ll).setOnClickListener(clickListener);
        titleBar.setOnClickListener(clickListener);
    }

    /**
     * 自己的书单时，显示编辑入口
     */
    private void updateEditState() {
        if (detailBean != null && !TextUtils.isEmpty(detailBean.mUserName) && isOwner()) {
            editContainer = (LinearLayout) rootView.findViewById(R.id.detail_edit_container);
            editButton = (Button) rootView.findViewById(R.id.booklist_edit_bt);
            addBookLayout = (LinearLayout) rootView.findViewById(R.id.detail_edit_add_book);
            editContainer.setVisibility(View.VISIBLE);
            replenishContainer.setVisibility(View.GONE);
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (detailBean == null || TextUtils.isEmpty(detailBean.mBeanUpdate.mName)) {
                        return;
                    }
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("bklist", bookListId);
                    BEvent.event("bklist_edit", params);
                    BookListNavigator.startDetailEdit(getActivity(), bookListId, detailBean.mBeanUpdate.mName);
                }
            });
            addBookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAddBook(3, 4359);
                }
            });
        } else {
            replenishContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares names without case, and is false when detailBean or its user name is null.
     */
    private boolean isOwner() {
        return detailBean != null && detailBean.mUserName != null
                && detailBean.mUserName.equalsIgnoreCase(Account.getInstance().getUserName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("data", detailBean);
        outState.putInt("mTotalAddBooks", totalAddBooks);
        outState.putInt("mTotalCount", totalCount);
        outState.putInt("firstItemPosition", listView.getFirstVisiblePosition());
        outState.putFloat("progress", listView.getProgress());
        outState.putInt("firstItemTop", listView.getChildAt(0) != null ? listView.getChildAt(0).getTop() : 0);
        super.onSaveInstanceState(outState);
    }

    /**
     * On a fresh open there is no saved state, and nothing is restored. On API 21 and later, the
     * selection is applied now and again after a post. Scroll progress is restored 100 ms later,
     * after both.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        final int pos = savedInstanceState.getInt("firstItemPosition", 0);
        final int top = savedInstanceState.getInt("firstItemTop", 0);
        final float progress = savedInstanceState.getFloat("progress", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelectionFromTop(pos, top);
            listView.post(new Runnable() {

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    listView.setSelectionFromTop(pos, top);
                }
            });
        }
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.setTitleProgress(progress);
            }
        }, 100);
    }

    /**
     * Changes only a view that is VISIBLE, to GONE or INVISIBLE as gone selects. A null view is
     * ignored.
     */
    private void hideView(View view, boolean gone) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(gone ? View.GONE : View.INVISIBLE);
        }
    }

    private void showView(View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fromCache flag only decides whether the progress bar is shown and hidden; the request
     * itself always passes "false". Only error code 5 with a body goes on to display.
     */
    protected void loadData(final boolean fromCache) {
        if (bookListRequest == null) {
            bookListRequest = new BookListApi();
        }
        hideView(noNetView, true);
        // On restore no request is made. showDetail skips parsing and binds the saved detailBean.
        if (mIsRestoring) {
            showDetail(false);
        } else {
            if (!fromCache) {
                showView(loadingProgressBar);
            }
            bookListRequest.loadBookListDetail(bookListId, "false", new ResponseCallback() {

                @Override
                public void onResult(final int errorCode, Object result) {
                    // A null body only hides the progress bar when this call showed it.
                    if (errorCode == 5) {
                        if (result == null) {
                            if (!fromCache) {
                                hideView(loadingProgressBar, true);
                            }
                            return;
                        }
                        detailJson = (String) result;
                        // Moves to the main looper before touching views. The result is dropped if
                        // the fragment has no activity by then.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                mPendingFromCache = fromCache;
                                // During a running animation the result is parked for onAnimation.
                                // Otherwise it is shown now and any earlier parked result is
                                // cleared.
                                if (isAnimating()) {
                                    mPendingRequest = true;
                                } else {
                                    mPendingRequest = false;
                                    showDetail(mPendingFromCache);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Hides the progress bar when loadData showed it, and keeps the old bean if the saved JSON is
     * empty. Otherwise it parses before binding. On restore parsing is skipped.
     */
    private void showDetail(boolean fromCache) {
        // parse
        if (!mIsRestoring) {
            if (!fromCache) {
                hideView(loadingProgressBar, true);
            }
            if (StringUtil.isEmpty(detailJson)) {
                return;
            }
            parseDetail(detailJson);
        }
        bindDetailData();
    }

    /**
     * Starts from a new empty BeanDetail, so a "msg" other than "OK", or a JSON error, leaves an
     * empty bean rather than the old one. A null result from the parser leaves detailBean null,
     * and bindDetailData then does nothing.
     */
    private void parseDetail(String detailJson) {
        detailBean = new BeanDetail();
        try {
            JSONObject object = new JSONObject(detailJson);
            String msg = object.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                JSONObject bodyObject = object.getJSONObject("body");
                detailBean = BooklistParser.parseDetail(bodyObject);
                if (detailBean == null) {
                    return;
                }
                // totalCount is set before the arrays are read, so a later JSON error keeps the
                // new total even though the book list stays unset.
                totalCount = detailBean.mBeanUpdate.mTotalBookCount;
                JSONArray bookArray = bodyObject.getJSONArray("books");
                detailBean.mDetailBookList = BooklistParser.parseBookList(bookArray);
                // mTotalRepNum uses optInt and becomes 0 if "total" is missing, while
                // totalAddBooks uses getInt, which throws for the same missing field.
                JSONObject additionObject = bodyObject.getJSONObject("addition_books");
                detailBean.mBeanUpdate.mTotalRepNum = additionObject.optInt("total");
                JSONArray additionBooksArray = additionObject.getJSONArray("addition_books");
                totalAddBooks = additionObject.getInt("total");
                detailBean.mReplenishBookList = BooklistParser.parseReplenishBookList(additionBooksArray);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        } catch (NumberFormatException e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 赞书单
     */
    private void likeBookList() {
        if (detailBean == null || BookListUtils.showNetErrorIfOffline()) {
            return;
        }
        if (!"true".equalsIgnoreCase(detailBean.mLikeAble)) {
            return;
        }
        new BookListApi().likeBookList(bookListId, new ResponseCallback() {

            @Override
            public void onResult(int errorCode, Object result) {
                if (errorCode == 5 && result != null) {
                    JSONObject object;

                    try {
                        object = new JSONObject((String) result);
                        int code = object.getInt("code");
                        // A code of 0 updates the bean, marks ActivityMyBookList as changed and
                        // redraws the counter on the UI thread. Any other code shows the server's
                        // msg.
                        if (code == 0) {
                            detailBean.mLikeAble = "false";
                            detailBean.mLikeNum++;
                            ActivityMyBookList.detailChanged = true;
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    setTopDrawable(likeNumTv, R.drawable.booklist_like_press);
                                    likeNumTv.setText(APP.getString(R.string.booklist_detail_dolike) + " " + detailBean.mLikeNum);
                                }
                            });
                        } else {
                            String msg = object.getString("msg");
                            APP.showToast(msg);
                        }
                    } catch (JSONException e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 收藏/取消收藏
     */
    private void toggleCollect() {
        if (detailBean == null || BookListUtils.showNetErrorIfOffline() || Util.doubleClickFilter(800L)) {
            return;
        }
        // 书单中，当前书单状态为审核中时不允许收藏
        if (detailBean != null && "check".equalsIgnoreCase(detailBean.mStatus)) {
            APP.showToast(R.string.booklist_detail_collect_prompt);
            return;
        }
        // mFavAble "true" means the list can still be collected, so the else branch adds it. Any
        // other value means it is already collected, so this branch removes it.
        if (!"true".equalsIgnoreCase(detailBean.mFavAble)) {
            new BookListApi().removeBookListFromCollect(bookListId, new ResponseCallback() {

                @Override
                public void onResult(int errorCode, Object result) {
                    if (errorCode == 5 && result != null) {
                        JSONObject object;
                        try {
                            object = new JSONObject((String) result);
                            int code = object.getInt("code");
                            if (code == 0) {
                                detailBean.mFavNum--;
                                detailBean.mFavAble = "true";
                                ActivityMyBookList.detailChanged = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + detailBean.mFavNum);
                                        setTopDrawable(collectNumTv, R.drawable.booklist_collect_normal);
                                        APP.showToast(R.string.booklist_detail_cancle_collect_sucess);
                                    }
                                });
                            } else if (code != 31201 && code != 31202) {
                                String msg = object.getString("msg");
                                APP.showToast(msg);
                            }
                        } catch (JSONException e) {
                            LOG.E("log", e.getMessage());
                        }
                    }
                }
            });
        } else {
            new BookListApi().addBookListToCollect(bookListId, new ResponseCallback() {

                @Override
                public void onResult(int errorCode, Object result) {
                    if (errorCode == 5 && result != null) {
                        JSONObject object;
                        try {
                            object = new JSONObject((String) result);
                            int code = object.getInt("code");
                            if (code == 0) {
                                detailBean.mFavNum++;
                                detailBean.mFavAble = "false";
                                ActivityMyBookList.detailChanged = true;
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + detailBean.mFavNum);
                                        setTopDrawable(collectNumTv, R.drawable.booklist_collect_press);
                                        APP.showToast(R.string.booklist_detail_add_collect_sucess);
                                    }
                                });
                            } else if (code != 31201 && code != 31202) {
                                String msg = object.getString("msg");
                                APP.showToast(msg);
                            }
                        } catch (JSONException e) {
                            LOG.E("log", e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Dispatches by comparing the clicked view with each stored field. A view that matches none
     * does nothing.
     */
    protected void handleClick(final View view) {
        if (view == collectNumTv) {
            toggleCollect();
        } else if (view == shareNumTv) {
            shareBookList();
        } else if (view == commentNumTv) {
            if (detailBean == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(detailBean.mBeanUpdate.mName)) {
                return;
            }
            CommentNavigator.startCommentList(getActivity(), bookListId, detailBean.mBeanUpdate.mName, detailBean.mBeanUpdate.mCanAdd);
        } else if (view == likeNumTv) {
            likeBookList();
        } else if (view == loadMoreLayout) {
            if (detailBean == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(detailBean.mBeanUpdate.mName)) {
                return;
            }
            BookListNavigator.startDetailReplenishMore(APP.getCurrActivity(), detailBean.mBeanUpdate.mTotalRepNum, bookListId, detailBean.mBeanUpdate.mName,
                    detailBean.mBeanUpdate.mCanAdd);
        } else if (view == noNetView) {
            if (DeviceInfor.getNetType(getActivity()) == DeviceInfor.NET_UNKNOW) {
                APP.showToast(R.string.booklist_nonet_toast);
                return;
            }
            loadData(false);
        } else if (view == headDetailView) {
            // menuView's tag moves from null to "true" to "false" to "true", and so on. The null
            // and "false" states both open the introduction panel with an overshoot animation, and
            // "true" closes it.
            Object obj = menuView.getTag();
            if (obj == null) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "1");
                BEvent.event("bklistDetail_click", map);
                menuView.setTag("true");
                introduceContainer.setVisibility(View.VISIBLE);
                menuView.startAnim();
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bookshelf_menu_enter);
                anim.setInterpolator(new OvershootInterpolator(1.5F));
                anim.setDuration(250);
                introduceContainer.startAnimation(anim);
            } else if ("true".equalsIgnoreCase((String) obj)) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "0");
                BEvent.event("bklistDetail_click", map);
                // Closing the panel also folds the long description and sets the description row's
                // tag to "false". The next tap on that row then expands it.
                menuView.setTag("false");
                menuView.endAnim();

                deployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                introduceLayout.setTag("false");
                introduceHideTv.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.options_panel_exit);
                anim.setInterpolator(new OvershootInterpolator(1.5F));
                anim.setDuration(250);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The container is hidden in a post after the exit animation ends, so the
                        // animation finishes drawing before the view goes GONE.
                        getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                introduceContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                introduceContainer.startAnimation(anim);
            } else {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "1");
                BEvent.event("bklistDetail_click", map);
                menuView.setTag("true");
                introduceContainer.setVisibility(View.VISIBLE);
                menuView.startAnim();
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bookshelf_menu_enter);
                anim.setInterpolator(new OvershootInterpolator(1.5F));
                anim.setDuration(250);
                introduceContainer.startAnimation(anim);
            }
        } else if (view == introduceLayout) {
            // Same three-state tag as the menu. Null or "false" expands to the full description in
            // introduceHideTv, and "true" folds it.
            Object obj = introduceLayout.getTag();
            if (obj == null) {
                deployTv.setText(APP.getString(R.string.booklist_detail_up));
                introduceLayout.setTag("true");
                introduceHideTv.setVisibility(View.VISIBLE);
                introduceHideTv.setText(detailBean.mBeanUpdate.mDescription);
            } else if ("true".equalsIgnoreCase((String) obj)) {
                deployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                introduceLayout.setTag("false");
                introduceHideTv.setVisibility(View.GONE);
            } else {
                deployTv.setText(APP.getString(R.string.booklist_detail_up));
                introduceLayout.setTag("true");
                introduceHideTv.setVisibility(View.VISIBLE);
                introduceHideTv.setText(detailBean.mBeanUpdate.mDescription);
            }
        }
    }

    /**
     * Indexes outside the book list are ignored. The key is stored on the header slot before
     * loading, so a late response whose key no longer matches that slot is dropped. A valid cached
     * bitmap is used at once.
     */
    private void loadBookCover(final int i) {
        if (detailBean == null || detailBean.mDetailBookList == null || i >= detailBean.mDetailBookList.size()) {
            return;
        }
        BeanDetailBook book = (BeanDetailBook) detailBean.mDetailBookList.get(i);
        final String key = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mBookCoverUrl);
        headDetailView.setDrawableTag(i, key);
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(key);
        if (BitmapUtil2.isInvalid(bitmap)) {
            VolleyLoader.getInstance().get(book.mBookCoverUrl, key, new ImageListener() {

                @Override
                public void onResponse(final ImageContainer mContainer, boolean isImmediate) {
                    if (!BitmapUtil2.isInvalid(mContainer.mBitmap) && mContainer.mCacheKey.equals(headDetailView.getDrawableTag(i))) {
                        setBookCover(i, mContainer.mBitmap, mContainer.mCacheKey);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        } else {
            setBookCover(i, bitmap, key);
        }
    }

    /**
     * Slots 0 to 3 hold covers, and slot 4 holds the blurred backdrop. The first cover that blurs
     * well fills slot 4. A failure or null result leaves blurDone false, so the next cover tries
     * again.
     */
    private void setBookCover(int i, Bitmap bitmap, String key) {
        headDetailView.setDrawable(i, new BitmapDrawable(bitmap));
        headDetailView.invalidate();
        if (!blurDone) {
            try {
                Bitmap blurBitmap = ImageBlur.blurFileWithOverlay(getActivity(), key, 13);
                if (blurBitmap != null) {
                    headDetailView.setDrawable(4, new BitmapDrawable(blurBitmap));
                    blurDone = true;
                }
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    private void resetBlur() {
        blurDone = false;
    }

    @Override
    public boolean isTranslucentStatus() {
        return getIsImmersive();
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return !isTranslucentStatus();
    }

    @Override
    public void onHeadOffsetChanged(boolean darkMode) {
        mStatusBarMode = darkMode;
        getCoverFragmentManager().setStatusBarMode(darkMode);
    }

    @Override
    public void onDestroy() {
        PlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
        getCoverFragmentManager().setStatusBarMode(true);
    }

    @Override
    public void onNightChanged() {
        listView.onThemeChanged(true);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (replenishContainer != null) {
            replenishContainer.setKeyboardPanelVisible(isInMultiWindowMode);
        }
    }

    /**
     * The flag sent with every page request. It is protected, so a subclass can send a different
     * one.
     */
    protected String getRequestFlag() {
        return "false";
    }

    /**
     * String constants for JSON field names of comments, books and book lists. In BookListKeys,
     * TOTAL and ADDITION_TOTAL hold the same "total" name.
     */
    class CommentKeys {
        static final String NICK_NAME = "nick_name";
        static final String COMMENT_ID = "cmnt_id";
        static final String NAME = "name";
        static final String BOOK_ID = "book_id";
        static final String AUTHOR = "author";
        static final String LIKE_NUM = "like_num";
    }

    class BookKeys {
        static final String LIKABLE = "likable";
        static final String DESCRIPTION = "description";
        static final String COVER = "cover";
        static final String IS_ISBN = "is_isbn";
        static final String BOOK_TYPE = "book_type";
        static final String FEE_UNIT = "fee_unit";
        static final String NAME = "name";
        static final String LIKE = "like";
        static final String COPYRIGHT = "copyright";
        static final String AUTHOR = "author";
        static final String READABLE = "readable";
        static final String ID = "id";
        static final String IS_REMOVED = "is_removed";
        static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
    }

    class BookListKeys {
        static final String UPDATE_TIME = "update_time";
        static final String DESCRIPTION = "description";
        static final String COMMENT_NUM = "comment_num";
        static final String TOTAL = "total";
        static final String USER_NICK = "user_nick";
        static final String CAN_ADD = "can_add";
        static final String CREATE_TIME = "create_time";
        static final String NAME = "name";
        static final String IS_PUBLIC = "is_public";
        static final String ID = "id";
        static final String COUNT = "count";
        static final String LIKE = "like";
        static final String USER_LEVEL = "user_level";
        static final String ADDITION_BOOKS = "addition_books";
        static final String ADDITION_TOTAL = "total";
        static final String BOOKS = "books";
        static final String USER_NAME = "user_name";
        static final String FAV_NUM = "fav_num";
        static final String TAGS = "tags";
        static final String TYPE = "type";
        static final String LIKABLE_KEY = "likable";
        static final String FAVORITE_ABLE = "favorite_able";
        static final String AVATAR = "avatar";
        static final String STATUS = "status";
    }
}
