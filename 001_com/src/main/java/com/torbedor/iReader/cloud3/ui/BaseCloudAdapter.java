/*
 * Backs a list of cloud book rows: it holds the book list, inflates and recycles one row layout
 * per position, and leaves the binding of row content to subclasses through bindHolder. In edit
 * mode it also keeps a multi-select state. Each item's mSelect flag is the source of truth, and
 * selectedCount and shelfSelectedCount are running tallies that clearSelection, toggleSelection,
 * selectAll and recountSelected keep in step and report through SelectionListener. Removal by
 * object or by comma-separated positions updates the list, tells the listener whether it became
 * empty, and redraws. The delete, add-to-shelf and button hooks are empty here for subclasses to
 * fill.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.ICloudBookStatus;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * @category 我的书籍
 */
public abstract class BaseCloudAdapter<T extends CloudItem> extends BaseAdapter {

    /* 编辑模式 */
    public boolean          editMode;
    public boolean          readOnly;
    /**
     * 所选书籍数
     */
    public int              selectedCount;
    /**
     * 所选书籍在书架上的书籍书
     */
    public int              shelfSelectedCount;

    /**
     * 列表首尾的间距
     */
    private static final int       topOffset         = (int) PluginRely.getAppContext().getResources().getDimension(R.dimen.cloud_book_shelf_top_offset);
    /**
     * The list passed to setData, held without copying, so removals here change the caller's list
     * too. Null means no data, which getCount reports as zero.
     */
    protected List<T>               books;
    /**
     * 选中状态监听
     */
    public SelectionListener        selectionListener;

    /**
     * One formatter and one Date are reused for every row: a subclass sets the time on date and
     * formats it during binding instead of allocating per row.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat      dateFormat        = new SimpleDateFormat("yyyy-MM-dd");
    protected Date                  date              = new Date();
    protected Context               context;
    private int                     itemSpacing;
    /**
     * item 点击监听
     */
    protected ICloudBookStatus      statusListener;
    /**
     * Filled with the display metrics in the constructor, so subclasses can choose text by screen
     * width.
     */
    protected DisplayMetrics        metrics           = new DisplayMetrics();
    /**
     * 状态按钮点击监听
     */
    public View.OnClickListener     itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selection listener hears every click, even on a view with no item tag. The
            // status listener and button refresh run only when the tag holds a CloudItem, which
            // the shelf subclass puts on its status button before attaching this listener.
            if (selectionListener != null) {
                selectionListener.onItemClick(v);
            }
            CloudItem item = (CloudItem) v.getTag();
            if (item == null) {
                return;
            }
            if (statusListener != null) {
                statusListener.onEventChangeStatus(v);
            }
            // Runs after the status listener, so the button is redrawn from the item's state as
            // that listener left it.
            updateButton((TextView) v, (T) item);
        }
    };
    /**
     * 长按监听
     */
    private View.OnLongClickListener longClickListener;


    public BaseCloudAdapter(Context context) {
        this.context = context;
        itemSpacing = Util.dipToPixel2(context, 20);
        APP.getMetrics(metrics);
    }

    /**
     * Replaces the list reference and redraws. The raw List type is not checked, yet getItemAt and
     * the selection methods treat every element as T.
     */
    public void setData(List list) {
        books = list;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return books;
    }

    /**
     * Removes the first element equal to book. The empty callback and the redraw happen only when
     * something was actually removed.
     */
    public void removeBook(final T book) {
        if (books != null && books.size() > 0) {
            if (books.remove(book)) {
                if (selectionListener != null) {
                    selectionListener.onEmptyChanged(books.size() == 0);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Out-of-range positions give null instead of throwing; with a null list getCount is zero, so
     * every index gives null.
     */
    public T getItemAt(int index) {
        if (index >= 0 && index < getCount()) {
            return books.get(index);
        }
        return null;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Indexes the list directly rather than through getItemAt, relying on callers to stay
        // below getCount.
        return getItemView(position, books.get(position), convertView);
    }

    /**
     * @category getView
     */
    protected View getItemView(final int position, final T item, View convertView) {

        ItemViewHolder holder;
        // A fresh row is inflated once and its child lookups are cached in a holder; a recycled
        // row reuses that holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cloud_store_item, null);
            holder = new ItemViewHolder();
            holder.itemView = convertView;
            holder.authorView = (TextView) convertView.findViewById(R.id.cloudBookAuthor);
            holder.nameView = (TextView) convertView.findViewById(R.id.cloudBookName);
            holder.statusView = (TextView) convertView.findViewById(R.id.cloudBookStatus);
            holder.timeView = (TextView) convertView.findViewById(R.id.cloudBookTime);
            holder.coverView = (ImageView) convertView.findViewById(R.id.cloudBookCover);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.selectBox);
            holder.includeView = convertView.findViewById(R.id.tvinclude);
            holder.discountView = (TextView) convertView.findViewById(R.id.cloud_discount_buy);
            holder.arrowView = convertView.findViewById(R.id.cloud_arrow_next);
            holder.voiceIconView = convertView.findViewById(R.id.cover_voice_icon);
            holder.tipView = (TextView) convertView.findViewById(R.id.cloudBookTip);
            // Each new cover view gets a DrawableCover wrapping the default cover bitmap; the
            // shelf subclass later casts the cover drawable to DrawableCover to swap in real
            // covers.
            Bitmap cover = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            DrawableCover dc = new DrawableCover(context, null, cover, null, -1);
            holder.coverView.setImageDrawable(dc);
            // The holder goes under a keyed tag because the plain tag is overwritten with the
            // bound item further down.
            convertView.setTag(R.id.tag_key, holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag(R.id.tag_key);
        }
        // A null element returns the row as is, with no padding change, binding or tags.
        if (item == null) {
            return convertView;
        }
        // The first row gets topOffset as top padding and the last row gets it as bottom padding.
        // Middle rows are reset to zero because a recycled row may still carry padding from an end
        // position. With a single row only the top offset applies, since position 0 is matched
        // first.
        if (position == 0) {
            convertView.setPadding(convertView.getPaddingLeft(), topOffset, convertView.getPaddingRight(), 0);
        } else if (position == getCount() - 1) {
            convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), topOffset);
        } else {
            convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), 0);
        }
        // Binding runs before the tags below are set, so tags read during binding still hold the
        // previous position's values; click handlers that read them run later, after the update.
        bindHolder(holder, item);
        convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
        convertView.setTag(item);
        // The position is also stored on the row and on its cover, status and discount views, so a
        // click handler on any of them can recover its row.
        convertView.setTag(R.id.cloud_item_position, position);
        holder.coverView.setTag(R.id.cloud_item_position, position);
        holder.statusView.setTag(R.id.cloud_item_position, position);
        holder.discountView.setTag(R.id.cloud_item_position, position);

        // Long press is wired only outside edit mode. It is cleared in edit mode because a
        // recycled row may still hold the listener.
        if(!editMode) {
            convertView.setOnLongClickListener(longClickListener);
        } else{
            convertView.setOnLongClickListener(null);
        }
        return convertView;
    }

    /**
     * @category item 数据绑定
     */
    abstract protected void bindHolder(ItemViewHolder holder, T book);

    /**
     * @category 长按监听
     */
    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setStatusListener(ICloudBookStatus listener) {
        this.statusListener = listener;
    }

    /**
     * Resets both tallies and every mSelect flag. The selection listener is told even when the
     * list is null or empty, so it still receives zero counts.
     */
    public void clearSelection() {
        selectedCount = 0;
        shelfSelectedCount = 0;
        if (books != null && books.size() > 0) {
            int size = books.size();
            for (int i = 0; i < size; i++) {
                books.get(i).mSelect = false;
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    /**
     * Flips one flag and adjusts the tallies step by step without redrawing, so callers that show
     * a checkbox update it themselves. Example: selecting two books, one of them on the shelf,
     * gives counts 2 and 1; deselecting the shelf book then gives 1 and 0. This holds only if
     * mIsInBookShelf did not change between select and deselect.
     */
    public void toggleSelection(T book) {
        book.mSelect = !book.mSelect;
        if (book.mSelect) {
            selectedCount++;
            shelfSelectedCount = book.mIsInBookShelf ? (shelfSelectedCount + 1) : shelfSelectedCount;
        } else {
            selectedCount--;
            shelfSelectedCount = book.mIsInBookShelf ? (shelfSelectedCount - 1) : shelfSelectedCount;
        }
        notifySelectionChanged();
    }

    /**
     * Marks every book selected and rebuilds both tallies from zero, so earlier counts have no
     * effect.
     */
    public void selectAll() {
        selectedCount = 0;
        shelfSelectedCount = 0;
        if (books != null && books.size() > 0) {
            int size = books.size();
            T item;
            for (int i = 0; i < size; i++) {
                item = books.get(i);
                item.mSelect = true;
                selectedCount++;
                shelfSelectedCount = item.mIsInBookShelf ? (shelfSelectedCount + 1) : shelfSelectedCount;
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    /**
     * Rebuilds both tallies from the mSelect flags, which brings them back in line if flags or
     * mIsInBookShelf were changed outside toggleSelection.
     */
    public void recountSelected() {
        selectedCount = 0;
        shelfSelectedCount = 0;
        if (books != null && books.size() > 0) {
            int size = books.size();
            T item;
            for (int i = 0; i < size; i++) {
                item = books.get(i);
                if (item.mSelect) {
                    selectedCount++;
                    shelfSelectedCount = item.mIsInBookShelf ? (shelfSelectedCount + 1) : shelfSelectedCount;
                }
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    protected void notifySelectionChanged() {
        if (selectionListener == null)
            return;

        selectionListener.onCountChanged(selectedCount, shelfSelectedCount);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Takes comma-separated positions and removes them from last to first. With ascending input
     * such as "1,4", removing 4 before 1 keeps position 1 pointing at the same book. A non-numeric
     * or out-of-range entry throws; the error is logged, earlier removals stay in place and the
     * empty callback is skipped, while the redraw in finally runs either way.
     */
    public void removeBooks(String index) {
        if (!StringUtil.isEmpty(index)) {
            String[] indexs = index.split(",");
            if (indexs != null && indexs.length > 0) {
                if (books != null) {
                    try {
                        int size = indexs.length;
                        for (int i = size - 1; i >= 0; i--) {
                            books.remove(Integer.parseInt(indexs[i]));
                        }
                        if (selectionListener != null) {
                            selectionListener.onEmptyChanged(books.size() == 0);
                        }
                    } catch (Throwable th) {
                        LOG.e(th);
                    } finally {
                        notifyDataSetChanged();
                    }
                }
            }
        }

    }
    /**
     * @category 更新状态
     */
    public void updateButton(TextView view, T provider) {

    }

    /**
     * Empty by default; the delete dialog below calls it, so deletion does nothing unless a
     * subclass overrides it.
     */
    protected void deleteSelected() {

    }

    /**
     * Empty by default; subclasses override it.
     */
    protected void addToBookshelf(final CloudFragment.OnBookOperationListener listener) {

    }

    /**
     * Only a dialog result of 11 runs deleteSelected. Every outcome logs the same event, with tg
     * set to 1 after deletion and to 2 otherwise.
     */
    protected void showRemoveDialog() {
        APP.showDialog(APP.getString(R.string.remove_book), APP.getString(R.string.file_delete), new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                
                if (which == 1) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(2));
                    BEvent.event("cldshel_bkDel", map);
                    return;
                } else if (which == 11) {
                    deleteSelected();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(1));
                    BEvent.event("cldshel_bkDel", map);
                } else {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(2));
                    BEvent.event("cldshel_bkDel", map);
                }
            }
        }, null);
    }

    /**
     * @category 多选的回调接口
     */
    public interface SelectionListener {
        /**
         * item选择
         * 
         * @param view
         */
        void onItemClick(View view);

        /**
         * 数据空之后回调
         * 
         * @param empty
         */
        void onEmptyChanged(boolean empty);

        /**
         * 选择数改变时回调
         * 
         * @param count
         */
        void onCountChanged(int count, int shelfCount);
    }

    /**
     * Caches a row's child views. coverPath records which cover the row currently expects, so
     * asynchronous image callbacks can ignore results meant for a book the row no longer shows.
     */
    public class ItemViewHolder {

        public TextView  nameView;
        public TextView  authorView;
        public TextView  statusView;
        public TextView  timeView;
        public CheckBox  selectBox;
        public View      includeView;
        public ImageView coverView;
        public String    coverPath;
        public TextView  discountView;
        public View      arrowView;
        public View      itemView;
        public View      voiceIconView;
        public TextView  tipView;

        /**
         * Empty authors clear the view. The key argument only decides whether to highlight: the
         * text that gets replaced is always CloudPresenter.currentKeyword, each occurrence wrapped
         * by the cloud_search_text format string, and the result is rendered as HTML.
         */
        public void  setAuthorText(String authors, String key){
            if(authorView == null){
                return;
            }
            if(TextUtils.isEmpty(authors)){
                authorView.setText("");
                return;
            }
            if(TextUtils.isEmpty(key)){
                authorView.setText(authors);
            } else {
                String replaceAuthors = authors.replace(CloudPresenter.currentKeyword, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.currentKeyword));
                authorView.setText(Html.fromHtml(replaceAuthors));
            }
        }

        /**
         * Applies the same keyword highlighting as setAuthorText, but to the name view.
         */
        public void setNameText(String name, String key){
            if(authorView == null){
                return;
            }
            if(TextUtils.isEmpty(name)){
                nameView.setText("");
                return;
            }
            if(TextUtils.isEmpty(key)){
                nameView.setText(name);
            } else {
                String replaceName = name.replace(CloudPresenter.currentKeyword, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.currentKeyword));
                nameView.setText(Html.fromHtml(replaceName));
            }
        }
    }
}
