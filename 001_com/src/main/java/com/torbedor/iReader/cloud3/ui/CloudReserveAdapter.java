/*
 * Binds reserved-book rows in the cloud book list and deletes the checked ones on the server. The
 * data, edit mode, selection state, screen metrics and selection listener come from
 * BaseCloudAdapter. bindHolder reads editMode on every bind, so a mode switch takes effect on the
 * next redraw. Covers come from VolleyLoader's bitmap cache, or from a fresh request keyed by a
 * hash of the picture URL. Outside edit mode, taps open the book or buy page through the
 * presenter's activity and log a click event. In edit mode, taps only toggle selection, and
 * deleteSelected later collects the books whose mSelect is set.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean.ReserveInfo;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;

import cloud.dalvetec.ReserveDeleteTask;

public class CloudReserveAdapter extends BaseCloudAdapter<ReserveInfo> {

    /**
     * Needed to open pages and to drop deleted books from the lists; while it is null, taps that
     * open pages do nothing and deleted books stay listed.
     */
    private CloudPresenter presenter;
    /**
     * Last delete request started, kept so that cancelling the progress dialog can cancel it.
     */
    private ReserveDeleteTask deleteTask;

    public CloudReserveAdapter(Context context) {
        super(context);
    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void bindHolder(final ItemViewHolder holder, final ReserveInfo item) {
        // Discount styling is applied first, then the view is hidden further down for every
        // reserve row.
        holder.discountView.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
        holder.discountView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
        holder.setNameText(item.name, CloudPresenter.currentKeyword);
        // The cache key is derived from the picture URL, so rows with the same URL share one
        // cached bitmap.
        holder.coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.picUrl);
        final Bitmap usedBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        final Drawable drawable = holder.coverView.getDrawable();
        // A cover is set only when the image view already holds a DrawableCover; any other
        // drawable is left as it is.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover cover = (DrawableCover) drawable;
            // An unusable cached bitmap starts the loading animation and a network fetch; a usable
            // one is set directly.
            if (BitmapUtil2.isRecycle(usedBitmap)) {
                cover.resetAnim(holder.coverView);
                VolleyLoader.getInstance().get(item.picUrl, holder.coverPath, new ImageListener() {

                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                        // The row may be rebound to another book before the reply arrives;
                        // comparing the cache key with holder.coverPath stops a late reply from
                        // drawing the wrong cover.
                        if (!BitmapUtil2.isRecycle(imageContainer.mBitmap) && imageContainer.mCacheKey.equals(holder.coverPath)) {
                            cover.setCoverAnim(imageContainer.mBitmap, holder.coverView);
                            cover.invalidateSelf();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                });
            } else {
                cover.setCover(usedBitmap);
                cover.invalidateSelf();
            }
        }
        holder.discountView.setVisibility(View.GONE);
        // The action button appears only outside edit mode and only for books already on shelf. It
        // is a buy button when both bottom (the button text) and buyUrl are set, otherwise a plain "已上架" label.
        if (!editMode && item.isShelf) {
            holder.statusView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(item.bottom) && !TextUtils.isEmpty(item.buyUrl)) {

                holder.statusView.setBackgroundResource(R.drawable.shape_cloud_button_orange_selector);
                holder.statusView.setTextColor(0xfffcfcfc);
                holder.statusView.setText(item.bottom);
                holder.statusView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null == presenter || null == presenter.getView()) {
                            return;
                        }
                        // The book is stored on the view as pendingBook after the buy page is
                        // opened.
                        PageRouter.startPage(presenter.getView().getActivity(), item.buyUrl, null);
                        presenter.getView().pendingBook = item;
                        ArrayMap<String, String> clickParamsPrevious = new ArrayMap<String, String>();
                        clickParamsPrevious.put("page_type", "my_book");
                        clickParamsPrevious.put("page_name", "我的书籍");
                        clickParamsPrevious.put("page_key", "");
                        clickParamsPrevious.put("cli_res_type", "buy");
                        clickParamsPrevious.put("cli_res_name", item.name);
                        clickParamsPrevious.put("cli_res_id", item.id);
                        // The list position comes from the tag stored under cloud_item_position on
                        // the clicked view.
                        clickParamsPrevious.put("cli_res_pos", String.valueOf(v.getTag(R.id.cloud_item_position)));
                        clickParamsPrevious.put("block_type", "tab");
                        clickParamsPrevious.put("block_name", "预定");
                        clickParamsPrevious.put("block_id", "");
                        clickParamsPrevious.put("block_pos", "3");
                        BEvent.clickEvent(clickParamsPrevious, true, null);
                    }
                });
            } else {
                // A recycled row may still carry a buy listener, so it is cleared before the plain
                // label is shown.
                holder.statusView.setOnClickListener(null);
                holder.statusView.setBackgroundColor(Color.TRANSPARENT);
                holder.statusView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                holder.statusView.setText("已上架");
            }
        } else {
            holder.statusView.setOnClickListener(null);
            holder.statusView.setVisibility(View.GONE);
        }
        if (editMode) {
            // Edit mode shows the bare time and a checkbox mirroring item.mSelect; the arrow
            // becomes INVISIBLE so it keeps its space in the row.
            holder.timeView.setText(item.createTime);
            holder.selectBox.setChecked(item.mSelect);
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelection(item);
                }
            });
            holder.arrowView.setVisibility(View.INVISIBLE);
        } else {
            String timeString = String.format("预订时间：" + item.createTime);
            // 窄屏只显示时间
            if (metrics.widthPixels < 720) {
                timeString = item.createTime;
            }
            holder.timeView.setText(timeString);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            // The box is unchecked outside edit mode so that a recycled row does not show a stale
            // tick.
            holder.selectBox.setChecked(false);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In edit mode the whole row acts like the checkbox, then copies item.mSelect back
                // into it.
                if (editMode) {
                    toggleSelection(item);
                    holder.selectBox.setChecked(item.mSelect);
                } else {
                    // The selection listener is told before the presenter check, so it still hears
                    // the tap when no presenter is set.
                    if (selectionListener != null) {
                        selectionListener.onItemClick(v);
                    }
                    if (null == presenter || null == presenter.getView()) {
                        return;
                    }
                    PageRouter.startPage(presenter.getView().getActivity(), item.bookUrl, null);

                    // 我的书籍-预定书籍点击事件
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "my_book";
                    eventMapData.page_name = "我的书籍";
                    eventMapData.page_key = "";
                    eventMapData.cli_res_type = "bk";
                    eventMapData.cli_res_name = item.name;
                    eventMapData.cli_res_id = item.id;
                    eventMapData.cli_res_pos = String.valueOf(v.getTag(R.id.cloud_item_position));
                    eventMapData.block_type = "tab";
                    eventMapData.block_name = "预定";
                    eventMapData.block_id = "";
                    eventMapData.block_pos = "3";
                    ArrayMap<String, String> exts = new ArrayMap<String, String>();
                    // bk_type records whether the book is already on the shelf: 1 for yes, 0 for
                    // no.
                    exts.put("bk_type", item.isShelf ? "1" : "0");
                    eventMapData.ext = exts;
                    Util.clickEvent(eventMapData);
                }
            }
        });
    }

    @Override
    protected void deleteSelected() {
        // With no known network, no request is attempted.
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // Collects the ids, isbns and list indices of the checked books as parallel comma lists;
        // e.g. checked books at indices 0 and 2 with ids 11 and 13 give ids "11,13" and pos "0,2".
        StringBuilder ids = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder pos = new StringBuilder();
        if (books != null && books.size() > 0) {
            int size = books.size();
            for (int i = 0; i < size; i++) {
                ReserveInfo book = books.get(i);
                if (book.mSelect) {
                    ids.append(String.valueOf(book.id));
                    ids.append(",");
                    keys.append(String.valueOf(book.isbn));
                    keys.append(",");
                    pos.append(String.valueOf(i));
                    pos.append(",");
                }
            }
            // Each list gets one trailing comma per checked book, so all three lose exactly one;
            // they are either all empty or all non-empty.
            if (ids.length() > 0) {
                ids = ids.deleteCharAt(ids.length() - 1);
                pos = pos.deleteCharAt(pos.length() - 1);
                keys = keys.deleteCharAt(keys.length() - 1);
            }
        }
        // With nothing checked, no dialog or request is started.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressDialogListener() {

                @Override
                public void onCancel(Object tag) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            deleteTask = new ReserveDeleteTask(ids.toString(), keys.toString(), pos.toString());
            deleteTask.execute(new ReserveDeleteTask.Callback2() {

                @Override
                public void onResult(int resultCode, String msg, String deletedPos) {
                    APP.hideProgressDialog();
                    // Code 0 is treated as a network error and 5 as success; any other code only
                    // closes the dialog.
                    if (resultCode != 0) {
                    	if (resultCode == 5) {
                            APP.showToast(R.string.cloud_book_delete_success);
                            // This runs on the main handler and reads books as they are at that
                            // moment. Every book still checked leaves the loader's reserve lists
                            // (the shown list is one of them), then the empty state is reported.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (null != presenter) {
                                        // Walking from the end keeps the indices of the books not
                                        // yet visited valid while removals shrink the list.
                                        for (int i = books.size() - 1; i >= 0; i--) {
                                            ReserveInfo book = books.get(i);
                                            if (book.mSelect) {
                                                presenter.removeReserveBook(book);
                                            }
                                        }
                                        // Observers are notified only when a presenter did the
                                        // removal.
                                        notifyDataSetChanged();
                                    }
                                    // Reports whether the list is now empty, even when no
                                    // presenter was set.
                                    if (selectionListener != null) {
                                        selectionListener.onEmptyChanged(books.size() == 0);
                                    }
                                }
                            });
                        }
                    } else {
                        APP.showToast(R.string.tip_net_error);
                    }
                }
            });
        }
    }
}
