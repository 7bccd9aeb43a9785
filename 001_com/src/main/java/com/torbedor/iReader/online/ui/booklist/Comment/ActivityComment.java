/*
 * Shows the paged list of comments on one book list, built on a load-more activity base class. The
 * base class drives paging: it calls requestPage with an offset and passes the raw response string
 * to onDataLoaded, which parses the JSON body, stores the total count and appends the parsed
 * comments. The book list id, name and the "canAdd" flag come from the launching intent.
 * totalCount is shared state: it is lowered when comments are deleted here or in the detail
 * screen, and it is returned to the caller as "commentCount" when the activity finishes.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BaseListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListApi;
import com.torbedor.iReader.online.ui.booklist.detail.BooklistParser;
import com.torbedor.iReader.online.ui.booklist.detail.ViewCenterDrawableTV;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.ResponseCallback;
import app.relation.PlayEntryUtils;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityComment extends AbsActivityDetailLoadMore {

    /**
     * JSON field names for a comment object, collected in one place.
     */
    public class CommentKeys {
        public static final String AGREE = "agree";
        public static final String ID = "id";
        public static final String CONTENT = "content";
        public static final String PARENT = "parent";
        public static final String REPLY = "reply";
        public static final String REPLY_ALL = "reply_all";
        public static final String TIME = "time";
        public static final String TITLE = "title";
        public static final String USER_NAME = "user_name";
        public static final String USER_NICK = "user_nick";
        public static final String ADDITION_BOOKS = "addition_books";
        public static final String AVATAR = "avatar";
        public static final String AVATAR_FRAME = "avatarFrame";
    }

    private CommentAdapter commentAdapter;
    /**
     * Raw intent string. Only "yes", in any letter case, shows the replenish input in initView;
     * null or any other value hides it.
     */
    private String canAdd;
    private String bookListName;
    private ViewReplenishContainer replenishContainer;
    private ViewCenterDrawableTV emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so they are already set when initView runs inside
        // it. replenishContainer is assigned in initView, so it can be used once super.onCreate
        // returns.
        Intent intent = getIntent();
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");
        super.onCreate(savedInstanceState);
        replenishContainer.setBookListIdAndName(bookListId, bookListName);
    }

    @Override
    protected BaseListAdapter createAdapter() {
        // The adapter starts with no data; rows arrive later through addItems in onDataLoaded.
        commentAdapter = new CommentAdapter(this, null, bookListId, bookListName, canAdd);
        return commentAdapter;
    }

    @Override
    protected void onDataLoaded(Object result) {
        if (result == null) {
            return;
        }
        String content = (String) result;
        try {
            JSONObject responseJson = new JSONObject(content);
            JSONArray items = new JSONArray();
            String msg = responseJson.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                JSONObject obj = responseJson.optJSONObject("body");
                totalCount = obj.optInt("count");
                items = obj.optJSONArray("list");
                if (items != null) {
                    // Example: a body of {"count":0,"list":[]} sets totalCount to 0, shows the
                    // empty view, ends paging with showEnd, and adds no rows.
                    if (items.length() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                showEnd();
                            }
                        });
                        return;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        });
                    }
                    // onItemsLoaded receives the size of this page alone, not the running total.
                    ArrayList<BookListComment> itemList = BooklistParser.parseCommentList(items);
                    if (itemList != null) {
                        addItems(itemList);
                        onItemsLoaded(itemList.size());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void requestPage(int offset, ResponseCallback callback) {
        // The offset comes from the base class's paging; this method only picks the endpoint.
        new BookListApi().loadCommentList(bookListId, offset, callback);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.booklist_comment);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        emptyView = (ViewCenterDrawableTV) findViewById(R.id.comment_default_tv);
        if ("yes".equalsIgnoreCase(canAdd)) {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        } else {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    /**
     * Lowers totalCount by one and switches to the empty view once it reaches zero. It does not
     * remove any row itself.
     */
    public void onCommentDeleted() {
        totalCount--;
        updateEmptyState();
    }

    /**
     * Only switches to the empty state. A positive count does not bring the list back.
     */
    private void updateEmptyState() {
        if (totalCount <= 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            showEnd();
        }
    }

    @Override
    public void finish() {
        // The caller receives the current totalCount, so its count reflects any deletions made
        // here.
        Intent intent = new Intent();
        intent.putExtra("commentCount", totalCount);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 is checked before the request code and separately from it; in that case
        // the returned intent goes to the replenish container.
        if (resultCode == 1) {
            replenishContainer.addBookFromIntent(data);
        }
        switch (requestCode) {
        case PluginRely.CODE_LOGIN_ACTIVITY: {
            // Tells the input container whether the login succeeded.
            replenishContainer.restoreFocus(resultCode == RESULT_OK);
            break;
        }
        // 评论详情
        case 4356: {
            if (data == null || data == null) {
                break;
            }
            // These extras match what ActivityCommentDetail.finish puts in its result:
            // "commentId", "isDelete", "commentCount" and "doLike".
            String commentId = data.getStringExtra("commentId");
            String isDelete = data.getStringExtra("isDelete");
            ArrayList<BookListComment> list = commentAdapter.getComments();
            if (list == null) {
                break;
            }
            int pos = -1;
            // Linear scan for the first row with the same id. If no row matches, pos stays -1 and
            // nothing changes.
            for (int i = 0; i < list.size(); i++) {
                if (commentId.equals(list.get(i).commentId)) {
                    pos = i;
                    break;
                }
            }
            if (-1 != pos) {
                // isDelete is a string, so only the exact text "true" removes the row. Otherwise
                // the reply and like counts are copied, with 0 used when an extra is missing.
                // Example: "commentCount" 3 and "doLike" 5 make the row show 3 replies and 5
                // likes.
                if ("true".equals(isDelete)) {
                    totalCount--;
                    list.remove(pos);
                } else {
                    BookListComment comment = list.get(pos);
                    int replyCount = data.getIntExtra("commentCount", 0);
                    int likeCount = data.getIntExtra("doLike", 0);
                    comment.likeCount = likeCount;
                    comment.replyCount = replyCount;
                }

                if (commentAdapter != null) {
                    commentAdapter.notifyDataSetChanged();
                }

                // Example: deleting the last comment takes totalCount from 1 to 0, so the empty
                // view replaces the list.
                updateEmptyState();
            }
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
        mToolbar.setImmersive(true);
        trendsView = new PlayTrendsView(this);
        Resources res = getResources();
        trendsView.setViewCustom(res.getDimensionPixelSize(R.dimen.audio_play_trend_long),
                res.getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                res.getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int pad = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(pad, pad, pad, pad);
        mToolbar.addPlayTrendsView(trendsView);
        PlayEntryUtils.addView(trendsView);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean customMultiWindow) {
        super.onCustomMultiWindowChanged(customMultiWindow);
        // The null check matters because replenishContainer is only set once initView has run.
        if (replenishContainer != null)
            replenishContainer.setKeyboardPanelVisible(customMultiWindow);
    }

    @Override
    protected void onResume() {
        // The keyboard panel is shown on resume and hidden on pause, so it follows whether the
        // screen is in the foreground.
        super.onResume();
        if (replenishContainer != null) {
            replenishContainer.showKeyboardPanel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            replenishContainer.hideKeyboardPanel();
        }
    }

}
