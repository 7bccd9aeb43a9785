/*
 * Binds a list of FileDownloadInfor themes to a RecyclerView. Each item shows the theme's name and
 * size and a check mark when its name equals the reader's configured skin. The preview comes from
 * the bitmap cache, from a bundled drawable for the default theme, or from an async load through
 * VolleyLoader. Each holder records the cache key it expects, so a late image is dropped after the
 * holder has been rebound. The view type decides which holder is inflated and, in a grid, whether
 * the row spans the full width.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.SkinItemView;

import java.util.List;

/**
 * @Description: 阅读器主题适配器类
 */
public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_CATEGORY = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private Context context;
    private List<FileDownloadInfor> items;
    private OnThemeClickListener clickListener;
    private int lastPosition;

    public ThemeListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is only stored; the caller must notify the adapter of the change for the
     * RecyclerView to redraw.
     */
    public void setItems(List<FileDownloadInfor> list) {
        this.items = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any view type other than these two returns null.
        if(viewType == VIEW_TYPE_CATEGORY) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_category, viewGroup, false);
            return new CategoryHolder(view);
        } else if(viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_item, viewGroup, false);
            return new ItemHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Binding dereferences items, so setItems must have supplied a list whose size matches
        // getItemCount.
        final FileDownloadInfor item = items.get(position);
        if(holder.getItemViewType() == VIEW_TYPE_CATEGORY) {
            ((CategoryHolder) holder).categoryView.setText(item.mCategory);
        } else if(holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.titleView.setText(item.mShowName);
            boolean isChecked = item.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
            itemHolder.selectIcon.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            itemHolder.sizeView.setText(item.mShowSize);
            // The default theme always uses the bundled skin_default drawable under a fixed cache
            // key, so it never touches the network.
            if(item.mShowName.equals(APP.getString(R.string.theme_default_title))) {
                itemHolder.cacheKey = "jingdianbai";
                itemHolder.themeView.setBitmap(VolleyLoader.getInstance().get(context, R.drawable.skin_default));
            } else {
                // The key is derived from the icon URL. A cached bitmap that has not been recycled
                // is shown at once; otherwise the view is cleared first so a recycled holder does
                // not keep showing the previous theme's image.
                itemHolder.cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mIConURL);
                Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(itemHolder.cacheKey);
                LOG.I("onBindViewHolder", "onBindViewHolder item.mIConURL:" + item.mIConURL + " filePath:" + itemHolder.cacheKey + " mShowName" + item.mShowName + " isRecycle:" + BitmapUtil2.isRecycle(bitmap));
                if (!BitmapUtil2.isRecycle(bitmap)) {
                    itemHolder.themeView.setBitmap(bitmap);
                } else {
                    itemHolder.themeView.setBitmap(null);
                    if (!TextUtils.isEmpty(item.mIConURL)) {
                        VolleyLoader.getInstance().get(item.mIConURL, itemHolder.cacheKey, new ImageListener() {
                            @Override
                            public void onResponse(ImageContainer imageContainer, boolean b) {
                                LOG.I("onBindViewHolder", "onBindViewHolder filePath:" + ((ItemHolder) holder).cacheKey + " mCacheKey:" + imageContainer.mCacheKey + " mShowName" + item.mShowName + " isRecycle:" + BitmapUtil2.isRecycle(imageContainer.mBitmap));
                                if (!BitmapUtil2.isRecycle(imageContainer.mBitmap)) {
                                    // The holder may have been rebound while the image was
                                    // loading, so the bitmap is applied only if the holder still
                                    // waits for this cache key.
                                    if (imageContainer.mCacheKey.equals(((ItemHolder) holder).cacheKey))
                                        ((ItemHolder) holder).themeView.setBitmap(imageContainer.getBitmap());
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley volleyError) {
                            }
                        }, 0, 0, Bitmap.Config.ARGB_8888);
                    }
                }
            }
            // The click listener is attached only if it was set before binding, and it reports the
            // position captured when this item was bound.
            if(clickListener != null) {
                itemHolder.themeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onItemClick(view, position, item);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the item type.
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if(layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Category rows take the whole grid row; item rows take a single cell.
                    return getItemViewType(position) == VIEW_TYPE_CATEGORY ?
                            gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    private class CategoryHolder extends RecyclerView.ViewHolder {

        private TextView categoryView;

        public CategoryHolder(View itemView) {
            super(itemView);
            categoryView = (TextView) itemView.findViewById(R.id.tv_category);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        private SkinItemView themeView;
        private ImageView selectIcon;
        private TextView titleView;
        private TextView sizeView;
        /**
         * The cache key of the image this holder currently expects; it is rewritten on every bind
         * and read by the async callback.
         */
        private String cacheKey;

        public ItemHolder(View itemView) {
            super(itemView);
            themeView = (SkinItemView) itemView.findViewById(R.id.iv_theme);
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
        }
    }

    /**
     * Takes effect only for items bound after the call, because onBindViewHolder attaches the
     * click handler at bind time.
     */
    public void setOnItemClickListener(OnThemeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnThemeClickListener {
        void onItemClick(View view, int position, FileDownloadInfor item);
    }
}
