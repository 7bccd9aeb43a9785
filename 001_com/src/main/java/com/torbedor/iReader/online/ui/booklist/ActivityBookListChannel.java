/*
 * Shows an online channel of user book lists, grouped under class titles, with a tag panel that
 * can be toggled open. onCreate runs initViews and then loadChannel, whose response parseChannel
 * turns into the shared items list that BookListAdapter copies and draws. The last class in that
 * response sets lastClassId and start, and loadMore then pages through that class from the scroll
 * listener or the footer, with canLoadMore acting as a one-request-at-a-time gate. loadTags fills
 * tagGroups, which addTagViews renders as grids. Network callbacks parse the response and then
 * post every view change through getHandler().
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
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
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.LimitGridView;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.StatisticsHttpRequest;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.relation.PlayEntryUtils;

public class ActivityBookListChannel extends ActivityBase {
    /**
     * Five placeholder drawables shown behind each cover while its image loads; getIconBackground
     * picks one by list position.
     */
    public static final Integer[] ICON_BACKGROUNDS = {R.drawable.booklist_channel_item_icon_bg1, R.drawable.booklist_channel_item_icon_bg2,
            R.drawable.booklist_channel_item_icon_bg3, R.drawable.booklist_channel_item_icon_bg4,
            R.drawable.booklist_channel_item_icon_bg5};
    /**
     * Cover decode size in pixels, 90x120 dp converted at class load; the cache lookup and the
     * image request in getView both pass these same sizes.
     */
    public static final int COVER_WIDTH = Util.dipToPixel(APP.getAppContext(), 90);
    public static final int COVER_HEIGHT = Util.dipToPixel(APP.getAppContext(), 120);

    /**
     * Cycles the placeholders by position modulo 5, so position 7 gets index 2 (bg3). The 5 is
     * written here as well as being the array length, so adding a drawable means changing both.
     */
    public static int getIconBackground(int position) {
        return ICON_BACKGROUNDS[position % 5];
    }

    /**
     * Intent extra keys read by ActivityBookListChannelMore: the class id goes with
     * BOOKLIST_TYPE_CLASS and the tag string goes with BOOKLIST_TYPE_TAG.
     */
    public static final String KEY_CLASS_ID = "booklist_class_id";
    public static final String KEY_TAG_STR = "booklist_tag_str";
    public static final int BOOKLIST_TYPE_CLASS = 1;
    public static final int BOOKLIST_TYPE_TAG = 2;
    public static final String KEY_BOOKLIST_TYPE = "booklist_type";
    /**
     * KEY_ENTRY_TYPE is read in onCreate; ENTRY_TYPE_TAGS makes the screen open the tag panel
     * shortly after start.
     */
    public static final int ENTRY_TYPE_DEFAULT = 1;
    public static final int ENTRY_TYPE_TAGS = 2;
    public static final String KEY_ENTRY_TYPE = "entry_type";
    private BookListChannelLayout channelLayout;
    private View channelNoNetView;
    private View tagsNoNetView;
    private ListView listView;
    private BookListAdapter adapter;
    private LinearLayout tagsLayout;
    private View footerView;
    private TextView footerText;
    private View footerProgress;
    /**
     * Both come from the last class in the channel response. lastClassId is the class_id that
     * loadMore pages through, and lastHasMore decides whether paging is switched on after
     * parseChannel.
     */
    private String lastHasMore;
    private String lastClassId;
    /**
     * Gate for loadMore. It is cleared as soon as a request starts, so repeated onScroll calls
     * send nothing more. It is set again after parseChannel when lastHasMore is not "yes", after a
     * page if rows remain, or when the footer is tapped.
     */
    private boolean canLoadMore = false;
    /**
     * Insertion-ordered so the tag groups render in the order the server sent them.
     */
    private LinkedHashMap<String, ArrayList<String>> tagGroups = new LinkedHashMap<>();
    /**
     * 1-based index of the next book list to request. parseChannel seeds it as the last class's
     * size + 1, parseMore advances it by pageSize, and it is compared with total, which the latest
     * page response sets.
     */
    private int start = 1;
    private int pageSize = 10;
    private int total;
    /**
     * Row tapped last; onActivityResult updates the item at this index.
     */
    private int clickedPosition;

    /**
     * Master list appended to by both parsers; itemIds holds the ids of the last class's items and
     * of paged items, so a page repeating them adds nothing.
     */
    private ArrayList<BookListItem> items = new ArrayList<>();
    private HashSet<String> itemIds = new HashSet<>();
    private View tagsLoadingView;
    private View tagsLoadingIcon;
    private PlayTrendsView playTrendsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loadChannel, because loadChannel changes the visibility of
        // channelNoNetView and listView.
        setContentView(R.layout.booklist_channel);
        BaseAccountLogin.checkLoginState();
        initViews();
        loadChannel();
        int entryType = getIntent().getIntExtra(KEY_ENTRY_TYPE, ENTRY_TYPE_DEFAULT);
        if (entryType == ENTRY_TYPE_TAGS) {
            // The toggle is posted 300 ms later rather than run directly, so it starts after
            // onCreate has returned.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelLayout.toggleAnimated();
                }
            }, 300);
        }
    }

    /**
     * Builds one row per tag group: a group name plus a LimitGridView with 4 items per line and at
     * most tags.size()/4 + 1 rows, so 9 tags allow 3 rows and 8 tags also allow 3. Rows are
     * appended to tagsLayout; nothing here removes earlier rows.
     */
    private void addTagViews() {
        for (Map.Entry<String, ArrayList<String>> entry : tagGroups.entrySet()) {
            String key = entry.getKey();
            final ArrayList<String> tags = entry.getValue();
            View view = View.inflate(this, R.layout.booklist_channel_tag_item, null);
            ((TextView) view.findViewById(R.id.booklist_tags_name)).setText(key);
            LimitGridView tagGrid = (LimitGridView) view.findViewById(R.id.booklist_tags_limit);
            tagGrid.setGridViewMode(1);
            tagGrid.setFixedLineCount(4);
            tagGrid.setMaxRowCount((tags.size() / 4) + 1);
            tagGrid.setMinSpacingX(Util.dipToPixel(this, 7.5f));
            tagGrid.setMinSpacingY(Util.dipToPixel(this, 7.5f));
            // Tapping a tag opens the More screen in tag mode with that tag's text, plays the
            // slide-in animation and logs a tagClick event carrying the tag.
            tagGrid.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                    intent.putExtra(KEY_TAG_STR, tags.get(position));
                    intent.putExtra(KEY_BOOKLIST_TYPE, BOOKLIST_TYPE_TAG);
                    startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("tag", tags.get(position));
                    BEvent.event("tagClick", arrayMap);
                }
            });
            tagGrid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return tags.size();
                }

                @Override
                public Object getItem(int position) {
                    return tags.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View itemView = LayoutInflater.from(ActivityBookListChannel.this)
                            .inflate(R.layout.booklist_channel_general_text_view, parent, false);
                    TextView textView = (TextView) itemView.findViewById(R.id.search_general__text_view_text);
                    RoundRectDrawable normalDrawable = new RoundRectDrawable(Color.rgb(0xF8, 0xF8, 0xF8));
                    normalDrawable.setFrameColor(Color.rgb(0xEE, 0xEE, 0xEE));
                    normalDrawable.setHasFrame(true);
                    RoundRectDrawable pressedDrawable = new RoundRectDrawable(Color.rgb(0xF0, 0xF0, 0xF0));
                    pressedDrawable.setFrameColor(Color.rgb(0xE6, 0xE6, 0xE6));
                    pressedDrawable.setHasFrame(true);
                    textView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normalDrawable, pressedDrawable));
                    textView.setText(tags.get(position));
                    return itemView;
                }
            });
            tagGrid.getAdapter().notifyDataSetChanged();
            tagsLayout.addView(view);
        }
    }

    @Override
    public void assembleToolbar() {
        // Sets the title and menu, wires the search and my-book-list items, and adds the
        // play-status view to the toolbar.
        mToolbar.setTitle(R.string.booklist_channel_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_channel);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every menu click returns true, including unmatched ids, so the toolbar treats
                // all items as handled.
                switch (item.getItemId()) {
                    case R.id.menu_booklist_channel_search:
                        // Logs the search event, then starts the search plugin with action
                        // "searchResult" and a data string of type bkList. A failed launch is only
                        // logged, so the toolbar keeps working.
                        try {
                            ArrayMap<String, String> arrayMap = new ArrayMap<>();
                            arrayMap.put("pos", "bkchannel");
                            BEvent.event("search", arrayMap);
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "searchResult");
                            bundle.putString("data", "{'type':'" + "bkList" + "'}");
                            PluginFactory.launchSearchPlugin(ActivityBookListChannel.this, bundle, 0);
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                        break;
                    case R.id.menu_booklist_channel_my_bklist:
                        Intent intent = new Intent(ActivityBookListChannel.this, ActivityMyBookList.class);
                        startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Play indicator sized from dimension resources, with a fixed animation color and a tint
        // from the current theme's title color, then added to the toolbar and registered with
        // PlayEntryUtils.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long)
                , getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad)
                , getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);
    }

    private void initViews() {
        tagsLoadingView = findViewById(R.id.booklist_search_loadding);
        tagsLoadingIcon = findViewById(R.id.booklist_search_loadding_iv);
        channelNoNetView = findViewById(R.id.booklist_channel_no_net);
        // Both retry views check the network first. With no connection they show a toast and stay
        // up; otherwise they rerun the matching load.
        channelNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                loadChannel();
            }
        });
        tagsNoNetView = findViewById(R.id.booklist_search_no_net);
        tagsNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                loadTags();
            }
        });
        // The search bar opens the book list search screen with no transition animation and logs
        // bklistSearch.
        findViewById(R.id.booklist_channel_search_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelSearch.class);
                startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                BEvent.event("bklistSearch");
            }
        });
        channelLayout = (BookListChannelLayout) findViewById(R.id.channel_layout);
        tagsLayout = (LinearLayout) findViewById(R.id.booklist_channel_search_tags_ll);
        listView = (ListView) findViewById(R.id.booklist_channel_listview);
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        footerProgress = footerView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) footerProgress.getBackground()).start();
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);
        // Tapping the footer forces a retry: it disables itself, shows the in-progress text,
        // reopens the gate and calls loadMore. It starts disabled and becomes tappable again only
        // when a page request fails.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                footerView.setEnabled(false);
                footerProgress.setVisibility(View.VISIBLE);
                footerText.setText(getResources().getString(R.string.dealing_tip));
                canLoadMore = true;
                loadMore();
            }
        });
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        // Fires loadMore whenever the last row, the footer included, is visible. For example,
        // firstVisibleItem 5 and visibleItemCount 6 reach totalItemCount 11. Because loadMore
        // returns at once while canLoadMore is false, this frequent callback sends at most one
        // request at a time.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount)
                    loadMore();
            }
        });
    }

    /**
     * Requests the next page of the class in lastClassId, starting at start with pageSize rows.
     * The gate is cleared before the request so concurrent triggers are ignored until parseMore or
     * a footer tap reopens it.
     */
    public void loadMore() {
        if (canLoadMore) {
            canLoadMore = false;
            StatisticsHttpRequest httpRequest = new StatisticsHttpRequest(new ResponseCallback() {
                // 0：请求失败；5：收到响应
                public void onResult(int state, Object obj) {
                    switch (state) {
                        case 0: {
                            // On failure the footer becomes tappable with the error text, and the
                            // gate stays closed so scrolling does not retry on its own.
                            getHandler().post(new Runnable() {
                                public void run() {
                                    footerView.setEnabled(true);
                                    canLoadMore = false;
                                    footerProgress.setVisibility(View.GONE);
                                    footerText.setText(getResources().getString(R.string.cloud_note_error));
                                }
                            });
                        }
                        break;

                        case 5: {
                            // A null body is ignored, and canLoadMore stays false, so paging
                            // stops.
                            if (obj == null) {
                                return;
                            }
                            parseMore((String) obj);
                        }
                        break;
                    }
                }
            });
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            // Parameters are the user name, class id, start and size. They are signed with
            // BaseAccountLogin.signParams before sending, and the URL gets its own parameters
            // appended without a signature.
            arrayMap.put("user_name", Account.getInstance().getUserName());
            arrayMap.put("class_id", lastClassId);
            arrayMap.put("start", String.valueOf(start));
            arrayMap.put("size", String.valueOf(pageSize));
            BaseAccountLogin.signParams(arrayMap);
            url = URL.appendURLParamNoSign(url);
            httpRequest.postFormByChannel(url, arrayMap);
        }
    }

    /**
     * 加载更多后台返回解析
     *
     * @param json 服务器返回原始字符串
     */
    private void parseMore(String json) {
        // Reads body.booklist_info.total and its book_lists array and builds one BookListItem per
        // entry. Tags are joined with "、"; for tags A and B the loop appends "A、B、" and the
        // trailing character is then cut. Any exception, such as a missing body, is only logged
        // and leaves canLoadMore false.
        try {
            JSONObject jSONObject = new JSONObject(json).optJSONObject("body");
            jSONObject = jSONObject.optJSONObject("booklist_info");
            total = jSONObject.optInt("total");
            JSONArray bookLists = jSONObject.optJSONArray("book_lists");
            for (int i = 0; i < bookLists.length(); i++) {
                jSONObject = bookLists.optJSONObject(i);
                BookListItem bookListItem = new BookListItem();
                bookListItem.description = jSONObject.optString("description");
                bookListItem.commentNum = jSONObject.optInt("comment_num");
                bookListItem.createTime = jSONObject.optString("create_time");
                bookListItem.userNick = jSONObject.optString("user_nick");
                bookListItem.id = jSONObject.optString("id");
                bookListItem.name = jSONObject.optString("name");
                bookListItem.count = jSONObject.optInt("count");
                bookListItem.likeCount = jSONObject.optInt("like");
                bookListItem.cover = jSONObject.optString("cover");
                bookListItem.userLevel = jSONObject.optInt("user_level");
                bookListItem.type = jSONObject.optString("type");
                bookListItem.favNum = jSONObject.optInt("fav_num");
                JSONArray tagArray = jSONObject.optJSONArray("tags");
                for (int tagIndex = 0; tagIndex < tagArray.length(); tagIndex++) {
                    bookListItem.tagText += tagArray.optString(tagIndex) + "、";
                }
                if (tagArray.length() > 0) {
                    bookListItem.tagText = bookListItem.tagText.substring(0, bookListItem.tagText.length() - 1);
                }
                // Skips ids already shown, whether from the channel's last class or from an
                // earlier page.
                if (!itemIds.contains(bookListItem.id)) {
                    itemIds.add(bookListItem.id);
                    items.add(bookListItem);
                }
            }
            getHandler().post(new Runnable() {
                @SuppressLint({"SetTextI18n"})
                public void run() {
                    start += pageSize;
                    if (start <= total) {
                        canLoadMore = true;
                        footerText.setText(getResources().getString(R.string.dealing_tip));
                        footerProgress.setVisibility(View.VISIBLE);
                    } else {
                        canLoadMore = false;
                        footerText.setText("END");
                        footerProgress.setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        // The adapter receives a fresh shallow copy of items, so new rows appear
                        // only through this call.
                        adapter.updateItems(items);
                    }
                }
            });
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * With no network the retry view is shown and the list is made INVISIBLE, so it keeps its
     * layout space; a tap on the retry view calls this again.
     */
    public void loadChannel() {
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            channelNoNetView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            return;
        }
        channelNoNetView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        StatisticsHttpRequest httpRequest = new StatisticsHttpRequest(new ResponseCallback() {
            public void onResult(int state, Object obj) {
                switch (state) {
                    // A failed request shows the same retry view as having no network.
                    case 0: {
                        getHandler().post(new Runnable() {
                            public void run() {
                                channelNoNetView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    break;

                    case 5: {
                        if (obj == null) {
                            return;
                        }
                        parseChannel((String) obj);
                    }
                    break;
                }
            }
        });
        String url = URL.URL_BOOKLIST_CHANNEL;
        Map<String, String> arrayMap = new ArrayMap<>();
        // The only parameter is the user name, signed the same way as in loadMore.
        arrayMap.put("user_name", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(arrayMap);
        url = URL.appendURLParamNoSign(url);
        httpRequest.postFormByChannel(url, arrayMap);
    }

    /**
     * Shows the animated loading view and fetches the tag groups with an empty, signed parameter
     * map. In this class it is called from the tag retry view.
     */
    public void loadTags() {
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            tagsNoNetView.setVisibility(View.VISIBLE);
            return;
        }
        tagsNoNetView.setVisibility(View.GONE);
        tagsLoadingView.setVisibility(View.VISIBLE);
        ((AnimationDrawable) tagsLoadingIcon.getBackground()).start();
        StatisticsHttpRequest httpRequest = new StatisticsHttpRequest(new ResponseCallback() {
            public void onResult(int state, Object obj) {
                switch (state) {
                    case 0: {
                        getHandler().post(new Runnable() {
                            public void run() {
                                // On failure the loading view is removed from tagsLayout entirely,
                                // rather than only hidden, before the retry view is shown.
                                tagsLayout.removeView(tagsLoadingView);
                                tagsLayout.invalidate();
                                tagsNoNetView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;

                    case 5: {
                        if (obj == null) {
                            return;
                        }
                        parseTags((String) obj);
                    }
                    break;
                }
            }
        });
        String url = URL.URL_BOOKLIST_SEARCH_TAG;
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        BaseAccountLogin.signParams(arrayMap);
        url = URL.appendURLParamNoSign(url);
        httpRequest.postFormByChannel(url, arrayMap);
    }

    /**
     * body is an array of classes. Each class carries has_more, class_name, id, size and
     * booklist_info with book_lists and total. Only the first item of each class gets classId,
     * hasMore, total and size, which makes the adapter draw a class title above that row; every
     * item gets className for statistics.
     */
    private void parseChannel(String json) {
        try {
            JSONArray classArray = new JSONObject(json).optJSONArray("body");
            for (int classIndex = 0; classIndex < classArray.length(); classIndex++) {
                JSONObject classObject = classArray.optJSONObject(classIndex);
                String hasMore = classObject.optString("has_more");
                String className = classObject.optString("class_name");
                String classId = classObject.optString("id");
                int classSize = classObject.optInt("size");
                JSONObject classInfo = classObject.optJSONObject("booklist_info");
                JSONArray bookLists = classInfo.optJSONArray("book_lists");
                int classTotal = classInfo.optInt("total");
                // Only the last class is continued by paging. With a size of 6, start becomes 7,
                // so loadMore asks for rows from 7 on.
                if (classIndex == classArray.length() - 1) {
                    lastHasMore = hasMore;
                    lastClassId = classId;
                    start = classSize + 1;
                }
                for (int bookIndex = 0; bookIndex < bookLists.length(); bookIndex++) {
                    JSONObject bookObject = bookLists.optJSONObject(bookIndex);
                    BookListItem bookListItem = new BookListItem();
                    if (bookIndex == 0) {
                        bookListItem.hasMore = hasMore;
                        bookListItem.classId = classId;
                        bookListItem.total = classTotal;
                        bookListItem.size = classSize;
                    }
                    bookListItem.className = className;
                    bookListItem.description = bookObject.optString("description");
                    bookListItem.commentNum = bookObject.optInt("comment_num");
                    bookListItem.createTime = bookObject.optString("create_time");
                    bookListItem.userNick = bookObject.optString("user_nick");
                    bookListItem.id = bookObject.optString("id");
                    bookListItem.name = bookObject.optString("name");
                    bookListItem.count = bookObject.optInt("count");
                    bookListItem.likeCount = bookObject.optInt("like");
                    bookListItem.cover = bookObject.optString("cover");
                    bookListItem.userLevel = bookObject.optInt("user_level");
                    bookListItem.type = bookObject.optString("type");
                    bookListItem.favNum = bookObject.optInt("fav_num");
                    JSONArray tagArray = bookObject.optJSONArray("tags");
                    for (int tagIndex = 0; tagIndex < tagArray.length(); tagIndex++) {
                        bookListItem.tagText += tagArray.optString(tagIndex) + "、";
                    }
                    if (tagArray.length() > 0) {
                        bookListItem.tagText = bookListItem.tagText.substring(0, bookListItem.tagText.length() - 1);
                    }
                    // The last class's ids go into itemIds so that pages from loadMore do not
                    // repeat them. Items from earlier classes are added without that check.
                    if (classIndex == classArray.length() - 1) {
                        if (!itemIds.contains(bookListItem.id)) {
                            itemIds.add(bookListItem.id);
                            items.add(bookListItem);
                        }
                    } else {
                        items.add(bookListItem);
                    }
                }
            }
            getHandler().post(new Runnable() {
                public void run() {
                    // When the last class reports has_more "yes", the footer is removed and the
                    // gate stays closed. Otherwise the gate opens and scrolling can page.
                    if ("yes".equals(lastHasMore)) {
                        listView.removeFooterView(footerView);
                    } else {
                        canLoadMore = true;
                    }
                    // An empty result removes the footer with a further post instead of showing an
                    // empty list.
                    if (adapter != null && items != null && items.size() > 0) {
                        adapter.updateItems(items);
                    } else {
                        getHandler().post(new Runnable() {
                            public void run() {
                                listView.removeFooterView(footerView);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // A parse error, for example a missing body, shows the retry view just as a network
            // failure does.
            getHandler().post(new Runnable() {
                public void run() {
                    channelNoNetView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            });
            LOG.E("log", e.getMessage());
        }
    }

    private void parseTags(String json) {
        try {
            // The map is rebuilt from scratch on each response. Each group's name is the key and
            // its values array gives the tag strings.
            tagGroups.clear();
            JSONArray groupArray = new JSONObject(json).optJSONArray("body");
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject groupObject = groupArray.optJSONObject(i);
                JSONArray tagArray = groupObject.optJSONArray("values");
                String groupName = groupObject.optString("name");
                ArrayList<String> tags = new ArrayList<>();
                for (int k = 0; k < tagArray.length(); k++) {
                    tags.add(tagArray.getString(k));
                }
                tagGroups.put(groupName, tags);
            }
            // On success the loading view is hidden and the rows are built. Any exception while
            // parsing hides it and shows the tag retry view instead.
            getHandler().post(new Runnable() {
                public void run() {
                    tagsLoadingView.setVisibility(View.GONE);
                    tagsLayout.invalidate();
                    addTagViews();
                }
            });
        } catch (Exception e) {
            getHandler().post(new Runnable() {
                public void run() {
                    tagsLoadingView.setVisibility(View.GONE);
                    tagsLayout.invalidate();
                    tagsNoNetView.setVisibility(View.VISIBLE);
                }
            });
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public void finish() {
        // Plays the slide-right exit animation after the activity finishes.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When channelLayout.mode is 11, back toggles the layout with its animation and consumes
        // the key instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && channelLayout.mode == 11) {
            channelLayout.toggleAnimated();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the result for request code 4353 when data is present. The extras "collect" and
        // "doLike" default to -1, which means "unchanged". For example, collect 12 with no doLike
        // sets favNum to 12 and leaves likeCount as it was; the adapter then gets a new copy.
        if (requestCode == 4353 && data != null) {
            int collectCount = data.getIntExtra("collect", -1);
            int likeCount = data.getIntExtra("doLike", -1);
            if (items != null) {
                BookListItem bookListItem = items.get(clickedPosition);
                if (bookListItem != null) {
                    if (adapter != null) {
                        if (collectCount != -1) {
                            bookListItem.favNum = collectCount;
                        }
                        if (likeCount != -1) {
                            bookListItem.likeCount = likeCount;
                        }
                        adapter.updateItems(items);
                    }
                }
            }
        }
    }

    /**
     * Draws the channel rows from its own shallow copy of items. The copy shares the BookListItem
     * objects, so changes made in onActivityResult reach it, while appended items do not until
     * updateItems is called.
     */
    private class BookListAdapter extends BaseAdapter {
        private ArrayList<BookListItem> list = new ArrayList<>();

        public void updateItems(ArrayList<BookListItem> items) {
            if (items != null) {
                list = (ArrayList<BookListItem>) items.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the BookListItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through an ItemViewHolder stored in the view's tag. Every visibility is
         * reset on each bind because a recycled row keeps the state of its previous item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ItemViewHolder holder;
            View view = null;
            final BookListItem item = list.get(position);
            if (convertView == null) {
                holder = new ItemViewHolder();
                view = View.inflate(ActivityBookListChannel.this, R.layout.booklist_channel_item, null);
                holder.itemTextView = (BookListItemTextView) view.findViewById(R.id.booklist_item_textview);
                holder.coverImage = (ImageView) view.findViewById(R.id.booklist_pic_bg);
                holder.bottomLayout = view.findViewById(R.id.booklist_bottom_ll);
                holder.titleBg = view.findViewById(R.id.booklist_channel_title_bg);
                holder.titleLayout = view.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) view.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) view.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) view.findViewById(R.id.booklist_pic);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) view.getTag();
            }
            holder.titleBg.setVisibility(View.GONE);
            holder.item = item;
            if (TextUtils.isEmpty(item.classId)) {
                holder.titleLayout.setVisibility(View.GONE);
            } else {
                holder.titleLayout.setVisibility(View.VISIBLE);
                // The "more" link appears only when has_more is "yes" and the class total exceeds
                // the size shown. For example, total 20 with size 6 shows it, and total 6 with
                // size 6 hides it.
                if ("yes".equals(item.hasMore) && item.total > item.size) {
                    holder.titleMore.setVisibility(View.VISIBLE);
                    // The click reads holder.item when it happens, so it uses whichever item the
                    // row shows at that moment.
                    holder.titleMore.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ArrayMap<String, String> arrayMap = new ArrayMap<>();
                            arrayMap.put("block", holder.item.className);
                            BEvent.event("bklist_more", arrayMap);
                            Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                            intent.putExtra(KEY_CLASS_ID, holder.item.classId);
                            intent.putExtra(KEY_BOOKLIST_TYPE, BOOKLIST_TYPE_CLASS);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                    });
                } else {
                    holder.titleMore.setVisibility(View.GONE);
                }
                holder.titleName.setText(item.className);
                // The separator band above a class title is shown for every class except the one
                // at the top of the list.
                if (position != 0) {
                    holder.titleBg.setVisibility(View.VISIBLE);
                }
            }
            // A placeholder background is set first. The cover is then looked up in the cache by a
            // key hashed from its URL at the shared cover size; a valid cached bitmap is used at
            // once, otherwise the icon is reset and the image is requested.
            holder.coverImage.setImageResource(ActivityBookListChannel.getIconBackground(position));
            holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.cover);
            Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey, COVER_WIDTH, COVER_HEIGHT);
            if (BitmapUtil2.isInvalid(cachedBitmap)) {
                holder.iconView.reset();
                VolleyLoader.getInstance().get(item.cover, holder.coverKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley e) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The image is applied only if its cache key still matches
                        // holder.coverKey, so a row that was recycled to another item ignores the
                        // late image.
                        if (!BitmapUtil2.isInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverKey)) {
                            holder.iconView.setBitmapAnim(response.mBitmap);
                        }
                    }
                }, COVER_WIDTH, COVER_HEIGHT);
            } else {
                holder.iconView.setBitmap(cachedBitmap);
            }
            // Shows the name, nick, a label prefix plus the joined tags, the description, the book
            // count with a "本" suffix, "LV" plus the level, and the favorite and like counts.
            holder.itemTextView.setText(item.name, item.userNick, "标签：" + item.tagText, item.description, item.count + "本",
                    "LV" + item.userLevel, String.valueOf(item.favNum), String.valueOf(item.likeCount));
            // A tap stores the position for onActivityResult, opens the book list's detail page
            // for a result, and logs the class name joined with the position plus the list id. Any
            // exception is only logged.
            holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clickedPosition = position;
                        BookListNavigator.startOnlineForResult(ActivityBookListChannel.this, holder.item.id);
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("rec_pos", holder.item.className + "_" + position);
                        arrayMap.put("bklist", holder.item.id);
                        BEvent.event("bkChannel_view", arrayMap);
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            });
            return view;
        }
    }

    /**
     * Caches a row's subviews together with the item and cover key currently bound, which the
     * click and image callbacks read.
     */
    private static class ItemViewHolder {
        private View bottomLayout;
        private View titleBg;
        private View titleLayout;
        private TextView titleMore;
        private TextView titleName;
        private BookListChannelIconView iconView;
        private ImageView coverImage;
        private BookListItemTextView itemTextView;
        private BookListItem item;
        private String coverKey;
    }
}
