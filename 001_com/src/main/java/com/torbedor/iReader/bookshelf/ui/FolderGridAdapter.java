/*
 * Fills a bookshelf grid with folder-style cells, one BookImageFolderView per BookItem2 in a
 * CopyOnWriteArrayList. Selection is not stored on the items. BookShelfCache holds it, keyed by
 * each item's fileSize, and setItemChecked, isItemChecked, isAllSelected and getView all consult
 * that same singleton. A position stored through setCount is drawn invisible but keeps its slot.
 * When the base class reports price reminder updates, refresh reloads the list from
 * CloudBookshelfSync, using the first item's version string as the folder key.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

import app.callback.CountProvider;

public class FolderGridAdapter extends ShelfBaseAdapter implements ShelfSelectionCallback,CountProvider {
	private CopyOnWriteArrayList<BookItem2> items;
	/**
	 * -100 can never equal a real position, so no cell is hidden until setCount stores one.
	 */
	private int selectedPosition = -100;
	private Context context;
	public OnItemSelectListener folderAdapterListener;
	private int lastPosition = -1;
	interface OnItemSelectListener {
		void onSelectionChanged(int index, boolean selected);
	}

	public FolderGridAdapter(Context context,CopyOnWriteArrayList<BookItem2> items) {
		this.context=context;
		this.items = items;
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		folderAdapterListener = listener;
	}

	public void setItems(CopyOnWriteArrayList<BookItem2> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing on a null or empty list. Otherwise the first item's version is the folder key;
	 * with an empty key the current list is kept, but the views are still rebuilt.
	 */
	@Override
	protected void refresh() {
		if (items != null && items.size() > 0) {
			BookItem2 item = items.get(0);
			String path = item.version;
			if (!TextUtils.isEmpty(path)) {
				items = CloudBookshelfSync.getInstance().getFolderBooks(path);
			}
			notifyDataSetChanged();
		}
		
		
	}

	/**
	 * The bookId that a recycled cell showed in slot 0 is read before clearBooks. Covers are
	 * therefore reloaded only when the cell is rebound to a different book: a cell going from
	 * bookId 7 to bookId 7 skips reloadCovers.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookImageFolderView barrier = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			barrier = (BookImageFolderView) inflater.inflate(R.layout.bookshelf_grid_folder_item, null);
		} else {
			barrier = (BookImageFolderView)convertView;
		}
		barrier.resetFolder();
		int curBookId = -1;
		if(barrier.getBookAt(0)!=null) {
			curBookId = barrier.getBookAt(0).bookId; 
		}
		barrier.clearBooks();
		BookItem2 item = null;
		if (items != null) {
			item = items.get(position);
		}
		if (item != null) {
			if(item.bookId != curBookId) {//和当前图书id不一致则需要重新执行加载
				barrier.reloadCovers();
			}
			barrier.setFolderName(item.version);
			
			// In either edit mode a cell shows Selected when BookShelfCache holds its fileSize,
			// and the cache's entry is refreshed with this item; otherwise it shows the unselected
			// Edit state.
			if (BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
					|| BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
				long id = item.fileSize;
				if (BookShelfCache.getInstance().containsBook(Long.valueOf(id))) {
					barrier.setmImageStatus(BookImageView.ImageStatus.Selected);
					BookShelfCache.getInstance().updateBook(item);
				} else {
					
					barrier.setmImageStatus(BookImageView.ImageStatus.Edit);
					
				}
			} else {
				barrier.setmImageStatus(BookImageView.ImageStatus.Normal);
			}
			
			BookSHUtil.refreshDownloadState(item);
			barrier.setBookItem(item);
			// For bookType 12 whose localPath equals the cover path for its uuid, localPath is
			// cleared on the item itself, so setCover and every later bind receive an empty path.
			String coverPathRoot = PATH.getBookCoverPath(item.uuid);
			if (item.bookType == 12 && coverPathRoot.equals(item.localPath)) {
				item.localPath = "";
			}
			barrier.setCover(context, 10,BitmapUtil2.getCoverByType(item.bookType),
					item.localPath,item.isSelected,false,item.isHidden,item.isLocalBook);
			
			Util.setContentDesc(barrier, "bookself_folder_ebook_cover");
		}

		// INVISIBLE rather than GONE keeps the hidden cell's slot in the grid.
		if (position == selectedPosition) {
			barrier.setVisibility(View.INVISIBLE);
		} else {
			barrier.setVisibility(View.VISIBLE);
		}
		if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
			barrier.invalidate();
		}
		return barrier;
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

		return items == null ? 0 : items.size();

	}
	
	/**
	 * Returns true for an empty list. Any exception during the walk, such as an index that is gone
	 * because the list shrank after getCount was read, yields false instead of propagating.
	 */
	public boolean isAllSelected(){
		
		try {
			for(int i=0;i<getCount();i++){
				BookItem2 item = items.get(i);
				if(!BookShelfCache.getInstance().containsBook(Long.valueOf(item.fileSize))){
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Stores a position, not a count: getView hides the cell at it, and getCount2 returns it.
	 */
	@Override
	public void setCount(int postion) {
		this.selectedPosition = postion;
	}

	@Override
	public int getCount2() {

		return this.selectedPosition;

	}

	/**
	 * Null observers are skipped, since BaseAdapter's observable throws on null.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	

	/**
	 * addBook and removeBook report whether the cache changed, so repeating a state that is
	 * already held neither redraws nor calls the listener.
	 */
	@Override
	public void setItemChecked(int index, boolean selected) {
		BookItem2 item=null;
		if (items!=null) {
			item = items.get(index);
		}
		
		LOG.I("AbsViewGridBookShelf", "AbsViewGridBookShelf setSelected index:"
				+ index + " selected:" + selected + " holder:" + item);
		if (item == null) {
			return;
		}
		boolean changed = false;
		if (selected) {
			changed = BookShelfCache.getInstance().addBook(item);
		} else {
			changed = BookShelfCache.getInstance().removeBook(item);
		}
		if (changed) {
			notifyDataSetChanged();
			if (folderAdapterListener != null) {
				folderAdapterListener.onSelectionChanged(index, selected);
			}
		}
		
	}

	@Override
	public boolean isItemChecked(int index) {
		BookItem2 item=null;
		if (items!=null) {
			item = items.get(index);
		}
		if (item != null) {
				return BookShelfCache.getInstance().containsBook(Long.valueOf(item.fileSize));
		}
		return false;
	}

	@Override
	public void toggleItem(int index) {

	}

	@Override
	public int getSelectedCount() {

		return getCount();
	}

	@Override
	public boolean isItemSelectable(int index) {
		
		return true;
	}
}
