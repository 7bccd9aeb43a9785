/*
 * Shows one comment with its threaded replies and lets the user reply, like or delete it. Paging
 * follows the load-more base class: requestPage loads the detail by commentId and offset, and
 * onDataLoaded parses the head comment into `comment`, binds it to the header views and appends
 * replies to a ThreadCommentAdapter. ReplyState records whether the input targets the main comment
 * or a specific reply, and its parentId is copied into the replenish container whenever it
 * changes. When the comment is missing or deleted, bookListId becomes INVALIDATE_MARK and the
 * views are cleared. finish returns the reply count, like count, id and delete flag to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BaseListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.online.ui.booklist.detail.BooklistParser;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommentDetail extends AbsActivityDetailLoadMore {

    /**
     * Written into bookListId once the comment is gone, so later uses of bookListId no longer
     * refer to the real book list.
     */
    public static final String INVALIDATE_MARK = "invalidate";

    public class CommentDetailKeys {
        public static final String AUTHOR = "author";
        public static final String BOOK_ID = "book_id";
        public static final String BOOK_NAME = "book_name";
        public static final String CMNT_ID = "cmnt_id";
        public static final String NICK_NAME = "nick_name";
    }

    private TextView nameText, timeText, contentText, fromBookListText, emptyText, replyCountText, likeCountText;
    private LinearLayout itemLayout;
    private ViewReplenishContainer replenishContainer;

    /**
     * Only "true" (any letter case) shows the "from book list" link. onCreate overwrites this with
     * the intent extra, which may be null and then hides the link.
     */
    private String isShowTitle = "false";
    private String commentId;
    private String bookListName;
    private BookListComment comment;
    /**
     * Kept as a string because it is returned as the "isDelete" extra, and ActivityComment
     * compares that extra with "true".
     */
    private String isDeleted = "false";
    private LinearLayout headLayout;
    private String canAdd;
    private AvatartFrameView avatarView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because initView, which runs inside it, uses
        // bookListId, bookListName and canAdd.
        Intent intent = getIntent();
        commentId = intent.getStringExtra("commentId");
        bookListName = intent.getStringExtra("bookListName");
        bookListId = intent.getStringExtra("bookListId");
        canAdd = intent.getStringExtra("canAdd");
        isShowTitle = intent.getStringExtra("isShowTitle");
        super.onCreate(savedInstanceState);
        // replyState is only created after super.onCreate, so nothing run during base setup may
        // use it. It starts out aimed at the main comment.
        replyState = new ReplyState();
        replyState.parentId = commentId;
        replenishContainer.setParentId(replyState.parentId);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.booklist_comment_detail);
        initViews();
    }

    @Override
    protected BaseListAdapter createAdapter() {
        // Starts with no rows. Replies are appended in onDataLoaded, and the parent comment is
        // passed in there through setParentComment.
        adapter = new ThreadCommentAdapter(this, null, "", bookListId);
        return adapter;
    }

    /**
     * Looks up the header and placeholder views, hands the book list id and name to the input
     * container, and shows the replenish input only when canAdd is "yes".
     */
    private void initViews() {
        avatarView = (AvatartFrameView) findViewById(R.id.comment_avatar_iv);
        avatarView.setImageResource(R.drawable.profile_default_avatar);
        nameText = (TextView) findViewById(R.id.comment_name_tv);
        timeText = (TextView) findViewById(R.id.comment_time_tv);
        contentText = (TextView) findViewById(R.id.comment_content_tv);
        replyCountText = (TextView) findViewById(R.id.comment_num_tv);
        likeCountText = (TextView) findViewById(R.id.comment_like_num_tv);
        fromBookListText = (TextView) findViewById(R.id.from_booklist_name_tv);
        placeholderView = findViewById(R.id.booklist_channel_no_net);
        emptyText = (TextView) findViewById(R.id.default_tv);
        itemLayout = (LinearLayout) findViewById(R.id.booklist_comment_detail_item);
        headLayout = (LinearLayout) findViewById(R.id.comment_detail_head_top_ll);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        replenishContainer.setBookListIdAndName(bookListId, bookListName);
        if ("yes".equalsIgnoreCase(canAdd)) {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        } else {
            replenishContainer.setReplenishVisibility(View.GONE);
        }

        itemLayout.setBackgroundColor(APP.getResources().getColor(R.color.color_common_window_background));
    }

    /**
     * Points the input at one reply: that reply's id becomes the parent, the type becomes
     * TYPE_REPLY and its list position is stored. The hint then reads the reply prefix followed by
     * the reply's user name, and the edit box takes focus.
     */
    public void replyToReply(ReplyBean reply, int position) {
        replyState.parentId = reply.commentId;
        replyState.replyType = ReplyState.TYPE_REPLY;
        replyState.replyPosition = position;
        replenishContainer.setParentId(replyState.parentId);
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_comment_reply) + " " + reply.userName);
        replenishContainer.requestEditFocus(true, true);
    }

    /**
     * Points the input back at the main comment, undoing what replyToReply set, apart from the
     * stored position and the hint.
     */
    private void replyToComment() {
        replenishContainer.requestEditFocus(true, true);
        replyState.parentId = commentId;
        replenishContainer.setParentId(replyState.parentId);
        replyState.replyType = ReplyState.TYPE_COMMENT;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Tapping the reply count and tapping the header both start a reply to the main comment.
        replyCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyToComment();
            }
        });

        headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyToComment();
            }
        });

        likeCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only progress 5 with a non-null body is parsed; progress 0 and other values are
                // ignored.
                new BookListApi().likeComment(bookListId, commentId, new ResponseCallback() {
                    @Override
                    public void onHttpEvent(int curProgress, Object obj) {
                        if (curProgress == 0)
                            return;
                        if (curProgress == 5) {
                            if (obj != null) {
                                String result = (String) obj;
                                try {
                                    JSONObject responseJson = new JSONObject(result);
                                    String msg = responseJson.getString("msg");
                                    // On "OK" the count is raised inside a posted Runnable, so the
                                    // view update runs on the UI thread. Otherwise a "code" of
                                    // "31201" shows the already-liked toast and any other code is
                                    // silent; a parse failure shows the same already-liked toast.
                                    if ("OK".equalsIgnoreCase(msg)) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                        likeCountText.post(new Runnable() {
                                            @SuppressLint("SetTextI18n")
                                            @Override
                                            public void run() {
                                                if (comment != null) {
                                                    // The cached comment is updated as well, so finish
                                                    // reports the new like count back to the caller.
                                                    comment.likeCount = ++comment.likeCount;
                                                    likeCountText.setText("" + comment.likeCount);
                                                }
                                            }
                                        });
                                    } else {
                                        String code = responseJson.getString("code");
                                        if (code.equalsIgnoreCase("31201")) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                }
                            }
                        }
                    }
                });
            }
        });

        // The delete menu opens only when the comment's userId matches the signed-in user's name
        // through isEqualNonEmpty. Returning true consumes every long press, even when no menu
        // opens.
        headLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (comment == null) {
                    return true;
                }
                if (BookListUtils.isEqualNonEmpty(comment.userId, Account.getInstance().getUserName())) {
                    showCommentMenu(comment);
                }
                return true;
            }
        });
    }

    /**
     * Lowers the shown reply count by one but never below zero: 3 becomes 2, and 0 stays 0.
     * Because `comment` changes, the "commentCount" sent by finish changes too.
     */
    public void decreaseReplyCount() {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (comment != null) {
                    comment.replyCount = (comment.replyCount - 1) < 0 ? 0 : comment.replyCount - 1;
                    replyCountText.setText(comment.replyCount + "");
                }
            }
        });
    }

    /**
     * Builds a menu with one entry under key 1. A click whose id is 1 starts the delete.
     */
    protected void showCommentMenu(final BookListComment item) {
        Map<Integer, String> items = new ArrayMap<>();
        items.put(1, APP.getString(R.string.local_item_delete));
        mListDialogHelper = new ListDialogHelper(this, items);
        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if ((int) id == 1) {
                    deleteComment(item);
                }
            }
        };
        mListDialogHelper.buildDialogSys(this, itemClickListener).show();

    }

    /**
     * Runs only when the comment has at least one replenish book; the first book's mBookId is the
     * id sent for deletion, and with no books nothing happens. Progress 0 shows a failure toast.
     * At progress 5, code 0 means success, any other code shows the server's "msg", and a null or
     * unparsable body shows the failure toast.
     */
    protected void deleteComment(BookListComment item) {
        if (item != null && item.replenishBooks != null && item.replenishBooks.size() > 0) {
            String replyId = item.replenishBooks.get(0).mBookId;
            new BookListApi().deleteReplenishBook(bookListId, replyId, new ResponseCallback() {
                @Override
                public void onHttpEvent(int curProgress, Object t) {
                    if (curProgress == 0) {
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        return;
                    }
                    if (curProgress == 5) {
                        if (t != null) {
                            try {
                                JSONObject response = new JSONObject((String) t);
                                int code = response.getInt("code");
                                if (code == 0) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                    // Set before the UI update so finish reports the deletion even
                                    // if the screen closes right away.
                                    isDeleted = "true";
                                    // The view changes are posted through APP's current handler.
                                    // Setting bookListId to INVALIDATE_MARK and passing it to the
                                    // input container cuts further input off from the book list.
                                    APP.getCurrHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bookListId = INVALIDATE_MARK;
                                            bookListName = "";
                                            itemLayout.removeAllViews();
                                            listView.setAdapter(null);
                                            listView.setVisibility(View.GONE);
                                            emptyText.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                            placeholderView.setVisibility(View.VISIBLE);
                                            replenishContainer.setBookListIdAndName(bookListId, bookListName);
                                        }
                                    });
                                } else {
                                    String msg = response.getString("msg");
                                    APP.showToast(msg);
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            }
                        } else {
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDataLoaded(Object result) {
        if (result == null) {
            return;
        }
        String content = (String) result;
        try {
            JSONObject responseJson = new JSONObject(content);
            JSONArray items2 = new JSONArray();
            String msg = responseJson.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                final JSONObject obj = responseJson.optJSONObject("body");
                comment = BooklistParser.parseComment(obj.optJSONObject("cmnt"));
                if (comment == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bookListId = INVALIDATE_MARK;
                            bookListName = "";
                            itemLayout.removeAllViews();
                            listView.setAdapter(null);
                            listView.setVisibility(View.GONE);
                            emptyText.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                            placeholderView.setVisibility(View.VISIBLE);
                            replenishContainer.setBookListIdAndName(bookListId, bookListName);
                        }
                    });
                    return;
                }
                // The total comes from the comment's reply count, not from the number of replies
                // in this page. Example: replyCount 12 with 10 replies returned still sets
                // totalCount to 12.
                totalCount = comment.replyCount;

                bindComment(comment);

                items2 = obj.optJSONArray("reply_list");
                if (items2 != null) {
                    // An empty "reply_list" only ends paging; the header stays bound.
                    if (items2.length() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEnd();
                            }
                        });
                    } else {
                        // The whole body is parsed, not just "reply_list", so the adapter also
                        // receives the parent comment.
                        ReplyBean obj2 = BooklistParser.parseCommentWithReplies(obj);
                        ArrayList<ReplyBean> itemList = obj2.replies;
                        ((ThreadCommentAdapter) adapter).setParentComment(obj2);
                        if (itemList != null) {
                            addItems(itemList);
                            onItemsLoaded(itemList.size());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the header on the UI thread. The avatar key is the image save directory plus
     * avatarUserId and is stored as the view's tag; a loaded bitmap is applied only if it is not
     * recycled and its cache key still equals that tag, so a late response for another avatar is
     * dropped.
     */
    private void bindComment(final BookListComment item) {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (item != null) {
                    // The link shows the current bookListName and opens the book list stored in
                    // bookListId at the time it is tapped.
                    if ("true".equalsIgnoreCase(isShowTitle)) {
                        fromBookListText.setVisibility(View.VISIBLE);
                        fromBookListText.setText(APP.getString(R.string.booklist_detail_from) + ":" + bookListName);
                        fromBookListText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 书单详情
                                BookListNavigator.startOnline(ActivityCommentDetail.this, bookListId);
                            }
                        });
                    }

                    nameText.setText(item.userName);
                    timeText.setText(BookListUtils.formatDate(item.time));
                    contentText.setText(item.getDisplayText());
                    replyCountText.setText(item.replyCount + "");
                    likeCountText.setText(item.likeCount + "");

                    String tag = PATH.getImageSaveDir() + item.avatarUserId;
                    avatarView.setTag(R.id.bitmap_str_key, tag);
                    VolleyLoader.getInstance().get(item.avatarUserId, tag,
                            new ImageListener() {

                                @Override
                                public void onErrorResponse(ErrorVolley error) {
                                }

                                @Override
                                public void onResponse(ImageContainer response, boolean isImmediate) {
                                    if (!BitmapUtil2.isRecycled(response.mBitmap) && response.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                                        avatarView.setImageBitmap(response.mBitmap);
                                    }
                                }
                            });
                    avatarView.setFrame(item.avatarFrame);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same handling as in ActivityComment: result code 1 passes the returned intent to the
        // input container, and a login result restores focus.
        if (resultCode == 1) {
            replenishContainer.addBookFromIntent(data);
        }
        switch (requestCode) {
        case PluginRely.CODE_LOGIN_ACTIVITY: {
            replenishContainer.restoreFocus(resultCode == RESULT_OK);
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void requestPage(int offset, ResponseCallback callback) {
        // Pages are fetched by commentId; bookListId plays no part in loading.
        new BookListApi().loadCommentDetail(commentId, offset, callback);
    }

    @Override
    public void finish() {
        // A result is set only once the comment has loaded; otherwise the caller gets the default
        // result with no data, which ActivityComment skips through its null check.
        if (comment != null) {
            Intent intent = new Intent();
            intent.putExtra("commentCount", comment.replyCount);
            intent.putExtra("doLike", comment.likeCount);
            intent.putExtra("commentId", comment.commentId);
            intent.putExtra("isDelete", isDeleted);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Points the input back at the main comment, clears the text and restores the default hint.
     */
    private void resetReplyInput() {
        replyState.reset();
        replenishContainer.setEtvText("");
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_input_comment));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
    }

    /**
     * Where the next reply goes. parentId is the id sent with it; replyPosition only has meaning
     * for TYPE_REPLY; reset falls back to the outer commentId.
     */
    class ReplyState {
        static final int TYPE_COMMENT = 1;
        static final int TYPE_REPLY = 2;
        int replyPosition;
        String parentId;
        int replyType = TYPE_COMMENT;

        void reset() {
            replyPosition = 0;
            parentId = commentId;
            replyType = TYPE_COMMENT;
        }
    }

    private ReplyState replyState;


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
