/*
 * RecyclerView adapter for the price-reminder list, where each row is a PriceRemindItem showing
 * cover, name, current price, price drop and a pay/read button. setBooks copies the caller's list
 * into a list the adapter owns, and getItemCount and binding read that copy. Covers load
 * asynchronously, and the cover view's tag records the URL the row currently expects so a late
 * bitmap for a recycled row is dropped. Both click handlers act through the presenter, only while
 * its view is attached and the click is not a rapid repeat. The button hands a buy or read request
 * to PriceRemindCache, and the row opens the book's URL.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import app.dorsara.PriceRemindPresenter;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

public class PriceRemindAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PriceRemindBook> books;
    private PriceRemindPresenter presenter;

    public PriceRemindAdapter(Context context, PriceRemindPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder is created by createItemViewHolder as a
        // PriceRemindViewHolder.
        bindViewHolder((PriceRemindViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so any recycled holder can be rebound at any position.
        return -1;
    }

    public PriceRemindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new PriceRemindViewHolder(createItemView());
    }

    public void bindViewHolder(final PriceRemindViewHolder holder, int position) {
        PriceRemindBook book = books.get(position);
        // A null entry returns early and leaves the recycled row showing whatever it last bound.
        if (book == null) return;

        if (TextUtils.isEmpty(book.pic)) {
            holder.item.coverView.setImageBitmap(null, false);
        } else {
            // Records which URL this row now wants; the loader callback compares against it.
            holder.item.coverView.setTag(book.pic);
            ZyImageLoader.getInstance().get(book.pic, new ZyImageLoaderListener() {
                @Override
                public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                    // Accepts the bitmap only if it is usable and the tag still equals the URL
                    // this load was for, since the row may have been rebound to a different book
                    // while loading.
                    if ((bitmap != null)
                            && !bitmap.isRecycled()
                            && ((holder.item.coverView.getTag() != null) && holder.item.coverView.getTag() instanceof String)
                            && TextUtils.equals((String) holder.item.coverView.getTag(), url)) {
                        holder.item.coverView.setImageBitmap(bitmap, !isImmediate);
                    }
                }

                @Override
                public void onError(Exception e, String url, Drawable d) {
                    // An error clears the cover without checking the tag.
                    holder.item.coverView.setImageBitmap(null, false);
                }
            }, 0, 0);
        }


        // NaN counts as 0 and the cast truncates, so 9.8 shows as 9 and 0.5 becomes 0, which shows
        // the free text.
        int currPrice = Float.isNaN(book.price) ? 0 : (int) book.price;
        holder.item.nameView.setText(book.bookName);
        holder.item.curPriceView.setText(currPrice > 0 ? context.getResources().getString(R.string.price_remind_cur_price, String.valueOf(currPrice))
                : context.getResources().getString(R.string.chapter_free));

        int reducePrice = Float.isNaN(book.remindPrice) ? 0 : (int) book.remindPrice;
        // A drop of zero or less shows the translucent grey text; a positive drop shows the amber
        // text with the whole-number amount.
        if (reducePrice <= 0) {
            holder.item.remindPriceView.setTextColor(0x59222222);
            holder.item.remindPriceView.setText(context.getResources().getString(R.string.price_remind_has_reverse));
        } else {
            holder.item.remindPriceView.setTextColor(0xffeebb45);
            holder.item.remindPriceView.setText(context.getResources().getString(R.string.price_remind_reduce_price, String.valueOf(reducePrice)));
        }

        // Free rows (price truncated to 0 or less) and owned assets take the read path; e.g. price
        // 0.5 gives currPrice 0, so the button reads "read now".
        boolean payTypeIsRead = (currPrice <= 0) || book.isAsset;

        holder.item.payButton.setText(payTypeIsRead ? R.string.price_remind_readnow : R.string.price_remind_pay_now);
        holder.item.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginRely.inQuickClick()) return;
                if (book == null
                        || TextUtils.isEmpty(book.buyStr)) return;
                if (presenter == null || !presenter.isViewAttached()) return;
                // Sends the book id as a string plus readStr or buyStr chosen by the same flag as
                // the button label; the event report uses "read" or "buy" to match.
                PriceRemindCache.getInstance().requestBuy(presenter.getView().getActivity(),
                        book.bookId + "", payTypeIsRead ? book.readStr : book.buyStr);
                BookEventReporter.clickReducePrice(payTypeIsRead ? "read" : "buy", book.bookId + "", book.bookName);
            }
        });


        // Tapping anywhere else on the row opens the book's own URL through the plugin router.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginRely.inQuickClick()) return;
                if (book == null
                        || TextUtils.isEmpty(book.url)) return;
                if (presenter == null || !presenter.isViewAttached()) return;
                PluginRely.startActivityOrFragment(presenter.getView().getActivity(),
                        book.url, null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return books == null ? 0 : books.size();
    }

    private PriceRemindItem createItemView() {
        PriceRemindItem item = new PriceRemindItem(context);
        item.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return item;
    }


    /**
     * A null argument is ignored and keeps the current list; otherwise the contents are copied, so
     * later edits to the caller's list do not show. No notify call is made here, so the view
     * refreshes only when the caller notifies.
     */
    public void setBooks(List<PriceRemindBook> books) {
        if (books != null) {
            if (this.books == null) {
                this.books = new ArrayList<PriceRemindBook>();
            }
            this.books.clear();
            this.books.addAll(books);
        }
    }

    public List<PriceRemindBook> getBooks() {
        // Returns the adapter's own list, which is null until setBooks first receives a non-null
        // list.
        return this.books;
    }

    class PriceRemindViewHolder extends RecyclerView.ViewHolder {
        public PriceRemindItem item;

        public PriceRemindViewHolder(View view) {
            super(view);
            item = (PriceRemindItem) view;
        }
    }
}
