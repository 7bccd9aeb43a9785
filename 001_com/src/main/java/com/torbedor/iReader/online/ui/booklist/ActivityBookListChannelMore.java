/*
 * Shows a paged, scrolling list of book lists for one category or tag, chosen by the booklist_type
 * intent extra. onCreate builds the views and calls loadData, which posts a signed form request.
 * Its callback passes the response text to parseBookLists, which appends only unseen items to
 * bookLists and then, through the activity handler, advances page, sets the loading flag and
 * footer text, and gives the adapter a copy of the list. The loading flag gates later pages:
 * loadNextPage runs only while it is true and clears it first. A result from the opened detail
 * screen writes new favourite and like counts back into the tapped item.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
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
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.StatisticsHttpRequest;
import com.torbedor.net.ZyeidCallback;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.relation.PlayEntryUtils;

public class ActivityBookListChannelMore extends ActivityBase {

    private ListView listView;
    private BookListAdapter adapter;
    private View footerView;
    private View loadMoreProgress;
    private TextView loadMoreText;
    private View noNetView;
    private PlayTrendsView playTrendsView;

    /**
     * Sent as the "start" form value. It begins at 1, and page == 1 is what enables the no-network
     * check in loadData. It grows by pageSize after each parsed response, so the second request
     * sends 11 and the third sends 21.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Filled from the response's "total" field and compared with page to decide whether another
     * page remains.
     */
    private int totalCount;

    /**
     * True only while a further page may be requested. loadNextPage refuses to run while it is
     * false, so scroll events between a request and its response start nothing.
     */
    private boolean loading = false;
    /**
     * Set only by type 1 responses; when not empty it becomes the toolbar title.
     */
    private String className = "";

    /**
     * Index of the last tapped row. onActivityResult uses it to find the matching entry in
     * bookLists.
     */
    private int clickedPosition;

    private ArrayList<BookListItem> bookLists = new ArrayList<>();
    /**
     * Ids already appended to bookLists, so a book list returned on two pages is shown once.
     */
    private HashSet<String> bookListIds = new HashSet<>();


    /**
     * Caches the child views of one row, together with the cover key that row currently wants.
     */
    private static class ChannelItemHolder {
        private ImageView cover;
        private View titleLayout;
        private TextView titleName;
        private TextView titleMore;
        private BookListItem item;
        private BookListChannelIconView picView;
        private BookListItemTextView itemText;
        /**
         * Compared in the image callback so a late bitmap is not drawn into a row that has since
         * been rebound to another item.
         */
        private String coverCacheKey;
    }

    private class BookListAdapter extends BaseAdapter {

        /**
         * The adapter's own list, which is replaced wholesale by setItems.
         */
        private ArrayList<BookListItem> items = new ArrayList<>();

        /**
         * Clones the list, so items that parseBookLists appends to bookLists stay invisible to the
         * ListView until the next setItems call. A null argument leaves the current items and does
         * not notify.
         */
        public void setItems(ArrayList<BookListItem> itemList) {
            if (itemList != null) {
                items = (ArrayList<BookListItem>) itemList.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = null;
            final BookListItem item = items.get(position);
            final ChannelItemHolder holder;
            // With no recycled view, inflates a new row and stores its holder as the tag.
            // Otherwise it reuses the holder attached to convertView.
            if (convertView == null) {
                holder = new ChannelItemHolder();
                view = View.inflate(ActivityBookListChannelMore.this,
                        R.layout.booklist_channel_item, null);
                holder.cover = (ImageView) view.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = view.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) view.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) view.findViewById(R.id.booklist_title_more);
                holder.picView = (BookListChannelIconView) view.findViewById(R.id.booklist_pic);
                holder.itemText = (BookListItemTextView) view.findViewById(R.id.booklist_item_textview);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChannelItemHolder) view.getTag();
            }

            holder.item = item;
            // This screen never shows the per-row title header, so the header is hidden on every
            // bind, including rows reused from elsewhere.
            holder.titleLayout.setVisibility(View.GONE);
            // The row background is picked from the position by a helper on
            // ActivityBookListChannel.
            holder.cover.setImageResource(ActivityBookListChannel.getIconBackground(position));

            String tagsText = "标签：" + item.tagText;
            // The key is derived from the cover URL and stored on the holder before any request
            // starts, because the asynchronous callback checks against it.
            holder.coverCacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.cover);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverCacheKey,
                    ActivityBookListChannel.COVER_WIDTH,
                    ActivityBookListChannel.COVER_HEIGHT);
            // A usable cached bitmap is shown at once. Otherwise the view is reset so a reused row
            // does not keep the previous cover while the download runs.
            if (!BitmapUtil2.isRecycled(bitmap)) {
                holder.picView.setBitmap(bitmap);
            } else {
                holder.picView.reset();
                VolleyLoader.getInstance().get(item.cover, holder.coverCacheKey,
                        new ImageListener() {
                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                if (!BitmapUtil2.isRecycled(response.mBitmap)) {
                                    // the holder may have been reused for another item meanwhile
                                    if (response.mCacheKey.equals(holder.coverCacheKey)) {
                                        holder.picView.setBitmapAnim(response.mBitmap);
                                        holder.picView.postInvalidate();
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                        }, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            }

            // Counts are formatted for display: a count of 12 becomes "12本" and a user level of 3
            // becomes "LV3".
            holder.itemText.setText(item.name, item.userNick, tagsText,
                    item.description, item.count + "本", "LV" + item.userLevel, String.valueOf(item.favNum),
                    String.valueOf(item.likeCount));
            // The listener is set again on every bind, so the captured position and holder always
            // match the item now shown.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The position is recorded before launching, so onActivityResult knows
                        // which item to update. Any exception from the launch is swallowed.
                        clickedPosition = position;

                        BookListNavigator.startOnlineForResult(ActivityBookListChannelMore.this, holder.item.id);
                    } catch (Exception e) {
                    }
                }
            });
            return view;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel_more);
        initViews();
        loadData();
    }

    private void initViews() {
        noNetView = findViewById(R.id.booklist_channel_no_net);
        noNetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network the tap only shows a toast; otherwise it retries loadData with
                // the current page.
                if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadData();
                }
            }
        });

        listView = (ListView) findViewById(R.id.booklist_channel_more_listview);
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) loadMoreProgress.getBackground()).start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);

        // The footer tap is the retry path after a failure, since only the error callback enables
        // it. The tap disables it again, shows progress and sets loading, so that loadNextPage
        // proceeds.
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(
                        R.string.dealing_tip));
                loading = true;
                loadNextPage();
            }
        });
        // The footer stays disabled until a request fails.
        footerView.setEnabled(false);

        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        // The listener goes through APP.setPauseOnScrollListener. In onScroll, total includes the
        // footer row, so with first 5 and count 6 equalling a total of 11 the footer is on screen
        // and the next page is asked for.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int first, int count,
                                 int total) {
                if (first + count == total) {
                    loadNextPage();
                }
            }
        });
    }

    public void loadNextPage() {
        if (!loading) {
            return;
        }
        // The flag is cleared before the request, so further onScroll calls during the request
        // return early.
        loading = false;
        loadData();
    }

    @Override
    public void assembleToolbar() {

        // Builds the play-status animation view for the toolbar, sizes and colours it from
        // resources, and registers it with PlayEntryUtils.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf)
        );
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addPlayTrendsView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);
    }

    public void loadData() {
        // The network check applies only to the first page. Later pages that fail are handled by
        // the callback's id 0 branch.
        if (page == 1) {
            if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                noNetView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                return;
            } else {
                noNetView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        StatisticsHttpRequest request = new StatisticsHttpRequest(
                new ZyeidCallback() {

                    @Override
                    public void onResult(int id, Object data) {
                        // An id of 0 means failure and 5 carries the response text; any other id
                        // is ignored. When data is null the callback returns without touching the
                        // footer or the loading flag.
                        if (id != 0) {
                            switch (id) {
                                case 5:
                                    if (data == null) {
                                        return;
                                    }
                                    String result = (String) data;
                                    parseBookLists(result);
                                    break;
                            }
                        } else {
                            // On failure the footer becomes tappable and loading is cleared, so
                            // scrolling does not retry on its own. The footer then shows an error
                            // text.
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    footerView.setEnabled(true);
                                    loading = false;
                                    loadMoreProgress.setVisibility(View.GONE);
                                    loadMoreText.setText(getResources()
                                            .getString(R.string.cloud_note_error));
                                }
                            });
                        }
                    }
                });

        // Type 1 queries the class endpoint with class_id. Any other type queries the tag
        // endpoint, and a non-empty tag also becomes the toolbar title.
        int type = getIntent().getIntExtra("booklist_type", 0);
        if (type == 1) {
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            String classId = getIntent().getStringExtra("booklist_class_id");

            ArrayMap<String, String> body = new ArrayMap<>();
            body.put("user_name", Account.getInstance().getUserName());
            body.put("class_id", classId);
            body.put("start", String.valueOf(page));
            body.put("size", String.valueOf(pageSize));
            // Signing is called after all four fields are put, so it sees the complete body. The
            // tag branch below follows the same order.
            BaseAccountLogin.signParams(body);

            request.postForm(URL.appendURLParamNoSign(url), body);
        } else {
            String url = URL.URL_BOOKLIST_TAG_MORE;

            String tag = getIntent().getStringExtra("booklist_tag_str");

            if (!TextUtils.isEmpty(tag)) {
                mToolbar.setTitle(tag);
            }

            ArrayMap<String, String> body = new ArrayMap<>();
            body.put("user_name", Account.getInstance().getUserName());
            body.put("tag", tag);
            body.put("start", String.valueOf(page));
            body.put("size", String.valueOf(pageSize));
            BaseAccountLogin.signParams(body);

            request.postForm(URL.appendURLParamNoSign(url), body);
        }

    }

    /**
     * Reads one page of the response into BookListItem objects. For type 1 the list sits under
     * body.booklist_info along with total and class_name; for type 2, total and book_lists sit
     * directly under body. Any other type adds nothing, but the handler update still runs. An
     * exception, such as a missing object, is logged and skips the update.
     */
    private void parseBookLists(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int type = getIntent().getIntExtra("booklist_type", 0);
            if (type == 1) {
                JSONObject objBody = obj.optJSONObject("body");
                className = objBody.optString("class_name");
                JSONObject objList = objBody.optJSONObject("booklist_info");
                totalCount = objList.optInt("total");

                JSONArray array = objList.optJSONArray("book_lists");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objItem = array.optJSONObject(i);
                    BookListItem item = new BookListItem();
                    item.description = objItem.optString("description");
                    item.commentNum = objItem.optInt("comment_num");
                    item.createTime = objItem.optString("create_time");
                    item.userNick = objItem.optString("user_nick");
                    item.id = objItem.optString("id");
                    item.name = objItem.optString("name");
                    item.count = objItem.optInt("count");
                    item.likeCount = objItem.optInt("like");
                    item.cover = objItem.optString("cover");
                    item.userLevel = objItem.optInt("user_level");
                    item.type = objItem.optString("type");
                    item.favNum = objItem.optInt("fav_num");

                    // Each tag is appended with a "、" separator after it.
                    JSONArray tagArray = objItem.optJSONArray("tags");
                    for (int t = 0; t < tagArray.length(); t++) {
                        item.tagText += tagArray.optString(t) + "、";
                    }
                    // Removes the separator left after the last tag. With no tags nothing was
                    // appended, so nothing is cut.
                    if (tagArray.length() > 0) {
                        item.tagText = item.tagText.substring(0, item.tagText.length() - 1);
                    }

                    // Only ids not seen before are kept, and their first occurrence fixes their
                    // position in bookLists.
                    if (!bookListIds.contains(item.id)) {
                        bookListIds.add(item.id);
                        bookLists.add(item);
                    }
                }
            } else if (type == 2) {
                JSONObject objBody = obj.optJSONObject("body");
                totalCount = objBody.optInt("total");
                JSONArray array = objBody.optJSONArray("book_lists");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objItem = array.optJSONObject(i);
                    BookListItem item = new BookListItem();
                    item.description = objItem.optString("description");
                    item.commentNum = objItem.optInt("comment_num");
                    item.createTime = objItem.optString("create_time");
                    item.userNick = objItem.optString("user_nick");
                    item.id = objItem.optString("id");
                    item.name = objItem.optString("name");
                    item.count = objItem.optInt("count");
                    item.likeCount = objItem.optInt("like");
                    item.cover = objItem.optString("cover");
                    item.userLevel = objItem.optInt("user_level");
                    item.type = objItem.optString("type");
                    item.favNum = objItem.optInt("fav_num");

                    JSONArray tagArray = objItem.optJSONArray("tags");
                    for (int t = 0; t < tagArray.length(); t++) {
                        item.tagText += tagArray.optString(t) + "、";
                    }
                    if (tagArray.length() > 0) {
                        item.tagText = item.tagText.substring(0, item.tagText.length() - 1);
                    }

                    if (!bookListIds.contains(item.id)) {
                        bookListIds.add(item.id);
                        bookLists.add(item);
                    }
                }

            }

            // The paging state, footer, title and adapter are updated on the activity's handler
            // after parsing.
            getHandler().post(new Runnable() {

                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // With totalCount 25 and pageSize 10, page goes to 11 and then 21, both within
                    // 25, so loading stays on. After the third response page is 31, which is past
                    // 25, so the footer shows END.
                    page += pageSize;
                    if (page <= totalCount) {
                        loading = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } else {
                        loading = false;
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);
                        // The footer is removed only when everything fit on one page, for example
                        // a total of 8. Otherwise it stays in place and reads END.
                        if (totalCount <= pageSize) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    if (!TextUtils.isEmpty(className)) {
                        mToolbar.setTitle(className);
                    }
                    if (adapter != null) {
                        // Gives the adapter a fresh copy, so rows appended by this response
                        // appear.
                        adapter.setItems(bookLists);
                    }
                }
            });
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies a slide-out transition after the activity finishes.
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A value of -1 marks an extra that was not returned; such a count is left unchanged.
        if (requestCode == 4353 && data != null) {
            int doCollect = data.getIntExtra("collect", -1);
            int doLike = data.getIntExtra("doLike", -1);

            if (bookLists != null) {
                // clickedPosition indexes bookLists directly. This matches the row position
                // because the adapter holds a copy of the same list in the same order.
                BookListItem item = bookLists.get(clickedPosition);
                if (item != null && adapter != null) {
                    if (doCollect != -1) {
                        item.favNum = doCollect;
                    }
                    if (doLike != -1) {
                        item.likeCount = doLike;
                    }

                    // Re-copies bookLists into the adapter so the changed counts are redrawn.
                    adapter.setItems(bookLists);
                }
            }


        }
    }

}
