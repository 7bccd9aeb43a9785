/*
 * Binds cloud notebook entries into list rows and handles deleting the selected ones. bindHolder
 * first refreshes each bean's bookshelf flag from the local database. It then shows either a
 * selection checkbox (edit mode) or a status button whose label, colour and background come from
 * updateButton. updateButton resolves a bean's download status only while it is 0 and writes the
 * result back into the bean, so later binds skip the lookup. deleteSelected joins the selected ids
 * and list positions into strings for a NoteDeleteTask, and on result 5 removes the selected beans
 * from the data and passes each one to the presenter.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cloud.dalvetec.NoteDeleteTask;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import ds.BookSyncManager;

public class CloudNotebookAdapter extends BaseCloudAdapter<CloudNotebookBean> {
    /**
     * Receives each deleted notebook through syncNotebook; while it is unset, a successful delete
     * removes nothing from the data.
     */
    private CloudPresenter presenter;
    /**
     * Held in a field so the progress dialog's cancel callback can reach the task started in
     * deleteSelected.
     */
    private NoteDeleteTask deleteTask;

    public CloudNotebookAdapter(Context context) {
        super(context);
    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void bindHolder(final ItemViewHolder holder, final CloudNotebookBean bean) {
        // Only a bean not yet marked as on the shelf is looked up; this method never clears the
        // flag, so once true the database query is skipped on later binds.
        if (!bean.mIsInBookShelf) {
            if (DBAdapter.getInstance().queryBook(bean.getFilePath()) != null) {
                bean.mIsInBookShelf = true;
            } else {
                bean.mIsInBookShelf = false;
            }
        }
        // The size string goes into authorView, so that view shows file size here rather than an
        // author.
        final String sSize = Util.getFileSizeFormatStr(bean.getFileSize());
        holder.setNameText(bean.getName(), CloudPresenter.currentKeyword);
        holder.authorView.setText(sSize);
        holder.timeView.setText(bean.getUpdateTimeString());

        // In edit mode both the checkbox and the whole row toggle selection, and the status button
        // is hidden.
        if (editMode) {
            if (bean.mIsInBookShelf) {
                holder.includeView.setVisibility(View.VISIBLE);
            } else {
                holder.includeView.setVisibility(View.INVISIBLE);
            }
            holder.selectBox.setChecked(bean.mSelect);
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelection(bean);
                }
            });

            holder.statusView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelection(bean);
                    // The row click does not reach the checkbox, so its checked state is copied
                    // from the bean after toggling.
                    holder.selectBox.setChecked(bean.mSelect);
                }
            });

            holder.tipView.setVisibility(View.GONE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
            updateButton(holder.statusView, bean);
            holder.includeView.setVisibility(View.INVISIBLE);
            holder.selectBox.setVisibility(View.INVISIBLE);
            holder.selectBox.setChecked(false);

            // The bean is carried as the button's tag so the shared itemClickListener can tell
            // which row was pressed.
            holder.statusView.setTag(bean);
            holder.statusView.setOnClickListener(itemClickListener);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener != null) {
                        selectionListener.onItemClick(v);
                    }
                }
            });

            // notebooks above version 2 cannot be downloaded
            if (bean.getVersion() > 2) {
                holder.tipView.setText(context.getString(R.string.notebook_nonsupport_download));
                holder.tipView.setVisibility(View.VISIBLE);
                holder.authorView.setPadding(0, 0, 0, 0);
            } else {
                holder.tipView.setVisibility(View.GONE);
                // Without the tip line, the size text is pushed down by padding_margin_7; with the
                // tip shown it sits flush.
                int padding = (int) APP.getResources().getDimension(R.dimen.padding_margin_7);
                holder.authorView.setPadding(0, padding , 0, 0);
            }
        }
    }

    @Override
    protected void addToBookshelf(CloudFragment.OnBookOperationListener listener) {

    }

    @Override
    public void updateButton(TextView button, CloudNotebookBean bean) {
        // Red selector is the default background; only the open and shelf-download cases swap it
        // for blue, and status 1 or 3 replaces it with a transparent colour.
        int resId = R.drawable.shape_cloud_button_red_selector;
        int color;
        String title;

        int ver = bean.getVersion();
        // A version above 2 gets a disabled add_to_bookshelf button and returns early, so no
        // download status is resolved for it.
        if (ver > 2) {
            title = context.getString(R.string.add_to_bookshelf);
            color = context.getResources().getColor(R.color.color_common_accent_disable);
            resId = R.drawable.shape_cloud_button_red_selector;
            button.setText(title);
            button.setTextColor(color);
            button.setBackgroundResource(resId);
            button.setEnabled(false);
            return;
        } else {
            button.setEnabled(true);
        }

        // While status is 0, a file that exists and is on the shelf becomes 4; otherwise the sync
        // manager's download info supplies the status. Either result is stored in the bean so the
        // next call skips this block.
        int status = bean.mDownStatus;
        if (status == 0) {
            String path = bean.getFilePath();
            if (FILE.isExist(path) && bean.mIsInBookShelf) {
                status = 4;
                bean.mDownStatus = status;
            } else {
                DOWNLOAD_INFO info = BookSyncManager.getInstance().getDownloadInfo(path);
                if (info != null) {
                    status = info.downloadStatus;
                    bean.mDownStatus = status;
                }
            }
        }

        // Example: status 0, file present, bean on the shelf gives 4, which shows plugin_open on
        // the blue selector; if the bean is off the shelf, 4 shows add_to_bookshelf on red.
        switch (status) {
            case 4: {
                if (bean.mIsInBookShelf) {
                    title = APP.getString(R.string.plugin_open);
                    color = context.getResources().getColor(R.color.colorOther4);
                    resId = R.drawable.shape_cloud_button_blue_selector;
                } else {
                    title = context.getString(R.string.add_to_bookshelf);
                    color = context.getResources().getColor(R.color.color_common_text_accent);
                }
                break;
            }

            case 1:
            case 3: {
                title = context.getString(R.string.cloud_down_ing);
                color = context.getResources().getColor(R.color.color_common_text_accent);
                resId = R.color.transparent;
                break;
            }

            // Covers every other value, including 0 when no download info was found.
            default: {
                if (bean.mIsInBookShelf) {
                    title = APP.getString(R.string.plugin_down);
                    color = context.getResources().getColor(R.color.colorOther4);
                    resId = R.drawable.shape_cloud_button_blue_selector;
                } else {
                    title = context.getString(R.string.add_to_bookshelf);
                    color = context.getResources().getColor(R.color.color_common_text_accent);
                }
                break;
            }
        }

        button.setBackgroundResource(resId);
        button.setText(title);
        button.setTextColor(color);
    }

    @Override
    protected void deleteSelected() {
        // Without a known network type, only a toast is shown and no task is started.
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        // Ids and positions are appended in step, each followed by a comma, so the nth id pairs
        // with the nth position; the trailing comma is then removed. Example: selected rows 0 and
        // 2 with ids 11 and 15 give "11,15" and "0,2".
        StringBuilder builderIds = new StringBuilder();
        StringBuilder builderPos = new StringBuilder();
        if (books != null && books.size() > 0) {
            for (int i = 0; i < books.size(); i++) {
                final CloudNotebookBean b = books.get(i);
                if (b.mSelect) {
                    builderIds.append(String.valueOf(b.getBookId()));
                    builderIds.append(",");

                    builderPos.append(String.valueOf(i));
                    builderPos.append(",");
                }
            }

            if (builderIds.length() > 0) {
                builderIds = builderIds.deleteCharAt(builderIds.length() - 1);
                builderPos = builderPos.deleteCharAt(builderPos.length() - 1);
            }
        }

        // With nothing selected, neither the dialog nor the task is started.
        if (builderIds.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object o) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);

            deleteTask = new NoteDeleteTask(builderIds.toString(), builderPos.toString());
            deleteTask.execute(new NoteDeleteTask.Callback2() {
                @Override
                public void onResult(int id, String action, String data2) {
                    // The dialog is hidden for every result id before the id is examined.
                    APP.hideProgressDialog();

                    switch (id) {
                        case 0: {
                            APP.showToast(R.string.tip_net_error);
                            break;
                        }
                        case 5: {
                            APP.showToast(R.string.cloud_book_delete_success);
                            // Removal is posted to the application handler, so the data changes on
                            // that handler's thread rather than inside the callback.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (presenter != null && getData() != null) {
                                        // Iterates from the end so removing an item does not shift
                                        // the indexes still to be visited.
                                        for (int i = getData().size() - 1; i >= 0; i--) {
                                            CloudNotebookBean b = getData().get(i);
                                            if (b.mSelect) {
                                                getData().remove(b);
                                                presenter.syncNotebook(b);
                                            }
                                        }
                                    }

                                    // Tells the listener whether the data became empty after
                                    // removal.
                                    if (selectionListener != null) {
                                        selectionListener.onEmptyChanged(getData().size() == 0);
                                    }
                                }
                            });
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }
}
