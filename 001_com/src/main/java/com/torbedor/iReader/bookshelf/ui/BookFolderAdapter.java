/*
 * Backs the grid of folders offered as move targets, building each cell from cursors queried
 * straight from the database rather than from a cache. A BookShelfCursorHolder wraps the folder
 * cursor given to the constructor and maps each cell to a folder title, whose books are then
 * queried to fill up to four preview covers. When showAllItem is set, an extra first cell lists
 * the books without a category and every later position is shifted back by one. Selection
 * callbacks are no-ops here, so the cells show covers but never carry a checked state.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;

/**
 * 移动到文件夹的的adapter
 * 
 */
public class BookFolderAdapter extends ShelfBaseAdapter implements ShelfSelectionCallback {

	private Context context;
	private BookShelfCursorHolder cursorHolder;
	private boolean showAllItem;

	public BookFolderAdapter(Context context, ViewGridMoveToFolder bookGridView, Cursor cursor, boolean showAllItem) {
		this.context = context;
		// The folder cursor is owned by the holder from here on; getCount and getView both read
		// through it, so the cursor must stay open while the adapter is in use.
		cursorHolder = new BookShelfCursorHolder(this.context, cursor);
		this.showAllItem = showAllItem;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@SuppressLint("InflateParams")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookImageFolderView itemView = null;
		Cursor cursor = null;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (BookImageFolderView) vi.inflate(R.layout.bookshelf_grid_folder_item, null);

		} else {
			itemView = (BookImageFolderView) convertView;
		}
		// Covers are paused before any rebinding because convertView may still be showing another
		// folder's books.
		itemView.pauseCovers();
		if (showAllItem && position == 0) {
			cursor = DBAdapter.getInstance().queryAllBookWithoutCategory();
			itemView.setFolderName(APP.getString(R.string.bksh_all_class));
			FolderIconDrawable mClassfyNameDrawable = new FolderIconDrawable();
			mClassfyNameDrawable.setText(context.getResources().getString(R.string.bookshelf__general__without_category));
			itemView.setmClassfyNameDrawable(mClassfyNameDrawable);
		} else {

			// Example: with showAllItem true and three folders, getCount is 4 and position 1 maps
			// to holder index 0.
			position = showAllItem ? position - 1 : position;
			ShelfItemBean info = cursorHolder.getShelfItemInfo(position);
			itemView.setFolderName(info.title);
			cursor = DBAdapter.getInstance().queryShelfItemBooks(info.title, null, null);
			FolderIconDrawable mClassfyNameDrawable = new FolderIconDrawable();
			mClassfyNameDrawable.setText(info.title);
			itemView.setmClassfyNameDrawable(mClassfyNameDrawable);
		}
		itemView.reset();
		itemView.setFolder(true);
		if (cursor != null) {
			// At most four rows are read for the preview covers; a row whose holder is null still
			// uses up one of the four slots.
			for (int i = 0; i < 4; i++) {
				if (cursor.moveToNext()) {
					BookItem2 item = DBAdapter.getInstance().creatHolder(cursor);
					if (item == null)
						continue;
					// For this book type, download and resource fields are filled from the catalog
					// row looked up by fileSize; any exception is swallowed so the book still gets
					// a cover, and the catalog cursor is closed in finally either way.
					if (item.bookType == 5) {
						Cursor cursorCatalog = null;
						try {
							cursorCatalog = DBAdapter.getInstance().queryCatalogItemById(item.fileSize);
							if (cursorCatalog.moveToFirst()) {
								item.downloadState = cursorCatalog.getInt(cursorCatalog.getColumnIndex("resource_type"));
								item.resourceName = cursorCatalog.getString(cursorCatalog.getColumnIndex("resource_name"));
								item.downloadProgress = cursorCatalog.getInt(cursorCatalog.getColumnIndex("resource_id"));
								item.sourceType = cursorCatalog.getInt(cursorCatalog.getColumnIndex("resource_version"));
							}
						} catch (Exception e) {
						} finally {
							Util.close(cursorCatalog);
						}
					}
					// When the stored local path is only the derived cover path for this uuid, it
					// is cleared so setCover is given an empty path next to the type's default
					// cover.
					if (item.bookType == 12 && PATH.getBookCoverPath(item.uuid).equals(item.localPath)) {
						item.localPath = "";
					}
					BookSHUtil.refreshDownloadState(item);
					itemView.addBookItem(item);
					switch (i) {
					case 0:
						itemView.setCover(context, 0, BitmapUtil2.getCoverForType(item.bookType), item.localPath, item.isSelected, false, item.isHidden, item.isLocalBook);
						break;
					case 1:
						itemView.setCover(context, 1, BitmapUtil2.getCoverForType(item.bookType), item.localPath, item.isSelected, false, item.isHidden, item.isLocalBook);
						break;
					case 2:
						itemView.setCover(context, 2, BitmapUtil2.getCoverForType(item.bookType), item.localPath, item.isSelected, false, item.isHidden, item.isLocalBook);
						break;
					case 3:
						itemView.setCover(context, 3, BitmapUtil2.getCoverForType(item.bookType), item.localPath, item.isSelected, false, item.isHidden, item.isLocalBook);
						break;

					default:
						break;
					}
				} else {
					// Once the cursor runs out before four books, the cell is only redrawn, so its
					// remaining cover slots stay as reset() left them.
					itemView.postInvalidate();
				}
			}
		}
		// The per-cell books cursor is opened on each bind and must be closed here, or a cursor
		// would leak for every scroll.
		if (cursor != null)
			cursor.close();
		return itemView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// The extra "all books" cell adds one to the holder's count only when showAllItem is set.
		return showAllItem ? cursorHolder.getItemCount() + 1 : cursorHolder.getItemCount();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of being passed on to the base adapter.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public void setItemChecked(int position, boolean checked) {
	}

	@Override
	public boolean isItemChecked(int position) {
		return false;
	}

	@Override
	public void toggleItem(int position) {
	}

	@Override
	public boolean isItemSelectable(int position) {
		return false;
	}

	@Override
	public int getSelectedCount() {
		return 0;
	}
}
