/*
 * Maps a fast-scroll index to the position of the label row whose title matches it ignoring case,
 * searching the FileListAdapter set by setAdapter; it returns -1 when no adapter is set, the list
 * is empty or nothing matches.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.fileindex.FastScrollAdapter;

import java.util.ArrayList;

/**
 * 简述:本地书indexer
 */
public class FileLocalIndexer extends FastScrollAdapter {

	private FileListAdapter adapter;

	public FileLocalIndexer(Context context) {
		super(context);
	}

	@Override
	public int findPosition(String index) {

		int result = -1;
		if (adapter == null || adapter.getCount() <= 0)
			return -1;
		ArrayList<FileItem> items = adapter.getItems();
		for (int i = 0; i < items.size(); i++) {
			FileItem item = items.get(i);
			if (item.isLabel() && item.mTitle.equalsIgnoreCase(index)) {
				return i;
			}
		}
		return result;
	}

	public void setAdapter(FileListAdapter adapter) {
		this.adapter = adapter;
	}

}
