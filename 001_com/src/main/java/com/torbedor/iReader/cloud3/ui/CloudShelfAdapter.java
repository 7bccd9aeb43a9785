/*
 * Fills the cloud shelf list. Each row binding first checks the local database to learn whether
 * the cloud book is already on the shelf, then shows either edit-mode selection controls or a
 * status button and a tap that opens the book detail through the presenter. Covers come from a
 * cached bitmap keyed by the local cover path or cloud cover URL, otherwise from a download whose
 * callbacks paint only while the row still expects that cover. Deleting collects the selected
 * books' ids and positions, runs a BookDeleteTask, and on code 5 removes those positions through
 * removeBooks on the application handler. Adding to the shelf hands the whole list to an
 * AddToShelfThread.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;

import cloud.dalvetec.BookDbManager;
import cloud.dalvetec.BookDeleteTask;
import cloudsync.AddToShelfThread;

import java.util.List;

/**
 * @category 云书架
 */
public class CloudShelfAdapter extends BaseCloudAdapter<CloudBook> {

    /**
     * Set through setPresenter; while it is null, tapping a row outside edit mode reaches only the
     * selection listener.
     */
    private CloudPresenter   presenter;
    /**
     * Kept so the progress dialog's cancel action can reach the running task; each new delete
     * replaces it.
     */
    private BookDeleteTask deleteTask;
    private AddToShelfThread addShelfTask;
    private BookDeleteTask.Callback2 deleteCallback = new BookDeleteTask.Callback2() {

        @Override
        public void onResult(final int code, String bookId, final String index) {
            // The progress dialog is dismissed for every result code. Code 0 shows the network
            // error toast, code 5 shows the success toast and removes the deleted positions, and
            // any other code only closes the dialog.
            APP.hideProgressDialog();
            switch (code) {
                case 0:
                    APP.showToast(R.string.tip_net_error);
                    break;
                case 5:
                    APP.showToast(R.string.cloud_book_delete_success);
                    BookDbManager.getInstance().containsBook(bookId);
                    // Posted to the application handler, so removeBooks and its redraw run on that
                    // handler's thread rather than the thread this callback arrives on.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // index is the ascending position list built in deleteSelected; it
                            // stays accurate only if the list has not changed while the request
                            // ran.
                            removeBooks(index);
                        }
                    });
                    break;
            }
        }
    };

    public CloudShelfAdapter(Context context) {
        super(context);
    }

    /**
     * Linear scan that returns the first book whose file path equals path, or null. Every book
     * needs a non-null file path, since equals is called on it.
     */
    public CloudBook findBookByPath(String path) {
        int size = getCount();
        CloudBook book;
        for (int i = 0; i < size; i++) {
            book = getItemAt(i);
            if (book.getFilePath().equals(path)) {
                return book;
            }
        }
        return null;
    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Counts books whose mIsInBookShelf is false. The flag is refreshed from the database only
     * when a row is bound, so the count reflects each book's latest binding.
     */
    public int getNotInShelfCount(){
        if(books == null){
            return 0;
        }
        int size = books.size();
        int count = 0;
        for(int i =0;i<size;i++){
            if(!books.get(i).mIsInBookShelf){
                count++;
            }
        }
        return count;
    }
    @Override
    protected void bindHolder(final ItemViewHolder holder, final CloudBook book) {
        // Only books not yet marked get a database lookup; once found, a book stays marked without
        // further checks. A found record also supplies the local file path, but only if that path
        // contains a dot and starts with the book directory.
        if(!book.mIsInBookShelf){
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.mBookId);
            if(bookItem !=null){
                book.mIsInBookShelf = true;
                if (bookItem.mFile != null && bookItem.mFile.contains(".")
                        && bookItem.mFile.startsWith(PATH.getBookDir())) {
                    book.setFilePath(bookItem.mFile);
                }
            }else{
                book.mIsInBookShelf = false;
            }
        }

        holder.setNameText(PATH.getBookNameNoQuotation(book.getBookName()),CloudPresenter.currentKeyword);

        // Date.setTime takes mUpdateTime as milliseconds; the shared Date and formatter are reused
        // for every row.
        date.setTime(book.mUpdateTime);
        final String timeStr = dateFormat.format(date);
        // In edit mode the include marker flags books on the shelf, the checkbox mirrors mSelect,
        // and the status button is hidden.
        if (editMode) {
            holder.timeView.setText(timeStr);
            if (book.mIsInBookShelf) {
                holder.includeView.setVisibility(View.VISIBLE);
            } else {
                holder.includeView.setVisibility(View.INVISIBLE);
            }
            holder.selectBox.setChecked(book.mSelect);
            holder.selectBox.setVisibility(View.VISIBLE);
            // New listeners are set on each bind because the row may have been recycled from
            // another book.
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudShelfAdapter.this.toggleSelection(book);
                }
            });
            holder.statusView.setVisibility(View.GONE);
            //点击选中
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudShelfAdapter.this.toggleSelection(book);
                    // toggleSelection changes only the flag and the counts, so a row click must
                    // update the checkbox itself; a checkbox click already shows its own new
                    // state.
                    holder.selectBox.setChecked(book.mSelect);

                }
            });
        } else {
            String tip = String.format(context.getResources().getString(R.string.cloud_buyBookTime), timeStr);
            // Screens at least 720 pixels wide get the longer cloud_buyBookTime text; narrower
            // screens show only the date.
            String time = metrics.widthPixels >= 720 ? tip : timeStr;
            holder.timeView.setText(time);
            holder.statusView.setVisibility(View.VISIBLE);
            updateButton(holder.statusView, book);
            // Selection controls are hidden and unchecked so that a row recycled from edit mode
            // shows no stale state.
            holder.includeView.setVisibility(View.INVISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            holder.selectBox.setChecked(false);
            // The book goes on the status button's tag because itemClickListener reads the item
            // from there.
            holder.statusView.setTag(book);
            holder.statusView.setOnClickListener(itemClickListener);
            //点击打开
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are dropped before any callback or navigation.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (selectionListener != null) {
                        selectionListener.onItemClick(v);
                    }
                    if (presenter != null) {

                        if (presenter.getView() != null) {

                            // The tapped book is stored as pendingBook on the presenter's view
                            // before the detail page is opened.
                            presenter.getView().pendingBook = book;
                        }
                        presenter.openBookDetail(book.mBookId);
                        
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "my_book");
                        params.put("page_name", "我的书籍");
                        params.put("page_key", "");
                        params.put("cli_res_type", "bk");
                        params.put("cli_res_name", book.getBookName());
                        params.put("cli_res_id", book.getBookId());
                        // The position comes from the tag that getItemView sets after this
                        // binding, so at tap time it matches the row.
                        params.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        params.put("block_type", "tab");
                        params.put("block_name", "书籍");
                        params.put("block_id", "");
                        params.put("block_pos", "2");
                        BEvent.clickEvent(params, true, null);
                    }
                }
            });
        }
        //本地封面
        String filePath = book.getFilePath();
        // An existing local file yields a cover path derived from that file; otherwise the cloud
        // cover URL is used as the cache key.
        if (FILE.isExist(filePath)) {
            holder.coverPath = PATH.getBookCoverPath(filePath);
        } else {
            holder.coverPath = CloudBookshelfSync.getCoverUrl(9, book.mBookId);
        }
        Bitmap cover = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        Drawable d = holder.coverView.getDrawable();
        // Covers change only through the DrawableCover installed when the row was created; any
        // other drawable leaves the cover untouched.
        if (d != null && d instanceof DrawableCover) {
            final DrawableCover cd = (DrawableCover) d;
            // When the cache misses or holds an unusable bitmap, the default state is shown and
            // the cover is downloaded by book id, cached under coverPath.
            if (BitmapUtil2.isBitmapInvalid(cover)) {
                //默认封面
                cd.resetAnim(holder.coverView);
                String bookId = String.valueOf(book.mBookId);
                if (!StringUtil.isBlank(bookId)) {
                    String url = URL.URL_COVER_DOWNLOAD + bookId;
                    url = URL.appendURLParam(url);
                    VolleyLoader.getInstance().get(url, holder.coverPath, new ImageListener() {

                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // Results are checked against holder.coverPath because the row may
                            // have been rebound to another book before the download finished; a
                            // different key is ignored.
                            if (error != null && error.mCacheKey.equals(holder.coverPath)) {
                                Bitmap defaultB = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                cd.resetDefaultBitmap(defaultB);
                                cd.invalidateSelf();
                            }
                        }

                        @Override
                        public void onResponse(ImageContainer imgContainer, boolean isImmediate) {
                            if (!BitmapUtil2.isBitmapInvalid(imgContainer.mBitmap)) {
                                if (imgContainer.mCacheKey.equals(holder.coverPath)) {
                                    cd.setCoverAnim(imgContainer.mBitmap, holder.coverView);
                                    cd.invalidateSelf();
                                }
                            } else if( BitmapUtil2.isBitmapInvalid(imgContainer.mBitmap)){
                                Bitmap defaultB = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                cd.setCoverAnim(defaultB, holder.coverView);
                                cd.invalidateSelf();
                            }
                        }
                    });
                }
            } else {
                // A cached cover is set directly, without the animation used for downloaded
                // covers.
                cd.setCover(cover);
                cd.invalidateSelf();
            }
        }
    }

    @Override
    public void updateButton(TextView btn, CloudBook book) {
        // Only status 0 is re-derived. An existing file under the book directory becomes 4, an
        // existing file elsewhere stays 0, and a missing file takes the download manager's status
        // when a task exists for that path. Example: a finished file under the book directory, on
        // the shelf, ends as 4 and shows the open label on the blue background.
        if (book.mDownStatus == 0) {
            String path = book.getFilePath();
            if (FILE.isExist(path)) {
                if (path.startsWith(PATH.getBookDir())) {
                    book.mDownStatus = 4;
                } else {
                    book.mDownStatus = 0;
                }
            } else {
                DOWNLOAD_INFO info = DownloadManager.getInstance().getTaskInfo(path);
                if (info != null) {
                    book.mDownStatus = info.downloadStatus;
                }
            }
        }
        String text = null;
        int drawableId = R.drawable.shape_cloud_button_red_selector;
        int textColor = 0;
        // Books for which CartoonUtils.isTypeTwo holds ignore download status and show only add or
        // open, according to shelf membership.
        if (!CartoonUtils.isTypeTwo(book.mResType)) {
            //正常书籍只更新下载状态
            switch (book.mDownStatus) {
                //下载中、下载等待
                case 1:
                case 3:
                    text = context.getString(R.string.cloud_down_ing);
                    textColor = context.getResources().getColor(R.color.color_common_text_accent);
                    // States 1 and 3 show accent-coloured text on a transparent background.
                    drawableId = R.color.transparent;
                    break;
                //已下载完成
                case 4:
                    // A finished book opens when it is on the shelf; otherwise it offers
                    // add-to-shelf on the default red background.
                    if (book.mIsInBookShelf) {
                        text = APP.getString(R.string.plugin_open);
                        textColor = context.getResources().getColor(R.color.colorOther4);
                        drawableId = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        text = context.getString(R.string.add_to_bookshelf);
                        textColor = context.getResources().getColor(R.color.color_common_text_accent);
                    }
                    break;
                // Any other status, including 0: shelf books get the download label on blue, and
                // other books the add-to-shelf label on the default red background.
                default:
                    if (book.mIsInBookShelf) {
                        text = APP.getString(R.string.plugin_down);
                        textColor = context.getResources().getColor(R.color.colorOther4);
                        drawableId = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        text = context.getString(R.string.add_to_bookshelf);
                        textColor = context.getResources().getColor(R.color.color_common_text_accent);
                    }
                    break;
            }
        } else {
            //漫画相关状态
            if (!book.mIsInBookShelf) {//否
                text = APP.getString(R.string.add_to_bookshelf);
                textColor = context.getResources().getColor(R.color.color_common_text_accent);
            } else {
                text = APP.getString(R.string.plugin_open);
                textColor = context.getResources().getColor(R.color.colorOther4);
                drawableId = R.drawable.shape_cloud_button_blue_selector;
            }
        }
        btn.setBackgroundResource(drawableId);
        btn.setText(text);
        btn.setTextColor(textColor);
    }

    @Override
    protected void deleteSelected() {
        // Without a network connection only a toast is shown, and no request is sent.
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        boolean tips = false;
        StringBuilder ids = new StringBuilder();
        StringBuilder index = new StringBuilder();
        if (books != null && books.size() > 0) {
            int size = books.size();
            for (int i = 0; i < size; i++) {
                CloudBook item = books.get(i);
                if (item.mSelect) {
                    // Books with a pending download or chapter-pack task are skipped and only
                    // trigger the tip afterwards. Example: selected books at positions 1 and 4
                    // with ids 100 and 200 build "100,200" and "1,4", in the ascending order
                    // removeBooks expects.
                    if (DownloadManager.getInstance().getTaskInfo(item.getFilePath()) == null &&
                            !SerializedEpubHelper.hasChapPackTasks(item.mBookId)) {
                        //添加删除书籍
                        ids.append(String.valueOf(item.mBookId));
                        ids.append(",");
                        index.append(String.valueOf(i));
                        index.append(",");
                    } else {
                        tips = true;
                    }
                }
            }
            if (ids.length() > 0) {
                // Strips the trailing commas; if no book qualified, ids stays empty and no request
                // is made.
                ids = ids.deleteCharAt(ids.length() - 1);
                index = index.deleteCharAt(index.length() - 1);
            }
        }
        if (ids.length() > 0) {
            // Cancelling the progress dialog cancels the task through the deleteTask field.
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            deleteTask = new BookDeleteTask(ids.toString(),index.toString());
            deleteTask.execute(deleteCallback);
        }
        if (tips) {
            APP.showToast(R.string.cloud_book_delete_tips);
        }
    }

    @Override
    protected void addToBookshelf(CloudFragment.OnBookOperationListener listener) {
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object obj) {
                if (addShelfTask != null) {
                    addShelfTask.cancel();
                }
            }
        }, null);
        // The thread receives the caller's listener and the whole book list; the dialog's cancel
        // action stops it through addShelfTask.
        addShelfTask = new AddToShelfThread(listener, books);
        addShelfTask.start();
    }
}
