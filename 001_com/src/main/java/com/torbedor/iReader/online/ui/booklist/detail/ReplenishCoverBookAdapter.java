/*
 * Binds BeanReplenishBook2 items into rows with a cover loaded in the background, a section label,
 * the recommender, a comment preview and a like button. newIndex, set through setNewIndex, marks
 * the position where the newest section starts, and bindTag uses it to decide which rows show a
 * "hottest" or "newest" label. Covers come from the image cache when present and are otherwise
 * fetched with VolleyLoader, keyed by holder.coverPath so that late results for a recycled row are
 * dropped. The like button posts through BookListApi and, on an "OK" reply, raises the stored
 * count and the row text.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.CommentNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReplenishCoverBookAdapter extends BaseListAdapter {
    private Context context2;
    private String fromTag;
    private String fromSource;
    /**
     * 0 means there is no hot section, so only position 0 gets a label, "newest". A positive value
     * n labels position 0 "hottest" and position n "newest".
     */
    private int newIndex = 0;

    public void setNewIndex(int newIndex){
        this.newIndex = newIndex;
    }

    private static int margin = Util.dipToPixel2(APP.getAppContext(), 20);
    private int displayWidth;

    public ReplenishCoverBookAdapter(Context context, ArrayList<BeanReplenishBook2> list, String label, String tag, String pagePosition) {
        super(context, list, label);
        context2 = context;
        fromTag = tag;
        fromSource = pagePosition;
        displayWidth = DeviceInfor.DisplayWidth();
    }


    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BookItemWithCoverHolder holder;
        if (convertView == null) {
            holder = new BookItemWithCoverHolder();
            convertView = inflater.inflate(R.layout.booklist_detail_replenish_item2, null);
            holder.tagText = (TextView) convertView.findViewById(R.id.tag_tv);
            holder.coverView = (ImageView) convertView.findViewById(R.id.booklist_replenish_iv);
            holder.centerLayout = (LinearLayout) convertView.findViewById(R.id.booklist_repelenish_center_ll);

            holder.bookNameText = (TextView) convertView.findViewById(R.id.booklist_replenish_bookname);
            holder.authorText = (TextView) convertView.findViewById(R.id.booklist_author_name);
            holder.fromText = (TextView) convertView.findViewById(R.id.booklist_from_name);
            holder.commentText = (TextView) convertView.findViewById(R.id.replenish_comment_tv);
            holder.likeNumText = (TextView) convertView.findViewById(R.id.booklist_like_num_tv);
            holder.likeLayout = (LinearLayout) convertView.findViewById(R.id.do_like_ll);

            // The DrawableCover is installed only when the row is inflated and is reused on every
            // rebind. The cover logic below needs it and skips the cover entirely if the view
            // holds another drawable type.
            Bitmap defalutBitmap = VolleyLoader.getInstance().get(context2, R.drawable.booklist_channel_cover);
            DrawableCover defaultCover = new DrawableCover(context2, null, defalutBitmap, null, -1);
            holder.coverView.setImageDrawable(defaultCover);

            convertView.setTag(holder);
        } else {
            holder = (BookItemWithCoverHolder) convertView.getTag();
        }
        // Every item must be a BeanReplenishBook2. A null item returns the recycled row with its
        // old contents.
        final BeanReplenishBook2 book = (BeanReplenishBook2) items.get(position);
        if (book == null) {
            return convertView;
        }

        // Labels are set or hidden on every bind, because a recycled row keeps its previous
        // visibility.
        bindTag(position, holder);

        // The cache key is the image directory plus the MD5 of the name and id. It is stored in
        // the holder so the callbacks can check that the row still shows this book.
        holder.coverPath = PATH.getImageSaveDir() + MD5.md5(book.mBookName + book.mBookId);
        Bitmap cacheBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        Drawable drawable = holder.coverView.getDrawable();
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover cover = (DrawableCover) drawable;
            // A valid cached bitmap is shown at once, without animation. Otherwise the animation
            // is reset and the cover is requested from mCoverUrl under the same key.
            if (!BitmapUtil2.isNullOrRecycled(cacheBitmap)) {
                cover.setCover(cacheBitmap);
                cover.invalidateSelf();
            } else {
                cover.resetAnim(holder.coverView);
                final BookItemWithCoverHolder holderCopy = holder;
                VolleyLoader.getInstance().get(book.mCoverUrl, holderCopy.coverPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // The default cover is applied only if the error belongs to the key this
                        // row holds now. Otherwise a failure for a book the row showed earlier
                        // would replace the current book's cover.
                        if (error != null && error.mCacheKey.equals(holderCopy.coverPath)) { // 如果书籍没有封面先设置默认封面
                            Bitmap defalutBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                            cover.resetDefaultBitmap(defalutBitmap);
                            cover.invalidateSelf();
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The same key check guards success: the view may be rebound before the
                        // load returns, and a result for an old key is ignored.
                        if (!BitmapUtil2.isNullOrRecycled(response.mBitmap)
                                && response.mCacheKey.equals(holderCopy.coverPath)) {
                            cover.setCoverAnim(response.mBitmap, holderCopy.coverView);
                            cover.invalidateSelf();
                        }
                    }
                });
            }
        }

        holder.bookNameText.setText(PATH.getBookNameNoQuotation(book.mBookName));
        holder.authorText.setText(APP.getString(R.string.book_detail_author) + book.mAuthor);
        holder.fromText.setText(APP.getString(R.string.booklist_detail_from) + book.mNickName);
        holder.likeNumText.setText("" + book.mLikeNumber);

        // When there is no comment text, only the label and colon are shown. The click listener is
        // cleared so a recycled row cannot open the comment of the book it showed before.
        if (book.mBeanComment == null || TextUtils.isEmpty(book.mBeanComment.content)) {
            holder.commentText.setText(APP.getString(R.string.booklist_detail_comment_reduce) + "：");
            holder.commentText.setOnClickListener(null);
        } else {
            holder.commentText.setText(APP.getString(R.string.booklist_detail_comment_reduce) + "：" + book.mBeanComment.content);
            holder.commentText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CommentNavigator.startCommentDetailForResult(APP.getCurrActivity(), label, book.mCommentId, fromTag, fromSource, 4357);
                }
            });
        }

        holder.centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bklist", label);
                map.put("ismine", "0");
                // As in ReplenishBookAdapter, only ids containing "ISBN:" or "isbn:" take the ISBN
                // path; everything else opens book detail.
                if (book.mBookId.contains("ISBN:") || book.mBookId.contains("isbn:")) {
                    map.put("ISBN", book.mBookId);
                    BookListUtils.openIsbnBook0(book.mBookId);
                } else {
                    map.put("bid", book.mBookId);
                    BookListUtils.openBookDetail0(book.mBookId);
                }
                BEvent.event("bookView", map);
            }
        });

        final BookItemWithCoverHolder likeHolder = holder;
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BEvent.event("bookUP");
                BookListApi bookListApi = new BookListApi();
                bookListApi.likeReplenishBook(label, book.mId, new ResponseCallback() {
                    @Override
                    public void onHttpEvent(int status, Object resultObj) {
                        // Status 0 returns at once, and only status 5 is handled. Its result
                        // object is cast to String and parsed as the JSON reply.
                        if (status == 0) {
                            return;
                        }
                        switch (status) {
                            case 5:
                                if (resultObj != null) {
                                    String response = (String) resultObj;
                                    try {
                                        JSONObject jsonObj = new JSONObject(response);
                                        String msg = jsonObj.getString("msg");
                                        // A msg of "OK" counts as success. Otherwise only code
                                        // "31201" shows the already-liked toast, and other codes
                                        // show nothing. A parse failure or a missing "msg" or
                                        // "code" key also ends in the already-liked toast.
                                        if ("OK".equalsIgnoreCase(msg)) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                            // post runs the update on the view's UI thread. The
                                            // count is also raised on the bean itself, so later
                                            // rebinds of this item show the new value.
                                            likeHolder.likeNumText.post(new Runnable() {
                                                @SuppressLint("SetTextI18n")
                                                @Override
                                                public void run() {
                                                    book.mLikeNumber = ++book.mLikeNumber;
                                                    likeHolder.likeNumText.setText("" + book.mLikeNumber);

                                                }
                                            });
                                        } else {
                                            String code = jsonObj.getString("code");
                                            if (code.equalsIgnoreCase("31201")) {
                                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                            }
                                        }
                                    } catch (Exception e) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                    }

                                }
                                break;
                        }
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Example: with newIndex 3, position 0 reads "hottest", position 3 reads "newest", and every
     * other position hides the label. With newIndex 0, only position 0 shows a label, and it reads
     * "newest".
     */
    private void bindTag(int position, BookItemWithCoverHolder holder) {
        if (newIndex > 0) {
            if (position == 0) {
                holder.tagText.setText(APP.getString(R.string.booklist_detail_replenish_hotest));
                holder.tagText.setVisibility(View.VISIBLE);
            } else if (position == newIndex) {
                holder.tagText.setText(APP.getString(R.string.booklist_detail_replenish_newest));
                holder.tagText.setVisibility(View.VISIBLE);
            } else {
                holder.tagText.setVisibility(View.GONE);
            }
        } else {
            if (position == 0) {
                holder.tagText.setText(APP.getString(R.string.booklist_detail_replenish_newest));
                holder.tagText.setVisibility(View.VISIBLE);
            } else {
                holder.tagText.setVisibility(View.GONE);
            }
        }
    }

    static class BookItemWithCoverHolder {
        private TextView tagText;
        public ImageView coverView;
        public LinearLayout centerLayout;
        private TextView bookNameText;
        private TextView authorText;
        public TextView fromText;
        public TextView commentText;
        public LinearLayout likeLayout;
        public TextView likeNumText;

        /**
         * The cache key of the book last bound to this row. Image callbacks compare it against
         * their own key.
         */
        private String coverPath;
    }
}
