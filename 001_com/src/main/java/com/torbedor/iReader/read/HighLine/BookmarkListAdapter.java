/*
 * Adapts a list of bookmarks to list rows that show each bookmark's summary, its formatted save
 * time and its reading position as a percentage. A null list counts as empty, so after clear the
 * list shows no rows. removeItem edits the same list object that was passed to the constructor,
 * because the adapter keeps that reference.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class BookmarkListAdapter extends HighLightBaseAdapter {
    private ArrayList<BookMark> bookmarks;

    public BookmarkListAdapter(Context context, ArrayList<BookMark> bks) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        type = 2;
        bookmarks = bks;
    }

    @Override
    public int getCount() {
        return bookmarks == null ? 0 : bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing, and getView then leaves
        // that row's previous text unchanged.
        if (bookmarks != null && bookmarks.size() > position) {
            return bookmarks.get(position);
        }
        return null;
    }

    @Override
    public void removeItem(Object bk) {
        bookmarks.remove(bk);
    }

    @Override
    public void clear(){
        bookmarks = null;
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkHolder holder;
        // A new row is inflated once and its three text views are cached in a holder. A recycled
        // row gets the holder back from its tag, so findViewById is not repeated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
            TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
            TextView dateView = (TextView) convertView.findViewById(R.id.item_content_date_id);
            TextView percentView = (TextView) convertView.findViewById(R.id.item_content_p_id);
            holder = new BookmarkHolder();
            holder.titleView = contentView;
            holder.dateView = dateView;
            holder.percentView = percentView;
        } else {
            holder = (BookmarkHolder) convertView.getTag();
        }
        BookMark item = (BookMark) getItem(position);
        if (item != null) {
            // The shared Util date object is set to this bookmark's time just before formatting,
            // so each row formats its own time.
            Util.mDate.setTime(item.mDate);
            String dateText = Util.mDateFormatter.format(Util.mDate);
            holder.titleView.setText(item.mSummary);
            holder.dateView.setText(dateText);
            // mPercent is scaled by 100 and rounded to two decimals: 0.4567 becomes "45.67%".
            holder.percentView.setText(String.format( "%.2f%%", item.mPercent * 100));
        }
        // The tag is written on every call, so a newly inflated row carries its holder when it is
        // recycled later.
        convertView.setTag(holder);
        return convertView;
    }

    class BookmarkHolder {
        TextView titleView;
        TextView dateView;
        TextView percentView;
    }
}
