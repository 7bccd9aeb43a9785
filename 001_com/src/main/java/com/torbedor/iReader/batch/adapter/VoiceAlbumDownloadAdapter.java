/*
 * Lists downloaded voice albums (VoiceAlbumInfo) and cartoons (ParserPaints), each with a check
 * status, where 1 means checked and 0 unchecked. setItems replaces the list while keeping or
 * forcing check marks, the view type selects an AlbumItemHolder or BookItemBinder, and each bind
 * attaches a listener that talks to the DownloadPresenter. Clicking a row asks the presenter to
 * confirm deletion. Outside edit mode the check action opens the item's detail page; in edit mode
 * it reports the checked count and whether all items are checked.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.tools.StringUtil;

import cartoon.track.DownloadStats;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载专辑和漫画 Adapter
 */
public class VoiceAlbumDownloadAdapter<T extends DownloadData> extends RecyclerView.Adapter {

    /**
     * Null until the first setItems call; getItemCount and the selection and query methods treat
     * null as an empty list.
     */
    private List<T> items;
    private Context context;
    private boolean editMode = false;
    /**
     * Only written, never read back: it is reset to 0, or set to the number of items checked by
     * selectAll before being reported, while getCheckedCount recounts the list.
     */
    private int checkedCount;
    private DownloadPresenter presenter;

    public static final int TYPE_VOICE_ALBUM = 1;

    public static final int TYPE_PARSER_PAINT = 2;

    public VoiceAlbumDownloadAdapter(Context context, DownloadPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    // Carries the check state of the current items over to the new list
    public void setItems(List<T> otherItems, boolean defCheck) {
        // With no previous list the new list is taken as is, even when defCheck is true.
        if (items == null || items.isEmpty()) {
            items = otherItems;
        } else {
            if (defCheck) {
                for (T other : otherItems) {
                    other.setCheckStatus(1);
                }
            } else {
                // Each new item copies the status of the first old item that checkEquals matches,
                // and unmatched new items keep their own. Example: old [X checked] and new [X, Y]
                // leave X checked and Y as it came.
                for (T other : otherItems) {
                    for (T origin : items) {
                        if (other.checkEquals(origin)) {
                            other.setCheckStatus(origin.getCheckedStatus());
                            break;
                        }
                    }
                }
            }
            // The list is replaced and the adapter is not notified here.
            this.items = otherItems;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only ParserPaints gets TYPE_PARSER_PAINT; every other item, VoiceAlbumInfo or not, uses
        // the album holder.
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_VOICE_ALBUM;
        } else if (items.get(position) instanceof ParserPaints) {
            return TYPE_PARSER_PAINT;
        } else {
            return TYPE_VOICE_ALBUM;
        }
    }

    /**
     * Each holder gets its own DownloadItemLayout, and an unknown view type falls back to the
     * album holder.
     */
    public DownloadItemHolder createItemHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout layout = new DownloadItemLayout(context);
        switch (viewType) {
            case TYPE_VOICE_ALBUM:
                return new AlbumItemHolder(context, layout);
            case TYPE_PARSER_PAINT:
                return new BookItemBinder(context, layout);
            default:
                return new AlbumItemHolder(context, layout);
        }
    }

    public void bindItemHolder(DownloadItemHolder viewHolder, int position) {
        // The listener is set again on each bind because holders are reused, and its callbacks
        // read editMode and items when they fire.
        DownloadData data = items.get(position);
        if (data instanceof VoiceAlbumInfo) {
            AlbumItemHolder itemDecorator = (AlbumItemHolder) viewHolder;
            itemDecorator.bindData(viewHolder, (VoiceAlbumInfo) data, editMode);
            viewHolder.setListener(new DownloadItemHolder.ItemActionListener<VoiceAlbumInfo>() {
                @Override
                public void onRefresh() {
                    notifySelection();
                    updateSelectAll();
                }

                @Override
                public void onItemClick(VoiceAlbumInfo item) {
                    // Clicking a row asks the presenter to confirm deleting this album.
                    if (item == null) {
                        return;
                    }
                    if (presenter != null) {
                        presenter.confirmDeleteItem(item);
                    }
                }

                @Override
                public void onItemCheck(VoiceAlbumInfo item) {
                    if (!editMode) {
                        if (item == null) {
                            return;
                        }
                        // mAlbumType must be a decimal number to become the book type passed to
                        // openDetail. A blank value returns early, and a non-numeric one throws
                        // inside the try and is caught, so nothing opens.
                        if (StringUtil.isBlank(item.mAlbumType)) {
                            return;
                        }
                        try {
                            int bookType = Integer.parseInt(item.mAlbumType);
                            if (presenter != null) {
                                presenter.openDetail(String.valueOf(item.mVoiceAlbumId), item.mAlbumName, bookType, false);
                            }

                        } catch (Exception e) {
                        }
                    } else {
                        // In edit mode the check has already changed, so only the count and the
                        // all-checked state are reported.
                        notifySelection();
                        updateSelectAll();
                    }
                }
            });
        } else if (data instanceof ParserPaints) {
            BookItemBinder itemDecorator = (BookItemBinder) viewHolder;
            itemDecorator.bindData(viewHolder, (ParserPaints) data, editMode);
            viewHolder.setListener(new DownloadItemHolder.ItemActionListener<ParserPaints>() {

                @Override
                public void onRefresh() {
                    notifySelection();
                    updateSelectAll();
                }

                @Override
                public void onItemClick(ParserPaints item) {
                    if (item == null) {
                        return;
                    }
                    // Asks for deletion confirmation for a cartoon; the statistics call runs even
                    // when presenter is null.
                    if (presenter != null) {
                        presenter.confirmDeleteItem(item);
                    }
                    DownloadStats.clickDeleteDownloaded();
                }

                @Override
                public void onItemCheck(ParserPaints item) {
                    if (!editMode) {
                        if (item == null) {
                            return;
                        }
                        // The open is recorded in statistics before the detail page is requested.
                        DownloadStats.clickBookDownloaded(item.mCartoonId, item.mCartoonName);
                        if (presenter != null) {
                            // 28: book type of cartoons
                            presenter.openDetail(item.mCartoonId, item.mCartoonName, 28, false);
                        }
                    } else {
                        notifySelection();
                        updateSelectAll();
                    }
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((DownloadItemHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the adapter's own list, so edits made through it change what the adapter binds,
     * without any notify call.
     */
    public List<T> getItems() {
        return items;
    }

    private void updateSelectAll() {
        // Returns without reporting when there is no list.
        if (items == null) {
            return;
        }

        // True unless some item has status 0, so an empty list reports true to setBatchMode.
        boolean isAll = true;
        for (T item : items) {
            if (item.getCheckedStatus() == 0) {
                isAll = false;
                break;
            }
        }
        if (presenter != null) {
            presenter.setBatchMode(isAll);
        }
    }

    private void notifySelection() {
        if (presenter != null) {
            presenter.setCheckedCount(getCheckedCount());
        }
    }

    public void clearCheckedCount() {
        checkedCount = 0;

    }

    public void setEditMode(boolean editMode) {
        // A null list makes the call a no-op and editMode keeps its old value.
        if (items == null) return;
        this.editMode = editMode;
        // Leaving edit mode clears every check and reports 0 to the presenter.
        if (!editMode) {
            for (T album : items) {
                album.setCheckStatus(0);
            }
            checkedCount = 0;
            presenter.setCheckedCount(checkedCount);
        }
        // Rebinds every row so the holders see the new editMode.
        notifyDataSetChanged();
    }

    public void selectAll(boolean isAll) {
        // checkedCount is reset before the null check, so with no list it ends at 0 and nothing is
        // reported; otherwise it becomes items.size() or 0.
        checkedCount = 0;
        if (items == null) {
            return;
        }
        for (T item : items) {
            item.setCheckStatus(isAll ? 1 : 0);
            if (isAll) {
                checkedCount++;
            }
        }
        presenter.setCheckedCount(checkedCount);
    }

    public int getCheckedCount() {
        if (items == null) {
            return 0;
        }
        int count = 0;
        // Counts status 1 only; statuses 1, 1, 0 give 2.
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    public List<T> getCheckedItems() {
        // Builds a new list of the status-1 items in list order, which is empty when there is no
        // list.
        List<T> downloadItems = new ArrayList<>();
        if (items == null) {
            return downloadItems;
        }
        for (T item : items) {
            if (item.getCheckedStatus() != 1) {
                continue;
            }
            downloadItems.add(item);
        }
        return downloadItems;
    }
}
