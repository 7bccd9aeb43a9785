/*
 * Shows cloud notebooks as a plain list, one row per NoteBook with note count, name, update date
 * and cover. getView builds or recycles a row and its ViewHolder, then bindView fills it. bindView
 * shows a cached cover at once, or starts an asynchronous load whose callbacks write into the
 * row's DrawableCover only while the row still shows the same cover path. updateBook merges fresh
 * counts from a NoteBook with a matching unique key and drops that entry once no notes remain. Row
 * clicks are passed to the registered NoteBookSelectListener.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.DrawableCover;

import java.util.ArrayList;

public class NoteBookAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until the first addBooks call; getCount and getItem treat null as an empty list.
     */
    private ArrayList<NoteBook> books;
    /**
     * Only decides whether the note count is shown in each row.
     */
    private boolean editMode;

    private NoteBookSelectListener listener;

    public NoteBookAdapter(Context context) {
        this.context = context;
        this.editMode = false;
    }

    public void setOnNoteBookClickListener(NoteBookSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The list is created even when the argument is null; new items are appended at index
     * getCount(), which equals the current size.
     */
    public void addBooks(ArrayList<NoteBook> books) {
        if (this.books == null) {
            this.books = new ArrayList<>();
        }

        if (books == null) {
            return;
        }

        this.books.addAll(getCount(), books);
    }

    /**
     * Returns the state after flipping it.
     */
    public boolean toggleEditMode() {
        this.editMode = !editMode;
        return editMode;
    }

    /**
     * Matches on mUnique; a null argument or one without a key matches nothing. The loop breaks
     * right after the first match, so a removal inside it never lets the index run past the
     * shortened list. Example: an update whose mTotalNoteNum is 0 copies the counts, then removes
     * that entry.
     */
    public void updateBook(NoteBook book) {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            NoteBook b = (NoteBook) getItem(i);
            if (book != null && book.mUnique != null && book.mUnique.equals(b.mUnique)) {
                b.mNotenums = book.mNotenums;
                b.mMarknums = book.mMarknums;
                b.mScaleNotenums = book.mScaleNotenums;
                b.mTotalNoteNum = book.mTotalNoteNum;
                // a book without any notes left is dropped from the list
                if (b.mTotalNoteNum <= 0) {
                    removeBook(i);
                }
                break;
            }
        }
    }

    private void removeBook(int index) {
        if (books != null) {
            books.remove(index);
        }
    }

    /**
     * Resets mEdit on every item, then refreshes the view; with no list the count is 0 and only
     * the refresh runs.
     */
    public void clearEditState() {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            books.get(i).mEdit = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books == null ? null : books.get(position);
    }

    /**
     * The position doubles as the id, so ids change when items are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NoteBook book = (NoteBook) getItem(position);
        View view = convertView;
        ViewHolder holder;
        // A new row gets its holder and a DrawableCover holding the channel placeholder; bindView
        // only loads covers when the ImageView holds that drawable type.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.cloud_note_book_item, null);
            view = layout;

            holder = new ViewHolder();
            holder.nameView = (TextView) layout.findViewById(R.id.cloudNoteName);
            holder.timeView = (TextView) layout.findViewById(R.id.cloudNoteBookTime);
            holder.numView = (TextView) layout.findViewById(R.id.cloudNoteBookNum);
            holder.coverView = (ImageView) layout.findViewById(R.id.cloudNoteBookCover);
            holder.lineBg = (RelativeLayout) layout.findViewById(R.id.lineBg);
            Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            DrawableCover dc = new DrawableCover(context, null, def, null, -1);
            holder.coverView.setImageDrawable(dc);
            layout.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set on both paths, so a recycled row simply stores the same holder again.
        view.setTag(holder);

        bindView(holder, book);

        return view;
    }

    private void bindView(final ViewHolder holder, final NoteBook book){
        // The count shown is mNotenums plus mScaleNotenums, e.g. 3 and 2 display 5.
        holder.numView.setText(String.valueOf(book.mNotenums + book.mScaleNotenums));
        holder.nameView.setText(PATH.getBookNameNoQuotation(book.mBookName));
        String sFileTime = (String) DateFormat.format("yyyy-MM-dd", book.mLastUpdateTime);
        holder.timeView.setText(sFileTime);
        holder.numView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        final String unique = book.mUnique;
        // Stored in the holder so load callbacks arriving after the row is recycled can be
        // compared against the path now bound.
        holder.coverPath = PATH.getCoverDir() + book.mBookName + ".jpg";
        Bitmap b = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        Drawable drawable = holder.coverView.getDrawable();
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover dc = (DrawableCover) drawable;
            // An invalid cached bitmap restarts the placeholder animation and starts a load; a
            // valid one is set on the drawable directly.
            if (BitmapUtil.isInvalid(b)) {
                dc.resetAnim(holder.coverView);
                String url = "";
                // A download URL is built only from a non-empty numeric key other than "0";
                // otherwise url stays empty and only the local cover path is passed on.
                if (!StringUtil.isEmpty(unique) && !unique.equals("0")
                        && StringUtil.isNumeric(unique)) {
                    url = URL.URL_COVER_DOWNLOAD + unique;
                    url = URL.appendURLParam(url);
                }
                VolleyLoader.getInstance().get(url, holder.coverPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean immediate) {
                        // ignore responses for a cover this recycled view no longer shows
                        if (!BitmapUtil.isInvalid(response.mBitmap)
                                && response.mCacheKey.equals(holder.coverPath)) {
                            dc.setCoverAnim(response.mBitmap, holder.coverView);
                            dc.invalidateSelf();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // On failure for the path still bound, the drawable falls back to the
                        // default book cover.
                        if (error != null && error.mCacheKey.equals(holder.coverPath)) {
                            Bitmap localCover = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                            dc.resetDefaultBitmap(localCover);
                            dc.invalidateSelf();
                        }
                    }
                });
            } else {
                dc.setCover(b);
                dc.invalidateSelf();
            }
        }

        // Only the lineBg area reports clicks, passing the book captured when this row was bound.
        holder.lineBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNoteBookClick(book);
                }
            }
        });
    }

    /**
     * Caches a row's views plus the cover path last requested for it.
     */
    class ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView timeView;
        TextView numView;
        RelativeLayout lineBg;
        String coverPath;
        NoteBook book;
    }

    public interface NoteBookSelectListener {
        void onNoteBookClick(NoteBook book);
    }
}
