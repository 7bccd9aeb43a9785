/*
 * Turns server JSON for a book list's detail page into bean objects: the list header, its books,
 * supplementary recommended books, and comments with nested replies. Most public methods wrap
 * their work in a catch-all and return null when any step throws, so a caller gets either a full
 * result or null rather than a partly filled one. Every comment-shaped object goes through
 * fillComment for the shared user, time, content, id and attached-book fields, and each caller
 * then adds its own counts. parseReplenishResult parses two sub-lists and merges them into one
 * ReplenishBookList with the hot entries first.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import com.torbedor.iReader.online.ui.booklist.Comment.BaseComment;
import com.torbedor.iReader.online.ui.booklist.Comment.BookListComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ReplyBean;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooklistParser {
    //======================booklish detail json parse======================

    /**
     * 解析详情中的基本信息
     */
    public static BeanDetail parseDetail(JSONObject json) {
        try {
            BeanDetail detail = new BeanDetail();
            detail.mBeanUpdate.mId = json.optString("id");
            detail.mUpdateTime = json.optString("update_time");
            detail.mBeanUpdate.mDescription = json.optString("description");
            detail.mCommentNum = json.optInt("comment_num");
            detail.mBeanUpdate.mTotalRepNum = json.optInt("total");
            detail.mUserNick = json.optString("user_nick");
            detail.mCreateTime = json.optString("create_time");
            detail.mBeanUpdate.mName = json.optString("name");
            detail.mFavNum = json.optInt("fav_num");
            detail.mUserLevel = json.optInt("user_level");
            detail.mBeanUpdate.mTotalBookCount = json.optInt("count");
            detail.mLikeNum = json.optInt("like");
            detail.mType = json.optInt("type");
            detail.mUserName = json.optString("user_name");
            detail.mLikeAble = json.optString("likable");
            detail.mFavAble = json.optString("favorite_able");
            detail.mAvatarUrl = json.optString("avatar");
            detail.mStatus = json.optString("status");
            detail.mBeanUpdate.mCanAdd = json.optString("can_add");
            detail.mBeanUpdate.mIsPublic = json.optString("is_public");
            // optJSONArray returns null when "tags" is missing or is not an array, so mTag stays
            // "" in that case.
            detail.mTag = "";
            JSONArray jas = json.optJSONArray("tags");
            if (jas != null) {
                int length = jas.length();
                StringBuilder tagNames = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    // Each tag is read by position, and empty tags are skipped so they add no
                    // separator.
                    String tag = jas.getString(i);
                    if (!TextUtils.isEmpty(tag)) {
                        tagNames.append(tag + "、 ");
                    }
                }
                // The check holds whenever at least one tag was appended, because a tag comes
                // before every separator. deleteCharAt removes only the "、" of the last separator
                // and keeps its space. For example, tags ["A", "", "B"] build "A、 B、 ", which
                // becomes "A、 B ".
                if (tagNames.indexOf("、 ") > 0) {
                    tagNames.deleteCharAt(tagNames.lastIndexOf("、 "));
                }
                detail.mTag = tagNames.toString();
            }
            return detail;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析书籍列表
     */
    public static ArrayList<AbsBeanDetail> parseBookList(JSONArray booksArray) {
        try {
            ArrayList<AbsBeanDetail> books = null;
            if (booksArray != null && booksArray.length() > 0) {
                books = new ArrayList<>();
                for (int i = 0; i < booksArray.length(); i++) {
                    BeanDetailBook detailBook = new BeanDetailBook();
                    JSONObject bookJson = booksArray.getJSONObject(i);
                    // "description" fills both mBookIntruduce here and mReferee below.
                    detailBook.mBookIntruduce = bookJson.optString("description");
                    detailBook.mIsISBN = bookJson.optString("is_isbn");
                    detailBook.mBookName = bookJson.optString("name");
                    detailBook.mAuthor = bookJson.optString("author");
                    detailBook.mReferee = bookJson.optString("description", "");
                    detailBook.mBookCoverUrl = bookJson.optString("cover");
                    detailBook.mLikeNumber = bookJson.optInt("like", 0);
                    detailBook.mBookId = bookJson.optString("id");
                    detailBook.mCanAddShelf = bookJson.optString("can_add_bookshelf");
                    books.add(detailBook);
                }
            } else if (booksArray != null && booksArray.length() == 0) {
                return new ArrayList<>();
            }
            return books;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析书单推荐的书
     */
    public static ArrayList<AbsBeanDetail> parseReplenishBookList(JSONArray array) {
        try {
            ArrayList<AbsBeanDetail> result = null;
            if (array != null) {
                result = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    result.add(parseReplenishBook(obj));
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析单本推荐的书
     */
    public static BeanReplenishBook parseReplenishBook(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        BeanReplenishBook book = new BeanReplenishBook();
        try {
            book.mAuthor = obj.optString("author");
            book.mBookId = obj.optString("book_id");
            book.mBookName = obj.optString("name");
            book.mNickName = obj.optString("nick_name");
            book.mCommentId = obj.optString("cmnt_id");
            book.mLikeNumber = obj.optString("like_num","0");
        } catch (Exception e) {

        }
        return book;
    }

    /**
     * 解析评论附带的书，书名字段为book_name
     */
    public static BeanReplenishBook parseNamedReplenishBook(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        BeanReplenishBook book = new BeanReplenishBook();
        try {
            book.mAuthor = obj.optString("author");
            book.mBookId = obj.optString("book_id");
            book.mBookName = obj.optString("book_name");
            book.mNickName = obj.optString("nick_name");
            book.mCommentId = obj.optString("cmnt_id");
        } catch (Exception e) {

        }
        return book;
    }

    /**
     * 解析分页评论列表
     */
    public static ArrayList<BookListComment> parseCommentList(JSONArray tList) {
        try {
            ArrayList<BookListComment> list = null;
            if (tList != null) {
                list = new ArrayList<>();
                for (int i = 0; i < tList.length(); i++) {
                    list.add(parseComment(tList.getJSONObject(i)));
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析评论列表中的评论
     */
    public static BookListComment parseComment(JSONObject obj) {
        try {
            BookListComment comment = null;
            if (obj != null) {
                comment = new BookListComment();
                fillComment(comment, obj);
                comment.replyCount = obj.optInt("reply");
                comment.avatarUserId = obj.optString("avatar");
                comment.likeCount = obj.optInt("agree");
                comment.avatarFrame = obj.optString("avatarFrame");
            }
            return comment;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析带回复的评论列表
     */
    public static ReplyBean parseCommentWithReplies(JSONObject bean) {
        try {
            ReplyBean head = new ReplyBean();
            JSONArray replyList = bean.optJSONArray("reply_list");
            if (replyList != null) {
                ArrayList<ReplyBean> replyBeans = new ArrayList<>();
                for (int i = 0; i < replyList.length(); i++) {
                    ReplyBean singleComment = new ReplyBean();
                    JSONObject obj = replyList.getJSONObject(i);
                    fillComment(singleComment, obj);
                    // In reply beans, likeCount is read from "reply_all" and "parent" goes to
                    // content2, the same as in parseReplyList.
                    singleComment.likeCount = obj.optInt("reply_all");
                    singleComment.content2 = obj.optString("parent");
                    singleComment.replies = parseReplyList(obj.optJSONArray("reply_list"));
                    replyBeans.add(singleComment);
                }
                head.replies = replyBeans;
            }
            head.subReplies = parseReplyList(bean.optJSONArray("parent_info"));
            return head;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析评论的回复列表
     */
    public static ArrayList<ReplyBean> parseReplyList(JSONArray array) {
        try {
            ArrayList<ReplyBean> list = null;
            if (array != null) {
                list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ReplyBean reply = new ReplyBean();
                    JSONObject obj = array.getJSONObject(i);
                    fillComment(reply, obj);
                    reply.content2 = obj.optString("parent");
                    reply.likeCount = obj.optInt("reply_all");
                    list.add(reply);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 填充评论
     */
    private static void fillComment(BaseComment bean, JSONObject obj) {
        bean.userId = obj.optString("user_name");
        bean.userName = obj.optString("user_nick");
        bean.time = obj.optString("time");
        bean.content = obj.optString("content");
        bean.commentId = obj.optString("id");
        JSONArray array = obj.optJSONArray("addition_books");
        if (array != null) {
            int length = array.length();
            if (length <= 0) {
                return;
            }
            try {
                for (int i = 0; i < length; i++) {
                    BeanReplenishBook book = parseNamedReplenishBook(array.getJSONObject(i));
                    bean.replenishBooks.add(book);
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Both a "new" and a "hot" object must be present. This method has no catch, so a missing one
     * leaves obj null and the next optInt call throws to the caller.
     */
    public static ReplenishBookList parseReplenishResult(JSONObject result) {
        JSONObject obj = result.optJSONObject("new");
        int newCount = obj.optInt("count");
        ArrayList<BeanReplenishBook2> arr1 = parseReplenishBook2List(obj.optJSONArray("list"));

        obj = result.optJSONObject("hot");
        int hotCount = obj.optInt("count");
        ArrayList<BeanReplenishBook2> arr2 = parseReplenishBook2List(obj.optJSONArray("list"));

        ReplenishBookList replenishList = new ReplenishBookList();
        replenishList.hotCount = hotCount;
        replenishList.newCount = newCount;
        // The hot books go in first and the new books are inserted at index arr2.size(), which is
        // the end of the list. For example, 3 hot and 2 new give hot books at 0–2 and new books at
        // 3–4. hotCount and newCount keep the server's counts, which need not equal the list
        // sizes.
        replenishList.books.addAll(arr2);
        replenishList.books.addAll(arr2.size(), arr1);
        return replenishList;
    }

    /**
     * Each element carries its own "comment" object, which parseComment turns into a bean, or null
     * when the key is missing. Here "like_num" is read as an int with a default of 0. A null array
     * gives null, and any bad element makes the whole list null.
     */
    public static ArrayList<BeanReplenishBook2> parseReplenishBook2List(JSONArray array) {
        try {
            ArrayList<BeanReplenishBook2> result = null;
            if (array != null) {
                result = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    JSONObject cObj = obj.optJSONObject("comment");
                    BeanReplenishBook2 book = new BeanReplenishBook2();
                    book.mBeanComment = BooklistParser.parseComment(cObj);
                    book.mAuthor = obj.optString("author");
                    book.mBookId = obj.optString("book_id");
                    book.mBookName = obj.optString("name");
                    book.mNickName = obj.optString("nick_name");
                    book.mCommentId = obj.optString("cmnt_id");
                    book.mLikeNumber = obj.optInt("like_num",0);
                    book.mId = obj.optString("id");
                    book.mCoverUrl = obj.optString("cover");
                    result.add(book);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
