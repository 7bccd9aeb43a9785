/*
 * Binds BeanReplenishBook items into rows that show the title, "/ author", the recommender's
 * nickname and a like-count label, reusing views through a BookItemHolder stored as the row's tag.
 * Tapping the comment text opens that book's comment detail with request code 4357. Tapping the
 * book area opens the ISBN or regular book page and logs a "bookView" event with the list label.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.CommentNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ReplenishBookAdapter extends BaseListAdapter {
    private String fromTag;
    private String fromSource;
    /**
     * 20dp is converted to pixels once, when the class loads, and shared by every instance. It is
     * subtracted from the screen width when the title width is limited.
     */
    private static int horizontalMargin = Util.dipToPixel2(APP.getAppContext(), 20);
    private int displayWidth;


    /**
     * label goes to the base adapter and is reused in clicks and events. tag and pagePosition are
     * only passed on to comment navigation. The display width is read once, here.
     */
    public ReplenishBookAdapter(Context context, ArrayList<AbsBeanDetail> list, String label, String tag, String pagePosition) {
        super(context, list, label);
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
        BookItemHolder holder;
        if (convertView == null) {
            holder = new BookItemHolder();
            convertView = inflater.inflate(R.layout.booklist_detail_replenish_item, null);
            holder.bookNameText = (TextView) convertView.findViewById(R.id.replenish_book_tv);
            holder.authorText = (TextView) convertView.findViewById(R.id.replenish_author_tv);
            holder.fromText = (TextView) convertView.findViewById(R.id.account_tv);
            holder.commentText = (TextView) convertView.findViewById(R.id.read_comment_tv);
            holder.bookLayout = (RelativeLayout) convertView.findViewById(R.id.replenish_book_ll);
            holder.likeNumText = (TextView) convertView.findViewById(R.id.like_number_comment_tv);
            convertView.setTag(holder);
        } else {
            holder = (BookItemHolder) convertView.getTag();
        }
        // Every item must be a BeanReplenishBook, and any other AbsBeanDetail subtype throws
        // ClassCastException here. A null item returns the row unchanged, so a recycled row keeps
        // what it last showed.
        final BeanReplenishBook book = (BeanReplenishBook) items.get(position);
        if (book == null) {
            return convertView;
        }
        holder.bookNameText.setText(book.mBookName);

        holder.likeNumText.setText(APP.getString(R.string.booklist_detail_replenish_dolike)+book.mLikeNumber);
        holder.authorText.setText("/ " + book.mAuthor);

        // The author text must be set before this measurement, because the measurement reads it.
        // The title then gets whatever width is left, so the author stays visible. For example, a
        // 1080px screen, a 200px author and a 60px margin give a maximum of 820px.
        float authorNameWidth = holder.authorText.getPaint().measureText(holder.authorText.getText().toString());
        float bookNameMaxWidth = displayWidth - authorNameWidth - horizontalMargin;
        holder.bookNameText.setMaxWidth((int) bookNameMaxWidth);
        holder.fromText.setText(APP.getString(R.string.booklist_detail_from) + book.mNickName);
        holder.commentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CommentNavigator.startCommentDetailForResult(APP.getCurrActivity(), label, book.mCommentId, fromTag, fromSource, 4357);
            }
        });
        holder.bookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bklist", label);
                map.put("ismine", "0");
                // Ids containing "ISBN:" or "isbn:" open by ISBN and are logged under "ISBN". Any
                // other spelling, such as "Isbn:", takes the book-detail path with "bid".
                if (book.mBookId.contains("ISBN:") || book.mBookId.contains("isbn:")) {
                    BookListUtils.openIsbnBook0(book.mBookId);
                    map.put("ISBN", book.mBookId);
                } else {
                    BookListUtils.openBookDetail0(book.mBookId);
                    map.put("bid", book.mBookId);
                }
                BEvent.event("bookView", map);
            }
        });
        return convertView;
    }

    /**
     * The holder keeps the child views found at inflation so that rebinding a recycled row skips
     * findViewById.
     */
    static class BookItemHolder {
        private TextView bookNameText;
        private TextView authorText;
        private TextView fromText;
        private TextView commentText;
        private RelativeLayout bookLayout;
        private TextView likeNumText;
    }

}
