/*
 * Feeds a list view of a cartoon book's bookmarks, one row per bookmark with a chapter label and a
 * page label. The bookmark's stored position is parsed into a chapter number and a page number.
 * The chapter label comes from the first of three sources that gives one: the bookmark's summary,
 * the chapter name in that chapter's head (loaded through the book path), or a formatted text
 * holding the chapter number. setBookmarks replaces the list and refreshes the view, and a null
 * list shows as no rows.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.List;

public class CartoonBookmarkAdapter extends BaseAdapter {
    /**
     * Used only to build the head path for bookmarks that have no summary.
     */
    private String bookPath;
    private List<BookMark> bookmarks;
    private Context context;
    /**
     * Stored in the row's plain tag, so a recycled row reuses its two TextViews instead of looking
     * them up again.
     */
    private class BookmarkViewHolder {
        TextView chapterText;
        TextView pageText;
    }
    public CartoonBookmarkAdapter(Context context, String bookPath) {
        this.context = context;
        this.bookPath = bookPath;
    }

    public void setBookmarks(List<BookMark> bookmarks) {
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookmarks == null ? 0 : bookmarks.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        BookmarkViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            view = View.inflate(context, R.layout.cartoon_bookmark_item, null);
            holder = new BookmarkViewHolder();
            holder.chapterText = (TextView) view.findViewById(R.id.cartoon_bookmark_chap);
            holder.pageText = (TextView) view.findViewById(R.id.cartoon_bookmark_page);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BookmarkViewHolder) view.getTag();
        }


        BookMark bookMark = bookmarks.get(position);
        // In this adapter pos[0] is used as the chapter number and pos[1] as the page number.
        int[] pos = CartoonUtils.parseOpenPosition(bookMark.mPositon);
        String chapText = bookMark.mSummary;
        // A null or empty summary both fall through to the head lookup; only when no head loads
        // does the label become the format string filled with pos[0], e.g. chapter 3 puts 3 into
        // the string.
        if (chapText == null || "".equals(chapText)) {
            String head = PATH.getCartoonPaintHeadPath(bookPath, String.valueOf(pos[0]));
            CartoonPaintHead paintHead = CartoonHeadManager.getInstance().loadHead(head);
            if (paintHead != null) {
                chapText = paintHead.mChapName;
            } else {
                chapText = String.format(APP.getString(R.string.cartoon_read_bookmark_chapter),
                        pos[0]);
            }
        }
        holder.chapterText.setText(chapText);

        holder.pageText.setText(String.format(APP.getString(R.string.cartoon_read_bookmark_page),
                pos[1]));

        // Kept under R.id.tag_key, a slot separate from the holder tag, so code that gets the row
        // view can read back the BookMark it shows.
        view.setTag(R.id.tag_key, bookMark);
        return view;
    }

    @Override
    public Object getItem(int position) {
        // A negative or too large position, or no list at all, gives null instead of throwing.
        if (position < 0 || bookmarks == null || position >= bookmarks.size()) {
            return null;
        }

        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || bookmarks == null || position >= bookmarks.size()) {
            return 0;
        }

        // The id is the bookmark's mBookID rather than the position, so two rows can report the
        // same id.
        return bookmarks.get(position).mBookID;
    }
}
