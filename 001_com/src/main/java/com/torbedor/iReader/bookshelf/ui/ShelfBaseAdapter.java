/*
 * Registers every shelf adapter with PriceRemindCache as it is built. Each reminder update is
 * handed to the UI thread: FolderGridAdapter reloads its list through refresh, and other
 * subclasses only redraw. refresh is an empty hook here.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.widget.BaseAdapter;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;

import java.util.List;

public abstract class ShelfBaseAdapter extends BaseAdapter implements PriceRemindCache.PriceRemindListener {

	public ShelfBaseAdapter() {
		PriceRemindCache.getInstance().addListener(this);
	}

	@Override
	public void onRemindUpdated(List<PriceRemindBook> reminds, String str) {
		
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (ShelfBaseAdapter.this instanceof FolderGridAdapter) {
					refresh();
				}else{
					notifyDataSetChanged();
				}
			}
		});
		
	}

	@Override
	public void onRemindCleared() {

	}
	
	protected void refresh(){
		
	}

}
