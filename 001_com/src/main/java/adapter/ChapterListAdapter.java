/*
 * Renders a table of contents as a flat list: each chapter row is indented by its nesting level,
 * and only top-level rows show a dot. Each row's color is decided by its view holder. Missing
 * chapters, and chapters whose cache the book reports as stale or absent, are dimmed. The current
 * chapter gets the accent color passed through Util.getNightColor, and other rows take the adapter
 * color when it is nonzero. The current chapter is matched by id, so after setCurrentChapter the
 * highlight moves when rows are next drawn.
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
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class ChapterListAdapter extends BaseListAdapter {
    private ChapterItem   currentChapter;
    /**
     * Indent per nesting level, 15 dp, converted to pixels once when the adapter is built.
     */
    private int           padding         = Util.dipToPixel(APP.getAppContext(), 15);
    /**
     * Highlight color for the current chapter, computed once at construction rather than on each
     * bind.
     */
    private int           nightTextColor  = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
    private BaseBook      book;

    public ChapterListAdapter(List items, ChapterItem current, int color, BaseBook book) {
        super(items, color);
        currentChapter = current;
        this.book = book;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setCurrentChapter(ChapterItem chapterItem) {
        this.currentChapter = chapterItem;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
            TextView titleView = (TextView) convertView.findViewById(R.id.item_content_id);

            viewHolder = new ChapterViewHolder();
            viewHolder.titleView = titleView;
            viewHolder.dotView = (DotImageView) convertView.findViewById(R.id.item_dot);
            viewHolder.dividerView = (ImageView) convertView.findViewById(R.id.item_div);
        } else {
            viewHolder = (ChapterViewHolder) convertView.getTag();
        }

        ChapterItem chapterItem = (ChapterItem) getItem(position);
        // The holder keeps the chapter so that applyColors can test it. It is assigned before the
        // null check, so a null item leaves chapter null and applyColors is skipped.
        viewHolder.chapter = chapterItem;
        if (chapterItem != null) {
            String title = chapterItem.mName;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage)
                title = core.convertStrFanJian(title, 1);// 简繁转换
            viewHolder.titleView.setText(title);
            // Level 1 gets no indent and level 3 gets 2 × padding; a level below 1 would give a
            // negative left padding.
            convertView.setPadding(padding * (chapterItem.mLevel - 1), 0, 0, 0);
            // Only top-level chapters show the dot. Deeper levels hide it with GONE, so the dot
            // takes no space.
            if (chapterItem.mLevel > 1)
                viewHolder.dotView.setVisibility(View.GONE);
            else
                viewHolder.dotView.setVisibility(View.VISIBLE);

            viewHolder.applyColors();
        }

        convertView.setTag(viewHolder);
        return convertView;
    }

    class ChapterViewHolder {
        DotImageView dotView;
        TextView     titleView;
        ImageView    dividerView;
        ChapterItem  chapter;

        ChapterViewHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Runs even when color is 0; then both alpha and RGB are 0, so the divider and the dimmed
         * color come out fully transparent. For 0xFF000000, the dimmed text alpha is (int)(0.3 ×
         * 255) = 76, giving 0x4C000000.
         */
        public void applyColors() {
            int transparency = color >>> 24;
            int dividerColor = ((int) (0.1f * transparency) << 24) + (color & 0x00ffffff);
            int defaultColor = ((int) (0.3f * transparency) << 24) + (color & 0x00ffffff);

            dividerView.setBackgroundColor(dividerColor);

            // The checks run in order and the first match wins, so a missing chapter stays dimmed
            // even when it is the current one. When color is 0 and no check matches, the text and
            // dot keep whatever colors they already had.
            if (chapter.mMissing) {
                titleView.setTextColor(defaultColor);
                dotView.setDotColor(defaultColor);
            } else if (currentChapter != null && currentChapter.getId() == chapter.getId()) {
                titleView.setTextColor(nightTextColor);
                dotView.setDotColor(nightTextColor);
            } else if (book instanceof Ebk3Book && Ebk3Book.isChapCacheStale(book.getBookItem().mFile, chapter.getId())) {
                // The Ebk3Book cache check is keyed by the book's file and the chapter id, and it
                // runs each time this row is bound.
                titleView.setTextColor(defaultColor);
                dotView.setDotColor(defaultColor);
            } else if (book instanceof SerializedEpubBook && ((SerializedEpubBook) book).isChapterMissing(chapter.getId())) {
                titleView.setTextColor(defaultColor);
                dotView.setDotColor(defaultColor);
            } else if (color != 0) {
                titleView.setTextColor(color);
                dotView.setDotColor(color);
            }
        }
    }
}
