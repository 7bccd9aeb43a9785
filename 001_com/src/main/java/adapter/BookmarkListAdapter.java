/*
 * Turns bookmark objects into rows that show the summary text, the saved date and the reading
 * position as a percentage. Rows are recycled through a view holder stored as the view's tag. The
 * summary is converted between simplified and traditional Chinese when the read config's language
 * flag is set. A nonzero color tints the title and gives fainter variants for the date, the
 * percentage and the divider.
 */
package adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class BookmarkListAdapter extends BaseListAdapter {

    public BookmarkListAdapter(List items, int color) {
        super(items, color);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        BookmarkViewHolder viewHolder;
        if (cv == null) {
            cv = inflater.inflate(R.layout.pop_read_mark_item, null);
            TextView titleView = (TextView) cv.findViewById(R.id.item_content_id);
            TextView dateView = (TextView) cv.findViewById(R.id.item_content_date_id);
            TextView summaryView = (TextView) cv.findViewById(R.id.item_content_p_id);
            ImageView dividerView = (ImageView) cv.findViewById(R.id.item_div);

            viewHolder = new BookmarkViewHolder();
            viewHolder.titleView = titleView;
            viewHolder.dateView = dateView;
            viewHolder.summaryView = summaryView;
            viewHolder.dividerView = dividerView;

        } else {
            viewHolder = (BookmarkViewHolder) cv.getTag();
        }

        BookMark item = (BookMark) getItem(position);
        if (item != null) {
            // Reuses the shared Util.mDate instance, setting its time from the bookmark's mDate
            // before formatting, instead of creating a date object for each row.
            Util.mDate.setTime(item.mDate);
            String date = Util.mDateFormatter.format(Util.mDate);
            String summary = item.mSummary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage)
                summary = core.convertStrFanJian(summary, 1);// 简繁转换
            viewHolder.titleView.setText(summary);
            viewHolder.dateView.setText(date);
            // mPercent is a fraction, so 0.4567 becomes "45.67%". The doubled percent sign in the
            // format prints a literal percent sign.
            String percent = String.format("%.2f%%", item.mPercent * 100);
            viewHolder.summaryView.setText(percent);
        }

        // Zero means no tint, so the layout's own colors stay, including any colors left on a
        // recycled row.
        if (color != 0) {
            // Keeps the RGB part of the color and scales its alpha. For 0xFF336699, alpha 255
            // gives a divider alpha of (int)25.5 = 25 (0x19) and a text alpha of (int)127.5 = 127
            // (0x7F), so the results are 0x19336699 and 0x7F336699. Adding the two parts works
            // like OR because the alpha byte and the masked RGB do not overlap.
            int transparency = color >>> 24;
            int dividerColor = ((int) (0.1f * transparency) << 24) + (color & 0x00ffffff);
            int defaultColor = ((int) (0.5f * transparency) << 24) + (color & 0x00ffffff);

            viewHolder.dividerView.setBackgroundColor(dividerColor);

            viewHolder.titleView.setTextColor(color);
            viewHolder.dateView.setTextColor(defaultColor);
            viewHolder.summaryView.setTextColor(defaultColor);
        }

        // The tag is set on every call, so the holder can be read back with getTag when this view
        // is recycled.
        cv.setTag(viewHolder);
        return cv;
    }

    class BookmarkViewHolder {
        TextView  titleView;
        TextView  dateView;
        TextView  summaryView;
        ImageView dividerView;

        BookmarkViewHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
