/*
 * Turns the rows of a book query into BookItem2 objects for search results, reading columns
 * through index fields inherited from BookShelfCursorWrapper. Each row fills one item. The item
 * then gets a shelf state and is kept only when its name is not blank.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.ui.BookShelfCursorWrapper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchBookCursor extends BookShelfCursorWrapper{

	public SearchBookCursor(Cursor cursor) {
		super(cursor);
	}
	
	public List<BookItem2> buildBookItems(int size) {
		List<BookItem2> items = new ArrayList<BookItem2>();
		for(int i=0;i<getCount();i++) {
			BookItem2 book = new BookItem2();
			// An exception while reading a row is swallowed. The item keeps the fields set so far
			// and still goes through the state and name checks, so it can be added partly filled.
			try{
				cursor.moveToPosition(i);
				book.fileSize = cursor.getInt(idIndex);
				book.bookName = cursor.getString(nameIndex);
				book.bookType = cursor.getInt(typeIndex);
				// Rows of type 13 are skipped before their remaining fields are read. The continue
				// also skips the state lookup and the add below.
				if(book.bookType == 13)
					continue;
				book.isSelected = cursor.getInt(coverUserDefIndex) == 0 ? true : false;
				book.localPath = cursor.getString(coverPathIndex);
				book.uuid = cursor.getString(pathIndex);				
				book.pinYinName = cursor.getString(pinyinIndex);
				if (TextUtils.isEmpty(book.pinYinName)) {
					book.pinYinName = "";
				}
				
				book.searchPinYin = cursor.getString(extTxt3Index);
				if (TextUtils.isEmpty(book.searchPinYin)) {
					book.searchPinYin = "";
				}
				

				book.bookId = cursor.getInt(bookIdIndex);
				book.isHidden = false;
				int chapterCount = cursor.getInt(newChapterCountIndex);
				if(chapterCount > 0){
					book.isHidden = true;
				}				

				book.author = cursor.getString(authorIndex);
				book.summary = cursor.getString(readSummaryIndex);
				book.sortKey = cursor.getString(readPositionIndex);
				book.thumbUrl = cursor.getString(readPercentIndex);
				// A missing cover path falls back to the one PATH derives from the book path. This
				// happens only when that path has a file name without its extension.
				if(TextUtils.isEmpty(book.localPath)&&!TextUtils.isEmpty(FILE.getNameNoPostfix(book.uuid))){
					book.localPath = PATH.getCoverPathName(book.uuid);
				}
				book.totalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
			}catch (Exception e){
			
			}

			// A book id of 0 or a null path gets an empty BookStatus instead of a download-state lookup.
			if(book.bookId != 0 && book.uuid != null)
			{
				book.shelfState = this.getDownloadState(book.uuid); 
			}
			else
			{
				book.shelfState = new BookStatus();
			}
			
			// Items with blank names are dropped, and kept names pass through
			// getBookNameNoQuotation.
			if(!StringUtil.isBlank(book.bookName))
			{
				book.bookName = PATH.getBookNameNoQuotation(book.bookName);
				items.add(book);			
			}
		}
		return items;
	}
}
