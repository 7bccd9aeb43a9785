/*
 * Shows the signed-in user's own book lists and the lists they have collected, as two pages in a
 * tab strip and view pager, each with pull-to-refresh and a load-more footer. Each page keeps its
 * own start offset, total, in-flight guard and load-more flag, so the two lists page independently
 * through requestBookLists, parseBookLists and the adapter's updateItems. Server replies arrive in
 * a ResponseCallback, and every view change is posted to the activity handler. Long-press removes
 * a list after a confirm dialog and a delete request. A tap opens the detail screen, whose result
 * patches the counters of the tapped row.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.relation.PlayEntryUtils;

/**
 * The activity is its own page-change, refresh and tab-click listener, so the pager delegate, both
 * SwipeRefreshLayouts and the tab strip all report back to the methods below.
 */
public class ActivityMyBookList extends ActivityBase implements ViewPager.OnPageChangeListener,
        SwipeRefreshLayout.OnRefreshListener, SlidingTabStrip.OnTabClickListener {

    /**
     * The same two constants tag request types, adapter types and the currentTab field, so every
     * branch that compares against them stays in step.
     */
    private static final int TYPE_MY_LIST = 1;
    private static final int TYPE_COLLECT_LIST = 2;

    /**
     * Each list owns a parallel set of fields: a refresh layout, backing list, adapter, no-network
     * view, empty view, footer and paging counters.
     */
    private SwipeRefreshLayout myRefreshLayout;
    private SwipeRefreshLayout collectRefreshLayout;
    private ArrayList<BookListItem> myBookLists = new ArrayList<>();
    private ArrayList<BookListItem> collectBookLists = new ArrayList<>();
    public static boolean detailChanged;
    private BookListAdapter myAdapter;
    private BookListAdapter collectAdapter;

    private View collectNoNetView;
    private View myNoNetView;
    private View myEmptyView;
    /**
     * One-based offset of the next page to request, sent as "start". Parsing a reply adds
     * myPageSize, a delete subtracts one, and resetting it to 1 makes the next reply replace the
     * list instead of appending.
     */
    private int myStart = 1;
    private int myPageSize = 10;
    /**
     * Total count reported by the server in the last reply; the next page is wanted while myStart
     * is still at or below it.
     */
    private int myTotal = 0;
    /**
     * Armed only when another page remains or the footer is tapped. loadMore clears it before
     * requesting, so the repeated onScroll callbacks at the list end trigger just one request.
     */
    private boolean myLoadingMore = false;
    private ListView myListView;
    private View myLoadMoreProgress;
    private TextView myLoadMoreText;
    private View myFooterView;


    /**
     * Collected-list counterparts of the paging fields above, kept by the same rules.
     */
    private int collectStart = 1;
    private int collectPageSize = 10;
    private int collectTotal = 0;
    private boolean collectLoadingMore = false;

    private ListView collectListView;
    private View collectFooterView;
    private TextView collectLoadMoreText;
    private View collectLoadMoreProgress;
    private View collectEmptyView;
    private PlayTrendsView mPlayTrendsView;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    /**
     * Row index of the last list opened from either page, used by onActivityResult to find which
     * item to patch.
     */
    private int selectedPosition;
    /**
     * Set when the create screen is launched; onResume then reloads both pages from the first
     * item.
     */
    private boolean needReload = false;
    private boolean dataChanged = false;
    private View headerView;
    private TabPagerAdapter pagerAdapter;
    /**
     * In-flight guards: requestBookLists clears the flag when it sends and returns early while it
     * is false, and any response sets it back to true.
     */
    private boolean myCanLoad = true;
    private boolean collectCanLoad = true;
    /**
     * Value reported with the collected-tab entry event; trackTabSelected resets it to 2 after
     * each selection.
     */
    private int pendingTabSource = 2;
    private int currentTab = 1;       // 1=MY(已创建), 2=COLLECT(已收藏)
    private boolean isPageSliding = false; // 滑动标志, 由 onPageScrollStateChanged 设置


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_booklist);
        initViews();
        BEvent.event("myBklist_entry");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These flags belong to the edit and detail screens; they are cleared once read so a later
        // resume does not reload again.
        if (ActivityDetailEdit.dataChanged || BookListDetailFragment.sDataChanged) {
            needReload = true;
            ActivityDetailEdit.dataChanged = false;
            BookListDetailFragment.sDataChanged = false;
        }
        // A list changed, or one was created: both pages load anew from their first item.
        if (needReload) {
            needReload = false;
            // Resetting both offsets to 1 makes parseBookLists clear each list before filling it,
            // instead of appending a duplicate first page.
            myStart = collectStart = 1;
            requestBookLists(TYPE_MY_LIST);
            requestBookLists(TYPE_COLLECT_LIST);
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.my_booklist_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_create);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reload on return so a newly created list shows up in the first page.
                needReload = true;
                Intent intent = new Intent(ActivityMyBookList.this, ActivityBookListCreater.class);
                intent.putExtra("CreateType", 0);
                // Request code 4360 is not handled in onActivityResult; only the reload through
                // needReload reacts to the create screen.
                startActivityForResult(intent, 4360);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "booklist");
                map.put("cli_res_type", "add");
                BEvent.clickEvent(map, true, null);

                return true;
            }
        });

        //添加音频播放入口
        mPlayTrendsView = new PlayTrendsView(this);
        mPlayTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        mPlayTrendsView.setApplyTheme(false);
        mPlayTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        mPlayTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        // The same padding is used on all four sides so the play icon stays centered in its touch
        // area.
        int playIconPadding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        mPlayTrendsView.setPadding(playIconPadding, playIconPadding, playIconPadding, playIconPadding);
        mToolbar.addCustomView(mPlayTrendsView);
        // The view is also handed to PlayEntryUtils, which receives it in addition to the toolbar.
        PlayEntryUtils.addView(mPlayTrendsView);
    }

    @Override
    public void onThemeChanged(boolean resourceClearFlag) {
        super.onThemeChanged(resourceClearFlag);
        // The header background comes from the theme, so it is fetched again whenever the theme
        // changes.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    // =======================================
    //   初始化视图
    // =======================================
    private void initViews() {
        // Builds both pages up front; each page-creation method also sends its first request, so
        // both lists start loading during onCreate.
        tabStrip = (SlidingTabStrip) findViewById(R.id.my_booklist_strip);
        viewPager = (ZYViewPager) findViewById(R.id.my_booklist_view_pager);
        headerView = findViewById(R.id.ll_header);

        // Page order matters: index 0 is the created list and index 1 the collected list, which
        // onRefresh, trackTabSelected and getTabTitle all rely on.
        ArrayList<View> pages = new ArrayList<>();
        pages.add(createMyPage());
        pages.add(createCollectPage());

        pagerAdapter = new TabPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        // The tab strip wraps the pager's page listener, so page events reach this activity
        // through setDelegatePageListener rather than directly from the pager.
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegatePageListener(this);  // 监听页面切换事件
        tabStrip.setDelegateTabClickListener(this);  // 监听Tab点击事件


        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    private View createMyPage() {
        // Both pages inflate the same item layout, so the ids below resolve inside this page's own
        // view tree.
        View view = View.inflate(this, R.layout.my_booklist_item, null);
        myNoNetView = view.findViewById(R.id.booklist_channel_no_net);
        myNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the no-network view retries only when some network is present;
                // otherwise it shows a toast and sends nothing.
                if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                requestBookLists(TYPE_MY_LIST); // 重试
            }
        });

        // The empty view starts hidden and is shown only after a reply reports a total of zero or
        // after the last row is deleted.
        myEmptyView = view.findViewById(R.id.my_booklist_item_no_ll);
        ImageView ivEmpty = (ImageView) view.findViewById(R.id.my_booklist_item_no_iv);
        TextView tvEmpty = (TextView) view.findViewById(R.id.my_booklist_item_no_tv);
        ivEmpty.setImageResource(R.drawable.tip_no_book);
        tvEmpty.setText(getResources().getString(R.string.my_booklist_no_book));

        // 我的书单
        myListView = (ListView) view.findViewById(R.id.my_booklist_listview);
        myRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        myRefreshLayout.setOnRefreshListener(this);
        myRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        // The spinner shows at once because the first request is sent at the end of this method.
        myRefreshLayout.setRefreshing(true);
        APP.setPauseOnScrollListener(myListView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible position reaches the item count, footer included.
                // For example, firstVisibleItem 0 plus 8 visible of 8 total triggers loadMore,
                // which acts only if a page is pending.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore(TYPE_MY_LIST);
                }
            }
        });
        myAdapter = new BookListAdapter(TYPE_MY_LIST);
        //添加footer
        myEmptyView.setVisibility(View.GONE);
        // The footer shows progress while a page loads, an error text that invites a tap after a
        // failure, or "END" once every page is in.
        myFooterView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        myLoadMoreProgress = myFooterView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) myLoadMoreProgress.getBackground()).start();
        myLoadMoreText = (TextView) myFooterView.findViewById(R.id.load_more_text);
        myFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the footer blocks repeated taps until a failure enables it again.
                myFooterView.setEnabled(false);
                myLoadMoreProgress.setVisibility(View.VISIBLE);
                myLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                // Arm the flag first, because loadMore sends a request only while it is set.
                myLoadingMore = true;
                loadMore(TYPE_MY_LIST);
            }
        });
        // Starts disabled so it cannot be tapped before any request has failed.
        myFooterView.setEnabled(false);
        // The footer is added before setAdapter, which older ListView versions require.
        myListView.addFooterView(myFooterView);
        myListView.setAdapter(myAdapter);

        // Sends the first page with myStart at 1; the reply clears myBookLists and fills it.
        requestBookLists(TYPE_MY_LIST); // 初始化网络加载

        return view;
    }

    /**
     * Consumes the armed flag for the given type and sends one request. Type values other than the
     * two list constants do nothing.
     */
    public void loadMore(int type) {
        if (type == TYPE_COLLECT_LIST) {
            // Clearing the flag before requesting keeps extra scroll callbacks from sending
            // duplicate page requests.
            if (collectLoadingMore) {
                collectLoadingMore = false;
                requestBookLists(type);
            }
        } else if (type == TYPE_MY_LIST) {
            if (myLoadingMore) {
                myLoadingMore = false;
                requestBookLists(type);
            }
        }
    }

    /**
     * Mirrors createMyPage for the collected list, with its own empty-state text and a scroll
     * listener set directly on the list view.
     */
    private View createCollectPage() {
        View view = View.inflate(this, R.layout.my_booklist_item, null);
        collectNoNetView = view.findViewById(R.id.booklist_channel_no_net);
        collectNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                requestBookLists(TYPE_COLLECT_LIST); // 重试
            }
        });

        ImageView ivEmpty = (ImageView) view.findViewById(R.id.my_booklist_item_no_iv);
        TextView tvEmpty = (TextView) view.findViewById(R.id.my_booklist_item_no_tv);
        ivEmpty.setImageResource(R.drawable.tip_no_book);
        tvEmpty.setText(getResources().getString(R.string.my_booklist_find));

        //我的收藏
        collectRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        collectRefreshLayout.setOnRefreshListener(this);
        collectRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        collectRefreshLayout.setRefreshing(true);
        collectListView = (ListView) view.findViewById(R.id.my_booklist_listview);
        collectListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same end-of-list check as the created page, feeding loadMore with the collected
                // type.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore(TYPE_COLLECT_LIST);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        collectAdapter = new BookListAdapter(TYPE_COLLECT_LIST);
        // Looked up by the same id as the created page's empty view, but inside this page's own
        // inflated layout.
        collectEmptyView = view.findViewById(R.id.my_booklist_item_no_ll);
        collectEmptyView.setVisibility(View.GONE);
        // footer view
        collectFooterView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        collectLoadMoreProgress = collectFooterView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) collectLoadMoreProgress.getBackground()).start();
        collectLoadMoreText = (TextView) collectFooterView.findViewById(R.id.load_more_text);
        collectFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectFooterView.setEnabled(false);
                collectLoadMoreProgress.setVisibility(View.VISIBLE);
                collectLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                collectLoadingMore = true;
                loadMore(TYPE_COLLECT_LIST);
            }
        });
        // Disabled until a failure enables it, and added before setAdapter as on the other page.
        collectFooterView.setEnabled(false);
        collectListView.addFooterView(collectFooterView);
        collectListView.setAdapter(collectAdapter);

        requestBookLists(TYPE_COLLECT_LIST); // 初始化网络加载

        return view;
    }

    /**
     * Builds the callback first, then checks the in-flight guard for the type; if a request for
     * that type is already pending, the callback is discarded and nothing is sent.
     */
    private void requestBookLists(final int type) {
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(new ResponseCallback() {
            @Override
            public void onResponse(int iEvent_id, Object objMsg) {
                // Any event releases the guard, so a failed request can be retried by tap, scroll
                // or refresh.
                if (type == TYPE_COLLECT_LIST) {
                    collectCanLoad = true;
                } else if (type == TYPE_MY_LIST) {
                    myCanLoad = true;
                }
                // Event 0 is treated as a failure and event 5 as a successful body; other events
                // only release the guard.
                switch (iEvent_id) {
                    case 0:
                        // The failure path stops the spinner, turns the footer into a tap-to-retry
                        // error, and switches views depending on whether anything was loaded
                        // before.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (type == TYPE_COLLECT_LIST) {
                                    collectRefreshLayout.setRefreshing(false);
                                    collectFooterView.setEnabled(true);
                                    collectLoadingMore = false;
                                    collectLoadMoreProgress.setVisibility(View.GONE);
                                    collectLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));

                                    // With nothing loaded, the full-page no-network view replaces
                                    // the list. With earlier rows present, the list stays visible
                                    // and only the footer shows the error.
                                    if (collectBookLists.size() == 0) {
                                        collectNoNetView.setVisibility(View.VISIBLE);
                                        collectRefreshLayout.setVisibility(View.INVISIBLE);
                                    } else {
                                        collectNoNetView.setVisibility(View.INVISIBLE);
                                        collectRefreshLayout.setVisibility(View.VISIBLE);
                                    }
                                    // The empty view is hidden on failure, so a failure is never
                                    // shown as an empty list.
                                    collectEmptyView.setVisibility(View.INVISIBLE);

                                } else if (type == TYPE_MY_LIST) {
                                    myRefreshLayout.setRefreshing(false);
                                    myFooterView.setEnabled(true);
                                    myLoadingMore = false;
                                    myLoadMoreProgress.setVisibility(View.GONE);
                                    myLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));

                                    // 我的书单
                                    if (myBookLists.size() == 0) {
                                        myNoNetView.setVisibility(View.VISIBLE);
                                        myRefreshLayout.setVisibility(View.INVISIBLE);
                                    } else {
                                        myNoNetView.setVisibility(View.INVISIBLE);
                                        myRefreshLayout.setVisibility(View.VISIBLE);
                                    }
                                    myEmptyView.setVisibility(View.INVISIBLE);
                                }

                            }
                        });


                        break;
                    case 5:
                        // A null body returns without parsing, leaving the spinner and footer as
                        // they were, though the guard has already been released.
                        if (objMsg == null) return;
                        String responseStr = (String) objMsg;
                        parseBookLists(responseStr, type);
                        break;
                }
            }
        });

        // The URL stays empty for an unknown type, and the empty check below then skips sending.
        String url = "";
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        if (type == TYPE_COLLECT_LIST) {
            // Returns before the guard is taken or any parameter is used, so a pending request for
            // this type is not doubled.
            if (!collectCanLoad) return;
            url = URL.URL_BOOKLIST_COLLECT_LIST;
            params.put("start", String.valueOf(collectStart));
            params.put("size", String.valueOf(collectPageSize));
            // Taken only after the parameters are built; it is released in the response callback.
            collectCanLoad = false;
        } else if (type == TYPE_MY_LIST) {
            if (!myCanLoad) return;
            url = URL.URL_BOOKLIST_MY_LIST;
            params.put("start", String.valueOf(myStart));
            params.put("size", String.valueOf(myPageSize));
            myCanLoad = false;
        }
        if (!TextUtils.isEmpty(url)) {
            // Parameters are signed before posting, and the URL gets its extra parameters without
            // a signature.
            BaseAccountLogin.signParams(params);
            statisticsHttpRequest.postFormByChannel(URL.appendURLParamNoSign(url), params);
        }
    }

    // =======================================
    //   解析我的书单或收藏列表
    // =======================================
    private void parseBookLists(String response, int type) {
        try {
            // Parses the reply, updates the shared lists, then posts the view update. Any
            // exception, including a missing body or book_lists (which makes the optJSONObject or
            // optJSONArray result null), falls into the catch and shows the footer error.
            JSONObject json = new JSONObject(response);
            JSONObject body = json.optJSONObject("body");
            JSONArray booklists = body.optJSONArray("book_lists");
            if (type == TYPE_COLLECT_LIST) {
                collectTotal = body.optInt("total");
                // A positive total with an empty first page is treated as zero, so the empty view
                // shows instead of a footer that promises more.
                if (collectTotal > 0 && collectStart == 1 && booklists.length() == 0) {
                    collectTotal = 0; // 特殊case前端容错
                }
                // Only a first-page reply replaces the list; later pages append to it.
                if (collectStart == 1) collectBookLists.clear(); // 分页
            } else if (type == TYPE_MY_LIST) {
                myTotal = body.optInt("total");
                if (myStart == 1) myBookLists.clear(); // 分页
            }
            // Items are appended in server order, so list position matches the row position that
            // the adapter and the click handlers use.
            for (int i = 0; i < booklists.length(); i++) {
                JSONObject itemJson = booklists.optJSONObject(i);
                BookListItem item = new BookListItem();
                // Missing numeric fields become 0 and missing strings become empty through optInt
                // and optString, so a sparse item still produces a row.
                item.count = itemJson.optInt("count");
                item.updateTime = itemJson.optString("update_time");
                item.description = itemJson.optString("description");
                item.createBy = itemJson.optString("create_by");
                item.favNum = itemJson.optInt("fav_num");

                item.name = itemJson.optString("name");
                item.id = itemJson.optString("id");
                item.likeCount = itemJson.optInt("like");
                item.commentNum = itemJson.optInt("comment_num");
                item.cover = itemJson.optString("cover");
                item.type = itemJson.optString("type");
                item.createTime = itemJson.optString("create_time");
                item.favoriteTime = itemJson.optString("favorite_time");
                item.isPublic = itemJson.optString("is_public");

                // The backing list is changed here, but the adapter keeps its own copy until
                // updateItems runs in the posted runnable.
                if (type == TYPE_COLLECT_LIST) {
                    collectBookLists.add(item);
                } else if (type == TYPE_MY_LIST) {
                    myBookLists.add(item);
                }
            }

            // ui load
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Collected-list branch: advances the offset, picks the empty view and footer
                    // state, then pushes the list to the adapter.
                    if (type == TYPE_COLLECT_LIST) {
                        collectRefreshLayout.setRefreshing(false);
                        // Advance to the next page. For example, with a page size of 10 and a
                        // total of 25, start moves 1 to 11 to 21 to 31, and only at 31 does the
                        // check below stop paging.
                        collectStart += collectPageSize; // 下一页获取
                        // Uses the total after the empty-first-page correction above.
                        if (collectTotal <= 0) {
                            collectEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            collectEmptyView.setVisibility(View.GONE);
                        }

                        // More pages remain, so the flag is armed and the next end-of-list scroll
                        // loads them automatically.
                        if (collectStart <= collectTotal) {
                            collectLoadingMore = true;
                            collectLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                            collectLoadMoreProgress.setVisibility(View.VISIBLE);
                        } else {
                            collectLoadingMore = false;
                            collectLoadMoreText.setText("END");
                            collectLoadMoreProgress.setVisibility(View.GONE);
                            // With every page loaded, a footer tap has nothing to do, so its
                            // listener is removed.
                            collectFooterView.setOnClickListener(null);
                            // If everything fit in one page, the footer is removed entirely
                            // instead of showing "END". For example, a total of 7 with size 10
                            // removes it, while a total of 25 keeps "END" under the rows.
                            if (collectTotal <= collectPageSize) {
                                collectListView.removeFooterView(collectFooterView);
                            }
                        }

                        collectNoNetView.setVisibility(View.INVISIBLE);
                        collectRefreshLayout.setVisibility(View.VISIBLE);
                        if (collectAdapter != null) {
                            collectAdapter.updateItems(collectBookLists);
                        }

                    } else if (type == TYPE_MY_LIST) {
                        myRefreshLayout.setRefreshing(false);
                        // Same paging rule as the collected list: a total of 10 with size 10 gives
                        // start 11, which is past 10, so paging ends after one page.
                        myStart += myPageSize; // 下一页获取
                        if (myTotal <= 0) {
                            myEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            myEmptyView.setVisibility(View.GONE);
                        }

                        myNoNetView.setVisibility(View.INVISIBLE);
                        myRefreshLayout.setVisibility(View.VISIBLE);

                        // Arming the flag here lets the next end-of-list scroll fetch the
                        // following page without a tap.
                        if (myStart <= myTotal) {
                            myLoadingMore = true;
                            myLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                            myLoadMoreProgress.setVisibility(View.VISIBLE);
                        } else {
                            myLoadingMore = false;
                            myLoadMoreText.setText("END");
                            myLoadMoreProgress.setVisibility(View.GONE);
                            myFooterView.setOnClickListener(null);
                            // The footer is removed only when the whole list fit in a single page.
                            if (myTotal <= myPageSize) {
                                myListView.removeFooterView(myFooterView);
                            }
                        }

                        if (myAdapter != null) {
                            myAdapter.updateItems(myBookLists);
                            // After a first-page reply (myStart went 1 to 11 with size 10), the
                            // list scrolls back to the top, for example after a refresh.
                            if (myStart - myPageSize == 1) {
                                myListView.setSelection(0);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // ui load
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Parse failure leaves the lists and offsets unchanged and enables the footer,
                    // so a tap retries the same page.
                    if (type == TYPE_COLLECT_LIST) {
                        collectFooterView.setEnabled(true);
                        collectLoadingMore = false;
                        collectLoadMoreProgress.setVisibility(View.GONE);
                        collectLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                    } else if (type == TYPE_MY_LIST) {
                        myFooterView.setEnabled(true);
                        myLoadingMore = false;
                        myLoadMoreProgress.setVisibility(View.GONE);
                        myLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                    }
                }
            });
            // The error is logged after the view update is queued.
            LOG.e(e);
        }
    }

    // =======================================
    //   下拉刷新
    // =======================================
    @Override
    public void onRefresh() {
        // Refreshes only the page on screen; index 0 is the created list. Resetting its offset
        // makes the reply replace that list.
        if (viewPager.getCurrentItem() == 0) {
            myStart = 1;
            myRefreshLayout.setRefreshing(true);
            requestBookLists(TYPE_MY_LIST);
        } else {
            collectStart = 1;
            collectRefreshLayout.setRefreshing(true);
            requestBookLists(TYPE_COLLECT_LIST);
        }
    }

    // =======================================
    //   ListView Adapter
    // =======================================
    private class BookListAdapter extends BaseAdapter {
        /**
         * Holds a copy of the activity's list, so rows change only when updateItems or the delete
         * handler touches it.
         */
        private ArrayList<BookListItem> items = new ArrayList<>();
        private int listType;

        public BookListAdapter(int type) {
            listType = type;
        }

        /**
         * A null argument is ignored and keeps the current rows.
         */
        public void updateItems(ArrayList<BookListItem> datas) {
            if (datas != null) {
                // ArrayList.clone is shallow, so the copy shares BookListItem objects with the
                // activity's list, and field edits from onActivityResult show up in the copy.
                items = (ArrayList<BookListItem>) datas.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across deletes or reloads.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Binds one row, creating the holder and a cover drawable only for a new view and
            // reusing both when the view is recycled.
            final BookListItem item = items.get(position);
            BookListViewHolder holder;
            View view;
            // Each new row gets one DrawableCover with a default bitmap; later binds update that
            // drawable instead of replacing it.
            if (convertView == null) {
                holder = new BookListViewHolder();
                view = View.inflate(ActivityMyBookList.this, R.layout.booklist_my_item, null);
                holder.typeIcon = (ImageView) view.findViewById(R.id.booklist_qiu_icon);
                holder.nameView = (TextView) view.findViewById(R.id.booklist_name);
                holder.draftView = (TextView) view.findViewById(R.id.booklist_draft);
                holder.countView = (TextView) view.findViewById(R.id.booklist_count);
                holder.timeView = (TextView) view.findViewById(R.id.booklist_time);
                holder.collectCountView = (TextView) view.findViewById(R.id.booklist_sc_count);
                holder.likeCountView = (TextView) view.findViewById(R.id.booklist_zan_count);
                holder.commentCountView = (TextView) view.findViewById(R.id.booklist_msg_count);
                holder.coverView = (ImageView) view.findViewById(R.id.booklist_pic);

                // 默认封面并设置到ImageView
                Bitmap defaultCover = VolleyLoader.getInstance().get(ActivityMyBookList.this, R.drawable.notification_cover);
                // The cover drawable is set once per new row, so the instanceof check below finds
                // it on every later bind.
                DrawableCover drawable = new DrawableCover(ActivityMyBookList.this, null, defaultCover, null, -1);
                holder.coverView.setImageDrawable(drawable);
                view.setTag(holder);
            } else {
                view = convertView;
                // The holder stored in the tag lets a recycled view skip its findViewById lookups.
                holder = (BookListViewHolder) convertView.getTag();
            }

            holder.item = item;
            // The type icon shows only for items whose type string is "2".
            if ("2".equals(item.type)) {
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }

            // cover
            holder.coverPath = FileDownloadConfig.getDownloadFullIconPath(item.cover);
            // A usable cached bitmap is drawn at once; otherwise the default animation is reset
            // and the image is fetched.
            Bitmap cover = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
            Drawable d = holder.coverView.getDrawable();
            // Only a DrawableCover can take a new cover, so any other drawable leaves the row
            // without a cover update.
            if (d != null && d instanceof DrawableCover) {
                final DrawableCover drawth = (DrawableCover) d;
                // An invalid or missing cached bitmap leads to a network load keyed by the cover
                // path.
                if (BitmapUtil2.isInvalid(cover)) {
                    drawth.resetAnim(holder.coverView);
                    // The holder is captured so the callback can check whether this view still
                    // shows the same cover once the load finishes.
                    final BookListViewHolder boundHolder = holder;
                    VolleyLoader.getInstance().get(item.cover, holder.coverPath, new ImageListener() {

                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // If the view was recycled for another item, its coverPath has
                            // changed, and the late error is ignored instead of resetting the
                            // wrong row.
                            if (error != null && error.mCacheKey.equals(boundHolder.coverPath)) {
                                Bitmap defaultCover = VolleyLoader.getInstance().get(ActivityMyBookList.this, R.drawable.book_cover_default);
                                drawth.resetDefaultBitmap(defaultCover);
                                drawth.invalidateSelf();
                            }
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // Invalid bitmaps are skipped, leaving the placeholder in place.
                            if (BitmapUtil2.isInvalid(response.mBitmap))
                                return;
                            // The key check drops images that arrive after the row was rebound to
                            // another item.
                            if (response.mCacheKey.equals(boundHolder.coverPath)) {
                                drawth.setCoverAnim(response.mBitmap, boundHolder.coverView);
                                drawth.invalidateSelf();
                            }
                        }
                    });
                } else {
                    // Cached path: the cover is set directly without the loading animation.
                    drawth.setCover(cover);
                    drawth.invalidateSelf();
                }
            }

            // The time label depends on the list type: collect time on the collected page, create
            // time on the created page.
            if (listType == TYPE_COLLECT_LIST) {
                holder.timeView.setText("收藏于：" + item.favoriteTime);
            } else if (listType == TYPE_MY_LIST) {
                holder.timeView.setText("编辑于：" + item.createTime);
            }
            holder.nameView.setText(item.name);
            holder.countView.setText(item.count + "本");
            holder.collectCountView.setText(String.valueOf(item.favNum));
            holder.likeCountView.setText(String.valueOf(item.likeCount));
            holder.commentCountView.setText(String.valueOf(item.commentNum));

            // 长按删除
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Reads the item from the view's tag at press time, so a recycled view acts on
                    // the item it currently shows.
                    final BookListViewHolder tag = (BookListViewHolder) view.getTag();
                    if (listType == TYPE_COLLECT_LIST) {
                        BEvent.event("bklist_bkDel");
                    }
                    // Passes the bound position for tracking; the row to remove is matched later
                    // by item identity, not by position.
                    confirmRemove(listType, tag.item.id, tag.item.name, position, new DeleteCallback() {
                        @Override
                        public void onDeleteSuccess() {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes the item from both the adapter copy and the activity
                                    // list; both hold the same object reference, so remove by
                                    // identity works.
                                    items.remove(tag.item);
                                    if (listType == TYPE_COLLECT_LIST) {
                                        // One item fewer on the server shifts later items back by
                                        // one, so the next page starts one position earlier. For
                                        // example, start 11 becomes 10 after one delete.
                                        collectStart -= 1;
                                        collectBookLists.remove(tag.item);
                                    } else if (listType == TYPE_MY_LIST) {
                                        myStart -= 1;
                                        myBookLists.remove(tag.item);
                                    }
                                    APP.showToast(listType == TYPE_MY_LIST ? APP.getString(R.string.booklist_delete_success) : APP.getString(R.string.booklist_collect_cancel_success));
                                    // When the last visible row is deleted, the page's empty view
                                    // is shown.
                                    if (items.size() <= 0) {
                                        if (listType == TYPE_COLLECT_LIST && collectEmptyView != null) {
                                            collectEmptyView.setVisibility(View.VISIBLE);
                                        } else if (listType == TYPE_MY_LIST && myEmptyView != null) {
                                            myEmptyView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onDeleteFailure() {
                            APP.showToast(APP.getString(R.string.booklist_delete_error));
                        }
                    });
                    // BD 书单Tab 长按
                    trackBookListClick("bl", item.id, item.name, position, "press");
                    return true;
                }
            });

            // 点击进入书单详情
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collected lists that are private or have no books show a toast and do not
                    // open; created lists always try to open.
                    BookListViewHolder tag = (BookListViewHolder) view.getTag();
                    // 收藏的私密书单提示并不允许进入，或者点击空列表也给出提示
                    if (listType == TYPE_COLLECT_LIST) {
                        // Only the string "private" blocks opening; any other value, including an
                        // empty one, lets the tap through.
                        if ("private".equals(tag.item.isPublic)) {
                            APP.showToast(R.string.booklist_private_toast);
                            return;
                        }
                        if (tag.item.count == 0) {
                            APP.showToast(R.string.booklist_delete_all_toast);
                            return;
                        }
                    }

                    // Opening the detail screen is wrapped so a failure to start it does not crash
                    // the list; the click is tracked either way.
                    try {
                        // Saved before launching so onActivityResult can patch the counters of
                        // this row.
                        selectedPosition = position;
                        BookListNavigator.startOnlineForResult(ActivityMyBookList.this, tag.item.id);
                    } catch (Exception e) {
                    }

                    // BD 书单Tab 点击   // click进入
                    trackBookListClick("bl", item.id, item.name, position, "click");
                }
            });

            return view;
        }
    }

    /**
     * Cached child views of one row, plus the item and cover path it is bound to, which the click
     * and image callbacks read to act on the current binding.
     */
    private static class BookListViewHolder {
        private BookListItem item;
        private View container;
        private ImageView typeIcon;
        private TextView nameView;
        private TextView draftView;
        private TextView countView;
        private TextView timeView;
        private TextView collectCountView;
        private TextView likeCountView;
        private TextView commentCountView;
        private ImageView coverView;      //封面
        private String coverPath;
    }

    /**
     * Shows a confirm dialog whose title and text depend on the list type, and sends the delete
     * only after confirmation.
     */
    private void confirmRemove(final int type, final String bookListId, final String name, final int position, final DeleteCallback callback) {
        String title = APP.getString(type == TYPE_MY_LIST ? R.string.remove_book_list : R.string.booklist_collect_cancel);
        String content = APP.getString(type == TYPE_MY_LIST ? R.string.booklist_channel_delete_toast : R.string.booklist_channel_collect_cancel_toast);

        APP.showDialog(title, content, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                // A which value of 1 closes the dialog without sending anything or logging the
                // selection event.
                switch (which) {
                    case 1:
                        return;
                }
                // Only a which value of 11 deletes; every other value apart from 1 logs the
                // selection event with 0 and sends nothing.
                boolean doDelete = (which == 11);
                BEvent.event("ps_clouds_bk_select", doDelete ? 1 : 0);
                if (doDelete) {
                    // The delete result comes back through the callback, which changes the lists
                    // only on success.
                    requestDelete(type, bookListId, callback);

                    // BD 书单Tab 确认删除
                    trackBookListClick("delete", bookListId, name, position, "");
                }
            }
        }, null);
    }

    private void requestDelete(final int type, final String bookListId, final DeleteCallback callback) {
        // Without a network the request is not sent and neither callback runs, so the row stays.
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // Event 0 counts as failure; event 5 succeeds only if its msg field equals "OK" in any
        // letter case.
        StatisticsHttpRequest statisticsHttpRequest = new StatisticsHttpRequest(new ResponseCallback() {
            @Override
            public void onResponse(int iEvent_id, Object objMsg) {
                switch (iEvent_id) {
                    case 0:
                        // The progress dialog is hidden before the callback, on both failure and
                        // success.
                        APP.hideProgressDialog();
                        callback.onDeleteFailure();
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        if (objMsg == null) return;
                        String responseStr = (String) objMsg;
                        try {
                            JSONObject object = new JSONObject(responseStr);
                            String msg = object.optString("msg");
                            // Any other msg, an empty one included, counts as failure. A body that
                            // is not JSON is caught silently, and neither callback runs.
                            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("OK")) {
                                callback.onDeleteSuccess();
                            } else {
                                callback.onDeleteFailure();
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        });

        // The progress text matches the list type: deleting a created list or cancelling a
        // collection.
        String message = APP.getString(type == TYPE_MY_LIST ? R.string.booklist_delete_ing : R.string.booklist_collect_cancel_ing);
        APP.showProgressDialog(message, new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object obj) {
            }
        }, null);

        String url = "";
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        // The server is told the list id only; the list type is carried by the choice of URL
        // below.
        params.put("booklist_id", bookListId);

        // Unknown types leave the URL empty, so no request is sent but the progress dialog has
        // already been shown.
        if (type == TYPE_COLLECT_LIST) {
            url = URL.URL_BOOKLIST_DELETE_COLLECT;
        } else if (type == TYPE_MY_LIST) {
            url = URL.URL_BOOKLIST_DELETE_MY;
        }

        if (!TextUtils.isEmpty(url)) {
            BaseAccountLogin.signParams(params);
            statisticsHttpRequest.postFormByChannel(URL.appendURLParamNoSign(url), params);
        }
    }

    /**
     * Reports the outcome of requestDelete; success changes the shown lists on the handler, while
     * failure only shows a toast.
     */
    interface DeleteCallback {
        void onDeleteSuccess();

        void onDeleteFailure();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation mirrors the push-left transition used when opening the create screen.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 收藏和取消收藏 书单详情页面的回调事件 刷新当前页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 4353 is handled; other codes reach only the base class.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4353) {
            // Without returned data there are no counts to apply.
            if (data == null) return;
            // A value of -1, the default when an extra is absent, leaves that counter unchanged.
            int collect = data.getIntExtra("collect", -1);
            int doLike = data.getIntExtra("doLike", -1);

            // The tab that is current now picks the list, on the assumption that it is the same
            // tab the row was opened from.
            if (currentTab == TYPE_COLLECT_LIST) {
                // The size check keeps a stale selectedPosition from indexing past the end after a
                // reload shrank the list.
                if (collectBookLists != null && collectBookLists.size() > selectedPosition) {
                    BookListItem item = collectBookLists.get(selectedPosition);
                    if (item != null && collectAdapter != null) {
                        if (collect != -1) {
                            // The favourite count is written only when it differs, and dataChanged
                            // is set only then.
                            if (item.favNum != collect) {
                                item.favNum = collect;
                                dataChanged = true;
                            }
                        }
                        if (doLike != -1) {
                            item.likeCount = doLike;
                        }
                        collectAdapter.updateItems(collectBookLists);
                    }
                }
            }
            // Same patch applied to the created list when that tab is current.
            if (currentTab == TYPE_MY_LIST) {
                if (myBookLists != null && myBookLists.size() > selectedPosition) {
                    BookListItem item = myBookLists.get(selectedPosition);
                    if (item != null && myAdapter != null) {
                        if (collect != -1) {
                            if (item.favNum != collect) {
                                item.favNum = collect;
                                dataChanged = true;
                            }
                        }
                        if (doLike != -1) {
                            item.likeCount = doLike;
                        }
                        myAdapter.updateItems(myBookLists);
                    }
                }
            }
        }
    }

    // ==============================================================
    // ViewPager页面切换 (SlidingTabStrip Delegate)
    // ==============================================================

    @Override
    public void onPageSelected(int position) {
        // BI埋点: 页面切换
        trackTabSelected(position);
        // The tab event is wrapped so a tracking failure cannot break page switching.
        try {
            EventMapData tabEvent = new EventMapData();
            tabEvent.page_type = "booklist";
            tabEvent.cli_res_type = "tab";
            tabEvent.cli_res_name = getTabTitle(position);
            ArrayMap<String, String> tabExt = new ArrayMap<>();
            // A selection that comes while a drag is in progress is tagged "slide"; one from a tab
            // tap or code is tagged "click".
            tabExt.put("type", isPageSliding ? "slide" : "click");
            tabEvent.ext = tabExt;
            Util.clickEvent(tabEvent);
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging sets the sliding flag and idle clears it; settling leaves it as is, so a drag
        // that ends in settling is still reported as a slide.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                isPageSliding = false;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                isPageSliding = true;
                break;
            default:
                break;
        }
    }

    /**
     * Tab clicks need no extra handling here; the page change that follows is reported through
     * onPageSelected.
     */
    @Override
    public void onTabClick(int position) {
    }

    // ==============================================================
    // BI 数据上报
    // ==============================================================

    public void trackTabSelected(int tabPosition) {
        // Maps the zero-based pager index to the one-based list type, so currentTab equals
        // TYPE_MY_LIST or TYPE_COLLECT_LIST.
        int newTab = tabPosition == 0 ? TYPE_MY_LIST : TYPE_COLLECT_LIST;
        currentTab = newTab;
        // The entry event is sent only when the collected tab (index 1) is selected.
        if (tabPosition == 1) {
            ArrayMap<String, String> tgParams = new ArrayMap<>();
            tgParams.put("tg", String.valueOf(pendingTabSource));
            BEvent.event("enterMybklist", tgParams);
        }
        // Reset after each selection, so the value reported at the collected tab's entry is 2
        // unless it is changed before the next selection.
        pendingTabSource = 2;
    }

    /**
     * 书单点击事件
     * page_type: "booklist"
     */
    private void trackBookListClick(String clickType, String bookListId, String bookListName, int position, String eventType) {
        // Sends one click record for a list row, a long-press or a confirmed delete, tagged with
        // the current tab's title.
        EventMapData data = new EventMapData();
        data.page_type = "booklist";
        data.cli_res_type = clickType;
        data.cli_res_id = bookListId;
        data.cli_res_name = bookListName;
        data.cli_res_pos = String.valueOf(position);
        data.block_type = "tab";
        // For example, currentTab 2 gives index 1 and the collected tab's title.
        data.block_name = getTabTitle(currentTab - 1); // currentTab 1-based, adapter 0-based

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", eventType);
        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * 根据 index 获取 Tab 标题
     */
    public String getTabTitle(int index) {
        // Indexes other than 0 and 1 return an empty title.
        switch (index) {
            case 0: return "已创建";
            case 1: return "已收藏";
            default: return "";
        }
    }

    /**
     * ViewPager 适配器 (Tab切换)
     */
    class TabPagerAdapter extends PagerAdapter {
        /**
         * The pages are built once in initViews and reused, so instantiateItem attaches an
         * existing view instead of inflating one.
         */
        private List<View> pages;

        public TabPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        /**
         * Replacing the list takes effect only after notifyDataSetChanged on this adapter.
         */
        public void setPages(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page view is its own key object, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the page is kept in the list for reuse.
            container.removeView(pages.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ActivityMyBookList.this.getTabTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view is returned as the key, which isViewFromObject then matches by
            // identity.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-attach every page
            // instead of keeping current positions.
            return POSITION_NONE;
        }
    }
}
