/*
 * Lists NotePage objects, titling each row with its page number and coloring the current page
 * differently. The page list and the current page are plain references set by the caller. The
 * highlight is decided by comparing page numbers, not object identity. Rows reuse a
 * NotePageViewHolder kept as the view's tag, and that holder applies the accent or secondary color
 * through Util.getNightColor.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class NotePageListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private NotePage             currentPage;
    private List<NotePage>       pages;

    /**
     * Holds the caller's list itself, so changes to it appear on the next redraw. While it is
     * null, getCount reports 0 and the list asks for no rows.
     */
    public void setPages(List<NotePage> pages) {
        this.pages = pages;
    }

    /**
     * Only mPageNum is compared, so a different NotePage object with the same number is
     * highlighted too.
     */
    public void setCurrentPage(NotePage page) {
        currentPage = page;
    }

    public NotePageListAdapter() {
        inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int getCount() {
        return (pages == null) ? 0 : pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        NotePageViewHolder viewHolder;
        if (cv == null) {
            cv = inflater.inflate(R.layout.notebook_chap_item, null);
            TextView titleView = (TextView) cv.findViewById(R.id.item_title);
            TextView timeView = (TextView) cv.findViewById(R.id.item_time);
            viewHolder = new NotePageViewHolder();
            viewHolder.titleView = titleView;
            viewHolder.timeView = timeView;
        } else {
            viewHolder = (NotePageViewHolder) cv.getTag();
        }
        NotePage page = pages.get(position);
        if (page != null) {
            // For mPageNum 3 the title reads "第3页". The time view is never filled for real pages;
            // only the null-page branch writes to it, setting it to empty.
            viewHolder.setTitle("第" + page.mPageNum + "页");
            if (currentPage != null && currentPage.mPageNum == page.mPageNum) {
                viewHolder.highlight();
            } else {
                viewHolder.unhighlight();
            }
        } else {
            // A null entry clears both texts but leaves whatever colors the recycled row had
            // before.
            viewHolder.setTitle("");
            viewHolder.setTime("");
        }

        cv.setTag(viewHolder);
        return cv;
    }

    /**
     * Static, so it holds no reference to the adapter. Its setters skip any view the layout did
     * not provide.
     */
    public static class NotePageViewHolder {
        TextView titleView;
        TextView timeView;

        public NotePageViewHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public void setTitle(String title) {
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        public void setTime(String time) {
            if (timeView != null) {
                timeView.setText(time);
            }
        }

        /**
         * Accent color for the current page, read from resources and passed through
         * Util.getNightColor on every call.
         */
        public void highlight() {
            int color = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
            applyTextColor(color);
        }

        /**
         * Secondary text color for all other pages. Setting it on each bind removes a highlight
         * left on a recycled row.
         */
        public void unhighlight() {
            int color = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            applyTextColor(color);
        }

        public void applyTextColor(int color) {
            if (titleView != null) {
                titleView.setTextColor(color);
            }
            if (timeView != null) {
                timeView.setTextColor(color);
            }
        }

    }
}
